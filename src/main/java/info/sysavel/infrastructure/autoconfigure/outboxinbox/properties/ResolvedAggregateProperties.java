/*
 * Holds the immutable, validated result of merging one aggregate's outbox/inbox settings, with
 * nested groups for the Mongo document, the JMS destination and the Quartz job identifiers. Lombok
 * @Value makes the fields private final and generates getters, equals, hashCode and toString. The
 * explicit constructors check their inputs with Spring Assert, which throws
 * IllegalArgumentException. As a result, no instance exists with a missing class, document, queue
 * name or Quartz id, or with a non-positive interval.
 */
package info.sysavel.infrastructure.autoconfigure.outboxinbox.properties;

import info.sysavel.domain.model.Aggregate;
import info.sysavel.infrastructure.mongo.Document;

import lombok.Value;

import org.springframework.boot.context.properties.NestedConfigurationProperty;
import org.springframework.util.Assert;

@Value
public class ResolvedAggregateProperties {

    Class<? extends Aggregate<?>> clazz;
    boolean createBasicRepository;
    long outboxPublishInterval;
    /**
     * Marks the field in Spring Boot's configuration metadata as a nested group rather than a
     * single value.
     */
    @NestedConfigurationProperty
    Mongo mongo;
    @NestedConfigurationProperty
    Jms jms;
    @NestedConfigurationProperty
    Quartz quartz;

    /**
     * createBasicRepository is accepted with either value and is not checked.
     */
    public ResolvedAggregateProperties(final Class<? extends Aggregate<?>> clazz,
                                       final boolean createBasicRepository,
                                       final long outboxPublishInterval,
                                       final Mongo mongo,
                                       final Jms jms,
                                       final Quartz quartz) {
        Assert.notNull(clazz, this.getClass().getSimpleName() + " : clazz cannot be null");
        // Zero and negative intervals are rejected; there is no upper bound.
        Assert.isTrue(outboxPublishInterval > 0, this.getClass().getSimpleName() + " : publish interval must be greater than 0");
        Assert.notNull(mongo, this.getClass().getSimpleName() + " : mongo properties cannot be null");
        Assert.notNull(jms, this.getClass().getSimpleName() + " : jms properties cannot be null");
        Assert.notNull(quartz, this.getClass().getSimpleName() + " : quartz properties cannot be null");
        this.clazz = clazz;
        this.createBasicRepository = createBasicRepository;
        this.outboxPublishInterval = outboxPublishInterval;
        this.mongo = mongo;
        this.jms = jms;
        this.quartz = quartz;
    }

    @Value
    public static class Mongo {
        Class<? extends Document<?>> documentClass;

        public Mongo(final Class<? extends Document<?>> documentClass) {
            Assert.notNull(documentClass, this.getClass().getSimpleName() + " : document class cannot be null");
            this.documentClass = documentClass;
        }
    }

    @Value
    public static class Jms {
        String queueName;
        String templateBeanName;

        public Jms(final String queueName, final String templateBeanName) {
            Assert.notNull(queueName, this.getClass().getSimpleName() + " : queue name cannot be null");
            this.queueName = queueName;
            // The template bean name may be null, since only the queue name is required.
            this.templateBeanName = templateBeanName;
        }
    }

    @Value
    public static class Quartz {
        String jobDetailId;
        String triggerId;

        public Quartz(final String jobDetailId, final String triggerId) {
            Assert.notNull(jobDetailId, this.getClass().getSimpleName() + " : job detail id cannot be null");
            Assert.notNull(triggerId, this.getClass().getSimpleName() + " : trigger id cannot be null");
            this.jobDetailId = jobDetailId;
            this.triggerId = triggerId;
        }
    }
}

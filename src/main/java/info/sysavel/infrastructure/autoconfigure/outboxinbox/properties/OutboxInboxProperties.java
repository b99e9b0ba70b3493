/*
 * Binds the outbox/inbox settings found under the info.sysavel.ddd.outbox-inbox prefix into a tree
 * of Lombok data classes. Top-level fields hold global values: repository creation, publish
 * interval, JMS and Quartz naming. The aggregates map holds per-aggregate entries whose boxed and
 * nested fields can stay null. Naming strategies pair a ClassNameStrategy with a prefix and
 * suffix.
 */
package info.sysavel.infrastructure.autoconfigure.outboxinbox.properties;

import info.sysavel.infrastructure.mongo.Document;

import java.util.Map;
import java.util.Set;

import lombok.Data;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.boot.context.properties.NestedConfigurationProperty;
import org.springframework.util.Assert;

@Data
@ConfigurationProperties(prefix = "info.sysavel.ddd.outbox-inbox")
public class OutboxInboxProperties {

    /**
     * Has no initializer, so it stays null unless configured, unlike jms and quartz, which start
     * with their defaults.
     */
    @NestedConfigurationProperty
    private AutoDetect autoDetect;

    private boolean createBasicRepositories = true;

    /**
     * Default of 1000; each aggregate may set its own value in Aggregate.outboxPublishInterval.
     */
    private long outboxPublishInterval = 1_000;

    @NestedConfigurationProperty
    private Jms jms = new Jms();

    @NestedConfigurationProperty
    private Quartz quartz = new Quartz();

    /**
     * Keyed by a configured string name; each value is checked by the Aggregate constructor when
     * bound.
     */
    private Map<String, Aggregate> aggregates;

    @Data
    public static class AutoDetect {

        Set<String> basePackages;

        Set<String> aggregateBasePackages;

        Mongo mongo;

        /**
         * Both checks use Assert.isTrue, which throws IllegalArgumentException when false.
         * Example: only aggregateBasePackages set passes the first check but fails the second,
         * since basePackages and mongo are both null.
         */
        public AutoDetect(Set<String> basePackages, Set<String> aggregateBasePackages, Mongo mongo) {
            Assert.isTrue(basePackages != null || aggregateBasePackages != null, getClass().getSimpleName() + " : could not resolve any aggregate base packages");
            Assert.isTrue(basePackages != null || mongo != null, getClass().getSimpleName() + " : could not resolve any document base packages");
            this.basePackages = basePackages;
            this.aggregateBasePackages = aggregateBasePackages;
            this.mongo = mongo;
        }

        @Data
        public static class Mongo {
            Set<String> documentBasePackages;
        }

    }

    @Data
    public static class Jms {

        @NestedConfigurationProperty
        RelatedEntityNameStrategy queueName = new RelatedEntityNameStrategy(RelatedEntityNameStrategy.ClassNameStrategy.SIMPLE_KEBAB, "", "");

        String templateBeanName;

    }

    @Data
    public static final class Quartz {

        @NestedConfigurationProperty
        RelatedEntityNameStrategy jobDetailId = new RelatedEntityNameStrategy(RelatedEntityNameStrategy.ClassNameStrategy.SIMPLE_KEBAB, "", "job-detail");

        @NestedConfigurationProperty
        RelatedEntityNameStrategy triggerId = new RelatedEntityNameStrategy(RelatedEntityNameStrategy.ClassNameStrategy.SIMPLE_KEBAB, "", "trigger");

    }

    @Data
    public static class Aggregate {

        Class<? extends info.sysavel.domain.model.Aggregate<?>> clazz;

        /**
         * Boxed types here and below let an entry leave a value unset (null), unlike the primitive
         * globals.
         */
        Boolean createBasicRepository;

        Long outboxPublishInterval;

        @NestedConfigurationProperty
        Mongo mongo;

        @NestedConfigurationProperty
        Jms jms;

        @NestedConfigurationProperty
        Quartz quartz;

        public Aggregate(Class<? extends info.sysavel.domain.model.Aggregate<?>> clazz, Boolean createBasicRepository,
                         Long outboxPublishInterval, Mongo mongo, Jms jms, Quartz quartz) {
            // Only clazz is mandatory; a null value makes Assert.notNull throw
            // IllegalArgumentException.
            Assert.notNull(clazz,
                    getClass().getSimpleName() + " : aggregate's clazz cannot be null");
            this.clazz = clazz;
            this.createBasicRepository = createBasicRepository;
            this.outboxPublishInterval = outboxPublishInterval;
            this.mongo = mongo;
            this.jms = jms;
            this.quartz = quartz;
        }

        @Data
        public static class Mongo {
            Class<? extends Document<?>> documentClass;
        }

        @Data
        public static class Jms {
            String queueName;

            String templateBeanName;
        }

        @Data
        public static class Quartz {
            String jobDetailId;

            String triggerId;
        }

    }

    @Data
    public static class RelatedEntityNameStrategy {

        ClassNameStrategy classNameStrategy;

        String prefix;

        String suffix;


        public enum ClassNameStrategy {
            FULL, FULL_KEBAB, FULL_LOWER, SIMPLE, SIMPLE_KEBAB, SIMPLE_LOWER, PACKAGE
        }

        public RelatedEntityNameStrategy(ClassNameStrategy classNameStrategy, String prefix, String suffix) {
            this.classNameStrategy = classNameStrategy;
            this.prefix = prefix;
            this.suffix = suffix;
        }
    }
}

/*
 * Checks how AggregatePropertiesResolver merges the outbox-inbox properties into one resolved set
 * per aggregate class. An explicit aggregates entry is weighed against auto-detection,
 * per-aggregate JMS fields against global ones field by field, and the Quartz section is taken
 * whole. The tests also cover the class-name strategies that build queue names and the refusal of
 * incomplete or invalid entries. Each test binds plain key=value strings under the prefix "p"
 * through resolve, so no Spring context is needed.
 */
package info.sysavel.infrastructure.autoconfigure.outboxinbox.properties;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatIllegalArgumentException;

import info.sysavel.domain.model.Aggregate;
import info.sysavel.domain.model.AggregateId;
import info.sysavel.example.Order;
import info.sysavel.example.OrderDocument;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;
import org.junit.jupiter.api.Test;
import org.springframework.boot.context.properties.bind.Binder;
import org.springframework.boot.context.properties.source.MapConfigurationPropertySource;

class AggregatePropertiesResolverTest {

    /**
     * The "order" key only names the map entry: the class comes from clazz. The WorkPage test,
     * keyed "page", shows that derived ids follow the class name, not the key.
     */
    private static final String ORDER = "p.aggregates.order.";

    /**
     * A nested class with a two-word name, so that every naming strategy gives a different result.
     * It has no document type of its own, so the tests pair it with OrderDocument.
     */
    record WorkPage(AggregateId<WorkPage> id) implements Aggregate<WorkPage> {
    }

    @Test
    void explicitEntryIsTakenOverTheAutoDetectedOne() {
        // Auto-detection and an explicit entry both cover Order. The explicit queue name wins, and
        // the document class, missing from the entry, is still filled in; without auto-detection
        // the same entry is refused, as incompleteAggregateIsRefused shows.
        var resolved = resolve("p.auto-detect.base-packages=info.sysavel.example",
                ORDER + "clazz=" + Order.class.getName(), ORDER + "jms.queue-name=orders").get(Order.class);

        assertThat(resolved.getJms().getQueueName()).isEqualTo("orders");
        assertThat(resolved.getMongo().getDocumentClass()).isEqualTo(OrderDocument.class);
    }

    @Test
    void autoDetectedAggregateTakesItsDocumentAndTheGlobalNames() {
        // Only auto-detection names Order, so everything is derived. The queue name is the prefix
        // and the kebab class name joined by a dot, "outbox" + "order" = "outbox.order". The
        // Quartz ids add fixed suffixes to that kebab name.
        var resolved = resolve("p.auto-detect.base-packages=info.sysavel.example", "p.jms.queue-name.prefix=outbox").get(Order.class);

        assertThat(resolved.getMongo().getDocumentClass()).isEqualTo(OrderDocument.class);
        assertThat(resolved.getJms().getQueueName()).isEqualTo("outbox.order");
        assertThat(resolved.getQuartz().getJobDetailId()).isEqualTo("order.job-detail");
        assertThat(resolved.getQuartz().getTriggerId()).isEqualTo("order.trigger");
    }

    @Test
    void perAggregateJmsFieldIsTakenOverTheGlobalOneFieldByField() {
        // The order's template bean name replaces the global one. The queue name is set nowhere,
        // so it falls back to the derived "order".
        var jms = resolve(ORDER + "clazz=" + Order.class.getName(), ORDER + "mongo.document-class=" + OrderDocument.class.getName(),
                "p.jms.template-bean-name=globalTemplate", ORDER + "jms.template-bean-name=orderTemplate")
                .get(Order.class).getJms();

        assertThat(jms.getTemplateBeanName()).isEqualTo("orderTemplate");
        assertThat(jms.getQueueName()).isEqualTo("order");
    }

    @Test
    void quartzSectionIsTakenWhole() {
        // Both Quartz ids given for order are used as they stand.
        var quartz = resolve(ORDER + "clazz=" + Order.class.getName(), ORDER + "mongo.document-class=" + OrderDocument.class.getName(),
                ORDER + "quartz.job-detail-id=orderJob", ORDER + "quartz.trigger-id=orderTrigger").get(Order.class).getQuartz();

        assertThat(quartz.getJobDetailId()).isEqualTo("orderJob");
        assertThat(quartz.getTriggerId()).isEqualTo("orderTrigger");
        // Giving only the job detail id is refused rather than topped up with a derived trigger
        // id, which is what taking the section whole means.
        assertThatIllegalArgumentException()
                .isThrownBy(() -> resolve(ORDER + "clazz=" + Order.class.getName(),
                        ORDER + "mongo.document-class=" + OrderDocument.class.getName(), ORDER + "quartz.job-detail-id=orderJob"))
                .withMessage("Quartz : trigger id cannot be null");
    }

    @ParameterizedTest
    @CsvSource({
            "FULL, outbox.info.sysavel.infrastructure.autoconfigure.outboxinbox.properties.AggregatePropertiesResolverTest$WorkPage.queue",
            "FULL_KEBAB, outbox.info.sysavel.infrastructure.autoconfigure.outboxinbox.properties.work-page.queue",
            "FULL_LOWER, outbox.info.sysavel.infrastructure.autoconfigure.outboxinbox.properties.workpage.queue",
            "SIMPLE, outbox.WorkPage.queue",
            "SIMPLE_KEBAB, outbox.work-page.queue",
            "SIMPLE_LOWER, outbox.workpage.queue",
            "PACKAGE, outbox.info.sysavel.infrastructure.autoconfigure.outboxinbox.properties.queue"})
    void namingStrategyBuildsTheQueueName(String classNameStrategy, String queueName) {
        // The queue name is the prefix, the strategy-built name and the suffix joined by dots. For
        // example, SIMPLE_KEBAB gives outbox + work-page + queue = "outbox.work-page.queue". FULL
        // keeps the "$" of the nested class name, and PACKAGE uses the package name alone.
        var resolved = resolve("p.aggregates.page.clazz=" + WorkPage.class.getName(),
                "p.aggregates.page.mongo.document-class=" + OrderDocument.class.getName(),
                "p.jms.queue-name.class-name-strategy=" + classNameStrategy, "p.jms.queue-name.prefix=outbox",
                "p.jms.queue-name.suffix=queue").get(WorkPage.class);

        assertThat(resolved.getJms().getQueueName()).isEqualTo(queueName);
        // The Quartz ids ignore the queue naming strategy and always use the kebab simple name.
        assertThat(resolved.getQuartz().getJobDetailId()).isEqualTo("work-page.job-detail");
        assertThat(resolved.getQuartz().getTriggerId()).isEqualTo("work-page.trigger");
    }

    @Test
    void incompleteAggregateIsRefused() {
        // An entry with a class but no document class is refused.
        assertThatIllegalArgumentException()
                .isThrownBy(() -> resolve(ORDER + "clazz=" + Order.class.getName()))
                .withMessage("Mongo : document class cannot be null");
        // A publish interval of 0 is refused, so the interval must be strictly positive.
        assertThatIllegalArgumentException()
                .isThrownBy(() -> resolve(ORDER + "clazz=" + Order.class.getName(),
                        ORDER + "mongo.document-class=" + OrderDocument.class.getName(), ORDER + "outbox-publish-interval=0"))
                .withMessage("ResolvedAggregateProperties : publish interval must be greater than 0");
    }

    /**
     * Turns each "key=value" string into a map entry, splitting at the first '=' so that a value
     * may itself contain '='.
     */
    private static Map<Class<? extends Aggregate>, ResolvedAggregateProperties> resolve(String... properties) {
        Map<String, String> source = new HashMap<>();
        for (String property : properties) {
            source.put(property.substring(0, property.indexOf('=')), property.substring(property.indexOf('=') + 1));
        }
        // Binds the whole map under the prefix "p" to OutboxInboxProperties, as Spring Boot would
        // from application properties, then resolves it.
        return AggregatePropertiesResolver.resolveAggregateProperties(
                new Binder(new MapConfigurationPropertySource(source)).bind("p", OutboxInboxProperties.class).get());
    }
}

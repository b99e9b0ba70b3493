/*
 * Builds the final per-aggregate outbox/inbox settings by merging explicitly listed aggregates
 * with ones found by classpath scanning. When auto-detection is configured, the Reflections
 * library scans the chosen packages for Aggregate and Document subtypes. Each document is then
 * paired with the aggregate type it is parameterized with. Each explicitly configured aggregate
 * takes its own values where set and the global defaults otherwise, with JMS queue and Quartz
 * names derived from the aggregate class by resolveRelatedEntityName. Auto-detected aggregates
 * that are not configured explicitly are added afterwards using defaults only, so explicit entries
 * always win.
 */
package info.sysavel.infrastructure.autoconfigure.outboxinbox.properties;

import com.google.common.base.CaseFormat;

import info.sysavel.domain.model.Aggregate;
import info.sysavel.infrastructure.mongo.Document;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.reflections.Configuration;
import org.reflections.Reflections;
import org.reflections.util.ConfigurationBuilder;
import org.springframework.core.GenericTypeResolver;
import org.springframework.util.ObjectUtils;

public class AggregatePropertiesResolver {

    /**
     * Returns a new HashMap keyed by aggregate class, which is empty when neither auto-detection
     * nor aggregates are configured. Any value that fails the ResolvedAggregateProperties
     * assertions ends the call with IllegalArgumentException, for example a null document class or
     * a non-positive interval.
     */
    public static Map<Class<? extends Aggregate>, ResolvedAggregateProperties> resolveAggregateProperties(final OutboxInboxProperties outboxInboxProperties) {
        final Map<Class<? extends Aggregate>, Class<? extends Aggregate>> autoDetectedAggregates;
        final Map<Class<? extends Aggregate>, Class<? extends Document>> autoDetectedDocuments;
        if (outboxInboxProperties.getAutoDetect() != null) {
            final Set<String> autoDetectAggregateBasePackages;
            final Set<String> autoDetectDocumentBasePackages;
            final OutboxInboxProperties.AutoDetect autoDetect = outboxInboxProperties.getAutoDetect();
            // Aggregate scanning and document scanning each fall back to the shared base packages
            // when their own package set is not given.
            if (autoDetect.getAggregateBasePackages() != null)
                autoDetectAggregateBasePackages = autoDetect.getAggregateBasePackages();
            else
                autoDetectAggregateBasePackages = autoDetect.getBasePackages();
            if (autoDetect.getMongo() != null)
                autoDetectDocumentBasePackages = autoDetect.getMongo().getDocumentBasePackages();
            else
                autoDetectDocumentBasePackages = autoDetect.getBasePackages();
            // The input filter keeps only names that start with a base package followed by a dot,
            // so base package a.b matches a.b.X but not a.bc.X.
            final Configuration autoDetectAggregatesConfiguration = new ConfigurationBuilder().forPackages(autoDetectAggregateBasePackages.toArray(String[]::new))
                    .filterInputsBy(input -> autoDetectAggregateBasePackages.stream().anyMatch(basePackage -> input.startsWith(basePackage + ".")));
            final Configuration autoDetectDocumentsConfiguration = new ConfigurationBuilder().forPackages(autoDetectDocumentBasePackages.toArray(String[]::new))
                    .filterInputsBy(input -> autoDetectDocumentBasePackages.stream().anyMatch(basePackage -> input.startsWith(basePackage + ".")));
            final Set<Class<? extends Aggregate>> aggregateClasses = new Reflections(autoDetectAggregatesConfiguration).getSubTypesOf(Aggregate.class);
            final Set<Class<? extends Document>> documentClasses = new Reflections(autoDetectDocumentsConfiguration).getSubTypesOf(Document.class);
            // The identity map is built from a Set, so its keys are unique and toMap never meets a
            // duplicate key.
            autoDetectedAggregates = aggregateClasses.stream().collect(Collectors.toMap(Function.identity(), Function.identity()));
            autoDetectedDocuments = new HashMap<>();
            // each document is keyed by the aggregate type it is parameterized with
            for (Class<? extends Document> documentClass : documentClasses) {
                @SuppressWarnings("unchecked")
                final Class<? extends Aggregate> aggregateClass = (Class<? extends Aggregate>) GenericTypeResolver.resolveTypeArgument(documentClass, Document.class);
                // If two documents share an aggregate type, the one iterated last replaces the
                // other, and the Set's iteration order decides which one that is.
                autoDetectedDocuments.put(aggregateClass, documentClass);
            }
        } else {
            // Without auto-detection both maps are empty, so only explicitly configured aggregates
            // are resolved and each must name its document in its mongo block.
            autoDetectedAggregates = new HashMap<>();
            autoDetectedDocuments = new HashMap<>();
        }
        final Map<Class<? extends Aggregate>, ResolvedAggregateProperties> resolvedAggregatePropertiesMap = new HashMap<>();
        if (outboxInboxProperties.getAggregates() != null) {
            // The keys of getAggregates are not used; entries are re-keyed by their clazz, so two
            // entries with the same clazz leave only the later one.
            for (final OutboxInboxProperties.Aggregate aggregateProperties : outboxInboxProperties.getAggregates().values()) {
                final boolean resolvedCreateBasicRepositories;
                final long resolvedOutboxPublishInterval;
                final String resolvedQueueName;
                final String resolvedTemplateBeanName;
                final String resolvedJobDetailId;
                final String resolvedTriggerId;
                final Class<? extends Document> resolvedDocumentClass;
                // A non-null per-aggregate value wins, otherwise the global default applies; the
                // interval, document and JMS values follow the same pattern.
                if (aggregateProperties.getCreateBasicRepository() != null)
                    resolvedCreateBasicRepositories = aggregateProperties.getCreateBasicRepository();
                else
                    resolvedCreateBasicRepositories = outboxInboxProperties.isCreateBasicRepositories();
                if (aggregateProperties.getOutboxPublishInterval() != null)
                    resolvedOutboxPublishInterval = aggregateProperties.getOutboxPublishInterval();
                else
                    resolvedOutboxPublishInterval = outboxInboxProperties.getOutboxPublishInterval();
                // Without a mongo block the document comes from auto-detection, and it is null
                // when none was found, which the Mongo constructor rejects.
                if (aggregateProperties.getMongo() != null)
                    resolvedDocumentClass = aggregateProperties.getMongo().getDocumentClass();
                else
                    resolvedDocumentClass = autoDetectedDocuments.get(aggregateProperties.getClazz());
                // A JMS block may set just one of its two values, and the other still falls back;
                // a missing queue name is derived from the global naming strategy.
                if (aggregateProperties.getJms() != null) {
                    if (aggregateProperties.getJms().getQueueName() != null)
                        resolvedQueueName = aggregateProperties.getJms().getQueueName();
                    else
                        resolvedQueueName = resolveRelatedEntityName(aggregateProperties.getClazz(), outboxInboxProperties.getJms().getQueueName());
                    if (aggregateProperties.getJms().getTemplateBeanName() != null)
                        resolvedTemplateBeanName = aggregateProperties.getJms().getTemplateBeanName();
                    else
                        resolvedTemplateBeanName = outboxInboxProperties.getJms().getTemplateBeanName();
                } else {
                    resolvedQueueName = resolveRelatedEntityName(aggregateProperties.getClazz(), outboxInboxProperties.getJms().getQueueName());
                    resolvedTemplateBeanName = outboxInboxProperties.getJms().getTemplateBeanName();
                }
                // A present quartz block supplies both ids as given, with no derivation, so it
                // must set both or the Quartz constructor rejects the null.
                if (aggregateProperties.getQuartz() != null) {
                    resolvedJobDetailId = aggregateProperties.getQuartz().getJobDetailId();
                    resolvedTriggerId = aggregateProperties.getQuartz().getTriggerId();
                } else {
                    resolvedJobDetailId = resolveRelatedEntityName(aggregateProperties.getClazz(), outboxInboxProperties.getQuartz().getJobDetailId());
                    resolvedTriggerId = resolveRelatedEntityName(aggregateProperties.getClazz(), outboxInboxProperties.getQuartz().getTriggerId());
                }
                // Unchecked cast from the raw type to the parameterized form that the Mongo group
                // expects.
                final ResolvedAggregateProperties.Mongo resolvedMongoProperties = new ResolvedAggregateProperties.Mongo((Class<? extends Document<?>>) resolvedDocumentClass);
                final ResolvedAggregateProperties.Jms resolvedJmsProperties = new ResolvedAggregateProperties.Jms(resolvedQueueName, resolvedTemplateBeanName);
                final ResolvedAggregateProperties.Quartz resolvedQuartzProperties = new ResolvedAggregateProperties.Quartz(resolvedJobDetailId, resolvedTriggerId);
                final ResolvedAggregateProperties resolvedAggregateProperties = new ResolvedAggregateProperties(aggregateProperties.getClazz(), resolvedCreateBasicRepositories, resolvedOutboxPublishInterval,
                        resolvedMongoProperties, resolvedJmsProperties, resolvedQuartzProperties);
                resolvedAggregatePropertiesMap.put(aggregateProperties.getClazz(), resolvedAggregateProperties);
            }
        }
        // The second pass adds aggregates found by scanning but absent from the explicit
        // configuration, using only global defaults and derived names.
        for (Class<? extends Aggregate> autoDetectedAggregate : autoDetectedAggregates.keySet()) {
            if (!resolvedAggregatePropertiesMap.containsKey(autoDetectedAggregate)) {
                final ResolvedAggregateProperties resolvedAggregateProperties = new ResolvedAggregateProperties((Class<? extends Aggregate<?>>) autoDetectedAggregate, outboxInboxProperties.isCreateBasicRepositories(),
                        outboxInboxProperties.getOutboxPublishInterval(),
                        new ResolvedAggregateProperties.Mongo((Class<? extends Document<?>>) autoDetectedDocuments.get(autoDetectedAggregate)),
                        new ResolvedAggregateProperties.Jms(resolveRelatedEntityName(autoDetectedAggregate, outboxInboxProperties.getJms().getQueueName()),
                                outboxInboxProperties.getJms().getTemplateBeanName()),
                        new ResolvedAggregateProperties.Quartz(resolveRelatedEntityName(autoDetectedAggregate, outboxInboxProperties.getQuartz().getJobDetailId()),
                                resolveRelatedEntityName(autoDetectedAggregate, outboxInboxProperties.getQuartz().getTriggerId())));
                resolvedAggregatePropertiesMap.put(autoDetectedAggregate, resolvedAggregateProperties);
            }
        }
        return resolvedAggregatePropertiesMap;
    }

    /**
     * Builds a name from an optional prefix, a form of the class name chosen by the strategy, and
     * an optional suffix, joined by dots. For example, prefix outbox, SIMPLE_KEBAB, class
     * com.acme.OrderAggregate and suffix queue give outbox.order-aggregate.queue. With an empty
     * prefix and suffix the result is just order-aggregate.
     */
    private static String resolveRelatedEntityName(final Class<? extends Aggregate> aggregateClazz, final OutboxInboxProperties.RelatedEntityNameStrategy nameStrategy) {
        // ObjectUtils.isEmpty treats null and the empty string alike, so either one omits both the
        // prefix and its dot.
        String relatedEntityName = ObjectUtils.isEmpty(nameStrategy.getPrefix()) ? "" : nameStrategy.getPrefix() + ".";
        // A null class name strategy makes this switch throw NullPointerException.
        switch (nameStrategy.getClassNameStrategy()) {
            case FULL:
                relatedEntityName += aggregateClazz.getName();
                break;
            case FULL_KEBAB:
                // Guava converts UpperCamel to lower-hyphen, so OrderAggregate becomes
                // order-aggregate, while the package name is kept unchanged.
                relatedEntityName += aggregateClazz.getPackageName() + "." + CaseFormat.UPPER_CAMEL.to(CaseFormat.LOWER_HYPHEN, aggregateClazz.getSimpleName());
                break;
            case FULL_LOWER:
                relatedEntityName += aggregateClazz.getPackageName() + "." + aggregateClazz.getSimpleName().toLowerCase();
                break;
            case SIMPLE:
                relatedEntityName += aggregateClazz.getSimpleName();
                break;
            case SIMPLE_KEBAB:
                relatedEntityName += CaseFormat.UPPER_CAMEL.to(CaseFormat.LOWER_HYPHEN, aggregateClazz.getSimpleName());
                break;
            case SIMPLE_LOWER:
                relatedEntityName += aggregateClazz.getSimpleName().toLowerCase();
                break;
            // PACKAGE uses only the package name, so every aggregate in one package gets the same
            // name.
            case PACKAGE:
                relatedEntityName += aggregateClazz.getPackageName();
                break;
        }
        relatedEntityName += ObjectUtils.isEmpty(nameStrategy.getSuffix()) ? "" : "." + nameStrategy.getSuffix();
        return relatedEntityName;
    }
}

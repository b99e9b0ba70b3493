/*
 * Registers a Mongo-backed unit-of-work provider when MongoUnitOfWorkProvider is on the classpath,
 * built from every aggregate adapter, document adapter and document repository bean in the
 * context.
 */
package info.sysavel.infrastructure.autoconfigure.outboxinbox.mongo;

import info.sysavel.application.UnitOfWorkProvider;
import info.sysavel.infrastructure.mongo.AggregateAdapter;
import info.sysavel.infrastructure.mongo.MongoDocumentAdapter;
import info.sysavel.infrastructure.mongo.MongoDocumentRepository;
import info.sysavel.infrastructure.mongo.MongoUnitOfWorkProvider;

import java.util.List;

import org.springframework.boot.autoconfigure.AutoConfiguration;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.context.annotation.Bean;

/**
 * The class condition leaves this configuration inactive in applications without the Mongo
 * infrastructure classes.
 */
@ConditionalOnClass(MongoUnitOfWorkProvider.class)
@AutoConfiguration
public class MongoInboxOutboxAutoConfiguration {

    /**
     * Backs off when any UnitOfWorkProvider bean already exists, so an application-defined
     * provider wins.
     */
    @Bean
    @ConditionalOnMissingBean(UnitOfWorkProvider.class)
    public MongoUnitOfWorkProvider unitOfWorkProvider(
            List<AggregateAdapter<?, ?>> aggregateAdapters,
            List<MongoDocumentAdapter<?, ?>> mongoDocumentAdapters,
            List<MongoDocumentRepository<?, ?>> mongoDocumentRepositories
    ) {
        // Spring fills each list with all beans of its type.
        return new MongoUnitOfWorkProvider(aggregateAdapters, mongoDocumentAdapters, mongoDocumentRepositories);
    }
}

/*
 * Supplies the default MongoUnitOfWorkProvider, built from every AggregateAdapter,
 * MongoDocumentAdapter and MongoDocumentRepository bean, when the application defines no
 * UnitOfWorkProvider.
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

@AutoConfiguration
@ConditionalOnClass(value = {MongoUnitOfWorkProvider.class})
public class MongoOutboxInboxAutoConfiguration {

  // The condition checks the broader UnitOfWorkProvider type, so a provider of any kind defined by
  // the application disables this one. The declared return type is what lets the by-type lookups
  // for MongoUnitOfWorkProvider in the post-processors match this factory method.
  @Bean
  @ConditionalOnMissingBean(UnitOfWorkProvider.class)
  public MongoUnitOfWorkProvider unitOfWorkProvider(
      List<AggregateAdapter<?, ?>> aggregateAdapters,
      List<MongoDocumentAdapter<?, ?>> mongoDocumentAdapters,
      List<MongoDocumentRepository<?, ?>> mongoDocumentRepositories
  ) {
    return new MongoUnitOfWorkProvider(aggregateAdapters, mongoDocumentAdapters, mongoDocumentRepositories);
  }

}

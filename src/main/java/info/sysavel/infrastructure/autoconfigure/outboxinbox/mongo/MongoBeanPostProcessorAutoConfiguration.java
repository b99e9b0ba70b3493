/*
 * Registers Mongo-backed outbox, inbox and, if enabled, basic repository adapter bean definitions
 * for every configured aggregate. It requires exactly one MongoUnitOfWorkProvider and binds the
 * outbox-inbox properties. For each aggregate it reads the document class from the Mongo settings
 * and uses it to find the document repository, document adapter and aggregate adapter typed on
 * that aggregate and document pair. Outbox and inbox adapters are defined only when none exists
 * for the pair, while the basic adapter follows a per-aggregate flag. Order 0 runs this before the
 * notification processor, which looks up outbox repositories by type.
 */
package info.sysavel.infrastructure.autoconfigure.outboxinbox.mongo;

import info.sysavel.infrastructure.autoconfigure.outboxinbox.properties.AggregatePropertiesResolver;
import info.sysavel.infrastructure.autoconfigure.outboxinbox.properties.OutboxInboxProperties;
import info.sysavel.infrastructure.mongo.AggregateAdapter;
import info.sysavel.infrastructure.mongo.MongoBasicRepositoryAdapter;
import info.sysavel.infrastructure.mongo.MongoDocumentAdapter;
import info.sysavel.infrastructure.mongo.MongoDocumentRepository;
import info.sysavel.infrastructure.mongo.MongoInboxRepositoryAdapter;
import info.sysavel.infrastructure.mongo.MongoOutboxRepositoryAdapter;
import info.sysavel.infrastructure.mongo.MongoUnitOfWorkProvider;

import org.springframework.beans.BeansException;
import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;
import org.springframework.beans.factory.support.BeanDefinitionBuilder;
import org.springframework.beans.factory.support.BeanDefinitionRegistry;
import org.springframework.beans.factory.support.BeanDefinitionRegistryPostProcessor;
import org.springframework.beans.factory.support.DefaultBeanNameGenerator;
import org.springframework.beans.factory.support.RootBeanDefinition;
import org.springframework.boot.autoconfigure.AutoConfiguration;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.context.properties.bind.Binder;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.context.EnvironmentAware;
import org.springframework.core.Ordered;
import org.springframework.core.ResolvableType;
import org.springframework.core.env.Environment;
import org.springframework.util.Assert;

@AutoConfiguration
@ConditionalOnClass(MongoUnitOfWorkProvider.class)
public class MongoBeanPostProcessorAutoConfiguration
    implements BeanDefinitionRegistryPostProcessor, EnvironmentAware, ApplicationContextAware, Ordered {

  /**
   * Set by Spring through EnvironmentAware and read only to bind the outbox-inbox properties.
   */
  private Environment environment;
  /**
   * Used for by-type name lookups over the bean definitions registered before this processor runs.
   */
  private ApplicationContext applicationContext;

  @Override
  public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
    this.applicationContext = applicationContext;
  }

  @Override
  public void setEnvironment(Environment environment) {
    this.environment = environment;
  }

  @Override
  public void postProcessBeanDefinitionRegistry(BeanDefinitionRegistry beanDefinitionRegistry) throws BeansException {
    // resolve unit of work provider
    final var unitOfWorkProviderBeanNames = applicationContext.getBeanNamesForType(
        ResolvableType.forClass(
            MongoUnitOfWorkProvider.class
        )
    );

    // Zero or several providers end startup with an IllegalArgumentException. The single name
    // found is shared by every adapter defined below.
    Assert.isTrue(
        unitOfWorkProviderBeanNames.length == 1,
        this.getClass().getSimpleName() + " : should be exactly 1 mongo unit of work provider"
    );

    final var unitOfWorkProviderBeanName = unitOfWorkProviderBeanNames[0];

    // resolve properties
    final var result = Binder.get(environment).bind("info.sysavel.ddd.outbox-inbox", OutboxInboxProperties.class);
    // BindResult.get throws if nothing was bound under the prefix, so the properties must exist.
    final var outboxInboxProperties = result.get();
    final var resolvedAggregateConfiguration = AggregatePropertiesResolver.resolveAggregateProperties(outboxInboxProperties);

    // register mongo repositories
    for (var aggregateClass : resolvedAggregateConfiguration.keySet()) {
      // Per-aggregate settings hold the Mongo document class and the flag for the basic
      // repository.
      final var aggregateProperties = resolvedAggregateConfiguration.get(aggregateClass);
      // The document class and the aggregate class are the two type arguments of every lookup
      // below. The document adapter lookup puts the document class first, while the others put the
      // aggregate class first.
      final var documentClass = aggregateProperties.getMongo().getDocumentClass();

      // document class should match a mongo document repository
      final var mongoDocumentRepositoryBeanNames = applicationContext.getBeanNamesForType(
          ResolvableType.forClassWithGenerics(MongoDocumentRepository.class, aggregateClass, documentClass)
      );

      // there should be one and only one document adapter
      final var mongoDocumentAdapterBeanNames = applicationContext.getBeanNamesForType(
          ResolvableType.forClassWithGenerics(MongoDocumentAdapter.class, documentClass, aggregateClass),
          false,
          false
      );

      // there should be one and only one aggregate adapter
      final var mongoAggregateAdapterBeanNames = applicationContext.getBeanNamesForType(
          ResolvableType.forClassWithGenerics(AggregateAdapter.class, aggregateClass, documentClass),
          false,
          false
      );

      // look for any pre-existing mongo outbox repository and register one if none
      final var outboxRepositoriesBeanNames = applicationContext.getBeanNamesForType(
          ResolvableType.forClassWithGenerics(MongoOutboxRepositoryAdapter.class, aggregateClass, documentClass)
      );

      // The document repository lookup uses the one-argument overload, which includes
      // non-singletons and may initialise factory beans to learn their type. The two adapter
      // lookups exclude both. An empty outbox lookup means nothing serves this pair, so a
      // definition is added; one that already exists is left in place.
      if (outboxRepositoriesBeanNames.length == 0) {
        final var beanDefinitionBuilder = BeanDefinitionBuilder.rootBeanDefinition(MongoOutboxRepositoryAdapter.class);
        // The outbox adapter alone takes the aggregate class itself as a first, literal argument.
        // The remaining references follow in the order unit of work provider, document repository,
        // document adapter, aggregate adapter, each taken from the first name its lookup returned.
        beanDefinitionBuilder
            .addConstructorArgValue(aggregateClass)
            .addConstructorArgReference(unitOfWorkProviderBeanName)
            .addConstructorArgReference(mongoDocumentRepositoryBeanNames[0])
            .addConstructorArgReference(mongoDocumentAdapterBeanNames[0])
            .addConstructorArgReference(mongoAggregateAdapterBeanNames[0]);

        final var outboxRepositoryBeanDefinition = (RootBeanDefinition) beanDefinitionBuilder.getBeanDefinition();

        // The target type with both type arguments lets the notification processor's later by-type
        // lookups, and any re-check of this kind of adapter, match this definition per aggregate.
        outboxRepositoryBeanDefinition.setTargetType(
            ResolvableType.forClassWithGenerics(
                MongoOutboxRepositoryAdapter.class,
                aggregateClass,
                documentClass
            )
        );

        // Name such as "info.sysavel.infrastructure.mongo.MongoOutboxRepositoryAdapter#0"; the
        // counter keeps names unique across aggregates.
        final var outboxRepositoryBeanName = new DefaultBeanNameGenerator()
            .generateBeanName(
                outboxRepositoryBeanDefinition,
                beanDefinitionRegistry
            );

        beanDefinitionRegistry.registerBeanDefinition(
            outboxRepositoryBeanName,
            outboxRepositoryBeanDefinition
        );
      }

      // look for any pre-existing mongo inbox repository and register one if none
      final var inboxRepositoriesBeanNames = applicationContext.getBeanNamesForType(
          ResolvableType.forClassWithGenerics(MongoInboxRepositoryAdapter.class, aggregateClass, documentClass)
      );

      // The same rule applies to inbox adapters: if a matching adapter already exists, the lookup
      // returns one name and nothing is registered for this pair.
      if (inboxRepositoriesBeanNames.length == 0) {
        final var inboxRepositoryDefBuilder = BeanDefinitionBuilder.rootBeanDefinition(MongoInboxRepositoryAdapter.class);
        // Unlike the outbox adapter, there is no aggregate class value here, only the four
        // references in the same order.
        inboxRepositoryDefBuilder
            .addConstructorArgReference(unitOfWorkProviderBeanName)
            .addConstructorArgReference(mongoDocumentRepositoryBeanNames[0])
            .addConstructorArgReference(mongoDocumentAdapterBeanNames[0])
            .addConstructorArgReference(mongoAggregateAdapterBeanNames[0]);

        final var inboxRepositoryBeanDefinition = (RootBeanDefinition) inboxRepositoryDefBuilder.getBeanDefinition();

        // Records both type arguments, so by-type lookups can tell the inbox adapters of different
        // aggregates apart.
        inboxRepositoryBeanDefinition.setTargetType(
            ResolvableType.forClassWithGenerics(
                MongoInboxRepositoryAdapter.class,
                aggregateClass,
                documentClass
            )
        );

        // The generator uses the class name as its base and counts upward until the name is free,
        // so the first inbox adapter gets #0 even when outbox adapters already exist.
        final var inboxRepositoryBeanName = new DefaultBeanNameGenerator()
            .generateBeanName(
                inboxRepositoryBeanDefinition,
                beanDefinitionRegistry
            );

        beanDefinitionRegistry.registerBeanDefinition(
            inboxRepositoryBeanName,
            inboxRepositoryBeanDefinition
        );
      }

      // if configured register a mongo basic repository
      if (aggregateProperties.isCreateBasicRepository()) {
        // The basic adapter is registered whenever the flag is true, and no lookup for an existing
        // one is done first.
        final var basicRepositoryDefBuilder = BeanDefinitionBuilder.rootBeanDefinition(MongoBasicRepositoryAdapter.class);
        basicRepositoryDefBuilder
            .addConstructorArgReference(unitOfWorkProviderBeanName)
            .addConstructorArgReference(mongoDocumentRepositoryBeanNames[0])
            .addConstructorArgReference(mongoDocumentAdapterBeanNames[0])
            .addConstructorArgReference(mongoAggregateAdapterBeanNames[0]);

        final var basicRepositoryBeanDefinition = (RootBeanDefinition) basicRepositoryDefBuilder.getBeanDefinition();

        // As with the other adapters, the generic target type is what makes this definition
        // findable per aggregate and document pair.
        basicRepositoryBeanDefinition.setTargetType(
            ResolvableType.forClassWithGenerics(
                MongoBasicRepositoryAdapter.class,
                aggregateClass,
                documentClass
            )
        );

        // Named with the same scheme, counting separately under the basic adapter's own class
        // name.
        final var basicRepositoryBeanName = new DefaultBeanNameGenerator()
            .generateBeanName(
                basicRepositoryBeanDefinition,
                beanDefinitionRegistry
            );

        beanDefinitionRegistry.registerBeanDefinition(
            basicRepositoryBeanName,
            basicRepositoryBeanDefinition
        );
      }
    }
  }

  @Override
  public void postProcessBeanFactory(ConfigurableListableBeanFactory beanFactory) throws BeansException {
    // nothing to do
  }

  /**
   * Ascending order runs this 0 before the notification processor's 1, so the outbox definitions
   * registered here are visible to that processor's lookups.
   */
  @Override
  public int getOrder() {
    // we want to be executed before NotificationServiceAutoConfiguration#getOrder
    return 0;
  }

}

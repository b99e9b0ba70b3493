/*
 * Registers one NotificationService bean definition per aggregate configured under the
 * info.sysavel.ddd.outbox-inbox properties, working on bean definitions before any bean is
 * created. It binds and resolves those properties, requires exactly one MongoUnitOfWorkProvider,
 * and then wires each service from the OutboxRepository and StoredEventPublisher beans typed for
 * that aggregate. Those lookups only see definitions already in the registry, so this processor
 * must run after the processors that register them. Spring fills the environment and context
 * fields before the registry callback runs.
 */
package info.sysavel.infrastructure.autoconfigure.outboxinbox;

import info.sysavel.application.NotificationService;
import info.sysavel.application.OutboxRepository;
import info.sysavel.application.StoredEventPublisher;
import info.sysavel.infrastructure.autoconfigure.outboxinbox.properties.AggregatePropertiesResolver;
import info.sysavel.infrastructure.autoconfigure.outboxinbox.properties.OutboxInboxProperties;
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
@ConditionalOnClass(NotificationService.class)
public class NotificationServiceAutoConfiguration
    implements BeanDefinitionRegistryPostProcessor, EnvironmentAware, ApplicationContextAware, Ordered {

  /**
   * Set by Spring through EnvironmentAware and read only to bind the outbox-inbox properties.
   */
  private Environment environment;
  /**
   * Used only for by-type name lookups, which at this stage cover the bean definitions registered
   * so far.
   */
  private ApplicationContext applicationContext;

  @Override
  public void postProcessBeanDefinitionRegistry(BeanDefinitionRegistry beanDefinitionRegistry) throws BeansException {
    // resolve properties
    final var result = Binder.get(environment).bind("info.sysavel.ddd.outbox-inbox", OutboxInboxProperties.class);
    // BindResult.get throws when nothing was bound under the prefix, so the properties must be
    // present for startup to go on.
    final var outboxInboxProperties = result.get();
    // The keys of the resolved map are the aggregate classes, and each loop pass below handles one
    // of them.
    final var resolvedAggregateConfiguration = AggregatePropertiesResolver.resolveAggregateProperties(outboxInboxProperties);

    // resolve unit of work provider
    final var unitOfWorkProviderBeanNames = applicationContext.getBeanNamesForType(
        ResolvableType.forClass(
            MongoUnitOfWorkProvider.class
        )
    );

    // Zero providers or several providers both end startup with an IllegalArgumentException
    // carrying this message, because every service shares this one provider.
    Assert.isTrue(
        unitOfWorkProviderBeanNames.length == 1,
        this.getClass().getSimpleName() + " : should be exactly 1 mongo unit of work provider"
    );

    final var unitOfWorkProviderBeanName = unitOfWorkProviderBeanNames[0];


    // register the notification service
    for (var aggregateClass : resolvedAggregateConfiguration.keySet()) {
      // resolve outbox repository
      final var outboxRepositoryBeanNames = applicationContext.getBeanNamesForType(
          ResolvableType.forClassWithGenerics(OutboxRepository.class, aggregateClass),
          false,
          false
      );

      // resolve stored event publisher
      final var storedEventPublisherBeanNames = applicationContext.getBeanNamesForType(
          ResolvableType.forClassWithGenerics(StoredEventPublisher.class, aggregateClass),
          false,
          false
      );

      // The two lookups above pass false, false, so they match only singletons and never eagerly
      // create factory or lazy beans to learn their type. The first name each lookup returns
      // becomes a constructor reference, in the order outbox repository, unit of work provider,
      // stored event publisher.
      final var notificationServiceDefBuilder = BeanDefinitionBuilder.rootBeanDefinition(NotificationService.class);
      notificationServiceDefBuilder
          .addConstructorArgReference(outboxRepositoryBeanNames[0])
          .addConstructorArgReference(unitOfWorkProviderBeanName)
          .addConstructorArgReference(storedEventPublisherBeanNames[0]);

      final var notificationServiceBeanDefinition = (RootBeanDefinition) notificationServiceDefBuilder.getBeanDefinition();

      // The generic target type lets later by-type lookups for NotificationService of a given
      // aggregate match this definition, where the raw class alone would not. With two configured
      // aggregates, for example, two definitions exist and each one is found only by its own type
      // argument.
      notificationServiceBeanDefinition.setTargetType(ResolvableType.forClassWithGenerics(NotificationService.class, aggregateClass));

      // Gives the class name plus a counter unique in the registry, e.g.
      // "info.sysavel.application.NotificationService#0", then "#1" for the next aggregate.
      final var notificationServiceBeanName = new DefaultBeanNameGenerator()
          .generateBeanName(
              notificationServiceBeanDefinition,
              beanDefinitionRegistry
          );

      beanDefinitionRegistry.registerBeanDefinition(
          notificationServiceBeanName,
          notificationServiceBeanDefinition
      );
    }
  }

  @Override
  public void postProcessBeanFactory(ConfigurableListableBeanFactory beanFactory) throws BeansException {
    // nothing to do
  }

  @Override
  public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
    this.applicationContext = applicationContext;
  }

  @Override
  public void setEnvironment(Environment environment) {
    this.environment = environment;
  }

  /**
   * Spring runs Ordered registry post-processors in ascending order value, so this value of 1
   * follows the 0 returned by the JMS and Mongo processors.
   */
  @Override
  public int getOrder() {
    // we want to be executed after MongoBeanPostProcessorAutoConfiguration#getOrder
    return 1;
  }
}

/*
 * Registers one JmsStoredEventPublisher bean definition per configured aggregate, working on bean
 * definitions before any bean is created. For each aggregate it finds the StoredEventAdapter typed
 * for that aggregate. It then picks a JmsTemplate bean, either by its configured name or as the
 * only template present. It passes the aggregate's queue name, the template and the adapter to the
 * publisher's constructor. Each definition carries its generic type, so the notification
 * processor, which runs later at order 1, can tell the publishers apart by aggregate.
 */
package info.sysavel.infrastructure.autoconfigure.outboxinbox.jms;

import info.sysavel.infrastructure.autoconfigure.outboxinbox.properties.AggregatePropertiesResolver;
import info.sysavel.infrastructure.autoconfigure.outboxinbox.properties.OutboxInboxProperties;
import info.sysavel.infrastructure.jms.spring.JmsStoredEventPublisher;
import info.sysavel.infrastructure.jms.spring.StoredEventAdapter;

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
import org.springframework.jms.core.JmsTemplate;
import org.springframework.util.Assert;

@AutoConfiguration
@ConditionalOnClass(JmsStoredEventPublisher.class)
public class JmsStoredEventPublisherAutoConfiguration
    implements BeanDefinitionRegistryPostProcessor, EnvironmentAware, ApplicationContextAware, Ordered {

  private Environment environment;
  private ApplicationContext applicationContext;

  @Override
  public void postProcessBeanDefinitionRegistry(BeanDefinitionRegistry beanDefinitionRegistry) throws BeansException {
    // resolve properties
    final var result = Binder.get(environment).bind("info.sysavel.ddd.outbox-inbox", OutboxInboxProperties.class);
    // The binding must succeed, because BindResult.get throws when nothing was bound under the
    // prefix.
    final var outboxInboxProperties = result.get();
    final var resolvedAggregateConfiguration = AggregatePropertiesResolver.resolveAggregateProperties(outboxInboxProperties);

    // register stored event publisher
    for (var aggregateClass : resolvedAggregateConfiguration.keySet()) {
      // resolve stored event adapter
      final var storedEventAdapterBeanNames = applicationContext.getBeanNamesForType(
          ResolvableType.forClassWithGenerics(StoredEventAdapter.class, aggregateClass),
          false,
          false
      );

      // The adapter lookup above matches only singleton definitions and does no eager
      // initialisation. Its first name is used as the adapter reference.
      final var storedEventPublisherDefBuilder = BeanDefinitionBuilder.rootBeanDefinition(JmsStoredEventPublisher.class);

      String jmsTemplateBeanName;
      // A configured template bean name is used exactly as given, with no lookup in this method.
      if (resolvedAggregateConfiguration.get(aggregateClass).getJms().getTemplateBeanName() != null) {
        jmsTemplateBeanName = resolvedAggregateConfiguration.get(aggregateClass).getJms().getTemplateBeanName();
      } else {
        // Without a configured name, the template is found by type, and exactly one singleton
        // JmsTemplate must exist. For example, two templates and no name end startup with the
        // assertion message, which names the aggregate class.
        final var jmsTemplateBeanNames = applicationContext.getBeanNamesForType(
            ResolvableType.forClass(JmsTemplate.class),
            false,
            false
        );
        Assert.isTrue(
            jmsTemplateBeanNames.length == 1,
            this.getClass().getSimpleName() + " : unable to resolve the jms template for " + aggregateClass
        );

        jmsTemplateBeanName = jmsTemplateBeanNames[0];
      }

      // Arguments are added by position: the queue name as a literal value, then references to the
      // template and the adapter. This order has to match the publisher's constructor.
      storedEventPublisherDefBuilder
          .addConstructorArgValue(resolvedAggregateConfiguration.get(aggregateClass).getJms().getQueueName())
          .addConstructorArgReference(jmsTemplateBeanName)
          .addConstructorArgReference(storedEventAdapterBeanNames[0]);

      final var storedEventPublisherBeanDefinition = (RootBeanDefinition) storedEventPublisherDefBuilder
          .getBeanDefinition();

      // Giving the definition its generic type lets later by-type lookups of
      // JmsStoredEventPublisher for a given aggregate match it, because the builder alone records
      // only the raw class.
      storedEventPublisherBeanDefinition.setTargetType(
          ResolvableType.forClassWithGenerics(
              JmsStoredEventPublisher.class,
              aggregateClass
          )
      );

      // Unique name such as "info.sysavel.infrastructure.jms.spring.JmsStoredEventPublisher#0", with
      // the counter rising per aggregate.
      final var storedEventPublisherBeanName = new DefaultBeanNameGenerator()
          .generateBeanName(
              storedEventPublisherBeanDefinition,
              beanDefinitionRegistry
          );

      beanDefinitionRegistry.registerBeanDefinition(
          storedEventPublisherBeanName,
          storedEventPublisherBeanDefinition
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
   * Ascending order puts this 0 ahead of the notification processor's 1, so these definitions
   * exist before that processor looks them up.
   */
  @Override
  public int getOrder() {
    // we want to be executed before NotificationServiceAutoConfiguration#getOrder
    return 0;
  }
}

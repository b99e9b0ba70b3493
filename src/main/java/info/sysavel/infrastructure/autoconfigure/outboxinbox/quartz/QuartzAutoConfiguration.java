/*
 * Registers one Quartz JobDetail bean and one Trigger bean for each aggregate type found in the
 * properties bound under the outbox-inbox prefix. Spring calls the Aware setters first, then
 * postProcessBeanDefinitionRegistry, which resolves per-aggregate settings and registers the
 * definitions before any regular bean is created. Each trigger definition refers to its JobDetail
 * by the generated bean name.
 */
package info.sysavel.infrastructure.autoconfigure.outboxinbox.quartz;

import info.sysavel.domain.model.Aggregate;
import info.sysavel.infrastructure.autoconfigure.outboxinbox.properties.AggregatePropertiesResolver;
import info.sysavel.infrastructure.autoconfigure.outboxinbox.properties.OutboxInboxProperties;
import info.sysavel.infrastructure.autoconfigure.outboxinbox.properties.ResolvedAggregateProperties;
import info.sysavel.infrastructure.scheduling.quartz.spring.AggregateJobDetailFactory;
import info.sysavel.infrastructure.scheduling.quartz.spring.AggregateTriggerFactory;

import java.util.Map;

import org.quartz.JobDetail;
import org.quartz.Trigger;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;
import org.springframework.beans.factory.support.AbstractBeanDefinition;
import org.springframework.beans.factory.support.BeanDefinitionBuilder;
import org.springframework.beans.factory.support.BeanDefinitionRegistry;
import org.springframework.beans.factory.support.BeanDefinitionRegistryPostProcessor;
import org.springframework.beans.factory.support.DefaultBeanNameGenerator;
import org.springframework.beans.factory.support.RootBeanDefinition;
import org.springframework.boot.autoconfigure.AutoConfiguration;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.context.properties.bind.BindResult;
import org.springframework.boot.context.properties.bind.Binder;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.context.EnvironmentAware;
import org.springframework.core.ResolvableType;
import org.springframework.core.env.Environment;

@AutoConfiguration
@ConditionalOnClass(AggregateJobDetailFactory.class)
public class QuartzAutoConfiguration
		implements BeanDefinitionRegistryPostProcessor, EnvironmentAware, ApplicationContextAware {

	/**
	 * Used to bind properties during registry post-processing, so it must be set before that step.
	 */
	private Environment environment;

	/**
	 * Read only inside the JobDetail supplier, which runs later when the bean is created, not
	 * during registration.
	 */
	private ApplicationContext applicationContext;

	@Override
	public void postProcessBeanDefinitionRegistry(BeanDefinitionRegistry beanDefinitionRegistry)
			throws BeansException {
		// If nothing is bound under this prefix, BindResult.get() throws NoSuchElementException
		// and startup fails.
		BindResult<OutboxInboxProperties> result = Binder.get(environment)
				.bind("info.sysavel.ddd.outbox-inbox", OutboxInboxProperties.class);
		OutboxInboxProperties outboxInboxProperties = result.get();
		Map<Class<? extends Aggregate>, ResolvedAggregateProperties> resolvedAggregateConfiguration = AggregatePropertiesResolver
				.resolveAggregateProperties(outboxInboxProperties);

		// Each aggregate type yields a JobDetail/Trigger pair; an empty map registers nothing.
		for (Class<? extends Aggregate> aggregateClass : resolvedAggregateConfiguration.keySet()) {
			BeanDefinitionBuilder jobDetailBeanDefBuilder = BeanDefinitionBuilder
					.rootBeanDefinition(ResolvableType.forClass(JobDetail.class),
							() -> AggregateJobDetailFactory.createWithContextAggregateTypeAndId(
									applicationContext, aggregateClass,
									resolvedAggregateConfiguration.get(aggregateClass).getQuartz()
											.getJobDetailId()));
			AbstractBeanDefinition jobDetailBeanDefinition = jobDetailBeanDefBuilder
					.getBeanDefinition();
			// Without a bean class name, DefaultBeanNameGenerator cannot derive a name for a
			// supplier-only definition, so the class supplies one, such as
			// "org.quartz.JobDetail#0" and then "#1" for the next aggregate.
			jobDetailBeanDefinition.setBeanClass(JobDetail.class);
			String jobDetailBeanName = new DefaultBeanNameGenerator()
					.generateBeanName(jobDetailBeanDefinition, beanDefinitionRegistry);
			// Registered before the trigger so the trigger can refer to it by this generated name.
			beanDefinitionRegistry.registerBeanDefinition(jobDetailBeanName,
					jobDetailBeanDefinition);
			BeanDefinitionBuilder triggerDefBuilder = BeanDefinitionBuilder
					.rootBeanDefinition(AggregateTriggerFactory.class);
			RootBeanDefinition triggerBeanDefinition = (RootBeanDefinition) triggerDefBuilder
					.getBeanDefinition();
			// Declares Trigger as the produced type, so lookups by type find these beans without
			// creating them; otherwise the type would be taken from the factory class.
			triggerBeanDefinition.setTargetType(ResolvableType.forClass(Trigger.class));
			// Constructor args here are the static factory method's arguments, in order: the
			// JobDetail bean reference, the aggregate class, the publish interval and the trigger
			// id.
			triggerDefBuilder.setFactoryMethod("createWithJobDetailAggregateTypeIntervalAndId")
					.addConstructorArgReference(jobDetailBeanName)
					.addConstructorArgValue(aggregateClass)
					.addConstructorArgValue(resolvedAggregateConfiguration.get(aggregateClass)
							.getOutboxPublishInterval())
					.addConstructorArgValue(resolvedAggregateConfiguration.get(aggregateClass)
							.getQuartz().getTriggerId());
			String triggerBeanName = new DefaultBeanNameGenerator()
					.generateBeanName(triggerBeanDefinition, beanDefinitionRegistry);
			beanDefinitionRegistry.registerBeanDefinition(triggerBeanName, triggerBeanDefinition);
		}
	}

	/**
	 * Required by the interface; all work happens at registry time.
	 */
	@Override
	public void postProcessBeanFactory(ConfigurableListableBeanFactory beanFactory)
			throws BeansException {
	}

	@Override
	public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
		this.applicationContext = applicationContext;
	}

	@Override
	public void setEnvironment(Environment environment) {
		this.environment = environment;
	}

}

/*
 * Builds a durable Quartz job that runs AggregatePublisherJob for one aggregate type. The job data
 * holds the name of the single NotificationService bean whose generic argument is that type, and
 * the job resolves that bean by name when it runs.
 */
package info.sysavel.infrastructure.scheduling.quartz.spring;

import info.sysavel.application.NotificationService;
import info.sysavel.domain.model.Aggregate;

import org.quartz.JobBuilder;
import org.quartz.JobDetail;
import org.springframework.context.ApplicationContext;
import org.springframework.core.ResolvableType;
import org.springframework.util.Assert;

public class AggregateJobDetailFactory {

	@SuppressWarnings("unchecked")
	public static <A extends Aggregate<A>> JobDetail createWithContextAggregateTypeAndId(ApplicationContext applicationContext,
	                                                                                     Class<A> aggregateType,
	                                                                                     String id) {
		// Spring matches beans against this resolved generic type, so a NotificationService for a
		// different aggregate type is not returned.
		ResolvableType notificationServiceType = ResolvableType.forClassWithGenerics(NotificationService.class, aggregateType);
		String[] beanNames = applicationContext.getBeanNamesForType(notificationServiceType);
		// Zero matching beans or several both fail here with IllegalArgumentException, so
		// beanNames[0] is always the one match.
		Assert.isTrue(beanNames.length == 1, AggregateJobDetailFactory.class.getSimpleName() + " : unable to find notification service for aggregate type");

		// storeDurably keeps the job stored in the scheduler even while no trigger refers to it.
		return JobBuilder.newJob()
		                 .ofType(AggregatePublisherJob.class)
		                 .usingJobData(AggregatePublisherJob.NOTIFICATION_SERVICE_BEAN_NAME_KEY, beanNames[0])
		                 .storeDurably()
		                 .withIdentity(id)
		                 .build();
	}

}

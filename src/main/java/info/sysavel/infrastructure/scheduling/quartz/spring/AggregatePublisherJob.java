/*
 * Quartz job that fetches a NotificationService bean by the name stored in its job data and calls
 * publishNotifications on it. The annotation stops Quartz from running the same job detail twice
 * at once.
 */
package info.sysavel.infrastructure.scheduling.quartz.spring;

import info.sysavel.application.NotificationService;

import org.quartz.DisallowConcurrentExecution;
import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.springframework.context.ApplicationContext;

@DisallowConcurrentExecution
public class AggregatePublisherJob implements Job {

	static final String NOTIFICATION_SERVICE_BEAN_NAME_KEY = "notificationServiceBeanName";

	private final ApplicationContext applicationContext;

	@SuppressWarnings("unchecked")
	@Override
	public void execute(JobExecutionContext context) {
		// Merged data combines job and trigger data, and trigger entries win on duplicate keys.
		String notificationServiceBeanName = context.getMergedJobDataMap().getString(NOTIFICATION_SERVICE_BEAN_NAME_KEY);
		NotificationService<?> notificationService = (NotificationService<?>) applicationContext.getBean(notificationServiceBeanName);
		notificationService.publishNotifications();
	}

	public AggregatePublisherJob(ApplicationContext applicationContext) {
		this.applicationContext = applicationContext;
	}

}

/*
 * Builds a simple Quartz trigger that fires the given job over and over, with no end, once every
 * intervalMilliseconds, under the given id.
 */
package info.sysavel.infrastructure.scheduling.quartz.spring;

import info.sysavel.domain.model.Aggregate;

import org.quartz.JobDetail;
import org.quartz.SimpleScheduleBuilder;
import org.quartz.Trigger;
import org.quartz.TriggerBuilder;

public class AggregateTriggerFactory {

	public static <A extends Aggregate<A>> Trigger createWithJobDetailAggregateTypeIntervalAndId(JobDetail jobDetail,
	                                                                                             Class<A> aggregateType,
	                                                                                             long intervalMilliseconds,
	                                                                                             String id) {
		// No start time is set, so the trigger starts from the moment it is built. For example, an
		// interval of 60000 fires the job once a minute, starting right away.
		return TriggerBuilder.newTrigger()
		                     .forJob(jobDetail)
		                     .withIdentity(id)
		                     .withSchedule(SimpleScheduleBuilder.simpleSchedule()
		                                                        .repeatForever()
		                                                        .withIntervalInMilliseconds(intervalMilliseconds))
		                     .build();
	}

}

/*
 * Checks that the outbox-inbox auto-configuration, loaded with the example application, registers
 * a set of beans for Order. These are the Mongo-backed outbox, inbox and basic repositories, a JMS
 * publisher to the "order" queue and a notification service. It also registers one Quartz job with
 * its trigger, the Mongo unit-of-work provider and the unit-of-work aspect. Generic beans are
 * looked up by their type parameterised with Order, so a bean built for another aggregate does not
 * match.
 */
package info.sysavel.infrastructure.autoconfigure.outboxinbox;

import static org.assertj.core.api.Assertions.assertThat;

import info.sysavel.application.InboxRepository;
import info.sysavel.application.NotificationService;
import info.sysavel.application.OutboxRepository;
import info.sysavel.application.StoredEventPublisher;
import info.sysavel.application.aspect.UnitOfWorkAspect;
import info.sysavel.domain.model.BasicRepository;
import info.sysavel.example.ExampleContextTest;
import info.sysavel.example.Order;
import info.sysavel.infrastructure.jms.spring.JmsStoredEventPublisher;
import info.sysavel.infrastructure.mongo.MongoBasicRepositoryAdapter;
import info.sysavel.infrastructure.mongo.MongoInboxRepositoryAdapter;
import info.sysavel.infrastructure.mongo.MongoOutboxRepositoryAdapter;
import info.sysavel.infrastructure.mongo.MongoUnitOfWorkProvider;

import org.junit.jupiter.api.Test;
import org.quartz.JobDetail;
import org.quartz.Trigger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.core.ResolvableType;

class OutboxInboxAutoConfigurationTest extends ExampleContextTest {

    @Autowired
    private ApplicationContext context;

    @Test
    void registersTheBeansOfEachConfiguredAggregate() {
        assertThat(beanOfOrder(OutboxRepository.class)).isInstanceOf(MongoOutboxRepositoryAdapter.class);
        assertThat(beanOfOrder(InboxRepository.class)).isInstanceOf(MongoInboxRepositoryAdapter.class);
        assertThat(beanOfOrder(BasicRepository.class)).isInstanceOf(MongoBasicRepositoryAdapter.class);
        // The expected address "order" is also the queue that OrderListener listens on.
        assertThat(beanOfOrder(StoredEventPublisher.class)).isInstanceOf(JmsStoredEventPublisher.class)
                .extracting(publisher -> ((JmsStoredEventPublisher<?>) publisher).address()).isEqualTo("order");
        assertThat(beanOfOrder(NotificationService.class)).isNotNull();
        // getBean by class alone throws if the context holds no JobDetail or more than one, and
        // the same holds for Trigger below.
        JobDetail jobDetail = context.getBean(JobDetail.class);
        assertThat(jobDetail.getKey().getName()).isEqualTo("order.job-detail");
        Trigger trigger = context.getBean(Trigger.class);
        assertThat(trigger.getKey().getName()).isEqualTo("order.trigger");
        // The trigger must fire this very job, not just any job with a matching name.
        assertThat(trigger.getJobKey()).isEqualTo(jobDetail.getKey());
        assertThat(context.getBean(MongoUnitOfWorkProvider.class)).isNotNull();
        assertThat(context.getBean(UnitOfWorkAspect.class)).isNotNull();
    }

    private Object beanOfOrder(Class<?> type) {
        // getObject throws when no bean, or more than one bean, matches the type with Order as its
        // generic argument.
        return context.getBeanProvider(ResolvableType.forClassWithGenerics(type, Order.class)).getObject();
    }
}

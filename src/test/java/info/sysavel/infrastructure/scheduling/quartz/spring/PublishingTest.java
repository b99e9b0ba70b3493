/*
 * Runs the example application with Quartz started and a 100 ms publish interval, and checks that
 * the job sends an order's outbox events in order. They must go to the queue and through the
 * JmsTemplate that the order's properties name. The test commits three events, then receives them
 * with a separate template that waits up to ten seconds each. It checks the text, group id and
 * priority of each message, then waits for the outbox to drain.
 */
package info.sysavel.infrastructure.scheduling.quartz.spring;

import static org.assertj.core.api.Assertions.assertThat;

import info.sysavel.application.OutboxRepository;
import info.sysavel.application.UnitOfWork;
import info.sysavel.application.UnitOfWorkProvider;
import info.sysavel.domain.model.BasicRepository;
import info.sysavel.example.ExampleApplication;
import info.sysavel.example.ExampleContextTest;
import info.sysavel.example.Order;
import info.sysavel.example.OrderId;
import info.sysavel.example.OrderPlaced;

import jakarta.jms.ConnectionFactory;
import jakarta.jms.Message;
import jakarta.jms.TextMessage;

import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Import;
import org.springframework.jms.core.JmsTemplate;

/**
 * The Quartz scheduler runs, and sends with the aggregate's own JmsTemplate to its own queue.
 */
@SpringBootTest(classes = ExampleApplication.class, properties = {
        "info.sysavel.ddd.outbox-inbox.outbox-publish-interval=100",
        "info.sysavel.ddd.outbox-inbox.aggregates.order.jms.queue-name=placed-orders",
        "info.sysavel.ddd.outbox-inbox.aggregates.order.jms.template-bean-name=publishingJmsTemplate",
        "spring.jms.listener.auto-startup=false"})
@Import(PublishingTest.JmsTemplates.class)
class PublishingTest extends ExampleContextTest {

    // jmsTemplate is injected into this test to receive messages. publishingJmsTemplate is the
    // bean that the order properties name for sending, so priority 7 on a received message shows
    // that it did the sending.
    static class JmsTemplates {

        @Bean
        JmsTemplate jmsTemplate(ConnectionFactory connectionFactory) {
            JmsTemplate jmsTemplate = new JmsTemplate(connectionFactory);
            // receive waits at most 10 s and then returns null, so a missing message fails the
            // text check below.
            jmsTemplate.setReceiveTimeout(10_000);
            return jmsTemplate;
        }

        @Bean
        JmsTemplate publishingJmsTemplate(ConnectionFactory connectionFactory) {
            JmsTemplate jmsTemplate = new JmsTemplate(connectionFactory);
            // JmsTemplate applies the priority only when explicit QoS is enabled.
            jmsTemplate.setExplicitQosEnabled(true);
            jmsTemplate.setPriority(7);
            return jmsTemplate;
        }
    }

    // Two JmsTemplate beans exist, and Spring picks this one because the field name matches the
    // bean name jmsTemplate.
    @Autowired
    private JmsTemplate jmsTemplate;
    @Autowired
    private UnitOfWorkProvider unitOfWorkProvider;
    @Autowired
    private BasicRepository<Order> orderRepository;
    @Autowired
    private OutboxRepository<Order> outboxRepository;

    @Test
    void quartzJobSendsTheOutboxEventsInOrderToTheAggregateQueue() throws Exception {
        Order order = new Order(new OrderId(UUID.randomUUID().toString()), "book");
        try (UnitOfWork unitOfWork = unitOfWorkProvider.open()) {
            orderRepository.add(order);
            for (String item : new String[] {"book", "pen", "ink"}) {
                outboxRepository.findByAggregateId(order.id()).orElseThrow().add(new OrderPlaced(order.id(), item));
            }
            unitOfWork.commit();
        }

        // A new outbox numbers its events from 0, and OrderEventAdapter formats each as "event
        // <id>: placed <item>".
        for (String content : new String[] {"event 0: placed book", "event 1: placed pen", "event 2: placed ink"}) {
            Message message = jmsTemplate.receive("placed-orders");
            assertThat(((TextMessage) message).getText()).isEqualTo(content);
            // The group id is the order id's value, so all of an order's messages share one group.
            assertThat(message.getStringProperty("JMSXGroupID")).isEqualTo(order.id().value());
            assertThat(message.getJMSPriority()).isEqualTo(7);
        }
        // Removing sent events from the outbox may finish after the last message arrives. The loop
        // therefore polls up to 50 × 100 ms = 5 s until no aggregate has events left.
        for (int attempt = 0; attempt < 50 && !outboxRepository.findAggregateIdsWithEvents().isEmpty(); attempt++) {
            Thread.sleep(100);
        }
        // Checked whatever way the loop ended, so an outbox that is still not empty after the wait
        // fails here.
        assertThat(outboxRepository.findByAggregateId(order.id()).orElseThrow()._eventQueue()).isEmpty();
    }
}

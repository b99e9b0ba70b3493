/*
 * Exercises the Mongo unit of work against the in-memory MongoDB started by ExampleContextTest.
 * Writes show only after commit, and the outbox keeps events inside the aggregate's document with
 * ids that keep counting across units of work. The inbox tells repeated or older event numbers
 * from new ones per partner. A removed order's document stays until its pending events are
 * published. JUnit builds a new instance per test, so each test gets its own random order id and
 * does not meet documents left by others.
 */
package info.sysavel.infrastructure.mongo;

import static org.assertj.core.api.Assertions.assertThat;

import info.sysavel.application.InboxRepository;
import info.sysavel.application.NotificationService;
import info.sysavel.application.OutboxRepository;
import info.sysavel.application.StoredEvent;
import info.sysavel.application.UnitOfWork;
import info.sysavel.application.UnitOfWorkProvider;
import info.sysavel.domain.model.BasicRepository;
import info.sysavel.example.ExampleContextTest;
import info.sysavel.example.Order;
import info.sysavel.example.OrderDocument;
import info.sysavel.example.OrderDocumentRepository;
import info.sysavel.example.OrderId;
import info.sysavel.example.OrderPlaced;

import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

class MongoUnitOfWorkTest extends ExampleContextTest {

    @Autowired
    private UnitOfWorkProvider unitOfWorkProvider;
    @Autowired
    private BasicRepository<Order> orderRepository;
    @Autowired
    private OutboxRepository<Order> outboxRepository;
    @Autowired
    private InboxRepository<Order> inboxRepository;
    @Autowired
    private OrderDocumentRepository orderDocumentRepository;
    @Autowired
    private NotificationService<Order> notificationService;

    private final Order order = new Order(new OrderId(UUID.randomUUID().toString()), "book");

    @Test
    void basicRepositoryAddsFindsAndRemovesAnAggregate() {
        try (UnitOfWork unitOfWork = unitOfWorkProvider.open()) {
            orderRepository.add(order);
            unitOfWork.commit();
        }
        // Read outside any unit of work, the committed order is found.
        assertThat(orderRepository.findById(order.id())).contains(order);
        try (UnitOfWork unitOfWork = unitOfWorkProvider.open()) {
            // Inside a new unit of work the order is found again before it is removed.
            assertThat(orderRepository.findById(order.id())).contains(order);
            assertThat(orderRepository.existsById(order.id())).isTrue();
            orderRepository.remove(order);
            unitOfWork.commit();
        }
        assertThat(orderRepository.existsById(order.id())).isFalse();
        // With no events pending, removal deletes the document itself; compare
        // deletedAggregateKeepsItsPendingEventsUntilTheyArePublished.
        assertThat(orderDocumentRepository.existsById(order.id().value())).isFalse();
    }

    @Test
    void outboxKeepsEventsInTheAggregateDocumentNumberedFromItsNextEventId() {
        try (UnitOfWork unitOfWork = unitOfWorkProvider.open()) {
            orderRepository.add(order);
            // Each add goes through a fresh outbox lookup, and both events survive the commit,
            // with ids 0 and 1.
            outboxRepository.findByAggregateId(order.id()).orElseThrow().add(new OrderPlaced(order.id(), "book"));
            outboxRepository.findByAggregateId(order.id()).orElseThrow().add(new OrderPlaced(order.id(), "pen"));
            unitOfWork.commit();
        }
        try (UnitOfWork unitOfWork = unitOfWorkProvider.open()) {
            // A later unit of work goes on numbering at 2 instead of starting again at 0.
            outboxRepository.findByAggregateId(order.id()).orElseThrow().add(new OrderPlaced(order.id(), "ink"));
            unitOfWork.commit();
        }
        OrderDocument document = orderDocumentRepository.findById(order.id().value()).orElseThrow();
        // Writing outbox events leaves the aggregate's own field as it was.
        assertThat(document.getItem()).isEqualTo("book");
        assertThat(document.getEventQueue()).extracting(MongoStoredEvent::getEventId).containsExactly(0L, 1L, 2L);
        assertThat(outboxRepository.findByAggregateId(order.id()).orElseThrow()._eventQueue())
                .extracting(StoredEvent::domainEvent).containsExactly(new OrderPlaced(order.id(), "book"),
                        new OrderPlaced(order.id(), "pen"), new OrderPlaced(order.id(), "ink"));
        // contains rather than containsExactly, since other orders in the same database may also
        // have events.
        assertThat(outboxRepository.findAggregateIdsWithEvents()).contains(order.id());
    }

    @Test
    void inboxRecognisesAnEventThatComesAgain() {
        OrderId partner = new OrderId("partner");
        try (UnitOfWork unitOfWork = unitOfWorkProvider.open()) {
            orderRepository.add(order);
            // true means that event number had not been seen from this partner and is now
            // recorded.
            assertThat(inboxRepository.findByAggregateId(order.id()).orElseThrow().markProcessed(partner, 3)).isTrue();
            unitOfWork.commit();
        }
        try (UnitOfWork unitOfWork = unitOfWorkProvider.open()) {
            var inbox = inboxRepository.findByAggregateId(order.id()).orElseThrow();
            // After the commit, 3 is refused again, and so is 2, although 2 was never marked. Any
            // number up to the last one processed from a partner counts as seen.
            assertThat(inbox.markProcessed(partner, 3)).isFalse();
            assertThat(inbox.markProcessed(partner, 2)).isFalse();
            // A different partner is tracked on its own, so its 0 is new, and 4 is above the last
            // number, 3.
            assertThat(inbox.markProcessed(new OrderId("other partner"), 0)).isTrue();
            assertThat(inbox.markProcessed(partner, 4)).isTrue();
        }
    }

    @Test
    void deletedAggregateKeepsItsPendingEventsUntilTheyArePublished() {
        try (UnitOfWork unitOfWork = unitOfWorkProvider.open()) {
            orderRepository.add(order);
            outboxRepository.findByAggregateId(order.id()).orElseThrow().add(new OrderPlaced(order.id(), "book"));
            unitOfWork.commit();
        }
        try (UnitOfWork unitOfWork = unitOfWorkProvider.open()) {
            orderRepository.remove(order);
            unitOfWork.commit();
        }
        assertThat(orderRepository.existsById(order.id())).isFalse();
        // The order is gone from the basic repository, yet its outbox still holds the one
        // unpublished event.
        assertThat(outboxRepository.findByAggregateId(order.id()).orElseThrow()._eventQueue()).hasSize(1);

        // Publishing is called directly because ExampleContextTest keeps Quartz in standby. Once
        // the last pending event is sent, the leftover document is deleted.
        notificationService.publishNotifications();

        assertThat(orderDocumentRepository.existsById(order.id().value())).isFalse();
    }

    @Test
    void unitOfWorkClosedWithoutCommitWritesNothing() {
        try (UnitOfWork unitOfWork = unitOfWorkProvider.open()) {
            orderRepository.add(order);
        }
        // Closing without commit also ends the unit of work on this thread, and nothing reaches
        // MongoDB.
        assertThat(unitOfWorkProvider.exists()).isFalse();
        assertThat(orderDocumentRepository.existsById(order.id().value())).isFalse();
    }
}

/*
 * Checks that a failing send leaves the failed event, and those after it, in the outbox. Placing
 * an order stores event 0; the test then adds events 1 and 2. The sender throws on event 1. Event
 * 0 is sent and removed, and the finally-commit in publishNotifications writes the outbox with ids
 * 1 and 2 left in it.
 */
package info.sysavel.application;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatIllegalStateException;

import info.sysavel.example.ExampleContextTest;
import info.sysavel.example.Order;
import info.sysavel.example.OrderPlaced;
import info.sysavel.example.OrderService;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

class NotificationServiceTest extends ExampleContextTest {

    @Autowired
    private OrderService orderService;
    @Autowired
    private OutboxRepository<Order> outboxRepository;
    @Autowired
    private UnitOfWorkProvider unitOfWorkProvider;

    @Test
    void eventWhoseSendThrowsStaysInTheOutboxWithThoseAfterIt() {
        OrderPlaced orderPlaced = orderService.placeOrder("book");
        // Both lookups return the cached outbox of this unit, so the two events get ids 1 and 2
        // and are written by the single commit.
        try (UnitOfWork unitOfWork = unitOfWorkProvider.open()) {
            outboxRepository.findByAggregateId(orderPlaced.aggregateId()).orElseThrow().add(new OrderPlaced(orderPlaced.aggregateId(), "pen"));
            outboxRepository.findByAggregateId(orderPlaced.aggregateId()).orElseThrow().add(new OrderPlaced(orderPlaced.aggregateId(), "ink"));
            unitOfWork.commit();
        }
        NotificationService<Order> notificationService = new NotificationService<>(outboxRepository, unitOfWorkProvider, storedEvent -> {
            if (storedEvent.domainEvent().equals(new OrderPlaced(orderPlaced.aggregateId(), "pen"))) {
                throw new IllegalStateException("broker down");
            }
        });

        assertThatIllegalStateException().isThrownBy(notificationService::publishNotifications);

        // Read outside any unit, so this sees what publishNotifications committed.
        assertThat(outboxRepository.findByAggregateId(orderPlaced.aggregateId()).orElseThrow()._eventQueue())
                .extracting(StoredEvent::id).containsExactly(1L, 2L);
    }
}

/*
 * Exercises UnitOfWorkAspect through a bean with annotated methods. It checks that a returned
 * event reaches the outbox with id 0, and that a throwing method leaves nothing stored. It also
 * checks that a call nested in an open unit writes nothing until the outer unit commits.
 */
package info.sysavel.application.aspect;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatIllegalStateException;

import info.sysavel.application.OutboxRepository;
import info.sysavel.application.StoredEvent;
import info.sysavel.domain.model.BasicRepository;
import info.sysavel.example.ExampleContextTest;
import info.sysavel.example.Order;
import info.sysavel.example.OrderDocumentRepository;
import info.sysavel.example.OrderId;
import info.sysavel.example.OrderPlaced;
import info.sysavel.example.OrderService;

import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Import;

/**
 * Registering AnnotatedCalls as a bean makes calls through the injected instance pass through the
 * aspect.
 */
@Import(UnitOfWorkAspectTest.AnnotatedCalls.class)
class UnitOfWorkAspectTest extends ExampleContextTest {

    static class AnnotatedCalls {

        @Autowired
        private OrderService orderService;
        @Autowired
        private BasicRepository<Order> orderRepository;
        @Autowired
        private OrderDocumentRepository orderDocumentRepository;

        /**
         * The exception leaves the aspect's try-with-resources before commit, so closing the unit
         * discards the added order.
         */
        @InUnitOfWork
        public void addAndThrow(Order order) {
            orderRepository.add(order);
            throw new IllegalStateException("failed");
        }

        @InUnitOfWork
        public OrderId placeOrderInside(String item, AtomicBoolean storedInside) {
            OrderId orderId = orderService.placeOrder(item).aggregateId();
            // This reads the document collection directly, bypassing the unit of work, so it shows
            // whether the order was already written while the outer unit is open.
            storedInside.set(orderDocumentRepository.existsById(orderId.value()));
            return orderId;
        }
    }

    @Autowired
    private AnnotatedCalls annotatedCalls;
    @Autowired
    private OrderService orderService;
    @Autowired
    private BasicRepository<Order> orderRepository;
    @Autowired
    private OutboxRepository<Order> outboxRepository;

    @Test
    void returnedEventGoesToTheOutboxOfTheStoredAggregate() {
        OrderPlaced orderPlaced = orderService.placeOrder("book");

        assertThat(orderRepository.findById(orderPlaced.aggregateId())).contains(new Order(orderPlaced.aggregateId(), "book"));
        // A newly created outbox starts numbering at 0, so the first returned event gets id 0.
        assertThat(outboxRepository.findByAggregateId(orderPlaced.aggregateId()).orElseThrow()._eventQueue())
                .containsExactly(new StoredEvent<>(0, orderPlaced));
    }

    @Test
    void methodThatThrowsStoresNothing() {
        Order order = new Order(new OrderId(UUID.randomUUID().toString()), "book");

        assertThatIllegalStateException().isThrownBy(() -> annotatedCalls.addAndThrow(order));

        assertThat(orderRepository.existsById(order.id())).isFalse();
    }

    @Test
    void nestedCallCommitsOnceWithTheOuterOne() {
        // Starts as true so the later assertion fails if the annotated method never overwrites it.
        AtomicBoolean storedInside = new AtomicBoolean(true);

        OrderId orderId = annotatedCalls.placeOrderInside("book", storedInside);

        assertThat(storedInside).isFalse();
        assertThat(orderRepository.existsById(orderId)).isTrue();
        // Only the event returned by the inner placeOrder call is added; the outer method returns
        // an id, which addToOutboxes ignores.
        assertThat(outboxRepository.findByAggregateId(orderId).orElseThrow()._eventQueue()).hasSize(1);
    }
}

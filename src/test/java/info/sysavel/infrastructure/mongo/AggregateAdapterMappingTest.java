/*
 * Checks, without a Spring context, the argument checks of MongoUnitOfWorkProvider and
 * OrderAdapter. Adapters and document repositories must pair one to one by aggregate and document
 * type, and current() needs an open unit of work. An outbox or inbox is only written onto the
 * document of its own aggregate. Repositories are JDK proxies whose every method returns null.
 */
package info.sysavel.infrastructure.mongo;

import static org.assertj.core.api.Assertions.assertThatIllegalArgumentException;
import static org.assertj.core.api.Assertions.assertThatIllegalStateException;

import info.sysavel.application.Inbox;
import info.sysavel.application.Outbox;
import info.sysavel.example.Order;
import info.sysavel.example.OrderAdapter;
import info.sysavel.example.OrderDocumentAdapter;
import info.sysavel.example.OrderDocumentRepository;
import info.sysavel.example.OrderId;

import java.lang.reflect.Proxy;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class AggregateAdapterMappingTest {

    /**
     * A second document type for Order, so that a repository can name the right aggregate but the
     * wrong document.
     */
    static class OtherOrderDocument extends Document<Order> {
    }

    interface OtherOrderDocumentRepository extends MongoDocumentRepository<Order, OtherOrderDocument> {
    }

    @Test
    void providerRefusesAdaptersAndRepositoriesThatDoNotPair() {
        // One aggregate adapter and no document adapter, so the counts differ.
        assertThatIllegalArgumentException()
                .isThrownBy(() -> new MongoUnitOfWorkProvider(List.of(new OrderAdapter()), List.of(),
                        List.of(repository(OrderDocumentRepository.class))))
                .withMessage("AggregateAdapterMapping : there should be an equal number of aggregate and document adapters");
        // The counts match, but both pairs adapt Order, which counts as a duplicate.
        assertThatIllegalArgumentException()
                .isThrownBy(() -> new MongoUnitOfWorkProvider(List.of(new OrderAdapter(), new OrderAdapter()),
                        List.of(new OrderDocumentAdapter(), new OrderDocumentAdapter()),
                        List.of(repository(OrderDocumentRepository.class), repository(OtherOrderDocumentRepository.class))))
                .withMessage("AggregateAdapterMapping : cannot have multiple adapters adapting from the same aggregate type");
        // One pair whose repository is typed for OtherOrderDocument while the adapters use
        // OrderDocument.
        assertThatIllegalArgumentException()
                .isThrownBy(() -> new MongoUnitOfWorkProvider(List.of(new OrderAdapter()), List.of(new OrderDocumentAdapter()),
                        List.of(repository(OtherOrderDocumentRepository.class))))
                .withMessage("AggregateAdapterGroup : the document repository types must match the adapter types");
    }

    @Test
    void providerRefusesCurrentOutsideAUnitOfWork() {
        // Even a provider with no adapters answers current() only while a unit of work is open on
        // the calling thread; none is open here.
        assertThatIllegalStateException()
                .isThrownBy(() -> new MongoUnitOfWorkProvider(List.of(), List.of(), List.of()).current())
                .withMessage("MongoUnitOfWorkProvider : no unit of work is open in this thread");
    }

    @Test
    void aggregateAdapterRefusesAPartOfAnotherAggregate() {
        Order order = new Order(new OrderId("order"), "book");
        OrderId otherId = new OrderId("other order");
        // The outbox is loaded for otherId, so it cannot be written onto the document of an order
        // with id "order". The inbox argument is null, so only the outbox is adapted.
        assertThatIllegalArgumentException()
                .isThrownBy(() -> new OrderAdapter().adaptToDocument(order, Outbox._load(otherId, 0, List.of()), null, null))
                .withMessage("Error adapting outbox to document; the document id doesn't match the aggregate's id");
        // The same check for the inbox, with a null outbox.
        assertThatIllegalArgumentException()
                .isThrownBy(() -> new OrderAdapter().adaptToDocument(order, null, Inbox._load(otherId, Map.of()), null))
                .withMessage("Error adapting inbox to document; the document id doesn't match the aggregate's id");
    }

    private static MongoDocumentRepository<?, ?> repository(Class<? extends MongoDocumentRepository<?, ?>> type) {
        return (MongoDocumentRepository<?, ?>) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type},
                (proxy, method, arguments) -> null);
    }
}

/*
 * Maps an Order onto its OrderDocument by filling the hooks that AggregateAdapter calls: ids
 * become their string value, OrderPlaced events become BSON, and the item field is copied in or
 * cleared. Each cast throws ClassCastException for an id other than OrderId or an event other than
 * OrderPlaced. OrderDocumentAdapter reads these same forms back.
 */
package info.sysavel.example;

import info.sysavel.domain.model.AggregateId;
import info.sysavel.domain.model.DomainEvent;
import info.sysavel.domain.model.PartnerAggregateId;
import info.sysavel.infrastructure.mongo.AggregateAdapter;

import org.springframework.stereotype.Component;

@Component
public class OrderAdapter extends AggregateAdapter<Order, OrderDocument> {

    public OrderAdapter() {
        super(Order.class, OrderDocument.class);
    }

    @Override
    protected String adaptIdToString(AggregateId<Order> aggregateId) {
        return ((OrderId) aggregateId).value();
    }

    @Override
    protected String adaptPartnerIdToString(PartnerAggregateId partnerId) {
        return ((OrderId) partnerId).value();
    }

    @Override
    protected org.bson.Document adaptDomainEventToBson(DomainEvent<Order> domainEvent) {
        OrderPlaced orderPlaced = (OrderPlaced) domainEvent;
        // The keys "orderId" and "item" must stay equal to the ones
        // OrderDocumentAdapter.reconstituteDomainEvent reads, or stored events cannot be rebuilt.
        return new org.bson.Document("orderId", orderPlaced.aggregateId().value()).append("item", orderPlaced.item());
    }

    @Override
    protected void clearAggregateInternal(OrderDocument document) {
        // Only the order's own field is emptied; the event queue inherited from Document is left
        // to the base class.
        document.setItem(null);
    }

    @Override
    protected void setAggregateInternal(Order order, OrderDocument document) {
        document.setItem(order.item());
    }

    @Override
    protected OrderDocument newDocumentInstance() {
        return new OrderDocument();
    }
}

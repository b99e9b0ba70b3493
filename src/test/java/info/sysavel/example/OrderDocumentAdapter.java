/*
 * Rebuilds orders and their parts from an OrderDocument, the reverse of OrderAdapter. String ids
 * become OrderId values, and BSON events with the keys orderId and item become OrderPlaced.
 */
package info.sysavel.example;

import info.sysavel.domain.model.AggregateId;
import info.sysavel.domain.model.DomainEvent;
import info.sysavel.domain.model.PartnerAggregateId;
import info.sysavel.infrastructure.mongo.MongoDocumentAdapter;

import org.springframework.stereotype.Component;

@Component
public class OrderDocumentAdapter extends MongoDocumentAdapter<OrderDocument, Order> {

    public OrderDocumentAdapter() {
        super(OrderDocument.class, Order.class);
    }

    @Override
    public Order reconstituteAggregate(OrderDocument document) {
        return new Order(new OrderId(document.getId()), document.getItem());
    }

    @Override
    protected AggregateId<Order> reconstituteAggregateId(String id) {
        return new OrderId(id);
    }

    @Override
    protected PartnerAggregateId reconstitutePartnerId(Class<? extends PartnerAggregateId> partnerIdType,
            String partnerKey) {
        // Ignores partnerIdType and always builds an OrderId from the key.
        return new OrderId(partnerKey);
    }

    @Override
    protected DomainEvent<Order> reconstituteDomainEvent(org.bson.Document dbDomainEvent) {
        return new OrderPlaced(new OrderId(dbDomainEvent.getString("orderId")), dbDomainEvent.getString("item"));
    }
}

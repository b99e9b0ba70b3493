package info.sysavel.example;

import info.sysavel.application.StoredEvent;
import info.sysavel.domain.model.AggregateId;
import info.sysavel.infrastructure.jms.spring.StoredEventAdapter;

import org.springframework.stereotype.Component;

/**
 * Sends each stored event as a text message: its event id and its item.
 */
@Component
public class OrderEventAdapter implements StoredEventAdapter<Order> {

    @Override
    public String adaptAggregateIdToString(AggregateId<Order> aggregateId) {
        return ((OrderId) aggregateId).value();
    }

    @Override
    public Object adaptToMessageConvertibleObject(StoredEvent<Order> storedEvent) {
        return "event " + storedEvent.id() + ": placed " + ((OrderPlaced) storedEvent.domainEvent()).item();
    }
}

package info.sysavel.infrastructure.jms.spring;

import info.sysavel.application.StoredEvent;
import info.sysavel.domain.model.Aggregate;
import info.sysavel.domain.model.AggregateId;

/**
 * Adapter between stored events and a JMS message convertible object.
 */
public interface StoredEventAdapter<A extends Aggregate<A>> {

    /**
     * Adapt the specified aggregate id to a JMS message aggregate id property.
     *
     * @param aggregateId Aggregate id
     * @return Aggregate id string
     */
    String adaptAggregateIdToString(AggregateId<A> aggregateId);

    /**
     * Adapt the specified stored event to a message convertible object.
     *
     * @param storedEvent Stored event
     * @return Message convertible object
     */
    default Object adaptToMessageConvertibleObject(StoredEvent<A> storedEvent) {
        // By default the stored event itself is the payload, so the JmsTemplate's message
        // converter must be able to convert a StoredEvent. Override to send another object.
        return storedEvent;
    }
}

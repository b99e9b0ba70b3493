package info.sysavel.infrastructure.jms.spring;

import info.sysavel.application.StoredEvent;
import info.sysavel.application.StoredEventPublisher;
import info.sysavel.domain.model.Aggregate;

import org.springframework.jms.core.JmsTemplate;

/**
 * JMS Publisher of stored events.
 *
 * @param <A> Aggregate type.
 */
public class JmsStoredEventPublisher<A extends Aggregate<A>> implements StoredEventPublisher<A> {
    /**
     * Destination name; the JmsTemplate resolves it to a destination through its destination
     * resolver.
     */
    private final String address;
    private final JmsTemplate jmsTemplate;
    private final StoredEventAdapter<A> storedEventAdapter;

    @Override
    public void send(StoredEvent<A> storedEvent) {
        // The template's message converter turns the adapter's object into a message; the
        // post-processor below then runs on that message before it is sent.
        jmsTemplate.convertAndSend(address, storedEventAdapter.adaptToMessageConvertibleObject(storedEvent), message -> {
            // Send all messages relating to one aggregate on the same JMS message group.
            // This will ensure that all messages relating to one aggregate will be consumed sequentially.
            message.setStringProperty("JMSXGroupID", storedEventAdapter.adaptAggregateIdToString(storedEvent.domainEvent().aggregateId()));
            return message;
        });
    }

    public JmsStoredEventPublisher(String address, JmsTemplate jmsTemplate, StoredEventAdapter<A> storedEventAdapter) {
        this.address = address;
        this.jmsTemplate = jmsTemplate;
        this.storedEventAdapter = storedEventAdapter;
    }

    public String address() {
        return address;
    }
}

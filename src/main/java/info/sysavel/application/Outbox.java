package info.sysavel.application;

import info.sysavel.domain.model.Aggregate;
import info.sysavel.domain.model.AggregateId;
import info.sysavel.domain.model.DomainEvent;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

/**
 * The domain events of one aggregate waiting to be published, in the order they were added.
 * @param <A> The aggregate type
 */
public class Outbox<A extends Aggregate<A>> {

    private final AggregateId<A> aggregateId;
    private final List<StoredEvent<A>> eventQueue;
    private long nextEventId;

    private Outbox(AggregateId<A> aggregateId, long nextEventId, List<StoredEvent<A>> eventQueue) {
        this.aggregateId = aggregateId;
        this.nextEventId = nextEventId;
        this.eventQueue = new ArrayList<>(eventQueue);
    }

    public static <A extends Aggregate<A>> Outbox<A> _load(AggregateId<A> aggregateId, long nextEventId,
            List<StoredEvent<A>> eventQueue) {
        return new Outbox<>(aggregateId, nextEventId, eventQueue);
    }

    public AggregateId<A> aggregateId() {
        return aggregateId;
    }

    public List<StoredEvent<A>> _eventQueue() {
        return eventQueue;
    }

    public long _nextEventId() {
        return nextEventId;
    }

    /**
     * Stores the domain event under the next event id.
     * @param domainEvent The domain event to publish
     */
    public void add(DomainEvent<A> domainEvent) {
        eventQueue.add(new StoredEvent<>(nextEventId++, domainEvent));
    }

    /**
     * @return The oldest event waiting to be published, empty when there is none
     */
    public Optional<StoredEvent<A>> firstEvent() {
        return eventQueue.stream().findFirst();
    }

    /**
     * Drops the oldest event, once it is published.
     */
    public void removeFirstEvent() {
        eventQueue.remove(0);
    }
}

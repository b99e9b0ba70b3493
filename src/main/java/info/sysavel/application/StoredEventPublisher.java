package info.sysavel.application;

import info.sysavel.domain.model.Aggregate;

/**
 * Publishes the stored events of one aggregate type.
 * @param <A> The aggregate type
 */
public interface StoredEventPublisher<A extends Aggregate<A>> {

    void send(StoredEvent<A> storedEvent);
}

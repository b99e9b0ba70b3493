package info.sysavel.application;

import info.sysavel.domain.model.Aggregate;
import info.sysavel.domain.model.DomainEvent;

/**
 * A domain event kept in an outbox under its event id.
 * @param <A> The aggregate type
 */
public record StoredEvent<A extends Aggregate<A>>(long id, DomainEvent<A> domainEvent) {
}

package info.sysavel.application;

import info.sysavel.domain.model.Aggregate;
import info.sysavel.domain.model.AggregateId;

import java.util.Optional;

/**
 * Repository of the inboxes of one aggregate type.
 * @param <A> The aggregate type
 */
public interface InboxRepository<A extends Aggregate<A>> {

    Optional<Inbox<A>> findByAggregateId(AggregateId<A> aggregateId);
}

package info.sysavel.application;

import info.sysavel.domain.model.Aggregate;
import info.sysavel.domain.model.AggregateId;

import java.util.List;
import java.util.Optional;

/**
 * Repository of the outboxes of one aggregate type.
 * @param <A> The aggregate type
 */
public interface OutboxRepository<A extends Aggregate<A>> {

    Class<A> aggregateType();

    Optional<Outbox<A>> findByAggregateId(AggregateId<A> aggregateId);

    /**
     * @return The ids of the aggregates whose outbox holds events
     */
    List<AggregateId<A>> findAggregateIdsWithEvents();
}

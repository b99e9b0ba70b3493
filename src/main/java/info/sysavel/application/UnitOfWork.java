package info.sysavel.application;

import info.sysavel.domain.model.Aggregate;
import info.sysavel.domain.model.AggregateId;

import java.util.Optional;

/**
 * Keeps the aggregates, outboxes and inboxes read or created in it, and writes them together on
 * commit. Closing it without a commit writes nothing.
 */
public interface UnitOfWork extends AutoCloseable {

    <A extends Aggregate<A>> void createAggregate(A aggregate);

    <A extends Aggregate<A>> Optional<A> readAggregate(AggregateId<A> aggregateId);

    <A extends Aggregate<A>> void deleteAggregate(AggregateId<A> aggregateId);

    <A extends Aggregate<A>> Optional<Outbox<A>> readOutbox(AggregateId<A> aggregateId);

    <A extends Aggregate<A>> Optional<Inbox<A>> readInbox(AggregateId<A> aggregateId);

    void commit();

    @Override
    void close();
}

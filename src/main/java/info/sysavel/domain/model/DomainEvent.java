package info.sysavel.domain.model;

/**
 * Something that happened to an aggregate.
 * @param <A> The aggregate type
 */
public interface DomainEvent<A extends Aggregate<A>> {

    AggregateId<A> aggregateId();
}

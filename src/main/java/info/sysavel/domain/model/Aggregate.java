package info.sysavel.domain.model;

/**
 * Root of a domain model aggregate, identified by its aggregate id.
 * @param <A> The aggregate type
 */
public interface Aggregate<A extends Aggregate<A>> {

    AggregateId<A> id();
}

package info.sysavel.domain.model;

import java.util.Optional;

/**
 * Repository of whole aggregates.
 * @param <A> The aggregate type
 */
public interface BasicRepository<A extends Aggregate<A>> {

    void add(A aggregate);

    Optional<A> findById(AggregateId<A> aggregateId);

    void remove(A aggregate);

    boolean existsById(AggregateId<A> aggregateId);
}

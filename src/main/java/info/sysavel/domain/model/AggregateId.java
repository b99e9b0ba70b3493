package info.sysavel.domain.model;

/**
 * Identity of an aggregate. The class of an id names its aggregate as type argument, so the
 * aggregate type can be resolved from an id; ids are compared by value.
 * @param <A> The aggregate type
 */
public interface AggregateId<A extends Aggregate<A>> {
}

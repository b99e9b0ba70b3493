package info.sysavel.domain.model;

/**
 * Identity of another aggregate whose events an aggregate consumes. Ids are compared by value.
 */
public interface PartnerAggregateId {
}

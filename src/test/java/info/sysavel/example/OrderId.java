package info.sysavel.example;

import info.sysavel.domain.model.AggregateId;
import info.sysavel.domain.model.PartnerAggregateId;

/**
 * The id of an order; as a partner id, it names an order whose events another order consumes.
 */
public record OrderId(String value) implements AggregateId<Order>, PartnerAggregateId {
}

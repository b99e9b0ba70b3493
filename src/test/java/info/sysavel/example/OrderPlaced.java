/*
 * Event saying an order was placed, carrying its id and item.
 */
package info.sysavel.example;

import info.sysavel.domain.model.DomainEvent;

public record OrderPlaced(OrderId aggregateId, String item) implements DomainEvent<Order> {
}

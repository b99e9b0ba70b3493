package info.sysavel.example;

import info.sysavel.domain.model.Aggregate;

/**
 * The example's aggregate: an order of one item.
 */
public record Order(OrderId id, String item) implements Aggregate<Order> {
}

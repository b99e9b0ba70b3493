/*
 * Stores an order in MongoDB: the inherited document fields plus its item.
 */
package info.sysavel.example;

import info.sysavel.infrastructure.mongo.Document;

import lombok.Data;
import lombok.EqualsAndHashCode;

@Data
@EqualsAndHashCode(callSuper = true)
public class OrderDocument extends Document<Order> {

    private String item;
}

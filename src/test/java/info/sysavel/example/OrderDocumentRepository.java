/*
 * Repository of OrderDocument records for Order, looked up by string id.
 */
package info.sysavel.example;

import info.sysavel.infrastructure.mongo.MongoDocumentRepository;

public interface OrderDocumentRepository extends MongoDocumentRepository<Order, OrderDocument> {
}

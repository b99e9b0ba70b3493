package info.sysavel.infrastructure.mongo;

import lombok.Data;

/**
 * A stored event of a document's outbox.
 */
@Data
public class MongoStoredEvent {

    private long eventId;
    private org.bson.Document bsonDomainEvent;
}

package info.sysavel.infrastructure.mongo;

import lombok.Data;

/**
 * A partner inbox of a document's inbox; the partner id type is a fully qualified class name.
 */
@Data
public class MongoPartnerInbox {

    private String partnerIdType;
    private String partnerKey;
    private long lastProcessedEventId;
}

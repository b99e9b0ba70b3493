package info.sysavel.infrastructure.mongo;

import info.sysavel.domain.model.Aggregate;

import java.util.List;

import lombok.Data;

import org.springframework.data.annotation.Id;

/**
 * MongoDb document holding an aggregate, its outbox and its inbox, so that all three are written
 * in one operation. Subclasses add the fields of the aggregate.
 * @param <A> The aggregate type
 * @see AggregateAdapter
 * @see MongoDocumentAdapter
 */
@Data
public abstract class Document<A extends Aggregate<A>> {

    @Id
    private String id;

    private boolean hasAggregate;

    private boolean hasOutbox;
    private List<MongoStoredEvent> eventQueue;
    private long nextEventId;

    private boolean hasInbox;
    private List<MongoPartnerInbox> partnerInboxes;
}

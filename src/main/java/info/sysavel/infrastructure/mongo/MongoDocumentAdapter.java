/*
 * Rebuilds an aggregate's outbox and inbox from a stored document, the reverse of
 * AggregateAdapter, while subclasses rebuild the aggregate itself, its ids and its domain events.
 * Each reconstitute method first checks the document's has-flag for its part, converts the stored
 * entries back through the subclass hooks, and loads the result under the aggregate id rebuilt
 * from the document id. The type fields let the adapter mapping pair this adapter with a matching
 * aggregate adapter and repository.
 */
package info.sysavel.infrastructure.mongo;

import info.sysavel.application.Inbox;
import info.sysavel.application.Outbox;
import info.sysavel.application.PartnerInbox;
import info.sysavel.application.StoredEvent;
import info.sysavel.domain.model.Aggregate;
import info.sysavel.domain.model.AggregateId;
import info.sysavel.domain.model.DomainEvent;
import info.sysavel.domain.model.PartnerAggregateId;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.util.Assert;

/**
 * Adapter between MongoDb document classes and their corresponding aggregates in the domain model.
 * <br><br>
 * Reconstitutes aggregates, outboxes and inboxes from {@link Document} instances.
 * 
 * @param <D> The document type
 * @param <A> The aggregate type
 */
public abstract class MongoDocumentAdapter<D extends Document<A>, A extends Aggregate<A>> {
    
    private final Class<D> documentType;
    private final Class<A> aggregateType;
    
    protected MongoDocumentAdapter(Class<D> documentType, Class<A> aggregateType) {
        this.documentType = documentType;
        this.aggregateType = aggregateType;
    }

    public Class<D> documentType() {
        return documentType;
    }

    public Class<A> aggregateType() {
        return aggregateType;
    }
    
    public abstract A reconstituteAggregate(D document);
    
    /**
     * These hooks must invert AggregateAdapter's adaptIdToString, adaptPartnerIdToString and
     * adaptDomainEventToBson for stored documents to round-trip.
     */
    protected abstract AggregateId<A> reconstituteAggregateId(String id);
    protected abstract PartnerAggregateId reconstitutePartnerId(
            Class<? extends PartnerAggregateId> partnerIdType, String partnerKey);
    protected abstract DomainEvent<A> reconstituteDomainEvent(org.bson.Document dbDomainEvent);
    
    public Outbox<A> reconstituteOutbox(D document) {
        Assert.notNull(document, "Error reconstituting outbox; document cannot be null");
        // When the flag is false the event queue may be null, as clearOutbox leaves it, so the
        // check comes before the list is iterated.
        Assert.isTrue(document.isHasOutbox(), 
                "Error reconstituting outbox; the document does not contain an outbox");
        List<StoredEvent<A>> storedEvents = new ArrayList<>();
        // Events keep their stored ids and list order, and the stored next event id is passed back
        // unchanged.
        document.getEventQueue().forEach(mongoStoredEvent -> {
            StoredEvent<A> storedEvent = new StoredEvent<>(mongoStoredEvent.getEventId(), 
                    reconstituteDomainEvent(mongoStoredEvent.getBsonDomainEvent()));
            storedEvents.add(storedEvent);
        });
        return Outbox._load(reconstituteAggregateId(document.getId()), 
                document.getNextEventId(), storedEvents);
    }

    @SuppressWarnings("unchecked")
    public Inbox<A> reconstituteInbox(D document) {
        Assert.notNull(document, "Error reconstituting aggregate; document cannot be null");
        Assert.isTrue(document.isHasInbox(), 
                "Error reconstituting inbox; the document does not contain an inbox");
        Map<PartnerAggregateId, PartnerInbox> partnerInboxes = new HashMap<>();
        // Entries are keyed by partner id in a HashMap, so when two stored entries have equal
        // partner ids only the later one remains.
        document.getPartnerInboxes().forEach(documentPartnerInbox -> {
            try {
                // the partner id type is stored as a fully qualified class name
                PartnerAggregateId partnerId = reconstitutePartnerId(
                        (Class<? extends PartnerAggregateId>) 
                        Class.forName(documentPartnerInbox.getPartnerIdType()), 
                        documentPartnerInbox.getPartnerKey());
                partnerInboxes.put(partnerId, 
                        PartnerInbox._load(partnerId, 
                                documentPartnerInbox.getLastProcessedEventId()));
            } catch (ClassNotFoundException exception) {
                // A class name that does not resolve fails the whole inbox with an
                // IllegalArgumentException that wraps the ClassNotFoundException.
                throw new IllegalArgumentException(exception);
            }
        });
        return Inbox._load(
                reconstituteAggregateId(document.getId()), partnerInboxes);
    }
}

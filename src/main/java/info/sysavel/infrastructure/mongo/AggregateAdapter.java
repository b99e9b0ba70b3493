/*
 * Converts a domain aggregate, its outbox and its inbox into one storable document; subclasses
 * supply the id, partner id and event conversions, the aggregate's own fields and new document
 * instances. adaptToDocument takes a cached or new document and fills or clears each part in the
 * order aggregate, outbox, inbox. Each filled part sets the document id if it is still null and
 * must otherwise adapt to that same id, and each part sets a has-flag that tells readers whether
 * it is present.
 */
package info.sysavel.infrastructure.mongo;

import info.sysavel.application.Inbox;
import info.sysavel.application.Outbox;
import info.sysavel.domain.model.Aggregate;
import info.sysavel.domain.model.AggregateId;
import info.sysavel.domain.model.DomainEvent;
import info.sysavel.domain.model.PartnerAggregateId;

import java.util.ArrayList;
import java.util.List;

import org.springframework.util.Assert;

/**
 * Adapts between aggregates and documents.
 * @param <A> The aggregate type
 * @param <D> The document type
 * @see AggregateAdapterGroup
 */
public abstract class AggregateAdapter<A extends Aggregate<A>, D extends Document<A>> {

    private final Class<A> aggregateType;
    private final Class<D> documentType;
    
    protected AggregateAdapter(Class<A> aggregateType, Class<D> documentType) {
        this.aggregateType = aggregateType;
        this.documentType = documentType;
    }
    
    public Class<A> aggregateType() {
        return aggregateType;
    }
    
    public Class<D> documentType() {
        return documentType;
    }
    
    /**
     * These are subclass hooks, and the string from adaptIdToString becomes the document id, so
     * one aggregate id must adapt to the same string on every call or the id checks below fail.
     */
    protected abstract String adaptIdToString(AggregateId<A> aggregateId);
    protected abstract String adaptPartnerIdToString(PartnerAggregateId partnerId);
    protected abstract org.bson.Document adaptDomainEventToBson(DomainEvent<A> domainEvent);
    
    /**
     * Adapts an aggregate (i.e. from the domain model package) to a document (i.e. for MongoDb)
     * @param aggregate The aggregate to adapt (<code>null</code> clears the document aggregate)
     * @param outbox The outbox to adapt (<code>null</code> clears the document outbox)
     * @param inbox The inbox to adapt (<code>null</code> clears the document inbox)
     * @param cachedDocument The (optional) cached document to update; if <code>null</code> a new document is created
     * @return The adapted document
     * @throws IllegalArgumentException if aggregate, outbox and inbox are all <code>null</code>
     */
    public D adaptToDocument(A aggregate, Outbox<A> outbox, Inbox<A> inbox, D cachedDocument) {
        // Spring's Assert throws IllegalArgumentException, so a call with three nulls fails before
        // any document is created or changed.
        Assert.isTrue(aggregate != null || outbox != null || inbox != null,
                "Error adapting aggregate, inbox, outbox to document; one of aggregate, inbox, " +
                "outbox must not be null");
        D document = cachedDocument == null ? newDocumentInstance() : cachedDocument;
        if (aggregate == null) {
            clearAggregate(document);
        } else {
            setAggregate(aggregate, document);
        }
        if (outbox == null) {
            clearOutbox(document);
        } else {
            setOutbox(outbox, document);
        }
        if (inbox == null) {
            clearInbox(document);
        } else {
            setInbox(inbox, document);
        }
        return document;
    }
    
    protected void clearAggregate(D document) {
        document.setHasAggregate(false);
        clearAggregateInternal(document);
    }
    
    protected void setAggregate(A aggregate, D document) {
        document.setHasAggregate(true);
        // The first filled part fixes the id of a new document, which is the outbox's or inbox's
        // aggregate id when no aggregate is given.
        if (document.getId() == null) {
            document.setId(adaptIdToString(aggregate.id()));
        }
        // For example, a cached document with id "x" given an aggregate whose id adapts to "y"
        // throws IllegalArgumentException before setAggregateInternal writes anything.
        Assert.isTrue(document.getId().equals(adaptIdToString(aggregate.id())), 
                "Error adapting aggregate to document; the document id doesn't match the aggregate's id");
        setAggregateInternal(aggregate, document);
    }
    
    protected abstract void clearAggregateInternal(D document);
    protected abstract void setAggregateInternal(A aggregate, D document);
    
    /**
     * The counter is reset to 0 along with dropping the queue, so a document whose outbox flag is
     * false holds no outbox state.
     */
    protected void clearOutbox(D document) {
        document.setHasOutbox(false);
        document.setEventQueue(null);
        document.setNextEventId(0);
    }
    
    protected void setOutbox(Outbox<A> outbox, D document) {
        document.setHasOutbox(true);
        if (document.getId() == null) {
            document.setId(adaptIdToString(outbox.aggregateId()));
        }
        Assert.isTrue(document.getId().equals(adaptIdToString(outbox.aggregateId())), 
                "Error adapting outbox to document; the document id doesn't match the aggregate's id");
        // Each stored event keeps its outbox id and its domain event converted to BSON, in the
        // order the outbox queue yields them, and the next event id is copied as well so
        // MongoDocumentAdapter can hand both back to Outbox._load.
        List<MongoStoredEvent> mongoStoredEvents = new ArrayList<>();
        outbox._eventQueue().forEach(storedEvent -> {
            MongoStoredEvent mongoStoredEvent = new MongoStoredEvent();
            mongoStoredEvent.setEventId(storedEvent.id());
            mongoStoredEvent.setBsonDomainEvent(adaptDomainEventToBson(storedEvent.domainEvent()));
            mongoStoredEvents.add(mongoStoredEvent);
        });
        document.setEventQueue(mongoStoredEvents);
        document.setNextEventId(outbox._nextEventId());
    }
    
    protected void clearInbox(D document) {
        document.setHasInbox(false);
        document.setPartnerInboxes(null);
    }
    
    protected void setInbox(Inbox<A> inbox, D document) {
        document.setHasInbox(true);
        if (document.getId() == null) {
            document.setId(adaptIdToString(inbox.aggregateId()));
        }
        Assert.isTrue(document.getId().equals(adaptIdToString(inbox.aggregateId())), 
                "Error adapting inbox to document; the document id doesn't match the aggregate's id");
        List<MongoPartnerInbox> mongoPartnerInboxes = new ArrayList<>();
        inbox._partnerInboxes().forEach((partnerAggregateId, partnerInbox) -> {
            MongoPartnerInbox mongoPartnerInbox = new MongoPartnerInbox();
            // The runtime class name is stored beside the key because MongoDocumentAdapter loads
            // that class by name to rebuild the partner id, so renaming or moving a partner id
            // class makes stored inboxes fail to load.
            mongoPartnerInbox.setPartnerIdType(partnerAggregateId.getClass().getName());
            mongoPartnerInbox.setPartnerKey(adaptPartnerIdToString(partnerAggregateId));
            mongoPartnerInbox.setLastProcessedEventId(partnerInbox._lastProcessedEventId());
            mongoPartnerInboxes.add(mongoPartnerInbox);
        });
        document.setPartnerInboxes(mongoPartnerInboxes);
    }
    
    /**
     * This is called only when adaptToDocument gets no cached document, and the instance's id is
     * set by the first filled part only if it starts out null.
     */
    protected abstract D newDocumentInstance();
}

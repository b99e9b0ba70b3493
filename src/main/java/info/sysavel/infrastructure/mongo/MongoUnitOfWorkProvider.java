package info.sysavel.infrastructure.mongo;

import info.sysavel.application.Inbox;
import info.sysavel.application.Outbox;
import info.sysavel.application.UnitOfWork;
import info.sysavel.application.UnitOfWorkProvider;
import info.sysavel.domain.model.Aggregate;
import info.sysavel.domain.model.AggregateId;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.springframework.core.GenericTypeResolver;
import org.springframework.util.Assert;

/**
 * Keeps the unit of work of each thread, over the documents of the aggregates of an
 * {@link AggregateAdapterMapping}.
 */
public class MongoUnitOfWorkProvider implements UnitOfWorkProvider {

    private final AggregateAdapterMapping aggregateAdapterMapping;
    private final ThreadLocal<MongoUnitOfWork> currentUnitOfWork = new ThreadLocal<>();

    /**
     * Creates a new provider; the lists must pass the checks of {@link AggregateAdapterMapping}
     * @param aggregateAdapters The list of all aggregate adapters
     * @param documentAdapters The list of all document adapters
     * @param documentRepositories The list of all document repositories
     */
    public MongoUnitOfWorkProvider(List<AggregateAdapter<?, ?>> aggregateAdapters,
            List<MongoDocumentAdapter<?, ?>> documentAdapters,
            List<MongoDocumentRepository<?, ?>> documentRepositories) {
        this.aggregateAdapterMapping = new AggregateAdapterMapping(aggregateAdapters, documentAdapters,
                documentRepositories);
    }

    @Override
    public UnitOfWork current() {
        Assert.state(exists(), getClass().getSimpleName() + " : no unit of work is open in this thread");
        return currentUnitOfWork.get();
    }

    @Override
    public boolean exists() {
        return currentUnitOfWork.get() != null;
    }

    @Override
    public UnitOfWork open() {
        Assert.state(!exists(), getClass().getSimpleName() + " : a unit of work is already open in this thread");
        currentUnitOfWork.set(new MongoUnitOfWork());
        return currentUnitOfWork.get();
    }

    /**
     * Keeps, per document, the document read and the aggregate, outbox and inbox reconstituted
     * from it; commit writes each document back, or deletes it when nothing is left in it.
     */
    private class MongoUnitOfWork implements UnitOfWork {

        /**
         * Keyed by aggregate type and document id.
         */
        private final Map<List<Object>, DocumentEntry<?, ?>> documentEntries = new LinkedHashMap<>();

        @Override
        public <A extends Aggregate<A>> void createAggregate(A aggregate) {
            DocumentEntry<A, ?> documentEntry = documentEntry(aggregate.id());
            Assert.state(documentEntry.aggregate == null, getClass().getSimpleName() +
                    " : aggregate " + aggregate.id() + " already exists");
            documentEntry.aggregate = aggregate;
            // a deleted aggregate's outbox may still hold events: it is kept with its event ids
            if (documentEntry.outbox == null) {
                documentEntry.outbox = Outbox._load(aggregate.id(), 0, new ArrayList<>());
            }
            documentEntry.inbox = Inbox._load(aggregate.id(), new HashMap<>());
        }

        @Override
        public <A extends Aggregate<A>> Optional<A> readAggregate(AggregateId<A> aggregateId) {
            return Optional.ofNullable(documentEntry(aggregateId).aggregate);
        }

        @Override
        public <A extends Aggregate<A>> void deleteAggregate(AggregateId<A> aggregateId) {
            DocumentEntry<A, ?> documentEntry = documentEntry(aggregateId);
            documentEntry.aggregate = null;
            documentEntry.inbox = null;
        }

        @Override
        public <A extends Aggregate<A>> Optional<Outbox<A>> readOutbox(AggregateId<A> aggregateId) {
            return Optional.ofNullable(documentEntry(aggregateId).outbox);
        }

        @Override
        public <A extends Aggregate<A>> Optional<Inbox<A>> readInbox(AggregateId<A> aggregateId) {
            return Optional.ofNullable(documentEntry(aggregateId).inbox);
        }

        @Override
        public void commit() {
            documentEntries.values().forEach(DocumentEntry::write);
        }

        @Override
        public void close() {
            currentUnitOfWork.remove();
        }

        @SuppressWarnings("unchecked")
        private <A extends Aggregate<A>, D extends Document<A>> DocumentEntry<A, D> documentEntry(
                AggregateId<A> aggregateId) {
            Assert.notNull(aggregateId, getClass().getSimpleName() + " : aggregate id cannot be null");
            Class<A> aggregateType = (Class<A>) GenericTypeResolver.resolveTypeArgument(aggregateId.getClass(),
                    AggregateId.class);
            Assert.isTrue(aggregateType != null && aggregateAdapterMapping.containsAggregateAdapterGroup(
                    (Class<? extends Aggregate<?>>) aggregateType), getClass().getSimpleName() +
                    " : no adapters for the aggregate of " + aggregateId);
            AggregateAdapterGroup<A, D> group = aggregateAdapterMapping.aggregateAdapterGroup(aggregateType);
            String documentId = group.aggregateAdapter().adaptIdToString(aggregateId);
            return (DocumentEntry<A, D>) documentEntries.computeIfAbsent(List.of(aggregateType, documentId),
                    key -> new DocumentEntry<>(group, documentId));
        }
    }

    /**
     * A document of a unit of work, with the parts that its has-flags say it holds.
     */
    private static class DocumentEntry<A extends Aggregate<A>, D extends Document<A>> {

        private final AggregateAdapterGroup<A, D> group;
        private D document;
        private A aggregate;
        private Outbox<A> outbox;
        private Inbox<A> inbox;

        DocumentEntry(AggregateAdapterGroup<A, D> group, String documentId) {
            this.group = group;
            this.document = group.documentRepository().findById(documentId).orElse(null);
            if (document != null) {
                aggregate = document.isHasAggregate() ? group.documentAdapter().reconstituteAggregate(document) : null;
                outbox = document.isHasOutbox() ? group.documentAdapter().reconstituteOutbox(document) : null;
                inbox = document.isHasInbox() ? group.documentAdapter().reconstituteInbox(document) : null;
            }
        }

        void write() {
            // without an aggregate, the document lives on only while its outbox holds events
            if (aggregate == null && inbox == null && (outbox == null || outbox._eventQueue().isEmpty())) {
                if (document != null) {
                    group.documentRepository().delete(document);
                    document = null;
                }
            } else {
                document = group.documentRepository().save(
                        group.aggregateAdapter().adaptToDocument(aggregate, outbox, inbox, document));
            }
        }
    }
}

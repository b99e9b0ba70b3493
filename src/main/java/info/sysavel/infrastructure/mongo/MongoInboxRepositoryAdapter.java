/*
 * Finds the inbox of one aggregate, either from the calling thread's unit of work or straight from
 * its MongoDB document. Inside a unit of work the inbox is the one cached in that unit's document
 * entry, so changes to it are written by that unit's commit. Outside one, a fresh inbox is rebuilt
 * from the stored document, and this class never writes it back.
 */
package info.sysavel.infrastructure.mongo;

import info.sysavel.application.Inbox;
import info.sysavel.application.InboxRepository;
import info.sysavel.application.UnitOfWorkProvider;
import info.sysavel.domain.model.Aggregate;
import info.sysavel.domain.model.AggregateId;

import java.util.Optional;

import org.springframework.util.Assert;

/**
 * InboxRepository backed by MongoDB documents. Reads go through the unit of work when one
 * exists, otherwise they reconstitute the inbox of the stored document.
 */
public class MongoInboxRepositoryAdapter<A extends Aggregate<A>, D extends Document<A>>
    implements InboxRepository<A> {

    private final UnitOfWorkProvider unitOfWorkProvider;
    private final MongoDocumentRepository<A, D> mongoDocumentRepository;
    private final MongoDocumentAdapter<D, A> mongoDocumentAdapter;
    private final AggregateAdapter<A, D> aggregateAdapter;

    public MongoInboxRepositoryAdapter(UnitOfWorkProvider unitOfWorkProvider,
            MongoDocumentRepository<A, D> mongoDocumentRepository,
            MongoDocumentAdapter<D, A> mongoDocumentAdapter,
            AggregateAdapter<A, D> aggregateAdapter) {
        this.unitOfWorkProvider = unitOfWorkProvider;
        this.mongoDocumentRepository = mongoDocumentRepository;
        this.mongoDocumentAdapter = mongoDocumentAdapter;
        this.aggregateAdapter = aggregateAdapter;
    }

    @Override
    public Optional<Inbox<A>> findByAggregateId(AggregateId<A> aggregateId) {
        Assert.notNull(aggregateId, "Error finding inbox; aggregate id cannot be null");
        // The unit of work caches each document entry, so repeated reads in one unit return the
        // same Inbox object.
        if (unitOfWorkProvider.exists()) {
            return unitOfWorkProvider.current().readInbox(aggregateId);
        }
        // The aggregate id is turned into the document id; a missing document or one whose
        // hasInbox flag is false yields an empty result.
        return mongoDocumentRepository.findById(aggregateAdapter.adaptIdToString(aggregateId))
                .filter(Document::isHasInbox)
                .map(mongoDocumentAdapter::reconstituteInbox);
    }
}

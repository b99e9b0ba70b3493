/*
 * Gives the application layer the outboxes of one aggregate type stored in MongoDB documents.
 * findByAggregateId reads through the calling thread's unit of work when one is open, so events
 * added there are written on its commit. Outside a unit, it rebuilds a detached outbox from the
 * stored document. findAggregateIdsWithEvents always queries the database, and NotificationService
 * opens a unit for each id it returns.
 */
package info.sysavel.infrastructure.mongo;

import info.sysavel.application.Outbox;
import info.sysavel.application.OutboxRepository;
import info.sysavel.application.UnitOfWorkProvider;
import info.sysavel.domain.model.Aggregate;
import info.sysavel.domain.model.AggregateId;

import java.util.List;
import java.util.Optional;

import org.springframework.util.Assert;

/**
 * OutboxRepository backed by MongoDB documents. Reads go through the unit of work when one
 * exists, otherwise they reconstitute the outbox of the stored document.
 */
public class MongoOutboxRepositoryAdapter<A extends Aggregate<A>, D extends Document<A>>
    implements OutboxRepository<A> {

    private final Class<A> aggregateType;
    private final UnitOfWorkProvider unitOfWorkProvider;
    private final MongoDocumentRepository<A, D> mongoDocumentRepository;
    private final MongoDocumentAdapter<D, A> mongoDocumentAdapter;
    private final AggregateAdapter<A, D> aggregateAdapter;

    public MongoOutboxRepositoryAdapter(Class<A> aggregateType, UnitOfWorkProvider unitOfWorkProvider,
            MongoDocumentRepository<A, D> mongoDocumentRepository,
            MongoDocumentAdapter<D, A> mongoDocumentAdapter,
            AggregateAdapter<A, D> aggregateAdapter) {
        this.aggregateType = aggregateType;
        this.unitOfWorkProvider = unitOfWorkProvider;
        this.mongoDocumentRepository = mongoDocumentRepository;
        this.mongoDocumentAdapter = mongoDocumentAdapter;
        this.aggregateAdapter = aggregateAdapter;
    }

    /**
     * UnitOfWorkAspect keys its outbox repositories by this class, so it must equal the type
     * argument resolved from the aggregate id classes.
     */
    @Override
    public Class<A> aggregateType() {
        return aggregateType;
    }

    @Override
    public Optional<Outbox<A>> findByAggregateId(AggregateId<A> aggregateId) {
        Assert.notNull(aggregateId, "Error finding outbox; aggregate id cannot be null");
        // Inside a unit, the same Outbox object is returned on every read, so successive adds
        // accumulate before one commit.
        if (unitOfWorkProvider.exists()) {
            return unitOfWorkProvider.current().readOutbox(aggregateId);
        }
        // A missing document, or one whose hasOutbox flag is false, gives an empty result.
        return mongoDocumentRepository.findById(aggregateAdapter.adaptIdToString(aggregateId))
                .filter(Document::isHasOutbox)
                .map(mongoDocumentAdapter::reconstituteOutbox);
    }

    @Override
    public List<AggregateId<A>> findAggregateIdsWithEvents() {
        // Only committed documents are seen, so events added in an open, uncommitted unit are not
        // listed. The query returns documents holding only their ids, and each id string is turned
        // back into an aggregate id.
        return mongoDocumentRepository.findAllWithEvents().stream()
                .map(document -> mongoDocumentAdapter.reconstituteAggregateId(document.getId()))
                .toList();
    }
}

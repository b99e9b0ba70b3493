/*
 * Implements the domain's basic repository for one aggregate type on top of a unit of work and a
 * MongoDb document repository. Writes do not go to the database here: add and remove pass the
 * aggregate or its id to the current unit of work. Reads are delegated to the unit of work when
 * one exists. Otherwise they load the document by its adapted id and rebuild the aggregate with
 * the document adapter, and existsById reuses that read.
 */
package info.sysavel.infrastructure.mongo;

import info.sysavel.application.UnitOfWork;
import info.sysavel.application.UnitOfWorkProvider;
import info.sysavel.domain.model.Aggregate;
import info.sysavel.domain.model.AggregateId;
import info.sysavel.domain.model.BasicRepository;

import java.util.Optional;

import org.springframework.util.Assert;

public class MongoBasicRepositoryAdapter<A extends Aggregate<A>, D extends Document<A>> 
    implements BasicRepository<A> {
    
    private final UnitOfWorkProvider unitOfWorkProvider;
    private final MongoDocumentRepository<A, D> mongoDocumentRepository;
    private final MongoDocumentAdapter<D, A> mongoDocumentAdapter;
    private final AggregateAdapter<A, D> aggregateAdapter;

    @Override
    public void add(A aggregate) {
        Assert.notNull(aggregate, "Error adding aggregate to repository; aggregate cannot be null");
        // Unlike findById, adding does not check exists() and goes straight to current().
        UnitOfWork unitOfWork = unitOfWorkProvider.current();
        unitOfWork.createAggregate(aggregate);
    }

    @Override
    public Optional<A> findById(AggregateId<A> aggregateId) {
        Assert.notNull(aggregateId, "Error finding aggregate; aggregate id cannot be null");
        // Inside a unit of work, the read is answered by it rather than by the database.
        if (unitOfWorkProvider.exists()) {
            UnitOfWork unitOfWork = unitOfWorkProvider.current();
            return unitOfWork.readAggregate(aggregateId);
        } else {
            // The id is turned into the same string AggregateAdapter uses as the document id, so
            // this lookup finds documents written through it.
            Optional<D> oDocument = mongoDocumentRepository.findById(
                    aggregateAdapter.adaptIdToString(aggregateId));
            // Returns an empty Optional when no document with this id holds an aggregate. Only the
            // aggregate is reconstituted, not the outbox or inbox.
            return oDocument.filter(Document::isHasAggregate).map(mongoDocumentAdapter::reconstituteAggregate);
        }
    }
    
    @Override
    public void remove(A aggregate) {
        Assert.notNull(aggregate, "Error removing aggregate from repository; aggregate cannot be null");
        UnitOfWork unitOfWork = unitOfWorkProvider.current();
        unitOfWork.deleteAggregate(aggregate.id());
    }

    @Override
    public boolean existsById(AggregateId<A> aggregateId) {
        // This performs a full read and reconstitution rather than an existence query, and it
        // takes the same unit-of-work or direct path as findById.
        return findById(aggregateId).isPresent();
    }

    public MongoBasicRepositoryAdapter(UnitOfWorkProvider unitOfWorkProvider,
            MongoDocumentRepository<A, D> mongoDocumentRepository,
            MongoDocumentAdapter<D, A> mongoDocumentAdapter,
            AggregateAdapter<A, D> aggregateAdapter) {
        this.unitOfWorkProvider = unitOfWorkProvider;
        this.mongoDocumentRepository = mongoDocumentRepository;
        this.mongoDocumentAdapter = mongoDocumentAdapter;
        this.aggregateAdapter = aggregateAdapter;
    }

    /**
     * These accessors give subclasses the same collaborators for extra queries.
     */
    protected UnitOfWorkProvider getUnitOfWorkProvider() {
        return unitOfWorkProvider;
    }

    protected MongoDocumentRepository<A, D> getMongoDocumentRepository() {
        return mongoDocumentRepository;
    }

    protected MongoDocumentAdapter<D, A> getMongoDocumentAdapter() {
        return mongoDocumentAdapter;
    }

    protected AggregateAdapter<A, D> getAggregateAdapter() {
        return aggregateAdapter;
    }
}

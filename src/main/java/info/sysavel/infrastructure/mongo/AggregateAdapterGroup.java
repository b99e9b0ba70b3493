package info.sysavel.infrastructure.mongo;

import info.sysavel.domain.model.Aggregate;

import org.springframework.core.GenericTypeResolver;
import org.springframework.util.Assert;

/**
 * Enables adaptation between a domain model aggregate and a document.
 * @param <A> The aggregate type
 * @param <D> The document type
 * @see AggregateAdapterMapping
 */
public class AggregateAdapterGroup<A extends Aggregate<A>, D extends Document<A>> {

    private final Class<A> aggregateType;
    private final Class<D> documentType;
    private final AggregateAdapter<A, D> aggregateAdapter;
    private final MongoDocumentAdapter<D, A> documentAdapter;
    private final MongoDocumentRepository<A, D> documentRepository;
    
    /**
     * Creates a new aggregate adapter group
     * @param aggregateAdapter The aggregate adapter (for adapting aggregates to documents) - cannot be null
     * @param documentAdapter The document adapter (for reconstituting aggregates from documents) - cannot be null
     * @param documentRepository The document repository (for saving, retrieving and deleting documents) - cannot be null
     */
    @SuppressWarnings("unchecked")
    public AggregateAdapterGroup(AggregateAdapter<A, D> aggregateAdapter,
            MongoDocumentAdapter<D, A> documentAdapter,
            MongoDocumentRepository<A, D> documentRepository) {
        // All three collaborators are required; the type checks below call methods on them.
        Assert.notNull(aggregateAdapter, getClass().getSimpleName() +
                " : aggregate adapter cannot be null");
        Assert.notNull(documentAdapter, getClass().getSimpleName() +
                " : document adapter cannot be null");
        Assert.notNull(documentRepository, getClass().getSimpleName() +
                " : document repository cannot be null");
        // Both adapters must agree on both types. This makes it valid for the getters below to
        // expose each adapter and the repository under the same A and D.
        Assert.isTrue(aggregateAdapter.aggregateType().equals(documentAdapter.aggregateType()) &&
                aggregateAdapter.documentType().equals(documentAdapter.documentType()), 
                getClass().getSimpleName() +
                " : aggregate and document adapters must have matching aggregate and document types");
        // Index 0 is the aggregate type and index 1 the document type, following
        // MongoDocumentRepository<A, D>. Spring returns null when the arguments cannot be resolved
        // from the runtime class, and indexing that null then throws NullPointerException.
        Class<? extends Aggregate<?>> documentRepositoryAggregateType = (Class<? extends Aggregate<?>>) 
                GenericTypeResolver.resolveTypeArguments(documentRepository.getClass(), 
                        MongoDocumentRepository.class)[0];
        Class<? extends Document<?>> documentRepositoryDocumentType = (Class<? extends Document<?>>) 
                GenericTypeResolver.resolveTypeArguments(documentRepository.getClass(), 
                        MongoDocumentRepository.class)[1];
        // Repository types are compared by class equality, so a repository for a subtype or
        // supertype is rejected.
        Assert.isTrue(aggregateAdapter.aggregateType().equals(documentRepositoryAggregateType) &&
                aggregateAdapter.documentType().equals(documentRepositoryDocumentType), 
                getClass().getSimpleName() +
                " : the document repository types must match the adapter types");
        this.aggregateType = aggregateAdapter.aggregateType();
        // This equals aggregateAdapter.documentType(), as asserted above.
        this.documentType = documentAdapter.documentType();
        this.aggregateAdapter = aggregateAdapter;
        this.documentAdapter = documentAdapter;
        this.documentRepository = documentRepository;
    }

    public Class<A> aggregateType() {
        return aggregateType;
    }

    public Class<D> documentType() {
        return documentType;
    }

    public AggregateAdapter<A, D> aggregateAdapter() {
        return aggregateAdapter;
    }

    public MongoDocumentAdapter<D,A> documentAdapter() {
        return documentAdapter;
    }

    public MongoDocumentRepository<A, D> documentRepository() {
        return documentRepository;
    }
}

package info.sysavel.infrastructure.mongo;

import info.sysavel.domain.model.Aggregate;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.springframework.core.GenericTypeResolver;
import org.springframework.util.Assert;

/**
 * Enables adaptation between domain model aggregates and documents.
 * 
 * This class wraps an [aggregate adapter, document adapter, document repository] 3-tuple for each 
 * combination of aggregate and document classes, eliminating the need to bind those classes to 
 * each other elsewhere in the (MongoDb infrastructure) layer of the application.
 * 
 * This can be declared as a bean as follows:
 * <pre>
@Bean
public AggregateAdapterMapping 
    roundAggregateAdapterMapping(List<AggregateAdapter<?, ?>> aggregateAdapters,
    List<MongoDocumentAdapter<?, ?>> documentAdapters,
    List<MongoDocumentRepository<?, ?>> documentRepositories) {
    return new AggregateAdapterMapping(aggregateAdapters, documentAdapters, documentRepositories);
}
 * </pre>
 * 
 * @see AggregateAdapterGroup
 */
public class AggregateAdapterMapping {
    
    /**
     * Keyed by aggregate type only. The document type is reached through the group, and the checks
     * below make it one-to-one with the aggregate type.
     */
    private final Map<Class<? extends Aggregate<?>>, AggregateAdapterGroup<?, ?>> 
        aggregateAdapterGroupMap;
    
    /**
     * Creates a new mapping of all aggregates / adapters / repositories by aggregate type
     * @param aggregateAdapters The list of all aggregate adapters - cannot be null, all values in list must be distinct
     * @param documentAdapters The list of all document adapters - cannot be null, all values in list must be distinct
     * @param documentRepositories The list of all document repositories - cannot be null
     */
    @SuppressWarnings("unchecked")
    public AggregateAdapterMapping(List<AggregateAdapter<?, ?>> aggregateAdapters,
            List<MongoDocumentAdapter<?, ?>> documentAdapters,
            List<MongoDocumentRepository<?, ?>> documentRepositories) {
        Assert.notNull(aggregateAdapters, getClass().getSimpleName() +
                " : aggregate adapters cannot be null");
        Assert.notNull(documentAdapters, getClass().getSimpleName() +
                " : document adapters cannot be null");
        Assert.notNull(documentRepositories, getClass().getSimpleName() +
                " : document repositories cannot be null");
        // Equal list sizes, together with the distinct-type checks below, force an exact
        // one-to-one pairing of aggregate adapters, document adapters and repositories. Empty
        // lists pass and give an empty mapping.
        Assert.isTrue(aggregateAdapters.size() == documentAdapters.size(), 
                getClass().getSimpleName() +
                " : there should be an equal number of aggregate and document adapters");
        Assert.isTrue(aggregateAdapters.size() == documentRepositories.size(), 
                getClass().getSimpleName() +
                " : there should be an equal number of aggregate adapters, document adapters, " +
                "and document repositories");
        // Collecting into sets collapses duplicates, so comparing set size with list size detects
        // a shared type. For example, 3 adapters with only 2 distinct aggregate types gives 3 != 2
        // and fails.
        Set<Class<? extends Aggregate<?>>> aggregateAdaptersAggregateTypes = aggregateAdapters.stream()
                .map(aggregateAdapter -> aggregateAdapter.aggregateType())
                .collect(Collectors.toSet());
        Set<Class<? extends Document<?>>> aggregateAdaptersDocumentTypes = aggregateAdapters.stream()
                .map(aggregateAdapter -> aggregateAdapter.documentType())
                .collect(Collectors.toSet());
        Set<Class<? extends Aggregate<?>>> documentAdaptersAggregateTypes = documentAdapters.stream()
                .map(documentAdapter -> documentAdapter.aggregateType())
                .collect(Collectors.toSet());
        Set<Class<? extends Document<?>>> documentAdaptersDocumentTypes = documentAdapters.stream()
                .map(documentAdapter -> documentAdapter.documentType())
                .collect(Collectors.toSet());
        // Repository types are read from each repository's runtime class, in the same way as in
        // AggregateAdapterGroup. Index 0 is the aggregate type and index 1 the document type.
        Set<Class<? extends Aggregate<?>>> documentRepositoriesAggregateTypes = 
                documentRepositories.stream()
                .map(documentRepository -> GenericTypeResolver.resolveTypeArguments(
                        documentRepository.getClass(), MongoDocumentRepository.class)[0])
                .map(aggregateType -> (Class<? extends Aggregate<?>>)aggregateType)
                .collect(Collectors.toSet());
        Set<Class<? extends Document<?>>> documentRepositoriesDocumentTypes = 
                documentRepositories.stream()
                .map(documentRepository -> GenericTypeResolver.resolveTypeArguments(
                        documentRepository.getClass(), MongoDocumentRepository.class)[1])
                .map(documentType -> (Class<? extends Document<?>>)documentType)
                .collect(Collectors.toSet());
        // Distinct aggregate types are needed because the maps below are keyed by aggregate type.
        // Distinct document types keep each document class bound to a single aggregate.
        Assert.isTrue(aggregateAdapters.size() == aggregateAdaptersAggregateTypes.size(), 
                getClass().getSimpleName() +
                " : cannot have multiple adapters adapting from the same aggregate type");
        Assert.isTrue(aggregateAdapters.size() == aggregateAdaptersDocumentTypes.size(), 
                getClass().getSimpleName() +
                " : cannot have multiple adapters adapting to the same document type");
        Assert.isTrue(documentAdapters.size() == documentAdaptersAggregateTypes.size(), 
                getClass().getSimpleName() +
                " : cannot have multiple adapters adapting to the same aggregate type");
        Assert.isTrue(documentAdapters.size() == documentAdaptersDocumentTypes.size(), 
                getClass().getSimpleName() +
                " : cannot have multiple adapters adapting from the same document type");
        // Duplicate repositories would otherwise make Collectors.toMap below throw
        // IllegalStateException. Failing here gives the clearer message first.
        Assert.isTrue(documentRepositories.size() == documentRepositoriesAggregateTypes.size(), 
                getClass().getSimpleName() +
                " : cannot have multiple repositories for the same aggregate type");
        Assert.isTrue(documentRepositories.size() == documentRepositoriesDocumentTypes.size(), 
                getClass().getSimpleName() +
                " : cannot have multiple repositories for the same document type");
        // The map is filled only after every check has passed.
        this.aggregateAdapterGroupMap = new HashMap<>();
        Map<Class<? extends Aggregate<?>>, AggregateAdapter<?, ?>> aggregateAdapterMap = 
                aggregateAdapters.stream()
                .collect(Collectors.toMap(AggregateAdapter::aggregateType, 
                        Function.identity()));
        Map<Class<? extends Aggregate<?>>, MongoDocumentAdapter<?, ?>> documentAdapterMap = 
                        documentAdapters.stream()
                        .collect(Collectors.toMap(MongoDocumentAdapter::aggregateType, 
                                Function.identity()));
        // Repositories are keyed by the aggregate type resolved from their generic arguments,
        // because the repository itself exposes no type accessors.
        Map<Class<? extends Aggregate<?>>, MongoDocumentRepository<?, ?>> documentRepositoryMap = 
                documentRepositories.stream()
                .collect(Collectors.toMap(documentRepository -> 
                (Class<? extends Aggregate<?>>)GenericTypeResolver.resolveTypeArguments(
                        documentRepository.getClass(), MongoDocumentRepository.class)[0], 
                        Function.identity()));
        // Sizes are equal and keys are distinct, so if every aggregate adapter key is present in
        // the other two maps, all three key sets are identical. Document types are not compared
        // here; the AggregateAdapterGroup constructor asserts that they match.
        for (Class<? extends Aggregate<?>> aggregateType : aggregateAdapterMap.keySet()) {
            Assert.isTrue(documentAdapterMap.containsKey(aggregateType), 
                    getClass().getSimpleName() +
                    " : for every adapter adapting from an aggregate type to document type " +
                    "there should be a corresponding adapter adapting from the document type " +
                    "to the aggregate type");
            Assert.isTrue(documentRepositoryMap.containsKey(aggregateType), 
                    getClass().getSimpleName() +
                    " : there should be a document repository matching the aggregate type and " +
                    "document types of every adapter");
            // If an aggregate adapter's document type differs from its partners', the group
            // constructor throws here and construction fails.
            aggregateAdapterGroupMap.put(aggregateType, 
                    new AggregateAdapterGroup(aggregateAdapterMap.get(aggregateType), 
                            documentAdapterMap.get(aggregateType), 
                            documentRepositoryMap.get(aggregateType)));
        }
    }
    
    /**
     * Retrieves the group of aggregate adapter, document adapter, and document repository for the given aggregate
     * @param <A> The type of aggregate
     * @param <D> The type of document
     * @param aggregateType The type of aggregate
     * @return The group of aggregate adapter, document adapter, and document repository
     */
    @SuppressWarnings("unchecked")
    public <A extends Aggregate<A>, D extends Document<A>> AggregateAdapterGroup<A, D> 
        aggregateAdapterGroup(Class<A> aggregateType) {
        // Returns null for an aggregate type that is not mapped. The cast is unchecked, so D is
        // whatever the call site infers.
        return (AggregateAdapterGroup<A, D>) aggregateAdapterGroupMap.get(aggregateType);
    }
    
    /**
     * Checks whether the given aggregate exists in this mapping 
     * @param aggregateType The type of aggregate to check for
     * @return true if there is an aggregate adapter, document adapter, and document repository mapped for the given aggregate, false otherwise
     */
    public boolean containsAggregateAdapterGroup(Class<? extends Aggregate<?>> aggregateType) {
        // Use this before aggregateAdapterGroup to tell an unmapped type apart from a null result.
        return aggregateAdapterGroupMap.containsKey(aggregateType);
    }
}

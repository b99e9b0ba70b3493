package info.sysavel.infrastructure.mongo;

import info.sysavel.domain.model.Aggregate;

import java.util.List;

import org.springframework.data.mongodb.repository.MongoRepository;
import org.springframework.data.mongodb.repository.Query;
import org.springframework.data.repository.NoRepositoryBean;

/**
 * Repository of the documents of one aggregate type.
 * @param <A> The aggregate type
 * @param <D> The document type
 */
@NoRepositoryBean
public interface MongoDocumentRepository<A extends Aggregate<A>, D extends Document<A>>
        extends MongoRepository<D, String> {

    /**
     * @return The documents whose outbox holds events, with their id only
     */
    @Query(value = "{ 'eventQueue.0' : { '$exists' : true } }", fields = "{ '_id' : 1 }")
    List<D> findAllWithEvents();
}

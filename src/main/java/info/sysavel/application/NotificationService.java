package info.sysavel.application;

import info.sysavel.domain.model.Aggregate;
import info.sysavel.domain.model.AggregateId;

import java.util.Optional;

/**
 * Publishes the events waiting in the outboxes of one aggregate type.
 * @param <A> The aggregate type
 */
public class NotificationService<A extends Aggregate<A>> {

    private final OutboxRepository<A> outboxRepository;
    private final UnitOfWorkProvider unitOfWorkProvider;
    private final StoredEventPublisher<A> storedEventPublisher;

    public NotificationService(OutboxRepository<A> outboxRepository, UnitOfWorkProvider unitOfWorkProvider,
            StoredEventPublisher<A> storedEventPublisher) {
        this.outboxRepository = outboxRepository;
        this.unitOfWorkProvider = unitOfWorkProvider;
        this.storedEventPublisher = storedEventPublisher;
    }

    /**
     * Sends every waiting event, in order, each outbox in a unit of work of its own, and drops
     * each event from its outbox once sent. When a send throws, the events sent before it are
     * committed as gone and the exception propagates; that event and those after it stay.
     */
    public void publishNotifications() {
        for (AggregateId<A> aggregateId : outboxRepository.findAggregateIdsWithEvents()) {
            try (UnitOfWork unitOfWork = unitOfWorkProvider.open()) {
                try {
                    outboxRepository.findByAggregateId(aggregateId).ifPresent(this::publish);
                } finally {
                    unitOfWork.commit();
                }
            }
        }
    }

    private void publish(Outbox<A> outbox) {
        Optional<StoredEvent<A>> storedEvent;
        while ((storedEvent = outbox.firstEvent()).isPresent()) {
            storedEventPublisher.send(storedEvent.get());
            outbox.removeFirstEvent();
        }
    }
}

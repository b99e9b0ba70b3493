package info.sysavel.application.aspect;

import info.sysavel.application.OutboxRepository;
import info.sysavel.application.UnitOfWork;
import info.sysavel.application.UnitOfWorkProvider;
import info.sysavel.domain.model.Aggregate;
import info.sysavel.domain.model.AggregateId;
import info.sysavel.domain.model.DomainEvent;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.springframework.core.GenericTypeResolver;
import org.springframework.util.Assert;

/**
 * Runs methods annotated with {@link InUnitOfWork} in a unit of work. A method called inside an
 * open unit of work joins it; otherwise a unit of work is opened, committed when the method
 * returns and closed without commit when it throws. A domain event, or a collection of them,
 * returned by the method is added to its aggregate's outbox.
 */
@Aspect
public class UnitOfWorkAspect {

    private final UnitOfWorkProvider unitOfWorkProvider;
    private final Map<Class<?>, OutboxRepository<?>> outboxRepositories = new HashMap<>();

    public UnitOfWorkAspect(UnitOfWorkProvider unitOfWorkProvider, List<OutboxRepository<?>> outboxRepositories) {
        this.unitOfWorkProvider = unitOfWorkProvider;
        outboxRepositories.forEach(outboxRepository ->
                this.outboxRepositories.put(outboxRepository.aggregateType(), outboxRepository));
    }

    @Around("@annotation(info.sysavel.application.aspect.InUnitOfWork)")
    public Object inUnitOfWork(ProceedingJoinPoint joinPoint) throws Throwable {
        if (unitOfWorkProvider.exists()) {
            return addToOutboxes(joinPoint.proceed());
        }
        try (UnitOfWork unitOfWork = unitOfWorkProvider.open()) {
            Object result = addToOutboxes(joinPoint.proceed());
            unitOfWork.commit();
            return result;
        }
    }

    private Object addToOutboxes(Object result) {
        if (result instanceof DomainEvent<?> domainEvent) {
            addToOutbox(domainEvent);
        } else if (result instanceof Collection<?> collection) {
            collection.stream()
                    .filter(DomainEvent.class::isInstance)
                    .forEach(domainEvent -> addToOutbox((DomainEvent<?>) domainEvent));
        }
        return result;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private <A extends Aggregate<A>> void addToOutbox(DomainEvent domainEvent) {
        AggregateId<A> aggregateId = domainEvent.aggregateId();
        OutboxRepository<A> outboxRepository = (OutboxRepository<A>) outboxRepositories.get(
                GenericTypeResolver.resolveTypeArgument(aggregateId.getClass(), AggregateId.class));
        Assert.notNull(outboxRepository, getClass().getSimpleName() +
                " : no outbox repository for the aggregate of " + aggregateId);
        outboxRepository.findByAggregateId(aggregateId)
                .orElseThrow(() -> new IllegalStateException(getClass().getSimpleName() +
                        " : no outbox for aggregate " + aggregateId))
                .add(domainEvent);
    }
}

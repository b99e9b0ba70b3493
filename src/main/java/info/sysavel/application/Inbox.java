package info.sysavel.application;

import info.sysavel.domain.model.Aggregate;
import info.sysavel.domain.model.AggregateId;
import info.sysavel.domain.model.PartnerAggregateId;

import java.util.HashMap;
import java.util.Map;

/**
 * The events an aggregate has processed, as the last event id per partner aggregate, so that an
 * event that comes again is recognised.
 * @param <A> The aggregate type
 */
public class Inbox<A extends Aggregate<A>> {

    private final AggregateId<A> aggregateId;
    private final Map<PartnerAggregateId, PartnerInbox> partnerInboxes;

    private Inbox(AggregateId<A> aggregateId, Map<PartnerAggregateId, PartnerInbox> partnerInboxes) {
        this.aggregateId = aggregateId;
        this.partnerInboxes = new HashMap<>(partnerInboxes);
    }

    public static <A extends Aggregate<A>> Inbox<A> _load(AggregateId<A> aggregateId,
            Map<PartnerAggregateId, PartnerInbox> partnerInboxes) {
        return new Inbox<>(aggregateId, partnerInboxes);
    }

    public AggregateId<A> aggregateId() {
        return aggregateId;
    }

    public Map<PartnerAggregateId, PartnerInbox> _partnerInboxes() {
        return partnerInboxes;
    }

    /**
     * Records a partner's event as processed, unless it was processed already.
     * @param partnerAggregateId The partner aggregate that published the event
     * @param eventId The event id given by the partner's outbox
     * @return true if the event is new, false if an event with this or a later id was processed
     */
    public boolean markProcessed(PartnerAggregateId partnerAggregateId, long eventId) {
        PartnerInbox partnerInbox = partnerInboxes.get(partnerAggregateId);
        if (partnerInbox != null && eventId <= partnerInbox._lastProcessedEventId()) {
            return false;
        }
        partnerInboxes.put(partnerAggregateId, PartnerInbox._load(partnerAggregateId, eventId));
        return true;
    }
}

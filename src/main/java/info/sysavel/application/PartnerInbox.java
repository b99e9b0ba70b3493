/*
 * Immutable record of the last event id processed from one partner aggregate; Inbox.markProcessed
 * replaces it through _load rather than changing it.
 */
package info.sysavel.application;

import info.sysavel.domain.model.PartnerAggregateId;

/**
 * The last event id processed from one partner aggregate.
 */
public class PartnerInbox {

    private final PartnerAggregateId partnerAggregateId;
    private final long lastProcessedEventId;

    private PartnerInbox(PartnerAggregateId partnerAggregateId, long lastProcessedEventId) {
        this.partnerAggregateId = partnerAggregateId;
        this.lastProcessedEventId = lastProcessedEventId;
    }

    public static PartnerInbox _load(PartnerAggregateId partnerAggregateId, long lastProcessedEventId) {
        return new PartnerInbox(partnerAggregateId, lastProcessedEventId);
    }

    /**
     * An event from this partner whose id is at or below this value counts as already processed.
     */
    public long _lastProcessedEventId() {
        return lastProcessedEventId;
    }
}

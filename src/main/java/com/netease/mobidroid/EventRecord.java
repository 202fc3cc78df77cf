/*
 * Carries one call's values unchanged from the caller's thread to the worker, which turns them
 * into a stored JSON record.
 */
package com.netease.mobidroid;

import java.util.Map;

/**
 * One track call, as DATracker hands it to the SessionHandler.
 */
public class EventRecord {
    final String type;
    final String eventId;
    final int qty;
    final double primaryValue;
    final double secondaryValue;
    final String sValue;
    final String segmentation;
    final Map<String, String> properties;
    final boolean ignoreBatchSwitch;
    /**
     * Set when the record is built on the caller's thread, so the stored time is the moment of the
     * call, not when the worker handled it. SessionHandler.track writes it over record's own time.
     */
    final long occurTime = System.currentTimeMillis();

    public EventRecord(String type, String eventId, int qty, double primaryValue, double secondaryValue,
                       String sValue, String segmentation, Map<String, String> properties, boolean ignoreBatchSwitch) {
        this.type = type;
        this.eventId = eventId;
        this.qty = qty;
        this.primaryValue = primaryValue;
        this.secondaryValue = secondaryValue;
        this.sValue = sValue;
        this.segmentation = segmentation;
        this.properties = properties;
        this.ignoreBatchSwitch = ignoreBatchSwitch;
    }
}

package com.netease.mobidroid;

import java.util.Map;

public class EventRecord {
    public EventRecord(String type, String eventId, int qty, double primaryValue, double secondaryValue,
                       String sValue, String segmentation, Map<String, String> properties, boolean ignoreBatchSwitch) {
        throw new UnsupportedOperationException("issue 7");
    }
}

// Stand-in for Google Analytics' MapBuilder, an analytics service that isn't rebuilt here:
// it builds the event's fields for EasyTracker.send.
package com.google.analytics.tracking.android;

import java.util.HashMap;
import java.util.Map;

public class MapBuilder {
    private final Map<String, String> map = new HashMap<String, String>();

    public static MapBuilder createEvent(String category, String action, String label, Long value) {
        MapBuilder b = new MapBuilder();
        // The keys are plain names here, unlike the library, which keys event fields by its Fields
        // constants.
        b.map.put("category", category);
        b.map.put("action", action);
        b.map.put("label", label);
        b.map.put("value", value == null ? null : value.toString());
        return b;
    }

    public Map<String, String> build() {
        return map;
    }
}

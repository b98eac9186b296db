/*
 * Stand-in (stubs/) for Google Analytics v3's MapBuilder: builds a hit's parameters.
 */
package com.google.analytics.tracking.android;

import java.util.HashMap;
import java.util.Map;

public class MapBuilder {

    private final Map<String, String> params = new HashMap<>();

    public static MapBuilder createEvent(String category, String action, String label, Long value) {
        return new MapBuilder()
                .set("&t", "event")
                .set("&ec", category)
                .set("&ea", action)
                .set("&el", label)
                .set("&ev", value == null ? null : value.toString());
    }

    /** A null value leaves the parameter out. */
    public MapBuilder set(String name, String value) {
        if (value == null) {
            params.remove(name);
        } else {
            params.put(name, value);
        }
        return this;
    }

    public Map<String, String> build() {
        return new HashMap<>(params);
    }
}

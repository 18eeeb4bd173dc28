/*
 * Base for callbacks that collect JSON events keyed by their "eventName" field. Subclasses
 * implement call and fetch events by name with getEvent.
 */
package com.telreno.spades.util;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public abstract class SRPostActionCallback {
    protected Map<String, JSONObject> events = new HashMap<>();

    public void addEvent(JSONObject event) {
        String eventName = event.optString("eventName");
        // A second event with the same name replaces the first, so at most one event is kept per
        // name.
        events.put(eventName, event);
    }

    public JSONObject getEvent(String eventName) {
        return events.get(eventName);
    }

    public abstract void call();

}

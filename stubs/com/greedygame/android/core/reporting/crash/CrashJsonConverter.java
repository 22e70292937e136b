package com.greedygame.android.core.reporting.crash;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/** Stands in for the GreedyGame SDK's CrashJsonConverter in this app's build: each type's data as text. */
public class CrashJsonConverter {
    public static JSONObject toJson(Map<CrashType, ?> crashes) {
        Map<String, String> json = new HashMap<>();
        for (Map.Entry<CrashType, ?> entry : crashes.entrySet()) {
            json.put(entry.getKey().name(), String.valueOf(entry.getValue()));
        }
        return new JSONObject(json);
    }
}

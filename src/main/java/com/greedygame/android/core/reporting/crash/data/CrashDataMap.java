package com.greedygame.android.core.reporting.crash.data;

import java.util.EnumMap;

import org.json.JSONObject;

import com.greedygame.android.core.reporting.crash.CrashJsonConverter;
import com.greedygame.android.core.reporting.crash.CrashType;

/**
 * This class wraps the default EnumMap. It maps various Types of crashes to their
 * respective {@link CrashData}
 */
public final class CrashDataMap extends EnumMap<CrashType, CrashData> {

    /**
     * EnumMap needs the key class at runtime, so every instance is bound to CrashType keys.
     */
    public CrashDataMap() {
        super(CrashType.class);
    }

    public JSONObject toJson() {
        return CrashJsonConverter.toJson(this);
    }


    /**
     * Prints as JSON, so logs show the same form as the report.
     */
    @Override
    public String toString() {
        return toJson().toString();
    }
}

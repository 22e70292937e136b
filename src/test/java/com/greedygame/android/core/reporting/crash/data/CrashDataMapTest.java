/*
 * Checks that CrashDataMap's toString gives a JSON object keyed by crash type name. One stored
 * entry must give exactly one key, and the value under CRASH must equal the string form of the
 * stored CrashData.
 */
package com.greedygame.android.core.reporting.crash.data;

import static org.junit.Assert.assertEquals;

import com.greedygame.android.core.reporting.crash.CrashType;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CrashDataMapTest {

    @Test
    public void givesItsCrashesAsJson() throws Exception {
        CrashDataMap crashes = new CrashDataMap();
        CrashData data = new CrashData();
        crashes.put(CrashType.CRASH, data);
        JSONObject json = new JSONObject(crashes.toString());
        assertEquals(1, json.length());
        assertEquals(String.valueOf(data), json.getString("CRASH"));
    }
}

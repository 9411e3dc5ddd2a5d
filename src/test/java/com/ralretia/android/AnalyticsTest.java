/*
 * Drives StatsTracker and PackerAmplitudeSDK, then uses reflection to check the event and identify
 * rows that the Amplitude client stores locally. A @Before step clears Amplitude's static instance
 * maps and makes a fresh offline client. The stored helper polls that client's database until
 * enough rows exist. Row order matters: the indexes in the assertions follow the order of the
 * calls.
 */
package com.ralretia.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.amplitude.api.Amplitude;
import com.amplitude.api.AmplitudeClient;
import com.ralretia.smallworld2.GameTestCase;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.List;
import java.util.Map;

/** The events are read back from Amplitude's own local store; the client is kept offline. */
public class AnalyticsTest extends GameTestCase {
    private AmplitudeClient amplitude;

    /**
     * Clearing both maps before getInstance forces a new client and database, so rows from an
     * earlier test cannot shift the indexes.
     */
    @Before
    public void newOfflineAmplitudeClient() throws Exception {
        // Amplitude keeps its client and its database for the process: each test starts anew.
        ReflectionHelpers.<Map<?, ?>>getStaticField(Amplitude.class, "instances").clear();
        ReflectionHelpers.<Map<?, ?>>getStaticField(Class.forName("com.amplitude.api.DatabaseHelper"), "instances").clear();
        // Offline keeps logged rows in the local database instead of uploading them, which is what
        // lets stored() read them back.
        amplitude = Amplitude.getInstance().setOffline(true);
    }

    /** Waits for the client's worker thread to store that many rows: "getEvents" or "getIdentifys". */
    private List<JSONObject> stored(String rows, int count) throws Exception {
        // Polls up to 100 times, 50 ms apart, about five seconds in all; dbHelper can still be
        // null before the client's setup has run.
        for (int i = 0; i < 100; i++) {
            Object database = ReflectionHelpers.getField(amplitude, "dbHelper");
            if (database != null) {
                List<JSONObject> found = ReflectionHelpers.callInstanceMethod(database, rows,
                        ClassParameter.from(long.class, -1L), ClassParameter.from(long.class, -1L));
                // The check is for at least count rows, not exactly count, so extra rows do not
                // fail the wait.
                if (found.size() >= count) return found;
            }
            Thread.sleep(50);
        }
        fail("Amplitude stored fewer than " + count + " rows");
        // Unreachable after fail, but the method must return a value to compile.
        return null;
    }

    private static JSONObject userProperties(JSONObject identify) throws Exception {
        return identify.getJSONObject("user_properties");
    }

    @Test
    public void statsTrackerSendsGatheredPropertiesWithTheNextEventOnly() throws Exception {
        // The four gathered properties ride on game_end only, so the later menu event carries an
        // empty property object.
        StatsTracker.setIdentifiers("stats-key");
        StatsTracker.addPropertyForNextEvent("won", true);
        StatsTracker.addPropertyForNextEvent("score", 42L);
        StatsTracker.addPropertyForNextEvent("ratio", 0.1f);
        StatsTracker.addPropertyForNextEvent("map", "forest");
        StatsTracker.setUserId("player-1");
        StatsTracker.sendEvent("game_end");
        StatsTracker.setUserId("");
        StatsTracker.sendEvent("menu");
        StatsTracker.setUserProperty("level", 3L);
        StatsTracker.setUserProperty("speed", 0.5f);
        StatsTracker.clearUserProperties();

        List<JSONObject> events = stored("getEvents", 2);
        JSONObject gameEnd = events.get(0).getJSONObject("event_properties");
        assertEquals("game_end", events.get(0).getString("event_type"));
        assertTrue(gameEnd.getBoolean("won"));
        assertEquals(42L, gameEnd.getLong("score"));
        // The float is expected back as its exact double widening, hence the zero delta.
        assertEquals((double) 0.1f, gameEnd.getDouble("ratio"), 0);
        assertEquals("forest", gameEnd.getString("map"));
        assertEquals("player-1", events.get(0).getString("user_id"));
        assertEquals(0, events.get(1).getJSONObject("event_properties").length());
        // Passes when user_id is either absent or JSON null after the empty id was set.
        assertFalse(events.get(1).has("user_id") && !events.get(1).isNull("user_id"));

        // There are three identify rows, one per call made after the events: two $set and one
        // $clearAll.
        List<JSONObject> identifys = stored("getIdentifys", 3);
        assertEquals(3, userProperties(identifys.get(0)).getJSONObject("$set").getLong("level"));
        assertEquals(0.5, userProperties(identifys.get(1)).getJSONObject("$set").getDouble("speed"), 0);
        assertTrue(userProperties(identifys.get(2)).has("$clearAll"));
    }

    @Test
    public void packerLogsEventsAndUserPropertiesFromJsonAndDropsMalformedJson() throws Exception {
        PackerAmplitudeSDK.initializeApiKey("packer-key");
        // Had these malformed inputs been logged, events.get(0) would be "broken" and
        // identifys.get(0) would lack vip, so the index checks also prove that they were dropped.
        PackerAmplitudeSDK.logEvent("broken", "{not json");
        PackerAmplitudeSDK.setUserProperties("[broken");
        PackerAmplitudeSDK.setUserId("player-2");
        PackerAmplitudeSDK.logEvent("shop", "{\"item\":\"map\",\"price\":2}");
        PackerAmplitudeSDK.setUserProperties("{\"vip\":true}");
        PackerAmplitudeSDK.clearUserProperties();

        List<JSONObject> events = stored("getEvents", 1);
        assertEquals("shop", events.get(0).getString("event_type"));
        assertEquals("player-2", events.get(0).getString("user_id"));
        assertEquals("map", events.get(0).getJSONObject("event_properties").getString("item"));
        List<JSONObject> identifys = stored("getIdentifys", 2);
        assertTrue(userProperties(identifys.get(0)).getJSONObject("$set").getBoolean("vip"));
        assertTrue(userProperties(identifys.get(1)).has("$clearAll"));
    }
}

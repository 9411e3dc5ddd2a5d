/*
 * Implements the stats tracker interface on top of AmplitudeWrapper. Properties added with
 * addPropertyForNextEvent accumulate in one JSONObject until sendEvent logs them with the event
 * name and starts a fresh object. Each event therefore carries only the properties added since the
 * previous send. Each user property setter sends its own one-entry object right away.
 * setIdentifiers is the only path that initializes the wrapper's client, while init and shutdown
 * do nothing.
 */
package com.ralretia.android;

import android.app.Activity;

import org.json.JSONException;
import org.json.JSONObject;

public class AndroidStatsTracker implements StatsTracker.Tracker {
    Activity activity;
    String amplitudeStatsTrackerId;
    private AmplitudeWrapper fAmplitudeWrapper;
    /**
     * Pending properties for the next event; adding the same name twice keeps the last value
     * because JSONObject.put replaces existing keys.
     */
    private JSONObject fEventProperties;

    public AndroidStatsTracker(Activity activity) {
        this.activity = activity;
        fAmplitudeWrapper = new AmplitudeWrapper();
        fEventProperties = new JSONObject();
    }

    public void init() {
    }

    public void shutdown() {
    }

    public void setIdentifiers(String amplitudeStatsTrackerId) {
        this.amplitudeStatsTrackerId = amplitudeStatsTrackerId;
        fAmplitudeWrapper.initialize(this.activity, amplitudeStatsTrackerId);
    }

    public void addPropertyForNextEvent(String name, boolean value) {
        try {
            // A JSONException, for example for a null name, is swallowed, so that property is
            // silently dropped.
            fEventProperties.put(name, value);
        }catch (JSONException e){}
    }

    public void addPropertyForNextEvent(String name, long value) {
        try {
            fEventProperties.put(name, value);
        }catch (JSONException e){}
    }

    /**
     * The float widens to a double; JSONObject rejects NaN and infinite doubles with a
     * JSONException, which is swallowed, so such a value never reaches the event.
     */
    public void addPropertyForNextEvent(String name, float value) {
        try {
            fEventProperties.put(name, value);
        }catch (JSONException e){}
    }

    public void addPropertyForNextEvent(String name, String value) {
        try {
            fEventProperties.put(name, value);
        }catch (JSONException e){}
    }

    public void sendEvent(String eventName) {
        fAmplitudeWrapper.logEvent(eventName, fEventProperties);
        // Replacing the object rather than clearing it leaves the one just passed to logEvent
        // untouched by later additions.
        fEventProperties = new JSONObject();
    }

    public void setUserProperty(String name, boolean value) {
        // A fresh one-entry object per call, so each user property is sent as a separate update.
        JSONObject userProperties = new JSONObject();
        try {
            userProperties.put(name, value);
        } catch (JSONException e){}
        fAmplitudeWrapper.setUserProperties(userProperties);
    }

    public void setUserProperty(String name, long value) {
        JSONObject userProperties = new JSONObject();
        try {
            userProperties.put(name, value);
        } catch (JSONException e){}
        fAmplitudeWrapper.setUserProperties(userProperties);
    }

    public void setUserProperty(String name, float value) {
        JSONObject userProperties = new JSONObject();
        try {
            userProperties.put(name, value);
        } catch (JSONException e){}
        fAmplitudeWrapper.setUserProperties(userProperties);
    }

    public void setUserProperty(String name, String value) {
        JSONObject userProperties = new JSONObject();
        try {
            userProperties.put(name, value);
        } catch (JSONException e){}
        fAmplitudeWrapper.setUserProperties(userProperties);
    }

    public void setUserId(String userId) {
        // An empty string is mapped to null for the SDK; userId itself must not be null, since
        // isEmpty would then throw a NullPointerException.
        if (userId.isEmpty()) {
            fAmplitudeWrapper.setUserId(null);
        } else {
            fAmplitudeWrapper.setUserId(userId);
        }
    }

    public void clearUserProperties() {
        fAmplitudeWrapper.clearUserProperties();
    }
}

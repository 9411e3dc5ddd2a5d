package com.ralretia.android;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.util.Log;

import java.lang.reflect.Method;

import org.json.JSONObject;

/**
 * Reaches the Amplitude SDK only through reflection, so the app still builds and runs without it;
 * every call then fails inside its own try and is only logged.
 */
public class AmplitudeWrapper {
    private static final String TAG = "AmplitudeWrapper";
    private static Class<?> mAmplitudeClass = null;

    /**
     * Looks the class up by name on each call; the mAmplitudeClass field is never filled, so
     * nothing is cached.
     */
    private static Class<?> getAmplitudeClass() throws ClassNotFoundException {
        return Class.forName("com.amplitude.api.Amplitude");
    }

    private static Class<?> getAmplitudeClientClass() throws ClassNotFoundException {
        return Class.forName("com.amplitude.api.AmplitudeClient");
    }

    /**
     * Returns the client that the SDK's static getInstance() hands back, the same object
     * initialize() set up.
     */
    private Object getInstanceAmplitude() throws Exception {
        Class<?> AmplitudeClass 	           = getAmplitudeClass();
        Class<?> AmplitudeClientClass          = getAmplitudeClientClass();

        Method getInstanceMethod = AmplitudeClass.getDeclaredMethod("getInstance");
        Object AmplitudeClientInstance = getInstanceMethod.invoke(null);

        return AmplitudeClientInstance;
    }


    /**
     * Must run before logEvent or the user calls so they act on an initialized client. Any
     * failure, including a missing SDK, is logged and swallowed.
     */
    public void initialize(Activity activity,
                           String    amplitudeStatsTrackerId) {
        try {
            Class<?> AmplitudeClass = getAmplitudeClass();
            Class<?> AmplitudeClientClass = getAmplitudeClientClass();

            Method getInstanceMethod = AmplitudeClass.getDeclaredMethod("getInstance");
            Object AmplitudeClientInstance = getInstanceMethod.invoke(null);

            Class<?>[] arg1 = new Class<?>[2];
            arg1[0] = Context.class;
            arg1[1] = String.class;
            // The exact parameter types (Context, String) are needed to find the overload; the
            // Activity is passed as the Context.
            Method initializeMethod = (Method) AmplitudeClientClass.getDeclaredMethod("initialize", arg1);
            Object res = initializeMethod.invoke(AmplitudeClientInstance, activity, amplitudeStatsTrackerId);

            arg1 = new Class<?>[1];
            arg1[0] = Application.class;
            Method enableForegroundTrackingMethod = AmplitudeClientClass.getDeclaredMethod("enableForegroundTracking",arg1);
            // Foreground tracking needs the Application, not the Activity, so activity must belong
            // to a live application.
            res = enableForegroundTrackingMethod.invoke(AmplitudeClientInstance, activity.getApplication());

        } catch(Exception ex) {
            // Prefixing with an empty string turns a null message into the text "null" rather than
            // a null argument.
            Log.e(TAG, "" + ex.getMessage(), ex);
        }
    }


    public void logEvent(String     eventType,
                         JSONObject properties) {
        try {
            Class<?> AmplitudeClientClass = getAmplitudeClientClass();
            Object AmplitudeClientInstance = getInstanceAmplitude();

            Class<?>[] arg1 = new Class<?>[2];
            arg1[0] = String.class;
            arg1[1] = JSONObject.class;
            Method logEventMethod = AmplitudeClientClass.getDeclaredMethod("logEvent",arg1);
            // Properties may be null; they are passed through unchanged.
            logEventMethod.invoke(AmplitudeClientInstance, eventType, properties);
        } catch(Exception ex) {
            Log.e(TAG, "" + ex.getMessage(), ex);
        }
    }


    public void setUserProperties(JSONObject properties) {
        try {
            Class<?> AmplitudeClientClass = getAmplitudeClientClass();
            Object AmplitudeClientInstance = getInstanceAmplitude();

            Class<?>[] arg1 = new Class<?>[1];
            arg1[0] = JSONObject.class;
            Method logEventMethod = AmplitudeClientClass.getDeclaredMethod("setUserProperties",arg1);
            logEventMethod.invoke(AmplitudeClientInstance, properties);
        } catch(Exception ex) {
            Log.e(TAG, "" + ex.getMessage(), ex);
        }
    }

    public void setUserId(String userId) {
        try {
            Class<?> AmplitudeClientClass = getAmplitudeClientClass();
            Object AmplitudeClientInstance = getInstanceAmplitude();

            Class<?>[] arg1 = new Class<?>[1];
            arg1[0] = String.class;

            Method logEventMethod = AmplitudeClientClass.getDeclaredMethod("setUserId",arg1);
            logEventMethod.invoke(AmplitudeClientInstance, userId);
        } catch(Exception ex) {
            Log.e(TAG, "" + ex.getMessage(), ex);
        }
    }

    public void clearUserProperties() {
        try {
            Class<?> AmplitudeClientClass = getAmplitudeClientClass();
            Object AmplitudeClientInstance = getInstanceAmplitude();

            Method logEventMethod = AmplitudeClientClass.getDeclaredMethod("clearUserProperties");
            logEventMethod.invoke(AmplitudeClientInstance);
        } catch(Exception ex) {
            Log.e(TAG, "" + ex.getMessage(), ex);
        }
    }
}

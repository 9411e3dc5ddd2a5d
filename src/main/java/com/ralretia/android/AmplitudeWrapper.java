/*
 * Forwards analytics calls to the Amplitude SDK entirely through reflection, so this class holds
 * no compile-time reference to that library. Each public method looks up the Amplitude or
 * AmplitudeClient class by name and fetches the shared client through the static getInstance
 * method. It then resolves the target method by its exact parameter types and invokes it on that
 * client. Only initialize passes a context and key to the client, so the other methods rely on it
 * having been called. Any failure, including the SDK being absent from the app, is caught and
 * logged, never thrown to the caller.
 */
package com.ralretia.android;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.util.Log;

import java.lang.reflect.Method;

import org.json.JSONObject;

public class AmplitudeWrapper {
    private static final String TAG = "AmplitudeWrapper";
    private static Class<?> mAmplitudeClass = null;

    /**
     * The class is resolved by name on every call; when the library is absent, the
     * ClassNotFoundException propagates into the calling method's catch block.
     */
    private static Class<?> getAmplitudeClass() throws ClassNotFoundException {
        return Class.forName("com.amplitude.api.Amplitude");
    }

    private static Class<?> getAmplitudeClientClass() throws ClassNotFoundException {
        return Class.forName("com.amplitude.api.AmplitudeClient");
    }

    /**
     * Invokes the static, no-argument getInstance with a null receiver to reach the shared client;
     * initialize repeats the same lookup inline instead of calling this.
     */
    private Object getInstanceAmplitude() throws Exception {
        Class<?> AmplitudeClass 	           = getAmplitudeClass();

        Method getInstanceMethod = AmplitudeClass.getDeclaredMethod("getInstance");
        return getInstanceMethod.invoke(null);
    }


    public void initialize(Activity activity,
                           String    amplitudeStatsTrackerId) {
        try {
            Class<?> AmplitudeClass = getAmplitudeClass();
            Class<?> AmplitudeClientClass = getAmplitudeClientClass();

            Method getInstanceMethod = AmplitudeClass.getDeclaredMethod("getInstance");
            Object AmplitudeClientInstance = getInstanceMethod.invoke(null);

            // getDeclaredMethod matches the declared parameter types exactly, so the array must
            // list Context and String; the Activity argument is accepted at invoke time because an
            // Activity is a Context.
            Class<?>[] parameterTypes = new Class<?>[2];
            parameterTypes[0] = Context.class;
            parameterTypes[1] = String.class;
            Method initializeMethod = AmplitudeClientClass.getDeclaredMethod("initialize", parameterTypes);
            initializeMethod.invoke(AmplitudeClientInstance, activity, amplitudeStatsTrackerId);

            // The parameter array is rebuilt with a single Application entry, and the activity's
            // own Application object is passed as the argument.
            parameterTypes = new Class<?>[1];
            parameterTypes[0] = Application.class;
            Method enableForegroundTrackingMethod = AmplitudeClientClass.getDeclaredMethod("enableForegroundTracking",parameterTypes);
            enableForegroundTrackingMethod.invoke(AmplitudeClientInstance, activity.getApplication());

        } catch(Exception ex) {
            // Prefixing an empty string turns a null exception message into the text "null" rather
            // than handing null to Log.e.
            Log.e(TAG, "" + ex.getMessage(), ex);
        }
    }


    public void logEvent(String     eventType,
                         JSONObject properties) {
        try {
            Class<?> AmplitudeClientClass = getAmplitudeClientClass();
            Object AmplitudeClientInstance = getInstanceAmplitude();

            Class<?>[] parameterTypes = new Class<?>[2];
            parameterTypes[0] = String.class;
            parameterTypes[1] = JSONObject.class;
            // Properties may be any JSONObject, including an empty one; the object is passed to
            // the SDK as is.
            Method logEventMethod = AmplitudeClientClass.getDeclaredMethod("logEvent",parameterTypes);
            logEventMethod.invoke(AmplitudeClientInstance, eventType, properties);
        } catch(Exception ex) {
            Log.e(TAG, "" + ex.getMessage(), ex);
        }
    }


    public void setUserProperties(JSONObject properties) {
        try {
            Class<?> AmplitudeClientClass = getAmplitudeClientClass();
            Object AmplitudeClientInstance = getInstanceAmplitude();

            Class<?>[] parameterTypes = new Class<?>[1];
            parameterTypes[0] = JSONObject.class;
            Method setUserPropertiesMethod = AmplitudeClientClass.getDeclaredMethod("setUserProperties",parameterTypes);
            setUserPropertiesMethod.invoke(AmplitudeClientInstance, properties);
        } catch(Exception ex) {
            Log.e(TAG, "" + ex.getMessage(), ex);
        }
    }

    public void setUserId(String userId) {
        try {
            Class<?> AmplitudeClientClass = getAmplitudeClientClass();
            Object AmplitudeClientInstance = getInstanceAmplitude();

            Class<?>[] parameterTypes = new Class<?>[1];
            parameterTypes[0] = String.class;

            Method setUserIdMethod = AmplitudeClientClass.getDeclaredMethod("setUserId",parameterTypes);
            setUserIdMethod.invoke(AmplitudeClientInstance, userId);
        } catch(Exception ex) {
            Log.e(TAG, "" + ex.getMessage(), ex);
        }
    }

    public void clearUserProperties() {
        try {
            Class<?> AmplitudeClientClass = getAmplitudeClientClass();
            Object AmplitudeClientInstance = getInstanceAmplitude();

            // No parameter types are given, so this resolves the no-argument overload.
            Method clearUserPropertiesMethod = AmplitudeClientClass.getDeclaredMethod("clearUserProperties");
            clearUserPropertiesMethod.invoke(AmplitudeClientInstance);
        } catch(Exception ex) {
            Log.e(TAG, "" + ex.getMessage(), ex);
        }
    }
}

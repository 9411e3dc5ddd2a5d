package com.ralretia.android;

import android.app.Activity;
import android.util.Log;

import org.json.JSONObject;

/**
 * An object that wraps all calls to the Amplitude SDK
 */
public class PackerAmplitudeSDK
{
	private static final String TAG = "PackerAmplitudeSDK";

	/**
	 * Every call below goes through this single shared wrapper.
	 */
	private static AmplitudeWrapper fAmplitudeWrapper = new AmplitudeWrapper();

	/**
	 * Declare the variable for our the activity that will be set once.
	 */
	private static Activity fActivity = null;


	/**
	 * Store the activity used to initialize Amplitude.
	 */
	public static void createInstance(Activity activity) {
		// Must run before initializeApiKey, which passes this activity on. If it has not run, null
		// is passed.
		fActivity = activity;
	}

	/**
	 * Initialize Amplitude Client Library.
	 */
	public static void initializeApiKey(String amplitudeKeyID) {
		fAmplitudeWrapper.initialize(fActivity, amplitudeKeyID);
	}
	
	/**
	 * Sets the current userId.
	 */
	public static void setUserId(String userId) {
		fAmplitudeWrapper.setUserId(userId);
	}
	  
	/**
	 * Clears the current user properties in Amplitude across all event types.
	 */
	public static void clearUserProperties() {
		fAmplitudeWrapper.clearUserProperties();
	}
	  
	/**
	 * Sets the current user properties in Amplitude across all event types.
	 */
	public static void setUserProperties(String jsonStr) {
		try {
			JSONObject obj = new JSONObject(jsonStr);
			// Malformed JSON is logged and the properties are dropped; no exception reaches the
			// caller.
			fAmplitudeWrapper.setUserProperties(obj);
		} catch(Exception e) {
			Log.e(TAG, "setUserProperties parsing error: " + e.getMessage(), e);
		}
	}

	/**
	 * Logs an event with the properties given as JSON.
	 */
	public static void logEvent(String eventName, String jsonStr) {
		try {
			// A parse failure drops the whole event, not just its properties.
			JSONObject obj = new JSONObject(jsonStr);
			fAmplitudeWrapper.logEvent(eventName, obj);
		} catch(Exception e) {
			Log.e(TAG, "logEvent parsing error: " + e.getMessage(), e);
		}
	}	

}

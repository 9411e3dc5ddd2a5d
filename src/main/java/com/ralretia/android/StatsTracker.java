/*
 * StatsTracker keeps one process-wide Tracker in a static field and forwards each static call to
 * it unchanged. Every forwarding method first checks that a tracker is installed. init installs a
 * tracker and calls its init, and shutdown calls the tracker's shutdown and then clears it, so
 * init can install another tracker later. Calls reach the tracker in the order they are made.
 */
package com.ralretia.android;

public class StatsTracker {

	public interface Tracker 
	{
		void init();
		void shutdown();
		
		void setIdentifiers(String trackerIdentifiers);
		void addPropertyForNextEvent(String propertyName, boolean value);
		void addPropertyForNextEvent(String propertyName, long value);
		void addPropertyForNextEvent(String propertyName, float value);
		void addPropertyForNextEvent(String propertyName, String value);
		void sendEvent(String eventName);
		
		void setUserProperty(String key, boolean value);
		void setUserProperty(String key, long value);
		void setUserProperty(String key, float value);
		void setUserProperty(String key, String value);
		void setUserId(String iUserId);
		void clearUserProperties();
	}

	/**
	 * Null means no tracker is installed; calls made before init or after shutdown are dropped
	 * silently and return nothing.
	 */
	static private Tracker s_Tracker = null;

	static public void init(Tracker iTracker) {
		// A second init while a tracker is installed is ignored, and the new tracker's init is
		// never called.
		if (s_Tracker == null) {
			s_Tracker = iTracker;
			s_Tracker.init();
		}
	}

	static public void shutdown() {
		if (s_Tracker != null) {
			// The tracker's shutdown runs before the field is cleared, so the tracker is still
			// installed while it shuts down.
			s_Tracker.shutdown();
			s_Tracker = null;
		}
	}

	/**
	 * The identifiers string is handed to the tracker as is; any parsing happens there.
	 */
	static public void setIdentifiers(String amplitudeStatsTrackerId) {
		if (s_Tracker != null)
		{
			s_Tracker.setIdentifiers(amplitudeStatsTrackerId);
		}
	}

	static public void addPropertyForNextEvent(String propertyName, boolean value) {
		if (s_Tracker != null)
		{
			s_Tracker.addPropertyForNextEvent(propertyName, value);
		}
	}

	static public void addPropertyForNextEvent(String propertyName, long value) {
		if (s_Tracker != null)
		{
			s_Tracker.addPropertyForNextEvent(propertyName, value);
		}
	}

	static public void addPropertyForNextEvent(String propertyName, float value) {
		if (s_Tracker != null)
		{
			s_Tracker.addPropertyForNextEvent(propertyName, value);
		}
	}

	static public void addPropertyForNextEvent(String propertyName, String value) {
		if (s_Tracker != null)
		{
			s_Tracker.addPropertyForNextEvent(propertyName, value);
		}
	}

	static public void sendEvent(String eventName) {
		if (s_Tracker != null)
		{
			s_Tracker.sendEvent(eventName);
		}
	}

	static public void setUserProperty(String key, boolean value) {
		if (s_Tracker != null)
		{
			s_Tracker.setUserProperty(key, value);
		}
	}

	static public void setUserProperty(String key, long value) {
		if (s_Tracker != null)
		{
			s_Tracker.setUserProperty(key, value);
		}
	}

	static public void setUserProperty(String key, float value) {
		if (s_Tracker != null)
		{
			s_Tracker.setUserProperty(key, value);
		}
	}
  
	static public void setUserProperty(String key, String value) {
		if (s_Tracker != null)
		{
			s_Tracker.setUserProperty(key, value);
		}
	}
	  
	static public void setUserId(String userID) {
		if (s_Tracker != null)
		{
			s_Tracker.setUserId(userID);
		}
	}
	  
	/**
	 * Like the other forwarders, this does nothing when no tracker is installed.
	 */
	static public void clearUserProperties() {
		if (s_Tracker != null)
		{
			s_Tracker.clearUserProperties();
		}
	}
	

}

package com.ralretia.smallworld2;

// Stands where Gradle would generate it from the build's flavour.
public final class BuildConfig {
    public static final boolean DEBUG = true;
    // Subscriber mode: owning this subscription unlocks the game (read by GooglePlayStore).
    public static final boolean NBOEnable = true;
    public static final String NBOSubscriberModeName = "subscriber_mode";
}

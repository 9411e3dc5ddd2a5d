/*
 * Shadows for each platform class that calls into the game's native code replace those native
 * methods with bodies that call record, which appends a "name(arg, ...)" line to the shared calls
 * list; tests read that list directly or through named. GameTestCase lists these shadows in its
 * configuration and, before each activity start, clears calls and resets discovererEnabled and
 * onDataRead, so this static state is shared by every shadow instance and lasts one test. Only two
 * hooks change behaviour rather than just record: discovererEnabled and onDataRead.
 */
package com.ralretia.smallworld2;

import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.google.android.gms.games.achievement.AchievementBuffer;
import com.ralretia.android.MultilineTextBoxController;
import com.ralretia.android.PermissionManager;
import com.ralretia.android.PlatformUtils;
import com.ralretia.android.WebViewController;
import com.ralretia.dowfoundation.AmazonStore;
import com.ralretia.dowfoundation.AmazonUser;
import com.ralretia.dowfoundation.AppStoreItem;
import com.ralretia.dowfoundation.Download;
import com.ralretia.dowfoundation.GooglePlayGames;
import com.ralretia.dowfoundation.GooglePlayStore;
import com.ralretia.dowfoundation.SoundManager;

import org.cocos2dx.lib.InputDeviceWrapper;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The calls that the platform classes make to the game's native code, in order, as
 * "name(arg, ...)", also logged under the tag JNI. The shadows below stand where the native
 * library would be.
 */
public class NativeCalls {
    /**
     * The synchronized wrapper serializes adds from any thread, but iterating still needs a lock
     * on the list itself, which named takes.
     */
    public static final List<String> calls = Collections.synchronizedList(new ArrayList<String>());
    /**
     * The answer hasAndroidDiscovererNative gives; asking it adds no line to calls.
     */
    public static boolean discovererEnabled = true;
    /**
     * If set, runs right after each onDataRead line is added, on the thread that made that call,
     * so the hook already finds that line in calls.
     */
    public static Runnable onDataRead;

    /**
     * Each argument goes through StringBuilder.append, so null gives "null" and 0.5f gives "0.5";
     * record("onConnect", 7L, 0) yields "onConnect(7, 0)", and no arguments yield "name()". The
     * same text is then logged at info level.
     */
    static void record(String name, Object... args) {
        StringBuilder call = new StringBuilder(name).append('(');
        for (int i = 0; i < args.length; i++) {
            call.append(i == 0 ? "" : ", ").append(args[i]);
        }
        calls.add(call.append(')').toString());
        Log.i("JNI", call.toString());
    }

    /**
     * Matches the name followed by "(", so named("onPage") finds nothing and
     * named("onPageStarted") misses "onPageFinished(...)" lines. The loop holds the list's lock,
     * as iterating a synchronized list requires, and the result is a separate list that later
     * calls don't change.
     */
    public static List<String> named(String prefix) {
        List<String> result = new ArrayList<String>();
        synchronized (calls) {
            for (String call : calls) {
                if (call.startsWith(prefix + "(")) result.add(call);
            }
        }
        return result;
    }

    @Implements(AppStoreItem.class)
    public static class AppStoreItemShadow {
        @Implementation
        protected void updateNativeInfo(long owner, String title, String description, String localizedPrice, boolean clearedForSale, float priceAmount, String currencyCode) {
            record("updateNativeInfo", owner, title, description, localizedPrice, clearedForSale, priceAmount, currencyCode);
        }
        @Implementation
        protected void updateNativeStatus(long owner, int status) { record("updateNativeStatus", owner, status); }
        @Implementation
        protected void reportSuccessfulPurchase(long owner) { record("reportSuccessfulPurchase", owner); }
        @Implementation
        protected void reportFailedPurchase(long owner) { record("reportFailedPurchase", owner); }
    }

    /**
     * Both stores shadow a method of the same name; they are recorded under different names so a
     * test can tell which store reported.
     */
    @Implements(GooglePlayStore.class)
    public static class GooglePlayStoreShadow {
        @Implementation
        protected void nativeInAppPurchasesUpdatedFromStore() { record("googlePlayPurchasesUpdated"); }
    }

    @Implements(AmazonStore.class)
    public static class AmazonStoreShadow {
        @Implementation
        protected void nativeInAppPurchasesUpdatedFromStore() { record("amazonPurchasesUpdated"); }
    }

    @Implements(AmazonUser.class)
    public static class AmazonUserShadow {
        @Implementation
        protected void nativeAuthenticationCallback(long counterpart) { record("nativeAuthenticationCallback", counterpart); }
    }

    @Implements(PermissionManager.class)
    public static class PermissionManagerShadow {
        @Implementation
        protected static void permissionCallbackNative(boolean result) { record("permissionCallbackNative", result); }
    }

    @Implements(PlatformUtils.class)
    public static class PlatformUtilsShadow {
        @Implementation
        protected static void setAndroidPlatformNative(String platform) { record("setAndroidPlatformNative", platform); }
    }

    @Implements(InputDeviceWrapper.class)
    public static class InputDeviceWrapperShadow {
        @Implementation
        protected static boolean hasAndroidDiscovererNative() { return discovererEnabled; }
        @Implementation
        protected static void dispatchGenericMotionEventNative(MotionEvent event) {
            // Only the device id and the X axis are kept, so events that differ in other axes or
            // in action give the same line.
            record("dispatchGenericMotionEventNative", event.getDeviceId(), event.getAxisValue(MotionEvent.AXIS_X));
        }
        @Implementation
        protected static void dispatchKeyEventNative(KeyEvent event) {
            // The key action isn't recorded, so a press and its release give two identical lines.
            record("dispatchKeyEventNative", event.getDeviceId(), event.getKeyCode());
        }
        @Implementation
        protected static void onGameControllerConnectionNative(int deviceId) { record("onGameControllerConnectionNative", deviceId); }
        @Implementation
        protected static void onGameControllerDisconnectionNative(int deviceId) { record("onGameControllerDisconnectionNative", deviceId); }
    }

    @Implements(SoundManager.class)
    public static class SoundManagerShadow {
        @Implementation
        protected void onPlayerStarted(long owner, String soundId, String category) { record("onPlayerStarted", owner, soundId, category); }
        @Implementation
        protected void onPlayerStopped(long owner, String soundId, String category) { record("onPlayerStopped", owner, soundId, category); }
        @Implementation
        protected void onAllPlayersStopped(long owner, String category) { record("onAllPlayersStopped", owner, category); }
        @Implementation
        protected void onVolumeChanged(long owner, float volume, String category) { record("onVolumeChanged", owner, volume, category); }
    }

    @Implements(Download.class)
    public static class DownloadShadow {
        @Implementation
        protected void onError(long owner, String error) { record("onError", owner, error); }
        @Implementation
        protected void onDataRead(long owner, byte[] data, int size) {
            // Only the first size bytes are decoded, with the platform's default charset, so the
            // rest of a larger buffer never shows.
            record("onDataRead", owner, new String(data, 0, size));
            if (onDataRead != null) onDataRead.run();
        }
        @Implementation
        protected void onDownloadDone(long owner, int statusCode) { record("onDownloadDone", owner, statusCode); }
    }

    @Implements(GooglePlayGames.class)
    public static class GooglePlayGamesShadow {
        @Implementation
        protected void onConnect(long owner, int status) { record("onConnect", owner, status); }
        /**
         * The buffer is recorded through its toString; a null buffer gives "null".
         */
        @Implementation
        protected void onLoadAchievements(long owner, int status, AchievementBuffer buffer) { record("onLoadAchievements", owner, status, buffer); }
    }

    @Implements(WebViewController.class)
    public static class WebViewControllerShadow {
        @Implementation
        protected void onPageStarted(long owner) { record("onPageStarted", owner); }
        @Implementation
        protected void onPageFinished(long owner) { record("onPageFinished", owner); }
        @Implementation
        protected void onReceivedError(long owner, int errorCode, String description, String failingUrl) {
            record("onReceivedError", owner, errorCode, description, failingUrl);
        }
        @Implementation
        protected void shouldOverrideUrlLoading(long owner, String url) { record("shouldOverrideUrlLoading", owner, url); }
    }

    @Implements(MultilineTextBoxController.class)
    public static class MultilineTextBoxControllerShadow {
        /**
         * Keyboard notifications are static and take no owner, so their lines have empty
         * parentheses, as "sendOpenKeyboardNotification()".
         */
        @Implementation
        protected static void sendOpenKeyboardNotification() { record("sendOpenKeyboardNotification"); }
        @Implementation
        protected static void sendCloseKeyboardNotification() { record("sendCloseKeyboardNotification"); }
        @Implementation
        protected void textBoxDidChange(long owner, String text) { record("textBoxDidChange", owner, text); }
        @Implementation
        protected void textBoxDidStartEditing(long owner) { record("textBoxDidStartEditing", owner); }
        @Implementation
        protected void textBoxDidEndEditing(long owner) { record("textBoxDidEndEditing", owner); }
    }
}

/*
 * Wires the game's platform helpers to this activity in onCreate, tears them down in onDestroy,
 * and forwards permission results, activity results and controller input to them. onCreate stores
 * the activity in SystemUtils first, then creates the permission, stats, store, games and sharing
 * objects and registers an input-device listener. onDestroy removes the listener and shuts down
 * the managers and store before the superclass runs. Game-controller key and motion events are
 * copied and posted to an InputDeviceWrapperHandler instead of the normal dispatch whenever the
 * native side has a discoverer.
 */
package com.ralretia.smallworld2;

import android.content.Intent;
import android.hardware.input.InputManager;
import android.os.Build;
import android.os.Bundle;
import android.view.InputDevice;
import android.view.InputEvent;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ViewGroup;

import com.ralretia.android.AndroidPermissionManager;
import com.ralretia.android.AndroidStatsTracker;
import com.ralretia.android.NativeViewController;
import com.ralretia.android.PackerAmplitudeSDK;
import com.ralretia.android.PermissionManager;
import com.ralretia.android.PlatformUtils;
import com.ralretia.android.StatsTracker;
import com.ralretia.android.googleplay.GooglePlayDownloadService;
import com.ralretia.dowfoundation.AmazonStore;
import com.ralretia.dowfoundation.AmazonUser;
import com.ralretia.dowfoundation.GooglePlayGames;
import com.ralretia.dowfoundation.GooglePlayStore;
import com.ralretia.dowfoundation.SystemUtils;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxSharingServices;
import org.cocos2dx.lib.InputDeviceWrapper;
import org.cocos2dx.lib.InputDeviceWrapperHandler;
import org.cocos2dx.lib.InputManagerCompat.InputManagerCompat;

//===============================================================================================
//  AppActivity
//===============================================================================================
// The game's activity: sets up the platform classes that the native code then calls through JNI,
// and hands them what Android delivers to the activity.
public class AppActivity extends Cocos2dxActivity {
    /**
     * Kept so that activity results can be passed to it and so it can be disposed in onDestroy.
     */
    private GooglePlayStore fGooglePlayStore;
    private InputDeviceWrapperHandler fInputHandler;
    /**
     * The same listener object has to be unregistered in onDestroy, so it is kept here.
     */
    private InputManagerCompat.InputDeviceListener fInputDeviceListener;

    //-------------------------------------------------------------------------------------------
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set before the helpers below are made, so any SystemUtils call they make finds this
        // activity.
        SystemUtils.setActivity(this);
        NativeViewController.setApplicationContentView((ViewGroup) findViewById(android.R.id.content));

        PermissionManager.init(new AndroidPermissionManager(this));
        StatsTracker.init(new AndroidStatsTracker(this));
        PackerAmplitudeSDK.createInstance(this);

        AmazonUser.createAmazonUser(this);
        AmazonStore.createAmazonStore(this);
        // The store gets the same licence key that the download service reports.
        fGooglePlayStore = GooglePlayStore.createGooglePlayStore(this, this, BuildConfig.DEBUG, GooglePlayDownloadService.BASE64_PUBLIC_KEY);
        GooglePlayGames.create(this, this);

        Cocos2dxSharingServices.init(this);

        fInputHandler = new InputDeviceWrapperHandler(this);
        fInputDeviceListener = InputDeviceWrapper.getDeviceListener(fInputHandler);
        // Device callbacks run on fInputHandler, the same handler that receives the posted events.
        inputManager().registerInputDeviceListener(fInputDeviceListener, fInputHandler);

        PlatformUtils.setAndroidPlatformNative(Build.MANUFACTURER);
    }

    @Override
    protected void onDestroy() {
        // Teardown runs before super.onDestroy, mirroring the setup that ran after super.onCreate.
        inputManager().unregisterInputDeviceListener(fInputDeviceListener);
        PermissionManager.shutdown();
        StatsTracker.shutdown();
        fGooglePlayStore.dispose();
        super.onDestroy();
    }

    private InputManager inputManager() {
        return (InputManager) getSystemService(INPUT_SERVICE);
    }

    //-------------------------------------------------------------------------------------------
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // After the superclass has run, the raw answer is passed on unchanged to
        // PermissionManager.
        PermissionManager.requestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every result goes to all three receivers, in this order, whatever its request code; none
        // of them is skipped.
        PermissionManager.activityResult(requestCode, resultCode);
        fGooglePlayStore.handleActivityResult(requestCode, resultCode, data);
        GooglePlayGames.instance().handleActivityResult(requestCode, resultCode, data);
    }

    //-------------------------------------------------------------------------------------------
    //  Game controllers: their events go to the game when it takes them
    //-------------------------------------------------------------------------------------------
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (isForGame(event)) {
            // The handler works later, on its own turn, so it gets a copy; returning true keeps
            // the event from the default dispatch and the views.
            fInputHandler.obtainMessage(InputDeviceWrapperHandler.HANDLER_KEY_EVENT, new KeyEvent(event)).sendToTarget();
            return true;
        }
        // Events from other sources, and any event while the native side has no discoverer, go
        // through normal dispatch.
        return super.dispatchKeyEvent(event);
    }

    @Override
    public boolean dispatchGenericMotionEvent(MotionEvent event) {
        if (isForGame(event)) {
            // Android recycles the event once dispatched, so the handler gets a copy.
            fInputHandler.obtainMessage(InputDeviceWrapperHandler.HANDLER_MOTION_EVENT, MotionEvent.obtain(event)).sendToTarget();
            return true;
        }
        return super.dispatchGenericMotionEvent(event);
    }

    private boolean isForGame(InputEvent event) {
        // Either source bit is enough: a device that reports joystick but not gamepad still
        // counts.
        return (event.isFromSource(InputDevice.SOURCE_GAMEPAD) || event.isFromSource(InputDevice.SOURCE_JOYSTICK))
                && InputDeviceWrapper.hasAndroidDiscovererNative();
    }
}
//===============================================================================================

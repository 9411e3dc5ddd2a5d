package com.ralretia.smallworld2;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.ralretia.dowfoundation.AmazonStore;
import com.ralretia.dowfoundation.AmazonUser;
import com.ralretia.dowfoundation.GooglePlayGames;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

/**
 * Starts the game's activity before each test, as Android would, and ends it after. The
 * singletons that the start creates only once are let go, so that the next start creates them
 * again for its own activity.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {
        NativeCalls.AppStoreItemShadow.class, NativeCalls.GooglePlayStoreShadow.class,
        NativeCalls.AmazonStoreShadow.class, NativeCalls.AmazonUserShadow.class,
        NativeCalls.PermissionManagerShadow.class, NativeCalls.PlatformUtilsShadow.class,
        NativeCalls.InputDeviceWrapperShadow.class, NativeCalls.SoundManagerShadow.class,
        NativeCalls.DownloadShadow.class, NativeCalls.GooglePlayGamesShadow.class,
        NativeCalls.WebViewControllerShadow.class, NativeCalls.MultilineTextBoxControllerShadow.class })
public abstract class GameTestCase {
    protected ActivityController<AppActivity> controller;
    protected AppActivity activity;
    /** The calls to native code that the start made; {@link NativeCalls#calls} begins after them. */
    protected List<String> startCalls;

    @Before
    public void startActivity() {
        NativeCalls.calls.clear();
        NativeCalls.discovererEnabled = true;
        NativeCalls.onDataRead = null;
        controller = Robolectric.buildActivity(AppActivity.class).setup();
        activity = controller.get();
        startCalls = new ArrayList<String>(NativeCalls.calls);
        NativeCalls.calls.clear();
    }

    @After
    public void endActivity() {
        controller.pause().stop().destroy();
        ReflectionHelpers.setStaticField(AmazonStore.class, "s_AmazonStore", null);
        ReflectionHelpers.setStaticField(AmazonUser.class, "s_AmazonUser", null);
        ReflectionHelpers.setStaticField(GooglePlayGames.class, "gGooglePlayGames", null);
    }

    /** Runs what was posted to the main looper, the "GL thread" included. */
    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}

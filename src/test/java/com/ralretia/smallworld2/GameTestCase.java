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
import org.robolectric.RuntimeEnvironment;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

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
        NativeCalls.WebViewControllerShadow.class, NativeCalls.MultilineTextBoxControllerShadow.class,
        GameTestCase.ObbDirShadow.class })
public abstract class GameTestCase {
    /** Robolectric has no OBB folder: the app's gets one in its data folder. */
    @Implements(className = "android.app.ContextImpl")
    public static class ObbDirShadow extends ShadowContextImpl {
        @Implementation
        protected File[] getObbDirs() {
            // The data folder is the parent of the files folder, so the OBB folder sits beside it.
            // mkdirs lets writeObb create its file there.
            File obbDir = new File(RuntimeEnvironment.getApplication().getFilesDir().getParentFile(), "obb");
            obbDir.mkdirs();
            return new File[] { obbDir };
        }
    }

    protected ActivityController<AppActivity> controller;
    protected AppActivity activity;
    /** The calls to native code that the start made; {@link NativeCalls#calls} begins after them. */
    protected List<String> startCalls;

    @Before
    public void startActivity() {
        // These fields are static and outlive each test, so every start begins with no calls, the
        // discoverer on and no onDataRead hook.
        NativeCalls.calls.clear();
        NativeCalls.discovererEnabled = true;
        NativeCalls.onDataRead = null;
        controller = Robolectric.buildActivity(AppActivity.class).setup();
        activity = controller.get();
        // This is copied before the clear, so calls holds only what a test itself causes.
        startCalls = new ArrayList<String>(NativeCalls.calls);
        NativeCalls.calls.clear();
    }

    @After
    public void endActivity() {
        // The singletons are let go only after the activity has ended. Left set, the next start
        // would not create them again.
        controller.pause().stop().destroy();
        ReflectionHelpers.setStaticField(AmazonStore.class, "s_AmazonStore", null);
        ReflectionHelpers.setStaticField(AmazonUser.class, "s_AmazonUser", null);
        ReflectionHelpers.setStaticField(GooglePlayGames.class, "gGooglePlayGames", null);
    }

    /** Writes the main expansion file, its entries stored: a name, then its text, for each. */
    protected File writeObb(String... namesAndTexts) throws IOException {
        // DownloaderClientMarshaller finds this file only when the package's version code is 1.
        File obb = new File(activity.getObbDir(), "main.1.com.ralretia.smallworld2.obb");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(obb))) {
            // Arguments go in pairs, a name and then its text; an odd count throws on the last
            // name.
            for (int i = 0; i < namesAndTexts.length; i += 2) {
                byte[] data = namesAndTexts[i + 1].getBytes(StandardCharsets.UTF_8);
                CRC32 crc = new CRC32();
                crc.update(data);
                ZipEntry entry = new ZipEntry(namesAndTexts[i]);
                // A STORED entry needs its size and CRC before putNextEntry, or ZipOutputStream
                // throws a ZipException.
                entry.setMethod(ZipEntry.STORED);
                entry.setSize(data.length);
                entry.setCrc(crc.getValue());
                zip.putNextEntry(entry);
                zip.write(data);
            }
        }
        return obb;
    }

    /** Runs what was posted to the main looper, the "GL thread" included. */
    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}

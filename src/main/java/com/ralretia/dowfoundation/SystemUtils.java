/*
 * Holds one activity in a static field and routes UI-thread work, activity starts, the
 * expansion-file lookup and BuildConfig reads through it. setActivity must run before any other
 * method, since each of them dereferences the stored activity; the two lookups return null on any
 * exception instead of throwing.
 */
package com.ralretia.dowfoundation;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.io.File;

//===============================================================================================
//  SystemUtils
//===============================================================================================
// The running activity, as the platform classes reach it.
public class SystemUtils {
    /**
     * Static, so there is one activity for the whole process; each setActivity call replaces it.
     */
    private static Activity s_Activity = null;

    //-------------------------------------------------------------------------------------------

    public static void setActivity(Activity iActivity) {
        s_Activity = iActivity;
    }

    public static Context getContext() {
        // Returns the activity itself, typed as a Context; null until setActivity has run.
        return s_Activity;
    }

    //-------------------------------------------------------------------------------------------

    public static void asyncExecute(Runnable iRunnable) {
        s_Activity.runOnUiThread(iRunnable);
    }

    public static void startIntent(Intent iIntent) {
        s_Activity.startActivity(iIntent);
    }

    //-------------------------------------------------------------------------------------------

    // Path of the main expansion file, main.<versionCode>.<package>.obb in the OBB folder, or null
    // when it is not there.
    public static String obbFilePath() {
        try {
            String packageName = s_Activity.getPackageName();
            // Any failure here, such as an unknown package, lands in the catch and yields null.
            int versionCode = s_Activity.getPackageManager().getPackageInfo(packageName, 0).versionCode;
            File obb = new File(s_Activity.getObbDir(), "main." + versionCode + "." + packageName + ".obb");
            return obb.isFile() ? obb.getPath() : null;
        } catch (Exception e) {
            return null;
        }
    }

    //-------------------------------------------------------------------------------------------

    // The named static field of the app's BuildConfig, null when there is none.
    public static Object getBuildConfigValue(String iFieldName) {
        try {
            Class<?> buildConfig = Class.forName(s_Activity.getPackageName() + ".BuildConfig");
            // getField finds public fields only, and get(null) reads a static one; with package
            // com.ralretia.smallworld2, "NBOEnable" gives Boolean.TRUE, while an instance field or
            // an absent class throws and gives null.
            return buildConfig.getField(iFieldName).get(null);
        } catch (Exception e) {
            return null;
        }
    }
}
//===============================================================================================

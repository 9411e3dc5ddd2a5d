/*
 * Reads the application's package name and version name through the context that SystemUtils
 * supplies.
 */
package com.ralretia.dowfoundation;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

public class Library {
    public static String appId() {
        Context ctx = SystemUtils.getContext();
        return ctx.getPackageName();
    }

    public static String appVersion()
    {
        Context ctx = SystemUtils.getContext();

        PackageManager manager = ctx.getPackageManager();
        String s = null;
        try
        {
            PackageInfo info = manager.getPackageInfo(ctx.getPackageName(), 0);
            s = info.versionName;
        }
        catch (Exception e)
        {
            // Ignore exception
        }
        // Null when the package lookup throws, because the exception is swallowed and s keeps its
        // initial null.
        return s;
    }
}

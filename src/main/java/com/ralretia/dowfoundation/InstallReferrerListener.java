/*
 * Keeps the referrer string from an install broadcast in a static field, and getReferrer returns
 * it to callers. The value stays empty until a broadcast carrying a non-null "referrer" extra
 * arrives.
 */
package com.ralretia.dowfoundation;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class InstallReferrerListener extends BroadcastReceiver{

    private static String referrer = "";

    public static String getReferrer() {
        Log.i("InstallReferrerListener", "getReferrer() return "+referrer);
        return referrer;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.i("InstallReferrerListener", "Receive Data from REFERRER");
        String newReferrer = intent.getStringExtra("referrer");
        if (newReferrer != null) {
            Log.i("InstallReferrerListener", "Received the following intent "+newReferrer);
            // A later broadcast replaces the earlier value, while one without the extra leaves the
            // stored value as it was.
            referrer = newReferrer;
        }
    }
}

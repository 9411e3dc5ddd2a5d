/*
 * Receives the expansion-file alarm broadcast and passes its context and intent to the downloader
 * library, which decides whether to start GooglePlayDownloadService. A NameNotFoundException is
 * only printed, so that broadcast starts no download and nothing is retried here.
 */
package com.ralretia.android.googleplay;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;

//===============================================================================================
//  GooglePlayAlarmReceiver
//===============================================================================================
// Starts the expansion file download service when needed.
public class GooglePlayAlarmReceiver extends BroadcastReceiver {
    //-------------------------------------------------------------------------------------------
    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            DownloaderClientMarshaller.startDownloadServiceIfRequired(context, intent, GooglePlayDownloadService.class);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }
    //-------------------------------------------------------------------------------------------
}
//===============================================================================================

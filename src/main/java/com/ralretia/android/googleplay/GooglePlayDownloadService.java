package com.ralretia.android.googleplay;

import com.google.android.vending.expansion.downloader.impl.DownloaderService;

//===============================================================================================
//  GooglePlayDownloadService
//===============================================================================================
// Downloads the expansion files that Google Play holds for the app.
public class GooglePlayDownloadService extends DownloaderService {
    //-------------------------------------------------------------------------------------------
    // The app's licence public key from the Play Console; the real key is not kept in the sources.
    public static final String BASE64_PUBLIC_KEY = "YOUR_GOOGLE_PLAY_LICENSE_KEY";

    /**
     * Returned by getSALT for the downloader library; every call hands back this same array.
     */
    private static final byte[] SALT = new byte[] {
            7, 42, -12, -1, 54, 98, -100, -12, 43, 2, -8, -4, 9, 5, -106, -107, -33, 45, -1, 84
    };

    //-------------------------------------------------------------------------------------------
    @Override
    public String getPublicKey() {
        // AppActivity passes this same key to GooglePlayStore, so the download service and the
        // store check against one key.
        return BASE64_PUBLIC_KEY;
    }

    @Override
    public byte[] getSALT() {
        return SALT;
    }

    @Override
    public String getAlarmReceiverClassName() {
        // The library sets its retry alarms for this receiver, which starts this service again
        // while no expansion file is present.
        return GooglePlayAlarmReceiver.class.getName();
    }
    //-------------------------------------------------------------------------------------------
}
//===============================================================================================

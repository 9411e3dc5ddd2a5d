/*
 * Builds an Android share chooser for a message, an optional URL and an optional image file. The
 * chooser is started through SystemUtils. An empty string means the part is absent. init must
 * supply a Context before an image is shared, because the FileProvider lookup uses the stored
 * context.
 */
package org.cocos2dx.lib;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.content.FileProvider;
import android.util.Log;

import com.ralretia.dowfoundation.SystemUtils;

import java.io.File;

public class Cocos2dxSharingServices {

    private static final String TAG = "Cocos2dxSharingServices";

    /**
     * Set by init and read only when an image path is given, so it stays null until init runs.
     */
    private static Context sContext = null;

    public static void init(Context pContext) {
        Cocos2dxSharingServices.sContext = pContext;
    }

    /**
     * Always reports sharing as available, and share itself makes no check of its own.
     */
    public static boolean canShare() {
        return true;
    }

    public static void share(String message, String url, String imagePath) {
        Log.d(TAG, "Sharing " + message + " " + url + " " + imagePath);

        Intent share = new Intent();
        share.setAction(Intent.ACTION_SEND);

        // For example, message "Hi" and url "x.y" give "Hi x.y", while an empty url leaves the
        // message unchanged. If both are empty, no text extra is added at all.
        String fullMessage = message;
        if (url.length() > 0) {
            fullMessage = fullMessage + " " + url;
        }

        if (fullMessage.length() > 0) {
            share.putExtra(Intent.EXTRA_TEXT, fullMessage);
        }

        if (imagePath.length() > 0) {
            // Expose the image through the FileProvider so the receiving app can read it
            File filePath = new File(imagePath);
            Uri imageUri = FileProvider.getUriForFile(Cocos2dxSharingServices.sContext, "com.ralretia.tt.android.fileprovider", filePath);

            share.putExtra(Intent.EXTRA_STREAM, imageUri);
            share.setType("*/*");
            // Lets the chosen receiver read the content URI, which it could not open without this
            // grant.
            share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } else {
            share.setType("text/plain");
        }

        // Failures from launching the chooser are printed and swallowed, so the caller gets no
        // error from this step.
        try {
            SystemUtils.startIntent(Intent.createChooser(share, "Share"));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}

/*
 * Plays a YouTube video for a native owner without creating any view of its own. playMovie passes
 * the video ID through the controller's asyncExecute and then SystemUtils.asyncExecute. The video
 * is started as an intent from the current Cocos2dx activity: the standalone player if some
 * activity resolves it, otherwise a plain view intent for the embed page.
 */
package com.ralretia.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.View;

import com.ralretia.dowfoundation.SystemUtils;
import com.ralretia.smallworld2.R;
import com.google.android.youtube.player.YouTubeStandalonePlayer;

import java.util.List;

import org.cocos2dx.lib.Cocos2dxActivity;

//===============================================================================================
//  YoutubeViewController
//===============================================================================================
public class YoutubeViewController extends NativeViewController {
    //-------------------------------------------------------------------------------------------
    //  NDK helpers
    //-------------------------------------------------------------------------------------------
    public static NativeViewController newInstance(long iOwner) {
        return new YoutubeViewController(iOwner);
    }

    //-------------------------------------------------------------------------------------------
    protected YoutubeViewController(long iOwner) {
        super(iOwner);
    }

    //-------------------------------------------------------------------------------------------
    protected static String apiKey() {
        Context c = SystemUtils.getContext();
        // The API key comes from the app's string resources through the shared SystemUtils
        // context.
        return c.getResources().getString(R.string.youtube_key);
    }

    //-------------------------------------------------------------------------------------------
    //  view creation & customization
    //-------------------------------------------------------------------------------------------
    @Override
    public View _createView(Context iContext) {
        // Playback happens in a separate activity, so there is no embedded view.
        return null;
    }

    //-------------------------------------------------------------------------------------------
    //  view control
    //-------------------------------------------------------------------------------------------
    public void playMovie(String iMovieID) {
        class Block implements Runnable {
            public void run() {
                playMovieInSeparateActivity(fMovieID);
            }
            private String fMovieID;
            Block(String iMovieID) { fMovieID = iMovieID; }
        }

        // The ID is handed on twice: first through this controller's asyncExecute, and then
        // through SystemUtils.asyncExecute inside playMovieInSeparateActivity.
        asyncExecute(new Block(iMovieID));

    }

    public static void playMovieInSeparateActivity(final String iMovieId) {
        SystemUtils.asyncExecute(new Runnable() {
            @Override
            public void run() {
                // The cast assumes the Cocos2dx context is the running Activity; both the player
                // intent and startActivity are built from it.
                Activity currentActivity = (Activity) Cocos2dxActivity.getContext();

                Intent intent  = YouTubeStandalonePlayer.createVideoIntent(currentActivity, apiKey(), iMovieId);
                PackageManager packageManager = currentActivity.getPackageManager();
                // MATCH_DEFAULT_ONLY counts only activities that accept the default category, the
                // same ones startActivity could pick.
                List<ResolveInfo> activities = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);

                if (activities.size() == 0) {
                    // No activity handles the player intent: open the embed page instead
                    intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse("http://www.youtube.com/embed/" + iMovieId + "?rel=0"));
                }

                currentActivity.startActivity(intent);
            }
        });
    }
}
//===============================================================================================

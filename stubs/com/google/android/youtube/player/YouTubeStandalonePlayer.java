// Stand-in for the YouTube Android Player API's YouTubeStandalonePlayer (not served): the intent
// that the YouTube app's player takes, with the developer key and the video id.
package com.google.android.youtube.player;

import android.app.Activity;
import android.content.Intent;

public final class YouTubeStandalonePlayer {
    public static final String ACTION_PLAY = "com.google.android.youtube.player.PLAY";
    public static final String EXTRA_DEVELOPER_KEY = "developer_key";
    public static final String EXTRA_VIDEO_ID = "video_id";

    public static Intent createVideoIntent(Activity activity, String developerKey, String videoId) {
        return new Intent(ACTION_PLAY)
                .setPackage("com.google.android.youtube")
                .putExtra(EXTRA_DEVELOPER_KEY, developerKey)
                .putExtra(EXTRA_VIDEO_ID, videoId);
    }
}

// Stand-in for the YouTube player API. The player service is missing on this machine: the intent
// made here names an action nothing handles, so the app finds no activity for it.
package com.google.android.youtube.player;

import android.app.Activity;
import android.content.Intent;

public class YouTubeStandalonePlayer {

    public static Intent createVideoIntent(Activity activity, String developerKey, String videoId,
                                           int timeMillis, boolean autoplay, boolean lightboxMode) {
        return new Intent("com.google.android.youtube.player.action.PLAY").putExtra("video_id", videoId);
    }
}

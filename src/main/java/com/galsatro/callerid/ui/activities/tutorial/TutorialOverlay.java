/*
 * Guides the user to grant permission to draw over other apps while a tutorial video loops. The
 * action button opens the system overlay settings and starts an OverlayPermissionWaiter with a
 * listener bound to this activity, replacing any waiter already running. onStart advances the
 * tutorial once overlays can be drawn, so returning from settings with the permission granted
 * moves on. The video pauses and resumes with the activity, and onDestroy cancels the waiter and
 * suspends the video.
 */
package com.galsatro.callerid.ui.activities.tutorial;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.VideoView;

import app.tutorial.TutorialUtils;
import app.ui.feedback.ThemedActivity;
import app.util.OverlayPermissionWaiter;
import app.util.PermissionUtils;

import com.galsatro.callerid.R;

public class TutorialOverlay extends ThemedActivity {

    public static boolean shouldShow(Context context) {
        // True while the app still cannot draw overlays.
        return !PermissionUtils.canDrawOverlays(context);
    }

    /**
     * At most one waiter is kept, and each tap cancels the previous waiter's task before making a
     * new one.
     */
    public OverlayPermissionWaiter permissionWaiter = null;

    /**
     * The overlay step as the waiter sees it: the screen that waits, also the context the
     * permission is checked with.
     */
    public static class OverlayPermissionStep {
        /**
         * Both fields refer to the same TutorialOverlay instance, passed once as context and once
         * as host.
         */
        public static class PermissionWaitListener implements OverlayPermissionWaiter.WaitListener {
            public final Context context;
            public final TutorialOverlay host;

            public PermissionWaitListener(TutorialOverlay host) {
                this.context = host;
                this.host = host;
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_tutorial_overlay);

        findViewById(R.id.action_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PermissionUtils.openOverlaySettings(TutorialOverlay.this);

                if (permissionWaiter != null) {
                    // cancel(true) allows a running task to be interrupted before the new waiter
                    // replaces it.
                    permissionWaiter.task.cancel(true);
                    permissionWaiter = null;
                }

                permissionWaiter = new OverlayPermissionWaiter(new OverlayPermissionStep.PermissionWaitListener(TutorialOverlay.this));
            }
        });

        VideoView video = (VideoView)findViewById(R.id.video);
        // Builds an android.resource URI pointing at the raw video inside this package.
        String uri = "android.resource://" + getPackageName() + "/" + R.raw.video_tutorial_overlay;
        video.setVideoURI(Uri.parse(uri));

        // Keep the tutorial video from taking audio focus
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            video.setAudioFocusRequest(AudioManager.AUDIOFOCUS_NONE);

        video.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                // Looping is set once the player is prepared, so the clip repeats while the screen
                // is shown.
                mp.setLooping(true);
            }
        });

        videoView = video;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (permissionWaiter != null) {
            permissionWaiter.task.cancel(true);
            permissionWaiter = null;
        }

        // suspend releases the player, and clearing the field keeps later onPause and onResume
        // calls from touching it.
        if (videoView != null) {
            videoView.suspend();
            videoView = null;
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        if (!shouldShow(this))
            TutorialUtils.showNextTutorial(TutorialOverlay.this);
    }

    public VideoView videoView = null;

    @Override
    public void onPause() {
        super.onPause();

        if (videoView != null)
            videoView.pause();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Restarts the playback that onPause paused.
        if (videoView != null)
            videoView.start();
    }
}

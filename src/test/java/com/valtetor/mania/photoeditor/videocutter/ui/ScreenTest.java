/*
 * Checks behaviour shared by the tool screens, mostly on the fast motion screen: play and pause,
 * seeking, the banner without a network and the home menu item. The ticker check opens all five
 * screens.
 */
package com.valtetor.mania.photoeditor.videocutter.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import com.valtetor.mania.photoeditor.videocutter.MainActivity;
import com.valtetor.mania.photoeditor.videocutter.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.time.Duration;
import java.util.Arrays;

/** What the screens share: the player controls, the banner and the home item. */
@RunWith(RobolectricTestRunner.class)
public class ScreenTest {

    private static FastMotionVideoActivity open() {
        // Opens the screen with a path in the key extra, the way the home screen passes it.
        return Robolectric.buildActivity(FastMotionVideoActivity.class,
                new Intent().putExtra("key", "/sdcard/a.mp4")).setup().get();
    }

    @Test
    public void playTogglesAndSeekingShowsThePosition() {
        FastMotionVideoActivity screen = open();
        ImageView play = screen.findViewById(R.id.btnvideoPlay);
        VideoView video = screen.findViewById(R.id.vvVideoView);
        play.performClick();
        assertTrue(video.isPlaying());
        // getCreatedFromResId gives the drawable resource that the background was loaded from, so
        // the button shows pause while playing and play once paused.
        assertEquals(android.R.drawable.ic_media_pause, shadowOf(play.getBackground()).getCreatedFromResId());
        play.performClick();
        assertFalse(video.isPlaying());
        assertEquals(android.R.drawable.ic_media_play, shadowOf(play.getBackground()).getCreatedFromResId());

        SeekBar seekBar = screen.findViewById(R.id.seekVideo);
        seekBar.setMax(90_000);
        seekBar.setProgress(65_000);
        // Calls the screen's SeekBar listener directly, as if the user had let go at 65,000 ms.
        screen.onStopTrackingTouch(seekBar);
        // Lets 100 ms of main-thread work run, so whatever the screen posted for the seek takes
        // effect.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(65_000, video.getCurrentPosition());
        // 65,000 ms is 65 seconds, one minute and five, hence 01:05.
        assertEquals("01:05", ((TextView) screen.findViewById(R.id.txtDuration)).getText().toString());
    }

    @Test
    public void leavingWhilePlayingStopsTheTicker() {
        // Each screen is opened with this path. The crop screen shows a frame from it, which
        // Robolectric's retriever has only once it is added.
        ShadowMediaMetadataRetriever.addFrame(RuntimeEnvironment.getApplication(),
                Uri.parse("/sdcard/a.mp4"), 1000, Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888));
        for (Class<? extends Activity> tool : Arrays.asList(FastMotionVideoActivity.class,
                SlowMotionVideoActivity.class, VideoCropActivity.class, VideoMuttingActivity.class,
                VideoResizeActivity.class)) {
            ActivityController<? extends Activity> screen = Robolectric.buildActivity(tool,
                    new Intent().putExtra("key", "/sdcard/a.mp4")).setup();
            screen.get().findViewById(R.id.btnvideoPlay).performClick();
            // Runs the whole teardown while the video plays, then lets 100 ms pass so that any
            // last tick would run.
            screen.pause().stop().destroy();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            // Duration.ZERO means no task is left waiting on the main looper, so nothing keeps
            // rescheduling itself. The screen's simple name tells which one failed.
            assertEquals(tool.getSimpleName(), Duration.ZERO,
                    shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
        }
    }

    @Test
    public void bannerIsGoneOffline() {
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // No active network is set before the screen is created, so the screen sees it from the
        // start.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        assertEquals(View.GONE, open().findViewById(R.id.adView).getVisibility());
    }

    @Test
    public void homeItemReturnsToTheHomeScreen() {
        FastMotionVideoActivity screen = open();
        assertTrue(screen.onOptionsItemSelected(new RoboMenuItem(R.id.action_home)));
        Intent home = shadowOf(screen).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), home.getComponent().getClassName());
        // CLEAR_TOP closes any activities above an existing home screen in the task, and the tool
        // screen also finishes itself.
        assertTrue((home.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertTrue(screen.isFinishing());
    }
}

/*
 * Drives the home screen under Robolectric. A tool tap must start a video pick, and the pick's
 * result must start the matching tool with the picked path. This is checked for a file Uri, for a
 * content Uri answered by a fake provider, and for a cancelled pick.
 */
package com.valtetor.mania.photoeditor.videocutter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import com.valtetor.mania.photoeditor.videocutter.ui.VideoCropActivity;
import com.valtetor.mania.photoeditor.videocutter.ui.VideoMuttingActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowContentResolver;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * JUnit builds a new instance for each test, so each test gets its own freshly created and
     * resumed home screen.
     */
    private final MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();

    /** Taps a tool, checks that a video is asked for, and answers the pick with result. */
    private Intent pick(int tool, int resultCode, Uri video) {
        home.findViewById(tool).performClick();
        // Taking the pick intent off the queue leaves the tool's intent, if any, as the next one
        // returned below.
        Intent asked = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, asked.getAction());
        assertEquals("video/*", asked.getType());
        // Delivers the answer through onActivityResult with the request code that the pick was
        // started with.
        shadowOf(home).receiveResult(asked, resultCode, new Intent().setData(video));
        return shadowOf(home).getNextStartedActivity();
    }

    @Test
    public void pickedVideoOpensTheTool() {
        // With the file scheme, the expected extra is the Uri's own path.
        Intent mute = pick(R.id.toolMute, Activity.RESULT_OK, Uri.fromFile(new File("/sdcard/a.mp4")));
        assertEquals(VideoMuttingActivity.class.getName(), mute.getComponent().getClassName());
        assertEquals("/sdcard/a.mp4", mute.getStringExtra("key"));
    }

    @Test
    public void cancelledPickOpensNothing() {
        // RESULT_CANCELED with no Uri must start nothing, so the queue is empty and null comes
        // back.
        assertNull(pick(R.id.toolResize, Activity.RESULT_CANCELED, null));
    }

    @Test
    public void contentUriGivesTheMediaStorePath() {
        // Registers a provider for the media authority, so the content Uri below is answered here.
        // It returns one row with the requested column, whatever the Uri is.
        ShadowContentResolver.registerProviderInternal("media", new ContentProvider() {
            @Override
            public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
                MatrixCursor cursor = new MatrixCursor(projection);
                cursor.addRow(new Object[]{"/sdcard/b.mp4"});
                return cursor;
            }

            // The remaining overrides exist because ContentProvider declares them abstract; the
            // path lookup uses only query.
            @Override
            public boolean onCreate() {
                return true;
            }

            @Override
            public String getType(Uri uri) {
                return null;
            }

            @Override
            public Uri insert(Uri uri, ContentValues values) {
                return null;
            }

            @Override
            public int delete(Uri uri, String selection, String[] args) {
                return 0;
            }

            @Override
            public int update(Uri uri, ContentValues values, String selection, String[] args) {
                return 0;
            }
        });
        Intent crop = pick(R.id.toolCrop, Activity.RESULT_OK, Uri.parse("content://media/external/video/media/7"));
        assertEquals(VideoCropActivity.class.getName(), crop.getComponent().getClassName());
        assertEquals("/sdcard/b.mp4", crop.getStringExtra("key"));
    }
}

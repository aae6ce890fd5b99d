/*
 * Runs each tool screen's export for real. Videos makes a source clip with ffmpeg, the screen's
 * export button is pressed, and ffprobe reads the output's duration, streams or size. ScanShadow
 * takes the place of the media scanner, so each export can be checked to have been scanned after
 * its file had content. The host must have ffmpeg and ffprobe on its path.
 */
package com.valtetor.mania.photoeditor.videocutter.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.net.Uri;

import com.google.android.gms.ads.InterstitialAd;
import com.valtetor.mania.photoeditor.videocutter.R;
import com.valtetor.mania.photoeditor.videocutter.img_cropper.CropImgView;
import com.valtetor.mania.photoeditor.videocutter.img_cropper.CropImgViewTest;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.io.File;

/**
 * Each screen's export, on a 4-second 320x240 video with sound, checked with ffprobe and scanned
 * only once written.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Videos.ScanShadow.class)
public class ExportTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();
    /**
     * Path of the fresh source clip for the current test, passed to each screen in the key extra.
     */
    private String video;

    @Before
    public void makeVideo() throws Exception {
        video = Videos.make(temp.getRoot());
    }

    private <T extends Activity> T open(Class<T> screen) {
        return Robolectric.buildActivity(screen, new Intent().putExtra("key", video)).setup().get();
    }

    private static double duration(File file) throws Exception {
        // ffprobe prints the container duration as a decimal number of seconds.
        return Double.parseDouble(Videos.probe(file, "-show_entries", "format=duration"));
    }

    @Test
    public void fastMotionAt2xLastsAThird() throws Exception {
        FastMotionVideoActivity screen = open(FastMotionVideoActivity.class);
        screen.findViewById(R.id.rb2x).performClick();
        // From the 4-second source, 2x must give about 1.3 seconds, within 0.2.
        assertEquals(1.3, duration(Videos.export(screen, "Fast_")), 0.2);
    }

    @Test
    public void slowMotionAt3xLastsTwoAndAHalfTimes() throws Exception {
        SlowMotionVideoActivity screen = open(SlowMotionVideoActivity.class);
        screen.findViewById(R.id.rb3x).performClick();
        assertEquals(10, duration(Videos.export(screen, "Slow_")), 0.3);
    }

    @Test
    public void muteRunsAfterTheAdClosesAndDropsTheAudio() throws Exception {
        VideoMuttingActivity screen = open(VideoMuttingActivity.class);
        // The ad is loaded when the screen opens. After the export it is no longer loaded, and a
        // newly loaded ad has taken its place on the screen.
        InterstitialAd shown = screen.interstitialAd;
        assertTrue(shown.isLoaded());
        File muted = Videos.export(screen, "Mute_");
        assertFalse(shown.isLoaded());
        assertNotSame(shown, screen.interstitialAd);
        assertTrue(screen.interstitialAd.isLoaded());
        // codec_type prints one line per stream, so a lone video line means the audio stream is
        // gone.
        assertEquals("video", Videos.probe(muted, "-show_entries", "stream=codec_type"));
    }

    @Test
    public void resizeTo640x480() throws Exception {
        VideoResizeActivity screen = open(VideoResizeActivity.class);
        screen.findViewById(R.id.rb640).performClick();
        // Selecting video streams keeps the answer to one width,height line.
        assertEquals("640,480", Videos.probe(Videos.export(screen, "Compress_"),
                "-show_entries", "stream=width,height", "-select_streams", "v"));
    }

    @Test
    public void cropKeepsTheDraggedWindow() throws Exception {
        // Robolectric's retriever decodes nothing: it is given the frame size that the video has.
        ShadowMediaMetadataRetriever.addFrame(RuntimeEnvironment.getApplication(), Uri.parse(video),
                1000, Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888));
        VideoCropActivity screen = open(VideoCropActivity.class);
        CropImgView cropView = screen.findViewById(R.id.ivSet);
        // The drawn image in view pixels, from the intrinsic size through the image matrix, so the
        // drag starts on the window's bottom right corner.
        RectF image = new RectF(0, 0, cropView.getDrawable().getIntrinsicWidth(),
                cropView.getDrawable().getIntrinsicHeight());
        cropView.getImageMatrix().mapRect(image);
        // Dragging that corner to the image's centre halves both sides, so 320x240 becomes
        // 160x120, even sizes that cropVideo keeps unchanged.
        CropImgViewTest.drag(cropView, image.right, image.bottom, image.centerX(), image.centerY());
        File cropped = Videos.export(screen, "Crop_");
        assertEquals("160,120", Videos.probe(cropped, "-show_entries", "stream=width,height",
                "-select_streams", "v"));
    }
}

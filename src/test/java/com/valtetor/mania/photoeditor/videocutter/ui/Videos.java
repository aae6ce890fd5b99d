/*
 * Test helpers that run the real ffmpeg and ffprobe programs as child processes on the host, plus
 * a Robolectric shadow that records media scan requests. export presses a screen's export button
 * and polls the main looper until the screen's Done toast appears. It then finds the output in the
 * shared export folder and checks that the file was scanned after it was written.
 */
package com.valtetor.mania.photoeditor.videocutter.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.media.MediaScannerConnection;
import android.os.Looper;

import com.valtetor.mania.photoeditor.videocutter.R;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import unnamed.VideoUtils;

/** Test videos made with ffmpeg's lavfi sources, exports pressed on a screen, and ffprobe. */
final class Videos {

    /** Makes a 4-second 320x240 video with sound in dir. */
    static String make(File dir) throws Exception {
        File video = new File(dir, "a.mp4");
        // testsrc draws a test pattern and sine plays a tone, both for 4 seconds; yuv420p fixes
        // the pixel format of the encoded frames.
        run("ffmpeg", "-v", "error", "-f", "lavfi", "-i", "testsrc=size=320x240:rate=25:duration=4",
                "-f", "lavfi", "-i", "sine=duration=4", "-pix_fmt", "yuv420p", video.getPath());
        return video.getPath();
    }

    /** Presses the screen's export button, waits for "Done" and returns the newest file named prefix*. */
    static File export(Activity screen, String prefix) throws Exception {
        // Every screen's export button has the id btnMute.
        screen.findViewById(R.id.btnMute).performClick();
        long deadline = System.currentTimeMillis() + 60_000;
        // Export runs off the main thread, so the loop sleeps and idles the main looper to run the
        // toast and other posted work, and it fails after 60 seconds.
        while (!"Done".equals(ShadowToast.getTextOfLatestToast())) {
            assertTrue("no Done toast", System.currentTimeMillis() < deadline);
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        File newest = null;
        // The export folder is shared by all tests and keeps earlier outputs, so the newest file
        // with the prefix is taken.
        for (File file : new File(VideoUtils.storagePath + VideoUtils.folderName).listFiles()) {
            if (file.getName().startsWith(prefix)
                    && (newest == null || file.lastModified() > newest.lastModified())) {
                newest = file;
            }
        }
        assertTrue("no " + prefix + " file", newest != null && newest.length() > 0);
        // A path missing from the map was never scanned, which also fails because null is not
        // TRUE.
        assertEquals("scanned once written", Boolean.TRUE, ScanShadow.written.get(newest.getPath()));
        return newest;
    }

    /** Records, for each path that a screen asks the media scanner for, whether it was written yet. */
    @Implements(MediaScannerConnection.class)
    public static class ScanShadow {
        static final Map<String, Boolean> written = new HashMap<>();

        @Implementation
        protected static void scanFile(Context context, String[] paths, String[] mimeTypes,
                MediaScannerConnection.OnScanCompletedListener callback) {
            // Only the first path is recorded; a length above zero means the file was written
            // before the scan was asked for.
            written.put(paths[0], new File(paths[0]).length() > 0);
        }
    }

    /** What ffprobe prints with options such as -show_entries format=duration, one value a line. */
    static String probe(File file, String... options) throws Exception {
        // csv=p=0 prints bare values joined by commas, such as 640,480, one line per stream or
        // section.
        List<String> command = new ArrayList<>(Arrays.asList("ffprobe", "-v", "error", "-of", "csv=p=0"));
        command.addAll(Arrays.asList(options));
        command.add(file.getPath());
        return run(command.toArray(new String[0])).trim();
    }

    private static String run(String... command) throws IOException, InterruptedException {
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        // All output is read before waiting, so the child cannot stall on a full pipe. Errors are
        // merged in, so a failing command's message becomes the assertion message.
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertTrue(output, process.waitFor() == 0);
        return output;
    }

    private Videos() {
    }
}

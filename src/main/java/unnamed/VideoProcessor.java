/*
 * Builds an ffmpeg command line from each operation's options and runs it as a child process
 * through run, which blocks until the process exits and turns the exit code into the returned
 * flag.
 */
package unnamed;

import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Runs the ffmpeg program on a video file. Each method returns once ffmpeg has finished, so the
 * screens call them on a worker thread, and tells whether ffmpeg succeeded. The output file is
 * overwritten if it exists.
 */
public class VideoProcessor {

    private static final String TAG = "VideoProcessor";

    /** Keeps the width x height rectangle at (x, y) of every frame. */
    public static boolean cropVideo(String input, int width, int height, int x, int y, String output) {
        // The MP4 encoder takes even frame sizes only, so an odd side loses its last pixel.
        String crop = "crop=" + (width / 2 * 2) + ":" + (height / 2 * 2) + ":" + x + ":" + y;
        // The filter's arguments go width:height:x:y, so a 161x120 window at 160,120 becomes
        // crop=160:120:160:120.
        return run("-i", input, "-vf", crop, output);
    }

    /** Writes the video stream alone, with no audio stream. */
    public static boolean muteVideo(String input, String output) {
        // copy passes the video frames through without re-encoding, and -an leaves out the audio.
        return run("-i", input, "-c:v", "copy", "-an", output);
    }

    /** Scales every frame to size, given as "WIDTHxHEIGHT". */
    public static boolean resizeVideo(String input, String size, String output) {
        return run("-i", input, "-s", size, output);
    }

    /**
     * Applies a setpts filter such as "setpts=0.50*PTS" to the video. The sound is dropped, since
     * it would keep the old length.
     */
    public static boolean changeSpeed(String input, String speedFilter, String output) {
        return run("-i", input, "-filter:v", speedFilter, "-an", output);
    }

    private static boolean run(String... args) {
        // -y overwrites the output without asking, -nostdin keeps ffmpeg from reading the console,
        // and only errors are logged. inheritIO sends ffmpeg's output to this process's own
        // streams.
        List<String> command = new ArrayList<>(Arrays.asList("ffmpeg", "-y", "-nostdin", "-loglevel", "error"));
        command.addAll(Arrays.asList(args));
        try {
            int exitCode = new ProcessBuilder(command).inheritIO().start().waitFor();
            if (exitCode != 0) {
                Log.e(TAG, "ffmpeg exited with " + exitCode + ": " + command);
            }
            return exitCode == 0;
        } catch (IOException e) {
            Log.e(TAG, "ffmpeg could not be started", e);
        } catch (InterruptedException e) {
            // Restores the interrupt flag so that the caller on the worker thread still sees it.
            Thread.currentThread().interrupt();
            Log.e(TAG, "interrupted while ffmpeg ran", e);
        }
        return false;
    }
}

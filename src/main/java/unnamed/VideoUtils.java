/*
 * Static values shared between screens: the export folder, the last crop window and a time
 * formatter.
 */
package unnamed;

import android.os.Environment;

import java.util.Locale;

/**
 * Where the screens write their exports, the crop window that the crop view picks, and the
 * duration text.
 */
public class VideoUtils {

    /** The external storage folder, which the app's folder is created in. */
    public static String storagePath = Environment.getExternalStorageDirectory().getAbsolutePath();

    /** The app's folder, so that storagePath + folderName is where the exports go. */
    public static String folderName = "/VideoCutter";

    /** The crop window in video pixels, set by CropImgView.getCroppedImage(). */
    public static int cropX, cropY, cropWidth, cropHeight;

    /** Formats a position in milliseconds as minutes:seconds, such as 01:05. */
    public static String formatTime(int milliseconds) {
        // Partial seconds are dropped and minutes never roll into hours: 65,999 ms gives 01:05,
        // and one hour gives 60:00.
        int seconds = milliseconds / 1000;
        return String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60);
    }
}

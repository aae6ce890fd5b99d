/*
 * Checks the crop window after finger drags on a view laid out at a known size, reading the window
 * back through getCroppedImage.
 */
package com.valtetor.mania.photoeditor.videocutter.img_cropper;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import unnamed.VideoUtils;

@RunWith(RobolectricTestRunner.class)
public class CropImgViewTest {

    /** A 320x240 image shown at 640x480, so one bitmap pixel is two view pixels. */
    private final CropImgView view = new CropImgView(RuntimeEnvironment.getApplication());

    /** One finger dragged on view from one point to another. */
    public static void drag(View view, float fromX, float fromY, float toX, float toY) {
        long now = SystemClock.uptimeMillis();
        // A press, one move straight to the end point and a release, so the view sees a single
        // step. The helper is public so that ExportTest's crop export can use it.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, fromX, fromY, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, toX, toY, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, toX, toY, 0));
    }

    /** Crops, and checks the window in VideoUtils and the size of the returned bitmap. */
    private void assertWindow(int x, int y, int width, int height) {
        Bitmap cropped = view.getCroppedImage();
        // Compared as one string so that a failure shows all four numbers at once.
        assertEquals(x + "," + y + " " + width + "x" + height, VideoUtils.cropX + "," + VideoUtils.cropY
                + " " + VideoUtils.cropWidth + "x" + VideoUtils.cropHeight);
        assertEquals(width + "x" + height, cropped.getWidth() + "x" + cropped.getHeight());
    }

    @Test
    public void windowStaysWithinTheImage() {
        view.setScaleType(ImageView.ScaleType.FIT_CENTER);
        view.setImageBitmap(Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888));
        view.measure(View.MeasureSpec.makeMeasureSpec(640, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 640, 480);
        assertWindow(0, 0, 320, 240);

        // The press at 640,480 is the window's bottom right corner, which moves to view 320,240,
        // that is bitmap 160,120.
        drag(view, 640, 480, 320, 240);
        assertWindow(0, 0, 160, 120);
        // Moved past the bottom right, the window stops at the image's edges.
        drag(view, 100, 100, 1000, 1000);
        // The press at 100,100 was inside the window but out of reach of its corners, so the whole
        // window moved.
        assertWindow(160, 120, 160, 120);
        // A corner dragged past the image stays at its edge.
        drag(view, 640, 480, 900, 700);
        assertWindow(160, 120, 160, 120);
        // View 320,240 is now the window's top left corner, which is dragged out to the image's
        // top left.
        drag(view, 320, 240, -500, -500);
        assertWindow(0, 0, 320, 240);
        // A corner dragged over the opposite one keeps a smallest window of 32 view pixels.
        drag(view, 0, 0, 900, 900);
        // At scale 0.5 the smallest side is 16 bitmap pixels, so corner 0 stops at 320 - 16 and
        // 240 - 16.
        assertWindow(304, 224, 16, 16);
    }
}

/*
 * An ImageView subclass that keeps a crop window in bitmap pixels and converts it to view pixels
 * to draw it and to hit-test touches. imageBounds gives where the image sits in the view,
 * bitmapScale gives the ratio between the two spaces, and windowOnView maps the window onto the
 * view. onTouchEvent picks a corner or the whole window on a press, and drag updates the window on
 * each move. getCroppedImage hands the result to other code through the static crop fields of
 * VideoUtils.
 */
package com.valtetor.mania.photoeditor.videocutter.img_cropper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

import unnamed.VideoUtils;

/**
 * Shows an image with a crop window over it. Dragging a corner resizes the window, dragging inside
 * it moves it, and it always stays within the image. It starts covering the whole image.
 */
public class CropImgView extends ImageView {

    /**
     * Both values lie outside the corner indices 0 to 3, so dragging can hold either kind of
     * value.
     */
    private static final int NONE = -1, MOVE = 4;
    /** How near a corner, in view pixels, a touch grabs it. */
    private static final float CORNER_REACH = 48;
    /** The smallest side of the window, in view pixels. */
    private static final float MIN_SIDE = 32;

    /** The window in the bitmap's pixels. */
    private final RectF window = new RectF();
    private final Paint border = new Paint();
    private final Paint shade = new Paint();
    /** A corner (0 top left, 1 top right, 2 bottom right, 3 bottom left), MOVE or NONE. */
    private int dragging = NONE;
    /**
     * The previous touch point in view pixels; a move applies only the change since the last
     * event.
     */
    private float lastX, lastY;

    public CropImgView(Context context) {
        this(context, null);
    }

    public CropImgView(Context context, AttributeSet attrs) {
        super(context, attrs);
        border.setColor(Color.WHITE);
        border.setStyle(Paint.Style.STROKE);
        border.setStrokeWidth(4);
        shade.setColor(0x88000000);
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        super.setImageBitmap(bm);
        // Each new bitmap resets the window to cover it whole.
        window.set(0, 0, bm.getWidth(), bm.getHeight());
        invalidate();
    }

    /**
     * Returns the part of the bitmap inside the window, and sets VideoUtils.cropX, cropY,
     * cropWidth and cropHeight to the window in the bitmap's pixels.
     */
    public Bitmap getCroppedImage() {
        VideoUtils.cropX = Math.round(window.left);
        VideoUtils.cropY = Math.round(window.top);
        // Edges are rounded one by one and the size is taken as their difference, so x + width
        // equals the rounded right edge and stays within the bitmap; left 10.4 and right 170.6
        // give x 10 and width 161.
        VideoUtils.cropWidth = Math.round(window.right) - VideoUtils.cropX;
        VideoUtils.cropHeight = Math.round(window.bottom) - VideoUtils.cropY;
        return Bitmap.createBitmap(bitmap(), VideoUtils.cropX, VideoUtils.cropY,
                VideoUtils.cropWidth, VideoUtils.cropHeight);
    }

    /** The image's rectangle in this view's pixels. */
    private RectF imageBounds() {
        RectF bounds = new RectF(0, 0, getDrawable().getIntrinsicWidth(),
                getDrawable().getIntrinsicHeight());
        // The image matrix holds the scale and offset that the scale type applied, so mapping the
        // drawable's rectangle gives where it is drawn. Padding is added because the matrix is
        // relative to the content area.
        getImageMatrix().mapRect(bounds);
        bounds.offset(getPaddingLeft(), getPaddingTop());
        return bounds;
    }

    private Bitmap bitmap() {
        return ((BitmapDrawable) getDrawable()).getBitmap();
    }

    /** Bitmap pixels per view pixel. */
    private float bitmapScale(RectF bounds) {
        // A 320-pixel-wide bitmap drawn 640 pixels wide gives 0.5; dividing by it goes from bitmap
        // to view pixels, and multiplying goes back.
        return bitmap().getWidth() / bounds.width();
    }

    /** The window in this view's pixels. */
    private RectF windowOnView(RectF bounds) {
        float scale = bitmapScale(bounds);
        return new RectF(bounds.left + window.left / scale, bounds.top + window.top / scale,
                bounds.left + window.right / scale, bounds.top + window.bottom / scale);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (getDrawable() == null) {
            return;
        }
        RectF bounds = imageBounds();
        RectF shown = windowOnView(bounds);
        // Four strips shade the image outside the window: full-width bands above and below it,
        // then left and right pieces between its top and bottom, so no area is shaded twice.
        canvas.drawRect(bounds.left, bounds.top, bounds.right, shown.top, shade);
        canvas.drawRect(bounds.left, shown.bottom, bounds.right, bounds.bottom, shade);
        canvas.drawRect(bounds.left, shown.top, shown.left, shown.bottom, shade);
        canvas.drawRect(shown.right, shown.top, bounds.right, shown.bottom, shade);
        canvas.drawRect(shown, border);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (getDrawable() == null) {
            return false;
        }
        RectF bounds = imageBounds();
        float x = event.getX(), y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                dragging = grab(windowOnView(bounds), x, y);
                if (dragging == NONE) {
                    // Returning false for a press outside the window declines the gesture, so the
                    // view gets none of its later events.
                    return false;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                drag(bounds, x, y);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                dragging = NONE;
                break;
        }
        // Stored after every handled event, including the press, so the first move measures from
        // the press point.
        lastX = x;
        lastY = y;
        invalidate();
        return true;
    }

    /** The corner within reach of (x, y), else MOVE inside the window, else NONE. */
    private int grab(RectF shown, float x, float y) {
        float[][] corners = {{shown.left, shown.top}, {shown.right, shown.top},
                {shown.right, shown.bottom}, {shown.left, shown.bottom}};
        // Corners are tried in order before the inside is checked. On a window small enough for
        // two corners to be in reach, the lower index wins, and a press near a corner never moves
        // the window.
        for (int corner = 0; corner < corners.length; corner++) {
            if (Math.hypot(x - corners[corner][0], y - corners[corner][1]) <= CORNER_REACH) {
                return corner;
            }
        }
        return shown.contains(x, y) ? MOVE : NONE;
    }

    private void drag(RectF bounds, float x, float y) {
        float scale = bitmapScale(bounds);
        int width = bitmap().getWidth(), height = bitmap().getHeight();
        // The smallest side in bitmap pixels, capped at the image's shorter side; at scale 0.5 it
        // is 16 bitmap pixels.
        float min = Math.min(MIN_SIDE * scale, Math.min(width, height));
        if (dragging == MOVE) {
            // The step is clamped so no edge passes the image: with window 0,0,160,120 in a
            // 320x240 bitmap, a step of 450 becomes 160 across and 120 down, which leaves the
            // window at 160,120,320,240.
            float dx = clamp((x - lastX) * scale, -window.left, width - window.right);
            float dy = clamp((y - lastY) * scale, -window.top, height - window.bottom);
            window.offset(dx, dy);
            return;
        }
        // The dragged corner follows the finger, kept within the image and off the other corners.
        float px = (x - bounds.left) * scale, py = (y - bounds.top) * scale;
        // Corners 0 and 3 own the left edge and corners 1 and 2 the right, and each edge stops min
        // short of the opposite one. Dragging corner 0 of a full 320x240 window to bitmap point
        // 450,450 with min 16 gives left 304 and top 224.
        if (dragging == 0 || dragging == 3) {
            window.left = clamp(px, 0, window.right - min);
        } else if (dragging == 1 || dragging == 2) {
            window.right = clamp(px, window.left + min, width);
        }
        if (dragging == 0 || dragging == 1) {
            window.top = clamp(py, 0, window.bottom - min);
        } else if (dragging == 2 || dragging == 3) {
            window.bottom = clamp(py, window.top + min, height);
        }
    }

    /**
     * If low exceeds high, the result is low.
     */
    private static float clamp(float value, float low, float high) {
        return Math.max(low, Math.min(high, value));
    }
}

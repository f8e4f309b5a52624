/*
 * Keeps zoom and pan as view properties. The scale detector's callbacks set scaleX and scaleY
 * between 1 and 5 and raise a scaling flag. One-finger moves on a zoomed view shift the
 * translation, which moveBy clamps. onTouchEvent passes each event to the detector first and then
 * tracks the drag itself, so both read the same stream. The getters report these flags and the
 * uptime at which the last scale and the last horizontal drag ended, and setImageDrawable resets
 * scale and translation for each new image.
 */
package com.hm.randomslideshow;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * An image view that the user zooms with two fingers and drags while zoomed. It reports what
 * PictureActivity needs to tell a zoom or drag from a tap or a fling: the scale, whether a scale or
 * a drag is going on, and when the last scale and horizontal drag ended.
 */
public class ZoomableImageView extends AppCompatImageView {
    private static final float MIN_SCALE = 1f;
    private static final float MAX_SCALE = 5f;

    private final ScaleGestureDetector scaleDetector;
    private boolean scaling;
    private boolean draggingHorizontal;
    private boolean draggingVertical;
    private long scaleEndTimestamp;
    private long draggingEndTimestampHZ;
    private float lastX, lastY;

    public ZoomableImageView(Context context) {
        this(context, null);
    }

    public ZoomableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScaleBegin(ScaleGestureDetector detector) {
                scaling = true;
                return true;
            }

            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // The new scale is the current one times the detector's factor, held between
                // MIN_SCALE and MAX_SCALE; for example 4 × 1.5 = 6 becomes 5.
                float scale = Math.max(MIN_SCALE, Math.min(MAX_SCALE, getScaleX() * detector.getScaleFactor()));
                setScaleX(scale);
                setScaleY(scale);
                // Re-clamps the translation to the bounds of the new scale: going from 3 to 2 on a
                // 1000-pixel-wide view cuts the limit from 1000 to 500, so a translation of 800
                // becomes 500.
                moveBy(0, 0);
                return true;
            }

            @Override
            public void onScaleEnd(ScaleGestureDetector detector) {
                scaling = false;
                // Uptime milliseconds, which wall-clock changes do not affect.
                scaleEndTimestamp = SystemClock.uptimeMillis();
            }
        });
    }

    /**
     * A new image is shown unzoomed.
     */
    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        setScaleX(MIN_SCALE);
        setScaleY(MIN_SCALE);
        setTranslationX(0);
        setTranslationY(0);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        scaleDetector.onTouchEvent(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Raw screen coordinates are used because the view's own coordinates shift as its
                // translation changes.
                lastX = event.getRawX();
                lastY = event.getRawY();
                break;
            case MotionEvent.ACTION_MOVE:
                float dx = event.getRawX() - lastX;
                float dy = event.getRawY() - lastY;
                lastX = event.getRawX();
                lastY = event.getRawY();
                // only a zoomed image is dragged, with one finger
                if (!scaling && event.getPointerCount() == 1 && getScaleX() > MIN_SCALE && (dx != 0 || dy != 0)) {
                    // Each move sets the flag of its larger component, and a tie counts as
                    // horizontal. The flags are cleared only on a lift or cancel, so one drag can
                    // end with both set.
                    if (Math.abs(dx) >= Math.abs(dy)) draggingHorizontal = true;
                    else draggingVertical = true;
                    moveBy(dx, dy);
                }
                break;
            case MotionEvent.ACTION_POINTER_UP:
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Lifting any finger, or a cancel, ends the drag; only a horizontal drag records
                // its end time.
                if (draggingHorizontal) draggingEndTimestampHZ = SystemClock.uptimeMillis();
                draggingHorizontal = false;
                draggingVertical = false;
                break;
        }
        // Always consumes the event, so this view keeps getting the move and up events of any
        // gesture that starts on it.
        return true;
    }

    /**
     * Moves the zoomed image, keeping its edges beyond the view's edges.
     */
    private void moveBy(float dx, float dy) {
        float maxX = getWidth() * (getScaleX() - 1) / 2;
        float maxY = getHeight() * (getScaleY() - 1) / 2;
        setTranslationX(Math.max(-maxX, Math.min(maxX, getTranslationX() + dx)));
        setTranslationY(Math.max(-maxY, Math.min(maxY, getTranslationY() + dy)));
    }

    public float getCurrentScale() {
        return getScaleX();
    }

    public boolean isScaling() {
        return scaling;
    }

    public boolean isDraggingHorizontal() {
        return draggingHorizontal;
    }

    public boolean isDraggingVertical() {
        return draggingVertical;
    }

    public long getScaleEndTimestamp() {
        return scaleEndTimestamp;
    }

    public long getDraggingEndTimestampHZ() {
        return draggingEndTimestampHZ;
    }
}

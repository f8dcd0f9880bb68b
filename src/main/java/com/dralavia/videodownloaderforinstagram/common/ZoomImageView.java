/*
 * A pinch switches the view to matrix mode, copying the fitted matrix first. It then scales around
 * the fingers' focus, keeping the total zoom between 1 and MAX_SCALE. Drags move the matrix only
 * in matrix mode. Both detectors see every touch event.
 */
package com.dralavia.videodownloaderforinstagram.common;

import android.content.Context;
import android.graphics.Matrix;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

/**
 * An image view that zooms with two fingers and pans while zoomed. It shows the image fitted
 * until the first pinch, then draws through its own matrix; a double tap fits it again.
 */
public class ZoomImageView extends AppCompatImageView {
    /**
     * Largest total zoom allowed.
     */
    private static final float MAX_SCALE = 5f;

    /**
     * The matrix the view draws with in MATRIX mode, taken from the fitted matrix when a pinch
     * starts in fit mode.
     */
    private final Matrix matrix = new Matrix();
    /** Zoom relative to the fitted image. */
    private float scale = 1f;
    private ScaleGestureDetector scaleDetector;
    private GestureDetector gestureDetector;

    public ZoomImageView(Context context) {
        super(context);
        init(context);
    }

    public ZoomImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public ZoomImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        setScaleType(ScaleType.FIT_CENTER);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                if (getScaleType() != ScaleType.MATRIX) {
                    // Start from the fitted image's matrix.
                    matrix.set(getImageMatrix());
                    setScaleType(ScaleType.MATRIX);
                }
                // Clamps this step so scale stays within 1 to MAX_SCALE: at scale 4, a step of 1.5
                // is cut to 1.25, giving 5; at scale 1.2, a step of 0.5 is raised to 1/1.2, about
                // 0.83, giving 1.
                float factor = Math.max(1f / scale, Math.min(detector.getScaleFactor(), MAX_SCALE / scale));
                scale *= factor;
                matrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
                setImageMatrix(matrix);
                return true;
            }
        });
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDoubleTap(MotionEvent e) {
                // Fit mode ignores the matrix, so only scale has to be reset; the next pinch
                // copies the fitted matrix again.
                scale = 1f;
                setScaleType(ScaleType.FIT_CENTER);
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                if (getScaleType() != ScaleType.MATRIX) {
                    return false;
                }
                // Scroll distances are the old position minus the new one, so they are negated to
                // move the image with the finger.
                matrix.postTranslate(-distanceX, -distanceY);
                setImageMatrix(matrix);
                return true;
            }
        });
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // While zoomed, a parent pager must not take the drag.
        if (getScaleType() == ScaleType.MATRIX && getParent() != null) {
            getParent().requestDisallowInterceptTouchEvent(true);
        }
        scaleDetector.onTouchEvent(event);
        gestureDetector.onTouchEvent(event);
        // Returning true keeps the rest of each gesture coming to this view.
        return true;
    }
}

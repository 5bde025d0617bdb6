/*
 * The view's matrix is always the fit matrix followed by the zoom matrix. fit rebuilds the first
 * from the image and view sizes, and the gestures change only the second. apply composes the two,
 * pushes the result to the view and reports the mapped image bounds. Touches reach the detectors
 * only while zoomable. The view's width and height are read when fit runs, so sizes set before
 * layout fit against whatever the view reports then.
 */
package com.alvilia.psxandroid;

import android.animation.ValueAnimator;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.ImageView;

/**
 * Pinch and double-tap zoom of an image view. The image of the given size is fitted to the view by the scale
 * type; once zoomable, a pinch scales it between 1 and the maximum scale about the fingers, a double tap steps
 * 1, mid, max and back to 1 (animated over the transition duration), a drag moves the zoomed image. The rect
 * listener hears the image's displayed rectangle after each change, the view listener a single tap's place.
 */
public class ZoomController implements View.OnTouchListener {

    public interface RectChangeListener {
        void onRectChanged(RectF rect);
    }

    public interface ViewChangeListener {
        void onViewChanged(View view, float x, float y);
    }

    private ImageView imageView;
    private final Matrix baseMatrix = new Matrix();
    /**
     * Holds only uniform scales and translations, in view coordinates; identity means the fitted
     * image.
     */
    private final Matrix zoomMatrix = new Matrix();
    private final ScaleGestureDetector scaleDetector;
    private final GestureDetector gestureDetector;
    private RectChangeListener rectChangeListener;
    private ViewChangeListener viewChangeListener;
    private ImageView.ScaleType scaleType = ImageView.ScaleType.FIT_CENTER;
    private float midScale = 1.75f;
    private float maxScale = 3.0f;
    private boolean zoomable = false;
    private int zoomDuration = 200;
    private int imageWidth = 0;
    private int imageHeight = 0;

    public ZoomController(ImageView imageView) {
        this.imageView = imageView;
        // MATRIX is needed for setImageMatrix to take effect; the fitted layout is computed in fit
        // instead of by the view's own scale type.
        imageView.setScaleType(ImageView.ScaleType.MATRIX);
        imageView.setOnTouchListener(this);
        scaleDetector = new ScaleGestureDetector(imageView.getContext(), new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // The factor is relative to the previous scale event, so it is multiplied onto the
                // current scale; zoomTo clamps the product.
                zoomTo(getScale() * detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
                return true;
            }
        });
        gestureDetector = new GestureDetector(imageView.getContext(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDoubleTap(MotionEvent e) {
                float scale = getScale();
                // With mid 1.75 and max 3, a double tap goes from 1 to 1.75, from 1.75 to 3, and
                // from 3 back to 1.
                float next = scale < midScale ? midScale : scale < maxScale ? maxScale : 1.0f;
                animateZoom(scale, next, e.getX(), e.getY());
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                if (viewChangeListener != null) {
                    viewChangeListener.onViewChanged(ZoomController.this.imageView, e.getX(), e.getY());
                }
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
                // dx and dy are the distance scrolled, previous minus current position, so they
                // are negated to make the image follow the finger. An unzoomed image does not
                // move.
                if (getScale() > 1.0f) {
                    zoomMatrix.postTranslate(-dx, -dy);
                    apply();
                }
                return true;
            }
        });
    }

    public void setRectChangeListener(RectChangeListener listener) {
        rectChangeListener = listener;
    }

    public void setViewChangeListener(ViewChangeListener listener) {
        viewChangeListener = listener;
    }

    public void setScaleType(ImageView.ScaleType scaleType) {
        this.scaleType = scaleType;
        fit();
    }

    public float getMaxScale() {
        return maxScale;
    }

    public void setMidScale(float midScale) {
        this.midScale = midScale;
    }

    public void setMaxScale(float maxScale) {
        this.maxScale = maxScale;
    }

    public void setZoomable(boolean zoomable) {
        this.zoomable = zoomable;
        // Turning zoom off drops any zoom and translation at once; turning it on leaves the matrix
        // as it is.
        if (!zoomable) {
            zoomMatrix.reset();
            apply();
        }
    }

    public void setZoomTransitionDuration(int duration) {
        zoomDuration = duration;
    }

    /** The image's size in pixels: it is fitted to the view again. */
    public void setImageSize(int width, int height) {
        imageWidth = width;
        imageHeight = height;
        fit();
    }

    /** The zoom's scale (1: the fitted image). */
    public float getScale() {
        float[] values = new float[9];
        zoomMatrix.getValues(values);
        // Reads only the x scale, which equals the y scale because zoomTo always scales both axes
        // alike.
        return values[Matrix.MSCALE_X];
    }

    public void cleanup() {
        if (imageView != null) {
            imageView.setOnTouchListener(null);
        }
        // After cleanup, fit and apply return early and the view no longer sends touches here.
        imageView = null;
        rectChangeListener = null;
        viewChangeListener = null;
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        if (!zoomable) {
            return false;
        }
        scaleDetector.onTouchEvent(event);
        gestureDetector.onTouchEvent(event);
        return true;
    }

    private void zoomTo(float scale, float x, float y) {
        float target = Math.max(1.0f, Math.min(maxScale, scale));
        // postScale applies the ratio of target to current scale about the focus, so the result
        // lands on the target. Example: current 1.5 and requested 3.75 give target 3 and ratio 2.
        zoomMatrix.postScale(target / getScale(), target / getScale(), x, y);
        if (target == 1.0f) {
            // At 1 the matrix is reset, so any leftover translation is dropped and the image sits
            // exactly at its fitted place.
            zoomMatrix.reset();
        }
        apply();
    }

    private void animateZoom(float from, float to, final float x, final float y) {
        ValueAnimator animator = ValueAnimator.ofFloat(from, to).setDuration(zoomDuration);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // Each frame zooms to an absolute animated scale about the same tap point, so the
                // steps do not compound.
                zoomTo((Float) animation.getAnimatedValue(), x, y);
            }
        });
        animator.start();
    }

    private void fit() {
        if (imageView == null || imageWidth == 0 || imageHeight == 0) {
            return;
        }
        RectF image = new RectF(0, 0, imageWidth, imageHeight);
        RectF view = new RectF(0, 0, imageView.getWidth(), imageView.getHeight());
        baseMatrix.reset();
        // Other scale types keep the identity base, so the image is drawn at its pixel size from
        // the view's top-left corner.
        if (scaleType == ImageView.ScaleType.FIT_CENTER) {
            baseMatrix.setRectToRect(image, view, Matrix.ScaleToFit.CENTER);
        }
        apply();
    }

    private void apply() {
        if (imageView == null) {
            return;
        }
        Matrix matrix = new Matrix(baseMatrix);
        matrix.postConcat(zoomMatrix);
        imageView.setImageMatrix(matrix);
        // Nothing is reported until an image size is known. The rect is the image's bounds after
        // both matrices, in view coordinates.
        if (rectChangeListener != null && imageWidth > 0) {
            RectF rect = new RectF(0, 0, imageWidth, imageHeight);
            matrix.mapRect(rect);
            rectChangeListener.onRectChanged(rect);
        }
    }
}

/*
 * An image view that lets the user drag and pinch-zoom its drawable inside a viewport rectangle
 * set by setViewport. All changes go through one matrix. When a drag or pinch begins, the matrix
 * is copied to startMatrix, and each step starts again from that copy. For a drag, each step
 * applies the finger's total offset from the start point. After every change, constrainTranslation
 * moves the image back so it covers the viewport, and the matrix is set on the view. Zoom is kept
 * between minScale and MAX_SCALE_X.
 */
package com.alvilia.psxandroid;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.ImageView;

import com.alvilia.psxandroid.util.Logger;

import java.util.Locale;

@SuppressLint("ClickableViewAccessibility")
public class ScaleImageView extends ImageView implements View.OnTouchListener {

    private static final String LOG_TAG = ScaleImageView.class.getSimpleName();

    private static final int NUM_OF_MATRIX_PARAM = 9;
    /**
     * Upper limit for the matrix X scale during a pinch. Every scale here is uniform, so it caps
     * the Y scale too.
     */
    private static final float MAX_SCALE_X = 440.0f;

    // Touch states kept as plain ints
    private static final class TouchMode {
        static final int NONE = 0;
        static final int DRAG = 1;
        static final int ZOOM = 2;
    }

    private static class ScaleMatrix extends Matrix {

        /**
         * A reused buffer for getValues, so reading one entry does not allocate a new array.
         */
        private final float[] values = new float[NUM_OF_MATRIX_PARAM];

        protected float getMatrixValue(int index) {
            getValues(values);
            return values[index];
        }
    }

    private ScaleMatrix matrix;
    private int viewportX = 0;
    private int viewportY = 0;
    private int viewportWidth = 0;
    private int viewportHeight = 0;
    /**
     * Stays 0 until setViewport runs, so before then a pinch has no lower limit.
     */
    private float minScale = 0;
    private final ScaleMatrix startMatrix = new ScaleMatrix();
    private final PointF startPoint = new PointF();
    /**
     * Holds one of the TouchMode values. A drag starts only from NONE, and ZOOM lasts from
     * onScaleBegin to onScaleEnd.
     */
    private int touchMode = 0;
    private ScaleGestureDetector scaleDetector;

    private final ScaleGestureDetector.SimpleOnScaleGestureListener scaleListener =
            new ScaleGestureDetector.SimpleOnScaleGestureListener() {

                @Override
                public boolean onScale(ScaleGestureDetector detector) {
                    float scaleFactor = detector.getScaleFactor();
                    matrix.set(startMatrix);
                    float scale = getMatrixScaleX() * scaleFactor;
                    float x = detector.getFocusX();
                    float y = detector.getFocusY();
                    Logger.info(LOG_TAG,
                            String.format(Locale.ENGLISH, "scale=%f", scale));
                    Logger.info(LOG_TAG,
                            String.format(Locale.ENGLISH, "scale=%f,scaleFactor=%f,x=%f,y=%f", scale,
                                    scaleFactor, x, y));


                    // When the candidate scale goes past a limit, the factor is chosen so the
                    // result lands exactly on the limit. For example, with a start scale of 400
                    // and a scaleFactor of 1.2, the candidate is 480, which exceeds 440, so the
                    // matrix is scaled by 440/400 = 1.1 around the focus point.
                    if (scale > MAX_SCALE_X) {
                        matrix.postScale(MAX_SCALE_X / getMatrixScaleX(),
                                MAX_SCALE_X / getMatrixScaleX(), x, y);
                    } else if (scale < minScale) {
                        matrix.postScale(minScale / getMatrixScaleX(), minScale / getMatrixScaleX(), x, y);
                    } else {
                        matrix.postScale(scaleFactor, scaleFactor, x, y);
                    }

                    constrainTranslation();
                    return super.onScale(detector);
                }

                @Override
                public boolean onScaleBegin(ScaleGestureDetector detector) {
                    // While in ZOOM, the drag branches in onTouchEvent do nothing.
                    touchMode = TouchMode.ZOOM;
                    startMatrix.set(matrix);
                    return super.onScaleBegin(detector);
                }

                @Override
                public void onScaleEnd(ScaleGestureDetector detector) {
                    touchMode = TouchMode.NONE;
                    super.onScaleEnd(detector);
                }
            };

    public ScaleImageView(Context context) {
        super(context);
        initMatrix();
        if (isInEditMode()) {
            return;
        }
        scaleDetector = new ScaleGestureDetector(context, scaleListener);
    }

    public ScaleImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (!isInEditMode()) {
            scaleDetector = new ScaleGestureDetector(context, scaleListener);
        }
        initMatrix();
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        super.setImageBitmap(bm);
        // A new image resets the matrix to identity, which drops any zoom and pan. The old
        // viewport and minScale are kept until setViewport is called again.
        initMatrix();
    }

    @Override
    public void setImageResource(int resId) {
        super.setImageResource(resId);
        initMatrix();
    }

    public void setViewport(int x, int y, int width, int height) {
        viewportX = x;
        viewportY = y;
        viewportWidth = width;
        viewportHeight = height;
        // Requires a drawable to be set; a null getDrawable fails here.
        Rect rect = getDrawable().getBounds();
        // minScale is the larger of the two ratios, so at that scale the image covers the whole
        // viewport. For example, a 200x100 drawable in a 400x300 viewport gives max(2, 3) = 3.
        minScale = Math.max(
                (float) viewportWidth / rect.width(),
                (float) viewportHeight / rect.height());
        Logger.info(LOG_TAG,
                String.format(Locale.ENGLISH, "mMinScale=%f,x=%d,y=%d", minScale, x, y));
        float scale = 1.0f;
        // The image is only ever enlarged here. A drawable already larger than the viewport stays
        // at scale 1, and minScale, now below 1, limits how far it can be zoomed out.
        if (minScale > 1.0f) {
            matrix.postScale(minScale, minScale, 0, 0);
            scale = minScale;
        }
        // Centres the scaled image on the viewport. At scale 3 the image is 600x300, so moveX =
        // (600 - 400) / 2 = 100 and moveY = (300 - 300) / 2 = 0, which places the image at
        // (viewportX - 100, viewportY).
        float moveX = (rect.width() * scale - viewportWidth) / 2f;
        float moveY = (rect.height() * scale - viewportHeight) / 2f;
        matrix.postTranslate(viewportX - moveX, viewportY - moveY);

        constrainTranslation();
        setImageMatrix(matrix);
    }

    public float getMatrixScaleX() {
        return matrix.getMatrixValue(Matrix.MSCALE_X);
    }

    public float getMatrixTransX() {
        return matrix.getMatrixValue(Matrix.MTRANS_X);
    }

    public float getMatrixTransY() {
        return matrix.getMatrixValue(Matrix.MTRANS_Y);
    }

    // Set ScaleType.MATRIX and create matrix
    private void initMatrix() {
        setScaleType(ScaleType.MATRIX);
        matrix = new ScaleMatrix();
        if (getDrawable() != null) {
            // The listener is attached only if a drawable is already set when this runs.
            setOnTouchListener(this);
        }
    }

    /**
     * Hands the event to the base View handling. When that returns true, the onTouchEvent below is
     * not called for the event.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        return super.onTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int pointerCount = event.getPointerCount();
        // The action is not masked, so a second finger's ACTION_POINTER_DOWN, which carries a
        // pointer index, falls through to default.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // A drag starts only from NONE with a single finger. It records where the finger
                // went down and the matrix at that moment.
                if (touchMode == TouchMode.NONE && pointerCount == 1) {
                    startPoint.set(event.getX(), event.getY());
                    startMatrix.set(matrix);
                    touchMode = TouchMode.DRAG;
                }
                break;

            case MotionEvent.ACTION_UP:
                if (touchMode == TouchMode.DRAG) {
                    touchMode = TouchMode.NONE;
                }
                break;

            case MotionEvent.ACTION_MOVE:
                // The offset is measured from the start point and applied to the start matrix, so
                // each move sets the whole drag distance instead of adding a step.
                if (touchMode == TouchMode.DRAG) {
                    matrix.set(startMatrix);
                    float x = event.getX() - startPoint.x;
                    float y = event.getY() - startPoint.y;
                    matrix.postTranslate(x, y);
                    constrainTranslation();
                }
                break;

            default:
                break;
        }


        // Exceptions from ScaleGestureDetector are logged and the event is consumed
        // without updating the image matrix.
        if (pointerCount >= 2) {
            try {
                // The scale detector receives only events that have two or more pointers.
                scaleDetector.onTouchEvent(event);
            } catch (Exception e) {
                Logger.error(LOG_TAG, e.getClass() + ":" + e.getMessage());
                return true;
            }
        }

        // Every event is consumed, so the view keeps receiving the rest of the gesture.
        setImageMatrix(matrix);
        return true;
    }


    /**
     * On each axis, if the image's leading edge lies inside the viewport, the image is moved back
     * to viewportX (or viewportY). Otherwise, if its trailing edge ends short of the viewport's
     * far side, it is moved out to meet that side. For example, with viewport x 0 and width 400, a
     * 600-wide image at transX -250 ends at 350, which is short of 400, so it shifts by 50 to
     * transX -200.
     */
    private void constrainTranslation() {
        Rect rect = getDrawable().getBounds();
        int dw = (int) (rect.width() * getMatrixScaleX());
        // The height also uses the X scale; this holds because every postScale in this class
        // scales both axes equally.
        int dh = (int) (rect.height() * getMatrixScaleX());

        Logger.info(LOG_TAG,
                String.format(Locale.ENGLISH, "ScaleX=%f,X=%f,Y=%f,w=%d,h=%d", getMatrixScaleX(),
                        getMatrixTransX(), getMatrixTransY(), dw, dh));

        if (getMatrixTransX() > viewportX) {
            matrix.postTranslate(viewportX - getMatrixTransX(), 0);
        } else if (getMatrixTransX() + dw < viewportWidth + viewportX) {
            matrix.postTranslate(viewportX + viewportWidth - getMatrixTransX() - dw, 0);
        }

        if (getMatrixTransY() > viewportY) {
            matrix.postTranslate(0, viewportY - getMatrixTransY());
        } else if (getMatrixTransY() + dh < viewportHeight + viewportY) {
            matrix.postTranslate(0, viewportHeight + viewportY - getMatrixTransY() - dh);
        }
    }
}

/*
 * Adds pinch-zoom and one-finger panning on top of EditorImageView. The scale detector multiplies
 * the zoom factor, keeps it between 1x and 10x and zooms around the pinch focus point. Touch moves
 * pan by changing the view's scroll offset, and clampScroll bounds that offset using the image
 * matrix. Whenever the scale is back at 1x, centerImage realigns the image. lastX and lastY hold
 * the previous finger position across touch events, so each move only scrolls by the distance
 * since the last event.
 */
package msc.loctracker.fieldservice.android;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import msc.loctracker.fieldservice.android.imageEditor.EditorImageView;

public class ImagePreviewImageView extends EditorImageView {

    private float lastX,lastY;
    /**
     * Accumulated pinch factor. For example, 9 times a detector factor of 1.5 gives 13.5, which is
     * clamped to 10.
     */
    private float zoom = 1.0f;
    private ScaleGestureDetector scaleDetector;

    public ImagePreviewImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initScaleDetector(context);
    }

    public void initScaleDetector(Context context) {
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                zoom *= detector.getScaleFactor();
                zoom = Math.max(1f, Math.min(zoom, 10.0f));
                // Zoom about focus point
                zoomTo(zoom, detector.getFocusX(), detector.getFocusY());
                // At 1x, the pan offset is cleared and the image is re-centered so no earlier
                // scroll lingers. At higher zoom, the current offset is re-clamped to the new
                // image size.
                if (zoom == 1.0f) {
                    scrollTo(0, 0);
                    centerImage();
                } else {
                    clampScroll(getScrollX(), getScrollY());
                }
                return true;
            }
        });
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        scaleDetector.onTouchEvent(event);
        if (event.getActionMasked() == MotionEvent.ACTION_POINTER_UP) {
            // When a finger lifts, panning continues from a finger that is still down.
            int remaining = event.getActionIndex() == 0 ? 1 : 0;
            lastX = event.getX(remaining);
            lastY = event.getY(remaining);
        }
        // Panning runs only with a single pointer, so a two-finger pinch does not also scroll the
        // image.
        if (event.getPointerCount() <= 1) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                case MotionEvent.ACTION_UP:
                    lastX = event.getX();
                    lastY = event.getY();
                    break;
                case MotionEvent.ACTION_MOVE:
                    float dx = 0;
                    float dy = 0;
                    // Only scroll if zoom > 1
                    if (getScale() > 1) {
                        // The delta is previous minus current, truncated to whole pixels. Dragging
                        // right by 30 px gives dx = -30 and lowers the scroll X, so the content
                        // follows the finger.
                        dx = (int) (lastX - event.getX());
                        dy = (int) (lastY - event.getY());
                        clampScroll(getScrollX() + (int) dx, getScrollY() + (int) dy);
                    }
                    lastX = event.getX();
                    lastY = event.getY();
                    if (getScale() == 1) {
                        centerImage();
                    }
                    break;
            }
        }

        return true;
    }

    @Override
    protected void centerImage() {
        // Maps the bitmap's rectangle through the current image matrix to get its on-screen
        // bounds, then shifts it on each axis separately.
        Bitmap bd = displayedImage.getBitmap();
        if (bd == null) {
            return;
        }
        Matrix mImageMatrix = getImageViewMatrix();
        RectF bounds = new RectF(0, 0, bd.getWidth(), bd.getHeight());
        mImageMatrix.mapRect(bounds);
        float height = bounds.height();
        float width = bounds.width();
        float deltaY = verticalOffset(bounds, height, 0);
        float deltaX = horizontalOffset(bounds, width, 0);
        translateTo(deltaX, deltaY);
        setImageMatrix(getImageViewMatrix());
    }

    /**
     * If the image is shorter than the view, it is centered. For example, with a view of 1000, an
     * image of 600 and a top of 50, the shift is 400/2 - 50 = 150. Otherwise the shift closes a
     * gap at the top or bottom, or else the passed-in value (0 here) is returned unchanged.
     */
    private float verticalOffset(RectF bounds, float height, float deltaY) {
        float viewHeight = getHeight();
        if (height < viewHeight) {
            deltaY = (viewHeight - height) / 2 - bounds.top;
        } else if (bounds.top > 0) {
            deltaY = -bounds.top;
        } else if (bounds.bottom < viewHeight) {
            deltaY = getHeight() - bounds.bottom;
        }
        return deltaY;
    }

    private float horizontalOffset(RectF bounds, float width, float deltaX) {
        float viewWidth = getWidth();
        if (width < viewWidth) {
            deltaX = (viewWidth - width) / 2 - bounds.left;
        } else if (bounds.left > 0) {
            deltaX = -bounds.left;
        } else if (bounds.right < viewWidth) {
            deltaX = viewWidth - bounds.right;
        }
        return deltaX;
    }

    /**
     * Allows the scroll to range from a third of the view before the image's origin to a third of
     * the view past its far edge. With a width of 900, a translation of 0 and a scaled width of
     * 1800, x is limited to -300..1200. The thirds use integer division, and the upper limit is
     * truncated to an int.
     */
    private void clampScroll(int x, int y) {
        float[] arr = new float[9];
        int vWidth = getWidth();
        int vHeight = getHeight();

        Matrix m = getImageMatrix();
        m.getValues(arr);
        float posxOrigin = arr[Matrix.MTRANS_X];
        float posyOrigin = arr[Matrix.MTRANS_Y];
        float sx = arr[Matrix.MSCALE_X];
        float sy = arr[Matrix.MSCALE_Y];

        float imgWidth = sx * getDrawable().getIntrinsicWidth();
        float imgHeight = sy * getDrawable().getIntrinsicHeight();

        int tx = x;
        int ty = y;

        float bx = posxOrigin - vWidth / 3;
        if (x < bx) {
            tx = (int) (bx);
        }
        int widthLim = (int) (imgWidth + posxOrigin - vWidth + vWidth / 3);
        if (tx > widthLim) {
            tx = widthLim;
        }
        float by = posyOrigin - vHeight / 3;
        if (y < by) {
            ty = (int) (by);
        }
        int heightLim = (int) (imgHeight + posyOrigin - vHeight + vHeight / 3);
        if (ty > heightLim) {
            ty = heightLim;
        }
        scrollTo(tx, ty);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
    }

    @Override
    protected void zoomTo(float scale, float centerX, float centerY) {
        super.zoomTo(scale, centerX, centerY);
    }

    @Override
    protected void translateTo(float deltaX, float deltaY) {
        super.translateTo(deltaX, deltaY);
    }

}

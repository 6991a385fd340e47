/*
 * Shows the image and routes touches in one of two modes chosen by setZoomingEnabled. In zoom mode
 * a ScaleGestureDetector rescales the supplementary matrix about the pinch focus, and a single
 * finger pans only while zoomed, with centerImage pulling the image back after each step. In crop
 * mode a touch-down picks the first overlay that reports a hit, and later moves pass view-pixel
 * deltas to that overlay until the finger lifts. Both modes share lastX and lastY, and after every
 * layout each overlay gets a fresh matrix that leaves out the rotation.
 */
package msc.loctracker.fieldservice.android.imageEditor;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import java.util.ArrayList;
import java.util.List;

/**
 * The editor's image view. With zooming disabled (the crop step) a touch drags or resizes the crop
 * overlays; with zooming enabled it pinch-zooms between 1x and 10x and pans while zoomed.
 */
public class CropImageView extends EditorImageView {

    /**
     * Overlays are drawn in list order, and on touch-down the first one in this order that reports
     * a hit takes the drag.
     */
    List<CropOverlay> overlays = new ArrayList<CropOverlay>();
    /**
     * When set and finishing, every touch is refused by returning false.
     */
    CropImageActivity host;

    /**
     * Non-null only from a touch-down that hits an overlay until the next up, cancel or reset;
     * motionEdge then holds the getHit bit mask for it.
     */
    private CropOverlay motionOverlay;
    private int motionEdge;
    /**
     * Last touch position in view pixels, so each move applies the change since the previous
     * event, not since touch-down.
     */
    private float lastX;
    private float lastY;
    private boolean zoomingEnabled = true;
    private ScaleGestureDetector scaleDetector;

    public CropImageView(Context context) {
        super(context);
        initScaleDetector(context);
    }

    public CropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initScaleDetector(context);
    }

    private void initScaleDetector(Context context) {
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                float scale = getScale() * detector.getScaleFactor();
                // Clamped so the image never shrinks below its fitted size: at scale 8 a factor of
                // 1.5 gives 12, which is held at 10.
                scale = Math.max(1f, Math.min(scale, 10.0f));
                // zoomTo divides by the current scale, so it takes this absolute target.
                zoomTo(scale, detector.getFocusX(), detector.getFocusY());
                return true;
            }
        });
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Each overlay's matrix must already exist through setGeometry before a layout with a
        // bitmap, since updateMatrix copies into it.
        if (displayedImage.getBitmap() != null) {
            for (CropOverlay overlay : overlays) {
                overlay.updateMatrix(getUnrotatedMatrix());
            }
        }
    }

    public void setImage(RotatedImage image, boolean resetSupp) {
        setRotatedImage(image, resetSupp);
    }

    public void setZoomingEnabled(boolean enabled) {
        zoomingEnabled = enabled;
    }

    /**
     * Drops any zoom and pan, so the whole image fits the view.
     */
    public void fitImage() {
        // Clearing the supplementary matrix leaves only the base fit; centerImage then moves the
        // image by nothing, since a fitted image is already centred.
        suppMatrix.reset();
        setImageMatrix(getImageViewMatrix());
        centerImage();
    }

    /**
     * Ends any drag in progress and removes the overlays, leaving the plain image.
     */
    public void reset() {
        motionOverlay = null;
        overlays.clear();
        invalidate();
    }

    /**
     * Removes the shown image.
     */
    public void clear() {
        setRotatedImage(new RotatedImage(null, 0), true);
    }

    /**
     * Image to view matrix without the image's rotation, which the overlays use.
     */
    public Matrix getUnrotatedMatrix() {
        // A new object each call, unlike the reused one from getImageViewMatrix; zoom and pan are
        // added after the unrotated base fit.
        Matrix unrotated = new Matrix();
        computeBaseMatrix(displayedImage, unrotated, false);
        unrotated.postConcat(suppMatrix);
        return unrotated;
    }

    public void addOverlay(CropOverlay overlay) {
        overlays.add(overlay);
        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (host != null && host.isFinishing()) {
            return false;
        }

        if (zoomingEnabled) {
            // The detector sees single-finger events too, so it can follow a second finger when it
            // lands.
            scaleDetector.onTouchEvent(event);
            // With two or more fingers down there is no panning; when one lifts, the last point
            // moves to the other finger, e.g. index 1 when index 0 lifts, so the next move does
            // not jump.
            if (event.getPointerCount() > 1) {
                if (event.getActionMasked() == MotionEvent.ACTION_POINTER_UP) {
                    int remaining = event.getActionIndex() == 0 ? 1 : 0;
                    lastX = event.getX(remaining);
                    lastY = event.getY(remaining);
                }
                return true;
            }
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    lastX = event.getX();
                    lastY = event.getY();
                    break;
                case MotionEvent.ACTION_MOVE:
                    // At scale 1 the image already fits, so no pan; the last point still updates,
                    // so a later pan starts from the current finger.
                    if (getScale() > 1) {
                        translateTo(event.getX() - lastX, event.getY() - lastY);
                        centerImage();
                    }
                    lastX = event.getX();
                    lastY = event.getY();
                    break;
            }
            return true;
        }

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // lastX and lastY are set only on a hit, so a miss leaves the overlays untouched.
                for (CropOverlay overlay : overlays) {
                    int edge = overlay.getHit(event.getX(), event.getY());
                    if (edge != CropOverlay.GROW_NONE) {
                        motionEdge = edge;
                        motionOverlay = overlay;
                        lastX = event.getX();
                        lastY = event.getY();
                        break;
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                motionOverlay = null;
                break;
            case MotionEvent.ACTION_MOVE:
                // Moves with extra fingers are ignored.
                if (motionOverlay != null && event.getPointerCount() == 1) {
                    motionOverlay.handleMotion(motionEdge, event.getX() - lastX, event.getY() - lastY);
                    lastX = event.getX();
                    lastY = event.getY();
                }
                break;
        }
        // Returning true even when nothing was hit keeps the rest of the gesture coming to this
        // view.
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Drawn after the image so each overlay's dimming covers it.
        for (CropOverlay overlay : overlays) {
            overlay.draw(canvas);
        }
    }
}

package msc.loctracker.fieldservice.android.imageEditor;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;

/**
 * The crop rectangle drawn over a {@link CropImageView}. It is kept in image coordinates and
 * mapped to the view through the matrix given in setGeometry. The area outside it is dimmed, and
 * while selected its edges carry handles that can be dragged.
 */
class CropOverlay {

    static final int GROW_NONE = 0;
    static final int GROW_LEFT_EDGE = 1 << 1;
    static final int GROW_RIGHT_EDGE = 1 << 2;
    static final int GROW_TOP_EDGE = 1 << 3;
    static final int GROW_BOTTOM_EDGE = 1 << 4;
    static final int MOVE = 1 << 5;

    // Crop rectangle in image space
    RectF cropRect;
    // Crop rectangle in screen space
    Rect drawRect;
    Matrix matrix;
    private RectF imageRect;

    private final CropImageView view;
    private final Paint outsidePaint = new Paint();
    private final Paint outlinePaint = new Paint();
    private final Paint handlePaint = new Paint();

    private boolean maintainAspectRatio;
    private float initialAspectRatio;
    private final float handleRadius;
    private final float hitDistance;
    private boolean selected;

    public CropOverlay(CropImageView view) {
        this.view = view;
        handleRadius = toViewSpace(12f);
        hitDistance = toViewSpace(24f);

        outsidePaint.setARGB(125, 50, 50, 50);
        outlinePaint.setStyle(Paint.Style.STROKE);
        outlinePaint.setAntiAlias(true);
        outlinePaint.setStrokeWidth(toViewSpace(2f));
        handlePaint.setColor(Color.WHITE);
        handlePaint.setStyle(Paint.Style.FILL);
        handlePaint.setAntiAlias(true);
    }

    /**
     * @param m                   image to view matrix
     * @param imageRect           bounds of the image, in image space
     * @param cropRect            proposed crop rectangle, in image space
     * @param maintainAspectRatio keep the proposed rectangle's aspect when resized
     */
    public void setGeometry(Matrix m, Rect imageRect, RectF cropRect, boolean maintainAspectRatio) {
        matrix = new Matrix(m);

        this.cropRect = cropRect;
        this.imageRect = new RectF(imageRect);
        this.maintainAspectRatio = maintainAspectRatio;

        initialAspectRatio = this.cropRect.width() / this.cropRect.height();
        drawRect = computeLayout();
    }

    /**
     * Converts a length in dp to view pixels.
     */
    public float toViewSpace(float dp) {
        return dp * view.getResources().getDisplayMetrics().density;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
        view.invalidate();
    }

    void updateMatrix(Matrix m) {
        matrix.set(m);
        drawRect = computeLayout();
    }

    void draw(Canvas canvas) {
        if (drawRect == null) {
            return;
        }
        // Dim the four bands around the rectangle.
        int w = view.getWidth();
        int h = view.getHeight();
        canvas.drawRect(0, 0, w, drawRect.top, outsidePaint);
        canvas.drawRect(0, drawRect.bottom, w, h, outsidePaint);
        canvas.drawRect(0, drawRect.top, drawRect.left, drawRect.bottom, outsidePaint);
        canvas.drawRect(drawRect.right, drawRect.top, w, drawRect.bottom, outsidePaint);

        outlinePaint.setColor(selected ? Color.WHITE : Color.LTGRAY);
        canvas.drawRect(drawRect, outlinePaint);

        if (selected) {
            float xMiddle = drawRect.left + drawRect.width() / 2f;
            float yMiddle = drawRect.top + drawRect.height() / 2f;
            canvas.drawCircle(drawRect.left, yMiddle, handleRadius, handlePaint);
            canvas.drawCircle(xMiddle, drawRect.top, handleRadius, handlePaint);
            canvas.drawCircle(drawRect.right, yMiddle, handleRadius, handlePaint);
            canvas.drawCircle(xMiddle, drawRect.bottom, handleRadius, handlePaint);
        }
    }

    /**
     * Which edges, or the inside, a touch at the view point (x, y) grabs.
     */
    int getHit(float x, float y) {
        Rect r = computeLayout();
        int retval = GROW_NONE;

        boolean verticalCheck = (y >= r.top - hitDistance) && (y < r.bottom + hitDistance);
        boolean horizCheck = (x >= r.left - hitDistance) && (x < r.right + hitDistance);

        if ((Math.abs(r.left - x) < hitDistance) && verticalCheck) {
            retval |= GROW_LEFT_EDGE;
        }
        if ((Math.abs(r.right - x) < hitDistance) && verticalCheck) {
            retval |= GROW_RIGHT_EDGE;
        }
        if ((Math.abs(r.top - y) < hitDistance) && horizCheck) {
            retval |= GROW_TOP_EDGE;
        }
        if ((Math.abs(r.bottom - y) < hitDistance) && horizCheck) {
            retval |= GROW_BOTTOM_EDGE;
        }

        if (retval == GROW_NONE && r.contains((int) x, (int) y)) {
            retval = MOVE;
        }
        return retval;
    }

    /**
     * Applies a drag of (dx, dy) view pixels to what getHit returned.
     */
    void handleMotion(int edge, float dx, float dy) {
        Rect r = computeLayout();
        if (edge == MOVE) {
            moveBy(dx * (cropRect.width() / r.width()),
                    dy * (cropRect.height() / r.height()));
        } else {
            if (((GROW_LEFT_EDGE | GROW_RIGHT_EDGE) & edge) == 0) {
                dx = 0;
            }
            if (((GROW_TOP_EDGE | GROW_BOTTOM_EDGE) & edge) == 0) {
                dy = 0;
            }
            float xDelta = dx * (cropRect.width() / r.width());
            float yDelta = dy * (cropRect.height() / r.height());
            growBy((((edge & GROW_LEFT_EDGE) != 0) ? -1 : 1) * xDelta,
                    (((edge & GROW_TOP_EDGE) != 0) ? -1 : 1) * yDelta);
        }
    }

    void moveBy(float dx, float dy) {
        cropRect.offset(dx, dy);

        // Keep the rectangle inside the image
        cropRect.offset(
                Math.max(0, imageRect.left - cropRect.left),
                Math.max(0, imageRect.top - cropRect.top));
        cropRect.offset(
                Math.min(0, imageRect.right - cropRect.right),
                Math.min(0, imageRect.bottom - cropRect.bottom));

        drawRect = computeLayout();
        view.invalidate();
    }

    /**
     * Grows or shrinks the rectangle by dx on the left and right and dy on the top and bottom.
     */
    void growBy(float dx, float dy) {
        if (maintainAspectRatio) {
            if (dx != 0) {
                dy = dx / initialAspectRatio;
            } else if (dy != 0) {
                dx = dy * initialAspectRatio;
            }
        }

        // Grow at most to the image size
        RectF r = new RectF(cropRect);
        if (dx > 0F && r.width() + 2 * dx > imageRect.width()) {
            dx = (imageRect.width() - r.width()) / 2F;
            if (maintainAspectRatio) {
                dy = dx / initialAspectRatio;
            }
        }
        if (dy > 0F && r.height() + 2 * dy > imageRect.height()) {
            dy = (imageRect.height() - r.height()) / 2F;
            if (maintainAspectRatio) {
                dx = dy * initialAspectRatio;
            }
        }

        r.inset(-dx, -dy);

        // Shrink at most to 25 image pixels
        final float widthCap = 25F;
        if (r.width() < widthCap) {
            r.inset(-(widthCap - r.width()) / 2F, 0F);
        }
        float heightCap = maintainAspectRatio ? (widthCap / initialAspectRatio) : widthCap;
        if (r.height() < heightCap) {
            r.inset(0F, -(heightCap - r.height()) / 2F);
        }

        // Keep the rectangle inside the image
        if (r.left < imageRect.left) {
            r.offset(imageRect.left - r.left, 0F);
        } else if (r.right > imageRect.right) {
            r.offset(-(r.right - imageRect.right), 0F);
        }
        if (r.top < imageRect.top) {
            r.offset(0F, imageRect.top - r.top);
        } else if (r.bottom > imageRect.bottom) {
            r.offset(0F, -(r.bottom - imageRect.bottom));
        }

        cropRect.set(r);
        drawRect = computeLayout();
        view.invalidate();
    }

    /**
     * The crop rectangle in image pixels, multiplied by scale (1 for the image as shown).
     */
    public Rect cropRectFor(int scale) {
        return new Rect((int) (cropRect.left * scale), (int) (cropRect.top * scale),
                (int) (cropRect.right * scale), (int) (cropRect.bottom * scale));
    }

    // Maps the cropping rectangle from image space to screen space
    private Rect computeLayout() {
        RectF r = new RectF(cropRect.left, cropRect.top,
                cropRect.right, cropRect.bottom);
        matrix.mapRect(r);
        return new Rect(Math.round(r.left), Math.round(r.top),
                Math.round(r.right), Math.round(r.bottom));
    }
}

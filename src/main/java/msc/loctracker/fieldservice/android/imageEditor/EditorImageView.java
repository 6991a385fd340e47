package msc.loctracker.fieldservice.android.imageEditor;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * ImageView that shows a {@link RotatedImage} through two matrices: the base matrix fits the
 * rotated image into the view, and the supplementary matrix holds the user's zoom and pan on top
 * of it.
 */
public abstract class EditorImageView extends ImageView {

    protected Matrix baseMatrix = new Matrix();
    protected Matrix suppMatrix = new Matrix();
    private final Matrix displayMatrix = new Matrix();
    private final float[] matrixValues = new float[9];

    protected final RotatedImage displayedImage = new RotatedImage(null, 0);

    private Runnable onLayoutRunnable;

    public EditorImageView(Context context) {
        super(context);
        init();
    }

    public EditorImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        setScaleType(ImageView.ScaleType.MATRIX);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // An image set before the first layout is applied now that the view has a size.
        Runnable r = onLayoutRunnable;
        if (r != null) {
            onLayoutRunnable = null;
            r.run();
        }
        if (displayedImage.getBitmap() != null) {
            computeBaseMatrix(displayedImage, baseMatrix, true);
            setImageMatrix(getImageViewMatrix());
        }
    }

    /**
     * Shows the image fitted into the view. With resetSupp the zoom and pan are dropped as well.
     * Before the view is laid out, the call is repeated after the first layout.
     */
    public void setRotatedImage(final RotatedImage image, final boolean resetSupp) {
        final int viewWidth = getWidth();
        if (viewWidth <= 0) {
            onLayoutRunnable = new Runnable() {
                public void run() {
                    setRotatedImage(image, resetSupp);
                }
            };
            return;
        }

        if (image.getBitmap() != null) {
            computeBaseMatrix(image, baseMatrix, true);
            setImageBitmap(image.getBitmap(), image.getRotation());
        } else {
            baseMatrix.reset();
            setImageBitmap(null, 0);
        }

        if (resetSupp) {
            suppMatrix.reset();
        }
        setImageMatrix(getImageViewMatrix());
    }

    private void setImageBitmap(Bitmap bitmap, int rotation) {
        super.setImageBitmap(bitmap);
        displayedImage.setBitmap(bitmap);
        displayedImage.setRotation(rotation);
    }

    /**
     * Moves the image so it is centred in each direction where it is smaller than the view, and
     * closes any gap at an edge where it is larger.
     */
    protected void centerImage() {
        final Bitmap bitmap = displayedImage.getBitmap();
        if (bitmap == null) {
            return;
        }
        Matrix m = getImageViewMatrix();

        RectF rect = new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight());
        m.mapRect(rect);

        float height = rect.height();
        float width = rect.width();

        float deltaX = 0, deltaY = 0;

        int viewHeight = getHeight();
        if (height < viewHeight) {
            deltaY = (viewHeight - height) / 2 - rect.top;
        } else if (rect.top > 0) {
            deltaY = -rect.top;
        } else if (rect.bottom < viewHeight) {
            deltaY = getHeight() - rect.bottom;
        }

        int viewWidth = getWidth();
        if (width < viewWidth) {
            deltaX = (viewWidth - width) / 2 - rect.left;
        } else if (rect.left > 0) {
            deltaX = -rect.left;
        } else if (rect.right < viewWidth) {
            deltaX = viewWidth - rect.right;
        }

        translateTo(deltaX, deltaY);
        setImageMatrix(getImageViewMatrix());
    }

    protected float getValue(Matrix matrix, int whichValue) {
        matrix.getValues(matrixValues);
        return matrixValues[whichValue];
    }

    protected float getScale(Matrix matrix) {
        return getValue(matrix, Matrix.MSCALE_X);
    }

    /**
     * The user's zoom on top of the fitted image; 1 means not zoomed.
     */
    public float getScale() {
        return getScale(suppMatrix);
    }

    /**
     * Fits the image into the view, rotated when includeRotation is set. Small images are
     * enlarged at most 3 times.
     */
    protected void computeBaseMatrix(RotatedImage image, Matrix matrix, boolean includeRotation) {
        float viewWidth = getWidth();
        float viewHeight = getHeight();

        float w = image.getRotatedWidth();
        float h = image.getRotatedHeight();
        matrix.reset();

        float widthScale = Math.min(viewWidth / w, 3.0f);
        float heightScale = Math.min(viewHeight / h, 3.0f);
        float scale = Math.min(widthScale, heightScale);

        if (includeRotation) {
            matrix.postConcat(image.getRotationMatrix());
        }
        matrix.postScale(scale, scale);
        matrix.postTranslate((viewWidth - w * scale) / 2F, (viewHeight - h * scale) / 2F);
    }

    /**
     * The combined matrix; the returned object is reused, so callers must not keep it.
     */
    public Matrix getImageViewMatrix() {
        displayMatrix.set(baseMatrix);
        displayMatrix.postConcat(suppMatrix);
        return displayMatrix;
    }

    /**
     * Zooms to the given scale about the given view point, then centres the image.
     */
    protected void zoomTo(float scale, float centerX, float centerY) {
        float oldScale = getScale();
        float deltaScale = scale / oldScale;

        suppMatrix.postScale(deltaScale, deltaScale, centerX, centerY);
        setImageMatrix(getImageViewMatrix());
        centerImage();
    }

    /**
     * Adds the given offset to the pan. The caller applies the new matrix.
     */
    protected void translateTo(float deltaX, float deltaY) {
        suppMatrix.postTranslate(deltaX, deltaY);
    }
}

package msc.loctracker.fieldservice.android.imageEditor;

import android.graphics.Bitmap;
import android.graphics.Matrix;

public class RotatedImage {

    private int rotation;
    private Bitmap bitmap;

    /**
     * Create a RotatedImage object.
     *
     * @param bm An image (should be rotated accordingly to the rotation parameters)
     * @param r  Absolute rotation of the image specified by bm
     */
    public RotatedImage(final Bitmap bm, final int r) {
        bitmap = bm;
        rotation = r % 360;
    }

    /**
     * The value is stored as given, without the modulo applied by the constructor.
     */
    public void setRotation(final int value) {
        rotation = value;
    }

    public int getRotation() {
        return rotation;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public void setBitmap(final Bitmap bm) {
        bitmap = bm;
    }

    /**
     * Get matrix that apply the correct transformation to an image according
     * to its orientation.
     *
     * @return {@link Matrix}
     */
    public Matrix getRotationMatrix() {
        final Matrix matrix = new Matrix();
        if (bitmap != null && rotation != 0) {
            // Center the bitmap on the origin, rotate, then move it to the center of the rotated
            // bounds: for 200x100 at 90 degrees, translate by (-100,-50), rotate, then translate
            // by (50,100). Odd sizes lose half a pixel to integer division.
            matrix.preTranslate(-(bitmap.getWidth() / 2),
                    -(bitmap.getHeight() / 2));
            matrix.postRotate(rotation);
            matrix.postTranslate(getRotatedWidth() / 2,
                    getRotatedHeight() / 2);
        }
        return matrix;
    }

    /**
     * True for 90 and 270, and for -90 as well, since (-90/90)%2 is -1.
     */
    public boolean isSwapped() {
        return (rotation / 90) % 2 != 0;
    }

    public int getRotatedHeight() {
        if (bitmap == null) return 0;
        if (isSwapped()) {
            return bitmap.getWidth();
        } else {
            return bitmap.getHeight();
        }
    }

    public int getRotatedWidth() {
        if (bitmap == null) return 0;
        if (isSwapped()) {
            return bitmap.getHeight();
        } else {
            return bitmap.getWidth();
        }
    }
}

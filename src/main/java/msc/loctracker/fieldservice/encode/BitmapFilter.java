/*
 * Wraps a bitmap so grayscale and black-and-white filters can be chained. Each filter call sends
 * the wrapped bitmap to ImageFilters, wraps the output in a new BitmapFilter that carries the same
 * recycle flag, and logs the elapsed time. Only after that does it recycle the old bitmap, if the
 * flag is set. With recycling on, a wrapper's bitmap is gone once one of its filters has run.
 */
package msc.loctracker.fieldservice.encode;

import android.graphics.Bitmap;
import android.os.SystemClock;
import android.util.Log;

public class BitmapFilter {
    private Bitmap bitmap;

    /**
     * Set to false to keep the source bitmap usable after a filter.
     */
    private boolean recycleOnFinish = true;

    private static final String TAG = "msc.loctracker.fieldservice.g.b";

    public BitmapFilter(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public BitmapFilter(Bitmap bitmap, boolean recycleOnFinish) {
        this.bitmap = bitmap;
        this.recycleOnFinish = recycleOnFinish;
    }

    /**
     * A positive tiled value picks per-tile thresholds with that many tiles along the shorter
     * side; threshold becomes the brightness band of computeThreshold.
     */
    public BitmapFilter toBlackAndWhite(int tiled, float threshold, int enhanceThreshold) {
        long startTm = SystemClock.elapsedRealtime();

        BitmapFilter result;

        if (tiled > 0) {
            result = new BitmapFilter(ImageFilters.tiledBlackAndWhite(bitmap, tiled, threshold, enhanceThreshold), recycleOnFinish);
        } else {
            result = new BitmapFilter(ImageFilters.blackAndWhite(bitmap, threshold, enhanceThreshold), recycleOnFinish);
        }

        long end = SystemClock.elapsedRealtime();

        Log.i(TAG, "toBlackAndWhite2 filter took: " + (end - startTm));

        recycleIfNeeded();

        return result;
    }

    public BitmapFilter toGrayscale() {
        long startTm = SystemClock.elapsedRealtime();

        BitmapFilter result = new BitmapFilter(ImageFilters.grayscale(bitmap), recycleOnFinish);

        long end = SystemClock.elapsedRealtime();

        Log.i(TAG, "toGrayscaleSimple filter took: " + (end - startTm));

        recycleIfNeeded();

        return result;
    }

    private void recycleIfNeeded(){
        if (recycleOnFinish) {
            recycle();
        }
    }

    public void recycle() {
        if (bitmap != null) {
            bitmap.recycle();
        }
    }

    public Bitmap getBitmap() {
        return bitmap;
    }
}

/*
 * Applies ProcessingConfig options to captured images and writes grayscale files. process chains
 * BitmapFilter grayscale and black-and-white steps, then shrinks the result to the size limits. It
 * returns the input untouched when no step ran. Other helpers save a decoded file as a grayscale
 * JPEG at quality 70, or re-encode a bitmap through pngj as an 8-bit single-channel gray PNG.
 */
package msc.loctracker.fieldservice.encode;

import ar.com.hjg.pngj.ImageInfo;
import ar.com.hjg.pngj.ImageLineInt;
import ar.com.hjg.pngj.PngReader;
import ar.com.hjg.pngj.PngWriter;

import android.graphics.Bitmap;
import android.os.SystemClock;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;

import msc.loctracker.fieldservice.android.utils.ImageUtils;

public class ImageProcessor {
    private final static String TAG = "msc.loctracker.fieldservice.g.e";

    /**
     * Returns false when decoding fails or the JPEG write reports no bytes.
     */
    public static boolean processFile(String inputFilePath, String outputFilePath){
        Bitmap image = ImageUtils.decodeRgb565(inputFilePath);

        if (image == null) {
            return false;
        }

        Bitmap grayscale = toGrayscale(image);

        return saveAsJpeg(grayscale, outputFilePath);
    }

    /**
     * Grays the bitmap itself, so color input is fine; success means a positive written size.
     */
    public static boolean saveAsJpeg(Bitmap bitmap, String outputFilePath) {
        File outputFile = new File(outputFilePath);

        long imgSize = ImageUtils.compressToJpegFile(toGrayscale(bitmap), outputFile, 70);

        return imgSize > 0;
    }

    /**
     * Recycling is off, so the caller's bitmap stays usable beside the gray copy.
     */
    public static Bitmap toGrayscale(Bitmap bitmap) {
        BitmapFilter filter = new BitmapFilter(bitmap, false);

        BitmapFilter result = filter.toGrayscale();

        return result.getBitmap();
    }

    /**
     * Filters are created with recycling on, so once grayscale or black-and-white has run, the
     * caller's image is recycled and only the returned bitmap may be used.
     */
    public static Bitmap process(ProcessingConfig config, Bitmap image) {
        Log.i(TAG, "Performing image processing on config: " + config);

        long startTm = SystemClock.elapsedRealtime();

        Bitmap result = image;

        boolean processingPerformed = false;

        BitmapFilter filter = new BitmapFilter(result);

        if (config.toGreyScale) {
            processingPerformed = true;

            filter = filter.toGrayscale();
        }

        // Black-and-white runs only when its controls are hidden or the thresholding UI is
        // enabled.
        if (config.toBlackAndWhite && (!config.toBlackAndWhiteControlsVisible || config.thresholdingUIEnabled)) {
            processingPerformed = true;

            // Tile counts outside 1..99 fall back to 2.
            int tiledBlackAndWhite = config.toBlackAndWhiteTilesSize > 0 && config.toBlackAndWhiteTilesSize < 100 ? config.toBlackAndWhiteTilesSize : 2;

            if (config.thresholdAdd != 0) {
                tiledBlackAndWhite = 0; // Disabling tiled method as it does not support thresholdAdd
            }

            filter = filter.toBlackAndWhite(tiledBlackAndWhite, 0.0f, config.thresholdAdd);
        }

        result = filter.getBitmap();

        // Scaling only shrinks and keeps the aspect ratio by taking the smaller ratio. Example:
        // 4000x3000 with both limits at 1600 gives ratios 0.533 and 0.4, hence 1600x1200.
        // camera2Enabled skips it.
        if (!config.camera2Enabled && (config.maxHeightInPx > 0 || config.maxWidthInPx > 0)) {
            processingPerformed = true;

            Log.i(TAG, "Performing image scale: " + config.maxHeightInPx + " " + config.maxWidthInPx);

            float scaleFactor = 1f;

            if (config.maxHeightInPx > 0 && config.maxHeightInPx < result.getHeight()) {
                scaleFactor = ((float)config.maxHeightInPx) / result.getHeight();
            }

            if (config.maxWidthInPx > 0 && config.maxWidthInPx < result.getWidth()) {
                float tmpScaleFactor = ((float) config.maxWidthInPx) / result.getWidth();

                if (tmpScaleFactor < scaleFactor) {
                    scaleFactor = tmpScaleFactor;
                }
            }

            // false turns off bilinear filtering.
            result = Bitmap.createScaledBitmap(result,
                    (int) (result.getWidth() * scaleFactor),
                    (int) (result.getHeight() * scaleFactor),
                    false);
        }

        long end = SystemClock.elapsedRealtime();

        long tm = end - startTm;

        Log.i(TAG, "Performing image processing took: " + tm + "ms.");

        return processingPerformed ? result : image;
    }

    /**
     * Compressing to PNG in memory lets pngj hand back raw 8-bit rows; input with fewer than three
     * channels or another bit depth raises RuntimeException.
     */
    public static void savePngAsGrayscale(Bitmap bmp, String targetFile, boolean copyMetadata) {
        // Convert bitmap to PNG
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
        byte[] pngMap = out.toByteArray();

        InputStream s = new ByteArrayInputStream(pngMap);

        PngReader reader = new PngReader(s);

        int channels = reader.imgInfo.channels;

        if (channels < 3 || reader.imgInfo.bitDepth != 8) {
            throw new RuntimeException("This method is for RGB8/RGBA8 images");
        }

        // New PNG for the destination gray image
        ImageInfo iminfGray = new ImageInfo(reader.imgInfo.cols, reader.imgInfo.rows, 8, false, true, false);
        File gray = new File(targetFile);
        PngWriter writer = new PngWriter(gray, iminfGray, true);

        ImageLineInt destLine = new ImageLineInt(iminfGray);

        if (copyMetadata) {
            writer.copyChunksFrom(reader.getChunksList(), 4);
        }

        for (int row = 0; row < reader.imgInfo.rows; ++row) {
            ImageLineInt srcLine = (ImageLineInt) reader.readRow();

            int[] srcData = srcLine.getScanline();
            int[] destData = destLine.getScanline();

            for (int i = 0; i < reader.imgInfo.cols; i++) {
                // Samples are interleaved, so pixel i starts at i*channels and any alpha sample is
                // skipped.
                destData[i] = luma(srcData[i*channels], srcData[i * channels + 1], srcData[i * channels + 2]);
                // r g b
            }

            writer.writeRow(destLine, row); // dest line can be reused
        }

        reader.end();
        writer.end();
    }

    /**
     * BT.601 luma weights, truncated; pure red 255 gives 76.
     */
    private static int luma(int red, int green, int blue) {
        return (int) (0.299 * red + 0.587 * green + 0.114 * blue);
    }
}

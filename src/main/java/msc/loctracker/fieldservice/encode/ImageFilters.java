/*
 * Turns bitmaps into grayscale or pure black-and-white. Grayscale draws the image through a
 * zero-saturation color matrix. Black-and-white takes a histogram of the gray image's red channel
 * and picks a threshold by Otsu's maximum between-class variance, optionally moved to the emptiest
 * bin near it. It then sets each pixel to 0 or 255 and keeps its alpha. The tiled variant
 * thresholds tiles of the gray image separately and draws them onto one output bitmap.
 */
package msc.loctracker.fieldservice.encode;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.util.Log;

public class ImageFilters {
    private static final String TAG = "msc.loctracker.fieldservice.g.c";

    public static Bitmap blackAndWhite(Bitmap image, float brightness, int thresholdOffset) {
        return applyThreshold(grayscale(image), brightness, thresholdOffset);
    }

    /**
     * Tile side wStep is the shorter dimension divided by total, and the last column and row
     * absorb the remainder. Each tile is cropped from the gray copy and gets its own threshold.
     * Example: 1000x760 with total 3 gives wStep 253, rows of 253, 253 and 254, and columns of
     * 253, 253 and 494.
     */
    public static Bitmap tiledBlackAndWhite(Bitmap image, int total, float brightness, int thresholdOffset) {
        Bitmap result = grayscale(image);

        int w = result.getWidth();
        int h = result.getHeight();

        int wStep = Math.min(h / total, w / total);

        Bitmap bwMap = Bitmap.createBitmap(image.getWidth(), image.getHeight(), image.getConfig());
        Canvas canvas = new Canvas(bwMap);

        for (int i = 0; i < w; i += wStep) {
            if (i + wStep > w) {
                i = w;
            } else {
                // the last column takes the remaining width
                int tileWidth = i + 2 * wStep >= w ? w - i : wStep;

                for (int j = 0; j < h; j += wStep) {
                    if (j + wStep > h) {
                        j = h;
                    } else {
                        // the last row takes the remaining height
                        int hStep = j + 2 * wStep >= h ? h - j : wStep;

                        Bitmap b = Bitmap.createBitmap(result, i, j, tileWidth, hStep); //crop bitmap
                        canvas.drawBitmap(applyThreshold(b, brightness, thresholdOffset), i, j, null);
                    }
                }
            }
        }

        return bwMap;
    }

    /**
     * Keeps the source size and config; saturation 0 makes red, green and blue equal, which lets
     * later steps read only the red channel.
     */
    public static Bitmap grayscale(Bitmap image) {
        //create output bitmap
        Bitmap bmpGrayscale = Bitmap.createBitmap(image.getWidth(), image.getHeight(), image.getConfig());

        //create a canvas so that we can draw the bmpGrayscale on
        Canvas c = new Canvas(bmpGrayscale);
        //create a pain用于操纵位图
        Paint paint = new Paint();
        //创建一个颜色矩阵
        ColorMatrix cm = new ColorMatrix();
        //设置饱和度
        cm.setSaturation(0);
        //使用颜色矩阵创建一个颜色矩阵彩色过滤器
        ColorMatrixColorFilter f = new ColorMatrixColorFilter(cm);
        //设置ColorFilter
        paint.setColorFilter(f);
        //在灰度位图上绘制位图，并将颜色矩阵应用到画笔上
        c.drawBitmap(image, 0, 0, paint);

        return bmpGrayscale;
    }

    private static int[] histogram(Bitmap image) {
        int[] histogram = new int[256];

        for (int i = 0; i < histogram.length; i++) histogram[i] = 0;

        for (int i = 0; i < image.getWidth(); i++) {
            for (int j = 0; j < image.getHeight(); j++) {
                int val = Color.red(image.getPixel(i, j));
                histogram[val]++;
            }
        }

        return histogram;
    }

    /**
     * For each level t, pixels at or below t form a class of weight wB and the rest form wF; the
     * first t with the largest wB*wF*(mB-mF)^2 wins. A non-zero brightness instead returns the
     * least-populated bin inside the band around that level where variance stays at or above (1 -
     * brightness) times the peak, e.g. 90% for 0.1.
     */
    private static int computeThreshold(Bitmap image, float brightness){
        int hist[] = histogram(image);

        int total = image.getHeight() * image.getWidth();

        float sum = 0;

        for (int t = 0; t < 256; t++) {
            sum += (float) (t * hist[t]);
        }

        float var_max = 0;
        int threshold = 0;

        //Find point with the largest inter-class variance
        float[] var = new float[256];

        int wB = 0;
        float sumB = 0;

        for (int t = 0; t < 256; t++) {
            wB += hist[t];

            if (wB == 0) {
                continue;
            }

            int wF = total - wB;

            // All pixels are now on one side; an image with a single gray level never scores and
            // yields threshold 0.
            if (wF == 0) {
                break;
            }

            sumB += (float) (t * hist[t]);
            float mB = sumB / wB;
            float mF = (sum - sumB) / wF;
            // Casting wB to float first keeps the product from overflowing int.
            float v = (float) wB * wF * (mB - mF) * (mB - mF);

            var[t] = v;

            if (v > var_max) {
                var_max = v;
                threshold = t;
            }
        }

        int th_min = 0;
        int th_max = 255;

        float x = var[threshold];

        // th_min becomes the first bin after the variance falls under the band limit, or stays 0;
        // the next loop mirrors this for th_max.
        for (int j = threshold - 1; j >= 0; j--) {
            if (var[j] < (float) (1 - brightness) * x) {
                th_min = j + 1;
                break;
            }
        }

        for (int j = threshold + 1; j < 256; j++) {
            if (var[j] < (float) (1 - brightness) * x) {
                th_max = j - 1;
                break;
            }
        }

        float min2 = hist[th_min];
        int th2 = th_min;

        for (int c = th_min + 1; c <= th_max; c++) {
            if (hist[c] < min2) {
                th2 = c;
                min2 = hist[c];
            }
        }

        int ret = brightness == 0 ? threshold : th2;

        float mmm = 0;
        int ppp = 0;

        for (int k = 0; k < 256; k++) {
            if (hist[k] > 0) {
                mmm += k;
                ppp++;
            }
        }

        System.out.println("threshold  " + threshold + " bestsplit " + th2 + " ret " + ret + " mmm:" + (int) (mmm / ppp) + " - " + ret);

        return ret;
    }

    /**
     * Pixels whose red value is strictly above the computed threshold plus thresholdOffset become
     * white, the rest black, with alpha kept. Example: threshold 120 and offset 10 give 130, so
     * red 130 turns black and 131 white.
     */
    private static Bitmap applyThreshold(Bitmap image, float brightness, int thresholdOffset) {
        int t = computeThreshold(image, brightness);

        if (thresholdOffset != 0) {
            Log.i(TAG, "enhancing threshold value by: " + thresholdOffset + " old: " + t + " new: " + (t+thresholdOffset));
            t = t + thresholdOffset;
        }

        Bitmap bw = Bitmap.createBitmap(image.getWidth(), image.getHeight(), image.getConfig());

        int total = image.getWidth() * image.getHeight();

        int[] pixels = new int[total];
        image.getPixels(pixels, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());

        for (int i = 0; i < total; i++) {
            int pixel = pixels[i];
            int val = Color.red(pixel);
            int alpha = Color.alpha(pixel);

            if (val > t) {
                val = 255;
            } else {
                val = 0;
            }

            pixels[i] = packArgb(alpha, val, val, val);
        }
        bw.setPixels(pixels, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());

        return bw;
    }

    /**
     * Shifts each 0..255 component in, like (a<<24)|(r<<16)|(g<<8)|b; opaque white comes out as
     * -1.
     */
    private static int packArgb(int a, int r, int g, int b) {
        int argb = 0;
        argb += a;
        argb <<= 8;
        argb += r;
        argb <<= 8;
        argb += g;
        argb <<= 8;
        argb += b;
        return argb;
    }

}

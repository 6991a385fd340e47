/*
 * Manages the app's photo files on external storage. It names and creates temporary image files,
 * resolves the four picture directories, decodes images downsampled or as RGB_565, rewrites photos
 * with their EXIF rotation applied, writes JPEG or grayscale PNG thumbnails, and removes camera
 * shots from the MediaStore. copyImage joins several of these steps: it copies a photo, derives
 * the thumbnail name with withThumbSuffix, and has resizeAndSave decode through decodeScaled and
 * write through compressToJpegFile. latestImageId and deleteDcimImagesAfter can be paired, since
 * an id taken first as a baseline lets the second delete only camera images added later. Every
 * member is static, and nothing but the log tag is shared.
 */
package msc.loctracker.fieldservice.android.utils;

import android.content.ContentUris;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.media.ExifInterface;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

import msc.loctracker.fieldservice.android.ApplicationContextHandler;
import msc.loctracker.fieldservice.encode.ImageProcessor;

public class ImageUtils {
    public final static String logTag = "msc.loctracker.fieldservice.android.utils.l";

    /**
     * Inserts "_th" before the last dot, so "a/photo.jpg" becomes "a/photo_th.jpg"; a name with no
     * dot gets "_th" appended at the end.
     */
    public static String withThumbSuffix(String str) {
        StringBuilder sb = new StringBuilder(str);
        int index = sb.lastIndexOf(".");
        if(index != -1) {
            sb.insert(index, "_th");
        } else {
            sb.append("_th");
        }
        return sb.toString();
    }

    /**
     * Same rule as withThumbSuffix with "_bck": "scan.png" becomes "scan_bck.png", and "scan"
     * becomes "scan_bck".
     */
    public static String withBackupSuffix(String str) {
        StringBuilder sb = new StringBuilder(str);
        int index = sb.lastIndexOf(".");
        if(index != -1) {
            sb.insert(index, "_bck");
        } else {
            sb.append("_bck");
        }
        return sb.toString();
    }

    /**
     * RGB_565 uses 2 bytes per pixel instead of 4 and has no alpha. Returns null when the file
     * cannot be decoded.
     */
    public static Bitmap decodeRgb565(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.RGB_565;
        return BitmapFactory.decodeFile(path, options);
    }

    /**
     * The first decode only reads the bounds, so no pixels are allocated. Then a subsampling
     * factor is chosen to fit roughly within newX by newY, and the second decode reads the pixels.
     */
    public static Bitmap decodeScaled(String path, int newX, int newY) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        int oldH = options.outHeight;
        int oldW = options.outWidth;
        options.inPreferredConfig = Bitmap.Config.RGB_565;
        int scale = 1;
        // Height is checked first. Example: a 4000 wide by 3000 high image fitted to 300x300 gives
        // scale = round(3000/300) = 10.
        if(oldH > newY) {
            scale = Math.round((float) oldH / (float) newY);
        }

        // The width check replaces the factor rather than combining with it. In the example,
        // 4000/10 = 400 is still over 300, so scale becomes round(4000/300) = 13.
        if((oldW / scale) > newX) {
            scale =  Math.round((float) oldW / (float) newX);
        }
        options.inSampleSize = scale;
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(path, options);
    }

    /**
     * The name is a millisecond timestamp from server time followed by "_tmp_.jpg". Two calls in
     * the same millisecond produce the same name and so share one file.
     */
    public static File newTmpImageFile() {
        String tmpName =  new SimpleDateFormat("yyyyMMdd_HHmmss.SSS").format(new Date(ApplicationContextHandler.getServerTime())) + "_tmp_" + ".jpg";
        return createFileIn(tmpName, tmpImagesDir());
    }

    public static File newTmpFile(String suffix) {
        String tmpName =  new SimpleDateFormat("yyyyMMdd_HHmmss.SSS").format(new Date(ApplicationContextHandler.getServerTime())) + "_tmp_" + suffix;
        return createFileIn(tmpName, tmpImagesDir());
    }

    public static File newTmpOrderImageFile() {
        String tmpName =  new SimpleDateFormat("yyyyMMdd_HHmmss.SSS").format(new Date(ApplicationContextHandler.getServerTime())) + "_tmp_" + ".jpg";
        return createFileIn(tmpName, tmpOrdersDir());
    }

    /**
     * Returns null when dir is null or the file cannot be created. If the file already exists,
     * createNewFile leaves it as it is and that existing file is returned.
     */
    public static File createFileIn(String fileName, File dir) {
        if(dir != null) {
            File image = null;
            try {
                image = new File(dir, fileName);
                image.createNewFile();
                return image;
            } catch (IOException e) {
                Log.e(logTag, "Error creating image dummy", e);
            }
        } else {
            Log.e(logTag, "createFileInDir directory is null");
        }
        return null;
    }

    /**
     * Returns false when the directory is unavailable; otherwise returns
     * FileUtils.deleteRecursively's result.
     */
    public static boolean clearTmpImages() {
        File dir = tmpImagesDir();
        if(dir != null) {
            Log.i(logTag, "Clearing tmp images dir size: " + dir.listFiles().length);
            return FileUtils.deleteRecursively(dir);
        }
        return false;
    }

    public static boolean clearTmpOrders() {
        File dir = tmpOrdersDir();
        if(dir != null) {
            Log.i(logTag, "Clearing tmp orders dir size: " + dir.listFiles().length);
            return FileUtils.deleteRecursively(dir);
        }
        return false;
    }

    public static String tmpImagesDirPath() {
        File dir = tmpImagesDir();
        if(dir != null) {
            return dir.getAbsolutePath();
        }
        return null;
    }

    public static String reportsDirPath() {
        File dir = reportsDir();
        if(dir != null) {
            return dir.getAbsolutePath();
        }
        return null;
    }

    /**
     * With a null name this returns the directory path itself. It returns null only when the
     * directory is unavailable.
     */
    public static String tmpOrderPath(String name) {
        File dir = tmpOrdersDir();
        if(dir != null) {
            if (name != null) {
                return dir.getAbsolutePath() + File.separator + name;
            }
            return dir.getAbsolutePath();
        }
        return null;
    }

    public static String orderPath(String name) {
        File dir = ordersDir();
        if(dir != null) {
            if (name != null) {
                return dir.getAbsolutePath() + File.separator + name;
            }
            return dir.getAbsolutePath();
        }
        return null;
    }

    /**
     * Each of the four directory getters may return null, and every caller in this class treats
     * null as storage being unavailable.
     */
    public static File tmpImagesDir() {
        return FileUtils.getExternalPicturesDir("field_reports_tmp");
    }

    public static File reportsDir() {
        return FileUtils.getExternalPicturesDir("field_reports");
    }

    public static File tmpOrdersDir() {
        return FileUtils.getExternalPicturesDir("orders_tmp");
    }

    public static File ordersDir() {
        return FileUtils.getExternalPicturesDir("orders");
    }

    /**
     * Draws "RI: " plus a random number from 0 to 99 in white, centred horizontally, on an
     * 800x1200 bitmap that is otherwise black. The result is always written as PNG, whatever
     * extension toFile has.
     */
    public static boolean writeTestImage(File toFile) {
        int x = 800;
        int y = 1200;
        Bitmap image = Bitmap.createBitmap(x, y, Bitmap.Config.RGB_565);
        String text = "RI: " + (int) (Math.random() * 100);
        Canvas canvas = new Canvas(image);

        Paint paint = new Paint();
        paint.setTextSize(100);
        paint.setColor(Color.WHITE);
        paint.setStyle(Paint.Style.FILL);
        // The width of "yY" stands in for the text height, so the baseline lands about one line
        // plus 15 pixels below the top.
        float baseline = paint.measureText("yY");
        float textXStart = (x - paint.measureText(text)) / 2;
        canvas.drawText(text, textXStart, baseline + 15, paint);
        try (FileOutputStream fs = new FileOutputStream(toFile)) {
            image.compress(Bitmap.CompressFormat.PNG, 100, fs);
            fs.flush();
        } catch (FileNotFoundException e) {
            Log.e(logTag, "Image write failed", e);
            // Only a file that cannot be opened returns false; every other path returns true.
            return false;
        } catch (IOException e) {
            Log.e(logTag, "Image write failed", e);
        }
        return true;
    }

    /**
     * Returns the written file's size in bytes, or -1 on failure. Catching NullPointerException
     * covers a null bitmap, for example when decodeScaled failed, as well as a null file. For PNG
     * the quality argument is ignored by Bitmap.compress.
     */
    public static long compressToFile(Bitmap bitmap, File file, int quality, Bitmap.CompressFormat format) {

        FileOutputStream out = null;
        try {
            out = new FileOutputStream(file);
            bitmap.compress(format, quality, out);
            out.flush();
            return file.length();
        } catch (FileNotFoundException e) {
            Log.e(logTag, "Image write failed", e);
            return -1;
        } catch (IOException e) {
            Log.e(logTag, "Image write failed IOException", e);
            return -1;
        } catch(NullPointerException e) {
            Log.e(logTag, "Image write failed NullPointerException", e);
            return -1;
        } finally {
            if(out != null) {
                try {out.close();} catch (IOException e) {Log.e(logTag, "Image close failed", e);}
            }
        }
    }

    public static long compressToJpegFile(Bitmap bitmap, File file, int quality) {
        return compressToFile(bitmap, file, quality, Bitmap.CompressFormat.JPEG);
    }

    /**
     * Fits the source within 600x600 for area maps and 300x300 otherwise, using decodeScaled's
     * subsampling, so the output can be somewhat larger or smaller than the box. Report-commons
     * images go to ImageProcessor.savePngAsGrayscale; all others are written as JPEG at quality
     * 70.
     */
    public static void resizeAndSave(String source, String destination, boolean forReportCommons, boolean forAreaMap) {
        int x = forAreaMap ? 600 : 300;
        int y = forAreaMap ? 600 : 300;

        Bitmap newImage = decodeScaled(source, x, y);

        if(forReportCommons)
            ImageProcessor.savePngAsGrayscale(newImage, destination, true);
        else
            compressToJpegFile(newImage, new File(destination), 70);
    }

    /**
     * Makes the image at from the image at to, both plain paths: copies it there unless both name
     * the same file, then writes the thumbnail beside it, which saving a report needs. With
     * deletePrevious the source is removed once the copy succeeded. With useSdCard the written
     * files are synced to the card, so a card pulled right after still holds them. Returns false
     * when the copy fails.
     */
    public static boolean copyImage(String from, String to, boolean deletePrevious, boolean useSdCard) {
        File source = new File(from);
        File destination = new File(to);
        // Comparing absolute files lets relative and absolute spellings of the same path count as
        // equal. In that case nothing is copied or deleted, and only the thumbnail is rebuilt.
        if (!source.getAbsoluteFile().equals(destination.getAbsoluteFile())) {
            if (!FileUtils.copyFile(source, destination)) {
                Log.e(logTag, "Image copy failed: " + from + " -> " + to);
                return false;
            }
            // The source is deleted only after a successful copy. A failed delete is logged and
            // still counts as success.
            if (deletePrevious && !source.delete()) {
                Log.w(logTag, "Previous image not deleted: " + from);
            }
        }
        // The thumbnail is always built from the destination, so it reflects the copied file even
        // when source and destination are the same.
        File thumbnail = new File(withThumbSuffix(to));
        resizeAndSave(to, thumbnail.getAbsolutePath(), false, false);
        if (useSdCard) {
            syncFile(destination);
            syncFile(thumbnail);
        }
        return true;
    }

    /**
     * Opening in append mode keeps the file's contents intact. getFD().sync() then forces buffered
     * data for that file onto the device. A failure is logged only.
     */
    private static void syncFile(File file) {
        try (FileOutputStream out = new FileOutputStream(file, true)) {
            out.getFD().sync();
        } catch (IOException e) {
            Log.e(logTag, "Image sync failed: " + file, e);
        }
    }

    /**
     * Reads the width and length from the EXIF tags without decoding pixels and returns them as
     * {width, height}. Returns null if either tag is missing or not positive, or if the file
     * cannot be read.
     */
    public static int[] readImageSize(File file) {
        try {
            ExifInterface exif = new ExifInterface(file.getAbsolutePath());
            int w = exif.getAttributeInt(ExifInterface.TAG_IMAGE_WIDTH, -1);
            int h = exif.getAttributeInt(ExifInterface.TAG_IMAGE_LENGTH, -1);
            if(w > 0 && h > 0) {
                return new int[]{w, h};
            }
        } catch (IOException e) {
        }
        return null;
    }

    /**
     * Converts the EXIF orientation into clockwise degrees. Mirrored and transposed orientations,
     * unknown values and read errors all give 0, which callers treat as no rotation needed.
     */
    public static int readRotation(File file) {
        ExifInterface exif;
        try {
            exif = new ExifInterface(file.getAbsolutePath());
        } catch (IOException e) {
            Log.e(logTag, "error imageNeededRotation", e);
            return 0;
        }
        int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
        int rotate;
        switch(orientation) {
            case ExifInterface.ORIENTATION_ROTATE_270:
                rotate = 270;
                break;
            case ExifInterface.ORIENTATION_ROTATE_180:
                rotate = 180;
                break;
            case ExifInterface.ORIENTATION_ROTATE_90:
                rotate = 90;
                break;
            default:
                rotate = 0;
                break;
        }
        return rotate;
    }

    /**
     * Overwrites the original file with the rotated image as JPEG at quality 95 and returns the
     * rotated bitmap. Returns null when no rotation is needed or the decode failed.
     */
    public static Bitmap rotateAndSave(String filePath) {
        Bitmap bitmap = rotateBitmap(filePath);
        if(bitmap != null) {
            Log.d(logTag, "image was rotated: " + filePath);
            compressToJpegFile(bitmap, new File(filePath), 95);
            return bitmap;
        } else
            Log.d(logTag, "image do not need rotation: " + filePath);
        return null;
    }

    /**
     * Example: ORIENTATION_ROTATE_90 gives 90, so a decoded 4000x3000 bitmap comes back as
     * 3000x4000. The final argument, true, turns on filtering during the transform.
     */
    public static Bitmap rotateBitmap(String filePath) {
        int rotate = readRotation(new File(filePath));
        if(rotate != 0) {
            Matrix matrix = new Matrix();
            matrix.postRotate(rotate);
            Bitmap unoriented = decodeRgb565(filePath);
            if (unoriented != null) {
                return Bitmap.createBitmap(unoriented, 0, 0, unoriented.getWidth(), unoriented.getHeight(), matrix, true);
            } else {
                Log.e(logTag, "unexpected image null");
            }
        }
        return null;
    }

    /**
     * Putting "limit 1" in the sort clause makes the provider return only the row with the highest
     * id. Returns null when there are no images or the query returns no cursor.
     */
    public static Integer latestImageId() {
        Integer ret = null;
        final String[] projection = new String[] {
                MediaStore.Images.ImageColumns._ID,
                MediaStore.Images.ImageColumns.DATA,
                MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME,
                MediaStore.Images.ImageColumns.DATE_TAKEN,
                MediaStore.Images.ImageColumns.MIME_TYPE
        };
        try (Cursor cursor = ApplicationContextHandler.getInstance().getContentResolver().query(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                projection,
                null,
                null,
                "_id DESC limit 1")) {
            if (cursor != null && cursor.moveToFirst()) {
                ret = cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.Images.ImageColumns._ID));
            }
        }
        return ret;
    }

    /**
     * Handles every MediaStore image whose id is above idFrom. For example, idFrom 120 selects ids
     * 121 and up, but only files whose path contains DCIM/Camera are deleted.
     */
    public static void deleteDcimImagesAfter(int idFrom) {
        final String[] projection = new String[] {
                MediaStore.Images.ImageColumns._ID,
                MediaStore.Images.ImageColumns.DATA,
                MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME,
                MediaStore.Images.ImageColumns.DATE_TAKEN,
                MediaStore.Images.ImageColumns.MIME_TYPE
        };
        final String selection = " " + MediaStore.Images.ImageColumns._ID + " > ?";
        try (Cursor cursor = ApplicationContextHandler.getInstance().getContentResolver().query(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                projection,
                selection,
                new String[] {idFrom + ""} ,
                MediaStore.Images.ImageColumns.DATE_TAKEN + " DESC")) {
            boolean scanNeeded = false;
            if (cursor != null) {
                Log.i(logTag, "Images DCIM cleanup (lastId=" + idFrom + "), total files found: " + cursor.getCount());
                while (cursor.moveToNext()) {
                    String fullPath = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.DATA));
                    if(fullPath.contains("DCIM" + File.separator + "Camera")) {
                        File file = new File(fullPath);
                        int imageId = cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.Images.ImageColumns._ID));
                        Log.i(logTag, "deleting file from storage file " + file + " " + imageId);
                        // The MediaStore row is removed only after the file itself was deleted, so
                        // rows for files that could not be deleted remain.
                        if(file.exists() && file.delete()) {
                            Uri deleteUri = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, imageId);
                            int ret = ApplicationContextHandler.getInstance().getContentResolver().delete(deleteUri, null, null);
                            Log.i(logTag, "Delete DCIM image metadata: " + ret);
                            scanNeeded = true;
                        }
                    }
                }
                // A single rescan runs after the loop, and only when at least one file was
                // deleted.
                if(scanNeeded) {
                    scanExternalStorage();
                }
            }
        } catch (Exception e) {
            Log.e(logTag, "Unexpected exception in images trash delete, idFrom: " + idFrom);
        }
    }

    /**
     * Asks the media scanner to scan the root of external storage; the callback only logs the path
     * and URI.
     */
    public static void scanExternalStorage() {
        MediaScannerConnection.scanFile(
                ApplicationContextHandler.getInstance(),
                new String[]{Environment.getExternalStorageDirectory().toString()},
                null,
                new MediaScannerConnection.OnScanCompletedListener() {
                    @Override
                    public void onScanCompleted(String path, Uri uri) {
                        Log.e("ExternalStorage", "Scanned " + path + ":");
                        Log.e("ExternalStorage", "-> uri=" + uri);
                    }
                });
    }

}

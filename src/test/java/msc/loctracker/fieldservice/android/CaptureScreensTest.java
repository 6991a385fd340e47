package msc.loctracker.fieldservice.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;

import msc.loctracker.fieldservice.android.imageEditor.CropImageActivity;
import msc.loctracker.fieldservice.android.imageEditor.ImageEditor;
import msc.loctracker.fieldservice.encode.ProcessingConfig;

/**
 * The photo, signature, barcode and image screens the forms open, each started with the intent
 * its callers build. The camera preview itself (real hardware) can't run on the JVM. Files are
 * decoded by Robolectric's legacy graphics: its native graphics need java.io opened to read them.
 */
@RunWith(RobolectricTestRunner.class)
public class CaptureScreensTest {

    static File image(int width, int height, int color) throws Exception {
        File file = Files.createTempFile("image", ".png").toFile();
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    /**
     * The editor crops the photo to the proposed frame, runs the grey filter and writes
     * the JPEG to "output" (the grey pixels themselves need native graphics).
     */
    @Test
    public void editorCropsFiltersAndSavesThePhoto() throws Exception {
        File out = Files.createTempFile("edited", ".jpg").toFile();
        // the content resolver's own file streams also need java.io opened
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerOutputStream(Uri.fromFile(out), new FileOutputStream(out));
        ProcessingConfig config = new ProcessingConfig();
        config.crop = true;
        config.toGreyScale = true;
        Activity form = Robolectric.buildActivity(Activity.class).setup().get();
        ImageEditor.create(Uri.fromFile(image(200, 100, Color.RED)), Uri.fromFile(out), null).withConfig(config).start(form, 5);
        CropImageActivity editor = Robolectric.buildActivity(CropImageActivity.class, shadowOf(form).getNextStartedActivity()).setup().get();

        AppRun.idleUntil(() -> !ShadowDialog.getLatestDialog().isShowing()); // the crop frame is placed
        editor.findViewById(R.id.btn_done).performClick();
        AppRun.idleUntil(editor::isFinishing);

        assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
        Intent result = shadowOf(editor).getResultIntent();
        assertEquals(Uri.fromFile(out), result.getParcelableExtra("output"));
        ProcessingConfig finalConfig = result.getParcelableExtra("finalConfig");
        Bitmap edited = BitmapFactory.decodeFile(out.getPath());
        assertEquals(160, edited.getWidth(), 2);
        assertEquals(80, edited.getHeight(), 2);
        assertEquals(edited.getWidth(), finalConfig.realImageWidth);
    }

    /** A stroke on the pad is saved into the given file; result 4. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void signatureIsDrawnAndSaved() throws Exception {
        assertTrue(Robolectric.buildActivity(SignatureActivity.class, new Intent()).setup().get().isFinishing());
        File file = image(10, 10, Color.WHITE);
        SignatureActivity pad = Robolectric.buildActivity(SignatureActivity.class,
                new Intent().putExtra("signature_image_location", file.getPath())).setup().get();
        View view = ((ViewGroup) pad.findViewById(R.id.centerLayout)).getChildAt(0);
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 20, 30, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_MOVE, 120, 30, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, 220, 30, 0));
        pad.findViewById(R.id.save).performClick();

        assertTrue(pad.isFinishing());
        assertEquals(4, shadowOf(pad).getResultCode());
        byte[] jpeg = Files.readAllBytes(file.toPath());
        Bitmap saved = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        assertEquals(view.getWidth(), saved.getWidth());
        assertTrue(Color.red(saved.getPixel(100, 30)) < 100);
        assertTrue(Color.red(saved.getPixel(100, 60)) > 200);
    }

    /** A scan result goes back with result code 2, the text and the format. */
    @Test
    public void barcodeScanReturnsTextAndFormat() {
        BarcodeScannerActivity scanner = Robolectric.buildActivity(BarcodeScannerActivity.class).setup().get();
        scanner.handleResult(new Result("4006381333931", null, null, BarcodeFormat.EAN_13));

        assertTrue(scanner.isFinishing());
        assertEquals(2, shadowOf(scanner).getResultCode());
        assertEquals("4006381333931", shadowOf(scanner).getResultIntent().getStringExtra("barcode_num"));
        assertEquals("EAN_13", shadowOf(scanner).getResultIntent().getStringExtra("barcode_ty"));
    }

    /** The image of "imageUri" fills the screen without the status bar; Back closes it. */
    @Test
    public void imageIsShownFullScreen() throws Exception {
        File file = image(120, 80, Color.BLUE);
        ImagePreviewActivity preview = Robolectric.buildActivity(ImagePreviewActivity.class,
                new Intent().putExtra("imageUri", file.getPath())).setup().get();

        ImagePreviewImageView view = (ImagePreviewImageView) preview.findViewById(R.id.image_preview);
        Bitmap shown = ((BitmapDrawable) view.getDrawable()).getBitmap();
        assertEquals(120, shown.getWidth());
        assertEquals(Color.BLUE, shown.getPixel(60, 40));
        assertTrue((preview.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        shadowOf(preview).clickMenuItem(R.id.image_preview_menu_back);
        assertTrue(preview.isFinishing());
    }
}

package msc.loctracker.fieldservice.android;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.util.Log;

import com.google.zxing.Result;

import me.dm7.barcodescanner.zxing.ZXingScannerView;

import msc.loctracker.fieldservice.android.utils.AuditLogger;

/**
 * Shows the scanner view, returns the first scan result to the caller, then finishes.
 */
public class BarcodeScannerActivity extends BaseActivity implements ZXingScannerView.ResultHandler {
    private static final String TAG = BarcodeScannerActivity.class.getName();

    private ZXingScannerView scannerView;

    @Override
    protected Class<?> getActivityClass() {
        return getClass();
    }

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        scannerView = new ZXingScannerView(this);
        setContentView(scannerView);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The handler is set again on every resume, before startCamera() is called.
        scannerView.setResultHandler(this);
        scannerView.startCamera();
    }

    @Override
    public void onPause() {
        super.onPause();
        // stopCamera() is also called from onStop and onDestroy, so it can run several times as the screen
        // closes.
        scannerView.stopCamera();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        scannerView.stopCamera();
    }

    @Override
    protected void onStop() {
        super.onStop();
        scannerView.stopCamera();
    }

    @Override
    public void handleResult(Result rawResult) {
        Log.v(TAG, rawResult.getText()); // Prints scan results
        Log.v(TAG, rawResult.getBarcodeFormat() != null ? rawResult.getBarcodeFormat().toString() : null); // Prints the scan format

        org.json.simple.JSONObject json = new org.json.simple.JSONObject();
        // The audit payload carries the same values as the result extras. type is null when getBarcodeFormat()
        // returns null.
        json.put("code", rawResult.getText());
        json.put("type", rawResult.getBarcodeFormat() != null ? rawResult.getBarcodeFormat().toString() : null);
        AuditLogger.logUserActionAsync(AuditLogger.EventCategory.BARCODE, "handleBarcodeActivityResult", json);

        Intent resultIntent = new Intent();
        resultIntent.putExtra("barcode_num", rawResult.getText());
        resultIntent.putExtra("barcode_ty", rawResult.getBarcodeFormat() != null ? rawResult.getBarcodeFormat().toString() : null);
        // The result code is 2, not RESULT_OK. Callers must check for 2 and read "barcode_num" and
        // "barcode_ty", and the latter may be null.
        setResult(2, resultIntent);
        finish();
    }

}

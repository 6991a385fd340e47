package msc.loctracker.fieldservice.android;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.util.Log;

import msc.loctracker.fieldservice.android.utils.AuditLogger;

/**
 * Shows the scanner view, returns the first scan result to the caller, then finishes.
 */
public class BarcodeScannerActivity extends BaseActivity implements c.a.a.b.a_2.a_3 {
    private static final String TAG = BarcodeScannerActivity.class.getName();

    private c.a.a.b.a_2 scannerView;

    @Override
    protected Class<?> getActivityClass() {
        return getClass();
    }

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        scannerView = new c.a.a.b.a_2(this);
        setContentView(scannerView);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The handler is set again on every resume, before a() is called.
        scannerView.setResultHandler(this);
        scannerView.a();
    }

    @Override
    public void onPause() {
        super.onPause();
        // b() is also called from onStop and onDestroy, so it can run several times as the screen
        // closes.
        scannerView.b();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        scannerView.b();
    }

    @Override
    protected void onStop() {
        super.onStop();
        scannerView.b();
    }

    @Override
    public void a(b.a.a.n rawResult) {
        Log.v(TAG, rawResult.a()); // Prints scan results
        Log.v(TAG, rawResult.d() != null ? rawResult.d().toString() : null); // Prints the scan format

        org.json.simple.JSONObject json = new org.json.simple.JSONObject();
        // The audit payload carries the same values as the result extras. type is null when d()
        // returns null.
        json.put("code", rawResult.a());
        json.put("type", rawResult.d() != null ? rawResult.d().toString() : null);
        AuditLogger.logUserActionAsync(AuditLogger.EventCategory.BARCODE, "handleBarcodeActivityResult", json);

        Intent resultIntent = new Intent();
        resultIntent.putExtra("barcode_num", rawResult.a());
        resultIntent.putExtra("barcode_ty", rawResult.d() != null ? rawResult.d().toString() : null);
        // The result code is 2, not RESULT_OK. Callers must check for 2 and read "barcode_num" and
        // "barcode_ty", and the latter may be null.
        setResult(2, resultIntent);
        finish();
    }

}

/*
 * Shows a signature capture screen for the image path passed in the launching intent and reports
 * the outcome to the caller through result codes: 4 when the signature is saved, 3 when saving
 * fails and 2 when the screen is closed.
 */
package msc.loctracker.fieldservice.android;

import android.content.Intent;
import android.os.Bundle;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import java.io.File;

public class SignatureActivity extends BaseActivity
{
    @Override
    protected Class<?> getActivityClass()
    {
        // getClass() gives the runtime class, so a subclass of this activity would report itself
        // rather than SignatureActivity.
        return getClass();
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        String signatureImageLocation = intent.getStringExtra("signature_image_location");
        // The layout is only inflated when the extra is present and names a file that exists;
        // otherwise the activity finishes instead.
        if (signatureImageLocation != null)
        {
            File file = new File(signatureImageLocation);
            if (file.exists())
            {
                setContentView(R.layout.signature_main_layout);
                setupToolbar();
                // SignatureCapture is subclassed in place so its save and close callbacks can set
                // this activity's result and finish it. The footer and center views it is handed
                // come from the layout inflated just above, so setContentView must run first.
                new SignatureCapture(this, signatureImageLocation, (RelativeLayout) findViewById(R.id.footer), (FrameLayout)findViewById(R.id.centerLayout))
                {
                    @Override
                    public void onSaved(boolean saved)
                    {
                        // The base class's save handling runs before the result code is chosen.
                        super.onSaved(saved);
                        if (saved)
                        {
                            SignatureActivity.this.setResult(4);
                            SignatureActivity.this.finish();
                        }
                        else
                        {
                            SignatureActivity.this.setResult(3);
                            SignatureActivity.this.finish();
                        }
                    }
                    
                    @Override
                    public void onClose()
                    {
                        SignatureActivity.this.setResult(2);
                        SignatureActivity.this.finish();
                    }
                };
            }
            else
            {
                // Both early exits finish without calling setResult.
                finish();
            }
        }
        else
        {
            finish();
        }
    }
}

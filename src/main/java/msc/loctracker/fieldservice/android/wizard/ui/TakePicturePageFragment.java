/*
 * Lets the user capture a photo for an ImageControl field and shows the saved result. The button
 * handler checks for a camera and a camera app, creates a temporary file, records its name on the
 * field and starts the capture intent. onActivityResult then, for an OK result with request code
 * REQUEST_IMAGE_CAPTURE, scales the capture, stores the file name under the field's storage key,
 * shows it and calls notifyListener. When the view is re-created, onCreateView restores the name
 * from the stored value and shows the image again. The field is found through the host
 * PageProvider captured in onAttach, so onAttach must run before onCreateView.
 */
package msc.loctracker.fieldservice.android.wizard.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;

import msc.loctracker.fieldservice.android.R;
import msc.loctracker.fieldservice.android.utils.ImageUtils;
import msc.loctracker.fieldservice.android.utils.SystemUtils;
import msc.loctracker.fieldservice.android.wizard.form.ImageControl;

public class TakePicturePageFragment extends Fragment {


    /**
     * Request code passed to startActivityForResult and checked in onActivityResult to recognize
     * this fragment's capture result.
     */
    public static int REQUEST_IMAGE_CAPTURE = 111;

    private static final String TAG = "msc.loctracker.fieldservice.android.wizard.ui.m";

    public static TakePicturePageFragment newInstance(String key) {
        Bundle args = new Bundle();
        args.putString("key", key);

        TakePicturePageFragment fragment = new TakePicturePageFragment();
        fragment.setArguments(args);
        return fragment;
    }

    private PageProvider callbacks;
    private String key;
    private ImageControl step;
    private Button takePhotoButton;
    private ImageView imageView;


    public TakePicturePageFragment() {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        key = getArguments().getString("key");
        step = (ImageControl) callbacks.findPage(key);

        View rootView = inflater.inflate(
                R.layout.fragment_page_single_take_picture, container, false);

        ((TextView) rootView.findViewById(android.R.id.title)).setText(step.getKey());

        ((TextView) rootView.findViewById(R.id.wizard_text_field_desc)).setText(step.getDescription());
        takePhotoButton = (Button) rootView.findViewById(R.id.wizard_take_photo_button);
        imageView = (ImageView) rootView.findViewById(R.id.wizard_imgview);

        // Null until a capture has been started.
        String imagePath = step.getValues().getString(step.getStorageKey());

        // The values receive a file name only in saveScaledImage, after an accepted capture;
        // copying it back onto the field sets the file name before showImage reads getImageUri.
        if (imagePath != null) {
            step.setFileName(imagePath);
            showImage();
        }
        return rootView;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        if (!(activity instanceof PageProvider)) {
            throw new ClassCastException("Activity must implement PageFragmentCallbacks");
        }

        callbacks = (PageProvider) activity;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        callbacks = null;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        takePhotoButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // Each failure path shows a toast and returns without starting the camera or
                // changing the field.
                if (!SystemUtils.isCameraAvailable()) {
                    Toast.makeText(getActivity().getApplicationContext(), getString(R.string.wizard_camera_error), Toast.LENGTH_LONG).show();
                    return;
                }
                Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                // resolveActivity returns null when no installed app handles ACTION_IMAGE_CAPTURE,
                // so startActivityForResult is only reached when there is a target.
                if (takePictureIntent.resolveActivity(getActivity().getPackageManager()) != null) {
                    File photoFile = ImageUtils.newTmpImageFile();
                    if (photoFile != null) {
                        // Set before launching so onActivityResult knows which file the camera
                        // wrote. Only the file name is kept; getImageUri() derives the full
                        // path.
                        step.setFileName(photoFile.getName());
                        takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFile));
                        takePictureIntent.putExtra("thumb_data", Uri.fromFile(photoFile));

                        // Called on the fragment, so the result comes back to this fragment's
                        // onActivityResult.
                        startActivityForResult(takePictureIntent, REQUEST_IMAGE_CAPTURE);
                    } else {
                        Toast.makeText(getActivity().getApplicationContext(), "Image create error", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(getActivity().getApplicationContext(), "Image create error permission error", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Non-OK results skip the scaling; the file name set at launch stays stored.
        if (step.getFileName() != null) {
            if (requestCode == REQUEST_IMAGE_CAPTURE && resultCode == Activity.RESULT_OK) {
                // Order matters: the scaled file must be written before showImage loads it, and
                // the value stored before listeners are notified.
                saveScaledImage();
                showImage();
                step.notifyListener();
            } else {
                Log.i(TAG, "Skip return codes: " + requestCode + " : " + resultCode);
            }
        } else {
            Log.e(TAG, "image file is missing ");
        }
    }

    private void showImage() {

        // Used both on restore and after a capture; without a URI the image view keeps whatever it
        // showed before.
        if (step.getImageUri() != null) {
            imageView.setImageURI(Uri.parse(step.getImageUri()));
        } else {
            Toast.makeText(getActivity().getApplicationContext(), "Image load failed", Toast.LENGTH_SHORT).show();
            Log.e(TAG, "image file load failed " + step.getFileName());
        }
    }

    /**
     * Decodes the capture bounded by 200 x 300 and writes it to the field's image as JPEG at
     * quality 80.
     * The stored value is the file name.
     */
    private void saveScaledImage() {
        Bitmap decodedSmallImage = ImageUtils.decodeScaled(step.getTempImagePath(), 200, 300);

        // The value is stored before the file is written, so the name stays stored even if
        // decoding or compression does not produce a file.
        step.getValues().putString(step.getStorageKey(), step.getFileName());


        // The image URI string is used directly as the file path of the output.
        File newOutputFile = new File(step.getImageUri());
        ImageUtils.compressToJpegFile(decodedSmallImage, newOutputFile, 80);
    }

    @Override
    public void setMenuVisibility(boolean menuVisible) {
        super.setMenuVisibility(menuVisible);
    }
}

/*
 * Shows one page of a wizard form and keeps the page's stored values in sync with its input views.
 * The page is a PageGroup that the hosting PageProvider looks up by the "key" argument. A
 * ViewBuildTask builds the field views and their DynamicView holders, then attaches them, creates
 * FieldControllers for the page's field sets and pushes stored values back into the views. Camera,
 * gallery, signature and barcode flows record the launching field's request code in lastUsedAttr
 * before starting an activity, so that handleResult can find that field again. Captured and picked
 * images go through ImageProcessTask, which reports back with a local broadcast to handleBroadcast
 * and processNextImageStep; these may start the crop editor, whose result comes back as
 * REQUEST_CROP. Activity results and broadcasts that arrive while the views are still being built
 * wait in a PendingResult, which is replayed in finishBuild, or is parked in the static
 * savedResults map if the state is saved first.
 */
package msc.loctracker.fieldservice.android.wizard.ui;

import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import msc.loctracker.fieldservice.android.ApplicationContextHandler;
import msc.loctracker.fieldservice.android.BarcodeScannerActivity;
import msc.loctracker.fieldservice.android.ImagePreviewActivity;
import msc.loctracker.fieldservice.android.R;
import msc.loctracker.fieldservice.android.SignatureActivity;
import msc.loctracker.fieldservice.android.camera.CameraActivity;
import msc.loctracker.fieldservice.android.camera.CameraCaptureFragment;
import msc.loctracker.fieldservice.android.imageEditor.ImageEditor;
import msc.loctracker.fieldservice.android.utils.FileUtils;
import msc.loctracker.fieldservice.android.utils.ImageUtils;
import msc.loctracker.fieldservice.android.utils.SystemUtils;
import msc.loctracker.fieldservice.android.wizard.form.Answer;
import msc.loctracker.fieldservice.android.wizard.form.BooleanField;
import msc.loctracker.fieldservice.android.wizard.form.CompoundTextField;
import msc.loctracker.fieldservice.android.wizard.form.Condition;
import msc.loctracker.fieldservice.android.wizard.form.FieldSet;
import msc.loctracker.fieldservice.android.wizard.form.FormField;
import msc.loctracker.fieldservice.android.wizard.form.FormItem;
import msc.loctracker.fieldservice.android.wizard.form.ImageControl;
import msc.loctracker.fieldservice.android.wizard.form.MultiSelectField;
import msc.loctracker.fieldservice.android.wizard.form.PageGroup;
import msc.loctracker.fieldservice.android.wizard.form.SpinnerField;
import msc.loctracker.fieldservice.android.wizard.form.SummaryListener;
import msc.loctracker.fieldservice.android.wizard.form.TextControl;
import msc.loctracker.fieldservice.android.wizard.form.TextField;
import msc.loctracker.fieldservice.encode.ImageProcessor;
import msc.loctracker.fieldservice.encode.ProcessingConfig;

/**
 * The host activity must implement PageProvider (onAttach enforces this). The fragment must be
 * created with newInstance, because onCreateView reads the "key" argument without a null check.
 */
public class WizardPageFragment extends Fragment {

    private static final String TAG = "msc.loctracker.fieldservice.android.wizard.ui.d";
    /**
     * Request codes for startActivityForResult, which handleResult tells apart with an if/else
     * chain. If ImageEditor.REQUEST_CROP equalled any of them, the earlier branch would receive
     * the crop result.
     */
    public static int takePictureRequest = 111;
    public static int barcodeRequest = 112;
    public static int signatureRequest = 113;
    public static int pickPictureRequest = 114;
    /**
     * Static, so it outlives a fragment instance that is destroyed and recreated. It is keyed by
     * page key and holds the queued result of a build that had not finished when the state was
     * saved. onSaveInstanceState fills it, onViewCreated reads it back only when
     * "uiNotFinishedMark" is set, and finishBuild removes the entry.
     */
    private static Map<String, PendingResult> savedResults = new ConcurrentHashMap<>();
    /**
     * Read once in onCreate and passed to every ImageUtils.copyImage call this class makes.
     */
    private boolean useSdCard = false;
    private String pageKey;
    /**
     * Set in onAttach and cleared in onDetach, so findPage can only be called while the fragment
     * is attached.
     */
    private PageProvider callbacks;
    /**
     * Request code of the field that last started an external activity. handleResult and
     * processNextImageStep resolve the target field with wizard.findChild(lastUsedAttr). It is
     * saved as "last_used_attr" so that a result arriving after recreation still finds its field;
     * when it is null, the result is only logged.
     */
    private Integer lastUsedAttr;
    private PageGroup wizard;
    /**
     * Maps a plain field's title, or a component's key, to its view holder.
     * ViewBuildTask.doInBackground assigns it, so it is null until the first build has run. Fields
     * with duplicate titles overwrite each other's entry.
     */
    private Map<String, DynamicView> holders;

    private LinearLayout multiItemsWrap;
    private LinearLayout topControllers;
    private LinearLayout scrollableControllers;
    private ScrollView multiItemsScroll;
    /**
     * Null until finishBuild calls createControllers; hasControllers guards notifyControllers
     * against summary refreshes that arrive earlier.
     */
    private List<FieldController> controllers;
    /**
     * Shared across successive addPageView calls so that consecutive read-only fields land in the
     * same horizontal row. Setting it to null ends the current row.
     */
    LinearLayout currentRow = null;
    /**
     * Only the most recent image task is kept; cancelImageTask stops the previous one before a new
     * one is assigned.
     */
    private ImageProcessTask imageProcessTask = null;
    /**
     * Holds the last validation toast so that the next keystroke can cancel it before showing a
     * new one, instead of queueing toasts.
     */
    private Toast validationToast = null;
    /**
     * Newest media-store image id, recorded just before the system camera intent is launched.
     * After the capture result, images newer than this id are deleted. It is null for the in-app
     * camera path, so no deletion happens there. It is saved with -1 meaning absent.
     */
    private Integer lastMediaPictureId;
    /**
     * Non-null while a build is running; onActivityResult and the broadcast receiver check it to
     * defer their work. It is set back to null only at the end of a finishBuild that passes all
     * its checks.
     */
    private ViewBuildTask viewBuildTask;
    /**
     * Registered in onResume and unregistered in onPause, so image results broadcast while the
     * fragment is paused are not delivered to it.
     */
    private BroadcastReceiver imageResultReceiver;

    /**
     * At most one dialog is tracked; showProgress dismisses the previous one before replacing this
     * reference.
     */
    private ProgressDialog progressDialog;

    /**
     * Puts the page key into the arguments, because onCreateView reads it from there rather than
     * from a field; arguments also survive fragment recreation.
     */
    public static WizardPageFragment newInstance(String key) {
        Bundle args = new Bundle();
        args.putString("key", key);
        WizardPageFragment fragment = new WizardPageFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Refreshes every controller when the page's summary changes. It does nothing until
     * finishBuild has created the controllers.
     */
    private void notifyControllers(){
        if (hasControllers()){
            for (FieldController controller : controllers) {
                controller.refresh();
            }
        }
    }

    private boolean hasControllers(){
        return controllers != null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The receiver is created here but only listens between onResume and onPause.
        imageResultReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {

                // while the views are still being built the broadcast is kept for later
                if (viewBuildTask != null){
                    viewBuildTask.setBroadcast(intent);
                }else{
                    handleBroadcast(intent);
                }
            }
        };
        // Caches the SD-card setting for later image copies.
        useSdCard = SystemUtils.isSdCardEnabled();
    }

    /**
     * Handles the result of ImageProcessTask. The intent carries "success" (false if missing) and
     * "tag", the title of the processed field. Every ImageControl child whose title equals the tag
     * is checked, so with duplicate titles the last one wins. A missing tag, or no match, drops
     * the broadcast.
     */
    public void handleBroadcast(Intent intent){
        boolean result = intent.getBooleanExtra("success",false);
        String tag = intent.getStringExtra("tag");
        if (tag != null){
            ImageControl page = null;
            for (FormField fi : wizard.getChildren()) {
                if (TextUtils.equals(fi.getTitle(), tag)&& fi instanceof ImageControl){
                    page = (ImageControl) fi;
                }
            }
            if (page != null){
                processNextImageStep(page, result);
            }
        }
    }


    /**
     * Looks up the page and wires its summary events, then inflates the static frame with title,
     * description and header images. The field views are not built here; onViewCreated starts the
     * background build. Notifications stay suppressed while the listener is installed, so
     * attaching it fires nothing immediately.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        pageKey = getArguments().getString("key");
        // Requires onAttach to have set callbacks, and findPage must return a PageGroup for this
        // key or the cast fails.
        wizard = (PageGroup) callbacks.findPage(pageKey);
        wizard.setSuppressNotify(true);
        // Summary events update controller state, and the lists of missing or invalid ids move
        // focus to the first one that has a view.
        wizard.setSummaryListener(new SummaryListener() {
            @Override
            public void onRefreshed() {

                notifyControllers();
            }

            @Override
            public void onSummaryBuilt(List<String> missing) {

                focusFirstError(missing);
            }

            @Override
            public void onErrorCollected(List<String> invalid) {

                focusFirstError(invalid);
            }
        });
        View rootView = inflater.inflate(R.layout.fragment_page_multi_items, container, false);
        ((TextView) rootView.findViewById(android.R.id.title)).setText(wizard.getKey());
        TextView desc = (TextView) rootView.findViewById(R.id.wizard_title_desc);
        // The description view is only made visible when there is text; otherwise it keeps its
        // layout visibility.
        if (!TextUtils.isEmpty(wizard.getDescription())) {
            desc.setText(wizard.getDescription());
            desc.setVisibility(View.VISIBLE);
        }
        multiItemsWrap = (LinearLayout) rootView.findViewById(R.id.wizard_multi_items_wrp);
        multiItemsScroll = (ScrollView) rootView.findViewById(R.id.wizard_multi_items_scroll);
        topControllers = (LinearLayout) rootView.findViewById(R.id.wizard_controllers_top);
        scrollableControllers = (LinearLayout) rootView.findViewById(R.id.wizard_controllers_scrollable);
        // A null header-image condition leaves the top image strip hidden.
        Condition cond = wizard.getHeaderImages();
        if (cond != null) {
            LinearLayout pics = (LinearLayout) rootView.findViewById(R.id.wizard_title_images_top);
            pics.setVisibility(View.VISIBLE);
            pics.addView(new ImageListView(cond, getActivity()) {
                @Override
                public void onImageClicked(Answer answer) {
                    // Only downloaded answers can be previewed; the preview receives both the uri
                    // and a drawable resource id. Otherwise a toast says the file is not
                    // downloaded yet.
                    if (answer.isDownloaded()) {
                        Intent intent = new Intent(getActivity(), ImagePreviewActivity.class);
                        intent.putExtra("imageUri", answer.getUri());
                        intent.putExtra("resourceId", answer.getDrawableResId());
                        getActivity().startActivity(intent);
                    } else {
                        Toast.makeText(getActivity(),
                                getActivity().getString(R.string.messages_go_file_not_downloaded_toast),
                                Toast.LENGTH_SHORT).show();
                    }
                }
            });
        }

        // Re-enabling is deferred to a later main-thread message, so it runs after onViewCreated
        // (which suppresses notifications again) has returned, and the listener then gets one
        // notification.
        new Handler().post(
                new Runnable() {
                    @Override
                    public void run() {
                        wizard.setSuppressNotify(false);
                        wizard.notifyListener();
                    }
                }
        );
        return rootView;


    }

    /**
     * Builds a holder for each child field, in child order. A field that belongs to a component
     * gets one shared holder per component key; its createView lays out all of that component's
     * fields through addPageViews. Any other field is added to the layout at once through
     * addPageView, and its holder wraps the view that was added. The returned map becomes the
     * holders field and is used for focusing and for controllers.
     */
    private Map<String, DynamicView> buildViewHolders(LinearLayout parentView, PageGroup page) {
        Map<String, DynamicView> result = new HashMap<>();
        for (final FormField field : page.getChildren()) {

            if (field.hasComponent()) {
                // Only the first field seen for a component key creates the holder; later fields
                // of the same component are covered by it.
                if (result.get(field.getComponent().getKey()) == null) {
                    DynamicView holder = new DynamicView(field.getComponent().getKey(), parentView) {
                        @Override
                        public ViewGroup createView() {
                            LinearLayout mainView = new LinearLayout(getActivity());
                            mainView.setOrientation(LinearLayout.VERTICAL);
                            mainView.setLayoutParams(new LinearLayout.LayoutParams(
                                    LinearLayout.LayoutParams.MATCH_PARENT,
                                    LinearLayout.LayoutParams.WRAP_CONTENT
                            ));

                            addPageViews(field.getComponent().getFields(), mainView);
                            return mainView;
                        }
                    };
                    // Holders of invisible components are still registered, but show() is not
                    // called for them here.
                    if (field.getComponent().isVisible()) {
                        holder.show();
                    }
                    result.put(field.getComponent().getKey(), holder);
                }
                // Ends any open read-only row, so a row never continues past a component.
                currentRow = null;
            } else {
                LinearLayout layouts[];
                layouts = addPageView(field, parentView);

                final LinearLayout[] finalLayouts = layouts;
                // layouts[1] is the row column for a read-only field and the parent layout
                // otherwise (see addPageView).
                DynamicView holder = new DynamicView(field.getTitle(), layouts[1]) {

                    @Override
                    public void show() {
                        // The view already exists, so showing only points the holder at it, and
                        // only once.
                        if (!isShown()) {
                            view = finalLayouts[0];
                        }
                    }

                    // Plain fields stay in the layout; hiding through the holder has no effect.
                    @Override
                    public void hide() {
                    }

                    @Override
                    public ViewGroup createView() {
                        return null;
                    }


                };
                holder.show();
                result.put(field.getTitle(), holder);
            }
        }
        return result;
    }


    /**
     * Lays out the fields of one component into parentLayout, using a local row variable so that
     * this grouping does not touch the fragment's currentRow. A run of read-only fields shares one
     * horizontal row, preceded by a spacer, with each field in its own column. Any field that is
     * not read-only ends the run and is added full width.
     */
    private void addPageViews(List<FormField> fieldsToInsert, LinearLayout parentLayout) {
        LinearLayout currentRow = null;

        for (final FormField field : fieldsToInsert) {

            LinearLayout[] layouts = createPageViews(field);
            LinearLayout pageView = layouts[0];
            // Only a picture input with an external part returns a second layout, which is placed
            // below the row in the parent.
            LinearLayout layoutToAdd = layouts.length > 1 ? layouts[1] : null;

            if (field.isReadOnly()) {
                if (currentRow == null) {
                    PictureInputView.addSpacer(parentLayout, field, getActivity());
                    currentRow = new LinearLayout(getActivity());
                    currentRow.setOrientation(LinearLayout.HORIZONTAL);
                    currentRow.setLayoutParams(new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.MATCH_PARENT,
                            LinearLayout.LayoutParams.WRAP_CONTENT
                    ));
                    parentLayout.addView(currentRow);
                }
                LinearLayout column = new LinearLayout(getActivity());

                LinearLayout.LayoutParams params;
                // A weight above 1 is a pixel width truncated to int, so 120.7 gives a 120 px
                // column. A weight from 0 to 1 is a layout weight with zero base width, so two
                // fields of 0.5 split the row evenly. A negative weight wraps the content.
                if (field.getWeight() >= 0) {
                    if (field.getWeight() > 1) {
                        params = new LinearLayout.LayoutParams((((int) field.getWeight())), LinearLayout.LayoutParams.WRAP_CONTENT);
                    } else {
                        params = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, (float) field.getWeight());
                    }
                } else {
                    params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                }
                params.gravity = Gravity.CENTER_VERTICAL;
                column.setLayoutParams(params);


                column.addView(pageView);
                currentRow.addView(column);
                if (layoutToAdd != null) {
                    parentLayout.addView(layoutToAdd);
                }

                // An enabled read-only field closes the row after itself. A disabled one leaves
                // the row open for the next read-only field.
                if (field.isEnabled()) {
                    currentRow = null;
                }
            } else {
                currentRow = null;
                parentLayout.addView(pageView);
            }

        }

    }

    /**
     * Same row grouping as addPageViews, but it uses the currentRow field so that grouping carries
     * across successive calls from buildViewHolders. It returns the field's view plus the
     * container it was placed in: its column for a read-only field, the parent layout otherwise.
     */
    private LinearLayout[] addPageView(FormField field, LinearLayout parentLayout) {


        LinearLayout[] layouts = createPageViews(field);
        LinearLayout pageView = layouts[0];
        LinearLayout mainLayout = layouts.length > 1 ? layouts[1] : null;


        if (field.isReadOnly()) {
            if (currentRow == null) {
                PictureInputView.addSpacer(parentLayout, field, getActivity());
                currentRow = new LinearLayout(getActivity());
                currentRow.setOrientation(LinearLayout.HORIZONTAL);
                currentRow.setLayoutParams(new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT
                ));
                parentLayout.addView(currentRow);
            }
            LinearLayout column = new LinearLayout(getActivity());

            LinearLayout.LayoutParams params;
            // Same weight rules as in addPageViews: above 1 is a pixel width, 0 to 1 a layout
            // weight, negative wraps the content.
            if (field.getWeight() >= 0) {
                if (field.getWeight() > 1) {
                    params = new LinearLayout.LayoutParams((((int) field.getWeight())), LinearLayout.LayoutParams.WRAP_CONTENT);
                } else {
                    params = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, (float) field.getWeight());
                }
            } else {
                params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            }
            params.gravity = Gravity.CENTER_VERTICAL;
            column.setLayoutParams(params);


            column.addView(pageView);
            currentRow.addView(column);
            if (mainLayout != null) {
                parentLayout.addView(mainLayout);
            }

            if (field.isEnabled()) {
                currentRow = null;
            }
            return new LinearLayout[]{pageView, column};

        } else {
            currentRow = null;
            parentLayout.addView(pageView);
            return new LinearLayout[]{pageView, parentLayout};
        }
    }


    /**
     * A null list gives an empty list, and field sets with an unsupported mode are skipped. It
     * reads the holders field, so it must run after the build has filled it.
     */
    private List<FieldController> createControllers(List<FieldSet> fieldSets) {
        List<FieldController> controllers = new ArrayList<>();
        if (fieldSets != null) {
            for (FieldSet fieldSet : fieldSets) {
                FieldController controller = createController(fieldSet, holders);
                if (controller != null) {
                    controllers.add(controller);
                }
            }
        }
        return controllers;
    }

    /**
     * Mode 0 puts the set into the fixed top area as a WizardStepView, and mode 1 into the
     * scrollable area as a ScrollableSection. Any other mode returns null. All mode-0 sets share
     * one title view, so the last set with a non-empty title sets the text.
     */
    private FieldController createController(FieldSet fields, Map<String, DynamicView> holders) {
        if (fields.getMode() == 0) {
            if (topControllers.getVisibility() != View.VISIBLE) {
                topControllers.setVisibility(View.VISIBLE);
            }
            if (!TextUtils.isEmpty(fields.getTitle())) {
                ((LinearLayout) topControllers.findViewById(R.id.wizard_controllers_top_title)).setVisibility(View.VISIBLE);
                ((TextView) topControllers.findViewById(R.id.wizard_controllers_top_title_text)).setText(fields.getTitle());
            }
            LinearLayout mainLay = (LinearLayout) topControllers.findViewById(R.id.wizard_controllers_top_content);
            return new WizardStepView(fields, holders, mainLay, true);
        } else if (fields.getMode() == 1) {
            if (scrollableControllers.getVisibility() != View.VISIBLE) {
                scrollableControllers.setVisibility(View.VISIBLE);
            }
            LinearLayout mainLay = (LinearLayout) scrollableControllers.findViewById(R.id.wizard_controllers_scrollable_content);
            return new ScrollableSection(wizard, fields, holders, mainLay, true, getContext());
        }
        return null;
    }

    /**
     * Restores the saved request code, media id and pending result, then starts the build.
     * Notifications are suppressed again so that view construction and restoring values do not
     * notify the page listener.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        wizard.setSuppressNotify(true);
        PendingResult pending = null;
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey("last_used_attr")) {
                lastUsedAttr = savedInstanceState.getInt("last_used_attr");
            }
            // Cleared first so that a value left from before does not survive when the bundle has
            // none.
            lastMediaPictureId = null;
            int co = savedInstanceState.getInt("lastMediaPictureId", -1);
            if (co != -1) {
                lastMediaPictureId = co;
            }
            // The static map is consulted only when the previous instance marked its build as
            // unfinished, so a stale entry from another run is not replayed.
            if (savedInstanceState.getBoolean("uiNotFinishedMark")) {
                pending = savedResults.get(wizard.getKey());
            }
        }

        startViewBuild(pending);
    }

    /**
     * Cancels a build that is still running before a new one replaces it. After cancel, AsyncTask
     * calls onCancelled instead of onPostExecute, so the old task never attaches its layout.
     */
    private void startViewBuild(PendingResult pending) {

        final ViewBuildTask oldViewBuild = viewBuildTask;
        if (oldViewBuild != null) {
            if (!oldViewBuild.isCancelled()) {
                oldViewBuild.cancel(true);
            }
        }
        viewBuildTask = new ViewBuildTask(pending);
        viewBuildTask.execute();
    }

    /**
     * Keys are removed when their value is null, so onViewCreated sees them as absent. If the
     * build has not finished, its queued result goes into the static map and the bundle is marked,
     * so the next instance can replay it.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (lastUsedAttr != null) {
            outState.putInt("last_used_attr", lastUsedAttr);
        } else {
            outState.remove("last_used_attr");
        }

        if (lastMediaPictureId != null) {
            outState.putInt("lastMediaPictureId", lastMediaPictureId);
        } else {
            outState.remove("lastMediaPictureId");
        }

        ViewBuildTask viewBuildTask = this.viewBuildTask;
        if (viewBuildTask != null) {
            if (!viewBuildTask.isBuilt()) {
                savedResults.put(wizard.getKey(), viewBuildTask.pending);
                outState.putBoolean("uiNotFinishedMark", true);
            }
        }
    }

    /**
     * Registered only while resumed; a result broadcast while the fragment is not resumed is not
     * delivered here.
     */
    @Override
    public void onResume() {
        super.onResume();
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(imageResultReceiver,
                new IntentFilter("IMAGE_PROCESS_RESULT_BROADCAST"));
    }

    @Override
    public void onPause() {
        super.onPause();
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(imageResultReceiver);
    }

    @Override
    public void onStart() {
        super.onStart();
    }


    /**
     * Dismisses any progress dialog so that it does not stay over a stopped screen; the image
     * task's own hideProgress calls then find nothing showing.
     */
    @Override
    public void onStop() {
        super.onStop();
        hideProgress();
    }

    @Override
    public void onDestroyView() {

        super.onDestroyView();
    }

    /**
     * Copies stored values from the page into the freshly built views. Fields of invisible
     * components are skipped. Views are found through the activity's findViewById, so the built
     * layout must already be attached, which finishBuild ensures by adding it first. Setting view
     * state here fires the listeners wired in createPageViews, and these write the same values
     * back.
     */
    private void restoreValues() {
        for (FormField field : wizard.getChildren()) {
            if (field.hasComponent() && !field.getComponent().isVisible()) {
                continue;
            }
            // Text fields get the stored string; nothing is written for a missing value.
            if (field instanceof TextControl) {
                TextControl pf = (TextControl) field;
                String value = pf.getValues().getString(pf.getStorageKey());
                if (value != null) {
                    ((EditText) getActivity().findViewById(pf.getIndex())).setText(value);
                }
            } else if (field instanceof BooleanField) {
                BooleanField pf = (BooleanField) field;
                Boolean value = pf.getValues().getBoolean(pf.getStorageKey());
                if (value != null) {
                    ((CheckBox) getActivity().findViewById(pf.getIndex())).setChecked(value);
                }
            } else if (field instanceof TextField) {
                // nothing to restore
            } else if (field instanceof ImageControl) {
                // Restores the file name before loading the image, because getImageUri is built
                // from the file name.
                ImageControl pf = (ImageControl) field;
                String value = pf.getValues().getString(pf.getStorageKey());
                if (value != null) {
                    pf.setFileName(value);
                    loadImage(pf.getImageUri(), pf.getImageViewId());
                    refreshImageButtons(pf);
                }
            } else if (field instanceof MultiSelectField) {
            } else if (field instanceof SpinnerField) {
                SpinnerField pf = (SpinnerField) field;
                String value = pf.getValues().getString(pf.getStorageKey());
                if (value != null) {
                    int i = 0;
                    // Selects the option whose key (index 0) equals the stored value. The loop
                    // does not stop at a match, so with duplicate keys the last one is selected.
                    for (String[] entry : pf.getOptions()) {
                        if (TextUtils.equals(entry[0], value)) {
                            Spinner spinner = (Spinner) getActivity().findViewById(pf.getIndex());
                            if (spinner != null) {
                                spinner.setSelection(i);
                            }
                        }
                        i++;
                    }
                }
                // The free text for "OTHER" is stored under the field's key plus "_t", and is only
                // shown while "OTHER" is the stored selection.
                String customValue = pf.getValues().getString(pf.getStorageKey() + "_t");
                if (customValue != null) {
                    EditText customValueText = (EditText) getActivity().findViewById(pf.getOtherTextId());
                    customValueText.setText(customValue);
                    customValueText.setVisibility(TextUtils.equals(value, "OTHER") ? View.VISIBLE : View.GONE);
                }
            } else if (field instanceof FormItem) {
                // Signature field: the image is reloaded when a file name is stored, and exactly
                // one of the take and clear buttons is visible, depending on whether a file name
                // exists.
                FormItem pf = (FormItem) field;
                String value = pf.getValues().getString(pf.getStorageKey());
                if (value != null) {
                    pf.setFileName(value);
                    loadImage(pf.getImageUri(), pf.getImageViewId());
                }
                Button createButton = (Button) getActivity().findViewById(pf.getTakeSignatureButtonId());
                Button clearButton = (Button) getActivity().findViewById(pf.getClearButtonId());
                createButton.setVisibility(TextUtils.isEmpty(pf.getFileName()) ? View.VISIBLE : View.GONE);
                clearButton.setVisibility(TextUtils.isEmpty(pf.getFileName()) ? View.GONE : View.VISIBLE);
            } else if (field instanceof CompoundTextField) {
                CompoundTextField pf = (CompoundTextField) field;
                String value = pf.getValues().getString(pf.getStorageKey());
                if (value != null) {
                    // The "_t" entry carries the barcode type alongside the text.
                    pf.setText(value, pf.getValues().getString(pf.getStorageKey() + "_t"));
                    ((EditText) getActivity().findViewById(pf.getIndex())).setText(value);
                }
                Button scanBarcode = (Button) getActivity().findViewById(pf.getScanButtonId());
                Button clearBarcode = (Button) getActivity().findViewById(pf.getClearButtonId());
                scanBarcode.setVisibility(TextUtils.isEmpty(pf.getValue()) ? View.VISIBLE : View.GONE);
                clearBarcode.setVisibility(TextUtils.isEmpty(pf.getValue()) ? View.GONE : View.VISIBLE);

            }
        }
    }

    /**
     * Rejects a host activity that is not a PageProvider with a ClassCastException, before any
     * lookup is attempted.
     */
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

    /**
     * cancel(true) may interrupt the background work; the cancelled task hides the dialog in
     * onCancelled and sends no result broadcast.
     */
    private void cancelImageTask() {
        ImageProcessTask oldTask = this.imageProcessTask;
        if (oldTask != null) {
            oldTask.cancel(true);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // while the views are still being built the result is kept for later
        ViewBuildTask vt = this.viewBuildTask;
        if (vt != null) {
            vt.setResult(requestCode, resultCode, data);
        } else {
            handleResult(requestCode, resultCode, data, "normal");
        }
    }

    /**
     * Resolves the target field through lastUsedAttr and dispatches on the request code; each
     * branch casts the field to the type that launched that request. The from argument is "normal"
     * for a direct call and "async" when the result is replayed by finishBuild.
     */
    private void handleResult(int requestCode, int resultCode, Intent data, String from) {
        FormField page = null;
        if (lastUsedAttr != null) {
            page = wizard.findChild(lastUsedAttr);
        }
        if (page == null) {
            Log.e(TAG, "fail unexpected page null");

        } else {
            // Both the "barcode_num" and "barcode_ty" extras are needed to accept a scan;
            // otherwise an error toast is shown. The buttons are refreshed either way, from the
            // field's current value.
            if (requestCode == barcodeRequest) {
                CompoundTextField pg = (CompoundTextField) page;
                String result = null;
                String type = null;
                if (data != null) {
                    result = data.getStringExtra("barcode_num");
                    type = data.getStringExtra("barcode_ty");
                }
                if (result != null && type != null) {
                    pg.setText(result, type);
                    wizard.notifyListener();
                    ((EditText) getActivity().findViewById(pg.getIndex())).setText(result);
                } else {
                    Toast.makeText(getActivity(), getString(R.string.order_barcode_error), Toast.LENGTH_LONG).show();
                }
                Button createButton = (Button) getActivity().findViewById(pg.getScanButtonId());
                Button clearButton = (Button) getActivity().findViewById(pg.getClearButtonId());
                createButton.setVisibility(TextUtils.isEmpty(pg.getValue()) ? View.VISIBLE : View.GONE);
                clearButton.setVisibility(TextUtils.isEmpty(pg.getValue()) ? View.GONE : View.VISIBLE);

            } else if (requestCode == takePictureRequest) {
                ImageControl pg = (ImageControl) page;

                cancelImageTask();
                imageProcessTask = new ImageProcessTask(resultCode, pg);
                imageProcessTask.execute();

                if (lastMediaPictureId != null) {
                    ImageUtils.deleteDcimImagesAfter(lastMediaPictureId);
                }
            } else if (requestCode == signatureRequest) {
                FormItem pg = (FormItem) page;
                // Acts only when a file name was assigned when the signature screen was launched.
                if (pg.getFileName() != null) {
                    // Only resultCode 4 keeps the signature: the temp file is copied to the
                    // field's image uri and shown. Any other code clears the field and the image.
                    if (resultCode == 4) {
                        prepareImageFile(pg.getTempImagePath(), pg.getImageUri(), false);
                        loadImage(pg.getImageUri(), pg.getImageViewId());
                    } else {
                        pg.clear();
                        wizard.notifyListener();
                        ((ImageView) getActivity().findViewById(pg.getImageViewId())).setImageDrawable(null);
                    }
                    Button createButton = (Button) getActivity().findViewById(pg.getTakeSignatureButtonId());
                    Button clearButton = (Button) getActivity().findViewById(pg.getClearButtonId());
                    createButton.setVisibility(TextUtils.isEmpty(pg.getFileName()) ? View.VISIBLE : View.GONE);
                    clearButton.setVisibility(TextUtils.isEmpty(pg.getFileName()) ? View.GONE : View.VISIBLE);
                }
            } else if (requestCode == ImageEditor.REQUEST_CROP) {
                // result of the crop step started in processNextImageStep
                ImageControl pic = ((ImageControl) page);
                if (resultCode == Activity.RESULT_OK) {
                    Log.i(TAG, "Image size after crop: " + new File(pic.getTempImagePath()).length());
                    // A "finalConfig" parcelable from the editor replaces the field's processing
                    // config before the copy, so its backupOriginal flag is the one used.
                    if (data != null && data.getParcelableExtra("finalConfig") != null) {
                        pic.setProcessingConfig((ProcessingConfig) data.getParcelableExtra("finalConfig"));
                    }

                    prepareImageFile(pic.getTempImagePath(), pic.getImageUri(), pic.getProcessingConfig().backupOriginal);
                    loadImage(pic.getImageUri(), pic.getImageViewId());
                    // Focus goes to the field's own holder by title, falling back to its
                    // component's holder, and only if that holder is shown.
                    DynamicView holder = holders.get(pic.getTitle());
                    if (holder == null) {
                        if (pic.hasComponent()) {
                            holder = holders.get(pic.getComponent().getKey());
                        }
                    }
                    if (holder != null) {
                        if (holder.isShown()) {
                            holder.getView().setFocusableInTouchMode(true);
                            holder.getView().requestFocus();
                        }
                    }


                } else {
                    pic.clear();
                    wizard.notifyListener();
                    ((ImageView) getActivity().findViewById(pic.getImageViewId())).setImageDrawable(null);
                }

                refreshImageButtons(pic);
            } else if (requestCode == pickPictureRequest) {
                ImageControl page1 = ((ImageControl) page);
                boolean readOk = false;

                if (data != null && resultCode == Activity.RESULT_OK) {
                    Uri content = data.getData();
                    File destination = new File(page1.getTempImagePath());
                    readOk = copyUriToFile(content, destination);
                }
                if (readOk) {
                    cancelImageTask();
                    imageProcessTask = new ImageProcessTask(resultCode, page1);
                    imageProcessTask.execute();
                } else {
                    page1.clear();
                    wizard.notifyListener();
                    ((ImageView) getActivity().findViewById(page1.getImageViewId())).setImageDrawable(null);
                }
            }
        }
    }

    /**
     * Streams the content uri into the destination in 1 KB chunks; try-with-resources closes both
     * streams. Any exception is logged and reported as false. The output file is opened before the
     * input, so it exists even when reading fails.
     */
    private boolean copyUriToFile(Uri content, File destination) {
        try (OutputStream output = new FileOutputStream(destination);
             InputStream input = getActivity().getContentResolver().openInputStream(content)) {
            byte[] buf = new byte[1024];
            int read;
            // read returns -1 at end of stream, which ends the loop.
            while ((read = input.read(buf)) > 0) {
                output.write(buf, 0, read);
            }
            return true;
        } catch (Exception e) {
            Log.e(TAG, "copy error", e);
        }
        return false;
    }

    /**
     * Shows the image at uri in the view with the given id. The tag "imageError" marks a failed
     * decode, and the image click listener checks that tag before opening a preview. A null uri
     * only produces a toast and a log entry.
     */
    public void loadImage(String uri, int imageViewId) {
        if (uri != null) {
            ImageView imageView = (ImageView) getActivity().findViewById(imageViewId);
            // Clearing the drawable first resets the view's remembered uri, so setImageURI reloads
            // even when the uri is unchanged but the file behind it was rewritten.
            imageView.setImageDrawable(null);
            imageView.setImageURI(Uri.parse(uri));
            imageView.setAdjustViewBounds(true);
            imageView.setTag(null);

            // No drawable after setImageURI means the file could not be decoded; a placeholder is
            // shown instead and the view is tagged.
            if (imageView.getDrawable() == null) {
                imageView.setAdjustViewBounds(false);
                imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_not_interested_black_48dp));
                imageView.setTag("imageError");
            }
        } else {
            Toast.makeText(getActivity().getApplicationContext(), "Image load failed", Toast.LENGTH_SHORT).show();
            Log.e(TAG, "image file load failed " + uri);
        }
    }


    /**
     * Copies an image between paths using the cached SD-card setting.
     */
    private void prepareImageFile(String from, String to, boolean deletePrevious) {

        ImageUtils.copyImage(from, to, deletePrevious, useSdCard);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
    }


    /**
     * Runs when ImageProcessTask has finished for a field. The field named in the broadcast must
     * match the field behind lastUsedAttr, otherwise the step is logged and dropped. On success, a
     * crop config launches the image editor, whose result returns as REQUEST_CROP; without crop,
     * the task has already copied the file, so it is shown and focused. On failure the field is
     * cleared. The buttons are refreshed in every branch that passes the match.
     */
    private void processNextImageStep(ImageControl finishedPage, boolean processResult) {
        // The broadcast can arrive after the activity is gone; without one there are no views to
        // update.
        if (getActivity() == null) {
            Log.w(TAG, "Activity is lost on doNextImageProcessingStep");
            return;
        }
        FormField page = null;
        if (lastUsedAttr != null) {
            page = wizard.findChild(lastUsedAttr);
        }
        if (page == null || !page.getTitle().equals(finishedPage.getTitle())) {
            Log.e(TAG, "expected next image step tags do not match");
        } else {
            if (processResult) {
                if (finishedPage.getProcessingConfig().crop) {
                    Log.i(TAG, "Image size before crop: " + new File(finishedPage.getTempImagePath()).length());
                    Uri restoreImage = null;
                    // A restore uri is passed to the editor only when backupOriginal is set and
                    // ApplicationContextHandler.enabled is false; those are the same conditions
                    // under which ImageProcessTask wrote the original copy.
                    if (!ApplicationContextHandler.enabled && finishedPage.getProcessingConfig() != null
                            && finishedPage.getProcessingConfig().backupOriginal) {
                        restoreImage = Uri.fromFile(new File(finishedPage.getOriginalImagePath()));
                    }
                    // Source and destination are the same temp file, so the editor overwrites it
                    // in place.
                    ImageEditor editor = ImageEditor.create(Uri.fromFile(new File(finishedPage.getTempImagePath())),
                            Uri.fromFile(new File(finishedPage.getTempImagePath())), restoreImage);
                    // Scanner mode fixes the crop to a 210:297 aspect ratio and applies the
                    // offsets held by CameraCaptureFragment.
                    if (finishedPage.getProcessingConfig().scanner) {
                        int width = 210;
                        int height = 297;
                        editor.withAspectRatio(width, height)
                                .withOffsets(Integer.valueOf(CameraCaptureFragment.cropOffsetY), null,
                                        Integer.valueOf(CameraCaptureFragment.cropOffsetX), null);
                    }
                    editor.withConfig(finishedPage.getProcessingConfig())
                            .start(getActivity().getApplicationContext(), this);
                } else {
                    loadImage(finishedPage.getImageUri(), finishedPage.getImageViewId());
                    DynamicView holder = holders.get(finishedPage.getTitle());
                    if (holder == null) {
                        if (finishedPage.hasComponent()) {
                            holder = holders.get(finishedPage.getComponent().getKey());
                        }
                    }
                    if (holder != null) {
                        if (holder.isShown()) {
                            holder.getView().setFocusableInTouchMode(true);
                            holder.getView().requestFocus();
                        }
                    }

                }
            } else {
                finishedPage.clear();
                wizard.notifyListener();
                ((ImageView) getActivity().findViewById(finishedPage.getImageViewId())).setImageDrawable(null);
            }
            refreshImageButtons(finishedPage);
        }
    }

    /**
     * An empty file name shows the take button (and the pick button, which may be absent) and
     * hides clear; a stored file name does the reverse.
     */
    private void refreshImageButtons(ImageControl p) {
        Button createButton = (Button) getActivity().findViewById(p.getTakePictureId());
        Button clearButton = (Button) getActivity().findViewById(p.getClearPictureId());
        createButton.setVisibility(TextUtils.isEmpty(p.getFileName()) ? View.VISIBLE : View.GONE);
        clearButton.setVisibility(TextUtils.isEmpty(p.getFileName()) ? View.GONE : View.VISIBLE);
        Button camButton = (Button) getActivity().findViewById(p.getPickPictureId());
        if (camButton != null) {
            camButton.setVisibility(TextUtils.isEmpty(p.getFileName()) ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Creates the input view for one field and wires its listeners. Edits are written into the
     * page values under the field's storage key, then notifyListener is called. The returned array
     * holds the view, plus the picture input's external part when it has one. Unknown field types
     * get an empty placeholder layout so that callers can always read index 0.
     */
    private LinearLayout[] createPageViews(final FormField field) {
        if (field instanceof TextControl) {
            final TextControl pg = ((TextControl) field);
            final TextFieldView fo = new TextFieldView(pg, getActivity());
            fo.setTextChangeListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                // Stores each edit; a field with a validator is checked first. The value is stored
                // even when invalid; only the red background and a toast mark it.
                @Override
                public void afterTextChanged(Editable s) {
                    String value;
                    if (s != null) {
                        value = s.toString();
                    } else {
                        value = null;
                    }
                    if (pg.hasValidator()) {

                        // The previous validation toast is cancelled before each check, so only
                        // the latest message stays up.
                        if (validationToast != null) {
                            validationToast.cancel();
                            validationToast = null;
                        }
                        if (!(pg.getValidator().isValid(value))) {
                            fo.getEditText().setBackgroundColor(getResources().getColor(R.color.background_red));

                            validationToast = Toast.makeText(getActivity(), pg.getValidator().getValidationMessage(), Toast.LENGTH_LONG);
                            validationToast.show();
                        } else {
                            // Restores the default look by copying the background of a new
                            // EditText, undoing the red background from an earlier invalid value.
                            fo.getEditText().setBackground(new EditText(getActivity()).getBackground());
                        }
                    }
                    wizard.getValues().putString(fo.getField().getStorageKey(), value);
                    wizard.notifyListener();
                }
            });
            return new LinearLayout[]{fo};
        } else if (field instanceof BooleanField) {
            final BooleanField pg = ((BooleanField) field);
            final CheckBoxField fo = new CheckBoxField(pg, getActivity());
            // Stores the checked state as a boolean under the field's key.
            fo.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                    wizard.getValues().putBoolean(fo.getField().getStorageKey(), isChecked);
                    wizard.notifyListener();
                }
            });
            return new LinearLayout[]{fo};
        } else if (field instanceof ImageControl) {

            ImageControl imageControl = ((ImageControl) field);

            final PictureInputView fo = new PictureInputView(imageControl, getActivity());

            // With a camera, a new temp file is allocated and its name stored before launch, so
            // the result handlers know where the capture goes. From API 22 (LOLLIPOP_MR1) with
            // camera2Enabled, the in-app CameraActivity is used; otherwise the system capture
            // intent writes to the file. Without a camera, a test image is written, copied and
            // shown at once, with a camera-error toast.
            fo.setOnTakePictureClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    if (SystemUtils.isCameraAvailable()) {

                        File imageFile = ImageUtils.newTmpImageFile();

                        if (imageFile != null) {
                            fo.getField().setFileName(imageFile.getName());
                            wizard.getValues().putString(fo.getField().getStorageKey(), fo.getField().getFileName());
                            wizard.notifyListener();

                            lastUsedAttr = field.getRequestCode();
                            if (fo.getField().getProcessingConfig().camera2Enabled && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {

                                Intent takePictureIntent = new Intent(getActivity(), CameraActivity.class);
                                takePictureIntent.putExtra("filePath", imageFile.getAbsolutePath());
                                takePictureIntent.putExtra("config", fo.getField().getProcessingConfig());

                                // The in-app camera does not write to the media store, so no
                                // gallery cleanup is needed after it.
                                lastMediaPictureId = null;
                                startActivityForResult(takePictureIntent, takePictureRequest);
                            } else {
                                Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                                if (takePictureIntent.resolveActivity(getActivity().getPackageManager()) != null) {

                                    // The newest media id is recorded before the system camera
                                    // runs, so the result handler can delete the extra copies it
                                    // adds.
                                    lastMediaPictureId = ImageUtils.latestImageId();
                                    takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(imageFile));
                                    startActivityForResult(takePictureIntent, takePictureRequest);
                                } else {
                                    Toast.makeText(getActivity().getApplicationContext(), "Image create error permission error", Toast.LENGTH_SHORT).show();
                                }
                            }
                        } else {
                            Toast.makeText(getActivity().getApplicationContext(), "Image create error", Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        File source = ImageUtils.newTmpImageFile();
                        ImageUtils.writeTestImage(source);

                        fo.getField().setOriginalFileName(source.getName());
                        fo.getField().setFileName(source.getName());
                        fo.getField().notifyListener();
                        wizard.notifyListener();

                        prepareImageFile(fo.getField().getTempImagePath(), fo.getField().getImageUri(), false);
                        loadImage(fo.getField().getImageUri(), fo.getField().getImageViewId());
                        refreshImageButtons(fo.getField());

                        lastUsedAttr = field.getRequestCode();

                        Toast.makeText(getActivity().getApplicationContext(), getString(R.string.wizard_camera_error), Toast.LENGTH_LONG).show();

                    }
                }
            });

            // Checks that some app can handle ACTION_GET_CONTENT for images. It then allocates a
            // temp file name and stores it, and the result handler copies the picked content into
            // that file.
            fo.setOnPickPictureClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    lastUsedAttr = field.getRequestCode();
                    Intent pickPictureIntent = new Intent();
                    pickPictureIntent.setType("image/*");
                    pickPictureIntent.setAction(Intent.ACTION_GET_CONTENT);
                    if (pickPictureIntent.resolveActivity(getActivity().getPackageManager()) != null) {
                        File imageFile = ImageUtils.newTmpImageFile();
                        if (imageFile != null) {
                            fo.getField().setFileName(imageFile.getName());
                            wizard.getValues().putString(fo.getField().getStorageKey(), fo.getField().getFileName());
                            wizard.notifyListener();

                            lastUsedAttr = field.getRequestCode();

                            startActivityForResult(pickPictureIntent, pickPictureRequest);
                        } else {
                            Toast.makeText(getActivity().getApplicationContext(), "Image create error", Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        Toast.makeText(getActivity().getApplicationContext(), "No gallery installed", Toast.LENGTH_SHORT).show();
                    }
                }
            });

            // Clearing resets the field, notifies the field and the page, empties the image and
            // restores the buttons.
            fo.setOnImageClearClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    fo.getField().clear();
                    fo.getField().notifyListener();
                    wizard.notifyListener();
                    ((ImageView) getActivity().findViewById(fo.getField().getImageViewId())).setImageDrawable(null);
                    refreshImageButtons(fo.getField());
                }
            });

            // A view tagged "imageError" by loadImage shows an error toast instead of an empty
            // preview; otherwise the preview gets uriPrefix plus file name.
            fo.setOnImageClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (TextUtils.equals((String) fo.getImageView().getTag(), "imageError")) {
                        Toast.makeText(getActivity(), getResources().getString(R.string.review_image_error), Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(getActivity(), ImagePreviewActivity.class);
                        intent.putExtra("imageUri", fo.getField().getUriPrefix() + fo.getField().getFileName());
                        startActivity(intent);
                    }

                }
            });

            if (fo.getExternalPart() != null) {
                return new LinearLayout[]{fo, fo.getExternalPart()};
            }
            return new LinearLayout[]{fo};
        } else if (field instanceof FormItem) {
            final FormItem item = ((FormItem) field);
            final SignatureFieldView fo = new SignatureFieldView(item, getActivity());

            fo.setOnImageClearClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    fo.getField().clear();
                    fo.getField().notifyListener();
                    ((ImageView) getActivity().findViewById(fo.getField().getImageViewId())).setImageDrawable(null);
                    fo.getTakeSignatureButton().setVisibility(View.VISIBLE);
                    fo.getClearSignatureButton().setVisibility(View.GONE);
                }
            });

            fo.setOnImageClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(getActivity(), ImagePreviewActivity.class);
                    intent.putExtra("imageUri", fo.getField().getUriPrefix() + fo.getField().getFileName());
                    startActivity(intent);
                }
            });
            // Allocates the temp file that the signature screen writes to and stores its name
            // first; handleResult later acts only when this name exists.
            fo.setOnTakeSignatureClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(getActivity(), SignatureActivity.class);
                    File signatureImage = ImageUtils.newTmpImageFile();
                    if (signatureImage != null) {
                        intent.putExtra("signature_image_location", signatureImage.getAbsolutePath());
                        fo.getField().setFileName(signatureImage.getName());
                        wizard.getValues().putString(fo.getField().getStorageKey(), fo.getField().getFileName());
                        wizard.notifyListener();

                        lastUsedAttr = field.getRequestCode();

                        startActivityForResult(intent, signatureRequest);
                    } else {
                        Toast.makeText(getActivity(), "Signature image create error", Toast.LENGTH_SHORT).show();
                    }

                }
            });
            return new LinearLayout[]{fo};
        } else if (field instanceof CompoundTextField) {

            final BarcodeInputView fo = new BarcodeInputView(((CompoundTextField) field), getActivity());
            fo.setOnScanBarcodeClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // With a camera the scanner activity is started. Without one, the field is set
                    // to empty text with no type, the buttons are refreshed from that value, and a
                    // camera-error toast is shown.
                    if (SystemUtils.isCameraAvailable()) {
                        lastUsedAttr = field.getRequestCode();
                        Intent intent = new Intent(getActivity(), BarcodeScannerActivity.class);
                        startActivityForResult(intent, barcodeRequest);
                    } else {
                        File image = ImageUtils.newTmpImageFile();
                        ImageUtils.writeTestImage(image);
                        fo.getField().setText("", null);
                        fo.getField().notifyListener();

                        ((EditText) getActivity().findViewById(fo.getField().getIndex())).setText(fo.getField().getPrimaryText());
                        Button scanBarcode = (Button) getActivity().findViewById(fo.getField().getScanButtonId());
                        Button clearBarcode = (Button) getActivity().findViewById(fo.getField().getClearButtonId());
                        scanBarcode.setVisibility(TextUtils.isEmpty(fo.getField().getValue()) ? View.VISIBLE : View.GONE);
                        clearBarcode.setVisibility(TextUtils.isEmpty(fo.getField().getValue()) ? View.GONE : View.VISIBLE);

                        Toast.makeText(getActivity().getApplicationContext(), getString(R.string.wizard_camera_error), Toast.LENGTH_LONG).show();
                    }
                }
            });
            // Clearing resets the field and its text, and switches back to the scan button.
            fo.setOnBarcodeClearClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    fo.getField().clear();
                    fo.getField().notifyListener();
                    ((EditText) getActivity().findViewById(fo.getField().getIndex())).setText("");

                    fo.getReadBarcodeButton().setVisibility(View.VISIBLE);
                    fo.getClearBarcodeButton().setVisibility(View.GONE);
                }
            });
            fo.setOnTextInputListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                // Manual typing stores the text with a null type, which drops any type from a
                // scan.
                @Override
                public void afterTextChanged(Editable s) {
                    String text;
                    if (s != null) {
                        text = s.toString();
                    } else {
                        text = null;
                    }
                    fo.getField().setText(text, null);
                    wizard.notifyListener();
                }
            });

            return new LinearLayout[]{fo};
        } else if (field instanceof SpinnerField) {
            SpinnerField pg = ((SpinnerField) field);

            SelectOneInputView fo = new SelectOneInputView(pg, getActivity());

            // The position indexes the field's options; the option key at index 0 is stored.
            // Selecting "OTHER" shows the custom text input and any other option hides it.
            fo.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                    String selectedItem = null;
                    String[] item = fo.getField().getOptions().get(position);
                    if (item != null) {
                        selectedItem = item[0];
                    }
                    wizard.getValues().putString(fo.getField().getStorageKey(), selectedItem);
                    wizard.notifyListener();

                    fo.getEditText().setVisibility(TextUtils.equals(selectedItem, "OTHER") ?
                            View.VISIBLE : View.GONE);
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {

                }
            });
            fo.setOnCustomItemTextInputListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                }

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                }

                // Custom text is stored under the field's key plus "_t", the same key
                // restoreValues reads back.
                @Override
                public void afterTextChanged(Editable editable) {

                    wizard.getValues().putString(fo.getField().getStorageKey() + "_t", (editable != null) ?
                            editable.toString() : null);
                    wizard.notifyListener();

                }
            });
            return new LinearLayout[]{fo};
        } else {
            return new LinearLayout[]{new LinearLayout(getActivity())};
        }

    }


    /**
     * Linear search by rule tag that returns the first match. It iterates controllers directly, so
     * it needs finishBuild to have created them.
     */
    private FieldController findControllerById(String id) {
        for (FieldController controller : controllers) {
            if (TextUtils.equals(id, controller.getRuleTag())) {
                return controller;
            }
        }
        return null;
    }

    /**
     * Focuses the first id that has a view holder, or failing that the first controller with a
     * non-null root, and flashes it. For example, with ["a", "b"], where only "b" has a holder,
     * "b" gets focus even if a controller is tagged "a".
     */
    private void focusFirstError(List<String> ids) {
        View toFocus = null;
        FieldController controller = null;
        for (String id : ids) {
            DynamicView holder = holders.get(id);
            if (holder != null) {
                toFocus = holder.getView();
                break;
            }
        }
        if (toFocus == null) {
            for (String id : ids) {
                controller = findControllerById(id);
                if (controller != null) {
                    if (controller.getRoot() != null) {
                        toFocus = controller.getRoot();
                        break;
                    }
                }
            }
        }

        if (toFocus != null) {
            toFocus.setFocusableInTouchMode(true);
            // Clearing focus first makes the view go through a fresh focus gain, even if it
            // already held focus.
            toFocus.clearFocus();
            toFocus.requestFocus();

            // Fades from light red to 0xFFFFFF over 2.5 s. That end value has zero alpha, so the
            // highlight fades to transparent rather than to opaque white.
            ObjectAnimator anim = ObjectAnimator.ofObject(toFocus, "backgroundColor",
                    new ArgbEvaluator(), Color.argb(255, 255, 204, 204), 0xFFFFFF);
            anim.setDuration(2500);
            anim.start();
        }
    }

    /**
     * Only one dialog at a time. Touches outside it do not dismiss it, so it stays until
     * hideProgress runs.
     */
    public void showProgress(String text) {
        hideProgress();

        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setMessage(text);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();
    }

    /**
     * Dismisses only a dialog that is showing; the reference is kept and replaced on the next
     * showProgress.
     */
    public void hideProgress() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    /**
     * Post-processes a captured or picked image for one field, then reports the outcome by local
     * broadcast instead of calling back directly. The progress dialog is shown before the work
     * starts and hidden when it finishes or is cancelled.
     */
    public class ImageProcessTask extends AsyncTask<Void, Void, Boolean> {

        private int resultCode;
        private ImageControl page;
        private String logTag = ImageProcessTask.class.getName();
        private Context appContext;

        ImageProcessTask(int resultCode, ImageControl page) {
            this.resultCode = resultCode;
            this.page = page;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The application context is captured on the main thread, so the result broadcast can
            // still be sent after the fragment's activity is gone.
            appContext = getActivity().getApplicationContext();
            showProgress(getString(R.string.crop__wait));
        }

        /**
         * Returns false when the field has no file name, the result code is not RESULT_OK, or the
         * temp image cannot be decoded. Otherwise it keeps a backup of the original when
         * ApplicationContextHandler.enabled is false, and rotates the image. Without crop it then
         * processes, optionally recompresses and copies the file to the image uri. With crop those
         * steps are left to the editor.
         */
        @Override
        protected Boolean doInBackground(Void... voids) {
            String tempImageLoc = page.getFileName();
            Boolean compress = false;

            if (tempImageLoc == null) {
                Log.e(logTag, "unexpected image location null");
            } else if (resultCode != Activity.RESULT_OK) {
                Log.i(logTag, "take image result code is not ok");
            } else {
                Bitmap bitmap = ImageUtils.decodeRgb565(page.getTempImagePath());
                if (bitmap != null) {
                    if (!ApplicationContextHandler.enabled) {
                        FileUtils.copyFile(page.getTempImagePath(), page.getOriginalImagePath());
                    }
                    File k = new File(page.getTempImagePath());
                    Log.i(logTag, "Image file size from camera: " + k.length());

                    Bitmap newBitmap = ImageUtils.rotateAndSave(page.getTempImagePath());
                    if (newBitmap != null) {
                        bitmap = newBitmap;
                    }
                    // Without crop, processing happens here. With crop, the file is left rotated
                    // but otherwise unchanged for the editor.
                    if (!page.getProcessingConfig().crop) {
                        Bitmap newMap = ImageProcessor.process(page.getProcessingConfig(), bitmap);
                        if (newMap != null) {
                            compress = true;
                            bitmap = newMap;
                        }

                        if (!ApplicationContextHandler.enabled) {
                            if (page.getProcessingConfig() != null && page.getProcessingConfig().backupOriginal) {
                                ImageProcessor.processFile(page.getOriginalImagePath(), page.getOriginalImagePath());
                            }
                        }
                        // Recompression happens when processing produced a new bitmap or a JPEG
                        // quality is configured. A configured quality wins, for example 80 gives
                        // 80; otherwise 95 is used. With no new bitmap and quality 0, the file is
                        // left as rotateAndSave wrote it.
                        int quality = 0;
                        if (compress || (page.getProcessingConfig() != null && page.getProcessingConfig().jpegQuality > 0)) {
                            if (page.getProcessingConfig() != null && page.getProcessingConfig().jpegQuality > 0) {
                                quality = page.getProcessingConfig().jpegQuality;
                            } else {
                                quality = 95;
                            }
                            // The size actually written is recorded in the config and stored back
                            // on the field.
                            page.getProcessingConfig().realImageWidth = bitmap.getWidth();
                            page.getProcessingConfig().realImageHeight = bitmap.getHeight();
                            page.setProcessingConfig(page.getProcessingConfig());
                            ImageUtils.compressToJpegFile(bitmap, new File(page.getTempImagePath()), quality);
                        }
                        k = new File(page.getTempImagePath());
                        Log.i(logTag, "Image file size after edit: " + k.length());
                        ImageUtils.copyImage(page.getTempImagePath(), page.getImageUri(),
                                page.getProcessingConfig().backupOriginal, useSdCard);
                    }
                    return true;

                } else {
                    Log.e(logTag, "unexpected image null");
                }
            }
            return false;
        }

        /**
         * Broadcasts the field title and the outcome. The fragment's receiver only gets it while
         * the fragment is resumed; if a view build is running, it is queued for replay.
         */
        protected void finishProcessing(Boolean result) {
            Intent intent = new Intent();
            intent.putExtra("tag", page.getTitle());
            intent.putExtra("success", result);
            intent.setAction("IMAGE_PROCESS_RESULT_BROADCAST");
            LocalBroadcastManager.getInstance(appContext).sendBroadcast(intent);
            hideProgress();
        }

        /**
         * A cancelled task sends no broadcast, so the field keeps its file name and the buttons
         * are not refreshed.
         */
        @Override
        protected void onCancelled() {
            hideProgress();
        }

        @Override
        protected void onPostExecute(Boolean result) {

            finishProcessing(result);
        }
    }

    /**
     * Holds at most one activity result and one broadcast that arrived during a view build; a
     * later one of the same kind overwrites the earlier.
     */
    private static class PendingResult {

        int requestCode;
        int resultCode;
        Intent resultData;
        boolean hasResult;
        boolean hasBroadcast;
        Intent broadcastIntent;
    }

    /**
     * Builds the page's field views. onPreExecute prepares the spinners on the main thread,
     * doInBackground builds the layout and the holders, and finishBuild attaches them. Activity
     * results and broadcasts that arrive in the meantime are recorded in pending and replayed at
     * the end.
     */
    public class ViewBuildTask extends AsyncTask<Void, Void, Boolean> {


        /**
         * Set only in finishBuild; onSaveInstanceState checks it to decide whether pending must be
         * kept for the next instance.
         */
        private boolean built;
        LinearLayout layout = null;
        /**
         * Starts empty unless the constructor receives a pending result restored from a previous
         * instance.
         */
        private PendingResult pending = new PendingResult();

        public ViewBuildTask(PendingResult pending) {
            if (pending != null) {
                this.pending = pending;
            }
        }

        public boolean isBuilt() {
            return built;
        }

        /**
         * Overwrites any earlier queued result; only the latest one is replayed.
         */
        public void setResult(int requestCode, int resultCode, Intent resultData) {
            pending.hasResult = true;
            pending.requestCode = requestCode;
            pending.resultCode = resultCode;
            pending.resultData = resultData;
        }


        public void setBroadcast(Intent broadcastIntent) {
            this.pending.hasBroadcast = true;
            this.pending.broadcastIntent = broadcastIntent;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            for (FormField field : wizard.getChildren()) {
                if (field instanceof SpinnerField) {
                    SpinnerField pf = (SpinnerField) field;
                    pf.spinner = (Spinner) LayoutInflater.from(getActivity()).inflate(R.layout.custom_spinner, null);
                    List<String> items = new ArrayList<>();
                    // Each option pair's index 1 is the label shown in the list, while index 0 is
                    // the key that is stored (see onItemSelected and restoreValues).
                    for (String[] pair : pf.getOptions()) {
                        items.add(pair[1]);
                    }
                    ArrayAdapter<String> dataAdapter = new ArrayAdapter<>(WizardPageFragment.this.getActivity(),
                            android.R.layout.simple_spinner_item, items);
                    dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                    pf.spinner.setAdapter(dataAdapter);
                }
            }
        }

        /**
         * Builds the whole field layout and assigns holders. Any exception is logged and returns
         * false, and finishBuild then attaches nothing.
         */
        @Override
        protected Boolean doInBackground(Void... voids) {
            try {
                LinearLayout mainLayout = new LinearLayout(WizardPageFragment.this.getActivity());
                mainLayout.setOrientation(LinearLayout.VERTICAL);
                mainLayout.setLayoutParams(new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT
                ));
                holders = buildViewHolders(mainLayout, wizard);
                layout = mainLayout;
                return true;
            } catch (Exception e) {
                Log.e(TAG, "building the page's field views failed", e);
            }
            return false;
        }

        /**
         * Attaches the built layout, then creates controllers and restores values; both need the
         * attached views. Nothing happens if the build failed, was cancelled, or the activity is
         * gone. Notifications are re-enabled in a later message. Then a queued broadcast and a
         * queued result are replayed, in that order.
         */
        protected void finishBuild(Boolean result) {
            if (!result) {
                return;
            }
            if (isCancelled()) {
                return;
            }
            Activity activity = getActivity();
            if (activity == null) {
                return;
            }

            built = true;
            // The build has finished, so any queued result saved for this page is no longer
            // needed.
            savedResults.remove(wizard.getKey());

            multiItemsWrap.addView(layout);
            controllers = createControllers(wizard.getFieldSets());

            restoreValues();

            notifyControllers();
            new Handler().post(
                    new Runnable() {
                        @Override
                        public void run() {
                            wizard.setSuppressNotify(false);
                            wizard.notifyListener();
                        }
                    }
            );

            // replay what arrived while the views were being built
            if (pending.hasBroadcast) {
                handleBroadcast(pending.broadcastIntent);
            }
            if (pending.hasResult) {
                handleResult(pending.requestCode, pending.resultCode, pending.resultData, "async");

            }

            // From here on, activity results and broadcasts are handled directly instead of being
            // queued.
            viewBuildTask = null;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            finishBuild(result);
        }
    }
}

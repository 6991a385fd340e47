/*
 * Shows a read-only review list of the wizard's answers, grouped into titled sections, and passes
 * taps on a row to the hosting activity. The host must implement ReviewCallbacks, which supplies
 * the FormController. The fragment registers as that controller's field listener, so every field
 * change rebuilds the shared items list through onFieldChanged, and ReviewAdapter renders that
 * list as header, image or label/value rows. If the wizard is unavailable when the fragment
 * attaches, onActivityCreated fetches it, builds the rows and installs the adapter.
 */
package msc.loctracker.fieldservice.android.wizard.ui;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import msc.loctracker.fieldservice.android.ImagePreviewActivity;
import msc.loctracker.fieldservice.android.R;
import msc.loctracker.fieldservice.android.utils.SystemUtils;
import msc.loctracker.fieldservice.android.wizard.form.Answer;
import msc.loctracker.fieldservice.android.wizard.form.FieldListener;
import msc.loctracker.fieldservice.android.wizard.form.FormController;
import msc.loctracker.fieldservice.android.wizard.form.FormField;
import msc.loctracker.fieldservice.android.wizard.form.SummaryItem;
import msc.loctracker.fieldservice.android.wizard.form.SummarySection;

public class ReviewFragment extends ListFragment implements FieldListener {
    @SuppressWarnings("unused")
    private static final String TAG = "msc.loctracker.fieldservice.android.wizard.ui.i";
    /**
     * Set in onAttach, or in onActivityCreated when the host returned null at attach time; whether
     * it is null decides which of those paths creates the adapter.
     */
    private FormController wizard;
    private ReviewCallbacks callbacks;
    /**
     * Flattened rows in display order: each section that has content adds one HEADER item followed
     * by its items with non-empty values. The whole list is replaced on each field change and is
     * read by position in both the adapter and onListItemClick.
     */
    private List<SummaryItem> items;
    private ReviewAdapter adapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The adapter is created here only if attaching already obtained the wizard. Otherwise
        // onActivityCreated() creates it.
        if (wizard != null) {
            adapter = new ReviewAdapter();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(
                R.layout.fragment_page, container, false);

        TextView titleText = ((TextView) rootView.findViewById(android.R.id.title));
        titleText.setText(R.string.review);
        titleText.setTextColor(getResources().getColor(R.color.review_green));

        final ListView listView = ((ListView) rootView.findViewById(android.R.id.list));

        if (wizard != null) {
            setListAdapter(adapter);
        }

        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Reached only when onAttach got no wizard, so the callbacks are read from the activity
        // again and the whole setup runs here; getWizard() must return non-null now, or
        // addListener throws.
        if (wizard == null) {
            callbacks = (ReviewCallbacks) getActivity();
            wizard = callbacks.getWizard();
            wizard.addListener(this);
            // The rows are built before the adapter is set because getCount reads items.size() and
            // would fail on a null list.
            refreshItems();
            adapter = new ReviewAdapter();
            setListAdapter(adapter);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        if (!(activity instanceof ReviewCallbacks)) {
            throw new ClassCastException("Activity must implement fragment's callbacks");
        }

        callbacks = (ReviewCallbacks) activity;

        // When the wizard already exists here, onCreate creates the adapter and onCreateView
        // installs it.
        wizard = callbacks.getWizard();
        if (wizard != null) {
            wizard.addListener(this);
            refreshItems();
        }
    }

    /**
     * Rebuilds the rows by calling the change handler with no field, since onFieldChanged ignores
     * its argument.
     */
    public void refreshItems() {
        onFieldChanged(null);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        callbacks = null;

        // Unregisters from the controller so later field changes no longer rebuild this fragment's
        // rows.
        wizard.removeListener(this);
    }

    @Override
    public void onFieldChanged(FormField field) {
        // Each field appends the sections it contributes, following the controller's field order.
        ArrayList<SummarySection> summarySections = new ArrayList<>();

        for (FormField formField : wizard.getFields()) {
            formField.collectSummary(summarySections);
        }

        ArrayList<SummaryItem> summaryItems = new ArrayList<>();
        for (SummarySection section : summarySections) {
            // Empty items are filtered out first so that a section with nothing left gets no
            // header. For example, a section whose two items are both blank adds nothing, while a
            // section with one filled item adds a header plus that item.
            List<SummaryItem> pendingItems = new ArrayList<>();

            for (SummaryItem item : section.getItems()) {
                if (hasContent(item)) {
                    pendingItems.add(item);
                }
            }

            if (!pendingItems.isEmpty()) {
                // The header row carries the section's title as its label, the section's key, no
                // value, no field and the section's header images.
                SummaryItem sectionTitleItem = new SummaryItem(
                        section.getTitle(), null, section.getKey(),
                        SummaryItem.ItemType.HEADER, null);
                sectionTitleItem.setHeaderImages(section.getHeaderImages());

                summaryItems.add(sectionTitleItem);
                summaryItems.addAll(pendingItems);
            }
        }

        items = summaryItems;

        // Before the adapter exists, only items is updated; the adapter reads that list once it is
        // set.
        if (adapter != null)
            adapter.notifyDataSetInvalidated();
    }

    /**
     * An item counts only when its value is neither null nor empty.
     */
    private boolean hasContent(SummaryItem item) {
        return !TextUtils.isEmpty(item.getValue());
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // The position indexes items directly, so tapping a header row reports the section key and
        // a null field.
        callbacks.onReviewItemSelected(items.get(position).getKey(),
                items.get(position).getField());
    }

    public interface ReviewCallbacks {
        FormController getWizard();
        void onReviewItemSelected(String key, FormField field);
    }

    private class ReviewAdapter extends BaseAdapter {
        @Override
        @SuppressWarnings("UnnecessaryBoxing")
        public Object getItem(int position) {
            return (items.get(position));
        }

        @Override
        public long getItemId(int position) {
            // IDs come from each item's hashCode, so whether they stay equal after items is
            // rebuilt depends on SummaryItem's hashCode.
            return (items.get(position).hashCode());
        }

        @Override
        public boolean hasStableIds() {
            return (true);
        }

        @Override
        public View getView(final int position, View convertView,
                            ViewGroup parent) {
            // convertView is never reused, so every call inflates a fresh row from one of three
            // layouts.
            LayoutInflater inflater = LayoutInflater.from(getActivity());
            SummaryItem summaryItem = items.get(position);
            View viewItem;

            if (summaryItem.getItemType() == SummaryItem.ItemType.HEADER) {
                viewItem = inflater.inflate(R.layout.list_item_review_header, parent,
                        false);

                ((TextView) viewItem.findViewById(R.id.separator))
                        .setText(summaryItem.getLabel());

                // The image strip appears only when the header has images. A tapped image opens a
                // preview with its uri if it is downloaded; otherwise a toast is shown.
                if (summaryItem.getHeaderImages() != null) {
                    LinearLayout attachments = (LinearLayout) viewItem.findViewById(
                            R.id.review_title_images);

                    attachments.setVisibility(View.VISIBLE);
                    attachments.addView(new ImageListView(summaryItem.getHeaderImages(), getActivity()) {
                        @Override
                        public void onImageClicked(Answer answer) {
                            if (answer.isDownloaded()) {
                                Intent intent = new Intent(ReviewFragment.this.getActivity(), ImagePreviewActivity.class);
                                intent.putExtra("imageUri", answer.getUri());
                                ReviewFragment.this.getActivity().startActivity(intent);
                            } else
                                Toast.makeText(ReviewFragment.this.getActivity(), ReviewFragment.this.getActivity()
                                        .getString(R.string.messages_go_file_not_downloaded_toast),
                                        Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            } else if (summaryItem.getItemType() == SummaryItem.ItemType.IMAGE) {
                if (TextUtils.isEmpty(summaryItem.getValue())) {
                    //Show an empty field
                    viewItem = inflater.inflate(R.layout.list_item_review, parent,
                            false);
                    ((TextView) viewItem.findViewById(android.R.id.text1))
                            .setText(summaryItem.getLabel());
                    ((TextView) viewItem.findViewById(android.R.id.text2))
                            .setText(SystemUtils.getStringResource(R.string.review_no_image));
                } else {
                    //Show an image
                    viewItem = inflater.inflate(R.layout.list_item_review_image, parent,
                            false);
                    ((TextView) viewItem.findViewById(R.id.review_image_text))
                            .setText(summaryItem.getLabel());

                    if (summaryItem.getValue() != null) {
                        ImageView reviewImage = ((ImageView) viewItem.findViewById(R.id.review_image));
                        reviewImage.setImageURI(Uri.parse(summaryItem.getValue()));
                        reviewImage.setAdjustViewBounds(true);
                        reviewImage.setTag(null);

                        // When the uri yields no drawable, the row shows an error icon without
                        // bounds adjustment and is tagged imageError; a loaded image keeps a null
                        // tag.
                        if (reviewImage.getDrawable() == null) {
                            //No image is available - set an error icon
                            reviewImage.setAdjustViewBounds(false);
                            reviewImage.setImageDrawable(
                                    getResources().getDrawable(R.drawable.ic_not_interested_black_48dp));
                            reviewImage.setTag("imageError");
                        }
                    }

                }
            } else {
                // Any other item type is shown as a label over its value text.
                viewItem = inflater.inflate(R.layout.list_item_review, parent,
                        false);
                ((TextView) viewItem.findViewById(android.R.id.text1))
                        .setText(summaryItem.getLabel());
                ((TextView) viewItem.findViewById(android.R.id.text2))
                        .setText(summaryItem.getValue());
            }

            return (viewItem);
        }

        /**
         * A single view type is reported for all rows even though the layouts differ; this stays
         * consistent only because getView ignores convertView.
         */
        @Override
        public int getItemViewType(int position) {
            return (0);
        }

        @Override
        public int getViewTypeCount() {
            return (1);
        }

        @Override
        public int getCount() {
            return (items.size());
        }

        @Override
        public boolean areAllItemsEnabled() {
            return (true);
        }
    }
}

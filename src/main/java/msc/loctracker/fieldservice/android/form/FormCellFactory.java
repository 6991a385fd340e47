/*
 * Builds one TableRow per form question, holding a caption plus an input or display chosen by the
 * attribute's type, and wraps it in a FormCell. createCell drops hidden questions, then sends each
 * attribute to an editable or read-only builder according to its type. Editable builders share the
 * caller's Bundle as form state keyed by the cell position, with "_" and "_full" suffixes for
 * extra values: user edits are written there, and on rebuild a bundle value wins over the
 * attribute's stored data. Image, signature and barcode buttons report to a CellActionListener,
 * and the public bindImage switches thumbnail, buttons and placeholder by view tag.
 */
package msc.loctracker.fieldservice.android.form;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TableRow;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import msc.loctracker.fieldservice.android.R;
import msc.loctracker.fieldservice.android.utils.ImageUtils;
import msc.loctracker.json.Attribute;
import msc.loctracker.json.AttributeEx;
import msc.loctracker.json.ItemMetaUtils;

public class FormCellFactory {

    /**
     * Returns null for a hidden question, otherwise a cell whose view the chosen builder fills in.
     * position is both the cell's position and the bundle key used by editable rows, and editable
     * is also stored as the cell's required flag.
     */
    public static FormCell createCell(final Attribute listener, final AttributeEx question, final Context context, final Bundle bundle, final int position, boolean editable, final CellActionListener cellListener) {

        if(question.isHidden()){
            return null;
        }

        // The view starts null and each builder sets it with setView; a type without a case in the
        // switch leaves it null.
        final FormCell cell = new FormCell(listener, question, position, null, editable);

        if (editable) {
            buildEditableCell(cell, context, bundle, position, cellListener);
        } else {
            buildReadOnlyCell(cell, context, cellListener);
        }

        return  cell;

    }

    /**
     * Maps each attribute type to an input row. NUMERIC, TEXT, DATE, ATTRIBUTE and ENTITY all
     * share the plain multi-line text row, so no per-type input restriction is applied here.
     */
    private static void buildEditableCell(final FormCell cell, final Context context, final Bundle bundle, final int position, final CellActionListener cellListener) {

        switch (cell.getAttribute().getType()) {
            case NUMERIC:
                buildEditTextRow(cell, context, bundle, position);
                break;
            case TEXT:
                buildEditTextRow(cell, context, bundle, position);
                break;
            case BOOLEAN:
                buildBooleanRow(cell, context, bundle, position);
                break;
            case DATE:
                buildEditTextRow(cell, context, bundle, position);
                break;
            case IMAGE:
                buildImageRow(cell, context, bundle, position, cellListener);
                break;
            case ATTRIBUTE:
                buildEditTextRow(cell, context, bundle, position);
                break;
            case ENTITY:
                buildEditTextRow(cell, context, bundle, position);
                break;
            // SELECT_ONE gets a spinner plus a free-text field for the OTHER code; BARCODE pairs a
            // text field with a scan button.
            case SELECT_ONE:
                buildSelectRow(cell, context, bundle, position);
                break;
            case BARCODE:
                buildBarcodeRow(cell, context, bundle, position, cellListener);
                break;
            case SIGNATURE:
                buildSignatureRow(cell, context, bundle, position, cellListener);
                break;
        }
    }

    /**
     * The read-only mapping differs from the editable one: BARCODE is shown as plain text, and
     * SIGNATURE reuses the image row, so tapping a signature reports onImageViewed rather than
     * onSignatureViewed. No bundle is passed, so only the attribute's stored values are displayed.
     */
    private static void buildReadOnlyCell(final FormCell cell, final Context context, final CellActionListener cellListener) {

        switch (cell.getAttribute().getType()) {
            case NUMERIC:
                buildReadOnlyTextRow(cell, context);
                break;
            case TEXT:
                buildReadOnlyTextRow(cell, context);
                break;
            case BOOLEAN:
                buildReadOnlyBooleanRow(cell, context);
                break;
            case DATE:
                buildReadOnlyTextRow(cell, context);
                break;
            case IMAGE:
                buildReadOnlyImageRow(cell, context, cellListener);
                break;
            case ATTRIBUTE:
                buildReadOnlyTextRow(cell, context);
                break;
            case ENTITY:
                buildReadOnlyTextRow(cell, context);
                break;
            case SELECT_ONE:
                buildReadOnlySelectRow(cell, context);
                break;
            case BARCODE:
                buildReadOnlyTextRow(cell, context);
                break;
            case SIGNATURE:
                buildReadOnlyImageRow(cell, context, cellListener);
                break;
        }
    }

    /**
     * Shows the label for the stored option code, looked up with ItemMetaUtils.findMetaValue
     * against the definition. For the OTHER code it adds the free text kept in the system params
     * under md_sito.
     */
    private static void buildReadOnlySelectRow(final FormCell cell, final Context context) {

        final Attribute attribute = cell.getAttribute();

        final TableRow row = new TableRow(context);
        row.setOrientation(TableRow.HORIZONTAL);
        row.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT));

        final TextView caption = new TextView(context);
        caption.setText(cell.getDefinition().getLabel());
        caption.setSingleLine(true);
        caption.setTextColor(context.getResources().getColor(R.color.text_light));
        final TableRow.LayoutParams captionParams = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT);
        // Margins are raw pixels: 4 around the caption and 16 on its right to separate it from the
        // value.
        captionParams.setMargins(4, 4, 16, 4);
        caption.setLayoutParams(captionParams);
        row.addView(caption);

        final String value;

        // An empty attribute shows "--"; if the lookup for a non-empty one returns null, the line
        // below is left empty.
        if (!attribute.isEmpty()) {
            value = ItemMetaUtils.findMetaValue(attribute.getFileValue(), cell.getDefinition());
        } else {
            value = "--";
        }

        final TextView field = new TextView(context);
        field.setText(value != null ? value : "");

        final LinearLayout panel = new LinearLayout(context);
        // Width 0 with weight 1 makes the panel take the row width left after the caption.
        panel.setLayoutParams(new TableRow.LayoutParams(0, TableRow.LayoutParams.WRAP_CONTENT, 1.0f));
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.addView(field);

        // The "OTHER" option carries a free text stored in the system params
        if (TextUtils.equals(attribute.getFileValue(), "OTHER")) {
            // This second line is added only when the stored code is exactly OTHER.
            final TextView field2 = new TextView(context);
            field2.setText(attribute.getSystemParams().readString("md_sito"));
            panel.addView(field2);
        }

        row.addView(panel);

        cell.setView(row);
    }

    /**
     * Displays the attribute's data through toString, or "--" when it has none. It is used for
     * every read-only type except boolean, image, signature and select.
     */
    private static void buildReadOnlyTextRow(final FormCell cell, final Context context) {

        final Attribute attribute = cell.getAttribute();

        final TableRow row = new TableRow(context);
        row.setOrientation(TableRow.HORIZONTAL);
        row.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT));

        final TextView caption = new TextView(context);
        caption.setText(cell.getDefinition().getLabel());
        caption.setSingleLine(true);
        caption.setTextColor(context.getResources().getColor(R.color.text_light));
        final TableRow.LayoutParams captionParams = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT);
        captionParams.setMargins(4, 4, 16, 4);
        caption.setLayoutParams(captionParams);
        row.addView(caption);

        final TextView field = new TextView(context);
        field.setText(attribute.getData() != null ? attribute.getData().toString() : "--");
        // Width 0 with weight 1 lets the value take the remaining row width after the caption.
        field.setLayoutParams(new TableRow.LayoutParams(0, TableRow.LayoutParams.WRAP_CONTENT, 1.0f));
        row.addView(field);

        cell.setView(row);
    }

    private static void buildReadOnlyBooleanRow(final FormCell cell, final Context context) {

        final Attribute attribute = cell.getAttribute();

        final TableRow row = new TableRow(context);
        row.setOrientation(TableRow.HORIZONTAL);
        row.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT));

        final TextView caption = new TextView(context);
        caption.setText(cell.getDefinition().getLabel());
        caption.setSingleLine(true);
        caption.setTextColor(context.getResources().getColor(R.color.text_light));
        final TableRow.LayoutParams captionParams = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT);
        captionParams.setMargins(4, 4, 16, 4);
        caption.setLayoutParams(captionParams);
        row.addView(caption);

        final CheckBox field = new CheckBox(context);
        field.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT));
        // A null boolean leaves the box unchecked, which looks the same as false.
        final Boolean userResponse = attribute.getBooleanValue();
        if (userResponse != null) {
            field.setChecked(userResponse);
        }
        // Disabled so the box shows the value but cannot be toggled.
        field.setEnabled(false);
        row.addView(field);

        cell.setView(row);
    }

    /**
     * Builds a spinner of the definition's options plus an EditText that is visible only while the
     * selected code is OTHER. The code is saved under the position key and the free text under
     * position + "_". Both are read back when the row is rebuilt, so a restored form keeps its
     * choice and text.
     */
    private static void buildSelectRow(final FormCell cell, final Context context, final Bundle bundle, final int position) {

        final TableRow row = new TableRow(context);
        row.setOrientation(TableRow.HORIZONTAL);
        row.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT));

        final Attribute attribute = cell.getAttribute();

        final TextView caption = new TextView(context);
        caption.setSingleLine(true);
        caption.setTextColor(context.getResources().getColor(R.color.text_light));
        caption.setText(cell.getDefinition().getLabel());
        caption.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT));
        // A TextView hint shows only while its text is empty, so the description appears only in
        // place of an empty label.
        caption.setHint(cell.getDefinition().getDescription());
        row.addView(caption);

        // Each triple holds the option code at index 0 and its caption at index 1. The list is
        // changed in place by the insertion below.
        final List<String[]> options = ItemMetaUtils.getMetaTriples(cell.getDefinition());

        // Leading entry for "no selection"
        String[] dummy = {null, context.getString(R.string.order_string_unknown), ""};
        // Inserting at index 0 shifts every real option by one, so spinner positions stay equal to
        // indexes in options. Its null code is what gets saved when the user picks it.
        options.add(0, dummy);

        final EditText field = new EditText(context);
        // Inflated with no parent, so the spinner is attached only when it is added to the panel
        // below.
        final Spinner field2 = (Spinner) LayoutInflater.from(context).inflate(R.layout.custom_spinner, null);

        // One-element arrays let the anonymous listeners change these values, since captured
        // locals must be final.
        final boolean[] mFirst = {true};
        final String[] mValue = {null};

        field2.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> arg0, View view, int pos, long arg3) {

                // pos indexes options directly because captionValues is built from options in the
                // same order.
                String[] value = options.get(pos);

                String valueCode = value != null ? value[0] : null;

                // The first callback is not written to the bundle and does not change the text
                // field's visibility; it still records the code in mValue. Spinner delivers a
                // callback for its initial selection when laid out, so this keeps merely building
                // the row from writing state.
                if (!mFirst[0]) {
                    // Example: picking the entry with code OTHER stores "OTHER" under the position
                    // key and shows the text field. Picking the leading entry stores null and
                    // hides the field.
                    bundle.putString("" + position, valueCode);
                    field.setVisibility(TextUtils.equals(valueCode, "OTHER") ? View.VISIBLE : View.GONE);
                }

                mFirst[0] = false;
                mValue[0] = valueCode;
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });

        // Captions follow options order, so the unknown entry is first in the spinner.
        final List<String> captionValues = new ArrayList<>();

        for (String[] option : options) {
            captionValues.add(option[1]);
        }

        // Standard platform layouts for the closed spinner and its drop-down list.
        final ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<>(context, android.R.layout.simple_spinner_item, captionValues);
        spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        field2.setAdapter(spinnerArrayAdapter);

        // Without bundle state, the attribute's data string is the code to select. "" matches no
        // entry unless some option code is empty, which leaves the spinner on the leading entry.
        String userResponse = attribute.getData() != null ? attribute.getData().toString() : "";

        // A value saved in the bundle, even the null of "no selection", overrides the attribute's
        // stored code.
        if (bundle.containsKey("" + position)) {
            // A saved null skips the matching loop below, so the spinner stays on the leading
            // entry.
            userResponse = bundle.getString("" + position);
            mValue[0] = userResponse;
        }

        if (userResponse != null) {

            // Every matching entry triggers setSelection, so with duplicate codes the last one
            // wins. Example: options [null, A, OTHER] and response OTHER select index 2.
            int index2 = 0;

            for (String[] option : options) {
                if (TextUtils.equals(option[0], userResponse)) {
                    field2.setSelection(index2);
                }

                index2++;
            }
        }

        field.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT, 1.0f));
        field.setInputType(InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        field.setSingleLine(false);
        field.setHint(cell.getDefinition().getDescription());
        // Initial visibility follows the same OTHER rule as the selection listener, because that
        // listener ignores its first callback.
        field.setVisibility(TextUtils.equals(userResponse, "OTHER") ? View.VISIBLE : View.GONE);

        // The starting text is the free text from the system params. It is set before the watcher
        // is attached, so it is not written into the bundle.
        String fieldData = attribute.getSystemParams().getString("md_sito", null);
        field.setText(fieldData);

        field.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Writes the text and re-saves the current code. Editing only the free text
                // therefore also records the selection under the position key, even when no later
                // spinner callback has come.
                bundle.putString(position + "_", s != null ? s.toString() : null);
                bundle.putString("" + position, mValue[0]);
            }
        });

        String data = null;

        // Bundle.getString returns null for a missing key, so saved free text, when present,
        // replaces the system-params text. This setText runs with the watcher attached and
        // rewrites both bundle keys.
        if (bundle.getString(position + "_") != null) {
            data = bundle.getString(position + "_");
        }

        if (data != null) {
            field.setText(data);
        }

        final LinearLayout panel = new LinearLayout(context);
        panel.setLayoutParams(new TableRow.LayoutParams(0, TableRow.LayoutParams.WRAP_CONTENT, 1.0f));
        panel.setOrientation(LinearLayout.VERTICAL);
        // The spinner sits above the free-text field in a vertical panel that fills the width left
        // after the caption.
        panel.addView(field2);
        panel.addView(field);

        row.addView(panel);

        cell.setView(row);

    }

    /**
     * Free-text row used for several types. The attribute's data is the starting text, and
     * anything typed is saved as a string under the rowIndex key.
     */
    private static void buildEditTextRow(final FormCell cell, final Context context, final Bundle bundle, final int rowIndex) {

        final TableRow row = new TableRow(context);
        row.setOrientation(TableRow.HORIZONTAL);
        row.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT));

        final Attribute attribute = cell.getAttribute();

        final TextView caption = new TextView(context);
        caption.setSingleLine(true);
        caption.setTextColor(context.getResources().getColor(R.color.text_light));
        caption.setText(cell.getDefinition().getLabel());
        caption.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT));
        caption.setHint(cell.getDefinition().getDescription());
        row.addView(caption);

        final EditText field = new EditText(context);
        field.setLayoutParams(new TableRow.LayoutParams(0, TableRow.LayoutParams.WRAP_CONTENT, 1.0f));
        field.setInputType(InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        field.setSingleLine(false);
        field.setHint(cell.getDefinition().getDescription());
        field.setText(attribute.getData() != null ? attribute.getData().toString() : "");
        row.addView(field);


        // The attribute's text is set before this watcher is attached, so showing stored data does
        // not by itself create a bundle entry.
        field.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Clearing the field stores "" rather than removing the key. On rebuild the empty
                // text then replaces the attribute's data instead of falling back to it.
                bundle.putString("" + rowIndex, s != null ? s.toString() : null);
            }
        });

        // Restoring runs with the watcher attached, so the restored text is written back under the
        // same key.
        final String fieldData = bundle.getString("" + rowIndex);
        if (fieldData != null) {
            field.setText(fieldData);
        }

        cell.setView(row);
    }

    /**
     * Checkbox row that saves its state as a boolean under the position key.
     */
    private static void buildBooleanRow(final FormCell cell, final Context context, final Bundle bundle, final int position) {

        final TableRow row = new TableRow(context);
        row.setOrientation(TableRow.HORIZONTAL);
        row.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT));

        final Attribute attribute = cell.getAttribute();

        final TextView caption = new TextView(context);
        caption.setSingleLine(true);
        caption.setTextColor(context.getResources().getColor(R.color.text_light));
        caption.setText(cell.getDefinition().getLabel());
        caption.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT));
        caption.setHint(cell.getDefinition().getDescription());
        row.addView(caption);

        final CheckBox field = new CheckBox(context);
        field.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT));
        // Null counts as unchecked; the check below applies the same attribute value again.
        field.setChecked(attribute.getBooleanValue() != null ? attribute.getBooleanValue() : false );
        row.addView(field);

        final Boolean fieldData = attribute.getBooleanValue();
        if (fieldData != null) {
            field.setChecked(fieldData);
        }

        // The listener is attached after the attribute value is applied, so only later changes,
        // including the restore below, write to the bundle.
        field.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                bundle.putBoolean("" + position, isChecked);
            }
        });

        // containsKey is checked first because getBoolean returns false for a missing key, which
        // would otherwise uncheck a box the attribute set to true.
        if (bundle.containsKey("" + position)) {
            final Boolean data = bundle.getBoolean("" + position);
            if (data != null) {
                field.setChecked(data);
            }
        }

        cell.setView(row);
    }

    /**
     * Builds a thumbnail plus add and remove buttons. The tags iv, add and remove are how
     * bindImage finds these children, so they must stay in step with it.
     */
    private static void buildImageRow(final FormCell cell, final Context context, final Bundle bundle, final int position, final CellActionListener listener) {

        final TableRow row = new TableRow(context);
        row.setOrientation(TableRow.HORIZONTAL);
        row.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT));

        final Attribute attribute = cell.getAttribute();

        final TextView caption = new TextView(context);
        caption.setSingleLine(true);
        caption.setTextColor(context.getResources().getColor(R.color.text_light));
        caption.setText(cell.getDefinition().getLabel());
        caption.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT));
        row.addView(caption);

        final LinearLayout container = new LinearLayout(context);
        container.setOrientation(LinearLayout.HORIZONTAL);
        container.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT));

        final ImageView image = new ImageView(context);
        final LinearLayout.LayoutParams imageParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // Pixel margins of 15 on the left and bottom of the thumbnail.
        imageParams.setMargins(15, 0, 0, 15);
        image.setLayoutParams(imageParams);
        image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               listener.onImageViewed(cell);
            }
        });
        image.setTag("iv");
        container.addView(image);

        final ImageButton itemImage = new ImageButton(context, null, android.R.attr.buttonBarButtonStyle);
        itemImage.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        itemImage.setImageResource(R.drawable.ic_action_new_picture);
        itemImage.setPadding(16, 16, 16, 16);
        itemImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                // The cell is marked added before the listener runs, so the listener already sees
                // the flag set.
                cell.setAdded(true);
                listener.onImageAdded(cell);
            }
        });
        itemImage.setTag("add");
        container.addView(itemImage);

        final ImageButton relImage = new ImageButton(context, null, android.R.attr.buttonBarButtonStyle);
        relImage.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        relImage.setImageResource(R.drawable.ic_action_remove);
        relImage.setPadding(16, 16, 16, 16);
        relImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                // Removing clears the saved value and its thumbnail. bindImage then hides the image
                // and shows the add button again.
                bundle.putString("" + position, null);
                bundle.putString(position + "_full", null);
                // The row rather than the container is passed. findViewWithTag searches
                // descendants, so the same children are found.
                bindImage(null, row);
            }
        });
        relImage.setTag("remove");
        container.addView(relImage);

        row.addView(container);

        // The stored image path is turned into its thumbnail path by ImageUtils. An empty value
        // becomes null, so bindImage shows only the add button.
        String thumb = attribute.getImageValue();

        if (!TextUtils.isEmpty(thumb)) {
            thumb =  ImageUtils.orderPath(ImageUtils.withThumbSuffix(thumb));
        } else {
            thumb = null;
        }

        // Once the bundle holds the position key, even as null after a removal, the image shown
        // comes from the path stored under position + "_full". If that path is absent, no image
        // is shown.
        if (bundle.containsKey("" + position)) {
            thumb = bundle.getString(position + "_full");
        }

        // Sets button visibility and loads the thumbnail for the source resolved above.
        bindImage(thumb, container);

        cell.setView(row);
    }

    /**
     * Follows the same layout and bundle rules as buildImageRow, but taps report onSignatureViewed
     * and onSignatureAdded.
     */
    private static void buildSignatureRow(final FormCell cell, final Context context, final Bundle bundle, final int position, final CellActionListener listener) {

        final TableRow row = new TableRow(context);
        row.setOrientation(TableRow.HORIZONTAL);
        row.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT));

        final Attribute attribute = cell.getAttribute();

        final TextView caption = new TextView(context);
        caption.setSingleLine(true);
        caption.setTextColor(context.getResources().getColor(R.color.text_light));
        caption.setText(cell.getDefinition().getLabel());
        caption.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT));
        row.addView(caption);

        final LinearLayout container = new LinearLayout(context);
        container.setOrientation(LinearLayout.HORIZONTAL);
        container.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT));

        final ImageView image = new ImageView(context);
        final LinearLayout.LayoutParams imageParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        imageParams.setMargins(15, 0, 0, 15);
        image.setLayoutParams(imageParams);
        image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onSignatureViewed(cell);
            }
        });
        image.setTag("iv");
        container.addView(image);

        final ImageButton itemImage = new ImageButton(context, null, android.R.attr.buttonBarButtonStyle);
        itemImage.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        itemImage.setImageResource(R.drawable.ic_action_new_picture);
        itemImage.setPadding(16, 16, 16, 16);
        itemImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                cell.setAdded(true);
                listener.onSignatureAdded(cell);
            }
        });
        itemImage.setTag("add");
        container.addView(itemImage);

        final ImageButton relImage = new ImageButton(context, null, android.R.attr.buttonBarButtonStyle);
        relImage.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        relImage.setImageResource(R.drawable.ic_action_remove);
        relImage.setPadding(16, 16, 16, 16);
        relImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                // Clears both the saved value and the path, the same as the image remove button.
                bundle.putString("" + position, null);
                bundle.putString(position + "_full", null);
                bindImage(null, row);
            }
        });
        relImage.setTag("remove");
        container.addView(relImage);

        row.addView(container);

        String thumb = attribute.getImageValue();

        if (!TextUtils.isEmpty(thumb)) {
            thumb =  ImageUtils.orderPath(ImageUtils.withThumbSuffix(thumb));
        } else {
            thumb = null;
        }

        // As for images, any saved position key, even null after a removal, switches the source to
        // the position + "_full" path.
        if (bundle.containsKey("" + position)) {
            thumb = bundle.getString(position + "_full");
        }

        bindImage(thumb, container);

        cell.setView(row);
    }

    /**
     * Builds a text field showing the barcode value, with a button that asks the listener to scan.
     * There is no remove button and no text watcher, so typing here is not saved to the bundle by
     * this row.
     */
    private static void buildBarcodeRow(final FormCell cell, final Context context, final Bundle bundle, final int position, final CellActionListener listener) {

        final TableRow row = new TableRow(context);
        row.setOrientation(TableRow.HORIZONTAL);
        row.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT));

        final Attribute attribute = cell.getAttribute();

        final TextView caption = new TextView(context);
        caption.setSingleLine(true);
        caption.setTextColor(context.getResources().getColor(R.color.text_light));
        caption.setText(cell.getDefinition().getLabel());
        caption.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT));
        row.addView(caption);

        final LinearLayout container = new LinearLayout(context);
        container.setOrientation(LinearLayout.HORIZONTAL);
        container.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT));

        final EditText field = new EditText(context);
        field.setLayoutParams(new TableRow.LayoutParams(0, TableRow.LayoutParams.WRAP_CONTENT, 0.8f));
        field.setHint(cell.getDefinition().getDescription());
        // getBarcodeValue is read only when the attribute has data; otherwise the field starts
        // empty.
        field.setText(attribute.getData() != null ? attribute.getBarcodeValue() : "");
        field.setTag("ed");
        container.addView(field);

        final ImageButton itemImage = new ImageButton(context, null, android.R.attr.buttonBarButtonStyle);
        itemImage.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        itemImage.setImageResource(R.drawable.ic_action_new_picture);
        itemImage.setPadding(16, 16, 16, 16);
        itemImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                // Marks the cell added before handing off to the listener, as the image and
                // signature buttons do.
                cell.setAdded(true);
                listener.onBarcodeScanned(cell);
            }
        });
        itemImage.setTag("add");
        container.addView(itemImage);

        row.addView(container);

        // This row never writes the position key itself; a non-null string found there replaces
        // the attribute's barcode.
        if (bundle.getString("" + position) != null) {
            field.setText(bundle.getString("" + position));
        }

        cell.setView(row);

    }


    /**
     * Read-only display for IMAGE and SIGNATURE. A "--" label tagged txt stands in when there is
     * no thumbnail. There are no add or remove buttons, and bindImage skips them when absent.
     */
    private static void buildReadOnlyImageRow(final FormCell cell, final Context context, final CellActionListener listener) {

        final TableRow row = new TableRow(context);
        row.setOrientation(TableRow.HORIZONTAL);
        row.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT));

        final Attribute attribute = cell.getAttribute();

        final TextView caption = new TextView(context);
        caption.setSingleLine(true);
        caption.setTextColor(context.getResources().getColor(R.color.text_light));
        caption.setText(cell.getDefinition().getLabel());
        caption.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT));
        row.addView(caption);

        final LinearLayout container = new LinearLayout(context);
        container.setOrientation(LinearLayout.HORIZONTAL);
        container.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT));

        final TextView emptyLabel = new TextView(context);
        emptyLabel.setText("--");
        emptyLabel.setTag("txt");
        emptyLabel.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT));
        container.addView(emptyLabel);

        final ImageView image = new ImageView(context);
        final LinearLayout.LayoutParams imageParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        imageParams.setMargins(15, 0, 0, 15);
        image.setLayoutParams(imageParams);
        image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both image and signature cells report onImageViewed here.
                listener.onImageViewed(cell);
            }
        });
        image.setTag("iv");
        container.addView(image);

        row.addView(container);

        // Only the attribute's stored image is used; no bundle state applies to read-only rows.
        String thumb = attribute.getImageValue();

        if (!TextUtils.isEmpty(thumb)) {
            thumb =  ImageUtils.orderPath(ImageUtils.withThumbSuffix(thumb));
        } else {
            thumb = null;
        }

        bindImage(thumb, container);

        cell.setView(row);

    }

    /**
     * Updates any view holding the tagged children. An empty thumb shows the add button and the
     * "--" label and hides remove; a non-empty one does the reverse and loads the image from the
     * uri. A null container is ignored, and the container must hold an ImageView tagged iv or
     * imageError.
     */
    public static void bindImage(final String thumb, final View container) {

        if (container == null) {
            return;
        }

        // Falls back to imageError because a failed load below retags the image, and a later call
        // must still find it.
        final ImageView image = (ImageView) (container.findViewWithTag("iv") != null ? container.findViewWithTag("iv") : container.findViewWithTag("imageError"));
        final ImageButton itemImage = (ImageButton) container.findViewWithTag("add");
        final ImageButton relImage = (ImageButton) container.findViewWithTag("remove");
        final TextView emptyLabel = (TextView) container.findViewWithTag("txt");

        if (itemImage != null) {
            itemImage.setVisibility(TextUtils.isEmpty(thumb) ? View.VISIBLE : View.GONE);
        }

        if (relImage != null) {
            relImage.setVisibility(TextUtils.isEmpty(thumb) ? View.GONE : View.VISIBLE);
        }

        if (emptyLabel != null) {
            emptyLabel.setVisibility(TextUtils.isEmpty(thumb) ? View.VISIBLE : View.GONE);
        }

        // Only null clears the picture; the view's tag stays as it was.
        if (thumb == null) {
            image.setImageDrawable(null);
        } else {
            // setImageURI resolves the uri right away, so getDrawable below tells whether loading
            // succeeded.
            image.setImageURI(Uri.parse(thumb));
            image.setAdjustViewBounds(true);
            // Retagged iv so a view that showed the error icon returns to the normal tag once a
            // load succeeds.
            image.setTag("iv");

            // The image could not be loaded from the given uri
            if (image.getDrawable() == null) {
                image.setAdjustViewBounds(false);
                final Drawable brokenIcon = container.getResources().getDrawable(R.drawable.ic_not_interested_black_48dp);
                image.setImageDrawable(brokenIcon);
                // The error tag marks the broken state; the lookup above still finds this view
                // through its fallback.
                image.setTag("imageError");
            }
        }
    }
}

package msc.loctracker.fieldservice.android.utils;

import android.content.Context;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.widget.EditText;

/**
 * Watches for deletion of the separator
 */
public class SeparatorTextWatcher implements TextWatcher {
    private Context context;
    private EditText editText;

    private boolean pendingRemoval = false;
    private int removalPosition = 0;

    /**
     * Constructor
     * @param context - for text color
     * @param editText - for deleting text
     */
    public SeparatorTextWatcher(Context context, EditText editText) {
        this.context = context;
        this.editText = editText;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        // Reset on every change so a flag from an earlier edit cannot trigger a removal.
        pendingRemoval = false;
        removalPosition = 0;

        // If {after} is zero we are removing text
        if (after == 0 && s.length() >= start + 1 && s.charAt(start) == '\u00a6') {
            pendingRemoval = true;
            removalPosition = start;
        }
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        String text = s != null ? s.toString() : "";

        if (pendingRemoval) {
            // Deleting a separator also removes the rest of its block. Deleting the first
            // separator of "ab¦cd¦e" leaves "abcd¦e", which is trimmed to "abe".
            String[] removalRes = SeparatorFilter.removeSeparatorAt(text, removalPosition);
            String trimmedText = removalRes[0];
            int delta = text.length() - trimmedText.length();

            // Clear listener so as not to enter into infinite loop
            editText.removeTextChangedListener(this);

            // Update TextView
            Spannable spannable = new SpannableString(trimmedText);
            SeparatorFilter.highlightSeparators(spannable, trimmedText, context);

            // When the removed part lay left of the cursor ("l"), the cursor moves back by the
            // number of removed characters.
            int curPos = removalRes[1].equals("l") ?
                    editText.getSelectionStart() - delta : editText.getSelectionStart();

            // Refresh text and cursor
            editText.setText(spannable);
            // Skips setSelection for a position outside the new text.
            if (curPos >= 0 && curPos <= trimmedText.length()) {
                editText.setSelection(curPos);
            }

            // Return listener
            editText.addTextChangedListener(this);
        }
    }

    @Override
    public void afterTextChanged(Editable s) {
        // Do nothing
    }
}

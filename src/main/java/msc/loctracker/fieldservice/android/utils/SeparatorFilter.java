/*
 * Gives a gray background to text enclosed between pairs of broken-bar characters, and finds or
 * removes such blocks around a cursor index. The filter and toSpannable both rebuild the full text
 * as a new SpannableString and rely on highlightSeparators. removeSeparatorAt uses
 * findSeparatorIndex to decide which span of characters to delete.
 */
package msc.loctracker.fieldservice.android.utils;

import android.content.Context;
import android.text.InputFilter;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;

import msc.loctracker.fieldservice.android.R;

/**
 * Filter that highlights text between 0xA6 symbols
 */
public class SeparatorFilter implements InputFilter {
    private Context context;

    /**
     * The start, end and dest arguments are ignored; the whole source is re-highlighted and the
     * returned spannable replaces the inserted text.
     */
    @Override
    public CharSequence filter(CharSequence source, int start, int end,
                               Spanned dest, int dstart, int dend) {
        // If source is null, the input is accepted unchanged
        if (source != null) {
            String s = source.toString();

            // Remove previous spans
            if (source instanceof SpannableStringBuilder) {
                ((SpannableStringBuilder)source).clearSpans();
            }

            Spannable spannable = new SpannableString(s);
            highlightSeparators(spannable, s, context);

            return spannable;
        }

        return null;
    }

    /**
     * Null input gives an empty spannable.
     */
    public static Spannable toSpannable(String s, Context context) {
        if (s == null) {
            s = "";
        }
        Spannable spannable = new SpannableString(s);
        highlightSeparators(spannable, s, context);

        return spannable;
    }

    /**
     * Separators are paired in order: first with second, third with fourth. Only the characters
     * strictly between each pair are colored, so "a¦bc¦d" colors positions 2 to 3. An unpaired
     * final separator gets no span, and at most 51 blocks are colored.
     */
    public static void highlightSeparators(Spannable spannable, String s, Context context) {
        // Counts how many blocks were highlighted (used to limit number of spanned blocks and prevent infinite loops)
        int counter = 0;

        int searchedPos = 0;
        while (true) {
            int firstSeparator = s.indexOf('\u00a6', searchedPos);
            int secondSeparator = s.indexOf('\u00a6', firstSeparator + 1);

            if (firstSeparator == -1 || secondSeparator == -1) {
                return;
            }

            int colorValue = context.getResources().getColor(R.color.background_gray);

            spannable.setSpan(
                    new BackgroundColorSpan(colorValue),
                    firstSeparator + 1,
                    secondSeparator,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            );

            searchedPos = secondSeparator + 1;
            if (++counter > 50) { // Limit number of processed blocks
                return;
            }
        }
    }

    /**
     * Returns the new text and a side flag. The side is "r" when index lies before the separator
     * found and "l" otherwise. "0" means nothing was removed. For example, "a¦bcd" with index 4
     * finds separator 1, deletes positions 1 to 3 and gives "ad" with "l".
     */
    public static String[] removeSeparatorAt(String text, int index) {
        if (text == null) {
            return null;
        }
        if (index < 0) {
            return new String[]{text,"0"};
        }

        int separatorIndex = findSeparatorIndex(text, index);
        StringBuilder textSB = new StringBuilder(text);
        if (separatorIndex >= 0) {
            String side = index < separatorIndex ? "r" : "l";
            int minPos = Math.min(index, separatorIndex);
            int maxPos = Math.max(index, separatorIndex);
            if (minPos >= 0 && maxPos <= text.length() + 1) {
                return new String[]{textSB.delete(minPos, maxPos).toString(),side};
            }
        }

        return new String[]{text,"0"};
    }

    /**
     * Pairs lying wholly before index are skipped. A pair reaching index returns its opening
     * separator, and a pair after index returns the opening position plus one. A lone separator
     * gives its own position if at or before index, else position plus one. Returns -1 for null
     * text, no separator, or more than 50 skipped pairs.
     */
    public static int findSeparatorIndex(String text, int index) {
        if (text == null) {
            return -1;
        }

        int counter = 0;
        int searchedPos = 0;
        while (true) {
            int firstSeparator = text.indexOf('\u00a6', searchedPos);
            int secondSeparator = text.indexOf('\u00a6', firstSeparator + 1);

            if (firstSeparator == -1) {
                return -1;
            }
            if (secondSeparator == -1) {
                return firstSeparator <= index ? firstSeparator : firstSeparator + 1;
            }

            if (firstSeparator < index && secondSeparator < index) {
                searchedPos = secondSeparator + 1;
            } else if (firstSeparator <= index) {
                return firstSeparator;
            } else if (firstSeparator > index && secondSeparator > index) {
                return firstSeparator + 1;
            } else {
                return secondSeparator + 1;
            }

            if (++counter > 50) { // Limit number of processed blocks
                return -1;
            }
        }
    }
}

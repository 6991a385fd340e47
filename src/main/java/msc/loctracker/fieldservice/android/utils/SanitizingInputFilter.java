/*
 * Android input filter that passes inserted text through StringSanitizer and substitutes the
 * sanitized form only when sanitizing changed it.
 */
package msc.loctracker.fieldservice.android.utils;

import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextUtils;

import msc.loctracker.fieldservice.encode.StringSanitizer;

public class SanitizingInputFilter implements InputFilter {

	@Override
	public CharSequence filter(CharSequence source, int start, int end,
			Spanned dest, int dstart, int dend) {
		if (source != null) {
			String saniSource = source.toString();
			String sanitizedSource = StringSanitizer.sanitize(source.toString());
			// Returning null tells the framework to keep the inserted text as typed; any other
			// value replaces it.
			if (TextUtils.equals(saniSource, sanitizedSource)) {
				return null;
			} else {
				return sanitizedSource;
			}
		} else {
			return null;
		}
	}
}

/*
 * Stores texts per lowercase language code, each a StringParams map from text code to string, and
 * can fall back to English.
 */
package msc.loctracker.json;

import java.util.HashMap;
import java.util.Map;

public class LocalizedText {
	public static final String[] LANGUAGES = { "lt", "en", "ru", "de", "pl" };
	
	private Map<String, StringParams> texts; 
	
	public LocalizedText() {
		texts = new HashMap<String, StringParams>();
	}
	
	public LocalizedText(Map<String, StringParams> texts) {
		this.texts = texts;
	}

	public String getWithFallback(String lang, String code, boolean fallback) {
		if(lang == null) lang = "";
		// A null lang is replaced before the lookup. When no text is found and fallback is set,
		// "en" is tried, so a missing "de" text yields the English one.
		String text = getText(lang, code);
		if (text == null && fallback)
			text = getText("en", code);
		return text;
	}

	public String getText(String lang, String code) {
		if(lang == null) return null;
		// Lowercasing means "DE" finds the "de" entry.
		lang = lang.toLowerCase();
		StringParams textParams = texts.get(lang);
		if (textParams != null) {
			return textParams.get(code);
		}
		return null;
	}

	public Map<String, StringParams> getTexts() {
		return texts;
	}	
}

package msc.loctracker.preferences;

/**
 * Preset of predefined date format
 *
 */
public enum DateFormatStyle {
	YMD_DASH_24H, // yyyy-MM-dd HH:mm
	YMD_DOT_24H, // yyyy.MM.dd HH:mm
	DMY_DOT_24H, // dd.MM.yyyy HH:mm
	MDY_SLASH_12H // MM/dd/yyyy h:mm a
	;
	
	/**
	 * A null or unknown name makes valueOf throw, and that yields null.
	 */
	public static DateFormatStyle parseOrNull(String text) {
		
		try {
			return DateFormatStyle.valueOf(text);
		} catch (Exception e) {
			return null;
		}
	}
}

/*
 * Groups the enums that describe date formatting: base patterns written in year-month-day order
 * with no separators, date orders, separators and time formats. DateFormatPreference rewrites
 * these base patterns for a chosen order, separator and time format.
 */
package msc.loctracker.preferences;

/**
 * Definitions of date formats patterns
 *
 */
public class DateFormatOptions {
	
	public enum DatePattern {

		yyyy_MM_dd_HH_mm_ss("yyyyMMdd HH:mm:ss"),
		yyyy_MM_dd_HH_mm("yyyyMMdd HH:mm"),
		yyyy_MM_dd_HH("yyyyMMdd HH"),
		yyyy_MM_dd("yyyyMMdd"),
		yyyy_MM("yyyyMM"),
		MM_dd("MMdd"),
		MM_dd_HH_mm("MMdd HH:mm"),
		MM_dd_HH_mm_ss("MMdd HH:mm:ss"),
		MM_dd_EE_HH_mm("MMdd (EE) HH:mm"),
		MM_dd_EE("MMdd (EE)"),
		yy_MM_dd_HH_mm_ss("yyMMdd HH:mm:ss"),
		yy_MM_dd_HH_mm("yyMMdd HH:mm"),
		yy_MM_dd("yyMMdd"),		
		yyyy_MM_dd_EE_HH_MM_SS("yyyyMMdd (EE) HH:mm:ss"),
		yyyy_MM_dd_EE("yyyyMMdd (EE)"),
		HH_MM_SS("HH:mm:ss"),
		HH_mm("HH:mm"),
		HH("HH");
		
		private String pattern;
		
		private DatePattern(String pattern) {
			this.pattern = pattern;
		}

		public String getPattern() {
			return pattern;
		}
		
		/**
		 * Matches the constant name, not the pattern text, so "yyyy_MM_dd" matches but "yyyyMMdd"
		 * gives null; null text also gives null.
		 */
		public static DatePattern parseOrNull(String text) {
			
			try {
				return DatePattern.valueOf(text);
			} catch (Exception e) {
				return null;
			}
		}
	}
	
	public enum DateOrder {
		YMD,
		MDY,
		DMY;
	}
	
	public enum DateSeparator {
		DASH("-"),
		SLASH("/"),
		DOT(".");
		
		private String symbol;
		
		private DateSeparator(String symbol) {
			this.symbol = symbol;
		}

		public String getSymbol() {
			return symbol;
		}		
	}
	
	public enum TimeFormat {
		AM_PM_HH,
		H_24,
		AM_PM_H;
	}
	
	public static final DateFormatPreference DEFAULT_FORMAT = DateFormatPreference.isoPreset();
}

/*
 * Builds a set of date-time format strings from the base patterns in DateFormatOptions for one
 * date order, separator and time format. Instances come only from create, because the constructor
 * is private. create runs buildPattern once per base pattern, stores each result in its field, and
 * records the mapping between built string and base pattern in both directions. buildPattern
 * strips the year, month and day tokens and lets joinParts and pickPart put them back in the
 * chosen order with the separator. It then rewrites hours for twelve-hour formats and appends the
 * remaining time text.
 */
package msc.loctracker.preferences;

import java.util.HashMap;
import java.util.Map;

import msc.loctracker.preferences.DateFormatOptions.DateOrder;
import msc.loctracker.preferences.DateFormatOptions.DatePattern;
import msc.loctracker.preferences.DateFormatOptions.DateSeparator;
import msc.loctracker.preferences.DateFormatOptions.TimeFormat;

/**
 * Represents preference of date format
 *
 */
public class DateFormatPreference {
	
	/**
	 * Each pattern field is set once by create, from the base pattern named in its buildPattern
	 * call, and has no setter, so it stays fixed after creation.
	 */
	private String fullDateTimeSecPattern;
	
	private String fullDateTimePattern;
	
	private String dateHourPattern;
	
	private String datePattern;
	
	private String yearMonthPattern;
	
	private String monthDayPattern;

	private String monthDayTimePattern;
	
	private String monthDayTimeSecPattern;
	
	private String shortDateTimeSecPattern;
	
	private String shortDateTimePattern;
	
	private String shortDatePattern;
	
	private String monthDayWeekTimePattern;
	
	private String monthDayWeekPattern;
	
	private String fullDateWeekTimeSecPattern;
	
	private String fullDateWeekPattern;
	
	private String hourPattern;
	
	private String hourMinutePattern;

	private String timePattern;
	
	/**
	 * The three options passed to create, kept so the getters can report which choices produced
	 * the patterns.
	 */
	private DateFormatOptions.DateOrder dateOrder;
	
	private DateFormatOptions.TimeFormat timeFormat;
	
	private DateFormatOptions.DateSeparator delimiter;
	
	// built pattern -> base pattern
	private Map<String, DatePattern> patternsToBase;
	
	// base pattern -> built pattern
	private Map<DatePattern, String> baseToPattern;
	
	/**
	 * Maps each style to its option triple; YMD_DASH_24H and MDY_SLASH_12H reuse the named
	 * presets. A null style makes the switch throw NullPointerException, as a switch on a null
	 * enum does.
	 */
	public static DateFormatPreference ofStyle(DateFormatStyle style) {
		switch (style) {
		case YMD_DASH_24H : {
			return isoPreset();
		}
		case MDY_SLASH_12H : {
			return usPreset();
		}
		case DMY_DOT_24H : {
			return create(DateOrder.DMY, DateSeparator.DOT, TimeFormat.H_24);
		}
		case YMD_DOT_24H : {
			return create(DateOrder.YMD, DateSeparator.DOT, TimeFormat.H_24);
		}
		}
		
		// Reached only by a constant that has no case above, so such a style gets the ISO preset.
		return isoPreset();
	}
	
	public static DateFormatPreference usPreset() {
		return create(DateOrder.MDY, DateSeparator.SLASH, TimeFormat.AM_PM_H);
	}
	
	public static DateFormatPreference isoPreset() {
		return create(DateOrder.YMD, DateSeparator.DASH, TimeFormat.H_24);
	}
	
	/**
	 * Example with YMD, DASH, H_24: fullDateTimeSecPattern becomes "yyyy-MM-dd HH:mm:ss" and
	 * datePattern becomes "yyyy-MM-dd".
	 */
	public static DateFormatPreference create(DateOrder dateOrder, DateSeparator delim, TimeFormat timeFormat) {
		// Keys are built strings. If two base patterns built the same string, the later put would
		// replace the earlier entry, and baseToPattern would then lack the replaced base pattern.
		Map<String, DatePattern> mapping = new HashMap<>();
		DateFormatPreference createdTimepattern = new DateFormatPreference();
		
		// Each base pattern is built with the same three options and is registered in mapping
		// straight away, keyed by its built string.
		createdTimepattern.fullDateTimeSecPattern = buildPattern(DatePattern.yyyy_MM_dd_HH_mm_ss, dateOrder, delim, timeFormat);
		mapping.put(createdTimepattern.fullDateTimeSecPattern, DatePattern.yyyy_MM_dd_HH_mm_ss);
		
		createdTimepattern.fullDateTimePattern = buildPattern(DatePattern.yyyy_MM_dd_HH_mm, dateOrder, delim, timeFormat);
		mapping.put(createdTimepattern.fullDateTimePattern, DatePattern.yyyy_MM_dd_HH_mm);
		
		createdTimepattern.dateHourPattern = buildPattern(DatePattern.yyyy_MM_dd_HH, dateOrder, delim, timeFormat);
		mapping.put(createdTimepattern.dateHourPattern, DatePattern.yyyy_MM_dd_HH);
		
		createdTimepattern.datePattern = buildPattern(DatePattern.yyyy_MM_dd, dateOrder, delim, timeFormat);
		mapping.put(createdTimepattern.datePattern, DatePattern.yyyy_MM_dd);
		
		createdTimepattern.yearMonthPattern = buildPattern(DatePattern.yyyy_MM, dateOrder, delim, timeFormat);
		mapping.put(createdTimepattern.yearMonthPattern, DatePattern.yyyy_MM);
		
		createdTimepattern.monthDayPattern = buildPattern(DatePattern.MM_dd, dateOrder, delim, timeFormat);
		mapping.put(createdTimepattern.monthDayPattern, DatePattern.MM_dd);
		
		createdTimepattern.monthDayTimePattern = buildPattern(DatePattern.MM_dd_HH_mm, dateOrder, delim, timeFormat);
		mapping.put(createdTimepattern.monthDayTimePattern, DatePattern.MM_dd_HH_mm);
		
		createdTimepattern.monthDayTimeSecPattern = buildPattern(DatePattern.MM_dd_HH_mm_ss, dateOrder, delim, timeFormat);
		mapping.put(createdTimepattern.monthDayTimeSecPattern, DatePattern.MM_dd_HH_mm_ss);
		
		createdTimepattern.monthDayWeekTimePattern = buildPattern(DatePattern.MM_dd_EE_HH_mm, dateOrder, delim, timeFormat);
		mapping.put(createdTimepattern.monthDayWeekTimePattern, DatePattern.MM_dd_EE_HH_mm);
		
		createdTimepattern.monthDayWeekPattern = buildPattern(DatePattern.MM_dd_EE, dateOrder, delim, timeFormat);
		mapping.put(createdTimepattern.monthDayWeekPattern, DatePattern.MM_dd_EE);		
		
		createdTimepattern.shortDateTimeSecPattern = buildPattern(DatePattern.yy_MM_dd_HH_mm_ss, dateOrder, delim, timeFormat);
		mapping.put(createdTimepattern.shortDateTimeSecPattern, DatePattern.yy_MM_dd_HH_mm_ss);

		createdTimepattern.shortDateTimePattern = buildPattern(DatePattern.yy_MM_dd_HH_mm, dateOrder, delim, timeFormat);
		mapping.put(createdTimepattern.shortDateTimePattern, DatePattern.yy_MM_dd_HH_mm);

		createdTimepattern.shortDatePattern = buildPattern(DatePattern.yy_MM_dd, dateOrder, delim, timeFormat);
		mapping.put(createdTimepattern.shortDatePattern, DatePattern.yy_MM_dd);
		
		createdTimepattern.fullDateWeekTimeSecPattern = buildPattern(DatePattern.yyyy_MM_dd_EE_HH_MM_SS, dateOrder, delim, timeFormat);
		mapping.put(createdTimepattern.fullDateWeekTimeSecPattern, DatePattern.yyyy_MM_dd_EE_HH_MM_SS);
		
		createdTimepattern.fullDateWeekPattern = buildPattern(DatePattern.yyyy_MM_dd_EE, dateOrder, delim, timeFormat);
		mapping.put(createdTimepattern.fullDateWeekPattern, DatePattern.yyyy_MM_dd_EE);
		
		createdTimepattern.hourPattern = buildPattern(DatePattern.HH, dateOrder, delim, timeFormat);
		mapping.put(createdTimepattern.hourPattern, DatePattern.HH);
		
		createdTimepattern.hourMinutePattern = buildPattern(DatePattern.HH_mm, dateOrder, delim, timeFormat);
		mapping.put(createdTimepattern.hourMinutePattern, DatePattern.HH_mm);
		
		createdTimepattern.timePattern = buildPattern(DatePattern.HH_MM_SS, dateOrder, delim, timeFormat);
		mapping.put(createdTimepattern.timePattern, DatePattern.HH_MM_SS);
		
		// patternsToBase lets a built string be traced back to the base pattern that produced it.
		createdTimepattern.patternsToBase = mapping;
		
		// Inverts mapping so each base pattern finds its built string; the inversion is one-to-one
		// only while the built strings are distinct.
		Map<DatePattern, String> baseToPattern = new HashMap<>();
		for (String key : mapping.keySet()) {
			 baseToPattern.put(mapping.get(key), key);
		}
		createdTimepattern.baseToPattern = baseToPattern;
		
		createdTimepattern.dateOrder = dateOrder;
		createdTimepattern.timeFormat = timeFormat;
		createdTimepattern.delimiter = delim;
		
		return createdTimepattern;
	}
	
	/**
	 * Private, so every instance comes from create, which sets every field.
	 */
	private DateFormatPreference() {}
 	
	/**
	 * Example MM_dd_EE_HH_mm with MDY, SLASH, AM_PM_H: "MMdd (EE) HH:mm" loses MM and dd, leaving
	 * " (EE) HH:mm". The date part becomes "MM/dd", HH turns into h and " a" is appended, giving
	 * "MM/dd (EE) h:mm a".
	 */
	public static String buildPattern(DatePattern pattern, DateOrder dateOrder, DateSeparator delim, TimeFormat timeFormat) {
		
		String result = pattern.getPattern();
		String partYear = null, partMonth = null, partDay = null;
		
		// yyyy is tested first; otherwise the yy branch would also match a four-digit year and
		// record only "yy" as the year token. Only one of the two branches runs.
		if (result.indexOf("yyyy") != -1) {
			partYear = "yyyy";
			result = result.replace("yyyy", "");
		} else if (result.indexOf("yy") != -1) {
			partYear = "yy";
			result = result.replace("yy", "");
		}
		
		// Only upper-case MM and lower-case dd are removed, so the minute token mm and the time
		// text stay in result.
		if (result.indexOf("MM") != -1) {
			partMonth = "MM";
			result = result.replace("MM", "");
		}
		
		if (result.indexOf("dd") != -1) {
			partDay = "dd";
			result = result.replace("dd", "");
		}
		
		// Tokens absent from the base pattern stay null and joinParts skips them, so a time-only
		// pattern such as HH gets an empty date part.
		String datePart = joinParts(dateOrder, partYear, partMonth, partDay, delim);
		
		// Only text that still contains HH is changed; with H_24, or with a date-only pattern, the
		// time text stays as it is. AM_PM_HH writes hh and AM_PM_H writes h, each followed by "
		// a", so HH with AM_PM_HH becomes "hh a".
		if (timeFormat == TimeFormat.AM_PM_HH && result.indexOf("HH") != -1) {
			result = result.replace("HH", "hh");
			result = result + " a";
		} else if (timeFormat == TimeFormat.AM_PM_H && result.indexOf("HH") != -1) {
			result = result.replace("HH", "h");
			result = result + " a";
		} else {
			// 24H
		}
		
		// The leftover text keeps its own leading space, so no separator is added here. A
		// date-only pattern has an empty tail, and a time-only pattern such as "HH:mm" has no
		// leading space because its date part is empty.
		return datePart + result;
	}
	
	/**
	 * Appends up to three parts in the order given by pickPart and puts the separator only between
	 * parts that are present. For example, MM_dd under DMY with DOT gives "dd.MM", with no
	 * trailing dot.
	 */
	private static String joinParts(DateOrder dateOrder, String partYear, String partMonth, String partDay,
			DateSeparator delim) {
		StringBuilder sb = new StringBuilder();
		// Set once any part is written, so a missing first part never leads to a separator at the
		// start.
		boolean previousPartAppended = false;
		
		String part1 = pickPart(dateOrder, partYear, partMonth, partDay, 1);
		
		if (part1 != null) {
			sb.append(part1);
			previousPartAppended = true;
		}
		
		String part2 = pickPart(dateOrder, partYear, partMonth, partDay, 2);
		
		if (part2 != null) {
			if (previousPartAppended) {
				sb.append(delim.getSymbol());
			}
			sb.append(part2);
			previousPartAppended = true;
		}
		
		String part3 = pickPart(dateOrder, partYear, partMonth, partDay, 3);
		
		if (part3 != null) {
			if (previousPartAppended) {
				sb.append(delim.getSymbol());
			}
			sb.append(part3);
			previousPartAppended = true;
		}

		return sb.toString();
	}

	/**
	 * Returns the token for a one-based position under the given order, or null for any other
	 * position or for a part that is absent.
	 */
	private static String pickPart(DateOrder dateOrder, String partYear, String partMonth, String partDay, int position) {
		switch (dateOrder) {
		case DMY : {
			if (position == 1) {
				return partDay;
			} else if (position == 2) {
				return partMonth;
			} else if (position == 3) {
				return partYear;
			} else {
				return null;
			}
		}
		case MDY : {
			if (position == 1) {
				return partMonth;
			} else if (position == 2) {
				return partDay;
			} else if (position == 3) {
				return partYear;
			} else {
				return null;
			}
		}
		case YMD : {
			if (position == 1) {
				return partYear;
			} else if (position == 2) {
				return partMonth;
			} else if (position == 3) {
				return partDay;
			} else {
				return null;
			}
		}
		// Not reached by the three current constants; a null order makes the switch throw before
		// any case is chosen.
		default : {
			return null;
		}
		
		}
	}

	public String getFullDateTimePattern() {
		return fullDateTimePattern;
	}

	public String getDatePattern() {
		return datePattern;
	}

	public DateOrder getDateOrder() {
		return dateOrder;
	}

	public DateSeparator getDelimiter() {
		return delimiter;
	}

	public TimeFormat getTimeFormat() {
		return timeFormat;
	}

	@Override
	public String toString() {
		// Labels use base pattern names rather than field names, so each entry shows which base
		// pattern produced the string.
		return "DateFormatPreference [pattern_yyyy_MM_dd_HH_mm_ss=" + fullDateTimeSecPattern
				+ ", pattern_yyyy_MM_dd_HH_mm=" + fullDateTimePattern + ", pattern_yyyy_MM_dd_HH="
				+ dateHourPattern + ", pattern_yyyy_MM_dd=" + datePattern + ", pattern_yyyy_MM="
				+ yearMonthPattern + ", pattern_MM_dd=" + monthDayPattern + ", pattern_MM_dd_HH_mm="
				+ monthDayTimePattern + ", pattern_yy_MM_dd_HH_mm_ss=" + shortDateTimeSecPattern
				+ ", pattern_yy_MM_dd_HH_mm=" + shortDateTimePattern + ", pattern_yy_MM_dd=" + shortDatePattern
				+ ", pattern_yyyy_MM_dd_EE_HH_mm_ss=" + fullDateWeekTimeSecPattern + ", pattern_yyyy_MM_dd_EE="
				+ fullDateWeekPattern + ", pattern_MM_dd_EE_HH_mm=" + monthDayWeekTimePattern + ", pattern_HH=" + hourPattern
				+ ", pattern_HH_mm=" + hourMinutePattern 
				+ ", pattern_HH_mm_ss=" + timePattern + ", calendarSyatem=" + dateOrder + ", delim=" + delimiter
				+ ", timeFormat=" + timeFormat + ", patternsToBaseMapping=" + patternsToBase + ", baseToPatternMapping="
				+ baseToPattern + "]";
	}


}

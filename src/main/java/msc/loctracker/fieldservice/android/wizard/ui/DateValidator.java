/*
 * Validates, parses and formats date text for a form field with one SimpleDateFormat chosen at
 * construction. A recognised pattern name is rebuilt with the application's date order, delimiter
 * and time format, while a null or unrecognised pattern falls back to the application's default
 * date pattern. Parsed dates become epoch milliseconds, and any parse or format failure is
 * returned as null instead of thrown.
 */
package msc.loctracker.fieldservice.android.wizard.ui;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import msc.loctracker.fieldservice.android.ApplicationContextHandler;
import msc.loctracker.fieldservice.android.R;
import msc.loctracker.preferences.DateFormatOptions;
import msc.loctracker.preferences.DateFormatPreference;

public class DateValidator implements FieldValidator {
	private String pattern;
	private DateFormat format;
	private TimeZone timeZone;
	public DateValidator(String pattern, TimeZone timeZone) {
		
		super();
		this.pattern = pattern;
		this.timeZone = timeZone;
		String formatPattern = null;
		
		if(pattern!=null) {
			DateFormatOptions.DatePattern datePattern = DateFormatOptions.DatePattern.parseOrNull(pattern);

			if(datePattern!=null) {
				DateFormatPreference applicationDateFormat  = ApplicationContextHandler.getInstance().getDateFormat();
				formatPattern = DateFormatPreference.buildPattern(datePattern, applicationDateFormat.getDateOrder(), applicationDateFormat.getDelimiter(), applicationDateFormat.getTimeFormat());
			}
		}
		if(formatPattern==null) 
			formatPattern = ApplicationContextHandler.getInstance().getDateFormat().getDatePattern();
		
		format = new SimpleDateFormat(formatPattern);
		// Parsing and formatting both use the given time zone, so the same text maps to different
		// milliseconds under different zones.
		format.setTimeZone(this.timeZone);
	}
	@Override
	public Object parse(String input) {
		return parseToMillis(input);
	}
	@Override
	public String format(Object stored) {
		try {
			return format.format(stored);
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Returns null for null, empty or unparseable input, because every exception, including the
	 * one a null string causes, is caught.
	 */
	public Long parseToMillis(String input) {
		try {
			return format.parse(input).getTime();
		} catch (Exception e) {
			return null;
		}
	}
	@Override
	public boolean isValid(String input) {
		return parseToMillis(input)!=null;
	}
	@Override
	public String getValidationMessage() {
		// The message shows the current server time in the active pattern as an example of
		// accepted input.
		return ApplicationContextHandler.getInstance().getApplicationContext().getString(R.string.validation_date_pattern, format.format(new Date(ApplicationContextHandler.getServerTime())));
	}

}

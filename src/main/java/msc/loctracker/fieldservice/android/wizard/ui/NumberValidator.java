/*
 * Turns text typed into a numeric field into a Double, and stored Doubles back into text, through
 * one NumberFormat built from the constructor's locale and fraction-digit limits. parseNumber is
 * the shared path: it parses, rejects values outside the bounds, then converts to SI when a unit
 * is set. isValid and parse both go through it, and format undoes the conversion. The validation
 * message is chosen by which bounds exist.
 */
package msc.loctracker.fieldservice.android.wizard.ui;

import android.text.TextUtils;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.Locale;

import msc.loctracker.fieldservice.android.ApplicationContextHandler;
import msc.loctracker.fieldservice.android.R;
import msc.loctracker.fieldservice.android.utils.UnitConverter;
import msc.loctracker.preferences.MeasurementUnitPreference;

/**
 * Parses and formats locale numbers with optional inclusive bounds, and converts to and from SI
 * when a measure unit and unit preferences are both set.
 */
public class NumberValidator implements FieldValidator {
	private NumberFormat numberFormat;
	private Double minValue;
	private Double maxValue;
	private Integer minFractionDigits;
	private Integer maxFractionDigits;
	private String label;
	private MeasurementUnitPreference unitPreference;
	private Integer measureUnit;
	
	@Override
	public Object parse(String input) {
		return parseNumber(input);
	}
	
	@Override
	public String format(Object stored) {
		// Anything that is not a Number, including null or a String, yields null instead of an
		// error.
		if(stored==null || !(stored instanceof Number)) return null;
		
		Number numberToFormat = (Number)stored;
		
		// Stored values are SI, so they are converted back for display with the same measure unit
		// and unit preferences used when parsing.
		if (measureUnit != null && unitPreference != null) {
			Number display = UnitConverter.convertFromSi(measureUnit, numberToFormat.doubleValue(), unitPreference);
			numberToFormat = display;
		}
		return numberFormat.format(numberToFormat);
	}
		
	/**
	 * Bounds are checked against the value as typed, before the SI conversion, so they are in
	 * display units. For example, with min 0 and max 100, "150" returns null, while "42" returns
	 * 42.0 or its SI equivalent.
	 */
	public Double parseNumber(String input) {
		if(TextUtils.isEmpty(input)) return null;
		
		try {
			// NumberFormat.parse reads a leading numeric prefix, so text after the number is
			// ignored. Unparseable text throws and ends as null through the empty catch.
			Number parsed = numberFormat.parse(input);
			
			if(parsed!=null){ 
				if(minValue!=null) {
					if(parsed.doubleValue()<minValue) return null;
				}
				if(maxValue!=null) {
					if(parsed.doubleValue()>maxValue) return null;
				}
				
				if (measureUnit != null && unitPreference != null) {
					double converted = UnitConverter.convertToSi(measureUnit, parsed.doubleValue(), unitPreference);
					return converted;
				}
				
				return parsed.doubleValue();
			}
		} catch (Exception e) {
		}
		return null;
	}
	
	public NumberValidator(String label, Double minValue, Double maxValue, Integer minFractionDigits, Integer maxFractionDigits, Locale locale, Integer measureUnit, MeasurementUnitPreference unitPreference) {
		super();
		this.label = label;
		this.minValue = minValue;
		this.maxValue = maxValue;
		this.minFractionDigits = minFractionDigits;
		this.maxFractionDigits = maxFractionDigits;
		this.unitPreference = unitPreference;
		this.measureUnit = measureUnit;
		
		NumberFormat nf = NumberFormat.getNumberInstance(locale);
		DecimalFormatSymbols decimalSymbols = new DecimalFormatSymbols(locale);
		// Forces a plain hyphen as the minus sign whatever the locale, so typed values like -5 use
		// the same sign everywhere.
		decimalSymbols.setMinusSign('-');
		char decimalSeparator = ((DecimalFormat) DecimalFormat.getInstance()).getDecimalFormatSymbols().getDecimalSeparator();
		decimalSymbols.setDecimalSeparator(decimalSeparator);
		((DecimalFormat)nf).setDecimalFormatSymbols(decimalSymbols);
		((DecimalFormat)nf).setGroupingUsed(false);
		
		// A null digit limit leaves the locale's default in place.
		if(minFractionDigits!=null) {
			nf.setMinimumFractionDigits(minFractionDigits);
		}
		if(maxFractionDigits!=null) {
			nf.setMaximumFractionDigits(maxFractionDigits);
		}
		
		this.numberFormat = nf;
	}

	@Override
	public boolean isValid(String input) {
		// Empty input counts as valid here even though parseNumber returns null for it, so a blank
		// field passes validation and stores no number.
		if(TextUtils.isEmpty(input)) return true; // Empty input is accepted
		return parseNumber(input)!=null;
	}

	public Integer getMeasureUnit() {
		return measureUnit;
	}
	
	@Override
	public String getValidationMessage() {
		// The most specific message wins: both bounds, then max only, then min only, else a
		// generic number message.
		if(minValue!=null && maxValue!=null) {
			return ApplicationContextHandler.getInstance().getApplicationContext().getString(R.string.validation_number_min_max, minValue, maxValue);
		} else if(maxValue!=null) {
			return ApplicationContextHandler.getInstance().getApplicationContext().getString(R.string.validation_number_max, maxValue);
		} else if(minValue!=null) {
			return ApplicationContextHandler.getInstance().getApplicationContext().getString(R.string.validation_number_min, minValue);
		} else {
			return ApplicationContextHandler.getInstance().getApplicationContext().getString(R.string.validation_number);
		}
	}

	public Integer getMaxFractionDigits() {
		return maxFractionDigits;
	}

	public Double getMinValue() {
		return minValue;
	}
}

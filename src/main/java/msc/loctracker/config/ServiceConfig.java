/*
 * Extends a service config pojo with the typed settings parsed from its config JSON, plus device
 * preferences for time zone, date format and units. The copying constructor gets its pojo fields
 * from super. It then parses the pojo's config text through ConfigParser into a temporary
 * ServiceConfig and takes that instance's parsed fields. readServiceConfig fills a fresh instance
 * through the setters, so a new setting needs a setter, a block in readServiceConfig and a line in
 * the copying constructor. The helper queries treat absent settings as off: no dictionary
 * translates to null, and no tag list allows no tag.
 */
package msc.loctracker.config;

import java.util.Set;
import java.util.TimeZone;
import msc.loctracker.json.LocalizedText;
import msc.loctracker.preferences.DateFormatPreference;
import msc.loctracker.preferences.MeasurementUnitPreference;
import msc.loctracker.model.Submission;

public class ServiceConfig extends ServiceConfigPojo {

	/**
	 * These three are not in the config JSON; the parser sets them to null and the copying
	 * constructor does not copy them.
	 */
	private TimeZone timeZone;
	private DateFormatPreference dateFormat;
	private MeasurementUnitPreference unitPreference;
	/**
	 * Set to an empty list rather than null when the JSON has no menu items.
	 */
	private MenuItemList menuItems;
	private TaskContextMenu contextMenu;
	private boolean tripAllTimeIncremental;
	private SyncSnapshot ordersTemplate;
	private Submission fieldReportTemplate;
	private Submission accidentsTemplate;
	private Submission scannerTemplate;
	private MapsType mapsType;
	private LocalizedText dictionary;
	/**
	 * Null when the JSON has no tag array; isTaskTagAllowed then returns false for every tag.
	 */
	private Set<String> allowedTaskTags;
	private Submission refuelingExpensesTemplate;
	private Submission expensesTemplate;
	private boolean srNtfNoMobileData;
	private boolean srNtfNoRoaming;
	/**
	 * Null unless the JSON holds an attachments object; hasTaskAttachmentsConfig tells which.
	 */
	private TaskAttachmentsConfig taskAttachmentsConfig;

	public ServiceConfig() {
		super();
	}

	/**
	 * Parses pojo.getConfigJson() and copies every parsed setting. Malformed JSON or a section
	 * that fails to parse throws IllegalArgumentException. timeZone, dateFormat and unitPreference
	 * are not copied and stay null.
	 */
	public ServiceConfig(ServiceConfigPojo pojo) {
		super(pojo);
		try {
			// The pojo fields were already set by super; only the parsed settings are taken from
			// the temporary instance, whose own pojo fields are empty.
			ServiceConfig fullConfig = ConfigParser.readServiceConfigString(pojo.getConfigJson());
			this.menuItems = fullConfig.menuItems;
			this.contextMenu = fullConfig.contextMenu;
			this.tripAllTimeIncremental = fullConfig.tripAllTimeIncremental;
			this.ordersTemplate = fullConfig.ordersTemplate;
			this.fieldReportTemplate = fullConfig.fieldReportTemplate;
			this.accidentsTemplate = fullConfig.accidentsTemplate;
			this.scannerTemplate = fullConfig.scannerTemplate;
			this.mapsType = fullConfig.mapsType;
			this.dictionary = fullConfig.dictionary;
			this.allowedTaskTags = fullConfig.allowedTaskTags;
			this.refuelingExpensesTemplate = fullConfig.refuelingExpensesTemplate;
			this.expensesTemplate = fullConfig.expensesTemplate;
			this.srNtfNoMobileData = fullConfig.srNtfNoMobileData;
			this.srNtfNoRoaming = fullConfig.srNtfNoRoaming;
			this.taskAttachmentsConfig = fullConfig.taskAttachmentsConfig;
		} catch (IllegalArgumentException e1) {
			throw e1;
		}
	}

	/**
	 * Without a dictionary the result is null, not defaultValue. With one, the lookup goes to
	 * LocalizedText.getWithFallback with its third argument set to true.
	 */
	public String translate(String code, String defaultValue) {
		if (hasDictionary())
			return dictionary.getWithFallback(code, defaultValue, true);
		else
			return null;
	}

	public boolean hasDictionary() {
		return (dictionary != null);
	}

	/**
	 * No tag list means no tag is allowed; with a list, matching is exact string equality through
	 * Set.contains.
	 */
	public boolean isTaskTagAllowed(String tag) {
		if (allowedTaskTags != null)
			return allowedTaskTags.contains(tag);
		else
			return false;
	}

	public SyncSnapshot getOrdersTemplate() {
		return ordersTemplate;
	}

	public void setOrdersTemplate(SyncSnapshot ordersList) {
		this.ordersTemplate = ordersList;
	}

	public Submission getFieldReportTemplate() {
		return fieldReportTemplate;
	}

	public void setFieldReportTemplate(Submission fieldReport) {
		this.fieldReportTemplate = fieldReport;
	}

	public Submission getAccidentsTemplate() {
		return accidentsTemplate;
	}

	public void setAccidentsTemplate(Submission accidentsTemplate) {
		this.accidentsTemplate = accidentsTemplate;
	}

	public Submission getScannerTemplate() {
		return scannerTemplate;
	}

	public void setScannerTemplate(Submission scannerTemplate) {
		this.scannerTemplate = scannerTemplate;
	}

	public Submission getRefuelingExpensesTemplate() {
		return refuelingExpensesTemplate;
	}

	public void setRefuelingExpensesTemplate(Submission refuelingExpensesTemplate) {
		this.refuelingExpensesTemplate = refuelingExpensesTemplate;
	}

	public TaskContextMenu getContextMenu() {
		return contextMenu;
	}

	public void setContextMenu(TaskContextMenu contextMenu) {
		this.contextMenu = contextMenu;
	}

	public void setTimeZone(TimeZone timeZone) {
		this.timeZone = timeZone;
	}

	public void setDateFormat(DateFormatPreference dateFormat) {
		this.dateFormat = dateFormat;
	}

	public void setUnitPreference(MeasurementUnitPreference unitPreference) {
		this.unitPreference = unitPreference;
	}

	public MenuItemList getMenuItems() {
		return menuItems;
	}

	public void setMenuItems(MenuItemList menuItems) {
		this.menuItems = menuItems;
	}

	public MapsType getMapsType() {
		return mapsType;
	}

	public void setMapsType(MapsType mapsType) {
		this.mapsType = mapsType;
	}

	public void setDictionary(LocalizedText dictionary) {
		this.dictionary = dictionary;
	}

	public void setAllowedTaskTags(Set<String> allowedTaskTags) {
		this.allowedTaskTags = allowedTaskTags;
	}

	public Submission getExpensesTemplate() {
		return expensesTemplate;
	}

	public void setExpensesTemplate(Submission expensesTemplate) {
		this.expensesTemplate = expensesTemplate;
	}

	public void setTripAllTimeIncremental(boolean tripAllTimeIncremental) {
		this.tripAllTimeIncremental = tripAllTimeIncremental;
	}

	public void setSrNtfNoMobileData(boolean srNtfNoMobileData) {
		this.srNtfNoMobileData = srNtfNoMobileData;
	}

	public void setSrNtfNoRoaming(boolean srNtfNoRoaming) {
		this.srNtfNoRoaming = srNtfNoRoaming;
	}

	public TaskAttachmentsConfig getTaskAttachmentsConfig() {
		return taskAttachmentsConfig;
	}

	public void setTaskAttachmentsConfig(TaskAttachmentsConfig taskAttachmentsConfig) {
		this.taskAttachmentsConfig = taskAttachmentsConfig;
	}

	public boolean hasTaskAttachmentsConfig() {
		return (taskAttachmentsConfig != null);
	}

}

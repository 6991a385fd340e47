/*
 * Maps a ServiceConfigPojo to and from JSON, and parses the pojo's embedded config text into the
 * typed settings of a ServiceConfig. fromJson and fromJsonString build the pojo and keep the
 * nested config object as a JSON string. parseServiceConfig wraps the pojo in a ServiceConfig,
 * whose constructor passes that string to readServiceConfigString, which ends in
 * readServiceConfig. readServiceConfig reads each section under its key constant and wraps
 * failures in IllegalArgumentException. It fills defaults for missing sections: empty menus, false
 * flags and null templates.
 */
package msc.loctracker.config;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import msc.loctracker.json.JsonMapper;
import msc.loctracker.json.LocalizedText;
import msc.loctracker.model.Submission;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;
import org.json.simple.parser.ParseException;

public class ConfigParser {

	/**
	 * Keys looked up in the config object; a key absent from the JSON leaves its setting at the
	 * default chosen in readServiceConfig.
	 */
	private static final String NAME_FIELD_REPORT_TEMPLATE = "fieldReportTemplate";
	private static final String NAME_ORDERS_TEMPLATE = "ordersTemplate";
	private static final String NAME_ACCIDENTS_TEMPLATE = "accidentsTemplate";
	private static final String NAME_SCANNER_TEMPLATE = "scannerTemplate";
	private static final String NAME_REFUELING_EXPENSES_TEMPLATE = "refuelingExpensesTemplate";
	private static final String NAME_EXPENSES_TEMPLATE = "expensesTemplate";
	private static final String NAME_MENU_ITEMS = "menuItems";
	private static final String NAME_TASKS_CONTEX_MENU_ITEMS = "tasksContextMenuItems";
	private static final String NAME_TRIP_ALL_TIME_INCREMENTAL = "tripAllTimeIncremental";
	private static final String NAME_MAPS_TYPE = "mapsType";
	private static final String NAME_DICTIONARY = "dictionary";
	private static final String NAME_ALLOWED_TASK_TAGS = "allowedTaskTags";
	private static final String NAME_TASK_ATTACHMENTS_CONFIG = "taskAttachmentsConfig";
	private static final String NAME_SR_NTF_NO_MOBILE_DATA = "srNtfNoMobileData";
	private static final String NAME_SR_NTF_NO_ROAMING = "srNtfNoRoaming";

    /**
     * The config text must be a JSON object or null. Malformed text throws IllegalArgumentException.
     * Timestamps are epoch milliseconds and are omitted when null.
     */
    public static JSONObject toJson(ServiceConfigPojo pojo) {
    	JSONObject configAsJson;
    	try {
    		configAsJson = (pojo.getConfigJson() != null)
    				? (JSONObject) JSONValue.parseWithException(pojo.getConfigJson()) : null;
    	} catch (ParseException e) {
    		throw new IllegalArgumentException("invalid config JSON format", e);
    	}
    	JSONObject result = new JSONObject();
    	// config is always put, as null when the pojo has no config text, while the timestamps
    	// below are left out when null.
    	result.put("config", configAsJson);
    	result.put("id", pojo.getId());
    	result.put("privateName", pojo.getPrivateName());
    	result.put("publicName", pojo.getPublicName());
    	result.put("desc", pojo.getDesc());
    	result.put("version", pojo.getVersion());
    	result.put("minAppVersion", pojo.getMinAppVersion());
    	
    	if (pojo.getUpdated() != null)
    		result.put("updated", pojo.getUpdated().getTime());
    	if (pojo.getCreated() != null)
    		result.put("created", pojo.getCreated().getTime());
    	return result;
    }

    public static ServiceConfigPojo fromJsonString(String jsonString) {
    	JSONObject jsonObject = (JSONObject) JSONValue.parse(jsonString);
    	return fromJson(jsonObject);
    }

    public static ServiceConfigPojo fromJson(JSONObject obj) {
    	ServiceConfigPojo pojo = new ServiceConfigPojo();
    	JSONObject config = (JSONObject) obj.get("config");
    	// The nested object is kept as JSON text, which ServiceConfig parses again later; a
    	// missing config leaves the text null.
    	pojo.setConfigJson(config != null ? config.toJSONString() : null);
    	// A missing id becomes -1.
    	pojo.setId((obj.get("id") != null) ? (Long) obj.get("id") : -1);
    	pojo.setPrivateName((String) obj.get("privateName"));
    	pojo.setPublicName((String) obj.get("publicName"));
    	pojo.setDesc((String) obj.get("desc"));
    	pojo.setVersion((String) obj.get("version"));
    	pojo.setMinAppVersion((String) obj.get("minAppVersion"));
		
		// Timestamps are read as Long epoch milliseconds, the form toJson writes.
		Long created = (Long) obj.get("created");
		pojo.setCreated(created != null ? new Date(created) : null);
		
		Long updated = (Long) obj.get("updated");
		pojo.setUpdated(updated != null ? new Date(updated) : null);
		
    	return pojo;
    }
    
    public static MenuItemList.MenuItem2[] parseMenuItems(JSONArray jArray) {
    	List<MenuItemList.MenuItem2> list = new ArrayList<>();
    	// Each element is matched by its string form to a constant name and unknown names are
    	// dropped, so ["HOME", "MAP", "ORDERS"] gives [HOME, ORDERS] in input order.
    	for (Object s : jArray) {
    		// mapping from the name.
    		MenuItemList.MenuItem2 item = MenuItemList.MenuItem2.fromName(s.toString());
    		if (item != null)
    			list.add(item);
    	}
    	return list.toArray(new MenuItemList.MenuItem2[0]);
    }
    
    public static TaskContextMenu.TaskContextMenuItem[] parseContextMenuItems(JSONArray jArray) {
    	List<TaskContextMenu.TaskContextMenuItem> list = new ArrayList<>();
    	// Same rule as parseMenuItems: unknown names are skipped and the input order is kept.
    	for (Object o : jArray) {
    		TaskContextMenu.TaskContextMenuItem i = TaskContextMenu.TaskContextMenuItem.fromName(o.toString());
    		if (i != null)
    			list.add(i);
    	}
    	return list.toArray(new TaskContextMenu.TaskContextMenuItem[0]);
    }
    
    public static ServiceConfig parseServiceConfigString(String text) {
    	// Builds the pojo first; the ServiceConfig constructor then parses the pojo's config text.
    	return new ServiceConfig(fromJsonString(text));
    }
    
    public static ServiceConfig parseServiceConfig(JSONObject jObj) {
    	return new ServiceConfig(fromJson(jObj));
    }

    public static ServiceConfig readServiceConfigString(String planJson) {
    	JSONObject jObj;
		try {
			// Malformed text is reported as IllegalArgumentException, with the parse error as its
			// cause.
			jObj = (JSONObject) JSONValue.parseWithException(planJson);
		} catch (ParseException e) {
			throw new IllegalArgumentException("invalid JSON format", e);
		}
    	return readServiceConfig(jObj);
    }
    
    public static ServiceConfig readServiceConfig(JSONObject jObj) {
    	// Starts from an empty ServiceConfig, so pojo fields such as id and names stay at their
    	// defaults; the copying ServiceConfig constructor keeps its own pojo fields and takes only
    	// the parsed settings.
    	ServiceConfig config = new ServiceConfig();

    	// One variable is reused for the four Submission templates, and each block assigns it
    	// again, so an absent key sets that template to null rather than carrying over the
    	// previous one.
    	Submission template = null;

		try {
			JSONObject jOrdersTemplate = (JSONObject) jObj.get(NAME_ACCIDENTS_TEMPLATE);
			template = (jOrdersTemplate != null) ? Submission.fromJson(jOrdersTemplate) : null;
		} catch (Exception e) {
			throw new IllegalArgumentException("exception while parsing accidents template", e);
		}
		config.setAccidentsTemplate(template);

		try {
			JSONObject jOrdersTemplate = (JSONObject) jObj.get(NAME_SCANNER_TEMPLATE);
			template = (jOrdersTemplate != null) ? Submission.fromJson(jOrdersTemplate) : null;
		} catch (Exception e) {
			throw new IllegalArgumentException("exception while parsing scanner template", e);
		}
		config.setScannerTemplate(template);

		try {
			JSONObject jOrdersTemplate = (JSONObject) jObj.get(NAME_EXPENSES_TEMPLATE);
			template = (jOrdersTemplate != null) ? Submission.fromJson(jOrdersTemplate) : null;
		} catch (Exception e) {
			throw new IllegalArgumentException("exception while parsing expensesTemplate expenses template", e);
		}
		config.setExpensesTemplate(template);

		try {
			JSONObject jOrdersTemplate = (JSONObject) jObj.get(NAME_REFUELING_EXPENSES_TEMPLATE);
			template = (jOrdersTemplate != null) ? Submission.fromJson(jOrdersTemplate) : null;
		} catch (Exception e) {
			throw new IllegalArgumentException("exception while parsing refueling expenses template", e);
		}
    	config.setRefuelingExpensesTemplate(template);

    	Submission fieldReport = null;
		try {
			JSONObject jFieldReportTemplate = ((JSONObject)jObj.get(NAME_FIELD_REPORT_TEMPLATE));
			fieldReport = (jFieldReportTemplate != null) ? Submission.fromJson(jFieldReportTemplate) : null;
		} catch (Exception e) {
			throw new IllegalArgumentException("exception while parsing NAME_FIELD_REPORT_TEMPLATE", e);
		}
		config.setFieldReportTemplate(fieldReport);
// The orders template is a SyncSnapshot, not a Submission.
SyncSnapshot ordersTemplate = null;
		try {
			JSONObject jOrdersTemplate = ((JSONObject)jObj.get(NAME_ORDERS_TEMPLATE));
			ordersTemplate = (jOrdersTemplate != null) ? SyncSnapshot.fromJson(jOrdersTemplate) : null;
		} catch (Exception e) {
			throw new IllegalArgumentException("exception while parsing NAME_FIELD_REPORT_TEMPLATE", e);
		}
		config.setOrdersTemplate(ordersTemplate);
    	
    	MenuItemList.MenuItem2[] menuItems = null;
    	try {
    		JSONArray jMenuItems = (JSONArray) jObj.get(NAME_MENU_ITEMS);
    		menuItems = (jMenuItems != null) ? parseMenuItems(jMenuItems) : null;
    	} catch (Exception e) {
    		throw new IllegalArgumentException("exception while parsing NAME_MENU_ITEMS", e);
    	}
    	// A missing menu list becomes an empty MenuItemList, so getMenuItems is not null after
    	// this method and isEnabled reports false.
    	if (menuItems == null) menuItems = new MenuItemList.MenuItem2[0];
    	config.setMenuItems(new MenuItemList(menuItems));

    	TaskContextMenu.TaskContextMenuItem[] contextMenuItems = null;
    	try {
    		JSONArray jMenuItems = (JSONArray) jObj.get(NAME_TASKS_CONTEX_MENU_ITEMS);
    		contextMenuItems = (jMenuItems != null) ? parseContextMenuItems(jMenuItems) : null;
    	} catch (Exception e) {
    		throw new IllegalArgumentException("exception while parsing NAME_MENU_ITEMS", e);
    	}
    	// A missing list gives an empty TaskContextMenu, which allows no item.
    	if (contextMenuItems == null) contextMenuItems = new TaskContextMenu.TaskContextMenuItem[0];
    	config.setContextMenu(new TaskContextMenu(contextMenuItems));
    	
    	Boolean tripAllTime = false;
    	try {
    		// A value that is not a Boolean fails the cast and is reported as
    		// IllegalArgumentException; null passes the cast and is handled below.
    		tripAllTime = (Boolean) jObj.get(NAME_TRIP_ALL_TIME_INCREMENTAL);
    	} catch (Exception e) {
    		throw new IllegalArgumentException("exception while parsing NAME_TRIP_ALL_TIME_INCREMENTAL", e);
    	}
    	// a missing value means false
    	config.setTripAllTimeIncremental(tripAllTime != null ? tripAllTime : false);

		MapsType mapsType = null;
		try {
			// A missing key or an unknown name gives null through MapsType.fromName; only a
			// non-string value throws.
			mapsType = MapsType.fromName((String) jObj.get(NAME_MAPS_TYPE));
		} catch (Exception e) {
			throw new IllegalArgumentException("exception while parsing NAME_MAPS_TYPE", e);
		}
	    config.setMapsType(mapsType);

		LocalizedText dict = null;
		Object mayBeJsonDict = jObj.get(NAME_DICTIONARY);
		// A dictionary that is not a JSON object is ignored and leaves the dictionary null, so
		// ServiceConfig.translate returns null.
		if ((mayBeJsonDict != null) && (mayBeJsonDict instanceof JSONObject)) {
			JSONObject jDict = (JSONObject) mayBeJsonDict;
			try {
				dict = JsonMapper.jsonToLocalizedText(jDict);
			} catch (Exception e) {
				throw new IllegalArgumentException("exception while parsing NAME_DICTIONARY", e);
			}
		}
		config.setDictionary(dict);

		Set<String> tags = null;
		Object mayBeJsonTags = jObj.get(NAME_ALLOWED_TASK_TAGS);
		if ((mayBeJsonTags != null) && (mayBeJsonTags instanceof JSONArray)) {
			JSONArray jTags = (JSONArray) mayBeJsonTags;
			// LinkedHashSet keeps first-seen order and drops duplicates: ["a", "b", "a"] gives {a,
			// b}. A missing or non-array value leaves tags null, which ServiceConfig treats as no
			// tag allowed.
			tags = new LinkedHashSet<>();
			for (Object o : jTags)
				tags.add(o.toString());
		}
	    config.setAllowedTaskTags(tags);

		Object mayBeSrNtfNoMobileData = jObj.get(NAME_SR_NTF_NO_MOBILE_DATA);
		// Unlike tripAllTimeIncremental, a value of the wrong type is not an error here; it falls
		// back to false like a missing one.
		if ((mayBeSrNtfNoMobileData != null) && (mayBeSrNtfNoMobileData instanceof Boolean))
		{
			config.setSrNtfNoMobileData((Boolean)mayBeSrNtfNoMobileData);
		}
		else
		{
			config.setSrNtfNoMobileData(false);
		}

		Object mayBeSrNtfNoRoaming = jObj.get(NAME_SR_NTF_NO_ROAMING);
		if ((mayBeSrNtfNoRoaming != null) && (mayBeSrNtfNoRoaming instanceof Boolean))
		{
			config.setSrNtfNoRoaming((Boolean)mayBeSrNtfNoRoaming);
		}
		else
		{
			config.setSrNtfNoRoaming(false);
		}

		try {
			Object mayBeJsonAttachments = jObj.get(NAME_TASK_ATTACHMENTS_CONFIG);
			// The attachments config is set only when present as an object; otherwise it keeps the
			// null default of the new ServiceConfig.
			if ((mayBeJsonAttachments != null) && (mayBeJsonAttachments instanceof JSONObject)) {
				JSONObject jAttachments = (JSONObject) mayBeJsonAttachments;
				TaskAttachmentsConfig attachmentsConfig = TaskAttachmentsConfig.fromJson(jAttachments);
				config.setTaskAttachmentsConfig(attachmentsConfig);
			}
		} catch (Exception e) {
			throw new IllegalArgumentException("exception while parsing NAME_TASK_ATTACHMENTS_CONFIG", e);
		}

    	// None of these preferences has a key in the config JSON, so they are left null here.
    	config.setUnitPreference(null);
    	config.setDateFormat(null);
    	config.setTimeZone(null);
    	return config;
    }

}

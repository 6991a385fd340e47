/*
 * Holds a UI descriptor identified by a tag and a numeric type, with an optional title and a
 * JsonParams bag of custom settings; JsonMapper converts it to and from JSON objects.
 */
package msc.loctracker.json;

import org.json.simple.JSONObject;

public class AttributesUiController {

	private String title;
	private String tag;
	private int type;
	private JsonParams customParams;

	public AttributesUiController(String tag, int type) {
		this.tag = tag;
		this.type = type;
		customParams = new JsonParams();
	}
	
	public JsonParams getCustomParams() {
		return customParams;
	}

	public void setCustomParams(JsonParams customParams) {
		this.customParams = customParams;
	}

	public String getTag() {
		return tag;
	}

	public int getType() {
		return type;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}
	
	/**
	 * Looks up name inside the nested object stored under "cp3" in the custom params and returns
	 * its text form, or null when that object or the key is missing.
	 */
	public String getCustomParamValue(String name) {
		JSONObject props = customParams.readParams("cp3");
		if(props != null) {
			Object val = props.get(name);
			if(val != null)
				return val.toString();
		}
		return null;
	}

	@Override
	public String toString() {
		return "AttributesUIController [title=" + title + ", tag=" + tag
				+ ", type=" + type + ", customParams=" + customParams + "]";
	}
		
}

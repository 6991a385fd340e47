/*
 * Models one tagged action of a planned task: its tag, whether timing is tracked, an enabled flag,
 * and arrival, departure, start and end timestamps. fromJson and toJson map these fields to the
 * keys tga0 to tga6, with the tag mode stored as its TagMode code. The copy constructor lets
 * TaskAction and its subclasses wrap an existing action with the same values.
 */
package msc.loctracker.config;

import org.json.simple.JSONObject;

import msc.loctracker.json.JsonParams;

public class PlannedTaskTagAction {

	private String tag;
	private TagMode tagType;
	
	private Boolean enabled;
	private Long arrivedTimestamp;
	private Long leftTimestamp;
	private Long actionStart;
	private Long actionEnd;
	
	public PlannedTaskTagAction() {
		// nothing
	}
	
	/**
	 * Copies every field; all are strings, wrapper types or an enum, which cannot be changed in
	 * place, so the copy and base share no mutable state.
	 */
	public PlannedTaskTagAction(PlannedTaskTagAction base) {
		this.tag = base.tag;
		this.tagType = base.tagType;
		this.enabled = base.enabled;
		this.arrivedTimestamp = base.arrivedTimestamp;
		this.leftTimestamp = base.leftTimestamp;
		this.actionStart = base.actionStart;
		this.actionEnd = base.actionEnd;
	}
	
	public static PlannedTaskTagAction fromJson(JSONObject json) {
		JsonParams p = new JsonParams(json);
		
		PlannedTaskTagAction m = new PlannedTaskTagAction();
		
		m.setTag( p.getString("tga1", null) );
		
		// The fallback -1 matches no TagMode code and leaves tagType null; the long is cut to an
		// int, so only its low 32 bits decide the mode, and 4294967296 becomes 0, which is SIMPLE.
		int tt = p.getLong("tga0", -1L).intValue();
		m.setTagType( TagMode.fromCode(tt) );
		
		m.setEnabled( p.getBoolean("tga2", null) );
		m.setArrivedTimestamp( p.getLong("tga3", null) );
		m.setLeftTimestamp( p.getLong("tga4", null) );
		
		m.setActionStart( p.getLong("tga5", null) );
		m.setActionEnd( p.getLong("tga6", null) );
	
		return m;
	}
	
	public JSONObject toJson() {
		JSONObject json = new JSONObject();
		
		json.put("tga1", getTag());
		// Writes the numeric code, or JSON null when no mode is set.
		Integer tt = getTagType() != null ? getTagType().code : null;
		json.put("tga0", tt);
		
		json.put("tga2", getEnabled());
		json.put("tga3", getArrivedTimestamp());
		json.put("tga4", getLeftTimestamp());
		
		json.put("tga5", getActionStart());
		json.put("tga6", getActionEnd());
		return json;
	}
	
	/**
	 * False both for SIMPLE and for a null mode.
	 */
	public boolean isWithTimeTags() {
		return tagType == TagMode.WITH_TIME_TAGS;
	}
	
	public Boolean getEnabled() {
		return enabled;
	}
	public void setEnabled(Boolean enabled) {
		this.enabled = enabled;
	}
	
	public Long getArrivedTimestamp() {
		return arrivedTimestamp;
	}
	public void setArrivedTimestamp(Long arrivedTimestamp) {
		this.arrivedTimestamp = arrivedTimestamp;
	}
	public Long getLeftTimestamp() {
		return leftTimestamp;
	}
	public void setLeftTimestamp(Long leftTimestamp) {
		this.leftTimestamp = leftTimestamp;
	}
	public Long getActionStart() {
		return actionStart;
	}
	public void setActionStart(Long actionStart) {
		this.actionStart = actionStart;
	}
	public Long getActionEnd() {
		return actionEnd;
	}
	public void setActionEnd(Long actionEnd) {
		this.actionEnd = actionEnd;
	}
	public String getTag() {
		return tag;
	}
	public void setTag(String tag) {
		this.tag = tag;
	}
	public TagMode getTagType() {
		return tagType;
	}
	public void setTagType(TagMode tagType) {
		this.tagType = tagType;
	}
	
	public enum TagMode {
		SIMPLE(0), WITH_TIME_TAGS(1);
		
		/**
		 * The stored form of the mode, written under tga0 by toJson.
		 */
		int code;
		TagMode(int code) {
			this.code = code;
		}
		
		/**
		 * Returns null for any code other than 0 or 1.
		 */
		public static TagMode fromCode(int code) {
			for(TagMode el: TagMode.values()) {
				if(el.code == code) {
					return el;
				}
			}
			return null;
		}
	}

	@Override
	public String toString() {
		return "PlannedTaskTagActionModel [tag=" + tag + ", type=" + tagType + ", enabled=" + enabled
				+ ", arrivedTimestamp=" + arrivedTimestamp + ", leftTimestamp=" + leftTimestamp + ", actionStart="
				+ actionStart + ", actionEnd=" + actionEnd + "]";
	}
	
	
	
}

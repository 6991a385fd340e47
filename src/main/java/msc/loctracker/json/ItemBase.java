/*
 * Common fields for groups: numeric id, source id and report type, tag, label, description, a
 * JsonParams bag and a date range. JsonMapper reads and writes every field except the dates, and
 * ItemGroup extends this class to carry attribute items.
 */
package msc.loctracker.json;

import java.util.Date;

public class ItemBase {

	private long id;
	private long sourceId; 
	private ReportType sourceType; 
	private JsonParams params;
	private String tag;
	private String label;
	private String description;
	private Date startDate;
	private Date endDate;
	
	public ItemBase() {
		super();
		// Starts with an empty params bag, so getParams is non-null for a new instance.
		params = new JsonParams();
	}
	
	/**
	 * Copies field by field, but params is the same JsonParams object as in the source, so changes
	 * made to it through either instance show in both.
	 */
	public ItemBase(ItemBase itemBase) {
		super();
		this.id = itemBase.id;
		this.sourceId = itemBase.sourceId;
		this.sourceType = itemBase.sourceType;
		this.tag = itemBase.tag;
		this.label = itemBase.label;
		this.description = itemBase.description;
		this.params = itemBase.params;
		this.startDate = itemBase.startDate;
		this.endDate = itemBase.endDate;
	}
	
	public String getTag() {
		return tag;
	}

	public void setTag(String tag) {
		this.tag = tag;
	}

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public void setStartDate(Date date) {
		startDate = date;
	}

	public void setEndDate(Date date) {
		endDate = date;
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public long getSourceId() {
		return sourceId;
	}

	public void setSourceId(long sourceId) {
		this.sourceId = sourceId;
	}

	public ReportType getSourceType() {
		return sourceType;
	}

	public void setSourceType(ReportType sourceType) {
		this.sourceType = sourceType;
	}

	public JsonParams getParams() {
		return params;
	}

	public void setParams(JsonParams params) {
		this.params = params;
	}
	
}

/*
 * Holds the fields shared by task definitions: an id, version strings, names, a free-form JSON
 * data object, lifecycle dates and a merged parameter id. The copy constructor lets subclasses
 * such as TransferTask start from an existing task and then derive their own state from its data.
 */
package msc.loctracker.config;

import java.util.Date;

import org.json.simple.JSONObject;

public class TaskBase {

	protected long id;
	protected String version;
	protected String minAppVersion;
	protected String privateName;
	
	protected String publicName;
	protected String desc;

	/**
	 * Starts as an empty object for new instances, but the copy constructor and setData can
	 * replace it with any object, including null.
	 */
	protected JSONObject data = new JSONObject();
	
	protected Date created;
	protected Date updated;

	protected Date deleted;
	
	/**
	 * Nullable, unlike id, which is 0 on a new instance until set.
	 */
	protected Long mergedParamsId;
	
	public TaskBase() {}
	
	/**
	 * Copies references, so data and the three dates are shared with src: changing the JSON or a
	 * Date through one object shows in the other.
	 */
	public TaskBase(TaskBase src) {
		
		this.id = src.id;
		this.version = src.version;
		this.minAppVersion = src.minAppVersion;
		this.privateName = src.privateName;
		
		this.publicName = src.publicName;
		this.desc = src.desc;
		
		this.data = src.data;
		this.created = src.created;
		this.updated = src.updated;
		this.deleted = src.deleted;
		this.mergedParamsId = src.mergedParamsId;
	}
	
	public long getId() {
		return id;
	}
	public void setId(long id) {
		this.id = id;
	}
	public String getVersion() {
		return version;
	}
	public void setVersion(String version) {
		this.version = version;
	}
	public String getMinAppVersion() {
		return minAppVersion;
	}
	public void setMinAppVersion(String minAppVersion) {
		this.minAppVersion = minAppVersion;
	}
	public String getPrivateName() {
		return privateName;
	}
	public void setPrivateName(String privateName) {
		this.privateName = privateName;
	}
	public String getPublicName() {
		return publicName;
	}
	public void setPublicName(String publicName) {
		this.publicName = publicName;
	}
	public String getDesc() {
		return desc;
	}
	public void setDesc(String desc) {
		this.desc = desc;
	}
	public JSONObject getData() {
		return data;
	}
	public void setData(JSONObject data) {
		this.data = data;
	}
	public Date getCreated() {
		return created;
	}
	public void setCreated(Date created) {
		this.created = created;
	}
	public Date getUpdated() {
		return updated;
	}
	public void setUpdated(Date updated) {
		this.updated = updated;
	}
	public Date getDeleted() {
		return deleted;
	}
	public void setDeleted(Date deleted) {
		this.deleted = deleted;
	}
	public Long getMergedParamsId() {
		return mergedParamsId;
	}
	public void setMergedParamsId(Long mergedParamsId) {
		this.mergedParamsId = mergedParamsId;
	}
	
	
	
}

package msc.loctracker.config;

import java.util.Date;

import org.json.simple.JSONObject;

public class TaskBase {

	protected long id;
	protected String label;
	protected String description;
	protected String address;
	
	protected String contact;
	protected String reference;

	/**
	 * Starts as an empty object, so fresh instances never have null data unless setData(null) is
	 * called.
	 */
	protected JSONObject data = new JSONObject();
	
	protected Date startTime;
	protected Date endTime;

	protected Date arrivalTime;
	
	protected Long sequence;
	
	public TaskBase() {}
	
	/**
	 * Shallow copy: data and the Date objects are shared with src, so changing them through one
	 * instance also changes the other.
	 */
	public TaskBase(TaskBase src) {
		
		this.id = src.id;
		this.label = src.label;
		this.description = src.description;
		this.address = src.address;
		
		this.contact = src.contact;
		this.reference = src.reference;
		
		this.data = src.data;
		this.startTime = src.startTime;
		this.endTime = src.endTime;
		this.arrivalTime = src.arrivalTime;
		this.sequence = src.sequence;
	}
	
	public long getId() {
		return id;
	}
	public void setId(long id) {
		this.id = id;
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
	public String getAddress() {
		return address;
	}
	public void setAddress(String address) {
		this.address = address;
	}
	public String getContact() {
		return contact;
	}
	public void setContact(String contact) {
		this.contact = contact;
	}
	public String getReference() {
		return reference;
	}
	public void setReference(String reference) {
		this.reference = reference;
	}
	public JSONObject getData() {
		return data;
	}
	public void setData(JSONObject data) {
		this.data = data;
	}
	public Date getStartTime() {
		return startTime;
	}
	public void setStartTime(Date startTime) {
		this.startTime = startTime;
	}
	public Date getEndTime() {
		return endTime;
	}
	public void setEndTime(Date endTime) {
		this.endTime = endTime;
	}
	public Date getArrivalTime() {
		return arrivalTime;
	}
	public void setArrivalTime(Date arrivalTime) {
		this.arrivalTime = arrivalTime;
	}
	public Long getSequence() {
		return sequence;
	}
	public void setSequence(Long sequence) {
		this.sequence = sequence;
	}
	
	
	
}

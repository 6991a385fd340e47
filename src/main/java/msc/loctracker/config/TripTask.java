/*
 * Base record for one task of a trip: ids, its order and order point, status, type, sync state,
 * source, timestamps, cached route time and distance, a route id, and two JSON bags. Subclasses
 * such as DetailedTripTask derive their richer fields from these bags, and TripParser fills a
 * TripTask from server JSON.
 */
package msc.loctracker.config;

import java.util.Date;
import msc.loctracker.json.JsonParams;

public class TripTask {
	
	private long id;
	private long synchId;
	/**
	 * integrationSynchId and source have no setter here; only the copy constructor sets them.
	 */
	private String integrationSynchId;
	private long tripId;
	private Long orderId;
	private Long orderPtId;
	private TaskStatus2 status;
	private SyncStatus synchState;
	private TaskSource source;
	private TaskType type;
	/**
	 * Protected so subclasses read and write the bags directly.
	 */
	protected JsonParams systemParams;
	protected JsonParams paramsTabletEditable;
	private Date created;
	private Date updated;
	private Date timeCompleted;
	/**
	 * TripParser fills these from gt and gd, leaving null when the keys are absent.
	 */
	private Integer googleTimeInSeconds;
	private Integer googleDistInMeters;
	private String googlePathKey;
	private Long sygicRouteId;
	

	/**
	 * Both bags start empty, so a default task never has null bags.
	 */
	public TripTask()
	{
		systemParams = new JsonParams();
		paramsTabletEditable = new JsonParams();
	}
	
	/**
	 * Shallow copy: both JSON bags and the Date objects are shared with other, so a
	 * DetailedTripTask built from a task edits that task's bags until it gets its own, which
	 * DetailedTripTask.copy does by re-parsing.
	 */
	public TripTask(TripTask other)
	{
		this.id = other.id;
		this.synchId = other.synchId;
		this.integrationSynchId = other.integrationSynchId;
		this.tripId = other.tripId;
		this.orderId = other.orderId;
		this.orderPtId = other.orderPtId;
		this.status = other.status;
		this.synchState = other.getSynchState();
		this.source = other.source;
		this.type = other.type;
		this.systemParams = other.systemParams;
		this.paramsTabletEditable = other.paramsTabletEditable;
		this.created = other.created;
		this.updated = other.updated;
		this.timeCompleted = other.getTimeCompleted();
		this.googleTimeInSeconds = other.googleTimeInSeconds;
		this.googleDistInMeters = other.googleDistInMeters;
		this.googlePathKey = other.googlePathKey;
		this.sygicRouteId = other.getSygicRouteId();
	}
	
	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public long getTripId() {
		return tripId;
	}

	public void setTripId(long tripId) {
		this.tripId = tripId;
	}
	
	public Long getOrderPtId() {
		return orderPtId;
	}

	public void setOrderPtId(Long orderPtId) {
		this.orderPtId = orderPtId;
	}

	public TaskStatus2 getStatus() {
		return status;
	}

	public void setStatus(TaskStatus2 status) {
		this.status = status;
	}

	public void setCreated(Date firstUpdated) {
		this.created = firstUpdated;
	}

	public Date getUpdated() {
		return updated;
	}

	public void setUpdated(Date lastUpdated) {
		this.updated = lastUpdated;
	}
	
	public JsonParams getSystemParams() {
		return systemParams;
	}

	/**
	 * Replacing a bag does not refresh a DetailedTripTask's derived fields; only its reload does.
	 */
	public void setSystemParams(JsonParams deviceParams) {
		this.systemParams = deviceParams;
	}

	public Long getOrderId() {
		return orderId;
	}

	public void setOrderId(Long secureOrderId) {
		this.orderId = secureOrderId;
	}

	public Integer getGoogleTimeInSeconds() {
		return googleTimeInSeconds;
	}

	public void setGoogleTimeInSeconds(Integer googleTimeInSeconds) {
		this.googleTimeInSeconds = googleTimeInSeconds;
	}

	public Integer getGoogleDistInMeters() {
		return googleDistInMeters;
	}

	public void setGoogleDistInMeters(Integer googleDistInMeters) {
		this.googleDistInMeters = googleDistInMeters;
	}

	public TaskType getType() {
		return type;
	}

	public void setType(TaskType type) {
		this.type = type;
	}

	public long getSynchId() {
		return synchId;
	}

	/**
	 * Assigns synchId; integrationSynchId is left unchanged.
	 */
	public void setSynchId(long integrationSynchId) {
		this.synchId = integrationSynchId;
	}

	public SyncStatus getSynchState() {
		return synchState;
	}

	public void setSynchState(SyncStatus synchState) {
		this.synchState = synchState;
	}

	public Date getTimeCompleted() {
		return timeCompleted;
	}

	public void setTimeCompleted(Date timeCompleted) {
		this.timeCompleted = timeCompleted;
	}

	public JsonParams getParamsTabletEditable() {
		return paramsTabletEditable;
	}

	public void setParamsTabletEditable(JsonParams tabletParams) {
		this.paramsTabletEditable = tabletParams;
	}

	public String getGooglePathKey() {
		return googlePathKey;
	}

	public void setGooglePathKey(String googlePathKey) {
		this.googlePathKey = googlePathKey;
	}

	public Long getSygicRouteId() {
		return sygicRouteId;
	}

	public void setSygicRouteId(Long sygicRouteId) {
		this.sygicRouteId = sygicRouteId;
	}
	
	@Override
	public String toString() {
		// Prints every field after a fixed label, including both JSON bags in full, so output can
		// be long.
		return "DeviceTripTaskPOJO [id=" + id + ", synchId=" + synchId + ", integrationSynchId=" + integrationSynchId
				+ ", tripId=" + tripId + ", orderId=" + orderId + ", orderPtId=" 
				+ orderPtId 
				+ ", type=" + type + ", status=" + status + ", synchState=" + synchState + ", source=" + source + ", systemParams=" 
				+ systemParams
				+ ", paramsTabletEditable=" + paramsTabletEditable + ", googleTimeInSeconds=" + googleTimeInSeconds + ", googleDistInMeters="
				+ googleDistInMeters + ", googlePathKey=" + googlePathKey + ", sygicRouteId=" + sygicRouteId
				+ ", timeCompleted=" + timeCompleted + ", created=" + created + ", updated=" + updated + "]";
	}
	
}

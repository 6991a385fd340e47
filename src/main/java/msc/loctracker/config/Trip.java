/*
 * Plain data holder for a trip header: identifiers, title, hash, status, sync state, scope,
 * timestamps, version and an extras JSON bag. TripParser builds it from server JSON, and the copy
 * constructor duplicates a trip field by field.
 */
package msc.loctracker.config;

import java.util.Date;
import msc.loctracker.json.JsonParams;

public class Trip {
	
	private long id;
	/**
	 * trackingId, serverId and syncTime have no setter here; only the copy constructor assigns
	 * them.
	 */
	private Long trackingId;
	private Long serverId;
	private String tripNumber;
	private TripDataScope scope;
	private String tripTitle;
	private String tripHash;
	private TripStatus status;
	private SyncStatus synchState;
	/**
	 * Non-null after the default constructor, though setExtras accepts any value.
	 */
	private JsonParams extras;
	private Date created;
	private Date updated;
	/**
	 * TripParser sets this from tv and uses -1 when the key is missing.
	 */
	private int tripVersion; 
	private long synchId;
	private long syncTime;
	private Long seenByDriver;

	
	public Trip()
	{
		extras = new JsonParams();
	}
	
	/**
	 * Shallow copy: extras and the Date objects are shared with other, so changes made through one
	 * trip's extras bag show in the other.
	 */
	public Trip(Trip other) {
		super();
		this.id = other.id;
		this.trackingId = other.getTrackingId();
		this.serverId = other.getServerId();
		this.tripNumber = other.getTripNumber();
		this.scope = other.getScope();
		this.tripTitle = other.tripTitle;
		this.tripHash = other.tripHash;
		this.status = other.status;
		this.synchState = other.synchState;
		this.extras = other.extras;
		this.tripVersion = other.tripVersion;
		this.created = other.created;
		this.updated = other.updated;
		this.synchId = other.synchId;
		this.syncTime = other.syncTime;
		this.seenByDriver = other.seenByDriver;
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getTripTitle() {
		return tripTitle;
	}

	public void setTripTitle(String tripTitle) {
		this.tripTitle = tripTitle;
	}

	public String getTripHash() {
		return tripHash;
	}

	public void setTripHash(String tripHash) {
		this.tripHash = tripHash;
	}
	
	public TripStatus getStatus() {
		return status;
	}

	public void setStatus(TripStatus status) {
		this.status = status;
	}

	public SyncStatus getSynchState() {
		return synchState;
	}

	public void setSynchState(SyncStatus synchState) {
		this.synchState = synchState;
	}
	
	public JsonParams getExtras() {
		return extras;
	}

	public void setExtras(JsonParams extras) {
		this.extras = extras;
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
	

	public int getTripVersion() {
		return tripVersion;
	}

	public void setTripVersion(int tripVersion) {
		this.tripVersion = tripVersion;
	}

	public Long getTrackingId() {
		return trackingId;
	}

	public Long getServerId() {
		return serverId;
	}

	public String getTripNumber() {
		return tripNumber;
	}

	public void setTripNumber(String tripNumber) {
		this.tripNumber = tripNumber;
	}

	public long getSynchId() {
		return synchId;
	}

	public void setSynchId(long synchId) {
		this.synchId = synchId;
	}

	public TripDataScope getScope() {
		return scope;
	}

	public void setScope(TripDataScope scope) {
		this.scope = scope;
	}

	public Long getSeenByDriver() {
		return seenByDriver;
	}

	public void setSeenByDriver(Long seenByDriver) {
		this.seenByDriver = seenByDriver;
	}	

}

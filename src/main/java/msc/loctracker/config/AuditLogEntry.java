package msc.loctracker.config;

import java.util.Date;

import org.json.simple.JSONObject;

/**
 * Holds one audit record: a server id, an id and boot id on the device, who caused the record, a
 * tag, three timestamps and a JSON payload. Only id and data can be changed after construction.
 * The nested AuditSource enum maps each record's stored numeric source code to a constant, and
 * AuditLogSerializer reads the getters to build JSON.
 */
public class AuditLogEntry {

	/**
	 * The only identifier with a setter; every other field except data is fixed by the
	 * constructor.
	 */
	private long id;
	private long idOnTablet;
	private long tabletId;
	private String bootId;
	
	private AuditSource source;
	private String tag;
	private long timeStamp;
	
	/**
	 * systemTimeStamp and uptimeTimeStamp are kept beside timeStamp exactly as passed; none of the
	 * three is derived from another here.
	 */
	private long systemTimeStamp;
	private long uptimeTimeStamp;
	
	private JSONObject data;
	
	/**
	 * Filled from the constructor's date argument; within this class it is read only by toString.
	 */
	private Date created;
	
	public AuditLogEntry(long id, long idOnTablet, long tabletId, String bootId, AuditSource source, String tag, long timeStamp, 
			long systemTimeStamp, long uptimeTimeStamp, JSONObject data, Date date) {
		super();
		this.id = id;
		this.idOnTablet = idOnTablet;
		this.tabletId = tabletId;
		this.bootId = bootId;
		
		this.source = source;
		this.tag = tag;
		this.timeStamp = timeStamp;
		this.systemTimeStamp = systemTimeStamp;
		this.uptimeTimeStamp = uptimeTimeStamp;
		
		this.data = data;
		this.created = date;
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}


	public AuditSource getSource() {
		return source;
	}

	public String getTag() {
		return tag;
	}

	public long getTimeStamp() {
		return timeStamp;
	}

	public JSONObject getData() {
		return data;
	}

	public void setData(JSONObject data) {
		this.data = data;
	}

	public long getSystemTimeStamp() {
		return systemTimeStamp;
	}
	
	public String getBootId() {
		return bootId;
	}

	public long getUptimeTimeStamp() {
		return uptimeTimeStamp;
	}
	
	public long getIdOnTablet() {
		return idOnTablet;
	}

	@Override
	public String toString() {
		return "TabletAuditLogEntry [id=" + id + ", idOnTablet=" + idOnTablet + ", tabletId=" + tabletId + ", bootId="
				+ bootId + ", source=" + source + ", tag=" + tag + ", timeStamp=" + timeStamp + ", systemTimeStamp="
				+ systemTimeStamp + ", uptimeTimeStamp=" + uptimeTimeStamp + ", data=" + data + ", created=" + created
				+ "]";
	}

	
	
	
	public enum AuditSource {
		
		USER_MANUAL_CLICK(0), CREATED_FROM_BACKGROUND(1), LOCTRACKER_ADMIN_SYSTEM(2);
		
		/**
		 * Numeric form of the source, the value AuditLogSerializer writes under the key sr.
		 */
		public final int code;
		
		AuditSource(int code) {
			this.code = code;
		}
		
		/**
		 * Linear scan over the three constants; any code other than 0, 1 or 2 gives null, so
		 * callers must handle a record with no known source.
		 */
		public static AuditSource fromCode(int code) {
			for(AuditSource el: AuditSource.values()) {
				if(el.code == code) {
					return el;
				}
			}
			return null;
		}
	}
	
}

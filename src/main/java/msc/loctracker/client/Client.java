/*
 * Stores one client location record: coordinates, name, comment, address, an optional polygon and
 * radius, a sync id and timestamps. Both filled constructors pass the given Address through
 * Address's copy constructor, so each Client holds its own Address instance, and a null address
 * throws there. No setters exist, so a Client is fixed once constructed.
 */
package msc.loctracker.client;

import java.util.Date;

public class Client {
	/**
	 * Stays -1 when the no-argument constructor is used, since only the filled constructors assign
	 * an id.
	 */
	private long clientId = -1;
	private double latitude;
	private double longitude;
	private String name;
	private String comment;
	private Address address;
	private boolean deleted;
	private String polygon;
	private int radius;
	private Date created;
	private Date modified;
	private String synchId;
	private String label;

	private double centerLat;
	private double centerLng;
	private String normNameCleanFormat;
	private String normNameOrigFormat;

	/**
	 * This constructor is the only one that sets deleted, label and modified, and it is the one
	 * ClientCopy.toClient calls.
	 */
	public Client(long clientId, double latitude, double longitude, String name, String comment, boolean deleted, Address address, String polygon, int radius, String synchId, Date created, String label,Date modified) {
		this.clientId = clientId;
		this.latitude = latitude;
		this.longitude = longitude;
		this.comment = comment;
		this.address = new Address(address);
		this.name = name;
		this.deleted = deleted;
		this.polygon = polygon;
		this.radius = radius;
		this.synchId = synchId;
		this.created = created;
		this.label = label;
		this.modified = modified;
	}
	/**
	 * Leaves deleted false and label and modified null.
	 */
	public Client(long clientId, double latitude, double longitude, String name, String comment, Address address,
			String polygon, int radius, String synchId, Date created) {
		this.clientId = clientId;
		this.latitude = latitude;
		this.longitude = longitude;
		this.comment = comment;
		this.address = new Address(address);
		this.name = name;
		this.polygon = polygon;
		this.radius = radius;
		this.synchId = synchId;
		this.created = created;
	}

	public Client() {

	}
	public Date getModified() {
		return modified;
	}
	public String getLabel() {
		return label;
	}

	public int getRadius() {
		return radius;
	}

	public Address getAddress() {
		return address;
	}

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public String getComment() {
		return comment;
	}

	public long getClientId() {
		return clientId;
	}

	public String getName() {
		return name;
	}
	public boolean isDeleted() {
		return deleted;
	}

	public String getPolygon() {
		return polygon;
	}

	public String getSynchId() {
		return synchId;
	}

	public Date getCreated() {
		return created;
	}

	/**
	 * Label and modified are not included in this text.
	 */
	@Override
	public String toString() {
		return "Client [id=" + clientId + ", latitude=" + latitude + ", longitude=" + longitude + ", name=" + name
				+ ", normNameCleanFormat=" + normNameCleanFormat + ", normNameOrigFormat=" + normNameOrigFormat
				+ ", comment=" + comment + ", address=" + address + ", deleted=" + deleted + ", synchId=" + synchId + ", created=" + created
				+ ", polygon=" + polygon + ", centerLat=" + centerLat + ", centerLng=" + centerLng + ", r=" + radius + "]";
	}
}

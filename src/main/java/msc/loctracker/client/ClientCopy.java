/*
 * Flattens a Client into plain fields, with the address split into separate strings and the dates
 * copied into new Date objects. toClient rebuilds a Client from those fields. Because the dates
 * are copied, later changes to the source client's Date objects do not reach this copy.
 * setModified is the only mutator, so a caller can restamp the modification time before
 * rebuilding.
 */
package msc.loctracker.client;

import java.util.Date;

public class ClientCopy {
	private long clientId = -1;
	private double latitude;
	private double longitude;
	private String name;
	private String comment;
	private boolean deleted;
	private String synchId;
	private Date created;
	private Date modified;
	private String polygon;
	private int radius;
	private String label;
	private String region;
	private String city;
	private String houseNumber;
	private String street;
	private String postalCode;
	private String addressLabel;

	/**
	 * A null client leaves every field at its default, with clientId at -1. A client without an
	 * address leaves all six address fields null.
	 */
	public ClientCopy(Client client) {
		if (client != null) {
			this.clientId = client.getClientId();
			this.latitude = client.getLatitude();
			this.longitude = client.getLongitude();
			this.name = client.getName();
			this.comment = client.getComment();
			this.deleted = client.isDeleted();
			this.synchId = client.getSynchId();
			this.created = client.getCreated() != null ? new Date(client.getCreated().getTime()) : null;
			this.polygon = client.getPolygon();
			this.radius = client.getRadius();
			this.label = client.getLabel();
			this.modified = client.getModified() != null ? new Date(client.getModified().getTime()) : null;
			if (client.getAddress() != null) {
				this.region = client.getAddress().getRegion();
				this.city = client.getAddress().getCity();
				this.houseNumber = client.getAddress().getHouseNumber();
				this.street = client.getAddress().getStreet();
				this.postalCode = client.getAddress().getPostalCode();
				this.addressLabel = client.getAddress().getLabel();
			}
		}
	}

	/**
	 * addressLabel is not passed on, because the five-argument Address constructor takes no label.
	 * The new Address is copied once more by Client's constructor.
	 */
	public Client toClient() {
		return new Client(clientId, latitude, longitude, name, comment, deleted, new Address(region, city, houseNumber, street, postalCode),
				polygon, radius, synchId, created, label,modified);
	}

	public void setModified(Date modified) {
		this.modified = modified;
	}

}

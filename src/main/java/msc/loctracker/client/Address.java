/*
 * Holds a postal address as five separate parts and builds two display strings from them on first
 * request, caching each in its own field. getFullAddress starts from getStreetLine, so the street
 * line is computed and cached first. There are no setters, so the parts stay as constructed and a
 * cached string stays valid.
 */
package msc.loctracker.client;

public class Address {
	private String region;
	private String city;
	private String houseNumber;
	private String street;
	private String postalCode;
	private String streetLine;
	private String label;
	private String fullAddress;

	public Address(String region, String city, String houseNumber, String street, String postalCode) {
		this.region = region;
		this.city = city;
		this.houseNumber = houseNumber;
		this.street = street;
		this.postalCode = postalCode;
	}

	/**
	 * Copies only the five parts. The label and both cached strings start null in the copy, so the
	 * copy rebuilds its strings on demand. A null argument throws NullPointerException.
	 */
	public Address(Address address) {
		region = address.getRegion();
		city = address.getCity();
		houseNumber = address.getHouseNumber();
		street = address.getStreet();
		postalCode = address.getPostalCode();
	}

	public Address() {

	}

	public String getRegion() {
		return region;
	}

	public String getCity() {
		return city;
	}

	public String getHouseNumber() {
		return houseNumber;
	}

	public String getStreet() {
		return street;
	}

	public String getPostalCode() {
		return postalCode;
	}

	/**
	 * Empty or null parts are skipped, e.g. "12", "Main", "1000" gives "12 Main-1000", and all
	 * three empty gives "".
	 */
	public String getStreetLine() {
		if (streetLine == null) {
			streetLine = "";
			if (houseNumber != null && houseNumber.length() > 0) {
				streetLine = houseNumber;
			}
			if (street != null && street.length() > 0)
				streetLine = streetLine + " " + street;
			if (postalCode != null && postalCode.length() > 0) {
				streetLine = streetLine + "-" + postalCode;
			}
		}
		return streetLine;
	}

	/**
	 * City and then region are appended, each prefixed with ", " only when text already exists,
	 * e.g. "12 Main-1000" with city "Town" and region "North" gives "12 Main-1000, Town, North".
	 */
	public String getFullAddress() {
		if (fullAddress == null) {
			fullAddress = getStreetLine();
			if (city != null && city.length() > 0) {
				if (fullAddress.length() > 0) {
					fullAddress = fullAddress + ", ";
				}
				fullAddress = fullAddress + city;
			}
			if (region != null && region.length() > 0) {
				if (fullAddress.length() > 0) {
					fullAddress = fullAddress + ", ";
				}
				fullAddress = fullAddress + region;
			}
		}
		return fullAddress;
	}

	public String getLabel() {
		return label;
	}

}

/*
 * Plain holder for a stored service config: id, version strings, names, description, timestamps,
 * and the settings themselves as unparsed JSON text. ConfigParser converts it to and from JSON,
 * and ServiceConfig extends it and parses configJson into typed settings. The copy constructor
 * copies field by field, and the Date objects are shared with the source rather than cloned.
 */
package msc.loctracker.config;

import java.util.Date;

public class ServiceConfigPojo {

	/**
	 * ConfigParser.fromJson sets this to -1 when the JSON has no id.
	 */
	private long id;
	private String version;
	private String privateName;
	private String publicName;
	private String desc;
	/**
	 * Expected to hold JSON object text; ConfigParser.toJson throws IllegalArgumentException when
	 * it is malformed, and ServiceConfig parses it again into typed settings.
	 */
	private String configJson;
	private Date created;
	private Date updated;
	private String minAppVersion;
	
	public ServiceConfigPojo() {
		super();
	}
	
	public ServiceConfigPojo(ServiceConfigPojo src) {
		this.id = src.id;
		this.version = src.version;
		this.privateName = src.privateName;
		this.publicName = src.publicName;
		this.desc = src.desc;
		this.configJson = src.configJson;
		// Only the references are copied, so changing one of these Date objects in place is seen
		// by both pojos.
		this.created = src.created;
		this.updated = src.updated;
		this.minAppVersion = src.minAppVersion;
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
	public String getConfigJson() {
		return configJson;
	}
	public void setConfigJson(String configJson) {
		this.configJson = configJson;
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
	
	/**
	 * @return the minAppVersion
	 */
	public String getMinAppVersion() {
		return minAppVersion;
	}

	/**
	 * @param minAppVersion the minAppVersion to set
	 */
	public void setMinAppVersion(String minAppVersion) {
		this.minAppVersion = minAppVersion;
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

	@Override
	public String toString() {
		// Includes the full config JSON text, which can make the output long.
		return "TabletFieldServiceConfigPojo [id=" + id + ", version=" + version + ", minAppVersion=" + minAppVersion
				+ ", privateName=" + privateName + ", publicName=" + publicName + ", desc=" + desc
				+ ", configAsJSON=" + configJson + ", created=" + created + ", updated=" + updated + "]";
	}

}

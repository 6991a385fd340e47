/*
 * Holds one typed form value with its metadata and sync status. data is an untyped Object whose
 * expected class follows type: Double for NUMERIC, Boolean for BOOLEAN, Long for DATE, ATTRIBUTE
 * and ENTITY, and String otherwise. parseValue turns text into that object and asString turns it
 * back, while the typed getters return null when data holds another class.
 */
package msc.loctracker.json;

import java.text.NumberFormat;
import java.util.Date;
import java.util.Locale;

public class Attribute {

	private long id;
	
	private long metaDataId; 

	private long synchId;
	
	//Attribute status , SYNCHRONIZED by default
	private SyncStatus status = SyncStatus.SYNCHRONIZED;
	
	private String tag; 

	private String label;

	private String description;

	private AttributeType type;

	private JsonParams systemParams = new JsonParams();

	/**
	 * The setter does not check that the object matches type; asString and the getters return null
	 * on a mismatch.
	 */
	private Object data;

	private boolean required;

	private boolean hidden;

	private Date created;

	private Date updated;
	
	public Attribute() {
	};
	
	/**
	 * data, the dates and other references are shared with other. With skipParams true the copy
	 * keeps an empty JsonParams; otherwise other's system params entries are added to it.
	 */
	public Attribute(Attribute other, boolean skipParams) {
		this.id = other.id;
		this.metaDataId = other.metaDataId;
		this.synchId = other.synchId;
		this.status = other.status;
		this.tag = other.tag;
		this.label = other.label;
		this.description = other.description;
		this.type = other.type;
		this.systemParams = new JsonParams();
		
		this.data = other.data;
		
		this.required = other.required;
		this.hidden = other.hidden;
		this.created = other.created;
		this.updated = other.updated;
		if (skipParams == false) this.systemParams.getParams().putAll(other.getSystemParams().getParams());
	}
	
	/**
	 * Returns a new formatter on every call. The US locale fixes '.' as the decimal separator, and
	 * turning off grouping keeps 1234.5 as "1234.5" rather than "1,234.5". The default limit of
	 * three fraction digits makes asString turn 2.71828 into "2.718".
	 */
	public static NumberFormat numberFormat() {
		NumberFormat nf = NumberFormat.getNumberInstance(Locale.US);
		nf.setGroupingUsed(false);
		return nf;
	}

	public static Object parseValue(String value, AttributeType type) {
		if (value == null) return null;
		// Any parse failure is caught and yields null, and so does a null type reaching the
		// switch.
		try {
			switch (type) {
			case NUMERIC:
				// parse reads a leading number and ignores the rest, so "12abc" gives 12.0, while
				// "abc" throws and gives null.
				Number number = Attribute.numberFormat().parse(value);
				return number != null ? number.doubleValue() : null;
			case TEXT:
				return value;
			case BOOLEAN:
				// Strings longer than one character go through Boolean.valueOf, so "true" in any
				// case is true and "yes" is false. A single character must be a digit: "1" gives
				// true and "0" or "7" gives false. "" or "x" throws and gives null.
				if (value.length() > 1) {
					return Boolean.valueOf(value);
				} else {
					int i = Integer.parseInt(value);
					return i == 1;
				}
			case DATE:
				return Long.parseLong(value);
			case IMAGE:
				return value;
			case ATTRIBUTE:
				return Long.parseLong(value);
			case ENTITY:
				return Long.parseLong(value);
			case SELECT_ONE:
				return value;
			case BARCODE:
				return value;
			case SIGNATURE:
				return value;
			case FILE:
				return value;
			}
			return null;
		} catch (Exception e) {
			return null;
		}
	}

	public String asString() {
		if (data == null) return null;
		// A null type with non-null data throws NullPointerException here, because this switch is
		// outside any try.
		switch (type) {
		case TEXT:		return (data instanceof String) ? (String) data : null;
		case NUMERIC:	return (data instanceof Double) ? numberFormat().format(data) : null;
        // Booleans are written as "1" or "0", which parseValue's single-character branch reads
        // back.
        case BOOLEAN:	return (data instanceof Boolean) ? ((Boolean) data).booleanValue() ? "1" : "0" : null;
        case DATE:		return (data instanceof Long) ? ((Long) data).toString() : null;
        case IMAGE:		return (data instanceof String) ? (String) data : null;
        case ATTRIBUTE: return (data instanceof Long) ? ((Long) data).toString() : null;
        case ENTITY:	return (data instanceof Long) ? ((Long) data).toString() : null;
        case SELECT_ONE:return (data instanceof String) ? (String) data : null;
        case BARCODE:	return (data instanceof String) ? (String) data : null;
        case SIGNATURE:	return (data instanceof String) ? (String) data : null;
        case FILE:		return (data instanceof String) ? (String) data : null;
		}
		return null;
	}

	/**
	 * These getters check only the Java class of data, not type, so getTextValue also returns the
	 * string of an IMAGE or FILE attribute. The same holds for the other String and Long getters
	 * below.
	 */
	public String getTextValue() {
		return (data != null && data instanceof String) ? (String) data : null;
	}

	public String getFileValue() {
		return (data != null && data instanceof String) ? (String) data : null;
	}

	public Double getNumericValue() {
		return (data != null && data instanceof Double) ? (Double) data : null;
	}
	
	public Long getDateValue() {
		return (data != null && data instanceof Long) ? (Long) data : null;
	}

    public Long getEntityId() {
        return (data != null && data instanceof Long) ? (Long) data : null;
    }

    public Boolean getBooleanValue() {
		return (data != null && data instanceof Boolean) ? (Boolean) data : null;
	}
	
	public String getImageValue() {
		return (data != null && data instanceof String) ? (String) data : null;
	}

	public String getSelectedOption() {
		return (data != null && data instanceof String) ? (String) data : null;
	}

	public String getBarcodeValue() {
		return (data != null && data instanceof String) ? (String) data : null;
	}

	public String getSignatureValue() {
		return (data != null && data instanceof String) ? (String) data : null;
	}

	public boolean isImage() {
		return type == AttributeType.IMAGE;
	}

    public boolean isFile() {
        return type == AttributeType.FILE;
    }

	public boolean isSignature() {
		return type == AttributeType.SIGNATURE;
	}
	
	/**
	 * Only null counts as empty; an empty string does not.
	 */
	public boolean isEmpty() {
		return getData() == null;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public boolean isRequired() {
		return required;
	}

	public void setRequired(boolean requared) {
		this.required = requared;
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

	public AttributeType getType() {
		return type;
	}

	public void setType(AttributeType type) {
		this.type = type;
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
	
	public JsonParams getSystemParams() {
		return systemParams;
	}
	
	public Object getData() {
		return data;
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}


	public SyncStatus getStatus() {
		return status;
	}

	public void setStatus(SyncStatus status) {
		this.status = status;
	}

	public boolean isHidden() {
		return hidden;
	}

	public void setHidden(boolean hidden) {
		this.hidden = hidden;
	}

	public long getMetaDataId() {
		return metaDataId;
	}

	public void setMetaDataId(long metaDataId) {
		this.metaDataId = metaDataId;
	}

	public void setData(Object data) {
		this.data = data;
	}

	public void setSystemParams(JsonParams systemParams) {
		this.systemParams = systemParams;
	}

	public long getSynchId() {
		return synchId;
	}

	public void setSynchId(long synchId) {
		this.synchId = synchId;
	}

	@Override
	public String toString() {
		return "Attribute [id=" + id + ", metaDataId=" + metaDataId
				+ ", synchId=" + synchId + ", status=" + status + ", tag="
				+ tag + ", label=" + label + ", description=" + description
				+ ", type=" + type + ", systemParams=" + systemParams
				+ ", data=" + data + ", required=" + required + ", hidden="
				+ hidden + ", created=" + created + ", updated=" + updated
				+ "]";
	}


}

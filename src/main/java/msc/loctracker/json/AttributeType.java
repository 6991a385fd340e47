/*
 * Lists the value kinds an Attribute can hold, with integer codes 0 to 10. fromCode searches
 * linearly and returns null for an unknown code such as 11.
 */
package msc.loctracker.json;

public enum AttributeType {
    NUMERIC(0),
    TEXT(1),
    BOOLEAN(2),
    DATE(3),
    IMAGE(4),
    ATTRIBUTE(5),
    ENTITY(6),
    SELECT_ONE(7),
    BARCODE(8),
    SIGNATURE(9),
    FILE(10);

    public final int code;

    AttributeType(int code) {
        this.code = code;
    }

    public static AttributeType fromCode(int code) {
        for (AttributeType t : AttributeType.values()) {
            if (t.code == code) return t;
        }
        return null;
    }
}

/*
 * Kinds of message content, with the integer codes written as "dtp" in JSON; fromCode returns null
 * for an unknown code.
 */
package msc.loctracker.fieldservice.message;

public enum DataType {
    TEXT(0), FILE_ATTACHMENT(1), BARCODE(2);

    public final int code;

    DataType(int code) {
        this.code = code;
    }

    static public DataType fromCode(int code) {
        for (DataType type : values()) {
            if (type.code == code) {
                return type;
            }
        }
        return null;
    }
}

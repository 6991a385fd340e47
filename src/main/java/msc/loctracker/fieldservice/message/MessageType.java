/*
 * The two message types, with the codes written as "tp" in JSON; fromCode returns null for an
 * unknown code.
 */
package msc.loctracker.fieldservice.message;

public enum MessageType {
    DEVICE(0), LOCTRACKER(1);

    public final int code;

    MessageType(int code) {
        this.code = code;
    }

    static public MessageType fromCode(int code) {
        for (MessageType type : values()) {
            if (type.code == code) {
                return type;
            }
        }
        return null;
    }
}

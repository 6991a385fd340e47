/*
 * Message sync states with their JSON "st" codes; fromCode returns the first constant in
 * declaration order with a matching code, or null.
 */
package msc.loctracker.fieldservice.message;

public enum MessageStatus {
    NEW(0), IN_PROGRESS(1), SYNCHRONIZED(2), OUT_OF_SYNCH(3), FAILED(3);

    public final int code;

    MessageStatus(int code) {
        this.code = code;
    }

    static public MessageStatus fromCode(int code) {
        for (MessageStatus status : values()) {
            if (status.code == code) {
                return status;
            }
        }
        return null;
    }
}

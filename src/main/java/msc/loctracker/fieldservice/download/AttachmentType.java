/*
 * Gives each attachment kind a fixed integer code from 0 to 4; fromCode finds the constant by code
 * and returns null when none matches.
 */
package msc.loctracker.fieldservice.download;

public enum AttachmentType {
    CHAT_ATTACHMENT(0),
    TASK_ATTACHMENT(1),
    FIELD_REPORT_PREFILL(2),
    FIELD_REPORT_TEMPLATE_ITEM(3),
    NAVIGATION_PATH(4);

    public final int code;

    AttachmentType(int code) {
        this.code = code;
    }

    public static AttachmentType fromCode(int code) {
        for (AttachmentType e : AttachmentType.values())
            if (e.code == code) return e;
        return null;
    }

}

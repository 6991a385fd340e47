/*
 * Chat message copy that adds checks on its data type, message type and dates. isText also holds
 * when the data type is null, and hasReceived and hasRead only test the dates for null.
 */
package msc.loctracker.fieldservice.message;

public class Message extends ChatMessage {
    public Message(ChatMessage message) {
        super(message);
    }

    public boolean isText() {
        return getDataType() == DataType.TEXT || getDataType() == null;
    }

    public boolean isFileAttachment() {
        return getDataType() == DataType.FILE_ATTACHMENT;
    }

    public boolean isBarcode() {
        return getDataType() == DataType.BARCODE;
    }

    public boolean isDevice() {
        return getType() == MessageType.DEVICE;
    }

    public boolean isLoctracker() {
        return getType() == MessageType.LOCTRACKER;
    }

    public boolean hasReceived() {
        return getReceived() != null;
    }

    public boolean hasRead() {
        return getRead() != null;
    }
}

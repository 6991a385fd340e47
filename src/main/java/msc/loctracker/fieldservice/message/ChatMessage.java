/*
 * Mutable data holder for one chat message, as stored locally and exchanged with the server in
 * JSON. The copy constructor copies every field by reference, so the Date objects are shared with
 * the source; subclasses use it to wrap a loaded message. Only some fields have setters: updated,
 * created and deleted are set only through the constructors.
 */
package msc.loctracker.fieldservice.message;

import java.util.Date;

public class ChatMessage {
    /**
     * Local row id. MessageStore.syncMessage treats a value above 0 as already stored, and
     * fromJson sets it to -1.
     */
    private long id;
    /**
     * Server-side id; -1 when the JSON had none, which isValid rejects.
     */
    private long remoteId;
    private String sender;
    private MessageType type;
    /**
     * For file attachments and barcodes this holds '|'-separated fields that the subclasses parse.
     */
    private String text;
    private boolean confirmRequired;
    private MessageStatus status;
    private Date received;
    /**
     * Null means unread; MessageStore counts LOCTRACKER messages with no read date as out of sync.
     */
    private Date read;
    private Date updated;
    private Date created;
    private Date deleted;
    /**
     * Message.isText treats a null value here as text.
     */
    private DataType dataType;

    public ChatMessage(long id, long remoteId, String sender, MessageType type, String text, boolean confirmRequired, MessageStatus status,
                       Date received, Date read, Date updated, Date created, Date deleted, DataType dataType) {
        this.id = id;
        this.remoteId = remoteId;
        this.sender = sender;
        this.type = type;
        this.text = text;
        this.confirmRequired = confirmRequired;
        this.status = status;
        this.received = received;
        this.read = read;
        this.updated = updated;
        this.created = created;
        this.deleted = deleted;
        this.dataType = dataType;
    }

    public ChatMessage(ChatMessage original) {
        this.id = original.id;
        this.remoteId = original.remoteId;
        this.sender = original.sender;
        this.type = original.type;
        this.text = original.text;
        this.confirmRequired = original.confirmRequired;
        this.status = original.status;
        this.received = original.received;
        this.read = original.read;
        this.updated = original.updated;
        this.created = original.created;
        this.deleted = original.deleted;
        this.dataType = original.dataType;
    }

    /**
     * Leaves every field at its default: zero ids, a false flag and null references.
     */
    public ChatMessage() {

    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getRemoteId() {
        return remoteId;
    }

    public void setRemoteId(long remoteId) {
        this.remoteId = remoteId;
    }

    public String getSender() {
        return sender;
    }

    public void setSender(String sender) {
        this.sender = sender;
    }

    public MessageType getType() {
        return type;
    }

    public void setType(MessageType type) {
        this.type = type;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public boolean isConfirmRequired() {
        return confirmRequired;
    }

    public MessageStatus getStatus() {
        return status;
    }

    public void setStatus(MessageStatus status) {
        this.status = status;
    }

    public Date getReceived() {
        return received;
    }

    public void setReceived(Date received) {
        this.received = received;
    }

    public Date getRead() {
        return read;
    }

    public void setRead(Date read) {
        this.read = read;
    }

    public Date getUpdated() {
        return updated;
    }

    public Date getCreated() {
        return created;
    }

    public Date getDeleted() {
        return deleted;
    }

    public DataType getDataType() {
        return dataType;
    }

    @Override
    public String toString() {
        return "ChatMessagePojo{" +
                "id=" + id +
                ", remoteId=" + remoteId +
                ", sender='" + sender + '\'' +
                ", type=" + type +
                ", text='" + text + '\'' +
                ", confirmRequired=" + confirmRequired +
                ", status=" + status +
                ", dataType=" + dataType +
                ", received=" + received +
                ", read=" + read +
                ", updated=" + updated +
                ", created=" + created +
                ", deleted=" + deleted +
                '}';
    }
}

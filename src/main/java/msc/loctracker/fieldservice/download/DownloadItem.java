/*
 * Holds one download record for an attachment file: its source, AttachmentType, name and path on
 * disk, DownloadStatus, size, progress, priority and timestamps. Values are set only through the
 * full constructor and read through getters. With no setters, a changed record needs a new
 * instance.
 */
package msc.loctracker.fieldservice.download;

import java.util.Date;

public class DownloadItem {

    private long id;
    private String sourceId;
    private AttachmentType type;
    private String fileName;
    private String fullPath;
    private DownloadStatus status;
    private Date updated;
    private Date created;
    private long size;
    private int progress;
    private int priority;
    private Date downloadStarted;
    private Date downloadCompleted;

    /**
     * Leaves every reference field null and every number at 0.
     */
    public DownloadItem() {
    }

    /**
     * The type argument comes last even though the field is declared third, so positional calls
     * must pass the AttachmentType at the end.
     */
    public DownloadItem(long id, String sourceId, String fileName, String fullPath, DownloadStatus status, Date updated, Date created, long size, int progress, int priority, Date downloadStarted, Date downloadCompleted, AttachmentType type) {
        this.id = id;
        this.sourceId = sourceId;
        this.type = type;
        this.fileName = fileName;
        this.fullPath = fullPath;
        this.status = status;
        this.updated = updated;
        this.created = created;
        this.size = size;
        this.progress = progress;
        this.priority = priority;
        this.downloadStarted = downloadStarted;
        this.downloadCompleted = downloadCompleted;
    }

    public long getId() {
        return id;
    }

    public String getSourceId() {
        return sourceId;
    }

    public String getFileName() {
        return fileName;
    }

    public String getFullPath() {
        return fullPath;
    }

    public DownloadStatus getStatus() {
        return status;
    }

    public long getSize() {
        return size;
    }

    public int getProgress() {
        return progress;
    }

    public int getPriority() {
        return priority;
    }

    public Date getDownloadStarted() {
        return downloadStarted;
    }

    public Date getDownloadCompleted() {
        return downloadCompleted;
    }

    /**
     * May return null, since the no-argument constructor leaves type unset.
     */
    public AttachmentType getType() {
        return type;
    }

    /**
     * type is left out of the text; the other twelve fields are included.
     */
    @Override
    public String toString() {
        return "DownloadItemPOJO{" +
                "id=" + id +
                ", sourceId='" + sourceId + '\'' +
                ", fileName='" + fileName + '\'' +
                ", fullPath='" + fullPath + '\'' +
                ", size=" + size +
                ", progress=" + progress +
                ", priority=" + priority +
                ", downloadStarted=" + downloadStarted +
                ", downloadCompleted=" + downloadCompleted +
                ", status=" + status +
                ", updated=" + updated +
                ", created=" + created +
                '}';
    }
}

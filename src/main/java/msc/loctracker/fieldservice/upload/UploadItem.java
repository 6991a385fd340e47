/*
 * Holds one upload record: its id, name, content type, local file path, state, and created and
 * uploaded dates. These are filled by the full constructor and read through getters.
 */
package msc.loctracker.fieldservice.upload;

import java.util.Date;

public class UploadItem {

    private long itemId;

    private String name;

    private String contentType;

    private String filePath;

    /**
     * One of the UploadState values, or null.
     */
    private UploadState state;

    private Date createdDate;

    private Date uploadedDate;

    public UploadItem(long itemId, String name, String contentType, String filePath, UploadState state, Date createdDate, Date uploadedDate) {
        this.itemId = itemId;
        this.name = name;
        this.contentType = contentType;
        this.filePath = filePath;
        this.state = state;
        this.createdDate = createdDate;
        this.uploadedDate = uploadedDate;
    }

    /**
     * Leaves every field null or 0.
     */
    public UploadItem(){
    }

    public long getItemId() {
        return itemId;
    }

    public String getName() {
        return name;
    }

    public String getContentType() {
        return contentType;
    }

    public String getFilePath() {
        return filePath;
    }

    public UploadState getState() {
        return state;
    }
}

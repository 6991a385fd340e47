/*
 * File-attachment chat message that pairs the source id and file name from its text with an
 * optional download record. Its status checks and progress text all report as absent when no
 * download is attached.
 */
package msc.loctracker.fieldservice.message;

import msc.loctracker.fieldservice.download.DownloadItem;
import msc.loctracker.fieldservice.download.DownloadStatus;

public class DownloadMessage extends Message {
    private DownloadItem download;
    private String sourceId;
    private String fileName;

    public DownloadMessage(ChatMessage message, DownloadItem download) {
        super(message);

        this.download = download;
        if (message.getText() != null) {
            // Splits on every '|' and keeps the first two fields: "s1|a.pdf|x" gives source id
            // "s1" and file name "a.pdf". Text without '|' leaves both null.
            String[] data = message.getText().split("\\|");

            if (data.length >= 2) {
                sourceId = data[0];
                fileName = data[1];
            }
        }
    }

    public String getProgressText() {
        // Gives the download's progress with a percent sign, so 42 becomes "42%", or an empty
        // string when there is no download.
        return hasDownload() ? download.getProgress() + "%" : "";
    }

    public boolean isNew() {
        return hasDownload() && download.getStatus() == DownloadStatus.NEW;
    }

    public boolean isInProgress() {
        return hasDownload() && download.getStatus() == DownloadStatus.IN_PROGRESS;
    }

    public boolean isCanceled() {
        return hasDownload() && download.getStatus() == DownloadStatus.CANCELED;
    }

    public boolean isComplete() {
        return hasDownload() && download.getStatus() == DownloadStatus.COMPLETE;
    }

    public boolean hasDownload() {
        return download != null;
    }

    public DownloadItem getDownload() {
        return download;
    }

    public void setDownload(DownloadItem download) {
        this.download = download;
    }

    public String getSourceId() {
        return sourceId;
    }

}

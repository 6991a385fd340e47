/*
 * Gives each download state a fixed code from 0 to 4; fromCode returns the matching constant, or
 * null for an unknown code.
 */
package msc.loctracker.fieldservice.download;

public enum DownloadStatus {
    NEW(0),
    IN_PROGRESS(1),
    COMPLETE(2),
    FAIL(3),
    CANCELED(4);

    public final int code;

    DownloadStatus(int code) {
        this.code = code;
    }

    public static DownloadStatus fromCode(int code) {
        for (DownloadStatus e : DownloadStatus.values())
            if (e.code == code) return e;
        return null;
    }
}

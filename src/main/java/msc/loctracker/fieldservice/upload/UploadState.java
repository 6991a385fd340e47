/*
 * Upload states paired with integer codes; fromCode scans them and returns null for unknown codes,
 * e.g. 2 gives FAIL.
 */
package msc.loctracker.fieldservice.upload;

public enum UploadState {
    NEW(0),
    COMPLETE(1),
    FAIL(2);

    public final int code;

    UploadState(int code) {
        this.code = code;
    }

    public static UploadState fromCode(int code) {
        for(UploadState us : values()) {
            if (us.code == code) {
                return us;
            }
        }

        return null;
    }
}

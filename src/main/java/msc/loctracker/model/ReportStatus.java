/*
 * Lists report states with the numeric codes stored in JSON. fromCode maps a code back, e.g. 2
 * gives COMPLETE and 5 gives null.
 */
package msc.loctracker.model;

public enum ReportStatus {
	NEW(0), NOT_COMPLETE(1), COMPLETE(2), OUT_OF_SYNCH(3), FAILED(4);
	public final int code;

	private ReportStatus(int code) {
		this.code = code;
	}

	public static ReportStatus fromCode(int code) {
		for (ReportStatus s : values()) {
			if (s.code == code) {
				return s;
			}
		}
		return null;
	}
}

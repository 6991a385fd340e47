/*
 * Lists the report sources with the numeric codes stored in JSON. fromCode maps a code back,
 * giving null for any code not listed.
 */
package msc.loctracker.model;

public enum ReportSource {
	ANDROID_TABLET(0);
	public final int code;

	private ReportSource(int code) {
		this.code = code;
	}

	public static ReportSource fromCode(int code) {
		for (ReportSource s : values()) {
			if (s.code == code) {
				return s;
			}
		}
		return null;
	}
}

/*
 * Lists report kinds with the numeric codes stored in JSON. fromCode maps a code back, giving null
 * for any code not listed, e.g. 10 gives TASK_ATTACHMENT.
 */
package msc.loctracker.model;

public enum ReportType {
	JOB_COMPLETE(0), ACCIDENT(1), SCANNER(2), EXPENSES_FUEL(3), EXPENSES_TOLLS(4), EXPENSES_OTHER(5), TRANSFER_ACT_TRUCK(
			6), TRANSFER_ACT_TRAILER(7), TRANSFER_ACT_CARDS(8), TRANSFER_ACT_VAN(9), TASK_ATTACHMENT(10);
	public final int code;

	private ReportType(int code) {
		this.code = code;
	}

	public static ReportType fromCode(int code) {
		for (ReportType s : values()) {
			if (s.code == code) {
				return s;
			}
		}
		return null;
	}

	/**
	 * Returns null rather than throwing for null or unknown input. The match is case-sensitive,
	 * e.g. "ACCIDENT" works and "accident" gives null.
	 */
	public static ReportType fromName(String name) {
		try {
			return ReportType.valueOf(name);
		} catch (Exception e) {
		}
		return null;
	}
}

/*
 * Enumerates report kinds with integer codes 0 to 3. fromCode maps a code back by linear search
 * and returns null when none matches.
 */
package msc.loctracker.json;

public enum ReportType {
    @Deprecated APP_ACCIDENTS(0),
    ORDER(1),
    ORDER_PT(2),
    APP_FIELD_REPORT(3);

    public final int code;

    ReportType(int code) {
        this.code = code;
    }

    public static ReportType fromCode(int code) {
        for (ReportType t : ReportType.values()) {
            if (t.code == code) return t;
        }
        return null;
    }
}

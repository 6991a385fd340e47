/*
 * Maps integer stop-type codes from JSON to constants; fromCode scans all values and returns null
 * for an unknown code, such as the parser's -1 default.
 */
package msc.loctracker.config;

/* #3 : STOP TYPE
 * REPRESENTS ITS POSITION IN ROUTE */
public enum StopType {

    START(0), END(1),
    MIDDLE(2),
    MIDDLE_EXACT(3),
    UNIMPORTANT(4),
    EXACT(5),
    ;


    public final int code;

    private StopType(int code) {
        this.code = code;
    }

    public static StopType fromCode(int code) {
        for (StopType type : values()) {
            if (type.code == code)
                return type;
        }

        return null;
    }

}

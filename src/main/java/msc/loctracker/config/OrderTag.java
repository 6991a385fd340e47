/*
 * Maps order tags to integer codes and converts tag sets to and from a semicolon-separated string
 * of codes.
 */
package msc.loctracker.config;

import java.util.HashSet;
import java.util.Set;

public enum OrderTag {
    PARCEL_LOAD(0),
    PARCEL_UNLOAD(1),
    SERVICE(2);

    public final int code;

    OrderTag(int code) {
        this.code = code;
    }

    public static OrderTag fromCode(int code) {
        for (OrderTag e : OrderTag.values())
            if (e.code == code) return e;
        return null;
    }

    /**
     * Returns an empty set for null or empty input and skips parts that are not integers or match
     * no tag. Example: ";0;2;" splits into "", "0" and "2"; the empty part fails to parse, which
     * leaves PARCEL_LOAD and SERVICE.
     */
    public static Set<OrderTag> parseTags(String tags) {
        Set<OrderTag> tagSet = new HashSet<>();

        if (tags != null && !tags.isEmpty()) {
            String[] split = tags.split(";");
            for (String t : split) {
                try {
                    OrderTag e = OrderTag.fromCode(Integer.parseInt(t));
                    if (e != null) {
                        tagSet.add(e);
                    }
                } catch (NumberFormatException nfe) {
                    // skip entries that are not numbers
                }
            }
        }
        return tagSet;
    }

    /**
     * Puts a semicolon before and after each code, such as ";1;" for PARCEL_UNLOAD. Null or empty
     * sets give null, and the codes follow the set's iteration order.
     */
    public static String formatTags(Set<OrderTag> tags) {
        if (tags != null && !tags.isEmpty()) {
            StringBuilder sb = new StringBuilder();
            sb.append(";");
            for (OrderTag ot : tags) {
                sb.append(ot.code);
                sb.append(";");
            }
            return sb.toString();
        }
        return null;
    }
}

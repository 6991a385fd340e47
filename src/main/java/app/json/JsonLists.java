/*
 * Converts between json-simple JSONArray and Java lists, keeping one output element per input
 * element so that positions line up.
 */
package app.json;

import java.util.ArrayList;
import java.util.List;

import org.json.simple.JSONArray;

public class JsonLists {
    public static List<Integer> toIntegerList(JSONArray array) {
        List<Integer> res = new ArrayList<Integer>();
        if (array != null) {
            for (int i = 0; i < array.size(); i++) {
                // Every non-null element must be a Number, or the cast throws ClassCastException.
                // intValue truncates, so 3.9 becomes 3.
                Number number = (Number) array.get(i);
                if (number != null) {
                    res.add(number.intValue());
                } else {
                    res.add(null);
                }
            }
        }
        return res;
    }

    public static List<String> toStringList(JSONArray array) {
        List<String> res = new ArrayList<String>();
        if (array != null) {
            for (int i = 0; i < array.size(); i++) {
                Object obj = array.get(i);
                String s = null;
                // Non-string elements, including numbers, become null rather than being converted.
                if (obj instanceof String) {
                    s = (String) obj;
                    res.add(s);
                } else {
                    res.add(null);
                }
            }
        }
        return res;
    }

    public static JSONArray toJsonArray(List<? extends Object> list) {
        // A null list gives null, unlike the two readers above, which return an empty list for a
        // null array.
        JSONArray array = null;
        if (list != null) {
            array = new JSONArray();
            for (Object i : list) {
                array.add(i);
            }
        }
        return array;
    }
}

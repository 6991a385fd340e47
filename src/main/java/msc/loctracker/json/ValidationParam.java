/*
 * Maps six validation rule constants to short keys v1 to v6 held in value, with no lookup from key
 * back to constant.
 */
package msc.loctracker.json;

public enum ValidationParam {
    
    VALIDATE_NUMBER_GT("v1"),
    VALIDATE_NUMBER_LT("v2"),
    VALIDATE_DATE_PATTERN("v3"),
    VALIDATE_STRING_MAX_LENGTH("v4"),
    VALIDATE_STRING_MIN_LENGTH("v5"),
    VALIDATE_SELECT_ITEM_EXISTS("v6");

    public final String value;

    ValidationParam(String value) {
        this.value = value;
    }

}

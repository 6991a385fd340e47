/*
 * One row of the review summary, holding a label and value, the qualified key of the field it came
 * from, a nesting level, an item type and the source field. The two shorter constructors chain to
 * the full one with level 0.
 */
package msc.loctracker.fieldservice.android.wizard.form;

public class SummaryItem {

    public enum ItemType {HEADER, TEXT_ITEM, IMAGE}

    private String label, value, key;
    /**
     * The initializer is overwritten by every constructor, so the type is whatever the caller
     * passes, TEXT_ITEM for the four-argument form.
     */
    private ItemType itemType = ItemType.TEXT_ITEM;
    /**
     * Level 0 from the short constructors; the field classes here pass -1 for plain text rows.
     */
    private int level;
    private FormField field;
    /**
     * Not set by any constructor, so it stays null until setHeaderImages.
     */
    private Condition headerImages;

    public SummaryItem(String label, String value, String key, FormField field) {
        this(label, value, key, 0, ItemType.TEXT_ITEM, field);
    }

    public SummaryItem(String label, String value, String key, ItemType itemType, FormField field) {
        this(label, value, key, 0, itemType, field);
    }

    public SummaryItem(String label, String value, String key, int level, ItemType itemType, FormField field) {
        this.label = label;
        this.value = value;
        this.key = key;
        this.level = level;
        this.itemType = itemType;
        this.field = field;
    }

    public String getValue() {
        return value;
    }

    public String getKey() {
        return key;
    }

    public String getLabel() {
        return label;
    }

    public ItemType getItemType() {
        return itemType;
    }

    public FormField getField() {
        return field;
    }

    public Condition getHeaderImages() {
        return headerImages;
    }

    public void setHeaderImages(Condition headerImages) {
        this.headerImages = headerImages;
    }
}

/*
 * Plain mutable holder for a tree of form groups: each node carries descriptive strings, header
 * keys and values, and child groups of the same type.
 */
package msc.loctracker.json;

import java.util.List;

public class FormGroup {
    private String name;
    private String title;
    private String summary;
    private String type;
    private String dataType;
    private List<String> headerKeys;

    private List<String> values;
    /**
     * Lists are stored as passed, not copied, and stay null until set, so callers reading children
     * or values must handle null.
     */
    private List<FormGroup> children;

    public List<String> getValues() {
        return values;
    }

    public void setValues(List<String> values) {
        this.values = values;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setSummary(String summary) {
        this.summary = summary;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setDataType(String dataType) {
        this.dataType = dataType;
    }

    public void setHeaderKeys(List<String> headerKeys) {
        this.headerKeys = headerKeys;
    }

    public List<FormGroup> getChildren() {
        return children;
    }

    public void setChildren(List<FormGroup> children) {
        this.children = children;
    }

}

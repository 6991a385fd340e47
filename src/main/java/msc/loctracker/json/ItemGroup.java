/*
 * Keeps a list of attributes under ItemBase metadata and adds tag lookup plus readers for
 * group-level params. These read a list of header image strings and a recursive tree of FormGroup
 * view nodes built from nested "md_v_grps" objects.
 */
package msc.loctracker.json;

import java.util.ArrayList;
import java.util.List;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class ItemGroup<T extends Attribute> extends ItemBase {
	
	private List<T> items;

	public ItemGroup() {
		super();
		items = new ArrayList<T>();
	}

	public ItemGroup(ItemBase base, List<T> items) {
		super(base);
		this.items = items;
	}

	/**
	 * Scans the list and returns the first item whose tag equals the argument. Items without a tag
	 * are skipped, and a null list or a null tag gives null.
	 */
	public T findItemByTag(String tag) {
		if (items == null)
			return null;
		for (T item : items) {
			if(item.getTag() != null && item.getTag().equals(tag))
				return item;
		}
		return null;
	}
	
	public Object getItemValue(String tag, Object defValue) {
		T item = findItemByTag(tag);
		// Returns the found item's data even when that data is null; defValue is used only when no
		// item has the tag.
		if(item != null) return item.getData();
		else return defValue;
	}

	public List<String> getHeaderImages() {
		// A missing key gives an empty list, and each element is stored by its toString.
		JSONArray array = getParams().getArrayOr("md_hd_img", new JSONArray());
		List<String> images = new ArrayList<>();
		for(Object i : array) images.add(i.toString());
		return images;
	}
	
	/**
	 * Reads the tree of view groups from the group params.
	 */
	public FormGroup getViewGroup() {
		JsonParams group = getParams().readJsonParams("md_v_grps");
		if(group != null) {
			FormGroup rootGroup = parseViewGroup(group);
			return rootGroup;
		} else return null;
	}
	
	/**
	 * Builds one node from tag, label, desc, type and dataType, then recurses into the child
	 * objects stored under the same "md_v_grps" key, so depth is bounded only by the input.
	 * Non-object children are skipped. Children, header keys and values are set only when their
	 * arrays exist.
	 */
	private FormGroup parseViewGroup(JsonParams group) {
		FormGroup formGroup = new FormGroup();
		
		formGroup.setName(group.readString("tag"));
		formGroup.setTitle(group.readString("label"));
		formGroup.setSummary(group.readString("desc"));
		formGroup.setType(group.readString("type"));
		formGroup.setDataType(group.readString("dataType"));
		
		JSONArray childrenField = group.readArray("md_v_grps");
		if (childrenField != null) {
			List<FormGroup> children = new ArrayList<>();
			for (Object childObject : childrenField) {
				if (childObject != null && childObject instanceof JSONObject) {
					FormGroup child = parseViewGroup(new JsonParams((JSONObject) childObject));
					children.add(child);
				}
			}
			formGroup.setChildren(children);
		}

		JSONArray headerKeysField = group.getArrayOr("headerKeys", null);
		if (headerKeysField != null) {
			List<String> headerKeys = new ArrayList<>();
			for (Object keyObject : headerKeysField) {
				if (keyObject != null)
					headerKeys.add(keyObject.toString());
			}
			formGroup.setHeaderKeys(headerKeys);
		}

		JSONArray labelsField = group.readArray("md_v_items");
		if (labelsField != null) {
			List<String> labels = new ArrayList<>();
			for (Object keyObject : labelsField) {
				if (keyObject != null)
					labels.add(keyObject.toString());
			}
			formGroup.setValues(labels);
		}
		return formGroup;
	}

	public List<T> getItems() {
		return items;
	}

	public void setItems(List<T> items) {
		this.items = items;
	}

}

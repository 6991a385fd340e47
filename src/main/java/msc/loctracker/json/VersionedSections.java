/*
 * Holds an integer version and an ordered list of item groups. Lookups search the groups in list
 * order, so the first group that contains a tag wins.
 */
package msc.loctracker.json;

import java.util.ArrayList;
import java.util.List;

public class VersionedSections<T extends Attribute> {

	private int version;
	private List<ItemGroup<T>> groups;
	
	public VersionedSections() {
		groups = new ArrayList<>();
	}

	public T findItem(String tag) {
		if (groups != null) {
			for (ItemGroup<T> g : groups) {
				T item = g.findItemByTag(tag);
				if (item != null)
					return item;
			}
		}
		return null;
	}
	
	public List<T> getAllItems() {
		// Flattens all groups into a new list and skips groups with no item list, so changes to
		// the returned list do not alter the groups.
		List<T> allItems = new ArrayList<>();
		if(groups != null) {
			for(ItemGroup<T> group : groups) {
				if(group.getItems() != null) {
					for(T item : group.getItems()) {
						allItems.add(item);
					}
				}
			}
		}
		return allItems;
	}
	
	public List<ItemGroup<T>> getGroups() {
		return groups;
	}

	public void setGroups(List<ItemGroup<T>> groups) {
		this.groups = groups;
	}

	public int getVersion() {
		return version;
	}

	public void setVersion(int version) {
		this.version = version;
	}

}

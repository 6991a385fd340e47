/*
 * Holds the task context menu actions a service config allows, with helpers that filter a
 * candidate menu down to them and turn it into names. The allowed array is copied on construction
 * and checked by a linear scan.
 */
package msc.loctracker.config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class TaskContextMenu {

	public enum TaskContextMenuItem {
		MARK_AS_IN_PROGRESS_NOW,
		MARK_AS_PENDING,
		MARK_AS_PROBLEM,
		MARK_AS_NOT_PROBLEM,
		MARK_AS_REJECTED,
		@Deprecated
		SHOW_FULL_ORDER_VIEW,
		@Deprecated
		SHOW_FULL_ORDER_EDIT,
		MARK_AS_VISITED_QUICK,
		TASK_ACTION_TAGS_CONTROL,
		ADD_NOTES,
		SCANN_DOCUMENTS,
		REGISTER_EXPENSES,
		SHOW_TASK_IN_DETAIL,
		GET_DRIVE_DIRECTIONS,
		SHOW_ON_MAP,
		SHOW_PLANNED_ROUTE_ON_MAP;
		
		/**
		 * Null or an unknown name gives null, which parseContextMenuItems uses to drop the entry.
		 */
		public static TaskContextMenuItem fromName(String name) {
			try {
				return TaskContextMenuItem.valueOf(name);
			} catch (Exception e) {
				return null;
			}
		}
	}
	
	private TaskContextMenuItem[] items;

	public TaskContextMenu(TaskContextMenuItem[] items) {
		this.items = Arrays.copyOf(items, items.length);
	}
	
	/**
	 * Keeps the input order: [ADD_NOTES, SHOW_ON_MAP] with only SHOW_ON_MAP allowed gives
	 * [SHOW_ON_MAP].
	 */
	public TaskContextMenuItem[] filterAllowed(TaskContextMenuItem[] menuItems) {
		List<TaskContextMenuItem> list = new ArrayList<>();
		for (TaskContextMenuItem i : menuItems)
			if (isAllowed(i))
				list.add(i);
		return list.toArray(new TaskContextMenuItem[0]);
	}
	
	/**
	 * No constant overrides toString, so these are the constant names, which fromName accepts
	 * back.
	 */
	public String[] toNames(TaskContextMenuItem[] menuItems) {
		List<String> list = new ArrayList<>();
		for (TaskContextMenuItem i : menuItems)
			list.add(i.toString());
		return list.toArray(new String[0]);
	}
	
	public boolean isAllowed(TaskContextMenuItem item) {
		for (TaskContextMenuItem i : items)
			if (i == item)
				return true;
		return false;
	}

}

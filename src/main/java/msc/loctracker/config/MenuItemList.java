/*
 * Holds the ordered menu entries chosen by a service config and answers which entries and tabs are
 * present. The input array is copied when the list is built. Every query is a linear scan over
 * that copy, so the input order sets the positions that indexOf and getItem report.
 */
package msc.loctracker.config;

import java.util.Arrays;

public class MenuItemList {

	public enum MenuItem2 {
		HOME, MESSAGES, ACCIDENTS, ORDERS, JOB_REPORT, SCANNER, EXPENSES, ELD, TRANSFER_ACT;

		/**
		 * valueOf throws on null or an unknown name; both become null here, which parseMenuItems
		 * uses to skip the entry.
		 */
		public static MenuItem2 fromName(String name) {
			try {
				return MenuItem2.valueOf(name);
			} catch (Exception e) {
				return null;
			}
		}

	}

	private MenuItem2[] items;

	public MenuItemList(MenuItem2[] items) {
		this.items = Arrays.copyOf(items, items.length);
	}

	public boolean isEmpty() {
		return (items.length == 0);
	}

	public boolean hasMessages() {
		return contains(MenuItem2.MESSAGES);
	}

	public boolean hasJobReport() {
		return contains(MenuItem2.JOB_REPORT);
	}

	public boolean hasScanner() {
		return contains(MenuItem2.SCANNER);
	}

	public boolean hasAccidents() {
		return contains(MenuItem2.ACCIDENTS);
	}

	public boolean hasOrders() {
		return contains(MenuItem2.ORDERS);
	}

	public boolean hasTransferAct() {
		return contains(MenuItem2.TRANSFER_ACT);
	}

	/**
	 * An empty list turns the tabs, and their notifications, off.
	 */
	public boolean isEnabled() {
		return !isEmpty();
	}

	/**
	 * The tabs that file reports through the report wizards.
	 */
	public boolean isFieldReportsTabEnabled() {
		return hasJobReport() || hasAccidents() || hasScanner() || contains(MenuItem2.EXPENSES);
	}

	/**
	 * The transfer act forms.
	 */
	public boolean isFormsTabEnabled() {
		return hasTransferAct();
	}

	/**
	 * The trip's tasks, whose attachments are filed as reports too.
	 */
	public boolean isChecklistsTabEnabled() {
		return hasOrders();
	}

	public boolean contains(MenuItem2 item) {
		for (MenuItem2 i : items)
			if (i == item)
				return true;
		return false;
	}

	/**
	 * Position of the first match; for [HOME, ORDERS], ORDERS gives 1, and an absent item gives
	 * -1.
	 */
	public int indexOf(MenuItem2 item) {
		int result = 0;
		for (MenuItem2 i : items) {
			if (i == item)
				return result;
			result++;
		}
		return -1;
	}

	/**
	 * An index outside 0 to length-1, negative included, gives null.
	 */
	public MenuItem2 getItem(int index) {
		int result = 0;
		for (MenuItem2 i : items) {
			if (result == index)
				return i;
			result++;
		}
		return null;
	}

	/**
	 * Returns the held array itself, not a copy.
	 */
	public MenuItem2[] getItems() {
		return items;
	}

}

/*
 * Lists the task action kinds; parse matches a tag to a constant name exactly, case included, and
 * returns null for any other tag or a null tag.
 */
package msc.loctracker.config;

public enum ActionType {
	
	PARCEL_LOAD, PARCEL_UNLOAD, REST, REFUEL, SERVICE, CUSTOMS,
	DRIVER_CHANGE, FERRY, TRUCK_SWAP, TRAILER_SWAP, DOCUMENTS, TRAIN;

	public static ActionType parse(String tag) {
		try {
			return ActionType.valueOf(tag);
		} catch (Exception e) {
			return null;
		}
	}

}

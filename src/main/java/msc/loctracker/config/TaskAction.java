/*
 * Builds the typed action object for a planned tag action: the tag name picks a subclass, and that
 * tag's details are read from a JSON object keyed by tag name. Parcel tags get a weight from wg,
 * refuel tags a volume from vo and a full-tank flag from fm. Every other tag, and any unknown tag,
 * becomes a plain TaskAction with the base values copied.
 */
package msc.loctracker.config;

import org.json.simple.JSONObject;

public class TaskAction extends PlannedTaskTagAction {

	/**
	 * taskTagsActions must be non-null for PARCEL_LOAD, PARCEL_UNLOAD and REFUEL tags, since each
	 * extractor calls get on it; other tags never read it.
	 */
	public static TaskAction create(PlannedTaskTagAction preAction, JSONObject taskTagsActions) {
		return createForType(preAction, taskTagsActions);
	}
	
	public TaskAction(PlannedTaskTagAction base) {
		super(base);
	}

	
	private static TaskAction createForType(PlannedTaskTagAction preAction, JSONObject taskTagsActions) {
		// A null or unrecognised tag makes parse return null, so the action falls back to a plain
		// copy.
		ActionType type = ActionType.parse( preAction.getTag() );
		if(type == null) {
			return new TaskAction(preAction);
		}
		
		TaskAction action;
		
		switch (type) {
		case PARCEL_LOAD:
			action = new ParcelLoadAction(preAction);
			((ParcelLoadAction)action).setWeight( extractWeight(preAction.getTag(), taskTagsActions) );
			break;
		
		case PARCEL_UNLOAD:
			action = new ParcelUnloadAction(preAction);
			((ParcelUnloadAction)action).setWeight( extractWeight(preAction.getTag(), taskTagsActions) );
			break;
			
		case REFUEL:
			// For the tag REFUEL and the details {"REFUEL": {"vo": 40, "fm": true}}, this gives
			// volume 40.0 and fullTank true.
			Double volume = extractVolume(preAction.getTag(), taskTagsActions);
			Boolean fullTank = extractFullTank(preAction.getTag(), taskTagsActions);
			action = new RefuelAction(preAction, volume, fullTank);
			break;
			
		case REST:
			// no details attached in addition
			action = new TaskAction(preAction);
			break;
		default:
			action = new TaskAction(preAction);
			break;
		}
		return action;
	}
	
	private static Double extractWeight(String preActionTag, JSONObject taskTagsActions) {
		Object attrO =  taskTagsActions.get(preActionTag);
		if(attrO == null || !(attrO instanceof JSONObject)) {
			return null;
		}
		
		JSONObject attrJ = (JSONObject) attrO;
		Object wgO = attrJ.get("wg");
		// Any JSON number is accepted, so an integer 12 becomes 12.0, while a string such as "12"
		// gives null.
		if(wgO == null || !(wgO instanceof Number)) {
			return null;
		}
		
		Number wg = (Number) wgO;
		return wg.doubleValue();
	}

	private static Double extractVolume(String preActionTag, JSONObject taskTagsActions) {
		Object attrO =  taskTagsActions.get(preActionTag);
		if(attrO == null || !(attrO instanceof JSONObject)) {
			return null;
		}
		
		JSONObject attrJ = (JSONObject) attrO;
		Object voO = attrJ.get("vo");
		if(voO == null || !(voO instanceof Number)) {
			return null;
		}
		
		Number wg = (Number) voO;
		return wg.doubleValue();
	}
	
	private static Boolean extractFullTank(String preActionTag, JSONObject taskTagsActions) {
		Object attrO =  taskTagsActions.get(preActionTag);
		if(attrO == null || !(attrO instanceof JSONObject)) {
			return null;
		}
		
		JSONObject attrJ = (JSONObject) attrO;
		Object fmO = attrJ.get("fm");
		// Only a real JSON boolean counts; the string "true" gives null.
		if(fmO == null || !(fmO instanceof Boolean)) {
			return null;
		}
		
		return (Boolean) fmO;
	}
	

}

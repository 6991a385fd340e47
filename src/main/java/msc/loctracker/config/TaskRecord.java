/*
 * Reads a task's creator id, notes to the driver and last update time from JSON; updated is taken
 * as epoch milliseconds and stays null when no value is read.
 */
package msc.loctracker.config;

import java.util.Date;

import org.json.simple.JSONObject;

import msc.loctracker.json.JsonParams;

public class TaskRecord {

	private String creatorId;
	private String notesToDriver;
	private Date updated;
	
	public static TaskRecord fromJson(JSONObject json) {
		TaskRecord tr = new TaskRecord();
		
		JsonParams param = new JsonParams(json);
		tr.creatorId = param.getString("crtId", null);
		tr.notesToDriver = param.getString("notesToDriver", null);
		tr.updated = param.getLong("updated", null) != null ? new Date( param.getLong("updated", null) ) : null;
		
		return tr;
	}
	
}

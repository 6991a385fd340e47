/*
 * Represents a document attached to a task: a numeric type, a uuid, a creation time and an
 * optional list of DocumentFile entries. It converts to and from JSON with the keys type, uuid,
 * created and files, and hands the file entries to DocumentFile.
 */
package msc.loctracker.config;

import java.util.ArrayList;
import java.util.List;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

import msc.loctracker.json.JsonParams;

public class TaskDocument {

	private Integer type;
	private String uuid;
	private Long created;
	
	private List<DocumentFile> files;
	
	public TaskDocument(Integer type, String uuid, long created) {
		this.type = type;
		this.uuid = uuid;
		this.created = created;
	}
	
	public static JSONArray toJsonArray(List<TaskDocument> list) {
		JSONArray result = new JSONArray();
		for(TaskDocument td: list) {
			result.add(td.toJson());
		}
		return result;
	}
	
	public JSONObject toJson() {
		JSONObject result = new JSONObject();
		result.put("type", this.type);
		result.put("uuid", this.uuid);
		result.put("created", this.created);
		
		// The files key is written only when a list is set, and an empty list still writes an
		// empty array; the other keys are written even when null.
		if(this.files != null) {
			result.put("files", DocumentFile.toJsonArray(files));
		}
		
		return result;
	}
	
	public static TaskDocument fromJson(JSONObject json) {
		JsonParams params = new JsonParams(json);
		Integer type = params.getInteger("type", null);
		String uuid = params.getString("uuid", null);
		Long created = params.getLong("created", null);
		
		// The constructor takes a primitive long, so a null created would fail on unboxing; 0 is
		// passed, and the real value, which may be null, is assigned afterwards.
		TaskDocument td = new TaskDocument(type, uuid, 0L);
		td.created = created;
		
		// Files stay null when no array is read, and toJson then leaves out the files key.
		JSONArray array = params.getArrayOr("files", (JSONArray) null);
		if(array != null) {
			List<DocumentFile> list = DocumentFile.fromJsonArray(array);
			td.setFiles(list);
		}
		
		return td;
	}
	
	public static List<TaskDocument> fromJsonArray(JSONArray array) {
		List<TaskDocument> result = new ArrayList<TaskDocument>();
		
		Object el;
		// Null and non-object elements are skipped; the rest keep their order.
		for(Object oEl: array) {
			if(oEl == null || !(oEl instanceof JSONObject)) {
				continue;
			}
			el = oEl;
			result.add( fromJson( (JSONObject) el ) );
		}
		
		return result;
	}
	
	public Integer getType() {
		return type;
	}

	public String getUuid() {
		return uuid;
	}

	public List<DocumentFile> getFiles() {
		return files;
	}

	public void setFiles(List<DocumentFile> files) {
		this.files = files;
	}
	
	
	
}

/*
 * Describes one file attached to a task document by name, id and creation time, and converts it to
 * and from a JSON object keyed fn, id and cr. The static list helpers map arrays element by
 * element, keeping their order, and TaskDocument uses them for its files key.
 */
package msc.loctracker.config;

import java.util.ArrayList;
import java.util.List;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

import msc.loctracker.json.JsonParams;

public class DocumentFile {

	private String fileName;
	private String fileId;
	/**
	 * Nullable; fromJson passes null as the fallback to getLong for cr, and toJson writes it back
	 * unchanged.
	 */
	private Long created;
	
	public DocumentFile(String fileName, String fileId, Long created) {
		super();
		this.fileName = fileName;
		this.fileId = fileId;
		this.created = created;
	}
	
	public static JSONArray toJsonArray(List<DocumentFile> list) {
		JSONArray result = new JSONArray();
		for(DocumentFile df: list) {
			result.add(df.toJson());
		}
		return result;
	}
	
	public JSONObject toJson() {
		JSONObject result = new JSONObject();
		result.put("fn", fileName);
		result.put("id", fileId);
		result.put("cr", created);
		return result;
	}
	
	public static DocumentFile fromJson(JSONObject json) {
		JsonParams params = new JsonParams(json);
		String fileName = params.readString("fn");
		String fileId = params.readString("id");
		Long created = params.getLong("cr", null);
		
		DocumentFile df = new DocumentFile(fileName, fileId, created);
		return df;
	}
	
	/**
	 * Skips null entries and any element that is not a JSON object, so an array of three objects
	 * and one string yields three files in their original order.
	 */
	public static List<DocumentFile> fromJsonArray(JSONArray array) {
		List<DocumentFile> result = new ArrayList<DocumentFile>();
		Object el;
		for(Object oEl: array) {
			if(oEl == null || !(oEl instanceof JSONObject)) {
				continue;
			}
			el = oEl;
			result.add( fromJson( (JSONObject) el ) );
		}
		return result;
	}

	public String getFileName() {
		return fileName;
	}

	public String getFileId() {
		return fileId;
	}
	
	
	
}

/*
 * Turns audit entries into compact JSON objects with two-letter keys, one key per field read, and
 * turns a list of entries into a JSON array in list order.
 */
package msc.loctracker.config;

import java.util.List;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class AuditLogSerializer {

	
	public static JSONObject toJson(AuditLogEntry ale) {
		JSONObject result = new JSONObject();
		result.put("id", ale.getId());
		result.put("it", ale.getIdOnTablet());
		result.put("bi", ale.getBootId());
		
		result.put("tg", ale.getTag());
		// The source is written as its numeric code, or as JSON null when the entry has no source.
		result.put("sr", ale.getSource() != null ? ale.getSource().code : null);
		result.put("ts", ale.getTimeStamp());
		
		result.put("st", ale.getSystemTimeStamp());
		result.put("up", ale.getUptimeTimeStamp());
		
		// The payload object itself is nested as the value, so later changes to it show in this
		// JSON.
		result.put("da", ale.getData());
		
		return result;
	}
	
	public static JSONArray toJsonArray(List<AuditLogEntry> list) {
		JSONArray result = new JSONArray();
		for(AuditLogEntry ale: list) {
			result.add( toJson(ale) );
		}
		return result;
	}
	
}

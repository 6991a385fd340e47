/*
 * Converts a TaskBase to and from a json-simple JSONObject with fixed keys, and wraps a parsed
 * result in a TransferTask. toJsonObject writes the nested config data, the identity and naming
 * fields and the timestamps, and fromJson reads the same keys back into a new TaskBase, so the two
 * must change together. fromJsonString and fromJsonObject are the entry points for raw text or an
 * already parsed value, and both go through fromJson.
 */
package msc.loctracker.config;

import java.util.Date;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

public class ConfigJsonMapper {

	public static JSONObject toJsonObject(TaskBase config) {
		JSONObject root = new JSONObject();
		root.put("config", config.getData());
		root.put("id", config.getId());
		root.put("privateName", config.getPrivateName());
		root.put("publicName", config.getPublicName());
		root.put("desc", config.getDesc());
		root.put("version", config.getVersion());
		root.put("minAppVersion", config.getMinAppVersion());
		root.put("mergedParamsId", config.getMergedParamsId());
		// Timestamps are written as epoch milliseconds and left out when null, which fromJson
		// reads back as null.
		if (config.getUpdated() != null)
			root.put("updated", config.getUpdated().getTime());
		if (config.getCreated() != null)
			root.put("created", config.getCreated().getTime());
		if (config.getDeleted() != null)
			root.put("deleted", config.getDeleted().getTime());
		return root;
	}

	public static TaskBase fromJson(JSONObject obj) {
		TaskBase config = new TaskBase();
		Object jsonData = obj.get("config");
		// A config value that is not a JSON object is ignored, leaving the TaskBase data at its
		// default.
		if ((jsonData != null) && (jsonData instanceof JSONObject)) {
			JSONObject data = (JSONObject) jsonData;
			config.setData(data);
		}

		// A missing id becomes -1.
		config.setId(obj.get("id") != null ? ((Long) obj.get("id")).longValue() : -1);
		config.setPrivateName((String) obj.get("privateName"));
		config.setPublicName((String) obj.get("publicName"));
		config.setDesc((String) obj.get("desc"));
		config.setVersion((String) obj.get("version"));
		config.setMinAppVersion((String) obj.get("minAppVersion"));
		Object mergedParamsId = obj.get("mergedParamsId");
		// Any Number is accepted, so an integer parsed as Long and a decimal both become a Long;
		// 12.9 becomes 12.
		if ((mergedParamsId != null) && (mergedParamsId instanceof Number)) {
			long mergedParamsIdLong = ((Number) mergedParamsId).longValue();
			config.setMergedParamsId(Long.valueOf(mergedParamsIdLong));
		}
		Long created = (Long) obj.get("created");
		config.setCreated(created != null ? new Date(created) : null);

		Long updated = (Long) obj.get("updated");
		config.setUpdated(updated != null ? new Date(updated) : null);

		Long deleted = (Long) obj.get("deleted");
		config.setDeleted(deleted != null ? new Date(deleted) : null);

		return config;
	}

	public static TransferTask fromJsonString(String jsonString) {
		Object jsonObject = JSONValue.parse(jsonString);
		return fromJsonObject(jsonObject);
	}

	public static TransferTask fromJsonObject(Object jsonObject) {
		// Null or a non-object value, such as a JSON array, gives null rather than a TransferTask.
		if ((jsonObject == null) || !(jsonObject instanceof JSONObject))
			return null;
		JSONObject obj = (JSONObject) jsonObject;
		TaskBase fullConfig = fromJson(obj);
		return new TransferTask(fullConfig);
	}

}

package msc.loctracker.json;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

/**
 * Wrapper for json object
 */
public class JsonParams {
	private JSONObject params;
	
	public JsonParams() {
		this.params = new JSONObject();
	}

	/**
	 * A null argument is replaced by a new empty JSONObject, so this constructor never leaves params
	 * null.
	 */
	public JsonParams(JSONObject params) {
		if(params != null) {
			this.params = params;
		} else {
			this.params = new JSONObject();
		}
	}
	
	/**
	 * Returns null, not an empty instance, when JSONValue.parse throws or its result is not a JSONObject, so callers
	 * must check for null.
	 */
	public static JsonParams parse(String text) {
		JsonParams parsed = new JsonParams();
		try {
			parsed.setParams((JSONObject) JSONValue.parse(text));
		} catch(Exception e) {
			return null;
		}
		
		return parsed;
	}
	
	/**
	 * Never returns null. Null text, a failure in JSONValue.parse, or a result that is not a JSONObject all give an
	 * empty instance.
	 */
	public static JsonParams parseOrEmpty(String text) {
		if(text == null) {
			return new JsonParams();
		}
		try {
			return new JsonParams((JSONObject) JSONValue.parse(text));
		} catch(Exception e) {
			return new JsonParams();
		}
	}
	
	/**
	 * Any failure, including a result that is not a JSONObject, gives a new empty JSONObject instead of null.
	 */
	public static JSONObject parseParams(String text) {
		try {
			// clone
			return new JSONObject((JSONObject) JSONValue.parse(text));
		} catch(Exception e) {
			return new JSONObject();
		}
	}
	
	public void put(String key, Object value) {
		params.put(key, value);
	}
	
	/**
	 * A null value removes the key instead of storing null, so hasKey is false afterwards.
	 */
	public void putOrRemove(String key, Object value) {
		if(value == null) {
			params.remove(key);
		} else {
			params.put(key, value);	
		}
	}
	
	public boolean hasKey(String key) {
		return params.containsKey(key);
	}
	
	public Long getLong(String key, Long defaultValue) {
		Long value = readLong(key);
		return value == null ? defaultValue : value;
	}
	
	/**
	 * Number values are truncated by intValue, so 3.7 gives 3. Other values are parsed from
	 * toString, so "42" gives 42 but "3.7" gives null. A missing key or a null value gives null.
	 */
	public Integer readInteger(String key) {
		try {
			return hasKey(key) ? ((Number) params.get(key)).intValue() : null;
		} catch(Exception e) {
			// check if string
			try {
				return Integer.parseInt(params.get(key).toString());
			} catch(Exception se) {
				return null;
			}
		}
	}

	public Integer getInteger(String key, Integer defaultValue) {
		Integer value = readInteger(key);
		return value == null ? defaultValue : value;
	}
	
	/**
	 * Only a stored Long passes the cast. An Integer 5 fails the cast, then "5" is parsed to 5L. A
	 * Double 2.5 gives null because "2.5" does not parse as a long.
	 */
	public Long readLong(String key) {
		try {
			return hasKey(key) ? (Long) params.get(key) : null;
		} catch(Exception e) {
			// check if string
			try {
				return Long.parseLong(params.get(key).toString());
			} catch(Exception se) {
				return null;
			}
		}
	}

	public Double getDouble(String key, Double defaultValue) {
		Double value = readDouble(key);
		return value == null ? defaultValue : value;
	}
	
	/**
	 * Any Number is widened. Strings are parsed, so "1.5" gives 1.5, and unparsable text gives
	 * null.
	 */
	public Double readDouble(String key) {
		try {
			return hasKey(key) ? ((Number) params.get(key)).doubleValue() : null;
		} catch(Exception e) {
			// check if string
			try {
				return Double.parseDouble(params.get(key).toString());
			} catch(Exception se) {
				return null;
			}
		}
	}	
	
	/**
	 * Unlike the typed readers, there is no string fallback here, so "12" gives null.
	 */
	public Number readNumber(String key) {
		try {
			return hasKey(key) ? (Number) params.get(key) : null;
		} catch(Exception e) {
			return null;
		}
	}
	
	public Number getNumber(String key, Number defaultValue) {
		Number value = readNumber(key);
		return value == null ? defaultValue : value;
	}

	public String getString(String key, String defaultValue) {
		String value = readString(key);
		return value == null ? defaultValue : value;
	}

	/**
	 * Any non-null value is turned into text with toString, so numbers and booleans come back as
	 * strings.
	 */
	public String readString(String key) {
		try {
			return hasKey(key) ? (params.get(key) != null ? params.get(key).toString() : null) : null;
		} catch(Exception e) {
			return null;
		}
	}
	
	public JSONObject getParamsOr(String key, JSONObject defaultValue) {
		JSONObject value = readParams(key);
		return value == null ? defaultValue : value;
	}
	
	public JSONObject readParams(String key) {
		try {
			return hasKey(key) ? (JSONObject) params.get(key) : null;
		} catch(Exception e) {
			return null;
		}
	}
	
	public JsonParams getJsonParamsOr(String key, JsonParams defaultValue) {
		JsonParams value = readJsonParams(key);
		return value == null ? defaultValue : value;
	}
	
	/**
	 * A key holding null still yields a non-null wrapper around an empty JSONObject, because the
	 * constructor replaces null. A value of any other type gives null.
	 */
	public JsonParams readJsonParams(String key) {
		try {
			return hasKey(key) ? new JsonParams((JSONObject) params.get(key)) : null;
		} catch(Exception e) {
			return null;
		}
	}
	
	public JSONArray getArrayOr(String key, JSONArray defaultValue) {
		JSONArray value = readArray(key);
		return value == null ? defaultValue : value;
	}
	
	public JSONArray readArray(String key) {
		try {
			return hasKey(key) ? (JSONArray) params.get(key) : null;
		} catch(Exception e) {
			return null;
		}
	}
	
	public Object readObject(String key) {
		try {
			return hasKey(key) ? params.get(key) : null;
		} catch(Exception e) {
			return null;
		}
	}
	
	public Boolean getBoolean(String key, Boolean defaultValue) {
		Boolean value = readBoolean(key);
		return value == null ? defaultValue : value;
	}
	
	/**
	 * There is no string conversion, so a stored "true" gives null.
	 */
	public Boolean readBoolean(String key) {
		try {
			return hasKey(key) ? (Boolean) params.get(key) : null;
		} catch(Exception e) {
			return null;
		}
	}
	
	/**
	 * Returns null rather than text for an empty or null params, so callers cannot tell those two
	 * cases apart.
	 */
	public String toJsonString() {
		if (isEmpty()) {
			return null;
		} else {
			return getParams().toString();
		}
	}
	
	/**
	 * setParams accepts null, so params can be null here.
	 */
	public boolean isEmpty() {
		return getParams() == null || getParams().isEmpty();
	}
	
	public JSONObject getParams() {
		return params;
	}

	public void setParams(JSONObject params) {
		this.params = params;
	}

	@Override
	public String toString() {
		return "JSONParams [params=" + params + "]";
	}	
}

/*
 * Holds string name/value pairs in a map; get reads one entry, and the map-taking constructor
 * keeps the given map itself.
 */
package msc.loctracker.json;

import java.util.HashMap;
import java.util.Map;

/**
 * Wrapper for string params
 */
public class StringParams {

	private Map<String, String> values; 

	public StringParams() {
		values = new HashMap<String, String>();
	}
	
	public StringParams(Map<String, String> gsmParams) {
		this.values = gsmParams;
	}
	
	public String get(String name){
		return values.get(name);
	}

	public Map<String, String> getValues() {
		return values;
	}
}

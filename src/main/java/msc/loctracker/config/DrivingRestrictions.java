/*
 * Holds truck routing limits and converts them to and from a flat JSON object keyed by the field
 * names. Every field is nullable: a missing key reads as null, and toJson writes every key, null
 * values included, so a round trip keeps the nulls.
 */
package msc.loctracker.config;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;
import app.json.JsonLists;
import msc.loctracker.json.JsonParams;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class DrivingRestrictions {
	
	private Integer maxAxleWeight;
	private Integer maxTruckWeight;
	private Integer maxTruckHeight;
	private Boolean avoidFerries;
	private Boolean generalHazard;
	private Boolean waterHazard;
	private String adrTunnel;
	private Set<String> avoidCountries;
	
	
	public DrivingRestrictions() {
		
	}

	public static DrivingRestrictions fromJson(JSONObject json)
	{
		DrivingRestrictions dr = new DrivingRestrictions();
		JsonParams job = new JsonParams(json);
		dr.maxAxleWeight = job.getInteger("maxAxleWeight", null);
		dr.maxTruckWeight = job.getInteger("maxTruckWeight", null);
		dr.maxTruckHeight = job.getInteger("maxTruckHeight", null);
		dr.avoidFerries = job.getBoolean("avoidFerries", null);
		dr.generalHazard = job.getBoolean("generalHazard", null);
		dr.waterHazard = job.getBoolean("waterHazard", null);
		dr.adrTunnel = job.getString("adrTunnel", null);
		
		JSONArray ja = job.getArrayOr("avoidCountries", null);
		// A set drops repeated country entries and does not keep their order.
		dr.avoidCountries = ja!= null ? new HashSet<>(JsonLists.toStringList(ja)) : null;
		return dr;
	}
	
	public JSONObject toJson()
	{
		JSONObject json = new JSONObject();
		json.put("maxAxleWeight", maxAxleWeight);
		json.put("maxTruckWeight", maxTruckWeight);
		json.put("maxTruckHeight", maxTruckHeight);
		json.put("avoidFerries", avoidFerries);
		json.put("generalHazard", generalHazard);
		json.put("waterHazard", waterHazard);
		json.put("adrTunnel", adrTunnel);
		// The set is written in its own iteration order; a null set is written as a null value.
		Set<String> avoidCountriesCopy = this.avoidCountries;
		JSONArray ja = avoidCountriesCopy!= null ? JsonLists.toJsonArray(new ArrayList<>(avoidCountriesCopy)) : null;
		json.put("avoidCountries", ja);
		return json;
	}
	
	
}

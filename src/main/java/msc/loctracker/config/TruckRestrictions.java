/*
 * Holds truck attributes: dimensions, weights, axle count, emission class, toll and ferry
 * avoidance, hazard flags and countries to avoid. toJson and fromJson map each field to a fixed
 * capitalised key, and the nested HazardRestrictions does the same for its three fields under
 * LoadRestrictions. Key spellings must stay exactly as they are on both sides, since fromJson
 * reads the same names toJson writes. toString returns the JSON text.
 */
package msc.loctracker.config;

import java.util.List;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

import msc.loctracker.json.JsonParams;
import app.json.JsonLists;

public class TruckRestrictions {

	/**
	 * Default values for the text, hazard and country settings, each of them null.
	 */
	public static final String DEFAULT_TEXT = null;
	public static final HazardRestrictions DEFAULT_HAZARDS = null;
	public static final List<String> DEFAULT_COUNTRIES = null;
	
	/**
	 * Stored as given, with no unit conversion or range check; null means unset, and fromJson
	 * passes null as the fallback for each integer.
	 */
	private Integer truckWidth;
	private Integer planningSettings;
	private Integer truckHeight;
	private Integer truckLength;
	/**
	 * Like avoidTollRoads and avoidFerries, this is an Integer rather than a boolean, kept exactly
	 * as read.
	 */
	private Integer useTruckAttr;
	private Integer avoidTollRoads;
	private Integer truckWeightTotal;

	private Integer avoidFerries;
	private Integer truckWeightAxle;

	private Integer numberOfAxles;
	private String emissionClass;
	
	/**
	 * Null when the LoadRestrictions key gives no object, because HazardRestrictions.fromJson
	 * returns null for a null input.
	 */
	private HazardRestrictions loadRestrictions;
	
	/**
	 * Country strings in the order given; null when no array is read, which toJson writes back as
	 * JSON null rather than as an empty array.
	 */
	private List<String> avoidCountries;
	
	/**
	 * Every key is written, with JSON null for unset fields, so the output always carries the same
	 * thirteen keys.
	 */
	public JSONObject toJson() {
		JSONObject json = new JSONObject();
		json.put("UseTruckAtrr", this.useTruckAttr);
		json.put("TruckHeight", this.truckHeight);
		json.put("TruckLenght", this.truckLength);
		json.put("TruckWidth", this.truckWidth);
		json.put("TruckWeightTotal", this.truckWeightTotal);
		json.put("TruckWeightAxle", this.truckWeightAxle);
		json.put("PlanningSettings", this.planningSettings);
		json.put("AvoidTollRoads", this.avoidTollRoads);
		json.put("AvoidFerries", this.avoidFerries);
		json.put("NumberOfAxles", this.numberOfAxles);
		json.put("EmissionClass", this.emissionClass);
		
		json.put("LoadRestrictions", loadRestrictions != null ? loadRestrictions.toJson() : null);
		json.put("AvoidCountries", avoidCountries != null ? JsonLists.toJsonArray(avoidCountries) : null);
		
		return json;
	}
	
	/**
	 * Builds a fresh instance from the same keys toJson writes, one field per key.
	 */
	public static TruckRestrictions fromJson(JSONObject json) {
		TruckRestrictions r = new TruckRestrictions();
		
		JsonParams p = new JsonParams(json);
		r.truckWidth = p.getInteger("TruckWidth", null);
		r.planningSettings = p.getInteger("PlanningSettings", null);
		r.truckHeight = p.getInteger("TruckHeight", null);
		r.truckLength = p.getInteger("TruckLenght", null);
		r.useTruckAttr = p.getInteger("UseTruckAtrr", null);
		r.avoidTollRoads = p.getInteger("AvoidTollRoads", null);
		r.truckWeightTotal = p.getInteger("TruckWeightTotal", null);
		
		r.avoidFerries = p.getInteger("AvoidFerries", null);
		r.truckWeightAxle = p.getInteger("TruckWeightAxle", null);

		r.numberOfAxles = p.getInteger("NumberOfAxles", null);
		r.emissionClass = p.getString("EmissionClass", null);
		
		// The hazard object is read through getParamsOr with a null fallback, and a null result
		// leaves loadRestrictions null.
		r.loadRestrictions = HazardRestrictions.fromJson( p.getParamsOr("LoadRestrictions", (JSONObject) null) );
		JSONArray countriesJson = p.getArrayOr("AvoidCountries", (JSONArray) null);
		// Country names are converted only when an array is present.
		r.avoidCountries = countriesJson != null ? JsonLists.toStringList( countriesJson ) : null;
		
		return r;
	}
	
	@Override
	public String toString() {
		// Serialises on every call, so the text reflects the current field values.
		return toJson().toJSONString();
	}
	
	public Integer getTruckWidth() {
		return truckWidth;
	}
	public void setTruckWidth(Integer truckWidth) {
		this.truckWidth = truckWidth;
	}
	public Integer getPlanningSettings() {
		return planningSettings;
	}
	public void setPlanningSettings(Integer planningSettings) {
		this.planningSettings = planningSettings;
	}
	public Integer getTruckHeight() {
		return truckHeight;
	}
	public void setTruckHeight(Integer truckHeight) {
		this.truckHeight = truckHeight;
	}
	public Integer getTruckLength() {
		return truckLength;
	}
	public void setTruckLength(Integer truckLength) {
		this.truckLength = truckLength;
	}
	public Integer getUseTruckAttr() {
		return useTruckAttr;
	}
	public void setUseTruckAttr(Integer useTruckAttr) {
		this.useTruckAttr = useTruckAttr;
	}

	public Integer getAvoidTollRoads() {
		return avoidTollRoads;
	}

	public void setAvoidTollRoads(Integer avoidTollRoads) {
		this.avoidTollRoads = avoidTollRoads;
	}

	public Integer getTruckWeightTotal() {
		return truckWeightTotal;
	}

	public void setTruckWeightTotal(Integer truckWeightTotal) {
		this.truckWeightTotal = truckWeightTotal;
	}

	public Integer getAvoidFerries() {
		return avoidFerries;
	}

	public void setAvoidFerries(Integer avoidFerries) {
		this.avoidFerries = avoidFerries;
	}

	public Integer getTruckWeightAxle() {
		return truckWeightAxle;
	}

	public void setTruckWeightAxle(Integer truckWeightAxle) {
		this.truckWeightAxle = truckWeightAxle;
	}

	public HazardRestrictions getLoadRestrictions() {
		return loadRestrictions;
	}

	public void setLoadRestrictions(HazardRestrictions loadRestrictions) {
		this.loadRestrictions = loadRestrictions;
	}

	/**
	 * Hazard flags and a tunnel value carried under the LoadRestrictions key; the two flags are
	 * primitives, so they are never null.
	 */
	public static class HazardRestrictions {

		private boolean generalHazard;
		private boolean waterHazard;
		private String tunnel;
		
		public JSONObject toJson() {
			JSONObject json = new JSONObject();
			// Both flags are always written, so an object read without them goes back out with
			// explicit false values.
			json.put("GeneralHazard", this.generalHazard);
			json.put("WaterHazard", this.waterHazard);
			json.put("Tunnel", this.tunnel);
			return json;
		}
		
		public static HazardRestrictions fromJson(JSONObject json) {
			// A null object means no load restrictions, so null is returned instead of an instance
			// with default flags.
			if(json == null) {
				return null;
			}
			JsonParams p = new JsonParams(json);
			HazardRestrictions r = new HazardRestrictions();
			// The fallback false applies to each flag, and the cast unboxes the result into the
			// primitive field.
			r.generalHazard = (boolean) p.getBoolean("GeneralHazard", false);
			r.waterHazard = (boolean) p.getBoolean("WaterHazard", false);
			r.tunnel = p.getString("Tunnel", null);
			
			return r;
		}
		
		public String getTunnel() {
			return tunnel;
		}

		public void setTunnel(String tunnel) {
			this.tunnel = tunnel;
		}

		public boolean isGeneralHazard() {
			return generalHazard;
		}

		public void setGeneralHazard(boolean generalHazard) {
			this.generalHazard = generalHazard;
		}

		public boolean isWaterHazard() {
			return waterHazard;
		}

		public void setWaterHazard(boolean waterHazard) {
			this.waterHazard = waterHazard;
		}
	}
	
}

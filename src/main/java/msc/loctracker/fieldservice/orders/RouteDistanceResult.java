/*
 * Holds the outcome of one route-distance calculation, comparing plan distances with navigator
 * distances, together with position, replanning and nearest-segment details. toJson turns these
 * fields into a flat JSON object with a nested sygicInfo object, and toJsonWithoutDetails starts
 * from that object and removes the bulky entries.
 */
package msc.loctracker.fieldservice.orders;

import java.util.ArrayList;
import java.util.List;

import msc.loctracker.fieldservice.android.utils.JsonConverter;

/**
 * Responsible for final json assembly.
 */

public class RouteDistanceResult
{
  public String error;
  public String event;
  public Integer errorCode;                 // Sygic error code
  public org.json.simple.JSONArray position;
  public Boolean positionIsLocal;
  public ArrayList<Long> sygicDistances;
  public Double totalSygicDistance;
  public ArrayList<Double> planDistances;
  public Double totalPlanDistance;
  public boolean replanned;
  public boolean offPathOnTripEnd;
  public Long time;
  public String sygicResultDetailInfo;

  // sygic info
  public Double nearestSegmentDist;
  public Integer nearestSegmentIndex;
  public List<Integer> indexes;
  public Integer fromPointIndex;
  public Double startDist;
  public Boolean onPath;

  // extra info
  public Integer nullDistRetries;

  /**
   * Only the error is set here; callers fill the remaining public fields directly.
   */
  public RouteDistanceResult(String error)
  {
    this.error = error;
  }

  // json assembly
  public org.json.simple.JSONObject toJson()
  {
    org.json.simple.JSONObject result = new org.json.simple.JSONObject();

    result.put("error", error);
    result.put("event", event);
    result.put("errorCode", errorCode);
    result.put("planDistances", JsonConverter.listToLongJson(planDistances));
    result.put("sygicDistances", JsonConverter.listToLongJson(sygicDistances));

    result.put("position", position);
    result.put("positionIsLocal", positionIsLocal);
    // Double distances are written as longs, truncating fractions; for example, 1234.9 becomes
    // 1234, and a null stays null.
    result.put("totalPlanDistance", totalPlanDistance != null ? totalPlanDistance.longValue() : null);
    result.put("totalSygicDistance", totalSygicDistance != null ? totalSygicDistance.longValue() : null);
    result.put("replanned", replanned);
    result.put("offPathOnTripEnd", offPathOnTripEnd);

    result.put("time", time);

    result.put("sygicResultDetailInfo", sygicResultDetailInfo);
    // Unlike the other keys, the retry count is left out entirely when it is null instead of being
    // written as null.
    if (nullDistRetries != null) result.put("nullDistRetries", nullDistRetries);

    // sygic info
    org.json.simple.JSONObject sygicInfo = new org.json.simple.JSONObject();
    sygicInfo.put("nearestSegmentDist", nearestSegmentDist != null ? nearestSegmentDist.longValue() : null);
    sygicInfo.put("nearestSegmentIndex", nearestSegmentIndex);
    sygicInfo.put("indexes", JsonConverter.listToJson(indexes));
    sygicInfo.put("fromPointIndex", fromPointIndex);
    sygicInfo.put("startDist", startDist != null ? startDist.longValue() : null);
    sygicInfo.put("onPath", onPath);
    result.put("sygicInfo", sygicInfo);

    return result;
  }

  /**
   * Builds the full object and then removes the two distance lists, the detail text and the
   * position-origin flag.
   */
  public org.json.simple.JSONObject toJsonWithoutDetails()
  {
    org.json.simple.JSONObject json = toJson();
    json.remove("planDistances");
    json.remove("sygicDistances");
    json.remove("sygicResultDetailInfo");
    json.remove("positionIsLocal");

    return json;
  }
}

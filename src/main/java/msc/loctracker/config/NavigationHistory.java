/*
 * Keeps a bounded history of navigation plans inside a task's tablet-editable parameters, under
 * driver_navigation and then plans. recordPlan packs distances, a timestamp and detail info into
 * one JSON plan and passes it to pushPlan. pushPlan creates the container object and array on
 * first use and evicts the oldest plan once ten are stored.
 */
package msc.loctracker.config;

import msc.loctracker.json.JsonParams;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class NavigationHistory {

    public static JSONObject recordPlan(DetailedTripTask detailedTask, JSONArray plannedDists, JSONArray sygicDists, long timestamp, JSONObject detailInfo){
        JSONObject navPlan = new JSONObject();
        navPlan.put("plannedDists", plannedDists);
        navPlan.put("sygicDists", sygicDists);
        navPlan.put("timestamp", timestamp);
        navPlan.put("detailInfo",detailInfo);

        JSONObject removedPlan = pushPlan(detailedTask, navPlan);
        return removedPlan;
    }

    public static JSONObject pushPlan(DetailedTripTask detailedTask, JSONObject plan){
        JSONObject driverNav = getDriverNavigation(detailedTask);
        JsonParams navParams = new JsonParams(driverNav);

        // Push plan
        JSONObject removedPlan = null;
        JSONArray planHistory = navParams.getArrayOr("plans", null);
        if (planHistory == null) {
            planHistory = new JSONArray();
            navParams.put("plans", planHistory);
        }
        // keep at most 10 plans, dropping the oldest one
        if (planHistory.size() >= 10) {
            // With ten plans already stored, index 0 is removed before the append, so the list
            // stays at ten; the evicted plan is returned, or null when nothing was evicted or it
            // was not a JSON object.
            Object removedObj = planHistory.remove(0);
            if (removedObj instanceof JSONObject){
                removedPlan = (JSONObject) removedObj;
            }
        }
        planHistory.add(plan);

        return removedPlan;
    }

    private static JSONObject getDriverNavigation(DetailedTripTask detailedTask) {
        JsonParams orderParams = detailedTask.getParamsTabletEditable();
        JSONObject driverNav = orderParams.getParamsOr("driver_navigation", null);
        // The navigation object is created on first use and stored in the task's tablet-editable
        // params, so later calls find the same object.
        if (driverNav == null){
            driverNav = new JSONObject();
            detailedTask.getParamsTabletEditable().put("driver_navigation",driverNav);
        }
        return driverNav;
    }

}

package app.remote.client.model;

import android.os.Bundle;

/**
 * Route planning options of the service. A value of -1 means "not given": new options hold -1
 * everywhere, so sending them changes nothing and only reads the current ones back. Sizes are in
 * millimetres, weights in kilograms.
 */
public class RouteOptions {

    public int nUseTruckAtrr = -1;
    public int nTruckWidth = -1;
    public int nTruckHeight = -1;
    public int nTruckLenght = -1;
    public int nTruckWeightTotal = -1;
    public int nTruckWeightAxle = -1;
    // 1 fastest, 2 shortest, 3 economic
    public int nPlanningSettings = -1;
    public int nAvoidTollRoads = -1;
    public int nAvoidFerries = -1;
    // hazardous load bit mask
    public int nLoadRestrictions = -1;

    public static Bundle toBundle(RouteOptions options) {
        Bundle bundle = new Bundle();
        bundle.putInt("nUseTruckAtrr", options.nUseTruckAtrr);
        bundle.putInt("nTruckWidth", options.nTruckWidth);
        bundle.putInt("nTruckHeight", options.nTruckHeight);
        bundle.putInt("nTruckLenght", options.nTruckLenght);
        bundle.putInt("nTruckWeightTotal", options.nTruckWeightTotal);
        bundle.putInt("nTruckWeightAxle", options.nTruckWeightAxle);
        bundle.putInt("nPlanningSettings", options.nPlanningSettings);
        bundle.putInt("nAvoidTollRoads", options.nAvoidTollRoads);
        bundle.putInt("nAvoidFerries", options.nAvoidFerries);
        bundle.putInt("nLoadRestrictions", options.nLoadRestrictions);
        return bundle;
    }

    /**
     * Null for a null bundle; a missing key reads as -1.
     */
    public static RouteOptions fromBundle(Bundle bundle) {
        if (bundle == null) {
            return null;
        }
        RouteOptions options = new RouteOptions();
        options.nUseTruckAtrr = bundle.getInt("nUseTruckAtrr", -1);
        options.nTruckWidth = bundle.getInt("nTruckWidth", -1);
        options.nTruckHeight = bundle.getInt("nTruckHeight", -1);
        options.nTruckLenght = bundle.getInt("nTruckLenght", -1);
        options.nTruckWeightTotal = bundle.getInt("nTruckWeightTotal", -1);
        options.nTruckWeightAxle = bundle.getInt("nTruckWeightAxle", -1);
        options.nPlanningSettings = bundle.getInt("nPlanningSettings", -1);
        options.nAvoidTollRoads = bundle.getInt("nAvoidTollRoads", -1);
        options.nAvoidFerries = bundle.getInt("nAvoidFerries", -1);
        options.nLoadRestrictions = bundle.getInt("nLoadRestrictions", -1);
        return options;
    }

    @Override
    public String toString() {
        return toBundle(this).toString();
    }
}

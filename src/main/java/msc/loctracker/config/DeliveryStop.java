/*
 * Models one stop of an order by adding an optional linked client and the stop's own attribute
 * group to the shared stop record. A linked client takes precedence; without one, coordinates and
 * address text come from location attributes read through LocationHelper. The problem mark lives
 * in the same attribute group.
 */
package msc.loctracker.config;

import msc.loctracker.json.Attribute;
import msc.loctracker.json.ItemGroup;
import msc.loctracker.client.Client;

public class DeliveryStop extends OrderPojo {

    /* #1 : LINK TO CLIENT PLACE */
    private Client location;


    /* #2 : ELIGIBLE ATTRIBUTES */
    // coordinates, comments, etc
    private ItemGroup<Attribute> params;


    public DeliveryStop(OrderPojo stopPojo, Client location, ItemGroup<Attribute> params) {
        super(stopPojo);
        this.location = location;
        this.params = params;
    }

    /* CLIENT ACCESS */
    public Client getLocation() {
        return location;
    }

    /* COORDINATES ACCESS */
    public Double[] getCoordinates(boolean baseAsNull) {
        // Always two slots, latitude then longitude; either may be null when the source has no
        // value.
        Double[] coords = new Double[2];

        if (hasLocation()) {
            // via client
            coords[0] = location.getLatitude();
            coords[1] = location.getLongitude();
        } else {
            // via params
            coords = LocationHelper.getCoordinates(params);
        }

        // With baseAsNull, missing values become 0.0, so a stop with neither value gives {0.0,
        // 0.0}.
        if (baseAsNull) {
            if (coords[0] == null)
                coords[0] = 0D;
            if (coords[1] == null)
                coords[1] = 0D;
        }

        return coords;
    }

    /* ATTRIBUTE ACCESS */
    public ItemGroup<Attribute> getParams() {
        return params;
    }

    public boolean hasLocation() {
        return location != null;
    }

    public boolean hasCoordinates() {
        Double[] coords = getCoordinates(false);
        return coords[0] != null && coords[1] != null;
    }

    /* DESCRIPTION HELPERS */
    public String getDescription() {
        if (getLocation() != null) {
            // With a client, the text is its name, a period and its full address, so a client
            // named "Depot" gives "Depot. " followed by the address; the address must be non-null.
            return getLocation().getName() + ". " + getLocation().getAddress().getFullAddress();
        } else {
            StringBuilder builder = new StringBuilder(LocationHelper.formatAddress(getParams()));

            // Falls back to raw coordinates when no address attribute is set; with no coordinates
            // either, the result is "0.0 0.0".
            if (builder.length() == 0) {
                Double[] coords = getCoordinates(true);
                builder.append(coords[0]);
                builder.append(" ");
                builder.append(coords[1]);
            }

            return builder.toString();
        }
    }


    // PROBLEM MARK
    public void markProblem() {
        LocationHelper.writeProblemMark(true, getParams());
    }

    public void clearProblem() {
        LocationHelper.writeProblemMark(false, getParams());
    }

    public boolean hasProblem() {
        // A missing or empty mark counts as no problem.
        return LocationHelper.readProblemMark(getParams(), false);
    }

    public boolean isFinished() {
        // Only these three statuses count as finished; any other status, including null, does not.
        return getStatus() == OrderStatus.VISITED || getStatus() == OrderStatus.CANCELED
                || getStatus() == OrderStatus.REJECTED;
    }

}

/*
 * Holds one itinerary point and flattens it into the Bundle the service reads, with each field
 * under its own key. The coordinates are kept as a RouteInfo and written back out under "lat" and
 * "lon".
 */
package app.remote.client.model;

import android.os.Bundle;

/**
 * One point of an itinerary sent to the service. Point types: 1 via, 2 finish, 3 start, 4 a point
 * the route passes without showing it.
 */
public class ItemWrapper {

    private boolean searchAddress;
    private boolean visited;
    private int type;
    private RouteInfo location;
    private int offset;
    private int id;
    private String iso;
    private String caption;
    private String address;

    /**
     * Longitude comes before latitude; both are degrees multiplied by 100000.
     */
    public ItemWrapper(boolean searchAddress, boolean visited, int type, int longitudeE5, int latitudeE5, int offset, int id, String iso, String caption, String address) {
        this.searchAddress = searchAddress;
        this.visited = visited;
        this.type = type;
        // RouteInfo takes latitude first, so the two coordinates swap places here. For example,
        // longitudeE5 1715000 and latitudeE5 4815000 are stored as lat=4815000 lon=1715000.
        this.location = new RouteInfo(latitudeE5, longitudeE5);
        this.offset = offset;
        this.id = id;
        this.iso = iso;
        this.caption = caption;
        this.address = address;
    }

    public RouteInfo getLocation() {
        return location;
    }

    public boolean isVisited() {
        return visited;
    }

    public int getType() {
        return type;
    }

    /**
     * Static and reads the fields directly, so the item must not be null. The key names are the
     * layout the receiving side reads.
     */
    public static Bundle toBundle(ItemWrapper item) {
        Bundle bundle = new Bundle();
        bundle.putBoolean("searchAddress", item.searchAddress);
        bundle.putBoolean("visited", item.visited);
        bundle.putInt("type", item.type);
        // The values are written as E5 integers, as stored, with no conversion to degrees.
        bundle.putInt("lat", item.location.getLatitudeE5());
        bundle.putInt("lon", item.location.getLongitudeE5());
        bundle.putInt("offset", item.offset);
        bundle.putInt("id", item.id);
        bundle.putString("iso", item.iso);
        bundle.putString("caption", item.caption);
        bundle.putString("address", item.address);
        return bundle;
    }

    @Override
    public String toString() {
        return "type=" + type + " visited=" + visited + " " + location + " id=" + id + " caption=" + caption;
    }
}

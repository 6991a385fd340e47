/*
 * Adds an order's delivery stops and order-level attributes to a copied order header, and looks
 * stops up by sync id.
 */
package msc.loctracker.config;

import java.util.List;

import msc.loctracker.json.Attribute;
import msc.loctracker.json.ItemGroup;

public class OrderRoute extends Order {

    private List<DeliveryStop> stops;
    private ItemGroup<Attribute> attributes;

    // CONSTRUCTOR //
    public OrderRoute(Order order, List<DeliveryStop> stops, ItemGroup<Attribute> attributes) {
        super(order);

        this.stops = stops;
        this.attributes = attributes;
    }

    public DeliveryStop findStop(long synchId) {
        // Linear scan that returns the first stop with a matching sync id, or null; stops must be
        // non-null.
        for (DeliveryStop stop : this.stops)
            if (stop.getSynchId() == synchId)
                return stop;

        return null;
    }

    public List<DeliveryStop> getStops() {
        return stops;
    }

    public ItemGroup<Attribute> getAttributes() {
        return attributes;
    }

    public boolean hasMultipleStops() {
        // Also requires a non-null stop list.
        return stops.size() > 1;
    }
}

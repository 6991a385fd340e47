/*
 * Presents one stop of an order route as a trip task. Coordinates and address are delegated to the
 * chosen DeliveryStop, and the position is the stop's one-based number within its order.
 */
package msc.loctracker.config;

public class RouteStop extends DetailedTripTask {

    /* SERVICE OBJECTS */
    private OrderRoute order;
    private int stopIndex;
    private int stopCount;

    private DeliveryStop stop;

    /* CONSTRUCTOR */
    public RouteStop(TripTask tripTask) {
        // This constructor leaves order and stop null, so the stop-delegating methods need the
        // three-argument form.
        super(tripTask);
    }

    public RouteStop(TripTask tripTask, OrderRoute order, int stopIndex) {
        super(tripTask);
        this.order = order;
        // stopIndex must lie within the stop list; the count is taken once here and does not
        // follow later changes to the list.
        this.stop = (DeliveryStop) order.getStops().get(stopIndex);
        this.stopIndex = stopIndex;
        this.stopCount = order.getStops().size();
    }

    @Override
    public Double[] getCoordinates(boolean baseAsNull) {
        return stop.getCoordinates(baseAsNull);
    }

    @Override
    public String getFullAddress() {
        return stop.getDescription();
    }

    /* SYNC ELIGIBILITY */
    // simple stops only process the problem mark
    @Override
    public boolean isSyncable() {
        // Syncable only while the stop carries a problem mark.
        return stop.hasProblem();
    }

    public boolean hasMultipleStops() {
        return this.stopCount > 1;
    }

    public OrderRoute getOrder() {
        return order;
    }

    public DeliveryStop getStop() {
        return stop;
    }

    // one-based position of the stop in the order
    public int getStopNumber() {
        // Index 0 gives 1, so the first stop of a two-stop order reports 1 of 2.
        return stopIndex + 1;
    }

    public int getStopCount() {
        return stopCount;
    }

    @Override
    public int getPosition() {
        return getStopNumber();
    }
}

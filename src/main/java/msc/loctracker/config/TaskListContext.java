/*
 * Combines a trip with its detailed tasks and offers queries that pick tasks by status or id and
 * collect the orders behind route stops. The task list is copied once at construction, so later
 * changes to the caller's list are not seen. Parcel load settings are read once from the trip
 * extras, and every query is a linear scan over the copied list.
 */
package msc.loctracker.config;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TaskListContext extends Trip {

	private List<DetailedTripTask> tasks;
	private Double parcelLoadCapacity;
	private boolean parcelLoadInPercent;
	
	public TaskListContext(Trip trip, List<DetailedTripTask> pTasks) {
		super(trip);
		this.tasks = new ArrayList<>(pTasks);
		// null and true are passed as the fallbacks when the extras lack these values.
		this.parcelLoadCapacity = getExtras().getDouble("parcelLoadCapacity", null);
		this.parcelLoadInPercent = getExtras().getBoolean("parcelLoadInPercent", true);
	}

	/**
	 * Returns the first in-progress task in list order; getInProgressTasks returns all of them.
	 */
	public DetailedTripTask getInProgressTask() {
		for (DetailedTripTask t : tasks)
			if (t.getStatus() == TaskStatus2.IN_PROGRESS_NOW)
				return t;
		return null;
	}

	public List<DetailedTripTask> getInProgressTasks() {
		List<DetailedTripTask> list = new ArrayList<>();
		for (DetailedTripTask t : tasks)
			if (t.getStatus() == TaskStatus2.IN_PROGRESS_NOW)
				list.add(t);
		return list;
	}

	public List<DetailedTripTask> getPendingTasks() {
		List<DetailedTripTask> list = new ArrayList<>();
		for (DetailedTripTask t : tasks)
			if (t.getStatus() == TaskStatus2.PENDING)
				list.add(t);
		return list;
	}

	public List<DetailedTripTask> getCompletedTasks() {
		List<DetailedTripTask> list = new ArrayList<>();
		for (DetailedTripTask t : tasks)
			if (t.getStatus() == TaskStatus2.COMPLETED)
				list.add(t);
		return list;
	}

	public DetailedTripTask getTaskById(long id) {
		// Matches each task's synch id, and the first match wins.
		for (DetailedTripTask t : tasks)
			if (t.getSynchId() == id)
				return t;
		return null;
	}

	/**
	 * Orders are keyed by id, so an order shared by several stops appears once, and HashMap gives
	 * the result no particular order. Tasks that are not RouteStop are skipped.
	 */
	public List<OrderRoute> getOrders() {
		Map<Long, OrderRoute> map = new HashMap<>();
		for (DetailedTripTask t : tasks)
			if (t instanceof RouteStop) {
				RouteStop stop = (RouteStop) t;
				map.put(stop.getOrder().getId(), stop.getOrder());
			}
		return new ArrayList<>(map.values());
	}

	public OrderRoute getOrderById(long id) {
		for (DetailedTripTask t : tasks)
			if (t instanceof RouteStop) {
				RouteStop stop = (RouteStop) t;
				if (stop.getOrder().getId() == id)
					return stop.getOrder();
			}
		return null;
	}

	public List<DetailedTripTask> getTasks() {
		// Returns the held list itself, so changes to it change this context.
		return tasks;
	}

	public Long getForcedNotifTimestamp()
	{
		// null is passed as the fallback when the extras lack the timestamp.
		return getExtras().getLong("forcedNotifTimestamp", null);
	}

}

/*
 * Applies status changes to one delivery stop and its route together, stamping each with the
 * current time. Each mark method sets the matching status on both the stop and the route.
 * markVisited is the exception: it marks the route FINISHED only once every stop reports finished.
 */
package msc.loctracker.config;

import java.util.Date;

public class TaskStatusUpdater {
	
	/**
	 * Returns the position of the first stop whose sync id equals stopId, or -1 when none matches.
	 */
	public static int findStopIndex(OrderRoute orderRoute, long stopId) {
		int index = 0;
		for(DeliveryStop stop: orderRoute.getStops()) {
			if(stop.getSynchId() == stopId) {
				return index;
			}
			index++;
		}
		
		return -1;
	}

	public static void markPending(DeliveryStop stopUnderEdit, OrderRoute orderRoute) {
		stopUnderEdit.setStatus(OrderStatus.PENDING);
		// Each new Date() is taken separately, so the stop and route times can differ by a
		// millisecond or more.
		stopUnderEdit.setStatusChanged( new Date() );
		
		orderRoute.setStatus(TaskStatus.PENDING);
		orderRoute.setStatusChanged( new Date() );
	}

	public static void markInProgress(DeliveryStop stopUnderEdit, OrderRoute orderRoute) {
		stopUnderEdit.setStatus(OrderStatus.IN_PROGRESS_NOW);
		stopUnderEdit.setStatusChanged( new Date() );
		
		orderRoute.setStatus(TaskStatus.IN_PROGRESS_NOW);
		orderRoute.setStatusChanged( new Date() );
	}

	public static void markRejected(DeliveryStop stopUnderEdit, OrderRoute orderRoute) {
		stopUnderEdit.setStatus(OrderStatus.REJECTED);
		stopUnderEdit.setStatusChanged( new Date() );
		
		orderRoute.setStatus(TaskStatus.REJECTED);
		orderRoute.setStatusChanged( new Date() );
	}
	
	public static void markVisited(DeliveryStop stopUnderEdit, OrderRoute orderRoute) {
		stopUnderEdit.setStatus(OrderStatus.VISITED);
		stopUnderEdit.setStatusChanged( new Date() );
		
		// A route with no stops counts as all visited and is marked FINISHED.
		boolean allVisited = true;
		for(DeliveryStop stop: orderRoute.getStops()) {
			if(! stop.isFinished()) {
				allVisited = false;
				break;
			}
		}
		
		if(allVisited) {
			orderRoute.setStatus(TaskStatus.FINISHED);
			orderRoute.setStatusChanged( new Date() );
		}
		
	}
	
}

/*
 * Builds Trip, TripTask and RouteStop objects from server JSON that uses short keys.
 * parseTripWithTasks reads the trip header, the orders under tor and the tasks under ta, then
 * attaches each task to the order whose synch id equals the task's order id.
 */
package msc.loctracker.config;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import msc.loctracker.json.JsonParams;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class TripParser {

	public static Trip parseTrip(JSONObject o)
	{
		JsonParams params = new JsonParams(o);
		Trip trip = new Trip();
		trip.setSynchId(params.getLong("si", -1l));
		trip.setTripHash(params.readString("th"));
		// The local id is always -1 here; it is not read from the JSON.
		trip.setId(-1l);
		trip.setTripTitle(params.readString("to"));
		trip.setExtras(new JsonParams(params.readParams("tp")));
		trip.setTripVersion(params.getInteger("tv", -1).intValue());
		// Status, sync state and scope are set only when their key exists; an unknown code still
		// leaves null.
		if(params.hasKey("ts"))
			trip.setStatus(TripStatus.fromCode(params.getInteger("ts", -1)));
		if(params.hasKey("tt"))
			trip.setSynchState(SyncStatus.fromCode(params.getInteger("tt", -1).intValue()));
		if(params.hasKey("tsr"))
			trip.setScope(TripDataScope.fromCode(params.getInteger("tsr", -1).intValue()));
		long createdTimeMillis = params.getLong("tc", -1l);
		long updatedTimeMillis = params.getLong("tu", -1l);
		// -1 marks a missing timestamp and becomes a null date.
		trip.setUpdated(updatedTimeMillis!=-1 ? new Date(updatedTimeMillis) : null);
		trip.setCreated(createdTimeMillis!=-1 ? new Date(createdTimeMillis) : null);
		return trip;
	}
	
	public static TaskListContext parseTripWithTasks(JSONObject o, long preparedTripId)
	{
		Trip trip = parseTrip(o);
		List<OrderRoute> orders = OrderParser.parseOrders((JSONArray)o.get("tor"), preparedTripId);
		// Keyed by synch id; orders sharing one keep only the last.
		Map<Long, OrderRoute> orderMap = new HashMap<>();
		for(OrderRoute or: orders)
			orderMap.put(or.getSynchId(), or);
		
		List<DetailedTripTask> tasks = new ArrayList<>();
		if(o.containsKey("ta"))
		{
			JSONArray ja = (JSONArray)o.get("ta");
			if(ja != null)
				for(Object oo: ja)
				{
					JSONObject ot = (JSONObject)oo;
					// Each task is first read as a RouteStop; with a matching order it becomes a
					// RouteStop bound to that order and its stop index, found by order point id,
					// otherwise it is rewrapped as a plain DetailedTripTask.
					RouteStop td = parseDetailedTask(ot);
					OrderRoute owner = orderMap.get(td.getOrderId());
					if(owner != null)
						tasks.add(new RouteStop(td, owner, TaskStatusUpdater.findStopIndex(owner, td.getOrderPtId().longValue())));
					else
						tasks.add(new DetailedTripTask(td));
				}
		}
		return new TaskListContext(trip, tasks);
	}

	public static TripTask parseTask(JSONObject o)
	{
		JsonParams params =  new JsonParams(o);
		TripTask task = new TripTask();
		// Missing ids default to -1, and missing status, type or sync codes pass -1 to fromCode,
		// giving null.
		task.setSynchId(params.getLong("ois", -1l));
		task.setOrderId(params.getLong("oo", -1l));
		task.setOrderPtId(params.getLong("od", -1l));
		task.setStatus(TaskStatus2.fromCode(params.getInteger("os", -1)));
		task.setType(TaskType.fromCode(params.getInteger("ty", -1)));
		task.setSynchState(SyncStatus.fromCode(params.getInteger("ost", -1)));
		task.setSystemParams(new JsonParams(params.readParams("op")));
		task.setParamsTabletEditable(new JsonParams(params.readParams("op1")));
		task.setGoogleDistInMeters(params.getInteger("gd", null));
		task.setGoogleTimeInSeconds(params.getInteger("gt", null));
		task.setGooglePathKey(params.readString("gpk"));
		long createdTime = params.getLong("oc", -1l);
		long updatedTime = params.getLong("ou", -1l);
		long timeCompleted = params.getLong("tcm", -1l);
		task.setCreated(createdTime!=-1 ? new Date(createdTime) : null);
		task.setUpdated(updatedTime!=-1 ? new Date(updatedTime) : null);
		task.setTimeCompleted(timeCompleted!=-1 ? new Date(timeCompleted) : null);
		task.setSygicRouteId(params.getLong("srid", null));
		return task;
	}
	
	public static RouteStop parseDetailedTask(JSONObject o)
	{
		TripTask tt = parseTask(o);
		return new RouteStop(tt);
	}
}

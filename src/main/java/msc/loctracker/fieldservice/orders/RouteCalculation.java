/*
 * Coordinates one route calculation for a task: position and path arrive separately and in any
 * order through the setters, and once both have been pushed a RouteLocation is built and handed to
 * the subclass through onResult or onFailure. The finished flag makes that happen at most once
 * while it stays set, and timeOut sets it and reports through onFinished instead. Remote
 * navigation also needs plan details, which setPositionWithPlan supplies and setPosition clears.
 */
package msc.loctracker.fieldservice.orders;

import msc.loctracker.fieldservice.android.OrdersFragment;
import msc.loctracker.config.DetailedTripTask;
import app.geo.GeoPoint;

public abstract class RouteCalculation
{
	private static final String TAG = RouteCalculation.class.getName();
	/**
	 * Pushed means a setter delivered a value, possibly null; startCalculation then turns a null
	 * into NO_POSITION or NO_PATH instead of waiting for another push.
	 */
	private boolean positionPushed = false;
	private boolean pathPushed = false;
	private boolean finished = false;
	private DetailedTripTask task;
	private GeoPoint position;
	private RouteLocation.SnapDetails planType;
	private Itinerary itinerary;
	private String path;
	private boolean timedOut = false;
	private OrdersFragment.NavigationMethod source;

	public enum FailureReason
	{
		INVALID_PATH,
		NO_PATH,
		NO_POSITION,
		NO_REMOTE_SYGIC_INFO,
		UNKNOWN
	}

	public RouteCalculation( DetailedTripTask task, OrdersFragment.NavigationMethod source )
	{
		this.task = task;
		this.source = source;
	}
	
	/**
	 * Copies progress and inputs, but keeps this instance's task, source and itinerary.
	 */
	public void copyStateFrom( RouteCalculation other )
	{
		positionPushed = other.positionPushed;
		position = other.position;
		planType = other.planType;
		pathPushed = other.pathPushed;
		path = other.path;
		finished = other.finished;
		timedOut = other.timedOut;
	}

	/**
	 * Unlike the single setters, a null argument leaves its pushed flag false, and the calculation
	 * starts here only when both values are non-null, so this call never reports a failure;
	 * planType is left as it was.
	 */
	public void setPositionAndPath( GeoPoint pos, String path )
	{
		position = pos;
		positionPushed = position != null;
		this.path = path;
		pathPushed = path != null;
		if( position != null && path != null ) startCalculation();
	}

	private boolean isReady()
	{
		return positionPushed && pathPushed;
	}

	private void startCalculation()
	{
		if( finished ) return;

		// Setting finished before the callbacks makes any further push, including one made from
		// inside onResult or onFailure, return at the top.
		finished = true;

		RouteLocation result = new RouteLocation( path, position, planType, source );
		result.setPath( itinerary );

		if( path == null || position == null )
		{
			if( position == null )
			{
				onFailure( FailureReason.NO_POSITION, result );
			}
			else if( path == null )
			{
				onFailure( FailureReason.NO_PATH, result );
			}
			else
			{
				onFailure( FailureReason.UNKNOWN, result );
			}
		}
		else
		{
			// Remote navigation requires the plan details to be present
			if(source == OrdersFragment.NavigationMethod.WITH_REMOTE_SIF)
			{
				if( planType == null )
				{
					onFailure( FailureReason.NO_REMOTE_SYGIC_INFO, result );
				}
				else
				{
					onResult( result );
				}
			}
			else
			{
				onResult( result );
			}
		}
	}

	public void setPositionWithPlan( GeoPoint pos, RouteLocation.SnapDetails planType, Itinerary itinerary )
	{
		position = pos;
		this.planType = planType;
		this.itinerary = itinerary;
		positionPushed = true;
		if( isReady() ) startCalculation();
	}

	public void setPosition( GeoPoint pos )
	{
		position = pos;
		// Clearing the plan means a WITH_REMOTE_SIF calculation fed through here fails with
		// NO_REMOTE_SYGIC_INFO.
		this.planType = null;
		positionPushed = true;
		if( isReady() ) startCalculation();
	}

	public void setPath( String path )
	{
		this.path = path;
		pathPushed = true;
		if( isReady() ) startCalculation();
	}
	
	public abstract void onResult( RouteLocation result );
	public abstract void onFailure( FailureReason reason, RouteLocation result ); 

	/**
	 * Ends the calculation without calling onResult or onFailure; later pushes are ignored because
	 * finished is set.
	 */
	public void timeOut()
	{
		finished = true;
		timedOut = true;
		onFinished( this );
	}
	
    public abstract void onFinished( RouteCalculation result );

	public boolean isFinished()
	{
		return finished;
	}

	public boolean isPathPushed()
	{
		return pathPushed;
	}
	
	public DetailedTripTask getTask()
	{
		return task;
	}
	
	public String describeState()
	{
		return "positionPushed=" + positionPushed + 
			   " hasPosition=" + (position != null) + 
			   " pathPushed=" + pathPushed +
			   " hasPath=" + (path != null) +
			   " finished=" + finished +
			   " timeouted=" + timedOut;
	}

	public OrdersFragment.NavigationMethod getSource() {
		return source;
	}
}

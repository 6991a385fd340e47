/*
 * Pairs a list of route points with an optional list of leg distances, and writes both to the
 * Android debug log, dividing each distance by 1000 and labelling it km.
 */
package msc.loctracker.fieldservice.orders;

import android.util.Log;

import java.util.ArrayList;

import app.remote.client.model.ItemWrapper;

public class Itinerary
{
	private ArrayList<ItemWrapper> points;
	/**
	 * May be null, and single entries may be null; logItinerary handles both.
	 */
	private ArrayList<Double> distances;
	
	public ArrayList<ItemWrapper> getPoints()
	{
		return points;
	}
	
	public ArrayList<Double> getDistances()
	{
		return distances;
	}
	
	public Itinerary( ArrayList<ItemWrapper> points, ArrayList<Double> distances )
	{
		this.points = points;
		this.distances = distances;
	}

	public void logItinerary( String tag )
    {
        Log.d( tag, "itinerary points: " + points.size() );
        for( ItemWrapper item : points )
        {
            Log.d( tag, item.toString() );
        }

        if( distances != null )
        {
            Log.d( tag, "sygic - google distances: " + distances.size() );
            double total = 0;
            for( Double value : distances )
            {
                if( value != null )
                {
                    // The int cast truncates, so 1999.0 logs as 1 km; null entries are logged but
                    // left out of the total, which is truncated the same way.
                    Log.d( tag, "sygic - google distance: " + (int)(value/1000.0) + " km" );
                    total += value;
                }
                else
                {
                    Log.d( tag, "sygic - google distance: null");
                }
            }

            Log.d( tag, "sygic - google distance total: " + (int)(total/1000.0) + " km" );
        }
    }
}

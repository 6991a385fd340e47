/*
 * Runs a RestClient request on an AsyncTask worker thread. doInBackground delegates to
 * executeRequest, which checks the subclass's isRequestValid, executes the request, stores the
 * body in response and calls onResponseReady, all before returning. onPostExecute then hands the
 * same body to handleResponse on the main thread.
 */
package msc.loctracker.fieldservice.android.utils;

import android.content.Context;
import android.os.AsyncTask;
import android.os.SystemClock;
import android.util.Log;

public abstract class RestAsyncTask extends AsyncTask<String, Void, String>{
	
	private static String logTag = "msc.loctracker.fieldservice.android.utils.q";
	
	protected RestClient request;
	protected Context context;
	protected String response = null;
	
	public RestAsyncTask(Context context, RestClient request) {
		this.request = request;		
		this.context = context;
	}
	
	protected String executeRequest(String... urls)
	{		
		long start = SystemClock.elapsedRealtime();
		Log.d(logTag, "RESTAsynchTask start: " + request.getUrl());
		String responseBody = null;
	
		// An invalid request returns null without executing or calling onResponseReady, so
		// handleResponse still runs but receives null.
		if (!isRequestValid())
			return null;
				
		request.execute();
		
		if (request.getResponseBody() != null) {
			responseBody = request.getResponseBody();
		}
		else {
			Log.e(logTag, "Response is null");
		}
				
		Log.d(logTag, "RESTAsynchTask: " + request.getUrl() + 
				" took: " + (SystemClock.elapsedRealtime() - start) + "ms.");
		
		// The field is set before onResponseReady so the hook can read it; the hook runs on the
		// worker thread, not the UI thread.
		this.response = responseBody;
				
		onResponseReady();		
		return responseBody;
	}
	
	public abstract boolean isRequestValid();
	public abstract void onResponseReady();
	
	protected void handleResponse(String responseBody) {};
	
	protected void handleProgress(Void... values) {
		super.onProgressUpdate(values);
	}
	
	@Override
	protected String doInBackground(String... urls) {
		return executeRequest(urls);
	}	

	@Override
	protected void onPostExecute(String responseBody) {
		handleResponse(responseBody);
	}

	@Override
	protected void onProgressUpdate(Void... values) {
		handleProgress(values);
	}			
}

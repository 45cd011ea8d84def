package com.braravel.ambameter.tasks;

import android.os.AsyncTask;

import com.braravel.ambameter.UserLocationActivity;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Fetches a route as JSON and gives the user location screen the encoded overview polyline and the
 * first leg's distance text. fetchUrl reads the body on the worker thread. parseRoute runs on the
 * main thread, walks routes[0] and legs[0], and calls showRoute. A failure at either stage is only
 * printed and leaves the screen without a showRoute call.
 */
public class UserLocationRouteTask extends AsyncTask{

	private UserLocationActivity activity;
	/**
	 * Reused by each pass of the copy loop; one AsyncTask instance runs only once.
	 */
	byte[] buffer = new byte[1024];
	String url;
	String responseText;
	
	public UserLocationRouteTask(UserLocationActivity activity)
	{
		this.activity = activity;
	}
	
	protected String fetchUrl(String... urls)
	{
		url=urls[0];
		// No timeouts are set and the status is not checked, so an error body is passed on to
		// parseRoute unchanged.
		try
		{
			HttpClient httpClient = new DefaultHttpClient();
			HttpGet httpGet = new HttpGet(url);
			HttpResponse httpResponse = httpClient.execute(httpGet);

			InputStream inputStream = httpResponse.getEntity().getContent();
			ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();

			while(true) 
			{
				int byteRead = inputStream.read(buffer);
				if(byteRead == - 1) {break;}
				byteArrayOutputStream.write(buffer, 0,byteRead);
			}
			// Uses the platform default charset. It stays null if any step above threw.
			responseText=new String(byteArrayOutputStream.toByteArray());
			inputStream.close();
			httpClient.getConnectionManager().shutdown();
		} 
		catch (Exception e) {e.printStackTrace();}
		
		return responseText;
	}

	
	protected void parseRoute(String responseText)
	{
		super.onPostExecute(responseText);
		
		try
		{
			// A null body throws in this constructor, and the catch below absorbs it.
			JSONObject routeResponse=new JSONObject(responseText);
			
			JSONArray jsonRoute=routeResponse.getJSONArray("routes");            
			JSONObject route=jsonRoute.getJSONObject(0);            
			// The nested object arrives as JSON text and is parsed again below. The same two-step
			// read is used for distance.
			String encodedPolyPoint=route.getString("overview_polyline");            
			JSONObject overviewPolylines=new JSONObject(encodedPolyPoint);           
			String encodedPoint=overviewPolylines.getString("points");            
			
			JSONArray legsArray=route.getJSONArray("legs");
			JSONObject legObject=legsArray.getJSONObject(0);
			String distance=legObject.getString("distance");
            JSONObject distanceObject=new JSONObject(distance); 
            // Example: a first leg of {"distance":{"text":"1.1 km"}} gives "1.1 km". An empty
            // routes or legs array throws at index 0, and nothing is shown.
            distance=distanceObject.getString("text");

			activity.showRoute(encodedPoint,distance);
		}
		catch(Exception e){e.printStackTrace();}
	}


	/**
	 * The first execute argument must be the URL String.
	 */
	@Override
	protected Object doInBackground(Object... params) {  return fetchUrl((String) params[0]);}

	@Override
	protected void onPostExecute(Object result) {parseRoute((String) result);}

}

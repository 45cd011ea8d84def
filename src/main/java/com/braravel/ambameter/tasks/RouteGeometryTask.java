/*
 * Downloads a route geometry as JSON and gives the user location screen a list of GeoPoints built
 * from it. fetchUrl runs on the worker thread with a 20 s connect timeout and a 10 s read timeout.
 * If the connection times out, it posts a toast to the main looper. parseRouteGeometry, on the
 * main thread, turns each pair in "route_geometry" into a point and calls setPointList.
 */
package com.braravel.ambameter.tasks;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.braravel.ambameter.UserLocationActivity;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONArray;
import org.json.JSONObject;
import org.osmdroid.util.GeoPoint;

public class RouteGeometryTask extends AsyncTask{

	private UserLocationActivity activity;
	byte[] buffer = new byte[1024];
	String url;
	String responseText;

	public RouteGeometryTask(UserLocationActivity activity)
	{
		this.activity = activity;
	}

	protected String fetchUrl(String... urls)
	{
		url=urls[0];
		try
		{
			HttpClient httpClient = new DefaultHttpClient();
			HttpParams httpParameters = httpClient.getParams();
			// A read timeout raises a different exception from a connect timeout. It reaches only
			// the generic catch, so no toast is shown for it.
			HttpConnectionParams.setConnectionTimeout(httpParameters, 20000);
			HttpConnectionParams.setSoTimeout(httpParameters, 10000);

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
			// Decodes with the platform default charset.
			responseText=new String(byteArrayOutputStream.toByteArray());
			inputStream.close();
			httpClient.getConnectionManager().shutdown();
		}
		catch (ConnectTimeoutException e)
		{
			// Toasts must be shown from the main thread
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {Toast.makeText(activity, "Server Response Timeout", 10000).show();}
			});
		}
		catch (Exception e) {e.printStackTrace();}

		// This is null after either catch, so the parse step throws and logs instead of updating
		// the map.
		return responseText;
	}


	protected void parseRouteGeometry(String responseText)
	{
		super.onPostExecute(responseText);

		try
		{
			JSONObject routeResponse=new JSONObject(responseText);

			// Example: {"route_geometry":[[12.97,77.59],[12.98,77.60]]} yields two points.
			JSONArray routeGeometry=routeResponse.getJSONArray("route_geometry");            
			         
			ArrayList<GeoPoint> pointList=new ArrayList();
			for(int j=0;j<routeGeometry.length();j++)
			{
				JSONArray point=routeGeometry.getJSONArray(j);
				// Element 0 becomes the GeoPoint latitude and element 1 the longitude. getString
				// accepts plain or quoted numbers as text, and parseDouble then reads them.
				pointList.add(new GeoPoint(Double.parseDouble(point.getString(0)),Double.parseDouble(point.getString(1))));
			}
			// An empty geometry array still calls setPointList, with an empty list. A malformed
			// point aborts the loop, and this call is skipped.
			activity.setPointList(pointList);

		}
		catch(Exception e){e.printStackTrace();}
	}


	/**
	 * params[0] must be the URL as a String.
	 */
	@Override
	protected Object doInBackground(Object... params) {  return fetchUrl((String) params[0]);}

	@Override
	protected void onPostExecute(Object result) {parseRouteGeometry((String) result);}

}

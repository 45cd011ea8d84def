/*
 * Fetches the driver app version in the background and passes it to MainActivity.checkVersion on
 * the UI thread. doInBackground returns the body with its outer quotes removed, but only on HTTP
 * 200. onPostExecute reads the "Table" array from it. A null or empty result does nothing.
 */
package com.braravel.ambameter.tasks;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.braravel.ambameter.MainActivity;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONArray;
import org.json.JSONObject;

public class AppVersionTask extends AsyncTask<String, Void, String> {
	
	MainActivity activity;
	String result;
	String url;
	byte[] buffer = new byte[1024];
	String response;
	public AppVersionTask(MainActivity activity) {
		this.activity=activity;
	}
	@Override
	protected String doInBackground(String... params) {
		url = params[0];
		try {		
		HttpClient client = new DefaultHttpClient();
		HttpParams httpparams= client.getParams();				
		// A connection attempt gives up after 20 seconds, and a read gives up after 10 seconds
		// with no data.
		HttpConnectionParams.setConnectionTimeout(httpparams, 20000);  
		HttpConnectionParams.setSoTimeout(httpparams, 10000); 
		HttpGet get = new HttpGet(url);
		HttpResponse httpResponse = client.execute(get);		
		// Any status other than 200 returns null, which onPostExecute ignores.
		if(httpResponse.getStatusLine().getStatusCode()==HttpStatus.SC_OK){
		InputStream inputStream = httpResponse.getEntity().getContent();
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		int bytesRead;
		
		while ((bytesRead = inputStream.read(buffer)) != -1) {
			bytes.write(buffer, 0, bytesRead);
			response = new String(bytes.toByteArray());

		}
		inputStream.close();
		client.getConnectionManager().shutdown();
		
		result = response;   

		// Strip escape characters and the surrounding quotes
		result = result.replace("\\", "");
		result = result.substring(1, result.length() - 1);
		return result;
		}else 
			return null;
		}catch (ConnectTimeoutException e)
		  {
			 // Toasts can only be shown from the UI thread
			 new Handler(Looper.getMainLooper()).post(new Runnable() {
				 @Override
				 public void run() {
					 Toast.makeText(activity,"Server Response Timeout", 10000).show();
				 }
			 });
		  }catch (Exception e) {
			// Only a connect timeout shows the toast; all other failures, including a read
			// timeout, are just logged. result is still null here unless the failure happened
			// after it was set.
			e.printStackTrace();
		}
		return result;

	}
	
	
	@Override
	protected void onPostExecute(String response) {
		super.onPostExecute(response);
		result=response;
		if(response==null || response.length()==0){			
		}
		else{
		try {		
		JSONObject job = new JSONObject(response);
		JSONArray array = job.getJSONArray("Table");
		String version="";
		JSONObject obj = null;	
		// Each row overwrites version, so the last row wins. An empty Table leaves version as "",
		// and checkVersion is still called with it.
		for (int i = 0; i < array.length(); i++) {
			obj=array.getJSONObject(i);			 
			version = obj.getString("DriverAppVersion");
		}
		if(activity!=null)
		activity.checkVersion(version);
		}catch (Exception e) {
			e.printStackTrace();
			}
		}
		
		}
	@Override
	protected void onPreExecute() {
		super.onPreExecute();		
	}
	
}

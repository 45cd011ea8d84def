/*
 * Loads a driver's completed trips in the background and passes them to TripHistoryActivity as
 * parallel lists, together with a trip count and a total amount. doInBackground removes the body's
 * outer quotes. onPostExecute reads each row of the "Table" array, reformats its date and time,
 * and adds its Amount to the total. A null reply shows the no-records view, a parse failure shows
 * a "Try again." dialog, and the loading dialog is closed in both cases.
 */
package com.braravel.ambameter.tasks;

import android.app.AlertDialog;
import android.os.AsyncTask;

import com.braravel.ambameter.support.LoadingDialog;
import com.braravel.ambameter.dialog.TripHistoryActivity;
import com.braravel.ambameter.support.DialogHelper;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONObject;

public class TripHistoryTask extends AsyncTask<String, Void, String> {

	LoadingDialog progressDialog;
	private TripHistoryActivity activity;	
	/**
	 * These lists run in parallel: index i in each list comes from the same trip row.
	 */
	List tripIds,  amounts,distances,durations,bookingIds,dates;
	String url,response,parsed,tripCount;
	/**
	 * An AsyncTask instance runs only once, so this total starts at 0 and adds up each row's
	 * Amount.
	 */
	double totalAmount=0; 
	byte[] buffer;
		
	public TripHistoryTask(TripHistoryActivity activity) {
		this.activity = activity;
	}

	@Override
	protected String doInBackground(String... params) {
		url = params[0];
		 buffer = new byte[1024];

		try {
			HttpClient client = new DefaultHttpClient();
			HttpGet get = new HttpGet(url);
			HttpResponse httpResponse = client.execute(get);
			InputStream inputStream = httpResponse.getEntity().getContent();
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			int bytesRead;
			while ((bytesRead = inputStream.read(buffer)) != -1) {
				bytes.write(buffer, 0, bytesRead);
				response = new String(bytes.toByteArray());

			}
			inputStream.close();
			client.getConnectionManager().shutdown();
			
			parsed = response;   
		 		 
			
			// Strip escape characters and the surrounding quotes
			parsed = parsed.replace("\\", "");
			// A body shorter than two characters makes substring throw. parsed is then returned
			// with its backslashes removed but its quotes still in place.
			parsed = parsed.substring(1, parsed.length() - 1);
			
			return parsed;

		} catch (Exception e) {
			e.printStackTrace();
		}
		return parsed;

	}

	@Override
	protected void onPostExecute(String response) {
		super.onPostExecute(response);
		
		tripIds = new ArrayList();
		amounts = new ArrayList();
		distances=new ArrayList();
		durations = new ArrayList();
		bookingIds=new ArrayList();
		dates = new ArrayList();
		
		try {
			
			if(response!=null){
		    JSONObject job = new JSONObject(response);
			JSONArray array = job.getJSONArray("Table");
			JSONObject obj = null;	
			String id, amount,distance,duration,bookingId, dateText,time;
			// tripCount is the row count as text. An empty Table gives "0" and a total of 0, but
			// showTripHistory is still called.
			tripCount=String.valueOf(array.length());
			for (int i = 0; i < array.length(); i++) {
				
				obj=array.getJSONObject(i);				 	
				id = obj.getString("TripID");				 	
				amount = obj.getString("Amount");
				distance=obj.getString("Distance");
				duration=obj.getString("Duration");
				bookingId=obj.getString("BookingID");
				dateText = obj.getString("Date");
				time = obj.getString("Time");
			    String[] parts = dateText.split(" ");
			    // Only the date part of the Date field is used; the time comes from the separate
			    // Time field.
			    String datePart = parts[0];
			    // Time is on the 24-hour clock, as the trip-end packet's time is sent.
			    SimpleDateFormat dateFormat=new SimpleDateFormat("MM/dd/yyyy HH:mm", Locale.ENGLISH);
			    Date date = dateFormat.parse(datePart+" "+time);
			    dateFormat=new SimpleDateFormat("EEE dd MMM yyyy, hh:mm a", Locale.ENGLISH);
			    dateText=dateFormat.format(date).replaceFirst(" ", ",");
                tripIds.add(id);
				amounts.add(amount);
				distances.add(distance);
				durations.add(duration);
				bookingIds.add(bookingId);				
				// Example: Amounts of "120.5" and "80" give a totalAmount of 200.5. A non-numeric
				// Amount throws, and no list is shown.
				totalAmount+=Double.parseDouble(amount);
				dates.add(dateText);
			}	
		    activity.showTripHistory(tripIds,amounts,distances,durations,bookingIds,tripCount,totalAmount,dates);		  
     	    }
			else{
		    	activity.showNoRecords();
			}
		}
		catch (Exception e) {
			e.printStackTrace();
			new DialogHelper().showMessageDialog(new AlertDialog.Builder(activity), "Try again.");
		}
		progressDialog.dismiss();
		
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		progressDialog = new LoadingDialog(activity, this, "Loading");
		progressDialog.setCancelable(false);
		progressDialog.show();
	}

}

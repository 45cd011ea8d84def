/*
 * AsyncTask for SelfBooking that shows progress, downloads the URL in the background and reads the
 * reply on the UI thread. A non-200 status yields null. The reply's "SelfDriverBookingTempResult"
 * is split on "~" with empty parts kept. Code "1" means the third part is JSON with a "Table"
 * array, whose fields plus the second part are flattened into tripData. Those values become typed
 * extras on an Intent for MeterTariffActivity, after which SelfBooking finishes. Code "2" shows a
 * coupon message, and "0", a parse error or a null reply calls showBookingFailed. Other codes
 * change nothing.
 */
package com.braravel.selfbooking;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.Toast;

import com.braravel.ambameter.R;
import com.braravel.ambameter.meter.MeterTariffActivity;
import com.braravel.ambameter.support.DialogHelper;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONArray;
import org.json.JSONObject;

public class SelfBookingTask extends AsyncTask{
	
	SelfBooking activity;
	/**
	 * NO_VALUE is null, so an empty BookingOID or tripId is stored as a null string extra.
	 */
	private static final String NO_VALUE = null;
	private String url;
    byte[] buffer;
    private String response;
    private String[] resultParts;
    
    AlertDialog.Builder dialog;
    
    Intent intent;
    /**
     * Set only when the reply carries a non-empty trip id.
     */
    long tripId;
    Bundle extras;
    Bundle pendingExtras = new Bundle();
    
	public SelfBookingTask(SelfBooking selfBookingActivity) {
		this.activity = selfBookingActivity;
	}
	
	@Override
    protected void onPreExecute() {
        super.onPreExecute();
        activity.showProgress();
    }
	
	/**
	 * Only urls[0] is used. After a timeout or other exception it returns the response field,
	 * which is null unless it was set earlier.
	 */
	protected String download(String... urls) {
        url = urls[0];
        buffer  = new byte[1024];
        
        try {
            HttpClient client = new DefaultHttpClient();
            HttpParams httpParams = client.getParams();
            // Connecting may take up to 20 s, and each read may wait up to 10 s before throwing.
            HttpConnectionParams.setConnectionTimeout(httpParams, 20000);
            HttpConnectionParams.setSoTimeout(httpParams, 10000);
            HttpResponse response = client.execute(new HttpGet(url));
			StatusLine statusLine = response.getStatusLine();
			int statusCode = statusLine.getStatusCode();
			// Only status 200 reads the body. Any other status shuts the connection down and
			// returns null, which showResult reports as a failed booking.
			if(statusCode == 200)
			{
            HttpEntity entity = response.getEntity();
            InputStream stream = entity.getContent();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            while (true) {
                int read = stream.read(buffer);
                if (read == -1) {
                    
                	// The full body is decoded with the platform default charset once the end of
                	// the stream is reached.
                	this.response = new String(out.toByteArray());
                 
                    break;
                } else {
                    out.write(buffer, 0, read);
                   
                }
            }
            client.getConnectionManager().shutdown();
			}
			else
			{
				client.getConnectionManager().shutdown();
				return null;
			}
        } catch( ConnectTimeoutException e){
        	e.printStackTrace();
        } 
        
         catch (Exception e) {
            e.printStackTrace();
            
        }
        return response;
    }
	
	@SuppressLint("NewApi")
	protected void showResult(String result) {
        super.onPostExecute(result);
        SelfBookingTaskHandler mHandler = new SelfBookingTaskHandler(this);
        if(result != null){
        try {
        	
        	   	
        	JSONObject     json    = new JSONObject(result);
        	String       jsonResult  = json.getString("SelfDriverBookingTempResult");
        	// The regex "\\~" matches a literal "~". The limit -1 keeps trailing empty parts, so
        	// "1~42~" gives ["1","42",""].
        	String delimiter = "\\~";
        	
        	 resultParts     =  jsonResult.split(delimiter, -1);
      	
           if(resultParts[0].equals("1")){
           
        	// A reply with fewer than three parts, or a third part that is not JSON, throws and
        	// ends in showBookingFailed.
        	JSONObject tableResult = new JSONObject(resultParts[2]);
        	JSONArray jsonResultArray = tableResult.getJSONArray("Table");
        	
        	// Each table row adds 24 values in the order below. The indexes read later (0 to 23)
        	// refer to the first row, so later rows are ignored, and an empty table makes get(9)
        	// throw.
        	List <String> tripData = new ArrayList <String>();
        	
        	for(int i =0; i < jsonResultArray.length(); i++)
        	{
        		JSONObject userObj = jsonResultArray.getJSONObject(i);
        		
        		tripData.add(userObj.getString("BookingID"));
        		tripData.add(userObj.getString("CustomerName"));
        		tripData.add(userObj.getString("CustomerNo"));
        		tripData.add(userObj.getString("FromPlace"));
        		tripData.add(userObj.getString("ToPlace"));
        		tripData.add(userObj.getString("DriverDistance"));
        		tripData.add(userObj.getString("CustomerLat"));
        		tripData.add(userObj.getString("CustomerLong"));
        		tripData.add(userObj.getString("CarType"));
        		tripData.add(userObj.getString("TariffType"));
        		tripData.add(userObj.getString("MinKm"));
        		tripData.add(userObj.getString("DayStartFare"));
        		tripData.add(userObj.getString("AddtDayFare"));
        		tripData.add(userObj.getString("AddtNightFare"));
        		tripData.add(userObj.getString("WaitingFare"));
        		tripData.add(userObj.getString("Amount"));
        		tripData.add(userObj.getString("Hours"));
        		tripData.add(userObj.getString("KMs"));
        		tripData.add(userObj.getString("CouponCode"));
        		tripData.add(userObj.getString("RideCharge"));
        		tripData.add(userObj.getString("Landmark"));
        		tripData.add(userObj.getString("AddtHours"));
        		tripData.add(userObj.getString("DriverBatta"));
        		// Index 23 holds the second "~" part, which becomes the tripId.
        		tripData.add(resultParts[1]);
        		
        	}
        	
        	// The toast appears before any field is parsed, so a parse error below still ends in
        	// showBookingFailed.
        	Toast.makeText(activity, R.string.Booked, Toast.LENGTH_LONG).show();
        	
        	intent = new Intent(this.activity, MeterTariffActivity.class);
        	extras = new Bundle();
        
        	// Each field follows the same rule: non-empty text is parsed and empty text gives 0.
        	// tariffId is an int when present but a double 0 when empty, and non-numeric text
        	// throws into the catch below.
        	if(tripData.get(9).length() > 0)
        		extras.putInt("tariffId",Integer.parseInt(tripData.get(9)));
        	else if(tripData.get(9).isEmpty())
        		extras.putDouble("tariffId",0);
        	
        	// Source fields for the fare extras: StartFare from DayStartFare (11), WaitFare from
        	// WaitingFare (14), DayAddtFare from AddtDayFare (12), NightAddtFare from
        	// AddtNightFare (13), CouponFare from Amount (15), RideFare from RideCharge (19) and
        	// MinKm from MinKm (10).
        	if(tripData.get(11).length() > 0)
        		extras.putDouble("StartFare",Double.parseDouble(tripData.get(11)));
        	else if(tripData.get(11).isEmpty())
        		extras.putDouble("StartFare",0);
        	
        	if(tripData.get(14).length() > 0)
        		extras.putDouble("WaitFare",Double.parseDouble(tripData.get(14)));
        	else if(tripData.get(14).isEmpty())
        		extras.putDouble("WaitFare",0);
        	
        	if(tripData.get(12).length() > 0)
        		extras.putDouble("DayAddtFare",Double.parseDouble(tripData.get(12)));
        	else if(tripData.get(12).isEmpty())
        		extras.putDouble("DayAddtFare",0);
        	
        	if(tripData.get(13).length() > 0)
        		extras.putDouble("NightAddtFare",Double.parseDouble(tripData.get(13)));
        	else if(tripData.get(13).isEmpty())
        		extras.putDouble("NightAddtFare",0);
        	
        	if(tripData.get(15).length() > 0 )
        		extras.putDouble("CouponFare",Double.parseDouble(tripData.get(15)));
        	else if(tripData.get(15).isEmpty())
        		extras.putDouble("CouponFare",0);
        	
        	if(tripData.get(19).length() > 0)
        		extras.putDouble("RideFare",Double.parseDouble(tripData.get(19)));
        	else if(tripData.get(19).isEmpty())
        		extras.putDouble("RideFare",0);
        	
	    	if(tripData.get(10).length() > 0)
	    		extras.putDouble("MinKm",Double.parseDouble(tripData.get(10)));
	    	else if(tripData.get(10).isEmpty())
	    		extras.putDouble("MinKm",0);
	    	
	    	// BookingOID is passed as the raw string from index 0.
	    	if(tripData.get(0).length() > 0)
	    		extras.putString("BookingOID", tripData.get(0));
	    	else if(tripData.get(0).isEmpty())
	    		extras.putString("BookingOID", NO_VALUE);
	    	
       
        	// FromLat and FromLng come from CustomerLat (6) and CustomerLong (7).
        	if(tripData.get(6).length() > 0)
        		extras.putDouble("FromLat", Double.parseDouble(tripData.get(6)));
        	else if(tripData.get(6).isEmpty())
        		extras.putDouble("FromLat", 0);
        	
        	if(tripData.get(7).length() > 0)
        		extras.putDouble("FromLng", Double.parseDouble(tripData.get(7)));
        	else if(tripData.get(7).isEmpty())
        		extras.putDouble("FromLng", 0);
        	
        	// For example, "42" stores the long 42 as the extra and in the tripId field. An empty
        	// value stores a null string extra and leaves the field unchanged.
        	if(tripData.get(23).length() > 0)
        	{
        		extras.putLong("tripId",Long.parseLong(tripData.get(23)));
        		tripId = Long.valueOf(tripData.get(23));
        	}
        	else if(tripData.get(23).isEmpty())
        		extras.putString("tripId", NO_VALUE);
        
        	 intent.putExtras(extras);
        	 
        	 // SelfBooking finishes right after MeterTariffActivity is started.
        	 this.activity.startActivity(intent);
             this.activity.finish();
        	
           }
           else
           {
        	   if(resultParts[0].equals("2"))
        	   {
        		   DialogHelper dialog = new DialogHelper();
      			   dialog.showMessageDialog(this.dialog, "Coupon Code is Wrong or InValid!");
          	   }
        	   else
        	   {
        		   // Only "0" reaches showBookingFailed here, and any other unknown code leaves
        		   // the screen as it is.
        		   if(resultParts[0].equals("0"))
        		   {
        		   activity.showBookingFailed();
        		   }
        		   
        	   }
        	   
        	}
        	
        	
        	
        } catch (Exception e) {
        	// Missing keys, too few "~" parts, an empty table or a bad number all end here.
        	activity.showBookingFailed();	
        }
        }
        else
        {
        	// A null result comes from a non-200 status or a download error.
        	activity.showBookingFailed();
        }
}

    @Override
    protected Object doInBackground(Object... urls) {
        // The array is handed to download as String[], so the array passed to execute must itself
        // be a String[].
        return download((String[]) urls);
    }

    protected void onPostExecute(Object theResult) {
        // Runs on the UI thread, where the toast, dialog and activity start take place.
        showResult((String) theResult);
    }
}

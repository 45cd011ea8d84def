/*
 * Downloads a reply on the calling thread through the activity's shared buffer and stores it in
 * packageListReply. It strips backslashes and the outer quote pair into packageListText, then
 * parses the part before "##" as a JSON object with a "Table" array. Each entry adds an
 * "HoursH-KMsKM" label and its PackageTypeOID, so packageIds stays one longer than packageLabels
 * because of its leading "0". Every path that reaches the text check ends in hideProgress.
 */
package com.braravel.selfbooking;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Fetches the package list on a background thread and fills packageLabels and packageIds on the
 * activity.
 */
class PackageListLoader implements Runnable {

    final ManualBooking activity;
    private final String url;
    
    PackageListLoader(ManualBooking activity,String url)
    {
    	this.activity = activity;
    	this.url = url;
    }
    
	@Override
	public void run() {
        try {
            HttpClient client = new DefaultHttpClient();
            HttpGet request = new HttpGet(url);
            // Logs the request URL under the tag "packagelistUrl".
            Log.d("packagelistUrl",url);
            HttpResponse response = client.execute(request);
            HttpEntity entity = response.getEntity();
            InputStream stream = entity.getContent();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            while (true) {
                // Reads through the activity's shared buffer; packageListReply is rebuilt after each
                // chunk and holds the full body after the loop.
                int read = stream.read(activity.buffer);
                if (read == -1) {
                    break;
                } else {
                    out.write(activity.buffer, 0, read);
                    activity.packageListReply = new String(out.toByteArray());
                }
            }
            client.getConnectionManager().shutdown();
            
            // packageListText changes only when the download completes. After an exception it
            // keeps its previous value, and the check below uses that.
            activity.packageListText = activity.packageListReply;
            
            // the response is a quoted, escaped JSON string
            activity.packageListText = activity.packageListText.replace("\\", "");
            // A reply shorter than two characters makes substring throw, leaving packageListText
            // as the backslash-free text from the line above.
            activity.packageListText = activity.packageListText.substring(1,
            		activity.packageListText.length() - 1);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // With no text, packageLabels and packageIds keep their earlier values, which may be null.
        if(activity.packageListText != null && activity.packageListText.length() != 0)
        {
	        activity.packageLabels = new ArrayList<String>();
	        activity.packageIds = new ArrayList<String>();
	        // This leading "0" keeps the ids one index ahead of the labels, and
	        // RideTypeChangeListener reads package i's id at i+1.
	        activity.packageIds.add("0");
	        
	        // For example, "{...}##extra" yields "{...}", and text without "##" is used whole.
	        String jsonResult = activity.packageListText.split("##")[0];
	
	        try {
	
	            // A result of "0" leaves packageLabels empty and packageIds as ["0"].
	            if (!jsonResult.equals("0")) {
	                
	            	JSONObject jsonObj = new JSONObject(jsonResult);
	
	                JSONArray usersObj = jsonObj.getJSONArray("Table");
	
	                for (int i = 0; i < usersObj.length(); i++) {
	
	                    JSONObject user = usersObj.getJSONObject(i);
	
	                    String packageHour = user.getString("Hours");
	                    String packageKm = user.getString("KMs");
	                   
	                    String packageTypeId = user.getString("PackageTypeOID");
	
	                    // For example, Hours "8", KMs "80" and PackageTypeOID "5" add label
	                    // "8H-80KM" at index i and id "5" at index i+1.
	                    activity.packageLabels.add(packageHour + "H-" + packageKm + "KM");
	                    activity.packageIds.add(packageTypeId);
	
	                }
	            }
	            // This line is also reached when the result is "0".
	            activity.hideProgress();
	
	        } catch (Exception e) {
	            e.printStackTrace();
	            // Text that is not the package JSON keeps the packages read before it and ends the
	            // progress too.
	            activity.hideProgress();
	        }
        }else{
        	activity.hideProgress();
        }
	}

   
  }

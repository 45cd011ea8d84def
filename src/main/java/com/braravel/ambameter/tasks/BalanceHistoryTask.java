/*
 * Loads a driver's wallet history in the background and sends it to one of three
 * BalanceHistoryActivity views. The reply's outer quotes are removed, and it is split on "##" into
 * a payout part and a pending part. Each part is either "0" or a JSON object. Pending rows become
 * lists of amounts, formatted dates and wallet type ids, shown together with the payout amount.
 * With no pending rows only the payout amount is shown, and with neither part a no-records view is
 * shown.
 */
package com.braravel.ambameter.tasks;

import android.app.AlertDialog;
import android.os.AsyncTask;

import com.braravel.ambameter.dialog.BalanceHistoryActivity;
import com.braravel.ambameter.support.LoadingDialog;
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

public class BalanceHistoryTask extends AsyncTask<String, Void, String> {

	LoadingDialog progressDialog;
	private BalanceHistoryActivity activity;
	/**
	 * These lists run in parallel: index i in each list comes from the same pending row.
	 */
	List amounts, walletTypes;
	List dates;
	String url,response,parsed,payAmount;
	byte[] buffer;
	
	public BalanceHistoryTask(BalanceHistoryActivity activity) {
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
			// response holds the whole body when the loop ends. An empty body leaves it null, the
			// replace below throws, and null is returned.
			while ((bytesRead = inputStream.read(buffer)) != -1) {
				bytes.write(buffer, 0, bytesRead);
				response = new String(bytes.toByteArray());

			}
			inputStream.close();
			client.getConnectionManager().shutdown();
			
			parsed = response;   
		 		 
			
			// Strip escape characters and the surrounding quotes
			parsed = parsed.replace("\\", "");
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
		String[] outterArray=null;
		String sPayouts,sPending;
		amounts = new ArrayList();
		dates= new ArrayList();
		walletTypes=new ArrayList();
		try {
			
			// Payout part and pending part are separated by "##"
			outterArray=response.split("##");	    
		    sPayouts=outterArray[0];	    
		    sPending=outterArray[1];
		   	   
		    if(!sPayouts.equals("0")){
		    JSONObject job = new JSONObject(sPayouts);
			JSONArray array = job.getJSONArray("Table");
			JSONObject obj = null;	
			// Only the last row's PayAmount is kept, and it stays null when the payout part is
			// "0".
			for (int i = 0; i < array.length(); i++) {
				
				obj=array.getJSONObject(i);							
				 payAmount = obj.getString("PayAmount");
							
			}	
		    }
		    if(!sPending.equals("0")){
		    JSONObject job1 = new JSONObject(sPending);
			JSONArray array1 = job1.getJSONArray("Table1");
			JSONObject obj1 = null;	
			for (int i = 0; i < array1.length(); i++) {
				
				obj1=array1.getJSONObject(i);					
				String paymentDate = obj1.getString("PaymentDate");
				String amount = obj1.getString("PayAmount");
				String walletType = obj1.getString("WalletTypeID");
			    // PaymentDate must hold a date, a time and an AM/PM marker separated by spaces.
			    // Anything after the third part is dropped.
			    String[] parts = paymentDate.split(" ");
			    String datePart = parts[0];
			    String timePart = parts[1];
			    String markerPart = parts[2];			   
			    String dateString=datePart+" "+timePart+" "+markerPart;
			    SimpleDateFormat dateFormat=new SimpleDateFormat("MM/dd/yyyy hh:mm:ss a", Locale.ENGLISH);
			    Date date = dateFormat.parse(dateString);		    
			  dateFormat=new SimpleDateFormat("EEE dd MMM yyyy, hh:mm a", Locale.ENGLISH);
				// The space after the weekday becomes a comma with no space, so the text reads
				// weekday, comma, day, month, year, comma, time.
				dateString=dateFormat.format(date).replaceFirst(" ", ",");				
				amounts.add(amount);
				dates.add(dateString);
				walletTypes.add(walletType);	
			}
			
		    // payAmount is null here when the payout part was "0".
		    activity.showBalanceHistory(amounts, dates,walletTypes,payAmount);		  
     	    }
			else
		    	if(!sPayouts.equals("0"))
		    	  activity.showBalance(payAmount);	 
		    	else				    		
			    activity.showNoRecords();
		}
		catch (Exception e) {
			e.printStackTrace();
			new DialogHelper().showMessageDialog(new AlertDialog.Builder(activity), "Try again.");
		}
		// This also runs after the catch, so the loading dialog closes on every path.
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

/*
 * Loads the driver's booking list from a URL and shows it in a ListView. fetchBookings downloads
 * the body with a GET on the worker thread. Back on the main thread, parseBookings unescapes the
 * body and reads each row of its "Table" array into one list per field, plus two placeholder
 * coordinate lists. It then hands all the lists, with the user and token ids, to a
 * CustomerRequestAdapter. The URL must be the first argument to execute.
 */
package com.braravel.ambameter.tasks;

import android.os.AsyncTask;
import android.view.View;
import android.widget.ListView;

import com.braravel.ambameter.HomeActivity;
import com.braravel.ambameter.adapter.CustomerRequestAdapter;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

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

public class BookingListTask extends AsyncTask{

	ListView listView;
	private HomeActivity homeActivity;
	private String url;
	private String responseText;
	String userId;
	String tokenId;
	/**
	 * These are parallel lists: index i in every one of them describes the i-th row of the
	 * response. All of them are appended to in the same loop pass, and the adapter relies on equal
	 * lengths.
	 */
	private List bookingIds;
	private List customerNames;
	private List customerNos;
	private List fromPlaces;
	private List toPlaces;
	private List driverDistances;
	private List customerLats;
	private List customerLongs;
	/**
	 * These get "0.0" for every row, whether or not the row has a destination, so they stay as
	 * long as the other lists.
	 */
	private List placeholderLats;
	private List placeholderLongs;
	private List carTypes;
	private List tariffTypes;
	private List minKms;
	private List dayStartFares;
	private List addtDayFares;
	private List addtNightFares;
	private List waitingFares;
	private List amounts;
	private List hours;
	private List kms;
	private List couponCodes;
	private List rideCharges;
	private List landmarks;
	private List additionalHours;
	private List driverBattas;

	/**
	 * userId and tokenId are not used in the request here; they are only forwarded to the adapter.
	 */
	public BookingListTask(HomeActivity homeActivity,ListView listview,String userId,String tokenId)
	{
		this.homeActivity=homeActivity;
		this.listView=listview;
		this.userId=userId;
		this.tokenId=tokenId;
	}

	protected String fetchBookings(String... urls)
	{
		// Only the first URL is used, and any extra arguments are ignored.
		url=urls[0]; 
		HttpClient httpClient;
		HttpGet httpGet;
		HttpResponse httpResponse;
		HttpParams httpParameters;
		InputStream inputStream;
		int byteRead;
		byte[] buffer = new byte[1024];

		try
		{ 
			httpClient = new DefaultHttpClient();
			httpParameters = httpClient.getParams();
			// The connect timeout is 20 s and the read timeout is 10 s. If either expires, a catch
			// below takes over and responseText stays null.
			HttpConnectionParams.setConnectionTimeout(httpParameters, 20000);
			HttpConnectionParams.setSoTimeout(httpParameters, 10000);
			httpGet = new HttpGet(url);
			httpResponse = httpClient.execute(httpGet);
			// A non-200 status skips the body, so null is returned and parseBookings hides the
			// list.
			if(httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK)
			{
				inputStream = httpResponse.getEntity().getContent();
				ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
				// Copies the stream in 1024-byte chunks until read returns -1, writing only the
				// bytes actually read in each pass.
				while(true) 
				{
					byteRead = inputStream.read(buffer);
					if(byteRead == - 1) {break;}
					byteArrayOutputStream.write(buffer, 0,byteRead);
				}
				// Decodes with the platform default charset.
				responseText=new String(byteArrayOutputStream.toByteArray());
				inputStream.close();
			}
			// Runs for any status code, but is skipped when execute or the read throws.
			httpClient.getConnectionManager().shutdown();
		}
		catch (ConnectTimeoutException e) {e.printStackTrace();}
		catch (Exception e) {e.printStackTrace();}

		return responseText;
	}

	/**
	 * Runs on the main thread, so listView can be touched here. A null or empty body hides the
	 * list. A parse error is caught and leaves the list as it was.
	 */
	protected void parseBookings(String response)
	{
		super.onPostExecute(response);

		JSONObject jsonRootObject;
		JSONArray bookingResultArray;
		JSONObject jsonObject;

		try
		{
			if(response!=null&&!response.isEmpty())
			{
				// The lists are created only for a non-empty body, so they stay null when the list
				// is hidden.
				bookingIds = new ArrayList();
				customerNames=new ArrayList();
				customerNos=new ArrayList();
				fromPlaces=new ArrayList();
				toPlaces=new ArrayList();
				driverDistances=new ArrayList();
				customerLats=new ArrayList();
				customerLongs=new ArrayList();
				placeholderLats=new ArrayList();
				placeholderLongs=new ArrayList();
				carTypes=new ArrayList();
				tariffTypes=new ArrayList();
				minKms=new ArrayList();
				dayStartFares=new ArrayList();
				addtDayFares=new ArrayList();
				addtNightFares=new ArrayList();
				waitingFares=new ArrayList();
				amounts=new ArrayList();
				hours=new ArrayList();
				kms=new ArrayList();
				couponCodes=new ArrayList();
				rideCharges=new ArrayList();
				landmarks =new ArrayList();
				additionalHours =new ArrayList();
				driverBattas=new ArrayList();
				// The response is an escaped JSON string wrapped in quotes
				response = response.replace("\\","");
				// Example: a body of "{\"Table\":[]}" wrapped in quotes becomes {"Table":[]} after
				// the backslash removal and this strip of one leading and one trailing quote.
				// Backslashes inside field values are removed too.
				response = response.replaceAll("^\"|\"$", "");

				jsonRootObject=new JSONObject(response.trim());
				bookingResultArray=jsonRootObject.getJSONArray("Table");

				// An empty "Table" array still builds an adapter over empty lists and makes the
				// list visible.
				for(int i = 0; i < bookingResultArray.length(); i++)
				{
					jsonObject =bookingResultArray.getJSONObject(i);
					// Every key is required, because getString throws on a missing key. That
					// abandons the whole parse, not just this row.
					String bookingId = jsonObject.getString("BookingID");
					String customerName = jsonObject.getString("CustomerName");
					String customerNo = jsonObject.getString("CustomerNo");
					String fromPlace = jsonObject.getString("FromPlace");
					String toPlace = jsonObject.getString("ToPlace");
					String driverDistance = jsonObject.getString("DriverDistance");
					String customerLat = jsonObject.getString("CustomerLat");
					String customerLong = jsonObject.getString("CustomerLong");
					String carType = jsonObject.getString("CarType");
					String tariffType = jsonObject.getString("TariffType");
					String minKm = jsonObject.getString("MinKm");
					String dayStartFare = jsonObject.getString("DayStartFare");
					String addtDayFare = jsonObject.getString("AddtDayFare");
					String addtNightFare = jsonObject.getString("AddtNightFare");
					String waitingFare = jsonObject.getString("WaitingFare");
					String amount = jsonObject.getString("Amount");
					String hour = jsonObject.getString("Hours");
					String km = jsonObject.getString("KMs");
					String couponCode = jsonObject.getString("CouponCode");
					String rideCharge = jsonObject.getString("RideCharge");
					String landmark = jsonObject.getString("Landmark");
					String addtHours = jsonObject.getString("AddtHours");
					String driverBatta = jsonObject.getString("DriverBatta");

					// getString turns a JSON null into the text "null". Only the two customer
					// fields and toPlace are blanked this way; every other field keeps "null".
					if(customerName.equals("null"))customerName="";
					if(customerNo.equals("null"))customerNo="";
					if(toPlace.equals("null")){toPlace="";placeholderLats.add("0.0");placeholderLongs.add("0.0");}
					else {placeholderLats.add("0.0");placeholderLongs.add("0.0");}

					// Appending in this one block keeps every list at length i+1 after pass i.
					bookingIds.add(bookingId);
					customerNames.add(customerName);
					customerNos.add(customerNo);
					fromPlaces.add(fromPlace);
					toPlaces.add(toPlace);
					driverDistances.add(driverDistance);
					customerLats.add(customerLat);
					customerLongs.add(customerLong);
					carTypes.add(carType);
					tariffTypes.add(tariffType);
					minKms.add(minKm);
					dayStartFares.add(dayStartFare);
					addtDayFares.add(addtDayFare);
					addtNightFares.add(addtNightFare);
					waitingFares.add(waitingFare);
					amounts.add(amount);
					hours.add(hour);
					kms.add(km);
					couponCodes.add(couponCode);
					rideCharges.add(rideCharge);
					landmarks.add(landmark);
					additionalHours.add(addtHours);
					driverBattas.add(driverBatta);
				}

				// Arguments are positional and must follow the adapter constructor's order
				// exactly. The placeholder lists come after couponCodes, not beside the customer
				// coordinates.
				CustomerRequestAdapter adapter =new CustomerRequestAdapter(homeActivity,listView,bookingIds,customerNames,customerNos,fromPlaces,toPlaces,driverDistances
						,customerLats,customerLongs,carTypes,tariffTypes,minKms,dayStartFares,addtDayFares,addtNightFares,waitingFares,amounts,hours,kms,couponCodes,
						placeholderLats,placeholderLongs,rideCharges,userId,tokenId,landmarks,additionalHours,driverBattas);
				// This replaces any adapter set by an earlier task on the same view.
				listView.setAdapter(adapter);
				listView.setVisibility(View.VISIBLE);
			}
			else{listView.setVisibility(View.INVISIBLE);}
		} 
		catch (Exception e){e.printStackTrace();}
	}							


	@Override
	protected void onPreExecute(){super.onPreExecute();}

	/**
	 * Runs on the worker thread. params[0] must be a String URL, or the cast throws.
	 */
	@Override
	protected Object doInBackground(Object... params) {  return fetchBookings((String) params[0]);}

	/**
	 * Runs on the main thread with whatever doInBackground returned, including null.
	 */
	@Override
	protected void onPostExecute(Object result) {parseBookings((String) result);}
}

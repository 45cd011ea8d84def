/*
 * Sends the driver's acceptance of a customer request as a GET request and acts on the server's
 * "status~tripId" reply on the UI thread. onPreExecute shows a loading dialog that cannot be
 * cancelled and creates the alert builder. doInBackground fetches the body and removes its outer
 * quotes. onPostExecute closes the dialog, saves the trip id and any package rows to the
 * "tripInfo" and "PackageInfo" preferences, and then passes control to the adapter. A failed or
 * unreadable reply shows a message dialog and posts the activity's refresh task again after five
 * seconds.
 */
package com.braravel.ambameter.tasks;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.braravel.ambameter.HomeActivity;
import com.braravel.ambameter.adapter.CustomerRequestAdapter;
import com.braravel.ambameter.support.LoadingDialog;
import com.braravel.ambameter.support.DialogHelper;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONObject;

public class AcceptTripTask extends AsyncTask<String, Void, String> {
	LoadingDialog progressDialog;
	private HomeActivity activity;
	SharedPreferences packagePrefs;
	SharedPreferences tripPrefs;
	SharedPreferences.Editor packageEditor;
	SharedPreferences.Editor tripEditor;
	List packageList1, packageList2, packageList3;
	private CustomerRequestAdapter adapter;
	private AlertDialog.Builder alertBuilder;
	private Bundle bundle;
	/**
	 * bundle and position are not read here; they are handed unchanged to adapter.applyTariff when
	 * the accept succeeds.
	 */
	private int position;
	private String packageFlag;
	String[] parts;
	private String response;

	public AcceptTripTask(HomeActivity activity,
			CustomerRequestAdapter adapter, Bundle bundle, int position,
			String packageFlag) {
		this.activity = activity;
		this.adapter = adapter;
		this.bundle = bundle;
		this.position = position;
		this.packageFlag = packageFlag;
		// Both editors last as long as the task, and nothing written to them is saved until commit
		// is called in onPostExecute.
		packagePrefs = activity.getSharedPreferences("PackageInfo",
				Context.MODE_PRIVATE);
		tripPrefs = activity.getSharedPreferences("tripInfo",
				Context.MODE_PRIVATE);
		packageEditor = packagePrefs.edit();
		tripEditor = tripPrefs.edit();
	}

	@Override
	protected String doInBackground(String... params) {
		String url = params[0];
		byte[] buffer = new byte[1024];

		try {
			HttpClient client = new DefaultHttpClient();
			HttpGet get = new HttpGet(url);
			HttpResponse httpResponse = client.execute(get);
			InputStream inputStream = httpResponse.getEntity().getContent();
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			int bytesRead;
			// After each chunk, response is rebuilt from all the bytes read so far, so it holds
			// the whole body when the loop ends. An empty body leaves it null, the replace below
			// then throws, and null is returned.
			while ((bytesRead = inputStream.read(buffer)) != -1) {
				bytes.write(buffer, 0, bytesRead);
				response = new String(bytes.toByteArray());

			}
			inputStream.close();
			client.getConnectionManager().shutdown();
			// Strip escape characters and the surrounding quotes
			response = response.replace("\\", "");
			// Example: a body of "\"1~42\"" becomes 1~42. A body shorter than two characters makes
			// substring throw, and response is then returned with its backslashes removed but its
			// quotes still in place.
			response = response.substring(1, response.length() - 1);

			return response;

		} catch (Exception e) {
			e.printStackTrace();
		}
		return response;
	}

	@SuppressWarnings("unused")
	@Override
	protected void onPostExecute(String response) {
		super.onPostExecute(response);
		Log.d("confirmAccept", String.valueOf(response));
		// progressDialog was created in onPreExecute, which always runs on the UI thread before
		// this method.
		progressDialog.dismiss();
		if (response == null) {
			new DialogHelper().showMessageDialog(alertBuilder,
					"Confirmation failed!.Try again.");
			activity.handler.postDelayed(activity.refreshTask, 5000);
		} else {
			try {

				packageList3 = new ArrayList();
				packageList1 = new ArrayList();
				packageList2 = new ArrayList();
				// Reply is "status~tripId"; parts[1] must exist and parse as a long, otherwise the
				// failure is shown and the poll starts again, as when there is no reply.
				parts = response.split("~");
				Long tripId = Long.parseLong(parts[1]);

				// Only packageFlag "1" handles a reply that is not status 0, 1 or 2 as package data;
				// flag "0" ignores such replies.
				if (packageFlag.equals("1")) {
					// For 1~42, parts[0] is the status "1" and tripId is 42. The trip id and a
					// PackStatus of 0 are committed before applyTariff runs, so they are already
					// saved when it runs.
					if (parts[0].equals("1")) {
						 
						tripEditor.putLong("TripId", tripId);
						packageEditor.putInt("PackStatus", 0).commit();
						tripEditor.commit();
						Toast.makeText(activity, "Accepted successfully", Toast.LENGTH_LONG)
								.show();
						adapter.applyTariff(bundle, position);
					} else if (parts[0].equals("2")) {
						new DialogHelper().showMessageDialog(alertBuilder,
								"Already Accepted!");
						// Statuses 2 and 0 leave the trip id unsaved and redraw the request list
						// through the adapter.
						adapter.showRequests();
					} else if (parts[0].equals("0")) {
						new DialogHelper().showMessageDialog(alertBuilder,
								"Try Again!");
						adapter.showRequests();
					} else {
						// The whole reply, not one of its parts, is parsed as an object whose
						// "Table" array holds one package per row, each with Hours, KMs and
						// Amount.
						JSONObject job = new JSONObject(response);
						JSONArray array = job.getJSONArray("Table");
						String hours, km, amount;

						JSONObject obj = null;
						int packSize = packagePrefs.getInt("PackSize", 0);

						// Keys from the previous list are removed first. For example, an old
						// PackSize of 3 followed by a new two-row table would otherwise leave
						// PackHour2, PackKm2 and PackAmount2 behind.
						if (packSize > 0) {
							for (int i = 0; i < packSize; i++) {
								packageEditor.remove("PackHour" + i);
								packageEditor.remove("PackKm" + i);
								packageEditor.remove("PackAmount" + i);
							}
							packageEditor.putInt("PackSize", 0);
							packageEditor.commit();
						}
						for (int i = 0; i < array.length(); i++) {
							obj = array.getJSONObject(i);
							hours = obj.getString("Hours");
							km = obj.getString("KMs");
							amount = obj.getString("Amount");

							packageEditor.putString("PackHour" + i, hours);
							packageEditor.putString("PackKm" + i, km);
							packageEditor.putString("PackAmount" + i, amount);

						}
						tripEditor.putLong("TripId", tripId);
						tripEditor.commit();
						// PackStatus and PackSize are both set to the row count, so the saved keys
						// run from PackHour0 to PackHour(n-1).
						packageEditor.putInt("PackStatus", array.length());
						packageEditor.putInt("PackSize", array.length());
						packageEditor.commit();
						Toast.makeText(activity, "Accepted successfully", Toast.LENGTH_LONG)
								.show();
						adapter.applyTariff(bundle, position);

					}
				} else {
					// These branches handle statuses 1, 2 and 0 the same way as the branches
					// above.
					if (parts[0].equals("1")) {
						 
						tripEditor.putLong("TripId", tripId);
						packageEditor.putInt("PackStatus", 0).commit();
						tripEditor.commit();
						Toast.makeText(activity, "Accepted successfully", Toast.LENGTH_LONG)
								.show();
						adapter.applyTariff(bundle, position);
					} else if (parts[0].equals("2")) {
						new DialogHelper().showMessageDialog(alertBuilder,
								"Already Accepted!");
						adapter.showRequests();
					} else if (parts[0].equals("0")) {
						new DialogHelper().showMessageDialog(alertBuilder,
								"Try Again!");
						adapter.showRequests();
					}

				}

			} catch (Exception e) {
				// If the failure happens after the old package keys were cleared, that clear and a
				// PackSize of 0 are already committed.
				e.printStackTrace();
				new DialogHelper().showMessageDialog(alertBuilder,
						"Confirmation failed!.Try again.");
				activity.handler.postDelayed(activity.refreshTask, 5000);
			}
		}

	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		progressDialog = new LoadingDialog(activity, this, "Processing");
		// setCancelable(false) keeps the back key from closing the dialog before the reply is
		// handled.
		progressDialog.setCancelable(false);
		progressDialog.show();
		alertBuilder = new AlertDialog.Builder(activity);
	}
}

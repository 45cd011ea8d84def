/*
 * Sends a booking rejection in the background and handles the server's JSON reply on the UI
 * thread. On success it stops the given ringtone, sets IsShowList in the "LoginPref" preferences
 * and hides the given list view. Other statuses and all failures show a message dialog instead.
 * onPostExecute closes the loading dialog from onPreExecute before anything else.
 */
package com.braravel.ambameter.tasks;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.media.Ringtone;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ListView;
import android.widget.Toast;

import com.braravel.ambameter.HomeActivity;
import com.braravel.ambameter.support.LoadingDialog;
import com.braravel.ambameter.support.DialogHelper;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONObject;

public class RejectBookingTask extends AsyncTask<String, Void, String> {
	LoadingDialog progressDialog;
	ListView listView;
	Ringtone ringtone;
	SharedPreferences loginPrefs;
	SharedPreferences.Editor loginEditor;
	String result, url;
	HomeActivity activity;
	AlertDialog.Builder alertBuilder;

	public RejectBookingTask(HomeActivity activity, ListView listView,
			Ringtone ringtone) {
		this.activity = activity;
		alertBuilder = new AlertDialog.Builder(activity);
		this.listView = listView;
		this.ringtone = ringtone;
		loginPrefs = activity.getSharedPreferences("LoginPref",Context.MODE_PRIVATE);
		loginEditor = loginPrefs.edit();
	}

	@Override
	protected String doInBackground(String... params) {
		url = params[0];
		byte[] buffer = new byte[1024];

		try {
			HttpClient client = new DefaultHttpClient();
			HttpGet get = new HttpGet(url);
			HttpResponse httpResponse = client.execute(get);
			InputStream inputStream = httpResponse.getEntity().getContent();
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			int bytesRead;
			while ((bytesRead = inputStream.read(buffer)) != -1) {
				bytes.write(buffer, 0, bytesRead);

			}
			inputStream.close();
			client.getConnectionManager().shutdown();
			// Unlike the other tasks, the body is kept as it is, without removing backslashes or
			// outer quotes, and is parsed directly as a JSON object.
			result = new String(bytes.toByteArray());

		} catch (Exception e) {
			e.printStackTrace();
		}
		// result stays null when the request fails before the body is read, and onPostExecute
		// treats that as a failed confirmation.
		return result;
	}

	@Override
	protected void onPostExecute(String response) {
		super.onPostExecute(response);
		progressDialog.dismiss();
		String status;
		if (response==null || response.length()==0) {

			new DialogHelper().showMessageDialog(alertBuilder,
					"Confirmation failed!.Try again.");
		} else {
			try{
			JSONObject obj = new JSONObject(response);

			// Status "1" means success and "2" means the booking was already accepted; any other
			// value means the rejection failed.
			status = obj.getString("RejectDriverBookingsResult");
			if (status.equals("1")) {
				ringtone.stop();
				loginEditor.putBoolean("IsShowList", true);
				loginEditor.commit();
				// INVISIBLE hides the list but keeps the space it takes up in the layout.
				listView.setVisibility(View.INVISIBLE);
				Toast.makeText(activity, "Rejected successfully", Toast.LENGTH_LONG).show();

			} else if (status.equals("2")) {
				new DialogHelper().showMessageDialog(alertBuilder,
						"Already Accepted !");
			} else

				new DialogHelper().showMessageDialog(alertBuilder,"Rejected failed!");
		}
			 catch (Exception e) {
				 // This is reached when the body is not a JSON object or has no
				 // RejectDriverBookingsResult.
				 new DialogHelper().showMessageDialog(alertBuilder,"Try again!");
				e.printStackTrace();
			}
		}

	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		progressDialog = new LoadingDialog(activity, this, "Processing");
		progressDialog.setCancelable(false);
		progressDialog.show();
	}

}

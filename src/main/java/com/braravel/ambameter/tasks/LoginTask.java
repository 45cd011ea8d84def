/*
 * Sends a login request in the background behind a non-cancellable loading dialog and passes the
 * server's answer to the login screen. onPreExecute shows the dialog, and fetchLogin downloads the
 * body of a GET on the worker thread. handleLoginResponse then dismisses the dialog and reads
 * "TaxiDriverLoginResult" from the JSON for LoginActivity, or shows an error dialog through
 * alertBuilder.
 */
package com.braravel.ambameter.tasks;

import android.app.AlertDialog;
import android.os.AsyncTask;

import com.braravel.ambameter.LoginActivity;
import com.braravel.ambameter.support.LoadingDialog;
import com.braravel.ambameter.support.DialogHelper;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONObject;

public class LoginTask extends AsyncTask {

	LoginActivity loginActivity;
	AlertDialog.Builder alertBuilder;
	String url;
	String responseText;
	String loginResult;
	LoadingDialog loadingDialog;

	public LoginTask(LoginActivity loginActivity)
	{
		this.loginActivity=loginActivity;
		alertBuilder=new AlertDialog.Builder(loginActivity);
	}


	/**
	 * No timeouts are set and the status code is not checked, so the body of any response is
	 * returned. If anything throws, responseText stays null.
	 */
	protected String fetchLogin(String... urls)
	{
		url=urls[0]; 
		HttpClient httpClient;
		HttpGet httpGet;
		HttpResponse httpResponse;
		InputStream inputStream;
		int byteRead;
		byte[] buffer = new byte[1024];

		try
		{
			httpClient = new DefaultHttpClient();
			httpGet = new HttpGet(url);
			httpResponse = httpClient.execute(httpGet);

			inputStream = httpResponse.getEntity().getContent();
			ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();

			while(true) 
			{
				byteRead = inputStream.read(buffer);
				if(byteRead == - 1) {break;}
				byteArrayOutputStream.write(buffer, 0,byteRead);
			}
			responseText=new String(byteArrayOutputStream.toByteArray());
			inputStream.close();
			httpClient.getConnectionManager().shutdown();
		} 
		catch (Exception e) {e.printStackTrace();}

		return responseText;

	}


	protected void handleLoginResponse(String result)
	{
		super.onPostExecute(result);

		// Depends on onPreExecute having run first, since that is where loadingDialog is created.
		loadingDialog.dismiss();
		// Null means the request threw, and an empty string means the body was blank.
		if(result==null||result.length()==0)
		{
			new DialogHelper().showMessageDialog(alertBuilder,"Invalid Login.Try again!");
		}
		else
		{
			try
			{
				JSONObject jsonRootObject=new JSONObject(result);
				loginResult=jsonRootObject.getString("TaxiDriverLoginResult");
				// An exception thrown inside the activity's own handler is caught here as well and
				// shows the failure message.
				loginActivity.handleLoginResponse(loginResult);

			}
			catch (Exception e)
			{
				new DialogHelper().showMessageDialog(alertBuilder,"Login failed.Try again!");
				e.printStackTrace();
			}
		}

	}

	@Override
	protected void onPreExecute(){super.onPreExecute();
	
	loadingDialog = new LoadingDialog(loginActivity,this,"Loading");
	loadingDialog.setCancelable(false);
	loadingDialog.show();
	
	}

	/**
	 * The cast only succeeds when the caller passes an actual String[] to execute. Separate String
	 * arguments arrive packed in an Object[].
	 */
	@Override
	protected Object doInBackground(Object... params) {  return fetchLogin((String[])params);}

	@Override
	protected void onPostExecute(Object result) {handleLoginResponse((String) result);}

}

/*
 * Sends the registration GET as an AsyncTask. onPreExecute shows a non-cancelable LoadingDialog,
 * then doInBackground hands the URL array to fetchResponse, which reads the whole reply into a
 * String. onPostExecute passes that to showResult, which dismisses the dialog. It then toasts a
 * failure, or gives the JSON's TaxiRegistrationResult value to
 * RegisterActivity.handleRegisterResponse.
 */
package com.braravel.ambameter;

import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.Toast;

import com.braravel.ambameter.support.LoadingDialog;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONObject;

public class RegisterTask extends AsyncTask {
    RegisterActivity activity;
    private String body, result, url;
    Bundle extras = new Bundle();
    byte[] buffer;
    LoadingDialog progressDialog;

    public RegisterTask(RegisterActivity _activity){
        activity = _activity;
    }

    protected String fetchResponse(String... url1) {
        url = url1[0];
        // The reply is copied in 1024-byte chunks into a ByteArrayOutputStream until read returns
        // -1, so a body of any length is collected.
        buffer = new byte[1024];
        try {
            HttpGet httpGet = new HttpGet(url);
            HttpClient httpclient = new DefaultHttpClient();
            HttpResponse response = httpclient.execute(httpGet);
            HttpEntity entity = response.getEntity();

            InputStream is = entity.getContent();
            int len;
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            while ((len = is.read(buffer)) != -1) {
                baos.write(buffer, 0, len);
            }
            is.close();
            // new String(byte[]) decodes with the platform default charset.
            body = new String(baos.toByteArray());
            httpclient.getConnectionManager().shutdown();

        } catch (Exception e) {
            // Any failure leaves body unset, null for a task that runs once, so showResult reports
            // "Registration Failed."
            e.printStackTrace();
        }

        return body;
    }

    protected void showResult(String response) {
        super.onPostExecute(response);

        if (progressDialog != null) {
            progressDialog.dismiss();

        }
        // Null covers a failed request; a zero-length string covers an empty reply.
        if (response == null || response.length() == 0) {
            Toast.makeText(activity, "Registration Failed.",
                    Toast.LENGTH_LONG).show();
        } else {
            try {
                JSONObject mainobject = new JSONObject(response);
                // getString throws when the key is missing, as JSONObject does for malformed text;
                // both end in the "Try Again" toast.
                result = mainobject.getString("TaxiRegistrationResult");
                activity.handleRegisterResponse(result);
            } catch (Exception e) {
                Toast.makeText(activity, "Registration Failed.Try Again",
                        Toast.LENGTH_LONG).show();
                e.printStackTrace();
            }
        }

    }

    @Override
    protected Object doInBackground(Object... params) {
        // The Object varargs are cast to String[]. This works because the caller passes a String
        // array, which becomes params itself.
        return fetchResponse((String[]) params);
    }

    @Override
    protected void onPostExecute(Object result) {
        showResult((String) result);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        progressDialog = new LoadingDialog(activity,this,"Loading");
        // Non-cancelable, so back cannot dismiss the dialog while the request runs; only
        // showResult dismisses it.
        progressDialog.setCancelable(false);
        progressDialog.show();

    }
}

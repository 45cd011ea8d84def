package com.braravel.selfbooking;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Reverse-geocodes the stored position for SelfBooking with a GET whose JSON reply has a "results"
 * array; the first result's formatted_address becomes the pickup location of the booking, which is
 * then sent on the UI thread. Without an address the booking is sent with "null" as its pickup
 * location, as ManualBooking does.
 */
class SelfAddressLoader implements Runnable {

    final SelfBooking activity;
    private final String url;
    String pickupAddress;

    SelfAddressLoader(SelfBooking activity, String url) {
        this.activity = activity;
        this.url = url;
    }

    @Override
    public void run() {

        byte[] buffer = new byte[1024];

        try {
            HttpClient client = new DefaultHttpClient();
            HttpGet request = new HttpGet(url);
            HttpResponse response = client.execute(request);
            HttpEntity entity = response.getEntity();
            InputStream stream = entity.getContent();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            while (true) {
                int read = stream.read(buffer);
                if (read == -1) {
                    break;
                } else {
                    out.write(buffer, 0, read);
                }
            }
            client.getConnectionManager().shutdown();
            JSONObject json = new JSONObject(new String(out.toByteArray()));
            JSONArray ja = json.getJSONArray("results");
            JSONObject jo = ja.getJSONObject(0);

            pickupAddress = jo.getString("formatted_address");
        } catch (Exception e) {
            e.printStackTrace();
        }

        // submitBooking starts an AsyncTask and shows a dialog, so it runs on the UI thread.
        activity.runOnUiThread(new SelfAddressUpdater(this));
    }
}

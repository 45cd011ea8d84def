/*
 * Fetches a URL on the calling thread and keeps the raw reply in the activity's addressReply. It
 * then reads the first entry of that reply's "results" array and takes its "formatted_address".
 * The address goes into pickupAddress, and an AddressUpdater is posted to the UI thread to copy it
 * into pickupLocation. Network and parse errors are only printed, and a failed parse posts
 * nothing.
 */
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

class AddressLoader implements Runnable {

    final ManualBooking activity;
    private final String url;

    AddressLoader(ManualBooking activity, String url) {
        this.activity = activity;
        this.url = url;
    }

    @Override
    public void run() {

        // Bytes are read in 1 KB chunks, so a 2500-byte body arrives as 1024, 1024 and 452 bytes.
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
                    // addressReply is rebuilt after each chunk and holds the full body after the
                    // loop.
                    activity.addressReply = new String(out.toByteArray());
                }
            }
            client.getConnectionManager().shutdown();
        } catch (Exception e) {
            e.printStackTrace();
        }

        String formattedAddress;

        try {
            // If the download threw, addressReply still holds whatever value it had before this
            // run.
            JSONObject json = new JSONObject(activity.addressReply);
            JSONArray ja = json.getJSONArray("results");
            // An empty results array makes getJSONObject(0) throw, so no address is set or posted.
            JSONObject jo = ja.getJSONObject(0);

            formattedAddress = jo.getString("formatted_address");
            activity.pickupAddress = formattedAddress;
            // pickupAddress is written on this thread, while pickupLocation is written later on
            // the main thread.
            activity.runOnUiThread(new AddressUpdater(this));

        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}

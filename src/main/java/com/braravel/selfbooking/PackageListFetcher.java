/*
 * Downloads a reply through the activity's shared buffer into packageListReply. It strips
 * backslashes and the outer quote pair into packageListText and takes the part before the first
 * "##". Unless that part is "0", it is parsed as a JSON object whose "Table" entries each yield
 * one label built from Hours and KMs. Labels begin with a " -- Select Package --" placeholder.
 * Errors are only printed.
 */
package com.braravel.selfbooking;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Loads package labels for SelfBooking into packageLabels on a background thread, with 20 s
 * connect and 10 s read timeouts. Unlike PackageListLoader it leaves packageIds empty and never
 * touches progress.
 */
class PackageListFetcher implements Runnable {

    final SelfBooking activity;
    private final String url;

    PackageListFetcher(SelfBooking activity, String url) {
        this.activity = activity;
        this.url = url;
    }

    @Override
    public void run() {

        try {
            HttpClient client = new DefaultHttpClient();
            HttpParams httpParams = client.getParams();
            HttpConnectionParams.setConnectionTimeout(httpParams, 20000);
            HttpConnectionParams.setSoTimeout(httpParams, 10000);
            HttpGet request = new HttpGet(url);
            HttpResponse response = client.execute(request);
            HttpEntity entity = response.getEntity();
            InputStream stream = entity.getContent();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            while (true) {
                // Reads through the activity's shared buffer; packageListReply holds the full body
                // after the loop.
                int read = stream.read(activity.buffer);
                if (read == -1) {
                    break;
                } else {
                    out.write(activity.buffer, 0, read);
                    activity.packageListReply  = new String(out.toByteArray());
                }
            }
            client.getConnectionManager().shutdown();

            // packageListText is replaced only after the whole download succeeds. If anything
            // throws earlier, it keeps its previous value and the check below still uses it.
            activity.packageListText = activity.packageListReply;

            // the response is a quoted, escaped JSON string
            activity.packageListText = activity.packageListText.replace("\\", "");
            // A reply shorter than two characters makes substring throw, and packageListText then
            // keeps the backslash-free text from the line above.
            activity.packageListText = activity.packageListText.substring(1,
            		activity.packageListText.length() - 1);
        } catch (Exception e) {
            e.printStackTrace();
        }
        
        // Labels are rebuilt only when there is text. Otherwise packageLabels keeps its earlier
        // value, which may be null.
        if(activity.packageListText != null && activity.packageListText.length() != 0)
        {
        activity.packageLabels = new ArrayList<String>();
        activity.packageIds = new ArrayList<String>();

        // Because the placeholder sits at index 0, the label of the package at Table index i is at
        // i+1.
        activity.packageLabels.add(" -- Select Package --");

        // For example, "{...}##extra" yields "{...}", and text with no "##" is used whole.
        String jsonResult = activity.packageListText.split("##")[0];

        try {

            // A result of "0" leaves only the placeholder in the list.
            if (!jsonResult.equals("0")) {
                JSONObject jsonObj = new JSONObject(jsonResult);

                JSONArray usersObj = jsonObj.getJSONArray("Table");

                for (int i = 0; i < usersObj.length(); i++) {

                    JSONObject user = usersObj.getJSONObject(i);

                    String packageHour = user.getString("Hours");
                    String packageKm = user.getString("KMs");

                    // For example, Hours "4" and KMs "40" give the label "4 Hrs - 40 Kms".
                    activity.packageLabels.add(packageHour + " Hrs - "
                            + packageKm + " Kms");
                }
            }

        } catch (Exception e) {
            // An error partway through the table keeps the labels added before it.
            e.printStackTrace();
        }

        
    }
  }
}

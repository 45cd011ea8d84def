/*
 * Sends a booking request for ManualBooking as an AsyncTask. Progress is shown first, download
 * fetches the URL body in the background, and showResult reads the reply on the UI thread. The
 * reply's "SelfDriverBookingTempResult" string is split on "~", and its first part chooses the
 * outcome. "1" shows a success dialog whose OK button returns home, and "2" reports a bad coupon.
 * Any other code, a parse error or a null body reports failure. Progress is hidden on each failure
 * path but left showing on success.
 */
package com.braravel.selfbooking;

import android.app.AlertDialog;
import android.os.AsyncTask;

import com.braravel.ambameter.support.DialogHelper;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONObject;

public class BookingTask extends AsyncTask {

    ManualBooking activity;
    String url;
    String result;
    byte[] buffer;
    AlertDialog.Builder dialog;
    String[] resultParts;

    public BookingTask(ManualBooking activity) {
        this.activity = activity;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        activity.showProgress();
    }

    /**
     * Only the first URL is used. result is set only when the stream reaches its end, so an
     * exception before that leaves it null, which showResult treats as failure.
     */
    protected String download(String... urls) {
        url = urls[0];
        buffer = new byte[1024];
        try {
            HttpClient client = new DefaultHttpClient();
            HttpResponse response = client.execute(new HttpGet(url));
            HttpEntity entity = response.getEntity();
            InputStream stream = entity.getContent();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            while (true) {
                int read = stream.read(buffer);
                if (read == -1) {
                    // The whole body is decoded with the platform default charset once the end of
                    // the stream is reached.
                    result = new String(out.toByteArray());
                    break;
                } else {
                    out.write(buffer, 0, read);
                }
            }
            client.getConnectionManager().shutdown();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    @Override
    protected Object doInBackground(Object... urls) {
        // The array is handed to download as String[], so the array passed to execute must itself
        // be a String[] for the cast to hold.
        return download((String[]) urls);
    }

    protected void showResult(String result) {
        super.onPostExecute(result);
        BookingTaskHandler mHandler = new BookingTaskHandler(this);
        // A fresh builder is made for each result and shared by every message path below.
        dialog = new AlertDialog.Builder(activity);
        if (result != null) {
            try {
                JSONObject json = new JSONObject(result);
                String jsonResult = json.getString("SelfDriverBookingTempResult");
                // For example, "1~x" splits to ["1","x"], and only the first part is read here. An
                // empty result string gives [""], which falls through to the failure message.
                resultParts = jsonResult.split("~");
                if (resultParts[0].equals("1")) {
                    dialog.setMessage("Booked Successfully ! ");
                    dialog.setNeutralButton("OK",
                            new BookingSuccessListener(this));
                    // Progress stays visible here and ends only through returnToHome when OK is
                    // clicked.
                    dialog.show();
                } else {
                    if (resultParts[0].equals("2")) {
                        DialogHelper dialog = new DialogHelper();
                        dialog.showMessageDialog(this.dialog,
                                "Coupon Code is Wrong or InValid!");
                        activity.hideProgress();
                    } else {
                        DialogHelper dialog = new DialogHelper();
                        dialog.showMessageDialog(this.dialog,
                                "Booking failed ! Try again.");
                        activity.hideProgress();
                    }
                }
            } catch (Exception e) {
                // A missing key or a body that is not JSON ends here with the same message as an
                // unknown code.
                DialogHelper dialog = new DialogHelper();
                dialog.showMessageDialog(this.dialog,
                        "Booking failed ! Try again.");
                activity.hideProgress();
            }
        } else {
            // A null result means the download threw before reaching the end of the stream.
            DialogHelper dialog = new DialogHelper();
            dialog.showMessageDialog(this.dialog, "Booking failed!");
            activity.hideProgress();
        }

    }

    protected void onPostExecute(Object theResult) {
        // Runs on the UI thread, which is where the dialogs must be shown.
        showResult((String) theResult);
    }

}

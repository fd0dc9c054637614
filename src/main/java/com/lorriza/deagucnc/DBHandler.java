package com.lorriza.deagucnc;

import android.util.Log;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/** Talks to the push server. */
public class DBHandler {
    /**
     * Asks the push server at url to delete this device's entry. regid must already be
     * URL-encoded. Runs on the calling thread; I/O errors are logged, not thrown.
     */
    public static void DeletePushItem(String url, String regid)
    {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            OutputStream out = conn.getOutputStream();
            out.write(("regid=" + regid).getBytes("UTF-8"));
            out.close();
            // getResponseCode sends the buffered body and waits for the answer; without a call
            // that reads the response, the POST may never be made.
            Log.i("DBHandler", "DeletePushItem: " + conn.getResponseCode());
        } catch (IOException e) {
            Log.e("DBHandler", "DeletePushItem failed", e);
        } finally {
            // conn stays null when openConnection throws. disconnect releases the connection after
            // a failed write as well.
            if (conn != null)
                conn.disconnect();
        }
    }
}

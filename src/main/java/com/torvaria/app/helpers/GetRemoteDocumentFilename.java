/*
 * Sends a HEAD request carrying the V2 cookie headers to the first URL argument, then takes a
 * filename from the Content-Disposition response header. The result is null when that header is
 * absent, lacks filename=, or the request fails. onPostExecute does nothing with the result.
 */
package com.torvaria.app.helpers;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

public class GetRemoteDocumentFilename extends AsyncTask<String, Integer, String> {
    private final static String TAG = "GetRemoteDocumentFilename";
    private final Context context;

    public GetRemoteDocumentFilename(Context context) {
        this.context = context;
    }

    @Override
    protected String doInBackground(String... sUrl) {
        HttpURLConnection connection = null;
        String fileName = null;

        try {
            URL url = new URL(sUrl[0]);
            connection = (HttpURLConnection) url.openConnection();
            // HEAD returns only headers, so the document body is never downloaded.
            connection.setRequestMethod("HEAD");
            connection.setInstanceFollowRedirects(false);

            for(Map.Entry<String, String> header: ApiAuth.getApiV2AuthHeaders().entrySet()) {
                connection.setRequestProperty(header.getKey(), header.getValue());
            }

            connection.connect();

            String headerField = connection.getHeaderField("Content-Disposition");
            if (headerField != null && headerField.contains("filename=")) {
                // Takes the text after filename=, so attachment; filename="report.pdf" gives
                // "report.pdf" in quotes, which the next line strips and trims to report.pdf.
                fileName = headerField.split("filename=")[1];
                fileName = fileName.replaceAll("\"", "").trim();

                Log.i(TAG, "Filename: " + fileName);
            }
        } catch (IOException ex) {
            Log.e(TAG,"Failed to get remote PDF document filename! " + ex.getMessage());
            Log.getStackTraceString(ex);
        }

        return fileName;
    }

    @Override
    protected void onPostExecute(String result) {
    }
}

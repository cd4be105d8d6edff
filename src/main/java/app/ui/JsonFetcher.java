/*
 * Sends an HTTP GET with JSON Accept and Content-type headers through Apache DefaultHttpClient,
 * reads the whole body and parses it as one JSON object. The result is stored in the responseJson
 * field and returned. A body that cannot be read or parsed gives null, and the connection manager
 * is shut down once the body has been handled.
 */
package app.ui;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpParams;

import org.json.JSONObject;

public class JsonFetcher {

    /**
     * Holds the last parse result across calls. If execute returns null, the method returns the
     * value left from the previous call.
     */
    public JSONObject responseJson;

    public JSONObject fetchJson(HttpParams httpMethod, String url) throws IOException {
        DefaultHttpClient dhhc = new DefaultHttpClient();
        HttpGet httpRequest = new HttpGet(url);
        httpRequest.setParams(httpMethod);
        httpRequest.setHeader("Accept", "application/json");
        httpRequest.setHeader("Content-type", "application/json");
        HttpResponse response = dhhc.execute(httpRequest);
        if (response != null) {
            Log.i(" Update Status Code", "response not null " + response.getStatusLine().getStatusCode());
            StatusLine statusLine = response.getStatusLine();
            // Every status branch is empty, so the body is parsed whatever the code; a 404 whose
            // body is a JSON object still returns that object.
            if (statusLine.getStatusCode() == 502) {
            } else if (statusLine.getStatusCode() == 405) {
            } else if (statusLine.getStatusCode() == 400) {
            } else if (statusLine.getStatusCode() == 403) {
            } else if (statusLine.getStatusCode() == 404) {
            } else if (statusLine.getStatusCode() == 500 ||
                    statusLine.getStatusCode() == 200) {
            }

            InputStream inputStream = null;
            try {
                inputStream = response.getEntity().getContent();
                BufferedInputStream buf = new BufferedInputStream(inputStream);
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                int current = 0;
                // Copies one byte at a time; the buffered stream keeps this from becoming one read
                // on the underlying stream per byte.
                while ((current = buf.read()) != -1) {
                    baos.write((byte) current);
                }
                 // toString decodes the bytes with the platform default charset.
                 responseJson = new JSONObject(baos.toString());
            } catch (Exception e) {
                // an unreadable or non-JSON body yields a null result
                Log.e("JsonFetcher", "could not read or parse response body", e);
                responseJson = null;
            } finally {
                try {
                    if (inputStream != null) {
                        inputStream.close();
                    }
                } finally {
                    // The nested finally shuts the connection manager down even when closing the
                    // stream throws.
                    dhhc.getConnectionManager().shutdown();
                }
            }
        }
        return responseJson;
    }
}

package com.dallafen.masa2017;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.TextView;

import app.ui.PortalApi;

import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reaches the portal address given in the extra "portalUrl". The address that answers (after
 * redirects) becomes PortalApi.portalUrl; it stays empty when the portal does not answer. Back
 * cancels with result code 1122.
 */
public class WebViewActivity extends Activity {

    // result code of a cancelled connection, read by the caller
    private static final int CONNECTCANCEL_CODE = 1122;

    public PortalProbeTask probeTask;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_webview);
        HomeActivity.hideSystemUi(this);

        String portalUrl = getIntent().getStringExtra("portalUrl");
        ((TextView) findViewById(R.id.portal_address)).setText(portalUrl);
        PortalApi.portalUrl = "";
        probeTask = new PortalProbeTask();
        probeTask.execute(portalUrl);
    }

    @Override
    public void onBackPressed() {
        probeTask.cancel(true);
        setResult(CONNECTCANCEL_CODE);
        finish();
    }

    public class PortalProbeTask extends AsyncTask<String, Void, String> {
        @Override
        public String doInBackground(String... urls) {
            HttpURLConnection con = null;
            try {
                con = (HttpURLConnection) new URL(urls[0]).openConnection();
                // the server screen's redirect probe turns redirects off for every connection
                con.setInstanceFollowRedirects(true);
                con.setConnectTimeout(10000);
                con.setReadTimeout(10000);
                if (con.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    return con.getURL().toString();
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (con != null) {
                    con.disconnect();
                }
            }
            return "";
        }

        @Override
        public void onPostExecute(String url) {
            PortalApi.portalUrl = url;
            setResult(RESULT_OK);
            finish();
        }
    }
}

/*
 * Starts the app: it may first offer an application update, then logs in to the active server and
 * opens the next screen. The update dialog's dismiss listener continues startup only when neither
 * a download nor a permission request is pending; otherwise their completion calls connect.
 * connect searches the portal store before the player-API store and uses the first active row. A
 * portal row goes through WebViewActivity, then a BackgroundWorker thread, then onComplete; a
 * player-API row goes through a Volley login. The results are left in static AppConstants and
 * AuthRunnable fields for later screens, and every exit finishes this activity.
 */
package com.dallafen.masa2017;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;

import app.database.PlayerServerDatabase;
import app.database.ServerDatabase;
import app.network.VolleyRequests;
import app.ui.AppConstants;
import app.ui.AuthCallback;
import app.ui.AuthRunnable;
import app.ui.BackgroundWorker;
import app.ui.DismissDialogListener;
import app.ui.PortalApi;
import app.ui.ServerToggleClickListener;
import app.ui.SplashDialogClickListener;
import app.ui.StalkerProtocol;
import app.ui.models.Portal;
import app.ui.models.ServerConfig;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Launcher: opens the server stores, restores the active server, logs in to it and opens the home
 * screen (after a player-API login through the server screen, which loads the live lists). Without
 * an active server, or when the login fails, it opens the server screen with a message.
 */
public class SplashActivity extends Activity implements AuthCallback {

    // request code of the portal web view, and its result code when the connection was cancelled
    private static final int SETTINGS_CODE = 111;
    /**
     * Result code compared in onActivityResult: a cancelled connection is treated as a portal
     * error.
     */
    private static final int CONNECTCANCEL_CODE = 1122;

    public AlertDialog updateDialog;
    /**
     * Non-null while an update download exists; the update dialog's dismiss listener checks it so
     * startup is not run twice.
     */
    public DownloadApkTask apkDownloadTask = null;
    public String updateFileUrl = "";
    /**
     * True from the permission request until its answer, so dismissing the update dialog does not
     * start the login early.
     */
    public boolean waitForPermission;
    public TextView activateButton;
    public View upLayout;
    public EditText pinInput;
    public BackgroundWorker portalLoader;
    /**
     * Filled in loginUser and returned by the request's getParams, which puts username and
     * password into the POST body.
     */
    public HashMap<String, String> requestParams;

    // holds the activity for the buttons of the update dialog
    public static class DialogHolder {
        /**
         * Set before the dialog is built, so the update dialog's button listeners can reach this
         * activity.
         */
        public SplashActivity splashActivity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // activation, registration and connection-test addresses from the settings
        AppConstants.readSettings(this);
        setContentView(R.layout.activity_splash);
        HomeActivity.hideSystemUi(this);

        activateButton = (TextView) findViewById(R.id.activate_button);
        upLayout = findViewById(R.id.up_layout);
        pinInput = (EditText) findViewById(R.id.pin_input);
        activateButton.setOnClickListener(new ServerToggleClickListener(this));

        // Both stores are opened before connect reads them through these static instance fields.
        ServerDatabase.instance = new ServerDatabase(this);
        PlayerServerDatabase.instance = new PlayerServerDatabase(this);
        // parental PIN as changed in the settings (ParentPasswordClickListener2)
        AppConstants.parentalPin = getSharedPreferences("Preferences", MODE_PRIVATE).getString("portalpass", AppConstants.parentalPin);

        DialogHolder holder = new DialogHolder();
        holder.splashActivity = this;
        updateDialog = new AlertDialog.Builder(this)
                .setTitle("New Version Available")
                .setMessage("A new version of the application is available. Update now?")
                .setPositiveButton("Update", new SplashDialogClickListener(holder))
                .setNegativeButton("Later", new DismissDialogListener(holder))
                .create();
        // A button click also dismisses the dialog, so this runs after either Update or Later. The
        // two flags decide whether startup continues here or is left to the download or permission
        // result.
        updateDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // a download or a permission request goes on with the start when it ends
                if (apkDownloadTask == null && !waitForPermission) {
                    connect();
                }
            }
        });

        // address of a new application file, offered only when it is set
        updateFileUrl = getSharedPreferences("Preferences", MODE_PRIVATE).getString("updateurl", "");
        // An empty address goes straight to the login, and no dialog is shown.
        if (updateFileUrl.isEmpty()) {
            connect();
        } else {
            updateDialog.show();
        }
    }

    /**
     * Restores the active server into the shared state and logs in: a portal row through the web
     * view and the portal loader, a player-API row through the login request.
     */
    public void connect() {
        // Portal rows are checked first, and the first active row returns, so a portal wins when
        // both stores have an active row.
        for (ServerConfig cfg : ServerDatabase.instance.getNonEmptyServers()) {
            if (cfg.active) {
                AppConstants.serverType = "stalker";
                AuthRunnable.hostConfig = cfg;
                // The MAC is uppercased and each colon URL-encoded: "aa:bb:cc" becomes
                // "AA%3ABB%3ACC". The raw MAC still goes to the web view.
                AuthRunnable.portalMac = cfg.mac.toUpperCase().replace(":", "%3A");

                Intent i = new Intent(this, WebViewActivity.class);
                String actualPortalAddress = cfg.url;
                if (!actualPortalAddress.startsWith("http://") && !actualPortalAddress.startsWith("https://")) {
                    actualPortalAddress = "http://" + actualPortalAddress;
                }
                i.putExtra("portalUrl", actualPortalAddress);
                i.putExtra("user", cfg.username);
                i.putExtra("mac", cfg.mac);
                i.putExtra("pass", cfg.password);
                // The answer comes back to onActivityResult under SETTINGS_CODE.
                startActivityForResult(i, SETTINGS_CODE);
                return;
            }
        }
        for (Portal cfg : PlayerServerDatabase.instance.getNonEmptyPlayerServers()) {
            if (cfg.active) {
                AppConstants.serverType = "M3U";
                // For player-API servers, expiryDateKey holds the server address: it is the base
                // of the login URL and later becomes appKey.
                AppConstants.expiryDateKey = cfg.url;
                AppConstants.currentUsername = cfg.username;
                AppConstants.currentPassword = cfg.password;
                AuthRunnable.portalSettings = cfg;
                loginUser();
                return;
            }
        }
        // Reached only when neither store has an active row.
        openSettings("noserver");
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == SETTINGS_CODE) {
            // Cancelling, or a web view that left PortalApi.portalUrl empty, counts as a portal
            // error; otherwise the loader thread runs with this activity as its AuthCallback.
            if (resultCode == CONNECTCANCEL_CODE || PortalApi.portalUrl.isEmpty()) {
                openSettings("portal");
            } else {
                portalLoader = new BackgroundWorker(this, this);
                portalLoader.start();
            }
        }
    }

    // the portal loader calls this from its thread; false means it has finished
    @Override
    public void onComplete(boolean complete) {
        // Only false ends the load. The result is handled on the UI thread because the worker
        // calls from its own thread, and starting activities and finishing must happen there.
        if (!complete) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // A non-zero lastError gives "expire" when noSelectionIndex is 1 and "portal"
                    // otherwise. With no error, index 2 still means expired, and any other index
                    // is a successful login keyed by the portal address.
                    if (StalkerProtocol.lastError != 0) {
                        openSettings(AppConstants.noSelectionIndex == 1 ? "expire" : "portal");
                    } else if (AppConstants.noSelectionIndex == 2) {
                        openSettings("expire");
                    } else {
                        AppConstants.appKey = AuthRunnable.hostConfig.url;
                        AppConstants.isLoggedIn = true;
                        openHome();
                    }
                }
            });
        }
    }

    // the login request of SettingsActivity.loginUser, without the redirect probe
    public void loginUser() {
        requestParams = new HashMap<String, String>();
        requestParams.put("username", AppConstants.currentUsername);
        requestParams.put("password", AppConstants.currentPassword);
        RequestQueue queue = VolleyRequests.newQueue(this);
        // The URL is the server address plus xtreamPlayerApiPath; the credentials travel in the
        // POST body through getParams.
        Request<String> stringRequest = new StringRequest(Request.Method.POST, AppConstants.expiryDateKey + AppConstants.xtreamPlayerApiPath, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    JSONObject responseObject = new JSONObject(response);
                    JSONObject user_info = responseObject.getJSONObject("user_info");
                    // auth "0" means the credentials were rejected. The status check ignores case,
                    // and a missing key throws JSONException, which the catch turns into a portal
                    // error.
                    if (user_info.getString("auth").equals("0")) {
                        openSettings("invalid");
                    } else if (user_info.getString("status").equalsIgnoreCase("Expired")) {
                        openSettings("expire");
                    } else {
                        JSONObject server_info = responseObject.getJSONObject("server_info");
                        if (server_info.getString("server_protocol").equals("https")) {
                            AppConstants.serverUrl = "https://" + server_info.getString("url") + ":" + server_info.getString("https_port");
                        } else {
                            AppConstants.serverUrl = "http://" + server_info.getString("url") + ":" + server_info.getString("port");
                        }
                        AppConstants.serverTimeZone = server_info.getString("timezone");
                        AppConstants.appKey = AppConstants.expiryDateKey;
                        AppConstants.isLoggedIn = true;
                        openLiveLoader();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    openSettings("portal");
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                openSettings("portal");
            }
        }) {
            @Override
            public Map<String, String> getParams() {
                return requestParams;
            }
        };
        // Volley waits 10 s per attempt and retries twice; the multiplier of 1.0 keeps each
        // timeout at 10 s. The error listener runs only after all attempts fail.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(10000, 2, 1.0f));
        stringRequest.setShouldCache(false);
        queue.add(stringRequest);
    }

    // the server screen loads the live categories and channels as after its own login, then opens Home
    public void openLiveLoader() {
        Intent i = new Intent(this, SettingsActivity.class);
        i.putExtra("loadLive", true);
        startActivity(i);
        // Finishing removes the splash from the back stack, so Back never returns to it; openHome
        // and openSettings do the same.
        finish();
    }

    public void openHome() {
        startActivity(new Intent(this, HomeActivity.class));
        finish();
    }

    // SettingsActivity shows "expire" and "invalid" as their own messages, anything else as a portal address error
    public void openSettings(String message) {
        Intent i = new Intent(this, SettingsActivity.class);
        i.putExtra("showMessage", message);
        startActivity(i);
        finish();
    }

    @Override
    public void onDestroy() {
        // The loader exists only after a portal web-view login, so it is stopped only then.
        if (portalLoader != null) portalLoader.stop();
        super.onDestroy();
    }

    public static boolean hasStoragePermissionStatic(SplashActivity activity) {
        // True only when write access to external storage is already granted.
        return activity.checkCallingOrSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }

    public void requestInstallPermission() {
        // Below API 23, storage permission is granted at install, so nothing is requested and
        // waitForPermission stays false.
        if (Build.VERSION.SDK_INT >= 23) {
            waitForPermission = true;
            // Request code matched in onRequestPermissionsResult.
            requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 4123);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == 4123) {
            // The flag is cleared before either branch. An empty result array, from an interrupted
            // request, counts as a denial, and a denial goes on with the login.
            waitForPermission = false;
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                apkDownloadTask = new DownloadApkTask(SplashActivity.this);
                apkDownloadTask.execute(updateFileUrl);
            } else {
                // The rationale flag is true only after a plain denial, not after the user chose
                // not to be asked again, so the toast shows only in that case.
                if (shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    Toast.makeText(this, "Oops you just denied the permission", Toast.LENGTH_SHORT).show();
                }
                connect();
            }
        }
    }

    private static void closeQuietly(Closeable c) {
        // Null is accepted because a failure before a stream opens leaves it unset, and close
        // errors are logged so cleanup never throws.
        if (c == null) return;
        try {
            c.close();
        } catch (Exception e) {
            Log.d("SplashActivity", "exception in close " + e.getLocalizedMessage());
        }
    }

    // downloads the application file to /download/app.apk and starts the installer (as SettingsActivity.ApkDownloadTask)
    public class DownloadApkTask extends AsyncTask<String, String, String> {

        public Context context;
        public ProgressDialog progressDialog;

        public DownloadApkTask(SplashActivity context) {
            this.context = context;
        }

        @Override
        public String doInBackground(String... sUrl) {
            // Stays null on any failure and is returned to onPostExecute, which treats null as a
            // failed download.
            String path = null;
            HttpURLConnection connection = null;
            FileOutputStream output = null;
            InputStream inputStream = null;
            try {
                URL url = new URL(sUrl[0]);
                connection = (HttpURLConnection) url.openConnection();
                connection.setRequestMethod("GET");
                connection.connect();

                int con_len = connection.getContentLength();

                // getContentLength gives -1 when the server sends no length, and the percentage
                // below divides by it, so "shut" is returned instead.
                if (con_len == -1) {
                    return "shut";
                }

                path = Environment.getExternalStorageDirectory() + "/download/";
                Log.d("app Path", path);
                File myDir = new File(path);
                myDir.mkdirs();
                File tempFile = new File(myDir, "app" + ".apk");
                // A previous download is removed first so no old bytes remain in the file.
                if (tempFile.exists()) tempFile.delete();
                output = new FileOutputStream(tempFile);
                inputStream = connection.getInputStream();
                byte[] buffer = new byte[1024];
                int data;
                long total = 0;
                while ((data = inputStream.read(buffer)) != -1) {
                    if (isCancelled()) {
                        break;
                    }
                    total += data;
                    // The product is a long, so large files do not overflow: 512000 of 1024000
                    // bytes gives 51200000 / 1024000 = 50, published as "50".
                    publishProgress("" + (int) ((total * 100) / con_len));
                    output.write(buffer, 0, data);
                }

                // Closed here so the file is complete before the installer opens it; the calls in
                // finally then just close again.
                output.close();
                inputStream.close();
                if (!isCancelled()) {
                    Intent objIntentInstallApp;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        Uri uri = FileProvider.getUriForFile(SplashActivity.this, "com.dallafen.masa2017" + ".provider", new File(path + "app.apk"));

                        objIntentInstallApp = new Intent(Intent.ACTION_VIEW);
                        objIntentInstallApp.setDataAndType(uri, "application/vnd.android.package-archive");
                        objIntentInstallApp.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        objIntentInstallApp.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    } else {
                        // Older releases accept a plain file URI, so no provider or grant is
                        // needed.
                        Uri uri = Uri.fromFile(new File(path, "app.apk"));
                        objIntentInstallApp = new Intent(Intent.ACTION_VIEW);
                        objIntentInstallApp.setDataAndType(uri, "application/vnd.android.package-archive");
                        objIntentInstallApp.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    }

                    SplashActivity.this.startActivity(objIntentInstallApp);
                }

            } catch (Exception e) {
                // Any failure, including a bad URL or a write error, ends as a null path and the
                // failure toast.
                path = null;
            } finally {
                closeQuietly(output);
                closeQuietly(inputStream);
                if (connection != null) connection.disconnect();
            }

            return path;
        }

        @Override
        public void onCancelled() {
            super.onCancelled();
            try {
                // The guard covers a dialog whose window was never shown or is already gone.
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            } catch (Exception e) {
                Log.d("SplashActivity", "exception in onCancelled " + e.getLocalizedMessage());
            }
            // A cancelled AsyncTask skips onPostExecute, so startup goes on here instead.
            connect();
        }

        @Override
        public void onPreExecute() {
            progressDialog = new ProgressDialog(context);
            progressDialog.setMessage("Downloading Application..");
            progressDialog.setIndeterminate(false);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressDialog.setMax(100);
            // Not cancelable, so only the Cancel button stops the download.
            progressDialog.setCancelable(false);
            progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    // cancel(true) also interrupts the worker thread. Dismissing this progress
                    // dialog does not trigger the update dialog's dismiss listener.
                    apkDownloadTask.cancel(true);
                }
            });
            try {
                progressDialog.show();
            } catch (Exception e) {
                // the window may be gone already
            }
            super.onPreExecute();
        }

        @Override
        public void onPostExecute(String s) {
            try {
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            } catch (Exception e) {
                Log.d("SplashActivity", "exception in onPostExecute " + e.getLocalizedMessage());
            }

            // "shut", an empty or null path, or the text "null" all count as failure. connect runs
            // in every case, so startup continues once the download ends.
            if (s == null || s.equalsIgnoreCase("null") || s.isEmpty() || s.equals("shut")) {
                Toast.makeText(context, "Sorry, Application cannot be downloaded at the moment !!!", Toast.LENGTH_SHORT).show();
            }
            connect();
        }

        @Override
        public void onProgressUpdate(String... progress) {
            // The percentage was sent as text by publishProgress and is parsed back for the bar,
            // whose maximum is 100.
            progressDialog.setProgress(Integer.parseInt(progress[0]));
        }
    }
}

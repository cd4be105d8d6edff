/*
 * Manages two grids of saved servers in one screen: portal servers kept as ServerConfig rows in
 * ServerDatabase, and player-API servers kept as Portal rows in PlayerServerDatabase, each grid
 * with an "add" tile at position 0 ahead of the stored entries. Choosing a portal server runs
 * onResult, which opens WebViewActivity with the address and credentials. onActivityResult then
 * starts a BackgroundWorker, and portalWatcherTask polls each second until onComplete and the
 * worker thread both report the end, then persists the choice and goes to HomeActivity or shows an
 * error dialog. Choosing a player server runs onPortalSelected, then m3uLoaderTask,
 * UrlResolverTask, loginUser and loadLiveCategories in that order before HomeActivity opens. State
 * is shared through static fields of AppConstants, AuthRunnable and ChannelStore and through
 * requestParams, which the Volley requests read when they build their body; digits typed on the
 * remote collect in keyBuffer and are sent to activateCode.
 */
package com.dallafen.masa2017;

import android.Manifest;
import android.app.ActionBar;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.SystemClock;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import app.network.VolleyRequests;
import app.ui.AppConstants;
import app.ui.AuthCallback;
import app.ui.AuthRunnable;
import app.ui.BackgroundWorker;
import app.ui.Category;
import app.ui.ChannelDatabase;
import app.ui.ChannelStore;
import app.ui.DateHelper;
import app.ui.DeviceIdUtil;
import app.ui.LiveCategoryErrorListener;
import app.ui.SettingsVolleyRequest;
import app.ui.LiveStreamsResponseListener;
import app.ui.NetworkTypeUtil;
import app.ui.PortalApi;
import app.ui.StalkerProtocol;
import app.ui.PortalDialog;
import app.ui.PortalDialog2;
import app.ui.PortalResponseListener;
import app.ui.PortalSelectionListener;
import app.ui.ProgramCallback;
import app.ui.ServerListAdapter;
import app.ui.ServerListAdapter2;
import app.ui.AppState;
import app.ui.SettingsErrorListener;
import app.ui.SettingsErrorListener;
import app.ui.SettingsVolleyRequest;
import app.ui.SettingsResponseListener;
import app.ui.SettingsVolleyRequest;
import app.database.PlayerServerDatabase;
import app.database.ServerDatabase;
import app.ui.model.Channel;
import app.ui.model.ChannelGroup;
import app.ui.model.ChannelGroupStore;
import app.ui.model.ChannelIndexStore;
import app.ui.models.Portal;
import app.ui.ChannelStore;
import app.ui.models.ServerConfig;
import app.ui.ChannelStore;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;

/**
 * An instance is passed to PortalDialog, PortalDialog2 and BackgroundWorker as both context and
 * listener, so the overridden onResult, onComplete and onPortalSelected are where their results
 * come back into this screen.
 */
public class SettingsActivity extends Activity implements AuthCallback, ProgramCallback, PortalSelectionListener {

    // request code of the portal web view
    private static final int SETTINGS_CODE = 111;
    // result code sent back when the connection was cancelled
    private static final int CONNECTCANCEL_CODE = 1122;
    public GridView serverList;
    /**
     * Holds only the non-empty rows from ServerDatabase, refilled after each add, switch or
     * removal; the grid shows the "add" tile first, which is why the click handlers look servers
     * up with position - 1.
     */
    public Vector<ServerConfig> stalkerServers = new Vector<>();
    public Vector<Portal> m3uServers = new Vector<>();
    public ServerListAdapter stalkerAdapter;
    public ServerListAdapter2 m3uAdapter;
    /**
     * Grid position to reselect once onResult has refreshed the list; for a new server it is the
     * current list size, the slot the new entry will take.
     */
    public int pendingServerIndex;
    /**
     * Passed to PortalDialog as "new" for the add tile and "existing" for a stored server.
     */
    public String serverAction;
    public int selectedServerIndex;
    /**
     * The long-press handlers return false, which lets the grid still deliver the item click that
     * ends the press; while this is true the click handlers return at once, so a long press opens
     * only one dialog. A timer or the remove dialog's buttons set it back to false.
     */
    public boolean ignoreClicks = false;
    public TextView channelNumberView;
    public TextView connectingMsg;
    public TextView connectingPercent;
    /**
     * Set only in onDestroy; numericInputTask stops re-posting itself once it is true.
     */
    public boolean destroyed;
    public BackgroundWorker portalLoader;
    public static ImageView networkIcon;
    /**
     * Raised by onResult before the watcher is posted and changed through onComplete;
     * portalWatcherTask keeps waiting while it is true.
     */
    public boolean portalLoading;
    /**
     * Counts how many times onActivityResult reopened the web view because no portal URL was
     * found; reset to 0 once the worker starts.
     */
    public int portalRetryCount;
    public TextView netStatusView;
    public TextView netTypeView;
    public String connectionType = "";
    public String connectionStatus = "";
    public Portal activeM3uServer;
    public ServerConfig activeStalkerServer;
    /**
     * Becomes true after the third automatic retry, and then the next failure shows the error
     * dialog instead of retrying.
     */
    public boolean connectionTimedOut = false;
    public int connectAttempts = 0;

    /**
     * Shared by every request in this screen: each caller replaces it just before queueing, and
     * the anonymous requests' getParams copy it when Volley builds the body, so the map must hold
     * the current request's fields until that request has been sent.
     */
    public HashMap<String, String> requestParams;

    /**
     * True while the digit overlay is shown; numericInputTask clears it two seconds after the last
     * key.
     */
    public boolean numericInputActive;
    public long lastKeyTime;

    /**
     * Polls on the main thread every 1.2 seconds while there is no connection; as soon as a
     * connection is seen it sets the network icon once and stops posting itself.
     */
    public Runnable networkCheckTask = new Runnable() {
        @Override
        public void run() {
            //	check state
            boolean isConnected = SettingsActivity.this.isNetworkConnected(getApplication());
            // Re-posting happens only in the offline case, so the loop ends by itself on the first
            // connected check.
            if (!isConnected) {
                new Handler().postDelayed(networkCheckTask, 1200);
            }
            if (isConnected) {
                String networkType = NetworkTypeUtil.getNetworkType(SettingsActivity.this);
                // The utility's type string picks the icon: "wifi" and "eth" in any letter case
                // get their own icons, any other value shows the no-network icon.
                if (networkType.equalsIgnoreCase("wifi")) {
                    networkIcon.setImageResource(R.drawable.wifi_net);
                } else if (networkType.equalsIgnoreCase("eth")) {
                    networkIcon.setImageResource(R.drawable.ethernet_net);
                } else {
                    networkIcon.setImageResource(R.drawable.nonetwork);
                }
            }
        }
    };


    /**
     * Runs when WebViewActivity, started with SETTINGS_CODE, returns. A cancel result hides the
     * indicator; otherwise an empty PortalApi.portalUrl reopens the web view up to two more times,
     * and a non-empty one starts the background worker that portalWatcherTask is waiting for.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == SETTINGS_CODE) {
            Log.d("SettingsActivity", "onActivityResult: DONE " + requestCode + " " +resultCode);
            if (resultCode == CONNECTCANCEL_CODE) {
                findViewById(R.id.connecting_indicator).setVisibility(View.GONE);
                Toast.makeText(this, "Connection Cancelled.", Toast.LENGTH_SHORT).show();
            } else {
                // check if we have any portal url
                if (PortalApi.portalUrl.isEmpty() && portalRetryCount++ < 2) {
                    Intent i = new Intent(this, WebViewActivity.class);
                    ServerConfig currentServer = AuthRunnable.hostConfig;
                    String actualPortalAddress = currentServer.url;
                    if (!actualPortalAddress.startsWith("http://") && !actualPortalAddress.startsWith("https://")) {
                        actualPortalAddress = "http://" + actualPortalAddress;
                    }
                    i.putExtra("portalUrl", actualPortalAddress);
                    i.putExtra("user", currentServer.username);
                    i.putExtra("mac", currentServer.mac);
                    i.putExtra("pass", currentServer.password);
                    startActivityForResult(i, SETTINGS_CODE);
                } else {
                    // start background worker
                    if (!PortalApi.portalUrl.isEmpty()) {
                        if (connectingPercent != null) connectingPercent.setText("40%");
                        // The worker is created once per activity and then reused;
                        // portalWatcherTask reads its thread to learn when loading has ended.
                        if (portalLoader == null) portalLoader = new BackgroundWorker(SettingsActivity.this, SettingsActivity.this);
                        portalLoader.start();
                        portalRetryCount = 0;
                    } else {
                        findViewById(R.id.connecting_indicator).setVisibility(View.GONE);
                        Toast.makeText(this, "Please check your portal address. And then try again.", Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
    }

    public RelativeLayout topLayout;

    /**
     * Builds the screen in a fixed order: background and fullscreen, an optional message from the
     * caller, device identifiers, network status, both server lists with their listeners, the MAC
     * label, the currently active servers and, if asked, the live category load.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_servers);

        try {
            topLayout = (RelativeLayout) findViewById(R.id.top_relative_layout);

            // Glide loads the background drawable asynchronously into the top layout; while
            // loading or after a failure the layout shows the plain settings colour instead.
            Glide.with(this)
                    .load(Integer.valueOf(R.drawable.back15))
                    .into(new CustomTarget() {
                        @Override
                        public void onResourceReady(Object drawable,
                                      Transition transition) {
                            topLayout.setBackground((Drawable) drawable);
                        }

                        @Override
                        public void onLoadStarted(Drawable placeholder) {
                            topLayout.setBackgroundColor(ContextCompat.getColor(SettingsActivity.this, R.color.colorSettingBackground));
                        }

                        @Override
                        public void onLoadFailed(Drawable error) {
                            topLayout.setBackgroundColor(ContextCompat.getColor( SettingsActivity.this, R.color.colorSettingBackground));
                        }

                        @Override
                        public void onLoadCleared(Drawable newImage) {

                        }
                    });
        } catch (Exception e) {
            // Covers a failure thrown while setting up the load; topLayout is already assigned by
            // then, so it still gets the plain colour.
            topLayout.setBackgroundColor(ContextCompat.getColor(this, R.color.colorSettingBackground));
            e.printStackTrace();
        }

        fullscreen = true;
        if (fullscreen) {
            //	full screen without status bar
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            getWindow().getDecorView().setSystemUiVisibility(8);
            ActionBar bar = getActionBar();
            if (bar != null)
                bar.hide();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                HomeActivity.hideSystemUi(this);
            }
        } else {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        destroyed = false;

        try {
            // The "showMessage" extra picks the toast: "expire" and "invalid" (any letter case)
            // have their own texts, and every other value shows the portal-address hint.
            if (getIntent().getExtras() != null && getIntent().getExtras().containsKey("showMessage")) {
                String msg = getIntent().getExtras().getString("showMessage");
                Toast.makeText(this, (msg.equalsIgnoreCase("expire") ? "Your Account Is Not Active." : msg.equalsIgnoreCase("invalid") ? "Incorrect Username Or Password..." : "Please check your portal address. And then try again."), Toast.LENGTH_LONG).show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            // Both branches use the first address the utility returns: macId keeps it as is, and
            // snNumber is derived from it with each colon written as "%3A", the URL-encoded colon.
            // An empty array throws here and leaves both fields at "".
            String[] mac = DeviceIdUtil.getUniqueMacAddresses(SettingsActivity.this);
            if (mac.length > 1) {
                snNumber = PortalApi.deviceIdFromMac(mac[0].replace(":", "%3A"));
                macId = mac[0];
            } else {
                macId = mac[0];
                snNumber = PortalApi.deviceIdFromMac(mac[0].replace(":", "%3A"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            DeviceIdUtil.getMacAddress2("wlan0");
        } catch (Exception e) {
            e.printStackTrace();
        }


        connectionTimedOut = false;
        connectAttempts = 0;

        connectingPercent = (TextView) findViewById(R.id.connecting_percentage);
        connectingPercent.setText("0%");

        serverList = (GridView) findViewById(R.id.server_list);

        channelNumberView = (TextView) findViewById(R.id.channel_numberview);
        connectingMsg = (TextView) findViewById(R.id.connecting_msg);

        netStatusView = (TextView) findViewById(R.id.net_status);
        netTypeView = (TextView) findViewById(R.id.net_type);
        networkIcon = (ImageView) findViewById(R.id.net_iv);

        try {
            // Sets the status labels once at start-up; networks that are neither Wi-Fi nor
            // Ethernet leave the type label empty.
            ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
            NetworkInfo ni = cm.getActiveNetworkInfo();
            if (ni != null) {
                if (ni.getType() == ConnectivityManager.TYPE_WIFI) {
                    connectionType = "W-LAN";
                    networkIcon.setBackgroundResource(R.drawable.wifi_net);
                }
                if (ni.getType() == ConnectivityManager.TYPE_ETHERNET) {
                    connectionType = "LAN";
                    networkIcon.setBackgroundResource(R.drawable.ethernet_net);
                }
            }
            connectionStatus = isNetworkConnected((Context) SettingsActivity.this) ? "Connected" : "Not Connected";
            netStatusView.setText(connectionStatus);
            netTypeView.setText(connectionType);
        } catch (Exception e) {
            e.printStackTrace();
        }

        String networkType = NetworkTypeUtil.getNetworkType(this);
        if (networkType.equalsIgnoreCase("wifi")) {
            networkIcon.setImageResource(R.drawable.wifi_net);
        } else if (networkType.equalsIgnoreCase("eth")) {
            networkIcon.setImageResource(R.drawable.ethernet_net);
        } else {
            networkIcon.setImageResource(R.drawable.nonetwork);
        }
        // start network test
        new Handler().postDelayed(networkCheckTask, 1200);

        // begin numeric check
        new Handler().postDelayed(numericInputTask, 1000);

        // Both vectors receive only non-empty rows, so a deleted server, stored as a blank
        // placeholder, does not appear in the grids.
        stalkerServers.clear();
        ServerDatabase dat = ServerDatabase.instance;
        stalkerServers.addAll(dat.getNonEmptyServers());
        m3uServers.clear();
        PlayerServerDatabase dat2 = PlayerServerDatabase.instance;
        m3uServers.addAll(dat2.getNonEmptyPlayerServers());
        // fills Portal's list of all rows (free slots included), which Portal.getByIndex reads
        dat2.getAllPlayerServers();
        Log.d("SettingsActivity", "onCreate: active servers are: " + stalkerServers.size());
        Log.d("SettingsActivity", "onCreate: active servers are: " + m3uServers.size());

        // Only the list matching AppConstants.serverType is searched for its active entry; the
        // other index, and both when the type is unset, stay 0.
        int activeIndex = 0;
        // find active portal
        int activePlayerIndex = 0;
        if (AppConstants.serverType != null && !AppConstants.serverType.isEmpty()) {
            if (AppConstants.serverType.equals("stalker")) {
                for (int i = 0; i < stalkerServers.size(); i++) {
                    if (stalkerServers.get(i).active) {
                        activeIndex = i;
                        break;
                    }
                }
            } else {
                for (int i = 0; i < m3uServers.size(); i++) {
                    if (m3uServers.get(i).active) {
                        activePlayerIndex = i;
                        break;
                    }
                }
            }
        }
        stalkerAdapter = new ServerListAdapter(this, stalkerServers);
        serverList.setAdapter(stalkerAdapter);
        serverList.invalidate();
        try {
            serverList.setSelection(activeIndex);
        } catch (Exception e) {
            e.printStackTrace();
        }
        serverList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                // Skips the click that Android delivers after a long press, as the long-press
                // handler sets this flag first.
                if (ignoreClicks) return;

                try {
                    if (position == 0) //	add new server item
                    {
                        // Six stored servers is the limit for this grid; the add tile then only
                        // shows a toast.
                        if (stalkerServers.size() == 6) {
                            Toast.makeText(SettingsActivity.this, "Cannot Add More Servers.", Toast.LENGTH_SHORT).show();
                            return;
                        }
                        //	start add new server dialog
                        ServerConfig cfg = ServerConfig.getByIndex(stalkerServers.size() - 1);
                        Log.d("SettingsActivity", "add server name: " + cfg.name);
                        //	start with next index in grid
                        pendingServerIndex = stalkerServers.size();
                        //	set modification type
                        serverAction = "new";
                        new PortalDialog(SettingsActivity.this, cfg, SettingsActivity.this, serverAction, position, true).show();
                    } else {
                        //	modify existing server
                        ServerConfig cfg = ServerConfig.getByIndex(position - 1);
                        Log.d("SettingsActivity", "update server name: " + cfg.name);
                        //	assign pending server
                        pendingServerIndex = position;
                        //	set modification type
                        serverAction = "existing";
                        new PortalDialog(SettingsActivity.this, cfg, SettingsActivity.this, serverAction, position, false).show();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        serverList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                try {
                    // Set before any other work so the click that follows this long press is
                    // ignored.
                    ignoreClicks = true;
                    if (position == 0) //	add new server item
                    {
                        ignoreClicks = false;
                        return true;
                    } else {
                        try {
                            //	create modify server dialog
                            ServerConfig cfg = ServerConfig.getByIndex(position - 1);
                            Log.d("SettingsActivity", "update server name: " + cfg.name);
                            //	set modification type
                            serverAction = "existing";
                            PortalDialog pd = new PortalDialog(SettingsActivity.this, cfg, SettingsActivity.this, serverAction, position, true);
                            pd.show();
                            // The flag is cleared one second later, long enough for the pending
                            // click to arrive and be skipped.
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    ignoreClicks = false;
                                }
                            }, 1000);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return false;
            }
        });
        serverList.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Tracks the focused cell of the upper grid so that onKeyDown knows which server
                // the menu, delete and edit keys act on.
                selectedServerIndex = position;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        playerServerList = (GridView) findViewById(R.id.player_server_list);
        m3uAdapter = new ServerListAdapter2(this, m3uServers);
        playerServerList.setAdapter(m3uAdapter);
        playerServerList.invalidate();
        try {
            playerServerList.setSelection(activePlayerIndex);
        } catch (Exception e) {
            e.printStackTrace();
        }
        playerServerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                // Same guard as in the upper grid, against the click that follows a long press.
                if (ignoreClicks) return;
                try {
                    if (position == 0) //	add new server item
                    {
                        // The player grid has the same limit of six stored servers.
                        if (m3uServers.size() == 6) {
                            Toast.makeText(SettingsActivity.this, "Cannot Add More Servers.", Toast.LENGTH_SHORT).show();
                            return;
                        }
                        //	start add new server dialog
                        Portal cfg = Portal.getByIndex(m3uServers.size() - 1);
                        Log.d("SettingsActivity", "add server name: " + cfg.name);
                        PortalDialog2 pd = new PortalDialog2(SettingsActivity.this, cfg, SettingsActivity.this, true, position);
                        pd.show();
                    } else {
                        // As in the upper grid, position 1 is the first stored entry, hence
                        // position - 1.
                        Portal cfg = Portal.getByIndex(position - 1);
                        Log.d("SettingsActivity", "update server name: " + cfg.name);
                        PortalDialog2 pd = new PortalDialog2(SettingsActivity.this, cfg, SettingsActivity.this, false, position);
                        pd.show();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        playerServerList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
                // Set first, like the upper grid, and cleared by the timer below.
                ignoreClicks = true;
                if (position == 0) //	add new server item
                {
                    ignoreClicks = false;
                    return true;
                } else {
                    try {
                        //	create modify server dialog
                        Portal cfg = Portal.getByIndex(position - 1);
                        Log.d("SettingsActivity", "update server name: " + cfg.name);
                        PortalDialog2 pd = new PortalDialog2(SettingsActivity.this, cfg, SettingsActivity.this, true, position);
                        pd.show();
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                ignoreClicks = false;
                            }
                        }, 1000);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                return false;
            }
        });
        playerServerList.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Read by onKeyDown when the lower grid has focus.
                selectedPlayerIndex = position;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        String[] mac = DeviceIdUtil.getUniqueMacAddresses(SettingsActivity.this);
        TextView macAddressText = (TextView) findViewById(R.id.mac_text);
        if (mac.length > 1) {
            macAddressText.setText("MAC: " + mac[0]);
        } else {
            macAddressText.setText("MAC: " + mac[0]);
        }

        // Remembers the first server flagged active, so that onResult can clear its flag when a
        // different server is chosen.
        for (ServerConfig srv : ServerConfig.getAll()) {
            if (srv.active) {
                activeStalkerServer = srv;
                break;
            }
        }

        // Same for the player list: onPortalSelected and m3uLoaderTask deactivate this entry when
        // another one is chosen.
        for (Portal srv : Portal.getAll()) {
            if (srv.active) {
                activeM3uServer = srv;
                break;
            }
        }
        // Whenever the system bars come back, the SYSTEM_UI_FLAG_FULLSCREEN bit is clear, and two
        // seconds later the bars are hidden again.
        getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
            @Override
            public void onSystemUiVisibilityChange(int visibility) {
                if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            enterFullscreen();
                        }
                    }, 2000);
                }
            }
        });

        // the start (SplashActivity) has logged in to the player-API server: its live lists load, then Home
        if (getIntent().getBooleanExtra("loadLive", false)) {
            loadLiveCategories();
        }
    }

    /**
     * Posts requestParams to the player-API path of the server held in AppConstants.expiryDateKey,
     * expects a JSON array and passes each element to Channel.fromJson, then hides the indicator
     * and opens the home screen. Parse errors are only printed, so on a bad body the indicator
     * stays visible.
     */
    public final void fetchStalkerServers() {
        RequestQueue queue = VolleyRequests.newQueue(this);
        final Request<String> stringRequest = new StringRequest(Request.Method.POST, AppConstants.expiryDateKey + AppConstants.xtreamPlayerApiPath, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    JSONArray response_channels = new JSONArray(response);
                    for (int i = 0; i < response_channels.length(); i++) {
                        JSONObject categoryObj = response_channels.getJSONObject(i);
                        Channel.fromJson(categoryObj);
                    }
                    Log.d("SettingsActivity", "onResponse: " + ChannelStore.entries.size());
                    //Hide Loading UI
                    hideConnecting();
                    getSharedPreferences("livetvPreferences", Context.MODE_PRIVATE).getString("tvlivestyle", "tvsmartstyle").equals("tvsmartstyle");
                    openHome();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                //Hide Loading UI
                hideConnecting();
                // Concatenating with "" turns a null message into the text "null" instead of
                // throwing inside the error callback.
                Toast.makeText(SettingsActivity.this, "" + error.getLocalizedMessage(), Toast.LENGTH_LONG).show();
                Log.e("mylog", "Volley error : ", error);
            }
        }) {
            // Sends the parameters as an HTML form body.
            @Override
            public Map<String, String> getHeaders() {
                HashMap<String, String> headers = new HashMap<>();
                headers.put("Content-Type", "application/x-www-form-urlencoded");
                return headers;
            }

            @Override
            public Map<String, String> getParams() {
                // Copies the shared map when Volley builds the body; returning null makes Volley
                // send no body parameters.
                if (requestParams == null) return null;
                Map<String, String> temp = new HashMap<>();
                for (String key : requestParams.keySet()) {
                    temp.put(key, requestParams.get(key));
                }
                return temp;
            }
        };
        // Ten-second timeout with one retry; Volley adds timeout times the multiplier 1.0 before
        // retrying, so the retry waits 20 seconds and a dead server fails after about 30 seconds.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(10000, 1, 1.0f));
        // Caching is off, so every call reaches the server.
        stringRequest.setShouldCache(false);
        queue.add(stringRequest);
    }

    /**
     * Skips the network when ChannelStore already holds groups and goes straight to the home
     * screen; otherwise it shows the player indicator and posts a "get_live_categories" action
     * with the current username and password. What happens with the answer is up to
     * LiveStreamsResponseListener and LiveCategoryErrorListener, which receive this activity.
     */
    public void loadLiveCategories() {
        if (!ChannelStore.channelGroups.isEmpty()) {
            getSharedPreferences("livetvPreferences", Context.MODE_PRIVATE).getString("tvlivestyle", "tvsmartstyle").equals("tvsmartstyle");
            openHome();
        } else {
            showPlayerConnecting();
            requestParams = new HashMap<String, String>();
            requestParams.clear();
            requestParams.put("username", AppConstants.currentUsername);
            requestParams.put("password", AppConstants.currentPassword);
            requestParams.put("action", "get_live_categories");
            RequestQueue queue = VolleyRequests.newQueue(this);
            Request<?> request = new SettingsVolleyRequest(this, Request.Method.POST, AppConstants.expiryDateKey + AppConstants.xtreamPlayerApiPath, new LiveStreamsResponseListener(this), new LiveCategoryErrorListener(this));
            request.setRetryPolicy(new DefaultRetryPolicy(10000, 1, 1.0f));
            request.setShouldCache(false);
            queue.add(request);
        }
    }
    // waits until the portal loader has finished, then stores the portal and reports the result
    public Runnable portalWatcherTask = new Runnable() {
        @Override
        public void run() {
            try {
                // The loader counts as finished only when onComplete has cleared portalLoading and
                // the worker thread is gone or ended; until both hold, the task re-posts itself
                // every second.
                if (!portalLoading) {
                    Thread loaderThread = portalLoader.thread;
                    if (loaderThread == null || !loaderThread.isAlive()) {
                        stalkerAdapter.notifyDataSetChanged();
                        serverList.invalidateViews();
                        // The chosen server is written active to both the database and
                        // ServerConfig's cache before the outcome is checked, so it stays selected
                        // even if loading failed.
                        ServerConfig cfg = AuthRunnable.hostConfig;
                        cfg.active = true;
                        ServerDatabase.instance.updateServer(cfg.id, cfg.url, cfg.name, cfg.mac, cfg.username, cfg.password, (cfg.useCredentials ? 1 : 0), (cfg.active ? 1 : 0));
                        ServerConfig.save(cfg.id, cfg.url, cfg.name, cfg.mac, cfg.username, cfg.password, cfg.useCredentials, cfg.active);
                        // If a different server was active before, its flag is cleared in both
                        // places, keeping at most one portal server active.
                        if (activeStalkerServer != null && activeStalkerServer.id != cfg.id) {
                            activeStalkerServer.active = false;
                            ServerDatabase.instance.updateServer(activeStalkerServer.id, activeStalkerServer.url, activeStalkerServer.name, activeStalkerServer.mac, activeStalkerServer.username, activeStalkerServer.password, (activeStalkerServer.useCredentials ? 1 : 0), (activeStalkerServer.active ? 1 : 0));
                            ServerConfig.save(activeStalkerServer.id, activeStalkerServer.url, activeStalkerServer.name, activeStalkerServer.mac, activeStalkerServer.username, activeStalkerServer.password, activeStalkerServer.useCredentials, activeStalkerServer.active);
                        }
                        // A non-zero StalkerProtocol.lastError marks a failed load;
                        // AppConstants.noSelectionIndex then chooses between the expired-account
                        // dialog (1) and the retry path.
                        if (StalkerProtocol.lastError != 0) {

                            if (AppConstants.noSelectionIndex == 1) {
                                finishConnecting();
                                Handler handler = new Handler();
                                Runnable TimeoutToast = new Runnable() {
                                    public void run() {
                                        try {
                                            // The counters are reset before the dialog appears, so
                                            // a manual reconnect gets its full three retries
                                            // again.
                                            resetConnecting(SettingsActivity.this);
                                            AlertDialog alertDialog = new AlertDialog.Builder(SettingsActivity.this).create();
                                            alertDialog.setTitle("Account Expired");
                                            alertDialog.setMessage("Please contact your provider.\nOR \nExit dialog and connect to your server again.");
                                            // -1 is DialogInterface.BUTTON_POSITIVE; the button
                                            // only closes the dialog.
                                            alertDialog.setButton(-1, "OK", new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialogInterface, int i) {
                                                    dialogInterface.cancel();
                                                }
                                            });
                                            alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                                @Override
                                                public void onDismiss(DialogInterface dialog) {
                                                }
                                            });
                                            try {
                                                alertDialog.show();
                                            } catch (Exception e) {
                                            }
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                };
                                handler.postDelayed(TimeoutToast, 1500);

                            } else {
                                if (!connectionTimedOut) {
                                    // retry the connection, at most three times
                                    findViewById(R.id.connecting_indicator).setVisibility(View.VISIBLE);
                                    // Retry trace: after the first failure the runnable raises
                                    // connectAttempts to 1 and calls onResult again, after the
                                    // second to 2, after the third to 3, which also sets
                                    // connectionTimedOut; that last retry still runs, and only a
                                    // fourth failure reaches the error dialog.
                                    Handler handler = new Handler();
                                    Runnable TimeoutToast = new Runnable() {
                                        public void run() {
                                            connectAttempts++;
                                            if (connectAttempts == 3) {
                                                connectionTimedOut = true;
                                            }

                                            Log.d("SettingsActivity", "run: " + AuthRunnable.hostConfig.url);
                                            onResult(AuthRunnable.hostConfig);
                                        }
                                    };
                                    handler.postDelayed(TimeoutToast, 1000);
                                    Toast.makeText(SettingsActivity.this, "Please wait.", Toast.LENGTH_SHORT).show();
                                } else {
                                    // Reached after the retries are used up: the indicator is
                                    // finished and the error dialog appears 1.5 seconds later.
                                    finishConnecting();
                                    Handler handler = new Handler();
                                    Runnable TimeoutToast = new Runnable() {
                                        public void run() {
                                            try {
                                                resetConnecting(SettingsActivity.this);
                                                AlertDialog alertDialog = new AlertDialog.Builder(SettingsActivity.this).create();
                                                alertDialog.setTitle("Error");
                                                alertDialog.setMessage("Please make sure that your device is properly connected to Internet.\nOR \nExit dialog and connect to your server again.");
                                                // -2 is DialogInterface.BUTTON_NEGATIVE; like the
                                                // other dialogs it only closes itself.
                                                alertDialog.setButton(-2, "Ok", new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialogInterface, int i) {
                                                        dialogInterface.cancel();
                                                    }
                                                });
                                                alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                                    @Override
                                                    public void onDismiss(DialogInterface dialog) {
                                                    }
                                                });
                                                try {
                                                    alertDialog.show();
                                                } catch (Exception e) {
                                                }
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    };
                                    handler.postDelayed(TimeoutToast, 1500);
                                }
                            }
                        } else {
                            // A load without error resets the retry counters at once;
                            // AppConstants.noSelectionIndex == 2 still stops here with the
                            // inactive-account dialog instead of opening the home screen.
                            finishConnecting();
                            resetAttempts();
                            if (AppConstants.noSelectionIndex == 2) {
                                Handler handler = new Handler();
                                Runnable TimeoutToast = new Runnable() {
                                    public void run() {
                                        try {
                                            AlertDialog alertDialog = new AlertDialog.Builder(SettingsActivity.this).create();
                                            alertDialog.setTitle("You account is not active");
                                            alertDialog.setMessage("Please contact your provider.\nOR \nExit dialog and connect to your server again.");
                                            alertDialog.setButton(-1, "OK", new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialogInterface, int i) {
                                                    dialogInterface.cancel();
                                                }
                                            });
                                            alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                                @Override
                                                public void onDismiss(DialogInterface dialog) {
                                                }
                                            });
                                            try {
                                                alertDialog.show();
                                            } catch (Exception e) {
                                            }
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                };
                                handler.postDelayed(TimeoutToast, 1500);

                            } else {
                                Toast.makeText(SettingsActivity.this, "Server is loaded Successfully...", Toast.LENGTH_LONG).show();

                                try {
                                    // Reports the loaded portal's name and address through
                                    // registerPortal; a missing name or address skips only that
                                    // report.
                                    String name = cfg.name;
                                    if (name != null) {
                                        String address = cfg.url;
                                        if (address != null) {
                                            registerPortal(name, address);
                                        }
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }


                                try {
                                    ChannelDatabase dbHelper = new ChannelDatabase(SettingsActivity.this);
                                    Vector<String> currPortalsName = new Vector<String>();
                                    if (dbHelper.openDatabase()) {

                                        // Reads the addresses of every portal loaded before on
                                        // this device from the local table.
                                        Cursor c = dbHelper.database.rawQuery("SELECT server FROM main.loadedserversname", null);
                                        while (c.moveToNext()) {
                                            int ind = c.getColumnIndex("server");
                                            String item = c.getString(ind);

                                            currPortalsName.add(item);
                                        }
                                        c.close();

                                    }
                                    // a portal loaded for the first time clears all favorites
                                    if (!currPortalsName.contains(cfg.url)) {
                                        // A portal address seen for the first time triggers
                                        // FavoriteSaverTask with an empty string and is then added
                                        // to the table, so this happens once per address.
                                        Log.d("SettingsActivity", "run: clear....... all favorite");
                                        FavoriteSaverTask favTask = new FavoriteSaverTask();
                                        favTask.execute("");

                                        String tag = cfg.url;
                                        if (dbHelper.openDatabase()) {

                                            // Doubling each single quote keeps the address inside
                                            // the SQL string literal: a'b is stored through the
                                            // text 'a''b'.
                                            tag = tag.replaceAll("'", "''");
                                            dbHelper.database.execSQL("INSERT INTO main.loadedserversname (server) VALUES('" + tag + "')");
                                        }
                                    }
                                } catch (Exception e1) {
                                    e1.printStackTrace();
                                }

                                try {
                                    // The account check runs in the background and its result is
                                    // not awaited; the home screen opens right after it is
                                    // started.
                                    PortalDataLoaderTask task = new PortalDataLoaderTask();
                                    task.execute();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                openHome();
                            }
                        }

                        // Runs for every finished load, failures included, marking the portal
                        // address as the current key and the user as logged in.
                        AppConstants.appKey = cfg.url;
                        AppConstants.isLoggedIn = true;

                        return;
                    }
                }
                // Still loading: check again in one second.
                new Handler().postDelayed(portalWatcherTask, 1000);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Shows 100% at once and one second later hides the portal indicator and puts the percentage
     * back to 0% for the next attempt.
     */
    public final void finishConnecting() {
        try {
            if (connectingPercent != null) connectingPercent.setText("100%");

            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    findViewById(R.id.connecting_indicator).setVisibility(View.GONE);
                    connectingPercent.setText("0%");
                }
            }, 1000);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Posts requestParams, the username and password set by m3uLoaderTask, to portalName plus the
     * player-API path and reads "user_info". Auth "0" means wrong credentials and status "Expired"
     * (any letter case) an expired account; anything else stores the expiry date and goes on to
     * loadLiveCategories.
     */
    public final void loginUser(String portalName) {
        RequestQueue queue = VolleyRequests.newQueue(this);
        Log.d("SettingsActivity", "login: " + portalName + AppConstants.xtreamPlayerApiPath);
        final Request<String> stringRequest = new StringRequest(Request.Method.POST, portalName + AppConstants.xtreamPlayerApiPath, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    JSONObject responseObject = new JSONObject(response);
                    JSONObject user_info = responseObject.getJSONObject("user_info");
                    // a refused login (auth 0) has no server_info: it is read for a known account only
                    if (!user_info.getString("auth").equals("0")) {
                    JSONObject server_info = responseObject.getJSONObject("server_info");
                    String server_protocol = server_info.getString("server_protocol");
                    if (server_protocol.equals("http")) {
                        AppConstants.serverUrl = "http://" + server_info.getString("url") + ":" + server_info.getString("port");
                    } else if (server_protocol.equals("https")) {
                        AppConstants.serverUrl = "https://" + server_info.getString("url") + ":" + server_info.getString("https_port");
                    } else {
                        AppConstants.serverUrl = "http://" + server_info.getString("url") + ":" + server_info.getString("port");
                    }
                    // The server's time zone string is kept globally with the base URL.
                    AppConstants.serverTimeZone = server_info.getString("timezone");
                    }

                    if (user_info.getString("auth").equals("0")) {
                        // Only the player indicator is hidden, and the user stays on this screen
                        // to correct the entry.
                        hideConnecting();
                        Toast.makeText(SettingsActivity.this, "Incorrect Username Or Password...", Toast.LENGTH_LONG).show();
                    } else if (user_info.getString("status").equalsIgnoreCase("Expired")) {
                        hideConnecting();
                        Toast.makeText(SettingsActivity.this, "User Account Is Expired...", Toast.LENGTH_LONG).show();
                    } else {
                        Toast.makeText(SettingsActivity.this, "User Successfully Added...", Toast.LENGTH_LONG).show();
                        // store the expiry date of the account
                        try {
                            // A missing exp_date stores nothing; a JSON null stores "Unlimited";
                            // otherwise the value is taken as seconds since the epoch, so
                            // 1700000000 becomes 1700000000000 ms before it is formatted as
                            // day/month/year followed by the weekday name.
                            if (user_info.has("exp_date")) {
                                if (user_info.isNull("exp_date")) {
                                    SharedPreferences settings = getSharedPreferences("M3UPreferences", MODE_PRIVATE);
                                    SharedPreferences.Editor sharedPrefsEditor = settings.edit();
                                    // The preference key is AppConstants.expiryDateKey, which
                                    // onPortalSelected sets to the server URL, so each server's
                                    // expiry date is stored under its own address.
                                    sharedPrefsEditor.putString(AppConstants.expiryDateKey, "Unlimited");
                                    // commit writes synchronously, so the value is on disk before
                                    // the live lists are requested.
                                    sharedPrefsEditor.commit();
                                    Log.d("SettingsActivity", "onResponse: " + AppConstants.expiryDateKey + " Unlimited");
                                } else {
                                    //let's format the string to show expiry date
                                    Calendar calendar = Calendar.getInstance(Locale.ENGLISH);
                                    calendar.setTimeInMillis(Long.parseLong(user_info.getString("exp_date")) * 1000L);
                                    String date = DateFormat.format("dd/MM/yyyy EEEE", calendar).toString();
                                    SharedPreferences settings = getSharedPreferences("M3UPreferences", MODE_PRIVATE);
                                    SharedPreferences.Editor sharedPrefsEditor = settings.edit();
                                    sharedPrefsEditor.putString(AppConstants.expiryDateKey, date);
                                    sharedPrefsEditor.commit();
                                    Log.d("SettingsActivity", "onResponse: " + AppConstants.expiryDateKey + " " + date);
                                }
                            }

                            m3uAdapter.notifyDataSetChanged();
                            playerServerList.invalidateViews();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        hideConnecting();

                        // Continues the login chain; loadLiveCategories opens the home screen when
                        // the lists are ready.
                        loadLiveCategories();
                    }
                } catch (Exception e) {
                    // A body without user_info, or a known account without server_info, lands here
                    // and shows the generic error.
                    e.printStackTrace();
                    hideConnecting();
                    Toast.makeText(SettingsActivity.this, "Error Occurred...", Toast.LENGTH_LONG).show();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                hideConnecting();
                Toast.makeText(SettingsActivity.this, "Error Occurred...", Toast.LENGTH_LONG).show();
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                HashMap<String, String> headers = new HashMap<>();
                headers.put("Content-Type", "application/x-www-form-urlencoded");
                return headers;
            }

            @Override
            public Map<String, String> getParams() {
                if (requestParams == null) return null;
                Map<String, String> temp = new HashMap<>();
                for (String key : requestParams.keySet()) {
                    temp.put(key, requestParams.get(key));
                }
                return temp;
            }
        };
        // Two retries here: the timeout grows from 10 to 20 to 40 seconds, so a silent server
        // fails after about 70 seconds.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(10000, 2, 1.0f));
        stringRequest.setShouldCache(false);
        queue.add(stringRequest);
    }

    // function to activate application
    public void activateCode(String code) {
        // phoneInfo joins the app version, the SDK number, the fixed "_lio_" part and the device
        // model; with SDK 28 it reads "<version>_28_lio_<model>".
        try {
            phoneInfo = (AppConstants.appVersion + "_" + Build.VERSION.SDK_INT + "_lio_" + Build.MODEL);
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            try {
                // Local time as "HH:mm" and local date as "dd-MM-yyyy", taken from the same
                // Calendar reading.
                Calendar c = Calendar.getInstance();
                SimpleDateFormat df = new SimpleDateFormat("HH:mm");
                SimpleDateFormat df2 = new SimpleDateFormat("dd-MM-yyyy");

                timeString = df.format(c.getTime());
                dateString = df2.format(c.getTime());
            } catch (Exception e) {
                e.printStackTrace();
            }

            // The activation request carries the device identifiers from onCreate, the date and
            // time above, a signature from DateHelper, the phone info and the typed code; its
            // answer goes to PortalResponseListener.
            requestParams = new HashMap<>();
            requestParams.put("macid", macId);
            requestParams.put("snnumber", snNumber);
            requestParams.put("date", dateString);
            requestParams.put("time", timeString);
            requestParams.put("sig", DateHelper.buildSignature(this));
            requestParams.put("phoneinfo", phoneInfo);
            requestParams.put("code", code);
            RequestQueue queue = VolleyRequests.newQueue(this);
            Request<?> request = new SettingsVolleyRequest(this, Request.Method.POST, AppConstants.encryptedTokenA, new PortalResponseListener(this), new SettingsErrorListener(this));
            request.setRetryPolicy(new DefaultRetryPolicy(10000, 1, 1.0f));
            request.setShouldCache(false);
            queue.add(request);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Both activateCode and registerPortal overwrite these three fields before each request.
     */
    public String phoneInfo = "";
    public String timeString = "";
    public String dateString = "";
    /**
     * Builds the same device fields as activateCode but reports a portal's name and address
     * instead of a code, sending to AppConstants.encryptedTokenB with SettingsResponseListener as
     * handler; portalWatcherTask calls it after each successful portal load.
     */
    public void registerPortal(final String code, final String portalAddress) {
        try {
            phoneInfo = (AppConstants.appVersion + "_" + Build.VERSION.SDK_INT + "_lio_" + Build.MODEL);
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            try {
                Calendar c = Calendar.getInstance();
                SimpleDateFormat df = new SimpleDateFormat("HH:mm");
                SimpleDateFormat df2 = new SimpleDateFormat("dd-MM-yyyy");
                timeString = df.format(c.getTime());
                dateString = df2.format(c.getTime());
            } catch (Exception e) {
                e.printStackTrace();
            }

            requestParams = new HashMap<>();
            requestParams.put("macid", macId);
            requestParams.put("snnumber", snNumber);
            requestParams.put("date", dateString);
            requestParams.put("time", timeString);
            requestParams.put("sig", DateHelper.buildSignature(this));
            requestParams.put("phoneinfo", phoneInfo);
            requestParams.put("portal_name", code);
            requestParams.put("portal_address", portalAddress);
            RequestQueue queue = VolleyRequests.newQueue(this);
            Request<?> request = new SettingsVolleyRequest(this,Request.Method.POST, AppConstants.encryptedTokenB, new SettingsResponseListener(this), new SettingsErrorListener(this));
            request.setRetryPolicy(new DefaultRetryPolicy(10000, 1, 1.0f));
            request.setShouldCache(false);
            queue.add(request);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Switches the app to the player-API server cfg: sets the global type, URL and credentials,
     * clears every channel list, deactivates all portal servers, saves cfg as the only active
     * player server and refreshes the lower grid, while m3uLoaderTask is queued to start the
     * login.
     */
    @Override
    public void onPortalSelected(Portal cfg) {
        try {

            AppConstants.serverType = "M3U";
            AppConstants.expiryDateKey = cfg.url;
            AppConstants.currentUsername = cfg.username;
            AppConstants.currentPassword = cfg.password;

            // When no active server was found in onCreate, the one in AuthRunnable.portalSettings
            // is the one to deactivate.
            if (activeM3uServer == null)
                activeM3uServer = AuthRunnable.portalSettings;
            if (activeM3uServer != null)
                activeM3uServer.active = false;
            AuthRunnable.portalSettings = cfg;
            cfg.active = true;

            // clear all lists
            try {
                // Channel data of the previous server would otherwise mix with the new server's
                // lists.
                ChannelStore.channelGroups.clear();
                ChannelStore.entries.clear();
                ChannelStore.historyChannels.clear();
                ChannelStore.favourites.clear();
                ChannelStore.selectedChannels.clear();
                ChannelStore.selectedItems.clear();
                ChannelStore.clearAll();
            } catch (Exception e) {
                e.printStackTrace();
            }
            Handler handler = new Handler();
            // Posted with a one-second delay, so the rest of this method, including the database
            // writes, runs before the loader reads AuthRunnable.portalSettings.
            handler.postDelayed(m3uLoaderTask, 1000);
            findViewById(R.id.connecting_indicator_player).setVisibility(View.VISIBLE);

            try {
                // Only one kind of server is active at a time: the portal server is dropped from
                // memory and every portal row is deactivated.
                AuthRunnable.hostConfig = null;
                ServerDatabase.instance.deactivateAllServers();
                stalkerAdapter.notifyDataSetChanged();
                serverList.invalidateViews();
            } catch (Exception e) {
                e.printStackTrace();
            }

            //Save users choice to DB
            cfg.active = true;
            PlayerServerDatabase.instance.updateServer(cfg.id, cfg.url, cfg.name, cfg.mac, cfg.username, cfg.password, (cfg.useCredentials ? 1 : 0), (cfg.active ? 1 : 0));
            Portal.save(cfg.id, cfg.url, cfg.name, cfg.mac, cfg.username, cfg.password, cfg.useCredentials, cfg.active);

            if (activeM3uServer != null && activeM3uServer.id != cfg.id) {
                activeM3uServer.active = false;
                PlayerServerDatabase.instance.updateServer(activeM3uServer.id, activeM3uServer.url, activeM3uServer.name, activeM3uServer.mac, activeM3uServer.username, activeM3uServer.password, (activeM3uServer.useCredentials ? 1 : 0), (activeM3uServer.active ? 1 : 0));
                Portal.save(activeM3uServer.id,activeM3uServer.url,activeM3uServer.name,activeM3uServer.mac,activeM3uServer.username,activeM3uServer.password,activeM3uServer.useCredentials,activeM3uServer.active);
            }
            // The new server becomes the one to deactivate on the next switch.
            activeM3uServer = cfg;

            m3uServers.clear();
            m3uServers.addAll(PlayerServerDatabase.instance.getNonEmptyPlayerServers());
            m3uAdapter.notifyDataSetChanged();
            playerServerList.invalidateViews();
        } catch (Exception e) {
            e.printStackTrace();
        }


    }

    /**
     * Saves the chosen player server as active again, clears the previous one if it differs, fills
     * requestParams with the username and password for loginUser, and resolves the server URL in
     * the background before logging in.
     */
    public Runnable m3uLoaderTask = new Runnable() {
        @Override
        public void run() {
            try {
                Portal cfg = AuthRunnable.portalSettings;
                cfg.active = true;
                PlayerServerDatabase.instance.updateServer(cfg.id, cfg.url, cfg.name, cfg.mac, cfg.username, cfg.password, (cfg.useCredentials ? 1 : 0), (cfg.active ? 1 : 0));
                Portal.save(cfg.id, cfg.url, cfg.name, cfg.mac, cfg.username, cfg.password, cfg.useCredentials, cfg.active);

                if (activeM3uServer != null && activeM3uServer.id != cfg.id) {
                    activeM3uServer.active = false;
                    PlayerServerDatabase.instance.updateServer(activeM3uServer.id, activeM3uServer.url, activeM3uServer.name, activeM3uServer.mac, activeM3uServer.username, activeM3uServer.password, (activeM3uServer.useCredentials ? 1 : 0), (activeM3uServer.active ? 1 : 0));
                    Portal.save(activeM3uServer.id, activeM3uServer.url, activeM3uServer.name, activeM3uServer.mac, activeM3uServer.username, activeM3uServer.password,  activeM3uServer.useCredentials,  activeM3uServer.active);
                }

                requestParams = new HashMap<String, String>();
                requestParams.clear();
                Log.d("SettingsActivity", "onClick: " + AppConstants.expiryDateKey);
                Log.d("SettingsActivity", "onClick: " + AppConstants.currentUsername);
                requestParams.put("username", AppConstants.currentUsername);
                requestParams.put("password", AppConstants.currentPassword);
                SettingsActivity.UrlResolverTask resolverTask = new UrlResolverTask();
                resolverTask.execute(AppConstants.expiryDateKey);
                // The unresolved URL is stored as the key for now; UrlResolverTask replaces it if
                // the server redirects.
                AppConstants.appKey = (AppConstants.expiryDateKey);
                AppConstants.isLoggedIn = true;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Runs resolveRedirect off the main thread and then starts loginUser with either the original
     * URL or the redirect target.
     */
    public class UrlResolverTask extends AsyncTask<String, Void, String> {
        @Override
        public String doInBackground(String... strings) {
            String string = null;
            try {
                string = resolveRedirect(strings[0]);
                return string;
            } catch (Exception e) {
                e.printStackTrace();
            }
            return string;
        }

        @Override
        public void onPostExecute(String s) {
            // The identity check matches because resolveRedirect returns the literal "" when there
            // is no redirect, and Java interns string literals, so that returned object is the
            // same one; the branch depends on that exact return.
            try {
                // an empty result means there was no redirect
                if (s == "") {
                    loginUser(AppConstants.expiryDateKey);
                } else {
                    // A redirect replaces the stored server URL, so later requests and the
                    // expiry-date key use the new base.
                    AppConstants.expiryDateKey = s;
                    AppConstants.appKey = (s);
                    loginUser(s);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public String resolveRedirect(String urlString) {
        HttpURLConnection con = null;
        try {
            if (!urlString.startsWith("http://") && !urlString.startsWith("https://")) {
                urlString = "http://" + urlString;
            }
            URL url = new URL(urlString);
            con = (HttpURLConnection) url.openConnection();
            con.setRequestMethod("GET");
            con.setReadTimeout(5 * 1000);
            con.setConnectTimeout(5 * 1000);
            con.setInstanceFollowRedirects(false);
            int status = con.getResponseCode();
            if (status == HttpURLConnection.HTTP_MOVED_TEMP || status == HttpURLConnection.HTTP_MOVED_PERM) {
                String locString = con.getHeaderField("Location");
                URL locUrl = new URL(locString);
                if (locString.startsWith("http://")) {
                    if (locUrl.getPort() == -1) {
                        return "http://" + locUrl.getHost() + ":" + 80;
                    } else {
                        return "http://" + locUrl.getHost() + ":" + locUrl.getPort();
                    }
                } else {
                    if (locUrl.getPort() == -1) {
                        return "https://" + locUrl.getHost() + ":" + 443;
                    } else {
                        return "https://" + locUrl.getHost() + ":" + locUrl.getPort();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // The connection is closed on every path, including a redirect return.
            if (con != null) {
                con.disconnect();
            }
        }
        return "";
    }

    /**
     * Switches to the portal server e: marks it active, puts its MAC into AuthRunnable.portalMac,
     * clears the channel and category data, opens WebViewActivity for the address and starts
     * portalWatcherTask. It then saves e as the only active portal server, deactivates every
     * player server and reselects pendingServerIndex.
     */
    @Override
    public void onResult(ServerConfig e) {
        Log.d("SettingsActivity", "onConnecting: " + pendingServerIndex + " ");
        AppConstants.serverType = "stalker";
        if (activeStalkerServer == null)
            activeStalkerServer = AuthRunnable.hostConfig;
        if (activeStalkerServer != null)
            activeStalkerServer.active = false;
        AuthRunnable.hostConfig = e;
        // The MAC is upper-cased with each colon URL-encoded, so "aa:bb" becomes "AA%3ABB".
        AuthRunnable.portalMac = e.mac.toUpperCase().replace(":", "%3A");

        e.active = true;
        AppState.clearLists();
        Category.clearAll();

        Intent i = new Intent(this, WebViewActivity.class);
        String actualPortalAddress = e.url;
        if (!actualPortalAddress.startsWith("http://") && !actualPortalAddress.startsWith("https://")) {
            actualPortalAddress = "http://" + actualPortalAddress;
        }
        i.putExtra("portalUrl", actualPortalAddress);
        i.putExtra("user", e.username);
        i.putExtra("mac", e.mac);
        i.putExtra("pass", e.password);
        // onActivityResult receives this request's outcome and decides whether the worker starts.
        startActivityForResult(i, SETTINGS_CODE);

        // portalLoading is raised before the watcher is posted, so the watcher waits for
        // onComplete instead of finishing at once.
        portalLoading = true;
        new Handler().postDelayed(portalWatcherTask, 1000);
        connectingMsg.setText("Loading Portal, Please Wait...");
        findViewById(R.id.connecting_indicator).setVisibility(View.VISIBLE);

        e.active = true;
        ServerDatabase.instance.updateServer(e.id, e.url, e.name, e.mac, e.username, e.password, (e.useCredentials ? 1 : 0), (e.active ? 1 : 0));
        ServerConfig.save(e.id, e.url, e.name, e.mac, e.username, e.password, e.useCredentials, e.active);

        if (activeStalkerServer != null && activeStalkerServer.id != e.id) {
            activeStalkerServer.active = false;
            ServerDatabase.instance.updateServer(activeStalkerServer.id, activeStalkerServer.url, activeStalkerServer.name, activeStalkerServer.mac, activeStalkerServer.username, activeStalkerServer.password, (activeStalkerServer.useCredentials ? 1 : 0), (activeStalkerServer.active ? 1 : 0));
            ServerConfig.save(activeStalkerServer.id, activeStalkerServer.url, activeStalkerServer.name, activeStalkerServer.mac, activeStalkerServer.username, activeStalkerServer.password, activeStalkerServer.useCredentials, activeStalkerServer.active);
        }

        // Reload from the database so the grid shows the new active flags.
        stalkerServers.clear();
        stalkerServers.addAll(ServerDatabase.instance.getNonEmptyServers());
        stalkerAdapter.notifyDataSetChanged();
        serverList.invalidateViews();

        try {
            // Mirrors onPortalSelected: choosing a portal server drops the player server and
            // deactivates all its rows.
            AuthRunnable.portalSettings = null;
            PlayerServerDatabase.instance.deactivateAllServers();
            m3uAdapter.notifyDataSetChanged();
            playerServerList.invalidateViews();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        try {
            serverList.setSelection(pendingServerIndex);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Asks for confirmation and then replaces the player server at position with an empty
     * placeholder row; the dialog can be left only through its two buttons, and both clear
     * ignoreClicks.
     */
    public void showRemoveM3uDialog(final int position) {
        try {
            final Dialog myDialog = new Dialog(SettingsActivity.this);
            View deleteDialogView = getLayoutInflater().inflate(R.layout.remove_server_dialog, null);

            EditText input = (EditText) deleteDialogView.findViewById(R.id.lock_et);
            Button okButton = (Button) deleteDialogView.findViewById(R.id.exit_ok_button);
            Button cancelButton = (Button) deleteDialogView.findViewById(R.id.exit_cancel_button);

            myDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            myDialog.setContentView(deleteDialogView);
            myDialog.setCancelable(false);

            try {
                myDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
            } catch (Exception e) {
                e.printStackTrace();
            }
            okButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        ignoreClicks = false;
                        // replace the server by an empty entry
                        Portal cfg = m3uServers.get(position);
                        // The row is deleted and a blank row named "PORTAL" with the next free id
                        // (highest id plus one) and the same MAC is inserted, so the table keeps
                        // its number of slots while the grid, which lists only non-empty rows,
                        // drops the entry.
                        Log.d("SettingsActivity", "update server name: " + cfg.name);

                        Log.d("SettingsActivity", "onItemLongClick: " + PlayerServerDatabase.instance.getAllPlayerServers().size());
                        PlayerServerDatabase.instance.deleteServer(cfg.id);
                        Log.d("SettingsActivity", "onItemLongClick: " + PlayerServerDatabase.instance.getAllPlayerServers().size());
                        int maxId = Portal.maxId() + 1;
                        Log.d("SettingsActivity", "onItemLongClick: " + maxId);
                        PlayerServerDatabase.instance.insertServer(maxId, "", "PORTAL", cfg.mac, "", "");
                        Log.d("SettingsActivity", "onItemLongClick: " + PlayerServerDatabase.instance.getAllPlayerServers().size());

                        m3uServers.clear();
                        m3uServers.addAll(PlayerServerDatabase.instance.getNonEmptyPlayerServers());
                        // Reloads Portal's list of all rows, free slots included, which
                        // Portal.getByIndex reads.
                        PlayerServerDatabase.instance.getAllPlayerServers();
                        m3uAdapter.notifyDataSetChanged();
                        playerServerList.invalidateViews();

                        Toast.makeText(SettingsActivity.this, "Please Restart Your Application.", Toast.LENGTH_SHORT).show();
                        Toast.makeText(SettingsActivity.this, "Recommended...", Toast.LENGTH_SHORT).show();

                        if (myDialog.isShowing()) {
                            myDialog.dismiss();
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            });

            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ignoreClicks = false;
                    if (myDialog.isShowing()) {
                        myDialog.dismiss();
                    }
                }
            });
            myDialog.show();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same removal for the portal-server grid, with two differences: the placeholder keeps the
     * removed server's username and password, and a portal marked hidden has its stored
     * preferences removed.
     */
    public void showRemoveStalkerDialog(final int position) {
        try {
            final Dialog myDialog = new Dialog(this);
            View deleteDialogView = getLayoutInflater().inflate(R.layout.remove_server_dialog, null);

            EditText input = (EditText) deleteDialogView.findViewById(R.id.lock_et);
            Button okButton = (Button) deleteDialogView.findViewById(R.id.exit_ok_button);
            Button cancelButton = (Button) deleteDialogView.findViewById(R.id.exit_cancel_button);

            myDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            myDialog.setContentView(deleteDialogView);
            myDialog.setCancelable(false);

            try {
                myDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
            } catch (Exception e) {
                e.printStackTrace();
            }
            okButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        ignoreClicks = false;
                        // replace the server by an empty entry that keeps its mac and login
                        ServerConfig cfg = stalkerServers.get(position);
                        // Position comes from selectedServerIndex, and the list is indexed
                        // directly with it.
                        Log.d("SettingsActivity", "update server name: " + cfg.name);
                        Log.d("SettingsActivity", "onItemLongClick: " + ServerDatabase.instance.getAllServers().size());

                        Log.d("SettingsActivity", "onClick: " + cfg.active);
                        ServerDatabase.instance.deleteServer(cfg.id);
                        // A portal whose address is marked "yeshide" in hidePortalPreferences has
                        // that entry and its ServerPreferences entry removed before its slot is
                        // reused.
                        if (getSharedPreferences("hidePortalPreferences", MODE_PRIVATE).getString(cfg.url, "nohide").equals("yeshide")) {
                            removePortalPrefs(SettingsActivity.this, cfg.url);
                        }

                        try {
                            boolean isActiveServer = cfg.active;
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        Log.d("SettingsActivity", "onItemLongClick: " + ServerDatabase.instance.getAllServers().size());
                        // The placeholder takes the next free id, highest id plus one, so it
                        // cannot clash with an existing row.
                        int maxId =  ServerConfig.maxId() + 1;
                        Log.d("SettingsActivity", "onItemLongClick: " + maxId);
                        ServerDatabase.instance.insertServer(maxId, "", "PORTAL", cfg.mac, cfg.username, cfg.password);
                        Log.d("SettingsActivity", "onItemLongClick: " + ServerDatabase.instance.getAllServers().size());

                        stalkerServers.clear();
                        stalkerServers.addAll(ServerDatabase.instance.getNonEmptyServers());
                        // Reloads ServerConfig's list of all rows, free slots included, for
                        // getByIndex.
                        ServerDatabase.instance.getAllServers();
                        stalkerAdapter.notifyDataSetChanged();
                        serverList.invalidateViews();

                        Toast.makeText(SettingsActivity.this, "Please Restart Your Application.", Toast.LENGTH_SHORT).show();
                        if (myDialog.isShowing()) {
                            myDialog.dismiss();
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            });

            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ignoreClicks = false;
                    if (myDialog.isShowing()) {
                        myDialog.dismiss();
                    }
                }
            });
            myDialog.show();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // full screen flag
    public boolean fullscreen;

    /**
     * The background worker reports here; portalWatcherTask continues once this has stored false
     * and the worker thread has ended.
     */
    @Override
    public void onComplete(boolean complete) {
        portalLoading = complete;
    }

    /**
     * Counts the device as online when any network the manager reports is in the CONNECTED state;
     * no manager or no network list means offline.
     */
    public boolean isNetworkConnected(Context context) {
        ConnectivityManager conManager = (ConnectivityManager) context.getSystemService(CONNECTIVITY_SERVICE);
        if (conManager != null) {
            NetworkInfo[] networkInfo = conManager.getAllNetworkInfo();
            if (networkInfo != null) {
                for (int i = 0; i < networkInfo.length; i++) {
                    if (networkInfo[i].getState() == NetworkInfo.State.CONNECTED) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    public void showPlayerConnecting() {
        try {
            findViewById(R.id.connecting_indicator_player).setVisibility(View.VISIBLE);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Hides only the player-server indicator; the portal-server indicator is closed by
     * finishConnecting or onActivityResult.
     */
    public void hideConnecting() {
        try {
            findViewById(R.id.connecting_indicator_player).setVisibility(View.GONE);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    // a server is loaded: on to the home screen (the one already open, if any, comes to the front)
    public void openHome() {
        // FLAG_ACTIVITY_CLEAR_TOP plus finish means this screen does not stay on the back stack
        // behind the home screen.
        Intent i = new Intent(this, HomeActivity.class);
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(i);
        finish();
    }

    /**
     * Lets helper classes holding this activity start the login for a given base URL.
     */
    public static void loginUserStatic(SettingsActivity settingsActivity, String s) {
        settingsActivity.loginUser(s);
    }

    /**
     * Runs PortalApi.checkAccount off the main thread with the current MAC, host and token; the
     * result is discarded and failures are only printed.
     */
    public class PortalDataLoaderTask extends AsyncTask<Integer, Void, String> {
        @Override
        public String doInBackground(Integer... strings) {
            try {
                PortalApi.checkAccount(AuthRunnable.portalMac, AuthRunnable.currentHost(), AuthRunnable.authToken);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return "";
        }
    }

    /**
     * Calls StalkerProtocol.saveFavorites with the current MAC, host and token and the passed
     * string; portalWatcherTask passes "" when a portal is loaded for the first time.
     */
    public class FavoriteSaverTask extends AsyncTask<String, Void, String> {
        @Override
        public String doInBackground(String... strings) {
            try {
                StalkerProtocol.saveFavorites(AuthRunnable.portalMac, AuthRunnable.currentHost(), AuthRunnable.authToken, strings[0]);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return "";
        }
    }

    /**
     * Drops the entries keyed by the given portal address from both hidePortalPreferences and
     * ServerPreferences, committing each synchronously.
     */
    public static void removePortalPrefs(SettingsActivity activity, String portal_name) {
        SharedPreferences settings = activity.getSharedPreferences("hidePortalPreferences", MODE_PRIVATE);
        SharedPreferences.Editor sharedPrefsEditor = settings.edit();
        sharedPrefsEditor.remove(portal_name);
        sharedPrefsEditor.commit();

        SharedPreferences settings2 = activity.getSharedPreferences("ServerPreferences", MODE_PRIVATE);
        SharedPreferences.Editor sharedPrefsEditor2 = settings2.edit();
        sharedPrefsEditor2.remove(portal_name);
        sharedPrefsEditor2.commit();
    }

    /**
     * Marks a portal address as hidden with the value "yeshide", the value the remove dialog
     * checks for.
     */
    public static void hidePortalPref(SettingsActivity activity, String portal_name) {
        SharedPreferences settings = activity.getSharedPreferences("hidePortalPreferences", MODE_PRIVATE);
        SharedPreferences.Editor sharedPrefsEditor = settings.edit();
        sharedPrefsEditor.putString(portal_name, "yeshide");
        sharedPrefsEditor.commit();
    }

    /**
     * destroyed ends the numeric polling loop and portalLoading is lowered before the worker is
     * told to stop.
     */
    @Override
    public void onDestroy() {
        destroyed = true;
        portalLoading = false;

        if (portalLoader != null) portalLoader.stop();
        super.onDestroy();
    }

    public int selectedPlayerIndex;
    public GridView playerServerList;

    /**
     * Called two seconds after the system bars reappear, to hide them again while fullscreen is
     * set.
     */
    public void enterFullscreen() {
        if (fullscreen) {
            //	full screen without status bar
            HomeActivity.hideSystemUi(this);
        }
    }

    /**
     * The menu key and AppConstants.keyDelete open the remove dialog and AppConstants.keyEdit the
     * edit dialog, each for the cell selected in whichever grid has focus; on the add tile the key
     * passes straight to the framework, and in every case the key is passed on after the dialog
     * opens.
     */
    @Override
    public boolean onKeyDown(int code, android.view.KeyEvent msg) {
        Log.d("SettingsActivity", "onKeyDown: " + code);

        if (code == KeyEvent.KEYCODE_MENU) {
            if (serverList.hasFocus()) {
                Log.d("SettingsActivity", "onKeyDown: upper " + selectedServerIndex);
                if (selectedServerIndex == 0) return super.onKeyDown(code, msg);
                showRemoveStalkerDialog(selectedServerIndex);
            } else if (playerServerList.hasFocus()) {
                Log.d("SettingsActivity", "onKeyDown: downward " + selectedPlayerIndex);
                if (selectedPlayerIndex == 0) return super.onKeyDown(code, msg);
                showRemoveM3uDialog(selectedPlayerIndex);
            }

        } else if (code == AppConstants.keyDelete) {
            if (serverList.hasFocus()) {
                Log.d("SettingsActivity", "onKeyDown: upper " + selectedServerIndex);
                if (selectedServerIndex == 0) return super.onKeyDown(code, msg);
                showRemoveStalkerDialog(selectedServerIndex);
            } else if (playerServerList.hasFocus()) {
                Log.d("SettingsActivity", "onKeyDown: downward " + selectedPlayerIndex);
                if (selectedPlayerIndex == 0) return super.onKeyDown(code, msg);
                showRemoveM3uDialog(selectedPlayerIndex);
            }

        } else if (code == AppConstants.keyEdit) {

            if (serverList.hasFocus()) {
                Log.d("SettingsActivity", "onKeyDown: upper " + selectedServerIndex);
                if (selectedServerIndex == 0) return super.onKeyDown(code, msg);
                try {
                    //	create modify server dialog
                    ServerConfig cfg = ServerConfig.getByIndex(selectedServerIndex - 1);
                    Log.d("SettingsActivity", "update server name: " + cfg.name);
                    serverAction = "existing";
                    new PortalDialog(this, cfg, SettingsActivity.this, serverAction, selectedServerIndex, true).show();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (playerServerList.hasFocus()) {
                Log.d("SettingsActivity", "onKeyDown: downward " + selectedPlayerIndex);
                if (selectedPlayerIndex == 0) return super.onKeyDown(code, msg);
                try {
                    //	create modify server dialog
                    Portal cfg = Portal.getByIndex(selectedPlayerIndex - 1);
                    Log.d("SettingsActivity", "update server name: " + cfg.name);
                    new PortalDialog2(this, cfg, SettingsActivity.this, true, selectedPlayerIndex).show();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        return super.onKeyDown(code, msg);
    }

    /**
     * Key codes 7 to 16 are KEYCODE_0 to KEYCODE_9, so code - 7 is the digit: code 9 gives 2 and
     * appends '2'. At most four digits are kept and a leading zero is dropped, so pressing 0, 1, 2
     * yields "12"; KEYCODE_DEL removes the last digit. Both kinds of key are consumed and restart
     * the two-second idle timer.
     */
    @Override
    public boolean onKeyUp(int code, KeyEvent msg) {
        if (code >= 7 && code <= 16) {
            //	digits 0-9, at most four of them
            if (keyBuffer.length() < 4) {
                // num is the digit's value as a char, so the test below compares with the value 0,
                // not with the character '0'.
                char num = (char) (code - 7);
                //	a zero as first digit is ignored
                if (num == 0 && keyBuffer.length() == 0) {
                    return true;
                }
                keyBuffer.append((char) ('0' + num));
                channelNumberView.setText(keyBuffer.toString());
                channelNumberView.invalidate();
            }
            //	mark numeric input change state active
            if (!numericInputActive && channelNumberView != null && channelNumberView.getVisibility() != View.VISIBLE) {
                // Shows the overlay on the first accepted key and marks input as active for
                // numericInputTask.
                numericInputActive = true;
                channelNumberView.setText(keyBuffer.toString());
                channelNumberView.setVisibility(View.VISIBLE);
            }
            //	assign key time
            lastKeyTime = SystemClock.uptimeMillis();
        } else if (code == KeyEvent.KEYCODE_DEL) {
            if (keyBuffer.length() > 0) {
                keyBuffer.deleteCharAt(keyBuffer.length() - 1);
                channelNumberView.setText(keyBuffer.toString());
                channelNumberView.invalidate();
            }
            //	assign key time
            lastKeyTime = SystemClock.uptimeMillis();
        } else {
            return super.onKeyUp(code, msg);
        }
        //	eat last event
        return true;
    }

    /**
     * When the request with code 4123 is granted, the APK at apkUrl is downloaded; a denial only
     * shows a toast, and only when the system would show a rationale.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        if (requestCode == 4123) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                apkDownloadTask = new ApkDownloadTask(SettingsActivity.this);
                apkDownloadTask.execute(apkUrl);

            } else {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    boolean showRationale = shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                    if (showRationale) {

                        Toast.makeText(this, "Oops you just denied the permission", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        }
    }

    public ApkDownloadTask apkDownloadTask = null;
    public String apkUrl = "";

    /**
     * Downloads the file at the given URL into the external "download" folder as app.apk, showing
     * progress in a dialog, and then opens the package installer for it. It returns the folder
     * path on success, "shut" when the server sends no length and null on any failure;
     * onPostExecute turns the last two into a toast.
     */
    public class ApkDownloadTask extends AsyncTask<String, String, String> {

        public Context context;
        public ProgressDialog progressDialog;

        public ApkDownloadTask(Context context) {
            this.context = context;
        }

        @Override
        public String doInBackground(String... sUrl) {
            String path = null;
            try {
                URL url = new URL(sUrl[0]);
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.setRequestMethod("GET");
                connection.connect();

                int con_len = connection.getContentLength();

                // Without a Content-Length the percentage below cannot be computed, so the
                // download is refused.
                if (con_len == -1) {
                    return "shut";
                }


                path = Environment.getExternalStorageDirectory() + "/download/";
                Log.d("app Path", path);
                File myDir = new File(path);
                myDir.mkdirs();
                File tempFile = new File(myDir, "app" + ".apk");
                // Any older app.apk is deleted first so the installer never sees a stale file.
                if (tempFile.exists()) tempFile.delete();
                FileOutputStream output = null;
                InputStream inputStream = null;
                try {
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
                        // Percentage of bytes so far: 512 of 2048 bytes publishes "25".
                        publishProgress("" + (int) ((total * 100) / con_len));
                        output.write(buffer, 0, data);
                    }
                } finally {
                    if (output != null) output.close();
                    if (inputStream != null) inputStream.close();
                    connection.disconnect();
                }
                // A cancelled download stops the loop and skips the installer, leaving the partial
                // file in place.
                if (!isCancelled()) {
                    Intent objIntentInstallApp;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        // From Android N on, the file is shared through a FileProvider whose
                        // authority is the package name plus ".provider", and the installer gets
                        // read permission on that URI; older versions take a plain file URI.
                        Uri uri = FileProvider.getUriForFile(SettingsActivity.this, "com.dallafen.masa2017" + ".provider", new File(path + "app.apk"));

                        objIntentInstallApp = new Intent(Intent.ACTION_VIEW);
                        objIntentInstallApp.setDataAndType(uri, "application/vnd.android.package-archive");
                        objIntentInstallApp.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        objIntentInstallApp.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    } else {
                        Uri uri = Uri.fromFile(new File(path, "app.apk"));
                        objIntentInstallApp = new Intent(Intent.ACTION_VIEW);
                        objIntentInstallApp.setDataAndType(uri, "application/vnd.android.package-archive");

                        objIntentInstallApp.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    }


                    SettingsActivity.this.startActivity(objIntentInstallApp);
                }


            } catch (Exception e) {
                // Any exception, including a malformed URL or a write error, ends with a null
                // path.
                path = null;
            }

            return path;
        }

        @Override
        public void onCancelled() {
            super.onCancelled();
            try {
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            } catch (Exception e) {
                Log.d("Bala", "exception in oncancelled of asynk " + e.getLocalizedMessage());
            }

        }

        /**
         * The dialog has a 0 to 100 range to match the published percentages and cannot be
         * dismissed except through its Cancel button.
         */
        @Override
        public void onPreExecute() {
            progressDialog = new ProgressDialog(context);

            progressDialog.setMessage("Downloading Application..");

            progressDialog.setIndeterminate(false);

            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);

            progressDialog.setMax(100);

            progressDialog.setCancelable(false);

            progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    // cancel(true) also interrupts the background thread, and the read loop checks
                    // isCancelled after each block.
                    apkDownloadTask.cancel(true);
                }
            });

            try {
                progressDialog.show();
            } catch (Exception e) {
                //showing  error message like window is leaked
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
                Log.d("Bala", "Exception in on post execute . " + e.getLocalizedMessage());
            }


            // null, "null", "" and "shut" all count as a failed download.
            if (s == null || s.equalsIgnoreCase("null") || s.isEmpty() || s.equals("shut")) {
                Toast.makeText(context, "Sorry, Application cannot be downloaded at the moment !!!", Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        public void onProgressUpdate(String... progress) {
            // Each progress string is a whole percentage and parses straight into the bar.
            progressDialog.setProgress(Integer.parseInt(progress[0]));
        }


    }

    /* Numeric Input Handler */
    public StringBuffer keyBuffer = new StringBuffer();
    /**
     * Set in onCreate from the first MAC address, and sent with activation and portal reports.
     */
    public String macId = "";
    public String snNumber = "";
    /**
     * Checks once a second whether the digit overlay has been idle for more than two seconds; then
     * it hides the overlay and, when digits were typed and the device is online, sends them
     * trimmed to activateCode. The buffer is cleared whether or not anything was sent, and the
     * task re-posts itself until the activity is destroyed.
     */
    public Runnable numericInputTask = new Runnable() {
        @Override
        public void run() {
            //	hide entry view two seconds after the last key
            if (numericInputActive && SystemClock.uptimeMillis() - lastKeyTime > 2000) {
                Log.d("SettingsActivity", "run: numeric called... " + getNumericInput());
                numericInputActive = false;
                channelNumberView.setVisibility(View.GONE);
                //	fire callback only if input was entered
                if (keyBuffer.length() > 0) {
                    try {
                        String keyBuffers = getNumericInput();
                        if (!(keyBuffers == null) && !keyBuffers.isEmpty()) {

                            try {
                                // Offline, the code is not sent and is lost, because the buffer is
                                // reset right after.
                                if (isNetworkConnected((Context) SettingsActivity.this)) {
                                    Log.d("SettingsActivity", "run: method called... ");
                                    activateCode(keyBuffers.trim());
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        resetNumericInput();
                    } catch (Exception e) {
                        // Any failure still clears the buffer, so a bad entry cannot stay pending.
                        resetNumericInput();
                    }
                }
            }
            if (!destroyed) {
                new Handler().postDelayed(numericInputTask, 1000);
            }
        }
    };

    /**
     * Hides the overlay and empties the buffer, ready for the next entry.
     */
    public void resetNumericInput() {
        numericInputActive = false;
        channelNumberView.setVisibility(View.GONE);
        if (keyBuffer.length() > 0) {
            //	reset key buffer
            keyBuffer.delete(0, keyBuffer.length());
        }
    }

    public String getNumericInput() {
        return keyBuffer.toString();
    }

    /**
     * Static form of resetAttempts used by the delayed dialog runnables; it clears the timeout
     * flag and the retry count, as that method does.
     */
    public static void resetConnecting(SettingsActivity settingsActivity) {
        settingsActivity.connectionTimedOut = false;
        settingsActivity.connectAttempts = 0;
    }

    public final void resetAttempts() {
        connectionTimedOut = false;
        connectAttempts = 0;
    }
}

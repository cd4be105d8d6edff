/*
 * Lets the user block or unblock live, VOD and series categories, storing blocked names in a local
 * database chosen by AppConstants.serverType. In "stalker" mode a background task fetches all
 * three lists from the portal and binds CategoryCheckAdapter lists backed by CategoryDatabase
 * tables. In any other mode a POST for live categories fills liveCategories and, on success,
 * starts the VOD request, and setupAdapters binds CategoryAdapter lists backed by PlayerCategoryDb
 * tables. Each kind has a master checkbox, checked when its table is empty; tapping it either
 * clears the table or runs a save task that writes every name of that kind. Stored entries are
 * AppConstants.appKey followed by the category name.
 */
package com.dallafen.masa2017;

import android.app.ActionBar;
import android.app.UiModeManager;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import app.channels.ui.CategoryCheckAdapter;
import app.channels.ui.adapters.CategoryAdapter;
import app.database.CategoryDatabase;
import app.database.PlayerCategoryDb;
import app.ui.HideCatResponseHandler;
import app.ui.HideCatErrorListener;
import app.ui.HideCatRequest;
import app.ui.HideCatResponseListener;
import app.ui.HideCatErrorListener2;
import app.ui.HideCatRequest;
import app.ui.StalkerProtocol;
import app.ui.AuthRunnable;
import app.ui.CategoryClickListener;
import app.ui.HideCatItemClickListener;
import app.ui.SeriesCategoryClickListener;
import app.ui.AppConstants;
import app.network.VolleyRequests;

import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;

/**
 * Shares its category vectors, adapters and list views with the network callbacks and the inner
 * AsyncTasks. The tasks read the vectors and write the database in doInBackground, and touch views
 * and adapters in onPostExecute.
 */
public class HideCatActivity extends AppCompatActivity {

    /**
     * Master toggles, one per kind. In onCreate each starts checked when its block table is empty.
     * A row click that blocks a category unchecks it, but unblocking every row does not check it
     * again.
     */
    public CheckBox tvCatCheckBox;
    public CheckBox vodCatCheckBox;
    public CheckBox seriesCatCheckBox;

    /**
     * Linked for D-pad focus in onCreate: moving right goes live, VOD, series, and moving left
     * goes back in the same order.
     */
    public ListView liveListView;
    public ListView vodListView;
    public ListView seriesListView;

    /**
     * Holds the screen background, which is either the image loaded by Glide or a plain colour.
     */
    public RelativeLayout topLayout;
    /**
     * Tap targets for the master toggles. They stay INVISIBLE from onCreate until setupAdapters or
     * LoadStalkerCategoriesTask has bound the lists.
     */
    public LinearLayout tvCatLayout;
    public LinearLayout vodCatLayout;
    public LinearLayout seriesCatLayout;

    /**
     * Category names shown in the lists and written by the save tasks. The player live response
     * refills liveCategories in place. LoadStalkerCategoriesTask replaces all three vectors with
     * new ones, so each adapter must be created after its vector is final.
     */
    public Vector<String> liveCategories = new Vector<>();
    public Vector<String> vodCategories = new Vector<>();
    public Vector<String> seriesCategories = new Vector<>();

    /**
     * POST body for the player requests, copied by getParams in loadLiveCategories when that
     * request is sent. loadVodCategories and loadSeriesCategories replace it with a fresh map
     * whose action names their kind.
     */
    public HashMap<String, String> requestParams;

    /**
     * Read from the R.bool.isTablet resource. It picks the tablet layouts and window handling
     * whenever TV mode is not detected.
     */
    public boolean isTablet;

    /**
     * Filled from the default display in onCreate. Its densityDpi is passed to
     * HomeActivity.isTvMode here, in setupAdapters and in the stalker load task.
     */
    public DisplayMetrics displayMetrics;

    /**
     * Used when serverType is "stalker". The click handlers and save tasks check only the adapter
     * set that matches the current mode.
     */
    public CategoryCheckAdapter stalkerLiveAdapter;
    /**
     * Bound to vodListView once the portal load finishes, and refreshed by StalkerMovieSaveTask
     * and the VOD master toggle.
     */
    public CategoryCheckAdapter stalkerVodAdapter;
    public CategoryCheckAdapter stalkerSeriesAdapter;

    /**
     * Used for player accounts, meaning any serverType other than "stalker".
     */
    public CategoryAdapter liveAdapter;
    /**
     * Bound to vodListView by setupAdapters, and refreshed by PlayerMovieSaveTask and the VOD
     * master toggle.
     */
    public CategoryAdapter vodAdapter;
    public CategoryAdapter seriesAdapter;

    /**
     * Picks a layout and window flags, wires the master toggles and list focus, and starts loading
     * categories for the current server type. It then sets each master checkbox from its block
     * table and keeps the system bars hidden. The lists stay empty and the toggles hidden until a
     * load finishes.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        isTablet = getResources().getBoolean(R.bool.isTablet);

        displayMetrics = new DisplayMetrics();

        Display display = getWindowManager().getDefaultDisplay();
        // The density and pixel sizes are only logged below, while densityDpi also decides TV
        // mode.
        display.getMetrics(displayMetrics);

        Log.d("HideCatActivity" , new StringBuilder("onCreate: ").append(isTablet).append(" ").append(displayMetrics.densityDpi).append(" ").append(displayMetrics.density).append(" ").append(displayMetrics.widthPixels).append(" ").append(displayMetrics.heightPixels).toString());

        UiModeManager uiModeManager = (UiModeManager) getSystemService(UI_MODE_SERVICE);

        // TV mode is checked first, so a TV device gets activity_hide_cat_tv even when isTablet is
        // true. Otherwise tablets get activity_hide_cat and every other device gets
        // activity_hide_cat_mobile.
        int layoutToUse = HomeActivity.isTvMode(uiModeManager , displayMetrics.densityDpi) ? R.layout.activity_hide_cat_tv : isTablet ? R.layout.activity_hide_cat : R.layout.activity_hide_cat_mobile;

        setContentView(layoutToUse);

        // Tablets also get the system UI visibility flag, lose the action bar and have their
        // system bars hidden. Other devices only keep the screen on and go fullscreen.
        if(isTablet) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            getWindow().getDecorView().setSystemUiVisibility(8);
            ActionBar bar = getActionBar();
            if(bar != null) bar.hide();
            // The visibility listener at the end of onCreate calls this again whenever the bars
            // come back.
            HomeActivity.hideSystemUi(this);
        }
        else{
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        // While Glide is loading, or if loading fails, the layout shows colorSettingBackground
        // instead. onLoadCleared leaves the current background as it is.
        try {
            topLayout = findViewById(R.id.top_relative_layout);
            Glide.with(this).load(Integer.valueOf(R.drawable.back111)).into(new CustomTarget() {
                @Override
                public void onResourceReady(Object resource, Transition transition) {
                    Drawable bg = (Drawable) resource;
                    topLayout.setBackground(bg);
                }

                @Override
                public void onLoadStarted(Drawable d) {
                    topLayout.setBackgroundColor(ContextCompat.getColor(HideCatActivity.this, R.color.colorSettingBackground));
                }

                @Override
                public void onLoadFailed(Drawable d) {
                    topLayout.setBackgroundColor(ContextCompat.getColor(HideCatActivity.this, R.color.colorSettingBackground));
                }

                @Override
                public void onLoadCleared(Drawable d) {

                }
            });
        }
        catch (Exception e) {
            // If setting up the Glide load throws, the layout falls back to the same plain colour.
            topLayout.setBackgroundColor(ContextCompat.getColor(this, R.color.colorSettingBackground));
            e.printStackTrace();
        }

        tvCatLayout = findViewById(R.id.man_tv_cat_layout);
        vodCatLayout = findViewById(R.id.man_vod_cat_layout);
        seriesCatLayout = findViewById(R.id.man_series_cat_layout);

        // Made visible again by setupAdapters or LoadStalkerCategoriesTask.onPostExecute once the
        // lists have adapters.
        tvCatLayout.setVisibility(View.INVISIBLE);
        vodCatLayout.setVisibility(View.INVISIBLE);
        seriesCatLayout.setVisibility(View.INVISIBLE);

        tvCatCheckBox = findViewById(R.id.cat_tv_checkbox);
        vodCatCheckBox = findViewById(R.id.cat_vod_checkbox);
        seriesCatCheckBox = findViewById(R.id.cat_series_checkbox);

        // Master live toggle. Unchecking it runs a save task that blocks every live category.
        // Checking it clears the block table, which unblocks all of them, and refreshes the list.
        // The two mode branches differ only in database class, table name and adapter.
        tvCatLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(AppConstants.serverType.equals("stalker")){
                    if(tvCatCheckBox.isChecked()){
                        tvCatCheckBox.setChecked(false);
                        // The task clears and refills cattable on a background thread and
                        // refreshes the list when it finishes.
                        new StalkerCatSaveTask().execute();
                        return;
                    }
                    tvCatCheckBox.setChecked(true);
                    // If the list is not bound yet, the checkbox still flips but the table keeps
                    // its entries.
                    if(liveListView == null || stalkerLiveAdapter == null) return;
                    CategoryDatabase db = new CategoryDatabase(HideCatActivity.this);
                    db.clearTable("cattable");
                    stalkerLiveAdapter.notifyDataSetChanged();
                }
                else{
                    if(tvCatCheckBox.isChecked()){
                        tvCatCheckBox.setChecked(false);
                        new PlayerCatSaveTask().execute();
                        return;
                    }
                    tvCatCheckBox.setChecked(true);
                    if(liveListView == null || liveAdapter == null) return;
                    PlayerCategoryDb db = new PlayerCategoryDb(HideCatActivity.this);
                    db.clearTable("catptable");
                    liveAdapter.notifyDataSetChanged();
                }
            }
        });

        // Same steps as the live toggle, using movietable or movieptable and the VOD adapters.
        vodCatLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(AppConstants.serverType.equals("stalker")){
                    if(vodCatCheckBox.isChecked()){
                        vodCatCheckBox.setChecked(false);
                        new StalkerMovieSaveTask().execute();
                        return;
                    }
                    vodCatCheckBox.setChecked(true);
                    if(vodListView == null || stalkerVodAdapter == null) return;
                    CategoryDatabase db = new CategoryDatabase(HideCatActivity.this);
                    db.clearTable("movietable");
                    stalkerVodAdapter.notifyDataSetChanged();
                }
                else{
                    if(vodCatCheckBox.isChecked()){
                        vodCatCheckBox.setChecked(false);
                        new PlayerMovieSaveTask().execute();
                        return;
                    }
                    vodCatCheckBox.setChecked(true);
                    if(vodListView == null || vodAdapter == null) return;
                    PlayerCategoryDb db = new PlayerCategoryDb(HideCatActivity.this);
                    db.clearTable("movieptable");
                    vodAdapter.notifyDataSetChanged();
                }
            }
        });

        // Same steps as the live toggle, using seriestable or seriesptable and the series
        // adapters.
        seriesCatLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(AppConstants.serverType.equals("stalker")){
                    if(seriesCatCheckBox.isChecked()){
                        seriesCatCheckBox.setChecked(false);
                        new StalkerSeriesSaveTask().execute();
                        return;
                    }
                    seriesCatCheckBox.setChecked(true);
                    if(seriesListView == null || stalkerSeriesAdapter == null) return;
                    CategoryDatabase db = new CategoryDatabase(HideCatActivity.this);
                    db.clearTable("seriestable");
                    stalkerSeriesAdapter.notifyDataSetChanged();
                }
                else{
                    if(seriesCatCheckBox.isChecked()){
                        seriesCatCheckBox.setChecked(false);
                        new PlayerSeriesSaveTask().execute();
                        return;
                    }
                    seriesCatCheckBox.setChecked(true);
                    if(seriesListView == null || seriesAdapter == null) return;
                    PlayerCategoryDb db = new PlayerCategoryDb(HideCatActivity.this);
                    db.clearTable("seriesptable");
                    seriesAdapter.notifyDataSetChanged();
                }
            }
        });

        // The click handlers above read these fields only when tapped, and by then they have been
        // assigned.
        liveListView = findViewById(R.id.tv_list_is);
        vodListView = findViewById(R.id.movies_list_is);
        seriesListView = findViewById(R.id.tvseries_list_is);

        // Explicit focus order for D-pad navigation between the three side-by-side lists.
        liveListView.setNextFocusRightId(R.id.movies_list_is);

        vodListView.setNextFocusRightId(R.id.tvseries_list_is);

        seriesListView.setNextFocusLeftId(R.id.movies_list_is);

        vodListView.setNextFocusLeftId(R.id.tv_list_is);

        // Empties the vectors before any load. The stalker task later replaces them, and the
        // player live response refills liveCategories.
        liveCategories.clear();
        vodCategories.clear();
        seriesCategories.clear();

        // Stalker mode needs a portal token from AuthRunnable. Without one the user is asked to
        // connect, nothing is loaded, and the lists and toggles stay hidden.
        if(AppConstants.serverType.equals("stalker")) {
            if (AuthRunnable.authToken == null) {
                Toast.makeText(HideCatActivity.this, "Please connect to the server first.", Toast.LENGTH_SHORT).show();
            }
            else {
                new LoadStalkerCategoriesTask().execute();
            }
        }
        else{
            Log.d("HideCatActivity" , "onCreate: load player categories");
            try {
                // The live request copies its body from this field when it is sent. The VOD and
                // series loaders build their own maps.
                requestParams = new HashMap<>();
                requestParams.clear();
                requestParams.put("username", AppConstants.currentUsername);
                requestParams.put("password", AppConstants.currentPassword);
                requestParams.put("action", "get_live_categories");
                // Starts the player sequence: a live response that parses fully calls
                // loadVodCategories.
                loadLiveCategories();
            }
            catch (Exception e){
                e.printStackTrace();
            }
        }

        // A master checkbox starts checked only when its table has no entries, meaning nothing of
        // that kind is blocked. These locals shadow the vodCategories and seriesCategories fields,
        // which stay untouched here.
        if(AppConstants.serverType.equals("stalker")) {
            CategoryDatabase db = new CategoryDatabase(this);
            Vector<String> tvCategories = db.getCategories("cattable");
            Vector<String> vodCategories = db.getCategories("movietable");
            Vector<String> seriesCategories = db.getCategories("seriestable");
            if (tvCategories.isEmpty()) tvCatCheckBox.setChecked(true);
            if (vodCategories.isEmpty()) vodCatCheckBox.setChecked(true);
            if (seriesCategories.isEmpty()) seriesCatCheckBox.setChecked(true);
        }
        else{
            PlayerCategoryDb db = new PlayerCategoryDb(this);
            Vector<String> tvCategories = db.getCategories("catptable");
            Vector<String> vodCategories = db.getCategories("movieptable");
            Vector<String> seriesCategories = db.getCategories("seriesptable");
            if (tvCategories.isEmpty()) tvCatCheckBox.setChecked(true);
            if (vodCategories.isEmpty()) vodCatCheckBox.setChecked(true);
            if (seriesCategories.isEmpty()) seriesCatCheckBox.setChecked(true);
        }

         View decorView = getWindow().getDecorView();
         // If either the fullscreen bit or the hide-navigation bit is cleared, the bars are hidden
         // again 2000 ms later. For example, a visibility of 0 has both bits clear and schedules
         // the re-hide.
         decorView.setOnSystemUiVisibilityChangeListener
                 (new View.OnSystemUiVisibilityChangeListener() {
                     @Override
                     public void onSystemUiVisibilityChange(int visibility) {
                         if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0 ||
                                 (visibility & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) == 0) {
                             new Handler().postDelayed(new Runnable() {
                                 @Override
                                 public void run() {
                                     HomeActivity.hideSystemUi(HideCatActivity.this);
                                 }
                             }, 2000);
                         }
                     }
                 });
    }

    /**
     * POSTs get_live_categories with the current account's username and password and expects a
     * JSON array of objects, adding each category_name to liveCategories. Only when the whole
     * array parses does it call loadVodCategories. A malformed response leaves a partly filled
     * list and stops there, and a network error only logs.
     */
    public final void loadLiveCategories(){
        RequestQueue reqQueue = VolleyRequests.newQueue(this);

        // URL to submit data to
        String added = AppConstants.expiryDateKey;
        String fallBack = AppConstants.xtreamPlayerApiPath;

        // The endpoint is AppConstants.expiryDateKey followed by AppConstants.xtreamPlayerApiPath,
        // the same URL as the VOD and series requests.
        String url = added + fallBack;

        // Method 1 is Volley's POST, so the map from getParams is sent as a form-encoded body.
        Request req = new StringRequest(1, url,
                new Response.Listener() {
                    @Override
                    public void onResponse(Object response) {
                        String sResponse = (String) response;
                        try {
                            // Cleared first, so a repeated response replaces the list instead of
                            // appending duplicates.
                            liveCategories.clear();
                            JSONArray jResponse = new JSONArray(sResponse);
                            for (int i = 0; i < jResponse.length(); i++) {
                                JSONObject arrayItem = jResponse.getJSONObject(i);
                                // The display name is stored, not an id, because row clicks and
                                // block entries both work from the name shown in the row.
                                String categoryId = arrayItem.getString("category_name");
                                liveCategories.add(categoryId);
                            }
                            loadVodCategories();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.d("mylog", "Volley error : " + error.toString());
                    }
                }) {

            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                // Declares the body built by getParams as form-encoded.
                headers.put("Content-Type", "application/x-www-form-urlencoded");
                return headers;
            }

            @Override
            public Map<String, String> getParams() {
                // With requestParams null, Volley sends the POST with no body.
                if(requestParams == null) return null;
                // Copies the field at send time, so the body reflects requestParams as it stands
                // when the queue dispatches the request.
                Map<String, String> params = new HashMap<>();
                for(String key : requestParams.keySet()) {
                    String value = requestParams.get(key);
                    params.put(key, value);
                }
                return params;
            }
        };
        // 10 s timeout with one retry. Volley grows the timeout by the 1.0 multiplier, so the
        // retry waits 20 s, about 30 s in total before the error listener runs.
        req.setRetryPolicy(new DefaultRetryPolicy(10000, 1, 1.0f));

        //Disable cache
        req.setShouldCache(false);

        // Add request to RequestQueue.
        reqQueue.add(req);

    }

    /**
     * Builds its own parameters, so it does not depend on what the earlier requests left in
     * requestParams. It uses the same API path as live and VOD. Success and error handling live
     * in the listener classes.
     */
    public final void loadSeriesCategories(){
        requestParams = new HashMap<>();
        requestParams.clear();
        requestParams.put("username", AppConstants.currentUsername);
        requestParams.put("password", AppConstants.currentPassword);
        // Only the action value differs from the live and VOD bodies.
        requestParams.put("action", "get_series_categories");

        RequestQueue reqQueue = VolleyRequests.newQueue(this);

        // URL to submit data to
        String added = AppConstants.expiryDateKey;
        String fallBack = AppConstants.xtreamPlayerApiPath;
        String url = added + fallBack;

        // HideCatRequest receives this activity, which it can use to read the requestParams set
        // just above.
        Request req = new HideCatRequest(this , 1, url,
                new HideCatResponseListener(this) ,
                new HideCatErrorListener2(this));
        req.setRetryPolicy(new DefaultRetryPolicy(10000, 1, 1.0f));

        //Disable cache
        req.setShouldCache(false);

        // Add request to RequestQueue.
        reqQueue.add(req);
    }

    /**
     * POSTs get_vod_categories to the same URL with the same retry and cache settings. The
     * response and any error go to HideCatResponseHandler and HideCatErrorListener, each given
     * this activity. The live response calls it only after liveCategories has been filled.
     */
    public final void loadVodCategories(){
        // A new map is built here, after the live request has already sent its body from the
        // previous map.
        requestParams = new HashMap<>();
        requestParams.clear();
        requestParams.put("username", AppConstants.currentUsername);
        requestParams.put("password", AppConstants.currentPassword);
        requestParams.put("action", "get_vod_categories");

        RequestQueue reqQueue = VolleyRequests.newQueue(this);

        // URL to submit data to
        String added = AppConstants.expiryDateKey;
        String fallBack = AppConstants.xtreamPlayerApiPath;
        String url = added + fallBack;

        Request req = new HideCatRequest(this , 1, url,
                new HideCatResponseHandler(this) ,
                new HideCatErrorListener(this));
        req.setRetryPolicy(new DefaultRetryPolicy(10000, 1, 1.0f));

        //Disable cache
        req.setShouldCache(false);

        // Add request to RequestQueue.
        reqQueue.add(req);
    }

    /**
     * Builds the three player-mode adapters over the category vectors and attaches row listeners
     * that block or unblock one category in PlayerCategoryDb. It then shows the master toggles.
     * Any exception skips the remaining steps, so the toggles can stay hidden.
     */
    public final void setupAdapters(){
        try{
            // One database helper is captured and shared by all three row listeners.
            PlayerCategoryDb playerCategoryDb = new PlayerCategoryDb(HideCatActivity.this);

            UiModeManager uiModeManager = (UiModeManager) getSystemService(UI_MODE_SERVICE);

            // Row layout follows the same device order as onCreate: text_item24_tv in TV mode,
            // text_item24 on tablets, otherwise text_item24_mobile.
            liveAdapter = HomeActivity.isTvMode(uiModeManager , displayMetrics.densityDpi) ? new CategoryAdapter(HideCatActivity.this , R.layout.text_item24_tv , liveCategories , "live") : isTablet ? new CategoryAdapter(HideCatActivity.this , R.layout.text_item24 , liveCategories , "live") : new CategoryAdapter(HideCatActivity.this , R.layout.text_item24_mobile , liveCategories , "live");
            liveListView.setAdapter(liveAdapter);

            liveListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                    try {
                        // The row checkbox holds the category name, and checked means unblocked.
                        // Blocking unchecks it, unchecks the live master toggle and stores appKey
                        // plus the name in catptable. Unblocking checks it again and removes that
                        // entry, but leaves the master toggle as it is.
                        CheckBox catCheck = view.findViewById(R.id.cat_checkbox);
                        if (catCheck.isChecked()) {
                            Toast.makeText(HideCatActivity.this, catCheck.getText().toString() + " category is blocked.", Toast.LENGTH_SHORT).show();
                            catCheck.setChecked(false);
                            tvCatCheckBox.setChecked(false);
                            playerCategoryDb.addCategory(AppConstants.appKey + catCheck.getText().toString() , "catptable");
                        } else {
                            Toast.makeText(HideCatActivity.this, catCheck.getText().toString() + " category is unblocked.", Toast.LENGTH_SHORT).show();
                            catCheck.setChecked(true);
                            playerCategoryDb.removeCategory(AppConstants.appKey + catCheck.getText().toString() , "catptable");
                        }
                    }
                    catch (Exception e){
                        e.printStackTrace();
                    }
                }
            });

            // VOD rows behave like the live rows, using movieptable and the VOD master toggle.
            vodAdapter = HomeActivity.isTvMode(uiModeManager , displayMetrics.densityDpi) ? new CategoryAdapter(HideCatActivity.this , R.layout.text_item24_tv , vodCategories , "vod") : isTablet ? new CategoryAdapter(HideCatActivity.this , R.layout.text_item24 , vodCategories , "vod") : new CategoryAdapter(HideCatActivity.this , R.layout.text_item24_mobile , vodCategories , "vod");
            vodListView.setAdapter(vodAdapter);
            vodListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                    try {
                        CheckBox catCheck = view.findViewById(R.id.cat_checkbox);
                        if (catCheck.isChecked()) {
                            Toast.makeText(HideCatActivity.this, catCheck.getText().toString() + " category is blocked.", Toast.LENGTH_SHORT).show();
                            catCheck.setChecked(false);
                            vodCatCheckBox.setChecked(false);
                            playerCategoryDb.addCategory(AppConstants.appKey + catCheck.getText().toString() , "movieptable");
                        } else {
                            Toast.makeText(HideCatActivity.this, catCheck.getText().toString() + " category is unblocked.", Toast.LENGTH_SHORT).show();
                            catCheck.setChecked(true);
                            playerCategoryDb.removeCategory(AppConstants.appKey + catCheck.getText().toString() , "movieptable");
                        }
                    }
                    catch (Exception e){
                        e.printStackTrace();
                    }
                }
            });

            // Series rows behave like the live rows, using seriesptable and the series master
            // toggle.
            seriesAdapter = HomeActivity.isTvMode(uiModeManager , displayMetrics.densityDpi) ? new CategoryAdapter(HideCatActivity.this , R.layout.text_item24_tv , seriesCategories , "series") : isTablet ? new CategoryAdapter(HideCatActivity.this , R.layout.text_item24 , seriesCategories , "series") : new CategoryAdapter(HideCatActivity.this , R.layout.text_item24_mobile , seriesCategories , "series");
            seriesListView.setAdapter(seriesAdapter);
            seriesListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                    try {
                        CheckBox catCheck = view.findViewById(R.id.cat_checkbox);
                        if (catCheck.isChecked()) {
                            Toast.makeText(HideCatActivity.this, catCheck.getText().toString() + " category is blocked.", Toast.LENGTH_SHORT).show();
                            catCheck.setChecked(false);
                            seriesCatCheckBox.setChecked(false);
                            playerCategoryDb.addCategory(AppConstants.appKey + catCheck.getText().toString() , "seriesptable");
                        } else {
                            Toast.makeText(HideCatActivity.this, catCheck.getText().toString() + " category is unblocked.", Toast.LENGTH_SHORT).show();
                            catCheck.setChecked(true);
                            playerCategoryDb.removeCategory(AppConstants.appKey + catCheck.getText().toString() , "seriesptable");
                        }
                    }
                    catch (Exception e){
                        e.printStackTrace();
                    }
                }
            });

            // Reached only after all three adapters are set, so a master tap in player mode finds
            // its adapter.
            tvCatLayout.setVisibility(View.VISIBLE);
            vodCatLayout.setVisibility(View.VISIBLE);
            seriesCatLayout.setVisibility(View.VISIBLE);
        }
        catch (Exception e){
            e.printStackTrace();
        }

    }

    /**
     * Fetches the three category lists from the portal on a background thread, using the portal
     * MAC, current host and token kept by AuthRunnable. It then binds CategoryCheckAdapter lists
     * on the main thread and shows the toggles. Each stalker kind has its own click listener
     * class.
     */
    public class LoadStalkerCategoriesTask extends AsyncTask<Integer , String, String> {
        // the screen, for the list click listeners that get this task
        public HideCatActivity activity = HideCatActivity.this;

        @Override
        protected String doInBackground(Integer... arrays) {
            try {
                // Each call replaces its vector. If one throws, the later calls are skipped and
                // those vectors keep the empty contents left by onCreate.
                liveCategories = StalkerProtocol.getChannelGenres(AuthRunnable.portalMac, AuthRunnable.currentHost(), AuthRunnable.authToken);
                vodCategories = StalkerProtocol.getVodCategoryNames(AuthRunnable.portalMac, AuthRunnable.currentHost(), AuthRunnable.authToken);
                seriesCategories = StalkerProtocol.getSeriesCategoryNames(AuthRunnable.portalMac, AuthRunnable.currentHost(), AuthRunnable.authToken);
            }
            catch (Exception e){
                e.printStackTrace();
            }
            return "";
        }

        /**
         * Runs on the main thread after the fetch, so it can create adapters and set listeners on
         * the list views.
         */
        protected void onPostExecute(String result) {
            try {
                // One CategoryDatabase is shared by the three click listeners, which receive this
                // task to reach the activity through its activity field.
                CategoryDatabase categoryDatabase = new CategoryDatabase(HideCatActivity.this);
                // Rows follow the device as in setupAdapters: TV, then tablet, else mobile.
                int rowLayout = HomeActivity.isTvMode((UiModeManager) getSystemService(UI_MODE_SERVICE), displayMetrics.densityDpi) ? R.layout.text_item24_tv : isTablet ? R.layout.text_item24 : R.layout.text_item24_mobile;
                stalkerLiveAdapter = new CategoryCheckAdapter(HideCatActivity.this, rowLayout, liveCategories , "live");
                liveListView.setAdapter(stalkerLiveAdapter);
                liveListView.setOnItemClickListener(new CategoryClickListener(this , categoryDatabase));

                stalkerVodAdapter = new CategoryCheckAdapter(HideCatActivity.this, rowLayout, vodCategories , "vod");
                vodListView.setAdapter(stalkerVodAdapter);
                vodListView.setOnItemClickListener(new HideCatItemClickListener(this , categoryDatabase));

                stalkerSeriesAdapter = new CategoryCheckAdapter(HideCatActivity.this, rowLayout, seriesCategories , "series");
                seriesListView.setAdapter(stalkerSeriesAdapter);
                seriesListView.setOnItemClickListener(new SeriesCategoryClickListener(this , categoryDatabase));

                // Shown only after all three adapters are set. An exception above leaves the
                // toggles hidden.
                tvCatLayout.setVisibility(View.VISIBLE);
                vodCatLayout.setVisibility(View.VISIBLE);
                seriesCatLayout.setVisibility(View.VISIBLE);
            }
            catch (Exception e){
                e.printStackTrace();
            }
        }
    }

    // Blocks every live category of the stalker portal.
    public class StalkerCatSaveTask extends AsyncTask<String, String, String> {


        /**
         * Shows connecting_indicator while cattable is rewritten; onPostExecute hides it.
         */
        protected void onPreExecute() {
            super.onPreExecute();
            View connectingIndicator = findViewById(R.id.connecting_indicator);
            connectingIndicator.setVisibility(View.VISIBLE);
        }

        @Override
        protected String doInBackground(String... arrays) {
            try {
                // If the live list is not bound, nothing is written and cattable keeps its
                // entries.
                if(liveListView == null || stalkerLiveAdapter == null) return "";
                CategoryDatabase db = new CategoryDatabase(HideCatActivity.this);
                // Cleared before writing, so each name is stored once. For example, with one name
                // already blocked and three live categories, the table ends with three entries,
                // not four. With no categories, the table is simply left empty.
                db.clearTable("cattable");
                if(liveCategories == null || liveCategories.isEmpty()) return "";
                for(String categoryName : liveCategories){
                    db.addCategory(AppConstants.appKey + categoryName , "cattable");
                }
            }
            catch (Exception e){
                e.printStackTrace();
            }
            return "";
        }

        protected void onPostExecute(String result) {
            try {
                // Refreshes the list after the table rewrite, then hides the indicator.
                stalkerLiveAdapter.notifyDataSetChanged();
                View connectingIndicator = findViewById(R.id.connecting_indicator);
                connectingIndicator.setVisibility(View.GONE);
            }
            catch (Exception e){
                e.printStackTrace();
            }
        }
    }

    // Blocks every VOD category of the stalker portal.
    public class StalkerMovieSaveTask extends AsyncTask<String, String, String> {


        /**
         * Shows the indicator while movietable is rewritten.
         */
        protected void onPreExecute() {
            super.onPreExecute();
            View connectingIndicator = findViewById(R.id.connecting_indicator);
            connectingIndicator.setVisibility(View.VISIBLE);
        }

        @Override
        protected String doInBackground(String... arrays) {
            try {
                // Same steps as StalkerCatSaveTask, applied to movietable with the VOD vector and
                // adapter.
                if(vodListView == null || stalkerVodAdapter == null) return "";
                CategoryDatabase db = new CategoryDatabase(HideCatActivity.this);
                db.clearTable("movietable");
                if(vodCategories == null || vodCategories.isEmpty()) return "";
                for(String categoryName : vodCategories){
                    db.addCategory(AppConstants.appKey + categoryName , "movietable");
                }
            }
            catch (Exception e){
                e.printStackTrace();
            }
            return "";
        }

        protected void onPostExecute(String result) {
            try {
                // Refreshes the VOD list and hides the indicator.
                stalkerVodAdapter.notifyDataSetChanged();
                View connectingIndicator = findViewById(R.id.connecting_indicator);
                connectingIndicator.setVisibility(View.GONE);
            }
            catch (Exception e){
                e.printStackTrace();
            }
        }
    }

    // Blocks every series category of the stalker portal.
    public class StalkerSeriesSaveTask extends AsyncTask<String, String, String> {


        /**
         * Shows the indicator while seriestable is rewritten.
         */
        protected void onPreExecute() {
            super.onPreExecute();
            View connectingIndicator = findViewById(R.id.connecting_indicator);
            connectingIndicator.setVisibility(View.VISIBLE);
        }

        @Override
        protected String doInBackground(String... arrays) {
            try {
                // Same steps as StalkerCatSaveTask, applied to seriestable with the series vector
                // and adapter.
                if(seriesListView == null || stalkerSeriesAdapter == null) return "";
                CategoryDatabase db = new CategoryDatabase(HideCatActivity.this);
                db.clearTable("seriestable");
                if(seriesCategories == null || seriesCategories.isEmpty()) return "";
                for(String categoryName : seriesCategories){
                    db.addCategory(AppConstants.appKey + categoryName , "seriestable");
                }
            }
            catch (Exception e){
                e.printStackTrace();
            }
            return "";
        }

        protected void onPostExecute(String result) {
            try {
                // Refreshes the series list and hides the indicator.
                stalkerSeriesAdapter.notifyDataSetChanged();
                View connectingIndicator = findViewById(R.id.connecting_indicator);
                connectingIndicator.setVisibility(View.GONE);
            }
            catch (Exception e){
                e.printStackTrace();
            }
        }
    }

    // Blocks every live category of the player account.
    public class PlayerCatSaveTask extends AsyncTask<String, String, String> {


        /**
         * Shows the indicator while catptable is rewritten.
         */
        protected void onPreExecute() {
            super.onPreExecute();
            View connectingIndicator = findViewById(R.id.connecting_indicator);
            connectingIndicator.setVisibility(View.VISIBLE);
        }

        @Override
        protected String doInBackground(String... arrays) {
            try {
                // Requires setupAdapters to have run; otherwise catptable is left unchanged.
                if(liveListView == null || liveAdapter == null) return "";
                PlayerCategoryDb db = new PlayerCategoryDb(HideCatActivity.this);
                // Cleared before every live name is added, so the table holds each name once, or
                // nothing if liveCategories is empty.
                db.clearTable("catptable");
                if(liveCategories == null || liveCategories.isEmpty()) return "";
                for(String categoryName : liveCategories){
                    db.addCategory(AppConstants.appKey + categoryName , "catptable");
                }
            }
            catch (Exception e){
                e.printStackTrace();
            }
            return "";
        }

        protected void onPostExecute(String result) {
            try {
                // Refreshes the player live list and hides the indicator.
                liveAdapter.notifyDataSetChanged();
                View connectingIndicator = findViewById(R.id.connecting_indicator);
                connectingIndicator.setVisibility(View.GONE);
            }
            catch (Exception e){
                e.printStackTrace();
            }
        }
    }

    // Blocks every VOD category of the player account.
    public class PlayerMovieSaveTask extends AsyncTask<String, String, String> {


        /**
         * Shows the indicator while movieptable is rewritten.
         */
        protected void onPreExecute() {
            super.onPreExecute();
            View connectingIndicator = findViewById(R.id.connecting_indicator);
            connectingIndicator.setVisibility(View.VISIBLE);
        }

        @Override
        protected String doInBackground(String... arrays) {
            try {
                // Same steps as PlayerCatSaveTask, applied to movieptable with the VOD vector and
                // adapter.
                if(vodListView == null || vodAdapter == null) return "";
                PlayerCategoryDb db = new PlayerCategoryDb(HideCatActivity.this);
                db.clearTable("movieptable");
                if(vodCategories == null || vodCategories.isEmpty()) return "";
                for(String categoryName : vodCategories){
                    db.addCategory(AppConstants.appKey + categoryName , "movieptable");
                }
            }
            catch (Exception e){
                e.printStackTrace();
            }
            return "";
        }

        protected void onPostExecute(String result) {
            try {
                // Refreshes the player VOD list and hides the indicator.
                vodAdapter.notifyDataSetChanged();
                View connectingIndicator = findViewById(R.id.connecting_indicator);
                connectingIndicator.setVisibility(View.GONE);
            }
            catch (Exception e){
                e.printStackTrace();
            }
        }
    }

    // Blocks every series category of the player account.
    public class PlayerSeriesSaveTask extends AsyncTask<String, String, String> {


        /**
         * Shows the indicator while seriesptable is rewritten.
         */
        protected void onPreExecute() {
            super.onPreExecute();
            View connectingIndicator = findViewById(R.id.connecting_indicator);
            connectingIndicator.setVisibility(View.VISIBLE);
        }

        @Override
        protected String doInBackground(String... arrays) {
            try {
                // Same steps as PlayerCatSaveTask, applied to seriesptable with the series vector
                // and adapter.
                if(seriesListView == null || seriesAdapter == null) return "";
                PlayerCategoryDb db = new PlayerCategoryDb(HideCatActivity.this);
                db.clearTable("seriesptable");
                if(seriesCategories == null || seriesCategories.isEmpty()) return "";
                for(String categoryName : seriesCategories){
                    db.addCategory(AppConstants.appKey + categoryName , "seriesptable");
                }
            }
            catch (Exception e){
                e.printStackTrace();
            }
            return "";
        }

        protected void onPostExecute(String result) {
            try {
                // Refreshes the player series list and hides the indicator.
                seriesAdapter.notifyDataSetChanged();
                View connectingIndicator = findViewById(R.id.connecting_indicator);
                connectingIndicator.setVisibility(View.GONE);
            }
            catch (Exception e){
                e.printStackTrace();
            }
        }
    }
}

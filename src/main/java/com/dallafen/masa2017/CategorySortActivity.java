/*
 * Lets the user reorder live, movie and series categories: names fetched from the server are
 * merged into per-appKey order tables, shown in three RecyclerViews, and written back in their
 * on-screen order when the back key is pressed. onCreate starts a chain in which each shown stage
 * starts the next from onPostExecute: the live response is parsed and merged by
 * LiveCategoriesTask, which then starts the VOD request, and MovieCategoriesTask's completion
 * starts the series request. SeriesCategoriesTask ends the chain by hiding the connecting
 * indicator and building all three adapters from the order tables. The three category vectors are
 * shared with their adapters and persisted by SaveAndExitTask, while the menu key offers a reset
 * that empties the tables and reruns the chain. The hold and release callbacks block focus in the
 * other two lists while an item in one list is held.
 */
package com.dallafen.masa2017;

import com.android.volley.toolbox.Volley;
import app.common.util.text.LogHelper;
import android.app.Dialog;
import android.app.UiModeManager;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.channels.ui.CategoryAdapter3;
import app.channels.ui.MovieAdapter;
import app.channels.ui.SeriesAdapter;
import app.database.CategoryOrderDb;
import app.database.PlayerCategoryDb;
import app.database.SeriesCategoryDatabase;
import app.database.VodCategoryDatabase;
import app.ui.AppConstants;
import app.ui.CategorySortErrorListener;
import app.ui.CategorySortErrorListener;
import app.ui.CategorySortLoadListener;
import app.ui.CategorySortRequest;
import app.ui.CategorySortRequest;
import app.ui.CategorySortTaskStarter;
import app.ui.AppState;
import app.ui.PortalModels.CategoryItem;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

import org.json.JSONArray;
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

public class CategorySortActivity extends AppCompatActivity implements CategoryAdapter3.Selectable,
        MovieAdapter.SelectionMarker, SeriesAdapter.SelectionMarker, CategoryAdapter3.HoldListener,
        CategoryAdapter3.HoldReleaseListener, MovieAdapter.HoldListener, MovieAdapter.ReleaseListener,
        SeriesAdapter.HoldListener, SeriesAdapter.ReleaseListener {


    /**
     * Set in onDestroy; clockUpdater checks it so it stops reposting itself once the activity is
     * gone.
     */
    public boolean destroyed;
    /**
     * Joined directly with "app.apk" in onActivityResult, so any directory stored here must carry
     * its own trailing separator.
     */
    public String appDirectory="";
    public RecyclerView tvListView;
    public CategoryAdapter3 liveAdapter;
    public PlayerCategoryDb dbHelper;
    public CategoryOrderDb liveDb;
    public VodCategoryDatabase movieDb;
    public SeriesCategoryDatabase seriesDb;
    /**
     * Movie and series lists, configured the same way as tvListView in populateAdapters.
     */
    public RecyclerView moviesListView, seriesListView;
    public MovieAdapter movieAdapter;
    public SeriesAdapter seriesAdapter;

    public TextView dateView, timeView, dayView;
    public RelativeLayout topLayout;
    public DisplayMetrics displayMetrics;
    public UiModeManager uiModeManager;
    /**
     * Category items in display order. populateAdapters appends the stored order into these and
     * passes the same instances to the adapters, and SaveAndExitTask writes them back in this
     * order, so they must be cleared before each repopulate or every item would appear twice.
     */
    public Vector<CategoryItem> liveCategories = new Vector<>();
    public Vector<CategoryItem> movieCategories = new Vector<>();
    public Vector<CategoryItem> seriesCategories = new Vector<>();
    /**
     * Server category names left after dropping those listed in dbHelper's matching table; filled
     * by the parse tasks on a background thread and then passed to the save methods.
     */
    public Vector<String> liveNames = new Vector<>();
    public Vector<String> movieNames = new Vector<>();
    public Vector<String> seriesNames = new Vector<>();

    /**
     * Form fields for the next category request. Each load method replaces the whole map with
     * username, password and its own action, and the getParams override in sendCategoryRequest
     * copies whichever map is current when Volley builds the body.
     */
    public HashMap<String, String> requestParams;
    /**
     * Created on first use by getCategoryQueue, shared by all three requests, and stopped in
     * onDestroy.
     */
    private RequestQueue categoryQueue;
    /**
     * Refreshes the day, date and time views, then reposts itself 20000 ms (20 s) later until
     * destroyed is set; onCreate does the first refresh and the first post.
     */
    public Runnable clockUpdater = new Runnable() {
        @Override
        public void run() {
            try {
                Calendar calendar = Calendar.getInstance();
                // The formatters use the default locale, so day and month names follow the device
                // language; HH:mm is the 24-hour clock, e.g. 14:05.
                SimpleDateFormat dayFormat = new SimpleDateFormat("EEEE");
                SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MMMM yyyy");
                SimpleDateFormat timedateFormat = new SimpleDateFormat("HH:mm");
                // The views are looked up in onCreate and can be null if the layout lacks them;
                // the reschedule below still happens in that case.
                if (dayView != null && dateView != null && timeView != null) {
                    dayView.setText(dayFormat.format(calendar.getTime()));
                    dateView.setText(dateFormat.format(calendar.getTime()));
                    timeView.setText(timedateFormat.format(calendar.getTime()));
                }
                if (!destroyed)
                    new Handler().postDelayed(clockUpdater, 20000);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };
    public LinearLayout liveLayout, vodLayout, seriesLayout;


    /**
     * Picks the TV or phone layout, sets the header background, opens the four databases, starts
     * the category chain and the clock, and keeps the system bars hidden.
     */
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        uiModeManager = (UiModeManager) getSystemService(UI_MODE_SERVICE);
        // HomeActivity.isTvMode decides from the UI mode and screen density; both layouts must
        // define every view id looked up below.
        if (HomeActivity.isTvMode(uiModeManager, displayMetrics.densityDpi))
            setContentView(R.layout.activity_sort_category_tv);
        else
            setContentView(R.layout.activity_sort_category);

        try {
            topLayout = (RelativeLayout) findViewById(R.id.top_relative_layout);
            // The header gets a solid colour while the image loads or if it fails; onLoadCleared
            // does nothing, so the last background stays.
            Glide.with(this).load(R.drawable.back111).into(new CustomTarget() {
                                                      @Override
                                                      public void onLoadStarted(Drawable drawable) {
                                                          topLayout.setBackgroundColor(ContextCompat.getColor(CategorySortActivity.this,R.color.colorSettingBackground));
                                                      }

                                                      @Override
                                                      public void onResourceReady(Object obj, Transition transition) {
                                                          Drawable drawable = (Drawable) obj;
                                                          topLayout.setBackground(drawable);
                                                      }

                                                      @Override
                                                      public void onLoadFailed(Drawable drawable) {
                                                          topLayout.setBackgroundColor(ContextCompat.getColor(CategorySortActivity.this,R.color.colorSettingBackground));
                                                      }

                                                      @Override
                                                      public void onLoadCleared(Drawable drawable) {

                                                      }
                                                  }
                    );
        } catch (Exception e) {
            // Reached only if starting the Glide load itself throws; the header then gets the same
            // solid colour.
            topLayout.setBackgroundColor(ContextCompat.getColor(CategorySortActivity.this,R.color.colorSettingBackground));
            e.printStackTrace();
        }


        // Hidden first; loadCategories shows it again at once, and the chain hides it on a request
        // error or after the series step.
        hideConnectingIndicator();
        // Clears the shared static movie name list that ResetDataTask also clears.
        AppState.movieNames.clear();
        // dbHelper holds the three tables whose appKey-prefixed names are left out of server
        // lists; liveDb, movieDb and seriesDb hold the saved order for each appKey.
        dbHelper = new PlayerCategoryDb(this);
        liveDb = new CategoryOrderDb(this);
        movieDb = new VodCategoryDatabase(this);
        seriesDb = new SeriesCategoryDatabase(this);


        HomeActivity.hideSystemUi(this);
        ImageView transImg = (ImageView) findViewById(R.id.trans_image);
        tvListView = (RecyclerView) findViewById(R.id.tv_list_rv);
        moviesListView = (RecyclerView) findViewById(R.id.movies_list_rv);
        seriesListView = (RecyclerView) findViewById(R.id.series_list_rv);
        liveLayout = (LinearLayout) findViewById(R.id.main_live_layout);
        vodLayout = (LinearLayout) findViewById(R.id.main_vod_layout);
        seriesLayout = (LinearLayout) findViewById(R.id.main_series_layout);


        // populateAdapters appends to these vectors, so they start empty before the first load.
        liveCategories.clear();
        movieCategories.clear();
        seriesCategories.clear();

        // Starts the live request; the lists stay empty until SeriesCategoriesTask calls
        // populateAdapters at the end of the chain.
        loadCategories();
        try {
            AppConstants.serverType.equals("stalker");
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            dayView = (TextView) findViewById(R.id.vod_day);
            dateView = (TextView) findViewById(R.id.vod_date);
            timeView = (TextView) findViewById(R.id.vod_time);
            Calendar calendar = Calendar.getInstance();
            SimpleDateFormat dayFormat = new SimpleDateFormat("EEEE");
            SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MMMM yyyy");
            SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm");
            // Paints the clock once right away, so the views do not wait 20 s for clockUpdater's
            // first run.
            dayView.setText(dayFormat.format(calendar.getTime()));
            dateView.setText(dateFormat.format(calendar.getTime()));
            timeView.setText(timeFormat.format(calendar.getTime()));
            new Handler().postDelayed(clockUpdater, 20000);
        } catch (Exception e) {
            e.printStackTrace();
        }

        getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
            public void onSystemUiVisibilityChange(int visibility) {
                // Detect when the navigation bar comes back and hide it again
                if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0 ||
                        (visibility & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) == 0) {
                    // Re-hides the bars 2000 ms after either the fullscreen or the hide-navigation
                    // flag is cleared, so bars brought back by a swipe stay usable for two
                    // seconds.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            HomeActivity.hideSystemUi(CategorySortActivity.this);
                        }
                    }, 2000);
                }
            }
        });
    }

    /**
     * Builds each list from its order table for the current appKey, skipping any list whose
     * database helper is null. It appends to the category vectors rather than replacing them, so
     * callers clear them first, as onCreate and ResetDataTask do. Each adapter gets the activity
     * as its selection, hold and release listener, along with its layout manager and display info.
     * One try covers all three, so an exception while building one list leaves the lists after it
     * unbuilt.
     */
    public final void populateAdapters() {
        try {
            if (liveDb != null) {
                LinearLayoutManager layoutManager = new LinearLayoutManager(this, 1, false);
                tvListView.setLayoutManager(layoutManager);
                tvListView.setHasFixedSize(true);
                // With no item animator, moves and data changes show without animation.
                tvListView.setItemAnimator(null);

                // Reads the order that the save methods just wrote, so items appear in saved order
                // with new and adult names placed as those methods decide.
                liveCategories.addAll(liveDb.getCategoryItems(AppConstants.appKey));
                liveAdapter = new CategoryAdapter3(this, liveCategories, this, layoutManager, this, this, uiModeManager, displayMetrics);
                liveAdapter.setHasStableIds(true);

                tvListView.setAdapter(liveAdapter);

            }

            if (movieDb != null) {
                LinearLayoutManager layoutManager = new LinearLayoutManager(this, 1, false);
                moviesListView.setLayoutManager(layoutManager);
                moviesListView.setHasFixedSize(true);
                moviesListView.setItemAnimator(null);

                movieCategories.addAll(movieDb.getCategoryItems(AppConstants.appKey));
                movieAdapter = new MovieAdapter(this, movieCategories, this, layoutManager, this, this, uiModeManager, displayMetrics);
                movieAdapter.setHasStableIds(true);

                moviesListView.setAdapter(movieAdapter);

            }
            if (seriesDb != null) {
                LinearLayoutManager layoutManager = new LinearLayoutManager(this, 1, false);
                seriesListView.setLayoutManager(layoutManager);
                seriesListView.setHasFixedSize(true);
                seriesListView.setItemAnimator(null);


                seriesCategories.addAll(seriesDb.getCategoryItems(AppConstants.appKey));
                seriesAdapter = new SeriesAdapter(this, seriesCategories, this, layoutManager, this, this, uiModeManager, displayMetrics);
                seriesAdapter.setHasStableIds(true);
                seriesListView.setAdapter(seriesAdapter);

            }

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Shows the indicator and then starts the chain. Each step has its own try, so a layout
     * without the indicator view does not stop loading.
     */
    public final void loadCategories() {
        try {
            findViewById(R.id.connecting_indicator).setVisibility(View.VISIBLE);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            loadLiveCategories();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Replaces requestParams with a new map whose action asks for live categories, then sends it.
     */
    public final void loadLiveCategories() {
        try {
            this.requestParams = new HashMap<>();
            this.requestParams.clear();
            this.requestParams.put("username", AppConstants.currentUsername);
            this.requestParams.put("password", AppConstants.currentPassword);
            this.requestParams.put("action", "get_live_categories");
            sendCategoryRequest();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Creates the Volley queue lazily, so all three requests share one queue that onDestroy can
     * stop.
     */
    private RequestQueue getCategoryQueue() {
        if (categoryQueue == null)
            categoryQueue = Volley.newRequestQueue(this);
        return categoryQueue;
    }

    /**
     * Posts the live request to AppConstants.expiryDateKey followed by xtreamPlayerApiPath. A
     * successful raw body goes to LiveCategoriesTask, which parses it off the main thread. On
     * failure only the indicator is hidden, so the VOD and series requests never start and no
     * adapters are built.
     */
    public final void sendCategoryRequest() {
        RequestQueue requestQueue = getCategoryQueue();
        Request stringRequest = new StringRequest(1, AppConstants.expiryDateKey + (AppConstants.xtreamPlayerApiPath), new Response.Listener() {
                                                              @Override
                                                              public void onResponse(Object response) {
                                                                  String s = (String) response;
                                                                  try {
                                                                      new LiveCategoriesTask().execute(s);
                                                                  } catch (Exception e) {
                                                                      // If the task cannot be started, the indicator is
                                                                      // hidden so the screen does not show a spinner
                                                                      // forever.
                                                                      hideIndicatorOn(CategorySortActivity.this);
                                                                      e.printStackTrace();
                                                                  }
                                                              }
                                                          }, new Response.ErrorListener() {
                                                              @Override
                                                              public void onErrorResponse(VolleyError volleyError) {
                                                                  hideIndicatorOn(CategorySortActivity.this);
                                                              }
                                                          }
        ) {


            @Override
            public Map<String, String> getHeaders() {
                // LogHelper.of builds the single header map that declares a form-encoded body.
                return LogHelper.of("Content-Type", "application/x-www-form-urlencoded");
            }


            @Override
            public Map<String, String> getParams() {
                // With no map there are no form fields to send.
                if (requestParams == null) {
                    return null;
                }
                // Copies the map so Volley gets its own instance, independent of later
                // replacements of requestParams.
                Map<String, String> params = new HashMap<>();
                for (String key : requestParams.keySet()) {
                    params.put(key, requestParams.get(key));
                }
                return params;
            }
        };
        // DefaultRetryPolicy arguments are a 10000 ms timeout, one retry and a backoff multiplier
        // of 1.0, so the retry uses the same timeout.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(10000, 1, 1.0f));
        // Caching is off, so every load asks the server for a fresh list.
        stringRequest.setShouldCache(false);
        requestQueue.add(stringRequest);

    }


    /**
     * Parses the live response, merges it into liveDb through saveLiveCategories, then starts the
     * VOD request from onPostExecute on the main thread.
     */
    public class LiveCategoriesTask extends AsyncTask<String, Boolean, String> {
        public LiveCategoriesTask() {
        }

        @Override
        public String doInBackground(String... strings) {
            try {
                liveNames.clear();
                // Entries are compared as appKey followed by the name: with appKey "k1" and
                // category "Sports", "k1Sports" in catptable drops Sports from liveNames.
                Vector categories = dbHelper.getCategories("catptable");
                // The body must be a JSON array of objects that each have category_name; a parse
                // or key error is caught, and the save is skipped for this load.
                JSONArray array = new JSONArray(strings[0]);
                int i = 0;
                while (i < array.length()) {
                    if (!categories.contains(AppConstants.appKey + array.getJSONObject(i).getString("category_name")))
                        liveNames.add(array.getJSONObject(i).getString("category_name"));
                    i++;
                }
                saveLiveCategories(liveNames);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return "";
        }

        @Override
        public void onPostExecute(String s) {
            try {
                // Runs even when parsing failed, so the chain still moves on to VOD.
                startVodCategoryLoad(CategorySortActivity.this);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Confirmed from the reset dialog: shows the indicator, empties stored data in the background,
     * then clears the on-screen lists and reruns the whole load chain.
     */
    public class ResetDataTask extends AsyncTask<String, Boolean, String> {
        public ResetDataTask() {
        }


        @Override
        public void onPreExecute() {
            super.onPreExecute();
            showIndicatorOn(CategorySortActivity.this);
        }

        @Override
        public String doInBackground(String... strings) {
            try {
                // When serverType is "stalker" the tables are kept, and only the in-memory name
                // lists are cleared.
                if (!AppConstants.serverType.equals("stalker")) {
                    dbHelper.clearTable("catptable");
                    dbHelper.clearTable("movieptable");
                    dbHelper.clearTable("seriesptable");
                    // With the order tables empty, the next save methods take their first-load
                    // branch, so each list comes back in plain server order.
                    liveDb.clearTable(AppConstants.appKey);
                    movieDb.clearCategories(AppConstants.appKey);
                    seriesDb.clearCategories(AppConstants.appKey);
                }
                liveNames.clear();
                movieNames.clear();
                seriesNames.clear();
                AppState.movieNames.clear();

            } catch (Exception e) {
                e.printStackTrace();
            }
            return "";
        }

        @Override
        public void onPostExecute(String s) {
            try {
                hideIndicatorOn(CategorySortActivity.this);
                // The adapters hold these same vectors, so clearing and notifying empties the
                // lists on screen until populateAdapters builds new adapters at the end of the
                // rerun chain.
                liveCategories.clear();
                movieCategories.clear();
                seriesCategories.clear();
                if (liveAdapter != null) {
                    liveAdapter.notifyDataSetChanged();
                }
                if (movieAdapter != null) {
                    movieAdapter.notifyDataSetChanged();
                }
                if (seriesAdapter != null) {
                    seriesAdapter.notifyDataSetChanged();
                }
                checkPortalType();
                loadCategories();

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public final void checkPortalType() {
        try {
            AppConstants.serverType.equals("stalker");
        } catch (Exception e) {
            e.printStackTrace();

        }
    }


    /**
     * Static forwards so inner tasks can reach the activity's indicator and load methods.
     */
    public static void hideIndicatorOn(CategorySortActivity categorySortActivity) {
        categorySortActivity.hideConnectingIndicator();
    }

    public static void showIndicatorOn(CategorySortActivity categorySortActivity) {
        categorySortActivity.showConnectingIndicator();
    }

    public static void startSeriesCategoryLoad(CategorySortActivity categorySortActivity) {
        categorySortActivity.loadSeriesCategories();
    }


    /**
     * Last request in the chain, to the same API path as live and VOD.
     */
    public final void loadSeriesCategories() {
        // Uses the same URL, retry and cache settings as sendCategoryRequest; responses go to
        // CategorySortTaskStarter and errors to CategorySortErrorListener, both built on this
        // activity.
        this.requestParams = new HashMap<>();
        this.requestParams.clear();
        this.requestParams.put("username", AppConstants.currentUsername);
        this.requestParams.put("password", AppConstants.currentPassword);
        this.requestParams.put("action", "get_series_categories");
        RequestQueue requestQueue = getCategoryQueue();
        CategorySortRequest stringRequest = new CategorySortRequest(this, 1, AppConstants.expiryDateKey + (AppConstants.xtreamPlayerApiPath), new CategorySortTaskStarter(this), new CategorySortErrorListener(this));
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(10000, 1, 1.0f));
        stringRequest.setShouldCache(false);
        requestQueue.add(stringRequest);
    }

    /**
     * Any failure, such as the layout lacking the indicator view, is caught and printed.
     */
    public final void showConnectingIndicator() {
        try {
            findViewById(R.id.connecting_indicator).setVisibility(View.VISIBLE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final void hideConnectingIndicator() {
        try {
            findViewById(R.id.connecting_indicator).setVisibility(View.GONE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Same filtering as LiveCategoriesTask, against movieptable and through saveMovieCategories;
     * onPostExecute then starts the series request whether or not parsing succeeded.
     */
    public class MovieCategoriesTask extends AsyncTask<String, Boolean, String> {
        public MovieCategoriesTask() {
        }


        @Override
        public String doInBackground(String... strings) {
            try {
                movieNames.clear();
                Vector categories = dbHelper.getCategories("movieptable");
                JSONArray array = new JSONArray(strings[0]);
                int i = 0;
                while (i < array.length()) {
                    if (!categories.contains(AppConstants.appKey + array.getJSONObject(i).getString("category_name"))) {
                        movieNames.add(array.getJSONObject(i).getString("category_name"));
                    }
                    i++;
                }
                saveMovieCategories(movieNames);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return "";
        }

        @Override
        public void onPostExecute(String s) {
            try {
                startSeriesCategoryLoad(CategorySortActivity.this);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Last stage: filters series names against seriesptable and merges them into seriesDb. Because
     * populateAdapters reads all three order tables, the live and movie lists also first appear
     * only when this task finishes.
     */
    public class SeriesCategoriesTask extends AsyncTask<String, Boolean, String> {
        public SeriesCategoriesTask() {
        }


        @Override
        public String doInBackground(String... strings) {
            try {
                seriesNames.clear();
                Vector categories = dbHelper.getCategories("seriesptable");
                JSONArray array = new JSONArray(strings[0]);
                int i = 0;
                while (i < array.length()) {
                    if (!categories.contains(AppConstants.appKey + array.getJSONObject(i).getString("category_name"))) {
                        seriesNames.add(array.getJSONObject(i).getString("category_name"));
                    }
                    i++;
                }
                saveSeriesCategories(seriesNames);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return "";
        }

        @Override
        public void onPostExecute(String s) {
            try {
                hideIndicatorOn(CategorySortActivity.this);
                populateAdapters();
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * Blocks focus in the live and VOD layouts so only the series layout's children can take focus
     * while an item is held; onRelease undoes this.
     */
    @Override
    public void onHold() {
        try {
            liveLayout.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
            vodLayout.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Blocks the live and series layouts, leaving only the movie layout focusable; onRelease2
     * undoes this.
     */
    @Override
    public void onHold2() {
        try {
            liveLayout.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
            seriesLayout.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Blocks the VOD and series layouts, leaving only the live layout focusable; onHoldReleased
     * undoes this.
     */
    @Override
    public void onHoldSet() {
        try {
            vodLayout.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
            seriesLayout.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Restores normal focus to the live and series layouts that onHold2 blocked.
     */
    @Override
    public void onRelease2() {
        try {
            liveLayout.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
            seriesLayout.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Restores normal focus to the VOD and series layouts that onHoldSet blocked.
     */
    @Override
    public void onHoldReleased() {
        try {
            vodLayout.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
            seriesLayout.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Restores normal focus to the live and VOD layouts that onHold blocked.
     */
    @Override
    public void onRelease() {
        try {
            liveLayout.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
            vodLayout.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sets destroyed so clockUpdater stops reposting, and stops the shared queue so it dispatches
     * no further requests.
     */
    @Override
    public void onDestroy() {
        try {
            destroyed = true;
            if (categoryQueue != null)
                categoryQueue.stop();
            hideConnectingIndicator();
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onDestroy();
    }

    /**
     * Back is consumed and returns true, so the activity is not closed by the default handling
     * before the order is saved; SaveAndExitTask finishes it afterwards. Menu opens the reset
     * dialog and then still passes the event on to the default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            try {
                new SaveAndExitTask().execute();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_MENU) {
            try {
                showResetDialog();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return super.onKeyDown(keyCode, event);

    }

    /**
     * Each table is emptied and then refilled in list order, so the stored order matches the
     * on-screen order exactly. A table whose helper is null or whose list is empty keeps its old
     * contents.
     */
    public class SaveAndExitTask extends AsyncTask<String, Boolean, String> {
        @Override
        public void onPreExecute() {
            super.onPreExecute();
            // The indicator stays visible until the writes end and onPostExecute hides it.
            showIndicatorOn(CategorySortActivity.this);
        }

        @Override
        public String doInBackground(String... strings) {
            try {
                if (liveDb != null && !liveCategories.isEmpty()) {
                    liveDb.clearTable(AppConstants.appKey);
                    for (CategoryItem item : liveCategories) {
                        liveDb.addCategory(item.name, AppConstants.appKey);
                    }
                }

                if (movieDb != null && !movieCategories.isEmpty()) {
                    movieDb.clearCategories(AppConstants.appKey);
                    for (CategoryItem item : movieCategories) {
                        movieDb.addCategory(item.name, AppConstants.appKey);
                    }
                }

                if (seriesDb != null && !seriesCategories.isEmpty()) {
                    seriesDb.clearCategories(AppConstants.appKey);
                    for (CategoryItem item : seriesCategories) {
                        seriesDb.addCategory(item.name, AppConstants.appKey);
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
            return "";
        }

        @Override
        public void onPostExecute(String s) {
            try {
                hideIndicatorOn(CategorySortActivity.this);
                // finish runs only after doInBackground returns, so leaving always follows the
                // save attempt, even one that threw part way through.
                finish();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Builds a dialog from restore_dialog: OK dismisses it and starts ResetDataTask, and Cancel
     * only dismisses it.
     */
    public void showResetDialog() {
        try {
            Dialog dialog = new Dialog(this);
            View view = getLayoutInflater().inflate(R.layout.restore_dialog, null);
            Button okButton = (Button) view.findViewById(R.id.exit_ok_button);
            Button cancelButton = (Button) view.findViewById(R.id.exit_cancel_button);

            dialog.requestWindowFeature(1);
            dialog.setContentView(view);
            try {
                // A transparent window background lets the inflated layout draw its own shape; a
                // failure here is caught so the dialog still shows.
                dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
            } catch (Exception e) {
                e.printStackTrace();
            }

            okButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        if (dialog.isShowing())
                            dialog.dismiss();
                        new ResetDataTask().execute();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (dialog.isShowing())
                        dialog.dismiss();

                }
            });
            dialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Static forward used by LiveCategoriesTask to start the VOD step.
     */
    public static void startVodCategoryLoad(CategorySortActivity categorySortActivity) {
        categorySortActivity.loadVodCategories();
    }

    /**
     * Replaces requestParams with the VOD action and sends it with the same URL, retry and cache
     * settings; responses go to CategorySortLoadListener and errors to CategorySortErrorListener.
     */
    public final void loadVodCategories() {
        this.requestParams = new HashMap<>();
        this.requestParams.clear();
        this.requestParams.put("username", AppConstants.currentUsername);
        this.requestParams.put("password", AppConstants.currentPassword);
        this.requestParams.put("action", "get_vod_categories");
        RequestQueue requestQueue = getCategoryQueue();
        CategorySortRequest stringRequest = new CategorySortRequest(this, 1, AppConstants.expiryDateKey + (AppConstants.xtreamPlayerApiPath), new CategorySortLoadListener(this), new CategorySortErrorListener(this));
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(10000, 1, 1.0f));
        stringRequest.setShouldCache(false);
        requestQueue.add(stringRequest);
    }


    /**
     * Same merge as saveLiveCategories, against seriesDb and seriesptable; the only difference is
     * that stale names are deleted with a direct SQL delete instead of a helper call.
     */
    public final void saveSeriesCategories(Vector<String> vector) {
        try {
            Vector adultNames = new Vector();
            Vector<String> savedNames = seriesDb.getCategories(AppConstants.appKey);
            // First load for this appKey: the names are written in server order, with no adult
            // reordering.
            if (savedNames.isEmpty()) {
                seriesDb.clearCategories(AppConstants.appKey);
                for (String name : vector) {
                    seriesDb.addCategory(name, AppConstants.appKey);
                }
                return;
            }
            adultNames.clear();
            Iterator savedIterator = savedNames.iterator();

            while (savedIterator.hasNext()) {
                String savedName = (String) savedIterator.next();
                // A saved name is dropped only if the server no longer sends it and it is not
                // listed in seriesptable, so names filtered out by the task keep their saved
                // place.
                if (!vector.contains(savedName) && !dbHelper.getCategories("seriesptable").contains(AppConstants.appKey + savedName)) {
                    // The table name comes from sanitizeTableName on appKey; ensureTable runs
                    // before the delete, which matches rows on the catName column, and the
                    // connection is closed afterwards.
                    String tableName = seriesDb.sanitizeTableName(AppConstants.appKey);
                    seriesDb.ensureTable(tableName);
                    SQLiteDatabase writableDatabase = seriesDb.getWritableDatabase();
                    writableDatabase.delete(tableName, "catName = ?", new String[]{String.valueOf(savedName)});
                    writableDatabase.close();
                }
            }
            savedNames.clear();
            // Re-reads the order after the deletions so the rebuild below keeps only surviving
            // names.
            savedNames.addAll(seriesDb.getCategories(AppConstants.appKey));
            seriesDb.clearCategories(AppConstants.appKey);
            for (String name : vector) {
                // Only names not already saved are placed here, so new non-adult categories go
                // before the user's saved order.
                if (!savedNames.contains(name)) {
                    // Adult categories are appended after all others
                    if (!name.toLowerCase().contains("adults") && !name.toLowerCase().contains("adult")) {
                        seriesDb.addCategory(name, AppConstants.appKey);
                    } else {
                        adultNames.add(name);
                    }
                }
            }

                // Saved names follow in their saved order, including saved adult ones; only newly
                // seen adult names are moved to the end.
                for (String savedName : savedNames) {
                    seriesDb.addCategory(savedName, AppConstants.appKey);
                }

               // Newly seen names containing "adult" in any letter case go last, in server order.
               Iterator adultIterator = adultNames.iterator();

            while (adultIterator.hasNext()) {

                seriesDb.addCategory((String) adultIterator.next(), AppConstants.appKey);
            }



        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Same merge as saveLiveCategories, against movieDb and movieptable, with stale names deleted
     * through a direct SQL delete on the sanitized table's catName column.
     */
    public final void saveMovieCategories(Vector<String> vector) {
        try {
            Vector adultNames = new Vector();
            Vector<String> savedNames = movieDb.getCategories(AppConstants.appKey);
            // First load for this appKey: server order as is.
            if (savedNames.isEmpty()) {
                movieDb.clearCategories(AppConstants.appKey);
                for (String name : vector) {
                    movieDb.addCategory(name, AppConstants.appKey);
                }
                return;
            }
            adultNames.clear();
            Iterator savedIterator = savedNames.iterator();

            while (savedIterator.hasNext()) {
                String savedName = (String) savedIterator.next();
                // Stale only if absent from the server list and not listed in movieptable.
                if (!vector.contains(savedName) && !dbHelper.getCategories("movieptable").contains(AppConstants.appKey + savedName)) {
                    String tableName = movieDb.sanitizeTableName(AppConstants.appKey);
                    movieDb.ensureTable(tableName);
                    SQLiteDatabase writableDatabase = movieDb.getWritableDatabase();
                    writableDatabase.delete(tableName, "catName = ?", new String[]{String.valueOf(savedName)});
                    writableDatabase.close();
                }
            }

            savedNames.clear();
            // Re-read after deletions so only surviving names are re-added below.
            savedNames.addAll(movieDb.getCategories(AppConstants.appKey));
            movieDb.clearCategories(AppConstants.appKey);
            for (String name : vector) {
                if (!savedNames.contains(name)) {
                    // Adult categories are appended after all others
                    if (!name.toLowerCase().contains("adults") && !name.toLowerCase().contains("adult")) {
                        movieDb.addCategory(name, AppConstants.appKey);
                    } else {
                        adultNames.add(name);
                    }
                }
            }

                // Saved order follows the new non-adult names.
                for (String savedName : savedNames) {
                   movieDb.addCategory(savedName, AppConstants.appKey);
                }

                // New adult names are appended last.
                Iterator adultIterator = adultNames.iterator();

            while (adultIterator.hasNext()) {

                movieDb.addCategory((String) adultIterator.next(), AppConstants.appKey);
            }


        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Merges the filtered server names into the saved live order. Saved names that have
     * disappeared are removed, and the table is rebuilt as new non-adult names, then the saved
     * order, then new adult names. Example: saved News, Sports, Kids and server Sports, Movies,
     * Adult Cinema, News with no Kids entry in catptable: Kids is removed, the rebuild gives
     * Movies, News, Sports, Adult Cinema. Any exception after clearTable leaves the table partly
     * rebuilt.
     */
    public final void saveLiveCategories(Vector<String> vector) {
        try {
            Vector adultNames = new Vector();
            Vector<String> savedNames = liveDb.getCategories(AppConstants.appKey);
            // Nothing saved yet for this appKey, so the server order is stored as is.
            if (savedNames.isEmpty()) {
                liveDb.clearTable(AppConstants.appKey);
                for (String name : vector) {
                    liveDb.addCategory(name, AppConstants.appKey);
                }
                return;
            }
            adultNames.clear();
            Iterator savedIterator = savedNames.iterator();

            while (savedIterator.hasNext()) {
                String savedName = (String) savedIterator.next();
                // A name listed in catptable with the appKey prefix keeps its saved place even
                // though the task filtered it out of vector.
                if (!vector.contains(savedName) && !dbHelper.getCategories("catptable").contains(AppConstants.appKey + savedName)) {
                    liveDb.removeCategory(savedName, AppConstants.appKey);
                }

            }
            savedNames.clear();
            // Re-reads the order after removals so the rebuild keeps only surviving names in their
            // saved order.
            savedNames.addAll(liveDb.getCategories(AppConstants.appKey));
            liveDb.clearTable(AppConstants.appKey);
            for (String name : vector) {
                if (!savedNames.contains(name)) {
                    // Adult categories are appended after all others
                    if (!name.toLowerCase().contains("adults") && !name.toLowerCase().contains("adult")) {
                        liveDb.addCategory(name, AppConstants.appKey);
                    } else {
                        adultNames.add(name);
                    }
                }
            }

               Iterator savedNameIterator = savedNames.iterator();

            // Saved names are re-added after the new non-adult ones, in saved order.
            while (savedNameIterator.hasNext()) {
                liveDb.addCategory((String) savedNameIterator.next(), AppConstants.appKey);
            }
           Iterator adultIterator = adultNames.iterator();

           // Newly seen adult names go at the very end.
           while (adultIterator.hasNext()) {

                liveDb.addCategory((String) adultIterator.next(), AppConstants.appKey);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * For request code 79 this starts installing the file appDirectory followed by "app.apk",
     * choosing the intent by SDK level.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        if (requestCode == 79) {
            try {
                Intent settingsIntent = new Intent("android.settings.MANAGE_UNKNOWN_APP_SOURCES").setData(Uri.parse(String.format("package:%s", new Object[]{getPackageName()})));
                if (Build.VERSION.SDK_INT >= 26) {
                    Log.d("CategorySortActivity", "installApkProgramatically: called0");
                    // Without install permission it reopens the unknown-sources settings screen
                    // with the same request code, so returning from it lands here again until
                    // permission is granted.
                    if (!getPackageManager().canRequestPackageInstalls()) {
                        Log.d("CategorySortActivity", "installApkProgramatically: called1");
                        startActivityForResult(settingsIntent, 79);
                        return;
                    }
                    Log.d("CategorySortActivity", "installApkProgramatically: called2");
                    // The content URI comes from the FileProvider whose authority is the package
                    // name followed by ".fileprovider"; that provider must be able to serve this
                    // path.
                    Uri apkUri = FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", new File(appDirectory + "app.apk"));
                    Intent viewIntent = new Intent("android.intent.action.VIEW", apkUri);
                    viewIntent.putExtra("android.intent.extra.NOT_UNKNOWN_SOURCE", true);
                    viewIntent.setDataAndType(apkUri, "application/vnd.android.package-archive");
                    viewIntent.setFlags(268468224);
                    viewIntent.addFlags(1);
                    startActivity(viewIntent);
                } else if (Build.VERSION.SDK_INT < 24) {
                    Intent legacyIntent = new Intent("android.intent.action.VIEW");
                    legacyIntent.setDataAndType(Uri.fromFile(new File(appDirectory + "app.apk")), "application/vnd.android.package-archive");
                    legacyIntent.setFlags(268435456);
                    startActivity(legacyIntent);
                } else {
                    // On SDK 24 and 25, read and write access to the content URI is granted to a
                    // fixed package name, and the install intent is started with the generic
                    // application type.
                    Uri apkUri = FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", new File(appDirectory + "app.apk"));
                    grantUriPermission("com.sols.opti", apkUri, 1);
                    grantUriPermission("com.sols.opti", apkUri, 2);
                    startActivity(new Intent("android.intent.action.INSTALL_PACKAGE").setDataAndType(apkUri, "application/*").setFlags(268435456).addFlags(1).addFlags(2));
                }
            } catch (Exception e) {
                // Only the exception message is logged; the install simply does not start.
                Log.i("CategorySortActivity", LogHelper.newBuilder("").append(e.getMessage()).toString());
            }
        }

    }
}

/*
 * Shows TV series categories in one list and the series of the chosen category in another, loading
 * both page by page from a portal server through StalkerProtocol. Loads are queued as DownloadItem
 * records in downloadQueue: enqueueDownload adds a request unless it is a duplicate,
 * dequeueDownload starts one ListLoadTask at a time under the downloading flag, and
 * onMovieListDownloaded removes the finished head and starts the next. ItemAdapter reports the
 * server's total row count and requests missing pages as rows are drawn or selected. Clicking a
 * series with files fetches its episodes in EpisodeLoadTask and lists them in a dialog. A locked
 * item first asks for a PIN, then either starts PlayerActivity directly or resolves a play link on
 * a StreamResolver thread, while typing in the search box reruns a search into downloadCache.
 */
package com.dallafen.masa2017;

import static app.ui.AuthRunnable.authToken;
import static app.ui.AuthRunnable.currentHost;
import static app.ui.AuthRunnable.hostConfig;
import static app.ui.AuthRunnable.portalMac;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;


import app.ui.AppConstants;
import app.ui.Category;
import app.ui.Category3;
import app.ui.CategoryTextAdapter;
import app.ui.Channel;
import app.ui.DateHelper;
import app.ui.AppState;
import app.ui.Marker;
import app.ui.MarkerInterface;
import app.ui.Movie2;
import app.ui.PinDialogCallback;
import app.ui.SearchFocusListener;
import app.ui.SeriesEntry;
import app.ui.SeriesItemClickListener;
import app.ui.StalkerProtocol;
import app.ui.TvSeriesDismissListener;
import app.ui.UnlockDialog;
import app.channels.ui.EpisodeAdapter;



import java.lang.reflect.Field;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;
import androidx.appcompat.app.AlertDialog;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

/**
 * Implements PinDialogCallback so UnlockDialog reports back through onSubmit and onCancel, and
 * SearchView.OnQueryTextListener so the search box drives onQueryTextChange and onQueryTextSubmit.
 */
public class TvSeriesActivity extends Activity implements PinDialogCallback, MarkerInterface, Marker, SearchView.OnQueryTextListener {
    /**
     * Stays true until the first updateMovieList call fills categoryList, and category clicks are
     * ignored while it is true.
     */
    public boolean firstLoad = true;
    /**
     * The locked item waiting for a PIN; set by the row click handler, read by onSubmit and
     * cleared by onSubmit or onCancel.
     */
    public Movie2 pendingItem;
    public ListView vodList;
    public ListView categoryList;
    public ItemAdapter adapter;
    /**
     * Set in onDestroy so that onMovieListDownloaded stops touching views when a load finishes
     * after teardown.
     */
    public boolean destroyed;
    /**
     * The ListLoadTask started by the most recent dequeueDownload; replaced on every start.
     */
    public ListLoadTask loadTask;
    public Thread loaderThread;
    public StreamResolver resolver;
    public ImageView logoView;
    public TextView nameView;
    public SearchView searchView;
    /**
     * Holds the query with spaces turned into %20 by searchFor; while non-null, ListLoadTask runs
     * a search for any checked category.
     */
    public String searchText = null;
    public String searchDescription = null;
    /**
     * True while a ListLoadTask owns the head of downloadQueue; dequeueDownload starts nothing
     * while it is set.
     */
    public boolean downloading;
    public DateHelper dateParser;
    /**
     * The checked category that collects search results. Code that adds to or clears its items
     * synchronizes on it, because results arrive from the background thread.
     */
    public Category3 downloadCache = new Category3();
    /**
     * The head entry is the load in progress while downloading is true; it is only removed in
     * onMovieListDownloaded.
     */
    public List<DownloadItem> downloadQueue = new ArrayList<DownloadItem>();
    /**
     * Written by EpisodeLoadTask on its background thread and read in its onPostExecute on the UI
     * thread.
     */
    public Vector<SeriesEntry> episodes;
    public AlertDialog errorDialog = null;

    /**
     * Runs on the UI thread from ListLoadTask.onProgressUpdate. The first call binds the category
     * names to categoryList and clears firstLoad; later calls either create the series adapter or
     * refresh it, but only while a download is running.
     */
    public void updateMovieList(Category3 category) {
        if (firstLoad) {
            Log.d("TvSeriesActivity", "onMoviesListUpdate: called if");
            categoryList.setAdapter(new CategoryTextAdapter(TvSeriesActivity.this, AppState.getSeriesNames()));
            categoryList.invalidate();
            firstLoad = false;
        } else {
            Log.d("TvSeriesActivity", "onMoviesListUpdate: called else");
            if (category == null) {
                // With no category given, the first series name is looked up. This needs at least
                // one series in AppState.
                category = Category3.getByTitle(AppState.getSeriesNames().get(0));
            }

            // With no adapter yet, one is created for the given or first category and bound to
            // vodList.
            if (adapter == null && category != null) {
                adapter = new ItemAdapter(this);
                adapter.category = category;
                vodList.setAdapter(adapter);
            } else if (adapter != null && downloading) {
                // A checked search category takes over the list only when the shown category is
                // not itself a search category, so later browse results never replace search
                // results.
                if (category.checked && adapter.category.checked == false) {
                    adapter.category = category;
                }
                adapter.notifyDataSetChanged();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {

                }
            } else {
                // Nothing to bind and no load running, so the list is left as it is.
                return;
            }
            vodList.invalidate();
        }
    }

    /**
     * Starts at most one load. The head is read rather than removed, because onMovieListDownloaded
     * removes it when the task completes and then calls back here for the next entry.
     */
    public void dequeueDownload() {

        if (!downloadQueue.isEmpty() && downloading == false) {
            DownloadItem next = downloadQueue.get(0);
            // Set before execute so that a nested enqueueDownload during this call cannot start a
            // second task.
            downloading = true;
            if (loadTask != null) {
                // Flags the previous task so its retry loop ends and it stops adding search
                // results; the task itself keeps running to onPostExecute.
                loadTask.cancelled = true;
            }
            Log.d("TvSeriesActivity", "dequeueDownload: ");
            loadTask = new ListLoadTask(this, next.category, next.page, next.pageSize);
            loadTask.execute(new String[0]);
            refreshState();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tv_series);
        RelativeLayout panel4=findViewById(R.id.panel4);

        dateParser = new DateHelper();
        // Full screen with no action bar; the system bars are hidden again by openHome whenever
        // they reappear.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        Window v = TvSeriesActivity.this.getWindow();
        v.getDecorView().setSystemUiVisibility(8);
        android.app.ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }


        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            openHome();
        }
        // Shared static lists from an earlier visit are emptied, so the first load below fills
        // them from scratch.
        AppState.seriesItems.clear();
        AppState.series.clear();
        Category3.clearAll();
        Channel.clearAll();
        searchView = (SearchView) findViewById(R.id.searchView1);
        searchView.setIconifiedByDefault(false);
        searchView.setQueryHint("Search ....");


        // The magnifier and close button are found by their framework ids; if either lookup
        // returns null, the exception is caught and the default look stays.
        try {
            int searchIcon = getResources().getIdentifier("android:id/search_mag_icon", null, null);
            ImageView magImage = (ImageView) searchView.findViewById(searchIcon);
            magImage.setImageResource(R.drawable.searchicon);
            int searchCross = getResources().getIdentifier("android:id/search_close_btn", null, null);
            ImageView closeImage = searchView.findViewById(searchCross);
            // A zero-size layout plus GONE makes the close button take no room in the search row.
            LinearLayout.LayoutParams p1 = new LinearLayout.LayoutParams(0, 0);
            closeImage.setLayoutParams(p1);
            closeImage.setVisibility(View.GONE);
        } catch (Exception e) {
            e.printStackTrace();
        }

        int searchPlateId = searchView.getContext().getResources().getIdentifier("android:id/search_plate", null, null);
        View searchPlate = searchView.findViewById(searchPlateId);
        if (searchPlate != null) {
            searchPlate.setBackgroundColor(Color.TRANSPARENT);
        }
        if (searchPlate != null) {
            EditText searchText = searchPlate.findViewById(searchPlate.getContext().getResources().getIdentifier("android:id/search_src_text", null, null));
            if (searchText != null) {
                searchText.setTextColor(Color.WHITE);
                searchText.setHintTextColor(Color.parseColor("#BDBDBD"));
            }

            // Reflection sets the private cursor drawable on the EditText found above, which is
            // the local searchText, not the field. Any failure is ignored and leaves the default
            // cursor.
            try {
                Field mCursorDrawableRes = TextView.class.getDeclaredField("mCursorDrawableRes");
                mCursorDrawableRes.setAccessible(true);
                mCursorDrawableRes.set(searchText, R.drawable.searchview_cursor_color);
            } catch (Exception e) {
            }
        }

        searchView.setOnQueryTextListener(this);
        searchView.setOnQueryTextFocusChangeListener(new SearchFocusListener(this, searchPlate));

        nameView = (TextView) findViewById(R.id.vod_name);
        logoView = (ImageView) findViewById(R.id.vod_logo);

        categoryList = (ListView) findViewById(R.id.cat_list);
        vodList = (ListView) findViewById(R.id.vod_chan_list);
        categoryList.setNextFocusRightId(R.id.vod_chan_list);
        // Category clicks switch the series list to that category and queue its first page when
        // too few rows are loaded.
        categoryList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // The category list is not filled until updateMovieList has run once, so earlier
                // clicks are ignored.
                if (firstLoad == true)
                    return;

                // The position indexes AppState.getSeries() while the list shows
                // AppState.getSeriesNames(), so the two must keep the same order.
                Category3 category = AppState.getSeries().get(position);
                if (adapter == null)
                    adapter = new ItemAdapter(TvSeriesActivity.this);
                adapter.category = category;

                // The inactive "*" category downloads only while seriesItems holds less than one
                // page. Other categories download when the count is still 0 or less than a page is
                // loaded.
                if (category.id.equalsIgnoreCase("*") && category.checked == false) {
                    if (AppState.seriesItems.size() < category.rowLimit) {
                        // Page 0 with a third argument of 1, the same page + 1 form that
                        // ItemAdapter uses for later pages.
                        enqueueDownload(category, 0, 1);
                    }
                } else if (category.totalItems == 0 || category.items.size() < category.rowLimit) {
                    enqueueDownload(category, 0, 1);
                }

                // Rebinding vodList makes it read getCount again, which is the new category's
                // totalItems.
                adapter.notifyDataSetChanged();
                vodList.setAdapter(adapter);
            }
        });


        // A click opens the episode dialog for items with files or asks for a PIN for locked items
        // without files; any other item does nothing.
        vodList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                try {
                    if (isNetworkConnected()) {
                        Category3 category = adapter.category;
                        Movie2 item = null;
                        // Uses the same "*" rule as ItemAdapter.getItem, so the clicked position
                        // maps to the row that was drawn.
                        if (category.id.equalsIgnoreCase("*") && category.checked == false) {
                            if (AppState.seriesItems.size() > position) {
                                item = AppState.seriesItems.get(position);
                            }
                        } else if (category.items.size() > position) {
                            item = category.items.get(position);
                        }
                        if (item != null) {
                            AppState.selectedSeriesItem = item;
                            // hasFiles greater than 0 is checked first, so a locked item that has
                            // files still goes straight to its episode list.
                            if (item.hasFiles > 0) {
                                AppState.selectedSeries = category;
                                Log.d("TvSeriesActivity", "onItemClick: drama viva");
                                new EpisodeLoadTask(category, item).execute();
                            } else if (item.locked) {
                                // a censored item without episodes plays once onSubmit has the PIN
                                pendingItem = item;
                                new UnlockDialog(TvSeriesActivity.this, TvSeriesActivity.this).show();
                            }
                        }
                    } else {
                        Toast.makeText(TvSeriesActivity.this, "Please make sure that device is properly connected to network.", Toast.LENGTH_LONG).show();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(TvSeriesActivity.this, "e: " + e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
                }

            }
        });
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {

        }
        // Moving the selection updates the name and logo preview above the list.
        vodList.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                try {
                    // getItem returns null for a row whose page is not loaded yet (and queues that
                    // page), so the preview is skipped for it.
                    Channel item = (Movie2) adapter.getItem(position);
                    if (item != null) {

                        nameView.setText(item.name);
                        try {
                            // The placeholder shows until Picasso has loaded the logo into
                            // logoView.
                            RequestCreator request = Picasso.with(TvSeriesActivity.this).load(item.logo);
                            request.placeholder(R.drawable.placefinal);
                            request.into(logoView);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        // A null category makes ListLoadTask load the category list and preload the first
        // category's first page.
        enqueueDownload(null, 0, 1);
        destroyed = false;
        // Whenever the status bar or the navigation bar becomes visible again, both are hidden
        // again.
        getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(
                new View.OnSystemUiVisibilityChangeListener() {
                    @Override
                    public void onSystemUiVisibilityChange(int visibility) {
                        if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0 ||
                                (visibility & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) == 0) {
                            openHome();
                        }
                    }
                });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The search key is consumed so it does nothing here.
        if (keyCode == KeyEvent.KEYCODE_SEARCH) {
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back only flags the running resolver and load task and drops the references;
            // super.onKeyDown then handles the key as usual.
            refreshUi();
            if (resolver != null) {
                resolver.cancelled = true;
                resolver = null;
            }
            if (loadTask != null) {
                loadTask.cancelled = true;
                loadTask = null;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onSubmit(String pin) {
        // The PIN is compared case-insensitively with StalkerProtocol.parentPassword; a wrong PIN
        // only clears pendingItem.
        if (pin.equalsIgnoreCase(StalkerProtocol.parentPassword)) {
            // A "custom" protocol, or a cmd not starting with http, https, rtmp or rtsp, needs a
            // link from the server; any other cmd is played as it is.
            if (pendingItem.protocol != null && pendingItem.protocol.equalsIgnoreCase("custom") || (!pendingItem.cmd.startsWith("http://") && !pendingItem.cmd.startsWith("https://") && !pendingItem.cmd.startsWith("rtmp://") && !pendingItem.cmd.startsWith("rtsp://"))) {
                refreshState();
                // The last space-separated token is kept, so a cmd of "a b" gives "b".
                String[] parts = pendingItem.cmd.split(" ");
                String cmd = parts[parts.length - 1];
                resolver = new StreamResolver(this, cmd, pendingItem);
                Thread t = new Thread(resolver);
                t.start();
                // Returning here skips the clearing of pendingItem below; the resolver keeps its
                // own reference to the item.
                return;
            } else {
                // The item's actors text is passed as the player's description; request code 0.
                startPlayer(pendingItem.cmd, pendingItem.actors, pendingItem.logo, pendingItem.name,0);

            }
        }
        pendingItem = null;
    }

    @Override
    public void onCancel() {
        pendingItem = null;
    }

    /**
     * Called when async movie list download completes.
     * @param category the category that was downloaded, or null when the category list itself was loaded
     */
    public void onMovieListDownloaded(Category3 category) {
        // After onDestroy the views may be gone, so a late result is dropped.
        if (destroyed) {
            return;
        }
        try {
            Log.d("TvSeriesActivity", "onMovieListDownloaded: movies");
            if (adapter == null) {
                Log.d("TvSeriesActivity", "onMovieListDownloaded: if movies");
                // An empty name list leaves the adapter null; the next completed load tries again.
                if (category == null && !AppState.getSeriesNames().isEmpty()) {
                    // With no category given, the first series is shown.
                    category = Category3.getByTitle(AppState.getSeriesNames().get(0));
                }

                if (category != null) {
                    Log.d("TvSeriesActivity", "onMovieListDownloaded: comes in else movies " + category.channels.size());
                    adapter = new ItemAdapter(this);
                    adapter.category = category;
                    vodList.setAdapter(adapter);
                }
            } else {
                Log.d("TvSeriesActivity", "onMovieListDownloaded: else movies");
                if (category != null && category.checked && adapter.category.checked == false) {
                    adapter.category = category;
                }
                adapter.notifyDataSetChanged();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {

                }
                vodList.invalidate();
            }
            // The finished load is removed before downloading is cleared and dequeueDownload runs,
            // so the same entry is not started again.
            downloadQueue.remove(0);
            downloading = false;
            refreshUi();
            dequeueDownload();
            // Any nonzero lastError shows a dialog, unless one is already showing. The title and
            // text depend on AppConstants.noSelectionIndex, and dismissing either variant finishes
            // the activity.
            if (StalkerProtocol.lastError != 0 && (errorDialog == null || !errorDialog.isShowing())) {
                if (AppConstants.noSelectionIndex == 1) {
                    errorDialog = new AlertDialog.Builder(TvSeriesActivity.this).create();
                    errorDialog.setTitle("Account Expired");
                    errorDialog.setMessage("Please contact your provider.\nOR \n" +
                            "Exit dialog and go to servers option. and connect to your server again.");
                    errorDialog.setButton(DialogInterface.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                        }
                    });
                    errorDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            finish();
                        }
                    });
                } else {
                    errorDialog = new AlertDialog.Builder(TvSeriesActivity.this).create();
                    errorDialog.setTitle("Error");
                    errorDialog.setMessage("Please make sure that your device is properly connected to Internet.\nOR \n" +
                            "Exit dialog and go to servers option. and connect to your server again.");
                    errorDialog.setButton(DialogInterface.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                        }
                    });
                    errorDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            finish();
                        }
                    });
                }

                // show can throw if the window is no longer valid; the error is ignored.
                try {
                    errorDialog.show();
                } catch (Exception exp) {

                }
                return;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Adds the request to downloadQueue unless an equal one, as DownloadItem.equals defines it, is
     * already queued, then tries to start the head.
     */
    public void enqueueDownload(Category3 category, int page, int pageSize) {
        DownloadItem item = new DownloadItem(category, page, pageSize);
        boolean found = false;
        for (Iterator<DownloadItem> iterator = downloadQueue.iterator(); iterator.hasNext(); ) {
            DownloadItem queued = iterator.next();
            // The running head is not counted as a duplicate of a new checked request with
            // pageSize 0. For example, when searchFor queues (downloadCache, 0, 0) while an
            // earlier search with the same key is loading, the new one is appended so it runs with
            // the newer searchText.
            if (queued.equals(item) && !(downloading && queued == downloadQueue.get(0) && pageSize == 0 && category != null && category.checked)) {
                found = true;
                Log.d("downloads", "found same download item " + page + " " + pageSize);
                break;
            }
        }
        if (!found) {
            downloadQueue.add(item);
        }
        // Called on every request; it does nothing while a load is running.
        dequeueDownload();
    }

    /**
     * index is passed as the request code; every caller in this class passes 0.
     */
    public void startPlayer(String url, String description,String logo,String name,int index) {
        Intent player = new Intent(this, PlayerActivity.class);
        player.putExtra("url", url);
        player.putExtra("description", description);
        player.putExtra("logo", logo);
        player.putExtra("name", name);
        startActivityForResult(player, index);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // On return from the player, whatever the result, the system UI is hidden again.
        Log.d("TvSeriesActivity", "onActivityResult req=" + requestCode + ", res=" + resultCode);
        refreshUi();
        openHome();
    }

    public void openHome() {
        HomeActivity.hideSystemUi(this);
    }

    public void refreshUi() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {

        }
    }

    public boolean isNetworkConnected() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        // getActiveNetworkInfo returns null with no active network, which counts as not connected.
        return networkInfo != null && networkInfo.isConnected();
    }

    /**
     * Appends only unlocked items to downloadCache, so locked items never appear in search
     * results; a null vector is ignored.
     */
    public final void addEpisodes(Vector<Movie2> movies) {
        if (movies == null) {
            return;
        }
        // ListLoadTask already holds this lock when it calls in; Java locks are reentrant, so the
        // nested lock does not block.
        synchronized (downloadCache) {
            for (Iterator<Movie2> iterator = movies.iterator(); iterator.hasNext(); ) {
                Movie2 movie = iterator.next();
                if (movie.locked == false) {
                    downloadCache.items.add(movie);
                }
            }
        }
    }

    public final void resetSearch() {

    }

    /**
     * Empties the search results before a new search queues its load.
     */
    public final void clearDownloads() {
        synchronized (downloadCache) {
            downloadCache.clearItems();
        }
    }

    @Override
    public void onDestroy() {
        // Set first so that a load finishing during teardown skips all UI work in
        // onMovieListDownloaded.
        destroyed = true;
        if (resolver != null) {
            resolver.cancelled = true;
            resolver = null;
        }
        if (loadTask != null) {
            // Unlike the flag set on Back, AsyncTask.cancel also stops onPostExecute from running,
            // so no completion callback arrives for this task.
            loadTask.cancel(true);
        }
        loadTask = null;
        if (loaderThread != null && loaderThread.isAlive()) {
            loaderThread.stop();
        }
        loaderThread = null;
        super.onDestroy();
    }

    /**
     * Searches inside the category shown in vodList: downloadCache takes that category's id, title
     * and alias and is marked checked. It needs a bound adapter; otherwise the exception is caught
     * in onQueryTextChange.
     */
    public void searchFor(String q, String desc) {
        // For example "star wars" becomes "star%20wars".
        searchText = q.replaceAll(" ", "%20");
        searchDescription = desc;
        Category category = adapter.category;
        // Only a running search is flagged; a running browse load is left to finish.
        if (loadTask != null && loadTask.category != null && loadTask.category.checked) {
            loadTask.cancelled = true;
        }
        clearDownloads();
        downloadCache.update(category.id, category.title, category.alias);
        downloadCache.checked = true;
        // pageSize 0 marks a search request, which enqueueDownload lets through even while an
        // equal search is running.
        enqueueDownload(downloadCache, 0, 0);
    }

    /**
     * Static wrapper used by ItemAdapter to reach formatDateLabel on the given activity.
     */
    public static String formatDate(TvSeriesActivity tvSeriesActivity, String date) {
        return tvSeriesActivity.formatDateLabel(date);
    }

    /**
     * Turns a date in d/M/yyyy form into a label by comparing it with today's date in the same
     * form.
     */
    public final String formatDateLabel(String added) {
        Calendar currentCal = Calendar.getInstance();

        SimpleDateFormat simpleDF = new SimpleDateFormat("d/M/yyyy");
        String cDate = simpleDF.format(currentCal.getTime());

        // daysBetween is given the item date first and today second, so an older item gives a
        // positive count.
        long daysDiff = dateParser.daysBetween(added, cDate);

        if (daysDiff == 0) {
            return "Today";
        }
        if (daysDiff == 1) {
            return "Yesterday";
        }

        // Day counts of 0, 1 and 2 to 7 give fixed words; a gap of 8 days or more, or a negative
        // one, falls through to the month name and year.
        if (daysDiff >= 2 && daysDiff <= 7) {
            return "Last Week";
        }

        // The date is parsed with the same d/M/yyyy pattern and printed as the full month name and
        // year.
        try {
            SimpleDateFormat date_formater = new SimpleDateFormat("MMMM yyyy");
            Date itemDate = simpleDF.parse(added);
            Calendar dueCal = Calendar.getInstance();
            dueCal.setTime(itemDate);
            String date = date_formater.format(dueCal.getTime());
            return date;
        } catch (ParseException e) {
            e.printStackTrace();
        }
        // Only a date that fails to parse reaches this fixed label.
        return "month";
    }

    public void refreshState() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {


        }
    }

    @Override
    public boolean onQueryTextSubmit(String newText) {
        // An empty query returns false, so the SearchView handles the submit itself.
        if (newText.isEmpty()) {
            return false;
        }

        try {
            // The search already ran from onQueryTextChange, so submitting only hides the keyboard
            // and takes focus off the search box.
            InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            if (inputMethodManager != null) {
                inputMethodManager.hideSoftInputFromWindow(searchView.getWindowToken(), 0);
            }

            resetSearch();
            searchView.clearFocus();
        } catch (Exception e) {

        }
        return true;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        try {
            // Every change runs a new search, including a cleared box, which sets searchText to an
            // empty string rather than null.
            searchFor(newText, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Binds vodList to one category; the row count, row items and row views all follow the same
     * "*" rule for where rows are read from.
     */
    public class ItemAdapter extends BaseAdapter {
        public ItemAdapter(Context context) {
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        public LayoutInflater inflater;
        public Category3 category;
        private static final String TAG = "TvSeriesActivity";
        /**
         * Holds the last position getItemId was asked for.
         */
        public int selectedPosition = -1;

        /**
         * category.totalItems is used as the row count, not the number of loaded rows. Rows past the
         * loaded list show as "Loading..." until their page arrives.
         */
        @Override
        public int getCount() {
            int count = category.totalItems;
            Log.d(TAG, "getCount() movies " + count);
            return count;
        }

        @Override
        public Object getItem(int i) {
            if (i < 0) {
                return null;
            }

            // The "*" category, while not active, reads its rows from the shared
            // AppState.seriesItems instead of its own movies list. getView and the row click
            // handler follow the same rule.
            if (category.id.equalsIgnoreCase("*") && category.checked == false) {
                if (i < AppState.seriesItems.size()) {
                    return AppState.seriesItems.get(i);
                } else if (i < category.totalItems) {

                } else {
                    return AppState.seriesItems.get(i);
                }
            } else {
                if (i < category.items.size()) {
                    return category.items.get(i);
                } else if (i < category.totalItems) {

                } else {
                    return category.items.get(i);
                }
            }
            // Rows between the loaded list and category.totalItems are fetched a page at a time. The
            // page is the row index divided by rowLimit: with rowLimit 14, row 30 gives page 2 and
            // calls enqueueDownload(category, 2, 3). Repeated calls for the same row are dropped
            // because DownloadItem.equals matches them.
            int page = i / category.rowLimit;
            enqueueDownload(category, page, page + 1);
            return null;
        }

        @Override
        public long getItemId(int i) {
            // getItemId records the position as a side effect before returning it as the id.
            selectedPosition = i;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {

            }
            return i;
        }

        /**
         * Rows reuse the recycled view when one is passed in and show the name plus a date label.
         */
        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            // Inflated without attaching, because the ListView adds the row itself.
            if (view == null) {
                view = inflater.inflate(R.layout.category_text_item2, viewGroup, false);
            }
            TextView name = (TextView) view.findViewById(R.id.label);
            TextView date = (TextView) view.findViewById(R.id.pub_date);
            Movie2 movie = null;
            if (category.id.equalsIgnoreCase("*") && category.checked == false) {
                // A row past the loaded items but within totalItems shows "Loading..." and queues
                // its page. With rowLimit 14, row 20 gives page 1 and enqueueDownload(category, 1,
                // 2).
                if (i >= AppState.seriesItems.size()) {
                    if (i < category.totalItems) {
                        int page = i / category.rowLimit;
                        enqueueDownload(category, page, page + 1);
                        name.setText("Loading...");
                        date.setText("");
                        return view;
                    }
                }
                movie = AppState.seriesItems.get(i);

                name.setText(movie.name);
                // The literal text "null" from the server is shown as a fixed month label; other
                // values go through toShortDate and formatDateLabel.
                if (movie.added.equals("null")) {
                    date.setText("January 1970");
                } else {
                    date.setText(formatDate(TvSeriesActivity.this, dateParser.toShortDate(movie.added)));
                }
            } else {
                if (i >= category.items.size()) {
                    if (i < category.totalItems) {
                        int page = i / category.rowLimit;
                        enqueueDownload(category, page, page + 1);
                        name.setText("Loading...");
                        date.setText("");
                        return view;
                    }
                }
                movie = category.items.get(i);

                name.setText(movie.name);
                if (movie.added.equals("null")) {
                    date.setText("January 1970");
                } else {
                    date.setText(formatDate(TvSeriesActivity.this, dateParser.toShortDate(movie.added)));
                }
            }

            return view;
        }

    }

    /**
     * Loads one queued request in the background: the category list, one page of a category, or
     * search results. It logs in first when there is no token.
     */
    public class ListLoadTask extends AsyncTask {
        /**
         * Null means the category list is loaded; a checked category means a search.
         */
        public Category3 category;
        /**
         * Checked only in the loop condition and before adding search results; onPostExecute still
         * runs when it is set.
         */
        public boolean cancelled;
        public int page, pageSize;
        public TvSeriesActivity activity;

        public ListLoadTask(TvSeriesActivity activity, Category3 category, int page, int pageSize) {
            this.activity = activity;
            this.page = page;
            this.pageSize = pageSize;
            this.category = category;
        }

        @Override
        public Object doInBackground(Object[] objects) {
            // Also set by dequeueDownload before execute, so it is already true here.
            activity.downloading = true;
            Log.d("TvSeriesActivity", "doInBackground: called movies");
            boolean retry = false;
            int lazy = 0;
            do {
                // A missing token or a retry requests a new token with handshake and then the
                // profile.
                if (retry || authToken == null) {
                    authToken = StalkerProtocol.handshake(portalMac, currentHost());
                    int ret = StalkerProtocol.getProfile(portalMac, currentHost(), authToken, activity);
                    // A profile result of 2 with stored credentials runs doAuth and, on success,
                    // asks for the profile again; any other result leaves ret as it was.
                    if (ret == 2 && hostConfig.useCredentials == true) {
                        ret = StalkerProtocol.doAuth(portalMac, currentHost(), authToken, hostConfig.username, hostConfig.password) ? 0 : 1;
                        if (ret == 0) {
                            ret = StalkerProtocol.getProfile(portalMac, currentHost(), authToken, activity);
                        }
                    }
                    // A profile that still fails ends the loop; doInBackground returns and
                    // onPostExecute reports the request as finished.
                    if (ret != 0) {
                        break;
                    }
                }

                Category3 cat = category;
                // The search sends pageSize through, which is 0 for requests queued by searchFor.
                if (cat != null && cat.checked && activity.searchText != null) {
                    Vector<Movie2> series = StalkerProtocol.searchSeriesByLetter(portalMac, currentHost(), authToken, category, pageSize, activity.searchText);
                    synchronized (activity.downloadCache) {
                        // A search flagged as cancelled keeps its results out of downloadCache.
                        if (!cancelled) {
                            activity.addEpisodes(series);
                        }
                    }
                } else if (cat != null && cat.checked && activity.searchDescription != null) {

                } else if (category == null) {
                    Vector<Category3> categories = StalkerProtocol.getSeriesCategories(portalMac, currentHost(), authToken);
                    retry = StalkerProtocol.lastError == 403 && ++lazy < 3;
                    if (!categories.isEmpty()) {
                        AppState.addSeriesFiltered(categories,TvSeriesActivity.this);

                        // publishProgress runs updateMovieList on the UI thread, so the category
                        // list appears before the first page of series has arrived.
                        publishProgress(objects);

                        for (Iterator<Category3> iterator = categories.iterator(); iterator.hasNext(); ) {
                            Category3 category3 = iterator.next();
                            Log.d("TvSeriesActivity", "doInBackground: "+category3.id);
                            Vector<Movie2> vFirstCat =  StalkerProtocol.getSeriesPage(portalMac, currentHost(), authToken, category3, page, pageSize);
                            AppState.addSeriesItems(vFirstCat);
                            // Only the first category's page is preloaded into seriesItems. The
                            // loop always breaks after one pass.
                            break;
                        }
                    }
                } else {
                    // Only the unchecked "*" category copies its page into AppState.seriesItems,
                    // which is where ItemAdapter reads that category's rows.
                    Vector<Movie2> movies = StalkerProtocol.getSeriesPage(portalMac, currentHost(), authToken, category, page, pageSize);
                    if (category.id.equalsIgnoreCase("*") && !category.checked) {
                        AppState.addSeriesItems(movies);
                    }
                }
            }
            while (retry && !cancelled);
            return null;
        }

        @Override
        public void onPostExecute(Object item) {
            // Passes the task's own category, which is null after a category-list load.
            activity.onMovieListDownloaded(category);
        }

        @Override
        public void onProgressUpdate(Object[] values) {
             // Only the category-list branch calls publishProgress, so this runs with a null
             // category.
             updateMovieList(category);
        }
    }

    /**
     * Runs on a plain thread from onSubmit to get a playable link for a locked item, then hands it
     * to playItem on the UI thread.
     */
    public class StreamResolver implements Runnable {
        public Movie2 episode;
        public boolean cancelled;
        public String resolvedUrl;
        public TvSeriesActivity activity;

        public StreamResolver(TvSeriesActivity activity, String cmd, Movie2 episode) {
            this.activity = activity;
            this.episode = episode;
        }

        @Override
        public void run() {
            // Starts empty, so playItem falls back to the item's cmd when no link is returned.
            resolvedUrl = "";
            boolean retry = false;
            int lazy = 0;
            do {
                // Same login sequence as ListLoadTask: handshake, profile, then doAuth when the
                // profile result is 2 and credentials are set.
                if (retry || authToken == null) {
                    authToken = StalkerProtocol.handshake(portalMac, currentHost());
                    int ret = StalkerProtocol.getProfile(portalMac, currentHost(), authToken, activity);
                    if (ret == 2 && hostConfig.useCredentials == true) {
                        ret = StalkerProtocol.doAuth(portalMac, currentHost(), authToken, hostConfig.username, hostConfig.password) ? 0 : 1;
                        if (ret == 0) {
                            ret = StalkerProtocol.getProfile(portalMac, currentHost(), authToken, activity);
                        }
                    }
                    if (ret == 0) {

                    } else {
                        break;
                    }
                }
                // A cmd with a stream scheme asks for "/media/<number>.mpg", for example
                // "/media/5.mpg" for episode number 5; any other cmd is sent as it is.
                String fileName = "/media/"+episode.number+".mpg";
                String id = episode.note;
                if (episode.cmd.startsWith("http://") || episode.cmd.startsWith("https://") ||
                        episode.cmd.startsWith("rtmp://") || episode.cmd.startsWith("rtsp://")) {

                } else {
                    fileName = episode.cmd;
                }
                resolvedUrl = StalkerProtocol.createVodLinkShort(portalMac, currentHost(), authToken, fileName, id, "");
                // A 403 sets lazy to 1, which is less than 2, so there is one retry and at most
                // two passes.
                retry = StalkerProtocol.lastError == 403 && ++lazy < 2;
            }
            while (retry && !cancelled);
            // A flagged resolver never starts playback.
            if (cancelled) {
                return;
            }
            // playItem shows a dialog or starts an activity, so it is posted to the UI thread.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    activity.playItem(episode, resolvedUrl);
                }
            });
        }
    }

    /**
     * Plays the item with the resolved link, or shows an error dialog when the last server call
     * reported an error.
     */
    public void playItem(Movie2 item, String url) {
        // Both error variants show the same text, and OK also finishes the activity.
        if (StalkerProtocol.lastError != 0) {
            AlertDialog alert;
            if (AppConstants.noSelectionIndex == 1) {
                alert = new AlertDialog.Builder(TvSeriesActivity.this).create();
                alert.setTitle("Error");
                alert.setMessage("Cannot Play at this time. please try later.");
                alert.setButton(DialogInterface.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        finish();
                    }
                });
                alert.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                    }
                });
            } else {
                alert = new AlertDialog.Builder(TvSeriesActivity.this).create();
                alert.setTitle("Error");
                alert.setMessage("Cannot Play at this time. please try later.");
                alert.setButton(DialogInterface.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        finish();
                    }
                });
                alert.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                    }
                });
            }
            try {
                alert.show();
            } catch (Exception exp) {
            }
            return;
        }
        // A null or empty resolved link falls back to the item's own cmd.
        String _url = item.cmd;
        if (url != null && !url.isEmpty()) {
            _url = url;
        }

        Log.d("Marlo", "go to player...");
        startPlayer(_url, item.actors, item.logo, item.name,0);
    }

    /**
     * One queued load request; equality decides which requests enqueueDownload treats as
     * duplicates.
     */
    public class DownloadItem {
        public DownloadItem(Category3 category, int page, int pageSize) {
            this.category = category;
            this.page = page;
            this.pageSize = pageSize;
        }

        /**
         * Two null categories are equal whatever their page, so only one category-list load can be
         * queued. Otherwise the checked flag, the id (ignoring case), page and pageSize must all
         * match, so a search request never matches a browse request for the same category.
         */
        @Override
        public boolean equals(Object o) {
            if (o instanceof DownloadItem) {
                boolean retval = false;
                DownloadItem e = (DownloadItem) o;
                if (e.category == null && category == null) {
                    retval = true;
                } else if (e != null && e.category != null && category != null) {
                    if (e.category.checked == category.checked && e.category.id.equalsIgnoreCase(category.id) && e.page == page && e.pageSize == pageSize) {
                        retval = true;
                    }
                }
                return retval;
            } else {
                return false;
            }
        }

        public Category3 category;
        public int page, pageSize;
    }

    /**
     * Fetches the episode list for one series item and shows it in a dialog on the UI thread.
     */
    public class EpisodeLoadTask extends AsyncTask<Integer, Integer, String> {
        /**
         * Exposed so the dismiss and click listeners, which receive this task, can reach the
         * activity.
         */
        public TvSeriesActivity activity = TvSeriesActivity.this;
        public Movie2 episode;
        public Category3 movie;

        public EpisodeLoadTask(Category3 movie, Movie2 episode) {
            this.movie = movie;
            this.episode = episode;
        }

        @Override
        public String doInBackground(Integer... params) {
            try {
                // The result is stored in the activity's episodes field, which onPostExecute
                // reads.
                episodes = StalkerProtocol.getSeriesEpisodes(portalMac, currentHost(), authToken, movie, episode, 1, "0", "0");

            } catch (Exception e) {
                // A failed fetch leaves episodes null, and then no dialog is shown.
                episodes = null;
                e.printStackTrace();
            }
            return "";
        }

        @Override
        public void onPostExecute(String result) {
            try {
                // The dialog has no title and a transparent background; only the inflated list
                // layout is visible.
                if (episodes != null) {
                    Dialog dialog = new Dialog(TvSeriesActivity.this);
                    View view = getLayoutInflater().inflate(R.layout.series_season_listview, null);
                    ListView lv = (ListView) view.findViewById(R.id.series_ep_listview);
                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    dialog.setContentView(view);
                    try{
                        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                    // Both listeners get this task, so they can reach the activity, the episode
                    // and the category it was started with.
                    dialog.setOnDismissListener(new TvSeriesDismissListener(this));
                    final EpisodeAdapter adapter = new EpisodeAdapter(TvSeriesActivity.this, episodes);
                    lv.setAdapter(adapter);
                    lv.setOnItemClickListener(new SeriesItemClickListener(this));
                    dialog.show();

                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }


    }
}

/*
 * Shows a portal's series catalogue as a category list beside a paged poster grid, with a detail
 * pane for the focused entry and an episode dialog for a clicked one. Every fetch goes through
 * downloadQueue. enqueueDownload adds a request unless an equal one is present, dequeueDownload
 * starts a MovieLoadTask for the head while downloadBusy is false, and onMovieListDownloaded
 * removes the head and starts the next. The grid adapter reports a group's full totalItems and
 * asks for missing pages when an unloaded cell is drawn or fetched. Groups and items are shared
 * through AppState and Category3, and the worker threads write totalCount, pendingGroup and
 * episodes, which the UI thread reads.
 */
package com.dallafen.masa2017;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.ui.DateHelper;
import app.ui.Category;
import app.ui.Category3;
import app.ui.Channel;
import app.ui.Marker;
import app.ui.MarkerInterface;
import app.ui.Movie2;
import app.ui.SeriesEntry;
import app.ui.StalkerProtocol;
import app.ui.AuthRunnable;
import app.ui.TvSeriesDismissListener2;
import app.ui.SeriesItemClickListener2;
import app.ui.AppConstants;
import app.ui.AppState;
import app.ui.CategoryListAdapter;
import app.channels.ui.EpisodeAdapter;


import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Vector;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

public class TvSeriesGridActivity extends Activity implements MarkerInterface, Marker {
    public TextView clockText;
    public TextView countText, categoryLabel;
    public ListView categoryList;
    public LinearLayout groupInfoLayout;
    /**
     * selectedNumber is the 1-based grid position shown in countText. totalCount is the item total
     * of the shown group, as last set by a loader or a group switch. selectedIndex is the category
     * list position that loadDetailsRunnable loads.
     */
    public int selectedNumber = 0, totalCount, selectedIndex;
    /**
     * lastSelectTime is the uptime of the latest category selection. detailsShown is set once the
     * pending group load has run. categoryPrimed makes the first list selection only set the
     * label.
     */
    public long lastSelectTime;
    public boolean detailsShown, categoryPrimed;
    public SeriesGridAdapter gridAdapter;
    /**
     * The MovieLoadTask started last. It is flagged cancelled when replaced or on back, and
     * cancelled through AsyncTask in onDestroy.
     */
    public MovieLoadTask currentDownload;
    public HorizontalScrollView detailScroll;
    public Thread loaderThread;
    /**
     * Display size in pixels, snapped to 1920 or 1280 wide and 1080 or 720 high when close to
     * those values. It is set in onCreate and is static, so all instances share it.
     */
    public static int screenWidth, screenHeight;
    public RelativeLayout topLayout;
    public GridView movieGrid;
    /**
     * Episodes of the last clicked series, written by SeriesEpisodesTask on its worker thread and
     * read when that task finishes.
     */
    public Vector<SeriesEntry> episodes;
    public boolean hideSystemUiEnabled;
    /**
     * Set in onDestroy. It stops the clock from rescheduling and makes onMovieListDownloaded
     * return at once.
     */
    public boolean destroyed;
    /**
     * sampleImage doubles as a flag. It is visible from a category selection until
     * loadDetailsRunnable runs its load, so further selections in that window only refresh
     * lastSelectTime instead of posting another runnable.
     */
    public ImageView sampleImage, posterImage;
    /**
     * Debounces category selection. It runs 100 ms after a selection and reposts itself every 100
     * ms until more than 500 ms have passed since the latest selection, then shows that group in
     * the grid. For example, selections at 0 and 300 ms make the runs up to 800 ms wait, and the
     * run near 900 ms loads the second group.
     */
    public Runnable loadDetailsRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                // checking if user is still on the same group
                if ((SystemClock.uptimeMillis() - lastSelectTime) > 500) {
                    // Setting detailsShown first ends the repost chain, and hiding sampleImage
                    // lets the next selection post a fresh runnable.
                    detailsShown = true;
                    sampleImage.setVisibility(View.GONE);
                    // update adapter
                    Category3 categorya = AppState.getSeries().get(selectedIndex);
                    // A group can be picked before any load has created the adapter, so it is made
                    // here on demand.
                    if (gridAdapter == null) {
                        gridAdapter = new SeriesGridAdapter(TvSeriesGridActivity.this);
                    }
                    gridAdapter.category = categorya;
                    // The "*" group, outside search mode, reads its items from
                    // AppState.seriesItems and not from its own movies. A first page is only
                    // requested while fewer than one page of items is held.
                    if (categorya.id.equalsIgnoreCase("*") && !categorya.checked) {
                        if (AppState.seriesItems.size() < categorya.rowLimit) {
                            enqueueDownload(categorya, 0, 1);
                        }
                    } else {
                        // Other groups load page 0 when their total is still zero or they hold
                        // fewer than rowLimit items. For example, 5 items held with rowLimit 14
                        // triggers a request. A duplicate of a queued request is dropped by
                        // enqueueDownload.
                        if (categorya.totalItems == 0 || categorya.items.size() < categorya.rowLimit) {
                            enqueueDownload(categorya, 0, 1);
                        }
                    }
                    gridAdapter.notifyDataSetChanged();
                    // The grid is re-bound so it rebuilds from the changed group. The counter
                    // starts at 1 against the current totalItems, and onMovieListDownloaded
                    // redraws it from totalCount after the page request.
                    movieGrid.setAdapter(gridAdapter);
                    if (countText != null) {
                        totalCount = categorya.totalItems;
                        countText.setText("1" + " / " + totalCount);
                    }
                } else {
                    // While the wait is not over, the runnable reposts itself; detailsShown stops
                    // a chain whose load has already run.
                    if (!detailsShown) {
                        Handler h = new Handler();
                        h.postDelayed(loadDetailsRunnable, 100);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };
    /**
     * Redraws the clock as hours:minutes plus the long date and reschedules itself every 20
     * seconds until destroyed is set. onCreate draws the first value and posts the first run.
     */
    public Runnable clockRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                Calendar time = Calendar.getInstance();
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("HH:mm");
                SimpleDateFormat dateFormat = new SimpleDateFormat("EEEE, dd. MMMM yyyy");
                if (clockText != null) {
                    clockText.setText(simpleDateFormat.format(time.getTime()) + " | " + dateFormat.format(time.getTime()));
                }
                if (!destroyed) {
                    Handler h = new Handler();
                    h.postDelayed(clockRunnable, 20000);
                }
            } catch (Exception e) {
                Log.d("Jonas", "Exception in setTime");
            }
        }
    };
    /**
     * The typed search text with spaces turned into %20. A non-null value together with a checked
     * group makes MovieLoadTask run a search.
     */
    public String searchQuery = null;
    /**
     * When set on a checked group, makes MovieLoadTask stop without fetching anything.
     */
    public String searchCategory = null;
    /**
     * Scratch group that collects search results. The loader thread adds to it and the UI thread
     * clears it, both under its monitor; its checked flag marks it as a search group throughout
     * the class.
     */
    public Category3 pendingGroup = new Category3();
    /**
     * Pending fetches in order. The head stays in the list while its MovieLoadTask runs and is
     * removed only in onMovieListDownloaded.
     */
    public List<DownloadRequest> downloadQueue = new ArrayList<DownloadRequest>();
    /**
     * True until the category list adapter is first set, either from onMoviesListUpdate or from
     * the held-data branch of onCreate.
     */
    public boolean firstLoad = true;
    /**
     * Kept so that repeated failed loads do not stack error dialogs while one is showing.
     */
    public AlertDialog alertDialog = null;

    public TextView movieNameText;
    public TextView genreText;
    public TextView ageText;
    public TextView yearText;
    public TextView lengthText;
    public RatingBar ratingBar;
    public TextView directorText;
    public TextView actorsText;
    public TextView descriptionText;
    public TextView pubDateText;
    public DateHelper dateFormatter;

    /**
     * Starts a search within the grid's current group, storing the text with spaces as %20, so big
     * bang becomes big%20bang. A running search load is flagged cancelled so its results are not
     * added; pendingGroup is then emptied and takes the current group's id, title and alias. The
     * request uses end 0, which enqueueDownload lets through even when an equal search is the
     * running head. With no grid adapter yet, only the text is stored.
     */
    public void startSearch(String query, String category) {
        searchQuery = query.replaceAll(" ", "%20");
        searchCategory = category;

        if (gridAdapter == null) {
            return;
        }
        Category cat = gridAdapter.category;
        if (currentDownload != null && currentDownload.category != null && currentDownload.category.checked) {
            currentDownload.cancelled = true;
        }
        // prepare temp group object
        clearPendingGroup();
        pendingGroup.update(cat.id, cat.title, cat.alias);
        pendingGroup.checked = true;

        enqueueDownload(pendingGroup, 0, 0);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tv_series_grid);
        try {
            topLayout=(RelativeLayout)findViewById(R.id.top_relative_layout);
            // The background image loads through Glide. The setting colour is used while it loads,
            // when it fails, and when the call itself throws.
            Glide.with(this).load(Integer.valueOf(R.drawable.chan_list_background)).into(new CustomTarget() {
                @Override
                public void onResourceReady(Object resource, Transition transition) {
                    Drawable drawable = (Drawable) resource;
                    topLayout.setBackground(drawable);
                }

                @Override
                public void onLoadStarted(Drawable placeholder) {
                    topLayout.setBackgroundColor(ContextCompat.getColor(TvSeriesGridActivity.this, R.color.colorSettingBackground));
                }

                @Override
                public void onLoadFailed(Drawable placeholder) {
                    topLayout.setBackgroundColor(ContextCompat.getColor(TvSeriesGridActivity.this, R.color.colorSettingBackground));
                }

                @Override
                public void onLoadCleared(Drawable placeholder) {

                }
            });
        } catch (Exception e) {
            topLayout.setBackgroundColor(ContextCompat.getColor(TvSeriesGridActivity.this, R.color.colorSettingBackground));
            e.printStackTrace();
        }
        // Reset so the next list selection only updates the label and does not load a group.
        categoryPrimed = false;

        movieNameText = findViewById(R.id.movie_name_is);
        genreText = findViewById(R.id.genre);
        ageText = findViewById(R.id.age);
        yearText = findViewById(R.id.year);
        lengthText = findViewById(R.id.length);
        ratingBar = findViewById(R.id.rating_bar);
        directorText = findViewById(R.id.director);
        actorsText = findViewById(R.id.actors);
        descriptionText = findViewById(R.id.description);
        posterImage = findViewById(R.id.poster);
        pubDateText = findViewById(R.id.img_pub_date);
        dateFormatter = new DateHelper();

        detailScroll = (HorizontalScrollView) findViewById(R.id.hor_scroll_view);
        sampleImage = (ImageView) findViewById(R.id.sample_img);
        groupInfoLayout = (LinearLayout) findViewById(R.id.group_info_layout);
        categoryLabel = (TextView) findViewById(R.id.channels_category);

        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        this.getWindow().getDecorView().setSystemUiVisibility(8);
        ActionBar actionbar = getActionBar();
        if (actionbar != null) {
            actionbar.hide();
        }
        // On Lollipop and later the system bars are hidden through returnToHome at start.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            returnToHome();
        }

        // Shared series items, series groups and cached category and channel data are cleared
        // before any load is queued.
        AppState.seriesItems.clear();
        AppState.series.clear();
        Category3.clearAll();
        Channel.clearAll();

        try {
            clockText = (TextView) findViewById(R.id.vod_date_time);
            Calendar time = Calendar.getInstance();
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("HH:mm");
            SimpleDateFormat dateFormat = new SimpleDateFormat("EEEE, dd. MMMM yyyy");
            clockText.setText(simpleDateFormat.format(time.getTime()) + " | " + dateFormat.format(time.getTime()));
            Handler h = new Handler();
            h.postDelayed(clockRunnable, 20000);
        } catch (Exception e) {
            e.printStackTrace();
        }

        categoryList = (ListView) findViewById(R.id.cat_list);
        movieGrid = (GridView) findViewById(R.id.vod_chan_list);
        countText = (TextView) findViewById(R.id.channels_count);

        // Back on the grid marks grid mode, scrolls the detail area left and hides the group info.
        // Returning false lets the key reach onKeyDown, which sees inGridMode and consumes the
        // press instead of finishing.
        movieGrid.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
                    inGridMode = true;
                    detailScroll.setSmoothScrollingEnabled(true);
                    detailScroll.arrowScroll(View.FOCUS_LEFT);
                    if (groupInfoLayout != null) {
                        groupInfoLayout.setVisibility(View.GONE);
                    }
                }
                return false;
            }
        });

        categoryList.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Right on the list jumps to the grid's first cell, scrolls the detail area right
                // and shows the group info. Returning false lets the list handle the key as well.
                if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT && event.getAction() == KeyEvent.ACTION_DOWN) {
                    try {
                        Log.d("TvSeriesGridActivity", "onKey: calls");
                        movieGrid.setSelection(0);
                        movieGrid.requestFocus();
                        detailScroll.setSmoothScrollingEnabled(true);
                        detailScroll.arrowScroll(View.FOCUS_RIGHT);
                        if (groupInfoLayout != null) {
                            groupInfoLayout.setVisibility(View.VISIBLE);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                return false;
            }
        });

        categoryList.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Focus coming back to the list hides the group info, matching the back handling
                // on the grid.
                if (hasFocus) {
                    if (groupInfoLayout != null) {
                        groupInfoLayout.setVisibility(View.GONE);
                    }
                }
            }
        });
        categoryList.setNextFocusRightId(R.id.vod_chan_list);


        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        Log.d("TvSeriesGridActivity", "metrics density: " + metrics.density);

        WindowManager w = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);

        // Heights from 1001 to 1399 count as 1080 and from 651 to 799 as 720; others stay as
        // measured. For example, 1104 becomes 1080.
        screenHeight = w.getDefaultDisplay().getHeight();
        Log.d("TvSeriesGridActivity", "Height: " + screenHeight);
        if (screenHeight > 1000 && screenHeight < 1400) {
            screenHeight = 1080;
        } else {
            if (screenHeight > 650 && screenHeight < 800) {
                screenHeight = 720;
            }
        }

        screenWidth = w.getDefaultDisplay().getWidth();
        Log.d("TvSeriesGridActivity", "Width: " + screenWidth);
        // Widths from 1851 to 1999 count as 1920 and from 1201 to 1349 as 1280. For example, 1900
        // becomes 1920, and 1440 stays 1440.
        if (screenWidth > 1850 && screenWidth < 2000) {
            screenWidth = 1920;
        } else {
            if (screenWidth > 1200 && screenWidth < 1350) {
                screenWidth = 1280;
            }
        }

        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // Only a density of 560 dpi changes the grid, to five columns; other densities keep the
        // layout's column count.
        if (metrics.densityDpi == 560) {
            movieGrid.setNumColumns(5);
        }

        categoryList.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapter, View label, int position, long arg3) {
                try {
                    TextView textView = (TextView) label.findViewById(R.id.label);
                    if (textView != null && categoryLabel != null) {
                        if (position == 0) {
                            categoryLabel.setText("Group" + "  |  " + textView.getText().toString());
                        } else {
                            categoryLabel.setText("Group" + "  |  " + textView.getText().toString());
                        }
                    }

                    if (categoryPrimed) { // omitting if only focused
                        selectedIndex = position;
                        // If a load is still pending (sample image visible), the new selection
                        // only pushes lastSelectTime forward so the pending runnable keeps
                        // waiting. Otherwise detailsShown is reset and a new runnable chain
                        // starts.
                        if (sampleImage.getVisibility() == View.VISIBLE) {
                            lastSelectTime = SystemClock.uptimeMillis();
                        } else {
                            detailsShown = false;
                            Handler h = new Handler();
                            h.postDelayed(loadDetailsRunnable, 100);
                            lastSelectTime = SystemClock.uptimeMillis();
                            sampleImage.setVisibility(View.VISIBLE);
                        }
                    }

                    categoryPrimed = true;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {

            }

        });

        movieGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
                try {
                    if (isNetworkConnected()) {
                        // The clicked entry is looked up like SeriesGridAdapter.getItem but
                        // without queuing a page, so a cell still showing Loading... does nothing.
                        Category3 category = gridAdapter.category;
                        Movie2 movie = null;
                        if (category.id.equalsIgnoreCase("*") && !category.checked) {
                            if (AppState.seriesItems.size() > position) {
                                movie = AppState.seriesItems.get(position);
                            }
                        } else {
                            if (category.items.size() > position) {
                                movie = category.items.get(position);
                            }
                        }
                        if (movie != null) {
                            AppState.selectedSeriesItem = movie;
                            // Only entries with files open the episode dialog. The selected entry
                            // and its group are published in AppState before the task starts.
                            if (movie.hasFiles > 0) {
                                AppState.selectedSeries = category;
                                Log.d("TvSeriesGridActivity", "onItemClick: drama viva");
                                new SeriesEpisodesTask(category, movie).execute();
                            }
                        }
                    } else {
                        Toast.makeText(TvSeriesGridActivity.this, "Please make sure that device is properly connected to network.", Toast.LENGTH_LONG).show();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(TvSeriesGridActivity.this, "e: " + e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
                }
            }

        });

        movieGrid.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                try {
                    // getItem returns null for an unloaded cell and queues its page. In that case
                    // the detail pane keeps its old content and only the counter moves.
                    Movie2 series = (Movie2) gridAdapter.getItem(position);
                    if (series != null) {
                        try {
                            RequestCreator imageLoader = Picasso.with(TvSeriesGridActivity.this).load(series.logo);
                            imageLoader.fit();
                            imageLoader.placeholder(R.drawable.placeholderblue1);
                            imageLoader.error(R.drawable.placeholderblue1);
                            imageLoader.into(posterImage);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        movieNameText.setText(series.name);
                        ageText.setText("" +series.age);
                        genreText.setText(""+ series.category);
                        yearText.setText(""+ series.year);
                        lengthText.setText(""+ series.time);
                        directorText.setText(""+ series.director);
                        actorsText.setText(""+ series.actors);
                        descriptionText.setText(series.description);
                        // An added value equal to the text null shows a fixed placeholder month;
                        // other values go through toShortDate and getRelativeDate.
                        pubDateText.setText(series.added.equals("null")
                                ? "January 1970" : getRelativeDate(dateFormatter.toShortDate(series.added)));

                        try {
                            Log.d("TvSeriesGridActivity", "onCreateView: " + series.imdbRating);
                            if (series.imdbRating != null && !"null".equals(series.imdbRating) && !series.imdbRating.isEmpty()) {
                                if(!series.imdbRating.equalsIgnoreCase("N/A")){
                                    // The rating text is halved for the bar, so 7.4 gives 3.7.
                                    // N/A, empty, null or the text null give 0, and unparsable
                                    // text throws and leaves the bar as it was.
                                    float rate = Float.parseFloat(series.imdbRating) / 2;
                                    Log.d("TvSeriesGridActivity", "onCreateView: " + rate);
                                    ratingBar.setRating(rate);
                                }
                                else {
                                    ratingBar.setRating(0);
                                }
                            } else {
                                ratingBar.setRating(0);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    // The counter shows the 1-based position, so cell 0 of 120 reads 1 / 120.
                    selectedNumber = position + 1;
                    try {
                        if (countText != null) {
                            countText.setText(selectedNumber + " / " + totalCount);
                        }
                    } catch (Exception err) {
                        err.printStackTrace();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {

            }
        });

        // With no series held, the category list is requested with a null group. Otherwise the
        // held groups are bound directly, and the "*" group is shown if it exists.
        if (AppState.getSeries().isEmpty()) { // first time entering activity
            enqueueDownload(null, 0, 1);
        } else {
            categoryList.setAdapter(new CategoryListAdapter(this, AppState.getSeries()));
            categoryList.invalidate();
            firstLoad = false;

            Category3 defCategory = Category3.getById("*");
            if (defCategory != null) {
                gridAdapter = new SeriesGridAdapter(this);
                gridAdapter.category = defCategory;
                movieGrid.setAdapter(gridAdapter);
                movieGrid.invalidate();
            }

            // Finishes the binding through the same path a completed load uses.
            onMovieListDownloaded(null);
        }

        destroyed = false;
        getWindow().getDecorView().setOnSystemUiVisibilityChangeListener
                (new View.OnSystemUiVisibilityChangeListener() {
                    @Override
                    public void onSystemUiVisibilityChange(int visibility) {
                        // hide the system UI again once the status or navigation bar shows up
                        if (((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0 ||
                                (visibility & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) == 0)) {
                            returnToHome();
                        }
                    }
                });
    }

    /**
     * Set when back is pressed on the grid. The next back in onKeyDown clears it instead of
     * leaving the activity.
     */
    public boolean inGridMode;

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            showSearchDialog();
        }

        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (inGridMode) {
                inGridMode = false;
                return true;
            }
            refreshSdkVersion();
            if (currentDownload != null) {
                currentDownload.cancelled = true;
                currentDownload = null;
            }
            finish();
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Runs on the UI thread when the loader publishes progress after adding the category list. On
     * the first load it binds the category list and selects its first row. Later calls work on the
     * grid: with no adapter they show the given group, or for null the group titled like the first
     * series name. While a download runs they switch to a passed search group and refresh;
     * otherwise they do nothing.
     */
    public void onMoviesListUpdate(Category3 defCategory) {
        if (firstLoad) {
            Log.d("TvSeriesGridActivity", "onMoviesListUpdate: called if");
            categoryList.setAdapter(new CategoryListAdapter(TvSeriesGridActivity.this, AppState.getSeries()));
            categoryList.invalidate();
            firstLoad = false;
            categoryList.requestFocus();
            categoryList.setSelection(0);
        } else {
            Log.d("TvSeriesGridActivity", "onMoviesListUpdate: called else");
            if (defCategory == null) {
                defCategory = Category3.getByTitle(AppState.getSeriesNames().get(0));
            }
            if (gridAdapter == null && defCategory != null) {
                gridAdapter = new SeriesGridAdapter(TvSeriesGridActivity.this);
                gridAdapter.category = defCategory;
                movieGrid.setAdapter(gridAdapter);
            } else if (gridAdapter != null && downloadBusy) {
                // Only a search group replaces a normal one here, never the reverse.
                if (defCategory.checked && !gridAdapter.category.checked) { // in search mode
                    gridAdapter.category = defCategory;
                }
                gridAdapter.notifyDataSetChanged();
                refreshSdkVersionAgain();
            } else {
                return;
            }
            movieGrid.invalidate();
        }
    }

    /**
     * Called when a MovieLoadTask finishes, and once from onCreate. It refreshes the counter and
     * grid, pops the finished request from the head of downloadQueue, clears downloadBusy and
     * starts the next request, so the queue advances only here. Afterwards a non-zero
     * StalkerProtocol.lastError raises an error dialog whose dismissal closes the activity.
     */
    public void onMovieListDownloaded(Category3 defCategory) {
        if (destroyed) {
            return;
        }
        try {
            if (countText != null) {
                countText.setText(selectedNumber + " / " + totalCount);
            }

            Log.d("TvSeriesGridActivity", "onMovieListDownloaded: movies");
            if (gridAdapter == null) {
                Log.d("TvSeriesGridActivity", "onMovieListDownloaded: if movies");
                // With no adapter yet, the grid shows the given group, or the first group by name
                // when the category list load passed null.
                if (defCategory == null && !AppState.getSeriesNames().isEmpty()) {
                    defCategory = Category3.getByTitle(AppState.getSeriesNames().get(0));
                }
                if (defCategory != null) {
                    Log.d("TvSeriesGridActivity", "onMovieListDownloaded: comes in else movies " + defCategory.items.size());
                    gridAdapter = new SeriesGridAdapter(this);
                    gridAdapter.category = defCategory;
                    movieGrid.setAdapter(gridAdapter);
                }
            } else {
                Log.d("TvSeriesGridActivity", "onMovieListDownloaded: else movies");
                if (defCategory != null && defCategory.checked && !gridAdapter.category.checked) { // in search mode
                    gridAdapter.category = defCategory;
                }
                gridAdapter.notifyDataSetChanged();
                refreshSdkVersionAgain();
                movieGrid.invalidate();
            }

            // scheduling new task here in queue if any
            downloadQueue.remove(0);
            // downloadBusy must be cleared before dequeueDownload, or that call returns without
            // starting anything.
            downloadBusy = false;
            refreshSdkVersion();
            dequeueDownload();

            // The dialog text depends on AppConstants.noSelectionIndex: 1 shows the
            // expired-account message, and any other value the connection message.
            if (StalkerProtocol.lastError != 0) {
                // A dialog already showing is kept, so repeated failures show only one.
                if (alertDialog == null || !alertDialog.isShowing()) {
                    if (AppConstants.noSelectionIndex == 1) {
                        alertDialog = new AlertDialog.Builder(TvSeriesGridActivity.this).create();
                        alertDialog.setTitle("Account Expired");
                        alertDialog.setMessage("Please contact your provider.\nOR \nExit dialog and go to servers option. and connect to your server again.");

                        // setting up button
                        alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "OK",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.cancel();
                                    }

                                });
                        alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                            public void onDismiss(DialogInterface dialog) {
                                TvSeriesGridActivity.this.finish();
                            }
                        });
                    } else {
                        alertDialog = new AlertDialog.Builder(TvSeriesGridActivity.this).create();
                        alertDialog.setTitle("Error");
                        alertDialog.setMessage("Please make sure that your device is properly connected to Internet.\nOR \nExit dialog and go to servers option. and connect to your server again.");

                        // setting up button
                        alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "OK",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.cancel();
                                    }

                                });
                        alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                            public void onDismiss(DialogInterface dialog) {
                                TvSeriesGridActivity.this.finish();
                            }
                        });
                    }
                    try {
                        alertDialog.show();
                    } catch (Exception e) {
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Hides the system bars through HomeActivity only when hideSystemUiEnabled is true. onCreate,
     * onActivityResult and the visibility listener all go through here.
     */
    public void returnToHome() {
        if (hideSystemUiEnabled) {
            HomeActivity.hideSystemUi(this);
        }
    }

    /**
     * Appends the visible entries of a search page to pendingGroup. Entries flagged hidden are
     * skipped, and null input adds nothing; the monitor keeps this from interleaving with
     * clearPendingGroup.
     */
    public final void addEpisodesToGroup(Vector<Movie2> items) {
        if (items == null) {
            return;
        }
        synchronized (pendingGroup) {
            for (Movie2 m : items) {
                if (!m.hidden) {
                    pendingGroup.items.add(m);
                }
            }
        }
    }

    /**
     * Turns a day/month/year date, the form the d/M/yyyy formatter parses, into a label from the
     * day count dateFormatter.daysBetween gives against today. 0 gives Today, 1 Yesterday and 2 to
     * 7 Last Week. Any other count gives the date's month and year, so a date 40 days back shows
     * its month name and year; a date that fails to parse there gives the text month.
     */
    public final String getRelativeDate(String date) {
        Calendar c = Calendar.getInstance();

        SimpleDateFormat dft = new SimpleDateFormat("d/M/yyyy");
        String currentDate = dft.format(c.getTime());
        long days = dateFormatter.daysBetween(date, currentDate);
        if (days == 0) {
            return "Today";
        } else if (days == 1) {
            return "Yesterday";
        } else if (days == 2 || days == 3 || days == 4 || days == 5 || days == 6 || days == 7) {
            return "Last Week";
        } else {
            try {
                SimpleDateFormat monthYearFormatter = new SimpleDateFormat("MMMM yyyy");
                Date dateObj = dft.parse(date);
                Calendar cMonth = Calendar.getInstance();
                cMonth.setTime(dateObj);
                return monthYearFormatter.format(cMonth.getTime());
            } catch (ParseException e) {
                e.printStackTrace();
            }
            return "month";
        }
    }

    /**
     * Empties pendingGroup under its monitor, so the loader thread cannot be adding results at the
     * same moment.
     */
    public final void clearPendingGroup() {
        synchronized (pendingGroup) {
            pendingGroup.clearItems();
        }
    }

    /**
     * Runs one queued request off the UI thread. It authenticates when needed, then loads either
     * the category list plus the first group's first page, one page of a group, or a search page
     * into pendingGroup. onPostExecute hands back to onMovieListDownloaded, which advances the
     * queue; the cancelled flag is checked only before adding search results and in the loop
     * condition.
     */
    public class MovieLoadTask extends AsyncTask<String, String, String> {

        public TvSeriesGridActivity activity;
        /**
         * offset and pageSize carry the request's start and end into the protocol calls; a search
         * uses only pageSize.
         */
        public int offset, pageSize;
        public boolean cancelled;
        public Category3 category;

        public MovieLoadTask(TvSeriesGridActivity tvSeriesGridActivity, Category3 defaultCategory, int s, int e) {
            activity = tvSeriesGridActivity;
            offset = s;
            pageSize = e;
            category = defaultCategory;
        }

        @Override
        public void onPostExecute(String result) {
            activity.onMovieListDownloaded(category);
        }

        @Override
        public void onProgressUpdate(String... values) {
            // Fires when the category list arrives, before the first page is fetched, so the list
            // can show early.
            onMoviesListUpdate(category);
        }

        @Override
        public String doInBackground(String... params) {
            activity.downloadBusy = true;
            Log.d("TvSeriesGridActivity", "doInBackground: called movies");
            int failCount = 0;
            boolean retry = false;
            do { // look for streams again if the request was forbidden
                // A handshake runs on a pass without a token and on each retry. A profile result
                // of 2 with credentials configured triggers a login and a second profile check.
                // Any failing step clears the token and ends the task with nothing loaded.
                if (retry || AuthRunnable.authToken == null) {
                    AuthRunnable.authToken = StalkerProtocol.handshake(AuthRunnable.portalMac, AuthRunnable.currentHost());
                    int profileResult = StalkerProtocol.getProfile(AuthRunnable.portalMac, AuthRunnable.currentHost(), AuthRunnable.authToken, activity);
                    if (profileResult == 2 && AuthRunnable.hostConfig.useCredentials) { // host not authed
                        if (!StalkerProtocol.doAuth(AuthRunnable.portalMac, AuthRunnable.currentHost(), AuthRunnable.authToken, AuthRunnable.hostConfig.username, AuthRunnable.hostConfig.password)
                                || StalkerProtocol.getProfile(AuthRunnable.portalMac, AuthRunnable.currentHost(), AuthRunnable.authToken, activity) != 0) {
                            AuthRunnable.authToken = null;
                            return null;
                        }
                    } else if (profileResult != 0) {
                        AuthRunnable.authToken = null;
                        return null;
                    }
                }

                if (category != null && category.checked && activity.searchQuery != null) { // running in search mode
                    Vector<Movie2> movies = StalkerProtocol.searchSeriesByLetter(AuthRunnable.portalMac, AuthRunnable.currentHost(), AuthRunnable.authToken, category, pageSize, activity.searchQuery);
                    synchronized (activity.pendingGroup) {
                        // A search flagged cancelled by a newer startSearch still finishes its
                        // request but adds nothing, since pendingGroup now belongs to the newer
                        // search.
                        if (!cancelled) {
                            activity.addEpisodesToGroup(movies);
                        }
                    }
                    try {
                        // totalCount is written from this worker thread and read on the UI thread
                        // when the counter is drawn.
                        totalCount = category.totalItems;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                }

                if (category != null && category.checked && activity.searchCategory != null) { // running in search mode
                    break;
                }

                try {
                    if (category == null) { // first time
                        Vector<Category3> categories = StalkerProtocol.getSeriesCategories(AuthRunnable.portalMac, AuthRunnable.currentHost(), AuthRunnable.authToken);
                        // A 403 schedules another pass. failCount becomes 1 and 2 on the retries
                        // and 3 stops them, so at most three category requests are made.
                        retry = StalkerProtocol.lastError == 403 && ++failCount < 3;
                        // In a do-while, continue still runs the loop test, so an empty list is
                        // retried only after a 403.
                        if (categories.isEmpty()) { // fail
                            continue;
                        }
                        AppState.addSeries(categories, TvSeriesGridActivity.this);
                        // Publishing here lets onMoviesListUpdate bind the category list on the UI
                        // thread before the first page request.
                        publishProgress(params);
                        Vector<Movie2> newMovies = StalkerProtocol.getSeriesPage(AuthRunnable.portalMac, AuthRunnable.currentHost(), AuthRunnable.authToken, AppState.getSeries().get(0), offset, pageSize);
                        // Pages of the first category go into AppState.seriesItems. Other
                        // groups' pages stay in their own items, where getSeriesPage files them.
                        AppState.addSeriesItems(newMovies);
                        try {
                            totalCount = AppState.getSeries().get(0).totalItems;
                        } catch (Exception err) {
                            err.printStackTrace();
                        }

                    } else { // only update movies of category
                        Vector<Movie2> movies = StalkerProtocol.getSeriesPage(AuthRunnable.portalMac, AuthRunnable.currentHost(), AuthRunnable.authToken, category, offset, pageSize);
                        // This is the same split as the first load: a page of the non-search "*"
                        // group goes to AppState.seriesItems, which the adapter reads for that
                        // group.
                        if (category.id.equalsIgnoreCase("*") && !category.checked) {
                            AppState.addSeriesItems(movies);
                        }
                        try {
                            totalCount = category.totalItems;
                        } catch (Exception err) {
                            err.printStackTrace();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } while (retry && !cancelled);
            return null;
        }
    }

    /**
     * True from dequeueDownload starting a task until onMovieListDownloaded handles its result;
     * while it is true, dequeueDownload starts nothing.
     */
    public boolean downloadBusy;

    /**
     * One queued fetch: a group, or null for the category list, plus the start and end passed to
     * MovieLoadTask.
     */
    public class DownloadRequest {
        public Category3 category;
        public int start, end;

        @Override
        public boolean equals(Object obj) {
            if (obj instanceof DownloadRequest) {
                DownloadRequest req = (DownloadRequest) obj;
                if (req.category == null && this.category == null) {
                    return true;
                }
                if (req.category == null || this.category == null) {
                    return false;
                }
                if (req.category.checked != this.category.checked) {
                    return false;
                }
                boolean cfg = req.category.id.equalsIgnoreCase(this.category.id);
                if (cfg && req.start == this.start && req.end == this.end) {
                    return true;
                }
            }
            return false;
        }

        public DownloadRequest(Category3 category, int start, int end) {
            this.category = category;
            this.start = start;
            this.end = end;
        }
    }

    /**
     * Requests equal to one already queued (or running, since the head stays queued, other than a
     * running search) are dropped. This keeps the grid from queuing the same page again on every
     * getView or getItem call for an unloaded cell.
     */
    public void enqueueDownload(Category3 category, int start, int end) {
        DownloadRequest req = new DownloadRequest(category, start, end);
        boolean found = false;
        for (DownloadRequest item : downloadQueue) {
            // The exception applies while busy: a search request (end 0, checked group) equal to
            // the running head is queued anyway. For example, searching twice in one group while
            // the first search runs queues the second behind it.
            if (item.equals(req) && !(downloadBusy && item == downloadQueue.get(0) && end == 0 && category != null && category.checked)) {
                found = true;
                Log.d("downloads", "found same download item " + start + " " + end);
                break;
            }
        }
        if (!found) {
            downloadQueue.add(req);
        }

        // Called every time so that a new request starts at once when the queue is idle.
        dequeueDownload();
    }

    /**
     * Starts a task for the head request only when idle; the head is not removed here. Any earlier
     * task is flagged cancelled before the new one replaces currentDownload.
     */
    public void dequeueDownload() {
        if (downloadQueue.isEmpty() || downloadBusy) {
            return;
        }
        // get parameters
        DownloadRequest req = downloadQueue.get(0);
        downloadBusy = true;
        if (currentDownload != null) {
            currentDownload.cancelled = true;
        }
        Log.d("TvSeriesGridActivity", "dequeueDownload: ");
        currentDownload = new MovieLoadTask(this, req.category, req.start, req.end);
        currentDownload.execute();
        refreshSdkVersionAgain();
    }

    public void refreshSdkVersion() {
        int sdk = Build.VERSION.SDK_INT;
    }

    public void refreshSdkVersionAgain() {
        int sdk = Build.VERSION.SDK_INT;
    }

    /**
     * Checks whether an active network connection exists
     **/
    public boolean isNetworkConnected() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo networkInfo = cm.getActiveNetworkInfo();

        return (networkInfo != null && networkInfo.isConnected());
    }

    /**
     * Shows a title-less dialog with a text box. OK with empty text shows a toast and keeps the
     * dialog open; otherwise it closes the dialog and calls startSearch with no category.
     */
    public void showSearchDialog() {
        try {
            final Dialog dialog = new Dialog(this);
            final View view = getLayoutInflater().inflate(R.layout.series_search_dialog, null);
            final EditText et = (EditText) view.findViewById(R.id.search_et);
            Button okButton = (Button) view.findViewById(R.id.search_ok_button);
            Button cancelButton = (Button) view.findViewById(R.id.search_cancel_button);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(view);
            try {
                dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
            } catch (Exception e) {
                e.printStackTrace();
            }

            okButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (et != null && et.getText().toString().isEmpty()) {
                        Toast.makeText(TvSeriesGridActivity.this, "no text found to search", Toast.LENGTH_SHORT).show();
                    } else {
                        if (dialog.isShowing()) {
                            dialog.dismiss();
                        }
                        TvSeriesGridActivity.this.startSearch(et.getText().toString(), null);
                    }
                }
            });

            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (dialog.isShowing()) {
                        dialog.dismiss();
                    }
                }
            });
            dialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onActivityResult(int req, int res, Intent intent) {
        Log.d("TvSeriesGridActivity", "onActivityResult req=" + req + ", res=" + res);
        refreshSdkVersion();
        if (req == 100) {
            if (AppState.getSeries().isEmpty()) {
                enqueueDownload(null, 0, 1);
            }
        }
        returnToHome();
    }

    @Override
    public void onDestroy() {
        destroyed = true;
        if (currentDownload != null) {
            currentDownload.cancel(true);
        }
        currentDownload = null;
        if (loaderThread != null && loaderThread.isAlive()) {
            loaderThread.stop();
        }
        loaderThread = null;
        super.onDestroy();
    }

    /**
     * Shows one group in the grid. The count is the group's totalItems, so cells exist for items
     * not yet fetched, and those cells and lookups queue the page that holds them. The "*" group
     * outside search reads AppState.seriesItems; every other group reads its own items.
     */
    public class SeriesGridAdapter extends BaseAdapter {
        public LayoutInflater inflater;
        public Category3 category;
        public int lastPosition = -1;

        public SeriesGridAdapter(Context context) {
            super();
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            // category is read without a null check, so it must be set before the adapter goes on
            // the grid, as each creation site here does.
            int result = category.totalItems;
            Log.d("TvSeriesGridActivity", "getCount() movies " + result);
            return result;
        }

        @Override
        public Object getItem(int position) {
            if (position < 0) {
                return null;
            }
            if (category.id.equalsIgnoreCase("*") && !category.checked) {
                if (position < AppState.seriesItems.size()) {
                    return AppState.seriesItems.get(position);
                }
                if (position < category.totalItems) {
                    // The cell's page is its position divided by rowLimit, passed as start with
                    // end start + 1. For example, with rowLimit 14, position 30 queues (2, 3);
                    // null is returned until that page arrives.
                    int start = position / category.rowLimit;
                    enqueueDownload(category, start, start + 1);
                    return null;
                }
                return AppState.seriesItems.get(position);
            }
            if (position < category.items.size()) {
                return category.items.get(position);
            }
            if (position < category.totalItems) {
                int start = position / category.rowLimit;
                enqueueDownload(category, start, start + 1);
                return null;
            }
            return category.items.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Records the last position asked for; the id is the position itself.
            lastPosition = position;
            int sdk = Build.VERSION.SDK_INT;
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View rowView = convertView;
            if (rowView == null) {
                rowView = inflater.inflate(R.layout.category_text_item93, parent, false);
            }
            TextView textView = (TextView) rowView.findViewById(R.id.label);
            TextView pubDate = (TextView) rowView.findViewById(R.id.pub_date);
            ImageView imageView = (ImageView) rowView.findViewById(R.id.movie_logo);
            if (category.id.equalsIgnoreCase("*") && !category.checked) {
                // A cell whose item is held is drawn from data. A cell in range but not yet held
                // queues its page, cancels any image load still bound to the recycled view so an
                // old poster cannot land on it, and shows a placeholder with Loading....
                if (position < AppState.seriesItems.size() || position >= category.totalItems) {
                    Movie2 movie = AppState.seriesItems.get(position);
                    textView.setText(movie.name);
                    pubDate.setText(movie.added.equals("null")
                            ? "January 1970" : getRelativeDate(dateFormatter.toShortDate(movie.added)));
                    try {
                        RequestCreator imageLoader = Picasso.with(TvSeriesGridActivity.this).load(movie.logo);
                        imageLoader.fit();
                        imageLoader.placeholder(R.drawable.placeholderblue1);
                        imageLoader.error(R.drawable.placeholderblue1);
                        imageLoader.into(imageView);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                } else {
                    int start = position / category.rowLimit;
                    enqueueDownload(category, start, start + 1);
                    Picasso.with(TvSeriesGridActivity.this).cancelRequest(imageView);
                    imageView.setImageResource(R.drawable.placeholderblue1);
                    textView.setText("Loading...");
                    pubDate.setText("");
                }
            } else {
                // Same rule as for the "*" group, but using the group's own items.
                if (position < category.items.size() || position >= category.totalItems) {
                    Movie2 movie = category.items.get(position);
                    textView.setText(movie.name);
                    pubDate.setText(movie.added.equals("null")
                            ? "January 1970" : getRelativeDate(dateFormatter.toShortDate(movie.added)));
                    try {
                        RequestCreator imageLoader = Picasso.with(TvSeriesGridActivity.this).load(movie.logo);
                        imageLoader.fit();
                        imageLoader.placeholder(R.drawable.placeholderblue1);
                        imageLoader.error(R.drawable.placeholderblue1);
                        imageLoader.into(imageView);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    int start = position / category.rowLimit;
                    enqueueDownload(category, start, start + 1);
                    Picasso.with(TvSeriesGridActivity.this).cancelRequest(imageView);
                    imageView.setImageResource(R.drawable.placeholderblue1);
                    textView.setText("Loading...");
                    pubDate.setText("");
                }
            }
            return rowView;
        }

    }

    /**
     * Fetches the clicked series' episodes off the UI thread. When the list is non-null, it shows
     * them in a dialog whose item-click and dismiss listeners are given this task.
     */
    public class SeriesEpisodesTask extends AsyncTask<Integer, Integer, String> {
        /**
         * Both fields refer to the enclosing activity.
         */
        public TvSeriesGridActivity activity = TvSeriesGridActivity.this, gridActivity = TvSeriesGridActivity.this;
        public Category3 category;
        public Movie2 movie;

        public SeriesEpisodesTask(Category3 group, Movie2 m) {
            category = group;
            movie = m;
        }

        @Override
        public void onPostExecute(String result) {
            try {
                // A null list, left after a failed request, shows nothing.
                if (episodes != null) {
                    final Dialog dialog = new Dialog(TvSeriesGridActivity.this);
                    final View view1 = getLayoutInflater().inflate(R.layout.series_season_listview, null);
                    final ListView listview = (ListView) view1.findViewById(R.id.series_ep_listview);
                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    dialog.setContentView(view1);
                    try {
                        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    dialog.setOnDismissListener(new TvSeriesDismissListener2(SeriesEpisodesTask.this));
                    EpisodeAdapter adapter = new EpisodeAdapter(TvSeriesGridActivity.this, episodes);
                    listview.setAdapter(adapter);
                    listview.setOnItemClickListener(new SeriesItemClickListener2(SeriesEpisodesTask.this));
                    dialog.show();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public String doInBackground(Integer... params) {
            try {
                // Writes the activity field episodes from the worker thread. onPostExecute reads
                // it on the UI thread and opens the dialog only if it is non-null. If the request
                // throws, it is cleared so no dialog opens.
                episodes = StalkerProtocol.getSeriesEpisodes(AuthRunnable.portalMac,
                        AuthRunnable.currentHost(), AuthRunnable.authToken, category, movie, 1, "0", "0");
            } catch (Exception e) {
                episodes = null;
                e.printStackTrace();
            }
            return "";
        }
    }
}

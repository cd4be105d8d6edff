/*
 * Runs a movie browsing screen: a category list beside a grid of movies and a side panel of
 * details, with server data fetched through Volley POST requests to one endpoint whose form fields
 * come from the shared requestParams map. onCreate sets the layout and listeners, starts a
 * 20-second clock and requests the categories. Clicking category 0 fills the grid from the
 * favourites database, and category 1 fills it from the history database in reverse row order. Any
 * later category requests that group's streams, behind a PIN when its name contains "adult".
 * Resting on a grid item for over 500 ms loads its details into the panel, and clicking it opens
 * MoviesOneSingleActivity with request code 7274, whose return refreshes the favourites.
 * channelItems is the list the grid shows, ChannelStore.selectedChannels the list search filters
 * from, and ChannelStore.favouriteMovieStreamIds the ids of favourites.
 */
package com.dallafen.masa2017;

import android.app.ActionBar;
import android.app.Dialog;
import android.app.UiModeManager;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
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

import app.network.VolleyRequests;
import app.ui.AppConstants;
import app.ui.BackgroundTarget;
import app.ui.ChannelStore;
import app.ui.DateDescendingComparator;
import app.ui.DelayedStartTask;
import app.ui.MovieCategoriesListener;
import app.ui.MoviesErrorListener;
import app.ui.MoviesRequest;
import app.ui.MoviesResponseListener;
import app.ui.model.CategoryInfo;
import app.ui.model.ChannelInfo;
import app.ui.adapters.VodAdapter;
import app.database.FavChannelsDb;
import app.database.FavHistoryDb;


import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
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
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

/**
 * The fields are public, and the static helpers fetchVodStreams and searchChannels take the
 * activity as an argument; DelayedStartTask, MoviesResponseListener, MovieCategoriesListener and
 * MoviesErrorListener are also built with it. All views are looked up once in onCreate, so a view
 * field is null before onCreate sets it, or when the chosen layout lacks its id.
 */
public class MoviesOneRunTimeActivity extends AppCompatActivity {
    /**
     * Stays null until a movie list response assigns it, as loadMovies does. Until then each
     * notifyDataSetChanged call here throws NullPointerException, which the surrounding try block
     * catches. For example, a click on the favourites category before any list has loaded fills
     * channelItems but leaves the grid and the counter untouched.
     */
    public VodAdapter vodAdapter;
    public TextView movieNameView, genreView, ageView, yearView, lengthView;
    public RatingBar ratingBar;
    public TextView directorView, actorsView, descriptionView;
    public ImageView posterView;
    public ImageView searchButton;
    public RelativeLayout topLayout;
    /**
     * showingHistory and showingFavorites record whether the grid holds the history list (category
     * 1) or the favourites list (category 0); every category click sets both, with at most one
     * true. indicatorHidden is set once hideIndicatorTask has fired, which stops that task
     * rescheduling itself, and is cleared when a new selection starts the timer.
     */
    public boolean showingHistory = false, indicatorHidden;
    /**
     * longPressActive is set by a long press and makes the grid click handler return at once, so a
     * click that follows a long press does not open the movie. Each dialog button and each
     * category selection clears it. destroyed is set in onDestroy and ends the clockUpdater loop.
     */
    public boolean longPressActive = false, destroyed;
    /**
     * isTablet comes from the R.bool.isTablet resource. horizontalScrolled is set by a BACK press
     * in the grid and lets onKeyDown swallow that same press once instead of finishing the
     * activity.
     */
    public boolean showingFavorites = false, isTablet, horizontalScrolled;
    public GridView channelGrid;
    public ListView categoryList;
    public TextView channelsCategoryView, channelsCountView, dateTimeView;
    public ImageView sampleSelectionImage;
    /**
     * selectedPosition is one-based for the "n / total" counter: grid position 0 is shown as 1.
     * totalCount is the channelItems size at the last reload or filter. categoryIndex is the last
     * clicked category position and goes to the detail screen as catIndex.
     */
    public int totalCount, selectedPosition = 0, categoryIndex;
    public FavChannelsDb favoritesDb;
    public FavHistoryDb historyDb;
    /**
     * Stream id of the item last long-pressed outside the history view.
     */
    public String favoriteId;
    public DisplayMetrics displayMetrics;
    public UiModeManager uiModeManager;
    public LinearLayout groupInfoLayout;
    /**
     * Form fields for the next POST. Each request builder here replaces the map with a new one.
     * The getParams overrides of loadMovies and openMovieDetails read this field when Volley
     * builds the body on its network thread, not when the request is queued, so they send whatever
     * map the field holds at that moment.
     */
    public HashMap<String, String> requestParams;

    /**
     * Writes the time and date into dateTimeView and posts itself again after 20 seconds, so the
     * shown minute lags by at most 20 seconds. The first run is scheduled from onCreate. If an
     * exception is thrown, it is logged and the loop stops, because the repost inside the same try
     * is skipped.
     */
    public Runnable clockUpdater = new Runnable() {
        @Override
        public void run() {
            try {
                Calendar c = Calendar.getInstance();
                // Both formats use the default locale, so weekday and month names follow the
                // system language; the clock part is 24-hour, e.g. 21:05 rather than 9:05 PM.
                SimpleDateFormat displayClockFormat = new SimpleDateFormat("HH:mm");
                SimpleDateFormat dateFormat = new SimpleDateFormat("EEEE, dd. MMMM yyyy");
                if (dateTimeView != null) {
                    dateTimeView.setText(
                            displayClockFormat.format(c.getTime())
                                    + " | " +
                                    dateFormat.format(c.getTime())
                    );
                }
                // new Handler() binds to the looper of the thread running this, which is the main
                // thread since every post comes from there. Checking destroyed ends the loop after
                // onDestroy; without it the runnable would keep rescheduling itself every 20
                // seconds after the screen has closed.
                if (!destroyed)
                    new Handler().postDelayed(clockUpdater, 20 * 1000);
            } catch (Exception e) {
                Log.d("DevLog", "Exception in setTime");
            }
        }
    };

    public String encodedData = "m3UgRI-8jLoMFWWD7c9qwkPbkHpurKgBVyMOOKMRjYPaQ6-0gGzoNc1Bk19q-3WIm_I5-yAc0cR3ght11hPwNg==";

    /**
     * The list the grid shows. Each path here clears and refills this same Vector and then calls
     * notifyDataSetChanged on the adapter built over it, instead of assigning a new Vector.
     */
    public Vector<ChannelInfo> channelItems = new Vector<ChannelInfo>();

    public String connectionCheckTag = "checkInternetCon";

    /**
     * Detail values of the last info response. openMovieDetails and loadMovieInfo overwrite them
     * with the server text, or with "n/a" when a key is missing, so a response that arrives later
     * replaces the values of an earlier one. ageRating is written only by loadMovieInfo.
     * youtubeTrailer and backdropUrl are written only by openMovieDetails, where a missing
     * backdrop becomes the text "null".
     */
    public String posterUrl = "", genre = "", plot = "", cast = "", rating = "", director = "", releaseDate = "", duration = "", ageRating = "", youtubeTrailer = "", backdropUrl = "";

    /**
     * Builds the screen in a fixed order: the layout is set before any findViewById, the databases
     * are opened before refreshFavorites reads favourites, and the list and grid are looked up
     * before their listeners are attached. Views used without a null check below, such as
     * searchButton, categoryList and channelGrid, must exist in both layouts or onCreate throws.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        isTablet = getResources().getBoolean(R.bool.isTablet);

        // The metrics are read once here and reused by every isTvMode check in this class, so a
        // later change of display is not picked up.
        displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

        Log.d(
                "MoviesOneRunTimeAct",
                "onCreate: " + isTablet + " " +
                        displayMetrics.densityDpi + " " + displayMetrics.density + " " + displayMetrics.widthPixels + " " + displayMetrics.heightPixels
        );

        uiModeManager = (UiModeManager) getSystemService(UI_MODE_SERVICE);

        // TV mode gets its own layouts here, in showSearchDialog and for the grid items in
        // loadMovies; HomeActivity.isTvMode decides from the UI mode service and the screen
        // density.
        if (HomeActivity.isTvMode(uiModeManager, displayMetrics.densityDpi)) {
            setContentView(R.layout.activity_movies_one_runtime_tv);
        } else {
            setContentView(R.layout.activity_movies_one_runtime);

        }

        try {
            topLayout = (RelativeLayout) findViewById(R.id.top_relative_layout);
            // Glide loads the back116 drawable and sets it as the background of the top layout.
            // While it loads, and when the load fails, the layout shows the colorSettingBackground
            // colour instead; a clear keeps whatever background is already set.
            CustomTarget target = new CustomTarget() {
                @Override
                public void onResourceReady(Object resource, Transition resourceReady) {
                    Drawable yourDrawable = (Drawable) resource;
                    topLayout.setBackground(yourDrawable);
                }

                @Override

                public void onLoadStarted(Drawable errorDrawable) {

                    topLayout.setBackgroundColor(ContextCompat.getColor(MoviesOneRunTimeActivity.this, R.color.colorSettingBackground));
                }

                @Override
                public void onLoadCleared(Drawable placeholder) {

                }

                @Override
                public void onLoadFailed(Drawable placeholder) {
                    topLayout.setBackgroundColor(ContextCompat.getColor(MoviesOneRunTimeActivity.this, R.color.colorSettingBackground));
                }
            };
            // The resource id is boxed as an Integer so Glide's load(Integer) overload treats it
            // as a drawable resource id rather than as a string path.
            Glide.with(MoviesOneRunTimeActivity.this)
                    .load(Integer.valueOf(R.drawable.back116))
                    .into(target);
        } catch (Exception e) {
            // Same fallback colour when the lookup or the Glide call throws synchronously.
            topLayout.setBackgroundColor(ContextCompat.getColor(MoviesOneRunTimeActivity.this, R.color.colorSettingBackground));
            e.printStackTrace();
        }
        // The views are looked up here
        movieNameView = (TextView) findViewById(R.id.movie_name_is);
        genreView = (TextView) findViewById(R.id.genre);
        ageView = (TextView) findViewById(R.id.age);
        yearView = (TextView) findViewById(R.id.year);
        lengthView = (TextView) findViewById(R.id.length);
        ratingBar = (RatingBar) findViewById(R.id.rating_bar);
        directorView = (TextView) findViewById(R.id.director);
        actorsView = (TextView) findViewById(R.id.actors);
        descriptionView = (TextView) findViewById(R.id.description);
        posterView = (ImageView) findViewById(R.id.poster);

        channelItems.clear();
        // ChannelStore.recentGroups is read at position i - 2 by the category click handler and by
        // the PIN dialog; clearing it here keeps groups from an earlier screen out of that lookup.
        ChannelStore.recentGroups.clear();

        sampleSelectionImage = (ImageView) findViewById(R.id.sample_selection_img);
        channelsCategoryView = (TextView) findViewById(R.id.channels_category);
        groupInfoLayout = (LinearLayout) findViewById(R.id.group_info_layout);

        // Both branches keep the screen on and go fullscreen; only tablets also hide the action
        // bar and the system bars, the latter through HomeActivity.hideSystemUi, which
        // onActivityResult calls again whenever another activity returns.
        if (isTablet) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            getWindow().getDecorView().setSystemUiVisibility(View.GONE);
            ActionBar actionBar = getActionBar();
            if (actionBar != null) {
                actionBar.hide();
            }
            HomeActivity.hideSystemUi(this);
        } else {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        // The first clock text is written at once, so the view is not blank for the 20 seconds
        // before clockUpdater first runs.
        try {
            dateTimeView = (TextView) findViewById(R.id.vod_date_time);
            Calendar c = Calendar.getInstance();
            SimpleDateFormat displayClockFormat = new SimpleDateFormat("HH:mm");
            SimpleDateFormat dateFormat = new SimpleDateFormat("EEEE, dd. MMMM yyyy");
            dateTimeView.setText(
                    displayClockFormat.format(c.getTime()) + " | " + dateFormat.format(c.getTime())
            );
            // Starts the clockUpdater loop; from here on each run posts the next one.
            new Handler().postDelayed(clockUpdater, 20 * 1000);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Keeps the soft keyboard closed when the screen opens.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        horizontalScrollView = (HorizontalScrollView) findViewById(R.id.hor_scroll_view);
        searchButton = (ImageView) findViewById(R.id.search_btn);
        // The search button starts hidden. It appears 700 ms after DPAD_RIGHT moves focus from the
        // category list into the grid. It is hidden again when the list regains focus or a
        // category is selected.
        searchButton.setVisibility(View.INVISIBLE);
        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSearchDialog();
            }
        });
        // Both databases must exist before refreshFavorites below and before any category click or
        // long press reads them.
        favoritesDb = new FavChannelsDb(this);
        historyDb = new FavHistoryDb(this);
        // Fills favouriteMovieStreamIds before any list is shown; "no" skips the redraw because
        // vodAdapter is still null at this point.
        refreshFavorites("no");

        categoryList = (ListView) findViewById(R.id.cat_list);
        channelGrid = (GridView) findViewById(R.id.vod_chan_list);
        channelsCountView = (TextView) findViewById(R.id.channels_count);

        // A BACK press inside the grid scrolls the horizontal view back to the category list,
        // hides the group info panel and sets horizontalScrolled. Returning false passes the event
        // on, so onKeyDown sees the same press with horizontalScrolled true, clears it and returns
        // true, and the activity stays open. A second BACK from the list then finishes it.
        channelGrid.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {

                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    if (event.getAction() == KeyEvent.ACTION_DOWN) {
                        horizontalScrolled = true;
                        horizontalScrollView.setSmoothScrollingEnabled(true);
                        horizontalScrollView.arrowScroll(View.FOCUS_LEFT);
                        if (groupInfoLayout != null)
                            groupInfoLayout.setVisibility(View.GONE);
                    }
                }
                return false;
            }
        });


        // DPAD_RIGHT from the category list selects the first movie, moves focus into the grid and
        // scrolls the horizontal view right. The group info panel shows at once, while the search
        // button appears only after a 700 ms delay. Returning false lets the default focus
        // handling run as well.
        categoryList.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                    if (event.getAction() == KeyEvent.ACTION_DOWN) {
                        try {
                            Log.d("MoviesOneRunTimeAct", "onKey: calls");
                            channelGrid.setSelection(0);
                            channelGrid.requestFocus();
                            horizontalScrollView.setSmoothScrollingEnabled(true);
                            horizontalScrollView.arrowScroll(View.FOCUS_RIGHT);

                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if (searchButton != null) searchButton.setVisibility(View.VISIBLE);
                                }
                            }, 700);
                            if (groupInfoLayout != null) groupInfoLayout.setVisibility(View.VISIBLE);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
                return false;
            }
        });

        // Focus coming back to the category list hides the group info panel and the search button,
        // undoing what the DPAD_RIGHT path showed.
        categoryList.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    if (groupInfoLayout != null) groupInfoLayout.setVisibility(View.GONE);
                    searchButton.setVisibility(View.INVISIBLE);
                }
            }
        });
        // D-pad right from the list lands on the grid, and left from the grid lands on the list.
        categoryList.setNextFocusRightId(R.id.vod_chan_list);
        channelGrid.setNextFocusLeftId(R.id.cat_list);


        // Requests the category list with the get_vod_categories action; the response goes to
        // MovieCategoriesListener.
        loadCategories();

        try {
            // Runs a DelayedStartTask built with this activity four seconds after creation, on the
            // main thread's handler.
            new Handler().postDelayed(new DelayedStartTask(this), 4000);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Moving the selection over categories only clears longPressActive and hides the search
        // button; the grid changes only when a category is clicked.
        categoryList.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                try {
                    longPressActive = false;
                    searchButton.setVisibility(View.INVISIBLE);
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
        // Positions 0 and 1 are the local favourites and history lists. From position 2 on, each
        // row is a server group stored at ChannelStore.recentGroups index i - 2, so clicking
        // position 5 uses recentGroups.get(3).
        categoryList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                try {
                    // The clicked row's label text is copied into the header above the grid.
                    TextView categoryLabel = (TextView) view.findViewById(R.id.label);

                    if (categoryLabel != null) {
                        if (channelsCategoryView != null)
                            channelsCategoryView.setText("" + categoryLabel.getText().toString());
                    }

                    categoryIndex = i;

                    // Cleared for every branch. In the server-group branch nothing in this method
                    // refills it, so it stays empty while the PIN dialog is open and after a wrong
                    // PIN.
                    channelItems.clear();

                    // Favourites path: rebuilds both channelItems and favouriteMovieStreamIds from the database,
                    // and the shared selection, so search and the favourite markers stay in step.
                    if (i == 0) { // favourites

                        showingHistory = false;
                        showingFavorites = true;
                        try {
                            channelItems.clear();
                            ChannelStore.favouriteMovieStreamIds.clear();
                            for (ChannelInfo tag : favoritesDb.getAllChannels(AppConstants.expiryDateKey)) {
                                channelItems.add(tag);
                                ChannelStore.favouriteMovieStreamIds.add(tag.streamId);
                            }
                            ChannelStore.setSelectedChannels(channelItems);

                            refreshFavorites("no");
                            vodAdapter.notifyDataSetChanged();
                            channelGrid.invalidate();

                            // The counter restarts at 1 of the new size; with no favourites it
                            // reads 1 / 0.
                            channelGrid.setSelection(0);
                            try {
                                selectedPosition = 1;
                                totalCount = channelItems.size();
                                if (channelsCountView != null)
                                    channelsCountView.setText(selectedPosition + " / " + totalCount);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    } else if (i == 1) { // history

                        showingHistory = true;
                        showingFavorites = false;

                        // When historyDb is null the method returns with channelItems already
                        // cleared and the grid not notified.
                        if (historyDb == null)
                            return;

                        channelItems.clear();


                        // The rows are copied in reverse, so the last row getChannels returns is
                        // shown first: rows [A, B, C] appear as C, B, A. setSelectedChannels then
                        // makes search filter this reversed list.
                        Vector<ChannelInfo> recentItems = historyDb.getChannels(AppConstants.expiryDateKey);
                        if (!recentItems.isEmpty()) {
                            for (int k = recentItems.size() - 1; k >= 0; k--) {
                                channelItems.add(recentItems.get(k));
                            }
                        }

                        ChannelStore.setSelectedChannels(channelItems);

                        vodAdapter.notifyDataSetChanged();
                        channelGrid.invalidate();
                        channelGrid.setSelection(0);
                        try {
                            selectedPosition = 1;
                            totalCount = channelItems.size();
                            if (channelsCountView != null)
                                channelsCountView.setText(selectedPosition + " / " + totalCount);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    } else {

                        showingHistory = false;
                        showingFavorites = false;

                        // Any name whose lower-case form contains "adult" takes the PIN path, e.g.
                        // "ADULTS" or "Young Adult"; all other groups are requested at once.
                        final CategoryInfo yourSelectedCategory = ChannelStore.recentGroups.get(i - 2);
                        if (yourSelectedCategory.name.toLowerCase().contains("adults") || yourSelectedCategory.name.toLowerCase().contains("adult")) {
                            showPinDialog(i);
                        } else {
                            // fetchVodStreams receives only the activity, so requestParams must
                            // hold this group's get_vod_streams fields before it is called.
                            requestParams = new HashMap<>();
                            requestParams.clear();
                            requestParams.put("username", AppConstants.currentUsername);
                            requestParams.put("password", AppConstants.currentPassword);
                            requestParams.put("action", "get_vod_streams");
                            requestParams.put("category_id", ChannelStore.recentGroups.get(i - 2).categoryId);

                            // now fetching
                            fetchVodStreams(MoviesOneRunTimeActivity.this);
                        }
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        });

        // Opening a movie: while a long press is active the click is ignored. Otherwise the item
        // becomes ChannelStore.selectedChannel, and requestParams is set to get_vod_info with its
        // stream id as vod_id. openMovieDetails then sends that request and starts the detail
        // screen from the response.
        channelGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                try {
                    if (longPressActive)
                        return;
                    // channelItems.get(i) relies on the grid showing channelItems in the same
                    // order, so position i in the grid is element i here.
                    ChannelStore.selectedChannel = channelItems.get(i);
                    requestParams = new HashMap<>();
                    requestParams.clear();
                    requestParams.put("username", AppConstants.currentUsername);
                    requestParams.put("password", AppConstants.currentPassword);
                    requestParams.put("action", "get_vod_info");
                    requestParams.put("vod_id", ChannelStore.selectedChannel.streamId); // for movies
                    openMovieDetails(i);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        // Returns false so the long press is not consumed; longPressActive then makes the click
        // handler ignore a click that follows. In the history view the dialog offers deletion from
        // history; in any other view it adds or removes the favourite.
        channelGrid.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, View view, int i, long l) {

                longPressActive = true;
                if (showingHistory) {

                    final ChannelInfo channel = channelItems.get(i);

                    if (channel == null)
                        return false;

                    Button yesButton, noButton;
                    TextView delText;
                    Dialog delDialog;
                    View delCustomView;

                    delDialog = new Dialog(MoviesOneRunTimeActivity.this);
                    delCustomView = getLayoutInflater().inflate(R.layout.app_history_dialog, null);
                    delDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    delDialog.setContentView(delCustomView);
                    try {
                        delDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    delText = (TextView) delCustomView.findViewById(R.id.history_text);
                    yesButton = (Button) delCustomView.findViewById(R.id.dialog_yes);
                    noButton = (Button) delCustomView.findViewById(R.id.dialog_no);
                    // Not cancellable, so only its two buttons close it, and both clear
                    // longPressActive; BACK cannot close the dialog and leave grid clicks ignored.
                    delDialog.setCancelable(false);

                    delText.setText("Do you want to delete " + channel.name + " from history?");

                    yesButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {

                            try {
                                if (historyDb != null) {
                                    // Removes every history row whose chId equals the item's
                                    // stream id, from the table historyDb names for
                                    // AppConstants.expiryDateKey. It then reloads the list
                                    // reversed, as the history branch does, and resets the counter
                                    // to 1 / new size.
                                    String tableName = historyDb.sanitizeTableName(AppConstants.expiryDateKey);
                                    historyDb.ensureTable(tableName);
                                    SQLiteDatabase db = historyDb.getWritableDatabase();
                                    db.delete(tableName, "chId = ?", new String[]{channel.streamId});
                                    // The database handle is closed before getChannels reads the
                                    // table again.
                                    db.close();
                                    channelItems.clear();
                                    Vector<ChannelInfo> recentItems = historyDb.getChannels(AppConstants.expiryDateKey);
                                    if (!recentItems.isEmpty()) {
                                        for (int k = recentItems.size() - 1; k >= 0; k--) {
                                            channelItems.add(recentItems.get(k));
                                        }
                                    }

                                    ChannelStore.setSelectedChannels(channelItems);

                                    vodAdapter.notifyDataSetChanged();
                                    channelGrid.invalidate();

                                    categoryList.clearFocus();
                                    try {
                                        selectedPosition = 1;
                                        totalCount = channelItems.size();
                                        if (channelsCountView != null)
                                            channelsCountView.setText(selectedPosition + " / " + totalCount);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }

                                }

                                longPressActive = false;
                                if (delDialog != null) {
                                    if (delDialog.isShowing())
                                        delDialog.dismiss();
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                        }
                    });

                    noButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            try {
                                longPressActive = false;
                                if (delDialog != null) {
                                    if (delDialog.isShowing())
                                        delDialog.dismiss();
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
                    delDialog.show();

                } else {
                    // Favourite dialog, shown for any view other than history.
                    final ChannelInfo channel = channelItems.get(i);

                    if (channel == null)
                        return false;

                    final Button yesButton, noButton;
                    final TextView delText;
                    final Dialog delDialog;
                    View delCustomView;

                    delDialog = new Dialog(MoviesOneRunTimeActivity.this);
                    delCustomView = getLayoutInflater().inflate(R.layout.app_fav_dialog, null);
                    delDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    delDialog.setContentView(delCustomView);
                    try {
                        delDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    delText = (TextView) delCustomView.findViewById(R.id.fav_text);
                    yesButton = (Button) delCustomView.findViewById(R.id.dialog_okay);
                    noButton = (Button) delCustomView.findViewById(R.id.dialog_cancel);
                    favoriteId = channel.streamId;
                    // Captured when the dialog opens, so the buttons act on the view that was
                    // showing at that moment.
                    final boolean isFromFav = showingFavorites;
                    delDialog.setCancelable(false);

                    if (!isFromFav) { // normal flow starts here
                        if (favoritesDb != null) {
                            // The text and button label come from the favourite state when the
                            // dialog opens. The Yes handler checks the state again on click, so it
                            // toggles the current state: an item already stored is removed, and
                            // any other is inserted.
                            if (favoritesDb.containsChannelId(channel.streamId, AppConstants.expiryDateKey)) {
                                delText.setText("Do you want to remove " + channel.name + " from Favourite?");
                                yesButton.setText("Remove");
                            } else {
                                delText.setText("Do you want to add " + channel.name + " to Favourite?");
                                yesButton.setText("Add");
                            }
                        }

                        yesButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                if (favoritesDb != null) {
                                    if (favoritesDb.containsChannelId(channel.streamId, AppConstants.expiryDateKey)) {
                                        favoritesDb.deleteChannel(channel, AppConstants.expiryDateKey);
                                        Toast.makeText(getBaseContext(), "Removed From Favorites.", Toast.LENGTH_LONG).show();
                                    } else {
                                        favoritesDb.insertChannel(channel, AppConstants.expiryDateKey);
                                        Toast.makeText(getBaseContext(), "Added To Favorites.", Toast.LENGTH_LONG).show();
                                    }
                                    // Rebuilds favouriteMovieStreamIds and redraws the grid so the
                                    // item's favourite mark changes at once; channelItems itself
                                    // is left as it was.
                                    refreshFavorites("yes");
                                }
                                longPressActive = false;
                                if (delDialog.isShowing())
                                    delDialog.dismiss();
                            }
                        });
                        noButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                try {
                                    longPressActive = false;
                                    if (delDialog.isShowing())
                                        delDialog.dismiss();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                            }
                        });
                    } else { // we are in favorite list, so removing it from there
                        // Inside the favourites view the only choice offered is removal.
                        delText.setText("Do you want to remove " + channel.name + " from Favorite?");
                        yesButton.setText("Remove");

                        // Removing from inside the favourites view also rebuilds channelItems and
                        // favouriteMovieStreamIds from the database, so the grid drops the item immediately.
                        yesButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                if (favoritesDb != null) {
                                    favoritesDb.deleteChannel(channel, AppConstants.expiryDateKey);
                                    channelItems.clear();
                                    ChannelStore.favouriteMovieStreamIds.clear();
                                    for (ChannelInfo tag : favoritesDb.getAllChannels(AppConstants.expiryDateKey)) {
                                        channelItems.add(tag);
                                        ChannelStore.favouriteMovieStreamIds.add(tag.streamId);
                                    }

                                    ChannelStore.setSelectedChannels(channelItems);

                                    vodAdapter.notifyDataSetChanged();
                                    channelGrid.invalidate();

                                    categoryList.clearFocus();
                                    Toast.makeText(getBaseContext(), "Removed From Favorites.", Toast.LENGTH_LONG).show();
                                    try {
                                        selectedPosition = 1;
                                        totalCount = channelItems.size();
                                        if (channelsCountView != null)
                                            channelsCountView.setText(selectedPosition + " / " + totalCount);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                                longPressActive = false;
                                if (delDialog.isShowing())
                                    delDialog.dismiss();
                            }
                        });
                        noButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                try {
                                    longPressActive = false;
                                    if (delDialog.isShowing())
                                        delDialog.dismiss();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                            }
                        });
                    }
                    delDialog.show();
                }

                return false;
            }
        });

        // Selection debounce: the first selection shows the indicator image and starts
        // hideIndicatorTask at 100 ms, and each later selection while the image is visible only
        // moves lastTouchTime. With selections at 0 and 300 ms, the checks from 100 to 800 ms each
        // find no more than 500 ms elapsed, and the check at 900 ms loads the info of the item
        // then selected.
        channelGrid.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {

                try {
                    if (sampleSelectionImage.getVisibility() == View.VISIBLE) {
                        lastTouchTime = SystemClock.uptimeMillis();
                    } else {
                        // Clearing indicatorHidden lets the task keep rescheduling itself until it
                        // fires.
                        indicatorHidden = false;
                        new Handler().postDelayed(hideIndicatorTask, 100);
                        lastTouchTime = SystemClock.uptimeMillis();
                        sampleSelectionImage.setVisibility(View.VISIBLE);
                    }
                    try {
                        // The counter is one-based: grid position 4 shows as 5 / total.
                        selectedPosition = i + 1;
                        if (channelsCountView != null)
                            channelsCountView.setText(selectedPosition + " / " + totalCount);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

    }

    /**
     * Search: matches are taken case-insensitively from ChannelStore.selectedChannels, not from
     * the current grid. Each search therefore filters the full list of the last loaded category
     * and never narrows an earlier result. "matrix" keeps "The Matrix Reloaded" and drops
     * "Inception". An empty query returns before anything changes.
     */
    public final void filterChannels(String query) {
        if (query.length() == 0)
            return;

        channelItems.clear();
        for (ChannelInfo channel : ChannelStore.selectedChannels) {
            if (channel.name.toLowerCase().contains(query.toLowerCase())) {
                channelItems.add(channel);
            }
        }
        vodAdapter.notifyDataSetChanged();
        try {
            selectedPosition = 1;
            totalCount = channelItems.size();
            if (channelsCountView != null)
                channelsCountView.setText(selectedPosition + " / " + totalCount);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Rebuilds favouriteMovieStreamIds with the stream ids of all favourites. Only the exact text "yes", in any
     * case, also redraws the grid, so the adapter must already exist.
     */
    public final void refreshFavorites(String refresh) {
        try {
            if (favoritesDb != null) {
                ChannelStore.favouriteMovieStreamIds.clear();
                for (ChannelInfo tag : favoritesDb.getAllChannels(AppConstants.expiryDateKey)) {
                    ChannelStore.favouriteMovieStreamIds.add(tag.streamId);
                }
            }
            if (refresh.equalsIgnoreCase("yes")) {
                vodAdapter.notifyDataSetChanged();
                channelGrid.invalidate();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends a POST with requestParams and fills the grid from the JSON array in the response. Each
     * element becomes a ChannelInfo, the list is stored as ChannelStore.selectedChannels and
     * sorted with DateDescendingComparator. A new VodAdapter over channelItems is then set on the
     * grid. Errors are only logged and leave the grid as it was.
     */
    public final void loadMovies() {
        RequestQueue queue = VolleyRequests.newQueue(this);
        // The endpoint is AppConstants.expiryDateKey with AppConstants.xtreamPlayerApiPath
        // appended. Every request in this class except loadImage uses this same URL, and the
        // action field tells them apart.
        String url = AppConstants.expiryDateKey + AppConstants.xtreamPlayerApiPath;

        // Method 1 is Volley's Request.Method.POST; loadImage passes 0, GET.
        Request movieRequest = new StringRequest(
                1,
                url,
                new DateSortTask() {
                    @Override
                    public void onResponse(Object result) {
                        String response = (String) result;
                        try {
                            channelItems.clear();

                            // One English-locale Calendar is handed to every fromJson call of this
                            // response.
                            Calendar calendar = Calendar.getInstance(Locale.ENGLISH);
                            JSONArray jsonArray = new JSONArray(response);
                            for (int j = 0; j < jsonArray.length(); j++) {
                                channelItems.add(ChannelInfo.fromJson(jsonArray.getJSONObject(j), calendar));
                            }
                            ChannelStore.setSelectedChannels(channelItems);
                            Collections.sort(channelItems, new DateDescendingComparator(this));
                            // The grid item layout depends on TV mode, the same test that picked
                            // the screen layout.
                            if (HomeActivity.isTvMode(uiModeManager, displayMetrics.densityDpi)) {
                                vodAdapter = new VodAdapter(MoviesOneRunTimeActivity.this, R.layout.category_text_item_androidtv, channelItems);
                            } else {
                                vodAdapter = new VodAdapter(MoviesOneRunTimeActivity.this, R.layout.category_text_item95, channelItems);
                            }
                            vodAdapter.notifyDataSetChanged();
                            channelGrid.setAdapter(vodAdapter);
                            channelGrid.setSelection(0);
                            try {
                                // selectedPosition is not reset here: on the first load it is
                                // still 0, so the counter reads 0 / n until the grid reports a
                                // selection.
                                totalCount = channelItems.size();
                                if (channelsCountView != null)
                                    channelsCountView.setText(selectedPosition + " / " + totalCount);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.d("mylog", "Volley error : " + error);
                    }
                }
        ) {
            // Declares a form-encoded body. getParams copies requestParams when Volley builds that
            // body, and a null map sends no parameters.
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<String, String>();
                headers.put("Content-Type", "application/x-www-form-urlencoded");
                return headers;
            }

            @Override
            public Map<String, String> getParams() {
                if (requestParams == null) return null;

                Map<String, String> params = new HashMap<String, String>();
                for (String key : requestParams.keySet()) {
                    params.put(key, requestParams.get(key));
                }

                return params;
            }
        };

        // 10-second timeout, one retry, backoff multiplier 1. Volley grows the timeout by itself
        // times the multiplier, so the retry waits 20 seconds and a failing request takes about 30
        // seconds before the error listener runs.
        movieRequest.setRetryPolicy(new DefaultRetryPolicy(
                10 * 1000,
                1,
                1f));
        // Response caching is off, so each call reaches the server.
        movieRequest.setShouldCache(false);

        queue.add(movieRequest);

    }

    /**
     * Shows the loading indicator, then sends a MoviesRequest with method 1 (POST) to the shared
     * URL. Its response and error listeners are built from the same activity, and the retry policy
     * matches loadMovies. The caller must set requestParams first.
     */
    public static void fetchVodStreams(final MoviesOneRunTimeActivity act) {

        act.showLoadingIndicator();
        RequestQueue queue = VolleyRequests.newQueue(act);
        String url = AppConstants.expiryDateKey + AppConstants.xtreamPlayerApiPath;

        MoviesRequest moviesRequest = new MoviesRequest(
                act,
                1,
                url,
                new MoviesResponseListener(act),
                new MoviesErrorListener(act)
        );

        moviesRequest.setRetryPolicy(new DefaultRetryPolicy(
                10 * 1000,
                1,
                1f));
        moviesRequest.setShouldCache(false);

        queue.add(moviesRequest);
    }

    /**
     * Static entry to filterChannels, called by the search dialog's OK button.
     */
    public static void searchChannels(MoviesOneRunTimeActivity act, String query) {
        act.filterChannels(query);
    }


    /**
     * 7274 is the request code openMovieDetails starts the detail screen with. Any result code is
     * handled the same way, so the favourites are reloaded even when the detail screen closed
     * without changes.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.d("MoviesOneRunTimeAct", "onActivityResult req=" + requestCode + ", res=" + resultCode);
        if (requestCode == 7274) {
            try {
                // In the favourites view the visible list itself must be reloaded. Elsewhere only
                // the favourite markers (favouriteMovieStreamIds) need rebuilding.
                if (showingFavorites) {
                    channelItems.clear();
                    ChannelStore.favouriteMovieStreamIds.clear();
                    for (ChannelInfo tag : favoritesDb.getAllChannels(AppConstants.expiryDateKey)) {
                        channelItems.add(tag);
                        ChannelStore.favouriteMovieStreamIds.add(tag.streamId);
                    }

                    ChannelStore.setSelectedChannels(channelItems);

                    vodAdapter.notifyDataSetChanged();
                    channelGrid.invalidate();

                    categoryList.clearFocus();
                    try {
                        selectedPosition = 1;
                        totalCount = channelItems.size();
                        if (channelsCountView != null)
                            channelsCountView.setText(selectedPosition + " / " + totalCount);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    refreshFavorites("yes");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Runs for every request code, so the system bars are hidden again after any returning
        // activity.
        HomeActivity.hideSystemUi(this);
    }

    /**
     * Fires 100 ms after a selection and then every 100 ms. Once more than 500 ms have passed
     * since the last selection, it hides the indicator image and loads the info of the item the
     * grid has selected into the side panel. While selections keep arriving, it reposts itself
     * instead.
     */
    public Runnable hideIndicatorTask = new Runnable() {
        @Override
        public void run() {
            try {
                long uptime = SystemClock.uptimeMillis();
                if (uptime - lastTouchTime > 500) {
                    indicatorHidden = true;
                    sampleSelectionImage.setVisibility(View.GONE);
                    // With no selected item getSelectedItemPosition returns -1 and the get below
                    // throws, which the catch absorbs with the image already hidden.
                    if (channelGrid == null)
                        return;
                    if (channelItems == null)
                        return;

                    // call vod
                    ChannelInfo tChannel = channelItems.get(channelGrid.getSelectedItemPosition());

                    if (tChannel == null)
                        return;

                    // A fresh map with get_vod_info and this item's vod_id; loadMovieInfo copies
                    // it at once, so a later change of requestParams does not alter this request.
                    requestParams = new HashMap<>();
                    requestParams.clear();
                    requestParams.put("username", AppConstants.currentUsername);
                    requestParams.put("password", AppConstants.currentPassword);
                    requestParams.put("action", "get_vod_info");
                    requestParams.put("vod_id", tChannel.streamId); // for movies

                    // The grid item's name is passed along because the panel shows it as the
                    // title; the info response is not read for a name.
                    loadMovieInfo(tChannel.name);

                } else if (!indicatorHidden) {
                    // Reposted only while indicatorHidden is false.
                    new Handler().postDelayed(hideIndicatorTask, 100);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * SystemClock.uptimeMillis of the latest grid selection; hideIndicatorTask measures the 500 ms
     * pause from it.
     */
    public long lastTouchTime;

    /**
     * GETs the given URL and expects a JSON object. When it has a "file" key, Glide loads that
     * address with memory and disk caching off and hands the image to a BackgroundTarget built
     * with the listener. A body without "file", or one that is not JSON, changes nothing.
     */
    public final void loadImage(String url) {
        try {
            Request imageRequest = new StringRequest(
                    0,
                    url,
                    new ActivityRef() {
                        @Override
                        public void onResponse(Object result) {
                            String response = (String) result;
                            try {
                                if (response != null) {
                                    JSONObject imgObj = new JSONObject(response);
                                    if (imgObj.has("file")) {
                                        ((RequestBuilder) ((RequestBuilder) Glide.with(MoviesOneRunTimeActivity.this)
                                                .load(imgObj.getString("file"))
                                                .skipMemoryCache(true))
                                                .diskCacheStrategy(DiskCacheStrategy.NONE))
                                                .into(new BackgroundTarget(this));
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            error.printStackTrace();
                        }
                    }
            );
            // Each call builds a new queue through VolleyRequests.newQueue, as every request
            // method here does.
            RequestQueue queue = VolleyRequests.newQueue(this);
            queue.add(imageRequest);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Opens the search dialog, from MENU in onKeyDown or from the search button. OK with an empty
     * field shows a toast and keeps the dialog open; any other text closes it and filters the grid
     * through searchChannels.
     */
    public void showSearchDialog() {

        try {

            Dialog dialog = new Dialog(this);
            View view1;
            UiModeManager uiModeManager = (UiModeManager) getSystemService(UI_MODE_SERVICE);
            if (HomeActivity.isTvMode(uiModeManager, displayMetrics.densityDpi)) {
                view1 = getLayoutInflater().inflate(R.layout.vod_search_dialog_tv, null);
            } else {
                view1 = getLayoutInflater().inflate(R.layout.vod_search_dialog, null);
            }
            final EditText searchET = (EditText) view1.findViewById(R.id.search_et);
            Button searchOKButton = (Button) view1.findViewById(R.id.search_ok_button);
            Button searchCancelButton = (Button) view1.findViewById(R.id.search_cancel_button);

            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(view1);
            try {
                dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
            } catch (Exception e) {
                e.printStackTrace();
            }

            // action to perform on click of ok button
            searchOKButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {

                    if (searchET != null && searchET.getText().toString().isEmpty()) {
                        Toast.makeText(MoviesOneRunTimeActivity.this, "no text found to search", Toast.LENGTH_SHORT).show();
                    } else {
                        if (dialog.isShowing()) {
                            dialog.dismiss();
                        }
                        searchChannels(MoviesOneRunTimeActivity.this, searchET.getText().toString());
                    }

                }
            });
            // action to perform on click of cancel
            searchCancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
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

    /**
     * Shows the small connecting indicator; fetchVodStreams calls it before sending, and
     * hideLoadingIndicator hides the same view. A missing view only prints the exception.
     */
    public void showLoadingIndicator() {
        try {
            findViewById(R.id.small_connecting_indicator_player).setVisibility(View.VISIBLE);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Sets requestParams to get_vod_categories and sends it through MoviesRequest; the response
     * goes to MovieCategoriesListener and failures go to MoviesErrorListener. Unlike
     * fetchVodStreams, it does not show the loading indicator.
     */
    public void loadCategories() {
        requestParams = new HashMap<>();
        requestParams.clear();
        requestParams.put("username", AppConstants.currentUsername);
        requestParams.put("password", AppConstants.currentPassword);
        requestParams.put("action", "get_vod_categories");

        RequestQueue queue = VolleyRequests.newQueue(this);
        String url = AppConstants.expiryDateKey + AppConstants.xtreamPlayerApiPath;

        MoviesRequest moviesRequest = new MoviesRequest(
                this,
                1,
                url,
                new MovieCategoriesListener(this),
                new MoviesErrorListener(this)
        );
        moviesRequest.setRetryPolicy(new DefaultRetryPolicy(
                10 * 1000,
                1,
                1f));
        moviesRequest.setShouldCache(false);

        queue.add(moviesRequest);
    }

    /**
     * PIN gate for adult groups. i is the clicked category position, so the group is again
     * recentGroups.get(i - 2). The dialog closes on the right PIN or on cancel. It stays
     * cancellable, so BACK also closes it without fetching anything.
     */
    public void showPinDialog(final int i) {

        try {

            Dialog dialog = new Dialog(this);
            View view1;

            view1 = getLayoutInflater().inflate(R.layout.lock_dialog, null);
            final EditText pinET = (EditText) view1.findViewById(R.id.lock_et);
            Button pinOKButton = (Button) view1.findViewById(R.id.lock_ok_button);
            Button pinCancelButton = (Button) view1.findViewById(R.id.lock_cancel_button);

            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(view1);
            try {
                dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
            } catch (Exception e) {
                e.printStackTrace();
            }

            // action to perform on click of ok button
            pinOKButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    String default_pass = AppConstants.parentalPin;
                    // Empty input and a wrong PIN keep the dialog open with a toast. Only a match
                    // with AppConstants.parentalPin fetches the group and closes it.
                    if (pinET.getText().toString().equals("") || pinET.getText().toString().isEmpty()) {
                        Toast.makeText(MoviesOneRunTimeActivity.this, "Field cannot be empty", Toast.LENGTH_SHORT).show();
                    } else if (pinET.getText().toString().equals(default_pass)) {

                        requestParams = new HashMap<>();
                        requestParams.clear();
                        requestParams.put("username", AppConstants.currentUsername);
                        requestParams.put("password", AppConstants.currentPassword);
                        requestParams.put("action", "get_vod_streams");
                        // The group list is read again at click time, so it must still hold the
                        // same groups as when the dialog opened.
                        requestParams.put("category_id", ChannelStore.recentGroups.get(i - 2).categoryId);

                        // now fetching
                        fetchVodStreams(MoviesOneRunTimeActivity.this);

                        if (dialog.isShowing()) {
                            dialog.dismiss();
                        }
                    } else {
                        Toast.makeText(MoviesOneRunTimeActivity.this, "Incorrect Pin", Toast.LENGTH_SHORT).show();
                    }

                }
            });
            // action to perform on click of cancel
            pinCancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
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

    /**
     * Scrolls between the category list and the grid; looked up in onCreate and driven by the key
     * listeners there.
     */
    public HorizontalScrollView horizontalScrollView;

    /**
     * Sends the get_vod_info request prepared in requestParams and, from the response, opens
     * MoviesOneSingleActivity for result 7274. The info fields are copied into this activity's
     * detail fields first, and missing keys become "n/a". The screen opens only when movie_data
     * has stream_id, name and container_extension; otherwise getString throws, the catch logs it
     * and nothing opens.
     */
    public final void openMovieDetails(final int movieIndex) {
        RequestQueue queue = VolleyRequests.newQueue(this);
        String url = AppConstants.expiryDateKey + AppConstants.xtreamPlayerApiPath;

        Request movieRequest = new StringRequest(
                1,
                url,
                new Response.Listener() {
                    @Override
                    public void onResponse(Object result) {
                        String response = (String) result;
                        try {
                            Log.d("MoviesOneRunTimeAct", "onResponse: " + response);
                            JSONObject jsonData = new JSONObject(response);

                            // infos
                            try {
                                // A response without "info" skips this whole block, so the detail
                                // fields keep the values of an earlier response, and those values
                                // go into the extras.
                                JSONObject infoObj = jsonData.getJSONObject("info");
                                if (infoObj.has("youtube_trailer"))
                                    youtubeTrailer = infoObj.getString("youtube_trailer");
                                else
                                    youtubeTrailer = "n/a";
                                if (infoObj.has("movie_image"))
                                    posterUrl = infoObj.getString("movie_image");
                                else
                                    posterUrl = "n/a";

                                if (infoObj.has("genre"))
                                    genre = infoObj.getString("genre");
                                else
                                    genre = "n/a";
                                if (infoObj.has("plot"))
                                    plot = infoObj.getString("plot");
                                else
                                    plot = "n/a";
                                if (infoObj.has("cast"))
                                    cast = infoObj.getString("cast");
                                else
                                    cast = "n/a";
                                if (infoObj.has("rating"))
                                    rating = infoObj.getString("rating");
                                else
                                    rating = "n/a";
                                if (infoObj.has("director"))
                                    director = infoObj.getString("director");
                                else
                                    director = "n/a";
                                if (infoObj.has("releasedate"))
                                    releaseDate = infoObj.getString("releasedate");
                                else
                                    releaseDate = "n/a";
                                if (infoObj.has("duration"))
                                    duration = infoObj.getString("duration");
                                else
                                    duration = "n/a";

                                try {
                                    // Only the first backdrop path is used. A missing key, a value
                                    // that is not an array, an empty array or a first element that
                                    // is not a String all give the text "null".
                                    if (infoObj.has("backdrop_path")) {
                                        JSONArray bPaths = infoObj.getJSONArray("backdrop_path");
                                        backdropUrl = (String) bPaths.get(0);
                                    } else {
                                        backdropUrl = "null";
                                    }
                                } catch (Exception e) {
                                    backdropUrl = "null";
                                    e.printStackTrace();
                                }

                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            try {
                                JSONObject movieDataObj = jsonData.getJSONObject("movie_data");
                                String streamIdStr = movieDataObj.getString("stream_id");
                                String nameStr = movieDataObj.getString("name");
                                String streamExt = movieDataObj.getString("container_extension");

                                Intent intent = new Intent(MoviesOneRunTimeActivity.this, MoviesOneSingleActivity.class);
                                intent.putExtra("movieImage", posterUrl);
                                intent.putExtra("movieGenre", genre);
                                intent.putExtra("moviePlot", plot);
                                intent.putExtra("movieCast", cast);
                                intent.putExtra("movieRating", rating);
                                intent.putExtra("movieDirector", director);
                                intent.putExtra("releaseDate", releaseDate);
                                intent.putExtra("duration", duration);
                                intent.putExtra("coverback", backdropUrl);
                                intent.putExtra("youtube", youtubeTrailer);
                                intent.putExtra("streamId", streamIdStr);
                                intent.putExtra("name", nameStr);
                                intent.putExtra("streamExt", streamExt);
                                intent.putExtra("isFav", showingFavorites);
                                intent.putExtra("mIndex", movieIndex);
                                intent.putExtra("catIndex", categoryIndex);
                                // Request code 7274 brings control back to onActivityResult, which
                                // reloads the favourites.
                                startActivityForResult(intent, 7274);


                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.d("MoviesOneRunTimeAct", "Volley error : " + error);
                    }
                }
        ) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<String, String>();
                headers.put("Content-Type", "application/x-www-form-urlencoded");
                return headers;
            }

            @Override
            public Map<String, String> getParams() {
                if (requestParams == null) return null;

                Map<String, String> params = new HashMap<String, String>();
                for (String key : requestParams.keySet()) {
                    params.put(key, requestParams.get(key));
                }

                return params;
            }
        };

        queue.add(movieRequest);
    }

    /**
     * Fills the side panel for a grid item. It POSTs get_vod_info and stores the info fields,
     * including age, in the detail fields. It then loads the poster with Picasso and sets the
     * texts and the rating bar. movNameS is shown as the title as given.
     */
    public final void loadMovieInfo(final String movNameS) {
        RequestQueue queue = VolleyRequests.newQueue(this);
        String url = AppConstants.expiryDateKey + AppConstants.xtreamPlayerApiPath;

        // The parameters are copied now because requestParams is shared. A click or another
        // selection may replace it before Volley builds this request's body, and the copy keeps
        // this request tied to the item it was made for.
        final HashMap<String, String> infoParams = requestParams == null ? null : new HashMap<String, String>(requestParams);
        Request movieInfoRequest = new StringRequest(
                1,
                url,
                new Response.Listener() {
                    @Override
                    public void onResponse(Object result) {
                        String response = (String) result;
                        try {
                            JSONObject jsonData = new JSONObject(response);
                            try {
                                // infos
                                JSONObject infoObj = jsonData.getJSONObject("info");
                                try {
                                    if (infoObj.has("movie_image"))
                                        posterUrl = infoObj.getString("movie_image");
                                    else
                                        posterUrl = "n/a";

                                    if (infoObj.has("genre"))
                                        genre = infoObj.getString("genre");
                                    else
                                        genre = "n/a";
                                    if (infoObj.has("plot"))
                                        plot = infoObj.getString("plot");
                                    else
                                        plot = "n/a";
                                    if (infoObj.has("cast"))
                                        cast = infoObj.getString("cast");
                                    else
                                        cast = "n/a";
                                    if (infoObj.has("rating"))
                                        rating = infoObj.getString("rating");
                                    else
                                        rating = "n/a";
                                    if (infoObj.has("director"))
                                        director = infoObj.getString("director");
                                    else
                                        director = "n/a";
                                    if (infoObj.has("releasedate"))
                                        releaseDate = infoObj.getString("releasedate");
                                    else
                                        releaseDate = "n/a";
                                    if (infoObj.has("duration"))
                                        duration = infoObj.getString("duration");
                                    else
                                        duration = "n/a";
                                    if (infoObj.has("age"))
                                        ageRating = infoObj.getString("age");
                                    else
                                        ageRating = "n/a";
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            try {
                                // A real poster URL is fitted into posterView, with the
                                // placeholder shown while it loads; an empty, null or "n/a" URL
                                // shows the placeholder alone.
                                if (posterUrl != null && !posterUrl.isEmpty() && !posterUrl.equalsIgnoreCase("n/a")) {

                                    RequestCreator imageRequest = Picasso.with(MoviesOneRunTimeActivity.this).load(posterUrl);
                                    imageRequest.fit();
                                    imageRequest.placeholder(R.drawable.placeholderblue1);
                                    imageRequest.into(posterView);

                                } else {
                                    RequestCreator imageRequest = Picasso.with(MoviesOneRunTimeActivity.this).load(R.drawable.placeholderblue1);
                                    imageRequest.fit();
                                    imageRequest.into(posterView);
                                }

                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            // A response with no "info" object still reaches these lines, so the
                            // panel shows the fields as an earlier response left them; only a body
                            // that is not JSON skips them.
                            movieNameView.setText(movNameS);
                            ageView.setText("" + ageRating);
                            genreView.setText(genre);
                            yearView.setText(releaseDate);
                            lengthView.setText(duration);
                            directorView.setText("" + director);
                            actorsView.setText("" + cast);
                            descriptionView.setText(plot);
                            try {
                                Log.d("MoviesOneRunTimeAct", "onCreateView: " + rating);
                                // null, the text "null", empty and "N/A" in any case give zero
                                // stars.
                                if (rating == null || "null".equals(rating) || rating.isEmpty()) {
                                    ratingBar.setRating(0);
                                } else {
                                    if (!rating.equalsIgnoreCase("N/A")) {
                                        // Any other value is parsed and halved, e.g. "7.4" gives
                                        // 3.7 stars. A value that is not a number throws
                                        // NumberFormatException, which the catch logs, and the bar
                                        // keeps its previous rating.
                                        float parsedRating = Float.parseFloat(rating);
                                        float stars = parsedRating / 2;
                                        Log.d("MoviesOneRunTimeAct", "onCreateView: " + stars);
                                        ratingBar.setRating(stars);
                                    } else {
                                        ratingBar.setRating(0);
                                    }
                                }

                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.d("MoviesOneRunTimeAct", "Volley error : " + error);
                    }
                }
        ) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<String, String>();
                headers.put("Content-Type", "application/x-www-form-urlencoded");
                return headers;
            }

            @Override
            public Map<String, String> getParams() {
                // Reads the copy made when loadMovieInfo was called, not the shared field.
                if (infoParams == null) return null;

                Map<String, String> params = new HashMap<String, String>();
                for (String key : infoParams.keySet()) {
                    params.put(key, infoParams.get(key));
                }

                return params;
            }
        };

        queue.add(movieInfoRequest);

    }

    @Override
    public void onDestroy() {
        // Setting destroyed stops clockUpdater from posting again; a run already queued still
        // executes once and then stops.
        destroyed = true;
        super.onDestroy();
    }


    /**
     * A BACK that comes right after the grid's key listener scrolled back is consumed once; any
     * other BACK finishes the activity. MENU opens the search dialog. Every path except the
     * consumed BACK also returns the superclass result.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        if (keyCode == KeyEvent.KEYCODE_BACK) {     // check if back button code is clicked

            if (horizontalScrolled) {
                horizontalScrolled = false;
                return true;
            } else {
                finish();
            }
        } else if (keyCode == KeyEvent.KEYCODE_MENU)        // check if menu button code is clicked
        {
            showSearchDialog();
        } else {
            // other keys only read the configured code; no action is taken
            int homeCode = AppConstants.keyFavourite;
        }

        return super.onKeyDown(keyCode, event);
    }

    public void hideLoadingIndicator() {
        try {
            findViewById(R.id.small_connecting_indicator_player).setVisibility(View.GONE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A response listener of this screen; BackgroundTarget paints the screen it holds.
     */
    public abstract class ActivityRef implements Response.Listener {
        /**
         * The enclosing activity, fixed when the listener is created.
         */
        public MoviesOneRunTimeActivity activity = MoviesOneRunTimeActivity.this;
    }

    /**
     * The response listener of the first movie list, which it sorts newest first.
     */
    public abstract class DateSortTask implements Response.Listener {
    }

}

/*
 * Shows video-on-demand categories in a list beside a paged grid of movies, with a details panel
 * that follows the grid selection. Categories and pages are fetched from a portal through
 * StalkerProtocol inside MovieDownloadTask. The requests pass through a first-in-first-out queue,
 * and startNextDownload starts a new task only while no download is busy. When a task completes,
 * handleMovieListDownloaded redraws the grid, drops the finished request and starts the next one.
 * A category change waits until the selection has settled before it loads, and a locked category
 * first asks for a PIN. Search results go into a reused category object that the grid switches to.
 * Categories, entries and the selected movie are shared with other screens through static AppState
 * fields.
 */
package com.dallafen.masa2017;

import android.app.ActionBar;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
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


import app.ui.AppConstants;
import app.ui.CategoryListAdapter;
import app.ui.Category2;
import app.ui.DateHelper;
import app.ui.AppState;
import app.ui.MarkerInterface;
import app.ui.Movie;
import app.ui.AuthRunnable;
import app.ui.StalkerProtocol;



import app.common.util.text.LogHelper;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

/**
 * Each adapter, key listener and task below is an inner class or anonymous class, so they all read
 * and write the public fields of the one activity instance.
 */
public class MoviesGridActivity extends AppCompatActivity implements MarkerInterface{
    /**
     * Holds the display height, snapped to 1080 or 720 in onCreate when it is close to either
     * value. It is static, so the last activity created sets it.
     */
    public static int screenHeight;
    public static int screenWidth;
    /**
     * Stays false until the category list reports its first selection. That first callback fires
     * when the adapter is attached, so it is ignored instead of loading a category.
     */
    public boolean hasInitialSelection;
    /**
     * Holds the task that is currently running. When a newer task starts, the older one is flagged
     * as cancelled so that its retry loop stops.
     */
    public MovieDownloadTask downloadTask;
    public Thread downloadThread;
    /**
     * Holds the 1-based position of the selected grid cell, used as the left side of the "x / y"
     * counter.
     */
    public int currentIndex = 0;
    /**
     * Holds the uptime in milliseconds of the last category selection. imageLoadRunnable measures
     * its 500 ms settle time from this value.
     */
    public long lastSelectionTime;
    public TextView channelsCountText;
    /**
     * Holds the right side of the counter. The background task also writes it from category
     * totalItems, so it can change while the UI thread reads it.
     */
    public int totalChannels;
    /**
     * Becomes true once the debounced category load has run, and then stops imageLoadRunnable from
     * posting itself again.
     */
    public boolean imageLoadDone;
    /**
     * Holds the index into AppState.getMovies() of the most recently selected category. It is also
     * passed to the detail screens as "catIndex".
     */
    public int pendingPosition;
    /**
     * Stays null until a category is first shown. Several paths create it lazily and then swap its
     * category field instead of building a new adapter.
     */
    public MovieGridAdapter gridAdapter;
    public ListView categoryList;
    public GridView movieGrid;
    public TextView movieNameText;
    public TextView genreText;
    public TextView ageText;
    public TextView yearText;
    public TextView lengthText;
    public RatingBar ratingBar;
    public TextView directorText;
    public TextView actorsText;
    public LinearLayout groupInfoLayout;
    public TextView channelsCategoryText;
    public TextView descriptionText;
    public ImageView posterImage;
    public ImageView sampleImage;
    public TextView pubDateText;
    public TextView vodDateTimeText;
    public DateHelper dateParser;
    public HorizontalScrollView horizontalScroll;
    /**
     * Debounces category changes while the user scrolls the list. For example, with selections at
     * 0 ms and 300 ms, the runnable is first posted for 100 ms and then re-posts itself every 100
     * ms. At 800 ms only 500 ms have passed since the last selection, which is not more than 500,
     * so it waits again. At 900 ms it loads the second category.
     */
    public Runnable imageLoadRunnable = new Runnable() {
    @Override
    public void run() {
        try {
            if (SystemClock.uptimeMillis() - lastSelectionTime > 500) {
                imageLoadDone = true;
                // Hiding the indicator tells the next onItemSelected call to post a fresh runnable
                // instead of only pushing back the deadline.
                sampleImage.setVisibility(View.GONE);
                Category2 newCategory = AppState.getMovies().get(pendingPosition);
                // A category with censored equal to zero opens at once. Any other value sends it
                // through showLockDialog, which repeats this same load after a correct PIN.
                if (newCategory.censored == 0) {

                    if (gridAdapter == null)
                        gridAdapter = new MovieGridAdapter(MoviesGridActivity.this);
                    gridAdapter.category = newCategory;

                    // The "*" category without checked set reads from AppState.entries rather
                    // than its own items. The adapter's getItem and getView use the same split,
                    // and so do the click handler and showLockDialog. In this case only the first
                    // page is fetched, and only if fewer than pageSize entries are cached.
                    if (newCategory.id.equalsIgnoreCase("*") && !newCategory.checked) {
                        if (AppState.entries.size() < newCategory.rowLimit) {
                            enqueueDownload(newCategory, 0, 1);
                        }
                    } else if (newCategory.totalItems == 0 || newCategory.items.size() < newCategory.rowLimit) {
                        enqueueDownload(newCategory, 0, 1);
                    }

                    // The adapter is notified and then set again, so the grid rebuilds its cells
                    // for the new category even when the adapter object has not changed.
                    gridAdapter.notifyDataSetChanged();
                    movieGrid.setAdapter(gridAdapter);
                    if (channelsCountText != null) {
                        totalChannels = newCategory.totalItems;
                        // The counter restarts at "1 / total", because the grid is rebuilt from
                        // its first cell.
                        channelsCountText.setText("1 / " + totalChannels);
                    }
                } else {
                    showLockDialog(newCategory);
                }
            } else {
                // While the debounce window is still open and no load has run, the check is
                // repeated 100 ms later.
                if (!imageLoadDone) {
                    new Handler().postDelayed(imageLoadRunnable, 100);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    };
    public boolean destroyed;
    /**
     * Refreshes the header clock as "HH:mm | weekday, day. month year" every 20 seconds. It stops
     * posting itself once onDestroy has set destroyed.
     */
    public Runnable clockRunnable = new Runnable() {
        @Override
        public void run() {

            try {
                Calendar calendar = Calendar.getInstance();
                // New formatters are created on every run, and they use the default locale for the
                // weekday and month names.
                SimpleDateFormat time_sdf = new SimpleDateFormat("HH:mm");
                SimpleDateFormat vod_date_sdf = new SimpleDateFormat("EEEE, dd. MMMM yyyy");
                final String time = time_sdf.format(calendar.getTime());
                final String date = vod_date_sdf.format(calendar.getTime());


                if (vodDateTimeText != null)
                    vodDateTimeText.setText(time + " | " + date);

                if(!destroyed)
                    new Handler().postDelayed(clockRunnable, 20000);


            } catch (Exception e) {
                Log.d("Tovan","Exception in setTime");
            }

        }
    };
    /**
     * Holds the full-text search term with spaces encoded as %20. MovieDownloadTask checks it
     * before secondarySearchQuery, so this one wins when both are set.
     */
    public String searchQuery = null;
    /**
     * Holds a single-letter search. It is set only when the search text is exactly one character,
     * and searchQuery is then null.
     */
    public String secondarySearchQuery = null;
    /**
     * A single Category2 reused for every search result. It is locked while items are added on the
     * background thread in appendMovies and while it is cleared on the UI thread.
     */
    public Category2 movieListCache = new Category2();
    public RelativeLayout topRelativeLayout;
    /**
     * The request at the head stays in the list while its task runs and is removed in
     * handleMovieListDownloaded. Because of this, enqueueDownload also treats a running request as
     * a duplicate.
     */
    public List<DownloadItem> downloadQueue = new ArrayList<>();
    /**
     * Set by startNextDownload and again in doInBackground, and cleared only after a task's
     * results have been handled.
     */
    public boolean downloadBusy;
    /**
     * The category list adapter is attached once, by the first updateMoviesList call after the
     * categories arrive, or directly in onCreate when categories are already present.
     */
    public boolean firstLoad = true;
    /**
     * Empties the search category under the same lock that appendMovies uses, so a search still
     * being appended cannot mix with a new one.
     */
    public final void clearMovieCache() {
        synchronized (movieListCache) {
            movieListCache.clearItems();
        }
    }
    /**
     * Holds the error dialog that is showing, so a second completed download does not open another
     * one on top of it.
     */
    public AlertDialog alertDialog = null;

    /**
     * Set when Back is pressed inside the grid. onKeyDown then consumes that Back press, which
     * moves focus to the category list instead of closing the screen.
     */
    public boolean categoryFocusPending;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_movies_grid);

        try {
            topRelativeLayout = this.findViewById(R.id.top_relative_layout);

            // Loads the background drawable through Glide. The layout stays black while loading
            // and if loading fails, and it takes the drawable when the drawable is ready.
            Glide.with(this)
                    .load(Integer.valueOf(R.drawable.chan_list_background))
                    .into(new CustomTarget() {
                        @Override
                        public void onResourceReady(Object o, Transition anim) {
                            Drawable drawable =(Drawable) o;
                            topRelativeLayout.setBackground(drawable);
                        }
                        @Override
                        public void onLoadStarted(Drawable placeholder) {
                            topRelativeLayout.setBackgroundColor(ContextCompat.getColor(MoviesGridActivity.this, R.color.colorBlack));
                        }
                        @Override
                        public void onLoadFailed(Drawable errorDrawable) {
                            topRelativeLayout.setBackgroundColor(ContextCompat.getColor(MoviesGridActivity.this, R.color.colorBlack));
                        }
                        @Override
                        public void onLoadCleared(Drawable placeholder) {
                        }

                    });

        } catch (Exception e) {
            // If setting up Glide throws, the plain black background is used instead.
            topRelativeLayout.setBackgroundColor(ContextCompat.getColor(MoviesGridActivity.this, R.color.colorBlack));
            e.printStackTrace();
        }

        categoryList = (ListView)findViewById(R.id.cat_list);
        movieGrid = (GridView)findViewById(R.id.vod_chan_list);
        channelsCountText = (TextView)findViewById(R.id.channels_count);
        movieNameText = (TextView)findViewById(R.id.movie_name_is);
        genreText = (TextView)findViewById(R.id.genre);
        ageText = (TextView)findViewById(R.id.age);
        yearText = (TextView)findViewById(R.id.year);
        lengthText = (TextView)findViewById(R.id.length);
        ratingBar = (RatingBar)findViewById(R.id.rating_bar);
        directorText = (TextView)findViewById(R.id.director);
        actorsText = (TextView)findViewById(R.id.actors);
        descriptionText = (TextView)findViewById(R.id.description);
        posterImage = (ImageView)findViewById(R.id.poster);
        pubDateText = (TextView)findViewById(R.id.img_pub_date);
        dateParser = new DateHelper();
        horizontalScroll = (HorizontalScrollView)findViewById(R.id.hor_scroll_view);
        sampleImage = (ImageView)findViewById(R.id.sample_img);
        channelsCategoryText = (TextView)findViewById(R.id.channels_category);
        hasInitialSelection = false;
        groupInfoLayout = findViewById(R.id.group_info_layout);
        // Keeps the screen awake and the window fullscreen while the grid is open.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().getDecorView().setSystemUiVisibility(8);

        ActionBar actionBar = getActionBar();
        if (actionBar != null)
            actionBar.hide();
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            // On Lollipop and later, the shared helper in HomeActivity also hides the system bars.
            HomeActivity.hideSystemUi(this);
        }
        // Clears the shared static category and movie stores so that this screen starts from an
        // empty state. The isEmpty check near the end of onCreate decides whether categories are
        // fetched again.
        AppState.entries.clear();
        AppState.movies.clear();
        Category2.clearAll();
        Movie.clearAll();
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        try {

            vodDateTimeText = (TextView)findViewById(R.id.vod_date_time);
            Calendar calendar = Calendar.getInstance();
            SimpleDateFormat time_sdf = new SimpleDateFormat("HH:mm");
            SimpleDateFormat vod_date_sdf = new SimpleDateFormat("EEEE, dd. MMMM yyyy");
            String time = time_sdf.format(calendar.getTime());
            String date = vod_date_sdf.format(calendar.getTime());
            // Sets the clock once immediately, because clockRunnable first runs only after 20
            // seconds.
            vodDateTimeText.setText(time+" | "+date);
            new Handler().postDelayed(clockRunnable,20000);


        } catch (Exception e) {
            e.printStackTrace();
        }

        // Back inside the grid scrolls the horizontal container left to reveal the category list
        // and hides the group info panel.
        movieGrid.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int i, KeyEvent keyEvent) {
                if(i == KeyEvent.KEYCODE_BACK && keyEvent.getAction() == KeyEvent.ACTION_DOWN){

                    categoryFocusPending = true;
                    horizontalScroll.setSmoothScrollingEnabled(true);

                    horizontalScroll.arrowScroll(android.view.View.FOCUS_LEFT);

                    if(groupInfoLayout != null)
                        groupInfoLayout.setVisibility(View.GONE);
                }
                // Returning false lets the same Back event reach onKeyDown, where the flag set
                // above stops the activity from finishing.
                return false;
            }
        });

        categoryList.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int i, KeyEvent keyEvent) {
                // Right on the category list jumps to the first grid cell, focuses the grid,
                // scrolls the container right and shows the group info panel.
                if(i == KeyEvent.KEYCODE_DPAD_RIGHT && keyEvent.getAction() == KeyEvent.ACTION_DOWN){
                    try {
                        Log.d("MoviesGridActivity", "onKey: calls");
                        movieGrid.setSelection(0);
                        movieGrid.requestFocus();
                        horizontalScroll.setSmoothScrollingEnabled(true);
                        horizontalScroll.arrowScroll(android.view.View.FOCUS_RIGHT);
                        if(groupInfoLayout != null)
                            groupInfoLayout.setVisibility(View.VISIBLE);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
                return false;
            }
        });

        categoryList.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                // Whenever the category list gains focus, the group info panel is hidden, matching
                // the state that the Back handler leaves.
                if(b){
                    if(groupInfoLayout != null)
                        groupInfoLayout.setVisibility(View.GONE);
                }
            }
        });

        // These explicit focus links let D-pad left and right move between the list and the grid,
        // even though they sit inside a horizontal scroll view.
        categoryList.setNextFocusRightId(R.id.vod_chan_list);

        movieGrid.setNextFocusLeftId(R.id.cat_list);
        DisplayMetrics metrics = new DisplayMetrics();
        this.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        Log.d("MoviesGridActivity", "metrics density: " + String.valueOf(metrics.density));
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        // Snaps the reported height to a standard value. Anything above 1000 and below 1400
        // becomes 1080, for example 1100 becomes 1080 and 768 becomes 720. Heights outside both
        // ranges are kept as reported.
        screenHeight = wm.getDefaultDisplay().getHeight();
        LogHelper.appendAndLog(LogHelper.newBuilder("Height: "), screenHeight, "MoviesGridActivity");
        if (screenHeight > 1000 && screenHeight < 1400) {
            screenHeight = 1080;
        } else if (screenHeight > 650 && screenHeight < 800) {
            screenHeight = 720;
        }
        // Snaps the width the same way. Above 1850 and below 2000 becomes 1920, and above 1200 and
        // below 1350 becomes 1280, so 1300 becomes 1280 while 1366 is kept.
        screenWidth = wm.getDefaultDisplay().getWidth();
        LogHelper.appendAndLog(LogHelper.newBuilder("Width: "), screenWidth, "MoviesGridActivity");
        if (screenWidth > 1850 && screenWidth < 2000) {
            screenWidth = 1920;
        } else if (screenWidth > 1200 && screenWidth < 1350) {
            screenWidth = 1280;
        }

        this.getWindowManager().getDefaultDisplay().getMetrics(metrics);

        // Only a display reporting exactly 560 dpi switches the grid to five columns. Other
        // densities keep the column count from the layout.
        if(metrics.densityDpi == 560){
            movieGrid.setNumColumns(5);
        }


        categoryList.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, final int position, long id) {
                try {
                    // The header shows the selected category's label. Both branches below produce
                    // the same text.
                    TextView labelView = view.findViewById(R.id.label);
                    if(labelView != null && channelsCategoryText != null){
                        if(position == 0){
                            channelsCategoryText.setText("Group  |  " + labelView.getText().toString());
                        }else {
                            channelsCategoryText.setText("Group  |  " + labelView.getText().toString());
                        }

                    }
                    // Only selections after the initial automatic one schedule a load.
                    if (hasInitialSelection) {
                        pendingPosition = position;
                        // When the loading image is already visible, a runnable is already
                        // pending, so only the deadline is moved forward.
                        if (sampleImage.getVisibility() == (View.VISIBLE)) {
                            lastSelectionTime = SystemClock.uptimeMillis();
                        } else {
                            // Resets the done flag, posts the first check 100 ms out, records the
                            // time and shows the loading image that marks a pending load.
                            imageLoadDone = false;
                            Handler handler = new Handler();
                            handler.postDelayed(imageLoadRunnable, 100);
                            lastSelectionTime = SystemClock.uptimeMillis();
                            sampleImage.setVisibility(View.VISIBLE);
                        }

                    }
                    hasInitialSelection = true;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        movieGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                try{
                    // Opening a movie requires an active network, and a toast is shown otherwise.
                    if(isNetworkConnected()) {

                        Category2 category = gridAdapter.category;
                        Movie clickedItem = null;
                        // Reads the clicked movie from the same source as the adapter. A click on
                        // a cell whose page has not arrived yet finds no item and does nothing.
                        if( category.id.equalsIgnoreCase("*") && !category.checked){
                            if( AppState.entries.size() > position)
                                clickedItem  = AppState.entries.get(position);
                        }else {
                            if(category.items.size() > position)
                                clickedItem = category.items.get(position);
                        }

                        if (clickedItem != null) {
                            // The chosen movie, its position and its category are handed to the
                            // detail screen through AppState. Movies with files take the first
                            // branch even if they also have series.
                            AppState.selectedEntry = clickedItem;
                            AppState.selectedMovieIndex= position;
                            AppState.selectedMovie = category;
                            Intent mIntent ;
                            // A positive hasFiles picks the file-list detail screen. A non-empty
                            // series list picks the series screen, and anything else opens the
                            // single-movie screen.
                            if(clickedItem.hasFiles >0){
                                Log.d("MoviesGridActivity", "onItemClick: drama viva" );
                                mIntent = new Intent(MoviesGridActivity.this, MoviesVivaDramaDetailActivity.class);
                                // The file-list and single-movie screens also receive the grid
                                // position and the category index as extras. The series screen
                                // relies only on AppState.
                                mIntent.putExtra("mIndex", position).putExtra("catIndex", pendingPosition);
                                startActivity(mIntent);
                            }
                            else if(clickedItem.series != null && clickedItem.series.size() > 0){
                                Log.d("MoviesGridActivity", "onItemClick: drama detail" );
                                mIntent = new Intent(MoviesGridActivity.this, MoviesDramaDetailActivity.class);
                                startActivity(mIntent);
                            }
                            else {
                                mIntent = new Intent(MoviesGridActivity.this, MoviesSingleActivity.class);
                                mIntent.putExtra("mIndex", position).putExtra("catIndex", pendingPosition);
                                startActivity(mIntent);
                            }

                        }


                    }else {
                        Toast.makeText(MoviesGridActivity.this, "Please make sure that device is properly connected to network.", Toast.LENGTH_LONG).show();
                    }
                }catch (Exception e){
                    e.printStackTrace();
                    // Any exception during the click is shown to the user as a toast with its
                    // message.
                    Toast.makeText(MoviesGridActivity.this, "e: "+e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
                }
            }
        });


        // Fills the details panel and the counter from the focused grid cell.
        movieGrid.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                try {
                    // getItem returns null for a cell whose page is not loaded, and also queues
                    // that page. The panel then keeps its previous contents while the counter
                    // still moves.
                    Movie movie = (Movie)gridAdapter.getItem(position);
                    if (movie == null){
                        }
                    else {
                        try {
                            // Picasso fits the poster to the view and uses the same placeholder
                            // while loading and on error.
                            RequestCreator imageRequest = Picasso.with(MoviesGridActivity.this).load(movie.logo);
                            imageRequest.fit();
                            imageRequest.placeholder(R.drawable.placeholderblue1);
                            imageRequest.error(R.drawable.placeholderblue1);
                            imageRequest.into(posterImage);

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        movieNameText.setText(movie.name);
                        ageText.setText(movie.age+"");
                        genreText.setText(movie.category+"");
                        yearText.setText(movie.year+"");
                        lengthText.setText(movie.time+" Min");
                        directorText.setText(movie.director+"");
                        actorsText.setText(movie.actors+"");
                        descriptionText.setText(movie.description);

                        String date;
                        // A literal "null" string in added is shown as "January 1970" instead of
                        // being parsed.
                        if(movie.added.equals("null")){
                            date = "January 1970";
                            pubDateText.setText(date);
                        }else {
                            // The date is first converted by DateHelper to the short form that
                            // formatDateLabel parses, and then turned into a relative label.
                            String days = dateParser.toShortDate(movie.added);
                            date = formatDateLabel(days);
                            pubDateText.setText(date);
                        }

                        try {
                            Log.d("MoviesGridActivity", "onCreateView: "+movie.imdbRating);
                            // The rating text is halved to fill the bar, so "7.4" gives 3.7 stars.
                            // Null, empty, "null" and "N/A" all give zero, and text that cannot be
                            // parsed is caught, leaving the bar unchanged.
                            if(movie.imdbRating == null || movie.imdbRating.equals("null") ||movie.imdbRating.isEmpty()){
                                ratingBar.setRating(0L);
                            }else if(movie.imdbRating.equalsIgnoreCase("N/A")){
                                ratingBar.setRating(0L);
                            }else {
                                float imdbrate = Float.parseFloat(movie.imdbRating)/2;
                                Log.d("MoviesGridActivity", "onCreateView: "+imdbrate);
                                ratingBar.setRating(imdbrate);
                            }
                        }catch (Exception e){
                            e.printStackTrace();
                        }

                    }
                    // Positions start at zero, so one is added to get the 1-based counter value.
                    currentIndex = position+1;

                    try {
                        if (channelsCountText != null)
                            channelsCountText.setText("" + (currentIndex) + " / " + totalChannels);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        // Without categories, a request with a null category fetches the category list and the
        // first page of the first category. Otherwise the list and the "*" category are shown
        // right away, and the completion handler runs once to finish the setup.
        if(AppState.getMovies().isEmpty()) {
            enqueueDownload(null, 0, 1);
        }else {
            categoryList.setAdapter(new CategoryListAdapter(this, AppState.getMovies()));
            categoryList.invalidate();
            firstLoad = false;
            Category2 newCategory= Category2.getById("*");
            if(newCategory != null) {
                gridAdapter = new MovieGridAdapter(MoviesGridActivity.this);
                gridAdapter.category = newCategory;
                movieGrid.setAdapter(gridAdapter);
                movieGrid.invalidate();
            }
            handleMovieListDownloaded(null);

        }

        // Reset here so that the completion handler and the clock work on this instance.
        destroyed = false;

        getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
            @Override
            public void onSystemUiVisibilityChange(int visibility) {
                // Hide the system bars again shortly after either of them becomes visible.
                if ((visibility & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) == 0
                        || (visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
                    // Hides the bars again two seconds after either of them appears.
                    new Handler().postDelayed(new Runnable() {
                        public void run() {
                            HomeActivity.hideSystemUi(MoviesGridActivity.this);

                        }
                    }, 2000);
                }
            }
        });


    }

    /**
     * Reports false when there is no active network, and otherwise whether that network is
     * connected.
     */
    public boolean isNetworkConnected() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo ni = cm.getActiveNetworkInfo();
        if (ni == null) {
            // There are no active networks.
            return false;
        } else
            return ni.isConnected();
    }


    /**
     * Called from the background thread with search results. Locked movies are skipped, and a null
     * vector adds nothing.
     */
    public final void appendMovies(Vector<Movie> movies) {
        if (movies == null)
            return;
        synchronized (movieListCache) {
            for (Iterator<Movie> iterator = movies.iterator(); iterator.hasNext(); ) {
                Movie entry = iterator.next();
                if (!entry.locked)
                    movieListCache.items.add(entry);
            }
        }
    }
    public void applySystemUi() {
    }

    /**
     * Opens a title-less dialog with a transparent background and a text field. OK starts a search
     * unless the field is blank, and Cancel only closes the dialog.
     */
    public void showSearchDialog() {
        try {
            final Dialog dialog = new Dialog(MoviesGridActivity.this);
            LayoutInflater inflater = getLayoutInflater();
            View dialogLayout = inflater.inflate(R.layout.vod_search_dialog, null);
            final EditText searchEditText = (EditText) dialogLayout.findViewById(R.id.search_et);
            Button okButton = (Button) dialogLayout.findViewById(R.id.search_ok_button);
            Button cancelButton = (Button) dialogLayout.findViewById(R.id.search_cancel_button);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(dialogLayout);
            try {
                dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
            } catch (Exception e) {
                e.printStackTrace();
            }
            okButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (searchEditText != null && LogHelper.isBlank(searchEditText)) {
                        Toast.makeText(MoviesGridActivity.this, "no text found to search", Toast.LENGTH_SHORT).show();
                    } else {
                        if (dialog.isShowing())
                            dialog.dismiss();
                        // A single character is passed on as a letter search, and longer text as a
                        // full search. For example, "a" sets secondarySearchQuery to "a", while
                        // "star wars" sets searchQuery to "star%20wars".
                        searchMovies(searchEditText.getText().toString(), searchEditText.length() == 1 ? searchEditText.getText().toString() : null);
                    }
                }
            });
            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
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
     * Clears the previous results, copies the current category's id, title and alias into the
     * search category and marks it checked. That mark is what sends the download task to a search
     * call.
     */
    public void searchMovies(String searchTerm, String initial) {
        searchQuery = initial == null ? searchTerm.replaceAll(" ", "%20") : null;
        secondarySearchQuery = initial;
        // Without a grid adapter there is no current category to search in, so nothing happens.
        if (gridAdapter == null)
            return;
        Category2 category = gridAdapter.category;
        clearMovieCache();
        movieListCache.update(category.id, category.title, category.alias);
        movieListCache.checked = true;
        // The task constructor takes from as page and to as pageSize, so a search runs with page 0
        // and pageSize 0.
        enqueueDownload(movieListCache, 0, 0);
    }

    /**
     * Starts the request at the head of the queue unless the queue is empty or a download is
     * already running. The head is left in place until its result is handled.
     */
    public void startNextDownload() {
        if (downloadQueue.isEmpty() || downloadBusy)
            return;
        DownloadItem pendingDownload = downloadQueue.get(0);
        downloadBusy = true;
        if(downloadTask != null){
            // Flags the previous task so that its do-while loop ends after the current pass.
            downloadTask.cancelled = true;

        }
        Log.d("MoviesGridActivity", "dequeueDownload: ");
        // from and to are passed as the task's page and pageSize, in that order.
        downloadTask = new MovieDownloadTask(this, pendingDownload.category, pendingDownload.from, pendingDownload.to);
        downloadTask.execute();

        applySystemUi();
    }

    /**
     * Runs on the UI thread after each task finishes, and once from onCreate. It refreshes the
     * grid, advances the queue and, if the last portal call failed, shows a dialog that closes the
     * screen.
     */
    public void handleMovieListDownloaded(Category2 category) {
        if (destroyed)
            return;

        try{

            if (channelsCountText != null)
                channelsCountText.setText("" + currentIndex + " / " + totalChannels);
            Log.d("MoviesGridActivity", "onMovieListDownloaded: movies");
            if (gridAdapter == null) {
                Log.d("MoviesGridActivity", "onMovieListDownloaded: if movies");
                // When no category was given and no adapter exists yet, the first category by name
                // is shown.
                if (category == null && !AppState.getMovieNames().isEmpty()){
                    category = Category2.getByTitle(AppState.getMovieNames().get(0));
                }
                if (category != null) {
                    Log.d("MoviesGridActivity", "onMovieListDownloaded: comes in else movies " + category.items.size());
                    gridAdapter = new MovieGridAdapter(this);
                    gridAdapter.category = category;
                    movieGrid.setAdapter(gridAdapter);
                }
            } else {
                Log.d("MoviesGridActivity", "onMovieListDownloaded: else movies");
                // only update category when there is search result.
                if (category != null && category.checked) {
                    // Once the adapter shows a search category it keeps it. Later searches refill
                    // the same movieListCache object, so no switch is needed.
                    if(!gridAdapter.category.checked)
                        gridAdapter.category = category;
                }

                gridAdapter.notifyDataSetChanged();
                movieGrid.invalidate();
            }
            // The finished request is removed and the busy flag is cleared before
            // startNextDownload, which would otherwise return without starting anything.
            downloadQueue.remove(0);
            downloadBusy = false;
            syncSystemUi();
            startNextDownload();
            // A dialog appears only when StalkerProtocol.lastError is non-zero and no error dialog
            // is already showing.
            if (StalkerProtocol.lastError == 0 || alertDialog != null && alertDialog.isShowing()) {
                return;
            }
            // A noSelectionIndex of 1 selects the account-expired message, and any other value
            // selects the network message. Dismissing either dialog finishes the activity.
            if(AppConstants.noSelectionIndex == 1){
                alertDialog = new AlertDialog.Builder(MoviesGridActivity.this).create();
                alertDialog.setTitle("Account Expired");
                // Sets the dialog message on its controller.
                alertDialog.setMessage("Please contact your provider.\nOR \nExit dialog and go to servers option. and connect to your server again.");
                alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });
                alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        MoviesGridActivity.this.finish();
                    }
                });
            }else {
                alertDialog = new AlertDialog.Builder(MoviesGridActivity.this).create();
                alertDialog.setTitle("Error");
                // Sets the dialog message on its controller.
                alertDialog.setMessage("Please make sure that your device is properly connected to Internet.\nOR \nExit dialog and go to servers option. and connect to your server again.");
                alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });
                alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        MoviesGridActivity.this.finish();
                    }
                });
            }
            // Any exception thrown while showing the dialog is ignored.
            try{ alertDialog.show(); }catch (Exception ex){}

        }catch (Exception e){
            e.printStackTrace();
        }
    }


    /**
     * Runs on the UI thread from onProgressUpdate, right after the category list has been stored.
     * The first call attaches the category list, focuses it and selects row 0. Later calls update
     * the grid only while a download is busy.
     */
    public void updateMoviesList(Category2 category) {
        if(firstLoad) {
            Log.d("MoviesGridActivity", "onMoviesListUpdate: called if");
            categoryList.setAdapter(new CategoryListAdapter(this, AppState.getMovies()));
            categoryList.invalidate();
            firstLoad = false;
            // Selecting row 0 here triggers the category listener's first callback, which only
            // sets hasInitialSelection.
            categoryList.requestFocus();
            categoryList.setSelection(0);
        }else {
            Log.d("MoviesGridActivity", "onMoviesListUpdate: called else");
            if (category == null){
                // Falls back to the first category by name when the task had no category, which is
                // the initial category fetch.
                category = Category2.getByTitle(AppState.getMovieNames().get(0));
            }
            if (gridAdapter == null && category != null) {
                gridAdapter = new MovieGridAdapter(this);
                gridAdapter.category = category;
                movieGrid.setAdapter(gridAdapter);

            } else {
                // Without an adapter, or when no download is running, there is nothing new to
                // show.
                if (gridAdapter == null || !downloadBusy)
                    return;
                // only update category when there is serch result.
                if (category.checked) {
                    if(!gridAdapter.category.checked)
                        gridAdapter.category = category;
                }

                gridAdapter.notifyDataSetChanged();
            }
            movieGrid.invalidate();
        }

    }


    /**
     * Appends a request unless an equal one, as defined by DownloadItem.equals, is already queued
     * or running, and then tries to start it. For example, cells 20 to 29 with a rowLimit of 10
     * each ask for page 2, but only one request for it is queued.
     */
    public void enqueueDownload(Category2 category, int from, int to) {
        DownloadItem downloadEnlisted = new DownloadItem(category, from, to);
        boolean found = false;
        for(DownloadItem item : downloadQueue) {
            if (downloadEnlisted.equals(item)) {
                found = true;
                LogHelper.logWithValues("found same download item ",from," ",to,"downloads");
                break;
            }
        }
        if (!found)
            downloadQueue.add(downloadEnlisted);
        startNextDownload();
    }




    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Menu opens the search dialog and then still falls through to the default handling.
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            showSearchDialog();
        }
        if (keyCode == KeyEvent.KEYCODE_BACK ) {
            // Consumes the Back press that the grid's key listener already used to return to the
            // category list.
            if(categoryFocusPending){
                categoryFocusPending = false;
                return true;
            }
            syncSystemUi();
            // Flags the running task before finishing, so that its retry loop stops.
            if (downloadTask != null) {
                downloadTask.cancelled = true;
                downloadTask = null;
            }
            finish();
        }
        return super.onKeyDown(keyCode, event);
    }



    /**
     * Feeds the grid from either AppState.entries or the category's own items, using the same "*"
     * split as the rest of the activity. Cells beyond the loaded items queue their page and draw a
     * placeholder.
     */
    public class MovieGridAdapter extends BaseAdapter {
        /**
         * Records the last position passed to getItemId.
         */
        public int lastItemId = -1;
        public Category2 category;
        public LayoutInflater inflater;

        public MovieGridAdapter(Context context) {
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        }

        /**
         * Counts every movie the portal reports for the category, not only the loaded ones, so the
         * grid has cells for pages that have not arrived yet.
         */
        @Override
        public int getCount() {
            int count = category.totalItems;
            LogHelper.logValue("getCount() movies ",count,"MoviesGridActivity");
            return count;
        }

        /**
         * Returns null for negative positions and for positions that are not loaded yet. An
         * unloaded position queues the page that contains it, for example position 45 with a
         * rowLimit of 20 queues page 2 as from 2 and to 3.
         */
        @Override
        public Object getItem(int position) {
            if (position < 0)
                return null;

            if( category.id.equalsIgnoreCase("*") && !category.checked){
                if( position < AppState.entries.size())
                    return AppState.entries.get(position);
                else {
                    if(position >= category.totalItems)
                        return AppState.entries.get(position);

                    int pageNumber = position / category.rowLimit;

                    enqueueDownload(category, pageNumber, pageNumber + 1);
                    return null;
                }
            }else {
                if(position < category.items.size()){
                    return category.items.get(position);
                }
                else {
                    if(position >= category.totalItems)
                        return category.items.get(position);
                    int pageNumber = position / category.rowLimit;
                    enqueueDownload(category, pageNumber, pageNumber + 1);
                    return null;
                }
            }
        }

        @Override
        public long getItemId(int position) {
            lastItemId = position;
            return position;
        }

        @Override
        public View getView(final int position, View convertView, final  ViewGroup parent) {

            if (convertView == null)
                convertView = inflater.inflate(R.layout.category_text_item93, parent, false);
            ImageView logoImage = (ImageView)convertView.findViewById(R.id.movie_logo);
            TextView viewText = (TextView)convertView.findViewById(R.id.label);
            TextView dateText = (TextView)convertView.findViewById(R.id.pub_date);
            if( category.id.equalsIgnoreCase("*") && !category.checked){
                // An unloaded cell within totalItems queues its page and clears the recycled view.
                // Cancelling the Picasso request keeps an older poster from landing in this cell
                // later.
                if( position >= AppState.entries.size() && position < category.totalItems){
                    int pageNumber = position / category.rowLimit;
                    enqueueDownload(category, pageNumber, pageNumber + 1);
                    Picasso.with(MoviesGridActivity.this).cancelRequest(logoImage);
                    logoImage.setImageResource(R.drawable.placeholderblue1);
                    viewText.setText("");
                    dateText.setText("");
                }else {
                    // A loaded cell gets its name, a relative date label and a fitted poster with
                    // the placeholder for loading and errors.
                    Movie movie = AppState.entries.get(position);
                    viewText.setText(movie.name);
                    String date;
                    if(movie.added.equals("null")){
                         date = "January 1970";
                        dateText.setText(date);
                    }else {
                        String days = dateParser.toShortDate(movie.added);
                         date = formatDateLabel(days);
                        dateText.setText(date);
                    }

                    try {
                        RequestCreator imageRequest = Picasso.with(MoviesGridActivity.this).load(movie.logo);
                        imageRequest.fit();
                        imageRequest.placeholder(R.drawable.placeholderblue1);
                        imageRequest.error(R.drawable.placeholderblue1);
                        imageRequest.into(logoImage);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }

            }else {
                // Same placeholder handling for categories that read from their own items list.
                if( position >= category.items.size() && position < category.totalItems){
                    int pageNumber = position / category.rowLimit;
                    enqueueDownload(category, pageNumber, pageNumber + 1);
                    Picasso.with(MoviesGridActivity.this).cancelRequest(logoImage);
                    logoImage.setImageResource(R.drawable.placeholderblue1);
                    viewText.setText("");
                    dateText.setText("");
                }else {
                    Movie movie = category.items.get(position);
                    viewText.setText(movie.name);
                    String date;
                    if(movie.added.equals("null")){
                        date = "January 1970";
                        dateText.setText(date);
                    }else {
                        String days = dateParser.toShortDate(movie.added);
                        date = formatDateLabel(days);
                        dateText.setText(date);
                    }

                    try {
                        RequestCreator imageRequest = Picasso.with(MoviesGridActivity.this).load(movie.logo);
                        imageRequest.fit();
                        imageRequest.placeholder(R.drawable.placeholderblue1);
                        imageRequest.error(R.drawable.placeholderblue1);
                        imageRequest.into(logoImage);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }

            }

            return convertView;
        }
    }

    /**
     * Fetches one request from the queue off the UI thread. It authenticates when needed, then
     * loads categories, a search result or a page, and writes the results into the shared stores
     * and the activity's fields.
     */
    public class MovieDownloadTask extends AsyncTask<String, String, String> {
        public Category2 category;
        public int page;
        public int pageSize;
        /**
         * Read only in the do-while condition, so setting it stops further retries but not a call
         * already in progress.
         */
        public boolean cancelled = false;
        /**
         * Holds the activity that receives the results and the search terms. Every constructor
         * call in this class passes the enclosing instance.
         */
        public MoviesGridActivity activity;
        public MovieDownloadTask(MoviesGridActivity activity, Category2 category, int page, int pageSize) {
            this.activity = activity;
            this.page = page;
            this.pageSize = pageSize;
            this.category = category;
        }

        /**
         * Runs off the UI thread and writes totalChannels and the shared stores, which the UI
         * thread reads without a lock.
         */
        @Override
        public String doInBackground( String... strings ) {
            downloadBusy = true;
            Log.d("MoviesGridActivity", "doInBackground: called movies");
            boolean retry = false;
            int retryCount = 0;
            // The loop repeats only when the category request returns 403. retryCount becomes 1
            // and then 2 on the first two failures, both below 3, so at most three attempts are
            // made.
            do {
                // Refresh the token on the first run or when retrying after a 403.
                if(retry || AuthRunnable.authToken == null) {
                    AuthRunnable.authToken = StalkerProtocol.handshake(AuthRunnable.portalMac, AuthRunnable.currentHost());
                    int profileStatus = StalkerProtocol.getProfile(AuthRunnable.portalMac, AuthRunnable.currentHost(), AuthRunnable.authToken, activity);
                    if (profileStatus == 2 && AuthRunnable.hostConfig.useCredentials) {
                        boolean authSuccess = StalkerProtocol.doAuth(AuthRunnable.portalMac, AuthRunnable.currentHost(), AuthRunnable.authToken, AuthRunnable.hostConfig.username, AuthRunnable.hostConfig.password);
                        if (!authSuccess || StalkerProtocol.getProfile(AuthRunnable.portalMac, AuthRunnable.currentHost(), AuthRunnable.authToken, activity) != 0) {
                            AuthRunnable.authToken = null;
                            break;
                        }
                    }
                    else if (profileStatus != 0) {
                        AuthRunnable.authToken = null;
                        break;
                    }
                }

                // Search requests return straight after appending their results to the search
                // category, so they are never retried.
                if(category != null && category.checked && activity.searchQuery != null){
                    Vector<Movie> movieSearchResult = StalkerProtocol.getVodPage(AuthRunnable.portalMac, AuthRunnable.currentHost(), AuthRunnable.authToken, category, pageSize, activity.searchQuery );
                    activity.appendMovies(movieSearchResult);
                    try {
                        activity.totalChannels = category.totalItems;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    return null;
                }else if(category != null && category.checked && activity.secondarySearchQuery != null){
                    Vector<Movie> movieSearchResult = StalkerProtocol.searchVodByLetter(AuthRunnable.portalMac, AuthRunnable.currentHost(), AuthRunnable.authToken, category, pageSize, activity.secondarySearchQuery );
                    activity.appendMovies(movieSearchResult);
                    return null;
                }
                try {
                    // With no category, the list of categories is fetched first. publishProgress
                    // passes control to updateMoviesList on the UI thread, and then the first page
                    // of the first category is loaded into AppState.entries.
                    if (category == null) {
                        Vector<Category2> movieCategories = StalkerProtocol.getVodCategories(AuthRunnable.portalMac, AuthRunnable.currentHost(), AuthRunnable.authToken);
                        if (StalkerProtocol.lastError == 403 && ++retryCount < 3) // access denied
                            retry = true;
                        else
                            retry = false;
                        if (!movieCategories.isEmpty()) {
                            AppState.addMovies(movieCategories,activity);
                            // The task is started with no arguments, so this passes an empty array
                            // that onProgressUpdate ignores.
                            publishProgress(strings);

                            Vector<Movie> movieList = StalkerProtocol.getVodRange(AuthRunnable.portalMac, AuthRunnable.currentHost(), AuthRunnable.authToken, AppState.getMovies().get(0), page, pageSize);
                            AppState.addEntries(movieList);
                            try {
                                // The counter total comes from the first category, the one whose
                                // page was just loaded.
                                activity.totalChannels = AppState.getMovies().get(0).totalItems;
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    } else {
                        Vector<Movie> movieList = StalkerProtocol.getVodRange(AuthRunnable.portalMac, AuthRunnable.currentHost(), AuthRunnable.authToken, category, page, pageSize);
                        // Only the unchecked "*" category stores pages in the shared
                        // AppState.entries.
                        if (category.id.equalsIgnoreCase("*") && !category.checked) {
                            AppState.addEntries(movieList);
                        }
                        try {
                            activity.totalChannels = category.totalItems;
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                } catch (Exception e) {
                    // Exceptions from a fetch are only printed, and the loop condition then uses
                    // whatever value retry already has.
                    e.printStackTrace();
                }
            } while(retry && !cancelled);
            return null;
        }

        @Override
        public void onProgressUpdate(String... values) {
            // Runs on the UI thread after the categories have been stored.
            updateMoviesList(category);

        }

        @Override
        public void onPostExecute(String result) {
            // Runs on the UI thread, and this call is what moves the download queue forward.
            activity.handleMovieListDownloaded(category);
        }


    }


    public void syncSystemUi() {
    }

    /**
     * Turns a "d/M/yyyy" date into a label relative to today. A difference of 0 days gives "Today"
     * and 1 gives "Yesterday". Any difference from 2 to 7 gives "Last Week".
     */
    public final String formatDateLabel(String days){
        String label = "month";
        Calendar calendar = Calendar.getInstance();

        SimpleDateFormat sdf = new SimpleDateFormat("d/M/yyyy");
        String currentDate = sdf.format(calendar.getTime());
        // Today's date is written in the same "d/M/yyyy" pattern so that DateHelper compares both
        // values in one format.
        long daysBetween = dateParser.daysBetween(days,currentDate);
        if(daysBetween == 0){
            label = "Today";
        }else if (daysBetween == 1){
            label = "Yesterday";
        }else if (daysBetween == 2){
            label = "Last Week";
        }else if (daysBetween == 3){
            label = "Last Week";
        }else if (daysBetween == 4){
            label = "Last Week";
        }else if (daysBetween == 5){
            label = "Last Week";
        }else if (daysBetween == 6){
            label = "Last Week";
        }else if (daysBetween == 7){
            label = "Last Week";
        }else {
            // Any other difference, including a negative one, gives the date's month and year. For
            // example, a date ten days back shows its month name and year, and a parse failure
            // leaves the label as "month".
            try {
                SimpleDateFormat month_date = new SimpleDateFormat("MMMM yyyy");

                String dateString = days;
                SimpleDateFormat sdfDate = new SimpleDateFormat("d/M/yyyy");
                Date date = sdfDate.parse(dateString);
                Calendar cal = Calendar.getInstance();
                cal.setTime(date);

                label = month_date.format(cal.getTime());
            } catch (ParseException e){
                e.printStackTrace();
            }
        }

        return label;
    }

    /**
     * Asks for the parental PIN before showing a locked category. An empty or blank field and a
     * wrong PIN each show a toast and keep the dialog open. A correct PIN runs the same load as
     * imageLoadRunnable and closes the dialog.
     */
    public void showLockDialog(Category2 cat) {
        try {
            final Dialog dialog = new Dialog(MoviesGridActivity.this);
            LayoutInflater inflater = getLayoutInflater();
            final View dialogLayout = inflater.inflate(R.layout.lock_dialog, null);
            final EditText lockEditText = (EditText) dialogLayout.findViewById(R.id.lock_et);
            Button okButton = (Button) dialogLayout.findViewById(R.id.lock_ok_button);
            Button cancelButton = (Button) dialogLayout.findViewById(R.id.lock_cancel_button);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(dialogLayout);
            try {
                dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
            } catch (Exception e) {
                e.printStackTrace();
            }
            okButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (LogHelper.matches(lockEditText, "") || LogHelper.isBlank(lockEditText)) {
                        Toast.makeText(MoviesGridActivity.this, "Field cannot be empty", Toast.LENGTH_SHORT).show();
                    } else {
                        String pin = StalkerProtocol.parentPassword;
                        // The entered text is checked against StalkerProtocol.parentPassword
                        // through LogHelper.
                        if (LogHelper.isPinCorrect(lockEditText, pin)) {

                            if (gridAdapter == null)
                                gridAdapter = new MovieGridAdapter(MoviesGridActivity.this);
                            gridAdapter.category = cat;
                            // Fetches the first page only when too little is cached, following the
                            // same "*" split used elsewhere.
                            if (cat.id.equalsIgnoreCase("*") && !cat.checked) {
                                if (AppState.entries.size() < cat.rowLimit) {
                                    enqueueDownload(cat, 0, 1);
                                }
                            } else if (cat.totalItems == 0 || cat.items.size() < cat.rowLimit) {
                                enqueueDownload(cat, 0, 1);
                            }

                            gridAdapter.notifyDataSetChanged();
                            movieGrid.setAdapter(gridAdapter);
                            if (channelsCountText != null && cat != null) {
                                totalChannels = cat.totalItems;
                                channelsCountText.setText("" + 1 + " / " + totalChannels);
                            }
                            if (dialog.isShowing())
                                dialog.dismiss();
                        } else {
                            Toast.makeText(MoviesGridActivity.this, "Incorrect Pin", Toast.LENGTH_SHORT).show();
                        }
                    }
                }
            });
            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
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
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.d("MoviesGridActivity", "onActivityResult req=" + requestCode + ", res=" + resultCode);
        syncSystemUi();
        // For request code 100, the categories are fetched again if the shared store has none.
        if (requestCode == 100) {
            if (AppState.getMovies().isEmpty()) {
                enqueueDownload(null, 0, 1);
            }
        }
        // The system bars are hidden again after returning from another screen.
        HomeActivity.hideSystemUi(this);

    }


    @Override
    public void onDestroy() {
        // Setting this flag first stops the clock from rescheduling itself and makes
        // handleMovieListDownloaded ignore late results.
        destroyed = true;
        if (downloadTask != null) {
            // cancel(true) may interrupt the task's thread, and AsyncTask then skips onPostExecute
            // for it.
            downloadTask.cancel(true);
        }
        downloadTask = null;
        if (downloadThread != null && downloadThread.isAlive()) {
            downloadThread.stop();
        }
        downloadThread = null;
        super.onDestroy();
    }



    /**
     * Describes one queued fetch, holding a category and the from and to values that the task
     * receives as page and pageSize.
     */
    public class DownloadItem {
        public int from, to;
        public Category2 category;

        public DownloadItem(Category2 category, int from, int to) {
            this.category = category;
            this.from = from;
            this.to = to;
        }

        @Override
        public boolean equals(Object o) {
            if (o instanceof DownloadItem) {
                DownloadItem item = (DownloadItem)o;
                if (item.category == null && category == null)
                    return true;
                if (item.category == null || category == null)
                    return false;
                if (item.category.checked != category.checked)
                    return false;
                return item.category.id.equalsIgnoreCase(category.id) && item.from == from && item.to == to;
            } else {
                return false;
            }
        }
    }



}

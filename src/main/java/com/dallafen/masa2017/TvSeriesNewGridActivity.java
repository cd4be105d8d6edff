/*
 * Shows a TV series catalogue as a category list beside a paged grid, with favourites and watch
 * history as two extra list positions, a details panel for the focused item and an episode dialog
 * on click. Category and page loads go through downloadQueue one at a time: enqueueDownload adds a
 * DownloadRequest, startNextDownload runs a MovieDownloadTask against the portal through
 * StalkerProtocol, and onMovieListDownloaded redraws the grid, removes the finished request and
 * starts the next. The grid adapter reports a category's full server count, so a cell not yet
 * loaded shows a placeholder and queues the page that holds it. Favourite and history modes fill
 * displayedItems from local databases instead, keeping a full copy in AppState.cachedSeriesItems
 * for the text filter. A server search reuses one Category3, searchResults, flagged as checked,
 * which the background task appends to under a lock.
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

import app.channels.ui.ChannelListAdapter2;
import app.ui.CategoryListAdapter;
import app.channels.ui.EpisodeAdapter;
import app.channels.ui.HistoryAdapter2;
import app.database.FavTvSeriesDb;
import app.database.FavTvSeriesHistoryDb;
import app.ui.AppConstants;
import app.ui.AuthRunnable;
import app.ui.Category;
import app.ui.Category3;
import app.ui.Channel;
import app.ui.DateHelper;
import app.ui.AppState;
import app.ui.Marker;
import app.ui.MarkerInterface;
import app.ui.Movie2;
import app.ui.SeriesEntry;
import app.ui.StalkerProtocol;
import app.ui.TvSeriesGridDismissListener;
import app.ui.TvSeriesItemClickListener;



import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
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

public class TvSeriesNewGridActivity extends AppCompatActivity implements MarkerInterface , Marker {

    public RelativeLayout topLayout;
    public ListView categoryList;
    public HorizontalScrollView horizontalScroll;
    public GridAdapter gridAdapter;
    public GridView channelGrid;
    /**
     * Position last chosen in the category list: 1 is favourites, 2 is history, and any other
     * value indexes AppState.getSeries(). It changes only once selectionReady is set, and
     * showSampleRunnable acts on it after the selection settles.
     */
    public int selectedCategory;
    public MovieDownloadTask downloadTask;
    public TextView movieNameText;
    public TextView genreText,ageText,yearText, lengthText,directorText,actorsText , descriptionText;
    public TextView pubDateText;
    public RatingBar ratingBar;
    public TextView countText, categoryText;
    public ImageView posterImage;
    public ImageView sampleImage;
    public ChannelListAdapter2 categoryAdapter;
    public FavTvSeriesDb favouriteDb;
    public FavTvSeriesHistoryDb historyDb;
    public HistoryAdapter2 historyAdapter;
    public LinearLayout groupInfoLayout;
    /**
     * Set by the grid's back-key handler. When onKeyDown then sees it, it clears it and consumes
     * that back press instead of finishing.
     */
    public boolean infoHidden;

    /**
     * Every assignment pair in this class sets at most one of these to true. Together they decide
     * whether grid positions index displayedItems or the paged gridAdapter, which long-press
     * dialog opens and whether search filters locally or asks the server.
     */
    public boolean historyMode;
    public boolean favouriteMode;

    /**
     * Backs the favourites and history adapters, and may hold a filtered subset of
     * AppState.cachedSeriesItems.
     */
    public Vector<Movie2> displayedItems;

    /**
     * Filled by EpisodeLoadTask on its background thread and read in its onPostExecute. A failed
     * load leaves it null, and then no dialog opens.
     */
    public Vector<SeriesEntry> episodes;
    /**
     * Denominator of the "n / total" counter. In grid mode it is the category's server count, and
     * in favourite and history modes it is the list size. The download task also writes it from
     * its background thread.
     */
    public int totalCount;
    /**
     * One-based index of the focused grid cell, used as the numerator of the counter.
     */
    public int selectedPosition;

    /**
     * Set by a long press and cleared by the buttons of the dialog it opens, or by a category
     * change. While it is set, item clicks do nothing.
     */
    public boolean ignoreItemClick;
    public boolean returnToHome;
    public boolean sampleImageHidden;

    /**
     * True from startNextDownload until onMovieListDownloaded. While it is set, startNextDownload
     * starts nothing, and updateMovieList redraws an existing adapter only when it is set.
     */
    public boolean downloading;
    /**
     * Starts false in onCreate. The first selection event from the category list only sets it, so
     * category loading begins with the second event.
     */
    public boolean selectionReady;
    /**
     * Set in onDestroy. It stops the clock from reposting and makes onMovieListDownloaded ignore
     * late results.
     */
    public boolean destroyed;
    public DateHelper dateHelper;

    /**
     * Display size in pixels. onCreate snaps it to 1920 or 1280 wide and 1080 or 720 high when it
     * is near those values. The fields are static, so every instance shares them.
     */
    public static int screenWidth =0;
    public static int screenHeight = 0;
    /**
     * Uptime in milliseconds of the latest category selection, compared against by
     * showSampleRunnable.
     */
    public long lastSelectTime;
    public Thread downloadThread;
    /**
     * Debounces category changes. Each run checks whether 500 ms of uptime have passed since the
     * last selection, and until then it reposts itself every 100 ms. For selections at 0 and 300
     * ms, checks at 100 to 800 ms fail and the category loads at the first check after 800 ms.
     * Scrolling quickly past several categories therefore loads only the one the user stops on.
     */
    public Runnable showSampleRunnable = new Runnable() {
        @Override
        public void run() {

            try{
                if(SystemClock.uptimeMillis() - lastSelectTime > 500) {
                    // Marking the image hidden is what ends the reposting in the else branch
                    // below. It also lets the next selection post the runnable again.
                    sampleImageHidden = true;
                    sampleImage.setVisibility(View.GONE);

                    // Positions 0 and above 2 are server categories, looked up by the same index
                    // in AppState.getSeries(). The category list and that list must therefore
                    // stay in the same order.
                    if(selectedCategory == 0){
                        historyMode = false;
                        favouriteMode = false;


                        //movies
                        AppConstants.favouritesShown = false ;
                        Category3 category = AppState.getSeries().get(selectedCategory);

                        // category is loaded now

                        if(gridAdapter==null)
                            gridAdapter = new GridAdapter(TvSeriesNewGridActivity.this);
                        // The adapter object is kept and only its category is swapped, so after
                        // notifyDataSetChanged the grid reads the new category's items.
                        gridAdapter.category = category;

                        // The unsearched "*" category keeps its loaded items in
                        // AppState.seriesItems, and any other category keeps them in
                        // category.items. Either way page 0 is queued when less than one rowLimit
                        // is loaded; with rowLimit 14 and 10 items loaded, a request goes out. A
                        // repeat of a queued request is dropped by enqueueDownload.
                        if(category.id.equalsIgnoreCase("*") && ! category.checked ) {

                            if(AppState.seriesItems.size() < category.rowLimit)
                                enqueueDownload(category,0,1);
                        }
                        else {

                            // A totalItems of 0 also forces a load, since getCount would otherwise
                            // report no cells at all.
                            if (category.totalItems == 0 || category.items.size() < category.rowLimit)
                                enqueueDownload(category, 0, 1);
                        }



                        gridAdapter.notifyDataSetChanged();
                        // Setting the adapter again makes the grid rebuild from its first cell for
                        // the newly chosen category.
                        channelGrid.setAdapter(gridAdapter);

                        if(countText == null)
                            return;

                        totalCount = category.totalItems;
                        // Switching category always resets the counter to the first cell over the
                        // category's server count.
                        countText.setText(("1" + " / " + totalCount) );

                    }else if(selectedCategory == 1) {
                        //favourites


                        historyMode = false;
                        favouriteMode = true ;

                        AppConstants.favouritesShown = true ;
                        // The grid is detached before displayedItems is cleared and refilled, so
                        // it does not draw from the list while its contents change.
                        channelGrid.setAdapter(null);
                        displayedItems.clear();

                        AppState.cachedSeriesItems.clear();

                        if(favouriteDb == null)
                            return;

                        // Each list gets its own read of the database. displayedItems is what the
                        // grid shows and what filterList rewrites, while cachedSeriesItems keeps
                        // the full set that filterList searches.
                        displayedItems.addAll(favouriteDb.getAllTvSeries(AppConstants.appKey));
                        AppState.cachedSeriesItems.addAll(favouriteDb.getAllTvSeries(AppConstants.appKey));

                        // With "no", only AppState.favouriteChannelIds is reloaded; the category grid
                        // adapter is not notified.
                        refreshFavourites("no");


                        // historyMode was set false above, so the refreshFavourites call before
                        // this does not take its history branch. A new ChannelListAdapter2 over
                        // displayedItems is built each time this position is chosen.
                        categoryAdapter = new ChannelListAdapter2(TvSeriesNewGridActivity.this, R.layout.category_text_item93, displayedItems);
                        categoryAdapter.notifyDataSetChanged();
                        channelGrid.setAdapter(categoryAdapter);
                        if(countText == null || displayedItems == null)
                            return;

                        totalCount = displayedItems.size();
                        countText.setText(("1" + " / " + totalCount));



                    }else if(selectedCategory == 2) {
                        //history

                        historyMode = true;
                        favouriteMode = false ;


                        channelGrid.setAdapter(null);
                        displayedItems.clear();
                        AppState.cachedSeriesItems.clear();
                        // Without a history database nothing is shown: the grid stays detached,
                        // displayedItems stays empty and the counter is not updated.
                        if(historyDb == null)
                            return;

                        Vector<Movie2> list = historyDb.loadHistory(AppConstants.appKey);

                        if(!list.isEmpty()){
                            // Walks the loaded rows backwards, so the last row loadHistory returns
                            // is shown first; rows A, B, C appear as C, B, A. Both lists get the
                            // same reversed order, which keeps filterList results in that order
                            // too.
                            for (int i = list.size() - 1 ; i >= 0 ; i--)  {
                                displayedItems.add(list.get(i));
                                AppState.cachedSeriesItems.add(list.get(i));
                            }
                        }

                        historyAdapter = new HistoryAdapter2(TvSeriesNewGridActivity.this, R.layout.category_text_item93, displayedItems);
                        historyAdapter.notifyDataSetChanged();
                        channelGrid.setAdapter(historyAdapter);
                        if(countText == null || displayedItems == null)
                            return;

                        totalCount = displayedItems.size();
                        countText.setText(("1" + " / " + totalCount));


                    }else{

                        // Same loading as position 0, used for every category after the history
                        // position.
                        historyMode = false;
                        favouriteMode = false ;


                        //movies
                        AppConstants.favouritesShown = false ;
                        Category3 category = AppState.getSeries().get(selectedCategory);


                        if(gridAdapter==null)
                            gridAdapter = new GridAdapter(TvSeriesNewGridActivity.this);
                        gridAdapter.category = category;

                        if(category.id.equalsIgnoreCase("*") && ! category.checked ) {

                            if(AppState.seriesItems.size() < category.rowLimit)
                                enqueueDownload(category,0,1);
                        }
                        else {

                            if (category.totalItems == 0 || category.items.size() < category.rowLimit)
                                enqueueDownload(category, 0, 1);
                        }



                        gridAdapter.notifyDataSetChanged();
                        channelGrid.setAdapter(gridAdapter);
                        if(countText == null)
                            return;

                        totalCount = category.totalItems;
                        countText.setText(("1" + " / " + totalCount));
                    }

                } else {
                    // Still within 500 ms of the last selection, so it checks again in 100 ms
                    // unless an earlier run has already hidden the sample image.
                    if(!sampleImageHidden)
                        new Handler().postDelayed(showSampleRunnable,100);
                }
            } catch(Exception e){
                e.printStackTrace();
            }
        }
    };
    /**
     * Refreshes the clock text as the time, then weekday, day, month name and year, and reposts
     * itself every 20 seconds until destroyed is set. onCreate shows the first value directly and
     * schedules the first run.
     */
    public Runnable clockRunnable = new Runnable() {
        @Override
        public void run() {

            try {
                Calendar c = Calendar.getInstance();

                SimpleDateFormat df8 = new SimpleDateFormat("HH:mm");
                SimpleDateFormat df9 = new SimpleDateFormat("EEEE, dd. MMMM yyyy");


                if (dateTimeText != null)
                    dateTimeText.setText(df8.format(c.getTime()) + " | " + df9.format(c.getTime()));

                if (!destroyed)
                    new Handler().postDelayed(clockRunnable, 20000);

            }catch (Exception e){
                Log.d("Pavel" , "Exception in setTime" );
            }

        }
    };
    public TextView dateTimeText;
    /**
     * Server search text with spaces turned into %20. The download task reads this field when it
     * runs, not when the request is queued, so a waiting search request always uses the latest
     * query.
     */
    public String searchQuery = null;
    /**
     * When it is non-null for a checked category, the task's search branch returns at once without
     * any server call.
     */
    public String searchCategory = null;
    /**
     * One reused Category3 that stands for the current server search. searchChannels copies the
     * grid category's id, title and alias into it and marks it checked, and background results are
     * appended to its items.
     */
    public Category3 searchResults = new Category3();
    // list of downloads pending in the queue
    public List<DownloadRequest> downloadQueue = new ArrayList<DownloadRequest>();
    /**
     * True until the category list is first put on screen, either by updateMovieList or by the
     * reuse path at the end of onCreate.
     */
    public boolean firstLoad = true;

    /**
     * displayedItems is created once here and afterwards only cleared and refilled, so every
     * adapter built on it is handed this same Vector.
     */
    public TvSeriesNewGridActivity() {
        displayedItems = new Vector<Movie2>();
    }


    /**
     * Binds views, sets the fullscreen and keep-awake window flags, and empties the shared series
     * state. It then installs the key, focus, selection and click handlers for the category list
     * and grid, and adjusts sizes for the display. Last, it either queues the first category
     * download or reuses categories already held in AppState.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_tv_series_new_grid);


        try {

            topLayout = (RelativeLayout) findViewById(R.id.top_relative_layout);

            // Glide loads the background drawable asynchronously. While it loads, or if it fails,
            // the layout shows the setting background colour instead.
            Glide.with(this).load(Integer.valueOf(R.drawable.chan_list_background)).into(new CustomTarget() {
                @Override
                public void onResourceReady(Object obj , Transition transform) {


                    Drawable drawable = (Drawable) obj;
                    topLayout.setBackground(drawable);
                }

                @Override
                public void onLoadStarted(Drawable errorDrawable) {
                    topLayout.setBackgroundColor(ContextCompat.getColor(TvSeriesNewGridActivity.this, R.color.colorSettingBackground));
                }

                @Override
                public void onLoadFailed(Drawable placeholder) {
                    topLayout.setBackgroundColor(ContextCompat.getColor(TvSeriesNewGridActivity.this, R.color.colorSettingBackground));
                }

                @Override
                public void onLoadCleared(Drawable placeholder) {

                }

            });

        }catch (Exception e){
            topLayout.setBackgroundColor(ContextCompat.getColor(TvSeriesNewGridActivity.this, R.color.colorSettingBackground));
            e.printStackTrace();
        }

        // Makes the category list's first selection event a no-op for loading; see the selection
        // listener below.
        selectionReady = false;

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

        dateHelper = new DateHelper();

        horizontalScroll = (HorizontalScrollView)findViewById(R.id.hor_scroll_view);
        sampleImage = (ImageView)findViewById(R.id.sample_img);
        groupInfoLayout = (LinearLayout)findViewById(R.id.group_info_layout);
        categoryText = (TextView) findViewById(R.id.channels_category);

        historyDb = new FavTvSeriesHistoryDb(this);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().getDecorView().setSystemUiVisibility(8);
        ActionBar ab = getActionBar();
        if (ab != null)
            ab.hide();

        // On API 21 and later, system UI is re-hidden through HomeActivity when returnToHome is
        // set.
        if(Build.VERSION.SDK_INT >=21)
            returnHomeIfNeeded();

        // Loads favourite ids before any grid cell draws its star. "no" keeps refreshFavourites
        // away from gridAdapter, which does not exist yet at this point.
        favouriteDb = new FavTvSeriesDb(this);
        refreshFavourites("no");

        // start with empty series lists

        AppState.seriesItems.clear();
        // The shared series lists and the category and channel registries are emptied on every
        // creation, so categories and items are fetched anew.
        AppState.series.clear();
        Category3.clearAll();
        Channel.clearAll();



        try {

            // The clock text is set once right away, so it does not stay blank for the first 20
            // seconds before clockRunnable runs.
            dateTimeText = (TextView)findViewById(R.id.vod_date_time);
            Calendar c = Calendar.getInstance();

            SimpleDateFormat df8 = new SimpleDateFormat("HH:mm");
            SimpleDateFormat df9 = new SimpleDateFormat("EEEE, dd. MMMM yyyy");

            dateTimeText.setText(df8.format(c.getTime()) + " | " +df9.format(c.getTime()));

            //Runs Every 20 seconds

            new Handler().postDelayed(clockRunnable, 20000);

        }catch (Exception e){
            e.printStackTrace();
        }

        categoryList = (ListView)findViewById(R.id.cat_list);
        channelGrid = (GridView)findViewById(R.id.vod_chan_list);
        countText = (TextView)findViewById(R.id.channels_count);

        // Back on the grid slides the view back to the category list and hides the group info. It
        // also sets infoHidden for onKeyDown.
        channelGrid.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {

                if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {

                    infoHidden = true;
                    horizontalScroll.setSmoothScrollingEnabled(true);
                    horizontalScroll.arrowScroll(View.FOCUS_LEFT);

                    if(groupInfoLayout!=null)
                        groupInfoLayout.setVisibility(View.GONE);
                }

                // Returning false lets the back press continue. When it reaches onKeyDown,
                // infoHidden makes it return there without finishing the activity.
                return false;
            }
        });

        // Right on the category list moves focus to the first grid cell, scrolls the view right
        // and shows the group info panel.
        categoryList.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {

                if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT && event.getAction() == KeyEvent.ACTION_DOWN) {
                    try {

                        Log.d("TvSeriesNewGridActivity", "onKey: calls");
                        channelGrid.setSelection(0);
                        channelGrid.requestFocus();
                        horizontalScroll.setSmoothScrollingEnabled(true);
                        horizontalScroll.arrowScroll(View.FOCUS_RIGHT);

                        if(groupInfoLayout!=null)
                            groupInfoLayout.setVisibility(View.VISIBLE);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                return false;
            }
        });

        // Whenever the category list regains focus, the group info panel is hidden again.
        categoryList.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(hasFocus){
                    if(groupInfoLayout!=null)
                        groupInfoLayout.setVisibility(View.GONE);
                }
            }
        });

        // Ensures that right-focus navigation from the category list lands on the grid.
        categoryList.setNextFocusRightId(R.id.vod_chan_list);

        DisplayMetrics m = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(m);
        Log.d("TvSeriesNewGridActivity", "metrics density: " + m.density);

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);

        screenHeight = wm.getDefaultDisplay().getHeight();
        Log.d("TvSeriesNewGridActivity", "Height: " + screenHeight);

        // A reported height of 1200 becomes 1080 and one of 750 becomes 720. Heights outside both
        // ranges stay as reported.
        if(screenHeight>1000 && screenHeight<1400)
            screenHeight = 1080;    // FHD
        else if(screenHeight>650 && screenHeight<800)
            screenHeight = 720;     // HD

        screenWidth = wm.getDefaultDisplay().getWidth();
        Log.d("TvSeriesNewGridActivity", "Width: " + screenWidth);

        // A reported width of 1900 becomes 1920 and one of 1300 becomes 1280. Any other width
        // stays as reported.
        if(screenWidth>1850 && screenWidth<2000)
            screenWidth = 1920;     // FHD
        else if(screenWidth>1200 && screenWidth<1350)
            screenWidth = 1280;     // HD

        getWindowManager().getDefaultDisplay().getMetrics(m);
        int densityDpi = m.densityDpi;

        // The column count is set here only at exactly 560 dpi; every other density keeps the
        // layout's value.
        if(densityDpi==560){
            channelGrid.setNumColumns(5);
        }


        // Updates the header text on every selection. After the first event it records the
        // selected position and starts or extends the showSampleRunnable debounce.
        categoryList.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long l) {
                try {
                    // A category change clears ignoreItemClick, so a leftover long-press flag
                    // cannot block clicks in the next category.
                    ignoreItemClick = false ;

                    TextView textView = (TextView) view.findViewById(R.id.label);
                    if(textView!=null && categoryText!=null){

                        if(position == 1)
                            categoryText.setText("Group " + textView.getText().toString());
                        else
                            categoryText.setText("Group  |  " + textView.getText().toString());
                    }

                    // The first selection event after creation only sets selectionReady, so
                    // loading waits for the next event.
                    if(selectionReady) {

                        selectedCategory = position;
                        // A visible sample image means a showSampleRunnable is still pending, so
                        // only the timestamp moves. Otherwise the image is shown and a new run is
                        // posted.
                        if(sampleImage.getVisibility() == View.VISIBLE){
                            lastSelectTime = SystemClock.uptimeMillis();
                        }
                        else {
                            sampleImageHidden = false;
                            new Handler().postDelayed(showSampleRunnable,100);
                            lastSelectTime = SystemClock.uptimeMillis();
                            sampleImage.setVisibility(View.VISIBLE);
                        }
                    }
                    selectionReady = true;
                } catch (Exception e) {

                    e.printStackTrace();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        // Opens the episode dialog for a clicked series, provided the device is online and no long
        // press is in progress.
        channelGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                // Set by a long press, so a click arriving with its dialog open does nothing.
                if (ignoreItemClick)
                    return ;
                try {
                    if (isNetworkConnected()) {

                        Object obj = null;
                        Category3 category = gridAdapter.category;

                        // In favourite and history modes the position indexes displayedItems.
                        // Otherwise getItem may return null for a cell whose page is still
                        // loading, and the click then ends.
                        if (favouriteMode) {
                            obj = displayedItems.get(position);
                        }
                        else if(historyMode){
                            obj = displayedItems.get(position);
                        }
                        else {
                            obj = gridAdapter.getItem(position);
                        }

                        if (obj == null)
                            return;

                        Movie2 channel = (Movie2) obj;

                        if(channel != null) {

                            AppState.selectedSeriesItem = channel ;

                            // Only items reporting at least one file open the episode dialog; the
                            // rest are ignored.
                            if (channel.hasFiles > 0) {
                                if(favouriteMode || historyMode){

                                    Log.d("TvSeriesNewGridActivity", "onItemClick: " + channel.category);

                                    // Saved entries carry their category title, which is looked up
                                    // among the loaded categories. When no title matches, a new
                                    // "*" "All" category is used instead.
                                    Category3 movie = Category3.getByTitle(channel.category);

                                    Category3 category1;
                                    if(movie!= null){
                                        Log.d("TvSeriesNewGridActivity", "onItemClick: in if");
                                            category1 = movie;
                                    }else{
                                        Log.d("TvSeriesNewGridActivity", "onItemClick: in else");
                                        category1 = new Category3("*", "All", "All", 0);
                                    }

                                    AppState.selectedSeries = category1 ;
                                }else {
                                    AppState.selectedSeries = category ;
                                }

                                Log.d("TvSeriesNewGridActivity", "onItemClick: drama viva " + channel.hasFiles);
                                // The task gets the same category and item just stored in
                                // AppState.selectedSeries and selectedSeriesItem.
                                new EpisodeLoadTask(AppState.selectedSeries, channel).execute();
                            }

                        }
                    }
                    else {
                        Toast.makeText(TvSeriesNewGridActivity.this,"Please make sure that device is properly connected to network." , Toast.LENGTH_LONG).show();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(TvSeriesNewGridActivity.this,"e: "+e.getLocalizedMessage() , Toast.LENGTH_LONG).show();
                }
            }
        });

        // A long press opens a confirmation dialog. In history mode it deletes from history, in
        // favourite mode it removes from favourites, and otherwise it adds or removes depending on
        // the database. ignoreItemClick is set first and cleared by the dialog buttons. The
        // handler returns false, so the flag is what keeps a following item click from also
        // opening episodes.
        channelGrid.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long l) {
                ignoreItemClick = true ;


                if (historyMode){
                    final Movie2 entry = displayedItems.get(position);

                    if(entry==null)
                        return false ;



                    // custom dialog
                    final Dialog dialog = new Dialog(TvSeriesNewGridActivity.this);
                    LayoutInflater inflater = getLayoutInflater();
                    View customView = inflater.inflate(R.layout.app_history_dialog, null);

                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    dialog.setContentView(customView);
                    try {
                        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
                    }catch (Exception e){
                        e.printStackTrace();
                    }

                    TextView text = (TextView) customView.findViewById(R.id.history_text);
                    Button yesButton = (Button) customView.findViewById(R.id.dialog_yes);
                    Button noButton = (Button) customView.findViewById(R.id.dialog_no);
                    // The dialog cannot be closed by back or an outside touch, so it ends only
                    // through one of its buttons, both of which clear ignoreItemClick.
                    dialog.setCancelable(false);
                    text.setText("Do you want to delete "+entry.name+" from history?");

                    yesButton.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {

                            try {

                                if(historyDb!=null)
                                {
                                    // After the delete, the history is reloaded and reversed again
                                    // into the same displayedItems and cache before the adapter is
                                    // notified. The counter then shows the new size.
                                    historyDb.removeFavorite(entry, AppConstants.appKey);
                                    displayedItems.clear();
                                    AppState.cachedSeriesItems.clear();
                                    Vector<Movie2> list = historyDb.loadHistory(AppConstants.appKey);

                                    if(!list.isEmpty()){
                                        for (int i = list.size() - 1 ; i >= 0 ; i--)  {
                                            displayedItems.add(list.get(i));
                                            AppState.cachedSeriesItems.add(list.get(i));
                                        }
                                    }

                                    historyAdapter.notifyDataSetChanged();
                                    channelGrid.invalidate();
                                    if(countText != null && displayedItems != null) {
                                        totalCount = displayedItems.size();
                                        countText.setText(("1" + " / " + totalCount));
                                    }

                                }

                                ignoreItemClick = false ;
                                if (dialog != null && dialog.isShowing()) {
                                    dialog.dismiss();
                                }

                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });



                    noButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            try {
                                ignoreItemClick = false ;
                                if (dialog != null && dialog.isShowing()) {
                                    dialog.dismiss();
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                        }
                    });

                    dialog.show();
                }
                else {
                    Object obj = null;

                    // Favourite mode reads displayedItems. Outside it, getItem returns null for an
                    // unloaded cell, and the long press then ends with no dialog.
                    if (favouriteMode)
                        obj = displayedItems.get(position);
                    else
                        obj = gridAdapter.getItem(position);



                    final Movie2 channel = (Movie2) obj;

                    Log.d("TvSeriesNewGridActivity", "onItemLongClick: here 1");

                    if (channel == null)
                        return false;

                    final Dialog dialog = new Dialog(TvSeriesNewGridActivity.this);
                    LayoutInflater inflater = getLayoutInflater();
                    View customView = inflater.inflate(R.layout.app_fav_dialog, null);

                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    dialog.setContentView(customView);
                    try {
                        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    TextView text = (TextView) customView.findViewById(R.id.fav_text);
                    Button yesButton = (Button) customView.findViewById(R.id.dialog_okay);
                    Button noButton = (Button) customView.findViewById(R.id.dialog_cancel);

                    // In favourite mode the dialog only offers removal; everywhere else it offers
                    // a toggle.
                    boolean isRemoval = favouriteMode;

                    dialog.setCancelable(false);
                    if (isRemoval) {

                        text.setText("Do you want to remove " + channel.name + " from Favorite?");
                        yesButton.setText("Remove");

                        yesButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                try {

                                    if (favouriteDb != null) {

                                        favouriteDb.deleteTvSeries(channel, AppConstants.appKey);
                                        displayedItems.clear();
                                        AppState.cachedSeriesItems.clear();
                                        displayedItems.addAll(favouriteDb.getAllTvSeries(AppConstants.appKey));
                                        AppState.cachedSeriesItems.addAll(favouriteDb.getAllTvSeries(AppConstants.appKey));

                                        refreshFavourites("no");
                                        categoryAdapter.notifyDataSetChanged();
                                        channelGrid.invalidate();

                                        if (countText != null && displayedItems != null) {
                                            totalCount = displayedItems.size();
                                            countText.setText(("1" + " / " + totalCount));
                                        }
                                        Toast.makeText(getBaseContext(), "Removed From Favorites.", Toast.LENGTH_LONG).show();
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                                ignoreItemClick = false;
                                if (dialog.isShowing()) {
                                    dialog.dismiss();
                                }
                            }
                        });

                        noButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                try {

                                    ignoreItemClick = false ;
                                    if (dialog.isShowing()) {
                                        dialog.dismiss();
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                            }
                        });


                    } else {

                        if (favouriteDb != null) {

                            // The prompt and button text depend on whether the series number is
                            // already stored for this app key.
                            if (favouriteDb.containsTvSeriesId(channel.number, AppConstants.appKey)) {
                                text.setText("Do you want to remove " + channel.name + " from Favourite?");
                                yesButton.setText("Remove");
                            } else {
                                text.setText("Do you want to add " + channel.name + " to Favourite?");
                                yesButton.setText("Add");
                            }
                        }

                        yesButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (favouriteDb != null) {
                                    // Membership is checked again on press, so the action follows
                                    // the database at that moment: a stored series is removed and
                                    // any other is inserted.
                                    if (favouriteDb.containsTvSeriesId(channel.number, AppConstants.appKey)) {
                                        favouriteDb.deleteTvSeries(channel, AppConstants.appKey);
                                        Toast.makeText(getBaseContext(), "Removed From Favorites.", Toast.LENGTH_LONG).show();
                                    } else {
                                        favouriteDb.insertTvSeries(channel,AppConstants.appKey);
                                        Toast.makeText(getBaseContext(), "Added To Favorites.", Toast.LENGTH_LONG).show();
                                    }

                                    // "yes" reloads the favourite ids and redraws the grid, so the
                                    // item's star appears or disappears right away.
                                    refreshFavourites("yes");
                                }

                                ignoreItemClick = false ;
                                if (dialog.isShowing()) {
                                    dialog.dismiss();
                                }
                            }
                        });

                        noButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                try {
                                    ignoreItemClick = false ;
                                    if (dialog.isShowing()) {
                                        dialog.dismiss();
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                            }
                        });

                    }

                    dialog.show();

                }

                return false ;
            }
        });


        int sdk = Build.VERSION.SDK_INT;

        // Fills the details panel for the focused cell and moves the counter. The item comes from
        // displayedItems in favourite and history modes and from the paged adapter otherwise.
        // There an unloaded cell gives null, and only the counter changes.
        channelGrid.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                try{
                    Movie2 channel=null;

                    if (favouriteMode) {
                        channel = displayedItems.get(position);
                    }
                    else if(historyMode){
                        channel = displayedItems.get(position);
                    }
                    else {
                        channel = (Movie2) gridAdapter.getItem(position);

                    }



                    if (channel != null) {

                        try {

                            // Picasso scales the poster to the view and shows the placeholder both
                            // while loading and on error.
                            RequestCreator obj = Picasso.with(TvSeriesNewGridActivity.this).load(channel.logo);

                            obj.fit();

                            obj.placeholder(R.drawable.placeholderblue1);
                            obj.error(R.drawable.placeholderblue1);
                            obj.into(posterImage);

                        }catch (Exception e){
                            e.printStackTrace();
                        }

                        movieNameText.setText(channel.name);
                        ageText.setText( ""  + channel.age);
                        genreText.setText( ""  + channel.category);
                        yearText.setText( ""  + channel.year);
                        lengthText.setText( ""  + channel.time);
                        directorText.setText("" + channel.director);
                        actorsText.setText("" + channel.actors);
                        descriptionText.setText(channel.description);

                        // The text "null" marks a missing added date and is shown as a fixed
                        // label. Any other value is shortened by dateHelper and turned into a
                        // relative label by formatDate.
                        if(channel.added.equals("null")){
                            pubDateText.setText("January 1970");
                        }
                        else
                            pubDateText.setText(formatDate(dateHelper.toShortDate(channel.added)));




                        try {
                            String ratings = channel.imdbRating;
                            Log.d("TvSeriesNewGridActivity", "onCreateView: " + ratings);
                            // A null, empty, "null" or "N/A" rating shows zero stars. Otherwise
                            // the parsed value is halved, so 7.4 gives 3.7 stars. A value that
                            // does not parse throws into the catch and leaves the bar as it was.
                            if(ratings==null || ratings.equals("null") || ratings.isEmpty())
                                ratingBar.setRating(0);
                            else{

                                if(!channel.imdbRating.equalsIgnoreCase("N/A")){
                                    float rate = Float.parseFloat(channel.imdbRating) / 2.0F;
                                    Log.d("TvSeriesNewGridActivity", "onCreateView: " + rate);
                                    ratingBar.setRating(rate);
                                }else
                                    ratingBar.setRating(0);
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }

                    // The counter is one-based: focusing position 0 of 40 items shows "1 / 40".
                    selectedPosition = position + 1;
                    try{
                        if(countText!=null)
                            countText.setText( (selectedPosition  + " / " + totalCount));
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

        // With no categories yet, a null-category request makes the task fetch the category list
        // and then the first category's first page. Otherwise the existing categories are shown at
        // once, and the grid starts on the "*" category if it exists. Then
        // onMovieListDownloaded(null) runs as if a download had just finished.
        if (AppState.getSeries().isEmpty()) {
            enqueueDownload(null, 0, 1); //0=page no, 1= no of pages
        } else {
            categoryList.setAdapter(new CategoryListAdapter(this, AppState.getSeries()));
            categoryList.invalidate();
            firstLoad = false;
            Category3 category = Category3.getById("*");
            if (category != null) {
                gridAdapter = new GridAdapter(this);
                gridAdapter.category = category;
                channelGrid.setAdapter(gridAdapter);
                channelGrid.invalidate();
            }
            onMovieListDownloaded(null);
        }

        destroyed = false;

        // Whenever the fullscreen or hide-navigation flag is cleared, the system UI is hidden
        // again through returnHomeIfNeeded.
        getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(
                new View.OnSystemUiVisibilityChangeListener() {
                    @Override
                    public void onSystemUiVisibilityChange(int visibility) {
                        if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0 ||
                                (visibility & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) == 0) {
                            returnHomeIfNeeded();
                        }
                    }
                });

        }

    /**
     * Back first undoes a grid back press through infoHidden; otherwise it flags the current
     * download and finishes. Menu opens the search dialog, and the favourite key toggles the
     * focused item in the favourites database. Every path except the consumed back press ends in
     * the superclass handler.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        if (keyCode == KeyEvent.KEYCODE_BACK) {

            if (infoHidden){
                infoHidden = false;
                return true;
            }

            checkSdkVersion();

            if (downloadTask != null) {
                // Flagged so its retry loop ends; its category result is still delivered to
                // onMovieListDownloaded.
                downloadTask.cancelled = true;
                downloadTask = null;
            }

            finish();
        } else if (keyCode == KeyEvent.KEYCODE_MENU) {

            showSearchDialog();

        } else if (keyCode == AppConstants.keyFavourite) {

             try {

                 // With nothing focused, the grid reports position -1. getItem returns null for
                 // it, so the key is passed on, while displayedItems.get(-1) throws into the catch
                 // below.
                 if(channelGrid == null || gridAdapter ==null)
                     return super.onKeyDown(keyCode, event);

                 Movie2 channel=null;

                 if (favouriteMode) {
                     channel = displayedItems.get(channelGrid.getSelectedItemPosition());
                 }
                 else if(historyMode){
                     channel = displayedItems.get(channelGrid.getSelectedItemPosition());
                 }
                 else {
                     channel = (Movie2) gridAdapter.getItem(channelGrid.getSelectedItemPosition());
                 }



                if (channel == null)
                    return super.onKeyDown(keyCode, event);

                // In favourite mode the key only removes. Both lists are then reloaded from the
                // database so the shown list and the filter cache match it.
                if (favouriteMode) {

                    try {
                        if(favouriteDb!=null)
                        {
                            favouriteDb.deleteTvSeries(channel,AppConstants.appKey);
                            displayedItems.clear();
                            AppState.cachedSeriesItems.clear();
                            displayedItems.addAll(favouriteDb.getAllTvSeries(AppConstants.appKey));
                            AppState.cachedSeriesItems.addAll(favouriteDb.getAllTvSeries(AppConstants.appKey));

                            refreshFavourites("no");
                            categoryAdapter.notifyDataSetChanged();
                            channelGrid.invalidate();

                            if(countText != null && displayedItems != null) {
                                totalCount = displayedItems.size();
                                countText.setText(("1" + " / " + totalCount));
                            }
                            Toast.makeText(getBaseContext(), "Removed From Favorites.", Toast.LENGTH_LONG).show();

                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {

                    try {
                        if(favouriteDb!=null)
                        {

                            // Outside favourite mode the key toggles by series number.
                            // refreshFavourites("yes") then redraws the grid, or the history list
                            // in history mode, so the star follows.
                            if(favouriteDb.containsTvSeriesId(channel.number,AppConstants.appKey)) {
                               favouriteDb.deleteTvSeries(channel,AppConstants.appKey);
                                Toast.makeText(getBaseContext(), "Removed From Favorites.", Toast.LENGTH_LONG).show();
                            } else {
                               favouriteDb.insertTvSeries(channel,AppConstants.appKey);
                                Toast.makeText(getBaseContext(), "Added To Favorites.", Toast.LENGTH_LONG).show();
                            }

                            refreshFavourites("yes");

                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return super.onKeyDown(keyCode, event);
    }

    // ----------------------------------------------------

    public void startNextDownload() {
        // Downloads run one at a time. The request at the head of downloadQueue stays queued while
        // it runs and is removed only in onMovieListDownloaded, so enqueueDownload also drops a
        // duplicate of the request in flight, other than a search. The downloading flag keeps a
        // second task from starting before that removal.
        if (downloadQueue.isEmpty() || downloading)
            return;

        // get next item from queue
        DownloadRequest request = downloadQueue.get(0);
        // Set before the task starts so that a nested enqueueDownload, for example one from a
        // getView call, cannot start a second task.
        downloading = true;

        // cancel any previous download
        if (downloadTask != null)
            downloadTask.cancelled = true;

        Log.d("TvSeriesNewGridActivity", "dequeueDownload: ");

        // start download
        downloadTask = new MovieDownloadTask(this, request.movie, request.startPage, request.pageCount);
        // The task takes no arguments and reads its category and pages from the fields set by its
        // constructor.
        downloadTask.execute(new String[]{});
        checkSdkVersionAgain();
    }

    // ----------------------------------------------------

    public final void filterList(String word,String tag){
        try {
            // An empty shownSeries ends here, as there is nothing to filter.
            if (displayedItems == null || AppState.cachedSeriesItems.isEmpty())
                return;

            // An empty word leaves the current list and counter untouched.
            if (word.length() == 0) {
                return;
            }

            // Rebuilds displayedItems from the full cache, keeping names that contain the word in
            // any letter case, so "lost" keeps both "The Lost Ones" and "LOST".
            displayedItems.clear();
            for (Movie2 channel : AppState.cachedSeriesItems) {

                if (channel.name.toLowerCase().contains(word.toLowerCase())) {

                    displayedItems.add(channel);
                }

            }

            // The tag picks which adapter to notify. Any other tag changes the list but notifies
            // neither adapter.
            if(tag.equals("favouritecat"))
                categoryAdapter.notifyDataSetChanged();
            if(tag.equals("historycat"))
                historyAdapter.notifyDataSetChanged();

            if(countText == null || displayedItems == null)
                return;

            totalCount = displayedItems.size();
            countText.setText( ("1" + " / " + totalCount));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs on the UI thread from the task's progress step. The first call puts the category list
     * on screen, focuses it and selects position 0, which feeds the selection debounce. Later
     * calls only touch the grid: they create its adapter if none exists, or, while a download
     * runs, redraw it and switch to a checked search category.
     */
    public void updateMovieList(Category3 category) {

        if (firstLoad) {
            Log.d("TvSeriesNewGridActivity", "onMoviesListUpdate: called if");
            CategoryListAdapter categoryListAdapter = new CategoryListAdapter(this, AppState.getSeries());

            categoryList.setAdapter(categoryListAdapter);
            categoryList.invalidate();

            firstLoad = false;

            categoryList.requestFocus();
            categoryList.setSelection(0);

        }
        else {

            Log.d("TvSeriesNewGridActivity", "onMoviesListUpdate: called else");

            // With no category given, the first series name is looked up to choose one.
            if (category == null)
                category = Category3.getByTitle(AppState.getSeriesNames().get(0));

            if (gridAdapter == null && category != null) {
                gridAdapter = new GridAdapter(this);
                gridAdapter.category = category;
                channelGrid.setAdapter(gridAdapter);

            } else {
                // Outside a running download nothing is redrawn here; onMovieListDownloaded
                // redraws when the download ends.
                if (gridAdapter == null || !downloading)
                    return;

                // A search category replaces the grid's category only when the grid is not already
                // showing a search.
                if (category.checked && ! gridAdapter.category.checked)
                    gridAdapter.category = category;


                gridAdapter.notifyDataSetChanged();

                int sdk = Build.VERSION.SDK_INT;

            }
            channelGrid.invalidate();
        }
    }

    /**
     * Called from the download task's background thread. It appends every non-hidden result to
     * searchResults.items while holding the same lock that clearSearchResults takes on the UI
     * thread. A null vector adds nothing.
     */
    public final void addToResults(Vector<Movie2> searchResults) {
        if (searchResults == null)
            return;

        synchronized (this.searchResults) {
            for (Movie2 channel : searchResults) {

                if (!channel.hidden)
                    this.searchResults.items.add(channel);
            }
        }
    }


    public void checkSdkVersion() {
        int sdk = Build.VERSION.SDK_INT;
    }


    /**
     * Returns true only when an active network exists and reports itself connected; with no active
     * network it returns false.
     */
    public boolean isNetworkConnected() {

        ConnectivityManager conn = (ConnectivityManager)getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = conn.getActiveNetworkInfo();
        return activeNetwork != null &&
                activeNetwork.isConnected();
    }


    public void checkSdkVersionAgain() {
        int sdk = Build.VERSION.SDK_INT;

    }

    /**
     * Opens the search dialog. In favourite and history modes the trimmed text filters the local
     * list. Otherwise the untrimmed text starts a server search through searchChannels.
     */
    public void showSearchDialog() {
        try {

            // custom dialog
            final Dialog dialog = new Dialog(this);
            LayoutInflater inflater = getLayoutInflater();
            View customView = inflater.inflate(R.layout.series_search_dialog, null);

            final EditText textbox = (EditText) customView.findViewById(R.id.search_et);
            Button okButton = (Button) customView.findViewById(R.id.search_ok_button);
            Button cancelButton = (Button) customView.findViewById(R.id.search_cancel_button);

            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(customView);
            try {
                dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
            } catch (Exception e) {
                e.printStackTrace();
            }

            okButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Empty input only shows a toast and keeps the dialog open.
                    if (textbox != null && textbox.getText().toString().isEmpty()) {

                        Toast.makeText(TvSeriesNewGridActivity.this, "no text found to search", Toast.LENGTH_SHORT).show();
                        return;
                    }

                    if (dialog.isShowing())
                        dialog.dismiss();

                    if(favouriteMode)
                        filterList(textbox.getText().toString().trim(),"favouritecat");
                    else if(historyMode)
                        filterList(textbox.getText().toString().trim(),"historycat");
                    else
                        searchChannels(textbox.getText().toString(), null);

                }
            });

            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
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
     * The request is queued unless an equal one is already waiting or running, other than a
     * running search. startNextDownload then does nothing if a download is active.
     */
    public void enqueueDownload(Category3 category, int startPage, int pageCount) {
        // Requests are compared with DownloadRequest.equals, so a repeat of any waiting or running
        // page is dropped.
        DownloadRequest newRequest = new DownloadRequest(category, startPage, pageCount);
        boolean addToQueue = true;
        for (DownloadRequest request : downloadQueue) {
            // The exception is a search, a checked category with pageCount 0, matching the running
            // head. Each searchChannels call enqueues the same searchResults object with pages 0
            // and 0, so without it a new query entered during a running search would never be
            // fetched.
            if (request.equals(newRequest) && !(downloading && request == downloadQueue.get(0) && pageCount == 0 && category != null && category.checked)) {
                addToQueue = false;
                Log.d("downloads", "found same download item " + startPage + " " + pageCount);
                break;
            }
        }
        if (addToQueue)
            downloadQueue.add(newRequest);
        // Called even when nothing was added, so an idle queue still starts; it returns at once
        // while a download runs.
        startNextDownload();
    }

    /**
     * Turns a short date into a label using dateHelper.daysBetween against today's date in
     * d/M/yyyy form. A difference of 0 gives "Today", 1 gives "Yesterday", 2 to 7 give "Last
     * Week", and any other difference, including a negative one, gives the date's month name and
     * year. Empty input gives "", a date that fails to parse as d/M/yyyy gives "month", and any
     * other exception gives "".
     */
    public final String formatDate(String date) {
        try {
            if(date.isEmpty())
                return "";

            Calendar c = Calendar.getInstance();
            SimpleDateFormat df7 = new SimpleDateFormat("d/M/yyyy");
            String currentDate = df7.format(c.getTime());

            long diff = dateHelper.daysBetween(date, currentDate);

            if (diff == 0)
                return "Today";
            else if (diff == 1)
                return "Yesterday";
            else {

                if(diff ==2 || diff==3 || diff==4 || diff==5 || diff==6 || diff==7)
                    return "Last Week";
                else {
                    try {
                        SimpleDateFormat df8 = new SimpleDateFormat("MMMM yyyy");

                        Date dateObj = df7.parse(date);
                        Calendar cal = Calendar.getInstance();
                        cal.setTime(dateObj);

                        return df8.format(cal.getTime());

                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                    return "month";
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Completes a download on the UI thread. It redraws the counter and grid, removes the finished
     * request from the head of downloadQueue, clears downloading and starts the next request. If
     * StalkerProtocol.lastError is non-zero, it then shows one error dialog whose dismissal
     * finishes the activity. It returns at once after onDestroy.
     */
    public void onMovieListDownloaded(Category3 category) {
        if ((destroyed))
            return;
        try {
            if(countText!=null)
                countText.setText( ( selectedPosition + " / " + totalCount));

            Log.d("TvSeriesNewGridActivity", "onMovieListDownloaded: movies");
            if (gridAdapter == null) {
                Log.d("TvSeriesNewGridActivity", "onMovieListDownloaded: if movies");
                // With no adapter yet, it uses the given category, or the first series by name for
                // the category-list download.
                if (category == null && !AppState.getSeriesNames().isEmpty())
                    category = Category3.getByTitle(AppState.getSeriesNames().get(0));
                if (category != null) {

                    // category is loaded now
                    Log.d("TvSeriesNewGridActivity", "onMovieListDownloaded: comes in else movies " + category.items.size());
                    gridAdapter = new GridAdapter(this);
                    gridAdapter.category = category;
                    channelGrid.setAdapter(gridAdapter);

                }

            } else {
                Log.d("TvSeriesNewGridActivity", "onMovieListDownloaded: else movies");

                // A finished search replaces the grid's category only if the grid is not already
                // on a search. Otherwise the same category just gets redrawn for its new page.
                if ( category!=null && category.checked && ! gridAdapter.category.checked)
                    gridAdapter.category = category;

                // another page of current category is loaded
                gridAdapter.notifyDataSetChanged();

                int sdk = Build.VERSION.SDK_INT;

                channelGrid.invalidate();
            }
            // The queue advances before any error dialog, so the next request starts even when
            // this one reported an error.
            downloadQueue.remove(0);
            downloading = false;
            checkSdkVersion();
            startNextDownload();

            // A zero lastError means success and ends the method here.
            if(StalkerProtocol.lastError == 0)
            return;

            // At most one error dialog is shown at a time; errors arriving while it is open add
            // none.
            if(errorDialog!=null &&  errorDialog.isShowing())
                return;
            // AppConstants.noSelectionIndex only chooses the title and message; both dialogs close
            // the activity when dismissed.
            if(AppConstants.noSelectionIndex==1){

                errorDialog = new AlertDialog.Builder(this).create();
                errorDialog.setTitle("Account Expired");
                errorDialog.setMessage("Please contact your provider.\nOR \nExit dialog and go to servers option. and connect to your server again.");

                errorDialog.setButton(DialogInterface.BUTTON_POSITIVE, "OK",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int choice) {

                                dialog.cancel();
                            }
                        });

                errorDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        finish();
                    }
                });
            }else {

                errorDialog = new AlertDialog.Builder(this).create();
                errorDialog.setTitle("Error");
                errorDialog.setMessage("Please make sure that your device is properly connected to Internet.\nOR \nExit dialog and go to servers option. and connect to your server again.");

                errorDialog.setButton(DialogInterface.BUTTON_POSITIVE, "OK",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int choice) {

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


            // A failing show call is ignored, leaving the activity open with no dialog.
            try {
                errorDialog.show();
            }catch (Exception e){}


        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Request 100 reloads categories when none are present. Request 7274 re-reads the favourites
     * list in favourite mode and otherwise reloads favourite ids through refreshFavourites. System
     * UI is re-hidden afterwards for every request.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        Log.d("TvSeriesNewGridActivity", "onActivityResult req=" + requestCode + ", res=" + resultCode);

        checkSdkVersion();

        // An empty category list means nothing is on screen yet, so the category download is
        // queued again.
        if(requestCode == 100 && AppState.getSeries().isEmpty())
            enqueueDownload(null,0,1);

        // In favourite mode both lists are refilled from the database and the counter reset. In
        // history mode refreshFavourites redraws the history list, and in grid mode it redraws the
        // stars.
        if(requestCode==7274){
            try {

                if(favouriteMode){

                    if (favouriteDb != null) {
                        displayedItems.clear();
                        AppState.cachedSeriesItems.clear();
                        displayedItems.addAll(favouriteDb.getAllTvSeries(AppConstants.appKey));
                        AppState.cachedSeriesItems.addAll(favouriteDb.getAllTvSeries(AppConstants.appKey));
                        categoryAdapter.notifyDataSetChanged();
                        channelGrid.invalidate();

                        if(countText != null && displayedItems != null) {
                            totalCount = displayedItems.size();
                            countText.setText(("1" + " / " + totalCount));
                        }
                    }

                }
                else if(historyMode){
                    try{
                        // In history mode refreshFavourites takes its history branch whatever the
                        // argument.
                        refreshFavourites("no");

                    }catch (Exception e){
                        e.printStackTrace();
                    }
                }
                else {
                    try{
                        refreshFavourites("yes");

                    }catch (Exception e){
                        e.printStackTrace();
                    }

                }
            }catch (Exception e){
                e.printStackTrace();
            }
        }

        returnHomeIfNeeded();
    }


    /**
     * Setting destroyed stops the clock from reposting and makes onMovieListDownloaded ignore late
     * results. AsyncTask.cancel(true) interrupts the running task, and a cancelled AsyncTask does
     * not run onPostExecute.
     */
    @Override
    public void onDestroy() {
        destroyed = true;
        if (downloadTask != null)
            downloadTask.cancel(true);
        downloadTask = null;
        if (downloadThread != null && downloadThread.isAlive())
            downloadThread.stop();
        downloadThread = null;
        super.onDestroy();
    }

    /**
     * Runs one DownloadRequest in the background. It logs in to the portal when needed, then
     * fetches either search results, the category list with the first category's first page, or
     * one requested page. onProgressUpdate shows categories as soon as they arrive, and
     * onPostExecute hands the category back to onMovieListDownloaded, which advances the queue.
     */
    public class MovieDownloadTask extends AsyncTask<String, Object, String> {
        public Category3 movie;
        public int startPage;
        public int pageSize;
        public TvSeriesNewGridActivity activity;
        /**
         * Cooperative stop flag. It ends the retry loop and drops search results, but the task
         * still completes and its onPostExecute still runs.
         */
        public boolean cancelled;

        /**
         * The fourth argument, named endPage here, is kept as pageSize and passed as is to the
         * server page and search calls.
         */
        public MovieDownloadTask(TvSeriesNewGridActivity activity, Category3 movie,
                                 int startPage, int endPage) {
            this.activity = activity;
            this.startPage = startPage;
            this.pageSize = endPage;
            this.movie = movie;
        }

        public String doInBackground(String... nothing) {
            int retry = 0;
            int retryCount = 0;
            // Set again from the background thread; only onMovieListDownloaded clears it.
            activity.downloading = true;
            Log.d("TvSeriesNewGridActivity", "doInBackground: called movies");

            do {
                // A handshake runs when there is no token and on every retry pass. A profile
                // status of 2 with credentials configured leads to an explicit login and a second
                // profile check that must return 0. Any other non-zero status, or a failed login,
                // clears the token and leaves the loop. The task then still returns normally.
                if (retry != 0 || AuthRunnable.authToken == null ) {
                    AuthRunnable.authToken = StalkerProtocol.handshake(AuthRunnable.portalMac, AuthRunnable.currentHost());
                    int profileStatus = StalkerProtocol.getProfile(AuthRunnable.portalMac, AuthRunnable.currentHost(), AuthRunnable.authToken,activity);
                    if (profileStatus == 2 && AuthRunnable.hostConfig.useCredentials) {
                        if (!StalkerProtocol.doAuth(AuthRunnable.portalMac, AuthRunnable.currentHost(), AuthRunnable.authToken, AuthRunnable.hostConfig.username, AuthRunnable.hostConfig.password)) {
                            AuthRunnable.authToken = null;
                            break;
                        }
                        if (StalkerProtocol.getProfile(AuthRunnable.portalMac, AuthRunnable.currentHost(), AuthRunnable.authToken,activity) != 0) {
                            AuthRunnable.authToken = null;
                            break;
                        }
                    } else if (profileStatus != 0) {
                        AuthRunnable.authToken = null;
                        break;
                    }
                }

                // search

                if (movie != null && movie.checked && activity.searchQuery != null) {

                    // For searches queued by searchChannels, pageSize is 0 and the query is read
                    // from the activity at this moment.
                    Vector<Movie2> searchResults = StalkerProtocol.searchSeriesByLetter(AuthRunnable.portalMac, AuthRunnable.currentHost(), AuthRunnable.authToken, movie, pageSize, activity.searchQuery);

                    // A cancelled search drops its results. The lock is reentrant, so addToResults
                    // takes it again without blocking.
                    synchronized (activity.searchResults) {
                        if (!cancelled)
                            activity.addToResults(searchResults);
                    }
                    try {
                        totalCount = movie.totalItems;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    return null;
                } else if (movie != null && movie.checked && activity.searchCategory != null){
                    return null;
                }

                // load movies
                else {
                    try {
                        // load movies in category
                        if (movie == null) {

                            // load categories
                            Vector<Category3> moviesCategories = StalkerProtocol.getSeriesCategories(AuthRunnable.portalMac, AuthRunnable.currentHost(), AuthRunnable.authToken);

                            // try again if error occurs
                            retry = StalkerProtocol.lastError == 403 && ++retryCount < 3 ? 1 : 0;

                            // retryCount rises before the comparison, so three straight 403 errors
                            // give passes with retryCount 1, 2 and 3, and the third stops the
                            // loop. Retries are set only on this path, so page loads run a single
                            // pass. An empty category list jumps to the loop test and repeats only
                            // when a retry was set.
                            if (moviesCategories.isEmpty())
                                continue;

                            // display categories
                            AppState.addSeries(moviesCategories, activity);
                            // Makes onProgressUpdate call updateMovieList on the UI thread with a
                            // null category, so the category list appears before the first page
                            // arrives.
                            publishProgress();

                            // load first page of first category
                            Category3 category = AppState.getSeries().get(0);
                            // The first page of category 0 is appended to AppState.seriesItems,
                            // where the unsearched "*" grid reads its items.
                            Vector<Movie2> movies = StalkerProtocol.getSeriesPage(AuthRunnable.portalMac, AuthRunnable.currentHost(), AuthRunnable.authToken, category, startPage, pageSize);
                            AppState.addSeriesItems(movies);
                            try {
                                totalCount = AppState.getSeries().get(0).totalItems;
                            }catch (Exception e){
                                e.printStackTrace();
                            }
                        } else {
                            // load the requested page
                            Vector<Movie2> movies = StalkerProtocol.getSeriesPage(AuthRunnable.portalMac, AuthRunnable.currentHost(), AuthRunnable.authToken, movie, startPage, pageSize);
                            // Only the unsearched "*" category appends the returned page to
                            // AppState.seriesItems here.
                            if (movie.id.equalsIgnoreCase("*") && !movie.checked) {
                                AppState.addSeriesItems(movies);
                            }
                            try {
                                totalCount = movie.totalItems;
                            }catch (Exception e){
                                e.printStackTrace();
                            }

                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

            } while (retry != 0 && !cancelled);
            return null;
        }

        /**
         * Runs on the UI thread once doInBackground returns, including after a failed login or
         * when the cancelled flag is set.
         */
        @Override
        public void onPostExecute(String result) {
            activity.onMovieListDownloaded(movie);
        }

        /**
         * Runs on the UI thread after publishProgress in the category-list path.
         */
        @Override
        public void onProgressUpdate(Object[] values) {
            updateMovieList(movie);
        }
    }

    /**
     * One queued load: a category, which is null for the category-list load, a start page and a
     * page count.
     */
    public class DownloadRequest {

        public Category3 movie;
        public int startPage;
        public int pageCount;

        public DownloadRequest(Category3 movie, int startPage, int pageCount) {
            this.movie = movie;
            this.startPage = startPage;
            this.pageCount = pageCount;
        }

        /**
         * Two null categories match whatever their pages are, so at most one category-list request
         * can wait in the queue. Otherwise both categories must be non-null with the same checked
         * flag and ids equal ignoring case, plus equal startPage and pageCount. A "*" request with
         * start 2 and count 3 matches another such request but not one with start 3 and count 4.
         */
        public boolean equals(Object otherObj) {

            if (otherObj instanceof DownloadRequest) {
                DownloadRequest other = (DownloadRequest) otherObj;

                if (other.movie == null && movie == null)
                    return true;

                if (other.movie != null && movie != null) {
                    if (other.movie.checked != movie.checked)
                        return false;

                    if (other.movie.id.equalsIgnoreCase(movie.id))

                        if (other.startPage == startPage && other.pageCount == pageCount)
                            return true;
                }
            }
            return false;
        }
    }

    //------------------------------------------------------------

    public class GridAdapter extends BaseAdapter {

        public Category3 category;
        public android.view.LayoutInflater inflater;
        public int lastPosition = -1;

        public GridAdapter(Context context) {
            inflater = (LayoutInflater) context.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        }

        /**
         * Reports the server's full count rather than the loaded count, so the grid lays out cells
         * for items still to come. A category with totalItems 0 shows no cells.
         */
        @Override
        public int getCount() {

            int count = category.totalItems;
            Log.d("TvSeriesNewGridActivity", "getCount() movies " + count);
            return count;
        }

        /**
         * Returns a loaded item. For a position inside the server count but past the loaded items,
         * it queues the page holding that position and returns null.
         */
        @Override
        public Object getItem(int position) {
            // Negative positions, such as the -1 a grid reports with nothing selected, give null.
            if (position < 0)
                return null;

            // When not a search, the "*" category keeps its items in AppState.seriesItems instead
            // of category.items.
            if(category.id.equalsIgnoreCase("*") && ! category.checked ) {

                if (position < AppState.seriesItems.size())
                    return AppState.seriesItems.get(position);

                if (position < category.totalItems) {
                    // The page index is the position divided by rowLimit. With rowLimit 14,
                    // position 30 gives page 2, queued with startPage 2 and pageCount 3; repeated
                    // calls for it are dropped by enqueueDownload.
                    int endPage = position / category.rowLimit;
                    enqueueDownload(category, endPage, endPage + 1);
                } else {

                    return AppState.seriesItems.get(position);
                }

            }
            else {

                if (position < category.items.size())
                    return category.items.get(position);

                if (position < category.totalItems) {
                    int endPage = position / category.rowLimit;
                    enqueueDownload(category, endPage, endPage + 1);
                } else {

                    return category.items.get(position);
                }
            }


            return null;
        }

        @Override
        public long getItemId(int position) {
            lastPosition = position;

            int sdk = Build.VERSION.SDK_INT;
            return position;
        }

        /**
         * Draws a loaded cell with its name, relative date, logo and favourite star. Otherwise it
         * draws a "Loading..." cell that also queues the missing page, using the same page
         * arithmetic as getItem. Recycled views are reused.
         */
        public View getView(final int position, View convertView, ViewGroup parent) {


            View v = null;


            if (convertView == null)
                v = inflater.inflate(R.layout.category_text_item93, parent, false);
            else
                v = convertView;

            TextView txtTitle = (TextView) v.findViewById(R.id.label);
            TextView pubText = (TextView) v.findViewById(R.id.pub_date);

            ImageView imgMovieLogo = (ImageView) v.findViewById(R.id.movie_logo);
            ImageView imgFavIcon = (ImageView) v.findViewById(R.id.fav_icon);
            int visibility=0;
            if(category.id.equalsIgnoreCase("*") && ! category.checked ) {

                // Past the loaded items but inside the server count, the cell becomes a
                // placeholder.
                if (position < AppState.seriesItems.size() || position >= category.totalItems) {

                    Movie2 movie = AppState.seriesItems.get(position);

                    txtTitle.setText(movie.name);

                    if(movie.added.equals("null")){
                        pubText.setText("January 1970");
                    }
                    else
                    pubText.setText(formatDate(dateHelper.toShortDate(movie.added)));

                    try {

                        RequestCreator obj = Picasso.with(TvSeriesNewGridActivity.this).load(movie.logo);

                        obj.fit();

                        obj.placeholder(R.drawable.placeholderblue1);
                        obj.error(R.drawable.placeholderblue1);
                        obj.into(imgMovieLogo);

                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // The star shows only when the id is in AppState.favouriteChannelIds, which
                    // refreshFavourites rebuilds from the database.
                    if (favouriteDb != null && AppState.favouriteChannelIds != null && !AppState.favouriteChannelIds.isEmpty() && AppState.favouriteChannelIds.contains(movie.id)) {
                        visibility = View.VISIBLE;
                    } else
                        visibility = View.GONE;

                }
                else {

                    int endPage = position / category.rowLimit;
                    enqueueDownload(category, endPage, endPage + 1);
                    // Cancelling the view's pending Picasso load keeps a late logo for the
                    // recycled view's former item from replacing the placeholder.
                    Picasso.with(TvSeriesNewGridActivity.this).cancelRequest(imgMovieLogo);
                    imgMovieLogo.setImageResource(R.drawable.placeholderblue1);
                    txtTitle.setText("Loading...");
                    pubText.setText("");
                    return v;

                }

            }
            else
            {
                if (position < category.items.size() || position >= category.totalItems) {

                    Movie2 movie = category.items.get(position);

                    txtTitle.setText(movie.name);

                    if(movie.added.equals("null")){
                        pubText.setText("January 1970");
                    }
                    else
                        pubText.setText(formatDate(dateHelper.toShortDate(movie.added)));

                    try {

                        RequestCreator obj = Picasso.with(TvSeriesNewGridActivity.this).load(movie.logo);

                        obj.fit();

                        obj.placeholder(R.drawable.placeholderblue1);
                        obj.error(R.drawable.placeholderblue1);
                        obj.into(imgMovieLogo);

                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    if (favouriteDb != null && AppState.favouriteChannelIds != null && !AppState.favouriteChannelIds.isEmpty() && AppState.favouriteChannelIds.contains(movie.id)) {
                        visibility = View.VISIBLE;
                    } else
                        visibility = View.GONE;

                }
                else {

                    int endPage = position / category.rowLimit;
                    enqueueDownload(category, endPage, endPage + 1);
                    Picasso.with(TvSeriesNewGridActivity.this).cancelRequest(imgMovieLogo);
                    imgMovieLogo.setImageResource(R.drawable.placeholderblue1);
                    txtTitle.setText("Loading...");
                    pubText.setText("");
                    return v;
                }

            }


            // Only the loaded path reaches here; the loading path returned above.
            imgFavIcon.setVisibility(visibility);

            return v;
        }
    }

    /**
     * Fetches one series' episode list in the background and then shows it in a dialog on the UI
     * thread.
     */
    public class EpisodeLoadTask extends AsyncTask<Integer, String, String> {
        public TvSeriesNewGridActivity activity = TvSeriesNewGridActivity.this;


        public Category3 movie;
        public Movie2 episodes;

        public EpisodeLoadTask(Category3 movie,Movie2 episodes){

            this.episodes = episodes;
            this.movie = movie;

        }

        @Override
        public String doInBackground(Integer... filenum) {


            try {

                // The result goes into the activity field, which onPostExecute reads. If the call
                // throws, the field is cleared.
                TvSeriesNewGridActivity.this.episodes = StalkerProtocol.getSeriesEpisodes(AuthRunnable.portalMac,AuthRunnable.currentHost(),AuthRunnable.authToken,
                        movie,episodes, 1,"0","0");

            } catch (Exception e) {

                TvSeriesNewGridActivity.this.episodes = null;
                e.printStackTrace();
            }
            return "";
        }

        @Override
        public void onPostExecute(String result) {

            try {

                // A null list, left by a thrown fetch, shows no dialog.
                if(TvSeriesNewGridActivity.this.episodes!=null) {

                    final Dialog dialog = new Dialog(TvSeriesNewGridActivity.this);
                    LayoutInflater inflater = getLayoutInflater();
                    View customView = inflater.inflate(R.layout.series_season_listview, null);

                    ListView episodeListview=(ListView)customView.findViewById(R.id.series_ep_listview);

                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    dialog.setContentView(customView);
                    try {
                        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // Both the dismiss listener and the item-click listener receive this task
                    // itself.
                    dialog.setOnDismissListener(new TvSeriesGridDismissListener(this));
                    episodeListview.setAdapter(new EpisodeAdapter(TvSeriesNewGridActivity.this, TvSeriesNewGridActivity.this.episodes));
                    episodeListview.setOnItemClickListener(new TvSeriesItemClickListener(this));

                    dialog.show();

                }
            }catch (Exception e){
                e.printStackTrace();
            }

        }

    }

    /**
     * Reloads AppState.favouriteChannelIds, which getView uses for the stars. In history mode it always
     * redraws the history list and stops there; otherwise the category grid is redrawn only for
     * "yes".
     */
    public final void refreshFavourites (String type){

        try {
            if(favouriteDb!=null) {
                // The id set is cleared and refilled in place. Without a favourites database the
                // old ids stay as they were.
                AppState.favouriteChannelIds.clear();
                AppState.favouriteChannelIds.addAll(favouriteDb.getAllTvSeriesIds(AppConstants.appKey));
            }

            if(historyMode)
            {
                historyAdapter.notifyDataSetChanged();
                channelGrid.invalidate();
                return;
            }

            if(!type.equalsIgnoreCase("yes"))
                return;
            // refresh the grid so favourite icons update
            Log.d("TvSeriesNewGridActivity", "updateFavouriteChIdsList: called... " + AppState.favouriteChannelIds.size());

            gridAdapter.notifyDataSetChanged();
            channelGrid.invalidate();
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Kept so onMovieListDownloaded can tell whether an error dialog is already showing.
     */
    public AlertDialog errorDialog = null;

    /**
     * Hides the system UI through HomeActivity only when returnToHome is set; otherwise it does
     * nothing.
     */
    public void returnHomeIfNeeded() {
        if (returnToHome)
            HomeActivity.hideSystemUi(this);
    }


    /**
     * Takes the same lock as addToResults, so a clear cannot run while background results are
     * being appended.
     */
    public final void clearSearchResults() {
        synchronized (searchResults) {
            searchResults.clearItems();
        }
    }

    /**
     * Starts a server search within the grid's current category; spaces become %20, so "star trek"
     * is stored as "star%20trek". It does nothing more when no grid adapter exists yet. A running
     * search task is flagged cancelled so its results are dropped, and the shared results are
     * cleared and retitled after the current category. Then a checked request with pages 0 and 0
     * is queued.
     */
    public void searchChannels(String query, String category) {
        searchQuery = query.replaceAll(" ", "%20");
        searchCategory = category;
        if (gridAdapter == null)
            return;
        Category category1 = gridAdapter.category;
        if (downloadTask != null && downloadTask.movie != null && downloadTask.movie.checked)
            downloadTask.cancelled = true;
        clearSearchResults();
        searchResults.update(category1.id, category1.title, category1.alias);
        searchResults.checked = true;
        enqueueDownload(searchResults, 0, 0);
    }

}

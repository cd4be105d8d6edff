/*
 * Drives a series browser operated by d-pad or touch. fetchCategories starts a chain: the
 * categories response fills ChannelStore.recentItems and then calls loadSeries for the first
 * fetched category. Later category clicks reload the grid through fetchSeries, or from the
 * favourites and history databases. Grid selection is debounced by selectionRunnable, which calls
 * fetchSeriesInfo for the item the user settles on and writes the reply into the info panel views.
 * Every handler shares requestParams, seriesList, seriesAdapter and the two mode flags, so
 * requestParams must be set just before each request is queued, and each list change is followed
 * by notifyDataSetChanged.
 */
package com.dallafen.masa2017;

import android.app.ActionBar;
import android.app.Dialog;
import android.app.UiModeManager;
import android.content.ContentValues;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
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

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;


import app.ui.CategoryTextAdapter;
import app.ui.channels.SeriesGridAdapter;
import app.ui.CategoryTextAdapter;
import app.database.FavSeriesDb;
import app.database.ChannelHistoryDb;
import app.database.PlayerCategoryDb;
import app.ui.SeriesDateComparatorM;
import app.ui.AppConstants;
import app.ui.ChannelStore;
import app.ui.model.ChannelItem2;
import app.ui.model.ItemCategory;
import app.ui.SeriesDateComparatorP;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

/**
 * Series browser with a category list, a series grid and an info panel that fills in for the
 * selected series. Categories, series and series info are fetched with form-encoded POSTs to
 * AppConstants.expiryDateKey + AppConstants.xtreamPlayerApiPath. Favourites and history come from
 * local databases keyed by AppConstants.expiryDateKey.
 */
public class TvSeriesOneRunTimeActivity extends AppCompatActivity {



    /**
     * Filled once in onCreate. Its densityDpi is passed to every HomeActivity.isTvMode check, so
     * layouts, adapters and dialogs all make the same TV or non-TV choice.
     */
    public DisplayMetrics displayMetrics;
    public UiModeManager uiModeManager;
    /**
     * Read from R.bool.isTablet. It only decides which window flags and system UI calls onCreate
     * applies.
     */
    public boolean isTablet;

    /**
     * historyMode and favouriteMode record which of the two local pseudo-categories is showing.
     * Category clicks set at most one of them true. Long presses and onActivityResult branch on
     * them.
     */
    public boolean historyMode = false;
    /**
     * Passed to SeriesGridAdapter in loadSeries. Every later handler clears and refills this same
     * Vector and then calls notifyDataSetChanged, rather than assigning a new one.
     */
    public Vector<ChannelItem2> seriesList= new Vector<ChannelItem2>();
    public ListView categoryList;

    public GridView seriesGrid;
    public TextView countView;
    /**
     * Set by a long press, and reset by each dialog button and by any change of category
     * highlight. While it is true, grid clicks do not open the detail screen.
     */
    public boolean suppressItemClick = false;
    public boolean favouriteMode = false;
    public TextView categoryView;
    /**
     * totalCount and currentIndex feed countView as "currentIndex / totalCount". currentIndex is
     * one-based, so the third of 40 items reads "3 / 40".
     */
    public int totalCount;
    public int currentIndex =0;
    public LinearLayout groupInfoLayout;
    public HorizontalScrollView horScrollView;
    public ImageView searchButton;
    public SeriesGridAdapter seriesAdapter;
    /**
     * Holds the id of the last series long-pressed outside history mode.
     */
    public String selectedSeriesId;
    public FavSeriesDb  favSeriesDb;
    public ImageView selectionImage;
    /**
     * Becomes true once selectionRunnable has fired for the current burst of selections. It stops
     * the runnable's 100 ms reposting and tells the grid's onItemSelected to start a new burst on
     * the next selection.
     */
    public boolean selectionImageHidden;
    /**
     * Debounces info loading: it keeps polling while grid selections keep arriving, and it
     * requests series info only once the selection has been still for more than 500 ms.
     */
    public Runnable selectionRunnable =new Runnable() {
        @Override
        public void run() {
            try {
                // Example: selections at 0 ms and 300 ms, with checks every 100 ms. At 800 ms the
                // gap is exactly 500, so it waits. At 900 ms it hides the image and loads info for
                // whatever is selected at that moment.
                if(SystemClock.uptimeMillis() - lastSelectionTime > 500) {
                    selectionImageHidden = true;
                    selectionImage.setVisibility(View.GONE);
                    // load the info of the selected series
                    if(seriesGrid ==null || seriesList == null)
                        return;
                    // getSelectedItemPosition returns -1 when nothing is selected. The index
                    // exception that follows falls to the outer catch, after the selection image
                    // has already been hidden.
                    ChannelItem2 someItem = seriesList.get(seriesGrid.getSelectedItemPosition());
                    if(someItem != null){
                        try {
                            // initialize
                            requestParams = new HashMap<>();
                            // A fresh map is assigned just above, because fetchSeries or an
                            // earlier fetchSeriesInfo may still hold the previous one as its
                            // snapshot. Clearing the empty new map changes nothing.
                            requestParams.clear();
                            requestParams.put("username", AppConstants.currentUsername);
                            requestParams.put("password", AppConstants.currentPassword);
                            requestParams.put("action", "get_series_info");
                            requestParams.put("series_id",someItem.id);
                            // fetchSeriesInfo copies the requestParams reference at call time, so
                            // later reassignments by category clicks cannot change this request's
                            // body.
                            fetchSeriesInfo();
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }

                }else{
                    // While the burst is still active, the runnable re-checks every 100 ms. Once
                    // hidden, polling stops until the grid's onItemSelected posts it again.
                    if(!selectionImageHidden)
                        new Handler().postDelayed(selectionRunnable,100);
                }
            } catch(Exception ex){
                ex.printStackTrace();
            }
        }
    };
    /**
     * SystemClock.uptimeMillis of the latest grid selection, compared by selectionRunnable against
     * the 500 ms quiet period.
     */
    public long lastSelectionTime;
    /**
     * Set by the grid's key listener when Back goes down on the grid. onKeyDown then consumes that
     * press instead of finishing, and clears the flag.
     */
    public boolean backPending;

    // Series info
    public String seriesName = "";
    /**
     * These fields, together with seriesName above, are written by fetchSeriesInfo's response and
     * then copied into the panel views. A missing key gives "n/a". A missing or broken info object
     * also empties coverUrl, so the placeholder poster is shown.
     */
    public String coverUrl = "";
    public String genre = "";
    public String plot = "";
    public String cast = "";
    public String director = "";
    public String releaseDate = "";
    public String rating = "";


    /**
     * Info panel views, looked up in onCreate and written only by fetchSeriesInfo's response.
     * ageView and lengthView are always set to empty text.
     */
    public TextView nameView;
    public TextView genreView;
    public TextView ageView;
    public TextView yearView;
    public TextView lengthView;
    public RatingBar ratingBar;
    public TextView directorView;
    public TextView actorsView;
    public TextView descriptionView;
    public ImageView posterView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        isTablet = getResources().getBoolean(R.bool.isTablet);
        displayMetrics = new DisplayMetrics();
        // getMetrics fills displayMetrics in place. Its densityDpi is what isTvMode receives here
        // and in later layout and adapter choices.
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        Log.d("TvSeriesOneRunTimeAct", "onCreate: "+isTablet +" " +
                ""+ displayMetrics.densityDpi+" " +
                ""+displayMetrics.density+" " +
                ""+displayMetrics.widthPixels+" " +
                ""+displayMetrics.heightPixels);


        uiModeManager = (UiModeManager) getSystemService(UI_MODE_SERVICE);
        // Both layouts must contain every view id looked up below. Most handlers use the found
        // views directly, and a missing id would only surface as caught exceptions.
        if (HomeActivity.isTvMode(uiModeManager, displayMetrics.densityDpi)) {
            setContentView(R.layout.activity_tv_series_runtime_one_tv);
        }else {
            setContentView(R.layout.activity_tv_series_runtime_one);
        }
        // Both branches keep the screen on and go full screen. Only tablets also hide the action
        // bar and call HomeActivity.hideSystemUi.
        if(isTablet) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            getWindow().getDecorView()
                    .setSystemUiVisibility(8);
            ActionBar actionBar = getActionBar();
            if (actionBar != null) {
                actionBar.hide();
            }
            HomeActivity.hideSystemUi(this);
        } else {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        try {
            // topLayout is assigned before the Glide call, so the catch below can still give it
            // the plain colour if loading throws.
            topLayout = (RelativeLayout) findViewById(R.id.top_relative_layout);

            // Glide loads the background drawable asynchronously. The settings colour is shown
            // while it loads and stays if the load fails. onLoadCleared leaves the current
            // background untouched.
            Glide.with(this)
                    .load(Integer.valueOf(R.drawable.back116))
                    .into(new CustomTarget() {
                        @Override
                        public void onResourceReady(Object resource, Transition transition) {
                            topLayout.setBackground((Drawable) resource);
                        }

                        @Override
                        public void onLoadStarted(Drawable drawable) {
                            topLayout.setBackgroundColor(ContextCompat.getColor(TvSeriesOneRunTimeActivity.this, R.color.colorSettingBackground));
                        }

                        @Override
                        public void onLoadFailed(Drawable drawable) {
                            topLayout.setBackgroundColor(ContextCompat.getColor(TvSeriesOneRunTimeActivity.this, R.color.colorSettingBackground));
                        }

                        @Override
                        public void onLoadCleared(Drawable drawable) {
                        }
                    });
        } catch (Exception e) {
            topLayout.setBackgroundColor(ContextCompat.getColor(TvSeriesOneRunTimeActivity.this, R.color.colorSettingBackground));
            e.printStackTrace();
        }




        // Initialize views
        nameView = (TextView)findViewById(R.id.movie_name_is);
        genreView = (TextView)findViewById(R.id.genre);
        ageView = (TextView)findViewById(R.id.age);
        yearView = (TextView)findViewById(R.id.year);
        lengthView = (TextView)findViewById(R.id.length);
        ratingBar = (RatingBar)findViewById(R.id.rating_bar);
        directorView = (TextView)findViewById(R.id.director);
        actorsView = (TextView)findViewById(R.id.actors);
        descriptionView = (TextView)findViewById(R.id.description);
        posterView = (ImageView)findViewById(R.id.poster);

        // ChannelStore.recentItems is a static list that loadCategories only appends to. Clearing
        // it here keeps the position-minus-two mapping in the category click handler from picking
        // up categories of an earlier run.
        seriesList.clear();
        ChannelStore.recentItems.clear();

        groupInfoLayout = (LinearLayout)findViewById(R.id.group_info_layout);
        categoryView = (TextView)findViewById(R.id.channels_category);


        selectionImage = (ImageView)findViewById(R.id.sample_selection_img);

        // Both databases must exist before refreshSeries and the category handlers run.
        // refreshSeries quietly skips favourites while favSeriesDb is null.
        favSeriesDb = new FavSeriesDb(this);
        channelHistoryDb = new ChannelHistoryDb(this);
        // Passes "no" because seriesAdapter stays null until the first series response. This call
        // only fills ChannelStore.favouriteSeriesIds.
        refreshSeries("no");

        this.getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        try {
            // The time is shown immediately, so the view is not blank during the 20 s before
            // clockRunnable first runs. The format is 24-hour time, a bar, then weekday, two-digit
            // day, month name and year.
            dateTimeView = (TextView) findViewById(R.id.vod_date_time);
            // setting the date and time
            Calendar calendar = Calendar.getInstance();
            SimpleDateFormat simpleDateFormatter  = new SimpleDateFormat("HH:mm");
            SimpleDateFormat simpleDateFormatterDay  = new SimpleDateFormat("EEEE, dd. MMMM yyyy");
            dateTimeView.setText(simpleDateFormatter.format(calendar.getTime()) + " | "
                    + simpleDateFormatterDay.format(calendar.getTime()));
            new Handler().postDelayed(clockRunnable,20000);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        horScrollView = (HorizontalScrollView) findViewById(R.id.hor_scroll_view);
        searchButton = (ImageView)findViewById(R.id.search_btn);
        // The search button stays invisible until d-pad right moves focus into the grid. The
        // category list hides it again when it gains focus or changes its highlighted row.
        searchButton.setVisibility(View.INVISIBLE);
        searchButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view) {
                showSearchDialog();
            }
        });
        categoryList = (ListView)findViewById(R.id.cat_list);
        seriesGrid = (GridView)findViewById(R.id.vod_chan_list);
        countView = (TextView)findViewById(R.id.channels_count);
        // Back on the grid scrolls the panel left, hides the info layout and sets backPending.
        // Returning false lets the press continue to onKeyDown, which consumes it, so the first
        // Back only leaves the grid.
        seriesGrid.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if(keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
                    backPending = true;
                    horScrollView.setSmoothScrollingEnabled(true);
                    horScrollView.arrowScroll(View.FOCUS_LEFT);
                    if (groupInfoLayout != null)
                        groupInfoLayout.setVisibility(View.GONE);
                }
                return false;
            }
        });

        /** Adding OnKeyListener to list of categories*/
        categoryList.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // D-pad right from the categories selects the first grid item, moves focus there
                // and scrolls right to reveal the info panel. The search button appears 700 ms
                // later.
                if(keyCode == KeyEvent.KEYCODE_DPAD_RIGHT && event.getAction() == KeyEvent.ACTION_DOWN) {
                    try {
                        Log.d("TvSeriesOneRunTimeAct", "onKey: calls");
                        seriesGrid.setSelection(0);
                        seriesGrid.requestFocus();
                        horScrollView.setSmoothScrollingEnabled(true);
                        horScrollView.arrowScroll(View.FOCUS_RIGHT);
                        if(groupInfoLayout !=null)
                            groupInfoLayout.setVisibility(View.VISIBLE);

                        new Handler().postDelayed(new Runnable() {
                            public void run() {
                                if(searchButton !=null)searchButton.setVisibility(View.VISIBLE);
                            }
                        }, 700);
                    } catch (Exception ex){
                        ex.printStackTrace();
                    }
                }
                return false;
            }
        });

        // Adding OnFocusChange listener
        categoryList.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Whenever the category list gains focus, the info panel and the search button are
                // hidden. This restores the state that existed before d-pad right was pressed.
                if(hasFocus){
                    if(groupInfoLayout !=null)
                        groupInfoLayout.setVisibility(View.GONE);
                    searchButton.setVisibility(View.INVISIBLE);
                }
            }
        });
        // Explicit focus targets let the d-pad move straight between cat_list and vod_chan_list,
        // whatever their placement inside the horizontal scroll view.
        categoryList.setNextFocusRightId(R.id.vod_chan_list);
        seriesGrid.setNextFocusLeftId(R.id.cat_list);
        // Volley delivers responses on the main thread, so none can arrive before onCreate
        // returns. The listeners registered below are therefore in place before the category and
        // series data come back.
        fetchCategories();

        /** Setting the OnItemSelectedListener */
        categoryList.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                try {
                    // Any change of the highlighted category re-enables grid clicks, clearing a
                    // suppression left by a long press whose dialog showed nothing.
                    suppressItemClick = false;
                    searchButton.setVisibility(View.INVISIBLE);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        /** Defining OnItemClickListener for the list of Series */
        seriesGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                try {
                    // Ignores the click that can accompany a long press while its dialog is
                    // waiting for an answer.
                    if(suppressItemClick)
                        return;
                    ChannelItem2 someItem = seriesList.get(position);
                    // The detail screen receives the item both through ChannelStore.selectedItem
                    // and through the extras. Request code 7274 is matched in onActivityResult to
                    // refresh the grid on return.
                    ChannelStore.selectedItem = someItem;
                    Intent intent = new Intent(TvSeriesOneRunTimeActivity.this, TvSeriesM3uRunTimeDetailActivity	.class);
                    intent.putExtra("seriesName", someItem.name);
                    intent.putExtra("seriesImage",someItem.logo);
                    intent.putExtra("releaseDate",someItem.releaseDate);
                    intent.putExtra("seriesRating",someItem.rating);
                    intent.putExtra("youtube",someItem.trailer);
                    intent.putExtra("series_stream_id",someItem.id);
                    startActivityForResult(intent, 7274);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

        });


        /** Defining OnItemLongClickListener for the list of Series */
        seriesGrid.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view,
                                           int position, long id) {
                // Set first so the click handler ignores this item until a dialog button resets
                // it. Returning false at the end does not consume the long press.
                suppressItemClick = true;

                // The mode is copied into a final when the dialog opens, so the dialog acts on the
                // mode in force at the moment of the long press.
                final	boolean HistoryMode = historyMode;
                final ChannelItem2 someItem = seriesList.get(position);
                final Dialog d;
                if(HistoryMode) {
                    // A null item shows no dialog. suppressItemClick stays true until the next
                    // change of category highlight.
                    if(someItem == null)
                        return false;
                    d = new Dialog(TvSeriesOneRunTimeActivity.this);
                    LayoutInflater inflater = getLayoutInflater();
                    View customView = inflater.inflate(R.layout.app_history_dialog, null);
                    d.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    d.setContentView(customView);
                    try {
                        d.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    TextView questionLabel = (TextView)customView.findViewById(R.id.history_text);
                    Button b1 = (Button)customView.findViewById(R.id.dialog_yes);
                    Button b2 = (Button)customView.findViewById(R.id.dialog_no);
                    // The dialog is not cancelable, so only Yes or No can dismiss it, and both
                    // reset suppressItemClick.
                    d.setCancelable(false);
                    questionLabel.setText("Do you want to delete " +someItem.name+" from history?");
                    b1.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View view) {
                            try {
                                if(channelHistoryDb != null)
                                {
                                    ChannelHistoryDb historyDb = channelHistoryDb;
                                    String tableName = historyDb.cleanTableName(AppConstants.expiryDateKey);
                                    // Makes sure the table named from AppConstants.expiryDateKey exists
                                    // before deleting from it. The delete removes every row whose
                                    // chId equals this series id.
                                    historyDb.createTableIfMissing(tableName);
                                    SQLiteDatabase db = historyDb.getWritableDatabase();
                                    db.delete(tableName, "chId = ?", new String[]{someItem.id});
                                    db.close();
                                    seriesList.clear();
                                    // After the delete, the history list is reloaded and reversed
                                    // into seriesList, in the same order the history category
                                    // uses. The counter then resets to "1 / n".
                                    Vector<ChannelItem2> tempSeriesList =  	channelHistoryDb.loadChannels(AppConstants.expiryDateKey);
                                    if(!tempSeriesList.isEmpty()){
                                        for(int k= tempSeriesList.size()-1 ; k>=0; k--){
                                            seriesList.add( tempSeriesList.get(k));
                                        }
                                    }
                                    ChannelStore.setSelectedItems(seriesList);
                                    seriesAdapter.notifyDataSetChanged();
                                    seriesGrid.invalidate();
                                    categoryList.clearFocus();
                                    try {
                                        currentIndex =1;
                                        totalCount = seriesList.size();
                                        if(countView != null) {
                                            countView.setText("" + currentIndex + " / " + totalCount);

                                        }
                                    } catch (Exception ex){
                                        ex.printStackTrace();
                                    }
                                }
                                suppressItemClick = false;
                                if (d != null && d.isShowing())
                                    d.dismiss();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
                    b2.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View view) {
                            try {
                                suppressItemClick = false;
                                if (d != null && d.isShowing())
                                    d.dismiss();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
                } else {
                    if(someItem == null)
                        return false;
                    d = new Dialog(TvSeriesOneRunTimeActivity.this);
                    LayoutInflater inflater = getLayoutInflater();
                    View customView = inflater.inflate(R.layout.app_fav_dialog, null);
                    d.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    d.setContentView(customView);
                    try {
                        d.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    TextView questionLabel = (TextView)customView.findViewById(R.id.fav_text);
                    Button b1 = (Button)customView.findViewById(R.id.dialog_okay);
                    Button b2 = (Button)customView.findViewById(R.id.dialog_cancel);

                    // Records the long-pressed id before either favourites dialog is built.
                    selectedSeriesId  = someItem.id;
                    final	boolean FavouriteMode = favouriteMode;
                    d.setCancelable(false);
                    // Inside the favourites category the only action offered is removal. After
                    // deleting, the list is reloaded from favSeriesDb and favouriteSeriesIds is
                    // rebuilt from the same rows, so the grid and the id set stay in step.
                    if(FavouriteMode) {
                        questionLabel.setText("Do you want to remove " +someItem.name+" from Favorite?");
                        b1.setText("Remove");
                        b1.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                try {
                                    if(favSeriesDb != null){
                                        favSeriesDb.deleteSeries(someItem,AppConstants.expiryDateKey);
                                        seriesList.clear();
                                        ChannelStore.favouriteSeriesIds.clear();
                                        Vector<ChannelItem2> tempSeriesList = favSeriesDb.getAllSeries(AppConstants.expiryDateKey);
                                        for(ChannelItem2 item:tempSeriesList){
                                            seriesList.add(item);
                                            ChannelStore.favouriteSeriesIds.add(item.id);
                                        }
                                        ChannelStore.setSelectedItems(seriesList);
                                        seriesAdapter.notifyDataSetChanged();
                                        seriesGrid.invalidate();
                                        categoryList.clearFocus();
                                        Toast.makeText(getBaseContext(), "Removed From Favorites.", Toast.LENGTH_LONG).show();
                                        try {
                                            currentIndex =1;
                                            totalCount = seriesList.size();
                                            if(countView != null) {
                                                countView.setText(currentIndex + " / " + totalCount);
                                            }
                                        } catch (Exception ex){
                                            ex.printStackTrace();
                                        }
                                    }
                                } catch (Exception ex){
                                    ex.printStackTrace();
                                }
                                suppressItemClick = false;
                                if (d.isShowing())
                                    d.dismiss();
                            }
                        });

                        b2.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View view) {
                                try {
                                    suppressItemClick = false;
                                    if (d.isShowing())
                                        d.dismiss();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                    }
                    else {
                        // Outside favourites and history, the dialog toggles membership. The label
                        // is chosen from containsSeriesId when the dialog is built, and the click
                        // checks again, so the action follows the database state at click time.
                        // With no database, the label keeps the layout's default text.
                        if(favSeriesDb != null){
                            if( favSeriesDb.containsSeriesId(someItem.id,AppConstants.expiryDateKey)){
                                questionLabel.setText("Do you want to remove " +someItem.name+" from Favourite?");
                                b1.setText("Remove");
                            }else{
                                questionLabel.setText("Do you want to add " +someItem.name+" to Favourite?");
                                b1.setText("Add");
                            }
                        }

                        b1.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                if(favSeriesDb != null){
                                    if(favSeriesDb.containsSeriesId(someItem.id,AppConstants.expiryDateKey)){
                                        favSeriesDb.deleteSeries(someItem,AppConstants.expiryDateKey);
                                        Toast.makeText(getBaseContext(), "Removed From Favorites.", Toast.LENGTH_LONG).show();
                                    }else{
                                        // Adds the favourite directly. The table name comes from
                                        // sanitizeTableName(AppConstants.expiryDateKey) and the
                                        // table is created if absent. Then one row holding nine
                                        // fields of the item is inserted.
                                        FavSeriesDb favDb = favSeriesDb;
                                        String tableName = favDb.sanitizeTableName(AppConstants.expiryDateKey);
                                        favDb.createTableIfMissing(tableName);
                                        SQLiteDatabase db = favDb.getWritableDatabase();
                                        ContentValues values = new ContentValues();
                                        values.put("chNumber", someItem.number);
                                        values.put("chName", someItem.name);
                                        values.put("chId", someItem.id);
                                        values.put("chLogo", someItem.logo);
                                        values.put("chCategoryId", someItem.categoryId);
                                        values.put("chRating", someItem.rating);
                                        values.put("chReleaseDate", someItem.releaseDate);
                                        values.put("chTrailer", someItem.trailer);
                                        values.put("chAdded", someItem.added);
                                        db.insert(tableName, null, values);
                                        db.close();
                                        Toast.makeText(getBaseContext(), "Added To Favorites.", Toast.LENGTH_LONG).show();
                                    }
                                    // Rebuilds favouriteSeriesIds and redraws the grid so it can
                                    // show the changed favourite state. seriesList itself is not
                                    // reloaded in this mode.
                                    refreshSeries("yes");
                                }
                                suppressItemClick = false;
                                if (d.isShowing()) {
                                    d.dismiss();
                                }
                            }

                        });

                        b2.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View view) {
                                try {
                                    suppressItemClick = false;
                                    if (d.isShowing())
                                        d.dismiss();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                    }
                }
                d.show();
                return false;
            }
        });

        /** Defining OnItemSelectedListener for the list of Series */
        seriesGrid.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                try {
                    // A visible selection image means a burst is already running, so only the
                    // timestamp moves. Otherwise a new burst starts: the runnable is posted, the
                    // timestamp is set and the image is shown.
                    if(selectionImage.getVisibility() == View.VISIBLE){
                        lastSelectionTime =  SystemClock.uptimeMillis();
                    }else {
                        selectionImageHidden = false;
                        new Handler().postDelayed(selectionRunnable, 100);
                        lastSelectionTime =  SystemClock.uptimeMillis();
                        selectionImage.setVisibility(View.VISIBLE);
                    }
                    try {
                        // position is zero-based, so grid position 4 shows "5 / totalCount".
                        currentIndex = position+1;
                        if(countView != null)
                            countView.setText(""+currentIndex+" / "+totalCount);
                    } catch (Exception ex){
                        ex.printStackTrace();
                    }
                }catch (Exception ex){
                    ex.printStackTrace();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });


        /** Defining OnItemClickListener for the list of Categories */
        categoryList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                try {
                    // categoryView copies the clicked row's label text, but only when the row view
                    // has an R.id.label child.
                    TextView labelText = (TextView)view.findViewById(R.id.label);
                    if(labelText !=null && categoryView !=null)
                        categoryView.setText(""+labelText.getText().toString());

                    // seriesList is cleared for every branch. In the remote branch it stays empty
                    // until fetchSeries' response refills it.
                    seriesList.clear();
                    // Rows 0 and 1 are favourites and history. Row p from 2 upward maps to
                    // ChannelStore.recentItems.get(p - 2), so row 2 is the first fetched category.
                    // This matches setSelection(2) in loadCategories.
                    if(position ==0) {
                        // favourite
                        historyMode = false;
                        favouriteMode = true;
                        // favouriteSeriesIds is rebuilt alongside the list. The
                        // refreshSeries("no") call below rebuilds it once more from the database
                        // without redrawing. Like the other local branches, this one needs
                        // seriesAdapter to exist already.
                        ChannelStore.favouriteSeriesIds.clear();

                        Vector<ChannelItem2> tempSeriesList = favSeriesDb.getAllSeries(AppConstants.expiryDateKey);
                        for (ChannelItem2 item : tempSeriesList) {
                            seriesList.add(item);
                            ChannelStore.favouriteSeriesIds.add(item.id);
                        }
                        ChannelStore.setSelectedItems(seriesList);
                        refreshSeries("no");
                        seriesAdapter.notifyDataSetChanged();
                        seriesGrid.invalidate();
                        seriesGrid.setSelection(0);
                        try {
                            currentIndex =1;
                            totalCount = seriesList.size();
                            if(countView != null) {
                                countView.setText("" + currentIndex + " / " + totalCount);
                            }
                        } catch (Exception ex){
                            ex.printStackTrace();
                        }
                    }
                    else if(position ==1)
                    {
                        // history
                        historyMode = true;
                        favouriteMode = false;
                        if(channelHistoryDb != null)
                        {
                            Vector<ChannelItem2> tempSeriesList =  	channelHistoryDb.loadChannels(AppConstants.expiryDateKey);
                            if(!tempSeriesList.isEmpty()){
                                // Reverses loadChannels' order: a result of A, B, C is shown as C,
                                // B, A.
                                for(int k= tempSeriesList.size()-1 ; k>=0; k--){
                                    seriesList.add( tempSeriesList.get(k));
                                }
                            }
                            ChannelStore.setSelectedItems(seriesList);
                            seriesAdapter.notifyDataSetChanged();
                            seriesGrid.invalidate();
                            seriesGrid.setSelection(0);
                            try {
                                currentIndex =1;
                                totalCount = seriesList.size();
                                if(countView != null) {
                                    countView.setText("" + currentIndex + " / " + totalCount);

                                }
                            } catch (Exception ex){
                                ex.printStackTrace();
                            }
                        }
                    } else {
                        // Other category
                        historyMode = false;
                        favouriteMode =false;
                        // initialize
                        requestParams = new HashMap<>();
                        requestParams.clear();
                        requestParams.put("username", AppConstants.currentUsername);
                        requestParams.put("password", AppConstants.currentPassword);
                        requestParams.put("action", "get_series");
                        // A row beyond the fetched categories throws here. The catch then leaves
                        // seriesList empty and no request is sent.
                        requestParams.put("category_id", ChannelStore.recentItems.get(position -2).id);
                        fetchSeries();
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });
    }

    @Override
    public void onDestroy() {
        // destroyed stops clockRunnable from reposting. Only the shared infoQueue is stopped here;
        // the queues created by loadCategories and loadSeries are separate.
        destroyed = true;
        if(infoQueue != null) infoQueue.stop();
        super.onDestroy();
    }

    /**
     * Body parameters for the next request. Callers assign a new map and then call a loader.
     * loadCategories and loadSeries read this field when Volley builds the body, whereas
     * fetchSeries and fetchSeriesInfo capture it when they are called.
     */
    public HashMap<String, String> requestParams;
    /**
     * Created lazily and shared by fetchSeries and fetchSeriesInfo. onDestroy stops it.
     */
    private RequestQueue infoQueue;


    /*** Request for categories ***/
    public final void loadCategories(){
        // Each call creates a new RequestQueue, unlike fetchSeries and fetchSeriesInfo, which
        // reuse infoQueue.
        RequestQueue queue = Volley.newRequestQueue(this);
        // The endpoint is AppConstants.expiryDateKey followed by AppConstants.xtreamPlayerApiPath.
        // Every request in this class posts to that same address.
        StringRequest myReq = new StringRequest(Request.Method.POST,
                AppConstants.expiryDateKey+AppConstants.xtreamPlayerApiPath,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {

                        try {
                            // The "seriesptable" list of parental-control entries is read once per
                            // response, before the loop over categories.
                            PlayerCategoryDb playerCategoryDb = new PlayerCategoryDb(TvSeriesOneRunTimeActivity.this);
                            Vector<String> parentalControlledCategory = 	playerCategoryDb.getCategories("seriesptable");

                            // The response must be a JSON array. Anything else throws, the catch
                            // logs it, and the category list gets no adapter and no series load
                            // follows.
                            JSONArray arr = new JSONArray(response);
                            for (int k = 0; k < arr.length(); k++) {

                                JSONObject json = arr.getJSONObject(k);
                                ItemCategory category = new ItemCategory();
                                try {
                                    category.id = json.getString("category_id");
                                    category.name = json.getString("category_name");
                                    // parent_id is read only to require the key; its value is
                                    // never used. If it is missing, the catch logs it after id and
                                    // name are already set, so the category still reaches the
                                    // filter below.
                                    json.getString("parent_id");
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }

                                // A category is hidden when the "seriesptable" parental-control
                                // list holds AppConstants.expiryDateKey followed by its name. The match
                                // is exact on that combined string.
                                if(parentalControlledCategory.contains(AppConstants.expiryDateKey+category.name))
                                    continue;
                                else
                                    ChannelStore.recentItems.add(category);
                            }
                            // getRecentItemNames supplies the rows. The click handler's
                            // position-minus-two mapping needs exactly two rows before the fetched
                            // categories.
                            if(HomeActivity.isTvMode(uiModeManager, displayMetrics.densityDpi)) {
                                categoryList.setAdapter(new CategoryTextAdapter(TvSeriesOneRunTimeActivity.this, ChannelStore.getRecentItemNames()));
                            } else {
                                categoryList.setAdapter(new CategoryTextAdapter(TvSeriesOneRunTimeActivity.this, ChannelStore.getRecentItemNames()));
                            }
                            categoryList.requestFocus();
                            // Row 2 is the first fetched category, and the label and the series
                            // request below use recentItems index 0 to match. If no category
                            // survives the filter, get(0) throws and no series are loaded.
                            categoryList.setSelection(2);
                            categoryView.setText(""+ChannelStore.recentItems.get(0).name);

                            // request the series of the first category
                            requestParams = new HashMap<>();
                            // The categories map is replaced by a get_series map for the first
                            // category, just before loadSeries queues its request.
                            requestParams.clear();
                            requestParams.put("username", AppConstants.currentUsername);
                            requestParams.put("password", AppConstants.currentPassword);
                            requestParams.put("action", "get_series");
                            requestParams.put("category_id",ChannelStore.recentItems.get(0).id);
                            // loadSeries reads requestParams when Volley builds the body, so it
                            // sends this map unless another handler replaces the field first.
                            loadSeries();
                        }catch (Exception ex){
                            ex.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Errors are only logged; the screen shows no message and nothing is retried
                // beyond the retry policy.
                Log.d("mylog", "Volley error : "+error.getMessage());
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                HashMap<String, String> headers = new HashMap<String, String>();
                headers.put("Content-Type", "application/x-www-form-urlencoded");
                return headers;
            }
            @Override
            public Map<String, String> getParams() {
                // With a null map Volley sends the POST with no body.
                if(requestParams == null) return null;

                // Copies the map current at send time into a new map returned to Volley.
                Map<String, String> params = new HashMap<>();
                for(String key: requestParams.keySet()){
                    params.put(key, requestParams.get(key));
                }
                return params;
            }
        };
        // 10 s first timeout, one retry, multiplier 1.0. On a retry Volley adds timeout ×
        // multiplier, so the retry waits 20 s and a silent server is reported after about 30 s.
        myReq.setRetryPolicy(new DefaultRetryPolicy(
                10000,
                1,
                1.0f));


        // Let the request don't use cache
        myReq.setShouldCache(false);

        // Add it to request queue
        queue.add(myReq);
    }

    /*** Request for Series at First ***/
    public final void loadSeries(){

        RequestQueue queue = Volley.newRequestQueue(this);
        StringRequest myReq = new StringRequest(Request.Method.POST,
                AppConstants.expiryDateKey+AppConstants.xtreamPlayerApiPath,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {

                        try {
                            // Clears and refills seriesList in place. Each array element is turned
                            // into an item by ChannelItem2.fromJson, and one English-locale
                            // Calendar is shared across all items.
                            seriesList.clear();
                            Calendar someCal = Calendar.getInstance(Locale.ENGLISH);

                            JSONArray arr = new JSONArray(response);
                            for (int k = 0; k < arr.length(); k++) {

                                JSONObject json = arr.getJSONObject(k);
                                seriesList.add(ChannelItem2.fromJson(json,someCal));
                            }
                            // ChannelStore receives the list before the sort. filterSeries later
                            // searches ChannelStore.selectedItems.
                            ChannelStore.setSelectedItems(seriesList);
                            Collections.sort(seriesList,new SeriesDateComparatorM(this));

                            // This is the only place that creates seriesAdapter. The favourites,
                            // history, search and fetchSeries paths, and refreshSeries("yes"),
                            // only call notifyDataSetChanged, so they depend on this first
                            // response having arrived.
                            if(HomeActivity.isTvMode(uiModeManager, displayMetrics.densityDpi)) {
                                seriesAdapter = new SeriesGridAdapter(TvSeriesOneRunTimeActivity.this,R.layout.category_text_item_androidtv,seriesList );
                            } else {
                                seriesAdapter = new SeriesGridAdapter(TvSeriesOneRunTimeActivity.this,R.layout.category_text_item95,seriesList );
                            }
                            seriesAdapter.notifyDataSetChanged();
                            seriesGrid.setAdapter(seriesAdapter);
                            seriesGrid.setSelection(0);
                            try {
                                // currentIndex keeps whatever value it had. The grid's selection
                                // listener rewrites the label as selection positions are reported.
                                totalCount = seriesList.size();
                                if(countView != null) {
                                    countView.setText(currentIndex + " / " + totalCount);
                                }
                            } catch (Exception ex){
                                ex.printStackTrace();
                            }
                        }catch (Exception ex){
                            ex.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.d("mylog", "Volley error : "+error.getMessage());
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                HashMap<String, String> headers = new HashMap<String, String>();
                headers.put("Content-Type", "application/x-www-form-urlencoded");
                return headers;
            }
            @Override
            public Map<String, String> getParams() {
                if(requestParams == null) return null;

                Map<String, String> params = new HashMap<>();
                for(String key: requestParams.keySet()){
                    params.put(key, requestParams.get(key));
                }
                return params;
            }
        };
        myReq.setRetryPolicy(new DefaultRetryPolicy(
                10000,
                1,
                1.0f));

        // Let the request don't use cache
        myReq.setShouldCache(false);

        // Add it to request queue
        queue.add(myReq);

    }

    /*** Request for Series when category is changed ***/
    public final void fetchSeries(){
        try {
            // The indicator is hidden on success, on a parsing exception and on a network error.
            showLoadingIndicator();
            if(infoQueue == null) infoQueue = Volley.newRequestQueue(this);
            RequestQueue queue = infoQueue;
            // Keeps the map current at call time. A later category click assigns a new
            // requestParams and cannot alter this request's body.
            final HashMap<String, String> sentParams = requestParams;
            StringRequest myReq = new StringRequest(Request.Method.POST,
                    AppConstants.expiryDateKey+AppConstants.xtreamPlayerApiPath,
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {

                            try {
                                seriesList.clear();
                                Calendar someCal = Calendar.getInstance(Locale.ENGLISH);

                                JSONArray arr = new JSONArray(response);
                                for (int k = 0; k < arr.length(); k++) {

                                    JSONObject json = arr.getJSONObject(k);
                                    seriesList.add(ChannelItem2.fromJson(json,someCal));
                                }
                                ChannelStore.setSelectedItems(seriesList);
                                // Sorted with SeriesDateComparatorP, while loadSeries uses
                                // SeriesDateComparatorM.
                                Collections.sort(seriesList,new SeriesDateComparatorP(this));

                                // Reuses the adapter built by loadSeries. If it is still null, the
                                // exception is caught, the indicator is hidden, and the refilled
                                // list has no adapter to show it.
                                seriesAdapter.notifyDataSetChanged();
                                seriesGrid.invalidate();
                                seriesGrid.setSelection(0);
                                try {
                                    totalCount = seriesList.size();
                                    if(countView != null) {
                                        countView.setText(currentIndex + " / " + totalCount);
                                    }
                                } catch (Exception ex){
                                    ex.printStackTrace();
                                }

                                hideLoadingIndicator();
                            }catch (Exception ex){
                                hideLoadingIndicator();
                                ex.printStackTrace();
                            }
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    hideLoadingIndicator();
                    Log.d("mylog", "Volley error : "+error.getMessage());
                }
            }) {
                @Override
                public Map<String, String> getHeaders() {
                    HashMap<String, String> headers = new HashMap<String, String>();
                    headers.put("Content-Type", "application/x-www-form-urlencoded");
                    return headers;
                }
                @Override
                public Map<String, String> getParams() {
                    if(sentParams == null) return null;

                    Map<String, String> params = new HashMap<>();
                    for(String key: sentParams.keySet()){
                        params.put(key, sentParams.get(key));
                    }
                    return params;
                }
            };
            myReq.setRetryPolicy(new DefaultRetryPolicy(
                    10000,
                    1,
                    1.0f));

            // Let the request don't use cache
            myReq.setShouldCache(false);

            // Add it to request queue
            queue.add(myReq);
        }catch (Exception ex){
            ex.printStackTrace();
        }

    }


    /*****  fetch categories *******/
    public void fetchCategories(){
        try {
            // Sets up get_series_categories. loadCategories reads requestParams later, when the
            // body is built, so this map must stay in place until that request is sent.
            requestParams = new HashMap<>();
            requestParams.clear();
            requestParams.put("username", AppConstants.currentUsername);
            requestParams.put("password", AppConstants.currentPassword);
            requestParams.put("action", "get_series_categories");
            loadCategories();
        }catch (Exception ex){
            ex.printStackTrace();
        }
    }

    /*********** search series ***************/
    public static void searchSeries(TvSeriesOneRunTimeActivity activity, String searchString){

        // Static entry point that forwards to the given activity's filterSeries.
        activity.filterSeries(searchString);

    }

    /**
     * Narrows the grid to matching names and resets the counter to "1 / matches".
     */
    public final void filterSeries(String searchText) {
        if(searchText.length() == 0)
            return;
        seriesList.clear();
        // Rebuilds seriesList from ChannelStore.selectedItems, keeping names that contain the text
        // when case is ignored. For example, "ha" keeps "Hawk" and "ALPHA". Empty text returns
        // before the list is touched.
        for (ChannelItem2 someItem : ChannelStore.selectedItems){
            if(someItem.name.toLowerCase().contains(searchText.toLowerCase()))
                seriesList.add(someItem);
        }
        // Only notifies the adapter, so seriesAdapter must already have been created by
        // loadSeries.
        seriesAdapter.notifyDataSetChanged();
        try {
            currentIndex =1;
            totalCount = seriesList.size();
            if (countView != null) {
                countView.setText(currentIndex + " / " + totalCount);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /*** dialog for searching series by name ***/
    public void showSearchDialog(){
        final Dialog d;
        try {
            // Builds a new dialog on each call, choosing the TV layout by the same isTvMode test
            // as onCreate. Both layouts must provide search_et and the two buttons.
            d = new Dialog(TvSeriesOneRunTimeActivity.this);
            LayoutInflater inflater = getLayoutInflater();
            View customView;
            if(HomeActivity.isTvMode((UiModeManager) getSystemService(UI_MODE_SERVICE), displayMetrics.densityDpi)) {
                customView = inflater.inflate(R.layout.series_search_dialog_tv, null);
            } else {
                customView = inflater.inflate(R.layout.series_search_dialog, null);
            }
            final EditText  searchText = (EditText)customView.findViewById(R.id.search_et);
            Button b1 = (Button)customView.findViewById(R.id.search_ok_button);
            Button b2 = (Button)customView.findViewById(R.id.search_cancel_button);

            d.requestWindowFeature(Window.FEATURE_NO_TITLE);
            d.setContentView(customView);
            try {
                d.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            b1.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    // Empty input shows a toast and keeps the dialog open. Otherwise the dialog
                    // closes first and the filter runs on the entered text.
                    if (searchText != null && searchText.getText().toString().isEmpty()) {
                        Toast.makeText(TvSeriesOneRunTimeActivity.this, "no text found to search", Toast.LENGTH_SHORT).show();
                    }
                    else {

                        // Close dialog
                        if (d.isShowing())
                            d.dismiss();

                        // start search:
                        searchSeries(TvSeriesOneRunTimeActivity.this,searchText.getText().toString() );
                    }
                }
            });

            b2.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {

                    // Close dialog
                    if (d.isShowing())
                        d.dismiss();
                }
            });
            d.show();
        }catch (Exception ex){
            ex.printStackTrace();
        }

    }
    /**
     * Fetches get_series_info for the series chosen by selectionRunnable and fills the info panel
     * fields and views from the "info" object.
     */
    public final void fetchSeriesInfo() {
        if(infoQueue == null) infoQueue = Volley.newRequestQueue(this);
        RequestQueue queue = infoQueue;
        // Captured now because the shared field is reassigned by later selections and category
        // clicks before Volley builds this body.
        final HashMap<String, String> sentParams = requestParams;
        StringRequest myReq = new StringRequest(Request.Method.POST,
                AppConstants.expiryDateKey+AppConstants.xtreamPlayerApiPath,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {

                        JSONObject json;
                        try {
                            // A body that is not a JSON object is logged and ignored, so the panel
                            // keeps showing the previous series.
                            json = new JSONObject(response);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                            return;
                        }

                        try {
                            JSONObject infoObj1 =  json.getJSONObject("info");

                            // Each missing key becomes "n/a". If "info" itself is missing, the
                            // catch sets every value to "n/a" and clears the cover, so the views
                            // below do not keep the previous series.
                            if(infoObj1.has("name"))
                                seriesName = infoObj1.getString("name");
                            else
                                seriesName = "n/a";
                            if(infoObj1.has("cover"))
                                coverUrl = infoObj1.getString("cover");
                            else
                                coverUrl = "n/a";
                            if(infoObj1.has("genre"))
                                genre = infoObj1.getString("genre");
                            else
                                genre = "n/a";
                            if(infoObj1.has("plot"))
                                plot = infoObj1.getString("plot");
                            else
                                plot = "n/a";
                            if(infoObj1.has("cast"))
                                cast = infoObj1.getString("cast");
                            else
                                cast = "n/a";
                            if(infoObj1.has("rating"))
                                rating = infoObj1.getString("rating");
                            else
                                rating = "n/a";

                            if(infoObj1.has("director"))
                                director = infoObj1.getString("director");
                            else
                                director = "n/a";
                            if(infoObj1.has("releaseDate"))
                                releaseDate = infoObj1.getString("releaseDate");
                            else
                                releaseDate = "n/a";
                        } catch (Exception ex) {
                            seriesName = genre = plot = cast = rating = director = releaseDate = "n/a";
                            coverUrl = "";
                            ex.printStackTrace();
                        }

                        try {
                            try {
                                // A non-empty cover URL is loaded with the placeholder shown while
                                // it fetches. An empty one loads the placeholder drawable itself.
                                if(coverUrl != null && !coverUrl.isEmpty()){
                                    RequestCreator iR = Picasso.with(TvSeriesOneRunTimeActivity.this).load(coverUrl);
                                    // fit() waits until posterView has been measured and scales
                                    // the image to its bounds.
                                    iR.fit();
                                    iR.placeholder(R.drawable.placeholderblue1);
                                    iR.into(posterView);
                                }else{
                                    RequestCreator iR = Picasso.with(TvSeriesOneRunTimeActivity.this).load(R.drawable.placeholderblue1);
                                    iR.fit();
                                    iR.into(posterView);
                                }
                            }catch (Exception ex) {
                                ex.printStackTrace();
                            }
                            nameView.setText(seriesName);
                            // The info object gives nothing for age or length, so both are blanked
                            // for each series.
                            ageView.setText("");
                            genreView.setText(genre);

                            yearView.setText(releaseDate);
                            lengthView.setText("");
                            directorView.setText(""+ director);
                            actorsView.setText(""+ cast);
                            descriptionView.setText(plot);
                            try {
                                Log.d("TvSeriesOneRunTimeAct", "onCreateView: " + rating);
                                // "null", an empty string and "n/a" in any case give zero. Any
                                // other value is parsed and halved, so "7.4" sets 3.7. A
                                // non-numeric string throws in parseFloat, and the bar keeps its
                                // previous rating.
                                if (rating == null || rating.equals("null") || rating.isEmpty()) {
                                    ratingBar.setRating(0);
                                } else {
                                    if (rating.equalsIgnoreCase("N/A"))
                                        ratingBar.setRating(0);
                                    else {
                                        float rating1 = Float.parseFloat(rating);
                                        Log.d("TvSeriesOneRunTimeAct", "onCreateView: "
                                                + rating1 / 2);

                                        ratingBar.setRating(rating1 / 2);
                                    }
                                }
                            }catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.d("TvSeriesOneRunTimeAct", "Volley error : "+error.getMessage());
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                HashMap<String, String> headers = new HashMap<String, String>();
                headers.put("Content-Type", "application/x-www-form-urlencoded");
                return headers;
            }
            @Override
            public Map<String, String> getParams() {
                if(sentParams == null) return null;

                Map<String, String> params = new HashMap<>();
                for(String key: sentParams.keySet()){
                    params.put(key, sentParams.get(key));
                }
                return params;
            }
        };
        // No retry policy or cache setting is applied here, so Volley's defaults hold for this
        // request.
        queue.add(myReq);
    }
    /**
     * Root layout whose background Glide sets in onCreate.
     */
    public RelativeLayout topLayout;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        Log.d("TvSeriesOneRunTimeAct", "onActivityResult req="+ requestCode +", res="+resultCode);


        // 7274 is the code used when a grid item opens the detail screen. The result code is not
        // checked. In favourites mode the list is reloaded from the database; in other modes only
        // favouriteSeriesIds is rebuilt and the grid redrawn.
        if (requestCode == 7274) {
            try {
                if (favouriteMode) {
                    seriesList.clear();
                    ChannelStore.favouriteSeriesIds.clear();
                    Vector<ChannelItem2> tempSeriesList = favSeriesDb.getAllSeries(AppConstants.expiryDateKey);
                    for (ChannelItem2 item : tempSeriesList) {
                        seriesList.add(item);
                        ChannelStore.favouriteSeriesIds.add(item.id);
                    }
                    ChannelStore.setSelectedItems(seriesList);
                    seriesAdapter.notifyDataSetChanged();
                    seriesGrid.invalidate();
                    categoryList.clearFocus();
                    try {
                        currentIndex = 1;
                        totalCount = seriesList.size();
                        if (countView != null) {
                            countView.setText("" + currentIndex + " / " + totalCount);

                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
                else
                    refreshSeries("yes");
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        // Runs for every returning result, whatever its request code.
        HomeActivity.hideSystemUi(this);
    }

    /**
     * Rebuilds ChannelStore.favouriteSeriesIds as the ids of all stored favourites. Only "yes" (any case)
     * also redraws the grid, and that needs seriesAdapter to exist.
     */
    public final void refreshSeries(String refresh){
        try {
            if (favSeriesDb != null) {

                ChannelStore.favouriteSeriesIds.clear();
                Vector<ChannelItem2> tempSeriesList = favSeriesDb.getAllSeries(AppConstants.expiryDateKey);
                for (ChannelItem2 item : tempSeriesList) {
                    ChannelStore.favouriteSeriesIds.add(item.id);
                }
            }
            // refresh is compared with equalsIgnoreCase, so a null argument throws and is caught
            // before any redraw.
            if(refresh.equalsIgnoreCase("yes")) {
                seriesAdapter.notifyDataSetChanged();
                seriesGrid.invalidate();
            }
        } catch (Exception ex){
            ex.printStackTrace();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is consumed once after the grid's key listener set backPending, so the first Back
        // from the grid only returns to the categories. A Back with nothing pending finishes the
        // activity.
        if ((keyCode == KeyEvent.KEYCODE_BACK)  ) {
            if(backPending) {
                backPending = false;
                return true;
            }
            finish();
        } else if (keyCode == KeyEvent.KEYCODE_MENU || keyCode == AppConstants.keySearch ) {
            // Menu or AppConstants.keySearch opens the search dialog from anywhere, even while the
            // search button is hidden.
            showSearchDialog();
        } else if (keyCode == KeyEvent.KEYCODE_HOME || keyCode == AppConstants.keyFavourite) {

        }
        return super.onKeyDown(keyCode, event);
    }

    public TextView dateTimeView;
    /**
     * Set in onDestroy; clockRunnable checks it before reposting.
     */
    public boolean destroyed;
    // updates the date and time every 20 seconds until the activity is destroyed
    public	Runnable clockRunnable = new Runnable() {

        // Each run builds new formatters and posts itself again 20 s later through a new Handler
        // on the current thread's looper.
        public void run() {
            try {
                // setting the date and time
                Calendar calendar = Calendar.getInstance();
                SimpleDateFormat simpleDateFormatter  = new SimpleDateFormat("HH:mm");
                SimpleDateFormat simpleDateFormatterDay  = new SimpleDateFormat("EEEE, dd. MMMM yyyy");
                if(dateTimeView != null) {
                    dateTimeView.setText(simpleDateFormatter.format(calendar.getTime()) + " | "
                            + simpleDateFormatterDay.format(calendar.getTime()));
                }
                if(!destroyed)
                    new Handler().postDelayed(clockRunnable,20000);
            } catch (Exception E) {
                // The repost sits inside the try, so an exception here ends the clock updates.
                Log.d("Bala","Exception in setTime");
            }
        }
    };


    /**
     * Created in onCreate; used to list and delete history rows keyed by
     * AppConstants.expiryDateKey.
     */
    public ChannelHistoryDb channelHistoryDb;
    /**
     * Called only from fetchSeries, and hidden once that request completes or fails.
     */
    public void showLoadingIndicator() {
        try {
            findViewById(R.id.small_connecting_indicator_player).setVisibility(View.VISIBLE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Looks the view up on every call. If the id is missing, the resulting exception is caught and
     * logged.
     */
    public void hideLoadingIndicator() {
        try {
            findViewById(R.id.small_connecting_indicator_player).setVisibility(View.GONE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}

/*
 * Shows a TV-style movie browser: a category list, a poster grid and an info panel for the focused
 * movie. Category changes are debounced by previewRunnable, which either binds MovieGridAdapter to
 * a portal category or fills currentList from the local favourite or history store. Grid pages
 * load lazily: the adapter and other callers push DownloadRequests through queueDownload,
 * MovieLoadTask runs them one at a time against StalkerProtocol, and onMoviesDownloaded pops the
 * finished request and starts the next. Long press, the favourite key and results from detail
 * screens keep the favourite store, AppState.movieIds and the grid's favourite icons in step.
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

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import app.channels.ui.FavouriteAdapter;
import app.ui.CategoryListAdapter;
import app.ui.DateHelper;
import app.ui.Category2;
import app.database.FavMoviesDatabase;
import app.database.FavMoviesDb;
import app.ui.Movie;
import app.ui.StalkerProtocol;
import app.ui.AuthRunnable;
import app.ui.MarkerInterface;
import app.ui.AppState;
import app.ui.AppConstants;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

public class MoviesNewGridActivity extends AppCompatActivity implements MarkerInterface {

    /**
     * Display size in pixels, measured in onCreate and snapped to common TV sizes there; being
     * static, the last measured values are shared by every instance.
     */
    public static int screenWidth;
    public static int screenHeight;
    /**
     * Backing list of the favourites and history adapters and of the local filter. The same Vector
     * is handed to each FavouriteAdapter and is only cleared and refilled, never reassigned, so
     * those adapters keep seeing current data.
     */
    public Vector<Movie> currentList = new Vector<>();
    /**
     * One-based position and total shown in channelsCount as "position / total"; totalCount comes
     * from a category's totalItems or from currentList's size, and MovieLoadTask also writes it
     * from its background thread.
     */
    public int currentPosition = 0;
    public int totalCount;
    public GridView channelGrid;
    public RelativeLayout topLayout;
    public FavouriteAdapter favouriteAdapter;
    public FavouriteAdapter historyAdapter;
    public FavMoviesDatabase favouriteStoreRef;
    /**
     * Set by a long press so an item click that follows it is dropped; cleared by every dialog
     * button and by a new category selection.
     */
    public boolean ignoreItemClick;
    public TextView channelsCount;
    public FavMoviesDb historyStore;
    /**
     * At most one of these flags is true. They decide whether a grid position indexes currentList
     * (favourites or history) or goes through movieAdapter.
     */
    public boolean showingHistory = false;
    public boolean showingFavourites = false;
    public ImageView sampleImage;
    public RatingBar ratingBar;
    public DateHelper dateCalculator;
    public HorizontalScrollView infoScrollView;
    public TextView movieNameView;
    public TextView pubDateView;
    public TextView ageView;
    public TextView yearView;
    public TextView lengthView;
    public TextView directorView;
    public TextView actorsView;
    public TextView descriptionView;
    public TextView genreView;
    public ImageView posterView;
    public TextView categoryLabel;
    /**
     * False until the category list reports its first selection, so the selection made when the
     * list is first filled does not open a preview.
     */
    public boolean selectionReady;
    public LinearLayout infoLayout;
    public TextView clockView;
    /**
     * Debounce state for previewRunnable: the category index to open, the uptime of the last
     * selection change, and whether the preview already fired for the current run.
     */
    public int selectedCategoryIndex;
    public long lastScrollTime;
    public boolean previewShown;

    public MoviesNewGridActivity() {
        new ArrayList<>();
    }

    /**
     * Static bridge called by MovieLoadTask on its background thread; the received movies end up
     * in currentCategory through appendMovies.
     */
    public static void deliverMovies(MoviesNewGridActivity activity, Vector movies) {
        activity.appendMovies(movies);
    }

    /**
     * Checked before each grid click; without an active, connected network no detail screen opens
     * and a toast is shown instead.
     */
    public boolean isNetworkConnected() {
        ConnectivityManager cm =
                (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        // if no network is available networkInfo will be null, otherwise check if we are connected
        return networkInfo != null && networkInfo.isConnected();
    }

    public void checkSdkVersionLog() {
        final int version = Build.VERSION.SDK_INT;
    }

    /**
     * Opened by the Menu key. In favourites or history mode the entered text filters the local
     * list; otherwise it starts a portal search inside the category the grid shows.
     */
    public void showSearchDialog () {

        try {
        final Dialog d = new Dialog(this);
        LayoutInflater inflater = this.getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.vod_search_dialog, null);
        final EditText c = (EditText) dialogView.findViewById(R.id.search_et);
        final Button button1 = (Button) dialogView.findViewById(R.id.search_ok_button);
        final Button button2 = (Button) dialogView.findViewById(R.id.search_cancel_button);
        d.requestWindowFeature(Window.FEATURE_NO_TITLE);
        d.setContentView(dialogView);

        // A transparent window background lets the inflated layout draw its own frame; if this
        // fails, the dialog still opens with the default background.
        try {
            d.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        } catch (Exception e) {
            e.printStackTrace();
        }

        button1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The dialog closes only when text was entered; with an empty field it stays open
                // and shows a toast.
                if (c != null && !c.getText().toString().isEmpty()) {

                    if (d.isShowing()) {
                        d.dismiss();
                    }

                    if (showingFavourites) {
                        filterCurrentList(c.getText().toString().trim(), "favouritecat");
                    } else if (showingHistory) {
                        filterCurrentList(c.getText().toString().trim(), "historycat");
                    } else {
                        // A one-character query is also passed as the tag, so search takes the
                        // letter branch; longer queries go as text. For "a" the call is
                        // search("a", "a"), for "heat" it is search("heat", null).
                        search(c.getText().toString().trim(), c.getText().toString().trim().length() == 1 ? c.getText().toString().trim() : null);
                    }

                }
                else if (c.getText().toString().isEmpty()) {
                    Toast.makeText(MoviesNewGridActivity.this, "no text found to search", Toast.LENGTH_SHORT).show();
                }

            }
        });

            button2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (d.isShowing()) {
                        d.dismiss();
                    }
                }
            });

        d.show();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Rebuilds currentList from AppState.cachedEntries, which holds the full favourites or history
     * list, so each filter starts from all entries rather than from the previous result. Matching
     * is a case-insensitive substring test: with cached names "Alien", "Aliens" and "Heat", query
     * "ALI" keeps two entries and the counter reads "1 / 2". Nothing happens when the query is
     * empty or currentList is already empty, so after a filter that matched nothing, further
     * filters have no effect until the list is refilled.
     */
    public final void filterCurrentList(String query, String listType) {

        try {
            if (currentList != null && !currentList.isEmpty() && query.length() != 0) {

                currentList.clear();

                for (Movie c : AppState.cachedEntries) {
                    if (c.name.toLowerCase().contains(query.toLowerCase())) {
                        currentList.add(c);
                    }
                }

                // Only the adapter of the active mode is notified; both wrap currentList.
                if (listType.equals("favouritecat")) {
                    favouriteAdapter.notifyDataSetChanged();
                }

                if (listType.equals("historycat")) {
                    historyAdapter.notifyDataSetChanged();
                }

                if (channelsCount != null && currentList != null) {
                    totalCount = currentList.size();
                    channelsCount.setText("1 / " + totalCount);
                }

            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Binds the views, wires key, focus and selection listeners, then either queues the category
     * download or reuses categories already held in AppState.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_movies_new_grid);

        try {

            topLayout = findViewById(R.id.top_relative_layout);
            // Glide loads the background drawable asynchronously; black is shown while it loads
            // and if it fails.
            Glide.with(this).load(Integer.valueOf(R.drawable.chan_list_background)).into(new CustomTarget() {
                @Override
                public void onResourceReady(Object resource, Transition transition) {
                    topLayout.setBackground((Drawable) resource);
                }

                @Override
                public void onLoadCleared(Drawable drawable) {
                }

                @Override
                public void onLoadFailed(Drawable drawable) {
                    topLayout.setBackgroundColor(ContextCompat.getColor(MoviesNewGridActivity.this, R.color.colorBlack));
                }

                @Override
                public void onLoadStarted(Drawable drawable) {
                    topLayout.setBackgroundColor(ContextCompat.getColor(MoviesNewGridActivity.this, R.color.colorBlack));
                }
            });

        } catch (Exception e) {
            // If setting up the Glide load throws, the layout falls back to a plain black
            // background.
            topLayout.setBackgroundColor(ContextCompat.getColor(this, R.color.colorBlack));
            e.printStackTrace();
        }

        movieNameView = findViewById(R.id.movie_name_is);
        genreView = findViewById(R.id.genre);
        ageView = findViewById(R.id.age);
        yearView = findViewById(R.id.year);
        lengthView = findViewById(R.id.length);
        ratingBar = findViewById(R.id.rating_bar);
        directorView = findViewById(R.id.director);
        actorsView = findViewById(R.id.actors);
        descriptionView = findViewById(R.id.description);
        posterView = findViewById(R.id.poster);
        pubDateView = findViewById(R.id.img_pub_date);
        dateCalculator = new DateHelper();

        infoScrollView = findViewById(R.id.hor_scroll_view);
        sampleImage = findViewById(R.id.sample_img);
        categoryLabel = findViewById(R.id.channels_category);
        selectionReady = false;
        infoLayout = findViewById(R.id.group_info_layout);

        Window window = MoviesNewGridActivity.this.getWindow();
        // The screen stays on while browsing and the status bar is hidden.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        View decorView = getWindow().getDecorView();
        int flags = 8;
        decorView.setSystemUiVisibility(flags);
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            HomeActivity.hideSystemUi(MoviesNewGridActivity.this);
        }

        // favouriteStoreRef backs the favourites category (index 1) and the favourite icons;
        // historyStore backs the history category (index 2). Every call on them passes
        // AppConstants.appKey.
        favouriteStoreRef = new FavMoviesDatabase(this);
        historyStore = new FavMoviesDb(this);
        // Loads the favourite ids into AppState.movieIds before any grid adapter is attached, so
        // favourite icons are correct on the first drawn cells.
        checkSystemUi("no");

        AppState.entries.clear();
        AppState.movies.clear();
        Category2.clearAll();
        Movie.clearAll();

        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        // The clock shows "HH:mm | weekday, day. month year"; clockRunnable refreshes it every 20
        // seconds until destroyed is set.
        try {
            clockView = findViewById(R.id.vod_date_time);
            Calendar cal = Calendar.getInstance();
            SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
            SimpleDateFormat sdfDate = new SimpleDateFormat("EEEE, dd. MMMM yyyy");

            clockView.setText(sdf.format(cal.getTime()) + " | " + sdfDate.format(cal.getTime()));
            final Handler handler = new Handler();
            handler.postDelayed(clockRunnable, 20000);
        } catch (Exception e) {
            e.printStackTrace();
        }

        categoryList = findViewById(R.id.cat_list);
        channelGrid = findViewById(R.id.vod_chan_list);
        channelsCount = findViewById(R.id.channels_count);
        // Back while the grid has focus sets backPending, scrolls the info strip left and hides
        // the info panel. The listener returns false, so onKeyDown still receives the key, sees
        // backPending and consumes it instead of finishing; the activity closes on Back only when
        // the grid does not have focus.
        final View.OnKeyListener grid69Listener = new View.OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                switch (keyCode) {
                    case KeyEvent.KEYCODE_BACK:
                        if (event.getAction() == KeyEvent.ACTION_DOWN) {
                            backPending = true;
                            infoScrollView.setSmoothScrollingEnabled(true);
                            infoScrollView.arrowScroll(View.FOCUS_LEFT);
                            if (infoLayout != null) {
                                infoLayout.setVisibility(View.GONE);
                            }
                        }
                    default:
                        break;
                }

                return false;
            }
        };
        channelGrid.setOnKeyListener(grid69Listener);
        // Right from the category list moves focus to the first grid cell and slides the info
        // panel into view.
        final View.OnKeyListener categoryListener = new View.OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                switch (keyCode) {
                    case KeyEvent.KEYCODE_DPAD_RIGHT:
                        if (event.getAction() == KeyEvent.ACTION_DOWN) {
                            try {
                                Log.d("MoviesNewGridActivity", "onKey: calls");
                                channelGrid.setSelection(0);
                                channelGrid.requestFocus();
                                infoScrollView.setSmoothScrollingEnabled(true);
                                infoScrollView.arrowScroll(View.FOCUS_RIGHT);
                                if (infoLayout != null) {
                                    infoLayout.setVisibility(View.VISIBLE);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    default:
                        break;
                }

                return false;
            }
        };
        categoryList.setOnKeyListener(categoryListener);

        // Whenever the category list regains focus the info panel is hidden again.
        categoryList.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    if (infoLayout != null) {
                        infoLayout.setVisibility(View.GONE);
                    }
                }
            }
        });

        // Explicit focus links keep D-pad left and right moving between the two lists.
        categoryList.setNextFocusRightId(R.id.vod_chan_list);
        channelGrid.setNextFocusLeftId(R.id.cat_list);

        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        Log.d("MoviesNewGridActivity", "metrics density: " + metrics.density);

        // Sizes close to common TV resolutions are snapped to them: a reported height of 1200
        // becomes 1080 and 700 becomes 720, while 900 stays 900. Widths between 1850 and 2000
        // become 1920 and between 1200 and 1350 become 1280.
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        screenHeight = wm.getDefaultDisplay().getHeight();
        Log.d("MoviesNewGridActivity", "Height: " + screenHeight);
        if (screenHeight > 1000 && screenHeight < 1400) {
            screenHeight = 1080;
        } else if (screenHeight > 650 && screenHeight < 800) {
            screenHeight = 720;
        }

        screenWidth = wm.getDefaultDisplay().getWidth();
        Log.d("MoviesNewGridActivity", "Width: " + screenWidth);
        if (screenWidth > 1850 && screenWidth < 2000) {
            screenWidth = 1920;
        } else if (screenWidth > 1200 && screenWidth < 1350) {
            screenWidth = 1280;
        }

        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // A display reporting 560 dpi gets a five-column grid; other densities keep the layout's
        // column count.
        int density = metrics.densityDpi;
        if (density == 560) {
            channelGrid.setNumColumns(5);
        }

        // Debounces category changes. The first callback only sets selectionReady. Later ones
        // store the index and restart the 500 ms quiet period; a new poll of previewRunnable is
        // posted only when sampleImage is hidden, because a visible sampleImage means a poll is
        // already running.
        categoryList.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                try {

                    // Any category change re-enables grid clicks that a long press disabled.
                    ignoreItemClick = false;

                    TextView textView = view.findViewById(R.id.label);
                    if (textView != null && categoryLabel != null) {
                        if (position == 1) {
                            categoryLabel.setText("Group " + textView.getText().toString());
                        } else {
                            categoryLabel.setText("Group  |  " + textView.getText().toString());
                        }
                    }

                    if (selectionReady) {

                        selectedCategoryIndex = position;
                        if (sampleImage.getVisibility() == View.VISIBLE) {
                            lastScrollTime = SystemClock.uptimeMillis();
                        } else {
                            previewShown = false;

                            final Handler handler = new Handler();
                            handler.postDelayed(previewRunnable, 100);
                            lastScrollTime = SystemClock.uptimeMillis();
                            sampleImage.setVisibility(View.VISIBLE);
                        }

                    }

                    selectionReady = true;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // Opens the detail screen that fits the clicked movie and records the choice in AppState
        // for that screen to read.
        channelGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                try {
                    if (ignoreItemClick) {
                        return;
                    }

                    if (isNetworkConnected()) {

                        Category2 vodCategory = movieAdapter.category;
                        // In favourites and history mode the position indexes currentList;
                        // otherwise movieAdapter resolves it and returns null for a cell whose
                        // page is still loading, in which case the click does nothing.
                        Movie c = (!showingFavourites && !showingHistory) ? (Movie) movieAdapter.getItem(position) : currentList.get(position);

                        if (c != null) {
                            AppState.selectedEntry = c;
                            AppState.selectedMovieIndex = position;

                            // Favourite and history entries are not tied to the grid's category,
                            // so the category is looked up by the movie's category title, with a
                            // catch-all "All" category (id "*") as fallback.
                            if (showingFavourites || showingHistory) {

                                Log.d("MoviesNewGridActivity", "onItemClick: " + c.category);
                                Category2 movie = Category2.getByTitle(c.category);

                                if (movie != null) {
                                    vodCategory = movie;
                                    Log.d("MoviesNewGridActivity", "onItemClick: in if");
                                } else {
                                    vodCategory = new Category2("*", "All", "All", 0);
                                    Log.d("MoviesNewGridActivity", "onItemClick: in else");
                                }

                            }

                            // Only position and category index travel in the Intent; the movie and
                            // its category reach the detail screen through AppState.
                            AppState.selectedMovie = vodCategory;

                            // Movies with files go to one detail screen, movies with a non-empty
                            // series list to another, the rest to the single-movie screen. The
                            // first and last are started for result 7274, which onActivityResult
                            // uses to refresh favourites and restore the grid selection.
                            if (c.hasFiles > 0) {
                                Log.d("MoviesNewGridActivity", "onItemClick: drama viva " + c.hasFiles);
                                Intent intent = new Intent(MoviesNewGridActivity.this, MoviesVivaDramaDetailActivity.class);
                                intent.putExtra("mIndex", position);
                                intent.putExtra("catIndex", selectedCategoryIndex);
                                startActivityForResult(intent, 7274);
                            } else {

                                if (c.series != null && c.series.size() > 0) {
                                    Log.d("MoviesNewGridActivity", "onItemClick: drama detail");
                                    Intent intent = new Intent(MoviesNewGridActivity.this, MoviesDramaDetailActivity.class);
                                    startActivity(intent);
                                } else {
                                    Intent intent = new Intent(MoviesNewGridActivity.this, MoviesSingleActivity.class);
                                    intent.putExtra("mIndex", position);
                                    intent.putExtra("catIndex", selectedCategoryIndex);
                                    startActivityForResult(intent, 7274);
                                }

                            }

                        }

                    } else {
                        Toast.makeText(MoviesNewGridActivity.this, "Please make sure that device is properly connected to network.", Toast.LENGTH_LONG).show();
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    // Any failure while opening a detail screen is shown as a toast with the
                    // exception message.
                    Toast.makeText(MoviesNewGridActivity.this, "e: " + e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
                }

            }
        });

        // Opens a confirmation dialog for the pressed item: delete from history in history mode,
        // remove from favourites in favourites mode, otherwise add or remove. The dialogs are not
        // cancelable, so the ignoreItemClick flag set here is cleared through their buttons.
        channelGrid.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, View view, final int i, long l) {

                ignoreItemClick = true;

                if (showingHistory) {

                    final Movie c = currentList.get(i);
                    if (c == null) return false;

                    // custom dialog
                    final Dialog dialog = new Dialog(MoviesNewGridActivity.this);
                    LayoutInflater inflater = getLayoutInflater();
                    final View dialogView = inflater.inflate(R.layout.app_history_dialog, null);
                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    dialog.setContentView(dialogView);
                    try {
                        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    TextView text = (TextView) dialogView.findViewById(R.id.history_text);
                    Button button1 = (Button) dialogView.findViewById(R.id.dialog_yes);
                    Button button2 = (Button) dialogView.findViewById(R.id.dialog_no);
                    dialog.setCancelable(false);
                    text.setText("Do you want to delete " + c.name + " from history?");
                    button1.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            try {
                                if (historyStore != null) {
                                    historyStore.deleteMovie(c, AppConstants.appKey);

                                    // After the delete the history is reloaded in reverse store
                                    // order, the same order previewRunnable uses, and both
                                    // currentList and cachedEntries are refilled so later filters
                                    // no longer see the deleted movie.
                                    currentList.clear();
                                    AppState.cachedEntries.clear();
                                    Vector<Movie> allChannels = historyStore.getAllMovies(AppConstants.appKey);

                                    if (!allChannels.isEmpty()) {
                                        for (int i = allChannels.size() - 1; i >= 0; i--) {
                                            currentList.add(allChannels.get(i));
                                            AppState.cachedEntries.add(allChannels.get(i));
                                        }
                                    }
                                    historyAdapter.notifyDataSetChanged();
                                    channelGrid.invalidate();

                                    if (channelsCount != null && currentList != null) {
                                        totalCount = currentList.size();
                                        channelsCount.setText("1" + " / " + totalCount);
                                    }

                                }

                                // Grid clicks are re-enabled whether or not historyStore exists.
                                ignoreItemClick = false;

                                if (dialog != null && dialog.isShowing()) {
                                    dialog.dismiss();
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                        }
                    });
                    button2.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            try {

                                ignoreItemClick = false;

                                if (dialog != null && dialog.isShowing()) {
                                    dialog.dismiss();
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                        }
                    });

                    dialog.show();
                } else {

                    // In favourites mode currentList supplies the movie; otherwise movieAdapter
                    // does, which gives null for a loading cell, and then no dialog opens.
                    final Movie c = showingFavourites ? currentList.get(i) : (Movie) movieAdapter.getItem(i);
                    if (c == null) return false;

                    final Dialog dialog = new Dialog(MoviesNewGridActivity.this);
                    LayoutInflater inflater = getLayoutInflater();
                    final View dialogView = inflater.inflate(R.layout.app_fav_dialog, null);
                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    dialog.setContentView(dialogView);
                    try {
                        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    TextView text = (TextView) dialogView.findViewById(R.id.fav_text);
                    Button button1 = (Button) dialogView.findViewById(R.id.dialog_okay);
                    Button button2 = (Button) dialogView.findViewById(R.id.dialog_cancel);
                    // The favourites-mode dialog always removes; in other modes the label and
                    // action depend on whether the movie is already a favourite.
                    boolean b = showingFavourites;
                    dialog.setCancelable(false);

                    if (b) {
                        text.setText("Do you want to remove " + c.name + " from Favorite?");
                        button1.setText("Remove");

                        button1.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {

                                try {
                                    if (favouriteStoreRef != null) {
                                        favouriteStoreRef.removeFavMovie(c, AppConstants.appKey);

                                        // currentList and cachedEntries are each filled by a
                                        // separate read of the store; checkSystemUi("no") then
                                        // reloads the favourite ids without redrawing
                                        // movieAdapter.
                                        currentList.clear();
                                        AppState.cachedEntries.clear();

                                        currentList.addAll(favouriteStoreRef.getFavMovies(AppConstants.appKey));
                                        AppState.cachedEntries.addAll(favouriteStoreRef.getFavMovies(AppConstants.appKey));

                                        checkSystemUi("no");

                                        favouriteAdapter.notifyDataSetChanged();
                                        channelGrid.invalidate();

                                        if (channelsCount != null && currentList != null) {
                                            totalCount = currentList.size();
                                            channelsCount.setText("1" + " / " + totalCount);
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

                        button2.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                try {

                                    ignoreItemClick = false;

                                    if (dialog.isShowing()) {
                                        dialog.dismiss();
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        });

                    } else {

                        // The label reflects the favourite state at the moment the dialog is
                        // built.
                        if (favouriteStoreRef != null) {
                            if (favouriteStoreRef.isFavMovie(c.id, AppConstants.appKey)) {
                                text.setText("Do you want to remove " + c.name + " from Favourite?");
                                button1.setText("Remove");
                            } else {
                                text.setText("Do you want to add " + c.name + " to Favourite?");
                                button1.setText("Add");
                            }

                        }

                        button1.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (favouriteStoreRef != null) {

                                    // The favourite state is read again at click time instead of
                                    // trusting the label. checkSystemUi("yes") then redraws
                                    // movieAdapter so the cell's favourite icon changes.
                                    if (favouriteStoreRef.isFavMovie(c.id, AppConstants.appKey)) {
                                        favouriteStoreRef.removeFavMovie(c, AppConstants.appKey);
                                        Toast.makeText(getBaseContext(), "Removed From Favorites.", Toast.LENGTH_LONG).show();
                                    } else {

                                        favouriteStoreRef.addFavMovie(c, AppConstants.appKey);
                                        Toast.makeText(getBaseContext(), "Added To Favorites.", Toast.LENGTH_LONG).show();
                                    }
                                    checkSystemUi("yes");

                                }

                                ignoreItemClick = false;

                                if (dialog.isShowing()) {
                                    dialog.dismiss();
                                }

                            }
                        });

                        button2.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                try {

                                    ignoreItemClick = false;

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

                return false;
            }
        });

        int sdkVersion = Build.VERSION.SDK_INT;
        // Fills the info panel for the focused cell and updates the "position / total" counter;
        // for a cell whose page is still loading only the counter changes.
        channelGrid.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                try {
                    Movie c = (!showingFavourites && !showingHistory) ? (Movie) movieAdapter.getItem(position) : currentList.get(position);

                    if (c != null) {

                        try {
                            // Picasso fits the poster to posterView and shows the placeholder
                            // while loading and on error.
                            RequestCreator imageRequest = Picasso.with(MoviesNewGridActivity.this).load(c.logo);
                            imageRequest.fit();
                            imageRequest.placeholder(R.drawable.placeholderblue1);
                            imageRequest.error(R.drawable.placeholderblue1);
                            imageRequest.into(posterView);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        movieNameView.setText(c.name);
                        ageView.setText(c.age + "");
                        genreView.setText(c.category + "");
                        yearView.setText(c.year + "");
                        lengthView.setText(c.time + " Min");
                        directorView.setText(c.director + "");
                        actorsView.setText(c.actors + "");
                        descriptionView.setText(c.description);
                        // An "added" value equal to the text "null" shows a fixed fallback label
                        // instead of being parsed.
                        if (c.added.equals("null")) {
                            pubDateView.setText("January 1970");
                        } else {
                            pubDateView.setText(formatDate(dateCalculator.toShortDate(c.added)));
                        }

                        try {
                            Log.d("MoviesNewGridActivity", "onCreateView: " + c.imdbRating);

                            // The rating is halved for the bar, so "7.6" shows 3.8 stars. "N/A",
                            // "null" or an empty value show zero; text Float.parseFloat rejects is
                            // caught and leaves the bar unchanged.
                            if (c.imdbRating != null && !"null".equals(c.imdbRating) && !c.imdbRating.isEmpty()) {
                                if (!c.imdbRating.equalsIgnoreCase("N/A")) {
                                    float rating = Float.parseFloat(c.imdbRating);
                                    rating = rating / 2.0f;
                                    Log.d("MoviesNewGridActivity", "onCreateView: " + rating);
                                    ratingBar.setRating(rating);
                                } else {
                                    ratingBar.setRating(0.0f);
                                }
                            } else {
                                ratingBar.setRating(0.0f);
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    // currentPosition is one-based: position 0 shows "1 / total".
                    currentPosition = position + 1;

                    try {
                        if (channelsCount != null) {
                            channelsCount.setText(currentPosition + " / " + totalCount);
                        }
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

        // With no categories in AppState a request with a null category is queued, which
        // MovieLoadTask treats as loading the category list and the first page. Otherwise the
        // existing categories are shown and the grid starts on the category with id "*".
        if (AppState.getMovies().isEmpty()) {
            queueDownload(null, 0, 1);
        } else {

            categoryList.setAdapter(new CategoryListAdapter(this, AppState.getMovies()));
            categoryList.invalidate();
            firstLoad = false;

            Category2 grid = Category2.getById("*");

            if (grid != null) {
                movieAdapter = new MovieGridAdapter(this);
                movieAdapter.category = grid;
                channelGrid.setAdapter(movieAdapter);
                channelGrid.invalidate();
            }
            onMoviesDownloaded(null);
        }

        // Set in onDestroy; clockRunnable and onMoviesDownloaded stop working once it is true.
        destroyed = false;

        // hide the system UI again shortly after it has become visible
        getWindow().getDecorView().setOnSystemUiVisibilityChangeListener
                (new View.OnSystemUiVisibilityChangeListener() {
                    @Override
                    public void onSystemUiVisibilityChange(int visibility) {
                        // When either the status bar or the navigation bar becomes visible,
                        // hideSystemUi runs again two seconds later.
                        if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0 ||
                                (visibility & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) == 0) {

                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    HomeActivity.hideSystemUi(MoviesNewGridActivity.this);
                                }
                            }, 2000);
                        }
                    }
                });

    }

    // Opens the selected category once the category list has not moved for 500 ms.
    public Runnable previewRunnable = new Runnable() {

        @Override
        public void run() {
            // Opens the category only after 500 ms without a selection change. Example: a change
            // at uptime 1000 is polled at 1100, 1200 and so on and opens at about 1600; another
            // change at 1300 moves the opening to about 1900. Until then the runnable reposts
            // itself every 100 ms.
            try {
                if ((SystemClock.uptimeMillis() - lastScrollTime) > 500) {
                    previewShown = true;
                    sampleImage.setVisibility(View.GONE);
                    Category2 vodCategory;

                    // Index 0 and indices from 3 up are portal categories taken from
                    // AppState.getMovies() at the same index and handled identically; index 1 is
                    // favourites and index 2 is history.
                    if (selectedCategoryIndex == 0) {
                        showingHistory = false;
                        showingFavourites = false;

                        AppConstants.favouritesShown = false;
                        vodCategory = AppState.getMovies().get(selectedCategoryIndex);
                        // A category with censored equal to 0 opens directly; any other value asks
                        // for the parental PIN first, and showPinDialog repeats these opening
                        // steps.
                        if (vodCategory.censored == 0) {
                            if (movieAdapter == null) {
                                movieAdapter = new MovieGridAdapter(MoviesNewGridActivity.this);
                            }

                            movieAdapter.category = vodCategory;

                            // The unchecked "*" category keeps its movies in AppState.entries,
                            // others in their own items. The first page is requested for "*" while
                            // fewer than rowLimit entries are loaded, and for others while
                            // totalItems is 0 or fewer than rowLimit items are loaded.
                            if (vodCategory.id.equalsIgnoreCase("*") && !vodCategory.checked) {
                                if (AppState.entries.size() < vodCategory.rowLimit) {
                                    queueDownload(vodCategory, 0, 1);
                                }
                            } else if (vodCategory.totalItems == 0 || vodCategory.items.size() < vodCategory.rowLimit) {
                                queueDownload(vodCategory, 0, 1);
                            }

                            movieAdapter.notifyDataSetChanged();
                            channelGrid.setAdapter(movieAdapter);

                            if (channelsCount == null) return;

                            // The total is the category's totalItems, which can exceed the number
                            // of movies loaded so far.
                            totalCount = vodCategory.totalItems;
                            channelsCount.setText("1 / " + totalCount);
                        } else {
                            showPinDialog(vodCategory);
                        }
                    } else if (selectedCategoryIndex == 1) {

                        showingHistory = false;
                        showingFavourites = true;
                        AppConstants.favouritesShown = true;

                        // Detaching the adapter first means the grid holds no adapter over
                        // currentList while that list is cleared and refilled.
                        channelGrid.setAdapter(null);
                        currentList.clear();
                        AppState.cachedEntries.clear();

                        if (favouriteStoreRef == null) return;

                        // cachedEntries receives its own copy of the favourites so
                        // filterCurrentList can rebuild currentList from it later.
                        currentList.addAll(favouriteStoreRef.getFavMovies(AppConstants.appKey));
                        AppState.cachedEntries.addAll(favouriteStoreRef.getFavMovies(AppConstants.appKey));

                        checkSystemUi("no");

                        favouriteAdapter = new FavouriteAdapter(MoviesNewGridActivity.this, com.dallafen.masa2017.R.layout.category_text_item93, currentList);
                        favouriteAdapter.notifyDataSetChanged();

                        channelGrid.setAdapter(favouriteAdapter);

                        if (channelsCount == null || currentList == null) return;

                        totalCount = currentList.size();
                        channelsCount.setText("1 / " + totalCount);
                    } else if (selectedCategoryIndex == 2) {

                        showingHistory = true;
                        showingFavourites = false;

                        channelGrid.setAdapter(null);
                        currentList.clear();
                        AppState.cachedEntries.clear();

                        if (historyStore == null) return;

                        Vector<Movie> allChannels = historyStore.getAllMovies(AppConstants.appKey);

                        if (!allChannels.isEmpty()) {
                            // The store's list is copied in reverse, so its last entry becomes the
                            // first cell.
                            for (int i = allChannels.size() - 1; i >= 0; i--) {
                                currentList.add(allChannels.get(i));
                                AppState.cachedEntries.add(allChannels.get(i));
                            }
                        }

                        historyAdapter = new FavouriteAdapter(MoviesNewGridActivity.this, com.dallafen.masa2017.R.layout.category_text_item93, currentList);
                        historyAdapter.notifyDataSetChanged();

                        channelGrid.setAdapter(historyAdapter);

                        if (channelsCount == null || currentList == null) return;

                        totalCount = currentList.size();
                        channelsCount.setText("1 / " + totalCount);
                    } else {
                        showingHistory = false;
                        showingFavourites = false;

                        AppConstants.favouritesShown = false;
                        vodCategory = AppState.getMovies().get(selectedCategoryIndex);
                        if (vodCategory.censored == 0) {
                            if (movieAdapter == null) {
                                movieAdapter = new MovieGridAdapter(MoviesNewGridActivity.this);
                            }

                            movieAdapter.category = vodCategory;

                            if (vodCategory.id.equalsIgnoreCase("*") && !vodCategory.checked) {
                                if (AppState.entries.size() < vodCategory.rowLimit) {
                                    queueDownload(vodCategory, 0, 1);
                                }
                            } else if (vodCategory.totalItems == 0 || vodCategory.items.size() < vodCategory.rowLimit) {
                                queueDownload(vodCategory, 0, 1);
                            }

                            movieAdapter.notifyDataSetChanged();
                            channelGrid.setAdapter(movieAdapter);

                            if (channelsCount == null) return;

                            totalCount = vodCategory.totalItems;
                            channelsCount.setText("1 / " + totalCount);
                        } else {
                            showPinDialog(vodCategory);
                        }
                    }

                } else if (!previewShown) {
                    final Handler handler = new Handler();
                    handler.postDelayed(previewRunnable, 100);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    };

    /**
     * Redraws the clock and schedules the next run 20 seconds later; once destroyed is set, the
     * chain stops after the current run.
     */
    public Runnable clockRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                Calendar cal = Calendar.getInstance();
                SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
                SimpleDateFormat sdfDate = new SimpleDateFormat("EEEE, dd. MMMM yyyy");

                if (clockView != null) {
                    clockView.setText(sdf.format(cal.getTime()) + " | " + sdfDate.format(cal.getTime()));
                }
                if (!destroyed) {
                    final Handler handler = new Handler();
                    handler.postDelayed(clockRunnable, 20000);
                }

            } catch (Exception e) {
                Log.d("Nelo", "Exception in setTime");
            }
        }
    };

    /**
     * Turns a date in d/M/yyyy form into a relative label by comparing it with today through
     * DateHelper.daysBetween. A gap of 0 days gives "Today", 1 gives "Yesterday", 2 to 7 give
     * "Last Week", and any other gap gives month and year, so a date 10 days back shows its month
     * name and year. Empty input returns "", a date sdf cannot parse returns the text "month", and
     * any other exception returns "".
     */
    public final String formatDate(String date) {
        try {

            if (date.isEmpty()) {
                return "";
            }

            Calendar cal = Calendar.getInstance();
            SimpleDateFormat sdf = new SimpleDateFormat("d/M/yyyy");
            String currentDate = sdf.format(cal.getTime());

            long daysGap = dateCalculator.daysBetween(date, currentDate);

            if (daysGap == 0) {
                return "Today";
            } else if (daysGap == 1) {
                return "Yesterday";
            } else if (daysGap == 2 || daysGap == 3 || daysGap == 4 || daysGap == 5 || daysGap == 6 || daysGap == 7) {
                return "Last Week";
            }
            try {
                SimpleDateFormat sdfDate = new SimpleDateFormat("MMMM yyyy");
                Date getDate = sdf.parse(date);
                Calendar mcal = Calendar.getInstance();
                mcal.setTime(getDate);
                return sdfDate.format(mcal.getTime());
            } catch (ParseException ex) {
                ex.printStackTrace();
            }

            return "month";
        } catch (Exception e) {
            e.printStackTrace();
        }

        return "";
    }

    /**
     * Back is consumed once after the grid's key listener set backPending; otherwise the running
     * load is flagged cancelled and the activity finishes. Menu opens the search dialog and the
     * favourite key toggles the focused movie.
     */
    @Override
    public boolean onKeyDown(int i, KeyEvent keyEvent) {

        if (i == android.view.KeyEvent.KEYCODE_BACK) {
            if (backPending) {
                backPending = false;
                return true;
            }
            checkSystemUi();

            // Only the retry loop in doInBackground reads this flag; dropping the reference keeps
            // onDestroy from cancelling the same task again.
            if (movieLoadTask != null) {
                movieLoadTask.cancelled = true;
                movieLoadTask = null;
            }

            finish();

        } else if (i == android.view.KeyEvent.KEYCODE_MENU) {
            showSearchDialog();
        } else if (i == AppConstants.keyDelete) {
        } else if (i == AppConstants.keyEdit) {
        } else if (i == AppConstants.keySearch) {

        } else if (i == AppConstants.keyFavourite) {

            // Works only once movieAdapter exists, even in favourites or history mode. With
            // nothing selected getSelectedItemPosition returns -1; movieAdapter maps that to null,
            // while currentList.get(-1) throws and the catch below absorbs it.
            try {
                if (channelGrid != null && movieAdapter != null) {
                    Movie c;

                    if (showingFavourites) {
                        c = currentList.get(channelGrid.getSelectedItemPosition());
                    } else if (showingHistory) {
                        c = currentList.get(channelGrid.getSelectedItemPosition());
                    } else {
                        c = (Movie) movieAdapter.getItem(channelGrid.getSelectedItemPosition());
                    }

                    if (c == null) return super.onKeyDown(i, keyEvent);

                    // In favourites mode the key removes the movie and reloads the list, as the
                    // long-press dialog does; elsewhere it toggles the favourite and redraws
                    // movieAdapter.
                    if (showingFavourites) {
                        if (favouriteStoreRef != null) {
                            favouriteStoreRef.removeFavMovie(c, AppConstants.appKey);

                            currentList.clear();
                            AppState.cachedEntries.clear();

                            currentList.addAll(favouriteStoreRef.getFavMovies(AppConstants.appKey));
                            AppState.cachedEntries.addAll(favouriteStoreRef.getFavMovies(AppConstants.appKey));

                            checkSystemUi("no");

                            favouriteAdapter.notifyDataSetChanged();
                            channelGrid.invalidate();

                            if (channelsCount != null && currentList != null) {
                                totalCount = currentList.size();
                                channelsCount.setText("1" + " / " + totalCount);
                            }

                            Toast.makeText(getBaseContext(), "Removed From Favorites.", Toast.LENGTH_LONG).show();

                        }

                    } else {
                        if (favouriteStoreRef != null) {

                            if (favouriteStoreRef.isFavMovie(c.id, AppConstants.appKey)) {
                                favouriteStoreRef.removeFavMovie(c, AppConstants.appKey);
                                Toast.makeText(getBaseContext(), "Removed From Favorites.", Toast.LENGTH_LONG).show();
                            } else {

                                favouriteStoreRef.addFavMovie(c, AppConstants.appKey);
                                Toast.makeText(getBaseContext(), "Added To Favorites.", Toast.LENGTH_LONG).show();
                            }
                            checkSystemUi("yes");

                        }
                    }

                }

            } catch (Exception e) {
                e.printStackTrace();
            }

        }

        return super.onKeyDown(i, keyEvent);
    }

    /**
     * Reloads AppState.movieIds, the ids getView checks for the favourite icon, then redraws the
     * grid. In history mode the history adapter is always notified; otherwise movieAdapter is
     * notified only for "yes" (any case), which callers pass after a favourite changed in a portal
     * category, and "no" when they refresh a favourites list themselves.
     */
    public final void checkSystemUi(String didFavouriteUpdate) {
        try {
            if (favouriteStoreRef != null) {
                AppState.movieIds.clear();
                AppState.movieIds.addAll(favouriteStoreRef.getFavMovieIds(AppConstants.appKey));
            }
            if (showingHistory) {
                historyAdapter.notifyDataSetChanged();
                channelGrid.invalidate();
            } else if (didFavouriteUpdate.equalsIgnoreCase("yes")) {
                Log.d("MoviesNewGridActivity", "updateFavouriteChIdsList: called... " + AppState.movieIds.size());
                movieAdapter.notifyDataSetChanged();
                channelGrid.invalidate();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public void checkSystemUi() {
        int version = Build.VERSION.SDK_INT;
    }

    /**
     * Asks for the parental PIN before opening a censored category. An empty or wrong entry keeps
     * the dialog open with a toast; the value equal to AppConstants.parentalPin runs the same
     * adapter, download and counter steps as previewRunnable and then closes the dialog.
     */
    public void showPinDialog(final Category2 c) {
        try {
            final Dialog dialog = new Dialog(this);
            LayoutInflater inflater = this.getLayoutInflater();
            View dialogView = inflater.inflate(R.layout.lock_dialog, null);
            final EditText pinEditText = (EditText) dialogView.findViewById(R.id.lock_et);
            final Button button1 = (Button) dialogView.findViewById(R.id.lock_ok_button);
            final Button button2 = (Button) dialogView.findViewById(R.id.lock_cancel_button);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(dialogView);

            try {
                dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
            } catch (Exception e) {
                e.printStackTrace();
            }

            button1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    if (pinEditText.getText().toString().equals("") || pinEditText.getText().toString().isEmpty()) {
                        Toast.makeText(MoviesNewGridActivity.this, "Field cannot be empty", Toast.LENGTH_SHORT).show();
                    } else if (pinEditText.getText().toString().equals(AppConstants.parentalPin)) {

                        if (movieAdapter == null) {
                            movieAdapter = new MovieGridAdapter(MoviesNewGridActivity.this);
                        }

                        movieAdapter.category = c;

                        if (c.id.equalsIgnoreCase("*") && !c.checked) {
                            if (AppState.entries.size() < c.rowLimit) {
                                queueDownload(c, 0, 1);
                            }
                        } else if (c.totalItems == 0 || c.items.size() < c.rowLimit) {
                            queueDownload(c, 0, 1);
                        }

                        movieAdapter.notifyDataSetChanged();
                        channelGrid.setAdapter(movieAdapter);

                        if (channelsCount != null && c != null) {
                            totalCount = c.totalItems;
                            channelsCount.setText("1 / " + totalCount);
                        }

                        if (dialog.isShowing()) {
                            dialog.dismiss();
                        }

                    } else {
                        Toast.makeText(MoviesNewGridActivity.this, "Incorrect Pin", Toast.LENGTH_SHORT).show();
                    }
                }
            });

            button2.setOnClickListener(new View.OnClickListener() {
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

    /**
     * One queued load: a category (null means the category list itself), a start index and a
     * count, handed unchanged to MovieLoadTask.
     */
    public class DownloadRequest {
        public Category2 category;
        public int startIndex;
        public int count;

        public DownloadRequest(Category2 c, int startIndex, int count) {
            this.category = c;
            this.startIndex = startIndex;
            this.count = count;
        }

        /**
         * Used by queueDownload to drop duplicates. Two requests with null categories are equal
         * whatever their indices; otherwise both categories must exist, share the checked flag and
         * the id ignoring case, and start and count must match. A search request (checked set)
         * therefore never merges with a plain load of the same category.
         */
        @Override
        public boolean equals(Object obj) {
            if (obj instanceof DownloadRequest) {
                DownloadRequest dd = (DownloadRequest) obj;
                if (dd.category == null && category == null) {
                    return true;
                }

                if (dd.category != null && category != null) {
                    if (dd.category.checked != category.checked) {
                        return false;
                    }
                    if (dd.category.id.equalsIgnoreCase(category.id) &&
                            dd.startIndex == startIndex && dd.count == count) {
                        return true;
                    }
                }
            }
            return false;
        }
    }

    /**
     * FIFO of pending loads. The head stays in the list while its task runs and is removed only in
     * onMoviesDownloaded, so a repeat request for the running page also counts as a duplicate.
     */
    public List<DownloadRequest> downloadQueue = new ArrayList<>();
    /**
     * True from the start of a task until onMoviesDownloaded clears it; startNextDownload starts
     * nothing while it is set.
     */
    public boolean downloading;
    public boolean destroyed;
    public Thread workerThread;
    /**
     * True until the category list gets its adapter; updateMovies uses it to tell the first
     * progress report, which fills the category list, from later ones, which refresh the grid.
     */
    public boolean firstLoad = true;
    /**
     * Set by the grid's Back handler and cleared by the next onKeyDown for Back, which consumes
     * that key.
     */
    public boolean backPending;
    /**
     * Kept so a later failed load does not open another error dialog over one already showing.
     */
    public AlertDialog errorDialog = null;
    /**
     * Target for search results: appendMovies adds to its items from MovieLoadTask's thread and
     * resetMovieList clears them, both while holding this object's lock.
     */
    public Category2 currentCategory = new Category2();
    /**
     * After search() exactly one of these is non-null: searchQuery for a multi-character query
     * with spaces encoded, searchTag for a single character.
     */
    public String searchQuery = null;
    public String searchTag = null;
    public ListView categoryList;

    public void search(String query, String tag) {
        // "star wars" becomes "star%20wars"; a non-null tag clears the text query so MovieLoadTask
        // takes the letter branch.
        searchQuery = tag == null ? query.replaceAll(" ", "%20") : null;
        searchTag = tag;

        // The search runs within the category the grid is showing. The shared currentCategory
        // takes that category's id, title and alias, is emptied, and is marked checked so that
        // MovieLoadTask takes the search branch. With no grid adapter yet, nothing is searched.
        if (movieAdapter == null) {
            return;
        }
        Category2 list = movieAdapter.category;
        resetMovieList();
        currentCategory.update(list.id, list.title, list.alias);
        currentCategory.checked = true;

        // The search request uses start 0 and count 0; MovieLoadTask passes that count to the
        // search call.
        queueDownload(currentCategory, 0, 0);
    }

    /**
     * Starts the queue head unless a task is already running. The head is not removed here;
     * onMoviesDownloaded removes it when the task reports back. A previous task object, if any, is
     * flagged cancelled so its retry loop ends.
     */
    public void startNextDownload() {
        if (!downloadQueue.isEmpty() && !downloading) {
            DownloadRequest dd = downloadQueue.get(0);
            downloading = true;

            if (movieLoadTask != null) {
                movieLoadTask.cancelled = true;
            }

            Log.d("MoviesNewGridActivity", "dequeueDownload: ");
            movieLoadTask = new MovieLoadTask(this, dd.category, dd.startIndex, dd.count);
            movieLoadTask.execute(new String[0]);

            checkSdkVersionLog();
        }
        return;
    }

    /**
     * Adds a request unless an equal one is already queued or running, then tries to start the
     * queue. getView and getItem call this for every unloaded cell they touch, but with rowLimit
     * 14 the positions 14 to 27 all map to start 1 and count 2 and are queued once.
     */
    public void queueDownload(Category2 category, int startIndex, int count) {
        boolean found = false;
        DownloadRequest dd = new DownloadRequest(category, startIndex, count);
        for (DownloadRequest d : downloadQueue) {
            if (d.equals(dd)) {
                found = true;
                Log.d("downloads", "found same download item " + startIndex + " " + count);
                break;
            }
        }

        if (!found) {
            downloadQueue.add(dd);
        }

        startNextDownload();
    }

    /**
     * Holds the same lock as appendMovies so the list is not cleared while results are being
     * added.
     */
    public final void resetMovieList() {
        synchronized (currentCategory) {
            currentCategory.clearItems();
        }
    }

    /**
     * Code 100 with no categories loaded restarts the category download. Code 7274 returns from
     * the detail screens started by a grid click: favourites mode reloads its list, other modes
     * refresh the favourite ids and grid, and in every mode the grid reselects
     * AppState.selectedMovieIndex, the position recorded at the click.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.d("MoviesNewGridActivity", "onActivityResult req=" + requestCode + ", res=" + resultCode);
        checkSystemUi();

        if (requestCode == 100 && AppState.getMovies().isEmpty()) {
            queueDownload(null, 0, 1);
        }

        if (requestCode == 7274) {

            try {

                if (showingFavourites) {
                    if (favouriteStoreRef != null) {
                        currentList.clear();
                        currentList.addAll(favouriteStoreRef.getFavMovies(AppConstants.appKey));
                        favouriteAdapter.notifyDataSetChanged();
                        channelGrid.invalidate();

                        if (channelsCount != null && currentList != null) {
                            totalCount = currentList.size();
                            channelsCount.setText("1" + " / " + totalCount);
                        }

                    }
                } else if (showingHistory) {

                    try {
                        checkSystemUi("no");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                } else {
                    try {
                        checkSystemUi("yes");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                try {
                    // A value of -1 leaves the grid selection unchanged.
                    if (channelGrid != null && AppState.selectedMovieIndex != -1) {
                        Log.d("MoviesNewGridActivity", "onActivityResult: " + AppState.selectedMovieIndex);
                        channelGrid.setSelection(AppState.selectedMovieIndex);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            } catch (Exception e) {
                e.printStackTrace();
            }

        }

        // Fullscreen is restored after returning from any started screen.
        HomeActivity.hideSystemUi(MoviesNewGridActivity.this);

    }

    /**
     * Runs on the UI thread from MovieLoadTask.onProgressUpdate after the category list arrives.
     * The first call fills the category list and selects item 0, which only arms selectionReady.
     * Later calls attach movieAdapter to the given category, or to the first category by name when
     * none is given, or redraw the grid while a load is running.
     */
    public void updateMovies(Category2 c) {
        if (firstLoad) {
            Log.d("MoviesNewGridActivity", "onMoviesListUpdate: called if");
            categoryList.setAdapter(new CategoryListAdapter(this, AppState.getMovies()));
            categoryList.invalidate();
            firstLoad = false;
            categoryList.requestFocus();
            categoryList.setSelection(0);
        } else {
            Log.d("MoviesNewGridActivity", "onMoviesListUpdate: called else");
            if (c == null) {
                // update the grid view - first time from the first category
                c = Category2.getByTitle(AppState.getMovieNames().get(0));
            }
            if (movieAdapter == null && c != null) {
                movieAdapter = new MovieGridAdapter(this);
                movieAdapter.category = c;
                channelGrid.setAdapter(movieAdapter);
            } else {
                // Without an adapter or a running load there is nothing to refresh.
                if (movieAdapter == null || !downloading) {
                    return;
                }
                // A checked category from a search replaces an unchecked one on the adapter, never
                // the other way round.
                if (c.checked && !movieAdapter.category.checked) {
                    movieAdapter.category = c;
                }
                movieAdapter.notifyDataSetChanged();
                final int version = Build.VERSION.SDK_INT;
            }
            channelGrid.invalidate();
        }
    }
    /**
     * Runs on the UI thread when a MovieLoadTask ends, including after it returned early on a
     * failed login, and once directly from onCreate. It refreshes or creates movieAdapter, removes
     * the finished request, clears downloading and starts the next queued load. A nonzero
     * StalkerProtocol.lastError then shows one error dialog, whose dismissal closes the activity.
     */
    public void onMoviesDownloaded(Category2 c) {
        if (destroyed) {
            return;
        }
        try {
            if (channelsCount != null) {
                channelsCount.setText(currentPosition + " / " + totalCount);
            }

            Log.d("MoviesNewGridActivity", "onMovieListDownloaded: movies");
            if (movieAdapter == null) {
                Log.d("MoviesNewGridActivity", "onMovieListDownloaded: if movies");
                if (c == null && !AppState.getMovieNames().isEmpty()) {
                    // update the grid view - first time from the first category
                    c = Category2.getByTitle(AppState.getMovieNames().get(0));
                }
                if (c != null) {
                    Log.d("MoviesNewGridActivity", "onMovieListDownloaded: comes in else movies" + " " + c.items.size());
                    movieAdapter = new MovieGridAdapter(this);
                    movieAdapter.category = c;
                    channelGrid.setAdapter(movieAdapter);
                }
            } else {
                Log.d("MoviesNewGridActivity", "onMovieListDownloaded: else movies");
                if (c != null && c.checked && !movieAdapter.category.checked) {
                    movieAdapter.category = c;
                }
                movieAdapter.notifyDataSetChanged();
                final int version = Build.VERSION.SDK_INT;
                channelGrid.invalidate();
            }
            downloadQueue.remove(0);
            downloading = false;

            checkSystemUi();
            startNextDownload();
            if (StalkerProtocol.lastError != 0) {
                if (errorDialog != null && errorDialog.isShowing()) {
                    return;
                }
                // noSelectionIndex 1 selects the account-expired text. In both dialogs OK cancels,
                // cancelling dismisses, and the dismiss listener finishes the activity.
                if (AppConstants.noSelectionIndex == 1) {
                    errorDialog = new AlertDialog.Builder(this).create();

                    errorDialog.setTitle("Account Expired");

                    errorDialog.setMessage("Please contact your provider.\nOR \nExit dialog and go to servers option. and connect to your server again.");

                    errorDialog.setButton(AlertDialog.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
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
                    errorDialog = new AlertDialog.Builder(this).create();

                    errorDialog.setTitle("Error");

                    errorDialog.setMessage("Please make sure that your device is properly connected to Internet.\nOR \nExit dialog and go to servers option. and connect to your server again.");

                    errorDialog.setButton(AlertDialog.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int id) {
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
                try {
                    errorDialog.show();
                } catch (Exception e) {
                    return;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDestroy() {
        // With destroyed set, clockRunnable stops reposting and onMoviesDownloaded returns at
        // once; cancel(true) also keeps a running AsyncTask from delivering onPostExecute.
        destroyed = true;

        if (movieLoadTask != null) {
            movieLoadTask.cancel(true);
        }
        movieLoadTask = null;

        if (workerThread != null && workerThread.isAlive()) {
            workerThread.stop();
        }
        workerThread = null;

        super.onDestroy();
    }

    /**
     * Adds each movie whose hidden flag is false to currentCategory.items; a null vector is
     * ignored. It runs on the task's thread while resetMovieList may clear the list from the UI
     * thread, hence the shared lock.
     */
    public final void appendMovies(Vector list) {
        if (list == null)
            return;

        synchronized (currentCategory) {
            Vector<Movie> channels = list;
            Iterator<Movie> i = channels.iterator();
            while (i.hasNext()) {
                Movie c = i.next();
                if (!c.hidden) {
                    currentCategory.items.add(c);
                }
            }
        }
    }

    /**
     * The task started last; onKeyDown and onDestroy reach it through this field.
     */
    public MovieLoadTask movieLoadTask;
    public MovieGridAdapter movieAdapter;

    /**
     * Loads one DownloadRequest off the UI thread. A null category means the category list plus
     * the first page of the first category; a checked category with searchQuery or searchTag means
     * a search whose results go to currentCategory; anything else is one page of that category.
     */
    public class MovieLoadTask extends AsyncTask {
        public MoviesNewGridActivity activity;
        public int startIndex;
        public int count;
        public Category2 category;
        /**
         * Read only by the do-while condition in doInBackground, so it takes effect between
         * passes.
         */
        public boolean cancelled;

        public MovieLoadTask(MoviesNewGridActivity a, Category2 c, int startIndex, int count) {
            this.activity = a;
            this.startIndex = startIndex;
            this.count = count;
            this.category = c;
        }

        /**
         * Logs in first when there is no token or a retry is due: a handshake for a token, then
         * getProfile. A profile result of 2 with credentials configured triggers doAuth and a
         * second getProfile; any final result other than 0 clears the token and ends the task.
         */
        @Override
        public Object doInBackground(Object[] objects) {
            activity.downloading = true;
            Log.d("MoviesNewGridActivity", "doInBackground: called movies");

            boolean shouldRetry = false;
            int attempt = 0;
            do {
                if (shouldRetry || AuthRunnable.authToken == null) {
                    // ignore old token if retrying
                    String auth = StalkerProtocol.handshake(AuthRunnable.portalMac, AuthRunnable.currentHost());
                    AuthRunnable.authToken = auth;

                    int profileResult = StalkerProtocol.getProfile(AuthRunnable.portalMac, AuthRunnable.currentHost(), auth, activity);

                    if (profileResult == 2 && AuthRunnable.hostConfig.useCredentials) {
                        boolean rc = StalkerProtocol.doAuth(AuthRunnable.portalMac, AuthRunnable.currentHost(), auth,
                                AuthRunnable.hostConfig.username, AuthRunnable.hostConfig.password);
                        if (rc) {
                            profileResult = StalkerProtocol.getProfile(AuthRunnable.portalMac, AuthRunnable.currentHost(), auth, activity);
                        }

                        if (profileResult != 0) {
                            AuthRunnable.authToken = null;
                            return null;
                        }
                    } else if (profileResult != 0) {
                        AuthRunnable.authToken = null;
                        return null;
                    }
                }

                // searchQuery is checked before searchTag; search() leaves only one of them set.
                if (category != null && category.checked && activity.searchQuery != null) {
                    // do search
                    Vector<Movie> list = StalkerProtocol.getVodPage(AuthRunnable.portalMac, AuthRunnable.currentHost(), AuthRunnable.authToken, category, this.count, activity.searchQuery);
                    deliverMovies(activity, list);

                    try {
                        // totalCount is the activity's field, written here from the background
                        // thread.
                        totalCount = category.totalItems;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    return null;
                } else if (category != null && category.checked && activity.searchTag != null) {
                    // A single-letter search goes to searchVodByLetter; totalCount is left
                    // unchanged on this path.
                    Vector<Movie> list = StalkerProtocol.searchVodByLetter(AuthRunnable.portalMac, AuthRunnable.currentHost(), AuthRunnable.authToken, category, this.count, activity.searchTag);
                    deliverMovies(activity, list);
                    return null;
                } else {

                    try {
                        if (category == null) {
                            Vector<Category2> movies = StalkerProtocol.getVodCategories(AuthRunnable.portalMac, AuthRunnable.currentHost(), AuthRunnable.authToken);

                            retry:
                            {
                                // A 403 after loading categories repeats the whole loop with a
                                // fresh handshake while attempt stays below 3, so a portal that
                                // answers 403 every time is asked three times in all. Any other
                                // result clears shouldRetry.
                                if (StalkerProtocol.lastError == 403 && ++attempt < 3) {
                                    shouldRetry = true;
                                    break retry;
                                }
                                shouldRetry = false;
                            }

                            // An empty category list skips the page load; continue jumps to the
                            // loop condition, so another pass happens only when the 403 rule set
                            // shouldRetry.
                            if (movies.isEmpty()) {
                                continue;
                            }

                            AppState.addMoviesWithFavourites(movies, MoviesNewGridActivity.this);
                            // publishProgress makes updateMovies run on the UI thread, so the
                            // category list appears before the first page has arrived.
                            publishProgress(objects);

                            // The first page of the first category goes into AppState.entries
                            // using this request's start and count.
                            AppState.addEntries(StalkerProtocol.getVodRange(AuthRunnable.portalMac, AuthRunnable.currentHost(), AuthRunnable.authToken, AppState.getMovies().get(0), this.startIndex, this.count));

                            try {
                                totalCount = AppState.getMovies().get(0).totalItems;
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        } else {
                            Vector<Movie> movieList = StalkerProtocol.getVodRange(AuthRunnable.portalMac, AuthRunnable.currentHost(), AuthRunnable.authToken, category, this.startIndex, this.count);
                            // Only the unchecked "*" category adds the returned page to
                            // AppState.entries.
                            if (category.id.equalsIgnoreCase("*") && !category.checked) {
                                AppState.addEntries(movieList);
                            }

                            try {
                                totalCount = category.totalItems;
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
            } while (shouldRetry && !cancelled);

            return null;
        }

        @Override
        public void onPostExecute(Object o) {
            // Runs on the UI thread after doInBackground returns by any path, unless the task was
            // cancelled through AsyncTask.cancel.
            activity.onMoviesDownloaded(category);
        }

        @Override
        public void onProgressUpdate(Object[] values) {
            // Called on the UI thread after publishProgress with this task's category, which is
            // null for the category-list load.
            MoviesNewGridActivity.this.updateMovies(category);
        }
    }

    /**
     * This is the grid adapter for one category. It requests pages on demand as cells are drawn.
     */
    public class MovieGridAdapter extends BaseAdapter {
        public LayoutInflater inflater;
        public Category2 category;
        public int lastItemId = -1;

        public MovieGridAdapter(Context context) {
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public long getItemId(int i) {
            lastItemId = i;
            int version = Build.VERSION.SDK_INT;
            return (long) i;
        }
        /**
         * Returns the movie at a grid position, or null for a negative position and for a position
         * whose page is still loading. The unchecked "*" category reads AppState.entries, any
         * other category its own items.
         */
        @Override
        public Object getItem(int i) {
            if (i < 0) return null;
            Category2 list = category;

            if (list.id.equalsIgnoreCase("*") && !list.checked) {
                if (i < AppState.entries.size()) {
                    return AppState.entries.get(i);
                } else if (i < category.totalItems) {
                    // The grid shows category.count cells before they are loaded, so a position past the
                    // loaded entries is turned into a page number and that page is requested. With
                    // rowLimit 14, position 30 gives page 2, which is queued as start 2 and count
                    // 3. Returning null tells callers the cell is still loading.
                    int index = i / category.rowLimit;
                    queueDownload(category, index, index + 1);
                    return null;
                }

                return AppState.entries.get(i);
            }

            // Same lazy-page rule for categories that keep their movies in items.
            if (i < category.items.size()) {
                return category.items.get(i);
            } else if (i < category.totalItems) {
                int index = i / category.rowLimit;
                queueDownload(category, index, index + 1);
                return null;
            }

            return category.items.get(i);
        }

        /**
         * The grid is sized by totalItems rather than by what is loaded, so unloaded cells are
         * drawn as placeholders and trigger their page's load.
         */
        @Override
        public int getCount() {
            int count = category.totalItems;
            Log.d("MoviesNewGridActivity", "getCount() movies " + count);
            return count;
        }

        /**
         * Fills one cell. A cell past the loaded movies but within totalItems queues its page and
         * shows a blank placeholder; with rowLimit 20, cell 45 queues start 2 and count 3. The
         * recycled view's Picasso request is cancelled first so an image meant for its previous
         * movie does not land on the placeholder.
         */
        @Override
        public View getView(int index, View view, ViewGroup parent) {
            View newView;
            if (view == null) {
                newView = inflater.inflate(R.layout.category_text_item93, parent, false);
            } else {
                newView = view;
            }

            ImageView IconImageView = (ImageView) newView.findViewById(R.id.movie_logo);
            TextView title = (TextView) newView.findViewById(R.id.label);
            TextView catchUpTV = (TextView) newView.findViewById(R.id.pub_date);
            ImageView favoriteIcon = (ImageView) newView.findViewById(R.id.fav_icon);

            if (category.id.equalsIgnoreCase("*") && !category.checked) {
                if (index >= AppState.entries.size() && index < category.totalItems) {
                    int catIndex = index / category.rowLimit;
                    queueDownload(category, catIndex, catIndex + 1);
                    Picasso.with(MoviesNewGridActivity.this).cancelRequest(IconImageView);
                    IconImageView.setImageResource(R.drawable.placeholderblue1);
                    title.setText("");
                    catchUpTV.setText("");
                    return newView;
                }

                // index is below AppState.entries.size() here, so the entry exists.
                Movie entry = AppState.entries.get(index);
                title.setText(entry.name);

                if (entry.added.equals("null")) {
                    catchUpTV.setText("January 1970");
                } else {
                    catchUpTV.setText(formatDate(dateCalculator.toShortDate(entry.added)));
                }

                try {
                    RequestCreator imageRequest = Picasso.with(MoviesNewGridActivity.this).load(entry.logo);
                    imageRequest.fit();
                    imageRequest.placeholder(R.drawable.placeholderblue1);
                    imageRequest.error(R.drawable.placeholderblue1);
                    imageRequest.into(IconImageView);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // The favourite icon follows AppState.movieIds, which checkSystemUi reloads from
                // the favourite store.
                if (favouriteStoreRef != null && AppState.movieIds != null && !AppState.movieIds.isEmpty() &&
                        (AppState.movieIds.contains(entry.id))) {
                    favoriteIcon.setVisibility(View.VISIBLE);
                } else {
                    favoriteIcon.setVisibility(View.GONE);
                }

                return newView;
            }

            // Same placeholder rule for categories whose movies live in category.items.
            if (index >= category.items.size() && index < category.totalItems) {
                int catIndex = index / category.rowLimit;
                queueDownload(category, catIndex, catIndex + 1);
                Picasso.with(MoviesNewGridActivity.this).cancelRequest(IconImageView);
                IconImageView.setImageResource(R.drawable.placeholderblue1);
                title.setText("");
                catchUpTV.setText("");
                return newView;
            }

            Movie entry = category.items.get(index);
            title.setText(entry.name);

            if (entry.added.equals("null")) {
                catchUpTV.setText("January 1970");
            } else {
                catchUpTV.setText(formatDate(dateCalculator.toShortDate(entry.added)));
            }

            try {
                RequestCreator imageRequest = Picasso.with(MoviesNewGridActivity.this).load(entry.logo);
                imageRequest.fit();
                imageRequest.placeholder(R.drawable.placeholderblue1);
                imageRequest.error(R.drawable.placeholderblue1);
                imageRequest.into(IconImageView);
            } catch (Exception e) {
                e.printStackTrace();
            }

            if (favouriteStoreRef != null && AppState.movieIds != null && !AppState.movieIds.isEmpty() &&
                    (AppState.movieIds.contains(entry.id))) {
                favoriteIcon.setVisibility(View.VISIBLE);
            } else {
                favoriteIcon.setVisibility(View.GONE);
            }


            return newView;
        }
    }

}

/*
 * Shows one series' detail screen. It reads the series name, image, date, rating and stream id
 * from the launching intent, fills the poster, title, year and rating bar, and posts a
 * get_series_info request built from the stored credentials. The response listener stores each
 * season's episodes in ChannelStore, builds the season list from ChannelStore's season map,
 * selects the first season and fills the episode list. Adapters are picked by the same
 * HomeActivity.isTvMode test that picked the layout in onCreate. On tablets the system bars are
 * hidden again whenever they come back.
 */
package com.dallafen.masa2017;

import android.app.ActionBar;
import android.app.UiModeManager;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.ui.model.Episode;
import app.ui.model.EpisodeGroup;
import app.ui.model.SeasonItem;
import app.player.ui.channels.EpisodesAdapter;
import app.player.ui.channels.EpisodesTvAdapter;
import app.player.ui.channels.SeasonsAdapter;
import app.player.ui.channels.SeasonsTvAdapter;
import app.database.ChannelHistoryDb;
import app.ui.AppConstants;
import app.ui.ChannelStore;
import app.ui.RightKeyFocusListener;
import app.ui.SeasonSelectListener;
import app.ui.SeriesEpisodeClickListener;
import app.ui.TvSeriesDpadKeyListener;
import app.network.VolleyRequests;

import java.util.HashMap;
import java.util.Iterator;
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
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;

public class TvSeriesM3uRunTimeDetailActivity extends AppCompatActivity {

    public ListView seasonsList;
    public ListView episodesList;
    /**
     * The episodes of the selected season in display order, cleared and refilled in the response
     * listener and then handed to the episode adapter.
     */
    public Vector<Episode> episodes = new Vector<Episode>();
    /**
     * The season key whose episodes fill the episode list, set to the first key that
     * ChannelStore.episodeGroupsBySeason yields while building the season list.
     */
    public int selectedSeason;
    public EpisodesAdapter episodesAdapter;
    public SeasonsAdapter seasonsAdapter;
    public EpisodesTvAdapter episodesTvAdapter;
    public SeasonsTvAdapter seasonsTvAdapter;
    public String seriesImage = "";
    public String seriesName;
    public String releaseDate = "";
    public String seriesRating = "";
    public ImageView posterView;
    public TextView titleView;
    public RatingBar ratingBar;
    public TextView yearView;
    public RelativeLayout topLayout;
    /**
     * Loop flag used while building the season list, so that only the first key iterated becomes
     * selectedSeason.
     */
    public boolean firstSeason;
    public String seriesStreamId = "";
    public ChannelHistoryDb historyDb;

    public String pendingText;
    /**
     * Form fields for the series-info request, filled in onCreate before loadSeriesInfo; getParams
     * reads them when Volley builds the body, and a null map sends no fields.
     */
    public HashMap<String, String> requestParams;
    /**
     * Chooses the episode order: true keeps the order of the response's JSON array, false reverses
     * it; onCreate sets it to true before the request is made.
     */
    public boolean ascending = false;
    public String username;
    public String password;

    /**
     * Rows of the season list, one per key in ChannelStore.episodeGroupsBySeason with that
     * season's episode count.
     */
    public Vector<SeasonItem> seasons = new Vector<SeasonItem>();
    public boolean isTablet;
    /**
     * Filled in onCreate before any request, because both onCreate and the response listener pass
     * its densityDpi to HomeActivity.isTvMode.
     */
    public DisplayMetrics displayMetrics;

    /**
     * Stores ChannelStore.selectedItem in the historyDb only if seriesStreamId is not already there
     * under AppConstants.expiryDateKey, so repeated calls do not add it again. It does nothing if
     * historyDb or selectedItem is null, and it only logs exceptions.
     */
    public final void updateFavorite() {
        try {

            if (historyDb != null) {
                if (!historyDb.containsChannel(seriesStreamId, AppConstants.expiryDateKey)) {
                    if (ChannelStore.selectedItem != null) {
                        historyDb.addChannel(ChannelStore.selectedItem, AppConstants.expiryDateKey);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds and queues the series-info request; all list filling happens later in the response
     * listener, which Volley runs on the main thread, so the lists stay empty until a response
     * arrives.
     */
    public final void loadSeriesInfo() {
        RequestQueue queue = VolleyRequests.newQueue(this);
        // Method 1 is a Volley POST, sent to AppConstants.expiryDateKey joined with the player API
        // path; the body comes from getParams below.
        Request stringRequest = new StringRequest(1, AppConstants.expiryDateKey + AppConstants.xtreamPlayerApiPath, new SeriesDetailHolder() {
            @Override
            public void onResponse(Object response) {
                String responseData = (String) response;

                try {
                    JSONObject jsonObject = new JSONObject(responseData);
                    // A response without an "episodes" object ends in the "No Data Available"
                    // toast and leaves the lists unset.
                    if (jsonObject.has("episodes")) {
                        JSONObject episodesJson = jsonObject.getJSONObject("episodes");
                        // Each key of the episodes object names one season, and its array holds
                        // that season's episodes in order.
                        Iterator<String> iterator = episodesJson.keys();
                        while (iterator.hasNext()) {
                            String key = iterator.next();
                            JSONArray array = episodesJson.getJSONArray(key);
                            EpisodeGroup episodeGroup = new EpisodeGroup();
                            for (int i = 0; i < array.length(); i++) {
                                JSONObject jsonObject1 = array.getJSONObject(i);
                                Episode episode = Episode.fromJson(jsonObject1);
                                episodeGroup.episodes.add(episode);

                            }
                            // Both branches store the array length, so an empty season is still
                            // stored, with count 0 and no episodes.
                            if (array.length() > 0) {
                                episodeGroup.count = array.length();
                            } else {
                                episodeGroup.count = 0;
                            }
                            // Stored in the shared ChannelStore, which onCreate clears before the
                            // request so seasons of an earlier series do not remain.
                            ChannelStore.putItem(key, episodeGroup);
                        }

                        // Rebuilds the season rows from ChannelStore's map, not from the JSON keys
                        // directly, so their order is the map's iteration order.
                        seasons.clear();
                        firstSeason = true;
                        for (int i : ChannelStore.episodeGroupsBySeason.keySet()) {
                            if (firstSeason == true) {
                                selectedSeason = i;
                                firstSeason = false;
                            }
                            SeasonItem seasonItem = new SeasonItem(i, ChannelStore.episodeGroupsBySeason
                                    .get(i).count);
                            seasons.add(seasonItem);

                        }
                        UiModeManager uiModeManager = (UiModeManager) getSystemService(UI_MODE_SERVICE);
                        // The same isTvMode test as in onCreate, so the TV adapters are used
                        // exactly when the TV layout was inflated.
                        if (HomeActivity.isTvMode(uiModeManager,displayMetrics.densityDpi)) {
                            seasonsTvAdapter = new SeasonsTvAdapter(seasons, TvSeriesM3uRunTimeDetailActivity.this);
                            seasonsList.setAdapter(seasonsTvAdapter);
                            seasonsList.requestFocus();
                            seasonsList.setSelection(0);
                        } else {
                            seasonsAdapter = new SeasonsAdapter(seasons, TvSeriesM3uRunTimeDetailActivity.this);
                            seasonsList.setAdapter(seasonsAdapter);
                            seasonsList.requestFocus();
                            seasonsList.setSelection(0);
                        }


                        episodes.clear();
                        // A missing group for the selected season, for example when the map had no
                        // keys and selectedSeason kept its old value, only shows a toast and still
                        // installs an adapter over the emptied list.
                        EpisodeGroup episodeGroup = ChannelStore.episodeGroupsBySeason.get(selectedSeason);
                        if (episodeGroup == null) {
                            Toast.makeText(TvSeriesM3uRunTimeDetailActivity.this, "No Data Available....", Toast.LENGTH_SHORT).show();
                        } else if (ascending) {
                            for (int i = 0; i < episodeGroup.episodes.size(); i++) {
                                episodes.add(episodeGroup.episodes.get(i));
                            }
                        } else {
                            // Reverse copy: for a season with episodes e1, e2, e3 the list shows
                            // e3, e2, e1.
                            for (int i = episodeGroup.episodes.size() - 1; i >= 0; i--) {
                                episodes.add(episodeGroup.episodes.get(i));
                            }
                        }
                        Log.d("MoviesVivaDramaDetailAc", "onResponse: " + selectedSeason);
                        Log.d("MoviesVivaDramaDetailAc", "onResponse: " + episodes.size());
                        if (HomeActivity.isTvMode(uiModeManager,displayMetrics.densityDpi)) {
                            episodesTvAdapter = new EpisodesTvAdapter(seriesImage, episodes, TvSeriesM3uRunTimeDetailActivity.this);
                            episodesList.setAdapter(episodesTvAdapter);
                        } else {
                            episodesAdapter = new EpisodesAdapter(seriesImage, episodes, TvSeriesM3uRunTimeDetailActivity.this);
                            episodesList.setAdapter(episodesAdapter);

                        }
                        // Here this is the anonymous SeriesDetailHolder, not the activity, so
                        // these listeners reach the screen through its activity field.
                        seasonsList.setOnItemClickListener(new SeasonSelectListener(this, uiModeManager));
                        episodesList.setOnItemClickListener(new SeriesEpisodeClickListener(this));
                        seasonsList.setOnKeyListener(new RightKeyFocusListener(this));
                        episodesList.setOnKeyListener(new TvSeriesDpadKeyListener(this));
                    } else {
                        Toast.makeText(TvSeriesM3uRunTimeDetailActivity.this, "No Data Available....", Toast.LENGTH_SHORT).show();
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(TvSeriesM3uRunTimeDetailActivity.this, "No Data Available....", Toast.LENGTH_SHORT).show();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Network and server errors are only logged, unlike parse failures, which also
                // show the toast.
                Log.e("MoviesVivaDramaDetailAc", "Volley error : " + error);
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> params = new HashMap<String, String>();
                // Declares a form-encoded body to match the key/value fields returned by
                // getParams.
                params.put("Content-Type", "application/x-www-form-urlencoded");
                return params;
            }

            @Override
            public Map<String, String> getParams() {
                if (requestParams == null) {
                    return null;
                } else {
                    Map<String, String> params = new HashMap<String, String>();
                    // Copies requestParams into a fresh map at send time, so later changes to the
                    // field do not affect a request already built.
                    Iterator<String> iterator = requestParams.keySet().iterator();
                    while (iterator.hasNext()) {
                        String key = iterator.next();
                        params.put(key, requestParams.get(key));
                    }
                    return params;
                }
            }
        };

        // A timeout of 10000 ms, one retry and a backoff multiplier of 1.0, so a stalled request
        // fails after about two attempts of ten seconds each.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(10000, 1, 1.0f));
        // Disables Volley's response cache so that every screen opening fetches current series
        // data.
        stringRequest.setShouldCache(false);
        queue.add(stringRequest);

    }

    @Override
    public void onActivityResult(int requestCode,
                                    int resultCode,
                                    Intent data) {
        // Only logs the result; no request code is acted on.
        super.onActivityResult(requestCode, resultCode, data);
        Log.d("MoviesVivaDramaDetailAc", "onActivityResult req=" + requestCode + ", res=" + resultCode);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        // The isTablet resource value decides below whether the screen stays fullscreen with
        // hidden bars and whether bars are hidden again later.
        isTablet = getResources().getBoolean(R.bool.isTablet);
        displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        Log.d("MoviesVivaDramaDetailAc", "onCreate: " + isTablet + " " + displayMetrics.densityDpi + " " + displayMetrics.density
                + " " + displayMetrics.widthPixels + " " + displayMetrics.heightPixels);
        UiModeManager uiModeManager = (UiModeManager) getSystemService(UI_MODE_SERVICE);
        // Picks the TV or touch layout; both must contain the view ids looked up below, or
        // findViewById returns null.
        if (HomeActivity.isTvMode(uiModeManager,displayMetrics.densityDpi)) {
            setContentView(R.layout.activity_tv_series_m3u_detail_tv);

        } else {
            setContentView(R.layout.activity_tv_series_m3u_detail);
        }
        Log.d("MoviesVivaDramaDetailAc", "onCreate: movies viva drama detail actiivty");

        // Set before loadSeriesInfo, so the first episode list keeps the response's order.
        ascending = true;


        if (isTablet) {
            this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            int mUIFlag = 8;
            this.getWindow().getDecorView().setSystemUiVisibility(mUIFlag);
            ActionBar actionBar = getActionBar();
            if (actionBar != null) {
                actionBar.hide();
            }
            // Hides the system bars for tablets; the visibility listener at the end of onCreate
            // repeats this when they reappear.
            HomeActivity.hideSystemUi(this);
        } else {
            this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        Handler handler5 = new Handler();
        handler5.postDelayed(new Runnable() {
            @Override
            public void run() {

            }
        }, 1000);


        historyDb = new ChannelHistoryDb(this);
        username = AppConstants.currentUsername;
        password = AppConstants.currentPassword;
        // Expects the launching intent to carry all five extras; the stream id becomes the
        // series_id field of the request and the key checked by updateFavorite.
        seriesName = this.getIntent().getExtras().getString("seriesName");
        seriesImage = this.getIntent().getExtras().getString("seriesImage");
        releaseDate = this.getIntent().getExtras().getString("releaseDate");
        seriesRating = this.getIntent().getExtras().getString("seriesRating");
        seriesStreamId = this.getIntent().getExtras().getString("series_stream_id");
        seasonsList = (ListView) findViewById(R.id.seasons_lv);
        episodesList = (ListView) findViewById(R.id.episodes_lv);
        posterView = (ImageView) findViewById(R.id.poster);
        titleView = (TextView) findViewById(R.id.movie_name_is);
        ratingBar = (RatingBar) findViewById(R.id.rating_bar);
        yearView = (TextView) findViewById(R.id.year);


        try {
            // An empty or null image URL loads only the placeholder drawable into the poster.
            if (seriesImage != null && !seriesImage.isEmpty()) {
                Glide.with(this).load(seriesImage).placeholder(R.drawable.placeholderblue1).into(posterView);
            } else {
                Glide.with(this).load(Integer.valueOf(R.drawable.placeholderblue1)).into(posterView);
            }

            titleView.setText(seriesName);
            yearView.setText(releaseDate);
            try {
                // Skips values such as null, empty, "null" or "N/A" and shows zero stars; a text
                // that still fails to parse is caught below and leaves the bar unchanged.
                if (seriesRating != null && !seriesRating.isEmpty() && !seriesRating.equals("null") && !seriesRating.equalsIgnoreCase("N/A")) {
                    // Halves the rating onto the bar's scale, so "8.4" becomes 4.2 stars.
                    float rating = Float.parseFloat(seriesRating) / 2.0f;


                    Log.d("MoviesVivaDramaDetailAc", "onCreateView: " + rating);
                    ratingBar.setRating(rating);
                } else {
                    ratingBar.setRating(0.0f);
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }


        try {
            // Cleared before the request so the response listener sees only this series' seasons
            // in the shared map.
            ChannelStore.episodeGroupsBySeason.clear();
            requestParams = new HashMap<String, String>();
            requestParams.clear();
            requestParams.put("username", username);
            requestParams.put("password", password);
            requestParams.put("action", "get_series_info");
            requestParams.put("series_id", seriesStreamId);
            // Must run after requestParams is filled, since the queued request reads it when sent.
            loadSeriesInfo();

        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            RequestBuilder glide;
            topLayout = (RelativeLayout) findViewById(R.id.top_relative_layout);
            // With no image URL the top area gets a plain colour instead of a backdrop.
            if (seriesImage == null) {
                topLayout.setBackgroundColor(ContextCompat.getColor(this, R.color.colorSettingBackground));
            } else {
                // Decodes the image at only 3 by 5 pixels, so when it is stretched over the top
                // layout only broad colours of the poster show.
                glide = Glide.with(this).load(seriesImage).override(3, 5);
                glide = (RequestBuilder) glide.centerCrop();
                glide.into(new CustomTarget() {

                    @Override
                    public void onResourceReady(Object resource, Transition transition) {
                        Drawable myDrawable = (Drawable) resource;
                        topLayout.setBackground(myDrawable);

                    }

                    @Override
                    public void onLoadStarted(Drawable placeholder) {
                        // Shows the plain colour while loading and again on failure, so the top
                        // area never stays blank.
                        topLayout.setBackgroundColor(ContextCompat.getColor(TvSeriesM3uRunTimeDetailActivity.this, R.color.colorSettingBackground));
                    }

                    @Override
                    public void onLoadFailed(Drawable errorDrawable) {
                        topLayout.setBackgroundColor(ContextCompat.getColor(TvSeriesM3uRunTimeDetailActivity.this, R.color.colorSettingBackground));
                    }

                    @Override
                    public void onLoadCleared(Drawable placeholder) {

                    }
                });
            }
        } catch (Exception e) {
            topLayout.setBackgroundColor(ContextCompat.getColor(this, R.color.colorSettingBackground));
            e.printStackTrace();
        }


        getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
            @Override
            public void onSystemUiVisibilityChange(int visibility) {
                // Runs when either the fullscreen or the hide-navigation flag is cleared, that is,
                // when status or navigation bars come back.
                if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0 || ((visibility & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) == 0)) {
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // The delayed task is posted on every device, but only tablets hide
                            // the bars again, two seconds later.
                            if (isTablet) {
                                HomeActivity.hideSystemUi(TvSeriesM3uRunTimeDetailActivity.this);

                            }
                        }
                    }, 2000);
                }

            }
        });


    }

    /**
     * Static entry point for other classes that only hold the activity reference; it calls
     * updateFavorite on that instance.
     */
    public static void refreshFavorite(TvSeriesM3uRunTimeDetailActivity activity) {
        activity.updateFavorite();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }


    @Override
    public void onPause() {
        super.onPause();

    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * The series-info response listener, handed to the season, episode and key listeners it sets:
     * they reach this screen through activity.
     */
    public abstract class SeriesDetailHolder implements Response.Listener {
        public TvSeriesM3uRunTimeDetailActivity activity = TvSeriesM3uRunTimeDetailActivity.this;
    }
}

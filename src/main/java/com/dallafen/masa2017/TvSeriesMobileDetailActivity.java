/*
 * Shows the detail screen for one TV series and fills its season and episode lists from the
 * server. onCreate reads the series fields from the intent extras, draws the poster, title, year
 * and rating, clears the shared ChannelStore season map, builds requestParams and then calls
 * loadSeriesInfo. The response handler turns each key of the "episodes" JSON object into an
 * EpisodeGroup in ChannelStore, lists the seasons and shows the first season's episodes. Clicks on
 * either list go to listeners that reach this activity through EpisodeOwner. The activity also
 * keeps the screen fullscreen, pauses and releases the YouTube player with its own lifecycle, and
 * stores favourites.
 */
package com.dallafen.masa2017;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.ui.AppConstants;
import app.ui.TvSeriesEpisodeClickListener;
import app.ui.ChannelStore;
import app.ui.SeasonSelectListener2;
import app.player.ui.channels.EpisodesAdapter;
import app.player.ui.channels.SeasonsAdapter;
import app.ui.model.Episode;
import app.ui.model.EpisodeGroup;
import app.ui.model.SeasonItem;
import app.database.SeriesEpisodeDb;
import app.ui.FavouritesDb;

import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.views.YouTubePlayerView;


import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

import app.network.VolleyRequests;

import org.json.JSONArray;
import org.json.JSONObject;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.YouTubePlayer;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

public class TvSeriesMobileDetailActivity extends AppCompatActivity {

    public ImageView posterView;
    public TextView nameText, yearText;
    public RatingBar ratingBar;
    public FavouritesDb favoritesStore;
    public String username, password;
    public String seriesName, seriesImage = "", releaseDate = "", seriesRating = "", youtubeLink, series_id;
    public RelativeLayout topLayout;
    public ListView seasonsList, episodesList;
    public EpisodesAdapter episodesAdapter;
    public int selectedSeasonId;
    public Vector<Episode> episodes;
    public Vector<SeasonItem> seasons;
    public YouTubePlayerView youTubePlayerView;
    public YouTubePlayer playerController;
    public boolean isTablet, firstSeason;
    public HashMap<String, String> requestParams;
    public String seriesStreamId ="";
    public String pendingTitle;
    public static SeriesEpisodeDb dataCache;

    /**
     * The vectors are created here, so the clear() calls in the response handler and the adapters
     * never get a null list.
     */
    public TvSeriesMobileDetailActivity(){
        episodes = new Vector<>();
        seasons = new Vector<>();
    }

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The isTablet resource flag picks the window setup below and decides whether the system
        // bars are hidden again later.
        isTablet = getResources().getBoolean(R.bool.isTablet);
        setContentView(R.layout.activity_tv_series_mobile_detail);
        Log.d("MoviesVivaDramaDetailAc", "onCreate: movies viva drama detail actiivty" );

        if (isTablet) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            getWindow().getDecorView().setSystemUiVisibility(8);
            android.app.ActionBar activityActionBar = getActionBar();
            if (activityActionBar != null) {
                activityActionBar.hide();
            }
            // On tablets the system UI is hidden straight away as well. The listener at the end of
            // onCreate hides it again whenever the bars come back.
            HomeActivity.hideSystemUi((Activity) this);
        } else {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        // The back arrow just finishes the activity, which returns to whatever screen started it.
        ImageView backBtn =  findViewById(R.id.back_btn);
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    finish();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        final Handler handler3 = new Handler();
        final Runnable r = new Runnable() {
            @Override public void run() {

            }
        };
        handler3.postDelayed(r, 1000);

        favoritesStore = new FavouritesDb(this);
        // The saved credentials are copied here so that requestParams can send them as form
        // fields.
        username = AppConstants.currentUsername;
        password = AppConstants.currentPassword;
        // The intent must carry extras, because getExtras() is used without a null check.
        // series_stream_id becomes both the series_id request parameter and the favourite key.
        seriesName = getIntent().getExtras().getString("seriesName");
        seriesImage = getIntent().getExtras().getString("seriesImage");
        releaseDate = getIntent().getExtras().getString("releaseDate");
        seriesRating = getIntent().getExtras().getString("seriesRating");
        seriesStreamId = getIntent().getExtras().getString("series_stream_id");

        seasonsList =  findViewById(R.id.seasons_lv);
        episodesList =  findViewById(R.id.episodes_lv);
        posterView =  findViewById(R.id.poster);
        nameText = findViewById(R.id.movie_name_is);
        ratingBar = findViewById(R.id.rating_bar);
        yearText = findViewById(R.id.year);

        try {
            RequestCreator request;
            // A null or empty image URL loads the placeholder drawable itself. Otherwise the
            // placeholder is shown only until the poster arrives. fit() sizes the image to
            // posterView.
            if (seriesImage != null && !seriesImage.isEmpty()) {
                request = Picasso.with(this).load(seriesImage);
                request.fit();
                request.placeholder(R.drawable.placeholderblue1);
                request.into(posterView);
            } else {
                request = Picasso.with(this).load(R.drawable.placeholderblue1);
                request.fit();
                request.into(posterView);
            }
            nameText.setText(seriesName);
            yearText.setText(releaseDate);
            try {
                // A null rating, the literal string "null" or an empty string all give zero stars.
                if (seriesRating == null || "null".equals(seriesRating) || seriesRating.isEmpty()) {
                    ratingBar.setRating(0);
                } else {
                    if (seriesRating.equalsIgnoreCase("N/A")) {
                        ratingBar.setRating(0);
                    } else {
                        // the rating arrives on a 0-10 scale, the bar shows 5 stars
                        float ratingToBeSet = Float.parseFloat(seriesRating)/2;
                        Log.d("MoviesVivaDramaDetailAc", "onCreateView: "+ratingToBeSet);
                        ratingBar.setRating(ratingToBeSet);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        } catch (Exception er) {
            er.printStackTrace();
        }

        // dataCache is static, so one SeriesEpisodeDb is created for the first instance and shared
        // by later ones.
        if (dataCache == null){
            dataCache = new SeriesEpisodeDb(this);
        }

        try {
            // Clear the shared season cache before the request. Otherwise seasons from the
            // previously opened series would stay in episodeGroupsBySeason and appear in this series' list.
            ChannelStore.episodeGroupsBySeason.clear();
            // requestParams must be complete before loadSeriesInfo runs, because the request's
            // getParams copies this map when Volley sends it.
            requestParams = new HashMap<>();
            requestParams.clear();
            requestParams.put("username", username);
            requestParams.put("password", password);
            requestParams.put("action",  "get_series_info");
            requestParams.put("series_id", seriesStreamId);

            loadSeriesInfo();
        } catch (Exception ex) {
            ex.printStackTrace();
        }




        try {
            youTubePlayerView = findViewById(R.id.youtube_player_view);
            // Registering the player view as a lifecycle observer ties it to this activity's
            // lifecycle.
            getLifecycle().addObserver(youTubePlayerView);
            youtubeLink = getIntent().getExtras().getString("youtube");
            Log.d("MoviesVivaDramaDetailAc", "onCreate: "+youtubeLink);
            if (youtubeLink != null && !youtubeLink.isEmpty()) {

                if (youtubeLink.equalsIgnoreCase("n/a")) {

                } else {

                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        try {
            topLayout =  findViewById(R.id.top_relative_layout);
            // Only null gets the plain colour here. An empty string takes the Glide path, and a
            // failed load then sets the same colour in onLoadFailed.
            if (seriesImage == null) {
                topLayout.setBackgroundColor(ContextCompat.getColor(this,R.color.colorSettingBackground));
            }
            else{
                // load the poster as the background of the top layout
                RequestBuilder request = (RequestBuilder) Glide.with(TvSeriesMobileDetailActivity.this).load(seriesImage);
                ((RequestBuilder) ((RequestBuilder) request.override(3, 5)).centerCrop()).into(new CustomTarget() {
                    @Override public void onResourceReady(Object o, Transition transition) {
                        Drawable image = (Drawable) o;
                        topLayout.setBackground(image);
                    }

                    @Override public void onLoadCleared(Drawable placeholder) {

                    }

                    @Override public void onLoadFailed(Drawable errorDrawable) {
                        topLayout.setBackgroundColor(ContextCompat.getColor(TvSeriesMobileDetailActivity.this, R.color.colorSettingBackground));
                    }

                    // The fallback colour is shown while the image loads, so the layout never sits
                    // without a background.
                    @Override public void onLoadStarted(Drawable errorDrawable) {
                        topLayout.setBackgroundColor(ContextCompat.getColor(TvSeriesMobileDetailActivity.this, R.color.colorSettingBackground));
                    }
                });
            }

        } catch (Exception ex) {
            // If anything above throws, the top layout still gets the fallback colour.
            topLayout.setBackgroundColor(ContextCompat.getColor(this,R.color.colorSettingBackground));
            ex.printStackTrace();
        }

        getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
            @Override
            public void onSystemUiVisibilityChange(int visibility) {
                // This fires when either the fullscreen flag or the hide-navigation flag is
                // cleared, meaning a system bar has become visible. A re-hide is then scheduled
                // 2000 ms later. On phones the runnable does nothing.
                if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0 ||
                        (visibility & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) == 0) {
                    final Handler handler = new Handler();
                    final Runnable r = new Runnable() {
                        @Override
                        public void run() {
                            if (isTablet) {
                                HomeActivity.hideSystemUi((Activity) TvSeriesMobileDetailActivity.this);
                            }
                        }
                    };
                    handler.postDelayed(r, 2000);
                }
            }
        });
    }

    /**
     * A static entry point that just calls addToFavorites on the given instance.
     */
    public static void saveFavorite(TvSeriesMobileDetailActivity activity) {
        activity.addToFavorites();
    }

    @Override public void onActivityResult(int i, int i2, Intent intent) {
        super.onActivityResult(i, i2, intent);
        Log.d("MoviesVivaDramaDetailAc", "onActivityResult req=" + i + ", res=" + i2);
        // Only request code 99 is handled. Playback resumes only if there is a YouTube link other
        // than "n/a" and both the view and playerController exist.
        if (i == 99) {
            try {
                Log.d("MoviesVivaDramaDetailAc", "onActivityResult: called... "+youtubeLink);
                if (youtubeLink != null && !youtubeLink.isEmpty()) {
                    if (!youtubeLink.equalsIgnoreCase("n/a")) {
                        if (youTubePlayerView != null && playerController != null) {
                            playerController.play();
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override public void onDestroy() {
        super.onDestroy();
        // The player view is released when the activity is destroyed.
        if (youTubePlayerView != null) {
            youTubePlayerView.release();
        }
    }

    @Override public void onPause() {
        super.onPause();
        try {
            // playerController can be null, so both references are checked before the video is
            // paused.
            if (youTubePlayerView != null && playerController != null) {
                playerController.pause();
                Log.d("MoviesVivaDramaDetailAc", "onPause: the video");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override public void onResume() {
        super.onResume();
    }

    public final void addToFavorites() {
        try {
            if (favoritesStore != null) {
                // The favourite key is AppConstants.expiryDateKey followed by seriesStreamId.
                // Checking for it first means opening the same series twice stores only one entry.
                if (!favoritesStore.getFavourites().contains(AppConstants.expiryDateKey + seriesStreamId)) {
                    favoritesStore.addFavourite(AppConstants.expiryDateKey + seriesStreamId);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    // Requests the series info and fills the season and episode lists.
    public final void loadSeriesInfo() {

        // Method 1 is Volley's POST. The URL joins AppConstants.expiryDateKey and
        // xtreamPlayerApiPath. The body is the form built from requestParams, and the response is
        // handled as a String.
        VolleyRequests.getInstance(this).addToRequestQueue(new StringRequest(1, AppConstants.expiryDateKey + AppConstants.xtreamPlayerApiPath,
                new EpisodeOwner() {
                    @Override public void onResponse(Object result) {
                        String response = (String) result;
                        try {
                            JSONObject root = new JSONObject(response);
                            // A response without an "episodes" key only shows a toast. The lists
                            // and their click listeners are then left unset.
                            if (!root.has("episodes")) {
                                Toast.makeText(TvSeriesMobileDetailActivity.this, "No Data Available....", Toast.LENGTH_SHORT).show();
                            } else {
                                JSONObject episodesObject=root.getJSONObject("episodes");
                                Iterator <String> temp=episodesObject.keys();
                                String temp_key;
                                // Each key of the "episodes" object becomes one EpisodeGroup holding
                                // that key's array of episodes. An empty array still gives a
                                // season with episodeCount 0.
                                while(temp.hasNext()){
                                    temp_key=temp.next();
                                    // For example, {"episodes":{"1":[a,b,c],"2":[]}} gives a group
                                    // "1" with three episodes and count 3, and a group "2" with no
                                    // episodes and count 0. Each element goes through
                                    // Episode.fromJson, and one bad element makes the whole
                                    // response fall into the outer catch.
                                    JSONArray tempArray=episodesObject.getJSONArray(temp_key);
                                    EpisodeGroup tempClass=new EpisodeGroup();
                                    for(int i=0;i < tempArray.length();i++) {
                                        Episode tempEpisode = Episode.fromJson(tempArray.getJSONObject(i));
                                        tempClass.episodes.add(tempEpisode);
                                    }
                                    if(tempArray.length()>0) {
                                        tempClass.count=tempArray.length();

                                    }
                                    else{
                                        tempClass.count=0;
                                    }


                                    // Groups are stored under the JSON key string, while the loop
                                    // below reads the map's keys as ints.
                                    ChannelStore.putItem(temp_key,tempClass);
                                }

                                // The season list is rebuilt from scratch, so a repeated response
                                // does not add duplicate rows.
                                seasons.clear();
                                firstSeason=true;
                                // The first key in episodeGroupsBySeason's iteration order becomes the
                                // selected season. Each SeasonItem keeps that season's episode
                                // count for the list.
                                for(int seasonId:ChannelStore.episodeGroupsBySeason.keySet()){
                                    if(firstSeason){
                                        selectedSeasonId=seasonId;
                                        firstSeason=false;
                                    }
                                    seasons.add(new SeasonItem(seasonId,ChannelStore.episodeGroupsBySeason.get(seasonId).count));
                                }
                                SeasonsAdapter seasonAdapter = new SeasonsAdapter(seasons,TvSeriesMobileDetailActivity.this);
                                seasonsList.setAdapter(seasonAdapter);
                                // The season list takes focus and highlights row 0, the same
                                // season whose episodes are loaded next.
                                seasonsList.requestFocus();
                                seasonsList.setSelection(0);
                                try {
                                    if((seasons!=null) && (!seasons.isEmpty())){
                                        // The selected season is reset to the first list entry's
                                        // seasonNumber. If no group is found for that id, the
                                        // NullPointerException is caught and the episode list
                                        // stays empty.
                                        selectedSeasonId=seasons.get(0).seasonNumber;
                                        // episodes is the same Vector handed to the adapter, so
                                        // clearing it before refilling keeps the old season's
                                        // episodes out.
                                        episodes.clear();
                                        EpisodeGroup tempClass=ChannelStore.episodeGroupsBySeason.get(selectedSeasonId);
                                        for(int i=0;i<tempClass.episodes.size();i++){
                                            Episode _episode=tempClass.episodes.get(i);
                                            episodes.add(_episode);
                                        }
                                    }
                                }catch (Exception e){
                                    e.printStackTrace();
                                }
                                episodesAdapter=new EpisodesAdapter(seriesImage,episodes,TvSeriesMobileDetailActivity.this);
                                episodesList.setAdapter(episodesAdapter);

                                // Here this is the EpisodeOwner response listener, not the
                                // activity. Both click listeners reach the activity through its
                                // activity field.
                                seasonsList.setOnItemClickListener(new SeasonSelectListener2(this));

                                episodesList.setOnItemClickListener(new TvSeriesEpisodeClickListener(this));
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override public void onErrorResponse(VolleyError error) {
                // Network or server errors are only logged. The lists stay empty and no message is
                // shown.
                Log.d("MoviesVivaDramaDetailAc", "Volley error : " + error.toString());
            }
        }) {
            // request headers
            @Override public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap();
                // The header matches the form-encoded body that Volley builds from getParams.
                headers.put("Content-Type", "application/x-www-form-urlencoded");
                return headers;
            }

            // form parameters of the request
            @Override public Map<String, String> getParams() {
                // When requestParams is null, getParams returns null and Volley sends no form
                // body.
                if (requestParams == null) {
                    return null;
                }
                // The fields are copied into a fresh map, so the map handed to Volley is separate
                // from requestParams.
                Map<String, String> params = new HashMap();
                for (String key : requestParams.keySet()) {
                    params.put(key, requestParams.get(key));
                }
                return params;
            }
        });



    }

    /**
     * The series-info response listener, handed to the season and episode listeners it sets: they
     * reach this screen through activity.
     */
    public abstract class EpisodeOwner implements Response.Listener {
        /**
         * The field holds the enclosing activity from the moment the listener is constructed.
         */
        public TvSeriesMobileDetailActivity activity = TvSeriesMobileDetailActivity.this;
    }
}

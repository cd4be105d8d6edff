/*
 * Shows one season of a series. It reads the series metadata and season number from the launching
 * intent's extras, fills the header views, loads the poster and background images, and lists that
 * season's episodes from ChannelStore.episodeGroupsBySeason in a grid. Tapping an episode records
 * the series stream id in HistoryDb, builds a stream URL from AppConstants.serverUrl, the current
 * credentials and the episode's id and extension, then starts ExoMoviesPlayerActivity with request
 * code 99. A trailer id in the "youtube" extra plays in an embedded YouTube player, whose state is
 * tied to isVisible (set in onResume and onPause) and resumed in onActivityResult when the player
 * activity returns.
 */
package com.dallafen.masa2017;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.ui.AppConstants;
import app.ui.ChannelStore;
import app.ui.FavouritesDb;
import app.database.HistoryDb;
import app.ui.model.Episode;
import app.ui.model.EpisodeGroup;


import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.views.YouTubePlayerView;


import java.util.Vector;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.PlayerConstants;
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.YouTubePlayer;
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.listeners.AbstractYouTubePlayerListener;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

/**
 * Every view and value lives in public fields that onCreate fills, and the anonymous listeners
 * created there read them back through the outer instance.
 */
public class TvSeriesOneDetailActivity extends AppCompatActivity {
    /**
     * Static, so it is shared by every instance; only the first onCreate that finds it null
     * creates it, using that activity as the context.
     */
    public static FavouritesDb favouritesDb;
    /**
     * Stays null until the trailer listener's onReady or ENDED callback stores the player, which
     * is why onPause and onActivityResult check it before calling pause or play.
     */
    public YouTubePlayer youTubePlayer;
    public YouTubePlayerView youtubePlayerView;
    public GridView episodesGrid;
    public RatingBar ratingBar;
    public TextView ratingTextView;
    public RelativeLayout topLayout;
    public String seriesName = null;
    public String seriesImage = "";
    public String seriesCast = "";
    public String seriesRating = "";
    public String seriesDirector = "";
    public String releaseDate = "";
    public String username = null;
    public String password = null;
    public String seriesGenre = "";
    public String seriesPlot = "";
    public String seriesStreamId = "";
    /**
     * Holds the title of the most recently tapped episode and feeds the "name" extra built in the
     * click listener.
     */
    public String episodeTitle = null;
    public TextView lengthView = null;
    public ImageView posterView = null;
    /**
     * The grid adapter is built over this same Vector, so a grid position is also an index here
     * for the click and selection listeners.
     */
    public Vector<Episode> episodes = new Vector<>();
    /**
     * Used only by addToFavorites, which records this series' stream id in its series history.
     */
    public HistoryDb favoritesManager = null;
    public TextView nameView = null;
    public TextView yearView = null;
    public TextView directorView = null;
    public TextView castView = null;
    public String trailerId = null;
    public TextView genreView = null;
    public TextView descriptionView = null;
    /**
     * Besides selecting the episode group, it goes to the player as "seasonNo" and is embedded in
     * the display name.
     */
    public int seasonNum = 0;
    /**
     * True between onResume and onPause; the trailer's onReady reads it to decide whether to pause
     * right after loading.
     */
    public boolean isVisible;
    /**
     * Set only on API 21 and above, and the system-UI listener re-hides the bars only when it is
     * true.
     */
    public boolean immersiveMode = false;

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_tv_series_one_detail);
        Log.d("MoviesVivaDramaDetailAc", "onCreate: movies viva drama detail actiivty");
        getWindow().addFlags(1024);
        getWindow().getDecorView().setSystemUiVisibility(8);
        // getActionBar returns the framework action bar, which can be absent depending on the
        // theme, hence the null check.
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }
        // On API 21+ the bars are hidden through HomeActivity.hideSystemUi, and the flag records
        // that re-hiding should happen later.
        if (Build.VERSION.SDK_INT >= 21) {
            HomeActivity.hideSystemUi((Activity) this);
            this.immersiveMode = true;
        }
        this.favoritesManager = new HistoryDb(this);
        // These fields take currentUsername and currentPassword as they stand. Both are later
        // placed in the episode URL path.
        this.username = AppConstants.currentUsername;
        this.password = AppConstants.currentPassword;
        // getExtras() is null when the intent carries no extras, so onCreate requires a launching
        // intent with extras; these string reads yield null for missing keys.
        this.seriesName = getIntent().getExtras().getString("seriesName");
        this.seriesImage = getIntent().getExtras().getString("seriesImage");
        this.seriesGenre = getIntent().getExtras().getString("seriesGenre");
        this.seriesPlot = getIntent().getExtras().getString("seriesPlot");
        this.seriesCast = getIntent().getExtras().getString("seriesCast");
        this.seriesRating = getIntent().getExtras().getString("seriesRating");
        this.seriesDirector = getIntent().getExtras().getString("seriesDirector");
        this.releaseDate = getIntent().getExtras().getString("releaseDate");
        // Defaults to 0 when absent. The value is the key into ChannelStore.episodeGroupsBySeason further
        // down.
        this.seasonNum = getIntent().getExtras().getInt("seasonNumIs");
        getIntent().getExtras().getBoolean("isFav");
        this.seriesStreamId = getIntent().getExtras().getString("series_stream_id");
        this.episodesGrid = (GridView) findViewById(R.id.episodes_gridview);
        this.nameView = (TextView) findViewById(R.id.movie_name_is);
        this.posterView = (ImageView) findViewById(R.id.poster);
        this.ratingTextView = (TextView) findViewById(R.id.img_rating);
        this.ratingBar = (RatingBar) findViewById(R.id.rating_bar);
        this.lengthView = (TextView) findViewById(R.id.length);
        this.genreView = (TextView) findViewById(R.id.genre);
        this.yearView = (TextView) findViewById(R.id.year);
        this.directorView = (TextView) findViewById(R.id.director);
        this.castView = (TextView) findViewById(R.id.actors);
        this.descriptionView = (TextView) findViewById(R.id.description);
        // All text setting shares one try, so an exception stops the remaining setText calls but
        // onCreate carries on; Picasso's fit() sizes the poster to the ImageView and shows the
        // placeholder until loading finishes.
        try {
            this.nameView.setText(this.seriesName);
            RequestCreator posterRequest = Picasso.with(this).load(this.seriesImage);
            posterRequest.fit();
            posterRequest.placeholder(R.drawable.placeholderblue1);
            posterRequest.into(this.posterView);
            this.ratingTextView.setText(this.seriesRating);
            this.genreView.setText(this.seriesGenre);
            this.yearView.setText(this.releaseDate);
            this.directorView.setText(this.seriesDirector);
            this.castView.setText(this.seriesCast);
            this.descriptionView.setText(this.seriesPlot);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (favouritesDb == null) {
            favouritesDb = new FavouritesDb(this);
        }
        try {
            // Null, the literal "null", empty and "N/A" (any case) all give zero stars; otherwise
            // the value is halved, so "7.4" becomes 3.7 stars, and a non-numeric string throws
            // into the catch, leaving the bar as it was.
            if (this.seriesRating != null && !this.seriesRating.equals("null") && !this.seriesRating.isEmpty()) {
                if (!this.seriesRating.equalsIgnoreCase("N/A")) {
                    // Halve the rating for display on the rating bar
                    float parseFloat = Float.parseFloat(this.seriesRating) / 2.0f;
                    Log.d("MoviesVivaDramaDetailAc", "onCreateView: " + parseFloat);
                    this.ratingBar.setRating(parseFloat);
                } else {
                    this.ratingBar.setRating(0.0f);
                }
            } else {
                this.ratingBar.setRating(0.0f);
            }
        } catch (Exception e2) {
            e2.printStackTrace();
        }
        try {
            this.topLayout = (RelativeLayout) findViewById(R.id.top_relative_layout);
            // When the "coverback" extra is absent or "null", the header background comes from
            // seriesImage through Glide; otherwise that image goes into mainImg via Picasso and
            // topLayout keeps the layout's own background.
            String string = getIntent().getExtras().getString("coverback");
            if (string == null || string.equals("null")) {
                String str = this.seriesImage;
                if (str == null) {
                    this.topLayout.setBackgroundColor(ContextCompat.getColor(this, R.color.colorSettingBackground));
                } else {
                    ((RequestBuilder) ((RequestBuilder) Glide.with(this).load(str).override(3, 5)).centerCrop()).into(new CustomTarget() {
                        @Override
                        public void onResourceReady(Object resource, Transition transition) {
                            Drawable drawable = (Drawable) resource;
                            TvSeriesOneDetailActivity.this.topLayout.setBackground(drawable);
                        }

                        @Override
                        public void onLoadStarted(Drawable drawable) {
                            TvSeriesOneDetailActivity.this.topLayout.setBackgroundColor(ContextCompat.getColor(TvSeriesOneDetailActivity.this, R.color.colorSettingBackground));
                        }

                        @Override
                        public void onLoadFailed(Drawable drawable) {
                            TvSeriesOneDetailActivity.this.topLayout.setBackgroundColor(ContextCompat.getColor(TvSeriesOneDetailActivity.this, R.color.colorSettingBackground));
                        }

                        @Override
                        public void onLoadCleared(Drawable drawable) {
                        }
                    });
                }
            } else {
                ImageView mainImage = (ImageView) findViewById(R.id.mainImg);
                Picasso.with(this).load(string).into(mainImage, null);
            }
        } catch (Exception e3) {
            // Any exception in the block falls back to the same background colour the Glide
            // callbacks use.
            this.topLayout.setBackgroundColor(ContextCompat.getColor(this, R.color.colorSettingBackground));
            e3.printStackTrace();
        }
        // Clearing first keeps the shared Vector from holding stale items; the group fetched for
        // seasonNum is dereferenced without a check, so a season with no group stops onCreate with
        // an exception.
        this.episodes.clear();
        EpisodeGroup episodeGroup = ChannelStore.episodeGroupsBySeason.get(this.seasonNum);
        for (int i = 0; i < episodeGroup.episodes.size(); i++) {
            this.episodes.add(episodeGroup.episodes.get(i));
        }
        // The adapter receives the same Vector, so items added to it here are what the grid shows.
        EpisodeAdapter episodeAdapter = new EpisodeAdapter(this, R.layout.series_episode_listitems1, this.episodes);
        this.episodesGrid.setAdapter(episodeAdapter);
        // Giving the grid focus lets key navigation start on the episodes rather than other header
        // views.
        this.episodesGrid.requestFocus();
        try {
            // The length view starts with the first episode's duration, and the selection listener
            // below updates it as focus moves.
            if (!this.episodes.isEmpty()) {
                String duration = this.episodes.get(0).duration;
                if (duration != null) {
                    this.lengthView.setText(duration);
                }
            }
        } catch (Exception e4) {
            e4.printStackTrace();
        }
        this.episodesGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i2, long j) {
                // A failure to record history is logged and ignored so that playback still starts.
                try {
                    TvSeriesOneDetailActivity.rememberSeries(TvSeriesOneDetailActivity.this);
                } catch (Exception e5) {
                    e5.printStackTrace();
                }
                // For id 123 and extension mkv the URL ends in
                // "/series/<username>/<password>/123.mkv", after AppConstants.serverUrl.
                String movieUrl = AppConstants.serverUrl + "/series/" + TvSeriesOneDetailActivity.this.username + "/" + TvSeriesOneDetailActivity.this.password + "/" + TvSeriesOneDetailActivity.this.episodes.get(i2).id + "." + TvSeriesOneDetailActivity.this.episodes.get(i2).extension;
                Log.d("MoviesVivaDramaDetailAc", "Movie id: " + TvSeriesOneDetailActivity.this.episodes.get(i2).id + "." + TvSeriesOneDetailActivity.this.episodes.get(i2).extension);
                TvSeriesOneDetailActivity.this.episodeTitle = TvSeriesOneDetailActivity.this.episodes.get(i2).title;
                // The parts are joined with no separators: series "Show", season 2 and title
                // "Pilot" give "Show2Pilot".
                String displayName = TvSeriesOneDetailActivity.this.seriesName + TvSeriesOneDetailActivity.this.seasonNum + TvSeriesOneDetailActivity.this.episodeTitle;
                Log.d("MoviesVivaDramaDetailAc", "onItemClick: " + displayName);
                Intent intent = new Intent(TvSeriesOneDetailActivity.this, ExoMoviesPlayerActivity.class);
                intent.putExtra("url", movieUrl);
                intent.putExtra("description", TvSeriesOneDetailActivity.this.seriesPlot);
                intent.putExtra("logo", TvSeriesOneDetailActivity.this.seriesImage);
                intent.putExtra("name", displayName);
                intent.putExtra("orgName", TvSeriesOneDetailActivity.this.seriesName);
                intent.putExtra("vodOrSeries", "series");
                intent.putExtra("isM3uSeries", true);
                intent.putExtra("seasonNo", TvSeriesOneDetailActivity.this.seasonNum);
                intent.putExtra("epPos", i2);
                // Request code 99 is the one onActivityResult checks before resuming the trailer.
                TvSeriesOneDetailActivity.this.startActivityForResult(intent, 99);
            }
        });
        // Selection changes as the highlight moves through the grid, for example with keys, and
        // each change shows that episode's duration.
        this.episodesGrid.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }

            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i2, long j) {
                try {
                    String duration = TvSeriesOneDetailActivity.this.episodes.get(i2).duration;
                    if (duration != null) {
                        TvSeriesOneDetailActivity.this.lengthView.setText(duration);
                    }
                } catch (Exception e5) {
                    e5.printStackTrace();
                }
            }
        });
        try {
            this.isVisible = true;
            this.youtubePlayerView = (YouTubePlayerView) findViewById(R.id.youtube_player_view);
            // Registering the view as a lifecycle observer lets the player view follow the
            // activity's lifecycle events.
            getLifecycle().addObserver(this.youtubePlayerView);
            this.trailerId = getIntent().getExtras().getString("youtube");
            String trailer = this.trailerId;
            // Only a non-null, non-empty id other than "n/a" in any case starts the trailer;
            // playTrailer applies the same test again.
            if (trailer != null && !trailer.isEmpty() && !this.trailerId.equalsIgnoreCase("n/a")) {
                playTrailer(this.trailerId);
            }
        } catch (Exception e5) {
            e5.printStackTrace();
        }
        ((ImageView) findViewById(R.id.back_btn)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                TvSeriesOneDetailActivity.this.finish();
            }
        });
        // Hide the system bars again shortly after they become visible
        getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
            @Override
            public void onSystemUiVisibilityChange(int i2) {
                // Fires when either bit 4 or bit 2 is clear in the new visibility flags, then
                // waits 2000 ms on a main-thread Handler before hiding the bars again, and only
                // when immersiveMode is set.
                if ((i2 & 4) == 0 || (i2 & 2) == 0) {
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (TvSeriesOneDetailActivity.this.immersiveMode) {
                                HomeActivity.hideSystemUi((Activity) TvSeriesOneDetailActivity.this);
                            }
                        }
                    }, 2000L);
                }
            }
        });
    }

    /**
     * Static entry point that forwards to addToFavorites on the given activity; the episode click
     * listener calls it before starting playback.
     */
    public static void rememberSeries(TvSeriesOneDetailActivity activity) {
        activity.addToFavorites();
    }

    /**
     * The view is made visible but not focusable so that key focus stays on the episode grid; no
     * video is loaded here, only in the listener callbacks, and each call registers one more
     * listener.
     */
    public final void playTrailer(String str) {
        try {
            Log.d("MoviesVivaDramaDetailAc", "playYoutubeTrailerPlease: called " + str);
            this.youtubePlayerView.setVisibility(View.VISIBLE);
            this.youtubePlayerView.setFocusable(false);
            if (str != null && !str.isEmpty() && !str.equalsIgnoreCase("n/a")) {
                final String str2 = str;
                this.youtubePlayerView.addYouTubePlayerListener(new AbstractYouTubePlayerListener() {
                    @Override
                    public void onStateChange(YouTubePlayer player, PlayerConstants.PlayerState state) {
                        super.onStateChange(player, state);
                        String stateName = String.valueOf(state);
                        Log.d("MoviesVivaDramaDetailAc", "onStateChange: " + stateName);
                        stateName.equals("PLAYING");
                        stateName.equals("PAUSED");
                        // When the trailer ends it is reloaded from 0 seconds, so it loops, and
                        // the player reference is refreshed.
                        if (stateName.equals("ENDED")) {
                            Log.d("MoviesVivaDramaDetailAc", "onStateChange1: " + state);
                            player.loadVideo(str2, 0.0f);
                            TvSeriesOneDetailActivity.this.youTubePlayer = player;
                        }
                    }

                    @Override
                    public void onReady(YouTubePlayer player) {
                        // Both branches load the trailer and store the player; if the activity was
                        // paused before the player became ready, the video is paused immediately
                        // after loading.
                        if (TvSeriesOneDetailActivity.this.isVisible) {
                            Log.d("MoviesVivaDramaDetailAc", "onReady: in if");
                            player.loadVideo(str2, 0.0f);
                            TvSeriesOneDetailActivity.this.youTubePlayer = player;
                            return;
                        }
                        Log.d("MoviesVivaDramaDetailAc", "onReady: in else");
                        player.loadVideo(str2, 0.0f);
                        TvSeriesOneDetailActivity.this.youTubePlayer = player;
                        TvSeriesOneDetailActivity.this.youTubePlayer.pause();
                    }

                    @Override
                    public void onCurrentSecond(YouTubePlayer player, float second) {
                    }

                    @Override
                    public void onVideoLoadedFraction(YouTubePlayer player, float second) {
                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onActivityResult(int i, int i2, Intent intent) {
        super.onActivityResult(i, i2, intent);
        Log.d("MoviesVivaDramaDetailAc", "onActivityResult req=" + i + ", res=" + i2);
        if (i == 99) {
            try {
                Log.d("MoviesVivaDramaDetailAc", "onActivityResult: called... " + this.trailerId);
                String str = this.trailerId;
                if (str != null && !str.isEmpty() && !this.trailerId.equalsIgnoreCase("n/a") && this.youtubePlayerView != null && this.youTubePlayer != null) {
                    this.youTubePlayer.play();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onDestroy() {
        // Releasing the YouTube view frees the player when the activity goes away.
        super.onDestroy();
        YouTubePlayerView view = this.youtubePlayerView;
        if (view != null) {
            view.release();
        }
    }

    @Override
    public void onPause() {
        // Pauses the trailer if one was stored, and clears isVisible so that a player becoming
        // ready while paused loads without playing.
        super.onPause();
        try {
            if (this.youtubePlayerView != null && this.youTubePlayer != null) {
                this.youTubePlayer.pause();
                Log.d("MoviesVivaDramaDetailAc", "onPause: the video");
            }
            this.isVisible = false;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onResume() {
        // Only restores isVisible; it does not restart the trailer, which is resumed in
        // onActivityResult after the episode player returns.
        super.onResume();
        this.isVisible = true;
    }

    /**
     * The history key is AppConstants.expiryDateKey followed by seriesStreamId, for example
     * "<expiryDateKey>55" for stream id 55; it is added only when getSeriesHistory() does not
     * already contain it, so repeated episode taps add no duplicate, and errors are only logged.
     */
    public final void addToFavorites() {
        try {
            if (this.favoritesManager != null && !this.favoritesManager.getSeriesHistory().contains(AppConstants.expiryDateKey + this.seriesStreamId)) {
                HistoryDb historyDb = this.favoritesManager;
                historyDb.addSeriesHistory(AppConstants.expiryDateKey + this.seriesStreamId);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shares the activity's episode Vector; getView inflates a row on first use and reuses
     * recycled rows through the ViewHolder stored as the view's tag.
     */
    public class EpisodeAdapter extends ArrayAdapter<Episode> {
        public Vector<Episode> items;
        public LayoutInflater vi;

        public EpisodeAdapter(Context context, int i, Vector<Episode> vector) {
            super(context, i, vector);
            this.items = vector;
            this.vi = LayoutInflater.from(context);
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            ViewHolder viewHolder;
            if (view == null) {
                viewHolder = new ViewHolder();
                // Inflating with a null parent means no parent layout params are applied to the
                // row's root.
                view = this.vi.inflate(R.layout.series_episode_listitems1, (ViewGroup) null);
                viewHolder.titleView = (TextView) view.findViewById(R.id.episode_tv);
                view.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) view.getTag();
            }
            // The empty-string concatenation turns a null title into the text "null" rather than
            // failing.
            viewHolder.titleView.setText("" + this.items.get(i).title);
            return view;
        }
    }

    /**
     * Caches the row's title TextView in the view tag so recycled rows skip findViewById; the
     * private constructor is still reachable from the enclosing class.
     */
    public class ViewHolder {
        public TextView titleView;

        private ViewHolder() {
        }
    }
}

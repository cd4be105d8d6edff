/*
 * Shows the detail screen for one portal movie or series and lets the user browse its files down
 * to a playable link. onCreate reads the selected Movie and Category2 from AppState, fills the
 * metadata views, and sends two TMDB lookups through a Volley queue for the trailer and backdrop.
 * A VodFilesLoader task then fetches the top level of MediaNode files from the portal. Clicks on
 * the episodes grid walk down the node tree through the shared selectedFile, vodFiles, navPath,
 * fileIndex and seasonIndex fields, and the back key walks back up. A chosen file is either played
 * from its cmd or first resolved by a StreamLoader thread, then launchPlayer starts an Exo or VLC
 * player activity.
 */
package com.dallafen.masa2017;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import android.app.ActionBar;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;


import app.ui.AppConstants;
import app.ui.AuthRunnable;
import app.ui.BackdropResponseListener;
import app.ui.Category2;
import app.ui.DateHelper;
import app.ui.EpisodesGridAdapter;
import app.ui.ErrorStackTraceListener;
import app.ui.AppState;
import app.ui.MediaNode;
import app.ui.Movie;
import app.ui.MoviesDetailRunnable;
import app.ui.PrintStackErrorListener;
import app.ui.StalkerProtocol;
import app.ui.TrailerLoadCallback;
import app.database.FavMoviesDb;

import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.views.YouTubePlayerView;


import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Vector;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import com.android.volley.toolbox.StringRequest;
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
 * Shared fields hold the browse position, and both background loaders read and write them. The
 * loaders also share the portal token kept in AuthRunnable's static fields.
 */
public class MoviesVivaDramaDetailActivity extends AppCompatActivity {

    public Movie movie;
    public EpisodesGridAdapter adapter;
    public GridView episodesGridView;
    public ArrayList<String> episodeNames = new ArrayList<>();
    public ImageView backButton;
    public TextView movieNameView;
    public ImageView posterView;
    public RatingBar ratingBar;
    public TextView ageView;
    public TextView mpaaView;
    public TextView genreView;
    public TextView yearView;
    public TextView lengthView;
    public TextView directorView;
    public TextView actorsView;
    public TextView descriptionView;
    public int index;
    public DateHelper dateUtil;
    public TextView pubDateView;
    public Category2 category;
    public YouTubePlayerView youTubePlayerView;
    /**
     * Top-level nodes returned by the loader run that has no parent node. Set to null when back is
     * pressed at the top, so showEpisodes must not be called with a null node while it is null.
     */
    public Vector<MediaNode> vodFiles;
    /**
     * Node the user has drilled into. Null means the grid is showing vodFiles; otherwise the grid
     * shows this node's children.
     */
    public MediaNode selectedFile;
    public int catIndex;
    public boolean isSonyServer;
    /**
     * Each loader has a cancelled flag that its loop checks. Before a new loader is started the
     * old one is flagged, so a late result from the old one is not posted to the UI.
     */
    public StreamLoader streamTask;
    public VodFilesLoader vodFilesTask;
    public String trailerId;
    public RelativeLayout topLayout;
    /**
     * Decides the order in which a loader appends children to their parent: the portal's order
     * when true, reversed when false. onCreate sets it to true.
     */
    public boolean ascending;
    /**
     * Names of the grid items clicked on the way down. They are joined onto the title passed to
     * the player, and the last one is popped on back or when the player returns.
     */
    public ArrayList<String> navPath = new ArrayList<>();
    /**
     * One-based positions of the chosen top-level item and season. Zero means nothing has been
     * chosen yet at that level.
     */
    public int fileIndex = 0;
    public int seasonIndex = 0;
    public FavMoviesDb favMoviesDb;
    /**
     * Tracks onResume/onPause so a trailer that becomes ready while the screen is hidden is loaded
     * but paused.
     */
    public boolean resumed;
    /**
     * Captured from the trailer player's callbacks so onPause and onActivityResult can pause or
     * resume it.
     */
    public YouTubePlayer youTubePlayer;
    private RequestQueue requestQueue;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_movies_viva_drama_detail);
        Log.d("MoviesVivaDramaDetailAc", "onCreate: movies viva drama detail actiivty");
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // Keeps the screen awake for as long as the detail page is shown.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().getDecorView().setSystemUiVisibility(8);
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            HomeActivity.hideSystemUi(this);
        }

        isSonyServer = false;
        vodFiles = null;
        selectedFile = null;
        // The movie and category come from AppState, set by the calling screen. The extras must
        // hold "mIndex" and "catIndex", which are handed back to the player intent.
        movie = AppState.selectedEntry;
        category = AppState.selectedMovie;
        ascending = true;

        index = getIntent().getExtras().getInt("mIndex");
        catIndex = getIntent().getExtras().getInt("catIndex");
        dateUtil = new DateHelper();


        if (movie != null) {
            // Volley method 0 is GET. This request asks TMDB for the movie's videos;
            // TrailerLoadCallback gets the response body.
            String url12 = AppConstants.movieDbUrl + "/3/movie/" + movie.tmdbId + "/videos?api_key=" + AppConstants.movieDbApiKey + "&language=en-US&page=1&include_adult=false";
            StringRequest jsObjRequest1 = new StringRequest(0, url12, new TrailerLoadCallback(this), new ErrorStackTraceListener(this));
            requestQueue = Volley.newRequestQueue(this);
            requestQueue.add(jsObjRequest1);

            // The images lookup goes through the same queue, so onDestroy can stop both requests
            // with one call.
            final String url = AppConstants.movieDbUrl + "/3/movie/" + movie.tmdbId + "/images?api_key=" + AppConstants.movieDbApiKey + "&page=1";
            final StringRequest jsObjRequest = new StringRequest(0, url, new BackdropResponseListener(this), new PrintStackErrorListener(this));
            requestQueue.add(jsObjRequest);
        }
        // Clearing navPath here makes the player title start from the movie name alone.
        navPath.clear();

        try {
            topLayout = findViewById(R.id.top_relative_layout);
            // A null logo leaves the background as it is. An empty logo uses the settings colour.
            // Any other value is loaded by Glide into a target that shows the colour while loading
            // or after a failure and the image once it is ready.
            if (movie.logo != null) {
                if (movie.logo.isEmpty()) {
                    topLayout.setBackgroundColor(ContextCompat.getColor(this, R.color.colorSettingBackground));
                } else {
                    ((RequestBuilder) ((RequestBuilder) Glide.with(this).load(movie.logo).override(3, 5)).centerCrop()).into(new CustomTarget() {
                        @Override
                        public void onResourceReady(Object resource, Transition transition) {
                            Drawable drawable = (Drawable) resource;
                            topLayout.setBackground(drawable);
                        }

                        @Override
                        public void onLoadStarted(Drawable errorDrawable) {
                            topLayout.setBackgroundColor(ContextCompat.getColor(MoviesVivaDramaDetailActivity.this, R.color.colorSettingBackground));
                        }

                        @Override
                        public void onLoadFailed(Drawable placeholder) {
                            topLayout.setBackgroundColor(ContextCompat.getColor(MoviesVivaDramaDetailActivity.this, R.color.colorSettingBackground));
                        }

                        @Override
                        public void onLoadCleared(Drawable placeholder) {

                        }
                    });
                }
            }
        } catch (Exception e) {
            // Reached, for example, when movie is null and movie.logo throws. The top layout then
            // falls back to the plain colour.
            topLayout.setBackgroundColor(ContextCompat.getColor(this, R.color.colorSettingBackground));
            e.printStackTrace();
        }

        try {

            // Must run before the setText calls below, because it looks up every metadata view
            // they use.
            bindViews();
        } catch (Exception e) {
            e.printStackTrace();
        }
        favMoviesDb = new FavMoviesDb(this);
        backButton = findViewById(R.id.back_btn);

        backButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                try {
                    finish();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        try {
            // Picasso fits the logo into the poster view and shows the blue placeholder until it
            // loads.
            RequestCreator posterRequest = Picasso.with(this).load(movie.logo);
            posterRequest.fit();
            posterRequest.placeholder(R.drawable.placeholderblue1);
            posterRequest.into(posterView);

            // A literal "null" string in added means no date and shows a fixed label. Any other
            // value is shortened by DateHelper and made relative by formatDate.
            if (movie.added.equals("null")) {
                pubDateView.setText("January 1970");
            } else {
                pubDateView.setText(formatDate(dateUtil.toShortDate(movie.added)));

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        movieNameView.setText(movie.name);
        try {
            Log.d("MoviesVivaDramaDetailAc", "onCreateView: " + movie.imdbRating);
            // IMDb ratings are out of 10 and the bar is out of 5, so the value is halved: "7.4"
            // gives 3.7 stars. "N/A" leaves the bar untouched, and null, empty or "null" sets it
            // to 0.
            if (movie.imdbRating != null && !movie.imdbRating.isEmpty() && !movie.imdbRating.equals("null")) {
                if (!movie.imdbRating.equals("N/A")) {

                    float ratingFloat = Float.parseFloat(movie.imdbRating) / 2;
                    Log.d("MoviesVivaDramaDetailAc", "onCreateView: " + ratingFloat);
                    ratingBar.setRating(ratingFloat);
                }

            } else {
                ratingBar.setRating(0);

            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        ageView.setText("PG - " + movie.age);
        mpaaView.setText(movie.mpaaRating);
        genreView.setText(movie.category);
        yearView.setText(movie.year);
        lengthView.setText(movie.time);
        directorView.setText(movie.director);
        actorsView.setText(movie.actors);
        descriptionView.setText(movie.description);


        episodesGridView = findViewById(R.id.episodes_gridview);
        // Grid clicks move one level down the node tree, or play when the clicked node is a file.
        // The branch is picked from selectedFile: null means a top-level item; otherwise its
        // season, episode or file flag decides.
        episodesGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(final AdapterView<?> parent, final View v, int position, long id) {

                try {
                    TextView episodeNameText = v.findViewById(R.id.episode_tv);
                    if (episodeNameText != null) {
                        // The name is pushed before the branch runs. Back and onActivityResult
                        // each pop one entry to stay in step.
                        navPath.add(episodeNameText.getText().toString());
                    }

                    if (selectedFile == null) {
                        // Stored one-based: position 0 gives fileIndex 1. launchPlayer subtracts 1
                        // again to find the same vodFiles entry.
                        fileIndex = position + 1;
                        Log.d("MoviesVivaDramaDetailAc", "onItemClick: selected vod file null " + fileIndex);
                        selectedFile = vodFiles.get(position);
                        // Children that are already loaded are shown at once. Otherwise the node
                        // is either played, when it is a file, or its children are fetched by a
                        // new loader.
                        if (selectedFile.children.size() > 0) {
                            episodeNames.clear();
                            for (MediaNode child : selectedFile.children) {
                                episodeNames.add(child.name);
                            }
                            adapter.notifyDataSetChanged();

                            episodesGridView.invalidate();
                            episodesGridView.setSelection(0);

                        } else {
                            // Any top-level load still running is flagged so its result does not
                            // overwrite the grid.
                            if (vodFilesTask != null) vodFilesTask.cancelled = true;
                            if (selectedFile.isFile) {
                                isSonyServer = true;
                                try {

                                    // The two indexes are joined as text, not added: fileIndex 2
                                    // and seasonIndex 3 give "23".
                                    MoviesActivity.searchQuery = String.valueOf(fileIndex) + String.valueOf(seasonIndex);
                                    MoviesActivity.sInitialized = true;
                                    Log.d("MoviesVivaDramaDetailAc", "onItemClick: is file sony " + MoviesActivity.searchQuery);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                // Movies that need a link are resolved by StreamLoader on a plain
                                // thread, which then posts playMovie on the UI thread. Others play
                                // selectedFile.cmd directly.
                                if (movie.needsLinkCreation()) {
                                    // resolve the playable link off the UI thread, then play it
                                    String res[] = selectedFile.url.split(" ");
                                    if (streamTask != null) streamTask.cancelled = true;
                                    // The last space-separated word of the node url goes to the
                                    // constructor, and any earlier loader is flagged as cancelled.
                                    streamTask = new StreamLoader(MoviesVivaDramaDetailActivity.this, res[res.length - 1], movie);
                                    new Thread(streamTask).start();
                                } else {
                                    launchPlayer(movie.id, selectedFile.cmd, movie.description, movie.logo, movie.name);
                                }

                            } else {
                                // A top-level node that is not a file has its children fetched
                                // from the portal with it as the parent.
                                vodFilesTask = new VodFilesLoader(MoviesVivaDramaDetailActivity.this, movie, category, selectedFile, 1);
                                vodFilesTask.execute(new String[0]);
                            }

                        }
                    } else {
                        // Inside a season the clicked child becomes selectedFile, and its
                        // one-based position is kept for the player's epPos.
                        if (selectedFile.isSeason) {
                            seasonIndex = position + 1;
                            Log.d("MoviesVivaDramaDetailAc", "onItemClick: is season " + seasonIndex);
                            selectedFile = selectedFile.children.get(position);
                            if (selectedFile.children.size() > 0) {
                                episodeNames.clear();
                                for (MediaNode child : selectedFile.children) {
                                    episodeNames.add(child.name);
                                }
                                adapter.notifyDataSetChanged();
                                episodesGridView.invalidate();
                            } else {
                                if (vodFilesTask != null) vodFilesTask.cancelled = true;
                                vodFilesTask = new VodFilesLoader(MoviesVivaDramaDetailActivity.this, movie, category, selectedFile, 1);
                                vodFilesTask.execute(new String[0]);
                            }
                        } else if (selectedFile.isEpisode) {
                            // Inside an episode container the clicked child is the item to play.
                            // The "custom" and "http" protocols are resolved through StreamLoader;
                            // any other protocol plays its cmd.
                            selectedFile = selectedFile.children.get(position);
                            try {
                                MoviesActivity.searchQuery = String.valueOf(fileIndex) + String.valueOf(seasonIndex);
                                MoviesActivity.sInitialized = true;
                                Log.d("MoviesVivaDramaDetailAc", "onItemClick: is episode " + MoviesActivity.searchQuery);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            if (selectedFile.protocol.equals("custom") || selectedFile.protocol.equals("http")) {
                                // resolve the playable link off the UI thread, then play it
                                String res[] = selectedFile.url.split(" ");
                                if (streamTask != null) streamTask.cancelled = true;
                                streamTask = new StreamLoader(MoviesVivaDramaDetailActivity.this, res[res.length - 1], movie);
                                new Thread(streamTask).start();
                            } else {
                                launchPlayer(movie.id, selectedFile.cmd, movie.description, movie.logo, movie.name);
                            }

                        } else if (selectedFile.isFile) {

                            try {
                                MoviesActivity.searchQuery = String.valueOf(fileIndex) + String.valueOf(seasonIndex);
                                MoviesActivity.sInitialized = true;
                                Log.d("MoviesVivaDramaDetailAc", "onItemClick: is file " + MoviesActivity.searchQuery);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            // selectedFile is itself a file here, so the clicked position is
                            // looked up among its parent's children to get the sibling the user
                            // actually chose.
                            if (selectedFile.parent != null) {
                                if (selectedFile.parent.children != null && !selectedFile.parent.children.isEmpty()) {
                                    selectedFile = selectedFile.parent.children.get(position);
                                    Log.d("MoviesVivaDramaDetailAc", "onItemClick: " + selectedFile.id);
                                }
                            } else {
                                Log.d("MoviesVivaDramaDetailAc", "onItemClick: parent is null in file");
                            }
                            if (selectedFile.protocol.equals("custom") || selectedFile.protocol.equals("http")) {
                                // resolve the playable link off the UI thread, then play it
                                String res[] = selectedFile.url.split(" ");
                                if (streamTask != null) streamTask.cancelled = true;
                                streamTask = new StreamLoader(MoviesVivaDramaDetailActivity.this, res[res.length - 1], movie);
                                new Thread(streamTask).start();
                            } else {
                                launchPlayer(movie.id, selectedFile.cmd, movie.description, movie.logo, movie.name);
                            }

                        }

                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        // First load: no parent node and level 1, which fills vodFiles before the grid is shown.
        if (vodFilesTask != null) vodFilesTask.cancelled = true;
        vodFilesTask = new VodFilesLoader(this, movie, category, null, 1);
        vodFilesTask.execute(new String[0]);


    }

    /**
     * Rebuilds the grid from a node's children, or from vodFiles when node is null, and replaces
     * the adapter. Focus is then moved to the grid so remote navigation starts there.
     */
    public void showEpisodes(MediaNode node) {
        episodeNames.clear();
        if (node != null) {
            for (MediaNode child : node.children) episodeNames.add(child.name);
        } else {
            for (MediaNode child : vodFiles) episodeNames.add(child.name);
        }
        // An empty list still gets an adapter. The toast tells the user that back leaves the
        // screen.
        if (episodeNames.isEmpty()) {
            Toast.makeText(
                    this, "No Result Found. \nPress back button from remote to go back.", Toast.LENGTH_LONG)
                    .show();
        }
        adapter = new EpisodesGridAdapter(this, episodeNames);
        episodesGridView.setAdapter(adapter);
        episodesGridView.requestFocus();
    }

    /**
     * Background loader for one level of the node tree. It makes sure a portal token exists, asks
     * for the children of parentFile, stores them, and then posts a MoviesDetailRunnable back to
     * the UI thread.
     */
    public class VodFilesLoader extends AsyncTask<String, Integer, String> {
        public Context context;
        public Movie movie;
        public Category2 category;
        public MediaNode parentFile;
        public int level;
        public boolean cancelled;

        public VodFilesLoader(Context context, Movie movie, Category2 category, MediaNode parentFile, int level) {
            this.context = context;
            this.movie = movie;
            this.category = category;
            this.parentFile = parentFile;
            this.level = level;
        }

        @Override
        public String doInBackground(String... arg0) {
            String po = "";
            boolean retry = false;
            int tried = 0;
            do {
                // A new handshake runs when no token is cached or the last pass got a 403. The
                // token is stored before the profile check so the calls below can use it.
                if (retry || AuthRunnable.authToken == null) {
                    String token = StalkerProtocol.handshake(AuthRunnable.portalMac, AuthRunnable.currentHost());
                    AuthRunnable.authToken = token;
                    int prof = StalkerProtocol.getProfile(AuthRunnable.portalMac, AuthRunnable.currentHost(), token, context);
                    // Profile result 2 with credentials turned on triggers a login, which must be
                    // followed by a profile result of 0. A failed login, or any other non-zero
                    // result, drops the token and leaves the loop without a request.
                    if (prof == 2 && AuthRunnable.hostConfig.useCredentials) {
                        if ((StalkerProtocol.doAuth(AuthRunnable.portalMac, AuthRunnable.currentHost(), token, AuthRunnable.hostConfig.username, AuthRunnable.hostConfig.password))
                                && StalkerProtocol.getProfile(AuthRunnable.portalMac, AuthRunnable.currentHost(), token, context) == 0) {

                        } else {
                            AuthRunnable.authToken = null;
                            break;
                        }
                    } else if (prof != 0) {
                        AuthRunnable.authToken = null;
                        break;
                    }
                }
                // With no parent both ids stay "0". An episode node sends its seasonId and its own
                // id; any other node sends its own id as the series id.
                String seriesId = "0";
                String fileId = "0";
                if (parentFile != null) {
                    if (parentFile.isEpisode) {
                        seriesId = parentFile.seasonId;
                        fileId = parentFile.id;
                    } else {
                        seriesId = parentFile.id;
                    }
                }
                Vector<MediaNode> response = StalkerProtocol.getVodEpisodes(AuthRunnable.portalMac, AuthRunnable.currentHost(), AuthRunnable.authToken, category, movie, parentFile, level, seriesId, fileId, po);

                // With no parent the response replaces vodFiles, even when it is null. With a
                // parent, a non-null response is appended to parentFile.children, so a repeated
                // load of the same node adds duplicates.
                if (parentFile == null) {
                    Log.d("MoviesVivaDramaDetailAc", "doInBackground: vod file null");
                    vodFiles = response;
                } else if (response != null) {
                    Log.d("MoviesVivaDramaDetailAc", "doInBackground: vod file not null");

                    if (ascending) {
                        for (int i = 0; i < response.size(); i++)
                            parentFile.children.add(response.get(i));
                    } else {
                        for (int i = response.size() - 1; i >= 0; i--)
                            parentFile.children.add(response.get(i));
                    }
                }

                // a 403 forces a new handshake; retried once
                if (StalkerProtocol.lastError == 403) {
                    retry = true;
                    tried++;
                    // At most two passes: the first 403 sets tried to 1 and retries, and a second
                    // 403 sets tried to 2 and stops.
                    if (tried >= 2) retry = false;
                } else retry = false;
            } while (retry && !cancelled);
            // A cancelled task posts nothing, so a grid the user has already moved away from is
            // not redrawn.
            if (!cancelled) {
                runOnUiThread(new MoviesDetailRunnable(this));
            }
            return null;
        }

    }

    /**
     * Runs on the UI thread after StreamLoader finishes. A non-zero StalkerProtocol.lastError from
     * the link request shows an error dialog instead of playing; closing the dialog hides the
     * system UI again.
     */
    public void playMovie(Movie movie, String mediaRes) {
        if (StalkerProtocol.lastError != 0) {
            AlertDialog dg = new AlertDialog.Builder(MoviesVivaDramaDetailActivity.this).create();
            dg.setTitle("Error");
            dg.setMessage("Cannot Play at this time. please try later.");
            dg.setButton(DialogInterface.BUTTON_NEGATIVE, "OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                }
            });
            dg.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialogInterface) {
                    HomeActivity.hideSystemUi(MoviesVivaDramaDetailActivity.this);
                    Log.d("MoviesVivaDramaDetailAc", "onDismiss: ");
                }
            });

            try {
                dg.show();
            } catch (Exception e) {
            }
            return;
        }

        String mediaUrl = mediaRes;

        // An empty or null resolved link falls back to the movie's own cmd.
        if (mediaRes == null || mediaRes.isEmpty()) mediaUrl = movie.cmd;


        Log.d("Dev", "go to player...");
        launchPlayer(movie.id, mediaUrl, movie.description, movie.logo, movie.name);
    }

    /**
     * Runnable that asks the portal to create a playable link for the movie or selected file. It
     * uses the same handshake and one-retry-on-403 loop as VodFilesLoader, and then hands the link
     * to playMovie on the UI thread.
     */
    public class StreamLoader implements Runnable {
        public Context context;
        public Movie movie;
        public boolean cancelled;
        public String result;

        public StreamLoader(Context context, String url, Movie movie) {
            this.context = context;
            this.movie = movie;
        }

        @Override
        public void run() {
            int tried = 0;
            result = "";
            boolean retry = false;
            do {
                if (retry || AuthRunnable.authToken == null) {
                    String token = StalkerProtocol.handshake(AuthRunnable.portalMac, AuthRunnable.currentHost());
                    AuthRunnable.authToken = token;
                    int prof = StalkerProtocol.getProfile(AuthRunnable.portalMac, AuthRunnable.currentHost(), token, context);
                    if (prof == 2 && AuthRunnable.hostConfig.useCredentials) {
                        if ((StalkerProtocol.doAuth(AuthRunnable.portalMac, AuthRunnable.currentHost(), token, AuthRunnable.hostConfig.username, AuthRunnable.hostConfig.password))
                                && StalkerProtocol.getProfile(AuthRunnable.portalMac, AuthRunnable.currentHost(), token, context) == 0) {

                        } else {
                            AuthRunnable.authToken = null;
                            break;
                        }
                    } else if (prof != 0) {
                        AuthRunnable.authToken = null;
                        break;
                    }
                }
                // By default the path is built from the movie id. A cmd that does not start with
                // http, https, rtmp or rtsp is sent as the path itself.
                String param = "/media/" + movie.id + ".mpg";
                String var = movie.note;
                if (!movie.cmd.startsWith("http://") && !movie.cmd.startsWith("https://") && !movie.cmd.startsWith("rtmp://") && !movie.cmd.startsWith("rtsp://"))
                    param = movie.cmd;
                // For movies with files, the selected file's id wins: id "57" gives
                // "/media/file_57.mpg". The parent's seriesNumber replaces movie.note as the
                // second argument only when the file, its parent and both ids are all present.
                if (movie.hasFiles > 0 && selectedFile != null) {
                    if (selectedFile.seriesId != null && selectedFile.parent != null && selectedFile.parent.seriesNumber != null && selectedFile.id != null) {
                        param = "/media/file_" + selectedFile.id + ".mpg";
                        var = selectedFile.parent.seriesNumber;
                    } else {
                        param = "/media/file_" + selectedFile.id + ".mpg";
                    }
                }
                Log.d("MoviesVivaDramaDetailAc", "run: " + param);
                result = StalkerProtocol.createVodLinkShort(AuthRunnable.portalMac, AuthRunnable.currentHost(), AuthRunnable.authToken, param, var, "");


                // a 403 forces a new handshake; retried once
                if (StalkerProtocol.lastError == 403) {
                    retry = true;
                    tried++;
                    if (tried >= 2) retry = false;
                } else retry = false;
            } while (retry && !cancelled);
            // A cancelled run drops its result, so back during resolution does not start the
            // player.
            if (cancelled) return;
            runOnUiThread(new Runnable() {
                public void run() {
                    getActivity().playMovie(movie, result);
                }
            });
        }

        final MoviesVivaDramaDetailActivity getActivity() {
            return MoviesVivaDramaDetailActivity.this;
        }


    }

    /**
     * Back moves the grid one level up the node tree and consumes the key while there is a level
     * to go back to. At the top the key passes to the default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (selectedFile != null) {
                Log.d("MoviesVivaDramaDetailAc", "onKeyDown: selectedVodfile not null");
            } else if (vodFiles != null) {
                Log.d("MoviesVivaDramaDetailAc", "onKeyDown: vodFiles not null");
            }
            // Both loaders are flagged and dropped first, so no late result redraws the grid after
            // it has moved up.
            if (streamTask != null) {
                streamTask.cancelled = true;
                streamTask = null;
            }
            if (vodFilesTask != null) {
                vodFilesTask.cancelled = true;
                vodFilesTask = null;

            }
            // Once a top-level file has been played, back drops vodFiles and leaves the screen
            // instead of walking the tree.
            if (isSonyServer) {
                Log.d("MoviesVivaDramaDetailAc", "onKeyDown: is sony tv server");
                vodFiles = null;
                adapter.notifyDataSetChanged();
            } else {

                // Pops the name pushed by the click that opened this level.
                if (selectedFile != null) {
                    if (navPath != null && !navPath.isEmpty())
                        navPath.remove(navPath.size() - 1);
                    Log.d("MoviesVivaDramaDetailAc", "onKeyDown below: " + navPath.size() + " " + selectedFile.parent);
                    if (selectedFile.parent != null) {
                        int index = 0;
                        // A file's parent is the container showing the file list, so back moves up
                        // two levels. The grid is refilled from the grandparent's children, or
                        // from vodFiles when there is no grandparent, and the container is
                        // reselected.
                        if (selectedFile.isFile) {
                            selectedFile = selectedFile.parent;
                            MediaNode storeSelectedNode = selectedFile;
                            if (selectedFile.parent != null) {
                                index = selectedFile.parent.children.indexOf(storeSelectedNode);
                            } else {
                                index = 0;
                            }

                            selectedFile = selectedFile.parent;
                            episodeNames.clear();
                            for (MediaNode child : (selectedFile != null ? selectedFile.children : vodFiles)) {
                                episodeNames.add(child.name);
                            }
                            adapter.notifyDataSetChanged();
                            episodesGridView.invalidate();
                            episodesGridView.setSelection(index);
                        } else {
                            // Non-file nodes move up one level, and their own position among the
                            // parent's children is reselected.
                            index = selectedFile.parent.children.indexOf(selectedFile);
                            selectedFile = selectedFile.parent;
                            episodeNames.clear();
                            for (MediaNode child : selectedFile.children) {
                                episodeNames.add(child.name);
                            }
                            adapter.notifyDataSetChanged();
                            episodesGridView.invalidate();
                            episodesGridView.setSelection(index);
                        }


                        return true;

                    } else {
                        // A top-level node has no parent, so the grid returns to vodFiles with the
                        // node reselected. selectedFile is cleared so the next click is treated as
                        // top level again.
                        navPath.clear();
                        Log.d("MoviesVivaDramaDetailAc", "onKeyDown: parent null " + navPath.size());
                        int index = vodFiles.indexOf(selectedFile);
                        episodeNames.clear();
                        for (MediaNode child : vodFiles) {
                            episodeNames.add(child.name);
                        }
                        selectedFile = null;
                        adapter.notifyDataSetChanged();
                        episodesGridView.invalidate();
                        episodesGridView.setSelection(index);
                        return true;
                    }

                } else if (vodFiles != null) {
                    navPath.clear();
                    Log.d("MoviesVivaDramaDetailAc", "onKeyDown: viva vod not null." + navPath.size());
                    vodFiles = null;
                    adapter.notifyDataSetChanged();
                }

            }
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Records the movie in the favourites database unless it is already there, chooses the player
     * activity from preferences, and starts it with request code 1005. onActivityResult checks for
     * the same code.
     */
    public void launchPlayer(int chId, String url, String description, String logo, String orgName) {
        Intent intent = null;
        try {
            // Favourites are keyed by movie id and app key. A database failure is only logged, so
            // playback still starts.
            if (favMoviesDb != null && movie != null) {
                if (!favMoviesDb.containsMovieId(movie.id, AppConstants.appKey)) {
                    favMoviesDb.insertMovie(movie, AppConstants.appKey);
                }
            }
        } catch (Exception e) {
            try {
                e.printStackTrace();
            } catch (Exception e1) {
                e1.printStackTrace();
            }

        }
        // Any "appplayer" value other than "vodexoplayer" selects the VLC player; an unset
        // preference selects Exo.
        SharedPreferences sharedPref = getSharedPreferences("playerPreferences", MODE_PRIVATE);
        String appPlayerDefVal = "vodexoplayer";
        String appPlayer = sharedPref.getString("appplayer", appPlayerDefVal);

        if (appPlayer.equals("vodexoplayer")) {
            // The title is the original name, an underscore, then every navPath entry joined with
            // no separator: "Show", "Season 1", "Ep 3" gives "Show_Season 1Ep 3".
            String chName = orgName + "_";
            if (navPath != null && !navPath.isEmpty()) {
                for (String path : navPath) chName += path;
            }
            if (vodFiles != null && !vodFiles.isEmpty()) {
                // When a top-level file was chosen, the 1-based fileIndex is turned back into the
                // vodFiles entry and published in AppState.
                if ((fileIndex - 1) >= 0) {
                    AppState.selectedVodFile = vodFiles.get(fileIndex - 1);
                }
            }
            // Season index turned back to zero-based and clamped: seasonIndex 0 (no season) or 1
            // both give epPos 0.
            int epPos = seasonIndex - 1;
            if (epPos < 0) {
                epPos = 0;
            }
            // Exo branch. The extras match the VLC branch except for the target class.
            intent = new Intent(MoviesVivaDramaDetailActivity.this, ExoMoviesPlayerActivity.class);
            intent.putExtra("url", url);
            intent.putExtra("description", description);
            intent.putExtra("vId", chId);
            intent.putExtra("logo", logo);
            intent.putExtra("name", chName);
            intent.putExtra("orgName", orgName);
            intent.putExtra("vodOrSeries", "vod");
            intent.putExtra("vivaVod", "yes");
            intent.putExtra("vivaCatId", category.id);
            intent.putExtra("vivaChId", movie.id);
            intent.putExtra("epPos", epPos);
        } else {
            String chName = orgName + "_";
            if (navPath != null && !navPath.isEmpty()) {
                for (String path : navPath) chName += path;
            }
            if (vodFiles != null && !vodFiles.isEmpty()) {
                if ((fileIndex - 1) >= 0) {
                    AppState.selectedVodFile = vodFiles.get(fileIndex - 1);
                }
            }
            int epPos = seasonIndex - 1;
            if (epPos < 0) {
                epPos = 0;
            }
            intent = new Intent(MoviesVivaDramaDetailActivity.this, VlcNewMoviesPlayerActivity.class);
            intent.putExtra("url", url);
            intent.putExtra("description", description);
            intent.putExtra("vId", chId);
            intent.putExtra("logo", logo);
            intent.putExtra("name", chName);
            intent.putExtra("orgName", orgName);
            intent.putExtra("vodOrSeries", "vod");
            intent.putExtra("vivaVod", "yes");
            intent.putExtra("vivaCatId", category.id);
            intent.putExtra("vivaChId", movie.id);
            intent.putExtra("epPos", epPos);
        }
        // mIndex and catIndex are passed on unchanged from this screen's own intent.
        intent.putExtra("mIndex", index);
        intent.putExtra("catIndex", catIndex);
        intent.putExtra("portal", "stalkerplay");
        startActivityForResult(intent, 1005);
    }

    /**
     * Turns a d/M/yyyy date into a relative label by counting the days between it and today: 0
     * gives "Today", 1 "Yesterday", and 2 to 7 "Last Week".
     */
    public final String formatDate(String givenDateString) {


        Calendar c = Calendar.getInstance();
        // Today is formatted in the same d/M/yyyy pattern so DateHelper compares two strings of
        // one shape.
        SimpleDateFormat sdf = new SimpleDateFormat("d/M/yyyy");
        String systemDate = sdf.format(c.getTime());
        long daysBetween = dateUtil.daysBetween(givenDateString, systemDate);
        if (daysBetween == 0) {
            return "Today";
        }
        if (daysBetween == 1) {
            return "Yesterday";
        }
        if (daysBetween == 2 || daysBetween == 3 || daysBetween == 4 || daysBetween == 5 || daysBetween == 6 || daysBetween == 7) {
            return "Last Week";
        } else {
            try {
                // Older dates, and negative differences, are shown as month and year: "3/2/2017"
                // gives "February 2017".
                SimpleDateFormat f = new SimpleDateFormat("MMMM yyyy");
                Date d = sdf.parse(givenDateString);
                Calendar cal = Calendar.getInstance();
                cal.setTime(d);
                return f.format(cal.getTime());
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        // Reached only when the date cannot be parsed.
        return "month";
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1005) {
            if (navPath != null && !navPath.isEmpty()) {
                navPath.remove(navPath.size() - 1);
                Log.d("MoviesVivaDramaDetailAc", "onActivityResult: " + navPath.size());
            }
            try {
                // Only a real trailer id resumes playback; null, empty and "n/a" are skipped.
                if (trailerId != null && !trailerId.isEmpty() && !trailerId.equalsIgnoreCase("n/a")) {
                    if (youTubePlayerView != null) {
                        if (youTubePlayer != null) {
                            youTubePlayer.play();
                        }
                    }

                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Makes the trailer view visible and, for a real id, adds a listener that loads the video once
     * the player is ready. Each call adds another listener.
     */
    public final void playTrailer(final String trailerId) {
        try {
            Log.d("MoviesVivaDramaDetailAc", "playYoutubeTrailerPlease: called " + trailerId);
            youTubePlayerView.setVisibility(View.VISIBLE);
            youTubePlayerView.setFocusable(false);
            if (trailerId != null && !trailerId.isEmpty() && !trailerId.equalsIgnoreCase("n/a")) {
                    youTubePlayerView.addYouTubePlayerListener(new AbstractYouTubePlayerListener() {
                        @Override
                        public void onCurrentSecond(YouTubePlayer youTubePlayer, float v) {

                        }

                        @Override
                        public void onVideoLoadedFraction(YouTubePlayer youTubePlayer, float v) {

                        }

                        @Override
                        public void onReady(YouTubePlayer youTubePlayer) {
                            // While the screen is hidden, the trailer is loaded and paused at
                            // once, so it does not play behind the player activity.
                            if (resumed) {
                                Log.d("MoviesVivaDramaDetailAc", "onReady: in if");
                                youTubePlayer.loadVideo(trailerId, 0f);
                                MoviesVivaDramaDetailActivity.this.youTubePlayer = youTubePlayer;
                            } else {
                                Log.d("MoviesVivaDramaDetailAc", "onReady: in else");
                                youTubePlayer.loadVideo(trailerId, 0f);
                                MoviesVivaDramaDetailActivity.this.youTubePlayer = youTubePlayer;
                                MoviesVivaDramaDetailActivity.this.youTubePlayer.pause();
                            }
                        }

                        @Override
                        public void onStateChange(YouTubePlayer youTubePlayer, PlayerConstants.PlayerState state) {
                            super.onStateChange(youTubePlayer, state);
                            String testw = String.valueOf(state);
                            Log.d("MoviesVivaDramaDetailAc", "onStateChange: " + testw);
                            // States are compared by name. Only ENDED acts, reloading the same id
                            // from 0 so the trailer loops.
                            if (testw.equals("PLAYING")) {
                            } else if (testw.equals("PAUSED")) {
                            } else if (testw.equals("ENDED")) {
                                // restart the trailer once it has finished
                                Log.d("MoviesVivaDramaDetailAc", "onStateChange1: " + state);
                                youTubePlayer.loadVideo(trailerId, 0f);
                                MoviesVivaDramaDetailActivity.this.youTubePlayer = youTubePlayer;
                            }
                        }


                    });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (requestQueue != null) {
            requestQueue.stop();
        }

        try {
            youTubePlayerView.release();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        try {
            if (youTubePlayerView != null) {
                if (youTubePlayer != null) {
                    youTubePlayer.pause();
                }
            }
            resumed = false;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        resumed = true;
    }


    /**
     * Looks up every metadata view that onCreate fills.
     */
    public final void bindViews() {
        movieNameView = (TextView) findViewById(R.id.movie_name_is);
        posterView = (ImageView) findViewById(R.id.poster);
        ratingBar = (RatingBar) findViewById(R.id.rating_bar);
        ageView = (TextView) findViewById(R.id.age);
        mpaaView = (TextView) findViewById(R.id.mpaa);
        genreView = (TextView) findViewById(R.id.genre);
        yearView = (TextView) findViewById(R.id.year);
        lengthView = (TextView) findViewById(R.id.length);
        directorView = (TextView) findViewById(R.id.director);
        actorsView = (TextView) findViewById(R.id.actors);
        descriptionView = (TextView) findViewById(R.id.description);
        pubDateView = (TextView) findViewById(R.id.img_pub_date);
    }

}

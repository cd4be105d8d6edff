/*
 * Shows the detail screen for one movie and lets the user play it or toggle it as a favorite.
 * onCreate fills the public fields from the launching intent's extras and copies them into the
 * views. The play button records the movie in history and then calls startPlayer, which stores the
 * stream in static fields and starts a player activity with request code 99. When that player
 * returns, onActivityResult restores the stream id from those statics and calls loadMovieInfo.
 * loadMovieInfo asks the server for the movie's details and redraws the same views with the
 * answer.
 */
package com.dallafen.masa2017;

import android.app.ActionBar;
import android.app.UiModeManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import app.database.FavChannelsDb;
import app.database.FavHistoryDb;
import app.network.VolleyRequests;
import app.ui.AppConstants;
import app.ui.ChannelStore;
import app.ui.ImageBackgroundTarget;
import app.common.util.text.LogHelper;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class MoviesOneSingleActivity extends AppCompatActivity {
    public ImageView posterView;
    public TextView titleView;
    public TextView genreView;
    public TextView yearView;
    public TextView lengthView;
    public TextView directorView;
    public TextView castView;
    public TextView plotView;
    public Button playButton;
    public Button favButton;
    public RatingBar ratingBar;
    public RelativeLayout topLayout;
    /**
     * Both indexes come from the intent's "mIndex" and "catIndex" extras and are only passed on to
     * the player activity; this class never uses them as positions.
     */
    public int movieIndex;
    public int categoryIndex;
    /**
     * These start as empty strings, but onCreate replaces them with intent extras, which can be
     * null. loadMovieInfo replaces them with the server's values, using "n/a" for any key the
     * response lacks.
     */
    public String image = "";
    public String genre = "";
    public String plot = "";
    public String cast = "";
    public String rating = "";
    public String director = "";
    public String releaseDate = "";
    public String duration = "";
    /**
     * Holds the string "null" as a marker meaning there is no backdrop; the background code
     * compares against that text, not against a Java null.
     */
    public String backdropPath = "";
    public String streamId, name, streamExt;
    public String username;
    public String password;
    public FavChannelsDb favDb;
    public FavHistoryDb historyDb;
    /**
     * Set to true only after a loadMovieInfo response has been fully parsed; nothing in this class
     * reads it.
     */
    public boolean dataLoaded;
    /**
     * Form fields for the next loadMovieInfo POST; getParams copies them into each request. The
     * map is rebuilt in onActivityResult before each reload.
     */
    public HashMap<String,String> requestParams;


    public DisplayMetrics displayMetrics;
    public boolean isTablet;
    /**
     * Static so the values outlive this activity instance while the player runs; startPlayer
     * writes them and onActivityResult reads them back.
     */
    public static String lastStreamId;
    public static int lastMovieIndex;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Comes from a boolean resource, so it follows the device's resource qualifiers rather
        // than the measured screen size.
        isTablet = getResources().getBoolean(R.bool.isTablet);
        displayMetrics = new DisplayMetrics();
        Display display = getWindowManager().getDefaultDisplay();
        // also fills displayMetrics from the display
        StringBuilder stringBuilder = LogHelper.displayInfo(display, displayMetrics, "onCreate: ");
        stringBuilder.append(isTablet);
        stringBuilder.append(" ");
        stringBuilder.append(displayMetrics.densityDpi);
        stringBuilder.append(" ");
        stringBuilder.append(displayMetrics.density);
        stringBuilder.append(" ");
        stringBuilder.append(displayMetrics.widthPixels);
        stringBuilder.append(" ");
        stringBuilder.append(displayMetrics.heightPixels);
        Log.d("MoviesOneSingleActivity",
                stringBuilder.toString()
        );
        // The UI mode service and the display density decide between the TV layout and the phone
        // layout. Both layouts must contain every view id looked up below.
        boolean tvMode = HomeActivity.isTvMode((UiModeManager) getSystemService(UI_MODE_SERVICE), displayMetrics.densityDpi);
        setContentView(tvMode ? R.layout.activity_movies_one_single_tv : R.layout.activity_movies_one_single);
        // Tablets also hide the action bar and the system bars; other devices only get the
        // fullscreen and keep-screen-on flags.
        if (isTablet) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            getWindow().getDecorView().setSystemUiVisibility(8);
            ActionBar actionBar = getActionBar();
            if (actionBar != null) {
                actionBar.hide();
            }
            HomeActivity.hideSystemUi(MoviesOneSingleActivity.this);
        } else {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        Log.d("MoviesOneSingleActivity", "onCreate: movies single activity");

        // The username field takes AppConstants.currentUsername and the password field takes
        // AppConstants.currentPassword. Both are spliced into the stream URL in startPlayer.
        username = AppConstants.currentUsername;
        password = AppConstants.currentPassword;

        // getExtras() is assumed to be non-null; an intent without extras fails here, before any
        // view is set up.
        image = getIntent().getExtras().getString("movieImage");
        genre = getIntent().getExtras().getString("movieGenre");
        plot = getIntent().getExtras().getString("moviePlot");
        cast = getIntent().getExtras().getString("movieCast");
        rating = getIntent().getExtras().getString("movieRating");
        director = getIntent().getExtras().getString("movieDirector");
        releaseDate = getIntent().getExtras().getString("releaseDate");
        duration = getIntent().getExtras().getString("duration");
        streamId = getIntent().getExtras().getString("streamId");
        name = getIntent().getExtras().getString("name");
        streamExt = getIntent().getExtras().getString("streamExt");
        final boolean isFav = getIntent().getExtras().getBoolean("isFav");
        movieIndex = getIntent().getExtras().getInt("mIndex");
        categoryIndex = getIntent().getExtras().getInt("catIndex");

        titleView = (TextView) findViewById(R.id.movie_name_is);
        posterView = (ImageView) findViewById(R.id.poster);
        playButton = (Button) findViewById(R.id.play_movie_button);
        ratingBar = (RatingBar) findViewById(R.id.rating_bar);
        genreView = (TextView) findViewById(R.id.genre);
        yearView = (TextView) findViewById(R.id.year);
        lengthView = (TextView) findViewById(R.id.length);
        directorView = (TextView) findViewById(R.id.director);
        castView = (TextView) findViewById(R.id.actors);
        plotView = (TextView) findViewById(R.id.description);
        favDb = new FavChannelsDb(this);
        historyDb = new FavHistoryDb(this);
        try{
            favButton = (Button) findViewById(R.id.fav_movie_button);
            // The label set here is the only record of favorite state; the click handler below
            // reads it back instead of asking the database again.
            if(favDb.containsChannelId(streamId, AppConstants.expiryDateKey))
                favButton.setText(getResources().getString(R.string.remove_fav));
            else
                favButton.setText(getResources().getString(R.string.add_fav));
            favButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // The current button text picks the action: the "add" label inserts and
                        // switches to "remove", and any other label deletes and switches back.
                        if(favButton.getText().toString().equals(getResources().getString(R.string.add_fav))) {

                            // Inserts ChannelStore.selectedChannel, not the streamId used for the
                            // lookup above, so the channel the list selected must be this movie.
                            favDb.insertChannel(ChannelStore.selectedChannel, AppConstants.expiryDateKey);
                            Toast.makeText(MoviesOneSingleActivity.this, "Added To Favorites.", Toast.LENGTH_LONG).show();
                            favButton.setText(getResources().getString(R.string.remove_fav));
                        }else{
                            favDb.deleteChannel(ChannelStore.selectedChannel, AppConstants.expiryDateKey);
                            Toast.makeText(MoviesOneSingleActivity.this, "Removed From Favorites.", Toast.LENGTH_LONG).show();
                            favButton.setText(getResources().getString(R.string.add_fav));
                        }
                    }catch(Exception e){
                        e.printStackTrace();
                    }
                }
            });
        }catch(Exception e){
            e.printStackTrace();
        }

        final ImageView backButton = (ImageView) findViewById(R.id.back_btn);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // return to the previous activity
                finish();
            }
        });

        try{
            //setting up values on views
            titleView.setText(name);
            // A poster URL is only loaded when it is non-null, non-empty and not "n/a"; otherwise
            // the placeholder drawable is shown directly.
            if (image != null && !image.isEmpty() && !image.equalsIgnoreCase("n/a")) {
                RequestCreator imageReq = Picasso.with(MoviesOneSingleActivity.this).load(image);
                imageReq.fit();
                imageReq.placeholder(R.drawable.placeholderblue1);
                imageReq.into(posterView, null);
            }else{
                RequestCreator imageReq = Picasso.with(MoviesOneSingleActivity.this).load(R.drawable.placeholderblue1);
                imageReq.fit();
                imageReq.into(posterView, null);
            }

            try{
                // Missing ratings show zero stars. A value that is not a number makes parseFloat
                // throw, the inner catch handles it, and the bar keeps its previous value.
                if(rating==null || rating.equals("null") || rating.isEmpty() || rating.equalsIgnoreCase("N/A")) {
                    ratingBar.setRating((float)0);
                }else {
                    // The rating is halved to fit the bar; for example "7.4" gives 3.7 stars.
                    float rat = (Float.parseFloat(rating)) / 2;
                    android.util.Log.d("MoviesOneSingleActivity", "onCreateView: "+rat);

                    ratingBar.setRating(rat);
                }
            }catch(Exception e){
                e.printStackTrace();
            }
            genreView.setText(genre);
            yearView.setText(releaseDate);
            lengthView.setText(duration);
            directorView.setText(director);
            castView.setText(cast);
            plotView.setText(plot);
        }catch(Exception e){
            e.printStackTrace();
        }


        try {
            topLayout = (RelativeLayout) findViewById(R.id.top_relative_layout);
            String backdrop = getIntent().getExtras().getString("coverback");
            // The extra "coverback" uses the text "null" as a marker for no backdrop. If the extra
            // is absent altogether, the call on it throws and the catch below paints the plain
            // background color.
            if(backdrop.equals("null")) {
                if (image == null) {
                    topLayout.setBackgroundColor(ContextCompat.getColor(this, R.color.colorSettingBackground));
                } else {
                    RequestBuilder<Drawable> builder = Glide.with(MoviesOneSingleActivity.this).load(image);
                    // Glide loads the poster at the override size, center-crops it and sets the
                    // result as the top layout's background. The setting background color is shown
                    // while it loads and if it fails.
                    builder.override(3, 5).centerCrop().into(new CustomTarget() {
                        @Override
                        public void onLoadStarted(Drawable drawable) {
                            topLayout.setBackgroundColor(ContextCompat.getColor(MoviesOneSingleActivity.this, R.color.colorSettingBackground));
                        }

                        @Override
                        public void onLoadFailed(Drawable drawable) {
                            topLayout.setBackgroundColor(ContextCompat.getColor(MoviesOneSingleActivity.this, R.color.colorSettingBackground));
                        }

                        @Override
                        public void onLoadCleared(Drawable drawable) {

                        }

                        @Override
                        public void onResourceReady(Object o, Transition transition) {
                            topLayout.setBackground((Drawable) o);
                        }


                    });
                }
            }else{
                // A real backdrop URL goes into the separate mainImg view through Picasso, and the
                // top layout's background is left as it is.
                final ImageView mainImg = (ImageView) findViewById(R.id.mainImg);
                final RequestCreator img = Picasso.with(this).load(backdrop);
                img.into(mainImg, null);
            }
        }catch(Exception e){
            // Any failure while choosing the backdrop falls back to the plain setting background
            // color.
            topLayout.setBackgroundColor(ContextCompat.getColor(this, R.color.colorSettingBackground));
            e.printStackTrace();
        }
        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view){
                    try {
                        // History is written before playback, in its own try, so a database error
                        // never stops the player from starting.
                        addToHistoryIfAbsent();
                    }catch(Exception e){
                        e.printStackTrace();
                    }
                    startPlayer();
            }
        });

    }

    public final void addToHistoryIfAbsent() {
        try {
            // Looks up the history by streamId but stores ChannelStore.selectedChannel, and only
            // when that selection is set. A movie already in history is not added again.
            if (historyDb != null && !historyDb.containsChannel(streamId, AppConstants.expiryDateKey)) {   //add to db favs if not already exists in fav stores
                if (ChannelStore.selectedChannel != null) {
                    historyDb.addChannel(ChannelStore.selectedChannel, AppConstants.expiryDateKey);
                }
            }
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        LogHelper.logWithValues("onActivityResult req=", requestCode, ", res=", resultCode, "MoviesOneSingleActivity");
        // Request code 99 is the one startPlayer uses, so this runs after either player activity
        // closes. The static fields bring back the movie that was playing.
        if(requestCode == 99){
            try {
                movieIndex = lastMovieIndex;
                streamId = lastStreamId;
                if (favDb.containsChannelId(streamId, AppConstants.expiryDateKey))
                    favButton.setText(getResources().getString(R.string.remove_fav));
                else
                    favButton.setText(getResources().getString(R.string.add_fav));
                // Without a stream id nothing is reloaded, and the screen keeps the values it
                // already shows.
                if(streamId!=null) {
                    requestParams = new HashMap<>();
                    requestParams.clear();
                    requestParams.put("username", AppConstants.currentUsername);
                    requestParams.put("password", AppConstants.currentPassword);
                    requestParams.put("action", "get_vod_info");
                    requestParams.put("vod_id", streamId);
                    // The favorite label above is refreshed synchronously; the other views change
                    // only when the server answers.
                    loadMovieInfo();
                }
            }catch(Exception e){
                e.printStackTrace();
            }
        }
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

    public final void loadMovieInfo() {

        // POSTs form fields to the address built from AppConstants.expiryDateKey plus the player
        // API path. Volley delivers the response on the main thread, so the listener may touch
        // views directly.
        StringRequest movieInfoRequest = new StringRequest(StringRequest.Method.POST,
                AppConstants.expiryDateKey+ AppConstants.xtreamPlayerApiPath,
                new BackgroundHolder() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            // Response parsing has two stages. The "info" object is optional, and
                            // its errors are caught inside so the old field values stay. The
                            // "movie_data" object that follows is required.
                            JSONObject mainObj = new JSONObject(response);
                            try{
                                JSONObject infoObj = mainObj.getJSONObject("info");
                                // the trailer is only checked, not read
                                infoObj.has("youtube_trailer");
                                // Each absent key becomes "n/a", which the poster and rating
                                // checks below treat the same as an empty value.
                                if(infoObj.has("movie_image"))
                                    image = infoObj.getString("movie_image");
                                else
                                    image = "n/a";
                                if(infoObj.has("genre"))
                                    genre = infoObj.getString("genre");
                                else
                                    genre = "n/a";
                                if(infoObj.has("plot"))
                                plot = infoObj.getString("plot");
                                else
                                    plot = "n/a";
                                if(infoObj.has("cast"))
                                cast = infoObj.getString("cast");
                                else
                                    cast= "n/a";
                                if(infoObj.has("rating"))
                                rating = infoObj.getString("rating");
                                else
                                    rating = "n/a";
                                if(infoObj.has("director"))
                                director = infoObj.getString("director");
                                else
                                    director = "n/a";
                                if(infoObj.has("releasedate"))
                                releaseDate = infoObj.getString("releasedate");
                                else
                                    releaseDate = "n/a";
                                if(infoObj.has("duration"))
                                duration = infoObj.getString("duration");
                                else
                                    duration = "n/a";
                                try{
                                    if(infoObj.has("backdrop_path")) {
                                        JSONArray backdropObj = infoObj.getJSONArray("backdrop_path");

                                        // Only the first backdrop URL is used. An empty array or a
                                        // non-string entry throws, and the catch then stores the
                                        // "null" marker.
                                        backdropPath = (String) backdropObj.get(0);
                                    }else{
                                        backdropPath="null";
                                    }
                                }catch(Exception e){
                                    backdropPath = "null";
                                    e.printStackTrace();
                                }
                            }catch(Exception e){
                                e.printStackTrace();
                            }

                            // If "movie_data" or one of its three keys is missing, the outer catch
                            // skips every view update below and dataLoaded stays false.
                            JSONObject movieObj = mainObj.getJSONObject("movie_data");
                            streamId = movieObj.getString("stream_id");
                            name = movieObj.getString("name");
                            streamExt = movieObj.getString("container_extension");
                            try{
                                titleView.setText(name);
                                //setting up values on views
                                if (image != null && !image.isEmpty() && !image.equalsIgnoreCase("n/a")) {
                                    RequestCreator imageReq = Picasso.with(MoviesOneSingleActivity.this).load(image);
                                    imageReq.fit();
                                    imageReq.placeholder(R.drawable.placeholderblue1);
                                    imageReq.into(posterView, null);
                                }else{
                                    RequestCreator imageReq = Picasso.with(MoviesOneSingleActivity.this).load(R.drawable.placeholderblue1);
                                    imageReq.fit();
                                    imageReq.into(posterView, null);
                                }
                                try{
                                    //setting up values on views
                                    if(rating==null || rating.equals("null") || rating.isEmpty() || rating.equalsIgnoreCase("N/A")) {
                                        ratingBar.setRating((float)0);
                                    }else {
                                        float rat = (Float.parseFloat(rating)) / 2;
                                        android.util.Log.d("MoviesOneSingleActivity", "onCreateView: "+rat);

                                        ratingBar.setRating(rat);
                                    }

                                }catch(Exception e){
                                    e.printStackTrace();
                                }

                                genreView.setText(genre);
                                yearView.setText(releaseDate);
                                lengthView.setText(duration);
                                directorView.setText(director);
                                castView.setText(cast);
                                plotView.setText(plot);
                            }catch(Exception e){
                                e.printStackTrace();
                            }
                            try {
                                // Follows the same choice as onCreate: with the "null" marker the
                                // poster becomes the blurred background, and otherwise the
                                // backdrop URL goes into mainImg.
                                if (backdropPath.equals("null")) {
                                    if (image == null) {
                                        topLayout.setBackgroundColor(ContextCompat.getColor(MoviesOneSingleActivity.this, R.color.colorSettingBackground));
                                    } else {
                                        RequestBuilder<Drawable> builder = Glide.with(MoviesOneSingleActivity.this).load(image);
                                        // Here `this` is the BackgroundHolder listener, which
                                        // carries the activity reference that
                                        // ImageBackgroundTarget works with.
                                        builder.override(3, 5).centerCrop().into(new ImageBackgroundTarget(this));
                                    }
                                } else {
                                    final ImageView mainImg = (ImageView) findViewById(R.id.mainImg);
                                    final RequestCreator img = Picasso.with(MoviesOneSingleActivity.this).load(backdropPath);
                                    img.into(mainImg, null);
                                }
                            }catch(Exception e){
                                topLayout.setBackgroundColor(ContextCompat.getColor(MoviesOneSingleActivity.this, R.color.colorSettingBackground));
                                e.printStackTrace();
                            }
                            try{
                                dataLoaded = true;
                            }catch(Exception e){
                                e.printStackTrace();
                            }



                        }catch(Exception e){
                            e.printStackTrace();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError response) {
                        // Network errors are only logged, and the screen keeps whatever it showed
                        // before.
                        LogHelper.logError(response, LogHelper.newBuilder("Volley error : "), "MoviesOneSingleActivity");
                    }
                }
        ){

            @Override
            public Map<String, String> getHeaders() {
                // The content type matches getParams, which Volley encodes as a URL-encoded form
                // body.
                return LogHelper.of("Content-Type", "application/x-www-form-urlencoded");
            }

            @Override
            public Map<String, String> getParams() {
                // Returning null sends no form body; otherwise each entry of requestParams is
                // copied into a new map at the moment the request is sent.
                if (requestParams == null) return null;
                Map<String, String> params = new HashMap<>();
                for (String k : requestParams.keySet()) {
                    params.put(k, requestParams.get(k));
                }
                return params;
            }


        };
        // The request is queued on the shared queue and runs asynchronously; this method returns
        // before any response arrives.
        VolleyRequests.getInstance(MoviesOneSingleActivity.this).addToRequestQueue(movieInfoRequest);

    }

    public final void startPlayer() {
        try {
            //check for preference
            SharedPreferences settings2 = getSharedPreferences("playerPreferences", Context.MODE_PRIVATE);
            // The player choice comes from the "playerPreferences" file, and the Exo-based player
            // is the default when the user never chose one.
            String currentAppPlayer = settings2.getString("appplayer", "vodexoplayer");
            // the movie that plays is the one shown again when the player returns
            lastStreamId = streamId;
            lastMovieIndex = movieIndex;

            // Only the exact value "vodvlcplayer" opens PlayerActivity; any other stored value
            // opens ExoMoviesPlayerActivity. Both receive the same extras.
            if (currentAppPlayer.equals("vodvlcplayer")) {
                String base_url = AppConstants.serverUrl + "/movie/";
                // The stream URL is server/movie/user/password/id.ext; for example, stream id
                // "123" with extension "mkv" ends in "/123.mkv".
                String url = base_url + username + "/" + password + "/" + streamId + "." + streamExt;

                Intent mediaVlcIntent = new Intent(MoviesOneSingleActivity.this, PlayerActivity.class);
                mediaVlcIntent.putExtra("url", url);
                mediaVlcIntent.putExtra("name", name);
                mediaVlcIntent.putExtra("description", plot);
                mediaVlcIntent.putExtra("orgName", name);
                mediaVlcIntent.putExtra("logo", image);
                mediaVlcIntent.putExtra("vodOrSeries", "vod");
                mediaVlcIntent.putExtra("mIndex", movieIndex);
                mediaVlcIntent.putExtra("catIndex", categoryIndex);
                mediaVlcIntent.putExtra("sFocus", "natural"); //put the default focuse point
                mediaVlcIntent.putExtra("streamId", streamId);
                mediaVlcIntent.putExtra("mGenre", genre);
                mediaVlcIntent.putExtra("mYear", releaseDate);
                mediaVlcIntent.putExtra("portal", "m3uplay");

                // Code 99 is what onActivityResult waits for in order to reload this movie's
                // details.
                startActivityForResult(mediaVlcIntent, 99);

            } else {    //expoplayer
                String base_url = AppConstants.serverUrl + "/movie/";
                String url = base_url + username + "/" + password + "/" + streamId + "." + streamExt;

                Intent mediaIntent = new Intent(MoviesOneSingleActivity.this, ExoMoviesPlayerActivity.class);

                mediaIntent.putExtra("url", url);
                mediaIntent.putExtra("name", name);
                mediaIntent.putExtra("description", plot);
                mediaIntent.putExtra("orgName", name);
                mediaIntent.putExtra("logo", image);
                mediaIntent.putExtra("vodOrSeries", "vod");
                mediaIntent.putExtra("mIndex", movieIndex);
                mediaIntent.putExtra("catIndex", categoryIndex);
                mediaIntent.putExtra("sFocus", "natural"); //put the default focuse point
                mediaIntent.putExtra("streamId", streamId);
                mediaIntent.putExtra("mGenre", genre);
                mediaIntent.putExtra("mYear", releaseDate);
                mediaIntent.putExtra("portal", "m3uplay");

                startActivityForResult(mediaIntent, 99);
            }
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * A response listener of this screen; ImageBackgroundTarget paints the screen it holds.
     */
    public abstract class BackgroundHolder implements Response.Listener<String> {
        /**
         * Captures the enclosing activity, so code given only the listener can still reach the
         * screen's views.
         */
        public MoviesOneSingleActivity activity = MoviesOneSingleActivity.this;
    }
}

/*
 * Shows the episodes of one season in a grid and plays the one the user picks. onCreate fills the
 * header views from AppState.selectedSeriesItem, then runs EpisodeListTask, which stores the
 * season's episodes in the shared episodes field and binds them through EpisodeAdapter. A tap
 * records the position and episode name and starts EpisodeSourceTask, which stores the portal's
 * entries in seriesEntries. A "custom" first entry goes through StreamUrlTask to get a playable
 * link, while any other typed entry plays its url directly, and both paths end in openPlayer.
 */
package com.dallafen.masa2017;

import android.app.ActionBar;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;


import app.ui.AppConstants;
import app.ui.AuthRunnable;
import app.ui.Category3;
import app.ui.DateHelper;
import app.ui.AppState;
import app.ui.Movie2;
import app.ui.PortalModels.Episode2;
import app.ui.PortalModels.SeriesFolder;
import app.ui.StalkerProtocol;
import app.database.FavTvSeriesHistoryDb;


import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Vector;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

/**
 * Detail screen for one series season. It reads the selected series and provider from AppState,
 * lists the episodes of the season given in the "seasonid" extra, resolves the stream for a tapped
 * episode and opens the player chosen in preferences.
 */
public class TvSeriesOldStalkerDetailActivity extends AppCompatActivity {

    public TextView titleView;
    public ImageView posterView;
    public RatingBar ratingBar;
    public TextView ageView;
    public TextView genreView;
    public TextView yearView;
    public TextView lengthView;
    public TextView directorView;
    public TextView actorsView;
    public TextView descriptionView;
    public TextView pubDateView;

    public DateHelper dateHelper;

    public ImageView backButton;
    public RelativeLayout topLayout;

    public FavTvSeriesHistoryDb watchTracker;

    public Movie2 seriesInfo;

    public GridView episodesGrid;

    public Category3 provider;

    /**
     * Filled by EpisodeListTask on a background thread and read on the UI thread by the adapter
     * and the click listener, where a grid position indexes straight into it.
     */
    public Vector<Episode2> episodes;
    /**
     * Filled by EpisodeSourceTask; only the first element is used to pick the stream.
     */
    public Vector<SeriesFolder> seriesEntries;

    /**
     * Last tapped grid position, handed to the player as the "epPos" extra.
     */
    public int episodePosition;

    public String episodeName;

    /**
     * Set from seriesInfo.name near the end of onCreate and passed as orgName to every openPlayer
     * call.
     */
    public String originalTitle = "";
    /**
     * Read from the "seasonid" extra; sent with both portal requests and appended to the player
     * title.
     */
    public String seasonId;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tv_series_old_stalker_detail);

        Log.d("MoviesVivaDramaDetailAc", "onCreate: movies viva drama detail actiivty");

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().getDecorView().setSystemUiVisibility(8);
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            HomeActivity.hideSystemUi(this);
        }

        // Both values must be set in AppState before this activity starts. The seriesInfo.name
        // and field setters below are outside any try, so a null here ends onCreate with an
        // exception.
        seriesInfo = AppState.selectedSeriesItem;
        provider = AppState.selectedSeries;

        // Runs before bindViews because it looks up topLayout itself and only needs seriesInfo.
        loadBackgroundFromUrl();

        try {

            // The setText calls further down rely on the view fields this assigns.
            bindViews();

        } catch (Exception e) {
            e.printStackTrace();
        }

        watchTracker =new FavTvSeriesHistoryDb(TvSeriesOldStalkerDetailActivity.this);
        dateHelper=new DateHelper();

        backButton = findViewById(R.id.back_btn);

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                try {
                    finish();
                } catch (Exception e) {
                    e.printStackTrace();
                }


            }
        });

        // The back button appears only after a delay of 1000 ms.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            public void run() {
                try {
                    backButton.setVisibility(View.VISIBLE);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, 1000);


        try {

            RequestCreator request = Picasso.with(this).load(seriesInfo.logo);

            request.fit();

            request.placeholder(R.drawable.placeholderblue1);

            request.into(posterView);

            // The literal text "null" gets a fixed label; any other value is shortened by
            // dateHelper and then turned into a relative label by formatDate, which expects the
            // d/M/yyyy form.
            if (seriesInfo.added.equals("null")) {

                pubDateView.setText("January 1970");
            } else { pubDateView.setText(formatDate(dateHelper.toShortDate(seriesInfo.added))); }
        }catch (Exception e){
            e.printStackTrace();
        }

        titleView.setText(seriesInfo.name);

        try {
            Log.d("MoviesVivaDramaDetailAc", "onCreateView: " + seriesInfo.imdbRating);
            // A rating of "7.4" gives 3.7 stars; null, "null", empty or "N/A" gives 0. A value
            // that fails to parse is caught and leaves the bar unchanged.
            if (seriesInfo.imdbRating != null && !"null".equals(seriesInfo.imdbRating) && !seriesInfo.imdbRating.isEmpty() && !seriesInfo.imdbRating.equalsIgnoreCase("N/A")) {

                // The rating is given out of 10, the bar shows 5 stars.
                float rating =   Float.parseFloat(seriesInfo.imdbRating) / 2;
                Log.d("MoviesVivaDramaDetailAc", "onCreateView: " + rating);

                ratingBar.setRating(rating);

            } else {    ratingBar.setRating(0); }
        }catch (Exception e){
            e.printStackTrace();
        }

        ageView.setText("PG - " + seriesInfo.age);
        genreView.setText(seriesInfo.category);
        yearView.setText(seriesInfo.year);
        lengthView.setText(seriesInfo.time);
        directorView.setText(seriesInfo.director);
        actorsView.setText(seriesInfo.actors);
        descriptionView.setText(seriesInfo.description);

        episodesGrid = (GridView) findViewById(R.id.episodes_gridview);

        Bundle bundle = getIntent().getExtras();
        // The same season id is given to the list task here and to each source task started by a
        // tap.
        seasonId = bundle.getString("seasonid");

        new TvSeriesOldStalkerDetailActivity.EpisodeListTask(provider, seriesInfo, seasonId).execute();


        episodesGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                // The position matches an index in episodes because the adapter shows that same
                // vector; the name is the key EpisodeSourceTask sends to the portal.
                episodePosition = position;
                episodeName = episodes.get(position).name;

                Log.d("MoviesVivaDramaDetailAc", "onItemClick: "+episodeName);


                new TvSeriesOldStalkerDetailActivity.EpisodeSourceTask(provider, seriesInfo, seasonId, episodeName, position).execute();

            }
        });


        originalTitle = seriesInfo.name;

        // Hide the system bars again shortly after they are shown.
        getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
            @Override
            public void onSystemUiVisibilityChange(int visibility) {
                // Fires when either the fullscreen bit or the hide-navigation bit is cleared, and
                // hides both again 2000 ms later.
                if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0 || (visibility & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) == 0) {
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            HomeActivity.hideSystemUi(TvSeriesOldStalkerDetailActivity.this);
                        }
                    }, 2000);
                }
            }
        });

    }

    /**
     * Counts the days between openDate and today, both in d/M/yyyy. A difference of 0 gives
     * "Today", 1 gives "Yesterday", 2 to 7 gives "Last Week". Any other difference, negative ones
     * included, gives the month name and year of openDate.
     */
    public final String formatDate(String openDate) {
        Calendar calendar = Calendar.getInstance();
        SimpleDateFormat sdf = new SimpleDateFormat("d/M/yyyy");
        String todayDateNow = sdf.format(calendar.getTime());

        long dateDiffIs=dateHelper.daysBetween(openDate,todayDateNow);


        if(dateDiffIs ==0){
            return   "Today";

        }else if(dateDiffIs ==1){
            return   "Yesterday";
        } else if (dateDiffIs ==2 || dateDiffIs ==3 || dateDiffIs ==4 || dateDiffIs==5 || dateDiffIs ==6 || dateDiffIs == 7){
            return  "Last Week";
        } else {
            try {
                SimpleDateFormat monthFormat = new SimpleDateFormat("MMMM yyyy");

                SimpleDateFormat sdfStr = new SimpleDateFormat("d/M/yyyy");

                Date date = sdfStr.parse(openDate);

                Calendar c = Calendar.getInstance();

                c.setTime(date);

                return   monthFormat.format(c.getTime());

            } catch (ParseException e) {
                e.printStackTrace();
            }
        }


        // Reached only when openDate cannot be parsed in the month branch.
        return   "month";
    }

    public final void bindViews(){

        titleView=(TextView)findViewById(R.id.movie_name_is);
        posterView=(ImageView)findViewById(R.id.poster);
        ratingBar=(RatingBar) findViewById(R.id.rating_bar);
        ageView=(TextView)findViewById(R.id.age);
        genreView=(TextView)findViewById(R.id.genre);
        yearView=(TextView)findViewById(R.id.year);
        lengthView=(TextView)findViewById(R.id.length);
        directorView=(TextView)findViewById(R.id.director);
        actorsView=(TextView)findViewById(R.id.actors);
        descriptionView=(TextView)findViewById(R.id.description);
        pubDateView=(TextView)findViewById(R.id.img_pub_date);


    }




    /**
     * First adds the series to the watch history if it is not already there, then builds the
     * player intent. The "appplayer" preference chooses the activity: the default "vodexoplayer"
     * opens ExoMoviesPlayerActivity, and any other value opens VlcMoviesPlayerActivity. Both
     * branches put the same extras, and cmd is always empty.
     */
    public void openPlayer(String streamUrl,String synopsis,String orgName) {
        String cmd="";

        Intent i = null;
        int epPos=episodePosition;
        String vodOrSeries="series";


        try{


            if(watchTracker !=null && seriesInfo !=null) {
                // History is keyed by seriesInfo.number together with the app key, so a series is
                // added only once.
                if (!watchTracker.containsVod(seriesInfo.number, AppConstants.appKey)) {

                    watchTracker.addHistory(seriesInfo, AppConstants.appKey);
                } }

        }catch (Exception e){

            try {
                e.printStackTrace();
            }catch (Exception es){
                es.printStackTrace();
            }

        }


        SharedPreferences sharedPreferences=getSharedPreferences("playerPreferences", Context.MODE_PRIVATE);

        String playerID=sharedPreferences.getString("appplayer", "vodexoplayer");

        if(playerID.equals("vodexoplayer")){

            // Title, season id and episode name are joined with no separator; for example "Show",
            // "2" and "5" give "Show25".
            String mNameChannel = orgName + seasonId + episodeName;
            Log.d("MoviesVivaDramaDetailAc", "openPlayer: "+mNameChannel);
            i= new Intent(this,ExoMoviesPlayerActivity.class);
            i.putExtra("url",streamUrl);
            i.putExtra("description",synopsis);
            i.putExtra("logo",seriesInfo.logo);
            i.putExtra("name",mNameChannel);
            i.putExtra("orgName",orgName);
            i.putExtra("cmd",cmd);

            i.putExtra("epPos",epPos);
            i.putExtra("vodOrSeries",vodOrSeries);
        }
        else {

            String mNameChannel = orgName + seasonId + episodeName;
            Log.d("MoviesVivaDramaDetailAc", "openPlayer: "+mNameChannel);
            i= new Intent(this,VlcMoviesPlayerActivity.class);
            i.putExtra("url",streamUrl);
            i.putExtra("description",synopsis);
            i.putExtra("logo",seriesInfo.logo);
            i.putExtra("name",mNameChannel);
            i.putExtra("orgName",orgName);
            i.putExtra("cmd",cmd);
            i.putExtra("epPos",epPos);
            i.putExtra("vodOrSeries",vodOrSeries);
        }


        // Added after the branch so both player types receive it.
        i.putExtra("seasonNameNumberIs",seasonId);

        // The player starts with request code 1002.
        startActivityForResult(i,1002);


    }



    /**
     * Fetches page 1 of the season's episodes on a background thread, writing the result into the
     * activity's episodes field rather than returning it.
     */
    public class EpisodeListTask extends AsyncTask<Integer, Void, Object> {
        public String seasonId;
        public Category3 provider = null;
        public Movie2 seriesInfo = null;

        public EpisodeListTask(Category3 categoryIn, Movie2 mov, String seasonIdIn) {
            this.provider = categoryIn;
            this.seriesInfo = mov;
            this.seasonId = seasonIdIn;
        }



        @Override
        public Object doInBackground(Integer... args) {

            try {

                // Any failure is caught and logged, so episodes keeps its previous value, which is
                // null on first load.
                episodes = StalkerProtocol.getSeriesEpisodeItems(AuthRunnable.portalMac, AuthRunnable.currentHost(), AuthRunnable.authToken, this.provider, this.seriesInfo, 1, this.seasonId, "0");

            } catch (Exception e) {
                e.printStackTrace();
            }

            return "";
        }

        @Override
        public void onPostExecute(Object res) {

            try {

                // When the fetch returned nothing, the grid stays without an adapter and shows no
                // episodes.
                if (episodes != null) {
                    EpisodeAdapter adapter = new TvSeriesOldStalkerDetailActivity.EpisodeAdapter(TvSeriesOldStalkerDetailActivity.this, R.layout.series_episode_listitems,episodes);
                    episodesGrid.setAdapter(adapter);

                    // Moves focus into the grid once it is filled.
                    episodesGrid.requestFocus();
                }

            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }





    /**
     * Asks the portal for the entries of one episode, identified by season id and episode name.
     * The index is kept so the custom branch can look up that episode's id in episodes.
     */
    public class EpisodeSourceTask extends AsyncTask<Integer, Void, Object> {
        public String seasonId;
        public Category3 provider = null;
        public Movie2 seriesInfo = null;

        public int episodeIndex;
        public String episodeName;

        public EpisodeSourceTask(Category3 categoryIn, Movie2 mov, String seasonIdIn, String episodeNameIn, int episodeIndexIn) {
            this.provider = categoryIn;
            this.seriesInfo = mov;
            this.seasonId = seasonIdIn;
            this.episodeName = episodeNameIn;
            this.episodeIndex = episodeIndexIn;
        }



        @Override
        public Object doInBackground(Integer... args) {

            try {

                seriesEntries = StalkerProtocol.getSeriesEntries(AuthRunnable.portalMac, AuthRunnable.currentHost(), AuthRunnable.authToken, this.provider, this.seriesInfo, 1, this.seasonId, this.episodeName);

            } catch (Exception e) {
                e.printStackTrace();
            }

            return "";
        }

        @Override
        public void onPostExecute(Object res) {

            try {
                // A null or empty result leaves the screen as it is, and no player opens.
                if (seriesEntries != null && !seriesEntries.isEmpty()) {

                    SeriesFolder folder = seriesEntries.get(0);

                    String absPath="";
                    String orgName=originalTitle;
                    // An entry with no type also opens nothing.
                    if (folder.type != null) {
                        if (folder.type.equalsIgnoreCase("custom")) {
                            // Custom entries need a stream link created by the portal first.
                            absPath = "/media/" + folder.id + ".mpg";
                            Log.d("MoviesVivaDramaDetailAc", "onPostExecute: "+absPath+" "+episodes.get(episodeIndex).getEpisodeId());

                           new TvSeriesOldStalkerDetailActivity.StreamUrlTask().execute(absPath,episodes.get(episodeIndex).getEpisodeId());

                        } else {

                            // Other types already carry a playable url, which goes to the player
                            // with "n/a" as synopsis.
                            String url = folder.url;

                            openPlayer(url,"n/a",orgName);
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * Takes the media path as its first argument and the episode id as its second, and asks the
     * portal for a stream link.
     */
    public class StreamUrlTask extends AsyncTask<String, Void, Object> {


        @Override
        public Object doInBackground(String... strs) {

            try {

                // Returns the link on success; an exception falls through to the null return
                // below.
                String seriesLink = StalkerProtocol.createVodLinkShort(AuthRunnable.portalMac,AuthRunnable.currentHost(),AuthRunnable.authToken, strs[0], strs[1], "");

                return seriesLink;



            } catch (Exception e) {
                e.printStackTrace();
            }

            return null;
        }

        @Override
        public void onPostExecute(Object res) {
            try {
                // A null result is not a String, so a failed lookup opens nothing.
                if (res instanceof String) {
                    String orgName=originalTitle;
                    openPlayer((String) res,"n/a",orgName);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * A null logo leaves the background untouched, and an empty one sets the plain background
     * colour. Otherwise Glide decodes the poster at only 3 by 5 pixels, centre-cropped, and sets
     * it as the layout background. The same plain colour shows while loading, on failure and when
     * an exception is thrown here.
     */
    private void loadBackgroundFromUrl() {

        topLayout = (RelativeLayout) findViewById(R.id.top_relative_layout);

        try {
            if (seriesInfo.logo != null) {
                if (seriesInfo.logo.isEmpty()) {
                    topLayout.setBackgroundColor(ContextCompat.getColor(this, R.color.colorSettingBackground));

                } else {

                    Glide.with(this)
                            .load(seriesInfo.logo)
                            .override(3, 5)
                            .centerCrop()
                            .into(new CustomTarget() {
                                public void onResourceReady(Object object, Transition transition) {
                                    Drawable background=(Drawable)  object;
                                    topLayout.setBackground(background);


                                }

                                // Shows the plain colour until the image arrives.
                                public void onLoadStarted(Drawable errorDrawable) {

                                    topLayout.setBackgroundColor(ContextCompat.getColor(TvSeriesOldStalkerDetailActivity.this, R.color.colorSettingBackground));

                                }

                                public void onLoadFailed(Drawable placeholder) {
                                    topLayout.setBackgroundColor(ContextCompat.getColor(TvSeriesOldStalkerDetailActivity.this, R.color.colorSettingBackground));
                                }

                                @Override
                                public void onLoadCleared(Drawable placeholder) {

                                }

                            });
                }
            }

        } catch (Exception e) {
            topLayout.setBackgroundColor(ContextCompat.getColor(TvSeriesOldStalkerDetailActivity.this, R.color.colorSettingBackground));
            e.printStackTrace();
        }
    }



    /**
     * Caches the row's TextView in the view tag so recycled rows skip findViewById.
     */
    public class EpisodeViewHolder {
        public TextView label;
    }

    /**
     * Turns each episode into a single-line grid cell showing the episode's label.
     */
    public class EpisodeAdapter extends ArrayAdapter<Episode2> {
        public Vector<Episode2> items;
        public LayoutInflater inflater;

        public EpisodeAdapter(Context context, int textViewResourceId, Vector<Episode2> objects) {
            super(context, textViewResourceId, objects);
            this.items = objects;
            this.inflater = LayoutInflater.from(context);
        }

        @Override
        public View getView(int pos, View v, ViewGroup parent) {
            // Inflates and tags a new row only when the grid offers no view to recycle; a recycled
            // view already holds its holder.
            if (v == null) {
                v = this.inflater.inflate(R.layout.series_episode_listitems, null);
                TvSeriesOldStalkerDetailActivity.EpisodeViewHolder holder = new TvSeriesOldStalkerDetailActivity.EpisodeViewHolder();
                holder.label = (TextView) v.findViewById(R.id.tvtext_item);
                v.setTag(holder);

            }

            TvSeriesOldStalkerDetailActivity.EpisodeViewHolder holder = (TvSeriesOldStalkerDetailActivity.EpisodeViewHolder) v.getTag();

            // The label is converted with toString and prefixed with an empty string, so the cell
            // text is the label's string form.
            String text = "" + this.items.get(pos).label.toString();

            holder.label.setText(text);

            return v;
        }
    }
}

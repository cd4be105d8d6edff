/*
 * Shows the details of one TV series taken from shared app state, lists its episodes in a grid and
 * starts playback of the one the user picks. onCreate reads the selected series from AppState,
 * binds and fills the views, and loads the artwork with Glide and Picasso. A grid click stores the
 * episode's position, name and command in fields, then runs EpisodeLoadTask. That task builds the
 * stream URL off the UI thread and calls openPlayer. openPlayer records the series in the history
 * database and starts either the Exo or the VLC player activity, as the saved player preference
 * chooses.
 */
package com.dallafen.masa2017;

import android.app.ActionBar;
import android.app.Activity;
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
import app.ui.AppState;
import app.ui.AuthRunnable;
import app.ui.Category3;
import app.ui.DateHelper;
import app.ui.Movie2;
import app.ui.SeriesEntry;
import app.ui.StalkerProtocol;
import app.database.FavTvSeriesHistoryDb;



import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

/**
 * Holds the view references and the selected series and episode as public mutable fields, which
 * the click listener, the background task and openPlayer all share.
 */
public class TvSeriesDetailActivity extends AppCompatActivity {
    public DateHelper dateUtils;
    public TextView movieName, description, pubDate, actors, director,  yearText, lengthText, genreText, ageText;
    public ImageView poster, backButton;
    /**
     * Set by the grid click listener just before EpisodeLoadTask runs, and read by openPlayer to
     * build the title and extras.
     */
    public String episodeName, cmd;
    public RatingBar ratingBar;
    public FavTvSeriesHistoryDb favDb;
    public Movie2 seriesItem;
    public SeriesEntry seriesDetails;
    public GridView episodesGrid;
    /**
     * Copy of the season's episode names, refilled in onCreate and passed whole to the player
     * together with the picked position.
     */
    public ArrayList<String> episodeNames=new ArrayList<>();
    /**
     * Comes from the "seriesnumber" intent extra, which must be present because getExtras() is
     * dereferenced without a check.
     */
    public String seasonNumber;
    public int episodePos;
    public RelativeLayout topLayout;
    public String title="";
    /**
     * Called from EpisodeLoadTask.doInBackground, so it runs on the task's worker thread rather
     * than the UI thread.
     */
    public void openPlayer(String url,String seriesDescription,String orgName) {
        // record the series in the history database before playing
        try {
            if(favDb!=null && seriesItem!=null) {
                // Adds a history row only when none exists yet for this series number and app key,
                // so replaying episodes does not duplicate the entry.
                if (!favDb.containsVod(seriesItem.number, AppConstants.appKey)) {
                    favDb.addHistory(seriesItem, AppConstants.appKey);
                }
            }
        }  catch (Exception e){
            try{
                e.printStackTrace();
            }catch (Exception e2){
                e2.printStackTrace();
            }
        }

        Intent intent;
        SharedPreferences sharedPreferences = getSharedPreferences("playerPreferences", Activity.MODE_PRIVATE);
        // When no player has been saved, the Exo player is the default.
        String appPlayer = sharedPreferences.getString("appplayer", "vodexoplayer");

        String  movieTitle;

        // Both branches build the same title and differ only in the activity class they start.
        if (appPlayer.equals("vodexoplayer")) {
            // The parts are joined with no separator, so orgName "Show", season "2" and episode
            // "5" give "Show25".
            movieTitle=orgName + seasonNumber + episodeName;
            Log.d("MoviesVivaDramaDetailAc", "openPlayer: " + movieTitle);
            intent = new Intent(this, ExoMoviesPlayerActivity.class);
        } else {
            movieTitle=orgName + seasonNumber + episodeName;
            Log.d("MoviesVivaDramaDetailAc", "openPlayer: " + movieTitle);
            intent = new Intent(this, VlcMoviesPlayerActivity.class);
        }
        intent.putExtra("url", url);
        intent.putExtra("description", seriesDescription);
        intent.putExtra("logo", seriesItem.logo);
        intent.putExtra("name", movieTitle);
        intent.putExtra("orgName", orgName);
        intent.putExtra("cmd",cmd);
        intent.putExtra("epPos",episodePos);
        intent.putStringArrayListExtra("series",episodeNames);
        intent.putExtra("vodOrSeries", "series");
        intent.putExtra("seasonNameNumberIs", seasonNumber);
        // The player is started with request code 1002.
        startActivityForResult(intent, 1002);

    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tv_series_detail);
        Log.d("MoviesVivaDramaDetailAc", "onCreate: movies viva drama detail actiivty");



        // Goes fullscreen and hides the action bar before any content is shown.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().getDecorView().setSystemUiVisibility(View.GONE);
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }


        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            HomeActivity.hideSystemUi(this);
        }

        // The series data is read from static AppState fields that the previous screen must have
        // set, and nothing here checks them for null.
        seriesItem  = AppState.selectedSeriesItem;
        Category3 seriesCategory = AppState.selectedSeries;
        seriesDetails = AppState.selectedTvSeries;

        try {
            topLayout = (RelativeLayout) findViewById(R.id.top_relative_layout);
            // A null logo leaves the top layout's background unchanged, while an empty logo gets
            // the plain settings colour.
            if(seriesItem.logo!=null){
                if(seriesItem.logo.isEmpty()){
                    topLayout.setBackgroundColor(ContextCompat.getColor(TvSeriesDetailActivity.this, R.color.colorSettingBackground));
                }else {

                    // The logo is decoded at only 3 by 5 pixels and centre-cropped, so the
                    // drawable stretched over the top layout shows only a coarse wash of its
                    // colours.
                    Glide.with(this)
                            .load(seriesItem.logo).override(3, 5)
                            .centerCrop()
                            .into(new CustomTarget() {
                                @Override
                                public void onResourceReady(Object resource, Transition transition) {
                                    Drawable drawable = (Drawable)resource;
                                    topLayout.setBackground(drawable);

                                }

                                @Override
                                public void onLoadStarted(Drawable drawable) {
                                    topLayout.setBackgroundColor(ContextCompat.getColor(TvSeriesDetailActivity.this, R.color.colorSettingBackground));
                                }

                                @Override
                                public void onLoadFailed(Drawable drawable) {
                                    topLayout.setBackgroundColor(ContextCompat.getColor(TvSeriesDetailActivity.this, R.color.colorSettingBackground));
                                }

                                @Override
                                public void onLoadCleared(Drawable drawable) {

                                }
                            });
                }

            }
        } catch (Exception ex){
            topLayout.setBackgroundColor(ContextCompat.getColor(TvSeriesDetailActivity.this, R.color.colorSettingBackground));
            ex.printStackTrace();
        }

        try{
            // The views bound here are used by the rest of onCreate, so this call must run before
            // them.
            bindViews();
        }catch (Exception e){
            e.printStackTrace();
        }
        favDb = new FavTvSeriesHistoryDb(this);
        dateUtils = new DateHelper();
        backButton = (ImageView) findViewById(R.id.back_btn);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try{
                    finish();
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        });
        // The back button becomes visible one second after creation.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                try{
                    backButton.setVisibility(View.VISIBLE);
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        },1000);
        try {
            // The same logo is loaded into the poster with Picasso, sized to fit, with a
            // placeholder shown until it arrives.
            RequestCreator request = Picasso.with(this)
                    .load(seriesItem.logo);
            request.fit();
            request.placeholder(R.drawable.placeholderblue1);
            request.into(poster);
            // The literal string "null" as the added date is shown as a fixed "January 1970"
            // instead of going through date parsing.
            if(seriesItem.added.equals("null")){
                pubDate.setText("January 1970");
            } else{
                pubDate.setText(formatRelativeDate(dateUtils.toShortDate(seriesItem.added)));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        movieName.setText(seriesItem.name);

        try {
            Log.d("MoviesVivaDramaDetailAc", "onCreateView: " + seriesItem.imdbRating);
            // A missing, "null", empty or "N/A" rating gives zero stars.
            if (seriesItem.imdbRating == null || "null".equals(seriesItem.imdbRating) || seriesItem.imdbRating.isEmpty() || seriesItem.imdbRating.equalsIgnoreCase("N/A")) {
                ratingBar.setRating(0);
            } else {
                float rating = Float.parseFloat(seriesItem.imdbRating);
                // Halves the rating onto the bar's scale, so an IMDb 8.4 shows as 4.2.
                float result = rating / 2;
                Log.d("MoviesVivaDramaDetailAc", "onCreateView: " + result);
                ratingBar.setRating(result);
            }
        } catch (Exception e1) {
            e1.printStackTrace();
        }

        ageText.setText("PG - " + seriesItem.age);
        genreText.setText(seriesItem.category);
        yearText.setText(seriesItem.year);
        lengthText.setText(seriesItem.time);
        director.setText(seriesItem.director);
        actors.setText(seriesItem.actors);
        description.setText(seriesItem.description);


        episodesGrid=(GridView)findViewById(R.id.episodes_gridview);
        // The adapter is given the season's own list object, while episodeNames holds a separate
        // copy of it.
        EpisodeAdapter episodeAdapter =new EpisodeAdapter(this,R.layout.series_episode_listitems,seriesDetails.series);
        episodesGrid.setAdapter(episodeAdapter);

        episodesGrid.requestFocus();
        episodeNames.clear();
        episodeNames.addAll(seriesDetails.series);
        episodesGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            // Records the picked episode in the shared fields before the task starts, because
            // openPlayer reads them instead of taking them as parameters.
            public void onItemClick(AdapterView<?> adapter, View v, int position, long id) {
                episodePos=position;
                episodeName=seriesDetails.series.get(position);
                cmd=seriesDetails.cmd;
                Log.d("MoviesVivaDramaDetailAc", "onItemClick: " + seriesDetails.series.get(position));

                EpisodeLoadTask episodeLoadTask = new EpisodeLoadTask();
                episodeLoadTask.execute(seriesDetails.cmd, seriesDetails.series.get(position));

            }
        });

        seasonNumber=getIntent().getExtras().getString("seriesnumber");
        title=seriesItem.name;
        Log.d("MoviesVivaDramaDetailAc", "onCreate: " + seasonNumber);
        getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {

            @Override
            public void onSystemUiVisibilityChange(int visibility) {
                // When either the navigation or the fullscreen flag is cleared, the system UI is
                // hidden again after two seconds.
                if ((visibility & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) == 0
                        || (visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        public void run() {
                            // This code will always run on the UI thread, therefore is safe to modify UI elements.
                            HomeActivity.hideSystemUi(TvSeriesDetailActivity.this);
                        }
                    }, 2000);
                }
            }
        });

    }
    /**
     * Turns an added date in d/M/yyyy form into a label by counting days from it to today, with
     * today formatted the same way.
     */
    public final String formatRelativeDate(String addedDate) {
        Calendar cal = Calendar.getInstance();
        SimpleDateFormat fmt= new SimpleDateFormat("d/M/yyyy");
        String inActiveDate = fmt.format(cal.getTime());
        long days = dateUtils.daysBetween(addedDate,inActiveDate);
        // A count of 0 gives "Today", 1 gives "Yesterday" and 2 through 7 give "Last Week"; any
        // other count, negative ones included, falls through to month formatting.
        if(days==0){
            return "Today";
        } else if(days == 1){
            return "Yesterday";
        } else if(days == 2 || days==3 || days==4 || days==5 || days==6 || days==7){
            return "Last Week";
        }else {
            // Reformats the date as month and year, so "15/3/2016" becomes "March 2016".
            try {
                SimpleDateFormat formatter2 = new SimpleDateFormat("MMMM yyyy");
                SimpleDateFormat formatter1 = new SimpleDateFormat("d/M/yyyy");
                Date date = formatter1.parse(addedDate);

                Calendar calendar = Calendar.getInstance();
                calendar.setTime(date);
                String timeIs = formatter2.format(calendar.getTime());

                return timeIs;
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        // Reached only when the date cannot be parsed, and the literal "month" is returned.
        return "month";
    }
    /**
     * Looks up the detail views; fields not bound here, such as backButton and episodesGrid, are
     * bound directly in onCreate.
     */
    public final void bindViews() {
        movieName = (TextView) findViewById(R.id.movie_name_is);
        poster = (ImageView)findViewById(R.id.poster);
        ratingBar = (RatingBar) findViewById(R.id.rating_bar);
        ageText = (TextView) findViewById(R.id.age);
        genreText = (TextView) findViewById(R.id.genre);
        yearText = (TextView) findViewById(R.id.year);
        lengthText = (TextView) findViewById(R.id.length);
        director = (TextView) findViewById(R.id.director);
        actors = (TextView) findViewById(R.id.actors);
        description = (TextView) findViewById(R.id.description);
        pubDate=(TextView)findViewById(R.id.img_pub_date);

    }
    /**
     * Builds an episode's stream URL off the UI thread and hands it straight to openPlayer, using
     * params[0] as the command and params[1] as the episode name.
     */
    public class EpisodeLoadTask extends AsyncTask<String, Integer, String> {
        @Override
        public String doInBackground(String... params) {
            String cmd = params[0];
            String name = params[1];

            try {
                // The link comes from the portal MAC, current host and auth token held in
                // AuthRunnable, plus the episode's command and name, with an empty last argument.
                String url = StalkerProtocol.createVodLinkShort(AuthRunnable.portalMac, AuthRunnable.currentHost(), AuthRunnable.authToken, cmd, name,"");

                // "n/a" is passed as the description, and the series title as the display name.
                openPlayer(url,"n/a",title);
            } catch (Exception e) {
                e.printStackTrace();
            }

            // The result is unused, since the work is already done inside doInBackground.
            return "";
        }



        @Override
        public void onPostExecute(String result) {

        }
    }
    /**
     * Shows each episode name as one grid cell, reusing recycled views through a ViewHolder tag.
     */
    public class EpisodeAdapter extends ArrayAdapter<String> {
        public List<String> episodes;
        public LayoutInflater inflater;
        public EpisodeAdapter(Context context, int resource, List<String> objects)
        {
            super(context, resource, objects);
            this.episodes = objects;
            this.inflater = LayoutInflater.from(context);
        }
        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            ViewHolder holder = null;

            // A new cell inflates the layout and caches its label in a tag, and a recycled cell
            // gets its label back from that tag instead of searching again.
            if(convertView == null)
            {
                holder = new ViewHolder() ;

                convertView = inflater.inflate(R.layout.series_episode_listitems, null);

                holder.label = (TextView) convertView.findViewById(R.id.tvtext_item);

                convertView.setTag(holder);
            }
            else
            {
                holder = (ViewHolder) convertView.getTag();
            }

            // Concatenating with "" turns the name into the label text.
            holder.label.setText("" + episodes.get(position).toString());
            return convertView;
        }

    }

    /**
     * Caches a cell's label so getView skips findViewById on recycled views.
     */
    public class ViewHolder {
        public TextView label;
    }
}

/*
 * Shows the details of the title in AppState.selectedEntry, with a grid of its episodes. A tap
 * starts a PlayerLoader on a new thread, which gets a play link from the portal through
 * StalkerProtocol using the token and host shared in AuthRunnable. The loader hands back to the UI
 * thread. There, openPlayer either shows an error dialog or records the title in the history store
 * and starts the player named in the preferences. Starting a loader cancels the one before it, so
 * only the latest tap can open a player.
 */
package app.ui;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import app.database.FavMoviesDb;


import com.bumptech.glide.Glide;
import com.bumptech.glide.request.transition.Transition;
import com.dallafen.masa2017.ExoMoviesPlayerActivity;
import com.dallafen.masa2017.HomeActivity;
import com.dallafen.masa2017.MoviesActivity;
import com.dallafen.masa2017.R;
import com.dallafen.masa2017.VlcMoviesPlayerActivity;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import java.util.ArrayList;
import com.bumptech.glide.request.target.CustomTarget;

/**
 * Detail screen for a multi-episode title. It shows the metadata of AppState.selectedEntry and an
 * episode grid. It resolves a stream link on a background thread before opening the chosen player.
 */
public class MovieDramaDetailFragment extends Fragment {

    public RatingBar ratingBar;
    public TextView ageText;
    public TextView mpaaText;
    public TextView genreText;
    public TextView yearText;
    public TextView lengthText;
    public TextView directorText;
    public TextView actorsText;
    public TextView descriptionText;
    public TextView titleText;
    public ImageView posterImage;

    /**
     * Set from AppState.selectedEntry in onCreateView. It must not be null then, since several
     * reads of it below are outside any try block.
     */
    public Movie movie;
    public View rootView;
    public ArrayList<String> episodeList;
    public GridView episodesGrid;
    /**
     * Label of the episode tapped last; openPlayer appends it to the title it passes to the
     * player.
     */
    public String episodeName;
    /**
     * The loader for the latest tap, kept so that the next tap can cancel it.
     */
    public PlayerLoader playerLoader;
    /**
     * History of played titles; openPlayer inserts the current title here once per app key.
     */
    public FavMoviesDb playbackStore;
    public ImageView backButton;
    public RelativeLayout topLayout;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            String mParam1 = getArguments().getString("param1");
            String mParam2 = getArguments().getString("param2");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_movie_drama_detail, container, false);
        rootView = view;
        episodeList = new ArrayList<>();
        movie=AppState.selectedEntry;



        try {
            topLayout = (RelativeLayout) view.findViewById(R.id.top_relative_layout);
            // A null logo leaves the layout's own background, and an empty one gets the plain
            // setting colour.
            if (movie.logo != null) {

                if (movie.logo.isEmpty()) {
                    topLayout.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.colorSettingBackground));
                } else {
                    //applying poster wallpaper as background
                    Glide.with(getActivity())
                            .load(movie.logo)
                            .override(3, 5)
                            .centerCrop()
                            .into(new CustomTarget() {
                                // The poster is requested at 3 by 5 pixels. Stretched over the
                                // whole layout, it shows only the broad colours of the image.
                                @Override
                                public void onResourceReady(Object resource, Transition transition) {
                                    Drawable drawable = (Drawable) resource;
                                    topLayout.setBackground(drawable);
                                }

                                // The plain colour is shown while the image loads and stays if the
                                // load fails, so the top area has a colour both before the image
                                // arrives and in place of it.
                                @Override
                                public void onLoadStarted(Drawable drawable) {
                                    topLayout.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.colorSettingBackground));
                                }

                                @Override
                                public void onLoadFailed(Drawable drawable) {
                                    topLayout.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.colorSettingBackground));
                                }

                                @Override
                                public void onLoadCleared(Drawable drawable) {
                                }
                            });
                }
            }

        } catch (Exception e) {
            // Any failure above, including a null movie, falls back to the plain colour.
            topLayout.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.colorSettingBackground));
            e.printStackTrace();
        }



        try {
            // bindViews must run before the setText calls below. If it failed, those calls would
            // throw outside any try block.
            bindViews(view);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Opened here so that openPlayer can write the history; openPlayer checks it for null
        // before use.
        playbackStore = new FavMoviesDb(getActivity());

        backButton = (ImageView) view.findViewById(R.id.back_btn);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    // Back closes the whole host activity, not just this fragment.
                    getActivity().finish();
                }catch (Exception e){
                    e.printStackTrace();
                }

            }
        });


        try {
            // Loads the same logo into the poster view. fit() waits for the view's measured size,
            // and the placeholder shows until the image arrives.
            RequestCreator request = Picasso
                    .with(rootView.getContext())
                    .load(movie.logo);
            request.fit();
            request.placeholder(R.drawable.movies_pholder);
                    request.into(posterImage,null);
        }catch (Exception e){
            e.printStackTrace();
        }

        titleText.setText(movie.name);
        try {
            Log.d("MovieDramaDetailFragmen", "onCreateView: "+movie.imdbRating);
            // The rating arrives as text. Null, the word "null" or an empty string gives zero
            // stars, "N/A" leaves the bar as it is, and any other value is halved, so "7.4" gives
            // 3.7. Text that is not a number throws in parseFloat and is caught, which also leaves
            // the bar unchanged.
            if (movie.imdbRating == null || movie.imdbRating.equals("null")  || movie.imdbRating.isEmpty() ) {
                ratingBar.setRating(0f);
            } else {
                if (!movie.imdbRating.equals("N/A")) {
                    float vl= Float.parseFloat(movie.imdbRating) / 2f;
                    Log.d("MovieDramaDetailFragmen", "onCreateView: "+vl);
                    ratingBar.setRating(vl);

                }}
        }catch (Exception e)
        {
            e.printStackTrace();
        }

        // The age gets a fixed "PG - " prefix, e.g. "PG - 13".
        ageText.setText("PG - " + movie.age);
        mpaaText.setText(movie.mpaaRating);
        genreText.setText(movie.category);
        yearText.setText(movie.year);
        lengthText.setText(movie.time);
        directorText.setText(movie.director);
        actorsText.setText(movie.actors);
        descriptionText.setText(movie.description);

        // Copies movie.series into the list the grid adapter holds. movie.series must not be null,
        // since addAll would throw outside any try block.
        episodeList.clear();
        episodeList.addAll(movie.series);
        Log.d("MovieDramaDetailFragmen", "onCreateView: "+episodeList);

        episodesGrid = (GridView) view.findViewById(R.id.episodes_gridview);
        episodesGrid.setAdapter(new EpisodeGridAdapter(rootView.getContext() , episodeList));
        episodesGrid.requestFocus();
        episodesGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                try {
                    if (movie != null) {
                        String[] split = movie.cmd.split(" ");
                        // The tapped label is stored in movie.note, which PlayerLoader sends as
                        // the link type. MoviesActivity gets the one-based episode number, so
                        // tapping the first cell sets searchQuery to "1".
                        movie.note = episodeList.get(position);
                        MoviesActivity.searchQuery = String.valueOf(position + 1);
                        MoviesActivity.sInitialized = true;
                        episodeName=episodeList.get(position);
                        // Marking the old loader cancelled ends its retry loop after its current
                        // pass and keeps it from opening a player, so two quick taps open only the
                        // second episode.
                        if(playerLoader!=null){
                            playerLoader.cancelled=true;
                        }

                        playerLoader = new PlayerLoader(getActivity(), split[split.length-1], movie);
                        // The network work runs on a plain thread that nothing joins. The fragment
                        // reaches it only through the cancelled flag and the UI callback.
                        new Thread(playerLoader).start();

                    }
                }catch (Exception e){
                    e.printStackTrace();
                }


            }
        });

        return view;
    }

    public final void bindViews(View view) {
        titleText = (TextView) view.findViewById(R.id.movie_name_is);
        posterImage = (ImageView) view.findViewById(R.id.poster);
        ratingBar = (RatingBar) view.findViewById(R.id.rating_bar);
        ageText = (TextView) view.findViewById(R.id.age);
        mpaaText = (TextView) view.findViewById(R.id.mpaa);
        genreText = (TextView) view.findViewById(R.id.genre);
        yearText = (TextView) view.findViewById(R.id.year);
        lengthText = (TextView) view.findViewById(R.id.length);
        directorText = (TextView) view.findViewById(R.id.director);
        actorsText = (TextView) view.findViewById(R.id.actors);
        descriptionText = (TextView) view.findViewById(R.id.description);
    }


    /**
     * Resolves a play link for one tap. It is an inner class so it can call the fragment's
     * getActivity, isAdded and openPlayer. The UI thread sets cancelled and this thread reads it.
     */
    public class PlayerLoader implements Runnable {

        /**
         * The link from the last request, or empty if the portal session could not be set up.
         */
        public String result;
        public Context context;
        public Movie movie;
        public boolean cancelled;

        public PlayerLoader(Context c, String streamId, Movie m) {
            context = c;
            movie =m;
        }

        @Override
        public void run() {

            // ok starts true, so the first pass handshakes only when no token is shared yet.
            boolean ok = true;
            result = "";
            int retries = 0;
            do {
                // handshake again on a retry or when there is no token yet
                if (!ok || AuthRunnable.authToken == null) {
                    String token = StalkerProtocol.handshake(AuthRunnable.portalMac, AuthRunnable.currentHost());
                    AuthRunnable.authToken = token;
                    int r = StalkerProtocol.getProfile(AuthRunnable.portalMac, AuthRunnable.currentHost(), token, context);
                    // When the profile result is 2 and the host config uses credentials, doAuth
                    // runs and the profile is read again, which must then return 0. Any other
                    // non-zero result, or a failed login, clears the shared token so the next
                    // attempt starts with a handshake, and leaves the loop with an empty result.
                    if (r == 2 && AuthRunnable.hostConfig.useCredentials) {
                        if (!StalkerProtocol.doAuth(AuthRunnable.portalMac, AuthRunnable.currentHost(), token, AuthRunnable.hostConfig.username, AuthRunnable.hostConfig.password)
                                || StalkerProtocol.getProfile(AuthRunnable.portalMac, AuthRunnable.currentHost(), token, context) != 0) {
                            AuthRunnable.authToken = null;
                            // The break still falls through to the UI step below, so openPlayer
                            // runs with an empty result unless the loader was cancelled.
                            break;
                        }
                    } else if (r != 0) {
                        AuthRunnable.authToken = null;
                        break;
                    }
                }
				// A movie.cmd that is a full stream URL is replaced by the path "/media/<id>.mpg",
				// e.g. "/media/42.mpg" for id 42; any other cmd is sent as it is.
				String url = "/media/" + movie.id + ".mpg";
				String type = movie.note;
				if(!movie.cmd.startsWith("http://") && !movie.cmd.startsWith("https://") && !movie.cmd.startsWith("rtmp://") && !movie.cmd.startsWith("rtsp://")) {
					url = movie.cmd;
				}

            result = StalkerProtocol.createVodLinkShort(AuthRunnable.portalMac, AuthRunnable.currentHost(), AuthRunnable.authToken, url, type, "");
                ok = true;
                // A 403 leads to one retry with a fresh handshake. The first 403 sets retries to 1
                // and clears ok; the second sets it to 2 and ends the loop, so at most two link
                // requests are made.
                if (StalkerProtocol.lastError == 403) {
                    retries++;
                    if (retries < 2) {
                        ok = false;
                    }
                }

            } while (!ok && !cancelled);

            // A cancelled loader exits without touching the UI, so only the latest tap opens a
            // player. A fragment that has left its activity opens none either.
            final Activity activity = getActivity();
            if(cancelled || activity == null){
                return;
            }

            // isAdded is checked again on the UI thread because the fragment can be detached
            // between posting this and running it.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (isAdded()) openPlayer(movie, result);
                }

            });
        }
    }

    /**
     * Runs on the UI thread. StalkerProtocol.lastError from the last request decides between an
     * error dialog and the player.
     */
    public void openPlayer(Movie movie , String url){


        // Any non-zero lastError shows the dialog and returns without starting a player or writing
        // history.
        if(StalkerProtocol.lastError!=0){
            AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).create();
            alertDialog.setTitle("Error");
            alertDialog.setMessage("Cannot Play at this time. please try later.");
            alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                }
            });
            alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialogInterface) {
                    // After the dialog closes, the system bars are hidden again.
                    HomeActivity.hideSystemUi(getActivity());
                    Log.d("MovieDramaDetailFragmen", "onDismiss: ");
                }
            });
            try {
                // An exception from show is dropped, leaving neither a dialog nor a player.
                alertDialog.show();
            }catch (Exception e){

            }
            return;
        }

        // A null or empty link falls back to the raw movie.cmd.
        if(url==null || url.isEmpty()){
            url=movie.cmd;
        }
        Log.d("Robin", "go to player...");

        int vId=movie.id;
        // The actors text is what goes to the player as its description.
        String description=movie.actors;
        String logo=movie.logo;
        String orgName=movie.name;
        //insert the played movie into the db
        try {
            // this.movie is the fragment's title, the same object the loader was given. It is
            // inserted only if its id is not yet stored for the current app key, so replays add no
            // duplicates.
            if(playbackStore != null)
            if(this.movie!= null && !playbackStore.containsMovieId(this.movie.id, AppConstants.appKey)){
                playbackStore.insertMovie(this.movie, AppConstants.appKey);

            }

        }catch (Exception e){
            try {
                e.printStackTrace();
            }catch (Exception e1){
                e1.printStackTrace();
            }

        }

        // The player gets the title and the episode joined by an underscore, e.g. "Show_Episode
        // 3".
        String name= movie.name + "_" + episodeName;
        Log.d("MovieDramaDetailFragmen", "openPlayer: "+name);

        //decide to open player according to use selects
        SharedPreferences playerSelectPref = getActivity().getSharedPreferences("playerPreferences", Context.MODE_PRIVATE);
        // "vodexoplayer", which is also the default when nothing is stored, opens
        // ExoMoviesPlayerActivity. Any other stored value opens VlcMoviesPlayerActivity. Both get
        // the same extras.
        String playerName = playerSelectPref.getString("appplayer", "vodexoplayer");
        if(playerName.equals("vodexoplayer")){
            Intent mPlayerActivity = new Intent(getActivity(),ExoMoviesPlayerActivity.class);
            mPlayerActivity.putExtra("url",url);
            mPlayerActivity.putExtra("vId",vId);
            mPlayerActivity.putExtra("description",description);
            mPlayerActivity.putExtra("logo",logo);
            mPlayerActivity.putExtra("name",name);
            mPlayerActivity.putExtra("orgName",orgName);
            mPlayerActivity.putExtra("vodOrSeries","vod");
            startActivityForResult(mPlayerActivity, 0);

        }else{
            Intent mPlayerActivity = new Intent(getActivity(), VlcMoviesPlayerActivity.class);
            mPlayerActivity.putExtra("url",url);
            mPlayerActivity.putExtra("vId",vId);
            mPlayerActivity.putExtra("description",description);
            mPlayerActivity.putExtra("logo",logo);
            mPlayerActivity.putExtra("name", name);
            mPlayerActivity.putExtra("orgName",orgName);
            mPlayerActivity.putExtra("vodOrSeries","vod");
            startActivityForResult(mPlayerActivity, 0);

        }

    }
}

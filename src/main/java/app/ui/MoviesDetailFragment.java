/*
 * Shows the movie held in AppState.selectedEntry and plays it from its play button. onCreateView
 * binds the views once and fills them with a Glide header background, a Picasso poster, a halved
 * rating and the text fields. onActivityResult refills them when the player started with request
 * code 78 returns. A tap follows one of three paths: a locked movie waits for the parental PIN, a
 * movie that needsLinkCreation gets a portal link on a LinkFetchTask thread that posts to
 * playMovie, and any other movie goes straight to startPlayer, which picks the VLC or Exo player
 * from preferences.
 */
package app.ui;

import android.app.Activity;
import android.app.Dialog;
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
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import app.database.FavMoviesDb;

import com.dallafen.masa2017.ExoMoviesPlayerActivity;
import com.dallafen.masa2017.R;
import com.dallafen.masa2017.VlcNewMoviesPlayerActivity;
import androidx.appcompat.app.AlertDialog;
import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

public class MoviesDetailFragment extends Fragment {

    public View rootView;
    public Button playButton;
    public ImageView backButton;


    public ImageView posterImage;
    public TextView movieNameText;
    public RatingBar ratingBar;
    public TextView ageText;
    public TextView mpaaText;
    public TextView genreText;
    public TextView yearText;
    public TextView lengthText;
    public TextView directorText;
    public TextView actorsText;
    public TextView descriptionText;

    public RelativeLayout topLayout;

    /**
     * Read from the "mIndex" and "catIndex" arguments and passed on to the player as extras of the
     * same names. movieIndex may be replaced by AppState.selectedMovieIndex after the player
     * returns.
     */
    public int movieIndex;
    public int categoryIndex;

    /**
     * Created in onCreateView. startPlayer adds the current movie to it unless that movie's id is
     * already stored.
     */
    public FavMoviesDb recentStore;
    public Movie movie;
    /**
     * The fetch last started from the play button. A new tap marks it cancelled, so only the
     * newest of these fetches can start the player.
     */
    public LinkFetchTask task;
    /**
     * The locked movie that is waiting for a correct PIN in the lock dialog.
     */
    public Movie pendingMovie;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            getArguments().getString("param1");
            getArguments().getString("param2");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment

        rootView = inflater.inflate(R.layout.fragment_movies_detail, container, false);

        // AppState.selectedEntry must be set and the fragment must have arguments, since both are
        // used here without a null check. A null movie gets past the try blocks below but fails
        // when its name is set.
        movie = AppState.selectedEntry;
        movieIndex = getArguments().getInt("mIndex");
        categoryIndex = getArguments().getInt("catIndex");


        try {

            topLayout = (RelativeLayout) rootView.findViewById(R.id.top_relative_layout);
            // A null logo leaves the header untouched and an empty one gets the settings
            // background color. Any other value is loaded by Glide at 3 by 5 pixels,
            // centre-cropped, and set as the header background once ready. While it loads, or
            // after a failure, the settings color shows instead.
            if (movie.logo != null) {
                if (movie.logo.isEmpty()) {
                    topLayout.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.colorSettingBackground));
                } else {
                    ((RequestBuilder) ((RequestBuilder) Glide.with(getActivity())
                            .load(movie.logo)
                            .override(3, 5))
                            .centerCrop())
                            .into(new CustomTarget() {

                                @Override
                                public void onLoadCleared(Drawable placeholder) {
                                }

                                @Override
                                public void onLoadStarted(Drawable errorDrawable) {
                                    topLayout.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.colorSettingBackground));
                                }

                                @Override
                                public void onLoadFailed(Drawable placeholderDrawable) {
                                    topLayout.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.colorSettingBackground));
                                }

                                @Override
                                public void onResourceReady(Object resource, Transition options) {

                                    Drawable dr = (Drawable) resource;
                                    topLayout.setBackground(dr);

                                }
                            });
                }
            }
        } catch (Exception e) {
            // Reached if setting up the load throws, for example when the movie itself is null.
            topLayout.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.colorSettingBackground));
            e.printStackTrace();
        }
        playButton = (Button) rootView.findViewById(R.id.play_movie_button);

        try {
            bindViews(rootView);
        } catch (Exception e) {
            e.printStackTrace();
        }
        recentStore = new FavMoviesDb(getActivity());
        backButton = (ImageView) rootView.findViewById(R.id.back_btn);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    getActivity().finish();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        try {
            // The poster is loaded separately by Picasso, resized to fit the ImageView, with a
            // placeholder shown until the image arrives.
            RequestCreator imageRequest = Picasso.with(rootView.getContext())
                    .load(movie.logo);
            imageRequest.fit();
            imageRequest.placeholder(R.drawable.placeholderblue1);
            imageRequest.into(posterImage);

        } catch (Exception e) {
            e.printStackTrace();
        }

        movieNameText.setText(movie.name);
        try {
            Log.d("MoviesSingleFragment", "onCreateView: " + movie.imdbRating);

            // The rating is halved, so "7.4" shows 3.7 stars. An exact "N/A" leaves the bar as it
            // is, and text that is not a number throws inside Float.parseFloat and is only logged.
            if (movie.imdbRating != null && !movie.imdbRating.equals("null") && !movie.imdbRating.isEmpty()) {

                if (!movie.imdbRating.equals("N/A")) {

                    float imdbRate = Float.parseFloat(movie.imdbRating) / 2.0f;

                    Log.d("MoviesSingleFragment", "onCreateView: " + imdbRate);
                    ratingBar.setRating(imdbRate);

                }
            } else {

                ratingBar.setRating(0.0f);

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The text fields are set straight from the movie, and age gets a "PG - " prefix; for
        // example, age "13" shows "PG - 13".
        ageText.setText("PG - " + movie.age);
        mpaaText.setText(movie.mpaaRating);
        genreText.setText(movie.category);
        yearText.setText(movie.year);
        lengthText.setText(movie.time);
        directorText.setText(movie.director);
        actorsText.setText(movie.actors);
        descriptionText.setText(movie.description);


        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {


                // The movie is read again at tap time, so a tap after onActivityResult uses the
                // refreshed entry.
                final Movie movie = MoviesDetailFragment.this.movie;
                if (movie.locked) {
                    pendingMovie = movie;
                    showLockDialog();
                } else if (movie.needsLinkCreation()) {
                    // Only the fetch held in task is marked cancelled. Its thread stops retrying
                    // after its current pass and posts nothing.
                    if (task != null) task.cancelled = true;
                    task = new LinkFetchTask(getActivity(), MoviesDetailFragment.this.movie.cmd, MoviesDetailFragment.this.movie);
                    new Thread(task).start();
                } else {
                    startPlayer(movie.id, movie.cmd, movie.description, movie.logo, movie.name);
                }

            }


        });


        return rootView;
    }

    public final void bindViews(View rootView) {
        movieNameText = (TextView) rootView.findViewById(R.id.movie_name_is);
        posterImage = (ImageView) rootView.findViewById(R.id.poster);
        ratingBar = (RatingBar) rootView.findViewById(R.id.rating_bar);
        ageText = (TextView) rootView.findViewById(R.id.age);
        mpaaText = (TextView) rootView.findViewById(R.id.mpaa);
        genreText = (TextView) rootView.findViewById(R.id.genre);
        yearText = (TextView) rootView.findViewById(R.id.year);
        lengthText = (TextView) rootView.findViewById(R.id.length);
        directorText = (TextView) rootView.findViewById(R.id.director);
        actorsText = (TextView) rootView.findViewById(R.id.actors);
        descriptionText = (TextView) rootView.findViewById(R.id.description);

    }

    /**
     * Called on the UI thread by LinkFetchTask. Any non-zero StalkerProtocol.lastError shows an
     * error dialog instead of playing, and errors from showing that dialog are ignored. Otherwise
     * a null or empty directLink falls back to the movie's own cmd.
     */
    public void playMovie(Movie movie, String directLink) {
        if (StalkerProtocol.lastError != 0) {
            AlertDialog.Builder builder;
            AlertDialog dialog;
            builder = new AlertDialog.Builder(getActivity());
            dialog = builder.create();
            dialog.setTitle("Error");
            dialog.setMessage("Cannot Play at this time. please try later.");
            dialog.setButton(DialogInterface.BUTTON_NEGATIVE, "OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {

                }
            });
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialogInterface) {
                    Log.d("MoviesSingleFragment", "onDismiss: ");
                }
            });
            try {
                dialog.show();
            } catch (Exception e) {

            }
            return;
        }


        String url = directLink == null || directLink.isEmpty() ? movie.cmd : directLink;
        Log.d("Rowan", "go to player...");
        startPlayer(movie.id, url, movie.description, movie.logo, movie.name);
    }


    /**
     * Handles the return from the player that startPlayer opened with request code 78; other codes
     * are ignored. The fragment re-reads AppState.selectedEntry and refills every view, so
     * whatever entry is selected when the player returns is the one shown. A selectedMovieIndex of
     * -1 keeps the current index.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {


        if (requestCode == 78) {


            movie = AppState.selectedEntry;

            if (movie != null) {
                try {
                    if (AppState.selectedMovieIndex != -1) {
                        movieIndex = AppState.selectedMovieIndex;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                try {
                    if (movie.logo != null) {

                        if (movie.logo.isEmpty()) {
                            topLayout.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.colorSettingBackground));
                        } else {
                            ((RequestBuilder) ((RequestBuilder) Glide.with(getActivity())
                                    .load(movie.logo)
                                    .override(3, 5))
                                    .centerCrop())
                                    .into(new CustomTarget() {

                                        @Override
                                        public void onLoadCleared(Drawable placeholder) {
                                        }

                                        @Override
                                        public void onLoadStarted(Drawable errorDrawable) {
                                            topLayout.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.colorSettingBackground));
                                        }

                                        @Override
                                        public void onLoadFailed(Drawable placeholderDrawable) {
                                            topLayout.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.colorSettingBackground));
                                        }

                                        @Override
                                        public void onResourceReady(Object resource, Transition options) {

                                            Drawable dr = (Drawable) resource;
                                            topLayout.setBackground(dr);

                                        }
                                    });
                        }
                    }
                } catch (Exception e) {
                    topLayout.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.colorSettingBackground));
                    e.printStackTrace();
                }

                try {
                    movieNameText.setText(movie.name);
                    RequestCreator imageRequest = Picasso.with(rootView.getContext())
                            .load(movie.logo);
                    imageRequest.fit();
                    imageRequest.placeholder(R.drawable.placeholderblue1);
                    imageRequest.into(posterImage);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                try {
                    Log.d("MoviesSingleFragment", "onCreateView: " + movie.imdbRating);

                    // Unlike onCreateView, here "N/A" in any letter case sets the bar to 0, as do
                    // null, "null" and empty. Numbers are halved the same way.
                    if (movie.imdbRating != null && !movie.imdbRating.equals("null") && !movie.imdbRating.isEmpty() && !(movie.imdbRating.equalsIgnoreCase("N/A"))) {

                        float imdbRate = Float.parseFloat(movie.imdbRating) / 2.0f;

                        Log.d("MoviesSingleFragment", "onCreateView: " + imdbRate);
                        ratingBar.setRating(imdbRate);
                    } else {

                        ratingBar.setRating(0.0f);

                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                ageText.setText("PG - " + movie.age);
                mpaaText.setText(movie.mpaaRating);
                genreText.setText(movie.category);
                yearText.setText(movie.year);
                lengthText.setText(movie.time);
                directorText.setText(movie.director);
                actorsText.setText(movie.actors);
                descriptionText.setText(movie.description);

            }
        }
    }

    /**
     * Runs off the UI thread to get a playable link from the portal through StalkerProtocol. It
     * re-authenticates with the shared AuthRunnable token when needed and hands the result to
     * playMovie on the UI thread.
     */
    public class LinkFetchTask implements Runnable {
        /**
         * Checked at the end of each loop pass and again before the result is posted.
         */
        public boolean cancelled;
        /**
         * The link from the last createVodLinkShort call, or empty if authentication ended the
         * loop first.
         */
        public String link;
        public Context context;
        public Movie movie;

        public LinkFetchTask(Context cntx, String directPath, Movie mv) {
            context = cntx;
            movie = mv;
        }

        @Override
        public void run() {
            link = "";
            boolean retry = false;
            // Counts 403 answers from the portal. The first one sets retry and the second ends the
            // loop, so at most two link requests are made.
            int authErrors = 0;

            do {
                // Authenticate again on retry or when no token is present yet.
                if (retry || AuthRunnable.authToken == null) {
                    // The new token replaces the shared one before the profile is checked, and it
                    // is cleared if the profile fails.
                    String token = StalkerProtocol.handshake(
                            AuthRunnable.portalMac,
                            AuthRunnable.currentHost());
                    AuthRunnable.authToken = token;

                    int r = StalkerProtocol.getProfile(
                            AuthRunnable.portalMac,
                            AuthRunnable.currentHost(),
                            token,
                            context);

                    // A profile result of 2 with credentials configured triggers a login followed
                    // by a second profile check; a failed login skips that check. Any failure
                    // clears the shared token and breaks out with link still empty. A non-zero
                    // result without credentials does the same.
                    if (r == 2 && AuthRunnable.hostConfig.useCredentials) {
                        if (!StalkerProtocol.doAuth(
                                AuthRunnable.portalMac,
                                AuthRunnable.currentHost(),
                                token,
                                AuthRunnable.hostConfig.username,
                                AuthRunnable.hostConfig.password)
                                || StalkerProtocol.getProfile(
                                AuthRunnable.portalMac,
                                AuthRunnable.currentHost(),
                                token,
                                context) != 0) {
                            AuthRunnable.authToken = null;
                            break;
                        }
                    } else if (r != 0) {
                        AuthRunnable.authToken = null;
                        break;
                    }
                }

                // By default the portal is asked for "/media/<id>.mpg", for example
                // "/media/42.mpg" for id 42. A cmd without an http, https, rtmp or rtsp scheme is
                // sent as it is instead.
                String radd = "/media/" + movie.id + ".mpg";
                String note = movie.note;

                if (!movie.cmd.startsWith("http://")
                        && !movie.cmd.startsWith("https://")
                        && !movie.cmd.startsWith("rtmp://")
                        && !movie.cmd.startsWith("rtsp://")) {
                    radd = movie.cmd;
                }

                // The shared AuthRunnable.authToken is used here rather than the local token, so
                // on a first pass an existing token is reused without a handshake.
                link = StalkerProtocol.createVodLinkShort(
                        AuthRunnable.portalMac,
                        AuthRunnable.currentHost(),
                        AuthRunnable.authToken,
                        radd,
                        note,
                        "");

                // Retry once with a fresh token when the portal answers 403.
                if (StalkerProtocol.lastError == 403 && ++authErrors < 2) {
                    retry = true;
                } else {
                    retry = false;
                }
            } while (retry && !cancelled);

            // A cancelled task posts nothing, so a superseded fetch never starts the player.
            // Nor does a fetch that ends after the fragment has left its activity.
            final Activity activity = getActivity();
            if (cancelled || activity == null) return;

            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // isAdded is checked again on the UI thread because the fragment can be
                    // removed between posting and running.
                    if (isAdded()) playMovie(movie, link);
                }
            });
        }
    }

    /**
     * Opens the chosen player for the movie with request code 78, so onActivityResult refreshes
     * this screen on return. Before that, the fragment's current movie (not the vId given) is
     * added to the recent store if its id is not there yet. Store errors are only logged.
     */
    public void startPlayer(int vId, String url, String description, String logo, String mName) {
        try {

            if (recentStore != null && movie != null && !recentStore.containsMovieId(movie.id, AppConstants.appKey)) {
                recentStore.insertMovie(movie, AppConstants.appKey);
            }
        } catch (Exception e) {
            try {
                e.printStackTrace();
            } catch (Exception e1) {
                e1.printStackTrace();
            }
        }


        SharedPreferences pr = getActivity().getSharedPreferences("playerPreferences", Context.MODE_PRIVATE);
        // Only the value "vodvlcplayer" picks the VLC player. The default "vodexoplayer" and any
        // other value pick the Exo player, and both players get the same extras.
        String player = pr.getString("appplayer", "vodexoplayer");
        Intent playerIntent;
        if (player.equals("vodvlcplayer")) {
            playerIntent = new Intent(getActivity(), VlcNewMoviesPlayerActivity.class);
            playerIntent.putExtra("url", url);
            playerIntent.putExtra("vId", vId);
            playerIntent.putExtra("description", description);
            playerIntent.putExtra("logo", logo);
            playerIntent.putExtra("name", mName);
            playerIntent.putExtra("orgName", mName);
            playerIntent.putExtra("vodOrSeries", "vod");
            playerIntent.putExtra("mIndex", movieIndex);


        } else {
            playerIntent = new Intent(getActivity(), ExoMoviesPlayerActivity.class);
            playerIntent.putExtra("url", url);

            playerIntent.putExtra("vId", vId);
            playerIntent.putExtra("description", description);
            playerIntent.putExtra("logo", logo);
            playerIntent.putExtra("name", mName);
            playerIntent.putExtra("orgName", mName);
            playerIntent.putExtra("vodOrSeries", "vod");
            playerIntent.putExtra("mIndex", movieIndex);

        }


        // These extras are common to both players and are added after the player is chosen.
        playerIntent.putExtra("catIndex", categoryIndex);
        playerIntent.putExtra("sFocus", "natural");
        playerIntent.putExtra("portal", "stalkerplay");


        startActivityForResult(playerIntent, 78);

    }


    /**
     * Asks for the parental PIN for pendingMovie in a borderless dialog. Any error while building
     * the dialog is only logged, and then no dialog appears.
     */
    public void showLockDialog() {

        try {

            final Dialog openDialog = new Dialog(getActivity());
            LayoutInflater inflater = getActivity().getLayoutInflater();
            View lockview = inflater.inflate(R.layout.lock_dialog, null);
            final EditText pinInput = (EditText) lockview.findViewById(R.id.lock_et);
            Button ok_Button = (Button) lockview.findViewById(R.id.lock_ok_button);
            Button cancel_button = (Button) lockview.findViewById(R.id.lock_cancel_button);

            openDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            openDialog.setContentView(lockview);
            try {
                openDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
            } catch (Exception e) {
                e.printStackTrace();
            }

            ok_Button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Empty or whitespace-only input only shows a toast and the dialog stays open,
                    // as it also does after a wrong PIN.
                    if (pinInput.getText().toString().equals("") || pinInput.getText().toString().trim().isEmpty()) {
                        Toast.makeText(getActivity(), "Field cannot be empty", Toast.LENGTH_SHORT).show();
                    } else if (pinInput.getText().toString().equals(StalkerProtocol.parentPassword)) {
                        // A correct PIN with no pending movie does nothing except clear the field
                        // and leave the dialog open.
                        if (pendingMovie != null) {
                            if (openDialog.isShowing()) {
                                openDialog.dismiss();
                            }

                            if (pendingMovie.needsLinkCreation()) {
                                // The last space-separated token of cmd is passed as the direct
                                // path; for example, "a b c" gives "c". This fetch is not stored
                                // in task, and the return leaves pendingMovie set.
                                String[] directCmd = pendingMovie.cmd.split(" ");
                                new Thread(new LinkFetchTask(getActivity(), directCmd[directCmd.length - 1], pendingMovie)).start();
                                return;
                            }
                            Movie movie = pendingMovie;
                            startPlayer(movie.id, movie.cmd, movie.description, movie.logo, movie.name);
                        }
                        pendingMovie = null;
                    } else {

                        Toast.makeText(getActivity(), "Incorrect Pin", Toast.LENGTH_SHORT).show();
                    }
                }
            });

            // Cancelling only closes the dialog. pendingMovie keeps its value until a correct PIN
            // clears it or another locked tap replaces it.
            cancel_button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    if (openDialog.isShowing()) {
                        openDialog.dismiss();
                    }
                }
            });

            openDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

}

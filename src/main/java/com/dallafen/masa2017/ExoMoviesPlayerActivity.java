package com.dallafen.masa2017;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.ui.PlayerControlView;
import com.google.android.exoplayer2.ui.PlayerView;

import java.util.ArrayList;

import app.ui.AuthRunnable;
import app.ui.StalkerProtocol;

/**
 * ExoPlayer VOD player of the movie and series screens. Plays "url" (or the link that the portal
 * makes for "cmd" when no url is given) with the player's own controls and seek bar. With a
 * "series" list and a "cmd", the end of an episode plays the next one (epPos counts down, as in
 * PlayerActivity). The player is released when the screen leaves.
 */
public class ExoMoviesPlayerActivity extends AppCompatActivity {

    public SimpleExoPlayer player;
    public PlayerView playerView;
    public TextView titleView;
    public String streamUrl;
    public String description;
    public String logo;
    public String name;
    public String orgName;
    public String vodOrSeries;
    public String command = "";
    public int videoId;
    public int movieIndex;
    public int episodeIndex;
    public ArrayList<String> episodeList = new ArrayList<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_exo_movies_player);
        HomeActivity.hideSystemUi(this);
        streamUrl = getIntent().getStringExtra("url");
        videoId = getIntent().getIntExtra("vId", 0);
        description = getIntent().getStringExtra("description");
        logo = getIntent().getStringExtra("logo");
        name = getIntent().getStringExtra("name");
        orgName = getIntent().getStringExtra("orgName");
        vodOrSeries = getIntent().getStringExtra("vodOrSeries");
        movieIndex = getIntent().getIntExtra("mIndex", 0);
        episodeIndex = getIntent().getIntExtra("epPos", 0);
        if (getIntent().hasExtra("cmd")) {
            command = getIntent().getStringExtra("cmd");
        }
        if (getIntent().hasExtra("series")) {
            episodeList = getIntent().getStringArrayListExtra("series");
        }
        titleView = findViewById(R.id.movie_name_is);
        titleView.setText(name);
        playerView = findViewById(R.id.video_view);
        // the title shows and hides with the player's controls
        playerView.setControllerVisibilityListener(new PlayerControlView.VisibilityListener() {
            @Override
            public void onVisibilityChange(int visibility) {
                titleView.setVisibility(visibility);
            }
        });
        player = new SimpleExoPlayer.Builder(this).build();
        player.addListener(new Player.Listener() {
            @Override
            public void onPlaybackStateChanged(int state) {
                // the next episode of the list, as PlayerActivity does
                if (state == Player.STATE_ENDED && command != null && !command.isEmpty() && episodeIndex > 0 && episodeIndex < episodeList.size()) {
                    new LinkTask().execute(command, episodeList.get(--episodeIndex));
                }
            }
        });
        playerView.setPlayer(player);
        if (streamUrl == null || streamUrl.isEmpty()) {
            new LinkTask().execute(command, episodeIndex < episodeList.size() ? episodeList.get(episodeIndex) : "");
        } else {
            play(streamUrl);
        }
    }

    public void play(String url) {
        streamUrl = url;
        player.setMediaItem(MediaItem.fromUri(url));
        player.prepare();
        player.setPlayWhenReady(true);
    }

    @Override
    public void onDestroy() {
        player.release();
        super.onDestroy();
    }

    /** params[0] is the cmd, params[1] the episode: the portal's link for them is played. */
    public class LinkTask extends AsyncTask<String, Integer, String> {
        @Override
        protected String doInBackground(String... params) {
            return StalkerProtocol.createVodLinkShort(AuthRunnable.portalMac, AuthRunnable.currentHost(), AuthRunnable.authToken, params[0], params[1], "");
        }

        @Override
        protected void onPostExecute(String link) {
            if (!isDestroyed() && link != null && !link.isEmpty()) {
                play(link);
            }
        }
    }
}

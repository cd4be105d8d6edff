package com.dallafen.masa2017;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.ui.PlayerControlView;

import app.ui.AppConstants;
import app.ui.ChannelStore;
import app.ui.ExoRunTimeFirstFocusListener;
import app.ui.ExoRunTimeSecondFocusListener;
import app.ui.ExoRunTimeThirdFocusListener;
import app.ui.ExoTvSeriesFocusListener;
import app.ui.ExoTvSeriesFocusListenerB;
import app.ui.model.Episode;
import app.ui.model.EpisodeGroup;

/**
 * ExoPlayer player of a player-API series episode (SeriesEpisodeClickListener, request 99). It plays
 * "url" as ExoMoviesPlayerActivity does; at the end of the episode it plays the next one of season
 * "seasonNo" ("epPos" is the episode's place in ChannelStore.episodeGroupsBySeason). Its episode bar (previous,
 * play/pause, next, back and forward 10 s) shows and hides with the player's controls; the dot
 * beside a control shows while it has focus.
 */
public class ExoRunTimeTvSeriesPlayerActivity extends ExoMoviesPlayerActivity implements View.OnClickListener {

    public View controlsBar;
    public View firstFocusView;
    public View secondFocusView;
    public View thirdFocusView;
    public View primaryOptionButton;
    public View secondaryOptionButton;
    public View firstFocusIndicator;
    public View secondFocusIndicator;
    public View thirdFocusIndicator;
    public View primaryOptionIndicator;
    public View secondaryOptionIndicator;
    public int seasonNumber;

    public Player.Listener nextEpisodeListener = new Player.Listener() {
        @Override
        public void onPlaybackStateChanged(int state) {
            if (state == Player.STATE_ENDED) {
                playEpisode(episodeIndex + 1);
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        seasonNumber = getIntent().getIntExtra("seasonNo", 0);
        addContentView(getLayoutInflater().inflate(R.layout.exo_series_player_controls, null),
                new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        controlsBar = findViewById(R.id.series_controls);
        firstFocusView = findViewById(R.id.series_previous);
        secondFocusView = findViewById(R.id.series_play);
        thirdFocusView = findViewById(R.id.series_next);
        primaryOptionButton = findViewById(R.id.series_rewind);
        secondaryOptionButton = findViewById(R.id.series_forward);
        firstFocusIndicator = findViewById(R.id.series_previous_focus);
        secondFocusIndicator = findViewById(R.id.series_play_focus);
        thirdFocusIndicator = findViewById(R.id.series_next_focus);
        primaryOptionIndicator = findViewById(R.id.series_rewind_focus);
        secondaryOptionIndicator = findViewById(R.id.series_forward_focus);
        firstFocusView.setOnFocusChangeListener(new ExoRunTimeFirstFocusListener(this));
        secondFocusView.setOnFocusChangeListener(new ExoRunTimeSecondFocusListener(this));
        thirdFocusView.setOnFocusChangeListener(new ExoRunTimeThirdFocusListener(this));
        primaryOptionButton.setOnFocusChangeListener(new ExoTvSeriesFocusListener(this));
        secondaryOptionButton.setOnFocusChangeListener(new ExoTvSeriesFocusListenerB(this));
        firstFocusView.setOnClickListener(this);
        secondFocusView.setOnClickListener(this);
        thirdFocusView.setOnClickListener(this);
        primaryOptionButton.setOnClickListener(this);
        secondaryOptionButton.setOnClickListener(this);
        // the episode bar shows and hides with the title and the player's controls
        playerView.setControllerVisibilityListener(new PlayerControlView.VisibilityListener() {
            @Override
            public void onVisibilityChange(int visibility) {
                titleView.setVisibility(visibility);
                controlsBar.setVisibility(visibility);
            }
        });
        player.addListener(nextEpisodeListener);
    }

    @Override
    public void onClick(View view) {
        if (view == firstFocusView) {
            playEpisode(episodeIndex - 1);
        } else if (view == secondFocusView) {
            player.setPlayWhenReady(!player.getPlayWhenReady());
        } else if (view == thirdFocusView) {
            playEpisode(episodeIndex + 1);
        } else if (view == primaryOptionButton) {
            player.seekTo(Math.max(0, player.getCurrentPosition() - 10000));
        } else if (view == secondaryOptionButton) {
            player.seekTo(player.getCurrentPosition() + 10000);
        }
    }

    /** Plays the season's episode at index; nothing past either end of the season. */
    public void playEpisode(int index) {
        Episode episode = episodeAt(seasonNumber, index);
        if (episode == null) {
            return;
        }
        episodeIndex = index;
        // the same name as SeriesEpisodeClickListener gives: series, season and title joined
        name = orgName + seasonNumber + episode.title;
        titleView.setText(name);
        play(episodeUrl(episode));
    }

    /** The episode at index of the season that the detail screen loaded, or null. */
    public static Episode episodeAt(int season, int index) {
        EpisodeGroup group = ChannelStore.episodeGroupsBySeason.get(season);
        if (group == null || index < 0 || index >= group.episodes.size()) {
            return null;
        }
        return group.episodes.get(index);
    }

    /** server/series/user/pass/episodeId.ext, as SeriesEpisodeClickListener builds it. */
    public static String episodeUrl(Episode episode) {
        return AppConstants.serverUrl + "/series/" + AppConstants.currentUsername + "/" + AppConstants.currentPassword + "/" + episode.id + "." + episode.extension;
    }
}

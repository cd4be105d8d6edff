package com.dallafen.masa2017;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;

import app.ui.FocusVisibilityListener;
import app.ui.IjkFocusVisibilityListener;
import app.ui.IjkSeriesFocusListener;
import app.ui.IjkSeriesFocusListenerAlt;
import app.ui.TvSeriesFocusListener;
import app.ui.TvSeriesSecondFocusListener;
import app.ui.model.Episode;

import tv.danmaku.ijk.media.player.IMediaPlayer;

/**
 * Ijk player of a player-API series episode (SeriesEpisodeClickListener, request 99, VOD player
 * choice "vodvlcplayer"). It plays "url" as PlayerActivity does; at the end of the episode it plays
 * the next one of season "seasonNo" (ExoRunTimeTvSeriesPlayerActivity.episodeAt). Its episode
 * controls (previous, next, back and forward 10 s, aspect ratio, the track menu) join
 * PlayerActivity's control bar; the dot beside a control shows while it has focus.
 */
public class IjkRunTimeTvSeriesPlayerActivity extends PlayerActivity implements View.OnClickListener {

    public View firstControl;
    public View secondControl;
    public View focusControl;
    public View focusAnchor;
    public View searchField;
    public View focusField;
    public ImageView firstFocusIndicator;
    public ImageView secondFocusIndicator;
    public ImageView focusIndicator;
    public ImageView searchIcon;
    public ImageView focusIcon;
    public int seasonNumber;
    public String orgName;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        seasonNumber = getIntent().getIntExtra("seasonNo", 0);
        orgName = getIntent().getStringExtra("orgName");
        getLayoutInflater().inflate(R.layout.ijk_series_player_controls, controlsLayout, true);
        firstControl = findViewById(R.id.series_previous);
        secondControl = findViewById(R.id.series_next);
        focusControl = findViewById(R.id.series_rewind);
        focusAnchor = findViewById(R.id.series_forward);
        searchField = findViewById(R.id.series_aspect);
        focusField = findViewById(R.id.series_tracks);
        firstFocusIndicator = findViewById(R.id.series_previous_focus);
        secondFocusIndicator = findViewById(R.id.series_next_focus);
        focusIndicator = findViewById(R.id.series_seek_focus);
        searchIcon = findViewById(R.id.series_aspect_focus);
        focusIcon = findViewById(R.id.series_tracks_focus);
        firstControl.setOnFocusChangeListener(new IjkSeriesFocusListener(this));
        secondControl.setOnFocusChangeListener(new IjkSeriesFocusListenerAlt(this));
        focusControl.setOnFocusChangeListener(new FocusVisibilityListener(this));
        focusAnchor.setOnFocusChangeListener(new IjkFocusVisibilityListener(this));
        searchField.setOnFocusChangeListener(new TvSeriesFocusListener(this));
        focusField.setOnFocusChangeListener(new TvSeriesSecondFocusListener(this));
        firstControl.setOnClickListener(this);
        secondControl.setOnClickListener(this);
        focusControl.setOnClickListener(this);
        focusAnchor.setOnClickListener(this);
        searchField.setOnClickListener(this);
        focusField.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        if (view == firstControl) {
            playEpisode(episodeIndex - 1);
        } else if (view == secondControl) {
            playEpisode(episodeIndex + 1);
        } else if (view == focusControl) {
            videoView.seekTo(Math.max(0, videoView.getCurrentPosition() - 10000));
        } else if (view == focusAnchor) {
            videoView.seekTo(videoView.getCurrentPosition() + 10000);
        } else if (view == searchField) {
            videoView.toggleAspectRatio();
        } else if (view == focusField) {
            onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        }
    }

    @Override
    public void onCompletion(IMediaPlayer mediaPlayer) {
        super.onCompletion(mediaPlayer);
        // the end of the episode, not a retry or an error
        if (!errorShown && !retrying) {
            playEpisode(episodeIndex + 1);
        }
    }

    /** Plays the season's episode at index; nothing past either end of the season. */
    public void playEpisode(int index) {
        Episode episode = ExoRunTimeTvSeriesPlayerActivity.episodeAt(seasonNumber, index);
        if (episode == null) {
            return;
        }
        episodeIndex = index;
        channelName = orgName + seasonNumber + episode.title;
        streamUrl = ExoRunTimeTvSeriesPlayerActivity.episodeUrl(episode);
        playChannel(streamUrl, true);
    }
}

package com.dallafen.masa2017;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.MediaController;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import app.ui.StalkerProtocol;
import app.ui.AuthRunnable;
import app.ui.PlaybackTimeUtils;


import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import tv.danmaku.ijk.media.player.IMediaPlayer;
import tv.danmaku.ijk.media.player.IjkMediaPlayer;
import tv.danmaku.ijk.media.player.misc.IjkTrackInfo;
import tv.danmaku.ijk.media.widget.IjkVideoView;
import androidx.appcompat.app.AlertDialog;

public class PlayerActivity extends Activity implements IMediaPlayer.OnErrorListener,
        IMediaPlayer.OnCompletionListener, IMediaPlayer.OnPreparedListener,
        SeekBar.OnSeekBarChangeListener {

    public boolean destroyed;
    public IjkVideoView videoView;
    public MediaController mediaController;
    public boolean errorShown;
    public LinearLayout controlsLayout;
    public ImageView playButton;
    public SeekBar seekBar;
    public TextView currentTimeLabel;
    public TextView totalTimeLabel;
    public PlaybackTimeUtils timeFormatter;
    public Handler handler = new Handler();
    public String channelName;
    public LinearLayout forwardLayout;
    public ImageView forwardIcon;
    public TextView seekTimeLabel;
    public int forwardSeconds;
    public int rewindSeconds;
    public boolean seekingForward;
    public boolean seekingRewind;
    public ArrayList<String> subtitleLanguages = new ArrayList<>();
    public HashMap<String, Integer> languageTrackIndexes = new HashMap<>();
    public IjkMediaPlayer ijkPlayer;
    public int resumePosition;
    public boolean pendingTrackSwitch;
    public int pendingTrackIndex;
    public List<String> episodeList = new ArrayList<String>();
    public int episodeIndex;
    public String streamUrl;
    public String command = "";
    public int retryCount = 0;
    public boolean prepared = false;
    public boolean retrying = false;
    public int lastPosition = 0;
    public int savedPosition = 0;
    public boolean keepPosition = false;
    private boolean stoppedOnPause = false;
    public Runnable retryRunnable = new Runnable() {
        @Override
        public void run() {
            playChannel(streamUrl, false);
        }
    };

    public Dialog introDialog;
    public int videoId = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_player);
        Log.d("PlayerActivity", "onCreate: playeractivity...");
        // The intro dialog is shown only once. The flag is written as soon as the dialog is shown,
        // so it will not reappear however it is closed.
        SharedPreferences introPrefs = getSharedPreferences("playerintro", Context.MODE_PRIVATE);
        String introShown = introPrefs.getString("playerinfois", "");
        if(!(introShown.equals("yes"))) {
            introDialog = new Dialog(this, android.R.style.Theme_Holo_Dialog);
            introDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            introDialog.setContentView(R.layout.player_intro_dialog_layout);
            introDialog.setCancelable(true);

            Button okButton = introDialog.findViewById(R.id.ok_button);

            okButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(introDialog != null && introDialog.isShowing()){
                        introDialog.dismiss();
                    }
                }
            });
            try {
                ColorDrawable dialogcolor = new ColorDrawable(Color.TRANSPARENT);
                introDialog.getWindow().setBackgroundDrawable(dialogcolor);
            }catch (Exception e1){
                e1.printStackTrace();
            }
            introDialog.show();

            SharedPreferences playerintro = getSharedPreferences("playerintro", Context.MODE_PRIVATE);
            SharedPreferences.Editor playerintroEditor = playerintro.edit();
            playerintroEditor.putString("playerinfois","yes");
            playerintroEditor.commit();
        }
        forwardLayout = findViewById(R.id.forward_backward_layout);
        forwardIcon = findViewById(R.id.for_back_iv);

        forwardLayout.setVisibility(View.GONE);
        seekTimeLabel = findViewById(R.id.sec_forward);
        forwardSeconds = 0;
        rewindSeconds = 0;
        seekingForward = false;
        seekingRewind = false;
        retryCount = 0;
        retrying = false;
        prepared = false;
        resetIdleTimer();
        videoView = (IjkVideoView) findViewById(R.id.movie);
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        RelativeLayout.LayoutParams videoParams = (RelativeLayout.LayoutParams) videoView.getLayoutParams();
        // HomeActivity's screen size is scaled by the display density. For example, 960 x 540 at
        // density 2.0 gives a view of 1920 x 1080 pixels.
        videoParams.width = (int) (HomeActivity.screenWidth * displayMetrics.density);
        videoParams.height = (int) (HomeActivity.screenHeight * displayMetrics.density);
        videoParams.leftMargin = 0;
        videoParams.topMargin = 0;
        videoParams.rightMargin = 0;
        videoView.setLayoutParams(videoParams);

        // The extras lookup is wrapped because getExtras() may be null. Without "series" the
        // episode list stays empty and no episode advance happens.
        try{
            if(getIntent().getExtras().containsKey("cmd")) {
                command = getIntent().getExtras().getString("cmd");
            }

            if(getIntent().getExtras().containsKey("series")) {
                episodeList = getIntent().getExtras().getStringArrayList("series");
            }

            if(getIntent().getExtras().containsKey("epPos")) {
                episodeIndex = getIntent().getExtras().getInt("epPos");
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        streamUrl = getIntent().getStringExtra("url");
        videoId = getIntent().getIntExtra("vId",0);
        getIntent().getStringExtra("description");
        channelName = getIntent().getStringExtra("name");
        controlsLayout = findViewById(R.id.player_controls_layout);
        playButton = findViewById(R.id.btnPly);
        seekBar = findViewById(R.id.progressBar);
        currentTimeLabel = findViewById(R.id.songCurrentDurationLabel);
        totalTimeLabel = findViewById(R.id.songTotalDurationLabel);
        seekBar.setOnSeekBarChangeListener(this);
        timeFormatter = new PlaybackTimeUtils();
        videoView.setMediaController(null);
        videoView.setOnErrorListener(this);
        videoView.setOnCompletionListener(this);
        videoView.setOnPreparedListener(this);
        videoView.requestFocus();
        videoView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                resetIdleTimer();
                return false;
            }
        });
        videoView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                resetIdleTimer();
                return false;
            }
        });
        videoView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
            @Override
            public void onSystemUiVisibilityChange(int visibility) {
                resetIdleTimer();
            }
        });
        // true sets keepPosition, so the first prepare does not seek to savedPosition.
        playChannel(streamUrl, true);
        playButton.setImageResource(R.drawable.pause_button_white);
        seekBar.setProgress(0);
        seekBar.setMax(100);
        startProgressUpdates();

        getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {

            @Override
            public void onSystemUiVisibilityChange(int visibility) {

                // Re-hides the system bars whenever either the navigation bar or the status bar
                // becomes visible again.
                if ((visibility & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) == 0
                        || (visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {

                    resetIdleTimer();

                }

            }

        });
        playButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                togglePlayback();
            }
        });
        seekBar.setFocusable(false);
        // The play report runs on a background thread with the video id and URL. A failure here
        // must not stop playback.
        try {
            new ViewReportTask().execute(String.valueOf(videoId),streamUrl);
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public boolean onError(IMediaPlayer mp, int what, int extra) {
        Log.d("PlayerActivity", "onError: "+videoView.getCurrentPosition());
        errorShown = true;
        // Failures before the first rendered frame (prepared is still false) are never retried,
        // and the dialog is shown at once.
        if (!prepared) {
            errorShown = true;
            retrying = false;
        } else if (retryCount < 2) {
            errorShown = false;
            retrying = true;
            retryCount++;
        } else {
            retrying = false;
            errorShown = true;
        }
        // The retry itself runs from onCompletion, which reads the retrying and errorShown flags
        // set above.
        if (errorShown) {
            AlertDialog.Builder plyDialog = new AlertDialog.Builder(this);
            plyDialog.setMessage("Under Maintenance. Please Try Later.");
            DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            };

            plyDialog.setPositiveButton("OK", onClickListener);
            plyDialog.setCancelable(false);
            AlertDialog plyagain = plyDialog.create();
            plyagain.show();
        }
        resetIdleTimer();
        return false;
    }

    public void resetIdleTimer() {
        HomeActivity.hideSystemUi(this);
    }

    /**
     * Every call resets errorShown and prepared, so the retry and error rules in onError start
     * again for each newly opened stream.
     */
    public void playChannel(String url, final boolean shouldShowDialog) {
        try {
            Log.d("PlayerActivity", "playChannel: "+shouldShowDialog);
            errorShown = false;
            prepared = false;
            pendingTrackSwitch = false;
            keepPosition = shouldShowDialog;
            Map<String, String> headers = new HashMap<String, String>();
            headers.put("User-Agent", "Mozilla/5.0 (QtEmbedded; U; Linux; C) AppleWebKit/533.3 (KHTML, like Gecko) MAG200 stbapp ver: 4 rev: 874 Mobile Safari/533.3");
            headers.put("X-User-Agent", "Model: MAG254; Link: Ethernet");
            if (mediaController == null) {
                // show() is overridden to hide, so this controller never appears. The layout's own
                // controls are used instead.
                mediaController = new MediaController(PlayerActivity.this, true) {
                    @Override
                    public void show() {
                       super.hide();
                    }
                };
                mediaController.hide();
            }
            videoView.setAspectRatio(0);
            videoView.setVideoURI(Uri.parse(url), headers);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void togglePlayback() {
        if (videoView.isPlaying()) {
            if (videoView == null) {
                return;
            }
            videoView.pause();
            playButton.setImageResource(R.drawable.play_button_white);
        } else {
            // Resume playback
            if (videoView == null) {
                return;
            }
            videoView.start();
            playButton.setImageResource(R.drawable.pause_button_white);
        }
    }

    public void showControls() {
        if (controlsLayout.getVisibility() == View.GONE) {
            controlsLayout.setVisibility(View.VISIBLE);
        }
    }

    public void scheduleHideControls() {
        // Each call posts another hide 4 s later without cancelling earlier ones.
        // onUserInteraction removes them first, so the 4 s countdown runs from the last
        // interaction.
        handler.postDelayed(hideControlsRunnable, 4000);
    }

    public void stopHandler() {
        Log.d("PlayerActivity", "stopHandler: remove call backs...");
        handler.removeCallbacks(hideControlsRunnable);
    }

    public void startProgressUpdates() {
        // Starts the 500 ms refresh loop. It keeps reposting itself until destroyed is set in
        // onDestroy.
        handler.postDelayed(progressRunnable, 500);
    }

    @Override
    public void onCompletion(IMediaPlayer iMediaPlayer) {
        resetIdleTimer();
        try {
            if (errorShown) {
                return;
            }
            // For a retry, the stream reopens at the last nonzero position seen by
            // progressRunnable. playChannel(..., false) clears keepPosition, so onPrepared seeks
            // to savedPosition.
            if (retrying) {
                savedPosition = lastPosition;
                runOnUiThread(retryRunnable);
                return;
            }
            errorShown = false;
            if (videoView != null) {
                videoView.stopPlayback();
            }
            if ((command.isEmpty() || command == null) && episodeList.isEmpty()) {
                return;
            }
            // Episodes are played in descending index order: finishing index 3 resolves index 2,
            // and playback stops after index 0.
            if (episodeIndex != 0) {
                Log.d("PlayerActivity", "onCompletion: " + episodeIndex + " " + episodeList.get(episodeIndex));
                new ResolveStreamTask().execute(command, episodeList.get(--episodeIndex));
                return;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDestroy() {
        // Set before anything else so progressRunnable stops rescheduling itself.
        this.destroyed = true;
        if (this.videoView.isPlaying()) {
            this.videoView.stopPlayback();
        }
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int i, KeyEvent keyEvent) {
        // Menu key shows the list of tracks to choose from
        if(i ==  82)
        {
            final Dialog dialog = new Dialog(PlayerActivity.this);
            View v = getLayoutInflater().inflate(R.layout.series_episode_listview, null);
            ListView dialog_listview = v.findViewById(R.id.series_ep_listview);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(v);
            try {
                dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);

            }catch (Exception e1){
                e1.printStackTrace();
            }

            // The adapter shares the subtitleLanguages list, so the menu lists the tracks found at
            // the most recent rendering start.
            dialog_listview.setAdapter(new EpisodeAdapter(PlayerActivity.this, R.layout.series_episode_listitems, this.subtitleLanguages));
            dialog_listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    try {

                        resumePosition = videoView.getCurrentPosition();
                        pendingTrackSwitch = true;
                        // Languages are keys in the map, so two tracks with the same language both
                        // resolve to the later track's index.
                        pendingTrackIndex = languageTrackIndexes.get(subtitleLanguages.get(position));
                        videoView.stopPlayback();
                        Map<String, String> headers = new HashMap<String, String>();
                        headers.put("User-Agent", "Mozilla/5.0 (QtEmbedded; U; Linux; C) AppleWebKit/533.3 (KHTML, like Gecko) MAG200 stbapp ver: 4 rev: 874 Mobile Safari/533.3");
                        headers.put("X-User-Agent", "Model: MAG254; Link: Ethernet");
                        videoView.setAspectRatio(0);
                        // Reopens the same stream. onPrepared then seeks back to resumePosition,
                        // and the info listener selects pendingTrackIndex once rendering starts.
                        videoView.setVideoURI(Uri.parse(streamUrl), headers);
                    }catch (Exception e){
                        e.printStackTrace();
                    }

                    dialog.cancel();

                }
            });
            dialog.show();
            resetIdleTimer();
            // Returning true consumes the menu key, so it never reaches super.onKeyDown.
            return true;
        }

        if(i == 20 || i == 19){
            Log.d("PlayerDebug", "up/down button is pressed");
            showControls();
            scheduleHideControls();
        }
        // The center key toggles playback on key down and shows the controls on key up, so one
        // press does both.
        if(i == 23){
            togglePlayback();
        }
        // Left presses add up: each one takes 10 s off rewindSeconds. Three presses at 95 s give
        // -30 and a preview label of 1:05. The preview never shows below 0:00.
        if(i == 21) {
            forwardSeconds = 0;
            seekingForward = false;
            seekingRewind = true;
            // While the overlay is shown, a press only refreshes lastTouchTime. The
            // hideSeekRunnable chain started by the first press applies the seek.
            if (forwardLayout.getVisibility() == View.VISIBLE) {
                lastTouchTime = SystemClock.uptimeMillis();
                rewindSeconds = rewindSeconds - 10;
                long rewind = (long)videoView.getCurrentPosition() + (rewindSeconds * 1000);
                if (rewind > 0) {
                    seekTimeLabel.setText(timeFormatter.formatTime(rewind) + " / " + timeFormatter.formatTime(videoView.getDuration()));
                }else {
                    seekTimeLabel.setText("0:00 / " + timeFormatter.formatTime(videoView.getDuration()));
                }
                if (forwardIcon != null) {
                    forwardIcon.setBackgroundResource(R.drawable.fast_backward_arrows);
                }
            } else {
                seekHidden = false;
                // The first press starts the polling chain; it checks one second later whether the
                // keys have gone idle.
                new Handler().postDelayed(hideSeekRunnable, 1000);
                lastTouchTime = SystemClock.uptimeMillis();
                forwardLayout.setVisibility(View.VISIBLE);
                rewindSeconds = rewindSeconds - 10;
                long rewind = (long)videoView.getCurrentPosition() + (rewindSeconds * 1000);
                if (rewind > 0) {
                    seekTimeLabel.setText(timeFormatter.formatTime(rewind) + " / " + timeFormatter.formatTime(videoView.getDuration()));
                }else {
                    seekTimeLabel.setText("0:00 / " + timeFormatter.formatTime(videoView.getDuration()));
                }
                if (forwardIcon != null) {
                    forwardIcon.setBackgroundResource(R.drawable.fast_backward_arrows);
                }
            }
        }

        // Right presses add 10 s each. The preview is capped at the duration: three presses at 50
        // s of a 60 s video show 1:00 / 1:00.
        if(i == 22){
            rewindSeconds = 0;
            seekingForward = true;
            seekingRewind = false;
            if (forwardLayout.getVisibility() == View.VISIBLE) {
                lastTouchTime = SystemClock.uptimeMillis();
                forwardSeconds = forwardSeconds + 10;
                long fwd = (long)videoView.getCurrentPosition() + (forwardSeconds * 1000);
                if (fwd <= videoView.getDuration()) {
                    seekTimeLabel.setText(timeFormatter.formatTime(fwd) + " / " + timeFormatter.formatTime(videoView.getDuration()));
                } else {
                    seekTimeLabel.setText(timeFormatter.formatTime(videoView.getDuration()) + " / " + timeFormatter.formatTime(videoView.getDuration()));
                }
                if (forwardIcon != null) {
                    forwardIcon.setBackgroundResource(R.drawable.fast_forward_arrows);
                }
            } else {
                seekHidden = false;
                new Handler().postDelayed(hideSeekRunnable, 1000);
                lastTouchTime = SystemClock.uptimeMillis();
                forwardLayout.setVisibility(View.VISIBLE);
                forwardSeconds = forwardSeconds + 10;
                long fwd = (long)videoView.getCurrentPosition() + (forwardSeconds * 1000);
                if (fwd <= videoView.getDuration()) {
                    seekTimeLabel.setText(timeFormatter.formatTime(fwd) + " / " + timeFormatter.formatTime(videoView.getDuration()));
                } else {
                    seekTimeLabel.setText(timeFormatter.formatTime(videoView.getDuration()) + " / " + timeFormatter.formatTime(videoView.getDuration()));
                }
                if (forwardIcon != null) {
                    forwardIcon.setBackgroundResource(R.drawable.fast_forward_arrows);
                }
            }

        }

        return super.onKeyDown(i, keyEvent);
    }

    @Override
    public boolean onKeyUp(int i, KeyEvent keyEvent) {
        // Back is handled on key up: playback is closed and the activity finishes without calling
        // super.
        if (i == 4 || i == 4) {
            if (this.videoView != null) {
                this.videoView.stopPlayback();
            }
            finish();
            return true;
        } else if (i != 23) {
            return super.onKeyUp(i, keyEvent);
        } else {
            Log.d("PlayerDebug", "center button is pressed");
            showControls();
            scheduleHideControls();
            return true;
        }

    }

    @Override
    public void onPause() {
        super.onPause();
        try {
            videoView.stopPlayback();
            stoppedOnPause = true;
            // The stop report is sent from a background thread each time the activity pauses.
            new PauseReportTask().execute();
        } catch (Exception e){
            Log.d("PlayerDebug","Exception of playeractivity tvbox");
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (stoppedOnPause) {
            stoppedOnPause = false;
            savedPosition = lastPosition;
            playChannel(streamUrl, false);
        }
    }

    @Override
    public void onPrepared(IMediaPlayer mediaPlayer) {
        resetIdleTimer();
        if (MoviesActivity.sInitialized) {
            String videoName = channelName+MoviesActivity.searchQuery;
        }
        mediaPlayer.setOnInfoListener(new IMediaPlayer.OnInfoListener() {
            @Override
            public boolean onInfo(IMediaPlayer mp, int what, int extra) {
                if (what == IMediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START) {
                    //Code to implement what you need to do after video starts playing.
                    retryCount = 0;
                    retrying = false;
                    prepared = true;
                    ijkPlayer = (IjkMediaPlayer) mp;
                    IjkTrackInfo trackInfo[] = ijkPlayer.getTrackInfo();
                    // The lists are rebuilt on every rendering start, so a retry or track switch
                    // never leaves duplicate entries.
                    subtitleLanguages.clear();
                    languageTrackIndexes.clear();
                    Log.d("PlayerActivity", "onInfoooo: " + trackInfo.length);
                    for (int index = 0; index < trackInfo.length; index++) {
                        Log.d("PlayerActivity", "onInfo inside: " + trackInfo[index].getLanguage() + " " + trackInfo[index].getTrackType() + " " + trackInfo[index].getInfoInline());
                        // Only tracks of type 2 are offered in the menu.
                        if (trackInfo[index].getTrackType() == 2) {
                            subtitleLanguages.add(trackInfo[index].getLanguage());
                            languageTrackIndexes.put(trackInfo[index].getLanguage(), index);
                        }

                    }

                    if (pendingTrackSwitch) {
                        Log.d("PlayerActivity", "onPrepared: on info" + pendingTrackIndex + " " + ijkPlayer.getSelectedTrack(2));
                        ijkPlayer.deselectTrack(ijkPlayer.getSelectedTrack(2));
                        ijkPlayer.selectTrack(pendingTrackIndex);
                    }
                }
                return true;
            }
        });
        Log.d("PlayerActivity", "onPrepared: "+resumePosition+" "+videoView.getDuration());
        // A track switch resumes at the saved position if it is still within the duration.
        // Otherwise the stream starts, and it seeks to savedPosition only when keepPosition is
        // false, which is the retry case.
        if (resumePosition <= videoView.getDuration() && pendingTrackSwitch) {
            videoView.start();
            videoView.seekTo(resumePosition);
        } else {
            Log.d("PlayerActivity", "comes in else "+ savedPosition+keepPosition);
            videoView.start();
            if (!keepPosition) {
                videoView.seekTo(savedPosition);
            }
        }
        scheduleHideControls();
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        resetIdleTimer();
        // Only user drags seek. Changes made by progressRunnable arrive with fromUser false and
        // are ignored.
        if (fromUser) {
            int duration = videoView.getDuration();
            Log.d("PlayerActivity", "onProgressChanged: " + progress);
            int playPositionInMillis = timeFormatter.getPositionFromPercent(progress + 1, duration);
            videoView.seekTo(playPositionInMillis);
            long totalDuration = videoView.getDuration();
            long currentDuration = videoView.getCurrentPosition();
            // Displaying Total Duration time
            totalTimeLabel.setText("" + timeFormatter.formatTime(totalDuration));
            // Displaying time completed playing
            currentTimeLabel.setText("" + timeFormatter.formatTime(currentDuration));
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        resetIdleTimer();
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        resetIdleTimer();
    }

    public long lastTouchTime;

    @Override
    public boolean onTouchEvent(MotionEvent motionEvent) {
        if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
            try {
                showControls();
                scheduleHideControls();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return super.onTouchEvent(motionEvent);
    }

    public Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            long totalDuration = videoView.getDuration();
            long currentDuration = videoView.getCurrentPosition();
            // Displaying Total Duration time
            totalTimeLabel.setText("" + timeFormatter.formatTime(totalDuration));
            // Displaying time completed playing
            currentTimeLabel.setText("" + timeFormatter.formatTime(currentDuration));
            try {
                // Zero readings are skipped so that a stream that has just reset does not erase
                // the resume point used by retries.
                if (videoView.getCurrentPosition() != 0) {
                    lastPosition = videoView.getCurrentPosition();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Updating progress bar
            int progress = (timeFormatter.getPercent(currentDuration,
                    totalDuration));
            seekBar.setProgress(progress);
            if (!destroyed)
                handler.postDelayed(this, 500);
        }

    };

    public boolean seekHidden = false;
    // Applies the accumulated seek once the arrow keys have been idle for two seconds
    public Runnable hideSeekRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                // The accumulated seek is applied only after more than 2 s without an arrow press.
                // Until then the check repeats every second.
                if (SystemClock.uptimeMillis() - lastTouchTime > 2000) {
                    seekHidden = true;
                    if (seekTimeLabel != null) {
                        if (seekingForward) {
                            if (videoView != null) {
                                int currentPos = videoView.getCurrentPosition();
                                if ((forwardSeconds * 1000 + currentPos) <= videoView.getDuration()) {
                                    videoView.seekTo(currentPos + (forwardSeconds * 1000));
                                } else {
                                    videoView.seekTo(videoView.getDuration());
                                }
                            }
                        }
                        if (seekingRewind) {
                            if (videoView != null) {
                                int currentPos = videoView.getCurrentPosition();
                                // Rewind moves by rewindSeconds * 1000 from the current position,
                                // for example -30 at 95000 ms gives 65000 ms.
                                if ((rewindSeconds * 1000 + currentPos) >= 0) {
                                    videoView.seekTo(currentPos + (rewindSeconds * 1000));
                                } else {
                                    videoView.seekTo(0);
                                }
                            }
                        }
                        // All seek state is cleared together, so the next arrow press starts a new
                        // count from zero.
                        forwardSeconds = 0;
                        rewindSeconds = 0;
                        seekingForward = false;
                        seekingRewind = false;
                        forwardLayout.setVisibility(View.GONE);
                        showControls();
                        scheduleHideControls();
                    }
                } else if (!seekHidden) {
                    new Handler().postDelayed(this, 1000);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };



    public Runnable hideControlsRunnable = new Runnable() {
        @Override
        public void run() {
            controlsLayout.setVisibility(View.GONE);
        }
    };

    @Override
    public void onUserInteraction() {
        super.onUserInteraction();
        // Removes pending hides before posting a new one, so the controls hide 4 s after the last
        // interaction.
        stopHandler();
        scheduleHideControls();
    }

    /**
     * params[0] is the command and params[1] is the episode entry. The link is built off the UI
     * thread, and playback restarts in onPostExecute on the UI thread.
     */
    public class ResolveStreamTask extends AsyncTask<String, Integer, String> {
        @Override
        protected String doInBackground(String... params) {
            try {
                String movieHost = StalkerProtocol.createVodLinkShort(AuthRunnable.portalMac, AuthRunnable.currentHost(), AuthRunnable.authToken, params[0], params[1],"");
                // If building the link throws, streamUrl keeps its old value and the previous
                // stream is played again.
                streamUrl = movieHost;
            } catch (Exception e) {
                e.printStackTrace();
            }
            return "";
        }

        @Override
        protected void onPostExecute(String result) {
            try {
                videoView.stopPlayback();
                // true keeps the new episode from seeking to savedPosition, which belonged to the
                // previous stream.
                playChannel(streamUrl, true);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public class PauseReportTask extends AsyncTask<Integer, Integer, String> {
        @Override
        protected String doInBackground(Integer... videoID) {
            try {
                StalkerProtocol.sendStopLog(AuthRunnable.portalMac, AuthRunnable.currentHost(), AuthRunnable.authToken);
            }catch (Exception e) {
                e.printStackTrace();
            }
            return "";
        }
    }

    /**
     * Expects two parameters: the video id as a string, then the stream URL.
     */
    public class ViewReportTask extends AsyncTask<String, Integer, String> {
        @Override
        protected String doInBackground(String... videoID) {
            try {
                StalkerProtocol.sendPlayLog(AuthRunnable.portalMac, AuthRunnable.currentHost(), AuthRunnable.authToken,videoID[0], videoID[1]);
            }catch (Exception e) {
                e.printStackTrace();
            }
            return "";
        }
    }

    public class ViewHolder {

        public TextView label;
    }

    public class EpisodeAdapter extends ArrayAdapter<String> {
        public LayoutInflater inflater;
        public List<String> items;

        public EpisodeAdapter(Context context, int textViewResourceId, List<String> objects) {
            super(context, textViewResourceId, objects);
            this.items = objects;
            this.inflater = LayoutInflater.from(context);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // Rows are recycled: a new view is inflated only when none is passed in, and the
            // holder saved in its tag avoids a repeated findViewById.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = this.inflater.inflate(R.layout.series_episode_listitems, null);
                holder.label = (TextView) convertView.findViewById(R.id.tvtext_item);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            //Setting text view title
            holder.label.setText(this.items.get(position).toString());
            return convertView;
        }
    }
}

package com.dallafen.masa2017;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import app.common.util.text.LogHelper;
import app.ui.AppConstants;
import app.ui.Category;
import app.ui.Channel;
import app.ui.ChannelListAdapter;
import app.ui.FavoriteCloseClickListener;
import app.ui.FavoriteToggleClickListener;
import app.ui.AppState;
import app.ui.PlaybackTimeUtils;
import app.ui.AuthRunnable;
import app.ui.ScheduleList;
import app.ui.StalkerProtocol;
import app.ui.TvGuideClickListener3;
import app.database.FavChannelsDatabase;


import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.TimeUnit;

import tv.danmaku.ijk.media.player.IMediaPlayer;
import tv.danmaku.ijk.media.widget.IjkVideoView;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

public class ChannelsNewActivity5 extends Activity
  {
    public static int                       screenHeight;
    public static int                       screenWidth;
    public TextView                         channelFullProgramView;
    public LinearLayout                     channelInfoLayout;
    /**
     * When set, the next channel that starts playing switches the video to full screen.
     */
    public boolean                          fullScreenRequested;
    public ListView                         shortEpgList;
    public ArrayAdapter<String>             shortEpgAdapter;
    public boolean                          errorOccurred;
    public String                           tempUrl;
    public String                           playingUrl;
    public RelativeLayout                   topLayout;
    /**
     * Resolution of Media Being Played.
     * Holds value in this format:
     * width * height
     */
    public String                           videoResolution;
    public TextView                         channelResolution;
    public ImageView                        timeshiftLogo;
    public SeekBar                          secondProgressBar;
    public SeekBar                          progressBar;
    public PlaybackTimeUtils                progressCalculator;
    public String                           currentStartTime;
    public ListView                         channelList;
    public String                           currentTimeText;
    public boolean                          downloadInProgress;
    public long                             lastInteractionTime;
    public TextView                         currentProgramDateTime;
    public TextView                         channelNextFullProgram;
    public TextView                         channelNextTime;
    public TextView                         channelsFullCat;
    public long                             programDuration;
    public TextView                         durationView;
    public ChannelListLoader                listLoader;
    public TextView                         epgCurrentProgramView;
    public Thread                           workerThread;
    public TextView                         epgCurrentDescView;
    public boolean                          activityDestroyed;
    public LinearLayout                     epgLayout;
    public ChannelAdapter                   channelAdapter;
    /**
     * Database Object related to Favorites Channels.
     */
    public FavChannelsDatabase               favouritesStore;
    /**
     * Adapter Object of Favorites Channel list.
     */
    public ChannelListAdapter               channelListFav;
    public IjkVideoView                     videoView;
    /**
     * Category/Genre Being Loaded into list
     */
    public Category                         currentCategory;
    public boolean                          fullScreen;
    public Channel                          currentChannel;
    /**
     * Channel currently selected in the list.
     */
    public Channel                          selectedChannel;
    public TextView                         watchingChannel;
    public TextView                         viewingChannelProgram;
    public TextView                         viewingChannelDesc;
    public ImageView                        channelFullLogo;
    public TextView                         channelFullName;
    public Vector<Channel>                  channels                = new Vector<Channel>();
    /**
     * Position of the playing channel in the channel list.
     */
    public int                              channelIndex            = -1;
    public int                              lockedChannelIndex      = 0;
    public Handler                          handler                 = new Handler();
    /**
     * Replays currentChannel. It is always posted on this handler, so playChannel and the
     * buffering-end codes can cancel it. Delays posted on new Handler instances cannot be
     * cancelled that way.
     */
    public Runnable                         reloadRunnable          = new Runnable()
      {
        @Override
        public void run()
          {
            playChannel(currentChannel);
          }
      };
    /**
     * When set, leaving full screen does not restore the list selection.
     */
    public boolean                          suspendSelection        = false;
    public boolean                          skipClick               = false;
    public boolean                          favouritesMode          = false;
    public int                              streamRetries           = 1;
    public int                              categoryRetries         = 1;
    public int                              channelRetries          = 1;
    /**
     * Position of the category chosen by the caller.
     */
    public int                              categoryPosition        = 0;
    public String                           categoryName            = "";
    public boolean                          controlsHidden;
    public Runnable                         hideControlsRunnable;
    public SimpleDateFormat                 timeFormat;
    public Runnable                         progressUpdater;
    /**
     * Pending channel page downloads; the first entry is the one being loaded.
     */
    public List<DownloadRequest>            downloadQueue;
    public AlertDialog                                alertDialog;

    /**
     * Will be called in MainThread from StreamUrlFetcher;
     * 
     * @param c
     *          Requesting Channel
     * @param url
     *          Url of stream to play.
     */
    public void playStream(Channel c, String url)
      {
        if (this.videoView.isPlaying())
          {
            this.videoView.stopPlayback();
          }
        // A failed lookup leaves a nonzero StalkerProtocol.lastError. The request is dropped
        // without touching currentChannel, and a pending full-screen switch is cancelled.
        if (StalkerProtocol.lastError != 0)
          {
            this.fullScreenRequested = false;
            return;
          }
        Map<String, String> header = new HashMap<String, String>();
        header.put("User-Agent",
                "Mozilla/5.0 (QtEmbedded; U; Linux; C) AppleWebKit/533.3 (KHTML, like Gecko) MAG200 stbapp ver: 4 rev: 874 Mobile Safari/533.3");
        header.put("X-User-Agent", "Model: MAG250; Link: Ethernet");
        this.videoView.setVideoURI(Uri.parse(url), header);
        this.videoView.start();
        this.currentChannel = c;
        if (this.fullScreenRequested)
          {
            enterFullScreen();
          }
        // The schedule is always refetched here, even if the channel already holds recent data.
        new Thread(new EpgFetcher(ChannelsNewActivity5.this, "" + c.id, c)).start();
        try
          {
            new ChannelPageLoadTask().execute(new Integer[]
              { Integer.valueOf(c.id), Integer.valueOf(c.cmdId) });
          }
        catch (Exception e)
          {
            e.printStackTrace();
          }
        this.fullScreenRequested = false;
      }

    public String updateEpgViews(ScheduleList epgList)
      {
        // Only the first two items are used: the first as the current program and the second as
        // the next one. The short list is cleared and refilled with those two.
        Vector<ScheduleList.Item> items = epgList.items;
        shortEpgAdapter.clear();
        String channelStr = null;
        int counter = 0;
        String channelStr3 = null;
        String channelStr4 = null;
        String nextTimeStr = null;
        String channelStr2 = null;
        String desc = null;

        for (ScheduleList.Item item : items)
          {
            if (counter > 1)
              {
                break;
              }
            shortEpgAdapter.add(item.startTimeRaw + " - " + item.title);
            if (counter == 0)
              {
                // For an item from 20:00 to 21:00 titled News, this gives "20:00 - 21:00
                // News". The string is returned to the caller.
                channelStr2 = item.startTimeRaw + " - " + item.endTimeRaw + "     " + item.title;
                desc = item.description;
                channelStr = item.title;
                channelStr3 = item.startTimeRaw + " - " + item.endTimeRaw;
              }
            if (1 == counter)
              {
                channelStr4 = item.title;
                nextTimeStr = item.startTimeRaw + " - " + item.endTimeRaw;
              }
            counter++;
          }
        shortEpgAdapter.notifyDataSetChanged();
        shortEpgList.invalidate();
        if (epgCurrentProgramView != null && channelFullProgramView != null && currentProgramDateTime != null
                && channelStr != null && channelStr3 != null)
          {
            channelFullProgramView.setText(channelStr);
            currentProgramDateTime.setText(channelStr3);
            epgCurrentProgramView.setText(channelStr);
          }
        else
          {
            channelFullProgramView.setText("");
            currentProgramDateTime.setText("");
            epgCurrentProgramView.setText("");
            if (progressBar != null)
              {
                progressBar.setProgress(0);
              }
            if (secondProgressBar != null)
              {
                secondProgressBar.setProgress(0);
              }
          }
        if (channelNextFullProgram != null && channelNextTime != null && channelStr4 != null
                && nextTimeStr != null)
          {
            channelNextFullProgram.setText(channelStr4);
            channelNextTime.setText(nextTimeStr);
          }
        else
          {
            channelNextFullProgram.setText("");
            channelNextTime.setText("");
          }
        if (viewingChannelProgram != null && channelStr2 != null)
          {
            viewingChannelProgram.setText(channelStr2);
          }
        else
          {
            viewingChannelProgram.setText("");
          }
        if (epgCurrentDescView != null && viewingChannelDesc != null && desc != null)
          {
            viewingChannelDesc.setText(desc);
            epgCurrentDescView.setText(desc);
          }
        else
          {
            viewingChannelDesc.setText("");
            epgCurrentDescView.setText("");
          }
        try
          {
            // Progress is computed from the playing channel's schedule, which may not be the
            // epgList just drawn.
            if (currentChannel == null || currentChannel.epg == null
                    || currentChannel.epg.items.isEmpty())
              {
                return channelStr2;
              }
            Calendar currentDate = Calendar.getInstance();
            currentStartTime = String.valueOf(currentChannel.epg.items.get(0).startTime);
            currentTimeText = timeFormat.format(currentDate.getTime());
            Date channelStartDate = timeFormat.parse(currentStartTime);
            Date currentTimeDate = timeFormat.parse(currentTimeText);
            int currentPercent;
            // A program that started in the evening while it is now morning wrapped past midnight.
            if ((currentStartTime.contains("PM") || currentStartTime.contains("pm"))
                    && (currentTimeText.contains("AM") || currentTimeText.contains("am")))
              {
                long timeDifference = channelStartDate.getTime()
                        - currentTimeDate.getTime();
                int hours = (int) ((timeDifference) / (1000 * 60 * 60));
                int minutes = (int) (timeDifference / (1000 * 60)) % 60;
                long seconds = (int) (timeDifference / 1000) % 60;
                String _Hours = hours + ":" + minutes + ":" + seconds;

                long secondsPassed = LogHelper.wrapSeconds(
                        TimeUnit.HOURS.toSeconds(hours),
                        TimeUnit.MINUTES.toSeconds(minutes), seconds, 24L * 60L * 60L);
                programDuration = currentChannel.epg.items.get(0).duration * 1000;
                currentPercent = progressCalculator.getPercent(secondsPassed * 1000,
                        programDuration);
              }
            else
              {
                long timeDifference = currentTimeDate.getTime()
                        - channelStartDate.getTime();
                int hours = (int) ((timeDifference) / (1000 * 60 * 60));
                int minutes = (int) (timeDifference / (1000 * 60)) % 60;
                long seconds = (int) (timeDifference / 1000) % 60;
                String _Hours = hours + ":" + minutes + ":" + seconds;

                long secondsPassed = TimeUnit.HOURS.toSeconds(hours)
                        + TimeUnit.MINUTES.toSeconds(minutes) + seconds;
                programDuration = currentChannel.epg.items.get(0).duration * 1000;
                currentPercent = progressCalculator.getPercent(secondsPassed * 1000,
                        programDuration);
              }
            progressBar.setProgress(currentPercent);
            secondProgressBar.setProgress(currentPercent);
            if (durationView != null)
              {
                durationView.setVisibility(View.VISIBLE);
                // For a 3600 s program, programDuration is 3600000 ms, shown as "60 Min".
                durationView.setText(
                        TimeUnit.MILLISECONDS.toMinutes(programDuration) + " Min");
              }
          }
        catch (Exception e3)
          {
            e3.printStackTrace();
          }
        return channelStr2;
      }

    public void playNext()
      {
        try
          {
            Channel nextChannel;
            if (favouritesMode)
              {
                if (channelIndex + 1 < channels.size())
                  {
                    channelIndex = channelIndex + 1;
                    videoView.stopPlayback();
                    nextChannel = channels.get(channelIndex);
                  }
                else
                  {
                    nextChannel = currentChannel;
                  }
              }
            else
              {
                if (channelIndex + 1 < channels.size())
                  {
                    channelIndex = channelIndex + 1;
                    // Reaching the last loaded channel requests the next page.
                    if ((channels.size() < currentCategory.totalItems))
                      {
                        // Stepping onto the last loaded row asks for the page after it. With a
                        // rowLimit of 14 and 14 loaded, index 13 queues page 1 to 2.
                        if (channelIndex + 1 == channels.size())
                          {
                            int nextPage = (channelIndex + 1) / currentCategory.rowLimit;
                            queueDownload(currentCategory, nextPage, nextPage + 1);
                          }
                      }
                    videoView.stopPlayback();
                    nextChannel = channels.get(channelIndex);
                  }
                else
                  {
                    // At the end of the list the current channel is restarted instead of wrapping
                    // around.
                    nextChannel = currentChannel;
                  }
              }

            playChannel(nextChannel);
            // After a switch in full screen, the overlay is shown and the hide poll is started
            // only if it was hidden. Otherwise the running poll just gets a new timestamp.
            if (this.fullScreen)
              {
                if (this.channelInfoLayout.getVisibility() == LinearLayout.VISIBLE)
                  {
                    this.lastInteractionTime = SystemClock.uptimeMillis();
                  }
                else
                  {
                    this.controlsHidden = false;
                    new Handler().postDelayed(hideControlsRunnable, 1000);
                    this.lastInteractionTime = SystemClock.uptimeMillis();
                    this.channelInfoLayout.setVisibility(LinearLayout.VISIBLE);
                  }
              }
          }
        catch (Exception e)
          {
            e.printStackTrace();
          }
      }

    @Override
    public void onCreate(Bundle savedInstanceState)
      {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_channels_new5);
        try
          {
            this.topLayout = (RelativeLayout) findViewById(R.id.top_relative_layout);
            Glide.with(this)
                    .load(Integer.valueOf(R.drawable.back15))
                    .into(new CustomTarget()
                      {
                        @Override
                        public void onResourceReady(Object o, Transition transition)
                          {
                            ChannelsNewActivity5.this.topLayout
                                    .setBackground((Drawable) o);
                          }

                        @Override
                        public void onLoadStarted(Drawable drawable)
                          {
                            ChannelsNewActivity5.this.topLayout
                                    .setBackgroundColor(
                                            ContextCompat.getColor(ChannelsNewActivity5.this,
                                                    R.color.colorSettingBackground));
                          }

                        @Override
                        public void onLoadFailed(Drawable errorDrawable)
                          {
                            ChannelsNewActivity5.this.topLayout
                                    .setBackgroundColor(
                                            ContextCompat.getColor(ChannelsNewActivity5.this,
                                                    R.color.colorSettingBackground));
                          }

                        @Override
                        public void onLoadCleared(Drawable drawable)
                          {
                          }
                      });
          }
        catch (Exception e)
          {
            this.topLayout.setBackgroundColor(
                    ContextCompat.getColor(this, R.color.colorSettingBackground));
            e.printStackTrace();
          }

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        HomeActivity.hideSystemUi(this);
        this.suspendSelection = false;
        this.lockedChannelIndex = 0;
        this.favouritesStore = new FavChannelsDatabase(this);
        this.favouritesMode = false;
        // Favourite ids are loaded before any adapter exists, so the first rows already show the
        // favourite icon.
        this.refreshFavourites("no");

        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        Log.d("StalkerProtocol", "metrics density: " + metrics.density);
        WindowManager wm = (WindowManager) this
                .getSystemService(Context.WINDOW_SERVICE);
        screenHeight = wm.getDefaultDisplay().getHeight();

        LogHelper.appendAndLog(new StringBuilder().append("Height: "), screenHeight,
                "StalkerProtocol");
        // Heights from 1001 to 1399 snap to 1080 and from 651 to 799 snap to 720. Any other value
        // is kept as read.
        if (screenHeight > 1000 && screenHeight < 1400)
          {
            screenHeight = 1080;
          }
        else if (screenHeight > 650 && screenHeight < 800)
          {
            screenHeight = 720;
          }
        screenWidth = wm.getDefaultDisplay().getWidth();
        LogHelper.appendAndLog(new StringBuilder().append("Width: "), screenWidth,
                "StalkerProtocol");
        // Widths from 1851 to 1999 snap to 1920 and from 1201 to 1349 snap to 1280.
        if (screenWidth > 1850 && screenWidth < 2000)
          {
            screenWidth = 1920;
          }
        else if (screenWidth > 1200 && screenWidth < 1350)
          {
            screenWidth = 1280;
          }

        // The updater posted here must run after the progress bars are found below. The 1000 ms
        // delay covers that.
        new Handler().postDelayed(this.progressUpdater, 1000L);
        progressBar = (SeekBar) findViewById(R.id.progressBar);
        progressBar.setProgress(0);
        progressBar.setMax(100);
        secondProgressBar = (SeekBar) findViewById(R.id.progressBar2);
        secondProgressBar.setProgress(0);
        secondProgressBar.setMax(100);
        progressCalculator = new PlaybackTimeUtils();
        new SimpleDateFormat("yyyy-mm-dd hh:mm:ss");
        this.videoView = ((IjkVideoView) findViewById(R.id.video_window));
        this.epgCurrentProgramView = ((TextView) findViewById(R.id.channel_full_epg_cur_program));
        this.epgCurrentDescView = ((TextView) findViewById(R.id.channel_full_epg_cur_program_desc));
        this.epgLayout = ((LinearLayout) findViewById(R.id.channel_full_epg_layout));

        this.epgLayout.setVisibility(View.GONE);
        this.channelList = ((ListView) findViewById(R.id.chan_list));

        shortEpgList = (ListView) findViewById(R.id.short_epg);
        TextView categories = (TextView) findViewById(R.id.live_tv_cat);

        // The caller must pass extras. catPos defaults to 0, and a missing catName leaves the
        // header texts unchanged.
        this.categoryPosition = getIntent().getExtras().getInt("catPos", 0);
        this.categoryName = getIntent().getExtras().getString("catName");

        shortEpgAdapter = new ArrayAdapter<String>(this, R.layout.text_item15);
        shortEpgList.setAdapter(shortEpgAdapter);
        shortEpgList.setFocusable(false);

        this.watchingChannel = (TextView) findViewById(R.id.viewing_channel_text);
        this.viewingChannelProgram = (TextView) findViewById(R.id.viewing_channel_program);
        this.viewingChannelDesc = (TextView) findViewById(R.id.viewing_channel_desc);
        this.timeshiftLogo = (ImageView) findViewById(R.id.timeshift_logo);
        this.channelResolution = (TextView) findViewById(R.id.channel_resolution);
        this.channelsFullCat = (TextView) findViewById(R.id.channels_full_category);
        this.durationView = (TextView) findViewById(R.id.cur_prog_duration);
        this.channelInfoLayout = (LinearLayout) findViewById(R.id.channel_info_layout);
        this.channelFullLogo = (ImageView) findViewById(R.id.channel_full_logo);
        this.channelFullName = (TextView) findViewById(R.id.channel_full_name);
        this.channelFullProgramView = (TextView) findViewById(R.id.channel_full_program);
        this.currentProgramDateTime = ((TextView) findViewById(R.id.current_program_date_time));
        channelNextFullProgram = (TextView) findViewById(R.id.channel_next_full_program);
        channelNextTime = (TextView) findViewById(R.id.next_program_date_time);
        try
          {
            if (this.categoryName != null)
              {
                categories.setText("TV - Channels - " + this.categoryName);
                this.channelsFullCat.setText("Group  |  " + this.categoryName);
              }
          }
        catch (Exception e)
          {
            e.printStackTrace();
          }

        this.videoView.clearFocus();
        this.videoView.setFocusable(false);
        this.videoView.setOnPreparedListener(new IMediaPlayer.OnPreparedListener()
          {
            @Override
            public void onPrepared(IMediaPlayer mp)
              {
                try
                  {
                    if (ChannelsNewActivity5.this.channelResolution != null)
                      {
                        ChannelsNewActivity5.this.videoResolution = (mp.getVideoWidth() + " * "
                                + mp.getVideoHeight());
                        ChannelsNewActivity5.this.channelResolution
                                .setText(ChannelsNewActivity5.this.videoResolution);
                      }
                  }
                catch (Exception e)
                  {
                    e.printStackTrace();
                  }
                mp.setOnInfoListener(new IMediaPlayer.OnInfoListener()
                  {
                    @Override
                    public boolean onInfo(IMediaPlayer mp, int what, int extra)
                      {
                        switch (what)
                          {

                        case 10002:
                        case 3:
                        case 702:
                          // Playback is going again, so the pending reload is no longer needed.
                          ChannelsNewActivity5.this.runOnUiThread(new Runnable()
                            {
                              @Override
                              public void run()
                                {
                                  ChannelsNewActivity5.this.handler
                                          .removeCallbacks(ChannelsNewActivity5.this.reloadRunnable);
                                }
                            });
                          LogHelper.logWithValues(
                                  "\n\n========= onInfo what=", what, " extra=",
                                  extra, "CHANNEL");
                          break;
                        case 701:
                          // Buffering started; reload the channel if it does not recover.
                          ChannelsNewActivity5.this.runOnUiThread(new Runnable()
                            {
                              @Override
                              public void run()
                                {
                                  // The channel is reloaded only if none of the resume codes above
                                  // arrives within 20000 ms.
                                  ChannelsNewActivity5.this.handler
                                          .postDelayed(ChannelsNewActivity5.this.reloadRunnable,
                                                  20000L);
                                }
                            });
                          LogHelper.logWithValues(
                                  "\n\n========= onInfo what=", what, " extra=",
                                  extra, "CHANNEL");
                          break;
                        default:
                          LogHelper.logWithValues(
                                  "\n\n========= onInfo what=", what, " extra=",
                                  extra, "CHANNEL");
                          }
                        return false;
                      }
                  });
              }
          });
        this.videoView.setOnErrorListener(new IMediaPlayer.OnErrorListener()
          {
            @Override
            public boolean onError(IMediaPlayer mp, int what, int extra)
              {
                // The flag stops onCompletion from posting a second reload after an error.
                // playChannel clears it on the next switch.
                ChannelsNewActivity5.this.errorOccurred = true;
                ChannelsNewActivity5.this.handler.postDelayed(
                        ChannelsNewActivity5.this.reloadRunnable, 4000L);
                // A hidden info overlay is shown for 2000 ms while the reload is pending.
                if (ChannelsNewActivity5.this.channelInfoLayout.getVisibility() == View.GONE)
                  {
                    ChannelsNewActivity5.this.channelInfoLayout
                            .setVisibility(View.VISIBLE);

                    new Handler().postDelayed(new Runnable()
                      {
                        @Override
                        public void run()
                          {
                            ChannelsNewActivity5.this.channelInfoLayout
                                    .setVisibility(View.GONE);
                            ChannelsNewActivity5.this.hideEpgPanel();
                          }
                      }, 2000L);
                  }
                LogHelper.logWithValues("\n\n========= onError what=", what,
                        " extra=", extra, "CHANNEL");
                ChannelsNewActivity5.this.runOnUiThread(new Runnable()
                  {
                    @Override
                    public void run()
                      {
                        new Handler().postDelayed(new Runnable()
                          {
                            @Override
                            public void run()
                              {
                                HomeActivity.hideSystemUi(ChannelsNewActivity5.this);
                              }
                          }, 3000L);
                      }
                  });

                return false;
              }
          });
        this.videoView.setOnCompletionListener(new IMediaPlayer.OnCompletionListener()
          {
            @Override
            public void onCompletion(IMediaPlayer mp)
              {
                Log.d("CHANNEL", new StringBuilder().append("\n\n========= onCompletion ")
                        .append(ChannelsNewActivity5.this.errorOccurred).toString());
                // A stream that ends without an error is restarted after 200 ms.
                if (!ChannelsNewActivity5.this.errorOccurred)
                  {
                    ChannelsNewActivity5.this.handler.postDelayed(
                            ChannelsNewActivity5.this.reloadRunnable, 200L);
                  }
              }
          });
        TextView vodName = (TextView) findViewById(R.id.vod_name);

        ImageView vodLogo = (ImageView) findViewById(R.id.vod_logo);
        try
          {
            this.channels.clear();
            // Position 0 opens the first cached category, and position 1 opens the favourites from
            // the database. Higher positions map one lower, so catPos 3 opens cached category 2.
            if (this.categoryPosition == 0)
              {
                this.favouritesMode = false;
                Category currentCat = AppState.getCategories().get(this.categoryPosition);

                if (this.channelAdapter == null)
                  {
                    this.channelAdapter = new ChannelAdapter(this);
                  }
                this.channelAdapter.setCategory(currentCat);
                // The "*" category reads the shared AppState.channels list instead of the
                // category's own list.
                if (currentCat.id.equalsIgnoreCase("*"))
                  {
                    if (AppState.channels.size() > 0)
                      {
                        this.channels.addAll(AppState.channels);
                      }
                  }
                else if (currentCat.channels.size() > 0)
                  {
                    this.channels.addAll(currentCat.channels);
                  }

                boolean needLoadCurrent = false;
                if (currentCat.id.equalsIgnoreCase("*"))
                  {
                    if (AppState.channels.size() < currentCat.rowLimit)
                      {
                        needLoadCurrent = true;
                      }
                  }
                else
                  {
                    // A position of 0 means the total is not known yet. Either that, or a partial
                    // first page, triggers a page-0 load.
                    if (currentCat.totalItems == 0
                            || currentCat.channels.size() < currentCat.rowLimit)
                      {
                        needLoadCurrent = true;
                      }
                  }

                if (needLoadCurrent)
                  {
                    int nextPage = 0;
                    queueDownload(currentCat, nextPage, nextPage + 1);
                  }

                this.channelAdapter.notifyDataSetChanged();
                this.channelList.setAdapter(this.channelAdapter);
              }
            else if (this.categoryPosition == 1)
              {
                try
                  {
                    this.favouritesMode = true;
                    this.channelList.setAdapter(null);
                    this.channels.clear();
                    if (this.favouritesStore != null)
                      {
                        this.channels.addAll(this.favouritesStore
                                .getFavChannels(AppConstants.appKey));
                        this.refreshFavourites("no");
                        this.channelListFav = new ChannelListAdapter(
                                this, R.layout.text_item4, this.channels);
                        this.channelListFav.notifyDataSetChanged();
                        this.channelList.setAdapter(this.channelListFav);
                      }
                  }
                catch (Exception e)
                  {
                    e.printStackTrace();
                  }
              }
            else
              {
                this.favouritesMode = false;
                Category currentCat = AppState.getCategories()
                        .get(this.categoryPosition - 1);
                // A censored category shows nothing until the PIN is confirmed. The adapter is set
                // only on success.
                if (currentCat.censored != 0)
                  {
                    promptPinForCategory(currentCat);
                  }
                else
                  {
                    if (this.channelAdapter == null)
                      {
                        this.channelAdapter = new ChannelAdapter(this);
                      }
                    this.channelAdapter.setCategory(currentCat);
                    if (currentCat.id.equalsIgnoreCase("*"))
                      {
                        if (AppState.channels.size() > 0)
                          {
                            this.channels.addAll(AppState.channels);
                          }
                      }
                    else if (currentCat.channels.size() > 0)
                      {
                        this.channels.addAll(currentCat.channels);
                      }

                    boolean needLoadCurrent = false;
                    if (currentCat.id.equalsIgnoreCase("*"))
                      {
                        if (AppState.channels.size() < currentCat.rowLimit)
                          {
                            needLoadCurrent = true;
                          }
                      }
                    else
                      {
                        if (currentCat.totalItems == 0
                                || currentCat.channels.size() < currentCat.rowLimit)
                          {
                            needLoadCurrent = true;
                          }
                      }

                    if (needLoadCurrent)
                      {
                        int nextPage = 0;
                        queueDownload(currentCat, nextPage, nextPage + 1);
                      }

                    this.channelAdapter.notifyDataSetChanged();
                    this.channelList.setAdapter(this.channelAdapter);
                  }
              }
          }
        catch (Exception e)
          {
            e.printStackTrace();
          }

        this.channelList.setOnItemClickListener(new AdapterView.OnItemClickListener()
          {
            @Override
            public void onItemClick(AdapterView<?> arg0, View itemView, int position,
                    long itemId)
              {
                try
                  {
                    // In full screen, a list click only returns to the small window and never
                    // changes the channel.
                    if (ChannelsNewActivity5.this.fullScreen)
                      {
                        ChannelsNewActivity5.this.exitFullScreen();
                        return;
                      }
                    if (ChannelsNewActivity5.this.skipClick)
                      {
                        return;
                      }

                    Channel currentSlectedChannel = ChannelsNewActivity5.this.channels.get(position);
                    // The index moves before the lock check. A cancelled PIN dialog therefore
                    // still leaves channelIndex on the locked row.
                    ChannelsNewActivity5.this.channelIndex = position;
                    Channel playing = ChannelsNewActivity5.this.currentChannel;

                    // Clicking the channel that is already playing toggles full screen or resumes it.
                    if (currentSlectedChannel != null && playing != null
                            && ((playing.number != null)
                                    && (playing.number
                                            .equalsIgnoreCase(currentSlectedChannel.number))
                                    && (playing.name
                                            .toLowerCase().contains(currentSlectedChannel.name.toLowerCase()))
                                    || (playing.name
                                            .equalsIgnoreCase(currentSlectedChannel.name))))
                      {
                        if (ChannelsNewActivity5.this.videoView.isPlaying())
                          {
                            ChannelsNewActivity5.this.enterFullScreen();
                          }
                        else
                          {
                            ChannelsNewActivity5.this.videoView.start();
                          }
                        return;
                      }

                    Channel channel = ChannelsNewActivity5.this.channels.get(position);
                    if (channel.locked)
                      {
                        // The row is remembered so the PIN dialog can play it after the correct
                        // PIN is entered.
                        ChannelsNewActivity5.this.lockedChannelIndex = position;
                        ChannelsNewActivity5.this.promptPinForChannel();
                      }
                    else
                      {
                        ChannelsNewActivity5.this.playChannel(channel);
                      }
                  }
                catch (Exception e)
                  {
                    e.printStackTrace();
                  }
              }
          });

        this.videoView.setOnClickListener(new View.OnClickListener()
          {
            @Override
            public void onClick(View view)
              {
                if (!ChannelsNewActivity5.this.fullScreen)
                  {
                    ChannelsNewActivity5.this.enterFullScreen();
                  }
                else
                  {
                    ChannelsNewActivity5.this.exitFullScreen();
                  }
              }
          });
        this.channelList.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
          {
            @Override
            public void onItemSelected(AdapterView<?> listView, View view, int position,
                    long id)
              {
                try
                  {
                    Channel channel = ChannelsNewActivity5.this.channels.get(position);
                    ChannelsNewActivity5.this.selectedChannel = channel;
                    // Highlighting a row fetches only the short list for that row. The result is
                    // also stored on the channel, so playing it within five minutes reuses it.
                    new Thread(new ChannelEpgFetcher(
                            ChannelsNewActivity5.this, "" + channel.id, channel))
                                    .start();
                  }
                catch (Exception e)
                  {
                    e.printStackTrace();
                  }
              }

            @Override
            public void onNothingSelected(AdapterView<?> arg0)
              {
              }
          });
        // The video surface becomes visible 1000 ms after creation.
        new Handler().postDelayed(new Runnable()
          {
            @Override
            public void run()
              {
                ChannelsNewActivity5.this.videoView.setVisibility(View.VISIBLE);
              }
          }, 1000L);
        this.activityDestroyed = false;

        getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(
                new View.OnSystemUiVisibilityChangeListener()
                  {
                    @Override
                    public void onSystemUiVisibilityChange(int visibility)
                      {
                        // 0x4 and 0x2 are the fullscreen and hide-navigation system UI flags. If
                        // either bar comes back, it is hidden again after 2000 ms.
                        if (((visibility & 0x4) == 0) || ((visibility & 0x2) == 0))
                          {
                            new Handler().postDelayed(new Runnable()
                              {
                                @Override
                                public void run()
                                  {
                                    HomeActivity.hideSystemUi(ChannelsNewActivity5.this);
                                  }
                              }, 2000L);
                          }
                      }
                  });
      }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
      {
        if (keyCode == KeyEvent.KEYCODE_SEARCH)
          {
            return true;
          }
        // Up and Down switch channels only in full screen. The key is still passed on to the
        // default handling.
        if ((keyCode == KeyEvent.KEYCODE_DPAD_UP) && (this.fullScreen))
          {
            playNext();
          }
        else if ((keyCode == KeyEvent.KEYCODE_DPAD_DOWN) && (this.fullScreen))
          {
            playPrevious();
          }
        else if ((keyCode == KeyEvent.KEYCODE_DPAD_LEFT)
                || (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT))
          {
            // Left and right are left to the default handling.
          }
        else if ((keyCode == KeyEvent.KEYCODE_BACK) || (keyCode == KeyEvent.KEYCODE_HOME))
          {
            // Back is consumed only in full screen, where it returns to the small window. Home,
            // and Back outside full screen, go to the default handling.
            if ((this.fullScreen) && (keyCode == KeyEvent.KEYCODE_BACK))
              {
                exitFullScreen();
                return true;
              }
          }
        else if (keyCode == KeyEvent.KEYCODE_MENU)
          {
            try
              {
                if (!fullScreen && (this.channelList != null) && (this.channels != null))
                  {
                    // With no row highlighted the position is -1. get then throws, the catch
                    // swallows it, and no dialog opens.
                    Channel c = this.channels.get(this.channelList.getSelectedItemPosition());

                    Dialog d = new Dialog(this);
                    View view = getLayoutInflater()
                            .inflate(R.layout.custom_tv_dialog, null);
                    Button fav = (Button) view.findViewById(R.id.movies_button);
                    Button tvGuide = (Button) view.findViewById(R.id.series_button);
                    Button cancel = (Button) view.findViewById(R.id.cancel_button);

                    if (this.favouritesStore != null)
                      {
                        fav.setText((this.favouritesStore.isFavChannel(c.id, AppConstants.appKey)) ? "Remove From Favourites" : "Add To Favourites");
                      }

                    d.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    d.setContentView(view);
                    d.setCancelable(false);
                    try
                      {
                        d.getWindow()
                                .setBackgroundDrawableResource(android.R.color.transparent);
                      }
                    catch (Exception e)
                      {
                        e.printStackTrace();
                      }
                    cancel.setOnClickListener(new FavoriteCloseClickListener(this, d));
                    fav.setOnClickListener(new FavoriteToggleClickListener(this, c, d));
                    tvGuide.setOnClickListener(new TvGuideClickListener3(this, d));
                    d.show();
                  }
              }
            catch (Exception e)
              {
                e.printStackTrace();
              }
            return true;
          }
        else if (keyCode == AppConstants.keyTvGuide)
          {
            // Playback stops while the guide is open. Result code 7 brings the activity back to
            // onActivityResult, which replays currentChannel.
            this.videoView.stopPlayback();
            Intent intent = new Intent(this, TvGuideActivity.class);
            intent.putExtra("currentChannelObj", this.selectedChannel);
            startActivityForResult(intent, 7);
          }
        else if (keyCode == AppConstants.keyInfo)
          {
            if (this.fullScreen)
              {
                // In full screen, pressing Info shows the overlay and the EPG panel together and
                // sets controlsHidden, which ends the auto-hide poll. Pressing it again while the
                // EPG panel is up hides both.
                if (this.channelInfoLayout.getVisibility() == LinearLayout.GONE)
                  {
                    this.channelInfoLayout.setVisibility(LinearLayout.VISIBLE);
                  }
                else if ((this.epgLayout == null)
                        || (this.epgLayout.getVisibility() != LinearLayout.GONE))
                  {
                    this.channelInfoLayout.setVisibility(LinearLayout.GONE);
                    hideEpgPanel();
                    return super.onKeyDown(keyCode, event);
                  }
                if (this.epgLayout != null)
                  {
                    this.epgLayout.setVisibility(LinearLayout.VISIBLE);
                  }
                this.controlsHidden = true;
              }
          }
        else if (keyCode == AppConstants.keyFavourite)
          {
            try
              {
                if ((this.channelList != null) && (this.channels != null))
                  {
                    Channel c2 = this.channels
                            .get(this.channelList.getSelectedItemPosition());
                    if (c2 != null)
                      {
                        String msg;
                        // In full screen the key acts on the playing channel, and in the list it
                        // acts on the highlighted row. In favourites mode it removes the channel
                        // and reloads the favourites list.
                        if (this.fullScreen)
                          {
                            if (currentChannel == null)
                              {
                                return super.onKeyDown(keyCode, event);
                              }
                            if (!this.favouritesMode)
                              {
                                if (this.favouritesStore != null)
                                  {
                                    if (this.favouritesStore.isFavChannel(currentChannel.id,
                                            AppConstants.appKey))
                                      {
                                        msg = "Already In Favorites.";
                                        Toast.makeText(getBaseContext(), msg, Toast.LENGTH_LONG).show();
                                      }
                                    else
                                      {
                                        this.favouritesStore.addFavChannel(currentChannel,
                                                AppConstants.appKey);
                                        msg = "Added To Favorites.";
                                        Toast.makeText(getBaseContext(), msg, Toast.LENGTH_LONG).show();
                                      }
                                  }
                              }
                            else if (this.favouritesStore != null)
                              {
                                this.favouritesStore.removeFavChannel(currentChannel,
                                        AppConstants.appKey);

                                msg = "Removed From Favorites.";
                                Toast.makeText(getBaseContext(), msg, Toast.LENGTH_LONG).show();
                                // The vector backs channelListFav, so refilling it in place and
                                // notifying is enough to redraw the list.
                                this.channels.clear();
                                this.channels.addAll(
                                        this.favouritesStore.getFavChannels(AppConstants.appKey));
                                this.channelListFav.notifyDataSetChanged();
                                this.channelList.invalidate();
                              }
                          }
                        else if (!this.favouritesMode)
                          {
                            if (this.favouritesStore != null)
                              {
                                if (this.favouritesStore.isFavChannel(c2.id, AppConstants.appKey))
                                  {
                                    msg = "Already In Favorites.";
                                    Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                                  }
                                else
                                  {
                                    this.favouritesStore.addFavChannel(c2, AppConstants.appKey);
                                    msg = "Added To Favorites.";
                                    Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                                  }
                              }
                          }
                        else if (this.favouritesStore != null)
                          {
                            this.favouritesStore.removeFavChannel(c2, AppConstants.appKey);

                            msg = "Removed From Favorites.";
                            Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                            this.channels.clear();
                            this.channels.addAll(
                                    this.favouritesStore.getFavChannels(AppConstants.appKey));
                            this.channelListFav.notifyDataSetChanged();
                            this.channelList.invalidate();
                          }
                      }
                  }
              }
            catch (Exception e)
              {
                e.printStackTrace();
              }
          }
        else if (keyCode == AppConstants.keyChannelUp && this.fullScreen)
          {
            playNext();
          }
        else if (keyCode == AppConstants.keyChannelDown && this.fullScreen)
          {
            playPrevious();
          }
        return super.onKeyDown(keyCode, event);
      }

    public void processDownloadQueue()
      {
        // Only the head of the queue is ever loading. It stays in the queue until
        // refreshChannelList removes it, so downloadInProgress must stay true until then, or a
        // second loader would start on the same head.
        if (!downloadQueue.isEmpty() && !downloadInProgress)
          {
            DownloadRequest request = downloadQueue.get(0);
            downloadInProgress = true;
            ChannelListLoader previousLoader = this.listLoader;
            if (previousLoader != null)
              {
                // The earlier loader checks this flag only at the end of each retry pass. It can
                // still finish its current request and add channels.
                previousLoader.cancelled = true;
              }
            this.listLoader = new ChannelListLoader(this, request.category, request.startPage,
                    request.endPage);
            this.listLoader.execute(new String[0]);
          }
      }

    public void refreshChannelList(Category category)
      {
        // After destroy, the head is never removed and downloadInProgress stays true, so no
        // further downloads start.
        if (this.activityDestroyed)
          {
            return;
          }
        try
          {
            if (this.channelAdapter == null)
              {
                if (category == null)
                  {
                    category = AppState.getCategories().get(0);
                  }
                if (category != null)
                  {
                    this.channelAdapter = new ChannelAdapter(this);
                    this.channelAdapter.setCategory(category);
                    this.channelList.setAdapter(this.channelAdapter);
                  }
              }
            else
              {
                this.channelAdapter.notifyDataSetChanged();
                this.channelList.invalidate();
              }
            // This is the only place the finished head leaves the queue. The next request starts
            // only after that, so the two steps must stay in this order.
            downloadQueue.remove(0);
            this.downloadInProgress = false;
            processDownloadQueue();

            // The error dialog appears only when the last portal call failed and no dialog is
            // already showing. Dismissing it finishes the activity.
            if (StalkerProtocol.lastError == 0 || (alertDialog != null && alertDialog.isShowing()))
              {
                return;
              }
            // Whether the account-expired text or the connection text is shown depends on
            // AppConstants.noSelectionIndex being 1.
            if (AppConstants.noSelectionIndex == 1)
              {
                alertDialog = new AlertDialog.Builder(this).create();

                alertDialog.setTitle("Account Expired");
                alertDialog.setMessage("Please contact your provider." + "\nOR \n" + "Exit dialog and go to main screen. press menu button and connect to your server again.");
                alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener()
                  {
                    @Override
                    public void onClick(DialogInterface dialog, int id)
                      {
                        dialog.cancel();
                      }
                  });
                alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener()
                  {
                    @Override
                    public void onDismiss(DialogInterface dialog)
                      {
                        ChannelsNewActivity5.this.finish();
                      }
                  });
              }
            else
              {
                alertDialog = new AlertDialog.Builder(this).create();

                alertDialog.setTitle("Error ");
                alertDialog.setMessage("Please make sure that your device is properly connected to Internet." + "\nOR \n" + "Exit dialog and go to main screen. press menu button and connect to your server again.");
                alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener()
                  {
                    @Override
                    public void onClick(DialogInterface dialog, int id)
                      {
                        dialog.cancel();
                      }
                  });
                alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener()
                  {
                    @Override
                    public void onDismiss(DialogInterface dialog)
                      {
                        ChannelsNewActivity5.this.finish();
                      }
                  });
              }
          }
        catch (Exception e)
          {
            e.printStackTrace();
            return;
          }
        // This is reached only when one of the dialogs above was built. Every other path returns
        // first.
        try
          {
            alertDialog.show();
          }
        catch (Exception e)
          {
          }
      }

    public void playChannel(Channel newCh)
      {
        if (newCh != null)
          {
            if (durationView != null)
              {
                // The duration stays hidden until the progress code has a program length to show.
                durationView.setVisibility(View.INVISIBLE);
              }

            if (timeshiftLogo != null)
              {
                if (!newCh.archive.equals("0"))
                  {
                    timeshiftLogo.setVisibility(View.VISIBLE);
                  }
                else
                  {
                    timeshiftLogo.setVisibility(View.GONE);
                  }
              }
            // Any reload still pending for the previous channel is dropped, and the error flag is
            // reset so onCompletion can schedule reloads again.
            handler.removeCallbacks(reloadRunnable);
            errorOccurred = false;
            // The command may carry a prefix before the actual stream address.
            String cl2 = newCh.cmd;
            int ppx = cl2.indexOf(" ");
            if (ppx > 0)
              {
                cl2 = cl2.substring(ppx + 1);
              }

            // For these channels the stream address is resolved on a worker thread, and playStream
            // starts playback later on the UI thread. currentChannel does not change until then.
            if (newCh.useHttpTmpLink)
              {
                watchingChannel.setText(newCh.name);

                LogHelper.setLabel(new StringBuilder().append(newCh.number).append(". "),
                        newCh.name, channelFullName);
                try
                  {
                    RequestCreator loader;
                    if (newCh.logo.isEmpty())
                      {
                        loader = Picasso.with(this)
                                .load(R.drawable.placefinal2);
                      }
                    else
                      {
                        loader = Picasso.with(this)
                                .load(newCh.logo);
                        loader.placeholder(R.drawable.placefinal2);
                        loader.error(R.drawable.placefinal2);
                      }
                    loader.into(channelFullLogo);
                  }
                catch (Exception e)
                  {
                    e.printStackTrace();
                  }
                new Thread(new StreamUrlFetcher(this, cl2, newCh)).start();
                // Returning here skips the reset at the end of this method, so fullScreenRequested
                // survives until playStream uses and clears it.
                return;
              }
            if (this.videoView.isPlaying())
              {
                this.videoView.stopPlayback();
              }
            Map<String, String> header = new HashMap<String, String>();
            header.put("User-Agent",
                    "Mozilla/5.0 (QtEmbedded; U; Linux; C) AppleWebKit/533.3 (KHTML, like Gecko) MAG200 stbapp ver: 4 rev: 874 Mobile Safari/533.3");
            header.put("X-User-Agent", "Model: MAG250; Link: Ethernet");

            this.videoView.setVideoURI(Uri.parse(cl2), header);
            this.videoView.start();
            this.currentChannel = newCh;
            this.watchingChannel.setText(newCh.name);
            TextView channelFullName = this.channelFullName;
            LogHelper.setLabel(new StringBuilder().append(newCh.number).append(". "),
                    newCh.name, channelFullName);
            try
              {
                RequestCreator loader;
                if (newCh.logo.isEmpty())
                  {
                    loader = Picasso.with(this)
                            .load(R.drawable.placefinal2);
                  }
                else
                  {
                    loader = Picasso.with(this)
                            .load(newCh.logo);
                    loader.placeholder(R.drawable.placefinal2);
                    loader.error(R.drawable.placefinal2);
                  }
                loader.into(this.channelFullLogo);
              }
            catch (Exception e)
              {
                e.printStackTrace();
              }
            if (this.fullScreenRequested)
              {
                enterFullScreen();
              }
            // EPG data younger than five minutes is reused.
            if (newCh.epg == null
                    || System.currentTimeMillis() - newCh.epg.lastUpdate.getTime() > 5
                            * 60 * 1000)
              {
                new Thread(new EpgFetcher(ChannelsNewActivity5.this,
                        "" + newCh.id, newCh)).start();
              }
            else
              {
                updateEpgViews(newCh.epg);
              }
            try
              {
                new ChannelPageLoadTask().execute(new Integer[]
                  { Integer.valueOf(newCh.id), Integer.valueOf(newCh.cmdId) });
              }
            catch (Exception e)
              {
                e.printStackTrace();
              }
          }
        this.fullScreenRequested = false;
      }

    public String showShortEpg(ScheduleList epgList)
      {
        try
          {
            Vector<ScheduleList.Item> items = epgList.items;
            String channelStr = null;
            shortEpgAdapter.clear();
            int counter = 0;

            // Unlike updateEpgViews, this lists every item. It returns the first item's summary,
            // null for an empty schedule and "" when anything throws.
            for (ScheduleList.Item item : items)
              {
                shortEpgAdapter.add(item.startTimeRaw + " - " + item.title);

                if (counter++ == 0)
                  {
                    channelStr = item.startTimeRaw + " - " + item.endTimeRaw + "     " + item.title;
                    String desc = item.description;
                  }
              }
            shortEpgAdapter.notifyDataSetChanged();
            shortEpgList.invalidate();
            return channelStr;
          }
        catch (Exception e)
          {
            e.printStackTrace();
            return "";
          }
      }

    public ChannelsNewActivity5()
      {
        new Handler();
        controlsHidden = false;
        hideControlsRunnable = new Runnable()
          {
            @Override
            public void run()
              {
                try
                  {
                    // Hide the info overlay after five seconds without interaction.
                    if (SystemClock.uptimeMillis() - lastInteractionTime > 5000L)
                      {
                        controlsHidden = true;
                        if (channelInfoLayout != null)
                          {
                            channelInfoLayout.setVisibility(View.GONE);
                          }
                        hideEpgPanel();
                      }
                    else if (!controlsHidden)
                      {
                        // While the overlay is up and the timeout has not passed, the next check
                        // is posted. Setting controlsHidden elsewhere ends this chain.
                        new Handler().postDelayed(hideControlsRunnable, 1000L);
                      }
                  }
                catch (Exception error)
                  {
                    error.printStackTrace();
                  }
              }
          };
        new Category();
        // The 12-hour pattern with an am/pm marker is what the PM and AM checks look for. The
        // marker text comes from the default locale.
        timeFormat = new SimpleDateFormat("hh:mm aa");
        progressUpdater = new Runnable()
          {
            @Override
            public void run()
              {
                try
                  {
                    if (currentChannel != null && currentChannel.epg != null
                            && !currentChannel.epg.items.isEmpty())
                      {
                        Calendar currentDate = Calendar.getInstance();

                        // Reload the EPG once the current program has ended.
                        if (currentChannel.epg.items.get(0).endTime
                                .equalsIgnoreCase(timeFormat.format(currentDate.getTime())))
                          {
                            new Thread(new EpgFetcher(ChannelsNewActivity5.this,
                                    "" + currentChannel.id, currentChannel)).start();
                          }
                        int currentPercent;
                        currentStartTime = String.valueOf(currentChannel.epg.items.get(0).startTime);
                        currentTimeText = timeFormat.format(currentDate.getTime());
                        // A start time not in "hh:mm aa" form throws here. The catch below then
                        // leaves the bars and duration as they were.
                        Date channelStartDate = timeFormat.parse(currentStartTime);
                        Date currentTimeDate = timeFormat.parse(currentTimeText);

                        // The format carries only the time of day, so both dates fall on the same
                        // epoch day. An evening start seen in the morning would give a negative
                        // now-minus-start, so the difference is taken the other way round.
                        if ((currentStartTime.contains("PM") || currentStartTime.contains("pm"))
                                && (currentTimeText.contains("AM") || currentTimeText.contains("am")))
                          {
                            // For a start at 11:30 PM seen at 12:15 AM, start minus now is 23 h 15
                            // min. secondsWithinDay then receives 82800, 900, 0 and 86400.
                            long timeDifference = channelStartDate.getTime()
                                    - currentTimeDate.getTime();
                            int hours = (int) ((timeDifference) / (1000 * 60 * 60));
                            int minutes = (int) (timeDifference / (1000 * 60)) % 60;
                            long seconds = (int) (timeDifference / 1000) % 60;
                            String _Hours = hours + ":" + minutes + ":" + seconds;

                            long secondsPassed = LogHelper.wrapSeconds(
                                    TimeUnit.HOURS.toSeconds(hours),
                                    TimeUnit.MINUTES.toSeconds(minutes), seconds, 24L * 60L * 60L);
                            programDuration = currentChannel.epg.items.get(0).duration * 1000;
                            currentPercent = progressCalculator.getPercent(secondsPassed * 1000,
                                    programDuration);
                          }
                        else
                          {
                            // For a start at 08:30 PM and now 09:15 PM, the difference is 45 min,
                            // so secondsPassed is 2700. A 3600 s program gives getPercent(2700000,
                            // 3600000).
                            long timeDifference = currentTimeDate.getTime()
                                    - channelStartDate.getTime();
                            int hours = (int) ((timeDifference) / (1000 * 60 * 60));
                            int minutes = (int) (timeDifference / (1000 * 60)) % 60;
                            long seconds = (int) (timeDifference / 1000) % 60;
                            String _Hours = hours + ":" + minutes + ":" + seconds;

                            long secondsPassed = TimeUnit.HOURS.toSeconds(hours)
                                    + TimeUnit.MINUTES.toSeconds(minutes) + seconds;
                            programDuration = currentChannel.epg.items.get(0).duration * 1000;
                            currentPercent = progressCalculator.getPercent(secondsPassed * 1000,
                                    programDuration);
                          }
                        progressBar.setProgress(currentPercent);
                        secondProgressBar.setProgress(currentPercent);
                        if (durationView != null)
                          {
                            durationView.setVisibility(View.VISIBLE);
                            durationView.setText(
                                    TimeUnit.MILLISECONDS.toMinutes(programDuration) + " Min");
                          }
                      }
                  }
                catch (Exception error)
                  {
                    error.printStackTrace();
                  }
                // The updater reschedules itself every 5000 ms until the activity is destroyed. It
                // is first posted from onCreate, 1000 ms after start.
                if (!activityDestroyed)
                  {
                    new Handler().postDelayed(progressUpdater, 1000 * 5);
                  }
              }
          };
        downloadQueue = new ArrayList<DownloadRequest>();
        alertDialog = null;
      }

    /**
     * Two requests are equal when their categories share an id, ignoring case, and their page pair
     * matches. Two null-category requests are always equal. The queue is processed even when
     * nothing was added.
     */
    public void queueDownload(Category category, int startPage, int endPage)
      {
        DownloadRequest request = new DownloadRequest(category, startPage, endPage);
        boolean found = false;
        for (DownloadRequest r : downloadQueue)
          {
            if (r.equals(request))
              {
                found = true;
                LogHelper.logWithValues("found same download item ", startPage, " ",
                        endPage, "downloads");
                break;
              }
          }
        if (!found)
          {
            downloadQueue.add(request);
          }
        processDownloadQueue();
      }

    /**
     * Load and refresh user favourites from database;
     * 
     * @param refresh
     */
    public final void refreshFavourites(String refresh)
      {
        try
          {
            // AppState.favouriteChannelIds is filled with favourite channel ids, which the adapters read to
            // show the favourite icon.
            if (this.favouritesStore != null)
              {
                AppState.favouriteChannelIds.clear();
                AppState.favouriteChannelIds
                        .addAll(this.favouritesStore.getFavChannelIds(AppConstants.appKey));
              }
            // Passing "yes" also redraws the list. That needs channelAdapter to exist; otherwise
            // the catch absorbs the failure.
            if (refresh.equalsIgnoreCase("yes"))
              {
                Log.d("StalkerProtocol", "updateFavouriteChIdsList: called... "
                        + AppState.favouriteChannelIds.size());
                this.channelAdapter.notifyDataSetChanged();
                this.channelList.invalidate();
              }
          }
        catch (Exception e)
          {
            e.printStackTrace();
          }
      }

    public void enterFullScreen()
      {
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        RelativeLayout.LayoutParams rparams = (RelativeLayout.LayoutParams) this.videoView.getLayoutParams();
        // -1 is MATCH_PARENT, so the video fills its parent. The margins are cleared because
        // exitFullScreen sets them.
        rparams.width = -1;
        rparams.height = -1;

        rparams.alignWithParent = true;

        rparams.leftMargin = 0;
        rparams.topMargin = 0;
        rparams.rightMargin = 0;
        this.videoView.setLayoutParams(rparams);
        this.videoView.setFocusable(true);
        this.videoView.requestFocus();
        this.fullScreen = true;
        // If the overlay is already up, refreshing the timestamp extends the running poll.
        // Otherwise a new poll starts, so only one chain runs at a time.
        if (this.channelInfoLayout.getVisibility() == LinearLayout.VISIBLE)
          {
            this.lastInteractionTime = SystemClock.uptimeMillis();
          }
        else
          {
            this.controlsHidden = false;
            new Handler().postDelayed(this.hideControlsRunnable, 1000L);
            this.lastInteractionTime = SystemClock.uptimeMillis();
            this.channelInfoLayout.setVisibility(LinearLayout.VISIBLE);
          }
        HomeActivity.hideSystemUi(this);
      }

    public void promptPinForCategory(final Category currentCategory)
      {
        try
          {
            final Dialog d = new Dialog(this);
            View view = getLayoutInflater().inflate(R.layout.lock_dialog, null);
            final EditText lock_et = (EditText) view.findViewById(R.id.lock_et);
            Button lock_button = (Button) view.findViewById(R.id.lock_ok_button);
            Button cancel_button = (Button) view.findViewById(R.id.lock_cancel_button);

            d.requestWindowFeature(Window.FEATURE_NO_TITLE);
            d.setContentView(view);
            try
              {
                d.getWindow()
                        .setBackgroundDrawableResource(android.R.color.transparent);
              }
            catch (Exception e)
              {
                e.printStackTrace();
              }
            lock_button.setOnClickListener(new View.OnClickListener()
              {
                @Override
                public void onClick(View arg0)
                  {
                    String message;
                    // An empty or blank entry and a wrong PIN both keep the dialog open and show a
                    // toast. Only a match against StalkerProtocol.parentPassword continues.
                    if (!LogHelper.matches(lock_et, "")
                            && !LogHelper.isBlank(lock_et))
                      {
                        String parentPass = StalkerProtocol.parentPassword;
                        if (LogHelper.isPinCorrect(lock_et, parentPass))
                          {
                            ChannelsNewActivity5 activity = ChannelsNewActivity5.this;
                            if (activity.channelAdapter == null)
                              {
                                activity.channelAdapter = activity.new ChannelAdapter(activity);
                              }
                            // On success the category is loaded exactly as onCreate does for
                            // uncensored categories, including the page-0 request when too few
                            // channels are cached.
                            activity.channelAdapter.setCategory(currentCategory);
                            if (currentCategory.id.equalsIgnoreCase("*"))
                              {
                                if (currentCategory != null && AppState.channels.size() > 0)
                                  {
                                    activity.channels.addAll(AppState.channels);
                                  }
                              }
                            else if (currentCategory != null && currentCategory.channels.size() > 0)
                              {
                                activity.channels.addAll(currentCategory.channels);
                              }

                            if (currentCategory.id.equalsIgnoreCase("*"))
                              {
                                if (AppState.channels.size() < currentCategory.rowLimit)
                                  {
                                    activity.queueDownload(currentCategory, 0, 1);
                                  }
                              }
                            else if (currentCategory.totalItems == 0
                                    || currentCategory.channels.size() < currentCategory.rowLimit)
                              {
                                activity.queueDownload(currentCategory, 0, 1);
                              }
                            activity.channelAdapter.notifyDataSetChanged();
                            activity.channelList.setAdapter(activity.channelAdapter);
                            if (d.isShowing())
                              {
                                d.dismiss();
                              }
                            return;
                          }
                        message = "Incorrect Pin";
                      }
                    else
                      {
                        message = "Field cannot be empty";
                      }
                    Toast.makeText(ChannelsNewActivity5.this, message, Toast.LENGTH_SHORT).show();
                  }
              });
            cancel_button.setOnClickListener(new View.OnClickListener()
              {
                @Override
                public void onClick(View arg0)
                  {
                    if (d.isShowing())
                      {
                        d.dismiss();
                      }
                  }
              });
            d.show();
          }
        catch (Exception e)
          {
            e.printStackTrace();
          }
      }

    public void exitFullScreen()
      {
        // The list goes back to the playing channel's row unless suspendSelection was set. The
        // flag applies to one exit only.
        if (!this.suspendSelection)
          {
            this.channelList.setSelection(this.channelIndex);
          }
        this.suspendSelection = false;

        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        RelativeLayout.LayoutParams rparams = (RelativeLayout.LayoutParams) this.videoView.getLayoutParams();
        float density = metrics.density;
        // The small window is 520 × 293 dp at 710 dp left and 70 dp top. At density 1.5 that is
        // 780 × 439 px at 1065, 105, because the int cast truncates 439.5.
        rparams.width = ((int) (520.0F * density));
        rparams.height = ((int) (293.0F * density));
        rparams.leftMargin = ((int) (710.0F * density));
        rparams.topMargin = ((int) (density * 70.0F));
        this.channelInfoLayout.setVisibility(LinearLayout.GONE);
        hideEpgPanel();
        this.videoView.setLayoutParams(rparams);
        this.videoView.clearFocus();
        this.videoView.setFocusable(false);
        this.fullScreen = false;
        this.channelList.requestFocus();
        HomeActivity.hideSystemUi(this);
      }

    public final void hideEpgPanel()
      {
        LinearLayout epgLayout = this.epgLayout;
        if (epgLayout != null)
          {
            epgLayout.setVisibility(LinearLayout.GONE);
          }
      }

    public void playPrevious()
      {
        try
          {
            Channel newChannel;
            if (favouritesMode)
              {
                if (channelIndex - 1 >= 0)
                  {
                    channelIndex = channelIndex - 1;

                    this.videoView.stopPlayback();
                    newChannel = channels.get(channelIndex);
                  }
                else
                  {
                    // At the top of the list the current channel is played again. Unlike playNext,
                    // no page is requested here.
                    newChannel = currentChannel;
                  }
              }
            else
              {
                if (channelIndex - 1 >= 0)
                  {
                    channelIndex = channelIndex - 1;
                    this.videoView.stopPlayback();
                    newChannel = channels.get(channelIndex);
                  }
                else
                  {
                    newChannel = currentChannel;
                  }
              }

            playChannel(newChannel);
            if (this.fullScreen)
              {
                if (this.channelInfoLayout.getVisibility() == LinearLayout.VISIBLE)
                  {
                    this.lastInteractionTime = SystemClock.uptimeMillis();
                  }
                else
                  {
                    this.controlsHidden = false;
                    new Handler().postDelayed(hideControlsRunnable, 1000);
                    this.lastInteractionTime = SystemClock.uptimeMillis();
                    this.channelInfoLayout.setVisibility(LinearLayout.VISIBLE);
                  }
              }
          }
        catch (Exception e)
          {
            e.printStackTrace();
          }
      }

    public void promptPinForChannel()
      {
        try
          {
            final Dialog d = new Dialog(this);
            View view = getLayoutInflater().inflate(R.layout.lock_dialog, null);
            final EditText lock_et = (EditText) view.findViewById(R.id.lock_et);
            Button lock_button = (Button) view.findViewById(R.id.lock_ok_button);
            Button cancel_button = (Button) view.findViewById(R.id.lock_cancel_button);

            d.requestWindowFeature(Window.FEATURE_NO_TITLE);
            d.setContentView(view);
            try
              {
                d.getWindow()
                        .setBackgroundDrawableResource(android.R.color.transparent);
              }
            catch (Exception e)
              {
                e.printStackTrace();
              }
            lock_button.setOnClickListener(new View.OnClickListener()
              {
                @Override
                public void onClick(View arg0)
                  {
                    String message;
                    if (!LogHelper.matches(lock_et, "")
                            && !LogHelper.isBlank(lock_et))
                      {
                        String parentPass = StalkerProtocol.parentPassword;
                        if (LogHelper.isPinCorrect(lock_et, parentPass))
                          {
                            // The channel is read at confirm time from lockedChannelIndex. If the
                            // list changes while the dialog is open, a different row may play.
                            Channel c = ChannelsNewActivity5.this.channels
                                    .get(ChannelsNewActivity5.this.lockedChannelIndex);
                            ChannelsNewActivity5.this.playChannel(c);
                            if (d.isShowing())
                              {
                                d.dismiss();
                              }
                            return;
                          }
                        message = "Incorrect Pin";
                      }
                    else
                      {
                        message = "Field cannot be empty";
                      }
                    Toast.makeText(ChannelsNewActivity5.this, message, Toast.LENGTH_SHORT).show();
                  }
              });
            cancel_button.setOnClickListener(new View.OnClickListener()
              {
                @Override
                public void onClick(View arg0)
                  {
                    if (d.isShowing())
                      {
                        d.dismiss();
                      }
                  }
              });
            d.show();
          }
        catch (Exception e)
          {
            e.printStackTrace();
          }
      }

    @Override
    public void onActivityResult(int req, int res, Intent result)
      {
        LogHelper.logWithValues("onActivityResult req=", req, ", res=", res, "StalkerProtocol");
        // Code 100 reloads the genre list only when no categories are cached. A null category
        // makes the loader fetch genres first.
        if (req == 100)
          {
            if (AppState.getCategories().isEmpty())
              {
                queueDownload(null, 0, 1);
              }
          }
        else if (req == 7)
          {
            playChannel(this.currentChannel);
          }
      }

    @Override
    public void onDestroy()
      {
        activityDestroyed = true;
        // Cancelling the loader prevents its onPostExecute, so refreshChannelList is not called
        // after destroy.
        AsyncTask loader = this.listLoader;
        if (loader != null)
          {
            loader.cancel(true);
          }
        this.listLoader = null;
        Thread worker = this.workerThread;
        if (worker != null && worker.isAlive())
          {
            this.workerThread.stop();
          }
        this.workerThread = null;
        if (videoView.isPlaying())
          {
            videoView.stopPlayback();
          }
        super.onDestroy();
      }

    @Override
    public void onPause()
      {
        // Leaving the screen stops playback and tells the portal in the background that the
        // session stopped.
        super.onPause();
        try
          {
            if (this.videoView != null)
              {
                this.videoView.stopPlayback();
              }
            new StopSessionTask().execute(new Integer[0]);
          }
        catch (Exception e)
          {
            e.printStackTrace();
          }
      }

    /**
     * Resolves the playable stream address of a channel and hands it to playStream.
     */
    public class StreamUrlFetcher implements Runnable
      {
        public String               streamUrl;
        public ChannelsNewActivity5 owner;
        public String               url;
        public Channel              channel;

        @Override
        public void run()
          {
            streamUrl = "";
            boolean retry = false;
            int retryCount = 0;
            do
              {
                // A new handshake runs on the first use, when no token exists, and again on a
                // retry after a 403.
                if (retry || (AuthRunnable.authToken == null))
                  {
                    String token = StalkerProtocol.handshake(AuthRunnable.portalMac,
                            AuthRunnable.currentHost());
                    AuthRunnable.authToken = token;
                    int profileError = StalkerProtocol.getProfile(AuthRunnable.portalMac,
                            AuthRunnable.currentHost(), token, owner);
                    // Profile error 2 is answered with a login, but only when the host has auth
                    // enabled. Any other nonzero result, or a failed login, ends the attempt with
                    // an empty streamUrl. playStream is still called with it.
                    if (profileError == 2 && AuthRunnable.hostConfig.useCredentials)
                      {
                        if (!StalkerProtocol.doAuth(AuthRunnable.portalMac, AuthRunnable.currentHost(),
                                token, AuthRunnable.hostConfig.username, AuthRunnable.hostConfig.password)
                                || StalkerProtocol.getProfile(AuthRunnable.portalMac,
                                        AuthRunnable.currentHost(), token, owner) != 0)
                          {
                            AuthRunnable.authToken = null;
                            break;
                          }
                      }
                    else if (profileError != 0)
                      {
                        AuthRunnable.authToken = null;
                        break;
                      }
                  }
                streamUrl = StalkerProtocol.createChannelLink(AuthRunnable.portalMac,
                        AuthRunnable.currentHost(), AuthRunnable.authToken, this.url);
                ChannelsNewActivity5.this.streamRetries = 1;
                // createChannelLink is called at most three times per pass: once before the loop
                // and at most twice inside it. streamRetries is an activity field and is reset
                // here on every pass.
                while (streamUrl.isEmpty())
                  {
                    streamUrl = StalkerProtocol.createChannelLink(AuthRunnable.portalMac,
                            AuthRunnable.currentHost(), AuthRunnable.authToken, this.url);
                    if (ChannelsNewActivity5.this.streamRetries > 1)
                      {
                        break;
                      }
                    ChannelsNewActivity5.this.streamRetries += 1;
                  }
                // A 403 gives one more pass with a fresh handshake. retryCount reaches 2 on the
                // second pass, so there are never more than two passes.
                retry = (StalkerProtocol.lastError == 403) && (++retryCount < 2);
              }
            while (retry);
            owner.runOnUiThread(new Runnable()
              {
                @Override
                public void run()
                  {
                    owner.playStream(channel, streamUrl);
                  }
              });
          }

        /**
         * @param owner
         *          activity that plays the stream.
         * @param url
         *          command which provides channel to playback.
         * @param channel
         *          High level channel object.
         */
        public StreamUrlFetcher(ChannelsNewActivity5 owner, String url, Channel channel)
          {
            this.owner = owner;
            this.url = url;
            this.channel = channel;
          }
      }

    public class EpgFetcher implements Runnable
      {
        public ScheduleList         epg;
        public ChannelsNewActivity5 owner;
        public String               channelId;
        public Channel              trgChannel;

        @Override
        public void run()
          {
            this.epg = StalkerProtocol.getShortEpg(AuthRunnable.portalMac,
                    AuthRunnable.currentHost(), AuthRunnable.authToken, this.channelId);
            // A failed fetch leaves the channel's old schedule and the views unchanged.
            if (this.epg == null)
              {
                return;
              }
            // The schedule is stored on the channel it was requested for. updateEpgViews then runs
            // with it even if another channel has started meanwhile.
            this.trgChannel.epg = this.epg;
            this.owner.runOnUiThread(new Runnable()
              {
                @Override
                public void run()
                  {
                    updateEpgViews(epg);
                    Channel target = trgChannel;
                    Channel playing = currentChannel;
                  }
              });
          }

        public EpgFetcher(ChannelsNewActivity5 owner, String channelId, Channel c)
          {
            this.owner = owner;
            this.channelId = channelId;
            this.trgChannel = c;
          }
      }

    public class ChannelEpgFetcher implements Runnable
      {
        public ScheduleList         epg;
        public ChannelsNewActivity5 owner;
        public String               channelId;
        public Channel              trgChannel;

        @Override
        public void run()
          {
            this.epg = StalkerProtocol.getShortEpg(AuthRunnable.portalMac,
                    AuthRunnable.currentHost(), AuthRunnable.authToken, this.channelId);
            if (this.epg == null)
              {
                return;
              }
            // The result feeds only the short list under the channel list, not the program and
            // description panels.
            this.trgChannel.epg = this.epg;
            this.owner.runOnUiThread(new Runnable()
              {
                @Override
                public void run()
                  {
                    showShortEpg(epg);
                    Channel target = trgChannel;
                    Channel playing = currentChannel;
                  }
              });
          }

        public ChannelEpgFetcher(ChannelsNewActivity5 owner, String channelId, Channel c)
          {
            this.owner = owner;
            this.channelId = channelId;
            this.trgChannel = c;
          }
      }

    public class ChannelListLoader
        extends AsyncTask<String, String, String>
      {
        public boolean              cancelled;
        public ChannelsNewActivity5 owner;
        public int                  offset;
        public int                  count;
        public Category             category;

        @Override
        protected String doInBackground(String... params)
          {
            // The activity's download flag is set again from the background thread. It is cleared
            // only in refreshChannelList, after onPostExecute.
            this.owner.downloadInProgress = true;
            boolean retry = false;
            int retryCount = 0;
            do
              {
                if (retry || (AuthRunnable.authToken == null))
                  {
                    String token = StalkerProtocol.handshake(AuthRunnable.portalMac,
                            AuthRunnable.currentHost());
                    AuthRunnable.authToken = token;
                    int profileError = StalkerProtocol.getProfile(AuthRunnable.portalMac,
                            AuthRunnable.currentHost(), token, this.owner);
                    if (profileError == 2 && AuthRunnable.hostConfig.useCredentials)
                      {
                        if (!StalkerProtocol.doAuth(AuthRunnable.portalMac, AuthRunnable.currentHost(),
                                token, AuthRunnable.hostConfig.username, AuthRunnable.hostConfig.password)
                                || StalkerProtocol.getProfile(AuthRunnable.portalMac,
                                        AuthRunnable.currentHost(), token, this.owner) != 0)
                          {
                            // Returning null still runs onPostExecute, so a failed login or
                            // profile still advances the download queue.
                            AuthRunnable.authToken = null;
                            return null;
                          }
                      }
                    else if (profileError != 0)
                      {
                        AuthRunnable.authToken = null;
                        return null;
                      }
                  }
                if (this.category != null)
                  {
                    // offset and count hold the request's startPage and endPage, passed to
                    // getChannelsOfGenre as they are.
                    Vector<Channel> cs = StalkerProtocol.getChannelsOfGenre(
                            AuthRunnable.portalMac, AuthRunnable.currentHost(),
                            AuthRunnable.authToken, this.category, this.offset, this.count);

                    // An empty page is requested again: one call before the loop and up to four
                    // inside, so at most five calls. The last result is added even if it is still
                    // empty.
                    ChannelsNewActivity5.this.channelRetries = 1;
                    while (cs.isEmpty())
                      {
                        cs = StalkerProtocol.getChannelsOfGenre(AuthRunnable.portalMac,
                                AuthRunnable.currentHost(), AuthRunnable.authToken,
                                this.category, this.offset, this.count);
                        if (ChannelsNewActivity5.this.channelRetries > 3)
                          {
                            break;
                          }
                        ChannelsNewActivity5.this.channelRetries += 1;
                      }

                    // Channels are appended to the activity's list from the background thread, and
                    // the adapter is only notified later in onPostExecute.
                    ChannelsNewActivity5.this.channels.addAll(cs);
                    // Only the category titled "ALL", ignoring case, also feeds the shared
                    // AppState.channels list that the "*" category reads.
                    if (this.category.title.equalsIgnoreCase("ALL"))
                      {
                        AppState.addItems(cs);
                      }
                  }
                else
                  {
                    // Without a category the genre list is loaded first, then the first genre's channels.
                    Vector<Category> cats = StalkerProtocol.getChannelGenreList(
                            AuthRunnable.portalMac, AuthRunnable.currentHost(),
                            AuthRunnable.authToken);
                    // A 403 on the genre list allows up to three passes in all. Once genres
                    // arrive, the method returns without looping.
                    retry = (StalkerProtocol.lastError == 403) && (++retryCount < 3);
                    if (!cats.isEmpty())
                      {
                        // Genres are cached before the first genre's channels are fetched.
                        // refreshChannelList then falls back to the first cached category when it
                        // has no adapter.
                        AppState.addCategories(cats, ChannelsNewActivity5.this);

                        publishProgress(params);

                        Vector<Channel> cs = StalkerProtocol
                                .getChannelsOfGenre(AuthRunnable.portalMac,
                                        AuthRunnable.currentHost(),
                                        AuthRunnable.authToken, cats.get(0),
                                        this.offset, this.count);

                        ChannelsNewActivity5.this.categoryRetries = 1;
                        // Same retry bound as the category path: at most five calls for the first
                        // genre's page.
                        while (cs.isEmpty())
                          {
                            cs = StalkerProtocol.getChannelsOfGenre(AuthRunnable.portalMac,
                                    AuthRunnable.currentHost(), AuthRunnable.authToken,
                                    cats.get(0), this.offset, this.count);
                            if (ChannelsNewActivity5.this.categoryRetries > 3)
                              {
                                break;
                              }
                            ChannelsNewActivity5.this.categoryRetries += 1;
                          }

                        ChannelsNewActivity5.this.channels.addAll(cs);

                        AppState.addItems(cs);
                        return null;
                      }
                  }
              }
            while (retry && !this.cancelled);

            return null;
          }

        @Override
        protected void onPostExecute(String result)
          {
            this.owner.refreshChannelList(this.category);
          }

        public ChannelListLoader(ChannelsNewActivity5 owner, Category category, int offset, int count)
          {
            this.owner = owner;
            this.offset = offset;
            this.count = count;
            this.category = category;
          }

        @Override
        protected void onProgressUpdate(String... vals)
          {
          }
      }

    public class ChannelAdapter extends BaseAdapter
      {
        public Category       category;
        public int            lastPosition = -1;
        public LayoutInflater inflater;

        @Override
        public int getCount()
          {
            // The row count is the category's position, not the number of loaded channels, so the
            // list shows every row up front and fills unloaded rows later.
            return this.category.totalItems;
          }

        @Override
        public Object getItem(int position)
          {
            if (position < 0)
              {
                return null;
              }
            if (this.category.id.equalsIgnoreCase("*"))
              {
                if ((position < AppState.channels.size())
                        || (position >= this.category.totalItems))
                  {
                    return AppState.channels.get(position);
                  }
              }
            else if ((position < this.category.channels.size())
                    || (position >= this.category.totalItems))
              {
                return this.category.channels.get(position);
              }
            // Rows not loaded yet request their page.
            int nextPage = position / this.category.rowLimit;
            queueDownload(this.category, nextPage, nextPage + 1);
            return null;
          }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
          {
            View row;
            if (convertView == null)
              {
                row = this.inflater.inflate(R.layout.text_item4, parent, false);
              }
            else
              {
                row = convertView;
              }
            TextView text = (TextView) row.findViewById(R.id.chan_name);
            TextView channel_number = (TextView) row.findViewById(R.id.chan_number);
            ImageView logo = (ImageView) row.findViewById(R.id.chan_logo);
            ImageView ts = (ImageView) row.findViewById(R.id.timeshift_clock);
            ImageView lock = (ImageView) row.findViewById(R.id.movie_lock);
            channel_number.setText("");
            ts.setVisibility(View.GONE);
            lock.setVisibility(View.GONE);
            Picasso.with(ChannelsNewActivity5.this).cancelRequest(logo);
            logo.setImageDrawable(null);

            ImageView ifav = (ImageView) row.findViewById(R.id.fav_icon);
            if (this.category.id.equalsIgnoreCase("*"))
              {
                // A row not yet loaded shows "Loading..." and queues its page. With a rowLimit of
                // 14, position 20 requests page 1 to 2. Repeat requests for the same page are
                // dropped by queueDownload.
                if ((position >= AppState.channels.size())
                        && (position < this.category.totalItems))
                  {
                    int nextPage = position / this.category.rowLimit;
                    queueDownload(this.category, nextPage, nextPage + 1);

                    text.setText("Loading...");
                    return row;
                  }
                Channel c = AppState.channels.get(position);

                text.setText(c.name);
                if ((c.number != null) && (!c.number.isEmpty()))
                  {
                    channel_number.setVisibility(TextView.VISIBLE);
                    channel_number.setText(c.number);
                  }
                if (!c.archive.equals("0"))
                  {
                    ts.setVisibility(View.VISIBLE);
                  }
                else
                  {
                    ts.setVisibility(View.GONE);
                  }
                try
                  {
                    RequestCreator loader;
                    if (c.logo.isEmpty())
                      {
                        loader = Picasso
                                .with(ChannelsNewActivity5.this)
                                .load(R.drawable.placefinal2);
                      }
                    else
                      {
                        loader = Picasso
                                .with(ChannelsNewActivity5.this)
                                .load(c.logo);
                        loader.placeholder(R.drawable.placefinal2);
                      }
                    loader.into(logo);
                  }
                catch (Exception e)
                  {
                    e.printStackTrace();
                  }
                if (c.locked)
                  {
                    lock.setVisibility(View.VISIBLE);
                  }
                else
                  {
                    lock.setVisibility(View.GONE);
                  }
                if ((ChannelsNewActivity5.this.favouritesStore != null)
                        && (AppState.favouriteChannelIds != null)
                        && (!AppState.favouriteChannelIds.isEmpty())
                        && (AppState.favouriteChannelIds.contains(c.id)))
                  {
                    ifav.setVisibility(View.VISIBLE);
                    return row;
                  }
              }
            else
              {
                // Same paging rule as the "*" branch, but against this category's own channel list
                // instead of the shared AppState.channels.
                if ((position >= this.category.channels.size())
                        && (position < this.category.totalItems))
                  {
                    int nextPage = position / this.category.rowLimit;
                    queueDownload(this.category, nextPage, nextPage + 1);

                    text.setText("Loading...");
                    return row;
                  }
                Channel c = this.category.channels.get(position);

                text.setText(c.name);
                if ((c.number != null) && (!c.number.isEmpty()))
                  {
                    channel_number.setVisibility(TextView.VISIBLE);
                    channel_number.setText(c.number);
                  }
                if (!c.archive.equals("0"))
                  {
                    ts.setVisibility(View.VISIBLE);
                  }
                else
                  {
                    ts.setVisibility(View.GONE);
                  }
                try
                  {
                    RequestCreator loader;
                    if (c.logo.isEmpty())
                      {
                        loader = Picasso.with(ChannelsNewActivity5.this)
                                .load(R.drawable.placefinal2);
                      }
                    else
                      {
                        loader = Picasso.with(ChannelsNewActivity5.this)
                                .load(c.logo);
                        loader.placeholder(R.drawable.placefinal2);
                      }
                    loader.into(logo);
                  }
                catch (Exception e)
                  {
                    e.printStackTrace();
                  }
                if (c.locked)
                  {
                    lock.setVisibility(View.VISIBLE);
                  }
                else
                  {
                    lock.setVisibility(View.GONE);
                  }
                if ((ChannelsNewActivity5.this.favouritesStore != null)
                        && (AppState.favouriteChannelIds != null)
                        && (!AppState.favouriteChannelIds.isEmpty())
                        && (AppState.favouriteChannelIds.contains(c.id)))
                  {
                    ifav.setVisibility(View.VISIBLE);
                    return row;
                  }
              }
            ifav.setVisibility(View.GONE);
            return row;
          }

        public ChannelAdapter(Context context)
          {
            this.inflater = ((LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE));
          }

        /**
         * The category is also stored as currentCategory, which playNext uses for its paging
         * checks.
         */
        public void setCategory(Category cat)
          {
            this.category = cat;
            ChannelsNewActivity5.this.currentCategory = cat;
          }

        @Override
        public long getItemId(int position)
          {
            // The last requested id is recorded as lastPosition. The id is the row position
            // itself.
            this.lastPosition = position;
            return position;
          }
      }

    public class DownloadRequest
      {
        public Category category;
        public int      startPage;
        public int      endPage;

        @Override
        public boolean equals(Object other)
          {
            if (!(other instanceof DownloadRequest))
              {
                return false;
              }
            DownloadRequest otherReq = (DownloadRequest) other;
            // A null category is the genre-list load. It matches only another null-category
            // request.
            if ((otherReq.category == null) && (this.category == null))
              {
                return true;
              }
            if ((otherReq.category == null) || (this.category == null))
              {
                return false;
              }
            return (otherReq.category.id.equalsIgnoreCase(this.category.id))
                    && (otherReq.startPage == this.startPage && otherReq.endPage == this.endPage);
          }

        public DownloadRequest(Category category, int startPage, int endPage)
          {
            this.category = category;
            this.startPage = startPage;
            this.endPage = endPage;
          }
      }

    public class StopSessionTask
        extends AsyncTask<Integer, Void, String>
      {
        @Override
        protected String doInBackground(Integer... params)
          {
            try
              {
                StalkerProtocol.sendStopLog(AuthRunnable.portalMac,
                        AuthRunnable.currentHost(), AuthRunnable.authToken);
              }
            catch (Exception e)
              {
                e.printStackTrace();
              }
            return "";
          }
      }

    public class ChannelPageLoadTask
        extends AsyncTask<Integer, Void, String>
      {
        @Override
        protected String doInBackground(Integer... params)
          {
            try
              {
                // Reports the started channel's id and cmdId to the portal. Failures are only
                // logged.
                StalkerProtocol.sendChannelPlayLog(AuthRunnable.portalMac,
                        AuthRunnable.currentHost(), AuthRunnable.authToken,
                        params[0].intValue(), params[1].intValue());
              }
            catch (Exception e)
              {
                e.printStackTrace();
              }
            return "";
          }
      }
  }

/*
 * Plays live TV from a portal reached through StalkerProtocol, with a channel list, a windowed or
 * fullscreen video surface and an info overlay. queueDownload queues channel pages,
 * ChannelLoadTask fetches them one at a time, and showCategory finishes each one and starts the
 * next. showChannelInfo either prepares the ExoPlayer at once or lets StreamUrlLoader resolve a
 * link for playChannel, and pendingChannel makes late links for other channels be dropped. EPG
 * loaders fill the overlay off the UI thread, progressRunnable redraws programme progress every 5
 * seconds, and hideRunnable hides the overlay after 5 seconds without input.
 */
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
import android.view.SurfaceView;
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

import app.ui.AppConstants;
import app.ui.AuthRunnable;
import app.ui.Category;
import app.ui.Channel;
import app.ui.ChannelListAdapter;
import app.ui.DismissDialogClickListener;
import app.core.ui.ExoPlayerListener;
import app.core.ui.FavouriteToggleClickListener;
import app.ui.AppState;
import app.ui.PlaybackTimeUtils;
import app.ui.ScheduleList;
import app.core.ui.SeriesButtonClickListener;
import app.ui.StalkerPlayListener;
import app.ui.StalkerProtocol;
import app.ui.StreamEntry;
import app.database.FavChannelsDatabase;

import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.source.dash.DashMediaSource;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;


import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.TimeUnit;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.google.android.exoplayer2.BasePlayer;
import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.source.TrackGroup;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.source.hls.DefaultHlsExtractorFactory;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.MappingTrackSelector;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory;
import com.google.android.exoplayer2.upstream.DefaultLoadErrorHandlingPolicy;
import com.google.android.exoplayer2.util.Util;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

/**
 * Most state lives in public fields shared by the inner tasks and the UI callbacks. Worker threads
 * write channel.epg, channels and the AuthRunnable token, and their results come back through
 * runOnUiThread or onPostExecute.
 */
public class ExoSmartTvPlayerActivity extends Activity {
    /**
     * Display size measured in onCreate and snapped to 1080 or 720 high and to 1920 or 1280 wide
     * when close to those values; being static, it keeps the value set by the latest onCreate.
     */
    public static int screenHeight;
    public static int screenWidth;
    /**
     * Channel whose stream was last handed to the player; progressRunnable, ShortEpgLoader and the
     * favourite key all read it.
     */
    public Channel currentChannel;
    /**
     * Channel highlighted in the list, which need not be the one playing; it is passed to the TV
     * guide.
     */
    public Channel selectedChannel;
    /**
     * Latest channel asked for by showChannelInfo; playChannel ignores link results for any other
     * channel.
     */
    public Channel pendingChannel;
    /**
     * Retry counters for link and channel-page requests; the code that uses each one resets it to
     * 1 before its retry loop.
     */
    public int streamRetries = 1;
    public int genreRetries = 1;
    public int channelRetries = 1;
    /**
     * Channels behind list positions: item clicks, row selection and playNext/playPrevious index
     * into it, and ChannelLoadTask appends new pages to it from its background thread.
     */
    public Vector<Channel> channels = new Vector<>();
    public ListView shortEpgList;
    public ArrayAdapter<String> shortEpgAdapter;
    public ListView channelList;
    public SimpleExoPlayer player;
    public LinearLayout epgLayout;
    public SurfaceView videoSurface;
    public TextView viewingChannelText;
    public TextView viewingProgramText;
    public TextView viewingDescText;
    /**
     * Index in channels of the last clicked channel, moved by playNext and playPrevious and
     * restored as the list selection when leaving fullscreen; -1 until the first click.
     */
    public int selectedIndex = -1;
    /**
     * One-shot flag: when true, the next hideFullScreen skips restoring the list selection and
     * then clears the flag.
     */
    public boolean ignoreSelection = false;
    /**
     * When true, the next channel started goes fullscreen; showChannelInfo and playChannel clear
     * it after each start attempt.
     */
    public boolean autoPlay;
    public String channelKey;
    public String channelLabel;
    public ImageView timeshiftLogo, channelLogo;
    public TextView channelResolution, channelFullName, channelFullProgram;
    public TextView epgProgramName, epgProgramDesc;
    public TextView currentProgramDateTime, nextProgramName, nextProgramDateTime, categoryLabel, programDuration;
    public LinearLayout channelInfoLayout;
    public DefaultTrackSelector trackSelector;

    public ArrayList<StreamEntry> audioTracks;
    public ArrayList<StreamEntry> subtitleTracks;
    public ArrayList<StreamEntry> videoTracks;
    /**
     * Uptime in ms of the last action that showed or refreshed the overlay; hideRunnable hides the
     * overlay once more than 5000 ms have passed since then.
     */
    public long lastTouchTime;
    public boolean fullScreen;

    public ChannelListAdapter channelAdapter;
    public app.ui.ChannelListAdapter favouritesAdapter;
    /**
     * Main-thread handler used here only to remove reloadRunnable in showChannelInfo, so a queued
     * reload cannot restart the old channel after a new one has been chosen.
     */
    public Handler handler = new Handler();
    public Runnable reloadRunnable = new Runnable() {
        @Override
        public void run() {
            showChannelInfo(currentChannel);
        }
    };

    /**
     * Duration of the first EPG item in ms, kept for the minutes label.
     */
    public long programDurationMs;
    public boolean switching = false;
    public boolean favouritesMode = false;

    public FavChannelsDatabase favourites;

    public RelativeLayout topLayout;
    public AlertDialog errorDialog;
    /**
     * True while a ChannelLoadTask is in flight; startNextDownload starts nothing while it is set,
     * and showCategory clears it.
     */
    public boolean downloading;

    public String videoResolution;
    public Thread playerThread;

    /**
     * Set in onDestroy; it stops progressRunnable from reposting itself and makes showCategory
     * return at once.
     */
    public boolean destroyed;
    /**
     * Position in channels of the locked channel that is waiting for its PIN.
     */
    public int pinnedIndex = 0;
    /**
     * preparePlayer only starts playback while this is true. onPause clears it; onCreate, onResume
     * and the TV guide result set it.
     */
    public boolean resumed;
    public String startTimeText, currentTimeText;
    /**
     * Stops hideRunnable from rescheduling itself. It is set when the overlay is hidden or pinned
     * open by the info key, and cleared whenever a new hide countdown starts.
     */
    public boolean hideCancelled;
    public Runnable hideRunnable;
    public Runnable progressRunnable;

    public Category currentCategory;
    public PlaybackTimeUtils progressCalculator;
    public SeekBar progressBar, secondProgressBar;
    public int categoryPosition = 0;
    public String categoryName = "";
    /**
     * 12-hour clock format used both to read EPG start times and to format the current time, so
     * both parse onto the same base day and can be subtracted.
     */
    public SimpleDateFormat sdf;

    /**
     * Pending page downloads. The head stays in the list while its task runs, and showCategory
     * removes it when the task finishes.
     */
    public List<DownloadItem> downloadQueue;
    public ChannelLoadTask downloadTask;

    /**
     * The two repeating runnables are built here because they read instance fields. Each reposts
     * itself through a new Handler created inside run, so it stays on the thread it first ran on,
     * which is the main thread for every post in this class.
     */
    public ExoSmartTvPlayerActivity() {
        new Handler();
        hideCancelled = false;
        hideRunnable = new Runnable() {
            public void run() {
                try {
                    // Counts 5000 ms from the last action. Once they have passed, it hides the
                    // overlay and EPG panel and stops; otherwise it checks again in 1000 ms unless
                    // a hide was cancelled. Example: an action at uptime 10000 is checked at 11000
                    // through 15000 and reposted each time, and the check at 16000 sees 6000 >
                    // 5000 and hides.
                    if (SystemClock.uptimeMillis() - lastTouchTime > 5000) {
                        hideCancelled = true;

                        if (channelInfoLayout != null)
                            channelInfoLayout.setVisibility(View.GONE);

                        hideEpgLayout();
                    } else if (!hideCancelled)
                        new Handler().postDelayed(hideRunnable, 1000);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        new Category();
        sdf = new SimpleDateFormat("hh:mm aa");
        // refreshes the progress of the current program every 5 seconds
        progressRunnable = new Runnable() {
            @Override
            public void run() {
                try {
                    // With no channel or no EPG items the update is skipped, but the repost at the
                    // end still happens.
                    if (currentChannel != null && currentChannel.epg != null && !currentChannel.epg.items.isEmpty()) {
                        Calendar today = Calendar.getInstance();

                        // the current program has ended: reload the EPG
                        if (currentChannel.epg.items.get(0).endTime.equalsIgnoreCase(sdf.format(today.getTime()))) {
                            new Thread(new ShortEpgLoader(ExoSmartTvPlayerActivity.this, "" + currentChannel.id, currentChannel)).start();
                        }

                        // Both times go through sdf, so the parsed dates fall on the same base day
                        // and only the clock time is compared.
                        startTimeText = String.valueOf(currentChannel.epg.items.get(0).startTime);
                        currentTimeText = sdf.format(today.getTime());
                        Date startDate = sdf.parse(startTimeText);
                        Date currentDate = sdf.parse(currentTimeText);
                        int per;

                        // A PM start with an AM current time means the programme crossed midnight.
                        // The reversed subtraction gives the gap from now forward to the start on
                        // the base day, and subtracting that from 86400 seconds gives the real
                        // elapsed time. Example: a start at 11:30 PM and a current time of 12:10
                        // AM give a 23 h 20 min gap, which is 84000 s, so 2400 s (40 min) have
                        // elapsed.
                        if ((startTimeText.contains("PM") || startTimeText.contains("pm")) && (currentTimeText.contains("AM") || currentTimeText.contains("am"))) {
                            // the program started before midnight
                            long differenceS = startDate.getTime() - currentDate.getTime();

                            int elapsedHours = (int) (differenceS / 3600000L);
                            int elapsedMinutes = (int) (differenceS / 60000L) % 60;
                            long elapsedSeconds = (int) (differenceS / 1000L) % 60;

                            String str_time = elapsedHours + ":" + elapsedMinutes + ":" + elapsedSeconds;

                            long elapsedTime = 86400L - (TimeUnit.HOURS.toSeconds(elapsedHours) + TimeUnit.MINUTES.toSeconds(elapsedMinutes) + elapsedSeconds);
                            // The EPG duration is treated as seconds: 3600 becomes 3600000 ms, and
                            // the label then reads 60 Min.
                            long duration = currentChannel.epg.items.get(0).duration * 1000;
                            programDurationMs = duration;
                            per = progressCalculator.getPercent(elapsedTime * 1000L, duration);

                            progressBar.setProgress(per);
                        } else {
                            // Same-day case: elapsed time is now minus start, rebuilt from whole
                            // hours, minutes and seconds. Example: a start at 10:00 AM and a
                            // current time of 10:45 AM give 2700 s, which is passed to getPercent
                            // as 2700000 ms together with the duration in ms.
                            long differenceSeconds = currentDate.getTime() - startDate.getTime();
                            int diffHours = (int) (differenceSeconds / 3600000L);
                            int diffMinutes = (int) (differenceSeconds / 60000L) % 60;
                            long diffSeconds = (int) (differenceSeconds / 1000L) % 60;
                            String str_time = diffHours + ":" + diffMinutes + ":" + diffSeconds;
                            long elapsedTime = TimeUnit.HOURS.toSeconds(diffHours) + TimeUnit.MINUTES.toSeconds(diffMinutes) + diffSeconds;
                            long duration = currentChannel.epg.items.get(0).duration * 1000;
                            programDurationMs = duration;
                            per = progressCalculator.getPercent(elapsedTime * 1000L, duration);

                            progressBar.setProgress(per);
                        }

                        // Both seek bars get the same percentage; onCreate sets the maximum of
                        // each to 100.
                        secondProgressBar.setProgress(per);

                        if (programDuration != null) {
                            programDuration.setVisibility(View.VISIBLE);
                            programDuration.setText(TimeUnit.MILLISECONDS.toMinutes(programDurationMs) + " Min");
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // Reschedules every 5000 ms, even after an exception or without EPG, until
                // onDestroy sets destroyed.
                if (!destroyed)
                    new Handler().postDelayed(progressRunnable, 5000);
            }
        };
        downloadQueue = new ArrayList<>();
        errorDialog = null;
    }

    /**
     * Rebuilds the three track lists from the player's mapped track info, with one entry per track
     * of each group of each renderer. Each entry keeps the group index, the renderer's groups and
     * the renderer index, so the track can be selected later. A null argument leaves all three
     * lists empty rather than null. Audio and text entries are labelled by language and video
     * entries by bitrate; the renderer type is read from player, so player must exist.
     */
    public final void collectTracks(MappingTrackSelector.MappedTrackInfo mapped) {
        subtitleTracks = new ArrayList<>();
        audioTracks = new ArrayList<>();
        videoTracks = new ArrayList<>();

        if (mapped == null)
            return;

        for (int rendererIndex = 0; rendererIndex < mapped.getRendererCount(); rendererIndex++) {
            TrackGroupArray rendererTrackGroups = mapped.getTrackGroups(rendererIndex);
            for (int groupIndex = 0; groupIndex < rendererTrackGroups.length; groupIndex++) {
                TrackGroup trackGroup = rendererTrackGroups.get(groupIndex);
                for (int trackIndex = 0; trackIndex < trackGroup.length; trackIndex++) {
                    Format format = trackGroup.getFormat(trackIndex);
                    // renderer types: 1 audio, 2 video, 3 text
                    switch (player.getRendererType(rendererIndex)) {
                        case 1:
                            audioTracks.add(new StreamEntry(groupIndex, rendererTrackGroups, rendererIndex, format.language));
                            break;
                        case 2:
                            videoTracks.add(new StreamEntry(groupIndex, rendererTrackGroups, rendererIndex, String.valueOf(format.bitrate)));
                            break;
                        case 3:
                            // CEA-608 caption tracks are left out of the subtitle list.
                            if (!format.sampleMimeType.equals("application/cea-608")) {
                                subtitleTracks.add(new StreamEntry(groupIndex, rendererTrackGroups, rendererIndex, format.language));
                            }
                            break;
                    }
                }
            }
        }

        // When at least one subtitle exists, an extra entry with index -1 and no track groups is
        // put first, so real subtitles start at position 1.
        if (subtitleTracks.size() > 0)
            subtitleTracks.add(0, new StreamEntry(-1, null, -1, "dddddd"));
    }

    /**
     * Fetches the short EPG for one channel on a worker thread, stores it on the channel and shows
     * it on the UI thread if that channel is still playing. A null result leaves the channel's old
     * EPG and the screen unchanged.
     */
    public class ShortEpgLoader implements Runnable {
        public ScheduleList epg;
        public ExoSmartTvPlayerActivity activity;
        public String channelId;
        public Channel channel;

        public ShortEpgLoader(ExoSmartTvPlayerActivity activity, String channelId, Channel channel) {
            this.activity = activity;
            this.channelId = channelId;
            this.channel = channel;
        }

        @Override
        public void run() {
            // Blocking network call on the worker thread, using the shared portal MAC, host and
            // token held by AuthRunnable.
            epg = StalkerProtocol.getShortEpg(AuthRunnable.portalMac, AuthRunnable.currentHost(), AuthRunnable.authToken, channelId);
            if (epg == null)
                return;
            // The EPG is stored on the channel even if another channel is now playing, so
            // showChannelInfo can reuse it within its 5-minute window.
            channel.epg = epg;
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Compared by reference: only the channel object that is still playing gets
                    // its overlay updated.
                    if (channel == currentChannel)
                        showShortEpg(epg);
                }
            });
        }
    }

    /**
     * Sends the same short EPG request as ShortEpgLoader for the highlighted channel and stores
     * the result on the channel. It then fills the programme list with every item, whichever
     * channel is current when it returns. A null result changes nothing.
     */
    public class FullEpgLoader implements Runnable {
        public ScheduleList epg;
        public ExoSmartTvPlayerActivity activity;
        public String channelId;
        public Channel channel;

        public FullEpgLoader(ExoSmartTvPlayerActivity activity, String channelId, Channel channel) {
            this.activity = activity;
            this.channelId = channelId;
            this.channel = channel;
        }

        @Override
        public void run() {
            epg = StalkerProtocol.getShortEpg(AuthRunnable.portalMac, AuthRunnable.currentHost(), AuthRunnable.authToken, channelId);
            if (epg == null)
                return;

            channel.epg = epg;
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    fillEpgAdapter(epg);
                }
            });
        }
    }

    /**
     * Shows the first two EPG items. The list gets one line per item, the overlay shows item 0 as
     * the current programme and item 1 as the next, and a missing item blanks its fields; a
     * missing current item also resets both progress bars. The method then recomputes progress
     * from currentChannel's EPG, not from the argument, and returns item 0 as start, " - ", end,
     * five spaces and title, or null when the list is empty.
     */
    public String showShortEpg(ScheduleList epg) {
        Vector<ScheduleList.Item> items = epg.items;
        shortEpgAdapter.clear();
        String curProgramText = null;
        int count = 0;
        String curProgramTime = null;
        String nextProgramText = null;
        String nextProgramTime = null;
        String curProgramFull = null;
        String curProgramDesc = null;

        for (ScheduleList.Item item : items) {
            // Stops after two items: count 0 is the current programme and count 1 the next.
            if (count > 1)
                break;
            shortEpgAdapter.add(item.startTimeRaw + " - " + item.title);
            if (0 == count) {
                curProgramFull = item.startTimeRaw + " - " + item.endTimeRaw + "     " + item.title;
                curProgramDesc = item.description;
                curProgramText = item.title;
                curProgramTime = item.startTimeRaw + " - " + item.endTimeRaw;
            }
            if (1 == count) {
                nextProgramText = item.title;
                nextProgramTime = item.startTimeRaw + " - " + item.endTimeRaw;
            }
            count++;
        }

        // The adapter is notified once, after all adds, so the list redraws once with the new
        // lines.
        shortEpgAdapter.notifyDataSetChanged();
        shortEpgList.invalidate();

        if (epgProgramName != null && channelFullProgram != null && currentProgramDateTime != null && curProgramText != null && curProgramTime != null) {
            channelFullProgram.setText(curProgramText);
            currentProgramDateTime.setText(curProgramTime);
            epgProgramName.setText(curProgramText);
        } else {
            channelFullProgram.setText("");
            currentProgramDateTime.setText("");
            epgProgramName.setText("");
            if (progressBar != null)
                progressBar.setProgress(0);
            if (secondProgressBar != null)
                secondProgressBar.setProgress(0);
        }

        if (nextProgramName != null && nextProgramDateTime != null && nextProgramText != null && nextProgramTime != null) {
            nextProgramName.setText(nextProgramText);
            nextProgramDateTime.setText(nextProgramTime);
        } else {
            nextProgramName.setText("");
            nextProgramDateTime.setText("");
        }

        if (viewingProgramText != null && curProgramFull != null) {
            viewingProgramText.setText(curProgramFull);
        } else
            viewingProgramText.setText("");

        if (epgProgramDesc != null && viewingDescText != null && curProgramDesc != null) {
            viewingDescText.setText(curProgramDesc);
            epgProgramDesc.setText(curProgramDesc);
        } else {
            viewingDescText.setText("");
            epgProgramDesc.setText("");
        }

        try {
            // Without EPG items on the playing channel there is nothing to measure, and the
            // overlay text set above stays as it is.
            if (currentChannel == null || currentChannel.epg == null || currentChannel.epg.items.isEmpty())
                return curProgramFull;

            Calendar today = Calendar.getInstance();
            startTimeText = String.valueOf(currentChannel.epg.items.get(0).startTime);
            currentTimeText = sdf.format(today.getTime());
            Date startDate, currentDate;
            startDate = sdf.parse(startTimeText);
            currentDate = sdf.parse(currentTimeText);
            int per;
            // Same midnight and same-day handling as progressRunnable, run here so the bars are
            // right at once instead of after up to 5 seconds.
            if ((startTimeText.contains("PM") || startTimeText.contains("pm")) && (currentTimeText.contains("AM") || currentTimeText.contains("am"))) {
                // the program started before midnight
                long differenceS = startDate.getTime() - currentDate.getTime();

                int elapsedHours = (int) (differenceS / 3600000L);
                int elapsedMinutes = (int) (differenceS / 60000L) % 60;
                long elapsedSeconds = (int) (differenceS / 1000L) % 60;

                String str_time = elapsedHours + ":" + elapsedMinutes + ":" + elapsedSeconds;

                long elapsedTime = 86400L - (TimeUnit.HOURS.toSeconds(elapsedHours) + TimeUnit.MINUTES.toSeconds(elapsedMinutes) + elapsedSeconds);
                long duration = currentChannel.epg.items.get(0).duration * 1000;
                programDurationMs = duration;

                per = progressCalculator.getPercent(elapsedTime * 1000L, duration);
            } else {
                long differenceSeconds = currentDate.getTime() - startDate.getTime();
                int diffHours = (int) (differenceSeconds / 3600000L);
                int diffMinutes = (int) (differenceSeconds / 60000L) % 60;
                long diffSeconds = (int) (differenceSeconds / 1000L) % 60;
                String str_time = diffHours + ":" + diffMinutes + ":" + diffSeconds;
                long elapsedTime = TimeUnit.HOURS.toSeconds(diffHours) + TimeUnit.MINUTES.toSeconds(diffMinutes) + diffSeconds;
                long duration = currentChannel.epg.items.get(0).duration * 1000;
                programDurationMs = duration;
                per = progressCalculator.getPercent(elapsedTime * 1000L, duration);
            }

            progressBar.setProgress(per);
            secondProgressBar.setProgress(per);

            if (programDuration != null) {
                programDuration.setVisibility(View.VISIBLE);
                programDuration.setText(TimeUnit.MILLISECONDS.toMinutes(programDurationMs) + " Min");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return curProgramFull;
    }

    /**
     * Replaces the programme list with one "start - title" line per EPG item, with no limit on the
     * count. It returns the first item as start, " - ", end, five spaces and title, null for an
     * empty list, or an empty string if anything throws.
     */
    public String fillEpgAdapter(ScheduleList epg) {
        try {
            Vector<ScheduleList.Item> items = epg.items;
            String returnText = null;
            shortEpgAdapter.clear();
            int count = 0;
            for (ScheduleList.Item item : items) {
                shortEpgAdapter.add(item.startTimeRaw + " - " + item.title);
                if (0 == count) {
                    returnText = item.startTimeRaw + " - " + item.endTimeRaw + "     " + item.title;
                    String descText = item.description;
                }
                count++;
            }
            shortEpgAdapter.notifyDataSetChanged();
            shortEpgList.invalidate();
            return returnText;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Called on the UI thread by StreamUrlLoader once a link has been resolved. It starts the
     * stream only if the channel is still the pending one and the last portal request reported no
     * error; otherwise it drops the result, and an error also clears autoPlay. On success it
     * follows the direct path of showChannelInfo.
     */
    public void playChannel(Channel channel, String uri) {
        if (channel != pendingChannel)  // a newer channel was chosen meanwhile
            return;
        if (StalkerProtocol.lastError != 0) {  // previous attempt to get stream link has failed
            autoPlay = false;
            return;
        }

        preparePlayer(uri);
        currentChannel = channel;

        if (autoPlay)
            showFullScreen();

        // A fresh short EPG is always fetched here; the 5-minute reuse check exists only on the
        // direct path in showChannelInfo.
        new Thread(new ShortEpgLoader(this, "" + channel.id, channel)).start();

        try {
            // Reports the start to the portal with the channel id and command id, on an AsyncTask
            // off the UI thread.
            new ChannelInfoTask().execute(new Integer[]{channel.id, channel.cmdId});
        } catch (Exception e) {
            e.printStackTrace();
        }

        autoPlay = false;
    }

    /**
     * Sends the play log for the {id, cmdId} pair off the UI thread; failures are printed and
     * ignored, and the result is unused.
     */
    public class ChannelInfoTask extends AsyncTask {
        @Override
        public Object doInBackground(Object[] params) {
            Integer[] integers = (Integer[]) params;
            try {
                StalkerProtocol.sendChannelPlayLog(AuthRunnable.portalMac, AuthRunnable.currentHost(), AuthRunnable.authToken, integers[0].intValue(), integers[1].intValue());
            } catch (Exception e) {
                e.printStackTrace();
            }
            return "";
        }
    }

    /**
     * Sends the stop log off the UI thread; onPause runs it after releasing the player.
     */
    public class ServerPingTask extends AsyncTask {
        @Override
        public Object doInBackground(Object[] params) {
            try {
                StalkerProtocol.sendStopLog(AuthRunnable.portalMac, AuthRunnable.currentHost(), AuthRunnable.authToken);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return "";
        }
    }

    /**
     * Moves selectedIndex one step forward in channels and starts that channel; at the end of the
     * list it shows currentChannel again, which restarts its stream. Outside favourites mode,
     * reaching the last loaded channel while the category holds more queues the next page. In
     * fullscreen it shows the overlay or, if the overlay is already visible, extends its 5-second
     * hide timer.
     */
    public void playNext() {

        Channel channelTv = null;
        try {
            if (favouritesMode) {
                if (selectedIndex + 1 < channels.size()) {
                    selectedIndex++;
                    channelTv = channels.get(selectedIndex);
                } else
                    channelTv = currentChannel;
            } else {

                if (selectedIndex + 1 < channels.size()) {
                    selectedIndex++;
                    // the last loaded channel is reached: load the next page
                    if (channels.size() < currentCategory.totalItems && selectedIndex + 1 == channels.size()) {
                        int startIndex = (selectedIndex + 1) / currentCategory.rowLimit;
                        queueDownload(currentCategory, startIndex, startIndex + 1);
                    }
                    channelTv = channels.get(selectedIndex);
                } else
                    channelTv = currentChannel;
            }

            showChannelInfo(channelTv);

            if (fullScreen) {

                // A visible overlay only has its countdown reset. A hidden one is shown and a new
                // hideRunnable chain is started, after clearing hideCancelled so that the chain
                // keeps polling.
                if (channelInfoLayout.getVisibility() == View.VISIBLE) {
                    lastTouchTime = SystemClock.uptimeMillis();
                } else {
                    hideCancelled = false;
                    new Handler().postDelayed(hideRunnable, 1000);
                    lastTouchTime = SystemClock.uptimeMillis();
                    channelInfoLayout.setVisibility(View.VISIBLE);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Mirror of playNext one position back. Both branches behave the same and queue no downloads,
     * and at index 0 currentChannel is shown again.
     */
    public void playPrevious() {

        Channel channelTv = null;
        try {
            if (favouritesMode) {
                if (selectedIndex - 1 >= 0) {
                    selectedIndex--;
                    channelTv = channels.get(selectedIndex);
                } else
                    channelTv = currentChannel;

            } else {

                if (selectedIndex - 1 >= 0) {
                    selectedIndex--;
                    channelTv = channels.get(selectedIndex);
                } else
                    channelTv = currentChannel;
            }

            showChannelInfo(channelTv);

            if (fullScreen) {

                if (channelInfoLayout.getVisibility() == View.VISIBLE) {
                    lastTouchTime = SystemClock.uptimeMillis();
                } else {
                    hideCancelled = false;
                    new Handler().postDelayed(hideRunnable, 1000);
                    lastTouchTime = SystemClock.uptimeMillis();
                    channelInfoLayout.setVisibility(View.VISIBLE);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Starts playback of a channel and fills the overlay for it. A channel with useHttpTmpLink
     * gets its name and logo now and a StreamUrlLoader thread to resolve a link, and playback
     * starts later in playChannel. Any other channel is played from its command URL at once, then
     * goes fullscreen if autoPlay is set, shows or loads its short EPG and reports the start. A
     * null channel only clears autoPlay.
     */
    public void showChannelInfo(Channel channel) {
        if (channel != null) {
            if (programDuration != null) {
                programDuration.setVisibility(View.INVISIBLE);
            }

            if (timeshiftLogo != null) {
                // Any archive value other than "0" shows the timeshift icon.
                if (!channel.archive.equals("0"))
                    timeshiftLogo.setVisibility(View.VISIBLE);
                else
                    timeshiftLogo.setVisibility(View.GONE);
            }

            handler.removeCallbacks(reloadRunnable);
            // Set before any network work, so a link that resolves after the user has moved on is
            // ignored by playChannel.
            pendingChannel = channel;

            // the command may be prefixed, e.g. "ffmpeg http://..."
            String streamUrl = channel.cmd;
            // Only a space after the first character splits the command; when the first space is
            // at index 0, nothing is stripped.
            int spaceIndex = streamUrl.indexOf(" ");
            if (spaceIndex > 0)
                streamUrl = streamUrl.substring(spaceIndex + 1);

            if (channel.useHttpTmpLink) {
                viewingChannelText.setText(channel.name);
                channelFullName.setText(channel.number + ". " + channel.name);
                try {
                    RequestCreator request;
                    // An empty logo loads the placeholder drawable itself; otherwise the
                    // placeholder shows while loading and on error.
                    if (channel.logo.isEmpty()) {
                        request = Picasso.with(this).load(R.drawable.placefinal2);
                    } else {
                        request = Picasso.with(this).load(channel.logo);
                        request.placeholder(R.drawable.placefinal2);
                        request.error(R.drawable.placefinal2);
                    }
                    request.into(channelLogo);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // the real link is created first, playback starts in playChannel
                new Thread(new StreamUrlLoader(ExoSmartTvPlayerActivity.this, streamUrl, channel)).start();
                return;
            }

            preparePlayer(streamUrl);
            currentChannel = channel;

            viewingChannelText.setText(channel.name);
            channelFullName.setText(channel.number + ". " + channel.name);

            try {
                RequestCreator request;
                if (channel.logo.isEmpty()) {
                    request = Picasso.with(this).load(R.drawable.placefinal2);
                } else {
                    request = Picasso.with(this).load(channel.logo);
                    request.placeholder(R.drawable.placefinal2);
                    request.error(R.drawable.placefinal2);
                }
                request.into(channelLogo);
            } catch (Exception e) {
                e.printStackTrace();
            }

            if (autoPlay)
                showFullScreen();

            // reuse the EPG if it is at most 5 minutes old
            if (channel.epg != null && System.currentTimeMillis() - channel.epg.lastUpdate.getTime() <= 5 * 60 * 1000)
                showShortEpg(channel.epg);
            else
                new Thread(new ShortEpgLoader(ExoSmartTvPlayerActivity.this, "" + channel.id, channel)).start();

            try {
                new ChannelInfoTask().execute(new Integer[]{channel.id, channel.cmdId});
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        autoPlay = false;
    }

    /**
     * Resolves a playable link for path on a worker thread and always posts playChannel with the
     * result, which is empty if authorisation failed. Each pass re-authorises when needed, then
     * asks createChannelLink up to three times until it returns a non-empty string. A 403 from the
     * last request allows one more pass with a new handshake.
     */
    public class StreamUrlLoader implements Runnable {
        public String streamUrl;
        public ExoSmartTvPlayerActivity activity;
        public String path;
        public Channel channel;

        public StreamUrlLoader(ExoSmartTvPlayerActivity activity, String path, Channel channel) {
            this.activity = activity;
            this.path = path;
            this.channel = channel;
        }

        @Override
        public void run() {
            streamUrl = "";
            boolean restartHandshake = false;
            int count = 0;
            do {
                // A handshake runs when no token exists or the previous pass got a 403. The
                // profile check must return 0, or return 2 and then pass a login and a second
                // check returning 0 when credentials are configured. Any other outcome clears the
                // token and leaves the loop with an empty link.
                if (restartHandshake || AuthRunnable.authToken == null) {
                    AuthRunnable.authToken = StalkerProtocol.handshake(AuthRunnable.portalMac, AuthRunnable.currentHost());
                    int errCode = StalkerProtocol.getProfile(AuthRunnable.portalMac, AuthRunnable.currentHost(), AuthRunnable.authToken, activity);
                    if (errCode == 2 && AuthRunnable.hostConfig.useCredentials) {
                        // authorization error: log in and check the profile again
                        if (!StalkerProtocol.doAuth(AuthRunnable.portalMac, AuthRunnable.currentHost(), AuthRunnable.authToken, AuthRunnable.hostConfig.username, AuthRunnable.hostConfig.password)
                                || StalkerProtocol.getProfile(AuthRunnable.portalMac, AuthRunnable.currentHost(), AuthRunnable.authToken, activity) != 0) {
                            AuthRunnable.authToken = null;
                            break;
                        }
                    } else if (errCode != 0) {
                        AuthRunnable.authToken = null;
                        break;
                    }
                }

                streamUrl = StalkerProtocol.createChannelLink(AuthRunnable.portalMac, AuthRunnable.currentHost(), AuthRunnable.authToken, path);
                streamRetries = 1;
                // Trace: the call above is the first. With retries at 1 the loop calls a second
                // time and raises the counter to 2, then calls a third time and stops because 2 >
                // 1.
                while (streamUrl.isEmpty()) {
                    streamUrl = StalkerProtocol.createChannelLink(AuthRunnable.portalMac, AuthRunnable.currentHost(), AuthRunnable.authToken, path);
                    if (streamRetries > 1)
                        break;
                    streamRetries++;
                }
                // count reaches 1 on the first 403, which allows one restart; a second 403 makes
                // it 2 and ends the loop.
                if (StalkerProtocol.lastError == 403 && ++count < 2)
                    restartHandshake = true;
                else
                    restartHandshake = false;
            } while (restartHandshake);

            // Posts even when the link is empty; playChannel then decides from pendingChannel and
            // StalkerProtocol.lastError.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    activity.playChannel(channel, streamUrl);
                }
            });
        }
    }

    /**
     * Downloads one page of channels for a category or, with a null category, the category list
     * plus the first category's channels, and appends the results to channels and AppState. It
     * sets downloading when it starts; onPostExecute hands the category to showCategory, which
     * ends the queue item and starts the next one. cancelRequested is read only at the end of each
     * loop pass.
     */
    public class ChannelLoadTask extends AsyncTask {

        public boolean cancelRequested;
        public ExoSmartTvPlayerActivity activity;
        public int startIndex;
        public int endIndex;
        public Category category;

        public ChannelLoadTask(ExoSmartTvPlayerActivity activity, Category category, int startIndex, int endIndex) {
            this.activity = activity;
            this.startIndex = startIndex;
            this.endIndex = endIndex;
            this.category = category;
        }

        @Override
        public void onProgressUpdate(Object[] values) {
        }

        @Override
        public Object doInBackground(Object[] params) {
            // startNextDownload always executes the task with an empty String array; it is only
            // passed on to publishProgress.
            String[] values = (String[]) params;
            String result = null;

            activity.downloading = true;
            boolean restartHandshake = false;
            int count = 0;
            do {
                // Same authorisation step as StreamUrlLoader; on failure it returns null early,
                // and onPostExecute still runs.
                if (restartHandshake || AuthRunnable.authToken == null) {
                    AuthRunnable.authToken = StalkerProtocol.handshake(AuthRunnable.portalMac, AuthRunnable.currentHost());
                    int errCode = StalkerProtocol.getProfile(AuthRunnable.portalMac, AuthRunnable.currentHost(), AuthRunnable.authToken, activity);
                    if (errCode == 2 && AuthRunnable.hostConfig.useCredentials) {
                        // authorization error: log in and check the profile again
                        if (!StalkerProtocol.doAuth(AuthRunnable.portalMac, AuthRunnable.currentHost(), AuthRunnable.authToken, AuthRunnable.hostConfig.username, AuthRunnable.hostConfig.password)
                                || StalkerProtocol.getProfile(AuthRunnable.portalMac, AuthRunnable.currentHost(), AuthRunnable.authToken, activity) != 0) {
                            AuthRunnable.authToken = null;
                            return result;
                        }
                    } else if (errCode != 0) {
                        AuthRunnable.authToken = null;
                        return result;
                    }
                }

                if (category != null) {
                    // start and end are passed through unchanged; the callers of queueDownload
                    // pass a page number and that number plus one.
                    Vector<Channel> channelVector = StalkerProtocol.getChannelsOfGenre(AuthRunnable.portalMac, AuthRunnable.currentHost(), AuthRunnable.authToken, category, startIndex, endIndex);
                    genreRetries = 1;
                    // Retry trace: after the first call, four more calls raise genreRetries from 1
                    // to 4, and the fifth call breaks on 4 > 3, so at most five requests are made
                    // before an empty page is accepted.
                    while (channelVector.isEmpty()) {
                        channelVector = StalkerProtocol.getChannelsOfGenre(AuthRunnable.portalMac, AuthRunnable.currentHost(), AuthRunnable.authToken, category, startIndex, endIndex);
                        if (genreRetries > 3)
                            break;
                        genreRetries++;
                    }

                    channels.addAll(channelVector);

                    // Pages of the category titled ALL, compared ignoring case, also go into
                    // AppState's combined list.
                    if (category.title.equalsIgnoreCase("ALL")) {
                        AppState.addAllItems(channelVector);
                    }

                } else {
                    Vector<Category> categoryVector = StalkerProtocol.getChannelGenreList(AuthRunnable.portalMac, AuthRunnable.currentHost(), AuthRunnable.authToken);
                    // count allows two handshake restarts on 403: it becomes 1 and then 2, both
                    // below 3, and a third 403 stops the retries.
                    if (StalkerProtocol.lastError == 403 && ++count < 3)
                        restartHandshake = true;
                    else
                        restartHandshake = false;

                    // continue in a do-while jumps to the loop condition, so an empty list ends
                    // the task unless a 403 requested a restart.
                    if (categoryVector.isEmpty())
                        continue;

                    // Categories are registered before channels load, so showCategory can fall
                    // back to the first category when this task's category is null.
                    AppState.addCategories(categoryVector, ExoSmartTvPlayerActivity.this);

                    publishProgress(values);

                    Vector<Channel> channelVector = StalkerProtocol.getChannelsOfGenre(AuthRunnable.portalMac, AuthRunnable.currentHost(), AuthRunnable.authToken, categoryVector.get(0), startIndex, endIndex);
                    channelRetries = 1;
                    while (channelVector.isEmpty()) {
                        channelVector = StalkerProtocol.getChannelsOfGenre(AuthRunnable.portalMac, AuthRunnable.currentHost(), AuthRunnable.authToken, categoryVector.get(0), startIndex, endIndex);
                        if (channelRetries > 3)
                            break;
                        channelRetries++;
                    }

                    channels.addAll(channelVector);
                    // Here the first category's channels go into AppState whatever its title; the
                    // page branch does this only for ALL.
                    AppState.addAllItems(channelVector);
                    return result;
                }

            } while (restartHandshake && !cancelRequested);
            return result;
        }

        @Override
        public void onPostExecute(Object result) {
            // Runs on the UI thread even after an early failed return, and category may be null
            // here.
            activity.showCategory(category);
        }
    }

    /**
     * Starts the task for the head of downloadQueue unless the queue is empty or a task is already
     * running, so pages download one at a time in queue order. The item is not removed here;
     * showCategory removes index 0 when the task completes. Any earlier task object is flagged to
     * stop retrying.
     */
    public void startNextDownload() {
        if (downloadQueue.isEmpty() || downloading)
            return;

        DownloadItem item = downloadQueue.get(0);
        downloading = true;
        if (downloadTask != null)
            downloadTask.cancelRequested = true;
        downloadTask = new ChannelLoadTask(ExoSmartTvPlayerActivity.this, item.category, item.start, item.end);
        downloadTask.execute(new String[0]);
    }

    /**
     * Completion step for each ChannelLoadTask. The first call creates the list adapter for the
     * given category or, if that is null, for the first loaded category; later calls only refresh
     * the list. It then drops the finished queue head, clears downloading and starts the next
     * download. If the last portal request failed and no error dialog is showing, it shows one
     * whose dismissal finishes the activity.
     */
    public void showCategory(Category category) {
        if (destroyed)
            return;
        try {
            if (channelAdapter == null) {
                if (null == category && !AppState.getCategories().isEmpty())
                    category = AppState.getCategories().get(0);
                if (null != category) {
                    channelAdapter = new ChannelListAdapter(this);
                    channelAdapter.category = category;
                    currentCategory = category;
                    channelList.setAdapter(channelAdapter);
                }
            } else {
                channelAdapter.notifyDataSetChanged();
                channelList.invalidate();
            }

            // On an empty queue this remove throws; the catch below prints the exception and
            // returns without showing any dialog.
            downloadQueue.remove(0);
            downloading = false;
            startNextDownload();

            if (StalkerProtocol.lastError == 0 || errorDialog != null && errorDialog.isShowing())
                return;

            // noSelectionIndex 1 selects the expired-account text and any other value the
            // connection text. Both dialogs finish the activity when dismissed, including through
            // OK.
            if (AppConstants.noSelectionIndex == 1) {
                errorDialog = new AlertDialog.Builder(this).create();
                errorDialog.setTitle("Account Expired");
                errorDialog.setMessage("Please contact your provider.\nOR \nExit dialog and go to main screen. press menu button and connect to your server again.");
                errorDialog.setButton(DialogInterface.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });

                errorDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        finish();
                    }
                });
            } else {
                errorDialog = new AlertDialog.Builder(this).create();
                errorDialog.setTitle("Error ");
                errorDialog.setMessage("Please make sure that your device is properly connected to Internet.\nOR \nExit dialog and go to main screen. press menu button and connect to your server again.");
                errorDialog.setButton(DialogInterface.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });

                errorDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        finish();
                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }

        // show can throw if the window is gone; that exception is ignored.
        try {
            errorDialog.show();
        } catch (Exception e) {
            // ignored
        }
    }

    /**
     * Lists a category by its server total, not by what is loaded. Rows past the loaded channels
     * show "Loading..." and queue the page that holds them. Category id "*" reads from
     * AppState.items; any other id reads from the category's own channels.
     */
    public class ChannelListAdapter extends BaseAdapter {
        public Category category;
        public int lastPosition = -1;
        public LayoutInflater inflater;

        public ChannelListAdapter(Context context) {
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        /**
         * Also makes the category the activity's currentCategory, which playNext uses for paging.
         */
        public void setCategory(Category cat) {
            category = cat;
            currentCategory = cat;
        }

        /**
         * Reports the server total, so the list can scroll over rows that have not loaded yet.
         */
        @Override
        public int getCount() {
            return category.totalItems;
        }

        @Override
        public Object getItem(int i) {
            if (i < 0)
                return null;

            if (category.id.equalsIgnoreCase("*")) {
                if (i < AppState.items.size())
                    return AppState.items.get(i);
                else if (i >= category.totalItems)
                    return AppState.items.get(i);
                else {
                    // not loaded yet: request the page that holds this position
                    int startIndex = i / category.rowLimit;
                    queueDownload(category, startIndex, startIndex + 1);
                    return null;
                }
            } else {
                if (i < category.channels.size())
                    return category.channels.get(i);
                else if (i >= category.totalItems)
                    return category.channels.get(i);
                else {
                    int startIndex = i / category.rowLimit;
                    queueDownload(category, startIndex, startIndex + 1);
                    return null;
                }
            }
        }

        /**
         * Records the last position asked for; the id is simply the position.
         */
        @Override
        public long getItemId(int i) {
            lastPosition = i;
            return i;
        }

        @Override
        public View getView(int i, View convertView, ViewGroup viewGroup) {
            View view = convertView;
            if (view == null)
                view = inflater.inflate(R.layout.text_item4, viewGroup, false);

            TextView textView = (TextView) view.findViewById(R.id.chan_name);
            TextView numberView = (TextView) view.findViewById(R.id.chan_number);
            ImageView imageView = (ImageView) view.findViewById(R.id.chan_logo);
            ImageView timeshiftLogo = (ImageView) view.findViewById(R.id.timeshift_clock);
            ImageView movieLogo = (ImageView) view.findViewById(R.id.movie_lock);
            ImageView favLock = (ImageView) view.findViewById(R.id.fav_icon);

            // Rows between the loaded count and the total become placeholders that queue their
            // page. Example: with rowLimit 14 and 30 of 100 loaded, row 35 queues page 35 / 14 = 2
            // as (2, 3), and queueDownload drops the request if that page is already queued.
            if (category.id.equalsIgnoreCase("*")) {
                if (i >= AppState.items.size() && i < category.totalItems) {
                    int startIndex = i / category.rowLimit;
                    queueDownload(category, startIndex, startIndex + 1);
                    textView.setText("Loading...");
                    numberView.setText("");
                    // Cancels any logo load still aimed at this recycled view, so it cannot
                    // overwrite the placeholder.
                    Picasso.with(ExoSmartTvPlayerActivity.this).cancelRequest(imageView);
                    imageView.setImageResource(R.drawable.placefinal2);
                    timeshiftLogo.setVisibility(View.GONE);
                    movieLogo.setVisibility(View.GONE);
                    favLock.setVisibility(View.GONE);
                    return view;
                }
                Channel channel = AppState.items.get(i);
                textView.setText(channel.name);
                String number = channel.number;

                // The number is set only when present.
                if ((number != null) && (!number.isEmpty())) {
                    numberView.setVisibility(View.VISIBLE);
                    numberView.setText(channel.number);
                }

                if (!channel.archive.equals("0"))
                    timeshiftLogo.setVisibility(View.VISIBLE);
                else
                    timeshiftLogo.setVisibility(View.GONE);

                try {
                    RequestCreator request;
                    if (channel.logo.isEmpty()) {
                        request = Picasso.with(ExoSmartTvPlayerActivity.this).load(R.drawable.placefinal2);
                    } else {
                        request = Picasso.with(ExoSmartTvPlayerActivity.this).load(channel.logo);
                        request.placeholder(R.drawable.placefinal2);
                    }
                    request.into(imageView);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                if (channel.locked) {
                    movieLogo.setVisibility(View.VISIBLE);
                } else {
                    movieLogo.setVisibility(View.GONE);
                }

                // A favourite is recognised by its id in AppState.favouriteChannelIds, which
                // refreshFavouriteIds fills. The early return keeps the icon visible, while every
                // other path hides it at the end.
                if (favourites != null && AppState.favouriteChannelIds != null && !AppState.favouriteChannelIds.isEmpty()
                        && AppState.favouriteChannelIds.contains(channel.id)) {
                    favLock.setVisibility(View.VISIBLE);
                    return view;
                }
            } else {
                if (i >= category.channels.size() && i < category.totalItems) {
                    int startIndex = i / category.rowLimit;
                    queueDownload(category, startIndex, startIndex + 1);
                    textView.setText("Loading...");
                    numberView.setText("");
                    Picasso.with(ExoSmartTvPlayerActivity.this).cancelRequest(imageView);
                    imageView.setImageResource(R.drawable.placefinal2);
                    timeshiftLogo.setVisibility(View.GONE);
                    movieLogo.setVisibility(View.GONE);
                    favLock.setVisibility(View.GONE);
                    return view;
                }
                Channel channel = category.channels.get(i);
                textView.setText(channel.name);

                String number = channel.number;

                if ((number != null) && (!number.isEmpty())) {
                    numberView.setVisibility(View.VISIBLE);
                    numberView.setText(channel.number);
                }

                if (!channel.archive.equals("0"))
                    timeshiftLogo.setVisibility(View.VISIBLE);
                else
                    timeshiftLogo.setVisibility(View.GONE);

                try {
                    RequestCreator request;
                    if (channel.logo.isEmpty()) {
                        request = Picasso.with(ExoSmartTvPlayerActivity.this).load(R.drawable.placefinal2);
                    } else {
                        request = Picasso.with(ExoSmartTvPlayerActivity.this).load(channel.logo);
                        request.placeholder(R.drawable.placefinal2);
                    }
                    request.into(imageView);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                if (channel.locked) {
                    movieLogo.setVisibility(View.VISIBLE);
                } else {
                    movieLogo.setVisibility(View.GONE);
                }

                if (favourites != null && AppState.favouriteChannelIds != null && !AppState.favouriteChannelIds.isEmpty()
                        && AppState.favouriteChannelIds.contains(channel.id)) {
                    favLock.setVisibility(View.VISIBLE);
                    return view;
                }
            }
            // Non-favourites reach this line and hide any icon a recycled view still shows.
            favLock.setVisibility(View.GONE);
            return view;
        }
    }

    /**
     * Stretches the video surface over its parent, gives it focus, shows the overlay with its
     * 5-second hide timer and hides the system bars. hideFullScreen undoes the size, margins and
     * focus.
     */
    public void showFullScreen() {
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);

        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) videoSurface.getLayoutParams();
        params.width = ViewGroup.LayoutParams.MATCH_PARENT;
        params.height = ViewGroup.LayoutParams.MATCH_PARENT;

        params.alignWithParent = true;
        params.leftMargin = 0;
        params.topMargin = 0;
        params.rightMargin = 0;

        videoSurface.setLayoutParams(params);
        videoSurface.setFocusable(true);
        videoSurface.requestFocus();
        fullScreen = true;

        if (channelInfoLayout.getVisibility() == View.VISIBLE) {
            lastTouchTime = SystemClock.uptimeMillis();
        } else {
            hideCancelled = false;
            new Handler().postDelayed(hideRunnable, 1000);
            lastTouchTime = SystemClock.uptimeMillis();
            channelInfoLayout.setVisibility(View.VISIBLE);
        }

        HomeActivity.hideSystemUi(this);
    }

    /**
     * Sets up the window, views and adapters, then fills the list from the catPos and catName
     * extras. catPos 0 is category index 0 and 1 is the favourites stored in FavChannelsDatabase;
     * any n above 1 is category index n - 1, so position 2 shows category index 1. A censored
     * category first asks for the PIN. The method then wires the list and surface listeners and
     * starts progressRunnable after 1000 ms.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_exo_smart_tv_player);

        try {
            topLayout = (RelativeLayout) findViewById(R.id.top_relative_layout);
            // The background image loads through Glide, and the plain setting colour is used while
            // it loads or if it fails.
            Glide.with(this).load(Integer.valueOf(R.drawable.back15)).into(new CustomTarget() {
                @Override
                public void onResourceReady(Object obj, Transition transition) {
                    topLayout.setBackground((Drawable) obj);
                }

                @Override
                public void onLoadStarted(Drawable drawable) {
                    topLayout.setBackgroundColor(ContextCompat.getColor(ExoSmartTvPlayerActivity.this, R.color.colorSettingBackground));
                }

                @Override
                public void onLoadFailed(Drawable drawable) {
                    topLayout.setBackgroundColor(ContextCompat.getColor(ExoSmartTvPlayerActivity.this, R.color.colorSettingBackground));
                }

                @Override
                public void onLoadCleared(Drawable drawable) {
                }
            });

        } catch (Exception e) {
            topLayout.setBackgroundColor(ContextCompat.getColor(this, R.color.colorSettingBackground));
            e.printStackTrace();
        }

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        getWindow()
                .addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

        HomeActivity.hideSystemUi(this);

        ignoreSelection = false;
        pinnedIndex = 0;
        resumed = true;

        favourites = new FavChannelsDatabase(this);

        favouritesMode = false;
        refreshFavouriteIds("no");

        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        Log.d("StalkerProtocol", "metrics density: " + metrics.density);

        // snap the screen size to the nearest standard resolution
        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        // Example: a display 1200 pixels high is treated as 1080 and one 768 pixels high as 720;
        // other heights stay as measured.
        screenHeight = windowManager.getDefaultDisplay().getHeight();
        Log.d("StalkerProtocol", "Height: " + screenHeight);
        if (screenHeight > 1000 && screenHeight < 1400)
            screenHeight = 1080;
        else if (screenHeight > 650 && screenHeight < 800)
            screenHeight = 720;

        screenWidth = windowManager.getDefaultDisplay().getWidth();
        Log.d("StalkerProtocol", "Width: " + screenWidth);
        // Widths from 1851 to 1999 become 1920 and widths from 1201 to 1349 become 1280.
        if (screenWidth > 1850 && screenWidth < 2000)
            screenWidth = 1920;
        else if (screenWidth > 1200 && screenWidth < 1350)
            screenWidth = 1280;

        // First tick after 1000 ms; progressRunnable then posts itself every 5000 ms.
        new Handler().postDelayed(progressRunnable, 1000);

        progressBar = (SeekBar) findViewById(R.id.progressBar);
        progressBar.setProgress(0);
        progressBar.setMax(100);
        secondProgressBar = (SeekBar) findViewById(R.id.progressBar2);
        secondProgressBar.setProgress(0);
        secondProgressBar.setMax(100);

        progressCalculator = new PlaybackTimeUtils();
        new SimpleDateFormat("yyyy-mm-dd hh:mm:ss");

        videoSurface = (SurfaceView) findViewById(R.id.surfaceView);
        Log.d("StalkerProtocol", "onCreate: " + screenWidth * 9 / 16);

        epgProgramName = (TextView) findViewById(R.id.channel_full_epg_cur_program);
        epgProgramDesc = (TextView) findViewById(R.id.channel_full_epg_cur_program_desc);
        epgLayout = (LinearLayout) findViewById(R.id.channel_full_epg_layout);
        epgLayout.setVisibility(View.GONE);

        channelList = (ListView) findViewById(R.id.chan_list);
        shortEpgList = (ListView) findViewById(R.id.short_epg);

        TextView categoryChangeToast = (TextView) findViewById(R.id.live_tv_cat);
        // catPos defaults to 0 when missing. catName may be null, in which case the headings keep
        // their layout text.
        categoryPosition = (this.getIntent().getExtras().getInt("catPos", 0));
        categoryName = this.getIntent().getExtras().getString("catName");
        shortEpgAdapter = new ArrayAdapter<String>(this, R.layout.text_item15);
        shortEpgList.setAdapter(shortEpgAdapter);
        shortEpgList.setFocusable(false);
        viewingChannelText = (TextView) findViewById(R.id.viewing_channel_text);
        viewingProgramText = (TextView) findViewById(R.id.viewing_channel_program);
        viewingDescText = (TextView) findViewById(R.id.viewing_channel_desc);
        timeshiftLogo = (ImageView) findViewById(R.id.timeshift_logo);
        channelResolution = (TextView) findViewById(R.id.channel_resolution);
        categoryLabel = (TextView) findViewById(R.id.channels_full_category);
        programDuration = (TextView) findViewById(R.id.cur_prog_duration);
        channelInfoLayout = (LinearLayout) findViewById(R.id.channel_info_layout);
        channelLogo = (ImageView) findViewById(R.id.channel_full_logo);
        channelFullName = (TextView) findViewById(R.id.channel_full_name);
        channelFullProgram = (TextView) findViewById(R.id.channel_full_program);
        currentProgramDateTime = (TextView) findViewById(R.id.current_program_date_time);
        nextProgramName = (TextView) findViewById(R.id.channel_next_full_program);
        nextProgramDateTime = (TextView) findViewById(R.id.next_program_date_time);

        try {
            if (categoryName != null) {
                categoryChangeToast.setText("TV - Channels - " + categoryName);
                categoryLabel.setText("Group" + " " + " | " + " " + categoryName);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        TextView moviesCategory = (TextView) findViewById(R.id.vod_name);
        ImageView movieIcon = (ImageView) findViewById(R.id.vod_logo);

        try {

            channels.clear();
            if (categoryPosition == 0) // ALL channel list
            {
                favouritesMode = false;
                Category category = AppState.getCategories().get(categoryPosition);

                if (channelAdapter == null)
                    channelAdapter = new ChannelListAdapter(ExoSmartTvPlayerActivity.this);

                channelAdapter.setCategory(category);

                // The "*" category takes its channels from AppState.items and every other category
                // from its own channels list; whatever is already loaded is copied into channels
                // first.
                if (category.id.equalsIgnoreCase("*")) {
                    if (AppState.items.size() > 0)
                        channels.addAll(AppState.items);
                } else {
                    if (category.channels.size() > 0)
                        channels.addAll(category.channels);
                }

                // Page 0 is queued when less than one page is loaded or, for a normal category,
                // when its total is still 0.
                if (category.id.equalsIgnoreCase("*") ? AppState.items.size() < category.rowLimit
                        : category.totalItems == 0 || category.channels.size() < category.rowLimit)
                    queueDownload(category, 0, 1);

                channelAdapter.notifyDataSetChanged();
                channelList.setAdapter(channelAdapter);
            } else {
                if (categoryPosition == 1) // favourite channels
                {

                    try {
                        // Favourites use the shared app.ui adapter over channels, and no downloads
                        // are queued, so playNext never pages in this mode.
                        favouritesMode = true;
                        channelList.setAdapter(null);
                        channels.clear();
                        if (favourites != null) {
                            channels.addAll(favourites.getFavChannels(AppConstants.appKey));
                            refreshFavouriteIds("no");
                            favouritesAdapter = new app.ui.ChannelListAdapter(ExoSmartTvPlayerActivity.this, R.layout.text_item4, channels);
                            favouritesAdapter.notifyDataSetChanged();
                            channelList.setAdapter(favouritesAdapter);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                } else {
                    favouritesMode = false;
                    Category category = AppState.getCategories().get(categoryPosition - 1);
                    // A nonzero censored value leaves filling the list to promptPinForCategory.
                    if (category.censored != 0) {
                        promptPinForCategory(category);
                    } else {
                        if (channelAdapter == null)
                            channelAdapter = new ChannelListAdapter(ExoSmartTvPlayerActivity.this);

                        channelAdapter.category = category;
                        currentCategory = category;
                        if (category.id.equalsIgnoreCase("*")) {
                            if (AppState.items.size() > 0)
                                channels.addAll(AppState.items);
                        } else {
                            if (category.channels.size() > 0)
                                channels.addAll(category.channels);
                        }

                        if (category.id.equalsIgnoreCase("*") ? AppState.items.size() < category.rowLimit
                                : category.totalItems == 0 || category.channels.size() < category.rowLimit)
                            queueDownload(category, 0, 1);

                        channelAdapter.notifyDataSetChanged();
                        channelList.setAdapter(channelAdapter);
                    }

                }

            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        channelList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int pos, long l) {
                try {
                    if (fullScreen) // exit fullscreen
                    {
                        hideFullScreen();
                        return;
                    }

                    if (switching)
                        return;
                    Channel channel = channels.get(pos);
                    selectedIndex = pos;
                    // The same channel means a matching number with the current name containing
                    // the clicked name, or equal names ignoring case. In that case a ready player
                    // only goes fullscreen, and the stream is not restarted.
                    if (channel != null && currentChannel != null
                            && (currentChannel.number != null && currentChannel.number.equalsIgnoreCase(channel.number)
                            && currentChannel.name.toLowerCase().contains(channel.name.toLowerCase())
                            || currentChannel.name.equalsIgnoreCase(channel.name))) {  // same channel selected again
                        if (player.getPlaybackState() == Player.STATE_READY) // ready
                            showFullScreen();
                        return;
                    }

                    Channel currentChannel = channels.get(pos);

                    if (currentChannel.locked) {  // parental lock is set
                        // pinnedIndex keeps the row so promptPinForChannel can play it after a
                        // correct PIN.
                        pinnedIndex = pos;
                        promptPinForChannel();
                    } else
                        showChannelInfo(currentChannel);

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        videoSurface.clearFocus();
        videoSurface.setFocusable(false);
        // Clicking the surface switches between windowed and fullscreen.
        videoSurface.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!fullScreen)
                    showFullScreen();
                else
                    hideFullScreen();
            }
        });

        channelList.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // Highlighting a row, without clicking it, loads that channel's EPG into the
                // programme list and makes it the channel the TV guide opens with.
                try {
                    Channel channel = channels.get(i);
                    selectedChannel = channel;

                    new Thread(new FullEpgLoader(ExoSmartTvPlayerActivity.this, "" + channel.id, channel)).start();

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });

        // The surface is made visible 1000 ms after creation.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                videoSurface.setVisibility(View.VISIBLE);
            }
        }, 1000);

        destroyed = false;

        getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
            @Override
            public void onSystemUiVisibilityChange(int visibility) {
                // the system bars became visible: hide them again after a delay
                if (((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0)
                        || ((visibility & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) == 0)) {

                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            HomeActivity.hideSystemUi(ExoSmartTvPlayerActivity.this);
                        }
                    }, 2000);

                }
            }
        });

    }

    /**
     * Asks for the parental PIN before showing a censored category. A blank entry, or one that
     * differs from StalkerProtocol.parentPassword, shows a toast and keeps the dialog open. The
     * right PIN sets up the adapter and downloads as onCreate does for an open category. Cancel
     * only closes the dialog and leaves the list as it was.
     */
    public void promptPinForCategory(final Category category) {
        try {
            final Dialog dialog = new Dialog(this);
            View v = getLayoutInflater().inflate(R.layout.lock_dialog, null);

            final EditText pinInput = (EditText) v.findViewById(R.id.lock_et);
            final Button okButton = (Button) v.findViewById(R.id.lock_ok_button);
            final Button cancelButton = (Button) v.findViewById(R.id.lock_cancel_button);

            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(v);
            try {
                dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
            } catch (Exception e) {
                e.printStackTrace();
            }

            okButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The first test catches an empty field and the second one that holds only
                    // spaces.
                    if (!pinInput.getText().toString().equals("") && !pinInput.getText().toString().trim().isEmpty()) {
                        if (pinInput.getText().toString().equals(StalkerProtocol.parentPassword)) {

                            if (channelAdapter == null)
                                channelAdapter = new ChannelListAdapter(ExoSmartTvPlayerActivity.this);

                            channelAdapter.setCategory(category);

                            if (category.id.equalsIgnoreCase("*")) {
                                if (category != null && AppState.items.size() > 0)
                                    channels.addAll(AppState.items);
                            } else {
                                if (category != null && category.channels.size() > 0)
                                    channels.addAll(category.channels);
                            }

                            if (category.id.equalsIgnoreCase("*") ? AppState.items.size() < category.rowLimit
                                    : category.totalItems == 0 || category.channels.size() < category.rowLimit) {
                                queueDownload(category, 0, 1);
                            }

                            channelAdapter.notifyDataSetChanged();
                            channelList.setAdapter(channelAdapter);

                            if (dialog.isShowing())
                                dialog.dismiss();
                        } else {
                            Toast.makeText(ExoSmartTvPlayerActivity.this, "Incorrect Pin", Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        Toast.makeText(ExoSmartTvPlayerActivity.this, "Field cannot be empty", Toast.LENGTH_SHORT).show();
                    }
                }
            });

            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (dialog.isShowing())
                        dialog.dismiss();
                }
            });

            dialog.show();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same PIN dialog for a locked channel; the right PIN starts the channel at pinnedIndex
     * through showChannelInfo.
     */
    public void promptPinForChannel() {
        try {
            final Dialog dialog = new Dialog(this);

            View v = getLayoutInflater().inflate(R.layout.lock_dialog, null);

            final EditText pinInput = (EditText) v.findViewById(R.id.lock_et);
            final Button okButton = (Button) v.findViewById(R.id.lock_ok_button);
            final Button cancelButton = (Button) v.findViewById(R.id.lock_cancel_button);

            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(v);
            try {
                dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
            } catch (Exception e) {
                e.printStackTrace();
            }

            okButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (!pinInput.getText().toString().equals("") && !pinInput.getText().toString().trim().isEmpty()) {
                        if (pinInput.getText().toString().equals(StalkerProtocol.parentPassword)) {

                            Channel channel = channels.get(pinnedIndex);
                            showChannelInfo(channel);

                            if (dialog.isShowing())
                                dialog.dismiss();
                        } else {
                            Toast.makeText(ExoSmartTvPlayerActivity.this, "Incorrect Pin", Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        Toast.makeText(ExoSmartTvPlayerActivity.this, "Field cannot be empty", Toast.LENGTH_SHORT).show();
                    }
                }
            });

            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (dialog.isShowing())
                        dialog.dismiss();

                }
            });

            dialog.show();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Handles remote keys. Search is swallowed and Menu is always consumed; Back in fullscreen
     * leaves fullscreen and is consumed. Every other key is acted on and then still passed to the
     * default handling. Up, down and the channel keys switch channels only in fullscreen.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        if (keyCode == KeyEvent.KEYCODE_SEARCH)
            return true;

        if (keyCode == KeyEvent.KEYCODE_DPAD_UP && fullScreen) {
            playNext();
        } else if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN && fullScreen) {
            playPrevious();
        } else if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
            // left and right get the default handling only
        } else if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_HOME) {
            if (fullScreen && keyCode == KeyEvent.KEYCODE_BACK) { // back key pressed
                hideFullScreen();
                return true;
            }
        } else if (keyCode == KeyEvent.KEYCODE_MENU) {
            try {
                // Outside fullscreen, Menu opens a dialog for the highlighted row whose buttons
                // toggle the favourite, open series or close the dialog; the favourite label
                // follows the database.
                if (!fullScreen && channelList != null && channels != null) {
                    Channel channel = channels.get(channelList.getSelectedItemPosition());
                    Dialog dialog = new Dialog(this);
                    View view = getLayoutInflater().inflate(R.layout.custom_tv_dialog, null);
                    Button favouriteButton = (Button) view.findViewById(R.id.movies_button);
                    Button seriesButton = (Button) view.findViewById(R.id.series_button);
                    Button cancelButton = (Button) view.findViewById(R.id.cancel_button);
                    if (favourites != null) {
                        favouriteButton.setText(favourites.isFavChannel(channel.id, AppConstants.appKey) ? "Remove From Favourites"
                                : "Add To Favourites");
                    }
                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    dialog.setContentView(view);
                    dialog.setCancelable(false);
                    try {
                        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    cancelButton.setOnClickListener(new DismissDialogClickListener(this, dialog));
                    favouriteButton.setOnClickListener(new FavouriteToggleClickListener(this, channel, dialog));
                    seriesButton.setOnClickListener(new SeriesButtonClickListener(this, dialog));
                    dialog.show();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return true;
        } else if (keyCode == AppConstants.keyTvGuide) {         // Show period EPG
            // Request code 7 makes onActivityResult restart the current channel on return.
            Intent intent = new Intent(this, TvGuideActivity.class);
            intent.putExtra("currentChannelObj", selectedChannel);
            startActivityForResult(intent, 7);
        } else if (keyCode == AppConstants.keyInfo)            // Infobar Display
        {
            // In fullscreen the info key cycles through three states. A hidden overlay shows the
            // overlay and EPG panel; a visible overlay with a hidden panel shows the panel; with
            // both visible it hides both. Showing sets hideCancelled, so the auto-hide stops.
            if (fullScreen) {
                if (channelInfoLayout.getVisibility() == View.GONE) {
                    channelInfoLayout.setVisibility(View.VISIBLE);

                    if (epgLayout != null)
                        epgLayout.setVisibility(View.VISIBLE);

                    hideCancelled = true;
                } else if (epgLayout != null && epgLayout.getVisibility() == View.GONE) {
                    if (epgLayout != null)
                        epgLayout.setVisibility(View.VISIBLE);

                    hideCancelled = true;

                } else {
                    channelInfoLayout.setVisibility(View.GONE);
                    hideEpgLayout();
                }
            }

        } else if (keyCode == AppConstants.keyFavourite)   // Add to or remove from favorites
        {
            try {
                // Outside fullscreen the highlighted row is added or, in favourites mode, removed;
                // in fullscreen the playing channel is, though a highlighted row must still exist.
                // A removal reloads channels from the database and refreshes the favourites list.
                if (channelList != null && channels != null) {
                    Channel channel = channels.get(channelList.getSelectedItemPosition());

                    if (channel != null) {
                        Toast toast;
                        if (fullScreen) {
                            if (currentChannel != null) {
                                if (!favouritesMode) // add
                                {
                                    if (favourites != null) {
                                        if (favourites.isFavChannel(currentChannel.id, AppConstants.appKey)) {
                                            toast = Toast.makeText(getBaseContext(),
                                                    "Already In Favorites.", Toast.LENGTH_LONG);
                                            toast.show();
                                        } else {
                                            favourites.addFavChannel(currentChannel, AppConstants.appKey);
                                            toast = Toast.makeText(getBaseContext(),
                                                    "Added To Favorites.", Toast.LENGTH_LONG);
                                            toast.show();
                                        }
                                    }
                                } else {  // remove
                                    try {
                                        if (favourites != null) {
                                            favourites.removeFavChannel(currentChannel, AppConstants.appKey);
                                            Toast.makeText(getBaseContext(), "Removed From Favorites.", Toast.LENGTH_LONG).show();
                                            channels.clear();
                                            channels.addAll(favourites.getFavChannels(AppConstants.appKey));
                                            favouritesAdapter.notifyDataSetChanged();
                                            channelList.invalidate();
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        } else {
                            if (!favouritesMode) // add
                            {
                                if (favourites != null) {
                                    if (favourites.isFavChannel(channel.id, AppConstants.appKey)) {
                                        toast = Toast.makeText(ExoSmartTvPlayerActivity.this,
                                                "Already In Favorites.", Toast.LENGTH_LONG);
                                        toast.show();
                                    } else {
                                        favourites.addFavChannel(channel, AppConstants.appKey);
                                        toast = Toast.makeText(ExoSmartTvPlayerActivity.this,
                                                "Added To Favorites.", Toast.LENGTH_LONG);
                                        toast.show();
                                    }
                                }
                            } else {  // remove
                                try {
                                    if (favourites != null) {
                                        favourites.removeFavChannel(channel, AppConstants.appKey);
                                        Toast.makeText(ExoSmartTvPlayerActivity.this, "Removed From Favorites.", Toast.LENGTH_LONG).show();
                                        channels.clear();
                                        channels.addAll(favourites.getFavChannels(AppConstants.appKey));
                                        favouritesAdapter.notifyDataSetChanged();
                                        channelList.invalidate();
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        } else if (keyCode == AppConstants.keyChannelUp && fullScreen)   // Play Next Channel
        {
            playNext();
        } else if (keyCode == AppConstants.keyChannelDown && fullScreen) {         // Play previous channel
            playPrevious();
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Code 100 queues the category-list download when no categories are loaded; code 7 is the
     * return from the TV guide.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent returnIntent) {
        Log.d("StalkerProtocol", "onActivityResult req=" + requestCode +
                ", res=" + resultCode);
        if (requestCode == 100) {
            if (AppState.getCategories().isEmpty()) {
                queueDownload(null, 0, 1);
            }
        } else if (requestCode == 7) { // back from tv guide
            resumed = true;
            // onPause released the player while the guide was open, so the current channel is
            // prepared again; resumed must be true first, or preparePlayer would not start
            // playback.
            showChannelInfo(currentChannel);
        }
    }

    /**
     * Reloads AppState.favouriteChannelIds from the database for the current app key. Only the
     * argument "yes", in any case, also redraws the channel list, and that needs channelAdapter to
     * exist.
     */
    public final void refreshFavouriteIds(String refreshList) {
        try {
            if (favourites != null) {
                AppState.favouriteChannelIds.clear();
                AppState.favouriteChannelIds.addAll(favourites.getFavChannelIds(AppConstants.appKey));
            }

            if (refreshList.equalsIgnoreCase("yes")) {
                Log.d("StalkerProtocol", "updateFavouriteChIdsList: called... " + AppState.favouriteChannelIds.size());
                channelAdapter.notifyDataSetChanged();
                channelList.invalidate();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns to the windowed layout: a 520 by 293 dp surface, about 16:9, placed 710 dp from the
     * left and 70 dp from the top, scaled by display density. Example: density 1.5 gives 780 by
     * 439 pixels at 1065, 105. It hides the overlay and EPG panel, gives focus back to the list
     * and restores its selection unless ignoreSelection is set.
     */
    public void hideFullScreen() {

        if (!ignoreSelection)
            channelList.setSelection(selectedIndex);
        ignoreSelection = false;
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) videoSurface.getLayoutParams();
        int width = (int) (520 * metrics.density);
        int height = (int) (293 * metrics.density);
        params.width = width;
        params.height = height;
        params.leftMargin = (int) (710 * metrics.density);
        params.topMargin = (int) (70 * metrics.density);
        channelInfoLayout.setVisibility(View.GONE);
        hideEpgLayout();
        videoSurface.setLayoutParams(params);
        videoSurface.clearFocus();
        videoSurface.setFocusable(false);
        fullScreen = false;
        channelList.requestFocus();

        HomeActivity.hideSystemUi(this);
    }

    public final void hideEpgLayout() {
        if (epgLayout != null)
            epgLayout.setVisibility(View.GONE);
    }

    /**
     * Releases the player and clears resumed, so a later preparePlayer call does not start
     * playback in the background, then sends the stop log.
     */
    @Override
    public void onPause() {
        super.onPause();
        try {
            resumed = false;
            releasePlayer();

            new ServerPingTask().execute(new Integer[0]);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // After the TV guide, onActivityResult has already set resumed and restarted the channel.
        boolean wasPaused = !resumed;
        resumed = true;
        // Replays the channel only after a real pause, when the player was released and a channel
        // had played.
        if (wasPaused && player == null && currentChannel != null)
            showChannelInfo(currentChannel);
    }

    /**
     * Marks the activity destroyed first so the progress loop and showCategory stop, then cancels
     * the running download and releases the player.
     */
    @Override
    public void onDestroy() {
        destroyed = true;
        if (downloadTask != null)
            downloadTask.cancel(true);
        downloadTask = null;
        if (playerThread != null && playerThread.isAlive())
            playerThread.stop();
        playerThread = null;
        releasePlayer();
        super.onDestroy();
    }

    /**
     * Stops, releases and nulls the player, so the next preparePlayer builds a new one.
     */
    public void releasePlayer() {
        if (player != null) {
            player.stop();
            player.release();
            player = null;
        }
    }

    /**
     * Builds the player on first use, with adaptive track selection, the surface and two
     * listeners, and reuses it afterwards. Each call stops the current stream and picks a media
     * source from the URI's last path segment: HLS for m3u or m3u8 in lower or upper case, DASH
     * for mpd, and progressive with TS flags otherwise. Playback starts only while resumed is
     * true.
     */
    public final void preparePlayer(String uri) {

        if (player == null) {
            AdaptiveTrackSelection.Factory videoTrackSelectionFactory =
                    new AdaptiveTrackSelection.Factory();
            trackSelector =
                    new DefaultTrackSelector(videoTrackSelectionFactory);
            DefaultLoadControl loadControl = new DefaultLoadControl();

            player = new SimpleExoPlayer.Builder(this, new DefaultRenderersFactory(this, 2)).setTrackSelector(trackSelector).setLoadControl(loadControl).build();
            player.setVideoScalingMode(1);
            player.setVideoSurfaceView(videoSurface);

            ExoPlayerListener playerListener = new ExoPlayerListener(this);
            player.addListener(playerListener);
            StalkerPlayListener videoListener = new StalkerPlayListener(this);
            player.addVideoListener(videoListener);
        }

        player.stop();

        DefaultBandwidthMeter bandwidthMeter = new DefaultBandwidthMeter();
        DefaultDataSourceFactory dataSourceFactory = new DefaultDataSourceFactory(this, bandwidthMeter,
                new DefaultHttpDataSourceFactory(Util.getUserAgent(this, "com.dallafen.masa2017")));

        DefaultExtractorsFactory tsExtractorsFactory = new DefaultExtractorsFactory().setTsExtractorFlags(9);

        MediaSource videoSource;

        // The query string is not part of the segment: "/live/7.m3u8" gives "7.m3u8" and HLS,
        // while "/play?f=a.m3u8" gives "play" and a progressive source. A URI without path
        // segments gives null, which is treated as empty.
        String nativeVideo = Uri.parse(uri).getLastPathSegment();
        if (nativeVideo == null) nativeVideo = "";

        if (nativeVideo.contains("m3u8") || nativeVideo.contains("m3u") || nativeVideo.contains("M3U8") || nativeVideo.contains("M3U")) {

            DefaultHlsExtractorFactory parser = new DefaultHlsExtractorFactory();

            videoSource = new HlsMediaSource.Factory(dataSourceFactory)
                    .setExtractorFactory(parser)
                    .createMediaSource(Uri.parse(uri));
        } else if (nativeVideo.contains("mpd") || nativeVideo.contains("MPD")) {
            videoSource = new DashMediaSource.Factory(dataSourceFactory)
                    .createMediaSource(Uri.parse(uri));
        } else {
            DefaultExtractorsFactory extractorsFactory = tsExtractorsFactory;
            DefaultLoadErrorHandlingPolicy loadErrorPolicy = new DefaultLoadErrorHandlingPolicy();
            videoSource = new ProgressiveMediaSource.Factory(dataSourceFactory, extractorsFactory).setLoadErrorHandlingPolicy(loadErrorPolicy).createMediaSource(Uri.parse(uri));
        }

        // Prepare the player with the source.
        if (resumed) {
            // Asks for position and state to be reset, so the new channel starts fresh instead of
            // continuing the old one's timeline.
            player.prepare(videoSource, true, true);
            player.setPlayWhenReady(true);
        }

    }

    /**
     * Appends a download unless an equal item is already queued, then tries to start the head. The
     * running item counts as queued until showCategory removes it, so a page is not fetched twice
     * while in flight. Example: two rows of page 2 both ask for (cat, 2, 3), and the second
     * request is dropped.
     */
    public void queueDownload(Category category, int startIndex, int endIndex) {

        DownloadItem item = new DownloadItem(category, startIndex, endIndex);
        boolean found = false;
        for (DownloadItem item2 : downloadQueue) {
            if (item2.equals(item)) {
                found = true;
                Log.d("downloads", "found same download item " + startIndex + " " + endIndex);
                break;
            }
        }
        if (!found)
            downloadQueue.add(item);

        startNextDownload();
    }

    /**
     * Queue entry for one ChannelLoadTask: a category, null for the category list, plus the start
     * and end values passed to the page request.
     */
    public class DownloadItem {

        public Category category;
        public int start;
        public int end;

        public DownloadItem(Category category, int start, int end) {
            this.category = category;
            this.start = start;
            this.end = end;
        }

        @Override
        public boolean equals(Object obj) {
            // Two items with null categories are equal whatever their ranges; otherwise the
            // category ids must match ignoring case, and start and end must be equal.
            if (obj instanceof DownloadItem) {
                DownloadItem item2 = ((DownloadItem) obj);
                if ((item2.category == null) && (category == null))
                    return true;

                if ((item2.category != null) && (category != null) && item2.category.id.equalsIgnoreCase(category.id)
                        && item2.start == start && item2.end == end)
                    return true;
            }
            return false;
        }
    }

}

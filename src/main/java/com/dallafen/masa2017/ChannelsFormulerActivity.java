/*
 * Runs a live-TV screen with a category list, a paged channel list, a preview player that can go
 * fullscreen, and EPG panels, all fed by StalkerProtocol calls made with the shared AuthRunnable
 * credentials. Channel pages are fetched through a queue: enqueueLoad adds a LoadRequest,
 * startNextLoad runs one ChannelLoadTask at a time, and onGroupLoaded drops the finished head and
 * starts the next. Choosing a channel goes through switchChannel, which either plays the channel's
 * command URL directly or resolves a temporary link on a StreamLoader thread before playStream
 * starts the video. Schedule data comes from EpgLoader and ShortEpgLoader threads and is stored on
 * each Channel, where it is reused while its lastUpdate is under five minutes old. Runnables
 * posted on handlers drive the progress bars, automatic stream reloads and the auto-hiding info
 * panel. Favourites are kept in FavouritesDb under an appKey prefix and pushed to the portal as a
 * comma-separated id list.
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
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import app.ui.AppConstants;
import app.ui.AuthRunnable;
import app.ui.Category;
import app.ui.Channel;
import app.ui.ChannelListAdapter;
import app.ui.FavouritesDb;
import app.ui.AppState;
import app.ui.PlaybackTimeUtils;
import app.ui.ScheduleList;
import app.ui.StalkerProtocol;
import app.ui.SecondaryCategoryAdapter;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.TimeUnit;

import tv.danmaku.ijk.media.player.IMediaPlayer;
import tv.danmaku.ijk.media.widget.IjkVideoView;

/**
 * Fields are public and mutable and are shared between the UI thread, the loader threads and the
 * AsyncTasks; the nested loaders and tasks reach them through the enclosing instance.
 */
public class ChannelsFormulerActivity extends Activity {

    /**
     * Every call to the reload runnable replays currentChannel. It is posted from the player's
     * buffering, error and completion callbacks and removed in switchChannel and onDestroy.
     */
    public Handler handler = new Handler();
    public Runnable reloadRunnable = new Runnable() {
        @Override
        public void run() {

            // switchChannel removes this runnable and clears errorShown before it plays again, so
            // a reload also cancels any other reload still pending.
            switchChannel(currentChannel);
        }
    };
    /**
     * Filled only by FavoritesLoadTask, which swaps in the fetched vector; row indices from the
     * favourites list map straight into it.
     */
    public Vector<Channel> favoriteChannels = new Vector<>();
    /**
     * One-based position of the highlighted row, set by the channel list's selection listener and
     * shown as "position / channelCount".
     */
    public int channelPosition = 0;
    /**
     * Captured when a long press opens the favourites dialog, so the dialog buttons act on that
     * channel even if the selection moves meanwhile.
     */
    public String selectedChannelName = "", selectedChannelId;
    /**
     * Set by the long-click handler and cleared by every dialog button or early exit; while it is
     * set, onItemClick ignores clicks, so a click that follows the long press does not switch
     * channel.
     */
    public boolean longPressing = false;
    /**
     * When true, navigation, clicks and selection index favoriteChannels instead of the channels
     * of the current group.
     */
    public boolean favoritesMode = false;
    /**
     * Counters for the retry loops in StreamLoader and ChannelLoadTask; each loop resets its
     * counter to 1 before it starts.
     */
    public int streamRetryCount = 1;
    public int categoryRetryCount = 1;
    public int programRetryCount = 1;



    /**
     * Debounces category changes. The category selection listener shows sampleImage and posts this
     * runnable, which acts only once 500 ms have passed since lastCategoryChangeTime and polls
     * every 100 ms until then. Position 0 maps to categories[0], position 1 opens favourites, and
     * any position n of 2 or more maps to categories[n - 1]; for example, position 3 loads
     * categories[2].
     */
    public Runnable categoryScrollRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                if (SystemClock.uptimeMillis() - lastCategoryChangeTime > 500) {
                    // Setting sampleImageHidden ends this round of polling, so the next selection
                    // starts a new one.
                    sampleImageHidden = true;
                    sampleImage.setVisibility(View.GONE);

                    try {
                        if (pendingCategoryIndex == 0){
                            favoritesMode = false;
                            Category category = AppState.getCategories().get(0);
                            // A nonzero censored value requires the parental PIN; askPin repeats
                            // the same adapter and load steps after a correct entry.
                            if (category.censored != 0){
                                askPin(category);
                            } else {

                                // The adapter is created once and reused; setGroup also updates
                                // currentGroup, which nextChannel reads for paging.
                                if (channelAdapter == null){
                                    channelAdapter = new ChannelListAdapter(ChannelsFormulerActivity.this);
                                }

                                channelAdapter.setGroup(category);
                                // The "*" group shares AppState.channels and loads only while
                                // fewer than one page is cached. Other groups also load when
                                // position is 0, since then their total has not been received yet.
                                if (category.id.equalsIgnoreCase("*")) {
                                    if (AppState.channels.size() < category.rowLimit){
                                        enqueueLoad(category, 0, 1);
                                    }
                                } else if (category.totalItems == 0 || category.channels.size() < category.rowLimit) {
                                    enqueueLoad(category, 0, 1);
                                }

                                // Position 1 is shown because the newly attached list starts at
                                // its first row; the total reads 0 until the group's first page
                                // has reported totalItems.
                                channelAdapter.notifyDataSetChanged();
                                channelList.setAdapter(channelAdapter);
                                    if (channelsCountText != null) {
                                        channelCount = category.totalItems;
                                        channelsCountText.setText(1 + " / " + channelCount);
                                    }
                            }

                        } else if (pendingCategoryIndex == 1){

                            try {
                                // Favourites mode is set before the fetch, and the list stays
                                // empty until FavoritesLoadTask attaches its own adapter.
                                favoritesMode = true;
                                channelList.setAdapter(null);
                                new FavoritesLoadTask().execute(new String[0]);

                            }catch (Exception ex){ex.printStackTrace();}


                        } else {
                            favoritesMode = false;
                            // The index is shifted down by one because position 1 is taken by
                            // favourites.
                            Category category = AppState.getCategories().get(pendingCategoryIndex - 1);
                            if (category.censored != 0){
                                askPin(category);
                            } else {

                                if (channelAdapter == null)
                                    channelAdapter = new ChannelListAdapter(ChannelsFormulerActivity.this);

                                channelAdapter.setGroup(category);
                                if (category.id.equalsIgnoreCase("*")) {
                                    if (AppState.channels.size() < category.rowLimit){
                                        enqueueLoad(category, 0, 1);
                                    }
                                } else if (category.totalItems == 0 || category.channels.size() < category.rowLimit) {
                                    enqueueLoad(category, 0, 1);
                                }

                                channelAdapter.notifyDataSetChanged();
                                channelList.setAdapter(channelAdapter);
                                if (channelsCountText != null) {
                                    channelCount = category.totalItems;
                                    channelsCountText.setText(1 + " / " + channelCount);
                                }
                            }
                        }
                    } catch (Exception ex) {ex.printStackTrace();}
                } else {
                    // Reposts while the image is still shown; a new selection during the wait only
                    // moves lastCategoryChangeTime forward, which extends the wait.
                    if (!sampleImageHidden)
                        new Handler().postDelayed(categoryScrollRunnable, 100);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    };

    /**
     * sampleImage, lastCategoryChangeTime, sampleImageHidden and pendingCategoryIndex form the
     * shared debounce state between the category selection listener and categoryScrollRunnable.
     */
    public ImageView sampleImage;
    public long lastCategoryChangeTime;
    public boolean sampleImageHidden;
    public int pendingCategoryIndex;
    /**
     * Polled once a second from a fresh Handler; nextChannel, previousChannel and enterFullscreen
     * refresh lastControlTouchTime to push the deadline back while the panel is up.
     */
    public Runnable hideControlsRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                // hide the channel info panel after five seconds without interaction
                if (SystemClock.uptimeMillis() - lastControlTouchTime > 5000) {
                    controlsHidden = true;
                    if (channelInfoLayout != null) {
                        channelInfoLayout.setVisibility(View.GONE);
                    }
                } else if (!controlsHidden) {
                    // Polling stops once controlsHidden is set, so showing the panel again
                    // requires clearing the flag and posting anew, as nextChannel and
                    // enterFullscreen do.
                    new Handler().postDelayed(hideControlsRunnable, 1000);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    };
    public long lastControlTouchTime;
    public boolean controlsHidden = false;
    /**
     * When true, exitFullscreen leaves the channel list selection alone; every exit resets it to
     * false.
     */
    public boolean skipScroll = false;

    /**
     * Static, so every instance of this activity shares it; onCreate clears it, onDestroy sets it,
     * and both onGroupLoaded and progressUpdateRunnable stop when it is set.
     */
    public static boolean destroyed;
    /**
     * True while a ChannelLoadTask runs; startNextLoad starts a task only when it is false, and
     * onGroupLoaded clears it.
     */
    public boolean loading;
    /**
     * Lets the category listener skip the first selection, which only sets the header text, so
     * only later moves trigger a load.
     */
    public boolean categoryInitialized;
    /**
     * Set by BACK on the channel list, so that onKeyDown swallows the same press instead of
     * finishing the activity.
     */
    public boolean groupInfoDismissed;

    /**
     * setGroup keeps this equal to channelAdapter.group; nextChannel reads its totalItems and
     * rowLimit to decide when to fetch the next page.
     */
    public Category currentGroup;
    public Category group = new Category();
    public TextView categoryText;
    public ListView categoryList, channelList;
    public TextView channelNameText, programText, descText;
    public IjkVideoView videoView;
    public LinearLayout channelInfoLayout, groupInfoLayout;
    public ImageView fullLogo;
    public TextView fullNameText, programFullText, channelNumberText;
    public TextView resolutionText;
    public String videoResolution;
    public ImageView timeshiftLogo;
    public TextView channelsCountText;
    public int channelCount;
    public HorizontalScrollView scrollView;
    /**
     * Static display size in pixels, rounded in onCreate to 1080/720 high and 1920/1280 wide when
     * near those values, and used as the fullscreen video size.
     */
    public static int screenHeight, screenWidth;
    /**
     * Set by the error listener so that onCompletion does not post a second reload; switchChannel
     * clears it.
     */
    public boolean errorShown;

    /**
     * Static, so the FavouritesDb created by the first onCreate is reused by later instances.
     */
    public static FavouritesDb favorites;
    /**
     * When true, the next successful play enters fullscreen; playStream and switchChannel clear it
     * once play has started or been refused.
     */
    public boolean fullscreenPending;

    /**
     * Start time of the first EPG item and the current time, both as text in timeFormat,
     * recomputed by the progress runner and by showEpgInfo.
     */
    public String currentEpgStartText, currentEpgNowText;
    /**
     * Twelve-hour clock with an AM/PM marker and no date, so every parsed time falls on the same
     * day; the progress code handles a programme that crosses midnight through its AM/PM check.
     * Uses the default locale.
     */
    public SimpleDateFormat timeFormat = new SimpleDateFormat("hh:mm aa");

    /**
     * Updates both progress bars from the first EPG item every 5 seconds, and keeps reposting
     * itself through handler until the static destroyed flag is set or onDestroy removes the post.
     */
    public Runnable progressUpdateRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                if (currentChannel != null && currentChannel.epg != null) {
                    if (!currentChannel.epg.items.isEmpty()) {
                        Calendar now = Calendar.getInstance();
                        // reload the EPG when the current programme reaches its end time
                        if (currentChannel.epg.items.get(0).endTime.equalsIgnoreCase(
                                timeFormat.format(now.getTime())))
                        {
                            new Thread(new EpgLoader(ChannelsFormulerActivity.this, currentChannel.id + "", currentChannel)).start();
                        }
                        currentEpgStartText = String.valueOf(currentChannel.epg.items.get(0).startTime);
                        currentEpgNowText = timeFormat.format(now.getTime());
                        // Both strings are parsed back so their difference is in milliseconds on
                        // the same day; a start time that does not parse throws, the exception is
                        // caught below, and the bars stay unchanged.
                        Date date1 = timeFormat.parse(currentEpgStartText);
                        Date date2 = timeFormat.parse(currentEpgNowText);
                        // A PM start with an AM clock means the programme crossed midnight, so
                        // start minus now is taken and subtracted from a full day. For example, a
                        // start of 11:30 PM at 12:15 AM gives a 23:15 difference, so the elapsed
                        // time is 24:00 minus 23:15, or 45 minutes.
                        if ((currentEpgStartText.contains("PM")||currentEpgStartText.contains("pm"))&&(currentEpgNowText.contains("AM")||currentEpgNowText.contains("am"))) {
                            // programme started before midnight
                            long difference = date1.getTime() - date2.getTime();
                            int hours = (int) (difference / (1000*60*60));
                            int mins = (int) (difference / (1000*60) % 60);
                            long secs = (int) (difference / 1000 % 60);
                            String diff = hours + ":" + mins + ":" + secs;

                            // Hours, minutes and seconds are recombined into whole seconds, which
                            // drops any leftover milliseconds from the difference.
                            long duration = TimeUnit.HOURS.toSeconds(hours) + TimeUnit.MINUTES.toSeconds(mins) + secs;

                            duration = TimeUnit.DAYS.toSeconds(1) - duration ;
                            // Both bars get the same percentage: elapsed time over the item's
                            // duration, each multiplied by 1000 before
                            // PlaybackTimeUtils.getPercent.
                            progressBar.setProgress(progressMapper.getPercent(duration*1000, currentChannel.epg.items.get(0).duration*1000));
                            epgProgressBar.setProgress(progressMapper.getPercent(duration*1000, currentChannel.epg.items.get(0).duration*1000));
                        } else {
                            // Same half-day case: elapsed is simply now minus start; for example,
                            // a start of 08:00 PM at 08:20 PM gives 1200 seconds.
                            long difference = date2.getTime() - date1.getTime();
                            int hours = (int) (difference / (1000*60*60));
                            int mins = (int) (difference / (1000*60) % 60);
                            long secs = (int) (difference / 1000 % 60);
                            String diff = hours + ":" + mins + ":" + secs;

                            long duration = TimeUnit.HOURS.toSeconds(hours) + TimeUnit.MINUTES.toSeconds(mins) + secs;

                            progressBar.setProgress(progressMapper.getPercent(duration*1000, currentChannel.epg.items.get(0).duration*1000));
                            epgProgressBar.setProgress(progressMapper.getPercent(duration*1000, currentChannel.epg.items.get(0).duration*1000));
                        }
                    }
                }
            } catch (Exception ex) {ex.printStackTrace();}
            if (!destroyed)
                handler.postDelayed(progressUpdateRunnable, 5*1000);

        }
    };

    /**
     * Holds "start - title" rows for the EPG list; showEpgInfo and showShortEpg both clear and
     * refill it, so the last loader to finish decides what is shown.
     */
    public ArrayAdapter<String> shortEpgAdapter;
    public ChannelListAdapter channelAdapter;
    public ListView shortEpgList;
    public Channel currentChannel, selectedChannel;
    /**
     * Index of the playing row in the active list; it is -1 before any click, so the first
     * nextChannel moves to index 0.
     */
    public int selectedPosition = -1;
    public SeekBar progressBar;
    public SeekBar epgProgressBar;
    public PlaybackTimeUtils progressMapper;

    public RelativeLayout topLayout;


    /**
     * Fetches the short EPG off the UI thread for a highlighted channel, which need not be the one
     * playing, stores it on that channel, then refreshes the EPG list. The program line is written
     * only if the channel is still currentChannel by reference; a null result keeps the channel's
     * earlier EPG.
     */
    public class ShortEpgLoader implements Runnable {
        public ChannelsFormulerActivity activity;
        public String channelId;
        public ScheduleList epg;
        public Channel channel;

        public ShortEpgLoader(ChannelsFormulerActivity activity, String channelId, Channel channel) {
            this.activity = activity;
            this.channelId = channelId;
            this.channel = channel;
        }

        @Override
        public void run() {
            epg = StalkerProtocol.getShortEpg(AuthRunnable.portalMac, AuthRunnable.currentHost(), AuthRunnable.authToken, channelId);
            if (epg == null)
                return;
            this.channel.epg = epg;
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    String program = showShortEpg(epg);
                    if (channel == currentChannel) {
                        if (program != null)
                            programFullText.setText(program);
                    }
                }
            });
        }
    }

    /**
     * Same fetch as ShortEpgLoader, but the result is rendered through showEpgInfo, which also
     * fills the description and progress bars. showEpgInfo runs for any channel, so the EPG list
     * updates even after the user has moved on; only the two program texts are limited to
     * currentChannel.
     */
    public class EpgLoader implements Runnable {
        public ChannelsFormulerActivity activity;
        public String channelId;
        public ScheduleList epg;
        public Channel channel;

        public EpgLoader(ChannelsFormulerActivity activity, String channelId, Channel channel) {
            this.activity = activity;
            this.channelId = channelId;
            this.channel = channel;
        }

        @Override
        public void run() {
            epg = StalkerProtocol.getShortEpg(AuthRunnable.portalMac, AuthRunnable.currentHost(), AuthRunnable.authToken, channelId);
            if (epg == null)
                return;
            this.channel.epg = epg;
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    String program = showEpgInfo(epg);
                    if (channel == currentChannel) {
                        if (program != null) {
                            programText.setText(program);
                            programFullText.setText(program);
                        }
                    }
                }
            });
        }


    }


    /**
     * Resolves a temporary stream link on a worker thread for channels with useHttpTmpLink, then
     * hands the URL to playStream on the UI thread. When there is no token, or a 403 forces a
     * retry, it handshakes and reloads the profile again, adding a credential login when
     * getProfile returns 2 and the host uses credentials; any other nonzero profile result clears
     * the token and ends the loop.
     */
    public class StreamLoader implements Runnable {
        public Channel channel;
        public String channelKey;
        public ChannelsFormulerActivity activity;
        public String streamUrl;

        public StreamLoader(ChannelsFormulerActivity activity, String channelKey, Channel channel) {
            this.activity = activity;
            this.channelKey = channelKey;
            this.channel = channel;
        }

        @Override
        public void run() {
            // Starts empty, so playStream receives an empty URL if authentication breaks out of
            // the loop before any link is created.
            streamUrl = "";
            // retry if expired
            int retryCount = 0;
            int maxRetryCount = 2;
            boolean forceRetry = false;
            do {
                if (forceRetry || AuthRunnable.authToken == null) {
                    String authToken = StalkerProtocol.handshake(AuthRunnable.portalMac, AuthRunnable.currentHost());
                    AuthRunnable.authToken = authToken;
                    int result = StalkerProtocol.getProfile(AuthRunnable.portalMac, AuthRunnable.currentHost(), authToken, activity);
                    if (result == 2 && AuthRunnable.hostConfig.useCredentials) {
                        if (StalkerProtocol.doAuth(AuthRunnable.portalMac, AuthRunnable.currentHost(), authToken, AuthRunnable.hostConfig.username, AuthRunnable.hostConfig.password)) {
                            result = StalkerProtocol.getProfile(AuthRunnable.portalMac, AuthRunnable.currentHost(), authToken, activity);
                            if (result != 0) {
                                AuthRunnable.authToken = null;
                                break;
                            }
                        } else {
                            AuthRunnable.authToken = null;
                            break;
                        }
                    } else if (result != 0) {
                        AuthRunnable.authToken = null;
                        break;
                    }
                }

                streamUrl = StalkerProtocol.createChannelLink(AuthRunnable.portalMac, AuthRunnable.currentHost(), AuthRunnable.authToken, channelKey);
                streamRetryCount = 1;
                // An empty link is requested again: the counter is reset to 1, the first retry
                // raises it to 2 and the second retry breaks, so each pass makes at most three
                // createChannelLink calls.
                while (streamUrl.isEmpty()) {
                    streamUrl = StalkerProtocol.createChannelLink(AuthRunnable.portalMac, AuthRunnable.currentHost(), AuthRunnable.authToken, channelKey);
                    if (streamRetryCount > 1) {
                        break;
                    }
                    streamRetryCount++;
                }

                if (StalkerProtocol.lastError == 403) {
                    // With maxRetryCount 2, a first 403 makes retryCount 1 and forces one more
                    // pass with a fresh handshake; a second 403 gives 2 < 2, false, and the loop
                    // ends.
                    forceRetry = ++retryCount < maxRetryCount;
                } else forceRetry = false;
            } while (forceRetry);
            // playStream always runs, even with an empty link; it checks StalkerProtocol.lastError
            // to decide whether to play.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    activity.playStream(channel, streamUrl);
                }
            });
        }
    }

    /**
     * Plays a resolved link, then does the per-channel follow-ups: currentChannel update, pending
     * fullscreen, EPG display or refresh, and the play log. Any nonzero lastError left by the last
     * protocol request ends the call before the URL is set, so currentChannel keeps its old value.
     */
    public void playStream(Channel channel, String url) {
        if (videoView.isPlaying()) {
            videoView.stopPlayback();
        }
        if (StalkerProtocol.lastError != 0) {
            fullscreenPending = false;
            return;
        }
        // The player sends these fixed User-Agent and X-User-Agent headers with the stream
        // request; switchChannel sends the same pair for direct links.
        Map<String, String> headers = new HashMap<>();
        headers.put("User-Agent", "Mozilla/5.0 (QtEmbedded; U; Linux; C) AppleWebKit/533.3 (KHTML, like Gecko) MAG200 stbapp ver: 4 rev: 874 Mobile Safari/533.3");
        headers.put("X-User-Agent", "Model: MAG250; Link: Ethernet");
        videoView.setVideoURI(Uri.parse(url), headers);
        videoView.start();
        currentChannel = channel;
        if (fullscreenPending)
            enterFullscreen();
        // A stored EPG is reused when its lastUpdate is at most 300000 ms (five minutes) old;
        // otherwise an EpgLoader thread fetches it and updates the views later.
        if (channel.epg != null && System.currentTimeMillis() - channel.epg.lastUpdate.getTime() <= 5 * 60 * 1000) {
            showEpgInfo(channel.epg);
        } else {
            new Thread(new EpgLoader(this, "" + channel.id, channel)).start();
        }

        try {
            // ProgramPageTask reports the play to the portal with the channel id and cmdId.
            new ProgramPageTask().execute(new Integer[]{channel.id, channel.cmdId});
        }catch (Exception ex){ex.printStackTrace();}

        fullscreenPending = false;
    }



    /**
     * Called from ChannelLoadTask.onProgressUpdate once categories have arrived. The first call
     * only installs the category adapter and focuses its first row, because showCategories starts
     * true and is cleared here. Later calls create the channel adapter if it is missing, or notify
     * it while a load runs, and otherwise return without invalidating.
     */
    public void refreshChannelList(Category category) {
        if (showCategories) {

            categoryList.setAdapter(new SecondaryCategoryAdapter(this, AppState.getCategoryNames()));
            categoryList.invalidate();
            showCategories = false;
            categoryList.requestFocus();
            categoryList.setSelection(0);
        } else {
            // A null category falls back to the first category.
            if (category == null)
                category = AppState.getCategories().get(0);
            if (channelAdapter == null && category != null) {
                channelAdapter = new ChannelListAdapter(this);
                channelAdapter.setGroup(category);
                channelList.setAdapter(channelAdapter);
            } else if (channelAdapter != null && loading) {
                channelAdapter.notifyDataSetChanged();
            }
            else {
                return;
            }
           channelList.invalidate();
        }
    }

    /**
     * Queues a page request unless an equal one is already pending, then tries to start it.
     * Requests are equal when group ids and both range numbers match, and any two requests with a
     * null group match whatever their ranges, so only one genre-list load can be queued at a time.
     * The range pair becomes ChannelLoadTask's page and pageSize arguments.
     */
    public void enqueueLoad(Category group, int rangeStart, int rangeEnd) {
        LoadRequest request = new LoadRequest(group, rangeStart, rangeEnd);
        boolean exists = false;
        Iterator<LoadRequest> loadIterator = pendingLoads.iterator();

        while (loadIterator.hasNext()) {
            if (loadIterator.next().equals(request)) {
                exists = true;
                Log.d("downloads", "found same download item " + rangeStart + " " + rangeEnd);
                break;
            }
        }
        if (!exists) {
            pendingLoads.add(request);
        }
        // Called for duplicates as well; startNextLoad then does nothing while loading is true.
        startNextLoad();
    }

    /**
     * Runs only the head of pendingLoads and leaves it in the queue for onGroupLoaded to remove.
     * Setting loading here on the UI thread keeps a second request from starting before the task's
     * doInBackground runs.
     */
    public void startNextLoad() {
        if (pendingLoads.isEmpty()) {
            return;
        }
        if (!loading) {
            LoadRequest request = pendingLoads.get(0);
            loading = true;
            // The previous task's cancelled flag only affects the loop condition in its
            // doInBackground, ending further retry passes.
            if (channelLoadTask != null) {
                channelLoadTask.cancelled = true;
            }
            channelLoadTask = new ChannelLoadTask(this, request.group, request.rangeStart, request.rangeEnd);
            channelLoadTask.execute();
        }
    }

    /**
     * Runs on the UI thread after each ChannelLoadTask: attaches or refreshes the channel adapter,
     * pops the finished request, starts the next one, and only then checks for an error. After
     * destroy it returns at once, leaving the request at the head of the queue.
     */
    public void onGroupLoaded(Category category) {
        if (destroyed)
            return;

        try {
            if (channelsCountText != null) {
                channelsCountText.setText(channelPosition + " / " + channelCount);
            }


            if (channelAdapter == null) {
                // With no group (the genre-list load) the adapter opens on the first category if
                // any were received.
                if (category == null && !AppState.getCategories().isEmpty()) {
                    category = AppState.getCategories().get(0);
                }

                if (category != null) {

                    channelAdapter = new ChannelListAdapter(this);
                    channelAdapter.setGroup(category);

                    channelList.setAdapter(channelAdapter);

                }
            } else {
                channelAdapter.notifyDataSetChanged();

                channelList.invalidate();
            }
            // The finished request is still at index 0 because startNextLoad never removes it, so
            // it is dropped here before the next one starts.
            pendingLoads.remove(0);
            loading = false;
            startNextLoad();


            // Any nonzero lastError from the last protocol request shows one error dialog at a
            // time; it is worded as an expired account when AppConstants.noSelectionIndex is 1.
            // Dismissing either dialog finishes the activity.
            if (StalkerProtocol.lastError != 0) {

                if (alertDialog == null || !alertDialog.isShowing()) {
                    if (AppConstants.noSelectionIndex == 1) {
                        alertDialog = new AlertDialog.Builder(this)
                                .create();
                        alertDialog.setTitle("Account Expired");
                        alertDialog.setMessage("Please contact your provider.\nOR \nExit dialog and go to main screen. press menu button and connect to your server again.");
                        alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.cancel();
                                    }
                                });
                        alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                finish();
                            }
                        });

                    } else {
                        alertDialog = new AlertDialog.Builder(this)
                                .create();
                        alertDialog.setTitle("Error ");
                        alertDialog.setMessage("Please make sure that your device is properly connected to Internet.\nOR \nExit dialog and go to main screen. press menu button and connect to your server again.");

                        alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.cancel();
                                    }
                                });

                        alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                finish();
                            }
                        });
                    }
                    try {
                        alertDialog.show();
                    } catch (Exception ex) {
                    }
                }

            }

        } catch (Exception ex){ex.printStackTrace();}
    }

    /**
     * Kept so a new error dialog is built only when none is showing.
     */
    public AlertDialog alertDialog = null;

    /**
     * A queued page fetch. It overrides equals but not hashCode, and enqueueLoad compares requests
     * by a linear scan with equals.
     */
    public class LoadRequest
    {
        public Category group;
        public int rangeStart;
        public int rangeEnd;

        public LoadRequest(Category group, int rangeStart, int rangeEnd)
        {
            this.group = group;
            this.rangeStart = rangeStart;
            this.rangeEnd = rangeEnd;
        }

        @Override
        public boolean equals(Object object)
        {
            if (!(object instanceof LoadRequest)) {
                return false;
            }
            LoadRequest request = (LoadRequest)object;
            // Two null-group requests are equal whatever their ranges, and a null group never
            // equals a non-null one.
            if ((request.group == null) && (this.group == null)) {
                return true;
            }
            return (request.group != null) && (this.group != null) && (request.group.id.equalsIgnoreCase(this.group.id)) && (request.rangeStart == this.rangeStart) && (request.rangeEnd == this.rangeEnd);
        }
    }

    /**
     * Central channel change: resets the progress bars, timeshift icon and reload state, then
     * either starts a StreamLoader for a temporary link or plays channel.cmd directly. A null
     * channel does nothing except clear fullscreenPending.
     */
    public void switchChannel(Channel channel) {

        if (channel != null) {

            if (progressBar != null)
                progressBar.setProgress(0);
            if (epgProgressBar != null)
                epgProgressBar.setProgress(0);

            if (timeshiftLogo != null) {
                if (channel.archive.equals("0")){
                    timeshiftLogo.setVisibility(View.GONE);
                } else {
                    timeshiftLogo.setVisibility(View.VISIBLE);
                }
            }

            // Pending reloads are dropped so that an old buffering or error timer cannot restart a
            // stream after this switch.
            handler.removeCallbacks(reloadRunnable);
            errorShown = false;
            // Everything up to the first space is dropped when that space is not at index 0; for
            // "a b" the URL becomes "b", while a command without a space is used whole.
            String cmd = channel.cmd;
            int p = cmd.indexOf(" ");
            if (p > 0) {
                cmd = cmd.substring(p + 1);
            }
            // On this path currentChannel is set later by playStream, and the early return skips
            // the final fullscreenPending reset so that playStream can still act on it.
            if (channel.useHttpTmpLink) {
                channelNameText.setText(channel.name);
                fullNameText.setText(channel.name);

                try {
                    RequestCreator request;
                    if (channel.logo.isEmpty()){
                        request = Picasso.with(this).load(R.drawable.placefinal2);
                    } else {
                        request = Picasso.with(this).load(channel.logo);
                        request.placeholder(R.drawable.placefinal2);
                        request.error(R.drawable.placefinal2);
                    }
                    request.into(fullLogo, null);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                channelNumberText.setText(String.valueOf(channel.number));
                new Thread(new StreamLoader(this, cmd, channel)).start();
                return;
            } else {
                // Direct path: the command itself is the stream URL, played with the same headers
                // that playStream uses.
                if (videoView.isPlaying()) {
                    videoView.stopPlayback();
                }
                Map<String, String> headers = new HashMap<>();
                headers.put("User-Agent", "Mozilla/5.0 (QtEmbedded; U; Linux; C) AppleWebKit/533.3 (KHTML, like Gecko) MAG200 stbapp ver: 4 rev: 874 Mobile Safari/533.3");
                headers.put("X-User-Agent", "Model: MAG250; Link: Ethernet");
                videoView.setVideoURI(Uri.parse(cmd), headers);
                videoView.start();
                currentChannel = channel;
                channelNameText.setText(channel.name);
                fullNameText.setText(channel.name);

                try {
                    RequestCreator request;
                    if (channel.logo.isEmpty()){
                        request = Picasso.with(this).load(R.drawable.placefinal2);
                    } else {
                        request = Picasso.with(this).load(channel.logo);
                        request.placeholder(R.drawable.placefinal2);
                        request.error(R.drawable.placefinal2);
                    }
                    request.into(fullLogo, null);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

                TextView textView = channelNumberText;
                textView.setText("" + channel.number);
                if (fullscreenPending)
                    enterFullscreen();
                if (channel.epg != null && System.currentTimeMillis() - channel.epg.lastUpdate.getTime() <= 5 * 60 * 1000) {
                    showEpgInfo(channel.epg);
                } else {

                    new Thread(new EpgLoader(this, channel.id + "", channel)).start();

                }
                try {
                    new ProgramPageTask().execute(new Integer[]{channel.id, channel.cmdId});
                }catch (Exception ex){ex.printStackTrace();}
            }
        }


        fullscreenPending = false;
    }



    /**
     * Renders a schedule into the EPG list, the program lines and the description, then recomputes
     * the progress bars. Only the first item supplies the "start - end     title" line and the
     * description; with no items both texts become empty and null is returned. The progress part
     * reads currentChannel.epg rather than the argument, so the bars follow the playing channel.
     */
    public String showEpgInfo(ScheduleList epg) {
        Vector<ScheduleList.Item> items = epg.items;
        shortEpgAdapter.clear();
        String program = null, desc = null;
        int i = 0;
        for (ScheduleList.Item item : items) {
            item.time.split(" ");
            shortEpgAdapter.add(item.startTimeRaw + " - " + item.title);
            if (i == 0) {
                program = item.startTimeRaw + " - " + item.endTimeRaw + "     " + item.title;
                desc = item.description;
            }
            i++;
        }
        shortEpgAdapter.notifyDataSetChanged();
        shortEpgList.invalidate();
        if (programFullText != null && program != null)
            programFullText.setText(program);
        else
            programFullText.setText("");
        if (programText != null && program != null)
            programText.setText(program);
        else
            programText.setText("");
        if (descText != null && desc != null)
            descText.setText(desc);
        else
            descText.setText("");

        try {
            // Same elapsed-time calculation as progressUpdateRunnable, run once so the bars are
            // right as soon as the EPG appears.
            if (currentChannel != null && currentChannel.epg != null) {
                if (!currentChannel.epg.items.isEmpty()) {
                    Calendar now = Calendar.getInstance();
                    currentEpgStartText = String.valueOf(currentChannel.epg.items.get(0).startTime);
                    currentEpgNowText = timeFormat.format(now.getTime());
                    Date date1 = timeFormat.parse(currentEpgStartText);
                    Date date2 = timeFormat.parse(currentEpgNowText);
                    if ((currentEpgStartText.contains("PM")||currentEpgStartText.contains("pm"))&&(currentEpgNowText.contains("AM")||currentEpgNowText.contains("am"))) {
                        // programme started before midnight
                        long difference = date1.getTime() - date2.getTime();
                        int hours = (int) (difference / (1000*60*60));
                        int mins = (int) (difference / (1000*60) % 60);
                        long secs = (int) (difference / 1000 % 60);
                        String diff = hours + ":" + mins + ":" + secs;

                        long duration = TimeUnit.HOURS.toSeconds(hours) + TimeUnit.MINUTES.toSeconds(mins) + secs;

                        duration = TimeUnit.DAYS.toSeconds(1) - duration ;
                        progressBar.setProgress(progressMapper.getPercent(duration*1000, currentChannel.epg.items.get(0).duration*1000));
                        epgProgressBar.setProgress(progressMapper.getPercent(duration*1000, currentChannel.epg.items.get(0).duration*1000));

                    } else {
                        long difference = date2.getTime() - date1.getTime();
                        int hours = (int) (difference / (1000*60*60));
                        int mins = (int) (difference / (1000*60) % 60);
                        long secs = (int) (difference / 1000 % 60);
                        String diff = hours + ":" + mins + ":" + secs;

                        long duration = TimeUnit.HOURS.toSeconds(hours) + TimeUnit.MINUTES.toSeconds(mins) + secs;

                        progressBar.setProgress(progressMapper.getPercent(duration*1000, currentChannel.epg.items.get(0).duration*1000));
                        epgProgressBar.setProgress(progressMapper.getPercent(duration*1000, currentChannel.epg.items.get(0).duration*1000));

                    }
                }
            }
        } catch (Exception ex) {ex.printStackTrace();}
        return program;
    }

    /**
     * Lighter variant for highlighted channels: refills the EPG list and the full program line
     * from the first item, but leaves programText, descText and the progress bars alone. It
     * returns null when the schedule has no items.
     */
    public String showShortEpg(ScheduleList epg) {
        Vector<ScheduleList.Item> items = epg.items;
        shortEpgAdapter.clear();
        String program = null;
        int i = 0;
        for (ScheduleList.Item item : items) {
            item.time.split(" ");
            shortEpgAdapter.add(item.startTimeRaw + " - " + item.title);
            if (i == 0) {
                program = item.startTimeRaw + " - " + item.endTimeRaw + "     " + item.title;
            }
            i++;
        }
        shortEpgAdapter.notifyDataSetChanged();
        shortEpgList.invalidate();
        if (programFullText != null && program != null)
            programFullText.setText(program);
        else
            programFullText.setText("");
        return program;
    }

    /**
     * FIFO of page requests; while loading is true, index 0 is the request being fetched.
     */
    public List<LoadRequest> pendingLoads = new ArrayList<>();
    /**
     * Makes the first refreshChannelList call install the category adapter instead of touching the
     * channel list.
     */
    public boolean showCategories = true;

    /**
     * Moves playback one row down the active list; at the last row it replays currentChannel
     * instead. In fullscreen it also shows the info panel and restarts the hide timer, or only
     * refreshes the timer if the panel is already visible.
     */
    public void nextChannel() {
        try {
            if (favoritesMode) {
                Channel channel = currentChannel;
                if (selectedPosition + 1 < favoriteChannels.size()) {
                    selectedPosition = selectedPosition + 1;
                    videoView.stopPlayback();
                    channel = favoriteChannels.get(selectedPosition);
                }
                switchChannel(channel);
            } else {

                Category category = channelAdapter.group;
                Channel channel = currentChannel;
                int max = 0;

                // A group titled "ALL" reads from AppState.channels and every other group from its
                // own vector; max counts only the channels already loaded.
                if (category.title.equalsIgnoreCase("ALL")) max = AppState.channels.size();
                else max = category.channels.size();

                if (selectedPosition + 1 < max) {
                    selectedPosition = selectedPosition + 1;
                    // request the next page when the last loaded channel is reached
                    if (max < currentGroup.totalItems && selectedPosition + 1 == max) {
                        // For example, with rowLimit 14 and 14 channels loaded, reaching index 13
                        // gives page 14 / 14 = 1, so enqueueLoad(group, 1, 2) asks for the second
                        // page.
                        int page = (selectedPosition + 1) / currentGroup.rowLimit;
                        enqueueLoad(currentGroup, page, page + 1);
                    }
                    videoView.stopPlayback();
                    if (category.title.equalsIgnoreCase("ALL")) channel = AppState.channels.get(selectedPosition);
                    else channel = category.channels.get(selectedPosition);
                }
                switchChannel(channel);
            }
            if (fullscreen) {
                if (channelInfoLayout.getVisibility() == View.VISIBLE) {
                    lastControlTouchTime = SystemClock.uptimeMillis();
                } else {
                    controlsHidden = false;

                    new Handler().postDelayed(hideControlsRunnable, 1000);
                    lastControlTouchTime = SystemClock.uptimeMillis();
                    channelInfoLayout.setVisibility(View.VISIBLE);
                }
            }
        } catch (Exception ex){ex.printStackTrace();}
    }


    /**
     * Mirror of nextChannel without paging: it moves one row up, replays the current channel at
     * index 0, and handles the info panel the same way in fullscreen.
     */
    public void previousChannel() {
       try {
           if (favoritesMode) {
               Channel channel = currentChannel;
               if (selectedPosition - 1 >= 0) {
                   selectedPosition = selectedPosition - 1;
                   videoView.stopPlayback();

                   channel = favoriteChannels.get(selectedPosition);
               }

               switchChannel(channel);
           } else {
               Category category = channelAdapter.group;
               Channel channel = currentChannel;

               if (selectedPosition - 1 >= 0) {
                   selectedPosition = selectedPosition - 1;
                   videoView.stopPlayback();

                   if (category.title.equalsIgnoreCase("ALL")) channel = AppState.channels.get(selectedPosition);
                   else channel = category.channels.get(selectedPosition);
               }

               switchChannel(channel);
           }
           if (fullscreen) {
               if (channelInfoLayout.getVisibility() == View.VISIBLE) {
                   lastControlTouchTime = SystemClock.uptimeMillis();
               } else {
                   controlsHidden = false;

                   new Handler().postDelayed(hideControlsRunnable, 1000);
                   lastControlTouchTime = SystemClock.uptimeMillis();
                   channelInfoLayout.setVisibility(View.VISIBLE);
               }
           }
       } catch (Exception ex){ex.printStackTrace();}
    }


    /**
     * Fetches the portal's favourites list in the background, then on the UI thread replaces
     * favoriteChannels with it and shows it. AppState.items is cleared first, then refilled with
     * the new list.
     */
    public class FavoritesLoadTask extends AsyncTask {
        private Vector<Channel> favourites;

        @Override
        public Object doInBackground(Object[] objects) {
            String remLabel = "";
            try {
                // A failed fetch leaves favourites null, which onPostExecute treats as an empty
                // list.
                favourites = StalkerProtocol.getFavoriteChannels(AuthRunnable.portalMac, AuthRunnable.currentHost(), AuthRunnable.authToken);
            }catch (Exception ex){ex.printStackTrace();}
            return remLabel;
        }


        @Override
        public void onPostExecute(Object result) {
                AppState.items.clear();
                favoriteChannels.clear();
                if (favourites != null) {
                    // favoriteChannels now refers to the fetched vector itself, replacing the
                    // cleared one.
                    favoriteChannels = favourites;
                    AppState.addAllItems(favoriteChannels);
                }
                // Built from app.ui.ChannelListAdapter with the text_item6 row layout, not from
                // the inner adapter used for groups.
                favoritesAdapter = new app.ui.ChannelListAdapter(ChannelsFormulerActivity.this, com.dallafen.masa2017.R.layout.text_item6, favoriteChannels);

                favoritesAdapter.notifyDataSetChanged();


                channelList.setAdapter(favoritesAdapter);
            if (channelsCountText != null && favoriteChannels != null) {
                channelCount = favoriteChannels.size();
                channelsCountText.setText(1 + " / " + channelCount);
            }

        }

    }

    public app.ui.ChannelListAdapter favoritesAdapter;

    /**
     * Sends the comma-separated id list held in the first string argument to the portal on a
     * background thread; errors are only printed.
     */
    public class FavoriteSaveTask extends AsyncTask {

        @Override
        public Object doInBackground(Object[] o) {
            String[] objects = (String[]) o;

            try {
                StalkerProtocol.saveFavorites(AuthRunnable.portalMac, AuthRunnable.currentHost(), AuthRunnable.authToken, objects[0]);
            } catch (Exception ex) {ex.printStackTrace();}
            return "";
        }
    }

    /**
     * Resizes the video view to the static screen size with zero margins and gives it focus so its
     * key listener sees D-pad input, then shows the info panel with a fresh five-second hide
     * timer. The DisplayMetrics read here are only logged.
     */
    public void enterFullscreen() {


        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) videoView.getLayoutParams();

        params.width = screenWidth;
        params.height = screenHeight;
        Log.d("StalkerProtocol", "enterFullscreen: " + displayMetrics.density + " " + params.width + " " + params.height);

        params.alignWithParent = true;
        params.leftMargin = 0;
        params.topMargin = 0;
        params.rightMargin = 0;
        videoView.setLayoutParams(params);
        videoView.setFocusable(true);
        videoView.requestFocus();
        fullscreen = true;
        if (channelInfoLayout.getVisibility() == View.VISIBLE) {
            lastControlTouchTime = SystemClock.uptimeMillis();
        } else {
            controlsHidden = false;

            new Handler().postDelayed(hideControlsRunnable, 1000);
            lastControlTouchTime = SystemClock.uptimeMillis();
            channelInfoLayout.setVisibility(View.VISIBLE);
        }
        HomeActivity.hideSystemUi(this);
    }


    /**
     * Restores the list selection to the playing row unless skipScroll is set, shrinks the video
     * back to the preview box and returns focus to the channel list. The box is 450 x 253 dp at
     * left 1305 dp and top 80 dp; at density 1.5 that is 675 x 379 px at 1957, 120.
     */
    public void exitFullscreen() {
        if (!skipScroll) {
            if (favoritesMode) {
                // The index is checked against the loaded size, so setSelection never points past
                // the data.
                if (selectedPosition < favoriteChannels.size()) {
                    channelList.setSelection(selectedPosition);
                    scrollView.setSmoothScrollingEnabled(true);
                    scrollView.arrowScroll(View.FOCUS_RIGHT);
                }
            } else {

                Category category = channelAdapter.group;

                if (category.title.equalsIgnoreCase("ALL")) {
                    if (selectedPosition < AppState.channels.size()) {
                        channelList.setSelection(selectedPosition);
                        scrollView.setSmoothScrollingEnabled(true);
                        scrollView.arrowScroll(View.FOCUS_RIGHT);
                    }
                } else {
                    if (selectedPosition < category.channels.size()) {
                        channelList.setSelection(selectedPosition);
                        scrollView.setSmoothScrollingEnabled(true);
                        scrollView.arrowScroll(View.FOCUS_RIGHT);
                    }
                }
            }
        }
        skipScroll = false;
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) videoView.getLayoutParams();
        params.width = (int) (450f * displayMetrics.density);
        params.height = (int) (253f * displayMetrics.density);
        params.leftMargin = (int) (1305f * displayMetrics.density);
        params.topMargin = (int) (80f * displayMetrics.density);
        channelInfoLayout.setVisibility(View.GONE);
        videoView.setLayoutParams(params);
        videoView.clearFocus();
        videoView.setFocusable(false);
        fullscreen = false;
        channelList.requestFocus();
        HomeActivity.hideSystemUi(this);
    }

    /**
     * Builds the screen, registers every listener, resets the shared AppState lists and then
     * queues the genre-list load. The clearing must run before enqueueLoad(null, 0, 1), so that
     * the first ChannelLoadTask fills empty lists.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE); //Remove title bar
        setContentView(com.dallafen.masa2017.R.layout.activity_channels_formuler);


        try {
            topLayout = (RelativeLayout) findViewById(com.dallafen.masa2017.R.id.top_relative_layout);


            // The background is loaded with Glide; the setting colour is used while it loads, when
            // it fails, or when the request throws.
            Glide.with(this).load(Integer.valueOf(com.dallafen.masa2017.R.drawable.chan_list_background)).into(new CustomTarget<Drawable>() {
                @Override
                public void onResourceReady(Drawable resource, Transition<? super Drawable> transition) {
                    topLayout.setBackground(resource);
                }

                @Override
                public void onLoadStarted(Drawable drawable) {
                    topLayout.setBackgroundColor(ContextCompat.getColor(ChannelsFormulerActivity.this, com.dallafen.masa2017.R.color.colorSettingBackground));
                }

                @Override
                public void onLoadFailed(Drawable drawable) {
                    topLayout.setBackgroundColor(ContextCompat.getColor(ChannelsFormulerActivity.this, com.dallafen.masa2017.R.color.colorSettingBackground));
                }

                @Override
                public void onLoadCleared(Drawable placeholder) {

                }
            });
        } catch (Exception ex) {
            topLayout.setBackgroundColor(ContextCompat.getColor(this, com.dallafen.masa2017.R.color.colorSettingBackground));
            ex.printStackTrace();
        }


        HomeActivity.hideSystemUi(this);

        categoryInitialized = false;
        skipScroll = false;

        if (favorites == null)
            favorites = new FavouritesDb(this);
        favoritesMode = false;


        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        Log.d("StalkerProtocol", "metrics density: " + displayMetrics.density);

        WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);

        // Raw pixel sizes are snapped to common TV sizes: a reported height of 1200 becomes 1080
        // and a width of 1300 becomes 1280, while values outside those windows are kept.
        screenHeight = wm.getDefaultDisplay().getHeight();
        Log.d("StalkerProtocol", "Height: " + screenHeight);
        if (screenHeight > 1000 && screenHeight < 1400)
            screenHeight = 1080;
        else if (screenHeight > 650 && screenHeight < 800)
            screenHeight = 720;
        screenWidth = wm.getDefaultDisplay().getWidth();
        Log.d("StalkerProtocol", "Width: " + screenWidth);
        if (screenWidth > 1850 && screenWidth < 2000)
            screenWidth = 1920;
        else if (screenWidth > 1200 && screenWidth < 1350)
            screenWidth = 1280;

        Log.d("StalkerProtocol", "onCreate: " + screenWidth + " " + screenHeight);

        // The first progress update is posted after one second, and the runner then reposts itself
        // every five seconds.
        handler.postDelayed(progressUpdateRunnable, 1*1000);


        progressBar = (SeekBar) findViewById(com.dallafen.masa2017.R.id.progressBar);
        progressBar.setProgress(0);
        // Both bars take percentages from PlaybackTimeUtils, hence the maximum of 100.
        progressBar.setMax(100);

        epgProgressBar = (SeekBar) findViewById(com.dallafen.masa2017.R.id.progressBar2);
        epgProgressBar.setProgress(0);
        epgProgressBar.setMax(100);

        progressMapper = new PlaybackTimeUtils();

        SimpleDateFormat simpleDateFormat= new SimpleDateFormat("yyyy-mm-dd hh:mm:ss");


        videoView = (IjkVideoView) findViewById(com.dallafen.masa2017.R.id.video_window);
        scrollView = (HorizontalScrollView) findViewById(com.dallafen.masa2017.R.id.hor_scroll_view);
        sampleImage = (ImageView) findViewById(com.dallafen.masa2017.R.id.sample_img);
        final RelativeLayout mainLayout = (RelativeLayout) findViewById(com.dallafen.masa2017.R.id.main_relative_layout);
        categoryList = (ListView) findViewById(com.dallafen.masa2017.R.id.cat_list);

        channelList = (ListView) findViewById(com.dallafen.masa2017.R.id.chan_list);

        shortEpgList = (ListView) findViewById(com.dallafen.masa2017.R.id.short_epg);

        categoryText = (TextView) findViewById(com.dallafen.masa2017.R.id.channels_category);
        groupInfoLayout = (LinearLayout) findViewById(com.dallafen.masa2017.R.id.group_info_layout);

        // DPAD_RIGHT on a category moves focus to the first channel row and scrolls the panel
        // right; returning false lets the normal key handling run too.
        categoryList.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                    if (event.getAction() == KeyEvent.ACTION_DOWN) {
                        try {
                            channelList.setSelection(0);
                            channelList.requestFocus();
                            scrollView.setSmoothScrollingEnabled(true);
                            scrollView.arrowScroll(View.FOCUS_RIGHT);
                            if (groupInfoLayout != null){
                                groupInfoLayout.setVisibility(View.VISIBLE);
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }

                        return false;
                    }

                }

                return false;
            }
        });


        // DPAD_RIGHT stops playback and opens TvGuideActivity for the highlighted channel with
        // request code 7; onActivityResult replays currentChannel when the guide returns.
        channelList.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                    if (event.getAction() == KeyEvent.ACTION_DOWN) {
                        try {
                            if (selectedChannel != null) {
                                videoView.stopPlayback();

                                Intent intent = new Intent(ChannelsFormulerActivity.this, TvGuideActivity.class);
                                intent.putExtra("currentChannelObj", selectedChannel);
                                startActivityForResult(intent, 7);
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }

                        return false;
                    }

                } else if (keyCode == KeyEvent.KEYCODE_BACK){
                    // BACK scrolls back to the categories and sets groupInfoDismissed; the
                    // listener returns false, so onKeyDown then sees the flag, clears it and
                    // consumes the press instead of finishing.
                    if (event.getAction() == KeyEvent.ACTION_DOWN){
                        groupInfoDismissed = true;

                        scrollView.setSmoothScrollingEnabled(true);
                        scrollView.arrowScroll(View.FOCUS_LEFT);
                        if (groupInfoLayout != null){
                            groupInfoLayout.setVisibility(View.GONE);
                        }
                        return false;
                    }
                    else return false;

                }

                return false;
            }
        });


        shortEpgAdapter = new ArrayAdapter<>(this, com.dallafen.masa2017.R.layout.text_item1);
        shortEpgList.setAdapter(shortEpgAdapter);
        shortEpgList.setFocusable(false);

        channelNameText = (TextView) findViewById(com.dallafen.masa2017.R.id.viewing_channel_text);
        programText = (TextView) findViewById(com.dallafen.masa2017.R.id.viewing_channel_program);
        descText = (TextView) findViewById(com.dallafen.masa2017.R.id.viewing_channel_desc);

        channelInfoLayout = (LinearLayout) findViewById(com.dallafen.masa2017.R.id.channel_info_layout);
        fullLogo = (ImageView) findViewById(com.dallafen.masa2017.R.id.channel_full_logo);
        fullNameText = (TextView) findViewById(com.dallafen.masa2017.R.id.channel_full_name);
        programFullText = (TextView) findViewById(com.dallafen.masa2017.R.id.channel_full_program);
        channelNumberText = (TextView) findViewById(com.dallafen.masa2017.R.id.channel_full_number);
        timeshiftLogo = (ImageView) findViewById(com.dallafen.masa2017.R.id.timeshift_logo);
        resolutionText = (TextView) findViewById(com.dallafen.masa2017.R.id.channel_resolution);
        channelsCountText = (TextView) findViewById(com.dallafen.masa2017.R.id.channels_count);

        // The preview player starts unfocusable, so D-pad focus stays on the lists;
        // enterFullscreen makes it focusable.
        videoView.clearFocus();
        videoView.setFocusable(false);
        videoView.setOnPreparedListener(new IMediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(IMediaPlayer mp) {

               try {
                   if (resolutionText != null) {
                       // Shown as "width * height" in pixels as reported by the prepared player.
                       videoResolution = mp.getVideoWidth() + " * " + mp.getVideoHeight();
                       resolutionText.setText(videoResolution);
                   }
               }catch (Exception ex){ex.printStackTrace();}
                mp.setOnInfoListener(new IMediaPlayer.OnInfoListener() {
                    @Override
                    public boolean onInfo(IMediaPlayer mp, final int what, final int extra) {
                        // Rendering start or buffering end cancels the pending reload, and
                        // buffering start arms a 20 second one, so a stream that keeps buffering
                        // that long is restarted through switchChannel.
                        switch (what) {
                            case IMediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START:
                            case IMediaPlayer.MEDIA_INFO_AUDIO_RENDERING_START:
                            case IMediaPlayer.MEDIA_INFO_BUFFERING_END:
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        handler.removeCallbacks(reloadRunnable);
                                    }
                                });

                                break;
                            case IMediaPlayer.MEDIA_INFO_BUFFERING_START:
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        handler.postDelayed(reloadRunnable, 20000);
                                    }
                                });

                                break;
                        }
                        Log.d("CHANNEL", "\n\n========= onInfo what=" + what + " extra=" + extra);
                        return false;
                    }
                });
            }
        });

        videoView.setOnErrorListener(new IMediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(IMediaPlayer mp, final int what, final int extra) {
                // An error arms a reload after 4 seconds and, if the info panel was hidden, shows
                // it for 2 seconds.
                errorShown = true;
                handler.postDelayed(reloadRunnable, 4000);
                if (channelInfoLayout.getVisibility() == View.GONE) {
                    channelInfoLayout.setVisibility(View.VISIBLE);
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            channelInfoLayout.setVisibility(View.GONE);
                        }
                    }, 2000);
                }
                Log.d("CHANNEL", "\n\n========= onError what=" + what + " extra=" + extra);

                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {

                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                HomeActivity.hideSystemUi(ChannelsFormulerActivity.this);
                            }
                        }, 3000);

                    }
                });
                return false;
            }
        });
        videoView.setOnCompletionListener(new IMediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(IMediaPlayer mp) {
                Log.d("CHANNEL", "\n\n========= onCompletion " + errorShown);
                // A normal end of stream replays the channel after 200 ms; after an error, the
                // error listener's reload stays the only one.
                if (!errorShown) handler.postDelayed(reloadRunnable, 200);
            }
        });

        // The shared caches are emptied for a fresh load; this has to happen before the
        // enqueueLoad at the end of onCreate.
        AppState.channels.clear();
        AppState.categories.clear();
        Category.clearAll();
        Channel.clearAll();
        AppState.censoredByCategoryTitle.clear();


        categoryList.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Focus returning to the categories hides the group info panel that DPAD_RIGHT
                // showed.
                if (hasFocus && groupInfoLayout != null) {
                    groupInfoLayout.setVisibility(View.GONE);
                }
            }
        });

        categoryList.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                try {
                    TextView textView = (TextView) view.findViewById(com.dallafen.masa2017.R.id.cat_name);
                    if (textView != null && categoryText != null){

                        categoryText.setText("Group  :  " + textView.getText().toString());
                    }

                    // The first selection after the list is filled only sets the header text.
                    // Later ones record the index; if the sample image is already up only the
                    // timestamp moves, otherwise a new debounce round starts.
                    if (categoryInitialized) {
                        pendingCategoryIndex = position;
                        // debounce category changes while scrolling through the list
                        if (sampleImage.getVisibility() == View.VISIBLE) {
                            lastCategoryChangeTime = SystemClock.uptimeMillis();
                        } else {
                            sampleImageHidden = false;
                            new Handler().postDelayed(categoryScrollRunnable, 100);
                            lastCategoryChangeTime = SystemClock.uptimeMillis();
                            sampleImage.setVisibility(View.VISIBLE);
                        }
                    }
                    categoryInitialized = true;
                }catch (Exception ex){ex.printStackTrace();}
            }


            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });


        channelList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                try {

                    // In fullscreen, a click on the list only leaves fullscreen.
                    if (fullscreen) {
                        exitFullscreen();
                        return;
                    }
                    // Ignores the click that can follow a long press while its favourites dialog
                    // is open.
                    if (longPressing) return;
                    Channel channel;
                    if (favoritesMode) {
                        channel = favoriteChannels.get(position);
                        selectedPosition = position;


                    } else {
                        Category category = channelAdapter.group;

                        if (category.title.equalsIgnoreCase("ALL"))
                            channel = AppState.channels.get(position);
                        else channel = category.channels.get(position);

                        selectedPosition = position;
                    }


                    // Counts as the same channel when the numbers match and the playing name
                    // contains the clicked name, or when the names match ignoring case; for
                    // example, playing "News HD" number 5 and clicking "news" number 5 matches. A
                    // repeat click then goes fullscreen, or resumes a stopped player.
                    if (channel != null && currentChannel != null
                            && ((currentChannel.number != null && currentChannel.number.equalsIgnoreCase(channel.number) && currentChannel.name.toLowerCase().contains(channel.name.toLowerCase())) ||
                                currentChannel.name.equalsIgnoreCase(channel.name))){
                        if (videoView.isPlaying()) {
                            enterFullscreen();
                        } else {
                            videoView.start();
                        }
                    } else {
                        switchChannel(channel);
                    }
                } catch (Exception ex){ex.printStackTrace();}
            }
        });

        videoView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clicking the video toggles between fullscreen and the preview box.
                if (!fullscreen)
                    enterFullscreen();
                else
                    exitFullscreen();
            }
        });
        videoView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Consumes DPAD_RIGHT only in fullscreen, so focus does not move off the video;
                // other keys go on to onKeyDown.
                return keyCode == KeyEvent.KEYCODE_DPAD_RIGHT && event.getAction() == KeyEvent.ACTION_DOWN && fullscreen;
            }
        });

        channelList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // Rows past the loaded data are rejected and locked channels cannot be added.
                // Otherwise a dialog adds or removes the channel, keyed in FavouritesDb as
                // AppConstants.appKey followed by the channel id.
                longPressing = true;

                Channel channel;
                if (favoritesMode) {
                    channel = favoriteChannels.get(position);
                } else {
                    Category category = channelAdapter.group;
                    if (position >= (category.title.equalsIgnoreCase("ALL") ? AppState.channels : category.channels).size()) {
                        longPressing = false;
                        return false;
                    }
                    if (category.title.equalsIgnoreCase("ALL")) channel = AppState.channels.get(position);
                    else channel = category.channels.get(position);
                }

                if (channel != null) {
                    if (channel.locked){
                        longPressing = false;
                        Toast.makeText(ChannelsFormulerActivity.this, "Cannot add lock channel to favorites.", Toast.LENGTH_SHORT).show();

                    } else {
                        selectedChannelName = channel.name;
                        selectedChannelId = String.valueOf(channel.id);

                        AlertDialog dialog = new AlertDialog.Builder(ChannelsFormulerActivity.this, R.style.AlertDialogTheme).create();

                        if (favoritesMode) {
                            dialog.setTitle("Remove Channel");
                            StringBuilder newMessage = new StringBuilder("Do you want to remove channel " + selectedChannelName + " from Favorite?");
                            dialog.setMessage(newMessage.toString());
                            dialog.setCancelable(false);
                            dialog.setButton(Dialog.BUTTON_NEGATIVE, "Remove", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // After removal, every stored key with the appKey prefix is
                                    // stripped of it and joined with commas; keys "K12" and "K7"
                                    // with appKey "K" give "12,7,", and the trailing comma is cut
                                    // before saving.
                                    favorites.removeFavourite(AppConstants.appKey + selectedChannelId);

                                        String allfavString = "";
                                        for (String id : favorites.getFavourites()) {
                                            if (id.length() >= AppConstants.appKey.length()) {
                                                if (AppConstants.appKey.equals(id.substring(0, AppConstants.appKey.length()))) {
                                                    allfavString += id.substring(AppConstants.appKey.length()) + ",";
                                                }
                                            }
                                        }

                                        // An empty list is sent as-is, since there is no trailing
                                        // comma to cut; in both cases the favourites list is then
                                        // fetched again from the portal.
                                        if (allfavString.isEmpty()) {
                                            new FavoriteSaveTask().execute(new String[]{""});
                                            new FavoritesLoadTask().execute(new String[0]);
                                        } else {
                                            new FavoriteSaveTask().execute(new String[]{allfavString.substring(0, allfavString.length() - 1)});
                                            new FavoritesLoadTask().execute(new String[0]);

                                        }
                                    longPressing = false;
                                    HomeActivity.hideSystemUi(ChannelsFormulerActivity.this);
                                }
                            });
                            dialog.setButton(Dialog.BUTTON_POSITIVE, "Cancel", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    longPressing = false;
                                    HomeActivity.hideSystemUi(ChannelsFormulerActivity.this);
                                }
                            });
                        } else {

                            dialog.setTitle("Add Channel");
                            StringBuilder newMessage = new StringBuilder("Do you want to add channel " + selectedChannelName + " to Favourite?");
                            dialog.setMessage(newMessage.toString());
                            dialog.setCancelable(false);
                            dialog.setButton(Dialog.BUTTON_POSITIVE, "Add", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Adding a key that is already stored only shows a toast;
                                    // otherwise the list holds at least the new id, so cutting the
                                    // last comma always leaves the joined ids.
                                    if (favorites.getFavourites().contains(AppConstants.appKey + selectedChannelId)) {
                                        Toast.makeText(getBaseContext(), "Channel Already Added.", Toast.LENGTH_LONG).show();
                                    } else {
                                        favorites.addFavourite( AppConstants.appKey + selectedChannelId);

                                        String allfavString = "";
                                        for (String id : favorites.getFavourites()) {
                                            if (id.length() >= AppConstants.appKey.length()) {
                                                if (AppConstants.appKey.equals(id.substring(0, AppConstants.appKey.length()))) {
                                                    allfavString += id.substring(AppConstants.appKey.length()) + ",";
                                                }
                                            }
                                        }

                                        new FavoriteSaveTask().execute(new String[]{allfavString.substring(0, allfavString.length() - 1)});

                                    }
                                    longPressing = false;
                                    HomeActivity.hideSystemUi(ChannelsFormulerActivity.this);
                                }
                            });
                            dialog.setButton(Dialog.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    longPressing = false;
                                    HomeActivity.hideSystemUi(ChannelsFormulerActivity.this);
                                }
                            });
                        }
                        dialog.show();
                    }
                }
                // Returning false reports the long press as not handled.
                return false;
            }
        });

        channelList.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                try {
                    Channel channel;
                    if (favoritesMode)
                        channel = favoriteChannels.get(position);
                    else {
                        Category category = channelAdapter.group;

                        if (category.title.equalsIgnoreCase("ALL"))
                            channel = AppState.channels.get(position);
                        else channel = category.channels.get(position);
                    }
                    // Highlighting a row updates selectedChannel and the one-based
                    // channelPosition, shows the channel's EPG if it is under five minutes old or
                    // fetches it otherwise, and refreshes the "position / count" text.
                    selectedChannel = channel;
                    channelPosition = position + 1;

                    if (channel.epg != null && System.currentTimeMillis() - channel.epg.lastUpdate.getTime() <= 5 * 60 * 1000) {
                        showShortEpg(channel.epg);
                    } else {
                        new Thread(new ShortEpgLoader(ChannelsFormulerActivity.this, "" + channel.id, channel)).start();
                    }

                    try{

                        if (channelsCountText != null) {

                            channelsCountText.setText(channelPosition + " / " + channelCount);
                        }
                    } catch (Exception ex){ex.printStackTrace();}
                } catch (Exception ex){ex.printStackTrace();}
            }


            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });


        // A null group means the genre list: ChannelLoadTask fetches the categories and then the
        // first page of the first category.
        enqueueLoad(null, 0, 1);
        // Cleared after queueing; onGroupLoaded runs on the UI thread only after onCreate has
        // returned, so it sees false.
        destroyed = false;


        getWindow().getDecorView().setOnSystemUiVisibilityChangeListener
                (new View.OnSystemUiVisibilityChangeListener() {

                    @Override
                    public void onSystemUiVisibilityChange(int visibility) {
                        // hide the system bars again once they become visible
                        if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0 || (visibility & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) == 0) {
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    HomeActivity.hideSystemUi(ChannelsFormulerActivity.this);
                                }
                            }, 2000);
                        }
                    }
                });


    }

    /**
     * Request 100 reloads categories only when none are present. Request 7, the TV guide, replays
     * currentChannel after 2 seconds, since playback was stopped before the guide opened.
     */
    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        Log.d("StalkerProtocol", "onActivityResult req=" + requestCode + ", res=" + resultCode);
        if (requestCode == 100) {
            if (AppState.getCategories().isEmpty())
                enqueueLoad(null, 0, 1);
        } else if (requestCode == 7) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    switchChannel(currentChannel);
                }
            }, 2000);
        }
    }

    /**
     * Shows a PIN dialog for a censored category; the entry must equal
     * StalkerProtocol.parentPassword exactly. Blank or whitespace-only input and wrong PINs only
     * show a toast and keep the dialog open; a match loads the category as categoryScrollRunnable
     * does and closes the dialog.
     */
    public void askPin(Category category) {
        try {
            final Dialog dialog = new Dialog(ChannelsFormulerActivity.this);
            LayoutInflater inflater = ChannelsFormulerActivity.this.getLayoutInflater();
            View dialogView = inflater.inflate(com.dallafen.masa2017.R.layout.lock_dialog, null);
            final EditText pinField = (EditText) dialogView.findViewById(com.dallafen.masa2017.R.id.lock_et);
            Button okButton = (Button) dialogView.findViewById(com.dallafen.masa2017.R.id.lock_ok_button);
            Button cancelButton = (Button) dialogView.findViewById(com.dallafen.masa2017.R.id.lock_cancel_button);

            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(dialogView);
            try {
                dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            okButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (pinField.getText().toString().equals("") || pinField.getText().toString().trim().isEmpty()) {
                        Toast.makeText(ChannelsFormulerActivity.this, "Field cannot be empty", Toast.LENGTH_SHORT).show();
                    } else if (pinField.getText().toString().equals(StalkerProtocol.parentPassword)) {
                        if (channelAdapter == null)
                            channelAdapter = new ChannelListAdapter(ChannelsFormulerActivity.this);

                        channelAdapter.setGroup(category);
                        if (category.id.equalsIgnoreCase("*")) {
                            if (AppState.channels.size() < category.rowLimit){
                                enqueueLoad(category, 0, 1);
                            }
                        } else if (category.totalItems == 0 || category.channels.size() < category.rowLimit) {
                            enqueueLoad(category, 0, 1);
                        }

                        channelAdapter.notifyDataSetChanged();
                        channelList.setAdapter(channelAdapter);
                        if (channelsCountText != null && category != null) {
                            channelCount = category.totalItems;
                            channelsCountText.setText(1 + " / " + channelCount);
                        }

                        if (dialog.isShowing()){

                            dialog.dismiss();
                        }

                    } else {
                        Toast.makeText(ChannelsFormulerActivity.this, "Incorrect Pin", Toast.LENGTH_SHORT).show();
                    }
                }
            });

            cancelButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (dialog.isShowing()){
                        dialog.dismiss();
                    }
                }
            });

            dialog.show();
        } catch (Exception ex) {ex.printStackTrace();}
    }


    /**
     * The row count is the group's server total, not the number loaded, so rows exist for channels
     * not yet fetched; getItem and getView queue the page holding such a row, and it stays blank
     * until onGroupLoaded refreshes the adapter.
     */
    public class ChannelListAdapter extends BaseAdapter {
        public Category group;
        public int lastPosition = -1;
        public LayoutInflater inflater;

        public ChannelListAdapter(Context context) {

            super();

            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        /**
         * Also sets currentGroup, which nextChannel uses for paging.
         */
        public void setGroup(Category group) {
            this.group = group;
            currentGroup = group;
        }




        @Override
        public int getCount() {

            return group.totalItems;
        }

        @Override
        public Object getItem(int pos) {
            if (pos < 0)
                return null;
            Channel channel;

            // The "*" group reads from the shared AppState.channels list, and every other group
            // reads from its own channels vector.
            if (group.id.equalsIgnoreCase("*")) {
                if (pos < AppState.channels.size()) {
                    channel = AppState.channels.get(pos);
                    return channel;
                } else if (pos < group.totalItems) {
                    // channel not loaded yet: request the page that contains it
                    int page = pos / group.rowLimit;
                    // For instance, with rowLimit 14, position 30 lies in page 30 / 14 = 2; null
                    // is returned until that page arrives.
                    enqueueLoad(group, page, page + 1);
                } else {
                    return AppState.channels.get(pos);
                }
            } else {
                if (pos < group.channels.size()) {


                    channel = group.channels.get(pos);

                    return channel;
                } else if (pos < group.totalItems) {
                    int page = pos / group.rowLimit;
                    enqueueLoad(group, page, page + 1);
                } else {
                    return group.channels.get(pos);
                }
            }
            return null;
        }

        @Override
        public long getItemId(int pos) {
            // Row ids are the positions themselves; the last requested one is kept in
            // lastPosition.
            lastPosition = pos;
            return pos;
        }

        @Override
        public View getView(int pos, View convertView, ViewGroup parent) {


            if (convertView == null) {
                convertView = this.inflater.inflate(com.dallafen.masa2017.R.layout.text_item6, parent, false);
            }
            TextView name = (TextView) convertView.findViewById(com.dallafen.masa2017.R.id.chan_name);
            TextView number = (TextView) convertView.findViewById(com.dallafen.masa2017.R.id.chan_number);
            ImageView logo = (ImageView) convertView.findViewById(com.dallafen.masa2017.R.id.chan_logo);
            ImageView timeshiftLogo = (ImageView) convertView.findViewById(com.dallafen.masa2017.R.id.timeshift_clock);
            ImageView lockImg = (ImageView) convertView.findViewById(com.dallafen.masa2017.R.id.movie_lock);
            // getView repeats the paging rule: an unloaded row within the total queues its page,
            // with duplicates dropped by enqueueLoad, and only the name text is cleared.
            if (group.id.equalsIgnoreCase("*")) {
                if (pos >= AppState.channels.size() && pos < group.totalItems) {
                    int rangeId = pos / group.rowLimit;
                    enqueueLoad(group, rangeId, rangeId + 1);
                    name.setText("");
                    return convertView;
                } else {
                    Channel channel = AppState.channels.get(pos);
                    name.setText(channel.name);


                    number.setText("" + channel.number);
                    // An archive value of "0" hides the timeshift clock with INVISIBLE, so the row
                    // keeps its layout space.
                    if (channel.archive.equals("0")){
                        timeshiftLogo.setVisibility(View.INVISIBLE);
                    } else
                        timeshiftLogo.setVisibility(View.VISIBLE);

                    try {
                        RequestCreator request;
                        // An empty logo URL loads the placeholder drawable directly; otherwise the
                        // placeholder shows while Picasso fetches the logo.
                        if (channel.logo.isEmpty()){
                            request = Picasso.with(ChannelsFormulerActivity.this).load(R.drawable.placefinal2);
                        } else {
                            request = Picasso.with(ChannelsFormulerActivity.this).load(channel.logo);
                            request.placeholder(R.drawable.placefinal2);
                        }
                        request.into(logo, null);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }

                    if (channel.locked){
                        lockImg.setVisibility(View.VISIBLE);
                    } else {
                        lockImg.setVisibility(View.GONE);
                    }
                }
            } else {
                if (pos >= group.channels.size() && pos < group.totalItems) {
                    int rangeId = pos / group.rowLimit;
                    enqueueLoad(group, rangeId, rangeId + 1);
                    name.setText("");
                    return convertView;
                } else {
                    Channel channel = group.channels.get(pos);
                    name.setText(channel.name);
                    number.setText("" + channel.number);
                    if (channel.archive.equals("0")){
                        timeshiftLogo.setVisibility(View.INVISIBLE);
                    } else
                        timeshiftLogo.setVisibility(View.VISIBLE);
                    try {
                        RequestCreator request;
                        if (channel.logo.isEmpty()){
                            request = Picasso.with(ChannelsFormulerActivity.this).load(R.drawable.placefinal2);
                        } else {
                            request = Picasso.with(ChannelsFormulerActivity.this).load(channel.logo);
                            request.placeholder(R.drawable.placefinal2);
                        }
                        request.into(logo, null);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }

                    if (channel.locked){
                        lockImg.setVisibility(View.VISIBLE);
                    } else {
                        lockImg.setVisibility(View.GONE);
                    }
                }
            }

           return convertView;
        }

    }

    public ChannelLoadTask channelLoadTask;
    public Thread workerThread;

    /**
     * Background fetch for one LoadRequest. With a group it fetches that group's page; with no
     * group it fetches the genre list, publishes progress so refreshChannelList can install the
     * category adapter, then fetches the first category's page. The token is renewed as in
     * StreamLoader when it is missing or a retry is forced.
     */
    public class ChannelLoadTask extends AsyncTask<String, String, String> {
        public ChannelsFormulerActivity activity;
        public Category group;
        public boolean cancelled;
        public int page;
        public int pageSize;

        public ChannelLoadTask(ChannelsFormulerActivity activity, Category group, int page, int pageSize) {
            this.activity = activity;
            this.page = page;
            this.pageSize = pageSize;
            this.group = group;
        }

        @Override
        public String doInBackground(String... params) {
            // Marks loading from the worker as well; startNextLoad has already set it on the UI
            // thread.
            activity.loading = true;
            int retryCount = 0;
            int maxRetryCount = 3;
            boolean forceRetry = false;
            do {
                if (forceRetry || AuthRunnable.authToken == null) {
                    String authToken = StalkerProtocol.handshake(AuthRunnable.portalMac, AuthRunnable.currentHost());
                    AuthRunnable.authToken = authToken;
                    int result = StalkerProtocol.getProfile(AuthRunnable.portalMac, AuthRunnable.currentHost(), authToken, activity);
                    if (result == 2 && AuthRunnable.hostConfig.useCredentials) {
                        if (StalkerProtocol.doAuth(AuthRunnable.portalMac, AuthRunnable.currentHost(), authToken, AuthRunnable.hostConfig.username, AuthRunnable.hostConfig.password)) {
                            result = StalkerProtocol.getProfile(AuthRunnable.portalMac, AuthRunnable.currentHost(), authToken, activity);
                            if (result != 0) {
                                AuthRunnable.authToken = null;
                                break;
                            }
                        } else {
                            AuthRunnable.authToken = null;
                            break;
                        }
                    } else if (result != 0) {
                        AuthRunnable.authToken = null;
                        break;
                    }
                }

                if (group != null) {
                    Vector channels = StalkerProtocol.getChannelsOfGenre(AuthRunnable.portalMac, AuthRunnable.currentHost(), AuthRunnable.authToken, group, page, pageSize);
                    programRetryCount = 1;
                    // An empty page is requested again: the counter goes from 1 to 4 without
                    // breaking, and the fourth retry sees 4 > 3 and stops, for five calls in all.
                    while (channels.isEmpty()) {
                        channels = StalkerProtocol.getChannelsOfGenre(AuthRunnable.portalMac, AuthRunnable.currentHost(), AuthRunnable.authToken, group, page, pageSize);
                        if (programRetryCount > 3) {
                            break;
                        }
                        programRetryCount++;
                    }
                    try{

                        // channelCount is written from this worker thread and shown later by
                        // onGroupLoaded.
                        channelCount = group.totalItems;

                    } catch (Exception ex){ex.printStackTrace();}
                    // The task appends to AppState.channels only for a group titled "ALL".
                    if (group.title.equalsIgnoreCase("ALL")) AppState.addItems(channels);

                } else {

                    Vector categories = StalkerProtocol.getChannelGenreList(AuthRunnable.portalMac, AuthRunnable.currentHost(), AuthRunnable.authToken);
                    // Only the genre-list branch sets forceRetry: a 403 allows up to three passes
                    // with a fresh handshake, and the loop also ends once a newer task has set
                    // cancelled.
                    if (StalkerProtocol.lastError == 403) {
                        forceRetry = ++retryCount < maxRetryCount;
                    } else forceRetry = false;


                    // A non-empty genre list ends the task after the first category's page,
                    // whatever forceRetry says; an empty list falls through to the loop condition.
                    if (!categories.isEmpty()) {

                        AppState.addCategories(categories, ChannelsFormulerActivity.this);
                        // publishProgress hands params to onProgressUpdate, which ignores them and
                        // calls refreshChannelList on the UI thread.
                        publishProgress(params);

                        Vector channels = StalkerProtocol.getChannelsOfGenre(AuthRunnable.portalMac, AuthRunnable.currentHost(), AuthRunnable.authToken, AppState.getCategories().get(0), page, pageSize);
                        categoryRetryCount = 1;
                        while (channels.isEmpty()) {
                            channels = StalkerProtocol.getChannelsOfGenre(AuthRunnable.portalMac, AuthRunnable.currentHost(), AuthRunnable.authToken, AppState.getCategories().get(0), page, pageSize);
                            if (categoryRetryCount > 3) {
                                break;
                            }
                            categoryRetryCount++;
                        }
                        AppState.addItems(channels);
                        try {
                            channelCount = AppState.getCategories().get(0).totalItems;
                            return null;
                        } catch (Exception ex){
                            ex.printStackTrace();
                            return null;
                        }
                    }

                }
            }
            while (forceRetry && !cancelled);
            return null;
        }

        @Override
        public void onProgressUpdate(String... progress) {
            refreshChannelList(group);
        }

        @Override
        public void onPostExecute(String profile) {
            // AsyncTask skips onPostExecute for a cancelled task, so the cancel in onDestroy
            // leaves the queue as it is.
            activity.onGroupLoaded(group);
        }
    }

    public boolean fullscreen;


    /**
     * Stops the player and sends a stop log to the portal each time the activity is paused.
     */
    @Override
    public void onPause() {
        super.onPause();
        try {
            if (videoView != null)
                videoView.stopPlayback();
            new PauseStopTask().execute(new Integer[0]);
        }catch (Exception ex){ex.printStackTrace();}
    }

    @Override
    public void onDestroy() {


        // The static flag makes onGroupLoaded ignore late results; removing the pending posts
        // stops this instance's progress runner and any automatic channel reload.
        destroyed = true;
        handler.removeCallbacks(progressUpdateRunnable);
        handler.removeCallbacks(reloadRunnable);
        if (channelLoadTask != null) {
            channelLoadTask.cancel(true);
        }

        channelLoadTask = null;
        if (workerThread != null && workerThread.isAlive()) {
            workerThread.stop();
        }

        workerThread = null;
        if (videoView.isPlaying()) {
            videoView.stopPlayback();
        }
        super.onDestroy();
    }

    /**
     * In fullscreen, UP and DOWN step through channels (UP goes to the next index) and MENU
     * toggles the aspect ratio. BACK first leaves fullscreen, is swallowed once after a
     * channel-list BACK, and otherwise finishes, as HOME does. SEARCH is consumed; other keys go
     * to the default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_SEARCH) {
            return true;
        }

        if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
            if (fullscreen) {
                nextChannel();
            }
        } else if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
            if (fullscreen) {
                previousChannel();
            }
        } else if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {

        } else if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_HOME) {

            if (fullscreen && keyCode == KeyEvent.KEYCODE_BACK) {

                exitFullscreen();
                return true;
            } else if (groupInfoDismissed) {
                groupInfoDismissed = false;
                return true;
            } else {
                this.finish();
            }
        } else if (keyCode == KeyEvent.KEYCODE_MENU && fullscreen)
            videoView.toggleAspectRatio();


        return super.onKeyDown(keyCode, event);
    }

    /**
     * Expects an Integer[] of channel id and cmdId and sends the play log; errors are only
     * printed.
     */
    public class ProgramPageTask extends AsyncTask {

        @Override
        public Object doInBackground(Object[] objects) {
            Integer[] integers = (Integer[]) objects;
            try {
                StalkerProtocol.sendChannelPlayLog(AuthRunnable.portalMac, AuthRunnable.currentHost(), AuthRunnable.authToken, integers[0].intValue(), integers[1].intValue());
            } catch (Exception ex){ex.printStackTrace();}
            return "";
        }
    }
    /**
     * Sends the stop log with the current token on a background thread; errors are only printed.
     */
    public class PauseStopTask extends AsyncTask {

        @Override
        public Object doInBackground(Object[] objects) {
            Integer[] integers = (Integer[]) objects;
            try {
                StalkerProtocol.sendStopLog(AuthRunnable.portalMac, AuthRunnable.currentHost(), AuthRunnable.authToken);
            }catch (Exception ex){ex.printStackTrace();}
            return "";
        }
    }
}

/*
 * Runs a live-TV screen with a category list, a paged channel list, a short programme guide and an
 * ExoPlayer view that switches between a small preview box and full screen. onCreate clears the
 * shared AppState and queues the first load. queueDownload and startNextDownload run one
 * ChannelLoadTask at a time, and its callbacks refreshChannelList and showChannelList fill the
 * lists and start the next queued page. playChannel either plays a channel's cmd directly through
 * playUrl, or starts a ChannelUrlLoader thread that fetches a link and posts loadChannel.
 * EpgLoader, ShortEpgLoader and timeUpdateRunnable keep the programme labels and progress bars in
 * step with currentChannel and selectedChannel.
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
import android.os.Build;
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

import app.ui.CategoryLockAdapter;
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


import com.google.android.exoplayer2.source.dash.DashMediaSource;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.ui.AspectRatioFrameLayout;
import com.google.android.exoplayer2.ui.PlayerView;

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
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.upstream.DefaultLoadErrorHandlingPolicy;
import com.google.android.exoplayer2.util.Util;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

public class ExoClassicTvPlayerActivity extends Activity {
    /**
     * Static, so it outlives this activity; onCreate builds it only when it is still null. The
     * long-press dialogs store keys in it as AppConstants.appKey followed by the channel id.
     */
    public static FavouritesDb favorites;
    public String channelName = "";
    public String channelId;
    public AlertDialog app_alert_dialog = null;
    public Handler handler = new Handler();
    /**
     * Static flag that onCreate sets to false as its last step and onDestroy sets to true;
     * showChannelList returns early while it is true, and timeUpdateRunnable stops re-posting
     * itself.
     */
    public static boolean destroyed;
    public PlayerView playerView;
    public TextView viewingChannelText;
    public TextView viewingChannelProgram;
    public TextView viewingChannelDesc;
    public ListView categoryList;
    public ChannelListAdapter listAdapter;
    public ListView channelList;
    public ArrayAdapter<String> shortEpgAdapter;
    /**
     * Set when a long press opens the favourites dialog and cleared by that dialog's buttons, or
     * at once for a locked channel; while it is true, onItemClick ignores taps unless the player
     * is fullscreen.
     */
    public boolean longPressBusy = false;
    public ListView shortEpgList;
    public LinearLayout channelInfoLayout;
    public ImageView channelFullLogo;
    public TextView channelFullName;
    public TextView channelFullProgram;
    public TextView channelFullNumber;
    public RelativeLayout topLayout;
    public HorizontalScrollView horizontalScrollView;
    public LinearLayout groupInfoLayout;
    /**
     * Created lazily by whichever path first needs it (showChannelList, refreshChannelList,
     * epgCheckRunnable or the PIN dialog); its setCategory also updates currentCategory, which
     * nextChannel reads.
     */
    public ExoClassicTvPlayerActivity.ChannelAdapter channelAdapter;
    public boolean initialized = false;
    public boolean skipScroll = false;
    /**
     * The channel whose stream was last started; it is set by the direct branch of playChannel or
     * by loadChannel, never before the stream is handed to playUrl.
     */
    public Channel currentChannel;
    /**
     * The row highlighted in the channel list, set by its onItemSelected listener; ShortEpgLoader
     * redraws only for this channel, and DPAD right opens the TV guide for it.
     */
    public Channel selectedChannel;
    /**
     * The last channel passed to playChannel; a ChannelUrlLoader result is applied only while its
     * channel is still this exact object, so a slow link for an earlier choice is dropped.
     */
    private Channel requestedChannel;
    public boolean showingFavorites = false;
    public Category currentCategory;
    /**
     * Retry counters shared with the background loaders; each loader resets its counter to 1
     * before the loop that uses it.
     */
    public int linkRetryCount = 1;
    public int firstCategoryRetryCount = 1;
    public int pageRetryCount = 1;
    /**
     * SystemClock.uptimeMillis() of the last zap or fullscreen entry; hideInfoDelayed hides the
     * info overlay once more than 5000 ms have passed since this value.
     */
    public long lastTouchTime;
    public boolean infoHidden = false;
    public TextView channelsCountText;
    public int channelsCount;
    /**
     * Set by the channel list's BACK key listener so that the same BACK press, when it reaches
     * onKeyDown, is consumed instead of finishing the activity.
     */
    public boolean returnToCategories;
    /**
     * One-based position of the highlighted channel, shown in the counter as "position /
     * channelsCount".
     */
    public int channelPosition = 0;
    public PlaybackTimeUtils progressCalculator;
    public ImageView timeshiftLogo;

    public SeekBar progressBar;
    public SeekBar progressBarSecondary;
    public String startTimeText;
    public String endTimeText;
    public Thread playbackThread;
    /**
     * When true at the moment a channel starts playing, the player goes fullscreen; playChannel
     * and loadChannel reset it to false afterwards.
     */
    public boolean pendingPlay;
    public TextView groupTitle;
    public ImageView sampleImage;
    public boolean sampleImageHidden;
    /**
     * Uptime of the most recent category selection; epgCheckRunnable waits until 500 ms have
     * passed since it before switching categories.
     */
    public long lastSelectionTime;
    public boolean fullscreen = false;
    public ChannelLoadTask loadTask;
    /**
     * True while a ChannelLoadTask is running; startNextDownload will not start another until
     * showChannelList clears it.
     */
    public boolean loadingEpg;
    /**
     * Static screen size in pixels, snapped to 1920x1080 or 1280x720 in onCreate when close to
     * those values; enterFullscreen sizes the player from these.
     */
    public static int screenWidth;
    public static int screenHeight;
    public Vector<Channel> favoritesList = new Vector<Channel>();
    public boolean showCategories = true;
    /**
     * Index of the playing channel within the shown list, used by nextChannel, previousChannel and
     * exitFullscreen; -1 before any channel is tapped.
     */
    public int selectedIndex = -1;
    /**
     * Row of the category list: 0 is the first category, 1 is the favourites list, and a row n of
     * 2 or more maps to category n - 1.
     */
    public int selectedCategoryIndex;
    public SimpleExoPlayer player;
    public PlayerEventListener playerListener;
    /**
     * Carries the player's play/pause flag across rebuilds: releasePlayer saves it from the old
     * player and playUrl applies it to the new one.
     */
    public boolean playWhenReady = true;
    /**
     * 12-hour time with an AM/PM marker; the progress code formats the current time with it and
     * parses programme start times with it, so only the time of day is compared.
     */
    public SimpleDateFormat timeFormat = new SimpleDateFormat("hh:mm aa");

    /**
     * Replays currentChannel; playChannel removes any pending post of it before starting a new
     * channel.
     */
    public Runnable replayRunnable = new Runnable() {
        @Override
        public void run() {
            playChannel(currentChannel);
        }
    };

    /**
     * Called from ChannelLoadTask.onPostExecute on the UI thread once a load finishes. It
     * refreshes the counter and the channel list, builds the adapter if none exists (falling back
     * to the first category when none is given), pops the finished item from downloadQueue, starts
     * the next download and, if the portal reported an error, shows a dialog that closes the
     * activity.
     */
    public void showChannelList(Category category) {
        if (destroyed) {
            return;
        }

        try {
            if (channelsCountText != null) {
                channelsCountText.setText(channelPosition + " / " + channelsCount);
            }
            if (channelAdapter == null) {
                if (category == null && !AppState.getCategories().isEmpty()) {
                    category = AppState.getCategories().get(0);
                }
                if (category != null) {
                    channelAdapter = new ExoClassicTvPlayerActivity.ChannelAdapter(this);
                    channelAdapter.setCategory(category);
                    channelList.setAdapter(channelAdapter);
                }
            } else {
                channelAdapter.notifyDataSetChanged();
                if (Build.VERSION.SDK_INT > 10) {
                    channelList.invalidate();
                }
            }
            // startNextDownload reads the head of downloadQueue without removing it, so the head
            // is the item whose task just finished; removing it and clearing loadingEpg lets the
            // next queued page start.
            downloadQueue.remove(0);
            loadingEpg = false;
            startNextDownload();
            // A non-zero StalkerProtocol.lastError means the load failed. Only one dialog is shown
            // at a time, and AppConstants.noSelectionIndex == 1 selects the account-expired
            // wording instead of the connection wording. In both cases OK cancels the dialog,
            // which dismisses it, and the dismiss listener calls finish().
            if (StalkerProtocol.lastError != 0) {
                if (app_alert_dialog == null || !app_alert_dialog.isShowing()) {
                    if (AppConstants.noSelectionIndex == 1) {
                        app_alert_dialog = new AlertDialog.Builder(this).create();
                        app_alert_dialog.setTitle("Account Expired");
                        app_alert_dialog.setMessage("Please contact your provider.\nOR \nExit dialog and go to main screen. press menu button and connect to your server again.");
                        app_alert_dialog.setButton(DialogInterface.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                            }
                        });
                        app_alert_dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                finish();
                            }
                        });
                    } else {
                        app_alert_dialog = new AlertDialog.Builder(this).create();
                        app_alert_dialog.setTitle("Error ");
                        app_alert_dialog.setMessage("Please make sure that your device is properly connected to Internet.\nOR \nExit dialog and go to main screen. press menu button and connect to your server again.");
                        app_alert_dialog.setButton(DialogInterface.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                            }
                        });
                        app_alert_dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                finish();
                            }
                        });
                    }
                    // Any exception thrown by show() is discarded so that the queue handling above
                    // still stands.
                    try {
                        app_alert_dialog.show();

                    } catch (Exception e) {
                    }
                }
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Runs at most one ChannelLoadTask at a time: it starts only when the queue is non-empty and
     * loadingEpg is false. The head item stays in the queue until showChannelList removes it.
     * Example: queueDownload(cat, 2, 3) during a running load only appends the item, and it starts
     * after showChannelList pops the current head.
     */
    public void startNextDownload() {
        if (!downloadQueue.isEmpty() && !loadingEpg) {
            ExoClassicTvPlayerActivity.DownloadItem item = downloadQueue.get(0);
            loadingEpg = true;
            if (loadTask != null) {
                // Sets the previous task's flag, which only ends its repeat loop at the next
                // check; it does not interrupt a request in progress.
                loadTask.cancelled = true;
            }
            loadTask = new ExoClassicTvPlayerActivity.ChannelLoadTask(this, item.category, item.pageStart, item.pageEnd);
            // The empty String array reaches doInBackground, which casts its params to String[]
            // and passes them on to publishProgress.
            loadTask.execute(new String[0]);
        }
    }

    /**
     * Called from ChannelLoadTask.onProgressUpdate after the category list has been stored. The
     * first call, while showCategories is true, fills the category list, focuses its first row and
     * clears the flag, so later calls take the channel branch. There the adapter is created if
     * missing, or refreshed while a load runs; otherwise the method returns without redrawing. A
     * null category falls back to the first category.
     */
    public void refreshChannelList(Category category) {
        if (showCategories) {
            categoryList.setAdapter(new CategoryLockAdapter(this, AppState.getCategoryNames()));
            categoryList.invalidate();
            showCategories = false;
            categoryList.requestFocus();
            categoryList.setSelection(0);
        } else {
            if (category == null) {
                category = AppState.getCategories().get(0);
            }

            if (channelAdapter == null && category != null) {
                channelAdapter = new ExoClassicTvPlayerActivity.ChannelAdapter(this);
                channelAdapter.setCategory(category);
                channelList.setAdapter(channelAdapter);
            } else if (channelAdapter != null && loadingEpg) {
                channelAdapter.notifyDataSetChanged();
                if (Build.VERSION.SDK_INT > 10) {
                    channelList.invalidate();
                }
            } else {
                return;
            }
            channelList.invalidate();
        }
    }

    /**
     * Saves the play/pause flag for the next playUrl and detaches the listener before release so
     * no callbacks reach a released player. Setting player to null is what onResume and the
     * TV-guide return handler test to decide whether to restart playback. Calling it with no
     * player does nothing.
     */
    public final void releasePlayer() {
        if (player != null) {
            playWhenReady = player.getPlayWhenReady();
            player.removeListener(playerListener);
            player.release();
            player = null;
            Log.d("StalkerProtocol", "releasePlayer: " + playWhenReady);
        }
    }

    /**
     * Request 100 triggers the initial category load again if no categories are loaded yet.
     * Request 7 comes back from the TV guide opened with DPAD right in the channel list; 2 s later
     * the current channel is replayed if no player exists. Other request codes are ignored.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent i) {
        Log.d("StalkerProtocol", "onActivityResult req=" + requestCode + ", res=" + resultCode);
        if (requestCode == 100) {
            if (AppState.getCategories().isEmpty()) {
                queueDownload(null, 0, 1);
            }
        } else {
            if (requestCode != 7) {
                return;
            }
            Handler handler = new Handler();
            Runnable runnable = new Runnable() {
                public void run() {
                    // onResume may already have restarted it.
                    if (player == null)
                        playChannel(currentChannel);
                }
            };
            handler.postDelayed(runnable, 2000L);
        }
    }

    /**
     * Starts a channel. It resets both progress bars, shows the timeshift icon when archive is
     * anything but "0", and records requestedChannel. It then either hands the link fetch to
     * ChannelUrlLoader or plays cmd directly. A null channel only clears pendingPlay.
     */
    public void playChannel(Channel channel) {
        if (channel != null) {
            if (progressBar != null) {
                progressBar.setProgress(0);
            }
            if (progressBarSecondary != null) {
                progressBarSecondary.setProgress(0);
            }
            if (timeshiftLogo != null) {
                if (!channel.archive.equals("0")) {
                    timeshiftLogo.setVisibility(View.VISIBLE);
                } else {
                    timeshiftLogo.setVisibility(View.GONE);
                }
            }
            handler.removeCallbacks(replayRunnable);
            requestedChannel = channel;
            String cmd = channel.cmd;
            int pos = cmd.indexOf(" ");
            if (pos > 0) {
                cmd = cmd.substring(pos + 1);
            }
            // Link-fetch path: labels and logo are set now, but currentChannel, playback and the
            // EPG wait for ChannelUrlLoader, which posts loadChannel. The early return leaves
            // pendingPlay set so loadChannel can still act on it.
            if (channel.useHttpTmpLink) {
                viewingChannelText.setText(channel.name);
                channelFullName.setText(channel.name);
                try {
                    // An empty logo loads the bundled placefinal2 drawable; otherwise the URL
                    // loads with that drawable as both placeholder and error image.
                    if (channel.logo.isEmpty()) {
                        Picasso.with(this).load(R.drawable.placefinal2).into(channelFullLogo, null);
                    } else {
                        RequestCreator iir2 = Picasso.with(this).load(channel.logo);
                        iir2.placeholder(R.drawable.placefinal2);
                        iir2.error(R.drawable.placefinal2);
                        iir2.into(channelFullLogo);

                    }
                } catch (Exception e22) {
                    e22.printStackTrace();
                }
                channelFullNumber.setText(channel.number + "");
                //      Play Channel
                new Thread(new ChannelUrlLoader(this, cmd, channel)).start();
                return;
            } else {
                Map<String, String> requestProperties = new HashMap<>();
                requestProperties.put("User-Agent", "Mozilla/5.0 (QtEmbedded; U; Linux; C) AppleWebKit/533.3 (KHTML, like Gecko) MAG200 stbapp ver: 4 rev: 874 Mobile Safari/533.3");
                requestProperties.put("X-User-Agent", "Model: MAG250; Link: Ethernet");
                // Direct path: the stream starts before currentChannel is updated, and the labels
                // follow.
                playUrl(cmd);
                currentChannel = channel;
                viewingChannelText.setText(channel.name);
                channelFullName.setText(channel.name);
                try {
                    if (channel.logo.isEmpty()) {
                        Picasso.with(this).load(R.drawable.placefinal2).into(channelFullLogo, null);
                    } else {
                        RequestCreator iir1 = Picasso.with(this).load(channel.logo);
                        iir1.placeholder(R.drawable.placefinal2);
                        iir1.error(R.drawable.placefinal2);
                        iir1.into(channelFullLogo);
                    }
                } catch (Exception e21) {
                    e21.printStackTrace();
                }
                channelFullNumber.setText("" + channel.number);
                if (pendingPlay) {
                    enterFullscreen();
                }
                // The guide is cached on the channel and refetched on a background thread when
                // missing or when lastUpdate is more than 300000 ms (5 minutes) old. Example: an
                // update 6 minutes ago gives 360000 > 300000, so it reloads; one 2 minutes ago is
                // redrawn from the cache.
                if (channel.epg == null || System.currentTimeMillis() - channel.epg.lastUpdate.getTime() > 300000L) {
                    new Thread(new EpgLoader(this, channel.id + "", channel)).start();
                } else {
                    updateEpgProgress(channel.epg);
                }
                try {
                    // FavoritesLoadTask sends StalkerProtocol.sendChannelPlayLog with the channel
                    // id and cmdId in the background.
                    new FavoritesLoadTask().execute(new Integer[]{Integer.valueOf(channel.id), Integer.valueOf(channel.cmdId)});
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
            }
        }
        pendingPlay = false;
    }

    /**
     * Chooses the source type from the URL's last path segment. A segment containing m3u8 or m3u
     * in all-lower or all-upper case gives HLS, one containing mpd or MPD gives DASH, and anything
     * else gives a progressive source with the default extractors. Example: ".../live/index.m3u8"
     * gives HLS; ".../stream.ts" or a mixed-case "Index.M3u8" gives progressive.
     */
    public final MediaSource buildMediaSource(Uri uri) {
        Log.d("StalkerProtocol", "playerOnExoPlayer: " + uri.getLastPathSegment());
        String urlLastPart = uri.getLastPathSegment();
        // Every source built here sends the userAgent field as its HTTP user agent.
        DefaultDataSourceFactory dataSourceFactory = new DefaultDataSourceFactory(this, userAgent);
        if (urlLastPart.contains("m3u8") || urlLastPart.contains("m3u") || urlLastPart.contains("M3U8") || urlLastPart.contains("M3U")) {
            return new HlsMediaSource.Factory(dataSourceFactory)
                    .createMediaSource(uri);
        } else if (urlLastPart.contains("mpd") || urlLastPart.contains("MPD")) {
            return new DashMediaSource.Factory(dataSourceFactory)
                    .createMediaSource(uri);
        } else {
            DefaultExtractorsFactory extractorsFactory = new DefaultExtractorsFactory();
            DefaultLoadErrorHandlingPolicy loadErrorHandlingPolicy = new DefaultLoadErrorHandlingPolicy();
            return new ProgressiveMediaSource.Factory(dataSourceFactory, extractorsFactory).setLoadErrorHandlingPolicy(loadErrorHandlingPolicy).createMediaSource(uri);
        }

    }

    /**
     * Tears down any old player and builds a new one for each URL; a null URL is ignored. One
     * PlayerEventListener is created on first use and reused for every new player. Any exception
     * is only printed, so a URL that cannot be parsed leaves the screen without playback.
     */
    public final void playUrl(String url) {
        if (url != null) {
            try {
                releasePlayer();
                if (playerListener == null) {
                    playerListener = new PlayerEventListener();
                    Log.d("StalkerProtocol", "initializeExoPlayer: initialize listeners");
                }
                DefaultTrackSelector trackSelector = new DefaultTrackSelector();
                player = new SimpleExoPlayer.Builder(this, new DefaultRenderersFactory(this)).setTrackSelector(trackSelector).setLoadControl(new DefaultLoadControl()).build();
                playerView.setPlayer(player);
                // RESIZE_MODE_FILL stretches the video to the view's bounds without keeping its
                // aspect ratio.
                playerView.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FILL);
                MediaSource mediaSource = buildMediaSource(Uri.parse(url));
                player.setPlayWhenReady(playWhenReady);
                player.addListener(playerListener);
                // Both false flags keep the player's position and state rather than resetting them
                // while preparing the new source.
                player.prepare(mediaSource, false, false);
                Log.d("StalkerProtocol", "initializePlayer: " + playWhenReady);
            } catch (Exception e1) {
                e1.printStackTrace();
            }
        }
    }

    /**
     * Runs on the UI thread, posted by ChannelUrlLoader with the fetched link. A non-zero
     * StalkerProtocol.lastError skips playback. Otherwise it finishes what playChannel's direct
     * branch does: play, set currentChannel, go fullscreen if pending, refresh or redraw the
     * cached guide, and send the play log. The labels were already set by playChannel.
     */
    public void loadChannel(Channel channel, String cmdUrl) {
        Channel ch = channel;
        if (StalkerProtocol.lastError != 0) {
            pendingPlay = false;
        } else {
            Map<String, String> requestProperties = new HashMap<>();
            requestProperties.put("User-Agent", "Mozilla/5.0 (QtEmbedded; U; Linux; C) AppleWebKit/533.3 (KHTML, like Gecko) MAG200 stbapp ver: 4 rev: 874 Mobile Safari/533.3");
            requestProperties.put("X-User-Agent", "Model: MAG250; Link: Ethernet");
            playUrl(cmdUrl);
            currentChannel = channel;
            if (pendingPlay) {
                enterFullscreen();
            }
            if (channel.epg == null || System.currentTimeMillis() - channel.epg.lastUpdate.getTime() > 300000L) {
                new Thread(new EpgLoader(this, ch.id + "", channel)).start();
            } else {
                updateEpgProgress(channel.epg);
            }
            try {
                new FavoritesLoadTask().execute(new Integer[]{Integer.valueOf(ch.id), Integer.valueOf(channel.cmdId)});
            } catch (Exception e1) {
                e1.printStackTrace();
            }
        }
        pendingPlay = false;
    }

    /**
     * Fills the short guide with a "start - title" row for each item and treats the first item as
     * the current programme, shown as "start - end     title" with its description on the
     * fullscreen and viewing labels. It then sets both progress bars for currentChannel and
     * returns the programme line, or null when the list is empty, in which case the labels are
     * cleared.
     */
    public String updateEpgProgress(ScheduleList epg) {
        ScheduleList epgList = epg;
        Vector<ScheduleList.Item> items = epgList.items;
        shortEpgAdapter.clear();
        int i = 0;
        String current = null;
        String currentDescription = null;

        for (ScheduleList.Item epgItem : items) {
            String[] timeParts = epgItem.time.split(" ");
            shortEpgAdapter.add(epgItem.startTimeRaw + " - " + epgItem.title);
            if (i == 0) {
                current = epgItem.startTimeRaw + " - " + epgItem.endTimeRaw + "     " + epgItem.title;
                currentDescription = epgItem.description;
            }
            ++i;
        }
        shortEpgAdapter.notifyDataSetChanged();
        shortEpgList.invalidate();
        if (channelFullProgram != null && current != null) {
            channelFullProgram.setText(current);
        } else {
            channelFullProgram.setText("");
        }

        if (viewingChannelProgram != null && current != null) {
            viewingChannelProgram.setText(current);
        } else {
            viewingChannelProgram.setText("");
        }
        if (viewingChannelDesc != null && currentDescription != null) {
            viewingChannelDesc.setText(currentDescription);
        } else {
            viewingChannelDesc.setText("");
        }
        {

            try {
                // Progress is the time elapsed since the first item's startTime, in ms, against
                // that item's duration times 1000. The start time is parsed with timeFormat and
                // the current time is formatted and parsed the same way, so both fall on the same
                // day.
                if (currentChannel != null && currentChannel.epg != null && !currentChannel.epg.items.isEmpty()) {
                    Calendar cal = Calendar.getInstance();
                    startTimeText = String.valueOf(currentChannel.epg.items.get(0).startTime);
                    endTimeText = timeFormat.format(cal.getTime());
                    Date time1 = timeFormat.parse(startTimeText);
                    Date time2 = timeFormat.parse(endTimeText);
                    // Example: start "11:30 PM", now "12:15 AM". time1 - time2 is 23 h 15 min, so
                    // allSec = 86400 - 83700 = 2700 s, the 45 minutes since the start.
                    if ((startTimeText.contains("PM") || startTimeText.contains("pm")) && (endTimeText.contains("AM") || endTimeText.contains("am"))) {
                        // The programme started before midnight, so count back from a full day
                        long difference = time1.getTime() - time2.getTime();
                        // Splitting into hours, minutes and seconds and adding them back gives the
                        // difference in whole seconds.
                        int hours = (int) ((difference / (1000 * 60 * 60)));
                        int min = (int) (difference / (1000 * 60)) % 60;
                        long sec = (int) (difference / 1000) % 60;
                        long allSec = 24 * 60 * 60 - (TimeUnit.HOURS.toSeconds(hours) + TimeUnit.MINUTES.toSeconds(min) + sec);
                        try {
                            int percent = progressCalculator.getPercent(allSec * 1000, currentChannel.epg.items.get(0).duration * 1000);
                            progressBar.setProgress(percent);
                            progressBarSecondary.setProgress(percent);
                        } catch (ArithmeticException e) {
                            e.printStackTrace();
                        }
                    } else {
                        // Example: start "08:00 PM", now "08:40 PM" gives a difference of 40
                        // minutes and allSec 2400; with a duration of 3600 the call is
                        // getPercent(2400000, 3600000).
                        long difference = time2.getTime() - time1.getTime();
                        int hours = (int) ((difference / (1000 * 60 * 60)));
                        int min = (int) (difference / (1000 * 60)) % 60;
                        long sec = (int) (difference / 1000) % 60;

                        long allSec = TimeUnit.HOURS.toSeconds(hours) + TimeUnit.MINUTES.toSeconds(min) + sec;

                        try {
                            int percent = progressCalculator.getPercent(allSec * 1000, currentChannel.epg.items.get(0).duration * 1000);
                            progressBar.setProgress(percent);
                            progressBarSecondary.setProgress(percent);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return current;
    }

    /**
     * Zaps to the previous row of the list being shown: favoritesList while favourites are shown,
     * otherwise AppState.channels for a category titled "ALL" or the category's own channels. At
     * index 0 (or -1) it restarts currentChannel instead. Any exception, such as a missing
     * adapter, is only printed.
     */
    public void previousChannel() {
        try {
            Channel ch;
            if (showingFavorites) {
                if (selectedIndex - 1 >= 0) {
                    selectedIndex--;
                    ch = favoritesList.get(selectedIndex);
                } else {
                    ch = currentChannel;
                }
            } else {
                Category cat = channelAdapter.category;

                if (selectedIndex - 1 >= 0) {
                    selectedIndex--;
                    if (cat.title.equalsIgnoreCase("ALL")) {
                        ch = AppState.channels.get(selectedIndex);
                    } else {
                        ch = cat.channels.get(selectedIndex);
                    }
                } else {
                    ch = currentChannel;
                }
            }
            playChannel(ch);
            // In fullscreen the info overlay is shown on each zap. If it is already visible, only
            // lastTouchTime is refreshed, which pushes back its hiding. Otherwise it is made
            // visible and hideInfoDelayed starts polling once a second.
            if (fullscreen) {
                if (channelInfoLayout.getVisibility() == View.VISIBLE) {
                    lastTouchTime = SystemClock.uptimeMillis();
                } else {
                    infoHidden = false;
                    new Handler().postDelayed(hideInfoDelayed, 1000);
                    lastTouchTime = SystemClock.uptimeMillis();
                    channelInfoLayout.setVisibility(View.VISIBLE);
                }
            }
        } catch (Exception e1) {
            e1.printStackTrace();
        }
    }

    /**
     * Zaps to the next row of the shown list, or restarts currentChannel at the end. When the new
     * index is the last loaded row and the category reports more items than are loaded, the next
     * page is queued first.
     */
    public void nextChannel() {
        try {
            Channel ch;
            if (showingFavorites) {
                if (selectedIndex + 1 < favoritesList.size()) {
                    selectedIndex++;
                    ch = favoritesList.get(selectedIndex);
                } else {
                    ch = currentChannel;
                }
            } else {
                Category cat = channelAdapter.category;
                Vector<Channel> channels;

                // The ALL category's channels live in AppState.channels, not in cat.channels.
                if (cat.title.equalsIgnoreCase("ALL")) {
                    channels = AppState.channels;
                } else {
                    channels = cat.channels;
                }
                if (selectedIndex + 1 < channels.size()) {
                    selectedIndex++;
                    if ((channels.size() < currentCategory.totalItems) && selectedIndex + 1 == channels.size()) {
                        // Example: rowLimit 14, 14 channels loaded, totalItems 50. Moving to index
                        // 13 gives 13 + 1 == 14 == size, so page = 14 / 14 = 1 and
                        // queueDownload(currentCategory, 1, 2).
                        int page = (selectedIndex + 1) / currentCategory.rowLimit;
                        queueDownload(currentCategory, page, page + 1);
                    }

                    if (cat.title.equalsIgnoreCase("ALL")) {
                        ch = AppState.channels.get(selectedIndex);
                    } else {
                        ch = cat.channels.get(selectedIndex);
                    }
                } else {
                    ch = currentChannel;
                }
            }
            playChannel(ch);

            if (fullscreen) {
                if (channelInfoLayout.getVisibility() == View.VISIBLE) {
                    lastTouchTime = SystemClock.uptimeMillis();
                } else {
                    infoHidden = false;
                    new Handler().postDelayed(hideInfoDelayed, 1000);
                    lastTouchTime = SystemClock.uptimeMillis();
                    channelInfoLayout.setVisibility(View.VISIBLE);
                }
            }
        } catch (Exception e1) {
            e1.printStackTrace();
        }
    }

    /**
     * Appends a page request unless an equal one is already queued; DownloadItem.equals decides
     * equality. startNextDownload is called either way, so a duplicate still gets the queue moving
     * if it is idle. Example: ChannelAdapter.getView asking for several rows of page 2 queues
     * (cat, 2, 3) only once while it is still in the queue.
     */
    public void queueDownload(Category category, int pageStart, int pageEnd) {
        ExoClassicTvPlayerActivity.DownloadItem newItem = new ExoClassicTvPlayerActivity.DownloadItem(category, pageStart, pageEnd);
        Iterator<ExoClassicTvPlayerActivity.DownloadItem> downloadItemIterator = downloadQueue.iterator();
        boolean found = false;
        while (downloadItemIterator.hasNext()) {
            if (downloadItemIterator.next().equals(newItem)) {
                found = true;
                Log.d("downloads", "found same download item " + pageStart + " " + pageEnd);
                break;
            }
        }
        if (!found) {
            downloadQueue.add(newItem);
        }
        startNextDownload();
    }

    /**
     * HTTP user agent given to every data source built in buildMediaSource.
     */
    public String userAgent = "Mozilla/5.0 (QtEmbedded; U; Linux; C) AppleWebKit/533.3 (KHTML, like Gecko) MAG200 stbapp ver: 4 rev: 874 Mobile Safari/533.3";

    /**
     * Debounced category switch, first posted 100 ms after a selection while sampleImage is
     * hidden. A run re-posts itself every 100 ms until 500 ms pass with no new selection, then
     * hides sampleImage and applies selectedCategoryIndex. Example: selections 200 ms apart keep
     * it waiting; the switch happens about 500 ms after the last one.
     */
    public Runnable epgCheckRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                if (SystemClock.uptimeMillis() - lastSelectionTime > 500L) {
                    sampleImageHidden = true;
                    sampleImage.setVisibility(View.GONE);
                    // Row 0 is the first category, row 1 the favourites, and row n of 2 or more is
                    // category n - 1.
                    if (selectedCategoryIndex == 0) {
                        try {
                            showingFavorites = false;
                            Category category = AppState.getCategories().get(0);

                            // Uncensored categories are shown at once; a censored one goes to
                            // showPinDialog, which runs the same steps after a correct PIN.
                            if (category.censored == 0) {
                                if (channelAdapter == null) {
                                    channelAdapter = new ChannelAdapter(ExoClassicTvPlayerActivity.this);
                                }
                                channelAdapter.setCategory(category);
                                // The "*" category lists AppState.channels, so page 0 is queued
                                // when fewer than rowLimit of them are loaded. Other categories
                                // queue page 0 while totalItems is still 0 or fewer than rowLimit
                                // channels are loaded. Example: rowLimit 14 with 5 loaded queues
                                // (category, 0, 1).
                                if (category.id.equalsIgnoreCase("*")) {
                                    if (AppState.channels.size() < category.rowLimit) {
                                        queueDownload(category, 0, 1);
                                    }
                                } else {
                                    if (category.totalItems == 0 || category.channels.size() < category.rowLimit) {
                                        queueDownload(category, 0, 1);
                                    }
                                }

                                channelAdapter.notifyDataSetChanged();

                                // Re-setting the adapter, even the same one, makes the list rebind
                                // from the top for the new category.
                                channelList.setAdapter(channelAdapter);

                                if (channelsCountText != null) {
                                    // The counter restarts at "1 / total" for the new category,
                                    // using its totalItems.
                                    channelsCount = category.totalItems;
                                    channelsCountText.setText("1 / " + channelsCount);
                                }
                            } else {
                                showPinDialog(category);
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        if (selectedCategoryIndex == 1) {
                            try {
                                // The list is emptied first so stale rows cannot be tapped while
                                // FavoritesSaveAndLoadTask fetches; its onPostExecute installs the
                                // favourites adapter.
                                showingFavorites = true;
                                channelList.setAdapter(null);
                                new FavoritesSaveAndLoadTask().execute(new String[0]);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        } else {
                            showingFavorites = false;
                            Category category = AppState.getCategories().get(selectedCategoryIndex - 1);
                            if (category.censored == 0) {
                                if (channelAdapter == null) {
                                    channelAdapter = new ChannelAdapter(ExoClassicTvPlayerActivity.this);
                                }
                                channelAdapter.setCategory(category);
                                if (category.id.equalsIgnoreCase("*")) {
                                    if (AppState.channels.size() < category.rowLimit) {
                                        queueDownload(category, 0, 1);
                                    }
                                } else {
                                    if (category.totalItems == 0 || category.channels.size() < category.rowLimit) {
                                        queueDownload(category, 0, 1);
                                    }
                                }

                                channelAdapter.notifyDataSetChanged();

                                channelList.setAdapter(channelAdapter);
                                if (channelsCountText != null) {
                                    channelsCount = category.totalItems;
                                    channelsCountText.setText("1 / " + channelsCount);
                                }
                            } else {
                                showPinDialog(category);
                            }
                        }
                    }
                } else if (!sampleImageHidden) {
                    new Handler().postDelayed(epgCheckRunnable, 100);

                }
            } catch (Exception e1) {
                e1.printStackTrace();
            }
        }
    };
    /**
     * Polls once a second and hides the overlay once more than 5000 ms have passed since
     * lastTouchTime; infoHidden ends the polling. Example: shown at 0 s and a zap at 3 s; the
     * check at 8 s sees exactly 5000 ms, not more, so the overlay hides at the 9 s check.
     */
    public Runnable hideInfoDelayed = new Runnable() {
        @Override
        public void run() {
            try {
                if (SystemClock.uptimeMillis() - lastTouchTime > 5000) {
                    infoHidden = true;
                    if (channelInfoLayout != null) {
                        channelInfoLayout.setVisibility(View.GONE);
                    }
                } else if (!infoHidden) {
                    new Handler().postDelayed(hideInfoDelayed, 1000);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Asks for the parental PIN before showing a censored category. OK compares the trimmed input
     * with StalkerProtocol.parentPassword; on a match it runs the same switch as epgCheckRunnable
     * and closes the dialog, and otherwise it shows a toast and keeps the dialog open. Cancel only
     * closes it, leaving the previous list in place.
     */
    public void showPinDialog(Category category) {
        try {
            final Dialog dialog = new Dialog(this);
            LayoutInflater inflater = getLayoutInflater();
            View alertLayout = inflater.inflate(R.layout.lock_dialog, null);

            final EditText pin = (EditText) alertLayout.findViewById(R.id.lock_et);
            Button okBtn = (Button) alertLayout.findViewById(R.id.lock_ok_button);
            Button cancelBtn = (Button) alertLayout.findViewById(R.id.lock_cancel_button);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(alertLayout);
            try {
                // A transparent window background lets only the lock_dialog layout's own
                // background show.
                dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
            } catch (Exception e) {
                e.printStackTrace();
            }
            okBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The empty check is on the untrimmed text, so input made only of spaces
                    // passes here and is compared as an empty string after trim().
                    if (!pin.getText().toString().equals("") && !pin.getText().toString().isEmpty()) {
                        if (pin.getText().toString().trim().equals(StalkerProtocol.parentPassword)) {
                            if (channelAdapter == null) {
                                channelAdapter = new ChannelAdapter(ExoClassicTvPlayerActivity.this);
                            }
                            channelAdapter.setCategory(category);
                            Category selectedCategory = category;
                            if (selectedCategory.id.equalsIgnoreCase("*")) {
                                if (AppState.channels.size() < selectedCategory.rowLimit) {
                                    queueDownload(selectedCategory, 0, 1);
                                }
                            } else {
                                if (selectedCategory.totalItems == 0 || selectedCategory.channels.size() < category.rowLimit) {
                                    queueDownload(selectedCategory, 0, 1);
                                }
                            }

                            channelAdapter.notifyDataSetChanged();

                            channelList.setAdapter(channelAdapter);

                            if (channelsCountText != null) {
                                if (category != null) {
                                    channelsCount = category.totalItems;
                                    channelsCountText.setText("1 / " + channelsCount);
                                }
                            }

                            if (dialog.isShowing()) {
                                dialog.dismiss();
                            }
                        } else {
                            Toast.makeText(ExoClassicTvPlayerActivity.this, "Incorrect Pin", Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        Toast.makeText(ExoClassicTvPlayerActivity.this, "Field cannot be empty", Toast.LENGTH_SHORT).show();
                    }
                }
            });
            cancelBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (dialog.isShowing()) {
                        dialog.dismiss();
                    }
                }
            });
            dialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Used while browsing the list: updates only the short EPG list and, for the playing channel,
     * the full-info programme line. The viewing labels and progress bars stay with the playing
     * channel.
     */
    public String updateEpgText(ScheduleList epg) {
        ScheduleList epgList = epg;
        Vector<ScheduleList.Item> items = epgList.items;
        String current = null;
        shortEpgAdapter.clear();

        int i = 0;
        // Builds the same "start - title" rows as updateEpgProgress, and returns the first item's
        // "start - end     title" line or null for an empty list.
        for (ScheduleList.Item epgItem : items) {
            String[] timeParts = epgItem.time.split(" ");
            shortEpgAdapter.add(epgItem.startTimeRaw + " - " + epgItem.title);

            if (i == 0) {
                current = epgItem.startTimeRaw + " - " + epgItem.endTimeRaw + "     " + epgItem.title;
            }
            ++i;
        }
        shortEpgAdapter.notifyDataSetChanged();
        shortEpgList.invalidate();
        // Only the playing channel's guide may change the fullscreen programme label.
        if (currentChannel != null && epg == currentChannel.epg) {
            if (channelFullProgram != null && current != null) {
                channelFullProgram.setText(current);
            } else {
                channelFullProgram.setText("");
            }
        }
        return current;
    }

    /**
     * Stretches the player to the snapped screenWidth and screenHeight from onCreate with zero
     * margins, then gives it focus so keys reach its listener. fullscreen = true turns DPAD up and
     * down into zapping in onKeyDown and makes a tap or BACK call exitFullscreen. The display
     * metrics are read only for the log line.
     */
    public void enterFullscreen() {
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) playerView.getLayoutParams();
        layoutParams.width = screenWidth;
        layoutParams.height = screenHeight;
        Log.d("StalkerProtocol", "enterFullscreen: " + metrics.density + " " + layoutParams.width + " " + layoutParams.height);
        layoutParams.alignWithParent = true;
        layoutParams.leftMargin = 0;
        layoutParams.topMargin = 0;
        layoutParams.rightMargin = 0;
        playerView.setLayoutParams(layoutParams);

        playerView.setFocusable(true);
        playerView.requestFocus();
        fullscreen = true;

        if (channelInfoLayout.getVisibility() == View.VISIBLE) {
            lastTouchTime = SystemClock.uptimeMillis();
        } else {
            infoHidden = false;
            new Handler().postDelayed(hideInfoDelayed, 1000);
            lastTouchTime = SystemClock.uptimeMillis();
            channelInfoLayout.setVisibility(View.VISIBLE);
        }
        // Hides the system bars; the listener set in onCreate hides them again when they reappear.
        HomeActivity.hideSystemUi(this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_exo_classic_tv_player);
        try {
            topLayout = (RelativeLayout) findViewById(R.id.top_relative_layout);

            // Glide loads the list background asynchronously. The settings colour is shown while
            // it loads and if it fails; onLoadCleared leaves the last background in place.
            Glide.with(this)
                    .load(Integer.valueOf(R.drawable.chan_list_background))
                    .into(new CustomTarget() {
                        @Override
                        public void onResourceReady(Object resource, Transition transition) {
                            Drawable drawable = (Drawable) resource;
                            topLayout.setBackground(drawable);
                        }

                        @Override
                        public void onLoadStarted(Drawable drawable) {
                            topLayout.setBackgroundColor(ContextCompat.getColor(ExoClassicTvPlayerActivity.this, R.color.colorSettingBackground));
                        }

                        @Override
                        public void onLoadFailed(Drawable drawable) {
                            topLayout.setBackgroundColor(ContextCompat.getColor(ExoClassicTvPlayerActivity.this, R.color.colorSettingBackground));
                        }

                        @Override
                        public void onLoadCleared(Drawable drawable) {
                        }
                    });
        } catch (Exception e) {
            topLayout.setBackgroundColor(ContextCompat.getColor(this, R.color.colorSettingBackground));
            e.printStackTrace();
        }

        HomeActivity.hideSystemUi(this);
        // initialized = false makes the first category onItemSelected callback, which fires when
        // the category list is filled, be ignored rather than starting a category switch.
        initialized = false;
        skipScroll = false;
        if (favorites == null) {
            favorites = new FavouritesDb(this);
        }

        showingFavorites = false;
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);

        Log.d("StalkerProtocol", "metrics density: " + metrics.density);
        // Heights from 1001 to 1399 px snap to 1080 and from 651 to 799 to 720; widths from 1851
        // to 1999 snap to 1920 and from 1201 to 1349 to 1280. Other sizes are kept. Example: a
        // reported height of 1032 becomes 1080.
        WindowManager wm = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
        screenHeight = wm.getDefaultDisplay().getHeight();
        Log.d("StalkerProtocol", "Height: " + screenHeight);
        if (screenHeight > 1000 && screenHeight < 1400) screenHeight = 1080;
        else if (screenHeight > 650 && screenHeight < 800) screenHeight = 720;

        screenWidth = wm.getDefaultDisplay().getWidth();
        Log.d("StalkerProtocol", "Width: " + screenWidth);
        if (screenWidth > 1850 && screenWidth < 2000) screenWidth = 1920;
        else if (screenWidth > 1200 && screenWidth < 1350) screenWidth = 1280;

        handler.postDelayed(timeUpdateRunnable, 1000);

        // Both bars run from 0 to 100, matching the percentages set by the progress code.
        progressBar = (SeekBar) findViewById(R.id.progressBar);
        progressBar.setProgress(0);
        progressBar.setMax(100);
        progressBarSecondary = (SeekBar) findViewById(R.id.progressBar2);
        progressBarSecondary.setProgress(0);
        progressBarSecondary.setMax(100);
        progressCalculator = new PlaybackTimeUtils();

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-mm-dd hh:mm:ss");


        playerView = (PlayerView) findViewById(R.id.video_view);

        Log.d("StalkerProtocol", "onCreate: " + (screenWidth * 9 / 16));
        horizontalScrollView = (HorizontalScrollView) findViewById(R.id.hor_scroll_view);
        sampleImage = (ImageView) findViewById(R.id.sample_img);
        RelativeLayout mainLayout = (RelativeLayout) findViewById(R.id.main_relative_layout);
        categoryList = (ListView) findViewById(R.id.cat_list);
        channelList = (ListView) findViewById(R.id.chan_list);
        shortEpgList = (ListView) findViewById(R.id.short_epg);
        groupTitle = (TextView) findViewById(R.id.channels_category);
        groupInfoLayout = (LinearLayout) findViewById(R.id.group_info_layout);

        // DPAD right in the category list moves focus to the first channel, scrolls the panels
        // right and shows the group info. Returning false lets the key continue through normal
        // handling.
        categoryList.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT && event.getAction() == KeyEvent.ACTION_DOWN) {
                    try {
                        channelList.setSelection(0);
                        channelList.requestFocus();

                        horizontalScrollView.setSmoothScrollingEnabled(true);
                        if (Build.VERSION.SDK_INT >= 9) {
                            horizontalScrollView.arrowScroll(View.FOCUS_RIGHT);
                        }
                        if (groupInfoLayout != null) {
                            groupInfoLayout.setVisibility(View.VISIBLE);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                return false;
            }
        });
        // DPAD right opens the TV guide for the highlighted channel with request code 7, which
        // onActivityResult handles. BACK scrolls back to the categories and hides the group info.
        // It also sets returnToCategories, so onKeyDown consumes this BACK press and a second one
        // finishes the activity.
        channelList.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT && event.getAction() == KeyEvent.ACTION_DOWN) {
                    try {
                        if (selectedChannel != null) {
                            Intent i = new Intent(ExoClassicTvPlayerActivity.this, TvGuideActivity.class);
                            i.putExtra("currentChannelObj", selectedChannel);
                            startActivityForResult(i, 7);
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
                    returnToCategories = true;
                    horizontalScrollView.setSmoothScrollingEnabled(true);
                    if (Build.VERSION.SDK_INT >= 9) {
                        horizontalScrollView.arrowScroll(View.FOCUS_LEFT);
                    }
                    if (groupInfoLayout != null) {
                        groupInfoLayout.setVisibility(View.GONE);
                    }
                }
                return false;
            }
        });

        shortEpgAdapter = new ArrayAdapter<String>(this, R.layout.text_item1);
        // The short guide list is not focusable, so D-pad navigation never lands on it.
        shortEpgList.setAdapter(shortEpgAdapter);
        shortEpgList.setFocusable(false);
        viewingChannelText = (TextView) findViewById(R.id.viewing_channel_text);
        viewingChannelProgram = (TextView) findViewById(R.id.viewing_channel_program);
        viewingChannelDesc = (TextView) findViewById(R.id.viewing_channel_desc);
        channelInfoLayout = (LinearLayout) findViewById(R.id.channel_info_layout);
        channelFullLogo = (ImageView) findViewById(R.id.channel_full_logo);
        channelFullName = (TextView) findViewById(R.id.channel_full_name);
        channelFullProgram = (TextView) findViewById(R.id.channel_full_program);
        channelFullNumber = (TextView) findViewById(R.id.channel_full_number);
        timeshiftLogo = (ImageView) findViewById(R.id.timeshift_logo);
        channelsCountText = (TextView) findViewById(R.id.channels_count);
        // All shared channel and category state is emptied, so this screen starts from nothing and
        // the load queued at the end of onCreate fills it.
        AppState.channels.clear();
        AppState.categories.clear();
        Category.clearAll();
        Channel.clearAll();
        AppState.censoredByCategoryTitle.clear();

        categoryList.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    if (groupInfoLayout != null) {
                        groupInfoLayout.setVisibility(View.GONE);
                    }
                }
            }
        });
        // Updates the group title from the row's cat_name. After the ignored first callback, it
        // records the row and starts or extends the debounce: if sampleImage is visible, a wait is
        // already running and only lastSelectionTime is refreshed; otherwise the image is shown
        // and epgCheckRunnable is posted.
        categoryList.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                try {
                    TextView currentCategory = (TextView) view.findViewById(R.id.cat_name);

                    if (currentCategory != null) {
                        if (groupTitle != null) {
                            groupTitle.setText("Group  :  " + currentCategory.getText().toString());
                        }
                    }
                    if (!initialized) {
                        initialized = true;
                    } else {
                        selectedCategoryIndex = position;

                        if (sampleImage.getVisibility() == View.VISIBLE) {
                            lastSelectionTime = SystemClock.uptimeMillis();
                        } else {
                            sampleImageHidden = false;
                            new Handler().postDelayed(epgCheckRunnable, 100);

                            lastSelectionTime = SystemClock.uptimeMillis();
                            sampleImage.setVisibility(View.VISIBLE);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // In fullscreen any tap on the list leaves fullscreen, and while a long-press dialog is
        // open taps are ignored. Otherwise the tapped channel is resolved by position from the
        // list being shown and played, unless it matches currentChannel by the rule below.
        channelList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                try {
                    Channel ch;
                    Category cat;

                    if (fullscreen) {
                        exitFullscreen();
                    } else if (longPressBusy) {
                    } else {
                        if (showingFavorites) {
                            ch = favoritesList.get(position);
                            selectedIndex = position;
                            // && binds tighter than ||. The tap counts as the current channel when
                            // the numbers match and the current name contains the tapped name, or
                            // when the names are equal ignoring case. In that case playback is not
                            // restarted, and fullscreen opens only when player.getPlaybackState() returns 3.
                            if (ch != null && currentChannel != null
                                    && (currentChannel.number != null && currentChannel.number.equalsIgnoreCase(ch.number) && currentChannel.name.toLowerCase().contains(ch.name.toLowerCase())
                                    || currentChannel.name.equalsIgnoreCase(ch.name))) {
                                if (player.getPlaybackState() == Player.STATE_READY) {
                                    enterFullscreen();
                                }
                                return;
                            }
                        } else {
                            // A category titled "ALL" shows AppState.channels; any other shows its
                            // own channels vector.
                            cat = channelAdapter.category;
                            if (cat.title.equalsIgnoreCase("ALL")) {
                                ch = AppState.channels.get(position);
                            } else {
                                ch = cat.channels.get(position);
                            }
                            selectedIndex = position;
                            if (ch != null && currentChannel != null
                                    && (currentChannel.number != null
                                    && currentChannel.number.equalsIgnoreCase(ch.number)
                                    && currentChannel.name.toLowerCase().contains(ch.name.toLowerCase())
                                    || currentChannel.name.equalsIgnoreCase(ch.name))) {
                                if (player.getPlaybackState() == Player.STATE_READY) {
                                    enterFullscreen();
                                }
                                return;
                            }
                        }
                        playChannel(ch);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        // The player starts unfocusable so D-pad focus stays in the lists; enterFullscreen makes
        // it focusable.
        playerView.clearFocus();
        playerView.setFocusable(false);

        playerView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!fullscreen) {
                    enterFullscreen();
                } else exitFullscreen();
            }
        });
        // In fullscreen, DPAD right is consumed so it cannot move focus away from the player; all
        // other keys pass through.
        playerView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                return keyCode == KeyEvent.KEYCODE_DPAD_RIGHT && event.getAction() == KeyEvent.ACTION_DOWN && fullscreen;
            }
        });
        // Long press offers to add the channel to favourites, or to remove it while favourites are
        // shown; locked channels are refused with a toast. The channel's name and id go into
        // channelName and channelId for the dialog's callbacks. Returning false leaves the press
        // unconsumed; longPressBusy, set first, makes onItemClick ignore taps while the dialog is
        // open.
        channelList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> arg0, View arg1, int pos, long id) {
                longPressBusy = true;
                Vector<Channel> channels;
                if (showingFavorites) {
                    channels = favoritesList;
                } else {
                    Category cat = channelAdapter.category;
                    if (cat.title.equalsIgnoreCase("ALL")) {
                        channels = AppState.channels;
                    } else {
                        channels = cat.channels;
                    }
                }

                Channel ch = channels.get(pos);
                if (ch != null) {
                    if (ch.locked) {
                        longPressBusy = false;
                        Toast.makeText(ExoClassicTvPlayerActivity.this, "Cannot add lock channel to favorites.", Toast.LENGTH_SHORT).show();
                        return false;
                    } else {

                        channelName = ch.name;
                        channelId = String.valueOf(ch.id);
                        final AlertDialog alertDialog = new AlertDialog.Builder(ExoClassicTvPlayerActivity.this, R.style.AlertDialogTheme).create();

                        if (showingFavorites) {
                            alertDialog.setTitle("Remove Channel");
                            alertDialog.setMessage("Do you want to remove channel " + channelName + " from Favorite?");
                            alertDialog.setCancelable(false);
                            alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Remove", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Removes the key, then rebuilds the portal's list from every
                                    // stored key that starts with AppConstants.appKey, with that
                                    // prefix stripped. Example with prefix "K": keys "K12", "K40"
                                    // and "X7" give "12,40,", and cutting the last comma gives
                                    // "12,40". With no such keys an empty string is sent.
                                    favorites.removeFavourite(AppConstants.appKey + channelId);

                                    List<String> l = favorites.getFavourites();

                                    String favoriteList = "";

                                    for (String id : l) {
                                        if (id.length() >= AppConstants.appKey.length() && AppConstants.appKey.equals(id.substring(0, AppConstants.appKey.length()))) {
                                            favoriteList = favoriteList + id.substring(AppConstants.appKey.length()) + ",";
                                        }
                                    }

                                    String allFinalChannels;
                                    if (favoriteList.isEmpty()) {
                                        allFinalChannels = "";
                                        // Both tasks use AsyncTask.execute, which runs tasks one
                                        // after another on the default serial executor, so the
                                        // save reaches the portal before the reload asks for the
                                        // list.
                                        new FavoriteSaveTask().execute(new String[]{allFinalChannels});
                                        new FavoritesSaveAndLoadTask().execute(new String[0]);
                                    } else {
                                        allFinalChannels = favoriteList.substring(0, favoriteList.length() - 1);
                                        new FavoriteSaveTask().execute(new String[]{allFinalChannels});
                                        new FavoritesSaveAndLoadTask().execute(new String[0]);
                                    }

                                    longPressBusy = false;
                                    HomeActivity.hideSystemUi(ExoClassicTvPlayerActivity.this);
                                }
                            });
                            alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "Cancel", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    longPressBusy = false;
                                    HomeActivity.hideSystemUi(ExoClassicTvPlayerActivity.this);
                                }
                            });
                        } else {

                            alertDialog.setTitle("Add Channel");
                            alertDialog.setMessage("Do you want to add channel " + channelName + " to Favourite?");
                            alertDialog.setCancelable(false);
                            alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "Add", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                    // A key that is already stored only shows a toast. Otherwise
                                    // the new key itself carries the prefix, so favoriteList is
                                    // never empty here and cutting its last character removes a
                                    // trailing comma.
                                    if (favorites.getFavourites().contains(AppConstants.appKey + channelId)) {
                                        Toast.makeText(getBaseContext(), "Channel Already Added.", Toast.LENGTH_LONG).show();
                                    } else {
                                        favorites.addFavourite(AppConstants.appKey + channelId);

                                        List<String> l = favorites.getFavourites();

                                        String favoriteList = "";

                                        for (String id : l) {
                                            if (id.length() >= AppConstants.appKey.length() && AppConstants.appKey.equals(id.substring(0, AppConstants.appKey.length()))) {
                                                favoriteList = favoriteList + id.substring(AppConstants.appKey.length()) + ",";
                                            }
                                        }

                                        String allFinalChannels = favoriteList.substring(0, favoriteList.length() - 1);
                                        new FavoriteSaveTask().execute(new String[]{allFinalChannels});
                                    }

                                    longPressBusy = false;
                                    HomeActivity.hideSystemUi(ExoClassicTvPlayerActivity.this);
                                }
                            });
                            alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    longPressBusy = false;
                                    HomeActivity.hideSystemUi(ExoClassicTvPlayerActivity.this);
                                }
                            });
                        }

                        alertDialog.show();
                    }
                }
                return false;
            }
        });

        // On each highlight it records selectedChannel and its one-based position, then shows the
        // channel's short guide. A guide missing or older than 300000 ms is fetched by
        // ShortEpgLoader; otherwise it is redrawn from the cache. Example: highlighting row 4 of
        // 120 shows "5 / 120".
        channelList.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                try {
                    Channel ch;
                    Category cat;
                    if (showingFavorites) {
                        ch = favoritesList.get(position);
                    } else {
                        cat = channelAdapter.category;
                        if (cat.title.equalsIgnoreCase("ALL")) {
                            ch = AppState.channels.get(position);
                        } else {
                            ch = cat.channels.get(position);
                        }
                    }
                    selectedChannel = ch;
                    channelPosition = position;
                    channelPosition++;

                    if (ch.epg == null || System.currentTimeMillis() - ch.epg.lastUpdate.getTime() > 300000L) {
                        new Thread(new ShortEpgLoader(ExoClassicTvPlayerActivity.this, ch.id + "", ch)).start();
                    } else {
                        updateEpgText(ch.epg);
                    }
                    try {
                        if (channelsCountText != null) {
                            channelsCountText.setText(channelPosition + " / " + channelsCount);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });
        // A null category makes ChannelLoadTask fetch the genre list and then the first page of
        // the first category.
        queueDownload(null, 0, 1);

        destroyed = false;
        // If either the fullscreen flag or the hide-navigation flag is cleared, the bars are
        // hidden again 2 s later.
        getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
            @Override
            public void onSystemUiVisibilityChange(int visibility) {
                if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0 || (visibility & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) == 0) {
                    new Handler().postDelayed(new Runnable() {
                        public void run() {
                            HomeActivity.hideSystemUi(ExoClassicTvPlayerActivity.this);
                        }
                    }, 2 * 1000L);
                }
            }
        });
    }

    /**
     * Unless skipScroll is set, it selects the playing row again when selectedIndex is inside the
     * loaded list and scrolls the panels right to the channels. skipScroll is cleared on every
     * call. The player then goes back to a 450 x 253 dp box 1305 dp from the left and 80 dp from
     * the top. Example at density 1.5: 675 x 379 px at 1957, 120.
     */
    public void exitFullscreen() {
        if (!skipScroll) {
            if (showingFavorites) {
                if (selectedIndex < favoritesList.size()) {
                    channelList.setSelection(selectedIndex);

                    horizontalScrollView.setSmoothScrollingEnabled(true);
                    if (Build.VERSION.SDK_INT >= 9) {
                        horizontalScrollView.arrowScroll(View.FOCUS_RIGHT);
                    }
                }
            } else {
                Category cat = channelAdapter.category;
                if (cat.title.equalsIgnoreCase("ALL")) {
                    if (selectedIndex < AppState.channels.size()) {
                        channelList.setSelection(selectedIndex);

                        horizontalScrollView.setSmoothScrollingEnabled(true);
                        if (Build.VERSION.SDK_INT >= 9) {
                            horizontalScrollView.arrowScroll(View.FOCUS_RIGHT);
                        }
                    }
                } else {
                    if (selectedIndex < cat.channels.size()) {
                        channelList.setSelection(selectedIndex);

                        horizontalScrollView.setSmoothScrollingEnabled(true);
                        if (Build.VERSION.SDK_INT >= 9) {
                            horizontalScrollView.arrowScroll(View.FOCUS_RIGHT);
                        }
                    }
                }
            }
        }
        skipScroll = false;

        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) playerView.getLayoutParams();
        layoutParams.width = (int) (450 * metrics.density);
        layoutParams.height = (int) (253 * metrics.density);
        layoutParams.leftMargin = (int) (1305 * metrics.density);
        layoutParams.topMargin = (int) (80 * metrics.density);

        // Hides the overlay, takes focus off the player and gives it to the channel list, so D-pad
        // keys drive the list again.
        channelInfoLayout.setVisibility(View.GONE);
        playerView.setLayoutParams(layoutParams);
        playerView.clearFocus();
        playerView.setFocusable(false);
        fullscreen = false;
        channelList.requestFocus();
        HomeActivity.hideSystemUi(this);
    }

    /**
     * The progress loop's pending post is removed, destroyed makes showChannelList return early,
     * and the running load task is cancelled.
     */
    @Override
    public void onDestroy() {
        destroyed = true;
        handler.removeCallbacks(timeUpdateRunnable);
        if (loadTask != null) {
            loadTask.cancel(true);
        }
        loadTask = null;
        // Ends a still-running playback thread before the player is released.
        if (playbackThread != null && playbackThread.isAlive()) {
            playbackThread.stop();
        }
        playbackThread = null;
        releasePlayer();
        super.onDestroy();
    }


    /**
     * SEARCH is swallowed. DPAD up zaps to the next channel and down to the previous, but only in
     * fullscreen; left and right fall through to the default handling. For BACK or HOME: BACK in
     * fullscreen leaves fullscreen, a pending returnToCategories is consumed once, and otherwise
     * the activity finishes.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_SEARCH) {
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_DPAD_UP && fullscreen) {
            nextChannel();
        } else if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN && fullscreen) {
            previousChannel();
        } else if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
        } else if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
        } else if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_HOME) {

            if (fullscreen && keyCode == KeyEvent.KEYCODE_BACK) {
                exitFullscreen();
                return true;
            } else if (returnToCategories) {
                returnToCategories = false;
                return true;
            } else {
                finish();
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Releases the player and, in the background, tells the portal the stream stopped. onResume
     * replays currentChannel because player is then null.
     */
    @Override
    public void onPause() {
        super.onPause();
        try {
            releasePlayer();
            new ExoClassicTvPlayerActivity.StopStreamTask().execute(new Integer[0]);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (player == null && currentChannel != null) {
            playChannel(currentChannel);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // On API 24 and later the player is released again on stop; this does nothing when onPause
        // already released it.
        if (Util.SDK_INT >= 24) {
            releasePlayer();
        }
    }

    /**
     * FIFO of page requests. startNextDownload runs the head, showChannelList removes it when the
     * task finishes, and queueDownload appends items that are not already queued.
     */
    public List<ExoClassicTvPlayerActivity.DownloadItem> downloadQueue = new ArrayList<ExoClassicTvPlayerActivity.DownloadItem>();

    /**
     * Background job that fetches a playable link for a channel's cmd and posts it to loadChannel
     * on the UI thread. It handshakes only when there is no token or after a 403. Up to three link
     * requests are made while the answer is empty. A 403 triggers one full handshake and retry
     * before it gives up.
     */
    public class ChannelUrlLoader implements Runnable {
        public String cmd;
        public ExoClassicTvPlayerActivity activity;
        public String response;
        public Channel channel;

        public ChannelUrlLoader(ExoClassicTvPlayerActivity activity, String cmd, Channel c) {
            this.activity = activity;
            this.cmd = cmd;
            this.channel = c;
        }

        @Override
        public void run() {
            response = "";
            boolean repeat = false;
            int forbidden = 0;
            do {
                // The token is static and shared with ChannelLoadTask. Profile status 2 with
                // credentials configured leads to doAuth and a second profile check. Any final
                // non-zero status, or a failed doAuth, clears the token so the next request
                // handshakes again, and leaves response empty.
                if (AuthRunnable.authToken == null || repeat) {
                    AuthRunnable.authToken = StalkerProtocol.handshake(AuthRunnable.portalMac, AuthRunnable.currentHost());
                    int status = StalkerProtocol.getProfile(AuthRunnable.portalMac, AuthRunnable.currentHost(), AuthRunnable.authToken, activity);
                    if (status == 2 && AuthRunnable.hostConfig.useCredentials) {
                        if (StalkerProtocol.doAuth(AuthRunnable.portalMac, AuthRunnable.currentHost(), AuthRunnable.authToken, AuthRunnable.hostConfig.username, AuthRunnable.hostConfig.password)) {
                            status = StalkerProtocol.getProfile(AuthRunnable.portalMac, AuthRunnable.currentHost(), AuthRunnable.authToken, activity);
                            if (status != 0) {
                                AuthRunnable.authToken = null;
                                break;
                            }
                        } else {
                            AuthRunnable.authToken = null;
                            break;
                        }
                    } else {
                        if (status != 0) {
                            AuthRunnable.authToken = null;
                            break;
                        }
                    }
                }
                response = StalkerProtocol.createChannelLink(AuthRunnable.portalMac, AuthRunnable.currentHost(), AuthRunnable.authToken, cmd);
                linkRetryCount = 1;
                // linkRetryCount serves as the retry counter here. At most two more requests
                // follow an empty first answer, three in all.
                while (response.isEmpty()) {
                    response = StalkerProtocol.createChannelLink(AuthRunnable.portalMac, AuthRunnable.currentHost(), AuthRunnable.authToken, cmd);
                    if (linkRetryCount <= 1) {
                        linkRetryCount++;
                    } else {
                        break;
                    }
                }
                repeat = false;
                // Example: the first 403 makes forbidden 1 and repeats with a new handshake; a
                // second 403 makes it 2 and ends the loop.
                if (StalkerProtocol.lastError == 403) {
                    ++forbidden;
                    if (forbidden < 2) {
                        repeat = true;
                    }
                }
            } while (repeat);
            // loadChannel is posted for the latest requested channel even when no link came back.
            // It skips playback when StalkerProtocol.lastError is non-zero.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Compared by reference: a later playChannel replaces requestedChannel, so a
                    // link that comes back for an earlier choice is ignored.
                    if (channel == requestedChannel)
                        activity.loadChannel(channel, response);
                }
            });
        }
    }


    public class EpgLoader implements Runnable {
        public ExoClassicTvPlayerActivity activity;
        public String channelId;
        public Channel channel;
        public ScheduleList epg;

        public EpgLoader(ExoClassicTvPlayerActivity activity, String channelId, Channel channel) {
            this.activity = activity;
            this.channelId = channelId;
            this.channel = channel;
        }

        /**
         * Stores a fetched guide on the channel even if another channel is playing by then, so it
         * serves as that channel's cache. The screen is redrawn only while the channel is still
         * currentChannel. A null result leaves the previous guide untouched.
         */
        public void run() {
            this.epg = StalkerProtocol.getShortEpg(AuthRunnable.portalMac, AuthRunnable.currentHost(), AuthRunnable.authToken, this.channelId);
            if (this.epg != null) {
                this.channel.epg = this.epg;
                this.activity.runOnUiThread(new Runnable() {
                    public void run() {
                        if (channel != currentChannel) {
                            return;
                        }
                        // updateEpgProgress returns the current programme line, which is written
                        // again to both programme labels.
                        String desc = updateEpgProgress(epg);
                        if (channel == currentChannel && desc != null) {
                            viewingChannelProgram.setText(desc);
                            channelFullProgram.setText(desc);
                        }
                    }
                });
            }
        }
    }

    // Updates the programme progress every five seconds and reloads the EPG when the current programme ends
    public Runnable timeUpdateRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                if (currentChannel != null && currentChannel.epg != null && !currentChannel.epg.items.isEmpty()) {
                    Calendar cal = Calendar.getInstance();
                    // Reloads the guide when the first item's endTime equals the current time in
                    // "hh:mm aa" form, such as "09:30 PM". That holds for the whole minute, so a
                    // loop run every 5 s can start up to twelve loads in it.
                    if (currentChannel.epg.items.get(0).endTime.equalsIgnoreCase(timeFormat.format(cal.getTime()))) {
                        new Thread(new EpgLoader(ExoClassicTvPlayerActivity.this, "" + currentChannel.id, currentChannel)).start();
                    }
                    // Same elapsed-time calculation as in updateEpgProgress: a PM start with an AM
                    // current time counts back from 86400 s, and otherwise the plain difference is
                    // used.
                    startTimeText = String.valueOf(currentChannel.epg.items.get(0).startTime);
                    endTimeText = timeFormat.format(cal.getTime());
                    Date time1 = timeFormat.parse(startTimeText);
                    Date time2 = timeFormat.parse(endTimeText);
                    long allSec;
                    if ((startTimeText.contains("PM") || startTimeText.contains("pm")) && (endTimeText.contains("AM") || endTimeText.contains("am"))) {
                        // The programme started before midnight, so count back from a full day
                        long difference = time1.getTime() - time2.getTime();
                        int hours = (int) ((difference / (1000 * 60 * 60)));
                        int min = (int) (difference / (1000 * 60)) % 60;
                        long sec = (int) (difference / 1000) % 60;
                        allSec = 24 * 60 * 60 - (TimeUnit.HOURS.toSeconds(hours) + TimeUnit.MINUTES.toSeconds(min) + sec);
                    } else {
                        long difference = time2.getTime() - time1.getTime();
                        int hours = (int) ((difference / (1000 * 60 * 60)));
                        int min = (int) (difference / (1000 * 60)) % 60;
                        long sec = (int) (difference / 1000) % 60;
                        allSec = TimeUnit.HOURS.toSeconds(hours) + TimeUnit.MINUTES.toSeconds(min) + sec;
                    }
                    int percent = progressCalculator.getPercent(allSec * 1000, currentChannel.epg.items.get(0).duration * 1000);
                    progressBar.setProgress(percent);
                    progressBarSecondary.setProgress(percent);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // This 5 s loop, which onCreate starts 1 s after launch, is posted through handler, and
            // onDestroy removes the pending post, which ends it.
            if (!destroyed) {
                handler.postDelayed(timeUpdateRunnable, 5000);
            }
        }
    };

    //      Short epg
    public class ShortEpgLoader implements Runnable {
        public ExoClassicTvPlayerActivity activity;
        public String channelId;
        public ScheduleList epg;
        public Channel channel;

        public ShortEpgLoader(ExoClassicTvPlayerActivity activity, String channelId, Channel channel) {
            this.activity = activity;
            this.channelId = channelId;
            this.channel = channel;
        }

        /**
         * Fetches the short guide for a highlighted channel and caches it on the channel. The list
         * is redrawn only while the channel is still selectedChannel, and the fullscreen programme
         * label only when it is also the playing channel.
         */
        public void run() {
            this.epg = StalkerProtocol.getShortEpg(AuthRunnable.portalMac, AuthRunnable.currentHost(), AuthRunnable.authToken, this.channelId);
            if (this.epg != null) {
                this.channel.epg = this.epg;
                this.activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (channel != selectedChannel) {
                            return;
                        }
                        String desc = updateEpgText(epg);
                        if (channel == currentChannel && desc != null) {
                            channelFullProgram.setText(desc);

                        }
                    }
                });
            }
        }
    }

    /**
     * Listens to each player built by playUrl. Most callbacks defer to the interface defaults;
     * state changes are logged by name, and errors briefly show the info overlay and retry the
     * current player.
     */
    public class PlayerEventListener implements Player.EventListener {

        public PlayerEventListener() {
        }

        @Override
        public void onLoadingChanged(boolean isLoading) {
            Player.EventListener.super.onLoadingChanged(isLoading);
        }

        @Override
        public void onSeekProcessed() {
            Player.EventListener.super.onSeekProcessed();
        }

        @Override
        public void onRepeatModeChanged(int reason) {
            Player.EventListener.super.onRepeatModeChanged(reason);
        }

        @Override
        public void onTimelineChanged(Timeline timeline, Object manifest, int reason) {
            Player.EventListener.super.onTimelineChanged(timeline, manifest, reason);
        }

        @Override
        public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {
            Player.EventListener.super.onPlaybackParametersChanged(playbackParameters);
        }

        @Override
        public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {
            Player.EventListener.super.onTracksChanged(trackGroups, trackSelections);
        }

        @Override
        public void onPositionDiscontinuity(int repeatMode) {
            Player.EventListener.super.onPositionDiscontinuity(repeatMode);
        }

        @Override
        public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
            String playerStateString = "UNKNOWN_STATE             -";
            // The numbers are ExoPlayer's Player state constants: 1 idle, 2 buffering, 3 ready, 4
            // ended.
            switch (playbackState) {
                case 2:
                    playerStateString = "ExoPlayer.STATE_BUFFERING -";
                    break;
                case 4:
                    playerStateString = "ExoPlayer.STATE_ENDED     -";
                    break;
                case 1:
                    playerStateString = "ExoPlayer.STATE_IDLE      -";
                    break;
                case 3:
                    playerStateString = "ExoPlayer.STATE_READY     -";
                    break;
                default:
                    break;
            }
            Log.d("StalkerProtocol", "changed state to " + playerStateString
                    + " playWhenReady: " + playWhenReady);
        }

        @Override
        public void onShuffleModeEnabledChanged(boolean isShuffling) {
            Player.EventListener.super.onShuffleModeEnabledChanged(isShuffling);
        }

        @Override
        public void onPlayerError(ExoPlaybackException error) {
            Log.d("StalkerProtocol", "onPlayerError: called");
            // A hidden overlay is shown for 2 s so the channel name appears while the stream
            // recovers.
            if (channelInfoLayout.getVisibility() == View.GONE) {
                channelInfoLayout.setVisibility(View.VISIBLE);
                new Handler().postDelayed((new Runnable() {
                    public void run() {
                        channelInfoLayout.setVisibility(View.GONE);
                    }
                }), 2000L);
            }
            // Reads the activity's current player, which is null after releasePlayer, so no retry
            // happens then.
            SimpleExoPlayer player = ExoClassicTvPlayerActivity.this.player;
            if (player != null) {
                player.retry();
            }
        }
    }

    public class StopStreamTask extends AsyncTask {

        @Override
        public Object doInBackground(Object[] params) {
            Integer[] paramArray = (Integer[]) params;
            try {
                // Sends the portal's stop log with the shared MAC, host and token; failures are
                // only printed.
                StalkerProtocol.sendStopLog(AuthRunnable.portalMac, AuthRunnable.currentHost(), AuthRunnable.authToken);

            } catch (Exception e1) {
                e1.printStackTrace();
            }
            return "";
        }
    }

    //      Loading channels
    public class ChannelLoadTask extends AsyncTask {
        /**
         * Page range and category for this load; a null category means the genre list plus the
         * first page of the first category.
         */
        public int pageStart;
        public int pageEnd;
        public Category category;
        public ExoClassicTvPlayerActivity activity;
        /**
         * Set by startNextDownload when a newer task replaces this one; it is read only in the
         * do-while condition.
         */
        public boolean cancelled;

        public ChannelLoadTask(ExoClassicTvPlayerActivity activity, Category category, int pageStart, int pageEnd) {
            this.activity = activity;
            this.pageStart = pageStart;
            this.pageEnd = pageEnd;
            this.category = category;
        }

        /**
         * Runs off the UI thread. It handshakes when needed, as ChannelUrlLoader does. For a given
         * category it fetches the page range, retrying empty answers. For a null category it
         * fetches the genre list, stores it, publishes progress so the UI shows it, then loads the
         * first category's first page and returns.
         */
        @Override
        public Object doInBackground(Object[] params) {
            String[] str = (String[]) params;
            int status;
            Vector<Category> categories;
            Vector<Channel> channels;
            int forbidden;
            boolean repeat;
            // Sets the flag here too, in case the task was started without startNextDownload.
            activity.loadingEpg = true;
            forbidden = 0;
            repeat = false;
            do {
                if (AuthRunnable.authToken == null || repeat) {
                    AuthRunnable.authToken = StalkerProtocol.handshake(AuthRunnable.portalMac, AuthRunnable.currentHost());
                    status = StalkerProtocol.getProfile(AuthRunnable.portalMac, AuthRunnable.currentHost(), AuthRunnable.authToken, activity);
                    if (status == 2 && AuthRunnable.hostConfig.useCredentials) {
                        if (StalkerProtocol.doAuth(AuthRunnable.portalMac, AuthRunnable.currentHost(), AuthRunnable.authToken, AuthRunnable.hostConfig.username, AuthRunnable.hostConfig.password)) {
                            status = StalkerProtocol.getProfile(AuthRunnable.portalMac, AuthRunnable.currentHost(), AuthRunnable.authToken, activity);
                            if (status != 0) {
                                AuthRunnable.authToken = null;
                                break;
                            }
                        } else {
                            AuthRunnable.authToken = null;
                            break;
                        }
                    } else {
                        if (status != 0) {
                            AuthRunnable.authToken = null;
                            break;
                        }
                    }
                }
                if (category != null) {
                    channels = StalkerProtocol.getChannelsOfGenre(AuthRunnable.portalMac, AuthRunnable.currentHost(), AuthRunnable.authToken, category, pageStart, pageEnd);
                    pageRetryCount = 1;
                    // pageRetryCount is the retry counter here. An empty page is requested up
                    // to four more times, five requests in all, and after that the empty result is
                    // kept.
                    while (channels.isEmpty()) {
                        channels = StalkerProtocol.getChannelsOfGenre(AuthRunnable.portalMac, AuthRunnable.currentHost(), AuthRunnable.authToken, category, pageStart, pageEnd);
                        if (pageRetryCount <= 3) {
                            pageRetryCount++;
                        } else {
                            break;
                        }
                    }
                    try {
                        // Written from this background thread; showChannelList shows the value in
                        // the counter afterwards.
                        channelsCount = category.totalItems;
                    } catch (Exception e1) {
                        e1.printStackTrace();
                    }
                    // Only the ALL category's page is added to AppState here.
                    if (category.title.equalsIgnoreCase("ALL")) {
                        AppState.addItems(channels);
                    }
                } else {
                    categories = StalkerProtocol.getChannelGenreList(AuthRunnable.portalMac, AuthRunnable.currentHost(), AuthRunnable.authToken);
                    repeat = false;
                    // forbidden < 3 gives up to two repeats after a 403, three genre requests in
                    // all. A non-empty list returns below whatever the error code.
                    if (StalkerProtocol.lastError == 403) {
                        ++forbidden;
                        if (forbidden < 3) {
                            repeat = true;
                        }
                    }
                    if (!categories.isEmpty()) {
                        AppState.addCategories(categories, ExoClassicTvPlayerActivity.this);
                        // onProgressUpdate calls refreshChannelList on the UI thread while this
                        // task goes on to load the first category's channels.
                        publishProgress(str);
                        channels = StalkerProtocol.getChannelsOfGenre(AuthRunnable.portalMac, AuthRunnable.currentHost(), AuthRunnable.authToken, AppState.getCategories().get(0), pageStart, pageEnd);
                        firstCategoryRetryCount = 1;
                        // firstCategoryRetryCount works like pageRetryCount above: up to five
                        // requests for a non-empty first page.
                        while (channels.isEmpty()) {
                            channels = StalkerProtocol.getChannelsOfGenre(AuthRunnable.portalMac, AuthRunnable.currentHost(), AuthRunnable.authToken, AppState.getCategories().get(0), pageStart, pageEnd);
                            if (firstCategoryRetryCount <= 3) {
                                firstCategoryRetryCount++;
                            } else {
                                break;
                            }
                        }
                        AppState.addItems(channels);

                        try {
                            channelsCount = AppState.getCategories().get(0).totalItems;
                        } catch (Exception e1) {
                            e1.printStackTrace();
                        }
                        return null;
                    }
                }
            } while (repeat && !cancelled);
            return null;
        }

        /**
         * Runs on the UI thread after every finished load, successful or not, so showChannelList
         * always pops the queue and can report StalkerProtocol.lastError. A task cancelled with
         * cancel(true) in onDestroy does not reach this method.
         */
        @Override
        public void onPostExecute(Object obj) {
            String str = (String) obj;
            activity.showChannelList(category);
        }

        @Override
        public void onProgressUpdate(Object[] values) {
            String[] strArr = (String[]) values;
            refreshChannelList(category);
        }
    }

    public class FavoriteSaveTask extends AsyncTask {

        @Override
        public Object doInBackground(Object[] params) {
            String[] paramArray = (String[]) params;
            try {
                // paramArray[0] is the comma-separated id list built by the long-press dialog,
                // possibly empty after the last removal.
                StalkerProtocol.saveFavorites(AuthRunnable.portalMac, AuthRunnable.currentHost(), AuthRunnable.authToken, paramArray[0]);
            } catch (Exception e1) {
                e1.printStackTrace();
            }
            return "";
        }
    }

    public class FavoritesLoadTask extends AsyncTask {

        @Override
        public Object doInBackground(Object[] params) {
            int channelId;
            int cmdId;

            Integer[] paramsArray = (Integer[]) params;
            channelId = paramsArray[0].intValue();
            cmdId = paramsArray[1].intValue();
            try {
                // Sends the play log for the channel id and cmdId passed by playChannel or
                // loadChannel.
                StalkerProtocol.sendChannelPlayLog(AuthRunnable.portalMac, AuthRunnable.currentHost(), AuthRunnable.authToken, channelId, cmdId);

            } catch (Exception e1) {
                e1.printStackTrace();
            }
            return "";
        }
    }

    /**
     * Fetches favourite channels from the portal in the background, then stores them in
     * favoritesList and AppState.items. It then shows them with a ChannelListAdapter and sets the
     * counter to the list size.
     */
    public class FavoritesSaveAndLoadTask extends AsyncTask {
        /**
         * Written in doInBackground and read in onPostExecute; it stays null when the fetch
         * throws.
         */
        private Vector<Channel> loaded;

        @Override
        public Object doInBackground(Object[] params) {
            String[] strArr = (String[]) params;
            try {
                loaded = StalkerProtocol.getFavoriteChannels(AuthRunnable.portalMac, AuthRunnable.currentHost(), AuthRunnable.authToken);

            } catch (Exception e1) {
                e1.printStackTrace();
            }
            return "";
        }

        @Override
        public void onPostExecute(Object result) {
            String str = (String) result;
            // The old favourites are cleared and the field is replaced by the loaded vector. After
            // a failed fetch the list is empty and the counter reads "1 / 0".
            AppState.items.clear();
            favoritesList.clear();
            if (loaded != null) {
                favoritesList = loaded;
                AppState.addAllItems(favoritesList);
            }
            listAdapter = new ChannelListAdapter(ExoClassicTvPlayerActivity.this, R.layout.text_item6, favoritesList);
            listAdapter.notifyDataSetChanged();
            channelList.setAdapter(listAdapter);
            if (channelsCountText != null) {
                if (favoritesList != null) {
                    channelsCount = favoritesList.size();
                    channelsCountText.setText("1 / " + channelsCount);
                }
            }
        }
    }

    /**
     * One queued page request for ChannelLoadTask: a category, or null for the genre list, plus a
     * page range.
     */
    public class DownloadItem {
        public int pageStart;
        public int pageEnd;
        public Category category;

        public DownloadItem(Category category, int pageStart, int pageEnd) {
            this.category = category;
            this.pageStart = pageStart;
            this.pageEnd = pageEnd;
        }

        @Override
        public boolean equals(Object o) {
            if (o instanceof ExoClassicTvPlayerActivity.DownloadItem) {
                ExoClassicTvPlayerActivity.DownloadItem item = (ExoClassicTvPlayerActivity.DownloadItem) o;
                if (item.category == null && this.category == null) {
                    return true;
                }
                if (item.category != null && this.category != null && item.category.id.equalsIgnoreCase(this.category.id)) {
                    if (item.pageStart == this.pageStart && item.pageEnd == this.pageEnd) return true;
                }
            }
            return false;
        }
    }

    /**
     * List adapter for a category. getCount reports totalItems rather than the number loaded, so
     * the list has its full length from the start; rows not yet loaded draw blank and queue their
     * page. The "*" category reads AppState.channels and the others read their own channels
     * vector.
     */
    public class ChannelAdapter extends BaseAdapter {

        public LayoutInflater inflater;
        public Category category;

        public ChannelAdapter(Context context) {
            this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        public void setCategory(Category category) {
            this.category = category;

            // Keeps the activity's currentCategory equal to the adapter's category, which
            // nextChannel uses to page ahead.
            currentCategory = category;
        }

        @Override
        public int getCount() {
            return this.category.totalItems;
        }

        @Override
        public Object getItem(int position) {

            // Returns a loaded channel. For an index below totalItems that is not loaded yet, it
            // queues that row's page and returns null. Example: rowLimit 14, position 30 gives
            // page 2 and queueDownload(category, 2, 3).
            if (position < 0) {
                return null;
            } else {
                if (this.category.id.equalsIgnoreCase("*")) {
                    if (position < AppState.channels.size()) {
                        return AppState.channels.get(position);
                    }
                    if (position >= category.totalItems) {
                        return AppState.channels.get(position);
                    }
                } else {
                    if (position < this.category.channels.size()) {
                        return this.category.channels.get(position);
                    }
                    if (position >= this.category.totalItems) {
                        return this.category.channels.get(position);
                    }
                }
                int page = position / this.category.rowLimit;
                queueDownload(this.category, page, page + 1);
                return null;
            }
        }

        @Override
        public long getItemId(int position) {
            lastPosition = position;
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = this.inflater.inflate(R.layout.text_item6, parent, false);
            }
            TextView chanName = (TextView) convertView.findViewById(R.id.chan_name);
            TextView chanNumber = (TextView) convertView.findViewById(R.id.chan_number);
            ImageView chanLogo = (ImageView) convertView.findViewById(R.id.chan_logo);
            ImageView chanClock = (ImageView) convertView.findViewById(R.id.timeshift_clock);
            ImageView chanLock = (ImageView) convertView.findViewById(R.id.movie_lock);
            Channel ch;
            int page;
            int i;
            // The "*" category reads from the global AppState.channels; other categories read
            // from their own channels vector.
            if (this.category.id.equalsIgnoreCase("*")) {
                // Example: rowLimit 14, 14 of 50 loaded, position 20 gives page 1, queues
                // (category, 1, 2) and blanks the name until a later redraw.
                if (position >= AppState.channels.size() && position < this.category.totalItems) {
                    page = position / this.category.rowLimit;
                    queueDownload(this.category, page, page + 1);
                    chanName.setText("");
                    return convertView;
                } else {
                    ch = AppState.channels.get(position);
                    chanName.setText(ch.name);
                    chanNumber.setText("" + ch.number);
                    // The clock icon marks channels with an archive value other than "0", matching
                    // the timeshift icon in playChannel.
                    if (!ch.archive.equals("0")) {
                        chanClock.setVisibility(View.VISIBLE);
                    } else {
                        chanClock.setVisibility(View.INVISIBLE);
                    }
                    try {
                        RequestCreator iir;
                        // An empty logo shows the bundled drawable; otherwise the URL loads with
                        // that drawable as its placeholder.
                        if (ch.logo.isEmpty()) {
                            iir = Picasso.with(ExoClassicTvPlayerActivity.this).load(R.drawable.placefinal2);
                        } else {
                            iir = Picasso.with(ExoClassicTvPlayerActivity.this).load(ch.logo);
                            iir.placeholder(R.drawable.placefinal2);
                        }
                        iir.into(chanLogo);

                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // The lock icon appears only for locked channels; these are also refused by
                    // the long-press favourites dialog.
                    if (ch.locked) {
                        i = View.VISIBLE;
                    } else {
                        i = View.GONE;
                    }
                    chanLock.setVisibility(i);
                    return convertView;
                }
            }
            // Same paging as the "*" branch, measured against this category's own channels vector.
            if (position >= this.category.channels.size() && position < this.category.totalItems) {
                page = position / this.category.rowLimit;
                queueDownload(this.category, page, page + 1);
                chanName.setText("");
                return convertView;
            }
            ch = this.category.channels.get(position);
            chanName.setText(ch.name);
            chanNumber.setText("" + ch.number);
            if (!ch.archive.equals("0")) {
                chanClock.setVisibility(View.VISIBLE);
            } else {
                chanClock.setVisibility(View.INVISIBLE);
            }
            try {
                RequestCreator iir;
                if (ch.logo.isEmpty()) {
                    iir = Picasso.with(ExoClassicTvPlayerActivity.this).load(R.drawable.placefinal2);
                } else {
                    iir = Picasso.with(ExoClassicTvPlayerActivity.this).load(ch.logo);
                    iir.placeholder(R.drawable.placefinal2);
                }
                iir.into(chanLogo);

            } catch (Exception e) {
                e.printStackTrace();
            }
            if (ch.locked) {
                i = View.VISIBLE;
            } else {
                i = View.GONE;
            }
            chanLock.setVisibility(i);
            return convertView;
        }

        /**
         * Set by getItemId to the last position it was asked for.
         */
        public int lastPosition = -1;
    }
}

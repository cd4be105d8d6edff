package com.dallafen.masa2017;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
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
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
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

import app.ui.ChannelListAdapter;
import app.database.FavChannelsDatabase;
import app.ui.AppConstants;
import app.ui.AppState;
import app.ui.AuthRunnable;
import app.ui.Category;
import app.ui.Channel;
import app.ui.FavoriteClickListener;
import app.ui.PlaybackTimeUtils;
import app.ui.ScheduleList;
import app.ui.SecondaryCategoryAdapter;
import app.ui.StalkerProtocol;
import app.ui.StreamEntry;
import app.ui.XExoDismissListener;
import app.ui.XExoPlayerGuideListener;

import com.google.android.exoplayer2.source.dash.DashMediaSource;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.TimeUnit;
import androidx.core.content.ContextCompat;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.google.android.exoplayer2.BasePlayer;
import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.source.TrackGroup;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.source.hls.DefaultHlsExtractorFactory;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.MappingTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory;
import com.google.android.exoplayer2.upstream.DefaultLoadErrorHandlingPolicy;
import com.google.android.exoplayer2.util.Util;
import com.google.android.exoplayer2.video.VideoListener;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

/**
 * Fields are public and are read and written both on the main thread and from background threads,
 * for example channelCount and downloadRunning in MovieListLoader.doInBackground; views themselves
 * are only changed from main-thread code or through runOnUiThread.
 */
public class XExoPlayerActivity extends Activity {
    /**
     * When true, the next playChannel or startStream enters fullscreen after starting playback,
     * and both reset it to false, so it covers one play request. For temporary-link channels
     * playChannel returns before its reset, so the flag survives until startStream runs, which
     * also clears it when the link request failed.
     */
    public boolean pendingFullscreen;

    /**
     * One queued download: the category whose channel pages are wanted, or null for the genre list
     * itself, and the page range handed to the loader as start and end page indexes.
     */
    public class DownloadRequest {
        public Category category;
        public int start;
        public int end;

        public DownloadRequest(Category category, int start, int end) {
            this.category = category;
            this.start = start;
            this.end = end;
        }

        /**
         * Two requests match when both have no category, whatever their ranges, or when the
         * category ids are equal ignoring case and both page bounds match; a request with a
         * category never matches one without. queueDownload relies on this to drop duplicates,
         * e.g. two rows on page 2 both asking for (2, 3).
         */
        @Override
        public boolean equals(Object object) {
            if (object instanceof DownloadRequest) {
                DownloadRequest other = (DownloadRequest) object;
                if (other.category == null && category == null)
                    return true;
                if (other.category != null && category != null) {
                    boolean match = other.category.id.equalsIgnoreCase(category.id);
                    return match && other.start == start && other.end == end;
                }
            }
            return false;
        }
    }

    /**
     * Screen size in pixels recorded by onCreate, with heights near 1080 or 720 and widths near
     * 1920 or 1280 snapped to those values.
     */
    public static int screenHeight;
    public static int screenWidth;
    public ListView categoryList;
    public ListView channelList;
    public ListView shortEpgList;
    public SurfaceView surfaceView;
    /**
     * Index, in whichever list is showing, of the channel last clicked or stepped to;
     * playNextChannel and playPreviousChannel move it by one. At -1 the first channel-up press
     * plays index 0, since (-1 + 1) is below the size, while channel-down replays currentChannel.
     */
    public int selectedChannelIndex = -1;
    /**
     * Android constructs activities on the main thread, so this Handler posts there; being kept in
     * a field is what lets playChannel cancel pending retries with removeCallbacks.
     */
    public Handler uiHandler = new Handler();
    /**
     * Posted 4 seconds after a player error; it replays whatever currentChannel is when it fires,
     * and playChannel removes it first, so a new channel request cancels a pending retry.
     */
    public Runnable channelRetryRunnable = new Runnable() {
        @Override
        public void run() {
            // retry playing the current channel
            playChannel(currentChannel);
        }
    };
    /**
     * Skips the list-selection restore on exactly one exitFullscreen call; exitFullscreen clears
     * it again every time.
     */
    public boolean skipSelectionRestore = false;
    public Category currentCategory;
    /**
     * Inside this class the simple name ChannelListAdapter means the nested paged adapter below,
     * not the imported app.ui class; the imported one is reached by its full name and backs the
     * favourites list through channelAdapter.
     */
    public ChannelListAdapter channelListAdapter;
    public ArrayAdapter<String> shortEpgAdapter;
    public RelativeLayout channelListLayout;
    public RelativeLayout categoryListLayout;
    public Channel currentChannel;
    /**
     * Channel of the row focused in the channel list; the guide key, the favourite key and
     * ShortEpgLoader read it, and it keeps its value when focus lands on a row whose page has not
     * arrived.
     */
    public Channel focusedChannel;
    public TextView vodDateTime;
    public RelativeLayout topLayout;
    public TextView categoryTitle;
    public TextView fullCategoryTitle;
    public TextView viewingChannelText;
    public TextView viewingChannelProgram;
    public TextView viewingChannelDesc;
    public LinearLayout channelInfoLayout;
    public ImageView channelFullLogo;
    public TextView channelFullName;
    public TextView channelFullProgram;
    public TextView currentProgramDateTime;
    public TextView channelNextFullProgram;
    public TextView nextProgramDateTime;
    public TextView channelFullEpgProgram;
    public TextView channelFullEpgDesc;
    public LinearLayout channelFullEpgLayout;
    public ImageView sampleImage;
    public ImageView timeshiftClockImage;
    public TextView channelResolution;
    /**
     * While true, clicks on channel rows outside fullscreen are ignored; a click in fullscreen
     * still leaves fullscreen.
     */
    public boolean channelClickBlocked = false;
    public DefaultTrackSelector trackSelector;
    public boolean fullscreen;
    /**
     * Stops the hide-controls poll from rescheduling: set when the poll hides the overlay or when
     * the info key opens the full guide panel, and cleared each time a new poll is started.
     */
    public boolean hideTimerCancelled = false;
    /**
     * Polls once a second on a new main-looper Handler until more than 5000 ms have passed since
     * lastInteractionTime, then hides the overlay and the full guide panel. With the last
     * interaction at t = 0 and polls at 1 s, 2 s and so on, the poll at 5 s sees exactly 5000,
     * which is not more, and reposts, so hiding happens at about 6 s.
     */
    public Runnable hideControlsRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                if (SystemClock.uptimeMillis() - lastInteractionTime > 5000) {
                    hideTimerCancelled = true;
                    if (channelInfoLayout != null)
                        channelInfoLayout.setVisibility(View.GONE);
                    hideInfoLayout();
                } else if (!hideTimerCancelled) {
                    new Handler().postDelayed(hideControlsRunnable, 1000);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    };
    /**
     * Uptime of the last fullscreen entry or channel change; it is refreshed without starting a
     * second poll when the overlay is already visible.
     */
    public long lastInteractionTime;
    public boolean showingFavourites = false;
    public FavChannelsDatabase favourites;
    /**
     * Retry counters for the link request and the two channel-page loops; they are fields rather
     * than locals, and each loop resets its own counter to 1 before retrying.
     */
    public int linkRetryCount = 1;
    public int listRetryCount = 1;
    public int emptyResultRetryCount = 1;
    /**
     * Row picked in the category list: 0 loads categories[0], 1 shows favourites, and any k of 2
     * or more loads categories[k - 1], so row 3 loads categories[2].
     */
    public int selectedCategoryIndex;
    public boolean categorySelectionReady;
    /**
     * Uptime of the last category focus change; categorySwitchRunnable waits until it is more than
     * 500 ms old before loading.
     */
    public long lastCategorySelectTime;
    /**
     * Set once categorySwitchRunnable begins loading, which ends its repost chain; a new selection
     * while the busy image is hidden clears it and starts a fresh chain.
     */
    public boolean categoryLoadPending;
    /**
     * Debounces category changes: it reposts itself every 100 ms while the last selection is at
     * most 500 ms old, then loads the category for selectedCategoryIndex and hides the busy image.
     * With selections at 0, 300 and 600 ms and polls every 100 ms from 100 ms, the poll at 1100 ms
     * sees exactly 500 and waits, and the load runs at 1200 ms.
     */
    public Runnable categorySwitchRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                long diff = SystemClock.uptimeMillis() - lastCategorySelectTime;
                if (diff <= 500) {
                    if (!categoryLoadPending)
                        new Handler().postDelayed(categorySwitchRunnable, 100);
                } else {
                    categoryLoadPending = true;
                    sampleImage.setVisibility(View.GONE);
                    try {
                        // Both category branches drop the category's loaded channels, call
                        // Channel.clearAll and empty the pending guide queue before showing it, so
                        // the list restarts from page 0; a censored category goes to the PIN
                        // dialog instead, which repeats the same loading steps after a correct
                        // PIN.
                        if (selectedCategoryIndex == 0) {
                            showingFavourites = false;
                            Category category = AppState.getCategories().get(0);
                            category.channels.clear();
                            Channel.clearAll();
                            AppState.pendingQueue.clear();
                            if (category.censored == 0) {
                                if (channelListAdapter == null) {
                                    channelListAdapter = new ChannelListAdapter(XExoPlayerActivity.this);
                                }
                                channelListAdapter.setCategory(category);
                                // Page (0, 1) is queued when the server total is still 0 or less
                                // than one page is loaded; right after the clear above the
                                // channels list is empty, so this holds whenever rowLimit is
                                // positive.
                                if (category.totalItems == 0 || category.channels.size() < category.rowLimit)
                                    queueDownload(category, 0, 1);
                                channelListAdapter.notifyDataSetChanged();
                                channelList.setAdapter(channelListAdapter);
                                // Without the counter view the runnable ends here, after the
                                // adapter is already in place and the first page queued.
                                if (channelsCount == null)
                                    return;
                                channelCount = category.totalItems;
                                channelsCount.setText("(1/" + channelCount + ")");
                            } else {
                                showLockDialog(category);
                            }
                        } else if (selectedCategoryIndex != 1) {
                            showingFavourites = false;
                            // Rows from 2 on are shifted by one because row 1 is favourites, e.g.
                            // row 4 loads categories[3].
                            Category category = AppState.getCategories().get(selectedCategoryIndex - 1);
                            category.channels.clear();
                            Channel.clearAll();
                            AppState.pendingQueue.clear();
                            if (category.censored == 0) {
                                if (channelListAdapter == null) {
                                    channelListAdapter = new ChannelListAdapter(XExoPlayerActivity.this);
                                }
                                channelListAdapter.setCategory(category);
                                if (category.totalItems == 0 || category.channels.size() < category.rowLimit)
                                    queueDownload(category, 0, 1);
                                channelListAdapter.notifyDataSetChanged();
                                channelList.setAdapter(channelListAdapter);
                                if (channelsCount == null)
                                    return;
                                channelCount = category.totalItems;
                                channelsCount.setText("(1/" + channelCount + ")");
                            } else {
                                showLockDialog(category);
                            }
                        } else {
                            // Favourites come from the local database rather than the server: the
                            // list is rebuilt from getFavChannels and shown through the imported
                            // adapter, and at most one guide fetch is started here, with each
                            // FavouriteEpgUpdater starting the next queued one when it finishes.
                            try {
                                showingFavourites = true;
                                // The paged adapter is detached first, so category rows are not
                                // shown while favourites load.
                                channelList.setAdapter(null);
                                favouriteChannels.clear();
                                AppState.pendingQueue.clear();
                                Channel.clearAll();
                                // Without the database the list is left detached and empty.
                                if (favourites == null)
                                    return;
                                favouriteChannels.addAll(favourites.getFavChannels(AppConstants.appKey));
                                updateFavouriteIds("no");
                                channelAdapter = new app.ui.ChannelListAdapter(XExoPlayerActivity.this,
                                        R.layout.text_item5, favouriteChannels);
                                channelAdapter.notifyDataSetChanged();
                                channelList.setAdapter(channelAdapter);

                                try {
                                    // The queue was emptied a few steps above, so any number taken
                                    // here was added after that clear.
                                    if (!AppState.pendingQueue.isEmpty()) {
                                        String chNumberIs = AppState.pendingQueue.poll();
                                        Log.d("StalkerProtocol", "dequeue the channels epg: " + chNumberIs);
                                        if (chNumberIs != null && !"null".equals(chNumberIs)) {
                                            Channel channel = Channel.findByNumber(chNumberIs);
                                            if (channel != null)
                                                (new Thread(new FavouriteEpgUpdater(XExoPlayerActivity.this, "" + channel.id, channel))).start();
                                        }
                                    }
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }

                                // The counter resets to (1/n) with n the number of favourites,
                                // e.g. (1/7) for seven stored channels.
                                if (channelsCount != null && favouriteChannels != null) {
                                    channelCount = favouriteChannels.size();
                                    channelsCount.setText("(1/" + channelCount + ")");
                                }
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    };
    /**
     * Track lists rebuilt by loadTrackGroups when the first video frame renders; they stay null
     * until then.
     */
    public ArrayList<StreamEntry> audioTracks;
    public ArrayList<StreamEntry> videoTracks;
    public ArrayList<StreamEntry> textTracks;
    public ImageView timeshiftLogo;
    /**
     * Refreshes the header clock every 20 seconds while the activity is alive, as HH:mm | full
     * weekday, dd. full month yyyy; onCreate fills it once and schedules the first run.
     */
    public Runnable clockUpdater = new Runnable() {
        @Override
        public void run() {
            try {
                // update time
                Calendar instance = Calendar.getInstance();
                SimpleDateFormat df = new SimpleDateFormat("HH:mm"); //24 Hours formate
                SimpleDateFormat dt = new SimpleDateFormat("EEEE, dd. MMMM yyyy");
                if (vodDateTime != null)
                    vodDateTime.setText(df.format(instance.getTime()) + " | " + dt.format(instance.getTime()));
                if (!destroyed)
                    new Handler().postDelayed(clockUpdater, 20000);
            } catch (Exception ex) {
                Log.d("Velmo", "Exception in setTime");
            }
        }
    };

    public XExoPlayerActivity() {
        new Handler();
        new Category();
    }

    /**
     * Returns from fullscreen to the preview layout: restores the list selection unless
     * skipSelectionRestore asks to skip it, sizes the surface from dp to pixels, hides the overlay
     * and guide panel, and hands focus back to the channel list so D-pad input moves through rows
     * again.
     */
    public void exitFullscreen() {
        if (!skipSelectionRestore) {
            if (showingFavourites) {
                // The index is restored only while it is still inside the list now showing, which
                // can be shorter after a category switch or a favourite removal.
                if (selectedChannelIndex < favouriteChannels.size())
                    channelList.setSelection(selectedChannelIndex);
            } else {
                if (selectedChannelIndex < channelListAdapter.category.channels.size())
                    channelList.setSelection(selectedChannelIndex);
            }
        }
        skipSelectionRestore = false;
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) surfaceView.getLayoutParams();
        // The preview box is 450 x 253 dp placed 800 dp from the left and 60 dp from the top; at
        // density 1.5 that is 675 x 379 pixels (253 x 1.5 = 379.5, truncated) with margins of 1200
        // and 90.
        layoutParams.width = (int) (450 * metrics.density);
        layoutParams.height = (int) (253 * metrics.density);
        layoutParams.leftMargin = (int) (800 * metrics.density);
        layoutParams.topMargin = (int) (60 * metrics.density);
        channelInfoLayout.setVisibility(View.GONE);
        hideInfoLayout();
        surfaceView.setLayoutParams(layoutParams);
        surfaceView.clearFocus();
        surfaceView.setFocusable(false);
        // Both lists become focusable again, undoing enterFullscreen, and the surface gives up
        // focus so key presses go back to the lists.
        categoryList.setFocusable(true);
        channelList.setFocusable(true);
        fullscreen = false;
        channelList.requestFocus();
        HomeActivity.hideSystemUi(XExoPlayerActivity.this);
    }

    /**
     * Denominator of the (position/total) counter: the category's server total in category views
     * or the favourites count; MovieListLoader also writes it from its background thread.
     */
    public int channelCount;
    /**
     * Favourite channels read from the database; it backs channelAdapter and is the list that
     * selection positions index while showingFavourites is true.
     */
    public Vector<Channel> favouriteChannels = new Vector<>();
    public app.ui.ChannelListAdapter channelAdapter;
    /**
     * One-based position of the focused row, shown as the counter's numerator, e.g. row index 4
     * shows (5/120).
     */
    public int focusedChannelPosition = 0;
    /**
     * Scratch values for the progress calculation, overwritten by epgProgressUpdater, showShortEpg
     * and showEpgText; currentProgramMillis is also the duration shown in curProgDuration.
     */
    public String currentStartTime;
    public String currentTime;
    public long currentProgramMillis;
    public TextView curProgDuration;
    public TextView channelsCount;
    public PlaybackTimeUtils timeCalculator;
    public SeekBar progressBar;
    public SeekBar progressBar2;
    /**
     * Twelve-hour format with AM/PM marker; guide start times are parsed with it and end times are
     * compared as text with the formatted clock, so guide times must use the same hh:mm aa form or
     * parsing throws and the tick is skipped.
     */
    public SimpleDateFormat timeFormat = new SimpleDateFormat("hh:mm aa");
    /**
     * Every 5 seconds it recomputes how far the playing channel is through its first guide entry
     * and sets the fullscreen bar and duration label; it reschedules itself even after an
     * exception until destroyed is set.
     */
    public Runnable epgProgressUpdater = new Runnable() {
        @Override
        public void run() {
            try {
                if (currentChannel != null && currentChannel.epg != null && !currentChannel.epg.items.isEmpty()) {
                    Calendar currentCal = Calendar.getInstance();

                    // reload the epg once the current program has ended
                    if (currentChannel.epg.items.get(0).endTime.equalsIgnoreCase(timeFormat.format(currentCal.getTime()))) {
                        (new Thread(new ChannelEpgLoader(XExoPlayerActivity.this, "" + currentChannel.id, currentChannel))).start();
                    }
                    // Both strings carry only a time of day, so parse yields two instants on the
                    // same base day, and the raw difference turns negative once the clock has
                    // passed midnight.
                    currentStartTime = String.valueOf(currentChannel.epg.items.get(0).startTime);
                    currentTime = timeFormat.format(currentCal.getTime());

                    Date s = timeFormat.parse(currentStartTime);
                    Date c = timeFormat.parse(currentTime);

                    // For a start of 11:30 PM seen at 12:15 AM the raw difference is -83,700,000
                    // ms; division and remainder keep the sign, giving -23 h, -15 min and 0 s,
                    // i.e. -83,700 seconds, and adding 86,400 yields 2,700 seconds, 45 minutes
                    // into the program. Both branches then pass elapsed and total milliseconds to
                    // getPercent.
                    int percent;
                    if ((currentStartTime.contains("PM") || currentStartTime.contains("pm"))
                            && (currentTime.contains("AM") || currentTime.contains("am"))) {
                        // the program started before midnight
                        long difference = c.getTime() - s.getTime();
                        int hours = (int) (difference / (1000 * 60 * 60));
                        int minutes = (int) (difference / (1000 * 60)) % 60;
                        long seconds = (int) (difference / 1000) % 60;
                        String s2 = hours + ":" + minutes + ":" + seconds;

                        difference = TimeUnit.HOURS.toSeconds(hours) + TimeUnit.MINUTES.toSeconds(minutes) + seconds;
                        difference += (24 * 60 * 60);
                        // The code treats duration as seconds and scales it to milliseconds to
                        // match the elapsed time, e.g. 3600 becomes 3,600,000.
                        currentProgramMillis = currentChannel.epg.items.get(0).duration * 1000;
                        percent = timeCalculator.getPercent(difference * 1000, currentProgramMillis);
                    } else {
                        long difference = c.getTime() - s.getTime();
                        int hours = (int) (difference / (1000 * 60 * 60));
                        int minutes = (int) (difference / (1000 * 60)) % 60;
                        long seconds = (int) (difference / 1000) % 60;
                        String s2 = hours + ":" + minutes + ":" + seconds;

                        difference = TimeUnit.HOURS.toSeconds(hours) + TimeUnit.MINUTES.toSeconds(minutes) + seconds;
                        currentProgramMillis = currentChannel.epg.items.get(0).duration * 1000;
                        percent = timeCalculator.getPercent(difference * 1000, currentProgramMillis);
                    }

                    progressBar2.setProgress(percent);

                    // The label shows whole minutes, e.g. 5,400,000 ms becomes 90 Min.
                    if (curProgDuration != null) {
                        curProgDuration.setVisibility(View.VISIBLE);
                        curProgDuration.setText(TimeUnit.MILLISECONDS.toMinutes(currentProgramMillis) + " Min");
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            if (!destroyed) {
                (new Handler()).postDelayed(epgProgressUpdater, 5000);
            }
        }
    };

    /**
     * Set in onDestroy; it stops the clock and progress loops from rescheduling and turns later
     * onChannelListLoaded calls into no-ops.
     */
    public boolean destroyed;
    public Thread streamThread;
    /**
     * Latest channel handed to playChannel; ChannelLinkLoader compares against it, so when two
     * link requests overlap only the newer one may start playback.
     */
    private Channel requestedChannel;
    /**
     * Pending page requests in arrival order; the head is the one running, and it stays in the
     * list until onChannelListLoaded removes it.
     */
    public List<DownloadRequest> downloadQueue = new ArrayList<>();
    public boolean downloadRunning;
    /**
     * Loader for the head request; startNextDownload flags an older task as stopped before
     * replacing it.
     */
    public MovieListLoader movieListTask;
    /**
     * False between onPause and onResume; preparePlayer only prepares a source while it is true,
     * and onActivityResult sets it before replaying.
     */
    public boolean activityVisible;
    /**
     * True until the first showChannels call, which installs the category adapter once.
     */
    public boolean showCategories = true;
    /**
     * Lets onChannelListLoaded play the first channel of the first category one time, on the first
     * load that finds no adapter.
     */
    public boolean autoPlayFirst = true;
    public String lastSubtitle;
    public String lastLabel;

    /**
     * Adds a page request unless an equal one is already queued, then tries to start the head of
     * the queue. getView and getItem call this on every bind of an unloaded row, so the check
     * keeps a page from being queued many times; positions map to pages by integer division, e.g.
     * rowLimit 14 and position 30 ask for (2, 3).
     */
    public void queueDownload(Category category, int startIndex, int endIndex) {
        DownloadRequest downloadRequest = new DownloadRequest(category, startIndex, endIndex);

        boolean toExit = false;
        Iterator<DownloadRequest> iterator = downloadQueue.iterator();
        while (iterator.hasNext()) {
            DownloadRequest queueRequest = iterator.next();
            if (queueRequest.equals(downloadRequest)) {
                toExit = true;
                Log.d("downloads", "found same download item " + startIndex + " " + endIndex);
                break;
            }
        }
        if (!toExit)
            downloadQueue.add(downloadRequest);
        // startNextDownload runs even for a duplicate; it does nothing while a download is
        // running.
        startNextDownload();
    }

    /**
     * Starts the head request when nothing is running; since the head stays queued while it loads,
     * duplicates of the page being fetched are still caught by queueDownload.
     */
    public void startNextDownload() {
        if (!downloadQueue.isEmpty()) {
            if (!downloadRunning) {
                DownloadRequest request = downloadQueue.get(0);
                downloadRunning = true;
                // doInBackground checks stopped only at the end of each retry round, so a flagged
                // task finishes its current request first.
                if (movieListTask != null)
                    movieListTask.stopped = true;
                movieListTask = new MovieListLoader(this, request.category, request.start, request.end);
                movieListTask.execute();
            }
        }
    }

    /**
     * Main-thread completion of a MovieListLoader, which onPostExecute calls even after an
     * authentication failure. It builds or refreshes the paged adapter, removes the finished head
     * of downloadQueue, starts the next request, and starts one guide fetch from the pending
     * queue; each EpgUpdater then takes the next number, so guide data for listed channels arrives
     * one channel at a time.
     */
    public void onChannelListLoaded(Category category) {
        if (!destroyed) {
            try {
                Log.d("StalkerProtocol", "onMovieListDownloaded: called...");
                if (channelsCount != null)
                    channelsCount.setText("(" + focusedChannelPosition + "/" + channelCount + ")");

                if (channelListAdapter == null) {
                    Log.d("StalkerProtocol", "onMovieListDownloaded: called..... adapter if");
                    // A null category means the genre list was just loaded; the first category is
                    // shown and, the first time only, its first channel is played.
                    if (category == null) {
                        category = AppState.getCategories().get(0);

                        try {
                            if (autoPlayFirst) {
                                if (category != null) {
                                    selectedChannelIndex = 0;
                                    // With no channels loaded, get(0) throws and the catch
                                    // swallows it before autoPlayFirst is cleared, so the next
                                    // such load tries again.
                                    Channel c = category.channels.get(0);
                                    if (c != null) {
                                        playChannel(c);
                                    }
                                }
                                autoPlayFirst = false;
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                    if (category != null) {
                        channelListAdapter = new ChannelListAdapter(this);
                        channelListAdapter.setCategory(category);
                        channelList.setAdapter(channelListAdapter);
                    }
                } else {
                    // An existing adapter is only notified, so rows that were blank placeholders
                    // rebind with the newly loaded channels.
                    channelListAdapter.notifyDataSetChanged();
                    int versionSdk = Build.VERSION.SDK_INT;
                    channelList.invalidate();
                }
                // The head is the request startNextDownload started, since only one runs at a
                // time; clearing downloadRunning lets the next one start.
                downloadQueue.remove(0);
                downloadRunning = false;
                startNextDownload();

                try {
                    if (!AppState.pendingQueue.isEmpty()) {
                        String chNumberIs = AppState.pendingQueue.poll();
                        Log.d("StalkerProtocol", "onMovieListDownloaded: dequeue the channels epg: " + chNumberIs);
                        if (chNumberIs != null && !"null".equals(chNumberIs)) {
                            Channel c2 = Channel.findByNumber(chNumberIs);

                            if (c2 != null)
                                (new Thread(new EpgUpdater(XExoPlayerActivity.this, "" + c2.id, c2))).start();
                        }
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                int status = StalkerProtocol.lastError;
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Called from onProgressUpdate once the genre list has been stored. The first call installs
     * the category adapter, titles the screen with the first category name, slides the category
     * panel in and focuses its first row; later calls only make sure a channel adapter exists, or
     * refresh it while a download is running.
     */
    public void showChannels(Category category) {
        if (showCategories) {
            categoryList.setAdapter(new SecondaryCategoryAdapter(this, AppState.getCategoryNames()));
            categoryList.invalidate();
            showCategories = false;
            try {
                AppState.getCategoryNames();
                if (categoryTitle != null && fullCategoryTitle != null) {
                    categoryTitle.setText("Group  |  " + AppState.getCategoryNames().get(0));
                    fullCategoryTitle.setText("Group  |  " + AppState.getCategoryNames().get(0));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            categoryListLayout.setVisibility(View.VISIBLE);
            // The channel panel zooms and the category panel slides up as it appears; onKeyDown
            // and the category list's right key play the reverse animations when it closes.
            Animation slideZoomIn = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.tvlist_zoom_in);
            channelListLayout.startAnimation(slideZoomIn);
            Animation bottomUp = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.bottom_up);
            categoryListLayout.startAnimation(bottomUp);
            categoryList.requestFocus();
            categoryList.setSelection(0);
        } else {
            if (category == null) {
                category = AppState.getCategories().get(0);
            }

            if (channelListAdapter == null && category != null) {
                channelListAdapter = new ChannelListAdapter(this);
                channelListAdapter.setCategory(category);
                channelList.setAdapter(channelListAdapter);
            } else {
                // With an adapter present but no download running there is nothing new to show, so
                // the list is left as it is.
                if (channelListAdapter == null || !downloadRunning)
                    return;
                channelListAdapter.notifyDataSetChanged();
                int versionSdk = Build.VERSION.SDK_INT;
            }
            channelList.invalidate();
        }
    }

    /**
     * Paged view over one category: getCount reports the server's totalItems, so the list is sized
     * for every channel at once, and a position past the loaded channels is drawn blank while it
     * queues the page that holds it. The id "*" takes its own branch, which runs the same steps as
     * the general one.
     */
    public class ChannelListAdapter extends BaseAdapter {
        public Category category;
        public int lastPosition = -1;
        public LayoutInflater inflater;

        public ChannelListAdapter(Context context) {
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            return category.totalItems;
        }

        /**
         * Returns the loaded channel, or null for negative positions, positions past the total,
         * and positions whose page is not loaded yet, after queueing that page.
         */
        @Override
        public Object getItem(int position) {
            if (position < 0)
                return null;
            if (category.id.equalsIgnoreCase("*")) {
                if (position < category.channels.size())
                    return category.channels.get(position);
                if (position >= category.totalItems)
                    return null;
                // Page index of the position, e.g. position 45 with rowLimit 20 is page 2, queued
                // as (2, 3).
                int startIndex = position / category.rowLimit;
                Log.d("StalkerProtocol", "getItem: if " + startIndex);
                queueDownload(category, startIndex, startIndex + 1);
                return null;
            } else {
                if (position < category.channels.size())
                    return category.channels.get(position);
                if (position >= category.totalItems)
                    return null;
                int startIndex = position / category.rowLimit;
                Log.d("StalkerProtocol", "getItem: another if " + startIndex);
                queueDownload(category, startIndex, startIndex + 1);
                return null;
            }
        }

        /**
         * Ids are the positions themselves; the last position asked for is kept in lastPosition.
         */
        @Override
        public long getItemId(int position) {
            this.lastPosition = position;
            int sdk = Build.VERSION.SDK_INT;
            return position;
        }

        /**
         * Binds one row, reusing convertView when given. Loaded rows show name, number, logo, lock
         * mark, current program, a progress bar and duration; rows still waiting for their page
         * are blanked, so a recycled view does not show another channel's name, number, program,
         * progress or duration while the page loads.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            int startIndex;
            if (convertView == null)
                convertView = inflater.inflate(R.layout.text_item5, parent, false);
            TextView textView = (TextView) convertView.findViewById(R.id.chan_name);
            TextView channelNo = (TextView) convertView.findViewById(R.id.chan_number);

            ImageView img = (ImageView) convertView.findViewById(R.id.chan_logo);
            ImageView lockImg = (ImageView) convertView.findViewById(R.id.movie_lock);
            TextView textView2 = (TextView) convertView.findViewById(R.id.chan_epg);
            SeekBar progressBar = (SeekBar) convertView.findViewById(R.id.ch_progressBar);
            TextView textView3 = (TextView) convertView.findViewById(R.id.prog_duration);
            ImageView favImage = (ImageView) convertView.findViewById(R.id.fav_icon);
            if (category.id.equalsIgnoreCase("*")) {
                if (position >= category.channels.size() && position < category.totalItems) {
                    startIndex = position / category.rowLimit;

                    Log.d("StalkerProtocol", "getView: if " + position + " " + category.rowLimit);

                    queueDownload(category, startIndex, startIndex + 1);
                    // the row is shown empty until its page has been loaded
                    textView.setText("");
                    channelNo.setText("");
                    textView2.setText("");
                    progressBar.setProgress(0);
                    textView3.setText("");
                } else {
                    Channel channel = category.channels.get(position);
                    textView.setText(channel.name);
                    if (channel.number != null && !channel.number.isEmpty()) {
                        channelNo.setVisibility(View.VISIBLE);
                        channelNo.setText("" + channel.number);
                    }
                    channel.archive.equals("0");
                    try {
                        RequestCreator request;
                        // Channels without a logo URL show the bundled placeholder; with one, the
                        // placeholder stays until Picasso loads the image into the row.
                        if (channel.logo.isEmpty()) {
                            request = Picasso.with(XExoPlayerActivity.this).load(R.drawable.placefinal2);
                        } else {
                            request = Picasso.with(XExoPlayerActivity.this).load(channel.logo);
                            request.placeholder(R.drawable.placefinal2);
                        }
                        request.into(img);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    if (channel.locked) {
                        lockImg.setVisibility(View.VISIBLE);
                    } else {
                        lockImg.setVisibility(View.GONE);
                    }
                    if (channel.currentProgram.isEmpty() || channel.currentProgram == null) {
                        textView2.setText("  - No Epg");
                    } else
                        textView2.setText("  - " + channel.currentProgram);
                    // A negative stored progress is shown as 0 on the bar.
                    int progress = channel.progress;
                    if (progress < 0)
                        progress = 0;
                    progressBar.setProgress(progress);
                    if (!channel.durationText.isEmpty() && channel.durationText != null) {
                        textView3.setText(channel.durationText);
                    } else {
                        textView3.setText("");
                    }

                    // The favourite mark appears only when the favourites database exists and
                    // AppState.favouriteChannelIds holds this channel's id. updateFavouriteIds fills that
                    // set.
                    if (favourites != null) {
                        if (AppState.favouriteChannelIds != null) {
                            if (!AppState.favouriteChannelIds.isEmpty()) {
                                if (AppState.favouriteChannelIds.contains(channel.id))
                                    favImage.setVisibility(View.VISIBLE);
                                else
                                    favImage.setVisibility(View.GONE);
                            } else {
                                favImage.setVisibility(View.GONE);
                            }
                        } else {
                            favImage.setVisibility(View.GONE);
                        }
                    } else {
                        favImage.setVisibility(View.GONE);
                    }
                }
            } else if (position >= category.channels.size() && position < category.totalItems) {
                startIndex = position / category.rowLimit;
                Log.d("StalkerProtocol", "getView: else " + startIndex);
                queueDownload(category, startIndex, startIndex + 1);
                // the row is shown empty until its page has been loaded
                textView.setText("");
                channelNo.setText("");
                textView2.setText("");
                progressBar.setProgress(0);
                textView3.setText("");
            } else {
                Channel channel = category.channels.get(position);
                textView.setText(channel.name);
                if (channel.number != null && !channel.number.isEmpty()) {
                    channelNo.setVisibility(View.VISIBLE);
                    channelNo.setText("" + channel.number);
                }
                channel.archive.equals("0");
                try {
                    RequestCreator request;
                    if (channel.logo.isEmpty()) {
                        request = Picasso.with(XExoPlayerActivity.this).load(R.drawable.placefinal2);
                    } else {
                        request = Picasso.with(XExoPlayerActivity.this).load(channel.logo);
                        request.placeholder(R.drawable.placefinal2);
                    }
                    request.into(img);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                if (channel.locked) {
                    lockImg.setVisibility(View.VISIBLE);
                } else {
                    lockImg.setVisibility(View.GONE);
                }
                if (channel.currentProgram.isEmpty() || channel.currentProgram == null) {
                    textView2.setText("  - No Epg");
                } else
                    textView2.setText("  - " + channel.currentProgram);
                int progress = channel.progress;
                if (progress < 0)
                    progress = 0;
                progressBar.setProgress(progress);
                if (!channel.durationText.isEmpty() && channel.durationText != null) {
                    textView3.setText(channel.durationText);
                } else {
                    textView3.setText("");
                }

                if (favourites != null) {
                    if (AppState.favouriteChannelIds != null) {
                        if (!AppState.favouriteChannelIds.isEmpty()) {
                            if (AppState.favouriteChannelIds.contains(channel.id))
                                favImage.setVisibility(View.VISIBLE);
                            else
                                favImage.setVisibility(View.GONE);
                        } else {
                            favImage.setVisibility(View.GONE);
                        }
                    } else {
                        favImage.setVisibility(View.GONE);
                    }
                } else {
                    favImage.setVisibility(View.GONE);
                }
            }

            return convertView;
        }

        /**
         * Also records the category as the activity's currentCategory, which playNextChannel uses
         * to decide when and which next page to queue.
         */
        public void setCategory(Category category) {
            this.category = category;
            currentCategory = category;
        }
    }

    /**
     * Asks for the parental PIN before opening a censored category. The entry is trimmed and
     * compared ignoring case with StalkerProtocol.parentPassword; on a match the category is
     * installed as an unlocked one would be and the dialog closes, a mismatch only shows a toast,
     * and cancel only closes the dialog without switching the channel list.
     */
    public void showLockDialog(final Category category2) {
        try {
            final Dialog dialog = new Dialog(this);
            View layout = getLayoutInflater().inflate(R.layout.lock_dialog, null);
            final EditText lockEt = (EditText) layout.findViewById(R.id.lock_et);
            final Button okBtn = (Button) layout.findViewById(R.id.lock_ok_button);
            final Button cnclBtn = (Button) layout.findViewById(R.id.lock_cancel_button);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(layout);
            try {
                dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
            } catch (Exception e) {
                e.printStackTrace();
            }
            okBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (isEmptyText(lockEt, "") || isEmptyText(lockEt)) {
                        Toast.makeText(XExoPlayerActivity.this, "Field cannot be empty", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    String password = StalkerProtocol.parentPassword;

                    if (matchesText(lockEt, password)) {
                        if (channelListAdapter == null) {
                            channelListAdapter = new ChannelListAdapter(XExoPlayerActivity.this);
                        }
                        channelListAdapter.setCategory(category2);
                        // After a correct PIN the first page is queued under the same condition as
                        // in categorySwitchRunnable.
                        if (category2.totalItems == 0 || category2.channels.size() < category2.rowLimit)
                            queueDownload(category2, 0, 1);
                        channelListAdapter.notifyDataSetChanged();
                        channelList.setAdapter(channelListAdapter);

                        if (channelsCount != null) {
                            if (category2 != null) {
                                channelCount = category2.totalItems;
                                channelsCount.setText("(" + 1 + "/" + channelCount + ")");
                            }
                        }
                        if (dialog.isShowing()) {
                            dialog.dismiss();
                        }
                    } else {
                        Toast.makeText(XExoPlayerActivity.this, "Incorrect Pin", Toast.LENGTH_SHORT).show();
                    }
                }
            });
            cnclBtn.setOnClickListener(new View.OnClickListener() {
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
     * Hides only the full guide panel; callers hide channelInfoLayout themselves around this call.
     */
    public final void hideInfoLayout() {
        if (channelFullEpgLayout != null)
            channelFullEpgLayout.setVisibility(View.GONE);
    }

    /**
     * Request 7 is the TV guide started from this screen. onPause released the player while the
     * guide was in front, and onActivityResult runs before onResume, so visibility is set here
     * first, otherwise preparePlayer would skip prepare, and the current channel is replayed.
     * Request 100 refetches the genre list when no categories are stored.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d("StalkerProtocol", "onActivityResult req=" + requestCode + ", res=" + resultCode);
        if (requestCode == 100) {
            if (AppState.getCategories().isEmpty()) {
                queueDownload(null, 0, 1);
            }
        } else if (requestCode == 7) {
            activityVisible = true;
            playChannel(currentChannel);
        }
    }

    /**
     * Builds the screen in a fixed order: window flags and background, favourites database, screen
     * size, periodic tasks, view lookups, a clear of the global category and channel stores, list
     * listeners, and finally queueDownload(null, 0, 1), which starts the first server load. The
     * stores are cleared before that request so the genre list and its first page start from
     * empty.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_x_exo_player);

        try {
            topLayout = (RelativeLayout) findViewById(R.id.top_relative_layout);
            // The background image loads asynchronously; the settings colour is shown while it
            // loads and when it fails, and the catch applies the same colour if the request cannot
            // be built at all.
            Glide.with(this).load(Integer.valueOf(R.drawable.channel_list_background1))
                    .into(new CustomTarget() {
                        @Override
                        public void onResourceReady(Object o, Transition transition) {
                            Drawable drawable = (Drawable) o;
                            topLayout.setBackground(drawable);
                        }

                        @Override
                        public void onLoadStarted(Drawable errorDrawable) {
                            topLayout.setBackgroundColor(ContextCompat.getColor(XExoPlayerActivity.this, R.color.colorSettingBackground));
                        }

                        @Override
                        public void onLoadFailed(Drawable placeholder) {
                            topLayout.setBackgroundColor(ContextCompat.getColor(XExoPlayerActivity.this, R.color.colorSettingBackground));
                        }

                        @Override
                        public void onLoadCleared(Drawable placeholder) {
                        }
                    });
        } catch (Exception e) {
            topLayout.setBackgroundColor(ContextCompat.getColor(XExoPlayerActivity.this, R.color.colorSettingBackground));
            e.printStackTrace();
        }

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().getDecorView().setSystemUiVisibility(8);
        ActionBar actionBar = getActionBar();
        if (actionBar != null)
            actionBar.hide();
        HomeActivity.hideSystemUi(XExoPlayerActivity.this);

        categorySelectionReady = false;
        skipSelectionRestore = false;
        activityVisible = true;
        showingFavourites = false;
        // The database must exist before updateFavouriteIds, which rebuilds the favourite id set
        // only when it does.
        favourites = new FavChannelsDatabase(this);
        updateFavouriteIds("no");
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        Log.d("StalkerProtocol", "metrics density: " + metrics.density);

        final WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        screenHeight = wm.getDefaultDisplay().getHeight();
        Log.d("StalkerProtocol", "Height: " + screenHeight);
        // Reported sizes near a common panel size are snapped to it: a height of 1200 becomes
        // 1080, 700 becomes 720, and anything outside both ranges, such as 2160, is kept.
        if (screenHeight > 1000 && screenHeight < 1400)
            screenHeight = 1080;
        else if (screenHeight > 650 && screenHeight < 800)
            screenHeight = 720;

        screenWidth = wm.getDefaultDisplay().getWidth();
        Log.d("StalkerProtocol", "Width: " + screenWidth);
        // Widths get the same treatment, e.g. 1900 becomes 1920 and 1300 becomes 1280.
        if (screenWidth > 1850 && screenWidth < 2000)
            screenWidth = 1920;
        else if (screenWidth > 1200 && screenWidth < 1350)
            screenWidth = 1280;

        (new Handler()).postDelayed(epgProgressUpdater, 1000);
        // Both bars take a 0 to 100 value; progressBar is set by showShortEpg and showEpgText, and
        // progressBar2 follows the playing channel through showShortEpg and epgProgressUpdater.
        progressBar = (SeekBar) findViewById(R.id.progressBar);
        progressBar.setProgress(0);
        progressBar.setMax(100);
        progressBar2 = (SeekBar) findViewById(R.id.progressBar2);
        progressBar2.setProgress(0);
        progressBar2.setMax(100);

        timeCalculator = new PlaybackTimeUtils();

        new SimpleDateFormat("yyyy-mm-dd hh:mm:ss");
        surfaceView = (SurfaceView) findViewById(R.id.surfaceView);
        Log.d("StalkerProtocol", "onCreate: " + screenWidth * 9 / 16);
        surfaceView.clearFocus();
        surfaceView.setFocusable(false);
        // A click on the surface toggles between the preview box and fullscreen.
        surfaceView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!fullscreen)
                    enterFullscreen();
                else
                    exitFullscreen();
            }
        });
        try {
            vodDateTime = (TextView) findViewById(R.id.vod_date_time);
            Calendar instance = Calendar.getInstance();
            SimpleDateFormat df = new SimpleDateFormat("HH:mm"); //24 Hours formate
            SimpleDateFormat dt = new SimpleDateFormat("EEEE, dd. MMMM yyyy");
            vodDateTime.setText(df.format(instance.getTime()) + " | " + dt.format(instance.getTime()));
            (new Handler()).postDelayed(clockUpdater, 20000);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        sampleImage = (ImageView) findViewById(R.id.sample_img);
        categoryList = (ListView) findViewById(R.id.cat_list);
        channelList = (ListView) findViewById(R.id.chan_list);
        shortEpgList = (ListView) findViewById(R.id.short_epg);
        categoryListLayout = (RelativeLayout) findViewById(R.id.cat_list_layout);
        channelListLayout = (RelativeLayout) findViewById(R.id.chan_list_layout);
        categoryTitle = (TextView) findViewById(R.id.channels_category);
        fullCategoryTitle = (TextView) findViewById(R.id.channels_full_category);
        channelFullEpgProgram = (TextView) findViewById(R.id.channel_full_epg_cur_program);
        channelFullEpgDesc = (TextView) findViewById(R.id.channel_full_epg_cur_program_desc);
        channelFullEpgLayout = (LinearLayout) findViewById(R.id.channel_full_epg_layout);
        channelFullEpgLayout.setVisibility(View.GONE);

        // Right on the category list jumps to the top of the channel list and slides the category
        // panel away; returning false lets the list's own key handling run as well.
        categoryList.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT &&
                        (event.getAction() == KeyEvent.ACTION_DOWN)) {
                    try {
                        Log.d("StalkerProtocol", "onKey: calls");
                        channelList.setSelection(0);
                        channelList.requestFocus();
                        categoryListLayout.setVisibility(View.GONE);
                        Animation slideZoomOut = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.tvlist_zoom_out);
                        channelListLayout.startAnimation(slideZoomOut);
                        Animation bottomDown = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.bottom_down);
                        categoryListLayout.startAnimation(bottomDown);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                return false;
            }
        });

        // Right on the channel list opens the TV guide for the focused row with request code 7;
        // onActivityResult then replays the playing channel, because opening the guide paused this
        // screen and released the player.
        channelList.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT &&
                        (event.getAction() == KeyEvent.ACTION_DOWN)) {
                    try {
                        Log.d("StalkerProtocol", "onKey: calls");
                        if (focusedChannel != null) {
                            Intent intent = new Intent(XExoPlayerActivity.this, TvGuideActivity.class);
                            intent.putExtra("currentChannelObj", focusedChannel);
                            startActivityForResult(intent, 7);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                return false;
            }
        });

        // The short guide list shows at most the first two entries of a schedule and never takes
        // focus.
        shortEpgAdapter = new ArrayAdapter<>(this, R.layout.text_item1);
        shortEpgList.setAdapter(shortEpgAdapter);
        shortEpgList.setFocusable(false);
        viewingChannelText = (TextView) findViewById(R.id.viewing_channel_text);
        viewingChannelProgram = (TextView) findViewById(R.id.viewing_channel_program);
        viewingChannelDesc = (TextView) findViewById(R.id.viewing_channel_desc);
        channelInfoLayout = (LinearLayout) findViewById(R.id.channel_info_layout);
        channelFullLogo = (ImageView) findViewById(R.id.channel_full_logo);
        channelFullName = (TextView) findViewById(R.id.channel_full_name);
        channelFullProgram = (TextView) findViewById(R.id.channel_full_program);
        currentProgramDateTime = (TextView) findViewById(R.id.current_program_date_time);
        channelNextFullProgram = (TextView) findViewById(R.id.channel_next_full_program);
        nextProgramDateTime = (TextView) findViewById(R.id.next_program_date_time);
        timeshiftLogo = (ImageView) findViewById(R.id.timeshift_logo);
        channelResolution = (TextView) findViewById(R.id.channel_resolution);
        curProgDuration = (TextView) findViewById(R.id.cur_prog_duration);
        channelsCount = (TextView) findViewById(R.id.channels_count);
        timeshiftClockImage = (ImageView) findViewById(R.id.timeshift_clock_img);
        // Global stores are cleared so this screen loads its categories and channels afresh from
        // the server.
        AppState.categories.clear();
        Category.clearAll();
        Channel.clearAll();
        AppState.censoredByCategoryTitle.clear();

        // Updates both titles from the row text, then feeds categorySwitchRunnable: if the busy
        // image is already visible a chain is running and only the timestamp moves, otherwise a
        // new chain starts and the image is shown as a busy mark.
        categoryList.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int selIndex, long l) {
                try {
                    TextView title = (TextView) view.findViewById(R.id.cat_name);
                    if (title != null) {
                        if (categoryTitle != null && fullCategoryTitle != null) {
                            if (selIndex == 0) {
                                categoryTitle.setText("Group  |  " + title.getText().toString());
                                fullCategoryTitle.setText("Group  |  " + title.getText().toString());
                            } else {
                                categoryTitle.setText("Group  |  " + title.getText().toString());
                                fullCategoryTitle.setText("Group  |  " + title.getText().toString());
                            }
                        }
                    }
                    // the first selection comes from the list setup and loads nothing
                    if (categorySelectionReady) {
                        selectedCategoryIndex = selIndex;
                        if (sampleImage.getVisibility() == View.VISIBLE) {
                            lastCategorySelectTime = SystemClock.uptimeMillis();
                        } else {
                            categoryLoadPending = false;
                            new Handler().postDelayed(categorySwitchRunnable, 100);
                            lastCategorySelectTime = SystemClock.uptimeMillis();
                            sampleImage.setVisibility(View.VISIBLE);
                        }
                    }
                    categorySelectionReady = true;

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });

        // channel selection with middle button

        channelList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int selIndex, long l) {
                try {
                    // A click in fullscreen only returns to the preview; outside fullscreen the
                    // clicked row is taken from favouriteChannels or the category's loaded
                    // channels and recorded as the selected index.
                    if (fullscreen) {
                        exitFullscreen();
                    } else {
                        if (channelClickBlocked)
                            return;

                        Channel currentChannel2;
                        if (showingFavourites) {
                            currentChannel2 = favouriteChannels.get(selIndex);
                            selectedChannelIndex = selIndex;
                            // Clicking the channel already playing restarts it only if the player
                            // was released. It counts
                            // as the same when the numbers match and the playing name contains the
                            // clicked name, or when the names are equal ignoring case.
                            if (currentChannel2 != null && currentChannel != null
                                    && (currentChannel.number != null && currentChannel.number.equalsIgnoreCase(currentChannel2.number)
                                    && currentChannel.name.toLowerCase().contains(currentChannel2.name.toLowerCase())
                                    || currentChannel.name.equalsIgnoreCase(currentChannel2.name))) {

                                // For the channel already playing: a released player plays it
                                // again, a player in READY state goes fullscreen, and in any other
                                // state nothing happens.
                                if (player == null) {
                                    playChannel(currentChannel2);
                                } else if (player.getPlaybackState() == Player.STATE_READY) {
                                    enterFullscreen();
                                } else {
                                    Log.d("StalkerProtocol", "onItemClick: in else");
                                }

                                return;
                            }
                            Log.d("StalkerProtocol", "ijkVideoView Fav Starts ");
                            playChannel(currentChannel2);
                        } else {
                            // A click on a blank placeholder row throws in get, and the outer
                            // catch ignores the click.
                            currentChannel2 = channelListAdapter.category.channels.get(selIndex);
                            selectedChannelIndex = selIndex;
                            // && binds tighter than ||, so when the playing channel has no number
                            // the test still matches through the name-equality alternative.
                            if (currentChannel2 != null && currentChannel != null
                                    && (currentChannel.number != null && currentChannel.number.equalsIgnoreCase(currentChannel2.number)
                                    && currentChannel.name.toLowerCase().contains(currentChannel2.name.toLowerCase())
                                    || currentChannel.name.equalsIgnoreCase(currentChannel2.name))) {

                                if (player == null) {
                                    playChannel(currentChannel2);
                                } else if (player.getPlaybackState() == Player.STATE_READY) {
                                    enterFullscreen();
                                } else {
                                    Log.d("StalkerProtocol", "onItemClick: in else");
                                }

                                return;
                            }

                            Log.d("StalkerProtocol", "ijkVideoView Starts ");

                            playChannel(currentChannel2);
                        }
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });

        //full epg

        channelList.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int selIndex, long l) {
                try {
                    Log.d("StalkerProtocol", "onItemSelected: called");
                    Channel channel;
                    // Focusing a placeholder row throws in get before anything is assigned, so
                    // focusedChannel and the counter keep their previous values.
                    if (showingFavourites) {
                        channel = favouriteChannels.get(selIndex);
                    } else {
                        channel = channelListAdapter.category.channels.get(selIndex);
                    }
                    focusedChannel = channel;
                    // The numerator is one-based, e.g. index 4 shows (5/channelCount).
                    focusedChannelPosition = selIndex + 1;
                    // A separate thread fetches the short EPG for every focus change. Only the
                    // one for the row still focused updates the preview when it returns.
                    Thread t_short_epg = new Thread(new ShortEpgLoader(XExoPlayerActivity.this, "" + channel.id, channel));
                    t_short_epg.start();

                    try {
                        viewingChannelText.setText(channel.name);
                        if (channelsCount != null) {
                            channelsCount.setText("(" + focusedChannelPosition + "/" + channelCount + ")");
                        }
                        // The clock mark appears for any channel whose archive value is not "0".
                        if (timeshiftClockImage != null) {
                            if (!focusedChannel.archive.equals("0")) {
                                timeshiftClockImage.setVisibility(View.VISIBLE);
                            } else {
                                timeshiftClockImage.setVisibility(View.GONE);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });

        (new Handler()).postDelayed(new Runnable() {
            @Override
            public void run() {
                surfaceView.setVisibility(View.VISIBLE);
            }
        }, 1000);
        // This null-category request starts the first MovieListLoader: genre list, the first
        // category's first page, then onChannelListLoaded.
        queueDownload(null, 0, 1);
        destroyed = false;
        getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
            @Override
            public void onSystemUiVisibilityChange(int visibility) {
                // Whenever the status or navigation bar becomes visible, the system UI is hidden
                // again two seconds later.
                if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0 || (visibility & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) == 0) {
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            HomeActivity.hideSystemUi(XExoPlayerActivity.this);
                        }
                    }, 2000);
                }
            }
        });
    }

    /**
     * Stretches the surface over the whole layout and moves focus to it; the lists become
     * unfocusable, so D-pad presses are no longer taken by them and reach onKeyDown, where up and
     * down change channel. The overlay is shown with a fresh hide poll, or, if already showing,
     * only its timer restarts from now.
     */
    public void enterFullscreen() {
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) surfaceView.getLayoutParams();
        layoutParams.width = RelativeLayout.LayoutParams.MATCH_PARENT;
        layoutParams.height = RelativeLayout.LayoutParams.MATCH_PARENT;
        layoutParams.alignWithParent = true;
        layoutParams.leftMargin = 0;
        layoutParams.topMargin = 0;
        layoutParams.rightMargin = 0;
        surfaceView.setLayoutParams(layoutParams);
        surfaceView.setFocusable(true);
        surfaceView.requestFocus();
        categoryList.setFocusable(false);
        channelList.setFocusable(false);
        fullscreen = true;
        if (channelInfoLayout.getVisibility() == View.VISIBLE) {
            lastInteractionTime = SystemClock.uptimeMillis();
        } else {
            hideTimerCancelled = false;
            new Handler().postDelayed(hideControlsRunnable, 1000);
            lastInteractionTime = SystemClock.uptimeMillis();
            channelInfoLayout.setVisibility(View.VISIBLE);
        }
        HomeActivity.hideSystemUi(XExoPlayerActivity.this);
    }

    /**
     * Rebuilds AppState.favouriteChannelIds from the database and, when reload is "yes" in any
     * case, redraws the paged list so favourite marks update; any other value only refreshes the
     * set.
     */
    public final void updateFavouriteIds(String reload) {
        try {
            // AppState.favouriteChannelIds is the set getView checks for the favourite mark. It is rebuilt
            // only when the database exists.
            if (favourites != null) {
                AppState.favouriteChannelIds.clear();
                AppState.favouriteChannelIds.addAll(favourites.getFavChannelIds(AppConstants.appKey));
            }
            // Without a paged adapter the redraw throws and is swallowed, after the set has
            // already been refreshed.
            if (reload.equalsIgnoreCase("yes")) {
                Log.d("StalkerProtocol", "updateFavouriteChIdsList: called... " + AppState.favouriteChannelIds.size());
                channelListAdapter.notifyDataSetChanged();
                channelList.invalidate();
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Background fetch of one channel's short guide for the favourites list: stores it on the
     * channel, sets its current program title, or "No Epg." for an empty schedule, computes
     * progress on this thread, notifies the favourites adapter on the main thread, then starts a
     * thread for the next queued channel number. The chain ends when the queue is empty or a fetch
     * returns null.
     */
    public class FavouriteEpgUpdater implements Runnable {
        public ScheduleList schedule;
        public String channelId;
        public Channel channel;

        public FavouriteEpgUpdater(XExoPlayerActivity activity, String id, Channel channel) {
            this.channelId = id;
            this.channel = channel;
        }

        @Override
        public void run() {
            try {
                this.schedule = StalkerProtocol.getShortEpg(AuthRunnable.portalMac, AuthRunnable.currentHost(), AuthRunnable.authToken, this.channelId);

                if (schedule == null)
                    return;
                // The guide is stored on the channel before title and progress are derived from
                // its first entry, so a later playChannel within five minutes can reuse it.
                channel.epg = schedule;

                Vector<ScheduleList.Item> sList = schedule.items;
                if (!sList.isEmpty())
                    this.channel.currentProgram = sList.get(0).title;
                else
                    this.channel.currentProgram = "No Epg.";
                XExoPlayerActivity.updateChannelProgress(XExoPlayerActivity.this, schedule, this.channel);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // channelAdapter is an ArrayAdapter subtype and stays null until
                        // favourites are first shown; the check covers that.
                        ArrayAdapter adapter = channelAdapter;
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                });
                try {
                    // Each updater passes the chain on by polling one number and starting a new
                    // thread for it, so guide requests for the list run one after another.
                    if (!AppState.pendingQueue.isEmpty()) {
                        String chNumberIs = AppState.pendingQueue.poll();
                        Log.d("StalkerProtocol", "run: chNumberIs: " + chNumberIs);
                        if (chNumberIs != null && !"null".equals(chNumberIs)) {
                            Channel c2 = Channel.findByNumber(chNumberIs);
                            (new Thread(new FavouriteEpgUpdater(XExoPlayerActivity.this, "" + c2.id, c2))).start();
                        }
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Same chain as FavouriteEpgUpdater for the paged category list; it notifies
     * channelListAdapter instead, so program text and progress appear as each channel's guide
     * arrives.
     */
    public class EpgUpdater implements Runnable {
        public ScheduleList schedule;
        public String channelId;
        public Channel channel;

        public EpgUpdater(XExoPlayerActivity activity, String id, Channel channel) {
            this.channelId = id;
            this.channel = channel;
        }

        @Override
        public void run() {
            try {
                this.schedule = StalkerProtocol.getShortEpg(AuthRunnable.portalMac, AuthRunnable.currentHost(), AuthRunnable.authToken, this.channelId);

                if (schedule == null)
                    return;
                channel.epg = schedule;

                Vector<ScheduleList.Item> sList = this.schedule.items;
                if (!sList.isEmpty())
                    this.channel.currentProgram = sList.get(0).title;
                else
                    this.channel.currentProgram = "No Epg.";
                XExoPlayerActivity.updateChannelProgress(XExoPlayerActivity.this, this.schedule, this.channel);

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        channelListAdapter.notifyDataSetChanged();
                    }
                });
                try {
                    if (!AppState.pendingQueue.isEmpty()) {
                        String chNumberIs = AppState.pendingQueue.poll();
                        Log.d("StalkerProtocol", "run: chNumberIs: " + chNumberIs);
                        if (chNumberIs != null && !"null".equals(chNumberIs)) {
                            Channel c2 = Channel.findByNumber(chNumberIs);
                            (new Thread(new EpgUpdater(XExoPlayerActivity.this, "" + c2.id, c2))).start();
                        }
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Static bridge for callers holding the activity; progress is computed on the calling thread,
     * which for the updaters is their worker thread.
     */
    public static void updateChannelProgress(XExoPlayerActivity activity, ScheduleList schedule, Channel channel) {
        activity.updateChannelProgress(schedule, channel);
    }

    /**
     * Computes progress through the first guide entry with the same midnight handling as
     * epgProgressUpdater and stores it in channel.progress and channel.durationText, which getView
     * reads. A duration of 5400 seconds gives 5,400,000 ms and the text "90 min."; a null or empty
     * schedule leaves the channel unchanged.
     */
    public final void updateChannelProgress(ScheduleList schedule, Channel channel) {
        long difference;
        try {
            if (schedule == null || schedule.items.isEmpty())
                return;
            Calendar currentCal = Calendar.getInstance();
            // Building a local formatter per call keeps worker threads off the shared timeFormat
            // field; SimpleDateFormat instances are not thread-safe.
            SimpleDateFormat timeFormat = new SimpleDateFormat("hh:mm aa");
            String startTime = String.valueOf(schedule.items.get(0).startTime);
            String currentTime = timeFormat.format(currentCal.getTime());

            Date s = timeFormat.parse(startTime);
            Date c = timeFormat.parse(currentTime);

            if ((startTime.contains("PM") || startTime.contains("pm"))
                    && (currentTime.contains("AM") || currentTime.contains("am"))) {
                // the program started before midnight
                difference = c.getTime() - s.getTime();
                int hours = (int) (difference / (1000 * 60 * 60));
                int minutes = (int) (difference / (1000 * 60)) % 60;
                long seconds = (int) (difference / 1000) % 60;
                String s2 = hours + ":" + minutes + ":" + seconds;

                difference = TimeUnit.HOURS.toSeconds(hours) + TimeUnit.MINUTES.toSeconds(minutes) + seconds;
                difference += (24 * 60 * 60);
            } else {
                difference = c.getTime() - s.getTime();
                int hours = (int) (difference / (1000 * 60 * 60));
                int minutes = (int) (difference / (1000 * 60)) % 60;
                long seconds = (int) (difference / 1000) % 60;
                String s2 = hours + ":" + minutes + ":" + seconds;

                difference = TimeUnit.HOURS.toSeconds(hours) + TimeUnit.MINUTES.toSeconds(minutes) + seconds;
            }

            long durationInMillis = schedule.items.get(0).duration * 1000;
            channel.progress = timeCalculator.getPercent(difference * 1000, durationInMillis);
            channel.durationText = TimeUnit.MILLISECONDS.toMinutes(durationInMillis) + " min.";
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Fetches the playing channel's short guide on its own thread and stores it on the channel
     * even if playback has moved on; only the view update is dropped then. showShortEpg fills the
     * list, current and next program, descriptions and both progress bars. A null schedule ends
     * the thread with no change.
     */
    public class ChannelEpgLoader implements Runnable {
        public ScheduleList schedule;
        public XExoPlayerActivity activity;
        public String channelId;
        public Channel channel;

        public ChannelEpgLoader(XExoPlayerActivity activity, String channelId, Channel channel) {
            this.activity = activity;
            this.channelId = channelId;
            this.channel = channel;
        }

        @Override
        public void run() {
            this.schedule = StalkerProtocol.getShortEpg(AuthRunnable.portalMac, AuthRunnable.currentHost(), AuthRunnable.authToken, channelId);
            if (this.schedule == null)
                return;
            this.channel.epg = schedule;
            this.activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The fullscreen EPG fields are filled only if this channel is still playing.
                    if (channel != XExoPlayerActivity.this.currentChannel)
                        return;
                    String txt = XExoPlayerActivity.this.showShortEpg(schedule);
                    if (channel == XExoPlayerActivity.this.currentChannel && txt != null)
                        Log.d("StalkerProtocol", "run: fetch short epg    ");
                }
            });
        }
    }

    /**
     * Fetches the guide for a focused row; showEpgText writes the preview views.
     */
    public class ShortEpgLoader implements Runnable {
        public ScheduleList schedule;
        public XExoPlayerActivity activity;
        public String channelId;
        public Channel channel;

        public ShortEpgLoader(XExoPlayerActivity activity, String channelId, Channel channel) {
            this.activity = activity;
            this.channelId = channelId;
            this.channel = channel;
        }

        @Override
        public void run() {
            this.schedule = StalkerProtocol.getShortEpg(AuthRunnable.portalMac, AuthRunnable.currentHost(), AuthRunnable.authToken, channelId);
            if (this.schedule == null)
                return;
            // The guide is kept on the channel whatever the focus, so playing this channel within
            // five minutes reuses it without a new fetch.
            channel.epg = schedule;
            this.activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (channel != XExoPlayerActivity.this.focusedChannel)
                        return;
                    String txt = XExoPlayerActivity.this.showEpgText(schedule);
                    if (channel == XExoPlayerActivity.this.currentChannel && txt != null)
                        Log.d("StalkerProtocol", "run: fetch short epg    ");
                }
            });
        }
    }

    /**
     * Reports a play event to the server off the main thread; the first argument is the channel id
     * and the second its cmdId, as playChannel and startStream pass them. Failures are only
     * printed.
     */
    public class ChannelInfoTask extends AsyncTask<Integer, Void, String> {
        @Override
        public String doInBackground(Integer... integers) {
            try {
                StalkerProtocol.sendChannelPlayLog(AuthRunnable.portalMac, AuthRunnable.currentHost(), AuthRunnable.authToken, integers[0].intValue(), integers[1].intValue());
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return "";
        }
    }

    /**
     * Sends the stop report that onPause issues after releasing the player; failures are only
     * printed.
     */
    public class ServerPingTask extends AsyncTask<Integer, Void, String> {
        @Override
        public String doInBackground(Integer... integers) {
            try {
                StalkerProtocol.sendStopLog(AuthRunnable.portalMac, AuthRunnable.currentHost(), AuthRunnable.authToken);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return "";
        }
    }

    /**
     * Gets a temporary stream link for a channel whose useHttpTmpLink is set. It authenticates
     * first when no token is held, asks for the link, and repeats the whole round with a fresh
     * handshake when the server answers 403.
     */
    public class ChannelLinkLoader implements Runnable {
        public String link;
        public XExoPlayerActivity activity;
        public String cmd;
        public Channel channel;

        public ChannelLinkLoader(XExoPlayerActivity activity, String cmd, Channel channel) {
            this.activity = activity;
            this.cmd = cmd;
            this.channel = channel;
        }

        @Override
        public void run() {
            this.link = "";
            int run = 0;
            int tries = 0;
            do {
                // A profile result of 2 with credentials configured triggers a login and a second
                // profile check that must return 0; any other non-zero result clears the token and
                // leaves the loop with an empty link.
                if (run != 0 || AuthRunnable.authToken == null) {
                    String token = StalkerProtocol.handshake(AuthRunnable.portalMac, AuthRunnable.currentHost());
                    AuthRunnable.authToken = token;
                    int t = StalkerProtocol.getProfile(AuthRunnable.portalMac, AuthRunnable.currentHost(), token, this.activity);
                    if (t == 2 && AuthRunnable.hostConfig.useCredentials) {
                        if (!StalkerProtocol.doAuth(AuthRunnable.portalMac, AuthRunnable.currentHost(), token, AuthRunnable.hostConfig.username, AuthRunnable.hostConfig.password)
                                || StalkerProtocol.getProfile(AuthRunnable.portalMac, AuthRunnable.currentHost(), token, this.activity) != 0) {
                            AuthRunnable.authToken = null;
                            break;
                        }
                    } else if (t != 0) {
                        AuthRunnable.authToken = null;
                        break;
                    }
                }
                this.link = StalkerProtocol.createChannelLink(AuthRunnable.portalMac, AuthRunnable.currentHost(), AuthRunnable.authToken, this.cmd);
                linkRetryCount = 1;
                // An empty link is requested again at most twice: the first retry raises the
                // counter to 2 and the second retry then breaks, three requests in all.
                while (this.link.isEmpty()) {
                    Log.d("StalkerProtocol", "run: send request again. " + linkRetryCount);
                    this.link = StalkerProtocol.createChannelLink(AuthRunnable.portalMac, AuthRunnable.currentHost(), AuthRunnable.authToken, this.cmd);
                    if (linkRetryCount > 1)
                        break;
                    ++linkRetryCount;
                }

                // ++tries < 2 allows a single extra round: the first 403 makes tries 1 and
                // retries, a second 403 makes it 2 and ends the loop.
                if (StalkerProtocol.lastError == 403 && ++tries < 2) {
                    run = 1;
                } else {
                    run = 0;
                }
            } while (run != 0);
            // startStream runs on the main thread for the latest requested channel, even when
            // authentication failed or the link is still empty. It relies on lastError to decide
            // whether to play.
            this.activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Only the latest request from playChannel may start playback; an answer for a
                    // channel the user has already moved past is dropped.
                    if (channel == requestedChannel)
                        activity.startStream(channel, link);
                }
            });
        }
    }

    /**
     * Creates the player on first use, stops what is playing and builds a media source for the
     * URL; a null or empty URL leaves the player untouched. The source is prepared only while the
     * activity is visible, so a call during pause leaves the player stopped.
     */
    public final void preparePlayer(String url) {
        try {
            if (url != null && !url.isEmpty()) {
                if (player == null) {
                    initPlayer();
                }

                // stop clears the previous source before the new one is built, even when the
                // activity is hidden and no prepare follows.
                player.stop();

                DefaultBandwidthMeter bandwidthMeter = new DefaultBandwidthMeter();

                // Data is read through an HTTP factory with the app's user agent, wrapped in
                // DefaultDataSourceFactory so non-HTTP URIs resolve too.
                DefaultDataSourceFactory dataSourceFactory = new DefaultDataSourceFactory(this, bandwidthMeter, new DefaultHttpDataSourceFactory(Util.getUserAgent(this, "com.example.tvplayer")));

                DefaultExtractorsFactory tsExtractorsFactory = new DefaultExtractorsFactory().setTsExtractorFlags(9);

                String lastPathSegmentString = Uri.parse(url).getLastPathSegment();
                MediaSource mediaSource;
                if (lastPathSegmentString.contains("m3u8")
                        || lastPathSegmentString.contains("m3u")
                        || lastPathSegmentString.contains("M3U8")
                        || lastPathSegmentString.contains("M3U")) {
                    DefaultHlsExtractorFactory extractorFactory = new DefaultHlsExtractorFactory();
                    mediaSource = new HlsMediaSource
                            .Factory(dataSourceFactory)
                            .setExtractorFactory(extractorFactory)
                            .createMediaSource(Uri.parse(url));
                } else if (lastPathSegmentString.contains("mpd")
                        || lastPathSegmentString.contains("MPD")) {
                    mediaSource = new DashMediaSource.Factory(dataSourceFactory)
                            .createMediaSource(Uri.parse(url));
                } else {
                    DefaultExtractorsFactory extractorFactory = tsExtractorsFactory;
                    DefaultLoadErrorHandlingPolicy loadErrorPolicy = new DefaultLoadErrorHandlingPolicy();
                    mediaSource = new ProgressiveMediaSource.Factory(dataSourceFactory, extractorFactory).setLoadErrorHandlingPolicy(loadErrorPolicy).createMediaSource(Uri.parse(url));
                }

                if (activityVisible) {
                    // Both reset flags make the new source start from its default position with
                    // fresh state, and playback begins as soon as it is ready.
                    player.prepare(mediaSource, true, true);
                    player.setPlayWhenReady(true);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Loads either the genre list plus the first page of the first category, when category is
     * null, or one page range of the given category, authenticating first when needed.
     * onProgressUpdate lets the category list appear as soon as genres are stored, before the
     * first page arrives, and on completion onPostExecute hands over to onChannelListLoaded, which
     * frees the queue for the next request.
     */
    public class MovieListLoader extends AsyncTask<String, String, String> {
        public boolean stopped;
        public XExoPlayerActivity activity;
        public int startIndex;
        public int endIndex;
        public Category category;

        public MovieListLoader(XExoPlayerActivity activity, Category category, int startIndex, int endIndex) {
            this.activity = activity;
            this.startIndex = startIndex;
            this.endIndex = endIndex;
            this.category = category;
        }

        @Override
        public String doInBackground(String... params) {
            activity.downloadRunning = true;
            int run = 0;
            int tries = 0;
            do {
                // Authentication mirrors ChannelLinkLoader, but a failure returns at once, so the
                // task finishes through onPostExecute with nothing loaded.
                if (run != 0 || AuthRunnable.authToken == null) {
                    String token = StalkerProtocol.handshake(AuthRunnable.portalMac, AuthRunnable.currentHost());
                    AuthRunnable.authToken = token;

                    int t = StalkerProtocol.getProfile(AuthRunnable.portalMac, AuthRunnable.currentHost(), token, this.activity);
                    if (t == 2 && AuthRunnable.hostConfig.useCredentials) {
                        if (!StalkerProtocol.doAuth(AuthRunnable.portalMac, AuthRunnable.currentHost(), token, AuthRunnable.hostConfig.username, AuthRunnable.hostConfig.password)
                                || StalkerProtocol.getProfile(AuthRunnable.portalMac, AuthRunnable.currentHost(), token, this.activity) != 0) {
                            AuthRunnable.authToken = null;
                            return null;
                        }
                    } else if (t != 0) {
                        AuthRunnable.authToken = null;
                        return null;
                    }
                }
                if (this.category != null) {
                    Log.d("StalkerProtocol", "doInBackground: " + startIndex + " " + endIndex + category.title);
                    // The returned vector is only tested for emptiness here; the adapter reads the
                    // category's own channels list.
                    Vector<Channel> channels = StalkerProtocol.getChannelsOfGenre(AuthRunnable.portalMac, AuthRunnable.currentHost(), AuthRunnable.authToken, this.category, startIndex, endIndex);

                    // An empty page is fetched again up to four times, five requests in all: the
                    // counter reaches 4 after the third retry, and the fourth retry then breaks.
                    emptyResultRetryCount = 1;
                    while (channels.isEmpty()) {
                        Log.e("StalkerProtocol", "doInBackground: empty result " + startIndex + " " + endIndex + " " + emptyResultRetryCount);
                        channels = StalkerProtocol.getChannelsOfGenre(AuthRunnable.portalMac, AuthRunnable.currentHost(), AuthRunnable.authToken, this.category, startIndex, endIndex);
                        if (emptyResultRetryCount > 3)
                            break;
                        ++emptyResultRetryCount;
                    }

                    try {
                        channelCount = category.totalItems;
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }

                    this.category.title.equalsIgnoreCase("ALL");
                } else {
                    Vector<Category> categories = StalkerProtocol.getChannelGenreList(AuthRunnable.portalMac, AuthRunnable.currentHost(), AuthRunnable.authToken);

                    // A 403 allows up to two more rounds: ++tries < 3 holds for tries 1 and 2, so
                    // the third 403 ends the loop. The do-while also ends once stopped is set.
                    if (StalkerProtocol.lastError == 403 && ++tries < 3) {
                        run = 1;
                    } else {
                        run = 0;
                    }
                    // An empty genre list ends the task unless a 403 asked for another round.
                    if (!categories.isEmpty()) {
                        // publishProgress runs showChannels on the main thread with a null
                        // category, so the category list appears before the first page is fetched.
                        AppState.addCategories(categories, XExoPlayerActivity.this);
                        publishProgress(params);
                        Log.d("StalkerProtocol", "doInBackground: " + startIndex + " " + endIndex);
                        if (!AppState.getCategories().isEmpty()) {
                            Vector<Channel> channels = StalkerProtocol.getChannelsOfGenre(AuthRunnable.portalMac, AuthRunnable.currentHost(), AuthRunnable.authToken, AppState.getCategories().get(0), startIndex, endIndex);

                            // Same five-request limit as the single-category path, applied to the
                            // first category.
                            listRetryCount = 1;
                            while (channels.isEmpty()) {
                                Log.e("StalkerProtocol", "doInBackground: empty result " + startIndex + " " + endIndex + " " + listRetryCount);
                                channels = StalkerProtocol.getChannelsOfGenre(AuthRunnable.portalMac, AuthRunnable.currentHost(), AuthRunnable.authToken, AppState.getCategories().get(0), startIndex, endIndex);
                                if (listRetryCount > 3)
                                    break;
                                ++listRetryCount;
                            }

                            try {
                                channelCount = AppState.getCategories().get(0).totalItems;
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                            return null;
                        }
                    }
                }
            } while (run != 0 && !this.stopped);

            return null;
        }

        @Override
        public void onProgressUpdate(String... values) {
            XExoPlayerActivity.this.showChannels(category);
        }

        @Override
        public void onPostExecute(String json) {
            activity.onChannelListLoaded(category);
        }
    }

    /**
     * Main-thread end of ChannelLinkLoader. A non-zero lastError abandons the request and drops
     * any pending fullscreen; otherwise it plays the link, makes the channel current and fetches a
     * fresh guide every time, unlike playChannel, which reuses one younger than five minutes.
     */
    public void startStream(Channel channel, String friendlyString) {
        int error = StalkerProtocol.lastError;
        if (error != 0) {
            pendingFullscreen = false;
            return;
        }
        preparePlayer(friendlyString);

        currentChannel = channel;
        if (pendingFullscreen)
            enterFullscreen();
        (new Thread(new ChannelEpgLoader(this, "" + channel.id, channel))).start();
        try {
            ChannelInfoTask infoTask = new ChannelInfoTask();
            infoTask.execute(channel.id, channel.cmdId);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        pendingFullscreen = false;
    }

    /**
     * Fills the short guide list with at most the first two entries and the fullscreen fields with
     * the current and next program, clearing fields the schedule cannot fill, then recomputes both
     * bars from currentChannel's guide. Given three entries the list shows two lines such as 08:00
     * PM - News, and the returned text is start, end, five spaces and title, e.g. 08:00 PM - 09:00
     * PM     News.
     */
    public String showShortEpg(ScheduleList schedule) {
        Vector<ScheduleList.Item> items = schedule.items;
        shortEpgAdapter.clear();
        String currentTitle = null;
        int index = 0;
        String currentTimes = null;
        String nextTitle = null;
        String nextTimes = null;
        String epgProgress = null;
        String epgDesc = null;
        for (ScheduleList.Item item : items) {
            if (index > 1) {
                break;
            }
            shortEpgAdapter.add(item.startTime + " - " + item.title);
            if (index == 0) {
                epgProgress = item.startTime + " - " + item.endTime + "     " + item.title;
                epgDesc = item.description;
                currentTitle = item.title;
                currentTimes = item.startTime + " - " + item.endTime;
            }
            if (1 == index) {
                nextTitle = item.title;
                nextTimes = item.startTime + " - " + item.endTime;
            }
            index++;
        }

        shortEpgAdapter.notifyDataSetChanged();
        shortEpgList.invalidate();
        if (channelFullEpgProgram != null && channelFullProgram != null && currentProgramDateTime != null && currentTitle != null && currentTimes != null) {
            channelFullProgram.setText(currentTitle);
            currentProgramDateTime.setText(currentTimes);
            channelFullEpgProgram.setText(currentTitle);
        } else {
            channelFullProgram.setText("");
            currentProgramDateTime.setText("");
            channelFullEpgProgram.setText("");
            if (progressBar != null)
                progressBar.setProgress(0);
            if (progressBar2 != null)
                progressBar2.setProgress(0);
        }

        if (channelNextFullProgram != null && nextProgramDateTime != null && nextTitle != null && nextTimes != null) {
            channelNextFullProgram.setText(nextTitle);
            nextProgramDateTime.setText(nextTimes);
        } else {
            channelNextFullProgram.setText("");
            nextProgramDateTime.setText("");
        }

        if (viewingChannelProgram != null && epgProgress != null)
            viewingChannelProgram.setText(epgProgress);
        else viewingChannelProgram.setText("");
        if (channelFullEpgDesc != null && viewingChannelDesc != null && epgDesc != null) {
            viewingChannelDesc.setText(epgDesc);
            channelFullEpgDesc.setText(epgDesc);
        } else {
            viewingChannelDesc.setText("");
            channelFullEpgDesc.setText("");
        }

        // Progress uses currentChannel.epg rather than the schedule passed in; both callers invoke
        // this only when that schedule belongs to the playing channel.
        try {
            if (currentChannel == null || currentChannel.epg == null || currentChannel.epg.items.isEmpty())
                return epgProgress;
            Calendar currentCal = Calendar.getInstance();

            currentStartTime = String.valueOf(currentChannel.epg.items.get(0).startTime);
            currentTime = timeFormat.format(currentCal.getTime());

            Date s = timeFormat.parse(currentStartTime);
            Date c = timeFormat.parse(currentTime);

            long difference;
            if ((currentStartTime.contains("PM") || currentStartTime.contains("pm"))
                    && (currentTime.contains("AM") || currentTime.contains("am"))) {
                // the program started before midnight
                difference = c.getTime() - s.getTime();
                int hours = (int) (difference / (1000 * 60 * 60));
                int minutes = (int) (difference / (1000 * 60)) % 60;
                long seconds = (int) (difference / 1000) % 60;
                String s2 = hours + ":" + minutes + ":" + seconds;

                difference = TimeUnit.HOURS.toSeconds(hours) + TimeUnit.MINUTES.toSeconds(minutes) + seconds;
                difference += (24 * 60 * 60);
            } else {
                difference = c.getTime() - s.getTime();
                int hours = (int) (difference / (1000 * 60 * 60));
                int minutes = (int) (difference / (1000 * 60)) % 60;
                long seconds = (int) (difference / 1000) % 60;
                String s2 = hours + ":" + minutes + ":" + seconds;

                difference = TimeUnit.HOURS.toSeconds(hours) + TimeUnit.MINUTES.toSeconds(minutes) + seconds;
            }
            currentProgramMillis = currentChannel.epg.items.get(0).duration * 1000;
            int percent = timeCalculator.getPercent(difference * 1000, currentProgramMillis);

            progressBar.setProgress(percent);
            progressBar2.setProgress(percent);

            if (curProgDuration != null) {
                curProgDuration.setVisibility(View.VISIBLE);
                curProgDuration.setText(TimeUnit.MILLISECONDS.toMinutes(currentProgramMillis) + " Min");
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return epgProgress;
    }

    /**
     * Preview counterpart of showShortEpg for the focused row: the same two-line list, first-entry
     * text and description, with progress taken from the given schedule and written to progressBar
     * only. It also overwrites currentProgramMillis and the duration label, which
     * epgProgressUpdater sets back to the playing channel's values on its next tick when that
     * channel has a guide.
     */
    public String showEpgText(ScheduleList schedule) {
        Vector<ScheduleList.Item> items = schedule.items;
        shortEpgAdapter.clear();
        String epgProgress = null;
        int index = 0;
        String epgDesc = null;
        for (ScheduleList.Item item : items) {
            if (index > 1) {
                break;
            }
            shortEpgAdapter.add(item.startTime + " - " + item.title);
            if (index == 0) {
                epgProgress = item.startTime + " - " + item.endTime + "     " + item.title;
                epgDesc = item.description;
            }
            index++;
        }

        shortEpgAdapter.notifyDataSetChanged();
        shortEpgList.invalidate();
        if (viewingChannelProgram != null && epgProgress != null) {
            viewingChannelProgram.setText(epgProgress);
        } else {
            viewingChannelProgram.setText("");
            if (progressBar != null)
                progressBar.setProgress(0);
        }
        if (viewingChannelDesc != null && epgDesc != null)
            viewingChannelDesc.setText(epgDesc);
        else viewingChannelDesc.setText("");

        try {
            if (schedule.items.isEmpty())
                return epgProgress;
            Calendar currentCal = Calendar.getInstance();

            currentStartTime = String.valueOf(schedule.items.get(0).startTime);
            currentTime = timeFormat.format(currentCal.getTime());

            Date s = timeFormat.parse(currentStartTime);
            Date c = timeFormat.parse(currentTime);

            long difference;
            if ((currentStartTime.contains("PM") || currentStartTime.contains("pm"))
                    && (currentTime.contains("AM") || currentTime.contains("am"))) {
                // the program started before midnight
                difference = c.getTime() - s.getTime();
                int hours = (int) (difference / (1000 * 60 * 60));
                int minutes = (int) (difference / (1000 * 60)) % 60;
                long seconds = (int) (difference / 1000) % 60;
                String s2 = hours + ":" + minutes + ":" + seconds;

                difference = TimeUnit.HOURS.toSeconds(hours) + TimeUnit.MINUTES.toSeconds(minutes) + seconds;
                difference += (24 * 60 * 60);
            } else {
                difference = c.getTime() - s.getTime();
                int hours = (int) (difference / (1000 * 60 * 60));
                int minutes = (int) (difference / (1000 * 60)) % 60;
                long seconds = (int) (difference / 1000) % 60;
                String s2 = hours + ":" + minutes + ":" + seconds;

                difference = TimeUnit.HOURS.toSeconds(hours) + TimeUnit.MINUTES.toSeconds(minutes) + seconds;
            }
            currentProgramMillis = schedule.items.get(0).duration * 1000;
            int percent = timeCalculator.getPercent(difference * 1000, currentProgramMillis);

            progressBar.setProgress(percent);
            if (curProgDuration != null) {
                curProgDuration.setVisibility(View.VISIBLE);
                curProgDuration.setText(TimeUnit.MILLISECONDS.toMinutes(currentProgramMillis) + " Min");
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return epgProgress;
    }

    /**
     * Setting destroyed first stops the clock and progress loops and turns late
     * onChannelListLoaded calls into no-ops; the running loader is cancelled, so its onPostExecute
     * does not run, and the player is released.
     */
    @Override
    public void onDestroy() {
        destroyed = true;
        if (movieListTask != null)
            movieListTask.cancel(true);
        movieListTask = null;
        if (streamThread != null && streamThread.isAlive())
            streamThread.stop();
        streamThread = null;
        releasePlayer();
        super.onDestroy();
    }

    /**
     * Leaving the screen releases the player rather than pausing it, so coming back needs a new
     * playChannel, which onActivityResult issues for the guide; the stop report goes out on an
     * AsyncTask.
     */
    @Override
    public void onPause() {
        super.onPause();
        try {
            activityVisible = false;
            releasePlayer();
            new ServerPingTask().execute();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Only re-enables preparing; nothing is replayed from here.
     */
    @Override
    public void onResume() {
        super.onResume();
        activityVisible = true;
    }

    /**
     * PIN check: trimmed input compared ignoring case.
     */
    private boolean matchesText(EditText editText, String inputStr) {
        return editText.getText().toString().trim().equalsIgnoreCase(inputStr);
    }

    private boolean isEmptyText(EditText editText, String inputStr) {
        return editText.getText().toString().trim().equalsIgnoreCase(inputStr);
    }

    /**
     * True when the field holds nothing or only whitespace.
     */
    private boolean isEmptyText(EditText editText) {
        return editText.getText().toString().trim().length() == 0;
    }

    /**
     * Two independent chains run for each key: the first handles D-pad up, down and left, the
     * second Back and the app's guide, info, favourite, channel and menu keys; every key except
     * the Back cases that return true also reaches super.onKeyDown. In fullscreen, up plays the
     * next list entry and down the previous one.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        Log.d("StalkerProtocol", "onKeyDown: " + keyCode);
        if (keyCode == KeyEvent.KEYCODE_DPAD_UP && fullscreen) {
            playNextChannel();
        } else if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN && fullscreen) {
            playPreviousChannel();
        } else if (!fullscreen && keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
            // Left outside fullscreen toggles the category panel, focusing the category list when
            // it opens.
            if (categoryListLayout.getVisibility() == View.VISIBLE) {
                categoryListLayout.setVisibility(View.GONE);
                Animation slideZoomOut = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.tvlist_zoom_out);
                channelListLayout.startAnimation(slideZoomOut);
                Animation bottomDown = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.bottom_down);
                categoryListLayout.startAnimation(bottomDown);
            } else {
                categoryListLayout.setVisibility(View.VISIBLE);
                Animation slideZoomIn = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.tvlist_zoom_in);
                channelListLayout.startAnimation(slideZoomIn);
                Animation bottomUp = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.bottom_up);
                categoryListLayout.startAnimation(bottomUp);
                categoryList.requestFocus();
            }
        }

        // Back steps out one level at a time: fullscreen first, then the open category panel, and
        // only then finishes the activity.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (fullscreen) {
                exitFullscreen();
                return true;
            }
            if (categoryListLayout.getVisibility() == View.VISIBLE) {
                categoryListLayout.setVisibility(View.GONE);
                Animation slideZoomOut = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.tvlist_zoom_out);
                channelListLayout.startAnimation(slideZoomOut);
                Animation bottomDown = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.bottom_down);
                categoryListLayout.startAnimation(bottomDown);
                return true;
            }
            finish();
        } else if (keyCode == AppConstants.keyTvGuide) {
            try {
                if (focusedChannel != null) {
                    Intent intent = new Intent(this, TvGuideActivity.class);
                    intent.putExtra("currentChannelObj", focusedChannel);
                    startActivityForResult(intent, 7);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (keyCode == AppConstants.keyInfo) {
            // In fullscreen the info key cycles: with the overlay hidden it opens both the overlay
            // and the full guide panel, with the overlay up but the panel hidden it adds the
            // panel, and with both up it closes both. Showing the panel sets hideTimerCancelled,
            // so a poll that next fires within five seconds of the last interaction ends without
            // hiding anything.
            if (fullscreen) {
                boolean showFullEpg = true;
                if (channelInfoLayout.getVisibility() == View.GONE) {
                    channelInfoLayout.setVisibility(View.VISIBLE);
                } else if (channelFullEpgLayout == null || channelFullEpgLayout.getVisibility() != View.GONE) {
                    channelInfoLayout.setVisibility(View.GONE);
                    hideInfoLayout();
                    showFullEpg = false;
                }
                if (showFullEpg) {
                    if (channelFullEpgLayout != null)
                        channelFullEpgLayout.setVisibility(View.VISIBLE);
                    hideTimerCancelled = true;
                }
            }
        } else if (keyCode == AppConstants.keyFavourite) {
            // Acts on the selected row, or in fullscreen on the playing channel. In a category
            // view it adds the channel unless already stored; in the favourites view it removes
            // it, rebuilds the list from the database, restarts the guide chain and resets the
            // counter to (1/n).
            try {
                if (channelList != null && channelListAdapter != null) {
                    Vector<Channel> channels = showingFavourites ? favouriteChannels : channelListAdapter.category.channels;
                    // getSelectedItemPosition is -1 when nothing is selected; get then throws and
                    // the key does nothing beyond the printed trace.
                    Channel channel = channels.get(channelList.getSelectedItemPosition());
                    if (channel != null) {
                        // in fullscreen the playing channel is used instead of the selected one
                        Channel target = fullscreen ? currentChannel : channel;
                        Context context = fullscreen ? getBaseContext() : this;
                        if (target != null && favourites != null) {
                            if (!showingFavourites) {
                                if (favourites.isFavChannel(target.id, AppConstants.appKey)) {
                                    Toast.makeText(context, "Already In Favorites.", Toast.LENGTH_LONG).show();
                                } else {
                                    favourites.addFavChannel(target, AppConstants.appKey);
                                    Toast.makeText(context, "Added To Favorites.", Toast.LENGTH_LONG).show();
                                }
                            } else {
                                try {
                                    favourites.removeFavChannel(target, AppConstants.appKey);
                                    Toast.makeText(context, "Removed From Favorites.", Toast.LENGTH_LONG).show();
                                    // The list is reloaded from the database rather than edited in
                                    // place, so it shows exactly what remains stored.
                                    favouriteChannels.clear();
                                    favouriteChannels.addAll(favourites.getFavChannels(AppConstants.appKey));
                                    channelAdapter.notifyDataSetChanged();
                                    channelList.invalidate();
                                    try {
                                        if (!AppState.pendingQueue.isEmpty()) {
                                            String chNumberIs = AppState.pendingQueue.poll();
                                            Log.d("StalkerProtocol", "dequeue the channels epg: " + chNumberIs);
                                            if (chNumberIs != null && !"null".equals(chNumberIs)) {
                                                Channel c2 = Channel.findByNumber(chNumberIs);
                                                if (c2 != null)
                                                    (new Thread(new FavouriteEpgUpdater(this, "" + c2.id, c2))).start();
                                            }
                                        }
                                    } catch (Exception ex) {
                                        ex.printStackTrace();
                                    }
                                    if (channelsCount != null && favouriteChannels != null) {
                                        channelCount = favouriteChannels.size();
                                        channelsCount.setText("(1/" + channelCount + ")");
                                    }
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }
                            }
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (keyCode == AppConstants.keyChannelUp && fullscreen) {
            playNextChannel();
        } else if (keyCode == AppConstants.keyChannelDown && fullscreen) {
            playPreviousChannel();
        } else if (keyCode == KeyEvent.KEYCODE_MENU && !fullscreen) {
            if (channelList != null && channelListAdapter != null) {
                Channel channel = (showingFavourites ? favouriteChannels : channelListAdapter.category.channels)
                        .get(channelList.getSelectedItemPosition());
                if (channel != null) {
                    try {
                        if (!fullscreen) {
                            Dialog dialog = new Dialog(this);
                            View layout = getLayoutInflater().inflate(R.layout.custom_tv_dialog, null);
                            Button favouriteBtn = (Button) layout.findViewById(R.id.movies_button);
                            Button guideBtn = (Button) layout.findViewById(R.id.series_button);
                            Button cancelBtn = (Button) layout.findViewById(R.id.cancel_button);
                            if (favourites != null) {
                                favouriteBtn.setText(favourites.isFavChannel(channel.id, AppConstants.appKey) ? "Remove From Favourites"
                                        : "Add To Favourites");
                            }
                            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                            dialog.setContentView(layout);
                            dialog.setCancelable(false);
                            try {
                                dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            cancelBtn.setOnClickListener(new XExoDismissListener(this, dialog));
                            favouriteBtn.setOnClickListener(new FavoriteClickListener(this, channel, dialog));
                            guideBtn.setOnClickListener(new XExoPlayerGuideListener(this, channel, dialog));
                            dialog.show();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Steps to the next entry of the list on screen and plays it, or replays the current channel
     * at the end of the loaded entries. In a category, when the step lands on the last loaded
     * entry and the server has more, the following page is queued: with rowLimit 14, 28 of 100
     * loaded and a step to index 27, page 28 / 14 = 2 is queued as (2, 3). The overlay is then
     * shown or its timer restarted, as in enterFullscreen.
     */
    public void playNextChannel() {
        try {
            Channel nextChannel;
            if (showingFavourites) {
                if ((selectedChannelIndex + 1) < favouriteChannels.size()) {
                    selectedChannelIndex++;
                    nextChannel = favouriteChannels.get(selectedChannelIndex);
                } else {
                    nextChannel = currentChannel;
                }
            } else {
                Category category = channelListAdapter.category;
                // This local count is of loaded channels and hides the channelCount field.
                int channelCount = category.channels.size();
                if ((selectedChannelIndex + 1) < channelCount) {
                    selectedChannelIndex++;

                    Log.d("StalkerProtocol", "playNextChannel: " + selectedChannelIndex + " " + currentCategory.rowLimit);
                    Log.d("StalkerProtocol", "playNextChannel: " + currentCategory.title + " " + channelCount + " " + currentCategory.totalItems);

                    // load the next page before reaching the end of the loaded channels
                    if (channelCount < currentCategory.totalItems) {
                        if ((selectedChannelIndex + 1) == channelCount) {

                            Log.d("StalkerProtocol", "playNextChannel: load data....." + (selectedChannelIndex + 1) + " " + currentCategory.rowLimit);

                            int pageNo = (selectedChannelIndex + 1) / currentCategory.rowLimit;
                            queueDownload(currentCategory, pageNo, pageNo + 1);
                        }
                    }

                    nextChannel = category.channels.get(selectedChannelIndex);
                } else {
                    nextChannel = currentChannel;
                }
            }

            playChannel(nextChannel);
            if (fullscreen) {
                if (channelInfoLayout.getVisibility() == View.VISIBLE) {
                    lastInteractionTime = SystemClock.uptimeMillis();
                } else {
                    hideTimerCancelled = false;
                    new Handler().postDelayed(hideControlsRunnable, 1000);
                    lastInteractionTime = SystemClock.uptimeMillis();
                    channelInfoLayout.setVisibility(View.VISIBLE);
                }
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Entry point for starting a channel. It records the request, cancels any pending error retry
     * and takes the stream address from cmd; channels needing a temporary link go through
     * ChannelLinkLoader and startStream, all others are prepared here and become currentChannel at
     * once. A null channel only clears pendingFullscreen.
     */
    public void playChannel(Channel channel2) {
        if (channel2 != null) {
            if (curProgDuration != null) {
                curProgDuration.setVisibility(View.INVISIBLE);
            }
            if (timeshiftLogo != null) {
                if (!channel2.archive.equals("0"))
                    timeshiftLogo.setVisibility(View.VISIBLE);
                else
                    timeshiftLogo.setVisibility(View.GONE);
            }
            Log.d("Velmo", "inside play channel " + channel2.cmd);
            requestedChannel = channel2;
            uiHandler.removeCallbacks(channelRetryRunnable);
            String friendlyString;
            friendlyString = channel2.cmd;
            int idx = friendlyString.indexOf(" ");
            if (idx > 0) {
                friendlyString = friendlyString.substring(idx + 1);
            }

            Channel channel = channel2;
            // For temporary links only the overlay name and logo change now; currentChannel, the
            // guide and the play report follow in startStream once the link arrives, and
            // pendingFullscreen is left set for it.
            if (channel.useHttpTmpLink) {
                channelFullName.setText(channel2.number + ". " + channel2.name);
                try {
                    RequestCreator request;

                    if (channel.logo.isEmpty()) {
                        request = Picasso.with(XExoPlayerActivity.this).load(R.drawable.placefinal2);
                    } else {
                        request = Picasso.with(XExoPlayerActivity.this).load(channel.logo);
                        request.placeholder(R.drawable.placefinal2);
                        request.error(R.drawable.placefinal2);
                    }
                    request.into(channelFullLogo);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                Log.d("Velmo", "Use temp link ");
                ChannelLinkLoader loader = new ChannelLinkLoader(this, friendlyString, channel);
                Thread myThread = new Thread(loader);
                myThread.start();
                return;
            }

            preparePlayer(friendlyString);

            Log.d("Velmo", "ijkVideoView Actually Starts ");

            currentChannel = channel2;
            channelFullName.setText(channel2.number + ". " + channel2.name);
            try {
                RequestCreator request;

                if (channel2.logo.isEmpty()) {
                    request = Picasso.with(XExoPlayerActivity.this).load(R.drawable.placefinal2);
                } else {
                    request = Picasso.with(XExoPlayerActivity.this).load(channel2.logo);
                    request.placeholder(R.drawable.placefinal2);
                    request.error(R.drawable.placefinal2);
                }
                request.into(channelFullLogo);
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (pendingFullscreen) {
                enterFullscreen();
            }

            Log.d("Velmo", "at the end of play channel ");

            // an epg loaded less than five minutes ago is reused
            if (channel2.epg != null && (System.currentTimeMillis() - channel2.epg.lastUpdate.getTime()) <= (5 * 60 * 1000)) {
                showShortEpg(channel2.epg);
            } else {
                // An older or missing guide is fetched on a thread, and ChannelEpgLoader shows it
                // if this channel is still playing.
                ChannelEpgLoader epgLoader = new ChannelEpgLoader(this, "" + channel2.id, channel2);
                Thread myThread = new Thread(epgLoader);
                myThread.start();
            }

            try {
                ChannelInfoTask infoTask = new ChannelInfoTask();
                infoTask.execute(channel2.id, channel2.cmdId);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        pendingFullscreen = false;
    }

    /**
     * Mirror of playNextChannel without paging: at index 0 or -1 it replays the current channel,
     * otherwise it steps back one and plays that entry, then handles the overlay the same way.
     */
    public void playPreviousChannel() {
        try {
            Channel nextChannel;
            if (showingFavourites) {
                if (!((selectedChannelIndex - 1) >= 0)) {
                    nextChannel = currentChannel;
                } else {
                    selectedChannelIndex--;
                    nextChannel = favouriteChannels.get(selectedChannelIndex);
                }
            } else {
                Category category = channelListAdapter.category;
                if (!((selectedChannelIndex - 1) >= 0)) {
                    nextChannel = currentChannel;
                } else {
                    selectedChannelIndex--;
                    nextChannel = category.channels.get(selectedChannelIndex);
                }
            }

            playChannel(nextChannel);
            if (fullscreen) {
                if (channelInfoLayout.getVisibility() == View.VISIBLE) {
                    lastInteractionTime = SystemClock.uptimeMillis();
                } else {
                    hideTimerCancelled = false;
                    new Handler().postDelayed(hideControlsRunnable, 1000);
                    lastInteractionTime = SystemClock.uptimeMillis();
                    channelInfoLayout.setVisibility(View.VISIBLE);
                }
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    // video player
    public SimpleExoPlayer player;

    /**
     * Stops and frees the player and nulls the field, so the next preparePlayer builds a new one
     * through initPlayer; the null check makes a second call do nothing.
     */
    public void releasePlayer() {
        if (player != null) {
            player.stop();
            player.release();
            player = null;
        }
    }

    /**
     * Builds a player with adaptive track selection and default buffering that draws into
     * surfaceView, then attaches two listeners: errors flash the overlay and schedule
     * channelRetryRunnable after 4 seconds, READY shows the video size, and the first rendered
     * frame collects the available tracks. trackSelector is kept in a field so loadTrackGroups can
     * read the mapped track info later.
     */
    public final void initPlayer() {
        AdaptiveTrackSelection.Factory trackSelectionFactory = new AdaptiveTrackSelection.Factory();

        trackSelector = new DefaultTrackSelector(trackSelectionFactory);

        DefaultLoadControl loadControl = new DefaultLoadControl();

        player = new SimpleExoPlayer.Builder(this, new DefaultRenderersFactory(this, 2)).setTrackSelector(trackSelector).setLoadControl(loadControl).build();

        player.setVideoScalingMode(1);
        player.setVideoSurfaceView(surfaceView);
        SimpleExoPlayer eventPlayer = player;
        Player.EventListener eventListener = new Player.EventListener() {

            @Override
            public void onPlayerError(ExoPlaybackException error) {
                Log.d("StalkerProtocol", "onPlayerError: called");
                // Only a hidden overlay is flashed for 2 seconds; one already showing keeps its
                // own timing.
                if (channelInfoLayout.getVisibility() == View.GONE) {
                    channelInfoLayout.setVisibility(View.VISIBLE);
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            channelInfoLayout.setVisibility(View.GONE);
                            hideInfoLayout();
                        }
                    }, 2000);
                }

                // Repeated errors can post several retries; the first to run calls playChannel,
                // which removes the rest.
                if (player != null && currentChannel != null) {
                    uiHandler.postDelayed(channelRetryRunnable, 4000);
                }
            }

            @Override
            public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
                // show the video size once the player is ready
                if (playbackState != Player.STATE_BUFFERING && playbackState == Player.STATE_READY) {
                    if (player != null && channelResolution != null) {
                        try {
                            Log.d("StalkerProtocol", "onPlayerStateChanged: " + player.getVideoFormat().width);
                            Log.d("StalkerProtocol", "onPlayerStateChanged: " + player.getVideoFormat().height);
                            // The label reads width x height of the current video format, e.g.
                            // 1920 x 1080; a stream with no video format throws here and the label
                            // keeps its old text.
                            resolution = player.getVideoFormat().width + " x " + player.getVideoFormat().height;
                            channelResolution.setText(resolution);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                }
            }

            @Override
            public void onSeekProcessed() {
            }

            @Override
            public void onRepeatModeChanged(int state) {
            }

            @Override
            public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {
            }

            @Override
            public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {
            }

            @Override
            public void onTimelineChanged(Timeline timeline, Object manifest, int reason) {
            }

            @Override
            public void onLoadingChanged(boolean shuffleModeEnabled) {
            }

            @Override
            public void onPositionDiscontinuity(int repeatMode) {
            }

            @Override
            public void onShuffleModeEnabledChanged(boolean isLoading) {
            }
        };
        eventPlayer.addListener(eventListener);

        SimpleExoPlayer videoPlayer = player;
        VideoListener videoListener = new VideoListener() {
            @Override
            public void onRenderedFirstFrame() {
                Log.e("StalkerProtocol", "play");
                // Tracks are gathered once the first frame is on screen, when the selector's
                // mapped info describes the playing stream.
                loadTrackGroups(trackSelector.getCurrentMappedTrackInfo());
            }

            @Override
            public void onSurfaceSizeChanged(int width, int height) {
                VideoListener.super.onSurfaceSizeChanged(width, height);
            }

            @Override
            public void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio) {
            }
        };
        videoPlayer.addVideoListener(videoListener);
    }

    public String resolution;

    /**
     * Rebuilds the audio, video and text lists from the mapped track info, one entry per format:
     * audio and text labelled by language, video by bitrate. Entries store the group index, group
     * array and renderer index, so formats of one group share a group index, e.g. three video
     * renditions in group 0 give three entries with index 0 and their bitrates as labels. Null
     * info leaves all three lists empty.
     */
    public final void loadTrackGroups(MappingTrackSelector.MappedTrackInfo mappedTrackInfo2) {
        textTracks = new ArrayList<>();
        audioTracks = new ArrayList<>();
        videoTracks = new ArrayList<>();
        if (mappedTrackInfo2 == null)
            return;

        for (int rendererIndex = 0; rendererIndex < mappedTrackInfo2.getRendererCount(); rendererIndex++) {

            TrackGroupArray trackGroupArray = mappedTrackInfo2.getTrackGroups(rendererIndex);
            for (int i = 0; i < trackGroupArray.length; i++) {
                TrackGroup trackGroup = trackGroupArray.get(i);
                for (int j = 0; j < trackGroup.length; j++) {
                    Format format = trackGroup.getFormat(j);

                    // renderer types: 1 audio, 2 video, 3 text
                    switch (player.getRendererType(rendererIndex)) {
                        case 1:
                            audioTracks.add(new StreamEntry(i, trackGroupArray, rendererIndex, format.language));
                            break;
                        case 2:
                            videoTracks.add(new StreamEntry(i, trackGroupArray, rendererIndex, String.valueOf(format.bitrate)));
                            break;
                        case 3:
                            /* EIA-608 is invalid MIME type */
                            if (!format.sampleMimeType.equals("application/cea-608")) {
                                textTracks.add(new StreamEntry(i, trackGroupArray, rendererIndex, format.language));
                            }
                            break;
                    }
                }
            }
        }

        // When any text track exists, an extra entry with group and renderer index -1 and no group
        // array is put first.
        if (textTracks.size() > 0) {
            textTracks.add(0, new StreamEntry(-1, null, -1, "dddddd"));
        }
    }
}

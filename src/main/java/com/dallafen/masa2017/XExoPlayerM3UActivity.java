package com.dallafen.masa2017;

import com.android.volley.toolbox.Volley;
import app.common.util.text.LogHelper;
import android.app.ActionBar;
import android.app.Dialog;
import android.app.UiModeManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import app.ui.SecondaryCategoryAdapter;
import app.ui.CategoryLockAdapter;
import app.channels.ui.ChannelListAdapter;
import app.channels.ui.ShortEpgAdapter;
import app.channels.ui.TvEpgAdapter;
import app.database.CategoryOrderDb;
import app.database.FavouritesDb;
import app.database.PlayerCategoryDb;
import app.database.RecentChannelDb;
import app.ui.AppConstants;
import app.ui.ChannelStore;
import app.ui.AppState;
import app.ui.PlaybackTimeUtils;
import app.ui.StalkerProtocol;
import app.ui.StreamEntry;
import app.ui.model.Channel;
import app.ui.model.ChannelGroup;
import app.ui.model.EpgEntry;

import com.google.android.exoplayer2.source.dash.DashMediaSource;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.ui.SubtitleView;


import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedList;
import java.util.TimeZone;
import java.util.Vector;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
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
import com.google.android.exoplayer2.ui.CaptionStyleCompat;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory;
import com.google.android.exoplayer2.upstream.DefaultLoadErrorHandlingPolicy;
import com.google.android.exoplayer2.video.VideoListener;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

public class XExoPlayerM3UActivity extends AppCompatActivity {
    private static final String TAG = "XExoPlayerM3UActivity";
    /**
     * Request code checked in onActivityResult; a result with this code clears resultPending and
     * releasedOnPause and plays currentChannel again with playWhenVisible set.
     */
    private static final int REQ_VIEW = 12219;
    /**
     * Static display size in pixels, written by each onCreate. Height is snapped to 1080 when
     * strictly between 1000 and 1400 and to 720 when strictly between 650 and 800; width to 1920
     * between 1850 and 2000 and to 1280 between 1200 and 1350. Other values are kept as read, so a
     * 1032-pixel height becomes 1080 while 900 stays 900.
     */
    public static int screenHeight;
    public static int screenWidth;
    /**
     * Static and created in onCreate only when null, so one FavouritesDb is shared by every later
     * instance of this activity in the process. Favourite keys are AppConstants.expiryDateKey
     * followed by the channel name written by the long-press dialog.
     */
    public static FavouritesDb favourites;
    public ListView shortEpgList;
    /**
     * Only one of the two short EPG adapters is created: onCreate builds the TV one or the phone
     * one depending on HomeActivity.isTvMode, and both are given epgEntries. The EPG loaders pick
     * the adapter to notify with an isTvMode check of their own.
     */
    public ShortEpgAdapter shortEpgAdapter;
    public TvEpgAdapter shortEpgAdapterTv;
    /**
     * Volley queue created lazily by the first EPG loader that runs and stopped in onDestroy;
     * every EPG request goes through it.
     */
    public RequestQueue requestQueue;
    /**
     * serverZone, localZone, timeFormatter and dateFormatter are set in onCreate only on API 26
     * and later, since java.time is only available there, and only the API 26+ EpgEntry.fromJson
     * path reads them.
     */
    public ZoneId serverZone;
    public ZoneId localZone;
    public DateTimeFormatter timeFormatter;
    public DateTimeFormatter dateFormatter;
    /**
     * currentDate, nowCalendar and epgCalendar are refreshed at the start of each EPG load and
     * handed to EpgEntry.fromJson; currentDate is today in the yyyy-MM-dd pattern of dateFormat.
     */
    public String currentDate;
    public SimpleDateFormat dateFormat;
    public SimpleDateFormat timeFormat;
    public Calendar nowCalendar;
    public Calendar epgCalendar;
    /**
     * epgTitle, epgDetail, currentChannelName, currentTimeRange, nextChannelName and nextTimeRange
     * describe the playing channel: they are nulled when loadCurrentEpg or loadEpgLegacy sends its
     * request and filled from the first two listings of the response. A field still null when the
     * response is handled blanks its label.
     */
    public String epgTitle;
    public String epgDetail;
    public String currentChannelName;
    public String currentTimeRange;
    public String nextChannelName;
    public String nextTimeRange;
    /**
     * epgStart, nowTimeString and epgEnd hold the HH:mm strings parsed by the last progress
     * calculation; each run overwrites them.
     */
    public String epgStart;
    public String nowTimeString;
    /**
     * Length in milliseconds of the playing programme, written by epgRefreshRunnable on each run
     * that has a listing.
     */
    public long programDuration;
    public String epgEnd;
    /**
     * Title of the current programme from the latest EPG response, passed to
     * Channel.setCurrentProgram for the channel's list row; reset to an empty string when each
     * request is sent.
     */
    public String epgChannelName;
    /**
     * Holds the last played category id, category name and channel name; onCreate reads it to
     * reopen the last channel, and rememberLastPlayed writes it on every playChannel.
     */
    public RecentChannelDb lastPlayedStore;
    /**
     * Id and name of the category whose channels were last loaded into channels, "0" and
     * "Favourite" for favourites. rememberLastPlayed saves these with the channel, so a channel
     * played from search results is saved under the category loaded before the search.
     */
    public String categoryId;
    public String categoryName;
    /**
     * True after onCreate. The first time LEFT opens the category panel outside full screen it
     * selects index 1, the first category after favourites, and clears the flag; restoring a saved
     * channel clears it too.
     */
    public boolean skipFirstSelection;
    public TextView nextProgramText;
    public TextView nextProgramTimeText;
    public TextView currentProgramTimeText;
    public TextView programText;
    public TextView descriptionText;
    public TextView durationText;
    public LinearLayout epgLayout;
    public ListView categoryList;
    public ListView channelList;
    /**
     * While true, onRestart and onResume do not replay currentChannel; onActivityResult for
     * REQ_VIEW clears it.
     */
    public boolean resultPending;
    public ChannelListAdapter channelAdapter;
    public ImageView selectionSampleImage;
    public TextView qualityText;
    /**
     * selectionTime and selectionPlayed pair with selectionDelayRunnable: selectionTime is
     * refreshed on each channel-list selection and selectionPlayed ends the polling once the
     * channel has been played.
     */
    public long selectionTime;
    public TextView viewingChannelText;
    public boolean selectionPlayed;
    public ImageView channelLogo;
    public TextView channelFullName;
    public Channel selectedChannel;
    public TextView channelFullProgram;
    /**
     * When false, the next channel-list selection event does not schedule playback. exitFullscreen
     * clears it before moving the list selection, and both onItemSelected and a 700 ms timer set
     * it back.
     */
    public boolean selectionEnabled;
    /**
     * Overlay with logo, name, programme and quality of the playing channel; infoHideRunnable
     * hides it about five seconds after infoShowTime.
     */
    public View channelInfoLayout;
    public SeekBar progressBar;
    public SeekBar nextProgressBar;
    public RelativeLayout categoryLayout;
    public RelativeLayout channelListLayout;
    public LinearLayout forwardBackwardLayout;
    public TextView secForwardText;
    /**
     * forwardSeconds and backwardSeconds accumulate the pending seek offset in seconds while the
     * seek overlay is up. LEFT lowers backwardSeconds by 10 per press, so it is negative, and
     * seekRunnable applies the offset and resets both to 0.
     */
    public int forwardSeconds;
    /**
     * preparePlayback prepares and starts the player only while this is true. onPause clears it,
     * so a redirect lookup that finishes after the activity is paused does not start playback;
     * onResume, onRestart and onActivityResult set it again.
     */
    public boolean playWhenVisible;
    public int backwardSeconds;
    public SimpleExoPlayer player;
    public boolean seekForward;
    public PlayerView playerView;
    public boolean seekBackward;
    public SubtitleView subtitleView;
    /**
     * seekStartTime and seekPending drive seekRunnable: seekStartTime is the time of the last LEFT
     * press and seekPending stops the poll once the seek has been applied.
     */
    public long seekStartTime;
    public DefaultTrackSelector trackSelector;
    public boolean seekPending;
    /**
     * Track lists rebuilt by buildTrackList when the first frame renders: audio and text entries
     * are labelled with the format language, video entries with the bitrate as text.
     */
    public ArrayList<StreamEntry> audioTracks;
    public PlaybackTimeUtils progressCalculator;
    public ArrayList<StreamEntry> textTracks;
    public TextView channelCategoryText;
    public ArrayList<StreamEntry> videoTracks;
    public TextView channelFullCategoryText;
    public CategoryOrderDb categoryStore;
    public TextView dateTimeText;
    /**
     * Opened in loadCategories; its "catptable" list decides whether a stored category that has
     * vanished from the current groups is kept.
     */
    public PlayerCategoryDb dbHelper;
    public ImageView epgSampleImage;
    /**
     * channelKeyTime and channelKeyHandled pair with channelKeyRunnable, debouncing UP and DOWN in
     * the channel list before the EPG of the row under the selection is loaded.
     */
    public long channelKeyTime;
    public boolean channelsLoading;
    public boolean channelKeyHandled;
    /**
     * Set false in onCreate. preparePlayback only shows videoViewLayout when this is true;
     * reaching state 3 or rendering the first frame hides it again.
     */
    public boolean videoLayoutVisible;
    public RelativeLayout videoViewLayout;
    /**
     * True while the player fills the screen; it changes how the D-pad, BACK and list clicks
     * behave and blocks category loads.
     */
    public boolean fullscreen;
    /**
     * One-shot request for playChannel to enter full screen; playChannel resets it to false on
     * every call, even with a null channel.
     */
    public boolean fullscreenOnPlay;
    public ImageView playingSampleImage;
    /**
     * currentChannel is the channel being played and the one retryRunnable and the EPG refresh
     * use; focusedChannel is the first or last selected row of the list; selectedChannel is the
     * last row reported by the channel list's selection listener.
     */
    public Channel currentChannel;
    /**
     * epgSampleTime and epgSampleDone pair with epgSampleRunnable, which loads the playing
     * channel's EPG 700 ms after the last playChannel call.
     */
    public long epgSampleTime;
    public Channel focusedChannel;
    public boolean epgSampleDone;
    public String username;
    public String password;
    public RelativeLayout topLayout;
    /**
     * False until the category list reports its first selection. That first event only updates
     * labels, so the selection made when the adapter is attached does not reload channels; later
     * events schedule categoryLoadRunnable.
     */
    public boolean categoryListReady;
    public TextView channelCountText;
    public int channelCount;
    public String resolutionString;
    public TextView channelResolutionText;
    public ImageView timeshiftLogo;
    /**
     * Created in onCreate, passed to LogHelper.displayInfo, and read for densityDpi in the
     * isTvMode checks and for density in exitFullscreen.
     */
    public DisplayMetrics displayMetrics;
    public boolean isTablet;
    public UiModeManager uiModeManager;
    public ImageView categorySampleImage;
    /**
     * categoryKeyTime and categorySampleDone pair with categoryLoadRunnable, which loads a
     * category 500 ms after the last category-list selection.
     */
    public long categoryKeyTime;
    public boolean categorySampleDone;
    /**
     * Index into categoryNames of the category to load; index 0 is the favourites entry that
     * loadCategories inserts.
     */
    public int selectedCategory;
    /**
     * False until the first RIGHT press from the category list. That first press only moves focus;
     * each later one also plays the first channel of the list.
     */
    public boolean channelPlayedOnce;
    /**
     * Set in onDestroy; clockRunnable and epgRefreshRunnable check it before reposting, which ends
     * their loops.
     */
    public boolean destroyed;
    /**
     * Time of the last show or refresh of channelInfoLayout, checked by infoHideRunnable.
     */
    public long infoShowTime;
    /**
     * Plays selectedChannel once more than 500 ms pass with no new channel-list selection. It
     * polls every 100 ms and measures from selectionTime, so scrolling with events at 0, 300 and
     * 600 ms plays only the row reached last, on the poll near 1200 ms. Hiding
     * selectionSampleImage marks the debounce as finished, so the next selection starts a new
     * poll.
     */
    public Runnable selectionDelayRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                if ((SystemClock.uptimeMillis() - selectionTime) > 500L) {
                    selectionPlayed = true;
                    selectionSampleImage.setVisibility(View.GONE);
                    try {
                        Log.d(TAG, "run: Play selected one...");
                        if (selectedChannel != null) {
                            playChannel(selectedChannel);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else if (!selectionPlayed) {
                    // Too soon: poll again in 100 ms unless the selection has already been played.
                    new Handler().postDelayed(selectionDelayRunnable, 100L);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };
    /**
     * Programmes shown in the short EPG list, the Vector handed to whichever adapter onCreate
     * builds. The loaders clear and refill this same instance and then call notifyDataSetChanged;
     * the last response to arrive wins, whether it is for the playing channel or a focused row.
     */
    public Vector<EpgEntry> epgEntries = new Vector<>();
    /**
     * epgLine and epgDesc are the first listing's text for the focused row, set by
     * loadEpgForChannel and loadEpgLegacyForChannel.
     */
    public String epgLine = null;
    public String epgDesc = null;
    /**
     * Both formatters use the 24-hour HH:mm pattern. epgTimeFormatter parses programme times for
     * the progress bars; hourMinuteFormatter is handed to the legacy EpgEntry.fromJson.
     */
    public SimpleDateFormat hourMinuteFormatter = new SimpleDateFormat("HH:mm");
    public SimpleDateFormat epgTimeFormatter = new SimpleDateFormat("HH:mm");
    /**
     * Filled by initKeySequence with five fixed values.
     */
    public Vector<Integer> keySequence = new Vector<>();
    /**
     * Rows of the channel list. This field is assigned once in the constructor and passed to every
     * ChannelListAdapter, so loads clear and refill it in place before notifyDataSetChanged.
     */
    public Vector<Channel> channels;
    /**
     * Delay in milliseconds before retryRunnable replays the current channel after an error, a
     * buffering state or an end of stream.
     */
    public int retryDelay;
    /**
     * Main-thread Handler used for retries. Retries are posted and removed through this one
     * instance because removeCallbacks only removes callbacks posted through the Handler it is
     * called on; the other runnables use fresh Handlers and stop through their flags instead.
     */
    public Handler handler;
    public Runnable retryRunnable;
    /**
     * Cleared after each exitFullscreen; while it is false, exitFullscreen moves the list
     * selection back to selectedChannelIndex.
     */
    public boolean skipSelectionSync;
    /**
     * Position in channels of the row being zapped from; -1 until a list is shown. nextChannel and
     * previousChannel step from it, so from -1 the first UP in full screen plays index 0.
     */
    public int selectedChannelIndex;
    /**
     * True while the long-press favourites dialog is open; onItemClick ignores clicks until OK or
     * Cancel clears it.
     */
    public boolean longPressActive;
    /**
     * True while channels holds the favourites list; the long-press dialog then only offers
     * removal and rebuilds the list.
     */
    public boolean favouriteMode;
    public String longPressChannelName;
    /**
     * 1-based position shown in the "(n / total)" counter next to channelCount.
     */
    public int channelNumber;
    public Runnable categoryLoadRunnable;
    public Runnable clockRunnable;
    /**
     * Stops infoHideRunnable from reposting. It is set when the panel is auto-hidden and by the
     * INFO key, which pins the panel open; showing the panel through showChannelInfo and the
     * zapping methods clears it and starts a new poll.
     */
    public boolean infoHideStopped;
    public Runnable infoHideRunnable;
    public Runnable seekRunnable;
    public Vector<String> categoryNames;
    public Vector<String> hiddenCategories;
    /**
     * keyUpAction and keyDownAction are markers compared with pendingKeyAction, which the channel
     * list's key listener sets to the direction of the last UP or DOWN press.
     */
    public String keyUpAction;
    public String keyDownAction;
    public String pendingKeyAction;
    public Runnable channelKeyRunnable;
    public Runnable epgSampleRunnable;
    public Runnable epgRefreshRunnable;
    /**
     * Current and next programme of the playing channel only; loadCurrentEpg and loadEpgLegacy
     * refill it while the focused-row loaders leave it alone, so epgRefreshRunnable keeps tracking
     * the playing channel while the user browses the list.
     */
    private final Vector<EpgEntry> playingEpgEntries = new Vector<>();
    /**
     * URL of the most recent playChannel call. A StreamUrlTask whose URL no longer equals it drops
     * its result.
     */
    private String latestStreamUrl;
    /**
     * Set by onPause after releasing the player; onResume replays currentChannel only while it is
     * set, and onRestart and onActivityResult clear it first so a stop and restart does not start
     * playback twice.
     */
    private boolean releasedOnPause;

    static {
        // The LinkedList is created and discarded; favourites starts as null when the class loads,
        // so the first onCreate opens the database.
        new LinkedList<>();
        favourites = null;
    }

    /**
     * Runnables are built here so each can name itself when reposting. An activity is instantiated
     * on the main thread, and new Handler() binds to the looper of the creating thread, so the
     * Handler made here and those made inside the runnables all post to the main thread.
     */
    public XExoPlayerM3UActivity() {
        new Vector<>();
        channels = new Vector<>();
        retryDelay = 5000;
        handler = new Handler();
        retryRunnable = new Runnable() {
            @Override
            public void run() {
                // currentChannel is read when the retry runs, so a channel change in the meantime
                // retries the newer channel.
                playChannel(currentChannel);
            }
        };
        skipSelectionSync = false;
        // -1 means no channel has been chosen from a list yet.
        selectedChannelIndex = -1;
        longPressActive = false;
        favouriteMode = false;
        longPressChannelName = "";
        channelNumber = 0;
        // Loads selectedCategory into channels once more than 500 ms pass after the last category
        // selection, polling every 100 ms. Scrolling quickly through five categories therefore
        // loads only the one where the user stops, and categorySampleImage stays visible while the
        // load is pending.
        categoryLoadRunnable = new Runnable() {
            @Override
            public void run() {
                try {
                    // Still inside the quiet period: keep polling unless a load has already run.
                    if ((SystemClock.uptimeMillis() - categoryKeyTime) <= 500L) {
                        if (!categorySampleDone) {
                            new Handler().postDelayed(categoryLoadRunnable, 100L);
                        }
                        return;
                    }
                    categorySampleDone = true;
                    categorySampleImage.setVisibility(View.GONE);
                    try {
                        // In full screen the category panel is out of use, so the pending load is
                        // dropped; categorySampleDone is already true, which ends the poll.
                        if (fullscreen) {
                            return;
                        }
                        channelsLoading = true;
                        // The list is emptied before either branch, so an adult category shows no
                        // rows until its PIN is accepted, and a cancelled PIN leaves the list
                        // empty.
                        channels.clear();

                        // Index 0 is the favourites entry inserted by loadCategories.
                        if (selectedCategory == 0) {
                            categoryId = "0";
                            categoryName = "Favourite";

                            ChannelStore.favouriteChannelNames.clear();
                            favouriteMode = true;
                            // Favourites are stored as AppConstants.expiryDateKey followed by a key.
                            // Entries saved under a different server prefix are skipped. Keys that
                            // no longer resolve in Channel.channelsById are also skipped, so stale
                            // favourites never produce null rows.
                            for (String name : favourites.getFavourites()) {
                                try {
                                    if (name.startsWith(AppConstants.expiryDateKey)) {
                                        if (Channel.channelsById.get(name.substring(AppConstants.expiryDateKey.length())) != null) {
                                            channels.add(Channel.channelsById.get(name.substring(AppConstants.expiryDateKey.length())));
                                            ChannelStore.favouriteChannelNames.add(Channel.channelsById.get(name.substring(AppConstants.expiryDateKey.length())).name);
                                        }
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                            // Redraw the refilled list and move to its first row.
                            channelAdapter.notifyDataSetChanged();
                            channelList.invalidate();
                            channelList.setSelection(0);

                        } else {
                            favouriteMode = false;

                            Log.d(TAG, "run: else called...");
                            // The group is found by its display name; a name with no group gives
                            // null, and the NullPointerException is caught below with the list
                            // left empty.
                            ChannelGroup group = ChannelStore.findGroupByName(categoryNames.get(selectedCategory));

                            categoryId = group.categoryId;
                            categoryName = group.name;

                            // Groups whose lower-cased name contains "adult" or "top xxx" are only
                            // loaded through showPinDialog after the parental PIN.
                            if (group.name.toLowerCase().contains("adults") || group.name.toLowerCase().contains("adult") || group.name.toLowerCase().contains("top xxx")) {
                                showPinDialog(group);
                            } else {
                                channels.addAll(group.channels);
                                channelAdapter.notifyDataSetChanged();
                                channelList.invalidate();
                                channelList.setSelection(0);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        return;
                    }

                    // focusedChannel follows the first row of the new list; it keeps its old value
                    // when the list is empty.
                    try {
                        if (!channels.isEmpty()) {
                            focusedChannel = channels.get(0);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    try {
                        // The counter keeps the previous channelNumber here; only the channel
                        // list's selection listener updates it.
                        channelCount = channels.size();
                        if (channelCountText != null) {
                            channelCountText.setText("(" + channelNumber + " / " + channelCount + ")");
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        // Writes the time and long date to dateTimeText every 20 s in the pattern "HH:mm | EEEE,
        // dd. MMMM yyyy", in the default locale, until onDestroy sets destroyed. onCreate writes
        // the first value and posts the first run.
        clockRunnable = new Runnable() {
            @Override
            public void run() {
                try {
                    Calendar calendar = Calendar.getInstance();
                    SimpleDateFormat shortDateFormat = new SimpleDateFormat("HH:mm");
                    SimpleDateFormat longDateFormat = new SimpleDateFormat("EEEE, dd. MMMM yyyy");
                    if (dateTimeText != null) {
                        dateTimeText.setText(shortDateFormat.format(calendar.getTime()) + " | " + longDateFormat.format(calendar.getTime()));
                    }
                    // An exception earlier in the try skips this repost, which ends the clock.
                    if (!destroyed) {
                        new Handler().postDelayed(clockRunnable, 20000L);
                    }
                } catch (Exception e) {
                    Log.d("PlayerDebug", "Exception in setTime");
                }
            }
        };
        infoHideStopped = false;
        // Hides channelInfoLayout and the EPG panel once more than 5 s pass since infoShowTime,
        // polling once a second. Each zap or seek refreshes infoShowTime, so with the panel shown
        // at 0 s and a zap at 3 s, it hides on the poll near 9 s.
        infoHideRunnable = new Runnable() {
            @Override
            public void run() {
                try {
                    if ((SystemClock.uptimeMillis() - infoShowTime) > 5000L) {
                        infoHideStopped = true;
                        if (channelInfoLayout != null) {
                            channelInfoLayout.setVisibility(View.GONE);
                        }
                        hideEpgLayout();
                    } else if (!infoHideStopped) {
                        new Handler().postDelayed(infoHideRunnable, 1000L);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        // Applies the pending seek once more than 1 s passes after the last LEFT press, polling
        // every 100 ms, then hides the seek overlay and shows the info panel. The target is
        // computed from the player position read when this runs.
        seekRunnable = new Runnable() {
            @Override
            public void run() {
                try {
                    if ((SystemClock.uptimeMillis() - seekStartTime) > 1000L) {
                        seekPending = true;
                        // All the work below, including the reset of the offsets, happens only
                        // when secForwardText was found in the layout.
                        if (secForwardText != null) {
                            if (seekForward && (player != null)) {
                                long position = player.getCurrentPosition();
                                // Forward: seek by the offset in milliseconds, or to the end when
                                // the target passes the duration.
                                if ((forwardSeconds * 1000 + position) <= player.getDuration()) {
                                    forwardSeconds = (forwardSeconds * 1000);
                                    player.seekTo(position + forwardSeconds);
                                } else {
                                    player.seekTo(player.getDuration());
                                }
                            }
                            // Backward: backwardSeconds is negative, so at 95 s with three presses
                            // the offset is -30 s and the seek goes to 65 s; at 20 s the same
                            // offset is clamped to 0.
                            if (seekBackward && (player != null)) {
                                long position = player.getCurrentPosition();
                                if ((backwardSeconds * 1000 + position) <= player.getDuration()) {
                                    backwardSeconds = (backwardSeconds * 1000);
                                    player.seekTo(Math.max(0L, position + backwardSeconds));
                                } else {
                                    player.seekTo(player.getDuration());
                                }
                            }

                            // Clear the offsets and directions so the next press starts from zero.
                            forwardSeconds = 0;
                            backwardSeconds = 0;
                            seekForward = false;
                            seekBackward = false;

                            forwardBackwardLayout.setVisibility(View.GONE);

                            showChannelInfo();
                        }
                    } else if (!seekPending) {
                        new Handler().postDelayed(seekRunnable, 100L);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        categoryNames = new Vector<>();
        hiddenCategories = new Vector<>();
        keyUpAction = "keyUpPress";
        keyDownAction = "keyDownPress";
        pendingKeyAction = "";
        // Loads the EPG of the row under the channel-list selection once more than 700 ms pass
        // after the last UP or DOWN, so holding a direction key sends one request for the row
        // where it stops instead of one per row.
        channelKeyRunnable = new Runnable() {
            @Override
            public void run() {
                try {
                    if ((SystemClock.uptimeMillis() - channelKeyTime) > 700L) {
                        channelKeyHandled = true;
                        epgSampleImage.setVisibility(View.GONE);
                        try {
                            // The two branches differ only in the bounds check on the selected
                            // position: after DOWN it is checked against the list size, after UP
                            // against 0.
                            if (pendingKeyAction.equals(keyDownAction)) {
                                if (channelList == null) {
                                    return;
                                }

                                int position = channelList.getSelectedItemPosition();

                                // API 26 and later use the java.time based loader; older versions
                                // use the legacy one.
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                    if (channels == null || channels.isEmpty() || position >= channels.size()) {
                                        return;
                                    }

                                    // Short EPG request for the row's stream id, limited to 50
                                    // listings; the loaders only read the first two.
                                    String url = AppConstants.expiryDateKey + AppConstants.xtreamPlayerApiPath + "?username=" + AppConstants.currentUsername + "&password=" + AppConstants.currentPassword + "&action=get_short_epg&stream_id=" + channels.get(position).streamId + "&limit=50";
                                    loadEpgForChannel(url, channels.get(position));
                                } else {
                                    if (channels == null || channels.isEmpty() || position >= channels.size()) {
                                        return;
                                    }

                                    String url = AppConstants.expiryDateKey + AppConstants.xtreamPlayerApiPath + "?username=" + AppConstants.currentUsername + "&password=" + AppConstants.currentPassword + "&action=get_short_epg&stream_id=" + channels.get(position).streamId + "&limit=50";
                                    loadEpgLegacyForChannel(url, channels.get(position));
                                }

                            } else {
                                if (channelList == null) {
                                    return;
                                }

                                int position = channelList.getSelectedItemPosition();

                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                    if (channels == null || channels.isEmpty() || position < 0) {
                                        return;
                                    }

                                    String url = AppConstants.expiryDateKey + AppConstants.xtreamPlayerApiPath + "?username=" + AppConstants.currentUsername + "&password=" + AppConstants.currentPassword + "&action=get_short_epg&stream_id=" + channels.get(position).streamId + "&limit=50";
                                    loadEpgForChannel(url, channels.get(position));
                                } else {
                                    if (channels == null || channels.isEmpty() || position < 0) {
                                        return;
                                    }

                                    String url = AppConstants.expiryDateKey + AppConstants.xtreamPlayerApiPath + "?username=" + AppConstants.currentUsername + "&password=" + AppConstants.currentPassword + "&action=get_short_epg&stream_id=" + channels.get(position).streamId + "&limit=50";
                                    loadEpgLegacyForChannel(url, channels.get(position));
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else if (!channelKeyHandled) {
                        new Handler().postDelayed(channelKeyRunnable, 100L);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        // Loads the playing channel's EPG once more than 700 ms pass after the last playChannel,
        // so zapping through several channels fetches only the one the user stays on.
        // currentChannel is read when this runs.
        epgSampleRunnable = new Runnable() {
            @Override
            public void run() {
                try {
                    if ((SystemClock.uptimeMillis() - epgSampleTime) > 700L) {
                        epgSampleDone = true;
                        playingSampleImage.setVisibility(View.GONE);
                        try {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                loadCurrentEpg(AppConstants.expiryDateKey + AppConstants.xtreamPlayerApiPath + "?username=" + AppConstants.currentUsername + "&password=" + AppConstants.currentPassword + "&action=get_short_epg&stream_id=" + currentChannel.streamId + "&limit=50", currentChannel);
                            } else {
                                loadEpgLegacy(AppConstants.expiryDateKey + AppConstants.xtreamPlayerApiPath + "?username=" + AppConstants.currentUsername + "&password=" + AppConstants.currentPassword + "&action=get_short_epg&stream_id=" + currentChannel.streamId + "&limit=50", currentChannel);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else if (!epgSampleDone) {
                        new Handler().postDelayed(epgSampleRunnable, 100L);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        // Every 8 s until destroyed, updates nextProgressBar for the playing programme and
        // refetches the playing channel's EPG when the programme's end time equals the current
        // minute. The first run is posted 3 s into onCreate.
        epgRefreshRunnable = new Runnable() {
            @Override
            public void run() {
                try {
                    if (currentChannel != null && playingEpgEntries != null && !playingEpgEntries.isEmpty()) {
                        Calendar now = Calendar.getInstance();

                        // end is compared as text with now formatted as HH:mm, so the match holds
                        // for a whole minute and each 8 s run inside that minute sends a new
                        // request.
                        if (playingEpgEntries.get(0).end.equalsIgnoreCase(epgTimeFormatter.format(now.getTime()))) {
                            Log.d(TAG, "run: update please...");
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                loadCurrentEpg(AppConstants.expiryDateKey + AppConstants.xtreamPlayerApiPath + "?username=" + AppConstants.currentUsername + "&password=" + AppConstants.currentPassword + "&action=get_short_epg&stream_id=" + currentChannel.streamId + "&limit=50", currentChannel);
                            } else {
                                loadEpgLegacy(AppConstants.expiryDateKey + AppConstants.xtreamPlayerApiPath + "?username=" + AppConstants.currentUsername + "&password=" + AppConstants.currentPassword + "&action=get_short_epg&stream_id=" + currentChannel.streamId + "&limit=50", currentChannel);
                            }
                        }

                        // The fetch above is asynchronous, so this pass still uses the entries
                        // already held.
                        if (!playingEpgEntries.isEmpty()) {
                            epgStart = String.valueOf(playingEpgEntries.get(0).start);
                            nowTimeString = epgTimeFormatter.format(now.getTime());
                            epgEnd = String.valueOf(playingEpgEntries.get(0).end);
                            if (!epgStart.isEmpty() && !nowTimeString.isEmpty() && !epgEnd.isEmpty()) {
                                Date dateStart = epgTimeFormatter.parse(epgStart);
                                Date dateNow = epgTimeFormatter.parse(nowTimeString);
                                Date dateEnd = epgTimeFormatter.parse(epgEnd);
                                int percent;

                                // Progress is worked out on HH:mm times parsed onto the same day,
                                // with elapsed and total time rebuilt from their hour, minute and
                                // second parts.
                                if (!epgStart.contains("PM") && !epgStart.contains("pm") || !nowTimeString.contains("AM") && !nowTimeString.contains("am")) {
                                    // Elapsed time from start to now. For start 20:00, now 20:30
                                    // and end 21:00, elapsed is 1,800 s and the span 3,600 s, so
                                    // getPercent receives 1,800,000 and 3,600,000 ms.
                                    long progressDuration = dateNow.getTime() - dateStart.getTime();
                                    int hours = (int) (progressDuration / 3600000L);
                                    int minutes = (int) (progressDuration / 60000L) % 60;
                                    long seconds = (int) (progressDuration / 1000L) % 60;
                                    String progressText = hours + ":" + minutes + ":" + seconds;
                                    long totalSeconds = TimeUnit.HOURS.toSeconds(hours) + TimeUnit.MINUTES.toSeconds(minutes) + seconds;

                                    long diff = dateEnd.getTime() - dateStart.getTime();
                                    int hours1 = (int) (diff / 3600000L);
                                    int minutes1 = (int) (diff / 60000L) % 60;
                                    long seconds1 = (int) (diff / 1000L) % 60;
                                    // Rebuilding from parts gives the span truncated to whole
                                    // seconds; with HH:mm inputs it equals diff.
                                    long durationMillis = (TimeUnit.HOURS.toSeconds(hours1) + TimeUnit.MINUTES.toSeconds(minutes1) + seconds1) * 1000L;
                                    long elapsedMillis = totalSeconds * 1000L;

                                    // A negative span means the end time is earlier in the day
                                    // than the start.
                                    if (durationMillis < 0L) {
                                        // Program runs past midnight
                                        Date midnightEnd = epgTimeFormatter.parse("24:00");
                                        Date midnightStart = epgTimeFormatter.parse("00:00");
                                        // SimpleDateFormat is lenient by default, so "24:00"
                                        // parses to midnight of the next day. For start 23:30, end
                                        // 00:30 and now 00:10, gone is 30 min and diff2 is 30 + 30
                                        // = 60 min; elapsed is -84,000 s, which plus one day gives
                                        // 2,400 s, 40 min into the programme.
                                        long gone = midnightEnd.getTime() - dateStart.getTime();
                                        long diff2 = dateEnd.getTime() - midnightStart.getTime() + gone;
                                        programDuration = diff2;
                                        if (elapsedMillis < 0L) elapsedMillis += 86400000L;
                                        percent = progressCalculator.getPercent(elapsedMillis, diff2);
                                    } else {
                                        programDuration = durationMillis;
                                        percent = progressCalculator.getPercent(elapsedMillis, durationMillis);
                                    }
                                } else {
                                    // Counterpart used when the start text has PM and the current
                                    // time text has AM: it measures from now back to the start,
                                    // passes the parts to LogHelper.wrapSeconds with one day as
                                    // the limit, and takes the duration as one day minus the
                                    // start-to-end span.
                                    long progressDuration = dateStart.getTime() - dateNow.getTime();
                                    int hours = (int) (progressDuration / 3600000L);
                                    int minutes = (int) (progressDuration / 60000L) % 60;
                                    long seconds = (int) (progressDuration / 1000L) % 60;
                                    String progressText = hours + ":" + minutes + ":" + seconds;
                                    long totalSeconds = LogHelper.wrapSeconds(TimeUnit.HOURS.toSeconds(hours), TimeUnit.MINUTES.toSeconds(minutes), seconds, 86400L);

                                    long diff = dateEnd.getTime() - dateStart.getTime();
                                    int hours1 = (int) (diff / 3600000L);
                                    int minutes1 = (int) (diff / 60000L) % 60;
                                    long seconds1 = (int) (diff / 1000L) % 60;
                                    long durationMillis = (86400L - (TimeUnit.HOURS.toSeconds(hours1) + TimeUnit.MINUTES.toSeconds(minutes1) + seconds1)) * 1000L;
                                    programDuration = durationMillis;
                                    percent = progressCalculator.getPercent(totalSeconds * 1000L, durationMillis);
                                }

                                // Only the full-screen bar is refreshed here; progressBar is set
                                // by the EPG loaders.
                                nextProgressBar.setProgress(percent);
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // The repost sits outside the try, so the loop continues after a parse failure and
                // stops only when destroyed is set.
                if (!destroyed) {
                    new Handler().postDelayed(epgRefreshRunnable, 8000L);
                }
            }
        };
    }

    /**
     * Builds the SimpleExoPlayer with adaptive track selection and default load control, attaches
     * it to playerView and subtitleView, and registers the listeners that drive retries and track
     * lists. preparePlayback calls it whenever player is null, which is the first play and every
     * play after releasePlayer, so playerView and subtitleView must already be set by onCreate.
     */
    public final void initPlayer() {
        AdaptiveTrackSelection.Factory adaptiveTrackFactory = new AdaptiveTrackSelection.Factory();
        trackSelector = new DefaultTrackSelector(adaptiveTrackFactory);
        DefaultLoadControl loadControl = new DefaultLoadControl();
        player = new SimpleExoPlayer.Builder(this, new DefaultRenderersFactory(this, 2)).setTrackSelector(trackSelector).setLoadControl(loadControl).build();
        playerView.setPlayer(player);
        playerView.setResizeMode(3);
        player.setVideoScalingMode(1);
        // Subtitle cues go to the SubtitleView of playerView, which onCreate hides and styles.
        player.addTextOutput(subtitleView);
        SimpleExoPlayer eventPlayer = player;
        Player.EventListener eventListener = new Player.EventListener() {
            // Shows the info panel for 2 s when it was hidden, so the user sees which channel
            // failed, then schedules a replay.
            @Override
            public void onPlayerError(ExoPlaybackException error) {
                Log.d(TAG, "onPlayerError: called ");
                if (player != null && currentChannel != null) {
                    if (channelInfoLayout.getVisibility() == View.GONE) {
                        channelInfoLayout.setVisibility(View.VISIBLE);

                        // Posted on a fresh Handler, so it is not removed with the retries and
                        // hides the panel and EPG 2 s later even if the user opened them in the
                        // meantime.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                channelInfoLayout.setVisibility(View.GONE);
                                hideEpgLayout();
                            }
                        }, 2000L);
                    }
                    // Each error posts another retry. Only handler.removeCallbacks(retryRunnable),
                    // called from playChannel, when playback reaches state 3 and in onDestroy,
                    // cancels the pending ones.
                    handler.postDelayed(retryRunnable, retryDelay);
                }
            }

            // States 2 and 4 post a replay after retryDelay, and state 3 removes every pending
            // replay, since removeCallbacks drops all queued posts of retryRunnable. A stream that
            // leaves state 2 for state 3 within 5 s plays on; one still in state 2 at 5 s is
            // started again from scratch.
            @Override
            public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
                switch (playbackState) {
                    case 2:
                        if (player == null || currentChannel == null)
                            break;
                        handler.postDelayed(retryRunnable, retryDelay);
                        break;
                    case 3:
                        handler.removeCallbacks(retryRunnable);
                        if (videoViewLayout != null)
                            videoViewLayout.setVisibility(View.GONE);
                        if (player == null || channelResolutionText == null)
                            break;
                        try {
                            // Resolution label such as "1920 x 1080" from the current video
                            // format; a null format throws and the catch leaves the old text.
                            resolutionString = player.getVideoFormat().width + " x " + player.getVideoFormat().height;
                            channelResolutionText.setText(resolutionString);

                            try {
                                if (currentChannel != null) {
                                    // StalkerProtocol.qualityLabel maps the video width to a
                                    // label; channels whose name contains "HEVC" get that suffix
                                    // after it.
                                    String quality = StalkerProtocol.qualityLabel(player.getVideoFormat().width);
                                    String label = currentChannel.name.contains("HEVC") ? quality + "  HEVC" : quality;
                                    qualityText.setText(label);
                                } else {
                                    qualityText.setText(StalkerProtocol.qualityLabel(player.getVideoFormat().width));
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        break;
                    case 4:
                        if (player == null || currentChannel == null)
                            break;
                        Log.d(TAG, "state end...: ");
                        // The end of a live stream is handled like a failure: replay after
                        // retryDelay.
                        handler.postDelayed(retryRunnable, retryDelay);
                        break;
                }
            }

            @Override
            public void onSeekProcessed() {

            }

            @Override
            public void onRepeatModeChanged(int i) {

            }

            @Override
            public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray selections) {

            }

            @Override
            public void onPlaybackParametersChanged(PlaybackParameters parameters) {

            }

            @Override
            public void onTimelineChanged(Timeline timeline, Object manifest, int reason) {

            }

            @Override
            public void onLoadingChanged(boolean isLoading) {

            }

            @Override
            public void onPositionDiscontinuity(int i) {

            }

            @Override
            public void onShuffleModeEnabledChanged(boolean enabled) {

            }
        };
        eventPlayer.addListener(eventListener);

        SimpleExoPlayer videoPlayer = player;
        VideoListener videoListener = new VideoListener() {
            // First frame rendered: playback is running, so drop pending replays, hide the video
            // overlay and rebuild the track lists from the selector's current mapping.
            @Override
            public void onRenderedFirstFrame() {
                Log.e(TAG, "play");
                handler.removeCallbacks(retryRunnable);
                if (videoViewLayout != null)
                    videoViewLayout.setVisibility(View.GONE);
                buildTrackList(trackSelector.getCurrentMappedTrackInfo());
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

    /**
     * Shows the category panel and loads the first category after favourites, index 1 of
     * categoryNames, into a fresh ChannelListAdapter. It needs at least two entries in
     * categoryNames and a group for that name; otherwise the exception is caught after the list
     * has been cleared, leaving it empty.
     */
    public final void showCategoryChannels() {
        try {
            channels.clear();
            categoryLayout.setVisibility(View.VISIBLE);
            // The channel list zooms and the category panel slides up as the panel appears.
            Animation scaleInAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.tvlist_zoom_in);
            channelListLayout.startAnimation(scaleInAnimation);

            Animation scaleInAnimation2 = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.bottom_up);
            categoryLayout.startAnimation(scaleInAnimation2);

            this.categoryList.requestFocus();
            this.categoryList.setSelection(1);
            ChannelGroup group = ChannelStore.findGroupByName(categoryNames.get(1));
            this.channels.addAll(group.channels);
            channelCount = group.channels.size();

            categoryId = group.categoryId;
            categoryName = group.name;

            // The row layout depends on TV mode; the adapter is rebuilt around the shared channels
            // Vector.
            if (HomeActivity.isTvMode((UiModeManager) getSystemService(Context.UI_MODE_SERVICE), displayMetrics.densityDpi)) {
                channelAdapter = new ChannelListAdapter(this, R.layout.text_item_androidtv, channels);
            } else {
                channelAdapter = new ChannelListAdapter(this, R.layout.text_item7, channels);
            }
            channelAdapter.notifyDataSetChanged();
            channelList.setAdapter(channelAdapter);
            Vector<Channel> groupChannels = group.channels;
            // selectedChannelIndex keeps its old value when the group is empty, so the zapping
            // keys step from the old index.
            if (groupChannels != null && !groupChannels.isEmpty()) {
                selectedChannelIndex = 0;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Stops and releases the player and drops the reference, so the next preparePlayback builds a
     * new one through initPlayer. Calling it again with player already null does nothing.
     */
    public void releasePlayer() {
        if (player != null) {
            player.stop();
            player.release();
            player = null;
        }
    }

    /**
     * Rebuilds audioTracks, videoTracks and textTracks from every track of every group of every
     * renderer, tagging each StreamEntry with its group index, the group array and the renderer
     * index. The lists are replaced before the null check, so after a call they are never null,
     * just empty when mappedTrackInfo is null.
     */
    public final void buildTrackList(MappingTrackSelector.MappedTrackInfo mappedTrackInfo) {
        textTracks = new ArrayList<>();
        audioTracks = new ArrayList<>();
        videoTracks = new ArrayList<>();

        if (mappedTrackInfo == null) {
            return;
        }

        for (int i = 0; i < mappedTrackInfo.getRendererCount(); i++) {
            TrackGroupArray trackGroups = mappedTrackInfo.getTrackGroups(i);
            for (int j = 0; j < trackGroups.length; j++) {
                TrackGroup trackGroup = trackGroups.get(j);
                for (int trackIndex = 0; trackIndex < trackGroup.length; trackIndex++) {
                    Format format = trackGroup.getFormat(trackIndex);

                    // The renderer type decides the list: 1 audio, 2 video, 3 text; other types
                    // are ignored.
                    switch (player.getRendererType(i)) {
                        case 1:
                            audioTracks.add(new StreamEntry(j, trackGroups, i, format.language));
                            break;
                        case 2:
                            videoTracks.add(new StreamEntry(j, trackGroups, i, String.valueOf(format.bitrate)));
                            break;
                        case 3:
                            // CEA-608 caption tracks are left out of the text list.
                            if (format.sampleMimeType.equals("application/cea-608")) {
                                break;
                            } else {
                                textTracks.add(new StreamEntry(j, trackGroups, i, format.language));
                            }
                            break;
                        default:
                    }
                }
            }
        }
        // When any text track exists, an entry with group and renderer index -1 and no group array
        // is put in front of them.
        if (textTracks.size() > 0) {
            textTracks.add(0, new StreamEntry(-1, null, -1, "dddddd"));
        }
    }

    /**
     * Sets progressBar and nextProgressBar to the playing programme's progress; loadCurrentEpg and
     * loadEpgLegacy call it for the first listing. The arithmetic is that of epgRefreshRunnable,
     * and a parse failure is caught with both bars left unchanged.
     */
    public final void updateProgressBars(EpgEntry epgEntry, Channel channel) {
        if (epgEntry != null && channel != null) {
            try {
                Calendar now = Calendar.getInstance();
                epgStart = String.valueOf(epgEntry.start);
                nowTimeString = epgTimeFormatter.format(now.getTime());
                epgEnd = String.valueOf(epgEntry.end);
                Date dateStart = epgTimeFormatter.parse(epgStart);
                Date dateNow = epgTimeFormatter.parse(nowTimeString);
                Date dateEnd = epgTimeFormatter.parse(epgEnd);
                int percent;

                // Same branch choice as in epgRefreshRunnable: 20:00 to 21:00 at 20:30 hands
                // getPercent 1,800,000 of 3,600,000 ms.
                if (!epgStart.contains("PM") && !epgStart.contains("pm") || !nowTimeString.contains("AM") && !nowTimeString.contains("am")) {
                    long progressDuration = dateNow.getTime() - dateStart.getTime();
                    int hours = (int) (progressDuration / 3600000L);
                    int minutes = (int) (progressDuration / 60000L) % 60;
                    long seconds = (int) (progressDuration / 1000L) % 60;
                    String progressText = hours + ":" + minutes + ":" + seconds;
                    long totalSeconds = TimeUnit.HOURS.toSeconds(hours) + TimeUnit.MINUTES.toSeconds(minutes) + seconds;

                    long diff = dateEnd.getTime() - dateStart.getTime();
                    int hours1 = (int) (diff / 3600000L);
                    int minutes1 = (int) (diff / 60000L) % 60;
                    long seconds1 = (int) (diff / 1000L) % 60;
                    long durationMillis = (TimeUnit.HOURS.toSeconds(hours1) + TimeUnit.MINUTES.toSeconds(minutes1) + seconds1) * 1000L;
                    long elapsedMillis = totalSeconds * 1000L;

                    if (durationMillis < 0L) {
                        // Program runs past midnight
                        Date midnightEnd = epgTimeFormatter.parse("24:00");
                        Date midnightStart = epgTimeFormatter.parse("00:00");
                        // Across midnight the length is start-to-midnight plus midnight-to-end,
                        // and a negative elapsed time is moved forward by one day.
                        long gone = midnightEnd.getTime() - dateStart.getTime();
                        long diff2 = dateEnd.getTime() - midnightStart.getTime() + gone;
                        if (elapsedMillis < 0L) elapsedMillis += 86400000L;
                        percent = progressCalculator.getPercent(elapsedMillis, diff2);
                        progressBar.setProgress(percent);
                    } else {
                        percent = progressCalculator.getPercent(elapsedMillis, durationMillis);
                        progressBar.setProgress(percent);
                    }
                } else {
                    long progressDuration = dateStart.getTime() - dateNow.getTime();
                    int hours = (int) (progressDuration / 3600000L);
                    int minutes = (int) (progressDuration / 60000L) % 60;
                    long seconds = (int) (progressDuration / 1000L) % 60;
                    String progressText = hours + ":" + minutes + ":" + seconds;
                    long totalSeconds = LogHelper.wrapSeconds(TimeUnit.HOURS.toSeconds(hours), TimeUnit.MINUTES.toSeconds(minutes), seconds, 86400L);

                    long diff = dateEnd.getTime() - dateStart.getTime();
                    int hours1 = (int) (diff / 3600000L);
                    int minutes1 = (int) (diff / 60000L) % 60;
                    long seconds1 = (int) (diff / 1000L) % 60;
                    long durationMillis = (86400L - (TimeUnit.HOURS.toSeconds(hours1) + TimeUnit.MINUTES.toSeconds(minutes1) + seconds1)) * 1000L;
                    percent = progressCalculator.getPercent(totalSeconds * 1000L, durationMillis);
                    progressBar.setProgress(percent);
                }

                // The full-screen bar repeats the same percent.
                nextProgressBar.setProgress(percent);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Prepares the player for a resolved stream URL: creates the player if needed, stops the
     * previous stream, builds a media source by URL type and, while playWhenVisible is set, starts
     * playback with position and state reset. Any failure is printed and leaves the player
     * stopped.
     */
    public final void preparePlayback(String url) {
        try {
            // The overlay over the video is only shown when videoLayoutVisible is set; state 3 and
            // the first frame hide it.
            if (videoLayoutVisible && videoViewLayout != null) {
                videoViewLayout.setVisibility(View.VISIBLE);
            }
            if (player == null) {
                initPlayer();
            }
            // Stopping first ends the previous channel's loading before the new source is built.
            player.stop();


            DefaultBandwidthMeter bandwidthMeter = new DefaultBandwidthMeter();
            // HTTP requests send the user agent "StreamClient", the same one resolveRedirect uses.
            DefaultDataSourceFactory dataSourceFactory = new DefaultDataSourceFactory(this, bandwidthMeter, new DefaultHttpDataSourceFactory("StreamClient"));
            DefaultExtractorsFactory tsExtractorsFactory = new DefaultExtractorsFactory().setTsExtractorFlags(9);

            // The type is chosen from the last path segment only. A URL without a path gives null,
            // the contains call throws, and the catch leaves nothing prepared.
            String lastSegmentOfUrl = Uri.parse(url).getLastPathSegment();
            MediaSource contentMediaSource;

            // Any segment containing m3u in lower or upper case is treated as HLS, for example
            // "index.m3u8"; "manifest.mpd" goes to DASH, and "1234.ts" or a bare "1234" to the
            // progressive source with the TS extractor flags.
            if (lastSegmentOfUrl.contains("m3u8") || lastSegmentOfUrl.contains("m3u")
                    || lastSegmentOfUrl.contains("M3U8") || lastSegmentOfUrl.contains("M3U")) {
                DefaultHlsExtractorFactory playlistParserFactory = new DefaultHlsExtractorFactory();
                contentMediaSource = new HlsMediaSource.Factory(dataSourceFactory).setExtractorFactory(playlistParserFactory).createMediaSource(Uri.parse(url));
            } else if (lastSegmentOfUrl.contains("mpd") || lastSegmentOfUrl.contains("MPD")) {
                contentMediaSource = new DashMediaSource.Factory(dataSourceFactory).createMediaSource(Uri.parse(url));
            } else {
                DefaultExtractorsFactory extractorsFactory = tsExtractorsFactory;
                DefaultLoadErrorHandlingPolicy loadErrorPolicy = new DefaultLoadErrorHandlingPolicy();
                Uri uri = Uri.parse(url);
                contentMediaSource = new ProgressiveMediaSource.Factory(dataSourceFactory, extractorsFactory).setLoadErrorHandlingPolicy(loadErrorPolicy).createMediaSource(uri);
            }

            // Without playWhenVisible the player exists and is stopped but nothing is prepared, so
            // a redirect that finishes after onPause stays silent.
            if (playWhenVisible) {
                player.prepare(contentMediaSource, true, true);
                player.setPlayWhenReady(true);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Loads the favourites list and plays channelName from it in full screen. When favourites is
     * null, no favourite resolves or the name is absent, it clears favouriteMode and falls back to
     * showCategoryChannels, which then replaces categoryId and categoryName.
     */
    public final void showFavourites(String channelName) {
        try {
            favouriteMode = true;
            channels.clear();
            ChannelStore.favouriteChannelNames.clear();
            categoryId = "0";
            categoryName = "Favourite";
            channelCategoryText.setText(" | Favourite");
            channelFullCategoryText.setText(" | Favourite");
            if (favourites != null) {
                for (String name : favourites.getFavourites()) {
                    try {
                        if (name.startsWith(AppConstants.expiryDateKey) && Channel.channelsById.get(name.substring(AppConstants.expiryDateKey.length())) != null) {
                            channels.add(Channel.channelsById.get(name.substring(AppConstants.expiryDateKey.length())));
                            ChannelStore.favouriteChannelNames.add(Channel.channelsById.get(name.substring(AppConstants.expiryDateKey.length())).name);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                if (channels != null && !channels.isEmpty()) {
                    if (HomeActivity.isTvMode((UiModeManager) getSystemService(Context.UI_MODE_SERVICE), displayMetrics.densityDpi)) {
                        channelAdapter = new ChannelListAdapter(this, R.layout.text_item_androidtv, channels);
                    } else {
                        channelAdapter = new ChannelListAdapter(this, R.layout.text_item7, channels);
                    }
                    channelAdapter.notifyDataSetChanged();
                    channelList.setAdapter(channelAdapter);

                    // The first row whose name matches exactly wins.
                    int index = -1;
                    for (int i = 0; i < channels.size(); i++) {
                        if (channels.get(i).name.equals(channelName)) {
                            index = i;
                            break;
                        }
                    }

                    if (index != -1) {
                        selectedChannelIndex = index;
                        // Category index 0 is favourites.
                        categoryList.setSelection(0);
                        Channel channel = channels.get(index);
                        if (channel != null) {
                            skipFirstSelection = false;
                            channelList.setSelection(index);
                            // Entering full screen here also shows the info panel and starts its
                            // auto-hide poll before playback begins.
                            enterFullscreen();
                            playChannel(channel);
                            try {
                                channelNumber = index + 1;
                                channelCount = channels.size();
                                if (channelCountText != null) {
                                    channelCountText.setText("(" + channelNumber + " / " + channelCount + ")");
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            // Return so the fallback below is skipped.
                            return;
                        }
                        Log.d(TAG, "Fav Fresh Load: 1");
                    } else {
                        Log.d(TAG, "Fav Fresh Load: 2");
                    }
                } else {
                    Log.d(TAG, "Fav Fresh Load: 2");
                }
            } else {
                Log.d(TAG, "Fav Fresh Load: 5");
            }
            // Fallback for every path that did not play a favourite.
            favouriteMode = false;
            showCategoryChannels();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Replaces the channel list with each channel in ChannelStore.entries whose name contains the
     * query, ignoring case; an empty query changes nothing. categoryId and categoryName are not
     * touched, so a channel played from the results is saved under the category loaded before the
     * search.
     */
    public final void searchChannels(String query) {
        try {
            if (query.length() != 0) {
                channels.clear();
                for (Channel channel : ChannelStore.entries) {
                    if (channel.name.toLowerCase().contains(query.toLowerCase())) {
                        channels.add(channel);
                    }
                }
                channelAdapter.notifyDataSetChanged();
                try {
                    // The counter restarts at 1 of the number of matches, for example "(1 / 12)".
                    channelNumber = 1;
                    channelCount = channels.size();
                    if (channelCountText != null) {
                        channelCountText.setText("(" + channelNumber + " / " + channelCount + ")");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Rebuilds ChannelStore.favouriteChannelNames from the stored favourites for the current server prefix.
     * Only "yes" (any case) also redraws the channel list. onCreate passes "no" because the
     * adapter does not exist yet at that point.
     */
    public final void refreshFavourites(String refresh) {
        try {
            if (favourites != null) {
                ChannelStore.favouriteChannelNames.clear();
                Log.d(TAG, "updateFavouriteChNameList: clear...");
                for (String name : favourites.getFavourites()) {
                    // An exception on one stored name is caught inside the loop, so the other
                    // names still load.
                    try {
                        if (name.startsWith(AppConstants.expiryDateKey) && Channel.channelsById.get(name.substring(AppConstants.expiryDateKey.length())) != null) {
                            ChannelStore.favouriteChannelNames.add(Channel.channelsById.get(name.substring(AppConstants.expiryDateKey.length())).name);
                            Log.d(TAG, "updateFavouriteChNameList: please...");
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            if (refresh.equalsIgnoreCase("yes")) {
                Log.d(TAG, "updateFavouriteChIdsList: called... " + ChannelStore.favouriteChannelNames.size());
                channelAdapter.notifyDataSetChanged();
                channelList.invalidate();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Handles keys that reach the activity: UP and DOWN zap in full screen, LEFT rewinds in full
     * screen or toggles the category panel otherwise, BACK closes one layer per press, MENU opens
     * search and INFO toggles the info and EPG panels. Keys other than the BACK cases that return
     * true are also passed to the default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // UP plays the next row and DOWN the previous one; outside full screen this method does
        // nothing with them.
        if ((keyCode == KeyEvent.KEYCODE_DPAD_UP) && (fullscreen)) {
            nextChannel();
        } else if ((keyCode == KeyEvent.KEYCODE_DPAD_DOWN) && (fullscreen)) {
            previousChannel();
        } else if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
            if (fullscreen) {
                try {
                    // getDuration() is not positive when the duration is unknown, so such streams
                    // ignore LEFT.
                    if (player != null && player.getDuration() > 0L) {
                        forwardSeconds = 0;
                        seekForward = false;
                        seekBackward = true;
                        // Showing the info panel also refreshes its hide timer.
                        showChannelInfo();

                        // Overlay already up: a further press extends the wait and adds another
                        // -10 s.
                        if (forwardBackwardLayout.getVisibility() == View.VISIBLE) {
                            seekStartTime = SystemClock.uptimeMillis();
                            // Each press moves the target back 10 s; three presses at 95 s preview
                            // 65 s.
                            backwardSeconds = backwardSeconds - 10;

                            long position = player.getCurrentPosition() + (backwardSeconds * 1000);
                            // The preview is clamped at 0:00 when the pending offset reaches past
                            // the start. The actual seek in seekRunnable is clamped at 0 as well.
                            if (position <= 0L) {
                                secForwardText.setText("0:00 / " + progressCalculator.formatTime(player.getDuration()));
                                nextProgressBar.setProgress(0);
                            } else {
                                secForwardText.setText(progressCalculator.formatTime(position) + " / " + progressCalculator.formatTime(player.getDuration()));
                                int progress = progressCalculator.getPercent(position, player.getDuration());
                                nextProgressBar.setProgress(progress);
                            }

                        } else {
                            // First press: start the seek poll, then show the overlay whose
                            // visibility marks a seek as pending.
                            seekPending = false;
                            new Handler().postDelayed(seekRunnable, 100L);
                            seekStartTime = SystemClock.uptimeMillis();
                            forwardBackwardLayout.setVisibility(View.VISIBLE);

                            backwardSeconds = backwardSeconds - 10;

                            long position = player.getCurrentPosition() + (backwardSeconds * 1000);
                            if (position <= 0L) {
                                secForwardText.setText("0:00 / " + progressCalculator.formatTime(player.getDuration()));
                                nextProgressBar.setProgress(0);
                            } else {
                                secForwardText.setText(progressCalculator.formatTime(position) + " / " + progressCalculator.formatTime(player.getDuration()));
                                int progress = progressCalculator.getPercent(position, player.getDuration());
                                nextProgressBar.setProgress(progress);
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            } else {
                // Outside full screen LEFT toggles the category panel with matching animations.
                if (categoryLayout.getVisibility() == View.VISIBLE) {
                    categoryLayout.setVisibility(View.GONE);
                    Animation scaleInAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.tvlist_zoom_out);
                    channelListLayout.startAnimation(scaleInAnimation);

                    Animation scaleInAnimation2 = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.bottom_down);
                    categoryLayout.startAnimation(scaleInAnimation2);

                } else {
                    categoryLayout.setVisibility(View.VISIBLE);
                    Animation scaleInAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.tvlist_zoom_in);
                    channelListLayout.startAnimation(scaleInAnimation);

                    Animation scaleInAnimation2 = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.bottom_up);
                    categoryLayout.startAnimation(scaleInAnimation2);

                    categoryList.requestFocus();
                    // On the first opening only, jump to index 1, the first category after
                    // favourites.
                    if (skipFirstSelection) {
                        categoryList.setSelection(1);
                        skipFirstSelection = false;
                    }
                }
            }

        }

        // BACK closes one layer per press: in full screen it first hides the info panel, then
        // leaves full screen; otherwise it closes the category panel and focuses the first
        // channel; with nothing open it finishes the activity.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (fullscreen) {
                if (channelInfoLayout.getVisibility() == View.VISIBLE) {
                    channelInfoLayout.setVisibility(View.GONE);
                    hideEpgLayout();
                } else {
                    exitFullscreen();
                }
                return true;
            }

            if (categoryLayout.getVisibility() == View.VISIBLE) {
                try {
                    Log.d(TAG, "onKey: calls");
                    channelList.setSelection(0);
                    channelList.requestFocus();

                    categoryLayout.setVisibility(View.GONE);
                    Animation scaleInAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.tvlist_zoom_out);
                    channelListLayout.startAnimation(scaleInAnimation);

                    Animation scaleInAnimation2 = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.bottom_down);
                    categoryLayout.startAnimation(scaleInAnimation2);

                } catch (Exception e) {
                    e.printStackTrace();
                }
                return true;
            }

            // Nothing left to close, so the activity finishes.
            finish();
        } else if (keyCode == KeyEvent.KEYCODE_MENU) {
            showSearchDialog();
        } else if (keyCode == AppConstants.keyFavourite) {

        } else if (keyCode == AppConstants.keyInfo) {
            // INFO in full screen: a hidden panel is shown together with the EPG; a shown panel
            // whose EPG is up is closed; a shown panel without EPG gets the EPG. Setting
            // infoHideStopped ends any auto-hide poll, so the panel stays until closed.
            if (fullscreen) {
                if (channelInfoLayout.getVisibility() == View.GONE) {
                    channelInfoLayout.setVisibility(View.VISIBLE);
                } else {
                    if (epgLayout == null || epgLayout.getVisibility() != View.GONE) {
                        channelInfoLayout.setVisibility(View.GONE);
                        hideEpgLayout();
                        return super.onKeyDown(keyCode, event);
                    }
                }
                if (epgLayout != null)
                    epgLayout.setVisibility(View.VISIBLE);
                infoHideStopped = true;
            }

        }

        return super.onKeyDown(keyCode, event);

    }

    /**
     * Starts playing a channel: cancels pending replays, records it as last played, starts a
     * StreamUrlTask that resolves the stream URL off the main thread, updates the info panel and
     * schedules the EPG load. A null channel only clears fullscreenOnPlay.
     */
    public void playChannel(Channel channel) {
        try {
            if (channel != null) {
                // Hide the duration label and zero the full-screen bar until the new channel's EPG
                // arrives.
                if (durationText != null)
                    durationText.setVisibility(View.INVISIBLE);
                if (nextProgressBar != null)
                    nextProgressBar.setProgress(0);
                handler.removeCallbacks(retryRunnable);

                rememberLastPlayed(channel.name);

                String streamId = channel.streamId;
                // The stream URL is serverUrl, username, password and streamId joined by slashes.
                // preparePlayback picks the source type from the URL after resolveRedirect, and
                // without a redirect the stream id is its last segment.
                String streamUrl = AppConstants.serverUrl + "/" + username + "/" + password + "/" + streamId;

                // Recorded before the task starts, so the task can tell whether a newer
                // playChannel has superseded it.
                latestStreamUrl = streamUrl;
                // resolveRedirect opens a network connection, which Android does not allow on the
                // main thread.
                new Thread(new StreamUrlTask(this, streamUrl)).start();
                Log.d("PlayerDebug", "ijkVideoView Actually Starts ");

                currentChannel = channel;

                // EPG debounce: while playingSampleImage is visible a load is already pending, so
                // only its time is pushed back; otherwise start the 700 ms poll.
                try {
                    if (playingSampleImage.getVisibility() == View.VISIBLE) {
                        epgSampleTime = SystemClock.uptimeMillis();
                    } else {
                        epgSampleDone = false;
                        new Handler().postDelayed(epgSampleRunnable, 100L);
                        epgSampleTime = SystemClock.uptimeMillis();
                        playingSampleImage.setVisibility(View.VISIBLE);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                channelFullName.setText(channel.number + ". " + channel.name);

                try {
                    RequestCreator builder;
                    // Channels with an empty logo get the placeholder drawable; a null logo throws
                    // and the catch leaves the previous image.
                    if (channel.logo.isEmpty()) {
                        builder = Picasso.with(XExoPlayerM3UActivity.this)
                                .load(R.drawable.placefinal2);
                    } else {
                        builder = Picasso.with(XExoPlayerM3UActivity.this)
                                .load(channel.logo);
                        builder.placeholder(R.drawable.placefinal2);
                    }
                    builder.into(channelLogo);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (timeshiftLogo != null) {
                    // The timeshift icon shows for any tvArchive value other than "0".
                    if (!channel.tvArchive.equals("0")) {
                        timeshiftLogo.setVisibility(View.VISIBLE);
                    } else {
                        timeshiftLogo.setVisibility(View.GONE);
                    }
                }

                if (fullscreenOnPlay) {
                    enterFullscreen();
                }

                Log.d("PlayerDebug", "at the end of play LiveChannels ");
            }
            fullscreenOnPlay = false;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sets only progressBar, the list-side bar, from a focused row's first listing; called by
     * loadEpgForChannel and loadEpgLegacyForChannel. The calculation matches updateProgressBars.
     */
    public final void updateCurrentProgress(EpgEntry epgEntry, Channel channel) {
        if (epgEntry != null && channel != null) {
            try {
                Calendar now = Calendar.getInstance();
                epgStart = String.valueOf(epgEntry.start);
                nowTimeString = epgTimeFormatter.format(now.getTime());
                epgEnd = String.valueOf(epgEntry.end);
                Date dateStart = epgTimeFormatter.parse(epgStart);
                Date dateNow = epgTimeFormatter.parse(nowTimeString);
                Date dateEnd = epgTimeFormatter.parse(epgEnd);
                int percent;

                if (!epgStart.contains("PM") && !epgStart.contains("pm") || !nowTimeString.contains("AM") && !nowTimeString.contains("am")) {
                    long progressDuration = dateNow.getTime() - dateStart.getTime();
                    int hours = (int) (progressDuration / 3600000L);
                    int minutes = (int) (progressDuration / 60000L) % 60;
                    long seconds = (int) (progressDuration / 1000L) % 60;
                    String progressText = hours + ":" + minutes + ":" + seconds;
                    long totalSeconds = TimeUnit.HOURS.toSeconds(hours) + TimeUnit.MINUTES.toSeconds(minutes) + seconds;

                    long diff = dateEnd.getTime() - dateStart.getTime();
                    int hours1 = (int) (diff / 3600000L);
                    int minutes1 = (int) (diff / 60000L) % 60;
                    long seconds1 = (int) (diff / 1000L) % 60;
                    long durationMillis = (TimeUnit.HOURS.toSeconds(hours1) + TimeUnit.MINUTES.toSeconds(minutes1) + seconds1) * 1000L;
                    long elapsedMillis = totalSeconds * 1000L;

                    // Example: 23:30 to 00:30 at 00:10 takes this branch and hands getPercent
                    // 2,400,000 of 3,600,000 ms.
                    if (durationMillis < 0L) {
                        // Program runs past midnight
                        Date midnightEnd = epgTimeFormatter.parse("24:00");
                        Date midnightStart = epgTimeFormatter.parse("00:00");
                        long gone = midnightEnd.getTime() - dateStart.getTime();
                        long diff2 = dateEnd.getTime() - midnightStart.getTime() + gone;
                        if (elapsedMillis < 0L) elapsedMillis += 86400000L;
                        percent = progressCalculator.getPercent(elapsedMillis, diff2);
                    } else {
                        percent = progressCalculator.getPercent(elapsedMillis, durationMillis);
                    }
                } else {
                    long progressDuration = dateStart.getTime() - dateNow.getTime();
                    int hours = (int) (progressDuration / 3600000L);
                    int minutes = (int) (progressDuration / 60000L) % 60;
                    long seconds = (int) (progressDuration / 1000L) % 60;
                    String progressText = hours + ":" + minutes + ":" + seconds;
                    long totalSeconds = LogHelper.wrapSeconds(TimeUnit.HOURS.toSeconds(hours), TimeUnit.MINUTES.toSeconds(minutes), seconds, 86400L);

                    long diff = dateEnd.getTime() - dateStart.getTime();
                    int hours1 = (int) (diff / 3600000L);
                    int minutes1 = (int) (diff / 60000L) % 60;
                    long seconds1 = (int) (diff / 1000L) % 60;
                    long durationMillis = (86400L - (TimeUnit.HOURS.toSeconds(hours1) + TimeUnit.MINUTES.toSeconds(minutes1) + seconds1)) * 1000L;
                    percent = progressCalculator.getPercent(totalSeconds * 1000L, durationMillis);
                }

                progressBar.setProgress(percent);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Delegates to HomeActivity.hideSystemUi; onCreate on tablets and both full-screen switches
     * call it.
     */
    public void applyTvLayout() {
        HomeActivity.hideSystemUi(this);
    }

    public final void hideEpgLayout() {
        if (epgLayout != null)
            epgLayout.setVisibility(View.GONE);
    }

    /**
     * Builds categoryNames in the user's stored order for AppConstants.appKey, with the
     * favourites entry always at index 0. It also brings the stored order up to date with the
     * groups currently in ChannelStore.
     */
    public final void loadCategories() {
        try {
            ChannelStore.groupNameCache.clear();
            dbHelper = new PlayerCategoryDb(XExoPlayerM3UActivity.this);
            categoryStore = new CategoryOrderDb(XExoPlayerM3UActivity.this);
            // groups is the stored order for AppConstants.appKey; an empty result is handled below
            // as first use.
            Vector<String> groups = categoryStore.getCategories(AppConstants.appKey);
            try {
                // With a non-empty EDITGROUPS extra, the stored order is shown as it is, minus
                // AppState.movieNames, and the method returns without reconciling the store. A
                // missing extras bundle throws here and the catch continues with the normal path.
                if (getIntent().getExtras().containsKey("EDITGROUPS")) {
                    String value = getIntent().getExtras().getString("EDITGROUPS", "");
                    if (value != null && !value.isEmpty()) {
                        categoryNames.addAll(groups);
                        // This path inserts "FAVORITE" at index 0 and returns before the
                        // "FAVOURITE" insertion at the end, so the list holds one favourites entry
                        // either way.
                        categoryNames.add(0, "FAVORITE");

                        for (String name : AppState.movieNames) {
                            categoryNames.remove(name);
                        }
                        return;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Empty store: seed it, and categoryNames, with the current group names in their
            // cached order.
            if (groups.isEmpty()) {
                categoryNames.clear();
                categoryStore.clearTable(AppConstants.appKey);

                for (String name : ChannelStore.getCachedGroupNames()) {
                    categoryStore.addCategory(name, AppConstants.appKey);
                    categoryNames.add(name);
                }
            } else {
                hiddenCategories.clear();
                categoryNames.clear();
                AppState.movieNames.clear();

                // A stored name missing from the current groups is dropped from the store, unless
                // PlayerCategoryDb "catptable" has profileKey+name. In that case it is kept in the
                // store and recorded in AppState.movieNames, which also hides it from the list
                // below.
                for (String name : groups) {
                    if (!ChannelStore.getCachedGroupNames().contains(name)) {
                        if (!dbHelper.getCategories("catptable").contains(AppConstants.appKey + name)) {
                            categoryStore.removeCategory(name, AppConstants.appKey);
                            continue;
                        }
                        AppState.movieNames.add(name);
                    }
                }

                // Reread the store after the removals, so groups now lists only the names that
                // survived.
                groups.clear();
                groups.addAll(categoryStore.getCategories(AppConstants.appKey));

                // The table is rewritten in this order: new non-adult groups, then the stored
                // order, then new adult groups. Stored [A, B, Old] with current groups [A, B, C,
                // Adult X] and Old unknown to catptable is written as C, A, B, Adult X.
                categoryStore.clearTable(AppConstants.appKey);
                for (String name : ChannelStore.getCachedGroupNames()) {
                    if (!groups.contains(name)) {
                        if (!name.toLowerCase().contains("adults") && !name.toLowerCase().contains("adult")) {
                            categoryStore.addCategory(name, AppConstants.appKey);
                            continue;
                        }
                        hiddenCategories.add(name);
                    }
                }

                for (String name : groups) {
                    categoryStore.addCategory(name, AppConstants.appKey);
                }

                for (String name : hiddenCategories) {
                    categoryStore.addCategory(name, AppConstants.appKey);
                }

                categoryNames.addAll(categoryStore.getCategories(AppConstants.appKey));

                // Names kept only for catptable stay in the store but are hidden from the list.
                for (String name : AppState.movieNames) {
                    categoryNames.remove(name);
                }
            }
            // Favourites go to index 0, which selectedCategory == 0 and position == 0 in the
            // category handlers rely on.
            categoryNames.add(0, "FAVOURITE");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Plays the row after selectedChannelIndex, or replays currentChannel at the end of the list;
     * there is no wrap-around. With 10 rows and index 9 the check 10 < 10 fails and the current
     * channel restarts. In full screen the info panel is shown or its timer refreshed.
     */
    public void nextChannel() {
        try {
            Channel channel;
            if ((selectedChannelIndex + 1) < channels.size()) {
                selectedChannelIndex = selectedChannelIndex + 1;
                channel = channels.get(selectedChannelIndex);
            } else {
                channel = currentChannel;
            }

            playChannel(channel);

            if (fullscreen) {
                if (channelInfoLayout.getVisibility() == View.VISIBLE) {
                    infoShowTime = SystemClock.uptimeMillis();
                } else {
                    infoHideStopped = false;
                    new Handler().postDelayed(infoHideRunnable, 1000L);
                    infoShowTime = SystemClock.uptimeMillis();
                    channelInfoLayout.setVisibility(View.VISIBLE);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Mirror of nextChannel: plays the row before selectedChannelIndex, or replays currentChannel
     * at index 0.
     */
    public void previousChannel() {
        try {
            Channel channel;
            if ((selectedChannelIndex - 1) >= 0) {
                selectedChannelIndex = selectedChannelIndex - 1;
                channel = channels.get(selectedChannelIndex);
            } else {
                channel = currentChannel;
            }

            playChannel(channel);

            if (fullscreen) {
                if (channelInfoLayout.getVisibility() == View.VISIBLE) {
                    infoShowTime = SystemClock.uptimeMillis();
                } else {
                    infoHideStopped = false;
                    new Handler().postDelayed(infoHideRunnable, 1000L);
                    infoShowTime = SystemClock.uptimeMillis();
                    channelInfoLayout.setVisibility(View.VISIBLE);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows the info panel with a fresh 5 s auto-hide poll, or only restarts the timer when the
     * panel is already visible.
     */
    public final void showChannelInfo() {
        try {
            if (channelInfoLayout.getVisibility() == View.VISIBLE) {
                infoShowTime = SystemClock.uptimeMillis();
            } else {
                infoHideStopped = false;
                new Handler().postDelayed(infoHideRunnable, 1000L);
                infoShowTime = SystemClock.uptimeMillis();
                channelInfoLayout.setVisibility(View.VISIBLE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Search dialog with the TV or phone layout; OK with blank text shows a toast and keeps the
     * dialog open, otherwise it closes and runs searchChannels.
     */
    public void showSearchDialog() {
        try {
            final Dialog dialog = new Dialog(this);
            View view;
            if (HomeActivity.isTvMode(uiModeManager, displayMetrics.densityDpi)) {
                view = getLayoutInflater().inflate(R.layout.live_tv_search_dialog, null);
            } else {
                view = getLayoutInflater().inflate(R.layout.live_search_dialog, null);
            }
            final EditText searchText = (EditText) view.findViewById(R.id.search_et);
            Button okButton = (Button) view.findViewById(R.id.search_ok_button);
            Button cancelButton = (Button) view.findViewById(R.id.search_cancel_button);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(view);
            try {
                dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
            } catch (Exception e) {
                e.printStackTrace();
            }
            okButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View clicked) {
                    if (searchText != null && LogHelper.isBlank(searchText)) {
                        Toast.makeText(XExoPlayerM3UActivity.this, "no text found to search", Toast.LENGTH_SHORT).show();
                    } else {
                        if (dialog.isShowing()) {
                            dialog.dismiss();
                        }
                        searchChannels(searchText.getText().toString());
                    }
                }
            });
            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View clicked) {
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
     * Asks for the parental PIN before showing an adult group. The correct PIN adds the group's
     * channels to the already cleared list and closes the dialog; an empty field or a wrong PIN
     * shows a toast and keeps it open; Cancel closes it and leaves the list empty.
     */
    public void showPinDialog(final ChannelGroup group) {
        try {
            final Dialog dialog = new Dialog(this);
            View view = getLayoutInflater().inflate(R.layout.lock_dialog, null);
            final EditText pinText = (EditText) view.findViewById(R.id.lock_et);
            Button okButton = (Button) view.findViewById(R.id.lock_ok_button);
            Button cancelButton = (Button) view.findViewById(R.id.lock_cancel_button);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(view);
            try {
                dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
            } catch (Exception e) {
                e.printStackTrace();
            }
            okButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View clicked) {
                    String message;
                    if (!LogHelper.matches(pinText, "") && !LogHelper.isBlank(pinText)) {
                        String parentalPin = AppConstants.parentalPin;
                        // LogHelper.isPinCorrect compares the entry with AppConstants.parentalPin.
                        if (LogHelper.isPinCorrect(pinText, parentalPin)) {
                            channels.addAll(group.channels);
                            channelAdapter.notifyDataSetChanged();
                            channelList.invalidate();
                            channelList.setSelection(0);
                            if (dialog.isShowing()) {
                                dialog.dismiss();
                            }
                            return;
                        }
                        message = "Incorrect Pin";
                    } else {
                        message = "Field cannot be empty";
                    }
                    Toast.makeText(XExoPlayerM3UActivity.this, message, Toast.LENGTH_SHORT).show();
                }
            });
            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View clicked) {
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
     * Requests the short EPG of the playing channel and shows its current and next programme in
     * the info panel, the EPG list and the progress bars, refilling playingEpgEntries for
     * epgRefreshRunnable. Used on API 26 and later; loadEpgLegacy is the older-API twin.
     */
    public final synchronized void loadCurrentEpg(String epgApi, final Channel channel) {
        try {
            Log.d(TAG, "loadCurrentEpg: requesting short EPG");
            epgCalendar = Calendar.getInstance();
            nowCalendar = Calendar.getInstance();
            // currentDate and epgCalendar are passed to EpgEntry.fromJson together with the zones
            // and formatters from onCreate.
            currentDate = dateFormat.format(nowCalendar.getTime());
            timeFormat.format(nowCalendar.getTime());

            if (requestQueue == null) {
                requestQueue = Volley.newRequestQueue(this);
            }
            // Clear the label sources now; those still null when the response is handled blank
            // their labels.
            epgTitle = null;
            epgDetail = null;
            currentChannelName = null;
            currentTimeRange = null;
            nextChannelName = null;
            nextTimeRange = null;
            epgChannelName = "";

            StringRequest jsonRequest = new StringRequest(0, epgApi, new Response.Listener() {
                @Override
                public void onResponse(Object response) {
                    String responseString = (String) response;
                    try {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            // A response without "epg_listings" throws here, before anything is
                            // cleared, and the catch leaves the previous UI as it was.
                            JSONArray jsonArray = new JSONObject(responseString).getJSONArray("epg_listings");
                            epgEntries.clear();
                            playingEpgEntries.clear();

                            for (int i = 0; i < jsonArray.length(); i++) {
                                EpgEntry epgEntry = EpgEntry.fromJson(jsonArray.getJSONObject(i), serverZone, localZone,
                                        epgCalendar, timeFormatter, currentDate, dateFormatter);
                                if (epgEntry != null) {
                                    // Listings after index 1 are not read: index 0 is the current
                                    // programme and index 1 the next. A listing that fromJson
                                    // rejects still uses up its index, so a null at 0 leaves no
                                    // current programme.
                                    if (i > 1) {
                                        break;
                                    }
                                    epgEntries.add(epgEntry);
                                    playingEpgEntries.add(epgEntry);

                                    if (i == 0) {
                                        epgTitle = epgEntry.start + " - " + epgEntry.end + "     " + epgEntry.title;
                                        epgDetail = epgEntry.description;
                                        currentChannelName = epgEntry.title;
                                        currentTimeRange = epgEntry.start + " - " + epgEntry.end;

                                        // Progress of the current programme goes to both bars.
                                        updateProgressBars(epgEntry, channel);
                                    }

                                    if (i == 1) {
                                        nextChannelName = epgEntry.title;
                                        nextTimeRange = epgEntry.start + " - " + epgEntry.end;
                                    }
                                }
                            }

                            if (HomeActivity.isTvMode(uiModeManager, displayMetrics.densityDpi)) {
                                shortEpgAdapterTv.notifyDataSetChanged();
                            } else {
                                shortEpgAdapter.notifyDataSetChanged();
                            }
                            shortEpgList.invalidate();

                            // With a current programme its title and time range fill the info
                            // panel; otherwise the labels are blanked and both bars zeroed.
                            if (channelFullProgram != null && currentProgramTimeText != null && currentChannelName != null && currentTimeRange != null) {
                                channelFullProgram.setText(currentChannelName);
                                currentProgramTimeText.setText(currentTimeRange);
                                epgChannelName = currentChannelName;
                            } else {
                                epgChannelName = currentChannelName;
                                channelFullProgram.setText("");
                                currentProgramTimeText.setText("");
                                if (progressBar != null) {
                                    progressBar.setProgress(0);
                                }
                                if (nextProgressBar != null) {
                                    nextProgressBar.setProgress(0);
                                }
                            }
                            if (nextProgramText != null && nextProgramTimeText != null && nextChannelName != null && nextTimeRange != null) {
                                nextProgramText.setText(nextChannelName);
                                nextProgramTimeText.setText(nextTimeRange);
                            } else {
                                nextProgramText.setText("");
                                nextProgramTimeText.setText("");
                            }

                            if (programText != null && epgTitle != null) {
                                programText.setText(epgTitle);
                            } else {
                                programText.setText("");
                            }
                            if (descriptionText != null && epgDetail != null) {
                                descriptionText.setText(epgDetail);
                            } else {
                                descriptionText.setText("");
                            }

                            try {
                                // Store the title on the channel for its list row, then redraw the
                                // list.
                                if (channel != null && channelAdapter != null) {
                                    channel.setCurrentProgram(epgChannelName);
                                    if (channelAdapter != null) {
                                        channelAdapter.notifyDataSetChanged();
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    error.printStackTrace();
                }
            });
            requestQueue.add(jsonRequest);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns where one request to url leads: for 301, 302 or 303 the Location header, made
     * absolute when it starts with "/", and otherwise url itself. Only one hop is followed, and
     * any failure, including a 3xx without Location, returns the input unchanged. Runs on the
     * StreamUrlTask thread.
     */
    public String resolveRedirect(String url) {
        HttpURLConnection connection = null;
        try {
            URL requestUrl = new URL(url);
            connection = (HttpURLConnection) requestUrl.openConnection();
            connection.setRequestProperty("User-Agent", "StreamClient");
            // With automatic following off, the 3xx response itself is seen and its Location can
            // be read.
            connection.setInstanceFollowRedirects(false);
            connection.connect();
            connection.setReadTimeout(5000);
            int responseCode = connection.getResponseCode();
            Log.v(TAG, " - Status: " + responseCode);
            String location;
            if (responseCode != 200) {
                switch (responseCode) {
                    case 301:
                    case 302:
                    case 303:
                        location = connection.getHeaderField("Location");
                        if (location.startsWith("/")) {
                            String port = requestUrl.getPort() != -1 ? ":" + requestUrl.getPort() : "";
                            location = requestUrl.getProtocol() + "://" + requestUrl.getHost() + port + location;
                        }
                        break;
                    default:
                        Log.d(TAG, "- default call...");
                        // Any other status, 307 included, keeps the original URL.
                        location = url;
                        break;
                }
            } else {
                location = url;
            }
            connection.disconnect();
            url = location;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        return url;
    }

    /**
     * Requests the short EPG of the row under the list selection and shows its first listing in
     * programText, descriptionText, progressBar and the EPG list. It does not touch
     * playingEpgEntries, so the full-screen progress keeps following the playing channel.
     */
    public final synchronized void loadEpgForChannel(String epgApi, final Channel channel) {
        try {
            epgCalendar = Calendar.getInstance();
            nowCalendar = Calendar.getInstance();
            currentDate = dateFormat.format(nowCalendar.getTime());
            timeFormat.format(nowCalendar.getTime());

            if (requestQueue == null) {
                requestQueue = Volley.newRequestQueue(this);
            }

            epgLine = null;
            epgDesc = null;
            epgChannelName = "";

            StringRequest jsonRequest = new StringRequest(0, epgApi, new Response.Listener() {
                @Override
                public void onResponse(Object response) {
                    String responseString = (String) response;
                    try {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            JSONArray jsonArray = new JSONObject(responseString).getJSONArray("epg_listings");
                            epgEntries.clear();
                            // No listings: blank the labels, zero the list bar and clear the row's
                            // programme.
                            if (jsonArray.length() == 0) {
                                epgChannelName = "";
                                programText.setText("");
                                if (progressBar != null) {
                                    progressBar.setProgress(0);
                                }
                                descriptionText.setText("");
                                if (HomeActivity.isTvMode(uiModeManager, displayMetrics.densityDpi)) {
                                    shortEpgAdapterTv.notifyDataSetChanged();
                                } else {
                                    shortEpgAdapter.notifyDataSetChanged();
                                }
                                shortEpgList.invalidate();
                                channel.setCurrentProgram("");
                            } else {
                                // Only indices 0 and 1 are read; index 0 drives the labels and the
                                // bar.
                                for (int i = 0; i < jsonArray.length() && i <= 1; i++) {
                                    EpgEntry epgEntry = EpgEntry.fromJson(jsonArray.getJSONObject(i), serverZone, localZone,
                                            epgCalendar, timeFormatter, currentDate, dateFormatter);
                                    if (epgEntry != null) {
                                        epgEntries.add(epgEntry);
                                        if (i == 0) {
                                            epgLine = epgEntry.start + " - " + epgEntry.end + "     " + epgEntry.title;
                                            epgDesc = epgEntry.description;
                                            epgChannelName = epgEntry.title;
                                            updateCurrentProgress(epgEntry, channel);
                                        }
                                    }
                                }

                                if (HomeActivity.isTvMode(uiModeManager, displayMetrics.densityDpi)) {
                                    shortEpgAdapterTv.notifyDataSetChanged();
                                } else {
                                    shortEpgAdapter.notifyDataSetChanged();
                                }
                                shortEpgList.invalidate();

                                // epgLine stays null when the first listing was rejected, which
                                // also blanks the row's programme.
                                if (programText != null && epgLine != null) {
                                    programText.setText(epgLine);
                                } else {
                                    epgChannelName = "";
                                    programText.setText("");
                                    if (progressBar != null) {
                                        progressBar.setProgress(0);
                                    }
                                }
                                if (descriptionText != null && epgDesc != null) {
                                    descriptionText.setText(epgDesc);
                                } else {
                                    descriptionText.setText("");
                                }

                                try {
                                    if (channel != null && channelAdapter != null) {
                                        channel.setCurrentProgram(epgChannelName);
                                        if (channelAdapter != null) {
                                            channelAdapter.notifyDataSetChanged();
                                        }
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    error.printStackTrace();
                }
            });
            requestQueue.add(jsonRequest);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Older-API twin of loadCurrentEpg with the same fields and UI updates, but listings are
     * parsed with hourMinuteFormatter and no zones.
     */
    public final synchronized void loadEpgLegacy(String epgApi, final Channel channel) {
        try {
            epgCalendar = Calendar.getInstance();
            nowCalendar = Calendar.getInstance();
            currentDate = dateFormat.format(nowCalendar.getTime());
            timeFormat.format(nowCalendar.getTime());

            if (requestQueue == null) {
                requestQueue = Volley.newRequestQueue(this);
            }
            epgTitle = null;
            epgDetail = null;
            currentChannelName = null;
            currentTimeRange = null;
            nextChannelName = null;
            nextTimeRange = null;
            epgChannelName = "";

            StringRequest jsonRequest = new StringRequest(0, epgApi, new Response.Listener() {
                @Override
                public void onResponse(Object response) {
                    String responseString = (String) response;
                    try {
                        JSONArray jsonArray = new JSONObject(responseString).getJSONArray("epg_listings");
                        epgEntries.clear();
                        playingEpgEntries.clear();

                        for (int i = 0; i < jsonArray.length(); i++) {
                            EpgEntry epgEntry = EpgEntry.fromJson(jsonArray.getJSONObject(i), hourMinuteFormatter);
                            if (epgEntry != null) {
                                if (i > 1) {
                                    break;
                                }
                                epgEntries.add(epgEntry);
                                playingEpgEntries.add(epgEntry);

                                if (i == 0) {
                                    epgTitle = epgEntry.start + " - " + epgEntry.end + "     " + epgEntry.title;
                                    epgDetail = epgEntry.description;
                                    currentChannelName = epgEntry.title;
                                    currentTimeRange = epgEntry.start + " - " + epgEntry.end;

                                    updateProgressBars(epgEntry, channel);
                                }

                                if (i == 1) {
                                    nextChannelName = epgEntry.title;
                                    nextTimeRange = epgEntry.start + " - " + epgEntry.end;
                                }
                            }
                        }

                        if (HomeActivity.isTvMode(uiModeManager, displayMetrics.densityDpi)) {
                            shortEpgAdapterTv.notifyDataSetChanged();
                        } else {
                            shortEpgAdapter.notifyDataSetChanged();
                        }
                        shortEpgList.invalidate();

                        if (channelFullProgram != null && currentProgramTimeText != null && currentChannelName != null && currentTimeRange != null) {
                            channelFullProgram.setText(currentChannelName);
                            currentProgramTimeText.setText(currentTimeRange);
                            epgChannelName = currentChannelName;
                        } else {
                            epgChannelName = currentChannelName;
                            channelFullProgram.setText("");
                            currentProgramTimeText.setText("");
                            if (progressBar != null) {
                                progressBar.setProgress(0);
                            }
                            if (nextProgressBar != null) {
                                nextProgressBar.setProgress(0);
                            }
                        }
                        if (nextProgramText != null && nextProgramTimeText != null && nextChannelName != null && nextTimeRange != null) {
                            nextProgramText.setText(nextChannelName);
                            nextProgramTimeText.setText(nextTimeRange);
                        } else {
                            nextProgramText.setText("");
                            nextProgramTimeText.setText("");
                        }

                        if (programText != null && epgTitle != null) {
                            programText.setText(epgTitle);
                        } else {
                            programText.setText("");
                        }
                        if (descriptionText != null && epgDetail != null) {
                            descriptionText.setText(epgDetail);
                        } else {
                            descriptionText.setText("");
                        }

                        try {
                            if (channel != null && channelAdapter != null) {
                                channel.setCurrentProgram(epgChannelName);
                                if (channelAdapter != null) {
                                    channelAdapter.notifyDataSetChanged();
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    error.printStackTrace();
                }
            });
            requestQueue.add(jsonRequest);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Older-API twin of loadEpgForChannel, parsing listings with hourMinuteFormatter.
     */
    public final synchronized void loadEpgLegacyForChannel(String epgApi, final Channel channel) {
        try {
            epgCalendar = Calendar.getInstance();
            nowCalendar = Calendar.getInstance();
            currentDate = dateFormat.format(nowCalendar.getTime());
            timeFormat.format(nowCalendar.getTime());

            if (requestQueue == null) {
                requestQueue = Volley.newRequestQueue(this);
            }

            epgLine = null;
            epgDesc = null;
            epgChannelName = "";

            StringRequest jsonRequest = new StringRequest(0, epgApi, new Response.Listener() {
                @Override
                public void onResponse(Object response) {
                    String responseString = (String) response;
                    try {
                        JSONArray jsonArray = new JSONObject(responseString).getJSONArray("epg_listings");
                        epgEntries.clear();
                        if (jsonArray.length() == 0) {
                            epgChannelName = "";
                            programText.setText("");
                            if (progressBar != null) {
                                progressBar.setProgress(0);
                            }
                            descriptionText.setText("");
                            if (HomeActivity.isTvMode(uiModeManager, displayMetrics.densityDpi)) {
                                shortEpgAdapterTv.notifyDataSetChanged();
                            } else {
                                shortEpgAdapter.notifyDataSetChanged();
                            }
                            shortEpgList.invalidate();
                            channel.setCurrentProgram("");
                        } else {
                            for (int i = 0; i < jsonArray.length() && i <= 1; i++) {
                                EpgEntry epgEntry = EpgEntry.fromJson(jsonArray.getJSONObject(i), hourMinuteFormatter);
                                if (epgEntry != null) {
                                    epgEntries.add(epgEntry);
                                    if (i == 0) {
                                        epgLine = epgEntry.start + " - " + epgEntry.end + "     " + epgEntry.title;
                                        epgDesc = epgEntry.description;
                                        epgChannelName = epgEntry.title;
                                        updateCurrentProgress(epgEntry, channel);
                                    }
                                }
                            }

                            if (HomeActivity.isTvMode(uiModeManager, displayMetrics.densityDpi)) {
                                shortEpgAdapterTv.notifyDataSetChanged();
                            } else {
                                shortEpgAdapter.notifyDataSetChanged();
                            }
                            shortEpgList.invalidate();

                            if (programText != null && epgLine != null) {
                                programText.setText(epgLine);
                            } else {
                                epgChannelName = "";
                                programText.setText("");
                                if (progressBar != null) {
                                    progressBar.setProgress(0);
                                }
                            }
                            if (descriptionText != null && epgDesc != null) {
                                descriptionText.setText(epgDesc);
                            } else {
                                descriptionText.setText("");
                            }

                            try {
                                if (channel != null && channelAdapter != null) {
                                    channel.setCurrentProgram(epgChannelName);
                                    if (channelAdapter != null) {
                                        channelAdapter.notifyDataSetChanged();
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    error.printStackTrace();
                }
            });
            requestQueue.add(jsonRequest);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Saves categoryId, categoryName and channelName to lastPlayedStore for the next launch;
     * nothing is saved until a category has been loaded, and a storage failure is only printed.
     */
    public final void rememberLastPlayed(String channelName) {
        try {
            // Adult categories are never remembered as the last played category
            if (lastPlayedStore != null && categoryId != null && categoryName != null && channelName != null
                    && !categoryName.contains("adults") && !categoryName.contains("adult")
                    && !categoryName.contains("ADULT") && !categoryName.contains("ADULTS")
                    && !categoryName.contains("xxx") && !categoryName.contains("XXX")
                    && !categoryName.contains("porn") && !categoryName.contains("PORN")
                    && !categoryName.contains("18+")
                    && !categoryName.equalsIgnoreCase("FOR ADULTS") && !categoryName.equalsIgnoreCase("ADULTS")) {
                lastPlayedStore.saveRecent(categoryId, categoryName, channelName);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A REQ_VIEW result arrives before onResume, so clearing releasedOnPause here keeps onResume
     * from starting the channel a second time.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        LogHelper.logWithValues("onActivityResult req=", requestCode, ", res=", resultCode, TAG);
        switch (requestCode) {
            case REQ_VIEW:
                resultPending = false;
                releasedOnPause = false;
                playWhenVisible = true;
                playChannel(currentChannel);
                break;
        }
    }

    /**
     * Builds the screen: picks the TV or phone layout, sets up the window, loads categories, binds
     * views, starts the clock and EPG loops, restores the last channel or the first category, and
     * wires the list listeners. Most of the setup runs inside one try, so an exception there skips
     * the rest of it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        isTablet = getResources().getBoolean(R.bool.isTablet);
        displayMetrics = new DisplayMetrics();
        Log.d(TAG, LogHelper.displayInfo(getWindowManager().getDefaultDisplay(), displayMetrics, "onCreate: ").append(isTablet)
                .append(" ").append(displayMetrics.densityDpi).append(" ").append(displayMetrics.density).append(" ")
                .append(displayMetrics.widthPixels).append(" ").append(displayMetrics.heightPixels).toString());
        uiModeManager = (UiModeManager) getSystemService(Context.UI_MODE_SERVICE);
        // The layout depends on HomeActivity.isTvMode for this display's density.
        if (HomeActivity.isTvMode(uiModeManager, displayMetrics.densityDpi)) {
            setContentView(R.layout.activity_x_exo_player_m3_u_tv);
        } else {
            setContentView(R.layout.activity_x_exo_player_m3_u);
        }
        // Tablets also hide the action bar and system UI; both paths keep the screen on and go
        // full screen.
        if (isTablet) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            getWindow().getDecorView().setSystemUiVisibility(8);
            final ActionBar actionBar = getActionBar();
            if (actionBar != null) {
                actionBar.hide();
            }
            applyTvLayout();
        } else {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        try {
            topLayout = (RelativeLayout) findViewById(R.id.top_relative_layout);

            // The background image loads through Glide; while loading or after a failure the solid
            // settings colour is used.
            Glide.with(this).load(Integer.valueOf(R.drawable.live_tv_back1)).into(new CustomTarget() {
                @Override
                public void onResourceReady(Object resource, Transition transition) {
                    Drawable drawable = (Drawable) resource;
                    topLayout.setBackground(drawable);
                }

                @Override
                public void onLoadStarted(Drawable drawable) {
                    topLayout.setBackgroundColor(ContextCompat.getColor(XExoPlayerM3UActivity.this, R.color.colorSettingBackground));
                }

                @Override
                public void onLoadFailed(Drawable drawable) {
                    topLayout.setBackgroundColor(ContextCompat.getColor(XExoPlayerM3UActivity.this, R.color.colorSettingBackground));
                }

                @Override
                public void onLoadCleared(Drawable drawable) {

                }
            });
        } catch (Exception e) {
            // If Glide throws, fall back to the solid colour.
            topLayout.setBackgroundColor(ContextCompat.getColor(this, R.color.colorSettingBackground));
            e.printStackTrace();
        }

        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        Log.d(TAG, "metrics density: " + metrics.density);

        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        // Snap the raw size: a height of 1032 px becomes 1080, 720 stays 720 and 900 is kept; a
        // width of 1280 stays and 1900 becomes 1920.
        screenHeight = windowManager.getDefaultDisplay().getHeight();
        LogHelper.appendAndLog(LogHelper.newBuilder("Height: "), screenHeight, TAG);
        if (screenHeight > 1000 && screenHeight < 1400) {
            screenHeight = 1080;
        } else if (screenHeight > 650 && screenHeight < 800) {
            screenHeight = 720;
        }
        screenWidth = windowManager.getDefaultDisplay().getWidth();
        LogHelper.appendAndLog(LogHelper.newBuilder("Width: "), screenWidth, TAG);
        if (screenWidth > 1850 && screenWidth < 2000) {
            screenWidth = 1920;
        } else if (screenWidth > 1200 && screenWidth < 1350) {
            screenWidth = 1280;
        }

        // Categories are loaded before the category adapter is created further down.
        loadCategories();

        shortEpgList = (ListView) findViewById(R.id.short_epg);
        // Only the adapter for the current mode is created, and it is given epgEntries.
        if (HomeActivity.isTvMode(uiModeManager, metrics.densityDpi)) {
            shortEpgAdapterTv = new TvEpgAdapter(epgEntries, this);
            shortEpgList.setAdapter(shortEpgAdapterTv);
        } else {
            shortEpgAdapter = new ShortEpgAdapter(epgEntries, this);
            shortEpgList.setAdapter(shortEpgAdapter);
        }
        // The EPG list is display-only and takes no focus.
        shortEpgList.setFocusable(false);

        playingSampleImage = (ImageView) findViewById(R.id.playing_sample_img);
        epgSampleImage = (ImageView) findViewById(R.id.epg_sample_img);
        selectionSampleImage = (ImageView) findViewById(R.id.sample_img2);
        viewingChannelText = (TextView) findViewById(R.id.viewing_channel_text);
        channelCountText = (TextView) findViewById(R.id.channels_count);
        channelInfoLayout = findViewById(R.id.channel_info_layout);
        channelLogo = (ImageView) findViewById(R.id.channel_full_logo);
        channelFullName = (TextView) findViewById(R.id.channel_full_name);
        channelFullProgram = (TextView) findViewById(R.id.channel_full_program);
        channelCategoryText = (TextView) findViewById(R.id.channels_category);
        channelFullCategoryText = (TextView) findViewById(R.id.channels_full_category);
        qualityText = (TextView) findViewById(R.id.channels_quality);
        programText = (TextView) findViewById(R.id.viewing_channel_program);
        progressBar = (SeekBar) findViewById(R.id.progressBar);
        // Both bars run 0 to 100; the EPG code sets them with getPercent values.
        progressBar.setProgress(0);
        progressBar.setMax(100);
        descriptionText = (TextView) findViewById(R.id.viewing_channel_desc);
        TextView currentProgram = (TextView) findViewById(R.id.channel_full_epg_cur_program);
        TextView currentProgramDesc = (TextView) findViewById(R.id.channel_full_epg_cur_program_desc);
        currentProgramTimeText = (TextView) findViewById(R.id.current_program_date_time);
        nextProgramText = (TextView) findViewById(R.id.channel_next_full_program);
        nextProgramTimeText = (TextView) findViewById(R.id.next_program_date_time);
        durationText = (TextView) findViewById(R.id.cur_prog_duration);

        epgLayout = (LinearLayout) findViewById(R.id.channel_full_epg_layout);
        // The EPG panel starts hidden and is shown only through the INFO key.
        epgLayout.setVisibility(View.GONE);

        nextProgressBar = (SeekBar) findViewById(R.id.progressBar2);
        nextProgressBar.setProgress(0);
        nextProgressBar.setMax(100);

        progressCalculator = new PlaybackTimeUtils();

        forwardSeconds = 0;
        backwardSeconds = 0;
        seekForward = false;
        seekBackward = false;

        // Fresh state for the first category-panel opening, the first RIGHT press and the first
        // list selection.
        skipFirstSelection = true;
        channelPlayedOnce = false;
        selectionEnabled = true;

        secForwardText = (TextView) findViewById(R.id.sec_forward);
        forwardBackwardLayout = (LinearLayout) findViewById(R.id.forward_backward_layout);
        forwardBackwardLayout.setVisibility(View.GONE);

        try {
            skipSelectionSync = false;
            resultPending = false;
            // Credentials are copied once here for building stream URLs; the EPG URLs read
            // AppConstants directly.
            username = AppConstants.currentUsername;
            password = AppConstants.currentPassword;
            favouriteMode = false;
            playWhenVisible = true;
            categoryListReady = false;

            // favourites is static, so it is opened only if no earlier instance did so.
            if (favourites == null) {
                favourites = new FavouritesDb(XExoPlayerM3UActivity.this);
            }

            lastPlayedStore = new RecentChannelDb(this);

            // Called before any adapter exists, so it only fills ChannelStore.favouriteChannelNames and does
            // not redraw the list.
            refreshFavourites("no");
            playerView = (PlayerView) findViewById(R.id.playerView);
            // No built-in controller; keys and clicks are handled by this activity.
            playerView.setUseController(false);
            playerView.setShutterBackgroundColor(Color.TRANSPARENT);
            playerView.setBackgroundColor(Color.BLACK);

            subtitleView = playerView.getSubtitleView();
            // Subtitles start hidden and are styled with white text and a white edge colour.
            subtitleView.setVisibility(View.GONE);
            subtitleView.setStyle(new CaptionStyleCompat(Color.WHITE, 0, 0, 0, Color.WHITE, null));

            Log.d(TAG, "onCreate: " + screenWidth * 9 / 16);

            playerView.clearFocus();
            // The small player takes no focus, so the D-pad stays with the lists until
            // enterFullscreen makes it focusable.
            playerView.setFocusable(false);

            // Tapping the video toggles between full screen and the small window.
            playerView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (!fullscreen) {
                        enterFullscreen();
                    } else {
                        exitFullscreen();
                    }
                }
            });

            categoryList = (ListView) findViewById(R.id.cat_list);
            channelList = (ListView) findViewById(R.id.chan_list);

            categoryLayout = (RelativeLayout) findViewById(R.id.cat_list_layout);
            channelListLayout = (RelativeLayout) findViewById(R.id.chan_list_layout);

            categorySampleImage = (ImageView) findViewById(R.id.sample_img);
            channelResolutionText = (TextView) findViewById(R.id.channel_resolution);
            timeshiftLogo = (ImageView) findViewById(R.id.timeshift_logo);

            videoViewLayout = (RelativeLayout) findViewById(R.id.video_view_rl);
            videoLayoutVisible = false;

            try {
                dateTimeText = (TextView) findViewById(R.id.vod_date_time);
                Calendar calendar = Calendar.getInstance();
                SimpleDateFormat shortDateFormat = new SimpleDateFormat("HH:mm");
                SimpleDateFormat longDateFormat = new SimpleDateFormat("EEEE, dd. MMMM yyyy");
                dateTimeText.setText(shortDateFormat.format(calendar.getTime()) + " | " + longDateFormat.format(calendar.getTime()));
                // clockRunnable takes over from here, every 20 s.
                new Handler().postDelayed(clockRunnable, 20000L);

            } catch (Exception e) {
                e.printStackTrace();
            }

            dateFormat = new SimpleDateFormat("yyyy-MM-dd");
            timeFormat = new SimpleDateFormat("HH:mm");

            // java.time is only available from API 26, so these are set only there, matching the
            // API checks in the EPG code.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                serverZone = ZoneId.of(AppConstants.serverTimeZone);
                localZone = ZoneId.of(TimeZone.getDefault().getID());
                timeFormatter = DateTimeFormatter.ofPattern("HH:mm");
                dateFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd");
                Log.d(TAG, "onCreate: " + AppConstants.serverTimeZone + " " + serverZone + " " + localZone);
            }

            // First EPG progress refresh 3 s after start; it then reposts itself every 8 s.
            new Handler().postDelayed(epgRefreshRunnable, 3000L);

            // RIGHT from the category list moves focus to the first channel and slides the
            // category panel away; from the second press on it also plays that first channel and
            // shows its name. Returning false lets the list handle the key too.
            categoryList.setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View view, int keyCode, KeyEvent event) {
                    if ((keyCode == KeyEvent.KEYCODE_DPAD_RIGHT)
                            && (event.getAction() == KeyEvent.ACTION_DOWN)) {
                        try {
                            Log.d(TAG, "onKey: calls");

                            channelList.setSelection(0);
                            channelList.requestFocus();

                            categoryLayout.setVisibility(View.GONE);
                            Animation scaleInAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.tvlist_zoom_out);
                            channelListLayout.startAnimation(scaleInAnimation);

                            Animation scaleInAnimation2 = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.bottom_down);
                            categoryLayout.startAnimation(scaleInAnimation2);

                            if (channels != null && !channels.isEmpty()) {

                                if (channelPlayedOnce) {
                                    playChannel(channels.get(0));
                                    viewingChannelText.setText(channels.get(0).name);
                                }

                                channelPlayedOnce = true;
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }
                    return false;
                }
            });

            // UP and DOWN in the channel list start or extend the 700 ms EPG debounce for the row
            // under the selection and record the direction in pendingKeyAction; RIGHT does
            // nothing. Returning false leaves the keys to the list, which moves the selection.
            channelList.setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View view, int keyCode, KeyEvent event) {

                    if ((keyCode == KeyEvent.KEYCODE_DPAD_RIGHT)
                            && (event.getAction() == KeyEvent.ACTION_DOWN)) {

                    } else if ((keyCode == KeyEvent.KEYCODE_DPAD_DOWN)
                            && (event.getAction() == KeyEvent.ACTION_DOWN)) {
                        try {
                            pendingKeyAction = keyDownAction;

                            // While epgSampleImage is visible a load is already pending, so only
                            // its time is pushed back.
                            if (epgSampleImage.getVisibility() == View.VISIBLE) {
                                channelKeyTime = SystemClock.uptimeMillis();
                                return false;
                            }

                            channelKeyHandled = false;
                            new Handler().postDelayed(channelKeyRunnable, 100L);
                            channelKeyTime = SystemClock.uptimeMillis();
                            epgSampleImage.setVisibility(View.VISIBLE);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    } else if ((keyCode == KeyEvent.KEYCODE_DPAD_UP)
                            && (event.getAction() == KeyEvent.ACTION_DOWN)) {
                        try {
                            pendingKeyAction = keyUpAction;

                            if (epgSampleImage.getVisibility() == View.VISIBLE) {
                                channelKeyTime = SystemClock.uptimeMillis();
                                return false;
                            }
                            channelKeyHandled = false;
                            new Handler().postDelayed(channelKeyRunnable, 100L);
                            channelKeyTime = SystemClock.uptimeMillis();
                            epgSampleImage.setVisibility(View.VISIBLE);

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    return false;
                }
            });

            // Start with an empty list before deciding what to restore.
            channels.clear();
            // The category adapter matches the mode: CategoryLockAdapter in TV mode,
            // SecondaryCategoryAdapter otherwise.
            if (HomeActivity.isTvMode(uiModeManager, metrics.densityDpi)) {
                CategoryLockAdapter categoryAdapter = new CategoryLockAdapter(this, categoryNames);
                categoryList.setAdapter(categoryAdapter);
            } else {
                SecondaryCategoryAdapter categoryAdapter = new SecondaryCategoryAdapter(this, categoryNames);
                categoryList.setAdapter(categoryAdapter);
            }

            // With no saved category the first category after favourites is shown; otherwise the
            // saved category and channel are restored, falling back to showCategoryChannels when
            // the group or channel cannot be found. A saved entry missing its category name or
            // channel name restores nothing.
            String savedCategoryId = lastPlayedStore.getCatId();
            if (savedCategoryId == null || savedCategoryId.isEmpty()) {
                Log.d(TAG, "Fresh Load: 5");
                showCategoryChannels();

            } else {
                Log.d(TAG, "onCreate: reload...");
                String lastCategoryId = lastPlayedStore.getCatId();
                String lastCategoryName = lastPlayedStore.getCatName();
                String lastChannelName = lastPlayedStore.getChName();

                if (lastCategoryId != null && !lastCategoryId.isEmpty()
                        && lastCategoryName != null && !lastCategoryName.isEmpty()
                        && lastChannelName != null && !lastChannelName.isEmpty()) {

                    Log.d(TAG, "onCreate: " + lastCategoryId);
                    Log.d(TAG, "onCreate: " + lastCategoryName);
                    Log.d(TAG, "onCreate: " + lastChannelName);

                    // Favourites are saved under the name "Favourite", compared ignoring case.
                    if (lastCategoryName.equalsIgnoreCase("Favourite")) {
                        showFavourites(lastChannelName);
                    } else {
                        // Regular categories are restored by id, not by name.
                        ChannelGroup group = ChannelGroup.lookup(lastCategoryId);
                        if (group != null) {
                            channels.addAll(group.channels);
                            channelCount = group.channels.size();

                            categoryId = group.categoryId;
                            categoryName = group.name;

                            if (HomeActivity.isTvMode((UiModeManager) getSystemService(Context.UI_MODE_SERVICE), metrics.densityDpi)) {
                                channelAdapter = new ChannelListAdapter(this, R.layout.text_item_androidtv, channels);
                            } else {
                                channelAdapter = new ChannelListAdapter(this, R.layout.text_item7, channels);
                            }
                            channelAdapter.notifyDataSetChanged();
                            channelList.setAdapter(channelAdapter);

                            if (channels != null) {
                                int index = -1;
                                for (int i = 0; i < channels.size(); i++) {
                                    // Match by exact name; the first match wins.
                                    if (channels.get(i).name.equals(lastChannelName)) {
                                        index = i;
                                        break;
                                    }
                                }

                                if (index != -1) {
                                    Log.d(TAG, "onCreate channel index: " + index);
                                    selectedChannelIndex = index;
                                    channelCategoryText.setText(" | " + group.name);
                                    channelFullCategoryText.setText("Group | " + group.name);

                                    try {
                                        channelNumber = index + 1;

                                        channelCount = channels.size();
                                        if (channelCountText != null) {
                                            channelCountText.setText("(" + channelNumber + " / " + channelCount + ")");
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }

                                    // Move the category list to the saved category by name; an
                                    // unknown name leaves the list where it is.
                                    int catIndex = categoryNames.indexOf(lastCategoryName);
                                    Log.d(TAG, "onCreate: cat index: " + catIndex);

                                    if (catIndex != -1) {
                                        categoryList.setSelection(catIndex);
                                    }

                                    Channel channel = channels.get(index);
                                    if (channel != null) {
                                        skipFirstSelection = false;
                                        channelList.setSelection(index);
                                        // Full screen is entered before playback, as in
                                        // showFavourites.
                                        enterFullscreen();
                                        playChannel(channel);

                                    } else {
                                        Log.d(TAG, "Fresh Load: 1");
                                        showCategoryChannels();
                                    }

                                } else {
                                    Log.d(TAG, "Fresh Load: 2");
                                    showCategoryChannels();
                                }
                            } else {
                                Log.d(TAG, "Fresh Load: 3");
                                showCategoryChannels();
                            }

                        } else {
                            Log.d(TAG, "Fresh Load: 4");
                            showCategoryChannels();
                        }
                    }
                }
            }

            // Updates the category labels on every category selection and, from the second event
            // on, starts or extends the 500 ms debounce for categoryLoadRunnable.
            categoryList.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    try {
                        Log.d(TAG, "onItemSelected: catlist...");

                        TextView categoryNameText = (TextView) view.findViewById(R.id.cat_name);
                        if (categoryNameText != null && channelCategoryText != null && channelFullCategoryText != null) {
                            // Position 0 is favourites, so its label is fixed instead of read from
                            // the row.
                            if (position == 0) {
                                channelCategoryText.setText(" | Favourite");
                                channelFullCategoryText.setText("Group |  Favourite");
                            } else {
                                channelCategoryText.setText(" | " + categoryNameText.getText().toString());
                                channelFullCategoryText.setText("Group | " + categoryNameText.getText().toString());
                            }
                        }

                        // Skipping the first event means the automatic first selection does not
                        // replace the list restored above.
                        if (categoryListReady) {
                            selectedCategory = position;

                            if (categorySampleImage.getVisibility() == View.VISIBLE) {
                                categoryKeyTime = SystemClock.uptimeMillis();
                            } else {
                                categorySampleDone = false;
                                new Handler().postDelayed(categoryLoadRunnable, 100L);
                                categoryKeyTime = SystemClock.uptimeMillis();
                                categorySampleImage.setVisibility(View.VISIBLE);
                            }
                        }

                        categoryListReady = true;

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });

            // A click on a category loads it at once, without the debounce; the body matches
            // categoryLoadRunnable and is ignored in full screen.
            categoryList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    try {
                        if (fullscreen) {
                            return;
                        }
                        selectedCategory = position;
                        channelsLoading = true;

                        channels.clear();

                        if (position == 0) {
                            categoryId = "0";
                            categoryName = "Favourite";

                            ChannelStore.favouriteChannelNames.clear();
                            favouriteMode = true;
                            for (String name : favourites.getFavourites()) {
                                try {
                                    if (name.startsWith(AppConstants.expiryDateKey)) {
                                        if (Channel.channelsById.get(name.substring(AppConstants.expiryDateKey.length())) != null) {
                                            channels.add(Channel.channelsById.get(name.substring(AppConstants.expiryDateKey.length())));
                                            ChannelStore.favouriteChannelNames.add(Channel.channelsById.get(name.substring(AppConstants.expiryDateKey.length())).name);
                                        }
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                            channelAdapter.notifyDataSetChanged();
                            channelList.invalidate();
                            channelList.setSelection(0);

                        } else {
                            favouriteMode = false;

                            Log.d(TAG, "run: else called...");
                            ChannelGroup group = ChannelStore.findGroupByName(categoryNames.get(selectedCategory));

                            categoryId = group.categoryId;
                            categoryName = group.name;

                            if (group.name.toLowerCase().contains("adults") || group.name.toLowerCase().contains("adult") || group.name.toLowerCase().contains("top xxx")) {
                                showPinDialog(group);
                            } else {
                                channels.addAll(group.channels);
                                channelAdapter.notifyDataSetChanged();
                                channelList.invalidate();
                                channelList.setSelection(0);
                            }
                        }

                        try {
                            if (!channels.isEmpty()) {
                                focusedChannel = channels.get(0);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        try {
                            channelCount = channels.size();
                            if (channelCountText != null) {
                                channelCountText.setText("(" + channelNumber + " / " + channelCount + ")");
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });

            // A click in full screen returns to the small window. Otherwise a click on the playing
            // channel enters full screen once the player is in STATE_READY; clicks on other rows
            // only update selectedChannelIndex, and playback comes from the selection listener.
            channelList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    try {
                        if (fullscreen) {
                            exitFullscreen();
                            return;
                        }

                        if (longPressActive) {
                            return;
                        }

                        Channel channel = channels.get(position);

                        selectedChannelIndex = position;

                        if (channel != null && currentChannel != null) {
                            // Same channel when the numbers match and the playing name contains
                            // the clicked one, ignoring case, or when the names match ignoring
                            // case: "12" "News HD" against "12" "News" counts as the same.
                            if (((currentChannel.number != null) && currentChannel.number.equalsIgnoreCase(channel.number)
                                    && currentChannel.name.toLowerCase().contains(channel.name.toLowerCase())) || (currentChannel.name.equalsIgnoreCase(channel.name))) {
                                if (player.getPlaybackState() == Player.STATE_READY) {
                                    enterFullscreen();
                                }
                                return;
                            }
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });

            // Each selection records selectedChannel and, unless selectionEnabled was cleared,
            // starts or extends the 500 ms playback debounce; it also updates the counter and the
            // name label.
            channelList.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    try {
                        selectedChannel = channels.get(position);

                        if (selectionEnabled) {
                            if (selectionSampleImage.getVisibility() == View.VISIBLE) {
                                selectionTime = SystemClock.uptimeMillis();
                            } else {
                                selectionPlayed = false;
                                new Handler().postDelayed(selectionDelayRunnable, 100L);
                                selectionTime = SystemClock.uptimeMillis();
                                selectionSampleImage.setVisibility(View.VISIBLE);
                            }
                        }

                        // Re-enable selection playback after one suppressed event.
                        selectionEnabled = true;
                        focusedChannel = selectedChannel;

                        try {
                            channelNumber = (position + 1);
                            if (channelCountText != null) {
                                channelCountText.setText("(" + channelNumber + " / " + channelCount + ")");
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        viewingChannelText.setText(selectedChannel.name);

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });
            // A long press opens an add or remove favourites dialog for the row. The dialog is not
            // cancelable, so only OK or Cancel closes it, and both clear longPressActive.
            channelList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                @Override
                public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long id) {
                    Log.d("PlayerDebug", "long click pressed");
                    longPressActive = true;
                    final Channel channelData = channels.get(position);
                    longPressChannelName = channelData.name;

                    final Dialog dialog = new Dialog(XExoPlayerM3UActivity.this);
                    View dialogView = getLayoutInflater().inflate(R.layout.app_fav_dialog, null);
                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    dialog.setContentView(dialogView);
                    try {
                        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    TextView text = (TextView) dialogView.findViewById(R.id.fav_text);
                    Button ok = (Button) dialogView.findViewById(R.id.dialog_okay);
                    Button cancel = (Button) dialogView.findViewById(R.id.dialog_cancel);
                    View.OnClickListener cancelListener;
                    // In the favourites list the only action is removal, after which the list is
                    // rebuilt from the store.
                    if (favouriteMode) {
                        ok.setText("Remove");
                        LogHelper.setLabel(new StringBuilder().append("Do you want to remove channel "),
                                longPressChannelName, " from Favorite?", text);
                        dialog.setCancelable(false);
                        ok.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View clicked) {
                                try {
                                    // Keys are the prefix plus the channel name; after removal
                                    // channels is reloaded from the store with the same filters
                                    // used when favourites are shown.
                                    favourites.removeFavourite(AppConstants.expiryDateKey + longPressChannelName);

                                    channels.clear();
                                    ChannelStore.favouriteChannelNames.clear();

                                    for (String name : favourites.getFavourites()) {
                                        if (name.startsWith(AppConstants.expiryDateKey)) {
                                            if (Channel.channelsById.get(name.substring(AppConstants.expiryDateKey.length())) != null) {
                                                channels.add(Channel.channelsById.get(name.substring(AppConstants.expiryDateKey.length())));
                                                ChannelStore.favouriteChannelNames.add(Channel.channelsById.get(name.substring(AppConstants.expiryDateKey.length())).name);
                                            }
                                        }
                                    }

                                    Log.d(TAG, "onClick: " + channels.size());
                                    channelAdapter.notifyDataSetChanged();
                                    channelList.invalidate();
                                    categoryList.clearFocus();
                                    Toast.makeText(getBaseContext(), "Removed From Favorites.", Toast.LENGTH_LONG).show();

                                    longPressActive = false;

                                    if (dialog.isShowing()) {
                                        dialog.dismiss();
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                        cancelListener = new View.OnClickListener() {
                            @Override
                            public void onClick(View clicked) {
                                try {
                                    longPressActive = false;
                                    if (dialog.isShowing()) {
                                        dialog.dismiss();
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        };

                    } else {
                        // Outside favourites the button toggles: Remove when the prefixed name is
                        // stored, Add otherwise.
                        if (favourites.getFavourites().contains(AppConstants.expiryDateKey + longPressChannelName)) {
                            ok.setText("Remove");
                            text.setText("Do you want to remove channel " + longPressChannelName + " from Favourite?");
                        } else {
                            ok.setText("Add");
                            text.setText("Do you want to add channel " + longPressChannelName + " to Favourite?");
                        }

                        dialog.setCancelable(false);
                        ok.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View clicked) {
                                try {
                                    Toast toast;
                                    if (favourites.getFavourites().contains(AppConstants.expiryDateKey + longPressChannelName)) {
                                        favourites.removeFavourite(AppConstants.expiryDateKey + longPressChannelName);
                                        toast = Toast.makeText(getBaseContext(), "Removed From Favourites.", Toast.LENGTH_LONG);
                                    } else {
                                        Log.d("PlayerDebug", "channel is added to Db " + AppConstants.expiryDateKey.length() + " " + AppConstants.expiryDateKey + longPressChannelName);
                                        favourites.addFavourite(AppConstants.expiryDateKey + longPressChannelName);
                                        toast = Toast.makeText(getBaseContext(), "Added To Favourites.", Toast.LENGTH_LONG);
                                    }
                                    toast.show();

                                    // Rebuild ChannelStore.favouriteChannelNames and redraw the
                                    // list.
                                    refreshFavourites("yes");

                                    longPressActive = false;

                                    if (dialog.isShowing()) {
                                        dialog.dismiss();
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                        cancelListener = new View.OnClickListener() {
                            @Override
                            public void onClick(View clicked) {
                                try {
                                    longPressActive = false;
                                    if (dialog.isShowing()) {
                                        dialog.dismiss();
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        };
                    }
                    cancel.setOnClickListener(cancelListener);
                    dialog.show();
                    // Returning false leaves the event unconsumed; onItemClick ignores clicks
                    // while longPressActive is set.
                    return false;
                }
            });

            initKeySequence();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDestroy() {
        // destroyed stops the self-posting clock and EPG refresh loops. A pending retry is
        // removed, and the player is released before the activity itself goes away.
        destroyed = true;
        handler.removeCallbacks(retryRunnable);
        releasePlayer();
        if (requestQueue != null) {
            requestQueue.stop();
        }
        super.onDestroy();
    }

    /**
     * Releases the player whenever the activity leaves the foreground. Clearing playWhenVisible
     * stops a late StreamUrlTask from starting playback, and releasedOnPause lets onResume replay
     * the channel.
     */
    @Override
    public void onPause() {
        super.onPause();
        try {
            playWhenVisible = false;
            releasedOnPause = true;
            releasePlayer();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * After a stop, replays currentChannel unless a result is pending. A channel from a category
     * named "FOR ADULTS" or "ADULTS", in any case, is not replayed; the first category after
     * favourites is shown instead. Clearing releasedOnPause first keeps onResume from starting
     * playback a second time.
     */
    @Override
    public void onRestart() {
        super.onRestart();
        releasedOnPause = false;
        try {
            if (!resultPending && currentChannel != null) {
                if (categoryName != null) {
                    if (categoryName.equalsIgnoreCase("FOR ADULTS") || categoryName.equalsIgnoreCase("ADULTS")) {
                        showCategoryChannels();
                    } else {
                        playWhenVisible = true;
                        playChannel(currentChannel);
                    }
                } else {
                    playWhenVisible = true;
                    playChannel(currentChannel);
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Replays only after a pause that did not pass through onRestart or onActivityResult, since
     * both clear releasedOnPause before this runs.
     */
    @Override
    public void onResume() {
        super.onResume();
        playWhenVisible = true;
        if (releasedOnPause && !resultPending && currentChannel != null) {
            playChannel(currentChannel);
        }
        releasedOnPause = false;
    }

    /**
     * Clears keySequence first so repeated calls do not append a second copy.
     */
    public final void initKeySequence() {
        try {
            keySequence.clear();

            keySequence.add(0);
            keySequence.add(3);
            keySequence.add(4);
            keySequence.add(1);
            keySequence.add(2);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Stretches playerView and videoViewLayout to fill the parent, moves focus to the player,
     * takes focus away from both lists and shows the info panel with its auto-hide timer.
     */
    public void enterFullscreen() {
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);

        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) playerView.getLayoutParams();
        params.width = RelativeLayout.LayoutParams.MATCH_PARENT;
        params.height = RelativeLayout.LayoutParams.MATCH_PARENT;
        params.alignWithParent = true;
        params.leftMargin = 0;
        params.topMargin = 0;
        params.rightMargin = 0;

        playerView.setLayoutParams(params);
        // The player is focusable only while in full screen; exitFullscreen turns this off again.
        playerView.setFocusable(true);
        playerView.requestFocus();

        RelativeLayout.LayoutParams videoRlParams = (RelativeLayout.LayoutParams) videoViewLayout.getLayoutParams();
        videoRlParams.width = RelativeLayout.LayoutParams.MATCH_PARENT;
        videoRlParams.height = RelativeLayout.LayoutParams.MATCH_PARENT;
        videoRlParams.alignWithParent = true;
        videoRlParams.leftMargin = 0;
        videoRlParams.topMargin = 0;
        videoRlParams.rightMargin = 0;

        videoViewLayout.setLayoutParams(videoRlParams);

        categoryList.setFocusable(false);
        channelList.setFocusable(false);

        fullscreen = true;

        // Show the info panel or refresh its timer.
        if (channelInfoLayout.getVisibility() == View.VISIBLE) {
            infoShowTime = SystemClock.uptimeMillis();
        } else {
            infoHideStopped = false;
            new Handler().postDelayed(infoHideRunnable, 1000L);
            infoShowTime = SystemClock.uptimeMillis();
            channelInfoLayout.setVisibility(View.VISIBLE);
        }
        applyTvLayout();
    }

    /**
     * Returns to the small window: moves the list selection back to the playing row, resizes the
     * player and overlay to fixed dp boxes, hides the info and EPG panels and gives focus back to
     * the channel list.
     */
    public void exitFullscreen() {
        if (!skipSelectionSync) {
            try {
                // The selection change can reach the list's selection listener; selectionEnabled
                // false keeps that event from scheduling playback, and the timer re-enables it
                // after 700 ms if no event comes.
                if (selectedChannelIndex < channels.size()) {
                    channelList.setSelection(selectedChannelIndex);
                }
                selectionEnabled = false;
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        selectionEnabled = true;
                    }
                }, 700L);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        skipSelectionSync = false;

        UiModeManager uiMode = (UiModeManager) getSystemService(Context.UI_MODE_SERVICE);
        RelativeLayout.LayoutParams params;
        if (HomeActivity.isTvMode(uiMode, displayMetrics.densityDpi)) {
            DisplayMetrics metrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(metrics);

            params = (RelativeLayout.LayoutParams) playerView.getLayoutParams();
            // TV mode uses a 342 by 192 dp window at 594 dp from the left and 40 dp from the top;
            // at density 1.5 that is 513 by 288 px at 891 and 60 px. Other modes use 450 by 253 dp
            // at 800 and 60 dp.
            params.width = (int) (metrics.density * 342.0F);
            params.height = (int) (metrics.density * 192.0F);
            params.leftMargin = (int) (metrics.density * 594.0F);
            params.topMargin = (int) (metrics.density * 40.0F);
        } else {
            DisplayMetrics metrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(metrics);

            params = (RelativeLayout.LayoutParams) playerView.getLayoutParams();
            params.width = (int) (metrics.density * 450.0F);
            params.height = (int) (metrics.density * 253.0F);
            params.leftMargin = (int) (metrics.density * 800.0F);
            params.topMargin = (int) (metrics.density * 60.0F);
        }

        channelInfoLayout.setVisibility(View.GONE);

        playerView.setLayoutParams(params);

        playerView.clearFocus();
        playerView.setFocusable(false);
        hideEpgLayout();

        RelativeLayout.LayoutParams videoRlParams;
        // The overlay gets the same dp box as the player, sized with the density stored in
        // displayMetrics instead of a fresh reading.
        if (HomeActivity.isTvMode(uiMode, displayMetrics.densityDpi)) {
            videoRlParams = (RelativeLayout.LayoutParams) videoViewLayout.getLayoutParams();
            videoRlParams.width = (int) (342.0F * displayMetrics.density);
            videoRlParams.height = (int) (192.0F * displayMetrics.density);
            videoRlParams.leftMargin = (int) (594.0F * displayMetrics.density);
            videoRlParams.topMargin = (int) (displayMetrics.density * 40.0F);
        } else {
            videoRlParams = (RelativeLayout.LayoutParams) videoViewLayout.getLayoutParams();
            videoRlParams.width = (int) (450.0F * displayMetrics.density);
            videoRlParams.height = (int) (253.0F * displayMetrics.density);
            videoRlParams.leftMargin = (int) (800.0F * displayMetrics.density);
            videoRlParams.topMargin = (int) (displayMetrics.density * 60.0F);
        }

        videoViewLayout.setLayoutParams(videoRlParams);

        categoryList.setFocusable(true);
        channelList.setFocusable(true);

        fullscreen = false;

        // Focus returns to the channel list for D-pad navigation.
        channelList.requestFocus();

        applyTvLayout();
    }

    /**
     * Resolves a stream URL's redirect on its own thread and hands the result to preparePlayback
     * on the UI thread, provided the URL still equals latestStreamUrl. The activity field is the
     * instance passed by playChannel and is used for runOnUiThread.
     */
    public class StreamUrlTask implements Runnable {
        public XExoPlayerM3UActivity activity;
        public String streamUrl;

        public StreamUrlTask(XExoPlayerM3UActivity activity, String url) {
            this.activity = activity;
            this.streamUrl = url;
        }

        @Override
        public void run() {
            // Blocking network call, made on this worker thread.
            final String redirectUrl = XExoPlayerM3UActivity.this.resolveRedirect(streamUrl);
            // Each playChannel starts its own task. When zapping quickly, several tasks can finish
            // in any order, so only the task for the latest requested URL calls preparePlayback.
            this.activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (streamUrl.equals(latestStreamUrl)) {
                        XExoPlayerM3UActivity.this.preparePlayback(redirectUrl);
                    }
                }
            });
        }
    }
}

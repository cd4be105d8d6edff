/*
 * Runs a live-TV screen that lists channel groups and their channels, plays the chosen stream in a
 * small preview window or in fullscreen, and shows the current and next programme from a guide
 * (EPG) service. loadCategories builds groupNames with a favourites entry at index 0. Picking a
 * group fills the shared channels vector behind channelAdapter, and a highlighted channel reaches
 * playChannel after a debounce. playChannel builds the stream address, resolves one redirect on a
 * StreamLoader thread, starts IjkVideoView back on the UI thread and schedules an EPG fetch. Most
 * timers follow one pattern: a timestamp refreshed per key press, a done flag, a visible marker
 * view, and a runnable that reposts itself until input goes quiet.
 */
package com.dallafen.masa2017;

import com.android.volley.toolbox.Volley;
import app.common.util.text.LogHelper;
import android.app.ActionBar;
import android.app.Activity;
import android.app.Dialog;
import android.app.UiModeManager;
import android.content.Intent;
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
import android.view.ViewGroup;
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

import app.ui.AppConstants;
import app.ui.ChannelStore;
import app.ui.AppState;
import app.ui.PlaybackTimeUtils;
import app.ui.SecondaryCategoryAdapter;
import app.ui.CategoryLockAdapter;
import app.channels.ui.ChannelListAdapter;
import app.channels.ui.ShortEpgAdapter;
import app.channels.ui.TvEpgAdapter;
import app.database.CategoryOrderDb;
import app.database.FavouritesDb;
import app.database.PlayerCategoryDb;
import app.database.RecentChannelDb;
import app.ui.model.Channel;
import app.ui.model.ChannelGroup;
import app.ui.model.EpgEntry;



import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.TimeZone;
import java.util.Vector;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

import tv.danmaku.ijk.media.player.IMediaPlayer;
import tv.danmaku.ijk.media.widget.IjkVideoView;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

/**
 * State is kept in public fields that listeners, Handler runnables and Volley callbacks read and
 * write. Fields that look alike, such as the now* strings and the epg* strings, belong to
 * different fetch paths. The full fetches fill one set for the playing channel and the brief
 * fetches fill the other for the highlighted row, so the two sets are not interchangeable.
 */
public class XIjkPlayerM3uActivity extends AppCompatActivity {
    /**
     * Set in onCreate from the default display height. It is snapped to 1080 when it falls between
     * 1001 and 1399, and to 720 between 651 and 799. Because the field is static, the value is
     * shared by every instance of this activity.
     */
    public static int screenHeight;
    public static int screenWidth;
    /**
     * Favourites store shared across activity instances: the static initializer leaves it null,
     * and onCreate creates it only while it is still null. Entries are strings that start with
     * AppConstants.expiryDateKey. Every reader strips that prefix, looks the rest up in
     * Channel.channelsById and skips entries with no match.
     */
    public static FavouritesDb favouritesStore;

    // ==================== DATABASES ====================
    public RecentChannelDb recentChannelDb;
    /**
     * Opened in loadCategories. Its "catptable" entries, each prefixed with AppConstants.appKey,
     * decide what happens to a saved group that is missing from the live cache: a listed group is
     * kept but hidden, any other is deleted.
     */
    public PlayerCategoryDb playerCategoryDb;
    /**
     * Holds the ordered list of group names under AppConstants.appKey. loadCategories clears and
     * rewrites the whole table on each start so that newly seen groups are merged into the saved
     * order.
     */
    public CategoryOrderDb groupDb;

    /**
     * Backs the category list adapter, so list positions and vector indexes match. Index 0 is the
     * favourites pseudo-entry inserted by loadCategories, and every other index is a name resolved
     * with ChannelStore.findGroupByName. loadFirstCategory reads index 1, so it needs at least one
     * real group after favourites.
     */
    public Vector<String> groupNames = new Vector<>();
    /**
     * Filled by loadCategories with newly seen group names that contain "adult", so that they are
     * written after all other groups and land at the end of the category list.
     */
    public Vector<String> adultGroupNames = new Vector<>();

    /**
     * Passed with a screen density to HomeActivity.isTvMode. That test selects the TV or phone
     * variant of the layouts, list adapters, search dialog and preview-window size throughout this
     * class.
     */
    public UiModeManager uiModeManager;
    /**
     * Created empty in onCreate and handed to LogHelper.displayInfo together with the default
     * display. Its densityDpi feeds the TV-mode checks, and its density scales the preview
     * container in exitFullscreen.
     */
    public DisplayMetrics dm;
    public boolean isTablet;

    /**
     * The full programme panel inside the fullscreen overlay. onCreate starts it hidden, the info
     * key shows it, and hideEpgOverlay hides it wherever the channel overlay is dismissed.
     */
    public LinearLayout epgLayout;

    /**
     * Bound in onCreate. Several call sites test these for null because findViewById returns null
     * when the inflated TV or phone layout has no view with that id.
     */
    public TextView channelCounterText, channelFullProgram, categoryFullTitle, programDescText, nextProgramTitle, nextProgramTime,
            programDurationText, seekTimeText, resolutionText, nowPlayingProgram, currentProgramTime, channelFullName, categoryTitle,
            dateTimeText, viewingChannelText;
    /**
     * Title of the current programme from the latest fetch. It is pushed into
     * Channel.setCurrentProgram so the channel row can show it, and it is reset to an empty string
     * whenever a fetch begins.
     */
    public String channelDescription;

    // ==================== EPG & PROGRESS ====================
    public String nowLine, nowDescription, nowTitle, nowTimeRange, nextTitle, nextTimeRange, videoResolution;
    /**
     * Current-programme line and description built by the brief fetches for the highlighted row,
     * which is not necessarily the playing channel. They are separate from nowLine and
     * nowDescription, which the full fetches fill for the playing channel.
     */
    public String epgTitle = null;
    public String epgDescription = null;
    /**
     * progressBar sits in the list-side info and programProgressBar in the fullscreen overlay.
     * onCreate sets both to a 0–100 range so the percentages from timeUtil.getPercent apply
     * directly. programProgressBar is also reused to preview the target while a seek is being
     * collected.
     */
    public SeekBar progressBar, programProgressBar;

    // ==================== CHANNEL INFO OVERLAY ====================
    public View channelInfoLayout;
    /**
     * Shown while left-key presses are collecting a seek offset. seekHideRunnable hides it again
     * once the seek has been applied.
     */
    public LinearLayout seekOverlayLayout;

    // ==================== IMAGE VIEWS ====================
    public ImageView channelLogo, sampleImage, playingSampleImage, epgSampleImage, timeshiftLogo, sampleImage2;

    /**
     * The list both EPG adapters are built on. Each fetch clears it in its response callback and
     * adds at most the listings at positions 0 and 1, so the adapter must be notified after every
     * refill.
     */
    public Vector<EpgEntry> epgEntries = new Vector<>();
    /**
     * Guide entries for the playing channel only. The full fetches (fetchEpgZoned, fetchEpgLegacy)
     * refill it, while the brief fetches for the highlighted row leave it alone. Browsing the list
     * therefore does not disturb the progress that epgUpdateRunnable computes from entry 0.
     */
    private final Vector<EpgEntry> playingEpgEntries = new Vector<>();

    // ==================== LISTS & ADAPTERS ====================
    public ListView categoryListView, channelListView, shortEpgListView;
    public ShortEpgAdapter epgAdapter;
    public TvEpgAdapter epgTvAdapter;

    /**
     * True while channels holds the favourites list. In that mode the long-press dialog only
     * offers removal and rebuilds the list afterwards.
     */
    public boolean favouritesMode = false;

    // ==================== EPG TIME VARIABLES ====================
    public String epgStartText, epgNowText, epgEndText;

    // ==================== TIME FORMATS ====================
    public SimpleDateFormat legacyEpgFormat = new SimpleDateFormat("HH:mm");
    /**
     * Both this and legacyEpgFormat use "HH:mm". Parsing a bare time gives a Date on the epoch day
     * in the default zone, so subtracting two parsed times yields a span within one day. A
     * programme that ends after midnight gives a negative length, which the progress code
     * corrects.
     */
    public SimpleDateFormat epgTimeFormat = new SimpleDateFormat("HH:mm");

    /**
     * Reset to the current moment at the start of every fetch. endCalendar is handed to
     * EpgEntry.fromJson on the zoned path.
     */
    public Calendar endCalendar, requestCalendar;

    public PlaybackTimeUtils timeUtil;
    /**
     * Programme length in milliseconds as last computed by epgUpdateRunnable, including the
     * midnight-wrapped case.
     */
    public long progressDurationMs;
    /**
     * Done flags for the debounce runnables. A new chain sets its flag to false, the runnable sets
     * it to true when it finally acts, and a runnable reposts itself only while its flag is still
     * false.
     */
    public boolean seekHideDone, epgHideDone, epgAnimDone, categoryAnimDone;

    /**
     * topLayout receives the background image. videoViewLayout is the preview container that
     * enterFullscreen and exitFullscreen resize together with the video. categoryListLayout and
     * channelListPanel are animated together when the category panel opens or closes.
     */
    public RelativeLayout topLayout, videoViewLayout, categoryListLayout, channelListPanel;
    /**
     * The single vector behind the channel list. Each ChannelListAdapter is constructed with this
     * same vector, and the code clears and refills it in place, so notifyDataSetChanged is enough
     * for the list to pick up changes.
     */
    public Vector<Channel> channels = new Vector<>();

    public IjkVideoView videoView;
    /**
     * Position in channels of the channel used for up/down zapping, -1 until a list is loaded.
     * playNextChannel and playPreviousChannel move it one step and stop at either end.
     */
    public int currentChannelIndex = -1;
    /**
     * channelCount and channelPosition feed the "(position / count)" label. channelPosition is
     * 1-based, so highlighting list row 4 shows 5.
     */
    public int channelCount;
    public int channelPosition = 0;

    /**
     * Category list position that categoryRunnable resolves once the highlight has settled.
     */
    public int selectedCategoryIndex;
    public String todayDate, currentGroupId, currentGroupName;
    /**
     * Copied from AppConstants in onCreate and placed as path segments in every stream address
     * that playChannel builds.
     */
    public String currentUsername, currentPass;

    public ChannelListAdapter channelAdapter;
    /**
     * selectedChannel is the highlighted row. currentChannel is the one last passed to
     * playChannel, which retries and lifecycle restarts replay. pendingChannel is the row
     * channelPlayRunnable plays once the selection settles.
     */
    public Channel selectedChannel, currentChannel, pendingChannel;

    public String longPressChannelName = "";
    /**
     * Set when the favourites dialog opens and cleared by its buttons. While it is true,
     * channel-list clicks return early.
     */
    public boolean longPressActive = false;
    public boolean fullscreenSwitching = false;
    public boolean controlsHideDone = false;
    public boolean fullscreenMode, firstKeyDone, initialSelectionPending, channelSelectEnabled,
            activityFinishing, channelListLoading, returningFromBackground, firstSelectionDone, autoPlayPending,
            channelPlayDone, playbackErrorFlag;

    /**
     * Timestamps from SystemClock.uptimeMillis. Each is refreshed by a key press or selection and
     * compared by its runnable to decide when input has been quiet long enough.
     */
    public long epgKeyTime, categoryChangeTime, lastEpgKeyTime, lastChannelChangeTime, lastSeekTouchTime, lastControlTime;

    /**
     * Created with the activity, so it posts to the main thread. retryPlayRunnable is posted only
     * through this handler, so removeCallbacks here can cancel it. Runnables posted through the
     * separate new Handler() instances cannot be cancelled through this one.
     */
    public Handler handler = new Handler();

    public RequestQueue requestQueue;
    /**
     * The last address requested by playChannel. It is set before that call's StreamLoader thread
     * starts, so a thread still resolving an older channel sees a mismatch and does not start
     * playback.
     */
    private String latestStreamUrl;
    /**
     * Marks that onPause stopped playback, which tells onResume to restart the current channel.
     * onRestart clears it because it restarts playback itself.
     */
    private boolean stoppedOnPause;

    public String keyUpMarker = "keyUpPress";
    public String keyDownMarker = "keyDownPress";
    /**
     * Set by the channel-list key listener to keyDownMarker or keyUpMarker. epgKeyHandler compares
     * it with equals to choose which index guard to apply.
     */
    public String pendingKeyMarker = "";

    public SimpleDateFormat legacyDateFormat;
    /**
     * Created in onCreate. legacyDateFormat supplies todayDate, in year-month-day form, to
     * EpgEntry.fromJson.
     */
    public SimpleDateFormat clockFormat;

    // Java time API (Android 26+)
    public ZoneId serverZone;
    /**
     * Assigned only on API 26 and later. The zoned fetches that read them are called only from
     * branches guarded by the same API check.
     */
    public ZoneId localZone;
    public DateTimeFormatter shortTimeFormatter;
    public DateTimeFormatter isoDateFormatter;

    /**
     * Seek offsets in seconds, collected per key press; the left key subtracts 10 each time.
     * seekHideRunnable applies them in one seekTo, and the pending flags tell it which direction
     * to apply.
     */
    public int seekForwardSeconds, seekBackSeconds;
    public boolean seekForwardPending, seekBackPending;

    // ==================== RUNNABLES ====================
    public Runnable channelPlayRunnable = new Runnable() {
        // Plays the highlighted channel once the list selection has been still for more than 500
        // ms. The chain first runs 100 ms after a selection and rechecks every 100 ms, while each
        // new selection only refreshes lastChannelChangeTime. Example: with selections at 0 and
        // 300 ms, the checks run at 100, 200 ms and so on, and playback starts at the first check
        // after 800 ms. A visible sampleImage2 marks a running chain.
        @Override
        public void run() {
            try {
                if (SystemClock.uptimeMillis() - lastChannelChangeTime > 500L) {
                    channelPlayDone = true;
                    // Hiding the marker lets the next selection start a fresh chain.
                    sampleImage2.setVisibility(View.GONE);

                    try {
                        Log.d("XIjkPlayerM3uActivity", "run: Play selected one...");
                        if (pendingChannel != null)
                            playChannel(pendingChannel);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                } else if (!channelPlayDone) {
                    // Reposted through a fresh Handler, so this chain cannot be cancelled from
                    // outside. It ends when the quiet check passes, or when channelPlayDone is
                    // already true.
                    new Handler().postDelayed(channelPlayRunnable, 100L);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Replays currentChannel from scratch. It is posted after an error (4 s), after a completion
     * (200 ms) and when buffering starts (20 s). It is cancelled by playChannel, by rendering
     * start or buffering end, by onPause and by onDestroy.
     */
    public Runnable retryPlayRunnable = new Runnable() {
        @Override
        public void run() {
            playChannel(currentChannel);
        }
    };

    /**
     * Rebuilds the channel list for the highlighted category once the highlight has been still for
     * more than 500 ms. It repeats what the category click listener in onCreate does. While
     * fullscreen it rebuilds nothing, though the chain still ends and its marker is hidden.
     */
    public Runnable categoryRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                if (SystemClock.uptimeMillis() - categoryChangeTime <= 500L) {
                    if (!categoryAnimDone) {
                        new Handler().postDelayed(categoryRunnable, 100L);
                    }
                    return;
                }
                categoryAnimDone = true;
                sampleImage.setVisibility(View.GONE);

                if (fullscreenMode)
                    return;

                channelListLoading = true;
                channels.clear();

                // Index 0 is the favourites pseudo-entry. Its channels come from favouritesStore
                // instead of a ChannelGroup, and the favourite name list is rebuilt in the same
                // pass.
                if (selectedCategoryIndex == 0) {
                    currentGroupId = "0";
                    currentGroupName = "Favourite";
                    ChannelStore.favouriteChannelNames.clear();
                    favouritesMode = true;

                    for (String ch : favouritesStore.getFavourites()) {
                        // Each entry has its own try, so a bad entry is skipped without ending the
                        // loop.
                        try {
                            if (ch.startsWith(AppConstants.expiryDateKey)) {
                                if (Channel.channelsById.get(ch.substring(AppConstants.expiryDateKey.length())) != null) {
                                    channels.add(Channel.channelsById.get(ch.substring(AppConstants.expiryDateKey.length())));
                                    ChannelStore.favouriteChannelNames.add(Channel.channelsById.get(ch.substring(AppConstants.expiryDateKey.length())).name);
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    channelAdapter.notifyDataSetChanged();
                    channelListView.invalidate();
                    channelListView.setSelection(0);
                } else {
                    favouritesMode = false;
                    Log.d("XIjkPlayerM3uActivity", "run: else called...");
                    // The group is resolved by name, so groupNames must hold names that
                    // ChannelStore knows. A null group throws on the next line and is caught by
                    // the outer handler, which leaves channels empty.
                    ChannelGroup group = ChannelStore.findGroupByName(groupNames.get(selectedCategoryIndex));
                    currentGroupId = group.categoryId;
                    currentGroupName = group.name;

                    // Group names containing "adult" or "top xxx" in any case go through the PIN
                    // dialog. channels stays empty until the dialog accepts the PIN and adds the
                    // group's channels itself.
                    if (currentGroupName.toLowerCase().contains("adults") || group.name.toLowerCase().contains("adult")
                            || group.name.toLowerCase().contains("top xxx")) {
                        showPinDialog(group);
                    } else {
                        channels.addAll(group.channels);
                        channelAdapter.notifyDataSetChanged();
                        channelListView.invalidate();
                        channelListView.setSelection(0);
                    }
                }

                // selectedChannel is set only for a non-empty list. For a locked group the list is
                // still empty at this point, because the dialog has not yet been answered.
                try {
                    if (!channels.isEmpty()) {
                        selectedChannel = channels.get(0);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // Only the count is refreshed here. channelPosition keeps its previous value until
                // the next list selection updates it.
                try {
                    channelCount = channels.size();
                    if (channelCounterText != null) {
                        channelCounterText.setText("(" + channelPosition + " / " + channelCount + ")");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Writes the local time and a long date into dateTimeText every 20 s: hour and minute, a bar,
     * then weekday, day, month name and year. The chain stops rescheduling once activityFinishing
     * is set. Formatters are created on each run, so no format object is shared between runs.
     */
    public Runnable clockRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                Calendar calendar = Calendar.getInstance();
                SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
                SimpleDateFormat df = new SimpleDateFormat("EEEE, dd. MMMM yyyy");
                if (dateTimeText != null) {
                    dateTimeText.setText(sdf.format(calendar.getTime()) + " | " + df.format(calendar.getTime()));
                }
                if (!activityFinishing) {
                    new Handler().postDelayed(clockRunnable, 20000L);
                }
            } catch (Exception e) {
                // The repost sits inside the try, so any failure in this run also ends the clock
                // chain.
                Log.d("Renko", "Exception in setTime");
            }
        }
    };

    /**
     * Hides the channel overlay and the EPG panel once lastControlTime has not been refreshed for
     * more than 5 s. It polls once a second, so the overlay disappears between 5 and 6 s after the
     * last action. Callers that find the overlay already visible only refresh the timestamp
     * instead of starting another chain.
     */
    public Runnable hideInfoRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                if (SystemClock.uptimeMillis() - lastControlTime > 5000L) {
                    controlsHideDone = true;
                    if (channelInfoLayout != null) {
                        channelInfoLayout.setVisibility(View.GONE);
                    }
                    hideEpgOverlay();
                } else if (!controlsHideDone) {
                    new Handler().postDelayed(hideInfoRunnable, 1000L);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Applies the collected seek once no left-key press has arrived for more than 1 s, rechecking
     * every 100 ms. Example with three presses: seekBackSeconds is -30, so from position 100 000
     * ms the target is 70 000 ms. From 12 000 ms the target of -18 000 is clamped to 0 by
     * Math.max. Afterwards all offsets and flags are reset, so the next run of presses starts from
     * zero.
     */
    public Runnable seekHideRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                if (SystemClock.uptimeMillis() - lastSeekTouchTime > 1000L) {
                    seekHideDone = true;

                    // The seek and the reset happen only when seekTimeText exists. The done flag
                    // is set either way, so without that view the chain simply ends.
                    if (seekTimeText != null) {
                        long position;
                        if (seekForwardPending && videoView != null) {
                            position = videoView.getCurrentPosition();
                            // Offsets are converted to milliseconds in place before seeking, and
                            // the zeroing below resets them before the next sequence. A forward
                            // target past the end seeks to the duration instead.
                            if (seekForwardSeconds * 1000 + position <= videoView.getDuration()) {
                                seekForwardSeconds *= 1000;
                                videoView.seekTo((int) (position + seekForwardSeconds));
                            } else {
                                videoView.seekTo(videoView.getDuration());
                            }
                        }

                        if (seekBackPending && videoView != null) {
                            position = videoView.getCurrentPosition();
                            if (seekBackSeconds * 1000 + position <= videoView.getDuration()) {
                                seekBackSeconds *= 1000;
                                videoView.seekTo((int) Math.max(0L, position + seekBackSeconds));
                            } else {
                                videoView.seekTo(videoView.getDuration());
                            }
                        }

                        seekForwardSeconds = 0;
                        seekBackSeconds = 0;
                        seekForwardPending = false;
                        seekBackPending = false;
                        seekOverlayLayout.setVisibility(View.GONE);
                        // Showing the channel overlay after the jump restarts or extends its 5 s
                        // auto-hide window.
                        showChannelInfo();
                    }

                } else if (!seekHideDone) {
                    new Handler().postDelayed(seekHideRunnable, 100L);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Fetches the short EPG for the row highlighted in the channel list once up/down presses have
     * paused for more than 700 ms, polling every 100 ms. The request goes to fetchEpgBrief on API
     * 26 and later and to fetchEpgLegacyBrief below that. It updates only the list-side info, not
     * the playing channel's overlay.
     */
    public Runnable epgKeyHandler = new Runnable() {
        @Override
        public void run() {
            try {
                if (SystemClock.uptimeMillis() - lastEpgKeyTime > 700L) {
                    epgHideDone = true;
                    epgSampleImage.setVisibility(View.GONE);

                    try {
                        String epgUrl;

                        // After a down press the index is checked against the list size; after an
                        // up press it is checked for being negative. getSelectedItemPosition
                        // returns -1 when nothing is selected.
                        if (pendingKeyMarker.equals(keyDownMarker)) {
                            if (channelListView == null) {
                                return;
                            }

                            int channelIndex = channelListView.getSelectedItemPosition();
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                if (channels == null || channels.isEmpty() || channelIndex >= channels.size()) {
                                    return;
                                }

                                // The address is AppConstants.expiryDateKey, then the player API
                                // path, then username, password, action=get_short_epg, the row's
                                // streamId and limit=50. The fetch keeps only the first two
                                // listings.
                                epgUrl = AppConstants.expiryDateKey + AppConstants.xtreamPlayerApiPath
                                        + "?username=" + AppConstants.currentUsername
                                        + "&password=" + AppConstants.currentPassword
                                        + "&action=get_short_epg&stream_id=" + channels.get(channelIndex).streamId
                                        + "&limit=50";
                                fetchEpgBrief(epgUrl, channels.get(channelIndex));
                                return;
                            }

                            if (channels == null || channels.isEmpty() || channelIndex >= channels.size()) {
                                return;
                            }

                            epgUrl = AppConstants.expiryDateKey + AppConstants.xtreamPlayerApiPath
                                    + "?username=" + AppConstants.currentUsername
                                    + "&password=" + AppConstants.currentPassword
                                    + "&action=get_short_epg&stream_id=" + channels.get(channelIndex).streamId
                                    + "&limit=50";
                            fetchEpgLegacyBrief(epgUrl, channels.get(channelIndex));
                            return;
                        }

                        if (channelListView == null) {
                            return;
                        }

                        int channelIndex = channelListView.getSelectedItemPosition();
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            if (channels == null || channels.isEmpty() || channelIndex < 0) {
                                return;
                            }

                            epgUrl = AppConstants.expiryDateKey + AppConstants.xtreamPlayerApiPath
                                    + "?username=" + AppConstants.currentUsername
                                    + "&password=" + AppConstants.currentPassword
                                    + "&action=get_short_epg&stream_id=" + channels.get(channelIndex).streamId
                                    + "&limit=50";
                            fetchEpgBrief(epgUrl, channels.get(channelIndex));
                            return;
                        }

                        if (channels == null || channels.isEmpty() || channelIndex < 0) {
                            return;
                        }

                        epgUrl = AppConstants.expiryDateKey + AppConstants.xtreamPlayerApiPath
                                + "?username=" + AppConstants.currentUsername
                                + "&password=" + AppConstants.currentPassword
                                + "&action=get_short_epg&stream_id=" + channels.get(channelIndex).streamId
                                + "&limit=50";
                        fetchEpgLegacyBrief(epgUrl, channels.get(channelIndex));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                } else if (!epgHideDone) {
                    new Handler().postDelayed(epgKeyHandler, 100L);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Loads the current and next programme for currentChannel once playChannel calls have paused
     * for more than 700 ms, so fast zapping sends one request for the channel finally reached. A
     * visible playingSampleImage marks a running chain. The full fetches called here also refill
     * playingEpgEntries.
     */
    public Runnable epgRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                if (SystemClock.uptimeMillis() - epgKeyTime > 700L) {
                    epgAnimDone = true;
                    playingSampleImage.setVisibility(View.GONE);

                    try {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            // currentChannel is set at this point because playChannel assigns it
                            // before starting this chain.
                            String epgUrl = AppConstants.expiryDateKey + AppConstants.xtreamPlayerApiPath + "?username=" + AppConstants.currentUsername + "&password=" + AppConstants.currentPassword + "&action=get_short_epg&stream_id=" + currentChannel.streamId + "&limit=50";
                            fetchEpgZoned(epgUrl, currentChannel);
                        } else {
                            String epgUrl = AppConstants.expiryDateKey + AppConstants.xtreamPlayerApiPath + "?username=" + AppConstants.currentUsername + "&password=" + AppConstants.currentPassword + "&action=get_short_epg&stream_id=" + currentChannel.streamId + "&limit=50";
                            fetchEpgLegacy(epgUrl, currentChannel);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else if (!epgAnimDone) {
                    new Handler().postDelayed(epgRunnable, 100L);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Every 8 s, refreshes the playing channel's progress from entry 0 of playingEpgEntries. It
     * refetches the guide when that programme's end time equals the current HH:mm. The match holds
     * for the whole minute, so several refetches can fire within it, and each one replaces the
     * entries. The matching stops once a response makes a later programme entry 0.
     */
    public Runnable epgUpdateRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                if (currentChannel != null && playingEpgEntries != null && !playingEpgEntries.isEmpty()) {
                    Calendar epgCalendar = Calendar.getInstance();
                    String updatedEpgUrl;

                    // Compared as text, so the entry's end string must be in the same HH:mm form
                    // that epgTimeFormat produces.
                    if (playingEpgEntries.get(0).end.equalsIgnoreCase(epgTimeFormat.format(epgCalendar.getTime()))) {
                        Log.d("XIjkPlayerM3uActivity", "run: update please...");

                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            updatedEpgUrl = AppConstants.expiryDateKey + AppConstants.xtreamPlayerApiPath + "?username=" + AppConstants.currentUsername + "&password=" + AppConstants.currentPassword + "&action=get_short_epg&stream_id=" + currentChannel.streamId + "&limit=50";
                            fetchEpgZoned(updatedEpgUrl, currentChannel);
                        } else {
                            updatedEpgUrl = AppConstants.expiryDateKey + AppConstants.xtreamPlayerApiPath + "?username=" + AppConstants.currentUsername + "&password=" + AppConstants.currentPassword + "&action=get_short_epg&stream_id=" + currentChannel.streamId + "&limit=50";
                            fetchEpgLegacy(updatedEpgUrl, currentChannel);
                        }
                    }

                    if (!playingEpgEntries.isEmpty()) {
                        epgStartText = String.valueOf(playingEpgEntries.get(0).start);
                        epgNowText = epgTimeFormat.format(epgCalendar.getTime());
                        epgEndText = String.valueOf(playingEpgEntries.get(0).end);

                        if (!epgStartText.isEmpty() && !epgNowText.isEmpty() && !epgEndText.isEmpty()) {
                            Date startDate = epgTimeFormat.parse(epgStartText);
                            Date nowDate = epgTimeFormat.parse(epgNowText);
                            Date endDate = epgTimeFormat.parse(epgEndText);
                            int progressValue;
                            // The first branch runs unless the start text contains PM and the
                            // current text contains AM.
                            if (!epgStartText.contains("PM") && !epgStartText.contains("pm")
                                    || !epgNowText.contains("AM") && !epgNowText.contains("am")) {
                                // Elapsed time is split into hours, minutes and seconds and then
                                // recombined, which drops the milliseconds. Example: start 20:30,
                                // now 21:15 and end 22:00 give 2 700 000 ms elapsed and a length
                                // of 5 400 000 ms, and both go to getPercent.
                                long elapsed = nowDate.getTime() - startDate.getTime();
                                int hours = (int) (elapsed / 3600000L);
                                int minutes = (int) (elapsed / 60000L) % 60;
                                long seconds = (int) (elapsed / 1000L) % 60;
                                String elapsedText = hours + ":" + minutes + ":" + seconds;
                                long elapsedSeconds = TimeUnit.HOURS.toSeconds(hours) + TimeUnit.MINUTES.toSeconds(minutes) + seconds;
                                long length = endDate.getTime() - startDate.getTime();
                                int lengthHours = (int) (length / 3600000L);
                                int lengthMinutes = (int) (length / 60000L) % 60;
                                long lengthSeconds = (int) (length / 1000L) % 60;
                                long lengthMs = (TimeUnit.HOURS.toSeconds(lengthHours) + TimeUnit.MINUTES.toSeconds(lengthMinutes) + lengthSeconds) * 1000L;
                                long elapsedMs = elapsedSeconds * 1000L;
                                if (lengthMs < 0L) {
                                    // programme runs past midnight
                                    Date midEnd = epgTimeFormat.parse("24:00");
                                    Date midStart = epgTimeFormat.parse("00:00");
                                    // The lenient parser reads "24:00" as midnight of the next
                                    // day, so the wrapped length is the time before midnight plus
                                    // the time after it. Example: 23:30 to 00:30 gives 30 + 30 =
                                    // 60 minutes. At now 00:10 the elapsed value of -84 000 000 ms
                                    // becomes 2 400 000 ms (40 minutes) after one day is added.
                                    long beforeMidnight = midEnd.getTime() - startDate.getTime();
                                    long wrappedLength = endDate.getTime() - midStart.getTime() + beforeMidnight;
                                    progressDurationMs = wrappedLength;
                                    if (elapsedMs < 0L) elapsedMs += 86400000L;
                                    progressValue = timeUtil.getPercent(elapsedMs, wrappedLength);
                                } else {
                                    progressDurationMs = lengthMs;
                                    progressValue = timeUtil.getPercent(elapsedMs, lengthMs);
                                }
                            } else {
                                long untilStart = startDate.getTime() - nowDate.getTime();
                                int hours = (int) (untilStart / 3600000L);
                                int minutes = (int) (untilStart / 60000L) % 60;
                                long seconds = (int) (untilStart / 1000L) % 60;
                                String untilStartText = hours + ":" + minutes + ":" + seconds;
                                // Used when the start is PM and now is AM. The gap until the start
                                // is wrapped against an 86 400-second day by
                                // LogHelper.wrapSeconds. The length is taken as one day minus the
                                // parsed start-to-end span.
                                long elapsedSeconds = LogHelper.wrapSeconds(TimeUnit.HOURS.toSeconds(hours), TimeUnit.MINUTES.toSeconds(minutes), seconds, 86400L);
                                long length = endDate.getTime() - startDate.getTime();
                                int lengthHours = (int) (length / 3600000L);
                                int lengthMinutes = (int) (length / 60000L) % 60;
                                long lengthSeconds = (int) (length / 1000L) % 60;
                                long lengthMs = (86400L - (TimeUnit.HOURS.toSeconds(lengthHours) + TimeUnit.MINUTES.toSeconds(lengthMinutes) + lengthSeconds)) * 1000L;
                                progressDurationMs = lengthMs;
                                progressValue = timeUtil.getPercent(elapsedSeconds * 1000L, lengthMs);
                            }

                            // Only programProgressBar is written here; the list-side progressBar
                            // is written by the fetch paths.
                            programProgressBar.setProgress(progressValue);
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            // The repost sits outside the try, so a failing update does not stop the 8 s cycle;
            // only activityFinishing ends it.
            if (!activityFinishing) {
                new Handler().postDelayed(epgUpdateRunnable, 8000L);
            }
        }
    };

    static {
        // Runs once per class load, so favouritesStore starts null and the first onCreate creates
        // it.
        new LinkedList<>();
        favouritesStore = null;
    }

    // ==================== CHANNEL LISTS ====================
    public final void loadFirstCategory() {
        // Fallback start state: opens the category panel with its animations, highlights index 1
        // (the first real group after favourites) and fills channels with that group without
        // playing anything. It also creates channelAdapter, which the category and favourites code
        // later notifies. With fewer than two group names the lookup throws, and the rest of the
        // method is abandoned.
        try {
            channels.clear();

            categoryListLayout.setVisibility(View.VISIBLE);

            Animation zoom_in = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.tvlist_zoom_in);
            channelListPanel.startAnimation(zoom_in);
            Animation bottom_up = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.bottom_up);
            categoryListLayout.startAnimation(bottom_up);

            categoryListView.requestFocus();

            categoryListView.setSelection(1);

            ChannelGroup firstGroup = ChannelStore.findGroupByName(groupNames.get(1));
            channels.addAll(firstGroup.channels);

            channelCount = firstGroup.channels.size();
            currentGroupId = firstGroup.categoryId;
            currentGroupName = firstGroup.name;

            // The TV or phone row layout is chosen with the same isTvMode test used for the rest
            // of the screen.
            if (HomeActivity.isTvMode((UiModeManager) getSystemService(UI_MODE_SERVICE), dm.densityDpi))
                channelAdapter = new ChannelListAdapter(this, R.layout.text_item_androidtv, channels);
            else
                channelAdapter = new ChannelListAdapter(this, R.layout.text_item7, channels);
            channelAdapter.notifyDataSetChanged();
            channelListView.setAdapter(channelAdapter);

            // currentChannelIndex becomes 0 only for a non-empty group; otherwise it keeps its
            // earlier value.
            Vector<Channel> chList = firstGroup.channels;
            if (chList != null && !chList.isEmpty()) {
                currentChannelIndex = 0;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void playChannel(Channel channel) {
        try {
            if (channel != null) {
                if (programDurationText != null) {
                    programDurationText.setVisibility(View.INVISIBLE);
                }

                if (programProgressBar != null) {
                    programProgressBar.setProgress(0);
                }

                // Clearing the error flag and any queued retry lets a newly chosen channel replace
                // a retry that was waiting for the previous one.
                playbackErrorFlag = false;
                this.handler.removeCallbacks(this.retryPlayRunnable);
                this.recordPlayback(channel.name);
                String channelId = channel.streamId;
                // The stream address is AppConstants.serverUrl followed by username, password and
                // streamId as path segments.
                String channelUrl = AppConstants.serverUrl + "/" + currentUsername + "/" + currentPass + "/" + channelId;
                latestStreamUrl = channelUrl;
                // Redirect resolution does network I/O, which Android does not allow on the main
                // thread, so it runs on a worker. Playback itself is started back on the UI
                // thread.
                new Thread(new StreamLoader(XIjkPlayerM3uActivity.this, channelUrl)).start();
                Log.d("Renko", "ijkVideoView Actually Starts ");
                currentChannel = channel;

                try {
                    // A visible playingSampleImage means an epgRunnable chain is already waiting,
                    // so only its timestamp is pushed back. Otherwise a new chain is started and
                    // the marker is shown.
                    if (playingSampleImage.getVisibility() == View.VISIBLE) {
                        epgKeyTime = SystemClock.uptimeMillis();
                    } else {
                        epgAnimDone = false;
                        (new Handler()).postDelayed(this.epgRunnable, 100L);
                        this.epgKeyTime = SystemClock.uptimeMillis();
                        this.playingSampleImage.setVisibility(View.VISIBLE);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                channelFullName.setText(channel.number + ". " + channel.name);

                try {
                    RequestCreator request;
                    // An empty logo address loads the bundled placeholder directly; otherwise the
                    // placeholder shows until the remote image arrives. A null logo throws and is
                    // caught, and the previous logo stays in place.
                    if (channel.logo.isEmpty()) {
                        request = Picasso.with(this).load(R.drawable.placefinal2);
                    } else {
                        request = Picasso.with(this).load(channel.logo);
                        request.placeholder(R.drawable.placefinal2);
                    }
                    request.into(channelLogo);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                if (timeshiftLogo != null) {
                    // tvArchive is a string flag; any value other than "0" shows the timeshift
                    // icon.
                    if (!channel.tvArchive.equals("0")) {
                        timeshiftLogo.setVisibility(View.VISIBLE);
                    } else {
                        timeshiftLogo.setVisibility(View.GONE);
                    }
                }

                // autoPlayPending makes this play switch to fullscreen as well. It is cleared
                // below on every call, including calls with a null channel.
                if (autoPlayPending) {
                    enterFullscreen();
                }

                Log.d("Renko", "at the end of play LiveChannels ");
            }

            autoPlayPending = false;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Updates both the list progress bar and the overlay progress bar
    public final void updateEpgProgressBars(EpgEntry currentEpg, Channel channel) {
        // Computes the current programme's progress from its HH:mm start and end using the same
        // arithmetic as epgUpdateRunnable, and writes the result to both bars. It overwrites
        // epgStartText, epgNowText and epgEndText as a side effect. A parse failure is caught
        // before either bar is written.
        if (currentEpg != null && channel != null) {
            try {
                Calendar now = Calendar.getInstance();
                epgStartText = String.valueOf(currentEpg.start);
                epgNowText = epgTimeFormat.format(now.getTime());
                epgEndText = String.valueOf(currentEpg.end);
                Date startDate = epgTimeFormat.parse(epgStartText);
                Date nowDate = epgTimeFormat.parse(epgNowText);
                Date endDate = epgTimeFormat.parse(epgEndText);
                int progressValue;
                if (!epgStartText.contains("PM") && !epgStartText.contains("pm")
                        || !epgNowText.contains("AM") && !epgNowText.contains("am")) {
                    long elapsed = nowDate.getTime() - startDate.getTime();
                    int hours = (int) (elapsed / 3600000L);
                    int minutes = (int) (elapsed / 60000L) % 60;
                    long seconds = (int) (elapsed / 1000L) % 60;
                    String diff = hours + ":" + minutes + ":" + seconds;
                    long elapsedSeconds = TimeUnit.HOURS.toSeconds(hours) + TimeUnit.MINUTES.toSeconds(minutes) + seconds;
                    long length = endDate.getTime() - startDate.getTime();
                    int lengthHours = (int) (length / 3600000L);
                    int lengthMinutes = (int) (length / 60000L) % 60;
                    long lengthSeconds = (int) (length / 1000L) % 60;
                    long lengthMs = (TimeUnit.HOURS.toSeconds(lengthHours) + TimeUnit.MINUTES.toSeconds(lengthMinutes) + lengthSeconds) * 1000L;
                    long elapsedMs = elapsedSeconds * 1000L;
                    // Midnight wrap example: 22:00 to 01:00 gives 2 + 1 = 3 hours. At 00:30 the
                    // negative elapsed value moves forward by one day, to 2.5 hours.
                    if (lengthMs < 0L) {
                        Date midEnd = epgTimeFormat.parse("24:00");
                        Date midStart = epgTimeFormat.parse("00:00");
                        long beforeMidnight = midEnd.getTime() - startDate.getTime();
                        long wrappedLength = endDate.getTime() - midStart.getTime() + beforeMidnight;
                        if (elapsedMs < 0L) elapsedMs += 86400000L;
                        progressValue = timeUtil.getPercent(elapsedMs, wrappedLength);
                        progressBar.setProgress(progressValue);
                    } else {
                        progressValue = timeUtil.getPercent(elapsedMs, lengthMs);
                        progressBar.setProgress(progressValue);
                    }
                } else {
                    // Taken only when the start contains PM and now contains AM. It uses the same
                    // wrapSeconds and one-day-minus-span arithmetic as in epgUpdateRunnable.
                    long untilStart = startDate.getTime() - nowDate.getTime();
                    int hours = (int) (untilStart / 3600000L);
                    int minutes = (int) (untilStart / 60000L) % 60;
                    long seconds = (int) (untilStart / 1000L) % 60;
                    String diff = hours + ":" + minutes + ":" + seconds;
                    long elapsedSeconds = LogHelper.wrapSeconds(TimeUnit.HOURS.toSeconds(hours), TimeUnit.MINUTES.toSeconds(minutes), seconds, 86400L);
                    long length = endDate.getTime() - startDate.getTime();
                    int lengthHours = (int) (length / 3600000L);
                    int lengthMinutes = (int) (length / 60000L) % 60;
                    long lengthSeconds = (int) (length / 1000L) % 60;
                    long lengthMs = (86400L - (TimeUnit.HOURS.toSeconds(lengthHours) + TimeUnit.MINUTES.toSeconds(lengthMinutes) + lengthSeconds)) * 1000L;
                    progressValue = timeUtil.getPercent(elapsedSeconds * 1000L, lengthMs);
                    progressBar.setProgress(progressValue);
                }

                programProgressBar.setProgress(progressValue);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Restores a saved session whose group was Favourite. It rebuilds channels from
     * favouritesStore, and when a channel named channelName is in that list it selects the row,
     * goes fullscreen and plays it. If the store is null, the list is empty or the name is
     * missing, favouritesMode is cleared and loadFirstCategory takes over.
     */
    public final void loadFavourites(String channelName) {
        try {
            favouritesMode = true;
            channels.clear();
            ChannelStore.favouriteChannelNames.clear();
            currentGroupId = "0";
            currentGroupName = "Favourite";
            categoryTitle.setText(" | Favourite");
            categoryFullTitle.setText(" | Favourite");

            if (favouritesStore != null) {
                for (String ch : favouritesStore.getFavourites()) {
                    try {
                        if (ch.startsWith(AppConstants.expiryDateKey) && Channel.channelsById.get(ch.substring(AppConstants.expiryDateKey.length())) != null) {
                            channels.add(Channel.channelsById.get(ch.substring(AppConstants.expiryDateKey.length())));
                            ChannelStore.favouriteChannelNames.add(Channel.channelsById.get(ch.substring(AppConstants.expiryDateKey.length())).name);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                // The adapter is created here only for a non-empty list; the fallback path creates
                // its own.
                if (channels != null && !channels.isEmpty()) {
                    if (HomeActivity.isTvMode((UiModeManager) getSystemService(UI_MODE_SERVICE), dm.densityDpi))
                        channelAdapter = new ChannelListAdapter(this, R.layout.text_item_androidtv, channels);
                    else
                        channelAdapter = new ChannelListAdapter(this, R.layout.text_item7, channels);
                    channelAdapter.notifyDataSetChanged();
                    channelListView.setAdapter(channelAdapter);

                    int channelIndex = -1;
                    for (int i = 0; i < channels.size(); i++) {
                        // Names are compared exactly; when two favourites share a name, the first
                        // match wins.
                        if (channels.get(i).name.equals(channelName)) {
                            channelIndex = i;
                            break;
                        }
                    }

                    if (channelIndex != -1) {
                        currentChannelIndex = channelIndex;
                        // Index 0 of the category list is the favourites entry.
                        categoryListView.setSelection(0);
                        Channel selected = channels.get(channelIndex);
                        if (selected != null) {
                            initialSelectionPending = false;
                            channelListView.setSelection(channelIndex);
                            // Fullscreen is entered before playChannel, so the overlay and focus
                            // are already in place when playback starts.
                            enterFullscreen();
                            playChannel(selected);
                            // channelPosition is 1-based, so row 0 shows as 1.
                            int channelCountInstance = channelIndex + 1;
                            try {
                                channelPosition = channelCountInstance;
                                channelCount = channels.size();

                                if (channelCounterText != null) {
                                    channelCounterText.setText("(" + channelPosition + " / " + channelCount + ")");
                                }
                                return;
                            } catch (Exception e) {
                                e.printStackTrace();
                                return;
                            }
                        }
                        Log.d("XIjkPlayerM3uActivity", "Fav Fresh Load: 1");
                    } else {
                        Log.d("XIjkPlayerM3uActivity", "Fav Fresh Load: 2");
                    }
                } else {
                    Log.d("XIjkPlayerM3uActivity", "Fav Fresh Load: 2");
                }
            } else {
                Log.d("XIjkPlayerM3uActivity", "Fav Fresh Load: 5");
            }
            favouritesMode = false;
            loadFirstCategory();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Replaces channels with every entry in ChannelStore.entries whose name contains searchText,
     * ignoring case, then sets the counter to position 1. An empty string leaves the list
     * unchanged. A search with no hits leaves an empty list and the label "(1 / 0)".
     */
    public final void searchChannels(String searchText) {
        try {
            if (searchText.length() != 0) {
                channels.clear();
                for (Channel ch : ChannelStore.entries) {
                    if (ch.name.toLowerCase().contains(searchText.toLowerCase()))
                        channels.add(ch);
                }
                channelAdapter.notifyDataSetChanged();
                try {
                    channelPosition = 1;
                    channelCount = channels.size();

                    if (channelCounterText != null) {
                        channelCounterText.setText("(" + channelPosition + " / " + channelCount + ")");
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
     * Rebuilds only ChannelStore.favouriteChannelNames from the favourites store. The adapter is refreshed
     * only when refresh is "yes", ignoring case. onCreate passes "no" because no adapter exists
     * yet at that point.
     */
    public final void refreshFavouriteNames(String refresh) {
        try {
            // With a null store the favourite name list is left as it was rather than cleared.
            if (favouritesStore != null) {
                ChannelStore.favouriteChannelNames.clear();
                Log.d("XIjkPlayerM3uActivity", "updateFavouriteChNameList: clear...");
                for (String ch : favouritesStore.getFavourites()) {
                    try {
                        if (ch.startsWith(AppConstants.expiryDateKey) && Channel.channelsById.get(ch.substring(AppConstants.expiryDateKey.length())) != null) {
                            ChannelStore.favouriteChannelNames.add(Channel.channelsById.get(ch.substring(AppConstants.expiryDateKey.length())).name);
                            Log.d("XIjkPlayerM3uActivity", "updateFavouriteChNameList: please...");
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            if (refresh.equalsIgnoreCase("yes")) {
                Log.d("XIjkPlayerM3uActivity", "updateFavouriteChIdsList: called... " + ChannelStore.favouriteChannelNames.size());
                channelAdapter.notifyDataSetChanged();
                channelListView.invalidate();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Handles remote keys for the whole screen. In fullscreen, up and down zap through channels
     * and left collects a backward seek; outside fullscreen, left toggles the category panel. Back
     * steps out one level per press: overlay, fullscreen, category panel, then the activity. Keys
     * from the first chain also reach the back, menu and info checks, and then the superclass.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Up calls playNextChannel, which moves to a higher list index; down moves to a lower one.
        if (keyCode == KeyEvent.KEYCODE_DPAD_UP && fullscreenMode) {
            playNextChannel();
        } else if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN && fullscreenMode) {
            playPreviousChannel();
        } else if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
            if (fullscreenMode) {
                try {
                    // Seeking is offered only when the player reports a positive duration.
                    if (videoView != null && videoView.getDuration() > 0) {
                        seekForwardSeconds = 0;
                        seekForwardPending = false;
                        seekBackPending = true;

                        showChannelInfo();

                        long seekTime;
                        // An open seek overlay means seekHideRunnable is already waiting, so the
                        // press only extends it; otherwise the chain and the overlay start here.
                        // Both paths then preview the target. Example: from position 65 000 ms,
                        // two presses give seekBackSeconds -20 and a preview of 45 000 ms. A
                        // target at or below 0 shows 0:00 and an empty bar.
                        if (seekOverlayLayout.getVisibility() == View.VISIBLE) {
                            lastSeekTouchTime = SystemClock.uptimeMillis();
                            seekBackSeconds -= 10;
                            seekTime = (long) videoView.getCurrentPosition() + seekBackSeconds * 1000;

                            if (seekTime <= 0L) {
                                seekTimeText.setText("0:00 / " + timeUtil.formatTime(videoView.getDuration()));
                                programProgressBar.setProgress(0);
                            } else {
                                seekTimeText.setText(timeUtil.formatTime(seekTime) + " / " + timeUtil.formatTime(videoView.getDuration()));
                                programProgressBar.setProgress(timeUtil.getPercent(seekTime, videoView.getDuration()));
                            }
                        } else {
                            this.seekHideDone = false;
                            (new Handler()).postDelayed(this.seekHideRunnable, 100L);
                            lastSeekTouchTime = SystemClock.uptimeMillis();
                            seekOverlayLayout.setVisibility(View.VISIBLE);
                            seekBackSeconds -= 10;
                            seekTime = (long) videoView.getCurrentPosition() + seekBackSeconds * 1000;

                            if (seekTime <= 0L) {
                                seekTimeText.setText("0:00 / " + timeUtil.formatTime(videoView.getDuration()));
                                programProgressBar.setProgress(0);
                            } else {
                                seekTimeText.setText(timeUtil.formatTime(seekTime) + " / " + timeUtil.formatTime(videoView.getDuration()));
                                programProgressBar.setProgress(timeUtil.getPercent(seekTime, videoView.getDuration()));
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (this.categoryListLayout.getVisibility() == View.VISIBLE) {
                // Closing the panel plays the zoom-out and slide-down animations that mirror the
                // opening ones below.
                categoryListLayout.setVisibility(View.GONE);

                Animation left_out = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.tvlist_zoom_out);
                channelListPanel.startAnimation(left_out);

                Animation bottom_down = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.bottom_down);
                categoryListLayout.startAnimation(bottom_down);
            } else {
                categoryListLayout.setVisibility(View.VISIBLE);

                Animation zoom_in = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.tvlist_zoom_in);
                channelListPanel.startAnimation(zoom_in);

                Animation bottom_up = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.bottom_up);
                categoryListLayout.startAnimation(bottom_up);

                categoryListView.requestFocus();

                // Only the first opening jumps to index 1, the first real group; later openings
                // keep whichever group was last highlighted.
                if (initialSelectionPending) {
                    categoryListView.setSelection(1);
                    initialSelectionPending = false;
                }
            }
        }

        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (fullscreenMode) {
                // The first back press in fullscreen only hides a visible overlay, and the next
                // one leaves fullscreen. Returning true keeps the superclass from acting on the
                // key.
                if (channelInfoLayout.getVisibility() == View.VISIBLE) {
                    channelInfoLayout.setVisibility(View.GONE);
                    hideEpgOverlay();
                } else {
                    exitFullscreen();
                }
                return true;
            }

            // With the category panel open, back closes it and moves focus to the top of the
            // channel list instead of leaving the screen.
            if (this.categoryListLayout.getVisibility() == View.VISIBLE) {
                try {
                    Log.d("XIjkPlayerM3uActivity", "onKey: calls");

                    channelListView.setSelection(0);
                    channelListView.requestFocus();

                    categoryListLayout.setVisibility(View.GONE);

                    Animation left_out = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.tvlist_zoom_out);
                    channelListPanel.startAnimation(left_out);
                    Animation bottom_down = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.bottom_down);
                    categoryListLayout.startAnimation(bottom_down);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return true;
            }
            finish();
        } else if (keyCode == KeyEvent.KEYCODE_MENU) {
            showSearchDialog();
        } else if (keyCode != AppConstants.keyTvGuide && keyCode == AppConstants.keyInfo && fullscreenMode) {
            if (channelInfoLayout.getVisibility() == View.GONE) {
                channelInfoLayout.setVisibility(View.VISIBLE);
            } else if (epgLayout == null || epgLayout.getVisibility() != View.GONE) {
                channelInfoLayout.setVisibility(View.GONE);
                hideEpgOverlay();
                return super.onKeyDown(keyCode, event);
            }

            if (epgLayout != null) {
                epgLayout.setVisibility(View.VISIBLE);
            }
            // Setting controlsHideDone stops a pending hideInfoRunnable chain from reposting, so
            // the overlay opened here is not hidden by the next short check.
            controlsHideDone = true;
        }

        return super.onKeyDown(keyCode, event);
    }

    // Updates only the list progress bar
    public final void updateEpgProgress(EpgEntry currentEpg, Channel channel) {
        // The brief fetches call this for the highlighted row, which leaves programProgressBar
        // showing the playing channel's value. The arithmetic, including the midnight wrap,
        // matches updateEpgProgressBars.
        if (currentEpg != null && channel != null) {
            try {
                Calendar now = Calendar.getInstance();
                epgStartText = String.valueOf(currentEpg.start);
                epgNowText = epgTimeFormat.format(now.getTime());
                epgEndText = String.valueOf(currentEpg.end);
                Date startDate = epgTimeFormat.parse(epgStartText);
                Date nowDate = epgTimeFormat.parse(epgNowText);
                Date endDate = epgTimeFormat.parse(epgEndText);
                int progressValue;
                if (!epgStartText.contains("PM") && !epgStartText.contains("pm")
                        || !epgNowText.contains("AM") && !epgNowText.contains("am")) {
                    long elapsed = nowDate.getTime() - startDate.getTime();
                    int hours = (int) (elapsed / 3600000L);
                    int minutes = (int) (elapsed / 60000L) % 60;
                    long seconds = (int) (elapsed / 1000L) % 60;
                    String diff = hours + ":" + minutes + ":" + seconds;
                    long elapsedSeconds = TimeUnit.HOURS.toSeconds(hours) + TimeUnit.MINUTES.toSeconds(minutes) + seconds;
                    long length = endDate.getTime() - startDate.getTime();
                    int lengthHours = (int) (length / 3600000L);
                    int lengthMinutes = (int) (length / 60000L) % 60;
                    long lengthSeconds = (int) (length / 1000L) % 60;
                    long lengthMs = (TimeUnit.HOURS.toSeconds(lengthHours) + TimeUnit.MINUTES.toSeconds(lengthMinutes) + lengthSeconds) * 1000L;
                    long elapsedMs = elapsedSeconds * 1000L;
                    if (lengthMs < 0L) {
                        Date midEnd = epgTimeFormat.parse("24:00");
                        Date midStart = epgTimeFormat.parse("00:00");
                        long beforeMidnight = midEnd.getTime() - startDate.getTime();
                        long wrappedLength = endDate.getTime() - midStart.getTime() + beforeMidnight;
                        // As in the other copies, a negative elapsed time in the wrap case is
                        // moved forward by 86 400 000 ms, one day.
                        if (elapsedMs < 0L) elapsedMs += 86400000L;
                        progressValue = timeUtil.getPercent(elapsedMs, wrappedLength);
                    } else {
                        progressValue = timeUtil.getPercent(elapsedMs, lengthMs);
                    }
                } else {
                    long untilStart = startDate.getTime() - nowDate.getTime();
                    int hours = (int) (untilStart / 3600000L);
                    int minutes = (int) (untilStart / 60000L) % 60;
                    long seconds = (int) (untilStart / 1000L) % 60;
                    String diff = hours + ":" + minutes + ":" + seconds;
                    long elapsedSeconds = LogHelper.wrapSeconds(TimeUnit.HOURS.toSeconds(hours), TimeUnit.MINUTES.toSeconds(minutes), seconds, 86400L);
                    long length = endDate.getTime() - startDate.getTime();
                    int lengthHours = (int) (length / 3600000L);
                    int lengthMinutes = (int) (length / 60000L) % 60;
                    long lengthSeconds = (int) (length / 1000L) % 60;
                    long lengthMs = (86400L - (TimeUnit.HOURS.toSeconds(lengthHours) + TimeUnit.MINUTES.toSeconds(lengthMinutes) + lengthSeconds)) * 1000L;
                    progressValue = timeUtil.getPercent(elapsedSeconds * 1000L, lengthMs);
                }

                progressBar.setProgress(progressValue);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Called wherever the channel overlay is dismissed, so the EPG panel is not left open on its
     * own.
     */
    public final void hideEpgOverlay() {
        if (epgLayout != null) {
            epgLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Builds groupNames from the saved group order merged with the groups ChannelStore currently
     * has, then puts the favourites entry at index 0. Saved groups that disappeared are deleted,
     * or, when listed in playerCategoryDb, kept in the table and hidden through
     * AppState.movieNames. Example: saved News and Sports, with live News, Sports, Kids and
     * Adults, are written back as Kids, News, Sports, Adults.
     */
    public final void loadCategories() {
        try {
            ChannelStore.groupNameCache.clear();
            playerCategoryDb = new PlayerCategoryDb(this);
            groupDb = new CategoryOrderDb(this);
            Vector<String> savedGroupNames = groupDb.getCategories(AppConstants.appKey);

            try {
                // A non-empty EDITGROUPS extra uses the saved order as it is, without merging new
                // groups, and returns early with "FAVORITE" at index 0. With no extras getExtras
                // returns null, the lookup throws and is caught, and the normal path continues.
                if (getIntent().getExtras().containsKey("EDITGROUPS")) {
                    String result = getIntent().getExtras().getString("EDITGROUPS", "");
                    if (result != null && !result.isEmpty()) {
                        groupNames.addAll(savedGroupNames);
                        groupNames.add(0, "FAVORITE");
                        for (String catName : AppState.movieNames) {
                            groupNames.remove(catName);
                        }
                        return;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            // First run: every cached group name is saved in cache order.
            if (savedGroupNames.isEmpty()) {
                groupNames.clear();
                groupDb.clearTable(AppConstants.appKey);
                for (String groupName : ChannelStore.getCachedGroupNames()) {
                    groupDb.addCategory(groupName, AppConstants.appKey);
                    groupNames.add(groupName);
                }
            } else {
                adultGroupNames.clear();
                groupNames.clear();
                AppState.movieNames.clear();

                // A saved name missing from the live cache is deleted unless playerCategoryDb
                // lists AppConstants.appKey plus that name. Such kept names are collected in
                // AppState.movieNames and removed from groupNames below.
                for (String groupName : savedGroupNames) {
                    if (!ChannelStore.getCachedGroupNames().contains(groupName)) {
                        if (!playerCategoryDb.getCategories("catptable").contains(AppConstants.appKey + groupName)) {
                            groupDb.removeCategory(groupName, AppConstants.appKey);
                            continue;
                        }
                        AppState.movieNames.add(groupName);
                    }
                }

                // Reloaded after the deletions above; the table is then cleared and rewritten with
                // new non-adult groups first, then the saved order, then new adult groups.
                savedGroupNames.clear();
                savedGroupNames.addAll(groupDb.getCategories(AppConstants.appKey));
                groupDb.clearTable(AppConstants.appKey);
                for (String groupName : ChannelStore.getCachedGroupNames()) {
                    if (!savedGroupNames.contains(groupName)) {
                        if (!groupName.toLowerCase().contains("adults") && !groupName.toLowerCase().contains("adult")) {
                            groupDb.addCategory(groupName, AppConstants.appKey);
                            continue;
                        }
                        adultGroupNames.add(groupName);
                    }
                }
                for (String groupName : savedGroupNames) {
                    groupDb.addCategory(groupName, AppConstants.appKey);
                }
                for (String adultGroup : adultGroupNames) {
                    groupDb.addCategory(adultGroup, AppConstants.appKey);
                }
                // Reading back from the table makes groupNames follow the rewritten order.
                groupNames.addAll(groupDb.getCategories(AppConstants.appKey));
                for (String catName : AppState.movieNames) {
                    groupNames.remove(catName);
                }
            }

            // Inserted last, so it shifts every group index by one; the category listeners treat
            // index 0 as favourites.
            groupNames.add(0, "FAVOURITE");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Moves currentChannelIndex one row toward the end of the list and plays that channel. At the
     * last row it replays currentChannel, which restarts its stream. In fullscreen it then shows
     * the channel overlay, or extends the auto-hide of an overlay already shown, the same way
     * showChannelInfo does.
     */
    public void playNextChannel() {
        try {
            Channel nextChannel;

            if (currentChannelIndex + 1 < channels.size()) {
                currentChannelIndex++;
                nextChannel = channels.get(currentChannelIndex);
            } else {
                nextChannel = currentChannel;
            }
            playChannel(nextChannel);

            if (fullscreenMode) {
                if (channelInfoLayout.getVisibility() == View.VISIBLE) {
                    lastControlTime = SystemClock.uptimeMillis();
                } else {
                    controlsHideDone = false;
                    new Handler().postDelayed(hideInfoRunnable, 1000L);
                    lastControlTime = SystemClock.uptimeMillis();
                    channelInfoLayout.setVisibility(View.VISIBLE);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Mirror of playNextChannel toward index 0; at row 0 it replays currentChannel.
     */
    public void playPreviousChannel() {
        try {
            Channel prevChannel;

            if (currentChannelIndex - 1 >= 0) {
                currentChannelIndex--;
                prevChannel = channels.get(currentChannelIndex);
            } else {
                prevChannel = currentChannel;
            }
            playChannel(prevChannel);

            if (fullscreenMode) {
                if (channelInfoLayout.getVisibility() == View.VISIBLE) {
                    lastControlTime = SystemClock.uptimeMillis();
                } else {
                    controlsHideDone = false;
                    new Handler().postDelayed(hideInfoRunnable, 1000L);
                    lastControlTime = SystemClock.uptimeMillis();
                    channelInfoLayout.setVisibility(View.VISIBLE);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows the channel overlay and starts the 5 s auto-hide chain. When the overlay is already
     * up, it only refreshes lastControlTime so the running chain waits longer. Testing visibility
     * first keeps a second chain from starting while one is running.
     */
    public final void showChannelInfo() {
        try {
            if (channelInfoLayout.getVisibility() == View.VISIBLE) {
                lastControlTime = SystemClock.uptimeMillis();
            } else {
                controlsHideDone = false;
                new Handler().postDelayed(hideInfoRunnable, 1000L);
                lastControlTime = SystemClock.uptimeMillis();
                channelInfoLayout.setVisibility(View.VISIBLE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // ==================== DIALOGS ====================
    public void showSearchDialog() {
        // Opens a search dialog with no title on a transparent window, using the TV or phone
        // layout. Pressing OK with a blank field only shows a toast and keeps the dialog open;
        // otherwise the dialog closes and searchChannels replaces the channel list.
        try {
            final Dialog search_dialog = new Dialog(this);
            View search_view;
            if (HomeActivity.isTvMode(uiModeManager, dm.densityDpi)) {
                search_view = getLayoutInflater().inflate(R.layout.live_tv_search_dialog, null);
            } else {
                search_view = getLayoutInflater().inflate(R.layout.live_search_dialog, null);
            }

            final EditText searchEditText = search_view.findViewById(R.id.search_et);
            Button search_ok_btn = search_view.findViewById(R.id.search_ok_button);
            Button search_cancel_btn = search_view.findViewById(R.id.search_cancel_button);

            search_dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            search_dialog.setContentView(search_view);
            try {
                search_dialog.getWindow().setBackgroundDrawableResource(
                        android.R.color.transparent
                );
            } catch (Exception e) {
                e.printStackTrace();
            }
            search_ok_btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if ((searchEditText != null) && LogHelper.isBlank(searchEditText)) {
                        Toast.makeText(XIjkPlayerM3uActivity.this, "no text found to search", Toast.LENGTH_SHORT).show();
                    } else {
                        if (search_dialog.isShowing())
                            search_dialog.dismiss();
                        searchChannels(searchEditText.getText().toString());
                    }
                }
            });

            search_cancel_btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (search_dialog.isShowing())
                        search_dialog.dismiss();
                }
            });

            search_dialog.show();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Asks for the parental PIN before a locked group's channels are shown. LogHelper.isPinCorrect
     * checks the entry against AppConstants.parentalPin. A correct PIN appends group.channels to
     * channels, refreshes the list and closes the dialog. A wrong or empty entry shows a toast and
     * keeps the dialog open, and cancel closes it with the list still empty.
     */
    public void showPinDialog(final ChannelGroup group) {
        try {
            final Dialog pin_dialog = new Dialog(this);
            View pin_view = getLayoutInflater().inflate(R.layout.lock_dialog, null);

            final EditText pinEditText = pin_view.findViewById(R.id.lock_et);
            Button lock_ok_btn = pin_view.findViewById(R.id.lock_ok_button);
            Button lock_cancel_btn = pin_view.findViewById(R.id.lock_cancel_button);

            pin_dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            pin_dialog.setContentView(pin_view);
            try {
                pin_dialog.getWindow().setBackgroundDrawableResource(
                        android.R.color.transparent
                );
            } catch (Exception e) {
                e.printStackTrace();
            }

            lock_ok_btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String message;
                    if (!LogHelper.matches(pinEditText, "") && !LogHelper.isBlank(pinEditText)) {
                        if (LogHelper.isPinCorrect(pinEditText, AppConstants.parentalPin)) {
                            channels.addAll(group.channels);
                            channelAdapter.notifyDataSetChanged();
                            channelListView.invalidate();
                            channelListView.setSelection(0);

                            if (pin_dialog.isShowing())
                                pin_dialog.dismiss();
                            return;
                        }
                        message = "Incorrect Pin";
                    } else {
                        message = "Field cannot be empty";
                    }
                    Toast.makeText(XIjkPlayerM3uActivity.this, message, Toast.LENGTH_SHORT).show();
                }
            });

            lock_cancel_btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (pin_dialog.isShowing())
                        pin_dialog.dismiss();
                }
            });

            pin_dialog.show();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // ==================== EPG ====================

    // Zoned time parsing (Android 26+), current and next programme
    public final synchronized void fetchEpgZoned(String epgUrl, final Channel channel) {
        // Requests the guide for the playing channel and fills the fullscreen overlay with the
        // current and next programme, converting times by zone. The synchronized lock covers only
        // setting up the request, because Volley delivers the response later on the main thread.
        // On a network error only the stack trace is printed, and the overlay labels keep their
        // earlier text.
        try {
            endCalendar = Calendar.getInstance();
            requestCalendar = Calendar.getInstance();
            // todayDate, endCalendar and the zones and formatters set in onCreate are handed to
            // EpgEntry.fromJson with each listing.
            todayDate = legacyDateFormat.format(requestCalendar.getTime());
            clockFormat.format(requestCalendar.getTime());

            if (requestQueue == null) {
                requestQueue = Volley.newRequestQueue(this);
            }

            nowLine = null;
            nowDescription = null;
            nowTitle = null;
            nowTimeRange = null;
            nextTitle = null;
            nextTimeRange = null;
            channelDescription = "";

            // Method 0 is Volley's GET.
            StringRequest stringRequest = new StringRequest(0, epgUrl, new Response.Listener() {
                @Override
                public void onResponse(Object response) {
                    String responseString = (String) response;
                    try {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            JSONArray array = new JSONObject(responseString).getJSONArray("epg_listings");
                            epgEntries.clear();
                            playingEpgEntries.clear();

                            // The loop index is the listing position, not a count of kept entries.
                            // Position 0 fills the now fields, position 1 fills the next fields,
                            // and position 2 ends the loop. A listing that fromJson returns as
                            // null is skipped but still uses up its position.
                            for (int i = 0; i < array.length(); i++) {
                                EpgEntry entry = EpgEntry.fromJson(array.getJSONObject(i), serverZone, localZone,
                                        endCalendar, shortTimeFormatter, todayDate, isoDateFormatter);

                                if (entry != null) {
                                    if (i > 1)
                                        break;

                                    epgEntries.add(entry);
                                    playingEpgEntries.add(entry);

                                    if (i == 0) {
                                        nowLine = entry.start + " - " + entry.end + "     " + entry.title;
                                        nowDescription = entry.description;
                                        nowTitle = entry.title;
                                        nowTimeRange = entry.start + " - " + entry.end;
                                        // Only the current programme drives the progress bars.
                                        updateEpgProgressBars(entry, channel);
                                    }

                                    if (i == 1) {
                                        nextTitle = entry.title;
                                        nextTimeRange = entry.start + " - " + entry.end;
                                    }
                                }
                            }

                            // Only the EPG adapter matching this layout was created in onCreate,
                            // so the same TV-mode test picks which one to notify.
                            if (HomeActivity.isTvMode(uiModeManager, dm.densityDpi))
                                epgTvAdapter.notifyDataSetChanged();
                            else epgAdapter.notifyDataSetChanged();
                            shortEpgListView.invalidate();

                            // Without a current programme the overlay texts are cleared and both
                            // bars reset to 0.
                            if (channelFullProgram != null && currentProgramTime != null && nowTitle != null && nowTimeRange != null) {
                                channelFullProgram.setText(nowTitle);
                                currentProgramTime.setText(nowTimeRange);
                                channelDescription = nowTitle;
                            } else {
                                channelDescription = nowTitle;
                                channelFullProgram.setText("");
                                currentProgramTime.setText("");
                                if (progressBar != null)
                                    progressBar.setProgress(0);

                                if (programProgressBar != null)
                                    programProgressBar.setProgress(0);
                            }

                            if (nextProgramTitle != null && nextProgramTime != null && nextTitle != null && nextTimeRange != null) {
                                nextProgramTitle.setText(nextTitle);
                                nextProgramTime.setText(nextTimeRange);
                            } else {
                                nextProgramTitle.setText("");
                                nextProgramTime.setText("");
                            }

                            if (nowPlayingProgram != null && nowLine != null) {
                                nowPlayingProgram.setText(nowLine);
                            } else {
                                nowPlayingProgram.setText("");
                            }

                            if (programDescText != null && nowDescription != null) {
                                programDescText.setText(nowDescription);
                            } else {
                                programDescText.setText("");
                            }

                            // The channel row shows the current title through setCurrentProgram.
                            try {
                                if (channel != null && channelAdapter != null) {
                                    channel.setCurrentProgram(channelDescription);
                                    if (channelAdapter != null)
                                        channelAdapter.notifyDataSetChanged();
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
            requestQueue.add(stringRequest);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Follows a single 301/302/303 redirect and returns the final stream address
    public String resolveRedirect(String urlStr) {
        // Returns the address that one HTTP request to urlStr points at: the Location header for a
        // 301, 302 or 303 answer, otherwise urlStr unchanged. Only one hop is followed. A bad
        // address, a network error or a missing Location header returns urlStr, because the
        // variable is reassigned only after success. The call blocks on the network, so it runs
        // off the main thread.
        HttpURLConnection conn = null;
        try {
            URL url = new URL(urlStr);
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestProperty("User-Agent", "MediaClient");
            // Automatic redirect following is turned off so that the status code and the Location
            // header can be read here.
            conn.setInstanceFollowRedirects(false);
            conn.connect();
            conn.setReadTimeout(5000);
            int status = conn.getResponseCode();
            Log.v("XIjkPlayerM3uActivity", " - Status: " + status);
            String out;

            if (status != 200) {
                switch (status) {
                    case 301:
                    case 302:
                    case 303:
                        out = conn.getHeaderField("Location");
                        // A Location that starts with "/" is relative. It is made absolute with
                        // the scheme, host and port of the requested URL.
                        if (out.startsWith("/")) {
                            out = url.getProtocol() + "://" + url.getAuthority() + out;
                        }
                        break;
                    default:
                        Log.d("XIjkPlayerM3uActivity", "- default call...");
                        out = urlStr;
                        break;
                }
            } else {
                out = urlStr;
            }

            conn.disconnect();
            urlStr = out;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // The finally block disconnects even when an exception skipped the earlier disconnect.
            if (conn != null) conn.disconnect();
        }
        return urlStr;
    }

    // Zoned time parsing (Android 26+), current programme only
    public final synchronized void fetchEpgBrief(String epgUrl, final Channel channel) {
        // Requests the guide for a highlighted row, which is not necessarily the playing channel,
        // and fills only the list-side info: the programme line, description, short EPG list and
        // progressBar. playingEpgEntries and the next-programme labels are left untouched.
        try {
            endCalendar = Calendar.getInstance();
            requestCalendar = Calendar.getInstance();
            todayDate = legacyDateFormat.format(requestCalendar.getTime());
            clockFormat.format(requestCalendar.getTime());
            if (requestQueue == null) {
                requestQueue = Volley.newRequestQueue(this);
            }

            epgTitle = null;
            epgDescription = null;
            channelDescription = "";

            StringRequest stringRequest = new StringRequest(0, epgUrl, new Response.Listener() {
                @Override
                public void onResponse(Object response) {
                    String responseString = (String) response;
                    try {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            JSONArray array = new JSONObject(responseString).getJSONArray("epg_listings");
                            epgEntries.clear();

                            // An empty listing array clears the row text, the description and the
                            // list bar, and sets the channel's current-programme text to an empty
                            // string.
                            if (array.length() == 0) {
                                channelDescription = "";
                                nowPlayingProgram.setText("");
                                if (progressBar != null)
                                    progressBar.setProgress(0);

                                programDescText.setText("");

                                if (HomeActivity.isTvMode(uiModeManager, dm.densityDpi))
                                    epgTvAdapter.notifyDataSetChanged();
                                else epgAdapter.notifyDataSetChanged();
                                shortEpgListView.invalidate();
                                channel.setCurrentProgram("");
                            } else {
                                // Up to two listings are added for the short EPG list, but only
                                // position 0 sets the title, description and progress.
                                for (int i = 0; i < array.length() && i <= 1; i++) {
                                    EpgEntry entry = EpgEntry.fromJson(array.getJSONObject(i), serverZone, localZone,
                                            endCalendar, shortTimeFormatter, todayDate, isoDateFormatter);
                                    if (entry != null) {
                                        epgEntries.add(entry);

                                        if (i == 0) {
                                            epgTitle = entry.start + " - " + entry.end + "     " + entry.title;
                                            epgDescription = entry.description;
                                            channelDescription = entry.title;
                                            updateEpgProgress(entry, channel);
                                        }
                                    }
                                }

                                if (HomeActivity.isTvMode(uiModeManager, dm.densityDpi))
                                    epgTvAdapter.notifyDataSetChanged();
                                else epgAdapter.notifyDataSetChanged();
                                shortEpgListView.invalidate();

                                // When no current programme was parsed, the row title is cleared
                                // and the list bar reset.
                                if (nowPlayingProgram != null && epgTitle != null) {
                                    nowPlayingProgram.setText(epgTitle);
                                } else {
                                    channelDescription = "";
                                    nowPlayingProgram.setText("");
                                    if (progressBar != null)
                                        progressBar.setProgress(0);
                                }

                                if (programDescText != null && epgDescription != null) {
                                    programDescText.setText(epgDescription);
                                } else {
                                    programDescText.setText("");
                                }

                                try {
                                    if (channel != null && channelAdapter != null) {
                                        channel.setCurrentProgram(channelDescription);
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

            requestQueue.add(stringRequest);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Replaces whatever is playing with finalUrl and sends fixed User-Agent and X-User-Agent
     * headers with the request. StreamLoader calls it on the UI thread after the redirect has been
     * resolved.
     */
    public final void playStreamUrl(String finalUrl) {
        try {
            if (videoView.isPlaying()) {
                videoView.stopPlayback();
            }
            Map<String, String> headers = new HashMap<>();
            headers.put("User-Agent", "Mozilla/5.0 (QtEmbedded; U; Linux; C) AppleWebKit/533.3 (KHTML, like Gecko) MAG200 stbapp ver: 4 rev: 874 Mobile Safari/533.3");
            headers.put("X-User-Agent", "Model: MAG250; Link: Ethernet");
            videoView.setVideoURI(Uri.parse(finalUrl), headers);
            videoView.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Legacy time parsing, current and next programme
    public final synchronized void fetchEpgLegacy(String epgUrl, final Channel channel) {
        // Same flow as fetchEpgZoned, except that each listing is parsed with legacyEpgFormat
        // instead of by zone, and no API-level check is made, so it serves devices below API 26.
        // It refills epgEntries and playingEpgEntries and updates the overlay's now and next
        // labels.
        try {
            endCalendar = Calendar.getInstance();
            requestCalendar = Calendar.getInstance();
            todayDate = legacyDateFormat.format(requestCalendar.getTime());
            clockFormat.format(requestCalendar.getTime());
            if (requestQueue == null) {
                requestQueue = Volley.newRequestQueue(this);
            }

            nowLine = null;
            nowDescription = null;
            nowTitle = null;
            nowTimeRange = null;
            nextTitle = null;
            nextTimeRange = null;
            channelDescription = "";

            StringRequest stringRequest = new StringRequest(0, epgUrl, new Response.Listener() {
                @Override
                public void onResponse(Object response) {
                    String responseString = (String) response;
                    try {
                        JSONArray array = new JSONObject(responseString).getJSONArray("epg_listings");
                        epgEntries.clear();
                        playingEpgEntries.clear();

                        for (int i = 0; i < array.length(); i++) {
                            EpgEntry entry = EpgEntry.fromJson(array.getJSONObject(i), legacyEpgFormat);

                            if (entry != null) {
                                // Position 2 ends the loop. A null entry at position 0 leaves the
                                // now fields null, while the entry at position 1 still fills the
                                // next labels.
                                if (i > 1)
                                    break;

                                epgEntries.add(entry);
                                playingEpgEntries.add(entry);

                                if (i == 0) {
                                    nowLine = entry.start + " - " + entry.end + "     " + entry.title;
                                    nowDescription = entry.description;
                                    nowTitle = entry.title;
                                    nowTimeRange = entry.start + " - " + entry.end;
                                    updateEpgProgressBars(entry, channel);
                                }

                                if (i == 1) {
                                    nextTitle = entry.title;
                                    nextTimeRange = entry.start + " - " + entry.end;
                                }
                            }
                        }

                        if (HomeActivity.isTvMode(uiModeManager, dm.densityDpi))
                            epgTvAdapter.notifyDataSetChanged();
                        else epgAdapter.notifyDataSetChanged();
                        shortEpgListView.invalidate();

                        if (channelFullProgram != null && currentProgramTime != null && nowTitle != null && nowTimeRange != null) {
                            channelFullProgram.setText(nowTitle);
                            currentProgramTime.setText(nowTimeRange);
                            channelDescription = nowTitle;
                        } else {
                            channelDescription = nowTitle;
                            channelFullProgram.setText("");
                            currentProgramTime.setText("");
                            if (progressBar != null)
                                progressBar.setProgress(0);

                            if (programProgressBar != null)
                                programProgressBar.setProgress(0);
                        }

                        if (nextProgramTitle != null && nextProgramTime != null && nextTitle != null && nextTimeRange != null) {
                            nextProgramTitle.setText(nextTitle);
                            nextProgramTime.setText(nextTimeRange);
                        } else {
                            nextProgramTitle.setText("");
                            nextProgramTime.setText("");
                        }

                        if (nowPlayingProgram != null && nowLine != null) {
                            nowPlayingProgram.setText(nowLine);
                        } else {
                            nowPlayingProgram.setText("");
                        }

                        if (programDescText != null && nowDescription != null) {
                            programDescText.setText(nowDescription);
                        } else {
                            programDescText.setText("");
                        }

                        try {
                            if (channel != null && channelAdapter != null) {
                                channel.setCurrentProgram(channelDescription);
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

            requestQueue.add(stringRequest);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Legacy time parsing, current programme only
    public final synchronized void fetchEpgLegacyBrief(String epgUrl, final Channel channel) {
        // Legacy-parsing counterpart of fetchEpgBrief for the highlighted row. At most two
        // listings go to the short EPG list, only the first sets the row text and the list
        // progress, and an empty array clears the row.
        try {
            endCalendar = Calendar.getInstance();
            requestCalendar = Calendar.getInstance();
            todayDate = legacyDateFormat.format(requestCalendar.getTime());
            clockFormat.format(requestCalendar.getTime());
            if (requestQueue == null) {
                requestQueue = Volley.newRequestQueue(this);
            }

            epgTitle = null;
            epgDescription = null;
            channelDescription = "";

            StringRequest stringRequest = new StringRequest(0, epgUrl, new Response.Listener() {
                @Override
                public void onResponse(Object response) {
                    String responseString = (String) response;
                    try {
                        JSONArray array = new JSONObject(responseString).getJSONArray("epg_listings");
                        epgEntries.clear();

                        if (array.length() == 0) {
                            channelDescription = "";
                            nowPlayingProgram.setText("");
                            if (progressBar != null)
                                progressBar.setProgress(0);

                            programDescText.setText("");

                            if (HomeActivity.isTvMode(uiModeManager, dm.densityDpi))
                                epgTvAdapter.notifyDataSetChanged();
                            else epgAdapter.notifyDataSetChanged();
                            shortEpgListView.invalidate();
                            channel.setCurrentProgram("");
                        } else {
                            for (int i = 0; i < array.length() && i <= 1; i++) {
                                EpgEntry entry = EpgEntry.fromJson(array.getJSONObject(i), legacyEpgFormat);
                                if (entry != null) {
                                    epgEntries.add(entry);

                                    if (i == 0) {
                                        epgTitle = entry.start + " - " + entry.end + "     " + entry.title;
                                        epgDescription = entry.description;
                                        channelDescription = entry.title;
                                        updateEpgProgress(entry, channel);
                                    }
                                }
                            }

                            if (HomeActivity.isTvMode(uiModeManager, dm.densityDpi))
                                epgTvAdapter.notifyDataSetChanged();
                            else epgAdapter.notifyDataSetChanged();
                            shortEpgListView.invalidate();

                            if (nowPlayingProgram != null && epgTitle != null) {
                                nowPlayingProgram.setText(epgTitle);
                            } else {
                                channelDescription = "";
                                nowPlayingProgram.setText("");
                                if (progressBar != null)
                                    progressBar.setProgress(0);
                            }

                            if (programDescText != null && epgDescription != null) {
                                programDescText.setText(epgDescription);
                            } else {
                                programDescText.setText("");
                            }

                            try {
                                if (channel != null && channelAdapter != null) {
                                    channel.setCurrentProgram(channelDescription);
                                    if (channelAdapter != null)
                                        channelAdapter.notifyDataSetChanged();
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

            requestQueue.add(stringRequest);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Remembers the last played channel, except for adult groups
    public final void recordPlayback(String channelName) {
        // Saves the current group id, group name and channelName to recentChannelDb, which
        // onCreate reads to reopen the last channel. This method skips any group whose name
        // matches one of the adult markers tested here, so a restart does not reopen such a group.
        // Nothing is saved until a group is known.
        try {
            if (recentChannelDb != null && currentGroupId != null && currentGroupName != null && channelName != null
                    && !currentGroupName.toLowerCase().contains("adults") && !currentGroupName.toLowerCase().contains("adult")
                    && !currentGroupName.contains("ADULT") && !currentGroupName.contains("ADULTS")
                    && !currentGroupName.toLowerCase().contains("xxx") && !currentGroupName.contains("XXX")
                    && !currentGroupName.contains("porn") && !currentGroupName.contains("PORN")
                    && !currentGroupName.contains("18+")
                    && !currentGroupName.equalsIgnoreCase("FOR ADULTS")
                    && !currentGroupName.equalsIgnoreCase("ADULTS")) {
                recentChannelDb.saveRecent(currentGroupId, currentGroupName, channelName);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results for request code 12219 replay the current channel, with returningFromBackground
        // cleared first so later lifecycle restarts are not suppressed.
        super.onActivityResult(requestCode, resultCode, data);
        LogHelper.logWithValues("onActivityResult req=", requestCode, ", res=", resultCode, "XIjkPlayerM3uActivity");

        if (requestCode == 12219) {
            returningFromBackground = false;
            playChannel(currentChannel);
        }
    }

    /**
     * Builds the whole screen: picks the TV or phone layout, binds views, installs the player and
     * list listeners, starts the clock and EPG refresh timers, and restores the last group and
     * channel from recentChannelDb. When restoring fails it falls back to loadFirstCategory.
     * loadCategories runs before the category adapter is built, and the category selection and
     * click listeners are attached only after the restore.
     */
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        isTablet = getResources().getBoolean(R.bool.isTablet);
        dm = new DisplayMetrics();

        // dm is passed to LogHelper.displayInfo along with the default display; later code reads
        // dm.densityDpi and dm.density.
        Log.d("XIjkPlayerM3uActivity", LogHelper.displayInfo(getWindowManager().getDefaultDisplay(), dm, "onCreate: ")
                .append(isTablet).append(" ").append(dm.densityDpi).append(" ")
                .append(dm.density).append(" ").append(dm.widthPixels).append(" ")
                .append(dm.heightPixels).toString());

        uiModeManager = (UiModeManager) getSystemService(UI_MODE_SERVICE);
        // The same TV-mode test later chooses the list adapters and the preview size, so they
        // match the layout picked here.
        if (HomeActivity.isTvMode(uiModeManager, dm.densityDpi))
            setContentView(R.layout.activity_x_ijk_player_m3_u_tv);
        else setContentView(R.layout.activity_x_ijk_player_m3_u);

        // Tablets also hide the action bar and the system bars. Both branches keep the screen on
        // and request fullscreen.
        if (isTablet) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            getWindow().getDecorView().setSystemUiVisibility(8);

            ActionBar actionBar = getActionBar();
            if (actionBar != null) {
                actionBar.hide();
            }
            hideSystemBars();
        } else {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        try {
            topLayout = findViewById(R.id.top_relative_layout);
            // Glide loads the bundled background into topLayout. While it loads, and if it fails,
            // the plain settings background colour is shown instead.
            Glide.with(this).load(Integer.valueOf(R.drawable.live_tv_back1)).into(new CustomTarget() {
                @Override
                public void onResourceReady(Object resource, Transition transition) {
                    Drawable drawable = (Drawable) resource;
                    XIjkPlayerM3uActivity.this.topLayout.setBackground(drawable);
                }

                @Override
                public void onLoadStarted(Drawable placeholder) {
                    XIjkPlayerM3uActivity.this.topLayout.setBackgroundColor(ContextCompat.getColor(XIjkPlayerM3uActivity.this, R.color.colorSettingBackground));
                }

                @Override
                public void onLoadFailed(Drawable errorDrawable) {
                    XIjkPlayerM3uActivity.this.topLayout.setBackgroundColor(ContextCompat.getColor(XIjkPlayerM3uActivity.this, R.color.colorSettingBackground));
                }

                @Override
                public void onLoadCleared(Drawable placeholder) {
                }
            });
        } catch (Exception e) {
            topLayout.setBackgroundColor(ContextCompat.getColor(this, R.color.colorSettingBackground));
            e.printStackTrace();
        }

        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        Log.d("XIjkPlayerM3uActivity", "metrics density: " + metrics.density);
        WindowManager wm1 = (WindowManager) getSystemService(WINDOW_SERVICE);
        screenHeight = wm1.getDefaultDisplay().getHeight();
        LogHelper.appendAndLog(LogHelper.newBuilder("Height: "), screenHeight, "XIjkPlayerM3uActivity");

        // Nearby values are snapped to common sizes: a height of 1200 becomes 1080 and 768 becomes
        // 720. In the same way a width of 1900 becomes 1920 and 1300 becomes 1280.
        if (screenHeight > 1000 && screenHeight < 1400)
            screenHeight = 1080;
        else if (screenHeight > 650 && screenHeight < 800)
            screenHeight = 720;

        screenWidth = wm1.getDefaultDisplay().getWidth();
        LogHelper.appendAndLog(LogHelper.newBuilder("Width: "), screenWidth, "XIjkPlayerM3uActivity");
        if (screenWidth > 1850 && screenWidth < 2000)
            screenWidth = 1920;
        else if (screenWidth > 1200 && screenWidth < 1350)
            screenWidth = 1280;

        // Runs before the category adapter below is created, because that adapter is built on
        // groupNames.
        loadCategories();

        shortEpgListView = findViewById(R.id.short_epg);
        // Only the adapter for this layout is created; the fetches repeat the same test before
        // notifying one.
        if (HomeActivity.isTvMode(uiModeManager, metrics.densityDpi)) {
            epgTvAdapter = new TvEpgAdapter(epgEntries, this);
            shortEpgListView.setAdapter(epgTvAdapter);
        } else {
            epgAdapter = new ShortEpgAdapter(epgEntries, this);
            shortEpgListView.setAdapter(epgAdapter);
        }

        // The short EPG list is not focusable, so D-pad focus stays on the channel and category
        // lists.
        shortEpgListView.setFocusable(false);
        playingSampleImage = findViewById(R.id.playing_sample_img);
        epgSampleImage = findViewById(R.id.epg_sample_img);
        sampleImage2 = findViewById(R.id.sample_img2);
        viewingChannelText = findViewById(R.id.viewing_channel_text);
        channelCounterText = findViewById(R.id.channels_count);
        channelInfoLayout = findViewById(R.id.channel_info_layout);
        channelLogo = findViewById(R.id.channel_full_logo);
        channelFullName = findViewById(R.id.channel_full_name);
        channelFullProgram = findViewById(R.id.channel_full_program);
        categoryTitle = findViewById(R.id.channels_category);
        categoryFullTitle = findViewById(R.id.channels_full_category);
        TextView categoryQuality = findViewById(R.id.channels_quality);
        nowPlayingProgram = findViewById(R.id.viewing_channel_program);
        progressBar = findViewById(R.id.progressBar);
        progressBar.setProgress(0);
        progressBar.setMax(100);
        programDescText = findViewById(R.id.viewing_channel_desc);
        TextView curProgramText = findViewById(R.id.channel_full_epg_cur_program);
        TextView curProgramDescText = findViewById(R.id.channel_full_epg_cur_program_desc);
        currentProgramTime = findViewById(R.id.current_program_date_time);
        nextProgramTitle = findViewById(R.id.channel_next_full_program);
        nextProgramTime = findViewById(R.id.next_program_date_time);
        programDurationText = findViewById(R.id.cur_prog_duration);
        epgLayout = findViewById(R.id.channel_full_epg_layout);
        // The EPG panel starts hidden, as does the seek overlay below; the info key and left-key
        // seeking reveal them.
        epgLayout.setVisibility(View.GONE);
        programProgressBar = findViewById(R.id.progressBar2);
        programProgressBar.setProgress(0);
        programProgressBar.setMax(100);
        timeUtil = new PlaybackTimeUtils();
        seekForwardSeconds = 0;
        seekBackSeconds = 0;
        seekForwardPending = false;
        seekBackPending = false;
        // initialSelectionPending makes the first left-key opening of the category panel jump to
        // the first real group; restoring a channel clears it.
        initialSelectionPending = true;
        firstKeyDone = false;
        // channelSelectEnabled starts true, so the first channel selection can start playback.
        channelSelectEnabled = true;
        seekTimeText = findViewById(R.id.sec_forward);
        seekOverlayLayout = findViewById(R.id.forward_backward_layout);
        seekOverlayLayout.setVisibility(View.GONE);

        try {
            fullscreenSwitching = false;
            returningFromBackground = false;
            currentUsername = AppConstants.currentUsername;
            currentPass = AppConstants.currentPassword;
            favouritesMode = false;
            firstSelectionDone = false;

            // The static store outlives this instance, so it is created only when no earlier
            // instance has created it.
            if (favouritesStore == null)
                favouritesStore = new FavouritesDb(this);
            recentChannelDb = new RecentChannelDb(this);
            refreshFavouriteNames("no");

            videoView = findViewById(R.id.video_window);
            // Tapping the video toggles between the preview window and fullscreen.
            videoView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!fullscreenMode) {
                        enterFullscreen();
                    } else {
                        exitFullscreen();
                    }
                }
            });

            videoView.clearFocus();
            // In the preview state the video is not focusable, so D-pad keys go to the lists;
            // enterFullscreen makes it focusable again.
            videoView.setFocusable(false);

            videoView.setOnPreparedListener(new IMediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(IMediaPlayer mp) {
                    try {
                        if (resolutionText != null) {
                            // Once the player is prepared, the stream's frame size is shown as
                            // width x height.
                            videoResolution = mp.getVideoWidth() + " x " + mp.getVideoHeight();
                            resolutionText.setText(videoResolution);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    mp.setOnInfoListener(new IMediaPlayer.OnInfoListener() {
                        @Override
                        public boolean onInfo(IMediaPlayer player, int what, int extra) {
                            // Each cancellation or post goes through runOnUiThread, so the retry
                            // timer is managed from the UI thread whatever thread calls onInfo.
                            // Rendering start, the other code grouped with it and buffering end
                            // cancel a pending retry. Buffering start queues one.
                            switch (what) {
                                case IMediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START:
                                case 10002:
                                case IMediaPlayer.MEDIA_INFO_BUFFERING_END:
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            handler.removeCallbacks(retryPlayRunnable);
                                        }
                                    });
                                    break;
                                case IMediaPlayer.MEDIA_INFO_BUFFERING_START:
                                    // retry if buffering does not end within 20 seconds
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            handler.postDelayed(retryPlayRunnable, 20000L);
                                        }
                                    });
                                    break;
                            }

                            LogHelper.logWithValues("\n\n========= onInfo what=", what, " extra=", extra, "CHANNEL");
                            return false;
                        }
                    });
                }
            });

            videoView.setOnErrorListener(new IMediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(IMediaPlayer mp, int what, int extra) {
                    // An error sets playbackErrorFlag and queues a replay in 4 s. If the overlay
                    // was hidden it is flashed for 2 s, and the system UI is hidden again after 3
                    // s.
                    playbackErrorFlag = true;
                    handler.postDelayed(retryPlayRunnable, 4000L);

                    if (channelInfoLayout.getVisibility() == View.GONE) {
                        channelInfoLayout.setVisibility(View.VISIBLE);
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                channelInfoLayout.setVisibility(View.GONE);
                                hideEpgOverlay();
                            }
                        }, 2000L);
                    }

                    LogHelper.logWithValues("\n\n========= onError what=", what, " extra=", extra, "CHANNEL");

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    HomeActivity.hideSystemUi((Activity) XIjkPlayerM3uActivity.this);
                                }
                            }, 3000L);
                        }
                    });
                    return false;
                }
            });

            videoView.setOnCompletionListener(new IMediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(IMediaPlayer mp) {
                    Log.d("CHANNEL", LogHelper.newBuilder("\n\n========= onCompletion ").append(playbackErrorFlag).toString());
                    // A completion that follows an error is skipped, because the error already
                    // queued a retry. A normal end of stream replays the channel after 200 ms.
                    if (!playbackErrorFlag) {
                        handler.postDelayed(retryPlayRunnable, 200L);
                    }
                }
            });

            categoryListView = findViewById(R.id.cat_list);
            channelListView = findViewById(R.id.chan_list);
            categoryListLayout = findViewById(R.id.cat_list_layout);
            channelListPanel = findViewById(R.id.chan_list_layout);
            sampleImage = findViewById(R.id.sample_img);
            resolutionText = findViewById(R.id.channel_resolution);
            timeshiftLogo = findViewById(R.id.timeshift_logo);
            videoViewLayout = findViewById(R.id.video_view_rl);
            try {
                dateTimeText = findViewById(R.id.vod_date_time);
                Calendar calendar = Calendar.getInstance();
                SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
                SimpleDateFormat df = new SimpleDateFormat("EEEE, dd. MMMM yyyy");
                dateTimeText.setText(sdf.format(calendar.getTime()) + " | " + df.format(calendar.getTime()));

                // The text is written once here and then refreshed by clockRunnable every 20 s.
                new Handler().postDelayed(clockRunnable, 20000L);
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Created before the restore below, whose playChannel call schedules the first EPG
            // fetch that reads these formats.
            legacyDateFormat = new SimpleDateFormat("yyyy-MM-dd");
            clockFormat = new SimpleDateFormat("HH:mm");

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // serverZone comes from AppConstants.serverTimeZone and localZone from the device
                // default; both go to EpgEntry.fromJson. An invalid zone id throws, and the
                // surrounding catch then skips the rest of this setup.
                serverZone = ZoneId.of(AppConstants.serverTimeZone);
                localZone = ZoneId.of(TimeZone.getDefault().getID());
                shortTimeFormatter = DateTimeFormatter.ofPattern("HH:mm");
                isoDateFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd");
                Log.d("XIjkPlayerM3uActivity", "onCreate: " + AppConstants.serverTimeZone + " " + serverZone + " " + localZone);
            }

            // The progress refresh starts 3 s after creation and then runs every 8 s until the
            // activity is destroyed.
            new Handler().postDelayed(epgUpdateRunnable, 3000L);

            categoryListView.setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View view, int keyCode, KeyEvent event) {
                    // Right on the category list closes the panel and moves focus to the top of
                    // the channel list. From the second such press on it also plays the first
                    // channel; the first press only sets firstKeyDone. Returning false lets the
                    // list handle the key as well.
                    if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT && event.getAction() == KeyEvent.ACTION_DOWN) {
                        try {
                            Log.d("XIjkPlayerM3uActivity", "onKey: calls");

                            channelListView.setSelection(0);
                            channelListView.requestFocus();

                            categoryListLayout.setVisibility(View.GONE);

                            Animation left_out = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.tvlist_zoom_out);
                            channelListPanel.startAnimation(left_out);
                            Animation bottom_down = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.bottom_down);
                            categoryListLayout.startAnimation(bottom_down);

                            if (channels != null && !channels.isEmpty()) {
                                if (firstKeyDone) {
                                    playChannel(channels.get(0));
                                    viewingChannelText.setText(channels.get(0).name);
                                }

                                firstKeyDone = true;
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    return false;
                }
            });

            channelListView.setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    // Right is passed through untouched. Up and down start or extend the
                    // epgKeyHandler debounce for the row selected once the presses stop. Every key
                    // returns false, so the list still moves its selection.
                    if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT && event.getAction() == KeyEvent.ACTION_DOWN) {
                        return false;
                    } else if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN && event.getAction() == KeyEvent.ACTION_DOWN) {
                        try {
                            pendingKeyMarker = keyDownMarker;
                            if (epgSampleImage.getVisibility() == View.VISIBLE) {
                                lastEpgKeyTime = SystemClock.uptimeMillis();
                            } else {
                                epgHideDone = false;
                                new Handler().postDelayed(epgKeyHandler, 100L);
                                lastEpgKeyTime = SystemClock.uptimeMillis();
                                epgSampleImage.setVisibility(View.VISIBLE);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else if (keyCode == KeyEvent.KEYCODE_DPAD_UP && event.getAction() == KeyEvent.ACTION_DOWN) {
                        try {
                            pendingKeyMarker = keyUpMarker;
                            if (epgSampleImage.getVisibility() == View.VISIBLE) {
                                lastEpgKeyTime = SystemClock.uptimeMillis();
                            } else {
                                epgHideDone = false;
                                new Handler().postDelayed(epgKeyHandler, 100L);
                                lastEpgKeyTime = SystemClock.uptimeMillis();
                                epgSampleImage.setVisibility(View.VISIBLE);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    return false;
                }
            });

            channels.clear();

            // The category adapter is built on groupNames, so positions in this list are
            // groupNames indexes.
            if (HomeActivity.isTvMode(uiModeManager, metrics.densityDpi))
                categoryListView.setAdapter(new CategoryLockAdapter(this, groupNames));
            else
                categoryListView.setAdapter(new SecondaryCategoryAdapter(this, groupNames));

            // Restore: a saved favourites session goes through loadFavourites; otherwise the saved
            // group is looked up by id and the saved channel by exact name. A missing group or
            // channel falls back to loadFirstCategory. When any of the three saved values is
            // empty, nothing is loaded here.
            String lastCatId = recentChannelDb.getCatId();
            if (lastCatId != null && !lastCatId.isEmpty()) {
                Log.d("XIjkPlayerM3uActivity", "onCreate: reload...");
                String fav_catid = recentChannelDb.getCatId();
                String fav_catname = recentChannelDb.getCatName();
                String fav_ch_name = recentChannelDb.getChName();

                if (fav_catid != null && !fav_catid.isEmpty() && fav_catname != null && !fav_catname.isEmpty() && fav_ch_name != null && !fav_ch_name.isEmpty()) {
                    Log.d("XIjkPlayerM3uActivity", "onCreate: " + fav_catid);
                    Log.d("XIjkPlayerM3uActivity", "onCreate: " + fav_catname);
                    Log.d("XIjkPlayerM3uActivity", "onCreate: " + fav_ch_name);

                    if (fav_catname.equalsIgnoreCase("Favourite")) {
                        loadFavourites(fav_ch_name);
                    } else {
                        ChannelGroup firstGroup = ChannelGroup.lookup(fav_catid);
                        if (firstGroup != null) {
                            channels.addAll(firstGroup.channels);

                            channelCount = firstGroup.channels.size();
                            currentGroupId = firstGroup.categoryId;
                            currentGroupName = firstGroup.name;

                            if (HomeActivity.isTvMode((UiModeManager) getSystemService(UI_MODE_SERVICE), metrics.densityDpi))
                                channelAdapter = new ChannelListAdapter(this, R.layout.text_item_androidtv, channels);
                            else
                                channelAdapter = new ChannelListAdapter(this, R.layout.text_item7, channels);

                            channelAdapter.notifyDataSetChanged();
                            channelListView.setAdapter(channelAdapter);

                            if (channels != null) {
                                int channelIndex = -1;

                                for (int i = 0; i < channels.size(); i++) {
                                    if (channels.get(i).name.equals(fav_ch_name)) {
                                        channelIndex = i;
                                        break;
                                    }
                                }

                                if (channelIndex != -1) {
                                    Log.d("XIjkPlayerM3uActivity", "onCreate channel index: " + channelIndex);

                                    currentChannelIndex = channelIndex;

                                    categoryTitle.setText(" | " + firstGroup.name);
                                    categoryFullTitle.setText("Group | " + firstGroup.name);
                                    int channelCountInstance = channelIndex + 1;
                                    try {
                                        channelPosition = channelCountInstance;
                                        channelCount = channels.size();

                                        if (channelCounterText != null) {
                                            channelCounterText.setText("(" + channelPosition + " / " + channelCount + ")");
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    // indexOf returns -1 when the saved name is not in groupNames,
                                    // and the category highlight is then left alone.
                                    int catIndex = groupNames.indexOf(fav_catname);
                                    Log.d("XIjkPlayerM3uActivity", "onCreate: cat index: " + catIndex);
                                    if (catIndex != -1)
                                        categoryListView.setSelection(catIndex);

                                    Channel selected = channels.get(channelIndex);
                                    if (selected != null) {
                                        initialSelectionPending = false;
                                        channelListView.setSelection(channelIndex);

                                        // Fullscreen first, then play, as in loadFavourites.
                                        enterFullscreen();
                                        playChannel(selected);
                                    } else {
                                        Log.d("XIjkPlayerM3uActivity", "Fresh Load: 1");
                                        loadFirstCategory();
                                    }
                                } else {
                                    Log.d("XIjkPlayerM3uActivity", "Fresh Load: 2");
                                    loadFirstCategory();
                                }
                            } else {
                                Log.d("XIjkPlayerM3uActivity", "Fresh Load: 3");
                                loadFirstCategory();
                            }
                        } else {
                            Log.d("XIjkPlayerM3uActivity", "Fresh Load: 4");
                            loadFirstCategory();
                        }
                    }
                }
            } else {
                Log.d("XIjkPlayerM3uActivity", "Fresh Load: 5");
                loadFirstCategory();
            }

            categoryListView.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                // Updates the group title on every highlight. Except for the first selection
                // event, it also hands the position to categoryRunnable through its 500 ms
                // debounce. firstSelectionDone keeps that first event from rebuilding the list set
                // up by the restore above.
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    try {
                        Log.d("XIjkPlayerM3uActivity", "onItemSelected: catlist...");

                        TextView categoryNameInstance = view.findViewById(R.id.cat_name);
                        if (categoryNameInstance != null && categoryTitle != null && categoryFullTitle != null) {
                            if (position == 0) {
                                categoryTitle.setText(" | Favourite");
                                categoryFullTitle.setText("Group |  Favourite");
                            } else {
                                categoryTitle.setText(" | " + categoryNameInstance.getText().toString());
                                categoryFullTitle.setText("Group | " + categoryNameInstance.getText().toString());
                            }
                        }

                        if (firstSelectionDone) {
                            selectedCategoryIndex = position;

                            if (sampleImage.getVisibility() == View.VISIBLE) {
                                categoryChangeTime = SystemClock.uptimeMillis();
                            } else {
                                categoryAnimDone = false;
                                new Handler().postDelayed(categoryRunnable, 100L);
                                categoryChangeTime = SystemClock.uptimeMillis();
                                sampleImage.setVisibility(View.VISIBLE);
                            }
                        }

                        firstSelectionDone = true;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });

            categoryListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                // Immediate version of categoryRunnable's rebuild for taps, ignored while
                // fullscreen. Unlike the debounced path, it records selectedCategoryIndex itself.
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    try {
                        if (fullscreenMode)
                            return;

                        selectedCategoryIndex = position;
                        channelListLoading = true;
                        channels.clear();

                        if (position == 0) {
                            currentGroupId = "0";
                            currentGroupName = "Favourite";
                            ChannelStore.favouriteChannelNames.clear();

                            favouritesMode = true;

                            for (String ch : favouritesStore.getFavourites()) {
                                try {
                                    if (ch.startsWith(AppConstants.expiryDateKey) && Channel.channelsById.get(ch.substring(AppConstants.expiryDateKey.length())) != null) {
                                        channels.add(Channel.channelsById.get(ch.substring(AppConstants.expiryDateKey.length())));
                                        ChannelStore.favouriteChannelNames.add(Channel.channelsById.get(ch.substring(AppConstants.expiryDateKey.length())).name);
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }

                            channelAdapter.notifyDataSetChanged();
                            channelListView.invalidate();
                            channelListView.setSelection(0);
                        } else {
                            favouritesMode = false;
                            Log.d("XIjkPlayerM3uActivity", "run: else called...");
                            ChannelGroup group = ChannelStore.findGroupByName(groupNames.get(selectedCategoryIndex));

                            currentGroupId = group.categoryId;
                            currentGroupName = group.name;

                            if (currentGroupName.toLowerCase().contains("adults") || group.name.toLowerCase().contains("adult") || group.name.toLowerCase().contains("top xxx")) {
                                showPinDialog(group);
                            } else {
                                channels.addAll(group.channels);
                                channelAdapter.notifyDataSetChanged();
                                channelListView.invalidate();
                                channelListView.setSelection(0);
                            }
                        }

                        try {
                            if (!channels.isEmpty()) {
                                selectedChannel = channels.get(0);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        try {
                            channelCount = channels.size();

                            if (channelCounterText != null) {
                                channelCounterText.setText("(" + channelPosition + " / " + channelCount + ")");
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });

            // A tap while fullscreen only leaves fullscreen, and taps during a long press are
            // ignored. Tapping the row of the playing channel goes fullscreen if it is playing, or
            // restarts the player if not. A match is the same number with a name containing the
            // tapped one, or an equal name ignoring case. Taps on other rows do nothing in this
            // listener.
            channelListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    try {
                        if (fullscreenMode) {
                            exitFullscreen();
                            return;
                        }

                        if (longPressActive)
                            return;

                        Channel tappedChannel = channels.get(position);
                        currentChannelIndex = position;

                        if (tappedChannel != null && currentChannel != null
                                && (currentChannel.number != null && currentChannel.number.equalsIgnoreCase(tappedChannel.number)
                                && currentChannel.name.toLowerCase().contains(tappedChannel.name.toLowerCase())
                                || currentChannel.name.equalsIgnoreCase(tappedChannel.name))) {
                            if (videoView.isPlaying()) {
                                enterFullscreen();
                            } else {
                                videoView.start();
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });

            channelListView.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                // Every highlight records pendingChannel and updates the counter. Playback through
                // channelPlayRunnable starts only when channelSelectEnabled is true.
                // exitFullscreen turns that flag off so re-highlighting the playing row does not
                // restart it, and the flag is turned back on after that one event.
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    try {
                        pendingChannel = channels.get(position);

                        if (channelSelectEnabled) {
                            if (sampleImage2.getVisibility() == View.VISIBLE) {
                                lastChannelChangeTime = SystemClock.uptimeMillis();
                            } else {
                                channelPlayDone = false;
                                new Handler().postDelayed(channelPlayRunnable, 100L);
                                lastChannelChangeTime = SystemClock.uptimeMillis();
                                sampleImage2.setVisibility(View.VISIBLE);
                            }
                        }

                        channelSelectEnabled = true;

                        selectedChannel = pendingChannel;

                        try {
                            channelPosition = position + 1;

                            if (channelCounterText != null) {
                                channelCounterText.setText("(" + channelPosition + " / " + channelCount + ")");
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        Channel nowPlayingChannel = selectedChannel;
                        viewingChannelText.setText(pendingChannel.name);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });

            // Long press opens the add/remove favourite dialog
            channelListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                // Opens the favourites dialog for the pressed row. In favourites mode OK removes
                // the channel and rebuilds the list from the store; elsewhere OK toggles
                // membership. Entries are stored as AppConstants.expiryDateKey plus the channel
                // name. The dialog cannot be cancelled by touching outside it, so longPressActive
                // is cleared through one of its buttons.
                @Override
                public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                    Log.d("Renko", "long click pressed");
                    longPressActive = true;

                    Channel channel = channels.get(position);
                    longPressChannelName = channel.name;

                    final Dialog addToFav_dialog = new Dialog(XIjkPlayerM3uActivity.this);
                    View viewDialog = getLayoutInflater().inflate(R.layout.app_fav_dialog, null);
                    addToFav_dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    addToFav_dialog.setContentView(viewDialog);
                    try {
                        addToFav_dialog.getWindow().setBackgroundDrawableResource(
                                android.R.color.transparent
                        );
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    TextView dialog_messageTextView = viewDialog.findViewById(R.id.fav_text);
                    Button addToFav_ok_btn = viewDialog.findViewById(R.id.dialog_okay);
                    Button addToFav_cancel_btn = viewDialog.findViewById(R.id.dialog_cancel);
                    View.OnClickListener cancelListener;

                    if (favouritesMode) {
                        addToFav_ok_btn.setText("Remove");
                        LogHelper.setLabel(new StringBuilder().append("Do you want to remove channel "),
                                longPressChannelName, " from Favorite?", dialog_messageTextView);
                        addToFav_dialog.setCancelable(false);
                        addToFav_ok_btn.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                try {
                                    // After removal the list is rebuilt from the store, so later
                                    // rows shift up; the dialog closes after the toast.
                                    favouritesStore.removeFavourite(AppConstants.expiryDateKey + longPressChannelName);

                                    channels.clear();
                                    ChannelStore.favouriteChannelNames.clear();
                                    for (String chIds : favouritesStore.getFavourites()) {
                                        if (chIds.startsWith(AppConstants.expiryDateKey) && Channel.channelsById.get(chIds.substring(AppConstants.expiryDateKey.length())) != null) {
                                            channels.add(Channel.channelsById.get(chIds.substring(AppConstants.expiryDateKey.length())));
                                            ChannelStore.favouriteChannelNames.add(Channel.channelsById.get(chIds.substring(AppConstants.expiryDateKey.length())).name);
                                        }
                                    }

                                    Log.d("XIjkPlayerM3uActivity", "onClick: " + channels.size());

                                    channelAdapter.notifyDataSetChanged();
                                    channelListView.invalidate();

                                    categoryListView.clearFocus();

                                    Toast.makeText(getBaseContext(), "Removed From Favorites.", Toast.LENGTH_LONG).show();
                                    longPressActive = false;

                                    if (addToFav_dialog.isShowing())
                                        addToFav_dialog.dismiss();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        });

                        cancelListener = new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                try {
                                    longPressActive = false;

                                    if (addToFav_dialog.isShowing())
                                        addToFav_dialog.dismiss();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        };
                    } else {
                        // Membership is tested with the prefixed name when labelling the button
                        // and again on OK, so the action matches the store at the moment of the
                        // tap.
                        if (favouritesStore.getFavourites().contains(AppConstants.expiryDateKey + longPressChannelName)) {
                            addToFav_ok_btn.setText("Remove");
                            dialog_messageTextView.setText("Do you want to remove channel " + longPressChannelName + " from Favourite?");
                        } else {
                            addToFav_ok_btn.setText("Add");
                            dialog_messageTextView.setText("Do you want to add channel " + longPressChannelName + " to Favourite?");
                        }

                        addToFav_dialog.setCancelable(false);
                        addToFav_ok_btn.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                try {
                                    if (favouritesStore.getFavourites().contains(AppConstants.expiryDateKey + longPressChannelName)) {
                                        favouritesStore.removeFavourite(AppConstants.expiryDateKey + longPressChannelName);
                                        Toast.makeText(getBaseContext(), "Removed From Favourites.", Toast.LENGTH_LONG).show();
                                    } else {
                                        Log.d("Renko", "channel is added to Db " + AppConstants.expiryDateKey.length() + " " + AppConstants.expiryDateKey + longPressChannelName);

                                        favouritesStore.addFavourite(AppConstants.expiryDateKey + longPressChannelName);
                                        Toast.makeText(getBaseContext(), "Added To Favourites.", Toast.LENGTH_LONG).show();
                                    }

                                    // Passing "yes" also refreshes the adapter, so the row redraws
                                    // with its new favourite state.
                                    refreshFavouriteNames("yes");

                                    longPressActive = false;
                                    if (addToFav_dialog.isShowing())
                                        addToFav_dialog.dismiss();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        });

                        cancelListener = new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                try {
                                    longPressActive = false;
                                    if (addToFav_dialog.isShowing())
                                        addToFav_dialog.dismiss();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        };
                    }

                    addToFav_cancel_btn.setOnClickListener(cancelListener);
                    addToFav_dialog.show();

                    return false;
                }
            });

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // ==================== LIFECYCLE ====================
    @Override
    public void onDestroy() {
        // Setting activityFinishing stops the clock and EPG update chains from rescheduling. The
        // retry is cancelled, playback is stopped and the Volley queue is stopped.
        activityFinishing = true;
        handler.removeCallbacks(retryPlayRunnable);
        IjkVideoView player = this.videoView;
        if (player != null) {
            player.stopPlayback();
        }
        if (requestQueue != null) {
            requestQueue.stop();
        }
        super.onDestroy();
    }

    @Override
    public void onPause() {
        // Playback is stopped rather than paused, and stoppedOnPause tells onResume to start it
        // again.
        super.onPause();
        handler.removeCallbacks(retryPlayRunnable);
        try {
            stoppedOnPause = true;
            if (videoView != null) {
                videoView.stopPlayback();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onRestart() {
        // Replays the current channel when the activity returns from being stopped. The two exact
        // adult group names reload the first category instead. stoppedOnPause is cleared first, so
        // the onResume that follows does not start a second playback.
        super.onRestart();
        stoppedOnPause = false;
        try {
            if (!returningFromBackground && currentChannel != null) {
                if (currentGroupName != null) {
                    if (currentGroupName.equalsIgnoreCase("FOR ADULTS") || currentGroupName.equalsIgnoreCase("ADULTS")) {
                        loadFirstCategory();
                        return;
                    }
                    playChannel(currentChannel);
                } else {
                    playChannel(currentChannel);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onResume() {
        // Covers a pause without a stop, where onRestart does not run. The channel is replayed
        // only if onPause stopped it and onRestart has not already handled it.
        super.onResume();
        if (stoppedOnPause && !returningFromBackground && currentChannel != null) {
            playChannel(currentChannel);
        }
        stoppedOnPause = false;
    }

    // ==================== FULLSCREEN ====================
    public void enterFullscreen() {
        // Stretches the video view and its container to fill the parent, moves focus to the video
        // and makes both lists unfocusable, so the lists do not consume D-pad keys. It then shows
        // the channel overlay with its auto-hide and hides the system bars.
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) videoView.getLayoutParams();

        params.width = ViewGroup.LayoutParams.MATCH_PARENT;
        params.height = ViewGroup.LayoutParams.MATCH_PARENT;
        params.alignWithParent = true;

        params.leftMargin = 0;
        params.topMargin = 0;
        params.rightMargin = 0;
        videoView.setLayoutParams(params);

        videoView.setFocusable(true);
        videoView.requestFocus();

        RelativeLayout.LayoutParams videoViewParams = (RelativeLayout.LayoutParams) videoViewLayout.getLayoutParams();
        videoViewParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
        videoViewParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
        videoViewParams.alignWithParent = true;
        videoViewParams.leftMargin = 0;
        videoViewParams.topMargin = 0;
        videoViewParams.rightMargin = 0;
        videoViewLayout.setLayoutParams(videoViewParams);

        categoryListView.setFocusable(false);
        channelListView.setFocusable(false);
        fullscreenMode = true;

        if (channelInfoLayout.getVisibility() == View.VISIBLE) {
            lastControlTime = SystemClock.uptimeMillis();
        } else {
            controlsHideDone = false;
            new Handler().postDelayed(hideInfoRunnable, 1000L);
            lastControlTime = SystemClock.uptimeMillis();
            channelInfoLayout.setVisibility(View.VISIBLE);
        }

        hideSystemBars();
    }

    public void exitFullscreen() {
        // Returns to the preview window. It re-highlights the playing row with
        // channelSelectEnabled off, so the selection listener does not start a new play, and
        // re-enables it after 700 ms. Sizes are in density-independent units: 342 x 192 at left
        // 594, top 40 on TV, and 450 x 253 at 800, 60 otherwise. Example: at density 2 the TV
        // preview is 684 x 384 pixels at 1188, 80.
        if (!fullscreenSwitching) {
            try {
                // The index check covers a list that has shrunk since the channel started, such as
                // after a favourites removal.
                if (currentChannelIndex < channels.size())
                    channelListView.setSelection(currentChannelIndex);

                channelSelectEnabled = false;

                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        channelSelectEnabled = true;
                    }
                }, 700L);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        fullscreenSwitching = false;

        UiModeManager modeManager = (UiModeManager) getSystemService(UI_MODE_SERVICE);

        RelativeLayout.LayoutParams params;
        if (HomeActivity.isTvMode(modeManager, dm.densityDpi)) {
            DisplayMetrics displayMetrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

            // The video view is sized from freshly read display metrics, and the container below
            // from dm.
            params = (RelativeLayout.LayoutParams) videoView.getLayoutParams();
            params.width = (int) (342 * displayMetrics.density);
            params.height = (int) (192 * displayMetrics.density);
            params.leftMargin = (int) (594 * displayMetrics.density);
            params.topMargin = (int) (40 * displayMetrics.density);
        } else {
            DisplayMetrics displayMetrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

            params = (RelativeLayout.LayoutParams) videoView.getLayoutParams();
            params.width = (int) (450 * displayMetrics.density);
            params.height = (int) (253 * displayMetrics.density);
            params.leftMargin = (int) (800 * displayMetrics.density);
            params.topMargin = (int) (60 * displayMetrics.density);
        }

        channelInfoLayout.setVisibility(View.GONE);

        videoView.setLayoutParams(params);
        videoView.clearFocus();
        videoView.setFocusable(false);

        hideEpgOverlay();

        RelativeLayout.LayoutParams paramsMedium;
        if (HomeActivity.isTvMode(modeManager, dm.densityDpi)) {
            paramsMedium = (RelativeLayout.LayoutParams) videoViewLayout.getLayoutParams();
            paramsMedium.width = (int) (342 * dm.density);
            paramsMedium.height = (int) (192 * dm.density);
            paramsMedium.leftMargin = (int) (594 * dm.density);
            paramsMedium.topMargin = (int) (40 * dm.density);
        } else {
            paramsMedium = (RelativeLayout.LayoutParams) videoViewLayout.getLayoutParams();
            paramsMedium.width = (int) (450 * dm.density);
            paramsMedium.height = (int) (253 * dm.density);
            paramsMedium.leftMargin = (int) (800 * dm.density);
            paramsMedium.topMargin = (int) (60 * dm.density);
        }

        videoViewLayout.setLayoutParams(paramsMedium);

        categoryListView.setFocusable(true);
        channelListView.setFocusable(true);
        fullscreenMode = false;

        channelListView.requestFocus();

        hideSystemBars();
    }

    public void hideSystemBars() {
        // Delegates to HomeActivity.hideSystemUi; it is called from onCreate on tablets and after
        // each fullscreen change.
        HomeActivity.hideSystemUi((Activity) this);
    }

    // Resolves the stream redirect off the UI thread, then starts playback
    public class StreamLoader implements Runnable {
        /**
         * activity is the instance that started the thread and receives the result through
         * runOnUiThread. url is the unresolved address and also serves as the key compared with
         * latestStreamUrl.
         */
        public XIjkPlayerM3uActivity activity;
        public String url;

        public StreamLoader(XIjkPlayerM3uActivity activity, String url) {
            this.activity = activity;
            this.url = url;
        }

        @Override
        public void run() {
            // Each playChannel starts its own thread. Threads can finish in any order, so a slow
            // resolution for an earlier channel is dropped once a later one has been requested.
            final String finalUrl = XIjkPlayerM3uActivity.this.resolveRedirect(url);

            // Playback is started on the UI thread, so the resolved address is handed back through
            // runOnUiThread.
            this.activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (url.equals(latestStreamUrl))
                        playStreamUrl(finalUrl);
                }
            });
        }
    }
}

/*
 * Lists channel categories and channels beside a small ExoPlayer video view that can expand to
 * full screen. A category click refills the channels vector behind the channel adapter, and a
 * channel click calls playChannel, which hands the stream URL to startPlayback and starts
 * loadingCheckRunnable. After 700 ms without another start, that runnable requests a short EPG,
 * and fetchEpgModern or fetchEpg fill the two-row programme list and the info panel. Posted
 * runnables hide the info panel and the full-screen controls about five seconds after they were
 * last shown or refreshed. onPause releases the player, and the next playChannel builds a new one.
 */
package com.dallafen.masa2017;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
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
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SurfaceView;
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
import android.widget.TextClock;
import android.widget.TextView;
import android.widget.Toast;

import app.ui.AppConstants;
import app.ui.ChannelStore;
import app.ui.ExoPlaybackStateListener;
import app.ui.ExoPlayerEventListener;
import app.ui.StreamEntry;
import app.ui.SecondaryCategoryAdapter;
import app.channels.ui.ChannelListAdapter;
import app.channels.ui.MobileEpgAdapter;
import app.database.FavouritesDb;
import app.ui.model.Channel;
import app.ui.model.ChannelGroup;
import app.ui.model.EpgEntry;


import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.source.dash.DashMediaSource;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;



import java.text.SimpleDateFormat;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.TimeZone;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

import app.network.VolleyRequests;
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

public class ExoMobileChannelsActivity extends Activity {

    /**
     * Root layout whose background is set by the Glide load in onCreate, or set to the settings
     * colour while that load runs or when it fails.
     */
    public RelativeLayout topLayout;
    public ListView categoryList;
    public ListView channelList;
    public ChannelListAdapter channelAdapter;
    /**
     * Rows shown by channelAdapter, which is built on this same vector, so every refill is
     * followed by notifyDataSetChanged. Positions reported by the channel list index straight into
     * it.
     */
    public Vector<Channel> channels = new Vector<Channel>();
    /**
     * Created lazily by the first fetchEpg or fetchEpgModern call and reused for every later EPG
     * request.
     */
    public RequestQueue requestQueue;

    /**
     * playChannel removes any pending retryRunnable from this handler before switching streams, so
     * a manual switch cancels a scheduled retry.
     */
    public Handler handler = new Handler();
    /**
     * Channel most recently passed to playChannel. The retry, the EPG fetch, onActivityResult and
     * the end-of-list cases of playNext and playPrevious all read or replay it.
     */
    public Channel currentChannel = null;
    public Runnable retryRunnable = new Runnable() {
        @Override
        public void run() {
            playChannel(currentChannel);
        }
    };
    public int retryCount = 0;
    /**
     * Read from the isTablet boolean resource. On tablets, returnHomeIfTablet hides the system UI
     * again after each full-screen change.
     */
    public boolean isTablet = false;
    /**
     * Position in channels of the channel last clicked or stepped to, or -1 until one is known.
     * playNext and playPrevious move it by one, and exitFullScreen scrolls the list back to it.
     */
    public int selectedIndex = -1;
    /**
     * When true, the next exitFullScreen leaves the list selection alone. That call then clears
     * the flag, so it covers one exit only.
     */
    public boolean keepSelection = false;
    /**
     * True while the video fills the window. The click, touch, key and list handlers all branch on
     * it.
     */
    public boolean fullScreen;
    /**
     * playChannel enters full screen when this is set, and clears it on every call, including a
     * call with a null channel.
     */
    public boolean fullScreenPending;

    public String username;
    public String password;
    public String lastStreamTag;

    public SurfaceView videoSurface;

    /**
     * Set while the favourites dialog opened by a long press is showing. The channel click
     * listener ignores clicks until one of the dialog buttons clears it.
     */
    public boolean longPressActive = false;
    /**
     * Name of the long-pressed channel. Appended to AppConstants.expiryDateKey, it forms the
     * favourites key that the dialog adds or removes.
     */
    public String pendingChannelName = "";
    /**
     * True while channels holds the favourites list, which is chosen by category position 0. It
     * decides whether the long-press dialog offers Add or Remove.
     */
    public boolean favoritesMode = false;
    /**
     * Static, so it is created by the first onCreate and shared by later instances of this
     * activity.
     */
    public static FavouritesDb favoritesStore;

    /**
     * Display size in pixels. onCreate snaps it to 1920 or 1280 wide and to 1080 or 720 high when
     * the reported size is close to those values. Being static, each new instance overwrites it.
     */
    public static int screenWidth;
    public static int screenHeight;
    /**
     * False from onPause until onResume. startPlayback always builds the media source but only
     * prepares and starts the player while this is true.
     */
    public boolean playbackEnabled;
    public TextView resolutionText;

    public ListView epgList;
    public MobileEpgAdapter epgAdapter;
    public TextView channelNameText;
    public View channelInfoLayout;
    /**
     * Uptime in ms at which the info panel was last shown or refreshed. hideInfoRunnable hides the
     * panel once more than 5000 ms have passed since then.
     */
    public long lastTouchTime;
    public ImageView channelLogo;

    /**
     * These fields hold the first (current) and second (next) rows of the latest EPG response.
     * currentProgramStart and nextProgramStart hold the titles, and the Range fields hold start
     * and end joined by " - ".
     */
    public String currentProgramLine;
    public String currentProgramImage;
    public String currentProgramStart;
    public String nextProgramStart;
    public String currentProgramRange;
    public String nextProgramRange;
    public TextView channelFullName;
    public TextView channelProgramText;
    public TextView channelNumberText;
    /**
     * Cleared when playChannel shows the loading image and set by loadingCheckRunnable when it
     * hides that image. While it is false, the runnable keeps polling every 100 ms.
     */
    public boolean loadingDone;

    /**
     * Both calendars are refreshed at the start of each EPG fetch. epgCalendar is passed to
     * EpgEntry.fromJson, and todayDate is nowCalendar's date formatted as yyyy-MM-dd.
     */
    public Calendar epgCalendar;
    public Calendar nowCalendar;
    public String todayDate;
    /**
     * Backing list of epgAdapter. Each successfully parsed EPG response clears it and adds at most
     * two rows.
     */
    public Vector<EpgEntry> epgEntries = new Vector<EpgEntry>();

    /**
     * HH:mm formatter handed to EpgEntry.fromJson by fetchEpg, the path used below API 26.
     */
    public SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm");
    /**
     * Both are created in onCreate. fetchEpg and fetchEpgModern format with them, so neither fetch
     * may run before onCreate has set them.
     */
    public SimpleDateFormat dateFormat;
    public SimpleDateFormat hourFormat;

    /**
     * The channel list's selection listener sets both fields. A category click also sets
     * focusedChannel to the first row.
     */
    public Channel selectedChannel;
    public Channel focusedChannel;
    public String currentProgramTitle;
    public ImageView timeshiftLogo;
    public boolean categorySelected;
    /**
     * Once true, hideInfoRunnable stops polling. Code that shows the info panel clears it before
     * posting the runnable again.
     */
    public boolean infoHidden = false;
    /**
     * Polls once a second. Example: the panel is shown at uptime 10000, the checks at about 11000
     * through 15000 see no more than 5000 ms and repost, and the first check past 5000 ms hides
     * the panel. The panel therefore lasts five to six seconds unless lastTouchTime is refreshed.
     */
    public Runnable hideInfoRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                if (SystemClock.uptimeMillis() - lastTouchTime > 5000) {
                    infoHidden = true;
                    if (channelInfoLayout != null) {
                        channelInfoLayout.setVisibility(View.GONE);
                    }
                } else if (!infoHidden) {
                    // Reposts on a new main-thread Handler rather than on handler or hideHandler,
                    // so removeCallbacks on those handlers cannot cancel this loop.
                    new Handler().postDelayed(hideInfoRunnable, 1000);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    };

    /**
     * Loaded in onCreate from R.anim. hideControlsRunnable and the touch listener play them on the
     * next, previous and back controls.
     */
    public Animation fadeOutAnim = null;
    public Animation fadeInAnim = null;
    /**
     * Carries only hideControlsRunnable. Touches and next/previous taps post it 5000 ms ahead, so
     * the controls hide five seconds after the last of them.
     */
    public Handler hideHandler = null;
    public ImageView nextButton;
    public ImageView prevButton;
    public LinearLayout backArrowLayout;
    public ImageView backArrowImage;
    public TextClock clockView;
    public ImageView loadingImage;
    /**
     * Uptime of the latest playChannel call. loadingCheckRunnable waits until more than 700 ms
     * have passed since this value.
     */
    public long lastStartTime;
    /**
     * Does nothing outside full screen, so a timer that fires after exitFullScreen leaves the
     * controls alone, since exitFullScreen has already hidden them.
     */
    public Runnable hideControlsRunnable = new Runnable() {
        @Override
        public void run() {
            Log.d("LEE","here");
            if(fullScreen){
                nextButton.startAnimation(fadeOutAnim);
                prevButton.startAnimation(fadeOutAnim);
                backArrowLayout.startAnimation(fadeOutAnim);
                nextButton.setVisibility(View.GONE);
                prevButton.setVisibility(View.GONE);
                backArrowLayout.setVisibility(View.GONE);
            }
        }
    };

    public DateTimeFormatter timeFormatter;
    public DateTimeFormatter dateFormatter;
    public ZoneId localZone;
    public ZoneId serverZone;
    /**
     * Rebuilt by buildTrackLists from the player's mapped track info. Each StreamEntry holds a
     * group index, the group array, a renderer index and a label.
     */
    public ArrayList<StreamEntry> textTracks;
    public ArrayList<StreamEntry> audioTracks;
    public ArrayList<StreamEntry> videoTracks;
    /**
     * Created together with the player in startPlayback, and replaced when a new player is built
     * after releasePlayer.
     */
    public DefaultTrackSelector trackSelector;
    /**
     * Null until the first startPlayback and again after releasePlayer. startPlayback reuses one
     * instance across channel switches.
     */
    public SimpleExoPlayer player;
    /**
     * Example: channels started at uptime 0, 300 and 600 by quick next taps keep the loading image
     * up. The first check more than 700 ms after 600 hides the image and fetches the EPG only for
     * the third channel.
     */
    public Runnable loadingCheckRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                if (SystemClock.uptimeMillis() - lastStartTime > 700) {
                    loadingDone = true;
                    loadingImage.setVisibility(View.GONE);

                    try {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            // fetchEpgModern needs serverZone, localZone and the
                            // DateTimeFormatters. Both branches ask get_short_epg for 50 listings
                            // for currentChannel's stream, of which at most two are kept.
                            fetchEpgModern(AppConstants.expiryDateKey + AppConstants.xtreamPlayerApiPath + "?username=" + AppConstants.currentUsername + "&password=" + AppConstants.currentPassword + "&action=get_short_epg&stream_id=" + currentChannel.streamId + "&limit=50", currentChannel);
                        } else {
                            fetchEpg(AppConstants.expiryDateKey + AppConstants.xtreamPlayerApiPath + "?username=" + AppConstants.currentUsername + "&password=" + AppConstants.currentPassword + "&action=get_short_epg&stream_id=" + currentChannel.streamId + "&limit=50", currentChannel);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    if (!loadingDone) {
                        // Reposts itself every 100 ms until loadingDone is set. Like
                        // hideInfoRunnable, it uses a new Handler each time, so handler cannot
                        // remove it.
                        new Handler().postDelayed(loadingCheckRunnable, 100);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Rebuilds the three lists from scratch, so a null argument leaves all three empty. It needs a
     * non-null player, because each renderer's type is read from player.getRendererType.
     */
    public final void buildTrackLists(MappingTrackSelector.MappedTrackInfo _mappedTrackInfo) {
        textTracks = new ArrayList<>();
        audioTracks = new ArrayList<>();
        videoTracks = new ArrayList<>();
        if (_mappedTrackInfo == null) {
            return;
        }
        for (int i_rend = 0; i_rend < _mappedTrackInfo.getRendererCount(); i_rend++) {
            TrackGroupArray trackGroups = _mappedTrackInfo.getTrackGroups(i_rend);
            for (int i_trackgroup = 0; i_trackgroup < trackGroups.length; i_trackgroup++) {

                TrackGroup trackGroup = trackGroups.get(i_trackgroup);
                for (int i_track = 0; i_track < trackGroup.length; i_track++) {

                    Format track = trackGroup.getFormat(i_track);
                    switch (player.getRendererType(i_rend)) {
                        case 1: // audio

                            audioTracks.add(new StreamEntry(i_trackgroup, trackGroups, i_rend, track.language));
                            break;
                        case 2: // video

                            // Video rows are labelled by bitrate, so a 2500000 bps track gets
                            // "2500000". Audio and text rows use the track language, and
                            // application/cea-608 text tracks are left out.
                            videoTracks.add(new StreamEntry(i_trackgroup, trackGroups, i_rend, String.valueOf(track.bitrate)));
                            break;
                        case 3: // text

                            if (!track.sampleMimeType.equals("application/cea-608")) {
                                textTracks.add(new StreamEntry(i_trackgroup, trackGroups, i_rend, track.language));
                            }
                            break;
                    }
                }

            }
        }

        // When any text track exists, a sentinel entry with group -1, no group array and renderer
        // -1 goes first. For example, two subtitle tracks give a list of three with the sentinel
        // at index 0. With no text tracks the list stays empty.
        if(textTracks.size() > 0){
            textTracks.add(0,new StreamEntry(-1,null,-1,"dddddd"));
        }

    }


    /**
     * Stops, releases and drops the player, so the next startPlayback builds a new one with fresh
     * listeners and a fresh track selector. A second call finds null and does nothing.
     */
    public void releasePlayer() {
        if (player != null) {
            player.stop();
            player.release();
            player = null;
        }
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_exo_mobile_channels);
        try {
            topLayout = (RelativeLayout) findViewById(R.id.top_relative_layout);

            // The background image loads asynchronously. The settings colour covers the time until
            // it arrives, and it also covers a failed load.
            Glide.with(this)
                    .load(Integer.valueOf(R.drawable.live_tv_back1))
                    .into(new CustomTarget() {
                        @Override
                        public void onResourceReady(Object resource, Transition transition) {
                            Drawable drawable = (Drawable) resource;
                            topLayout.setBackground(drawable);
                        }

                        @Override
                        public void onLoadStarted(Drawable drawable) {
                            topLayout.setBackgroundColor(ContextCompat.getColor(ExoMobileChannelsActivity.this, R.color.colorSettingBackground));
                        }

                        @Override
                        public void onLoadFailed(Drawable drawable) {
                            topLayout.setBackgroundColor(ContextCompat.getColor(ExoMobileChannelsActivity.this, R.color.colorSettingBackground));
                        }

                        @Override
                        public void onLoadCleared(Drawable drawable) {

                        }
                    });
        } catch (Exception e) {
            // Uses the same colour if starting the Glide load itself throws.
            topLayout.setBackgroundColor(ContextCompat.getColor(ExoMobileChannelsActivity.this, R.color.colorSettingBackground));
            e.printStackTrace();
        }

        // Both device types go full screen. Tablets also hide the system UI and the action bar,
        // and phones keep the screen on.
        isTablet = getResources().getBoolean(R.bool.isTablet);
        if (isTablet) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            getWindow().getDecorView().setSystemUiVisibility(8);
            ActionBar actionBar = getActionBar();
            if (actionBar != null) {
                actionBar.hide();
            }
            returnHomeIfTablet();
        } else {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        float logicalDensity = metrics.density;
        Log.d("ExoMobileChannelsAct", "metrics density: " + logicalDensity);

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        screenHeight = wm.getDefaultDisplay().getHeight();
        Log.d("ExoMobileChannelsAct", "Height: " + screenHeight);
        // Snaps a reported height close to a common resolution. For example, 1200 becomes 1080 and
        // 700 becomes 720, while values outside both ranges, such as 1440, are kept.
        if (screenHeight > 1000 && screenHeight < 1400) {
            screenHeight = 1080;
        } else if (screenHeight > 650 && screenHeight < 800) {
            screenHeight = 720;
        }

        screenWidth = wm.getDefaultDisplay().getWidth();
        Log.d("ExoMobileChannelsAct", "Width: " + screenWidth);
        // The same snapping applies to width: 1900 becomes 1920, 1300 becomes 1280, and 2400 stays
        // as it is.
        if (screenWidth > 1850 && screenWidth < 2000) {
            screenWidth = 1920;
        } else if (screenWidth > 1200 && screenWidth < 1350) {
            screenWidth = 1280;
        }

        channelNameText = (TextView) findViewById(R.id.viewing_channel_text);
        loadingImage = (ImageView) findViewById(R.id.playing_sample_img);
        channelInfoLayout = findViewById(R.id.channel_info_layout);
        channelLogo = (ImageView) findViewById(R.id.channel_full_logo);
        channelFullName = (TextView) findViewById(R.id.channel_full_name);
        channelProgramText = (TextView) findViewById(R.id.channel_full_program);
        channelNumberText = (TextView) findViewById(R.id.channel_full_number);
        // From here on, any exception aborts the rest of the setup, including the list and button
        // listeners, and is only logged.
        try {
            keepSelection = false;
            // The credentials are copied from AppConstants once, here, and playChannel builds
            // every stream URL from these copies.
            username = AppConstants.currentUsername;
            password = AppConstants.currentPassword;
            favoritesMode = false;
            playbackEnabled = true;
            if (favoritesStore == null) {
                favoritesStore = new FavouritesDb(ExoMobileChannelsActivity.this);
            }
            epgList = findViewById(R.id.short_epg);
            epgAdapter = new MobileEpgAdapter(epgEntries, ExoMobileChannelsActivity.this);
            epgList.setAdapter(epgAdapter);

            videoSurface = (SurfaceView) findViewById(R.id.surfaceView);

            // Logs the 16:9 height for the current width, so 1920 gives 1080. The value is only
            // logged.
            Log.d("ExoMobileChannelsAct", "onCreate: " + (screenWidth * 9) / 16);
            videoSurface.clearFocus();
            videoSurface.setFocusable(false);

            // A click toggles between the small view and full screen.
            videoSurface.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!fullScreen) {
                        enterFullScreen();
                    } else {
                        exitFullScreen();
                    }
                }
            });

            categoryList = (ListView) findViewById(R.id.cat_list);
            channelList = (ListView) findViewById(R.id.chan_list);

            resolutionText = (TextView) findViewById(R.id.channel_resolution);
            timeshiftLogo = (ImageView) findViewById(R.id.timeshift_logo);

            dateFormat = new SimpleDateFormat("yyyy-MM-dd");
            hourFormat = new SimpleDateFormat("HH:mm");
            // serverZone comes from AppConstants.serverTimeZone and localZone from the device. Both are
            // passed to EpgEntry by fetchEpgModern, which is only called on API 26 and above, the
            // same condition as here.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                serverZone = ZoneId.of(AppConstants.serverTimeZone);
                localZone = ZoneId.of(TimeZone.getDefault().getID());
                timeFormatter = DateTimeFormatter.ofPattern("HH:mm");
                dateFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd");
                Log.d("ExoMobileChannelsAct", "onCreate: " + AppConstants.serverTimeZone + " " + serverZone + " " + localZone);
            }

            // Category rows are the favourite group names with "Recents" removed. The click
            // listener treats row 0 as favourites and any other row p as
            // ChannelStore.channelGroups index p - 1.
            Vector<String> groupRows = ChannelStore.getFavouriteGroupNames();
            groupRows.remove("Recents");
            categoryList.setAdapter(new SecondaryCategoryAdapter(this, groupRows));
            categoryList.setSelection(1);

            // The channel list starts with the channels of the first group in
            // ChannelStore.channelGroups. selectedIndex becomes 0 only if that group has channels.
            channels.clear();
            ChannelGroup g = ChannelStore.channelGroups.get(0);
            channels.addAll(g.channels);

            channelAdapter = new ChannelListAdapter(this, R.layout.text_item49, channels);
            channelAdapter.notifyDataSetChanged();
            channelList.setAdapter(channelAdapter);
            channelList.requestFocus();
            channelList.setSelection(0);

            if (g.channels != null && !g.channels.isEmpty()) {
                selectedIndex = 0;
            }

            // Ignored in full screen. Example: clicking row 3 loads channelGroups.get(2), while
            // row 0 rebuilds the list from the favourites store.
            categoryList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    try {
                        ChannelGroup group;
                        if (fullScreen) {
                            return;
                        }
                        categorySelected = true;
                        channels.clear();
                        if (position == 0) {
                            favoritesMode = true;
                            Vector<String> favoriteProgrammes = favoritesStore.getFavourites();
                            // Keys without the AppConstants.expiryDateKey prefix are skipped. A
                            // suffix with no entry in Channel.channelsById adds nothing, so such
                            // favourites do not appear in the list.
                            for (String str : favoriteProgrammes) {
                                try {
                                    if (str.startsWith(AppConstants.expiryDateKey)) {
                                        if (Channel.channelsById.get(str.substring(AppConstants.expiryDateKey.length())) != null) {
                                            channels.add(Channel.channelsById.get(str.substring(AppConstants.expiryDateKey.length())));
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
                            favoritesMode = false;
                            group = ChannelStore.channelGroups.get(position - 1);

                            // A group whose lowercased name contains "adult" goes through
                            // showPinDialog. channels stays empty, because it was cleared above,
                            // until the right PIN adds the group's channels.
                            if (group.name.toLowerCase().contains("adults") || group.name.toLowerCase().contains("adult")) {
                                showPinDialog(group);
                            } else {
                                channels.addAll(group.channels);
                                channelAdapter.notifyDataSetChanged();
                                channelList.invalidate();
                                channelList.setSelection(0);
                            }
                        }
                        // For a PIN-protected group the list is still empty at this point, so
                        // focusedChannel keeps its previous value.
                        try {
                            if (!channels.isEmpty()) {
                                focusedChannel = channels.get(0);
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });

            channelList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View v, int pos, long id) {
                    try {
                        // In full screen, a list click only returns to the small view and never
                        // switches channel.
                        if (fullScreen) {
                            exitFullScreen();
                            return;
                        }
                        if (longPressActive) {
                            return;
                        }
                        Channel chan = channels.get(pos);
                        selectedIndex = pos;
                        if (chan != null) {
                            // The playing channel matches on equal number plus name containment,
                            // or on equal name, ignoring case. While a player exists, such a click
                            // never restarts the stream and only expands the view.
                            if (currentChannel != null && player != null &&( (currentChannel.number != null && currentChannel.number.equalsIgnoreCase(chan.number) && currentChannel.name.toLowerCase().contains(chan.name.toLowerCase())) || (currentChannel.name.equalsIgnoreCase(chan.name)) )) {
                                // 3: player is ready
                                if (player.getPlaybackState() == Player.STATE_READY) {
                                    enterFullScreen();
                                }
                                // If the player is not yet ready, a click on the playing channel
                                // does nothing at all.
                                return;
                            }
                        }
                        Log.d("Bala", "ijkVideoView Starts ");
                        // Every other case, including the same channel with no player, starts the
                        // stream from scratch.
                        Channel channel = channels.get(pos);
                        playChannel(channel);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });

            // Remember the focused channel.
            channelList.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View v, int pos, long id) {
                    try {
                        Log.d("ExoMobileChannelsAct", "onItemSelected: called...");
                        selectedChannel = channels.get(pos);
                        focusedChannel = selectedChannel;

                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }

            });

            channelList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                @Override
                public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                    Log.d("Bala", "long click pressed");
                    // Raised first so that an item click following this long press is dropped.
                    // Only a dialog button lowers it again.
                    longPressActive = true;
                    Channel longClickChannel = channels.get(position);
                    pendingChannelName = longClickChannel.name;
                    final Dialog dialog = new Dialog(ExoMobileChannelsActivity.this);
                    LayoutInflater inflater = ExoMobileChannelsActivity.this.getLayoutInflater();
                    View view2 = inflater.inflate(R.layout.app_fav_dialog, null);
                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    dialog.setContentView(view2);
                    try {
                        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    TextView mTextDialog = (TextView) view2.findViewById(R.id.fav_text);
                    Button btnExit = (Button) view2.findViewById(R.id.dialog_okay);
                    Button btnCnl = (Button) view2.findViewById(R.id.dialog_cancel);
                    if (favoritesMode) {
                        btnExit.setText("Remove");
                        mTextDialog.setText("Do you want to remove channel " + pendingChannelName + " from Favorite?");
                        // Not cancellable, so Back cannot close the dialog and leave
                        // longPressActive set. Only the buttons close it.
                        dialog.setCancelable(false);

                        btnExit.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                try {
                                    // Removes the exact key, then rebuilds channels from the store
                                    // using the same prefix check and Channel.channelsById lookup
                                    // as the favourites category, so the list matches the store
                                    // after removal.
                                    favoritesStore.removeFavourite(AppConstants.expiryDateKey + pendingChannelName);
                                    channels.clear();
                                    Vector<String> favoriteProgrammes = favoritesStore.getFavourites();
                                    for (String str : favoriteProgrammes) {
                                        if (str.startsWith(AppConstants.expiryDateKey) && Channel.channelsById.get(str.substring(AppConstants.expiryDateKey.length())) != null)
                                        channels.add(Channel.channelsById.get(str.substring(AppConstants.expiryDateKey.length())));
                                        Log.d("ExoMobileChannelsAct", "onClick:1 " + str);
                                    }
                                    Log.d("ExoMobileChannelsAct", "onClick: " + channels.size());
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
                        btnCnl.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                try {
                                    longPressActive = false;
                                    if (dialog.isShowing()) {
                                        dialog.dismiss();
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                    } else {
                        btnExit.setText("Add");
                        mTextDialog.setText("Do you want to add channel " + pendingChannelName + " to Favourite?");
                        dialog.setCancelable(false);
                        btnExit.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                try {
                                    Vector<String> favoriteProgrammes = favoritesStore.getFavourites();
                                    // The duplicate check is an exact string match against the
                                    // stored keys. A duplicate only shows a toast and stores
                                    // nothing.
                                    if (favoriteProgrammes.contains(AppConstants.expiryDateKey + pendingChannelName)) {
                                        Toast.makeText(getBaseContext(), "Channel Already Added.", Toast.LENGTH_LONG).show();
                                        Log.d("Bala", "exists");
                                    } else {
                                        Log.d("Bala", "channel is added to Db " + AppConstants.expiryDateKey.length() + " " + AppConstants.expiryDateKey + pendingChannelName);
                                        favoritesStore.addFavourite(AppConstants.expiryDateKey + pendingChannelName);
                                        Toast.makeText(getBaseContext(), "Added To Favorites.", Toast.LENGTH_LONG).show();
                                    }
                                    longPressActive = false;
                                    if (dialog.isShowing()) {
                                        dialog.dismiss();
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                        btnCnl.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                try {
                                    longPressActive = false;
                                    if (dialog.isShowing()) {
                                        dialog.dismiss();
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                    }
                    dialog.show();
                    // Returning false leaves the event unconsumed. The click listener's
                    // longPressActive check drops any item click that follows.
                    return false;
                }
            });
            nextButton = findViewById(R.id.next);
            prevButton = findViewById(R.id.prev);
            backArrowLayout = findViewById(R.id.back_arrow_layout);
            backArrowImage = findViewById(R.id.back_arrow_iv);
            clockView = findViewById(R.id.text_clock);

            // Controls components
            fadeOutAnim = AnimationUtils.loadAnimation(this, R.anim.fade_out);
            fadeInAnim = AnimationUtils.loadAnimation(this, R.anim.fade_in);

            hideHandler = new Handler();

            // The back arrow acts only in full screen, where it is one of the three controls that
            // the touch handler shows.
            backArrowImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        if (fullScreen) {
                            exitFullScreen();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });

            // Each tap moves the automatic hiding of the controls to five seconds after the tap,
            // then switches channel.
            nextButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    hideHandler.removeCallbacks(hideControlsRunnable);
                    hideHandler.postDelayed(hideControlsRunnable, 5000);
                    playNext();
                }
            });

            prevButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    hideHandler.removeCallbacks(hideControlsRunnable);
                    hideHandler.postDelayed(hideControlsRunnable, 5000);
                    playPrevious();
                }
            });

            long touchTime = System.currentTimeMillis();
            // Runs for every event of a gesture and consumes them all. In the small view the first
            // event enters full screen, so later events of the same touch already take the
            // full-screen branch. There, hidden controls fade in with a five-second auto-hide, and
            // visible controls only get their timer restarted.
            videoSurface.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (!fullScreen) {
                        enterFullScreen();
                    } else {
                        if (nextButton.isShown()) {
                            Log.d("LEE", "it is visible");
                            hideHandler.removeCallbacks(hideControlsRunnable);
                            hideHandler.postDelayed(hideControlsRunnable, 5000);
                        } else {
                            nextButton.startAnimation(fadeInAnim);
                            prevButton.startAnimation(fadeInAnim);
                            backArrowLayout.startAnimation(fadeInAnim);

                            nextButton.setVisibility(View.VISIBLE);
                            prevButton.setVisibility(View.VISIBLE);
                            backArrowLayout.setVisibility(View.VISIBLE);

                            hideHandler.postDelayed(hideControlsRunnable, 5000);
                        }
                    }
                    return true;
                }
            });

            // Layout adjustments for 480 dpi and 560 dpi screens
            getWindowManager().getDefaultDisplay().getMetrics(metrics);
            // Fixed dp sizes for 480 dpi screens, where density is 3.0, so the video becomes 600 x
            // 318 px with a 1185 px left margin. exitFullScreen repeats these values when it
            // restores the small view.
            if (metrics.densityDpi == 480) {
                ViewGroup.LayoutParams p = channelList.getLayoutParams();
                p.width = (int) (200 * metrics.density);
                channelList.setLayoutParams(p);

                RelativeLayout.LayoutParams clockParam = (RelativeLayout.LayoutParams) clockView.getLayoutParams();
                clockParam.width = (int) (200 * metrics.density);
                clockParam.leftMargin = (int)(395 * metrics.density);
                clockView.setLayoutParams(clockParam);

                RelativeLayout.LayoutParams llp1 = (RelativeLayout.LayoutParams) videoSurface.getLayoutParams();
                llp1.width = (int)(200 * metrics.density);
                llp1.height = (int) (106 * metrics.density);
                llp1.leftMargin = (int)(395 * metrics.density);
                videoSurface.setLayoutParams(llp1);//assigning height and width

                RelativeLayout.LayoutParams channelNameParams = (RelativeLayout.LayoutParams) channelNameText.getLayoutParams();
                channelNameParams.width = (int) (200 * metrics.density);
                channelNameParams.leftMargin = (int)(395 * metrics.density);
                channelNameText.setLayoutParams(channelNameParams);
            }
            // The same approach for 560 dpi, where density is 3.5: the video becomes 945 x 476 px
            // at a 1750 px left margin, and the category and channel lists are resized as well.
            if (metrics.densityDpi == 560) {
                ViewGroup.LayoutParams p = categoryList.getLayoutParams();
                p.width = (int) (190 * metrics.density);
                categoryList.setLayoutParams(p);

                RelativeLayout.LayoutParams clockParam = (RelativeLayout.LayoutParams) clockView.getLayoutParams();
                clockParam.width = (int) (270 * metrics.density);
                clockParam.leftMargin = (int)(500 * metrics.density);
                clockView.setLayoutParams(clockParam);

                RelativeLayout.LayoutParams lp0 = (RelativeLayout.LayoutParams) channelList.getLayoutParams();
                lp0.width = (int) (275 * metrics.density);
                lp0.leftMargin = (int)(215 * metrics.density);
                channelList.setLayoutParams(lp0);

                RelativeLayout.LayoutParams llp = (RelativeLayout.LayoutParams) videoSurface.getLayoutParams();
                llp.width = (int) (270 * metrics.density);
                llp.height = (int) (136 * metrics.density);
                llp.leftMargin = (int)(500 * metrics.density);
                videoSurface.setLayoutParams(llp);//assigning height and width

                RelativeLayout.LayoutParams channelNameParams = (RelativeLayout.LayoutParams) channelNameText.getLayoutParams();
                channelNameParams.width = (int) (270 * metrics.density);
                channelNameParams.leftMargin = (int)(500 * metrics.density);
                channelNameParams.topMargin = (int)(190 * metrics.density);
                channelNameText.setLayoutParams(channelNameParams);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Does nothing for null except clear fullScreenPending. Otherwise it cancels any pending retry
     * and starts the stream at AppConstants.serverUrl/username/password/streamId, so streamId 42
     * ends the URL with "/42". It then records currentChannel, restarts the loading timer, and
     * fills the name, logo, number and timeshift views.
     */
    public void playChannel(Channel channel) {
        if (channel != null) {
            handler.removeCallbacks(retryRunnable);
            String streamId = channel.streamId;

            startPlayback(AppConstants.serverUrl + "/" + username + "/" + password + "/" + streamId);


            Log.d("Bala", "ijkVideoView Actually Starts ");
            currentChannel = channel;
            try {
                // While the loading image is visible, this code takes a loadingCheckRunnable chain
                // to be running, so it only restarts the 700 ms window instead of posting a second
                // chain.
                if (loadingImage.getVisibility() == View.VISIBLE) {
                    lastStartTime = SystemClock.uptimeMillis();
                } else {
                    loadingDone = false;
                    new Handler().postDelayed(loadingCheckRunnable, 100);
                    lastStartTime = SystemClock.uptimeMillis();
                    loadingImage.setVisibility(View.VISIBLE);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            channelNameText.setText(channel.name);
            channelFullName.setText(channel.name);
            try {
                RequestCreator logoRequest;
                // An empty logo string loads the placeholder drawable directly. A URL load shows
                // the same drawable while loading and on error. A null logo throws, is only
                // logged, and leaves the previous logo in place.
                if(channel.logo.isEmpty()){
                    logoRequest = Picasso.with(this).load(R.drawable.placefinal2);
                } else {
                    logoRequest = Picasso.with(this).load(channel.logo);
                    logoRequest.placeholder(R.drawable.placefinal2);
                    logoRequest.error(R.drawable.placefinal2);
                }
                logoRequest.into(channelLogo);
            } catch (Exception e) {
                e.printStackTrace();
            }
            channelNumberText.setText("" + channel.number);

            if (timeshiftLogo != null) {
                // The timeshift badge shows for any tvArchive value other than "0".
                if (!channel.tvArchive.equals("0")) {
                    timeshiftLogo.setVisibility(View.VISIBLE);
                } else {
                    timeshiftLogo.setVisibility(View.GONE);
                }
            }
            if (fullScreenPending) {
                enterFullScreen();
            }
            Log.d("Bala", "at the end of play LiveChannels ");
        }
        fullScreenPending = false;
    }

    /**
     * Builds the player on first use and reuses it after that. Each call stops the player and
     * prepares a new source for url, reset to the start. The source type comes from the last path
     * segment: "index.m3u8" or "list.M3U" picks HLS, "manifest.mpd" picks DASH, and a bare id such
     * as "42" falls back to progressive.
     */
    public final void startPlayback(String url) {
        if (player == null) {

            AdaptiveTrackSelection.Factory trackSelectionFactory = new AdaptiveTrackSelection.Factory();
            trackSelector = new DefaultTrackSelector(trackSelectionFactory);
            // Create the player
            DefaultLoadControl loadControl = new DefaultLoadControl();

            final int extensionRendererMode = 2;

            player = new SimpleExoPlayer.Builder(this, new DefaultRenderersFactory(this,extensionRendererMode)).setTrackSelector(trackSelector).setLoadControl(loadControl).build();

            player.setVideoScalingMode(1);
            player.setVideoSurfaceView(videoSurface);

            // Both listeners receive this activity. They are attached once per player, so a player
            // rebuilt after releasePlayer gets fresh ones.
            ExoPlayerEventListener eventListener = new ExoPlayerEventListener(this);
            player.addListener(eventListener);

            player.addVideoListener(
                    new ExoPlaybackStateListener(this));


        }

        // Stopping first drops the previous channel's stream before the new source is prepared.
        player.stop();

        // Turn the url into a MediaSource
        DefaultBandwidthMeter bandwidthMeter = new DefaultBandwidthMeter();
        DefaultDataSourceFactory dataSourceFactory
                = new DefaultDataSourceFactory(this,bandwidthMeter,new DefaultHttpDataSourceFactory(Util.getUserAgent(this,"com.google.android.exoplayer2.core")));

        MediaSource mediaSource;

        DefaultExtractorsFactory extractorsFactory = new DefaultExtractorsFactory();
        extractorsFactory.setTsExtractorFlags(9);

        String path = Uri.parse(url).getLastPathSegment();
        if (path.contains("m3u8") || path.contains("m3u") || path.contains("M3U8") || path.contains("M3U")) {
            DefaultHlsExtractorFactory hlsTrackerFactory = new DefaultHlsExtractorFactory();
            mediaSource = new HlsMediaSource.Factory(dataSourceFactory).setExtractorFactory( hlsTrackerFactory).createMediaSource(Uri.parse(url));
        } else if(path.contains("mpd") || path.contains("MPD")) {
            mediaSource = new DashMediaSource.Factory(dataSourceFactory).createMediaSource(Uri.parse(url));
        } else {
            DefaultExtractorsFactory UExtractorsFactory = extractorsFactory;
            DefaultLoadErrorHandlingPolicy loadErrorHandlingPolicy = new DefaultLoadErrorHandlingPolicy();
            mediaSource = new ProgressiveMediaSource.Factory(dataSourceFactory, UExtractorsFactory).setLoadErrorHandlingPolicy(loadErrorHandlingPolicy).createMediaSource(Uri.parse(url));
        }

        // While paused, the source is built but the player stays stopped. Playback starts on a
        // later playChannel call, as onActivityResult makes.
        if (playbackEnabled) {
            player.prepare(mediaSource, true, true);
            player.setPlayWhenReady(true);
        }
    }

    /**
     * Makes the video fill the parent with zero margins, moves focus from the two lists to the
     * video, and shows the info panel. A panel that is already visible only has its hide deadline
     * pushed back, while a hidden panel restarts hideInfoRunnable's polling.
     */
    public void enterFullScreen() {
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        RelativeLayout.LayoutParams llp = (RelativeLayout.LayoutParams) videoSurface.getLayoutParams();
        llp.width = RelativeLayout.LayoutParams.MATCH_PARENT;
        llp.height = RelativeLayout.LayoutParams.MATCH_PARENT;
        llp.alignWithParent = true;
        llp.leftMargin = 0;
        llp.topMargin = 0;
        llp.rightMargin = 0;
        videoSurface.setLayoutParams(llp);
        videoSurface.setFocusable(true);
        videoSurface.requestFocus();

        categoryList.setFocusable(false);
        channelList.setFocusable(false);
        fullScreen = true;
        if (channelInfoLayout.getVisibility() == View.VISIBLE) {
            lastTouchTime = SystemClock.uptimeMillis();
        } else {
            infoHidden = false;
            new Handler().postDelayed(hideInfoRunnable, 1000);
            lastTouchTime = SystemClock.uptimeMillis();
            channelInfoLayout.setVisibility(View.VISIBLE);
        }
        returnHomeIfTablet();
    }


    /**
     * Entering AppConstants.parentalPin exactly appends the group's channels and closes the dialog. A
     * wrong or empty entry shows a toast and keeps the dialog open. Cancel closes it without
     * loading.
     */
    public void showPinDialog(ChannelGroup group) {
        try {
            final Dialog dialog = new Dialog(ExoMobileChannelsActivity.this);
            LayoutInflater inflater = getLayoutInflater();
            View view = inflater.inflate(R.layout.lock_dialog, null);
            final EditText pinInput = (EditText) view.findViewById(R.id.lock_et);
            Button btnOk = (Button) view.findViewById(R.id.lock_ok_button);
            Button btnCancel = (Button) view.findViewById(R.id.lock_cancel_button);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(view);
            try {
                dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            btnOk.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!pinInput.getText().toString().equals("") && !pinInput.getText().toString().equalsIgnoreCase("")) {
                        String userinput = pinInput.getText().toString();
                        if ((userinput.equals(AppConstants.parentalPin))) {
                            // Appends rather than replaces. The category click cleared channels
                            // just before, so the list ends up holding only this group.
                            channels.addAll(group.channels);
                            channelAdapter.notifyDataSetChanged();
                            channelList.invalidate();
                            channelList.setSelection(0);
                            if (dialog.isShowing()) {
                                dialog.dismiss();
                            }
                        } else {
                            Toast.makeText(ExoMobileChannelsActivity.this, "Incorrect Pin", Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        Toast.makeText(ExoMobileChannelsActivity.this, "Field cannot be empty", Toast.LENGTH_SHORT).show();
                    }
                }

            });

            btnCancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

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
     * Resets the current-program fields, then queues a GET for url, whose response handler runs
     * later. Only listings at array indices 0 and 1 are used: index 0 fills the current fields and
     * index 1 fills the next ones.
     */
    public final synchronized void fetchEpgModern(String url, final Channel channel) {
        try {
            epgCalendar = Calendar.getInstance();
            nowCalendar = Calendar.getInstance();
            todayDate = dateFormat.format(nowCalendar.getTime());
            String currentTime = hourFormat.format(nowCalendar.getTime());
            if (requestQueue == null) {
                requestQueue = VolleyRequests.newQueue(this);
            }
            // Cleared before the request, so a response without a usable first listing leaves the
            // panel text empty and passes null to setCurrentProgram.
            currentProgramStart = null;
            currentProgramRange = null;
            currentProgramTitle = "";

            // 0: GET
            StringRequest epgRequest = new StringRequest(0, url,
                    new Response.Listener() {
                        @Override
                        public void onResponse(Object result) {
                            String response = (String) result;
                            try {

                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                    JSONObject mainJson = new JSONObject(response);
                                    JSONArray posterArray = mainJson.getJSONArray("epg_listings");
                                    // epgEntries is cleared only after epg_listings has been
                                    // parsed, so a malformed response keeps the previous rows.
                                    epgEntries.clear();
                                    EpgEntry epgEntry;

                                    for (int counter = 0; counter < posterArray.length(); counter++) {
                                        epgEntry = null;
                                        epgEntry = EpgEntry.fromJson(posterArray.getJSONObject(counter), serverZone, localZone, epgCalendar, timeFormatter, todayDate, dateFormatter);
                                        if (epgEntry != null) {
                                            // The test is on the array index, not on the number of
                                            // entries kept. If index 0 yields null, only index 1
                                            // is added and the current fields stay unset. With 50
                                            // listings, indices 0 and 1 are kept and the non-null
                                            // entry at index 2 ends the loop.
                                            if (counter <= 1) {
                                                epgEntries.add(epgEntry);
                                            } else {
                                                break;
                                            }
                                            if (counter == 0) {
                                                String title = epgEntry.start + " - " + epgEntry.end;
                                                currentProgramLine = title + "     " + epgEntry.title;
                                                currentProgramImage = epgEntry.image;
                                                currentProgramStart = epgEntry.title;
                                                currentProgramRange = epgEntry.start + " - " + epgEntry.end;
                                            }
                                            if (counter == 1) {
                                                nextProgramStart = epgEntry.title;
                                                nextProgramRange = epgEntry.start + " - " + epgEntry.end;

                                            }

                                        } else {
                                            continue;
                                        }
                                    }

                                    epgAdapter.notifyDataSetChanged();
                                    epgList.invalidate();

                                    // Example: a first listing titled "News" shows "News" in the
                                    // panel and becomes the channel's current program in the list
                                    // rows.
                                    if (channelProgramText != null && currentProgramStart != null && currentProgramRange != null) {
                                        channelProgramText.setText(currentProgramStart);
                                        currentProgramTitle = currentProgramStart;
                                    } else {
                                        currentProgramTitle = currentProgramStart;
                                        channelProgramText.setText("");
                                    }
                                    try {
                                        // The channel captured when the request was made receives
                                        // the title, even if another channel has been started
                                        // since.
                                        if (channel != null) {
                                            if (channelAdapter != null) {
                                                channel.setCurrentProgram(currentProgramTitle);
                                                if (channelAdapter != null) {
                                                    channelAdapter.notifyDataSetChanged();
                                                }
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
                    }, new Response.ErrorListener() {
                // Network errors are only logged. The cleared program fields and the previous rows
                // stay as they are.
                @Override
                public void onErrorResponse(VolleyError error) {
                    error.printStackTrace();
                }
            });
            requestQueue.add(epgRequest);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Restores the small layout for the screen density, returns focus to the channel list, and
     * hides the three full-screen controls. Unless keepSelection was set, it first scrolls the
     * list back to selectedIndex.
     */
    public void exitFullScreen() {
        if (!keepSelection) {
            try {
                // An index past the end, which is possible after a category refill shrinks
                // channels, is skipped.
                if (selectedIndex < channels.size()) {
                    channelList.setSelection(selectedIndex);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        keepSelection = false;
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        RelativeLayout.LayoutParams llp;
        // The 480 and 560 dpi branches repeat onCreate's sizes and add back the top margin that
        // enterFullScreen zeroed.
        if (metrics.densityDpi == 480) {
            ViewGroup.LayoutParams p = channelList.getLayoutParams();
            p.width = (int) (200 * metrics.density);
            channelList.setLayoutParams(p);

            llp = (RelativeLayout.LayoutParams) videoSurface.getLayoutParams();
            llp.width = (int) (200 * metrics.density);
            llp.height = (int) (106 * metrics.density);
            llp.leftMargin = (int) (395 * metrics.density);
            llp.topMargin = (int) (50 * metrics.density);
            videoSurface.setLayoutParams(llp);//assigning height and width

            RelativeLayout.LayoutParams channelNameParams = (RelativeLayout.LayoutParams) channelNameText.getLayoutParams();
            channelNameParams.width = (int) (200 * metrics.density);
            channelNameParams.leftMargin = (int)(395 * metrics.density);
            channelNameText.setLayoutParams(channelNameParams);
        } else if (metrics.densityDpi == 560) {
            ViewGroup.LayoutParams p = categoryList.getLayoutParams();
            p.width = (int) (190 * metrics.density);
            categoryList.setLayoutParams(p);

            RelativeLayout.LayoutParams lp0 = (RelativeLayout.LayoutParams) channelList.getLayoutParams();
            lp0.width = (int) (275 * metrics.density);
            lp0.leftMargin = (int)(215 * metrics.density);
            channelList.setLayoutParams(lp0);

            llp = (RelativeLayout.LayoutParams) videoSurface.getLayoutParams();
            llp.width = (int) (270 * metrics.density);
            llp.height = (int) (136 * metrics.density);
            llp.leftMargin = (int)(500 * metrics.density);
            llp.topMargin = (int)(50 * metrics.density);
            videoSurface.setLayoutParams(llp);//assigning height and width

            RelativeLayout.LayoutParams channelNameParams = (RelativeLayout.LayoutParams) channelNameText.getLayoutParams();
            channelNameParams.width = (int) (270 * metrics.density);
            channelNameParams.leftMargin = (int)(500 * metrics.density);
            channelNameParams.topMargin = (int)(190 * metrics.density);
            channelNameText.setLayoutParams(channelNameParams);
        } else {
            // Other densities use 230 x 116 dp at a 430 dp left margin, giving 460 x 232 px at 860
            // px for density 2.0. This branch also hides the info panel.
            llp = (RelativeLayout.LayoutParams) videoSurface.getLayoutParams();
            llp.width = (int) (230 * metrics.density);
            llp.height = (int) (116 * metrics.density);
            llp.leftMargin = (int) (430 * metrics.density);
            llp.topMargin = (int) (50 * metrics.density);
            channelInfoLayout.setVisibility(View.GONE);
            videoSurface.setLayoutParams(llp);//assigning height and width
        }
        videoSurface.clearFocus();
        videoSurface.setFocusable(false);
        categoryList.setFocusable(true);
        channelList.setFocusable(true);
        fullScreen = false;
        channelList.requestFocus();
        if (nextButton != null && prevButton != null && backArrowLayout != null) {
            nextButton.setVisibility(View.GONE);
            prevButton.setVisibility(View.GONE);
            backArrowLayout.setVisibility(View.GONE);
        }
        returnHomeIfTablet();
    }

    /**
     * Same flow as fetchEpgModern, used below API 26. EpgEntry.fromJson gets only the HH:mm
     * timeFormat, without the server and local zones, and the response is parsed on every API
     * level.
     */
    public final synchronized void fetchEpg(String url, final Channel channel) {
        try {
            epgCalendar = Calendar.getInstance();
            nowCalendar = Calendar.getInstance();
            todayDate = dateFormat.format(nowCalendar.getTime());
            String currentTime = hourFormat.format(nowCalendar.getTime());

            if (requestQueue == null) {
                requestQueue = VolleyRequests.newQueue(this);
            }
            currentProgramStart = null;
            currentProgramRange = null;
            currentProgramTitle = "";

            // 0: GET
            StringRequest epgRequest = new StringRequest(0, url,
                    new Response.Listener() {
                        @Override
                        public void onResponse(Object result) {
                            String response = (String) result;
                            try {

                                JSONObject mainJson = new JSONObject(response);
                                JSONArray posterArray = mainJson.getJSONArray("epg_listings");
                                epgEntries.clear();
                                EpgEntry epgEntry;

                                for (int counter = 0; counter < posterArray.length(); counter++) {
                                    epgEntry = null;
                                    epgEntry = EpgEntry.fromJson(posterArray.getJSONObject(counter), timeFormat);
                                    if (epgEntry != null) {
                                        if (counter <= 1) {
                                            epgEntries.add(epgEntry);
                                        } else {
                                            break;
                                        }
                                        if (counter == 0) {
                                            String title = epgEntry.start + " - " + epgEntry.end;
                                            currentProgramLine = title + "     " + epgEntry.title;
                                            currentProgramImage = epgEntry.image;
                                            currentProgramStart = epgEntry.title;
                                            currentProgramRange = epgEntry.start + " - " + epgEntry.end;
                                        }
                                        if (counter == 1) {
                                            nextProgramStart = epgEntry.title;
                                            nextProgramRange = epgEntry.start + " - " + epgEntry.end;

                                        }

                                    } else {
                                        continue;
                                    }
                                }

                                epgAdapter.notifyDataSetChanged();
                                epgList.invalidate();

                                if (channelProgramText != null && currentProgramStart != null && currentProgramRange != null) {
                                    channelProgramText.setText(currentProgramStart);
                                    currentProgramTitle = currentProgramStart;
                                } else {
                                    currentProgramTitle = currentProgramStart;
                                    channelProgramText.setText("");
                                }
                                try {
                                    if (channel != null) {
                                        if (channelAdapter != null) {
                                            channel.setCurrentProgram(currentProgramTitle);
                                            if (channelAdapter != null) {
                                                channelAdapter.notifyDataSetChanged();
                                            }
                                        }
                                    }
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    error.printStackTrace();
                }
            });
            requestQueue.add(epgRequest);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Called from onCreate and after each full-screen change, so that on tablets only
     * HomeActivity.hideSystemUi runs again. Phones keep the flags set in onCreate.
     */
    public void returnHomeIfTablet() {
        if (isTablet) {
            HomeActivity.hideSystemUi(this);
        }
    }

    /**
     * Steps forward through channels and plays the result. Past the last row, or with an empty
     * list, it replays currentChannel, which restarts that stream; with 10 rows and selectedIndex
     * 9, the index stays 9. In full screen the info panel is then shown, or its hide deadline is
     * pushed back.
     */
    public void playNext() {
        try {
            Channel channel;
            if(selectedIndex + 1 < channels.size()){
                selectedIndex = selectedIndex + 1;
                channel = channels.get(selectedIndex);
            }else {
                channel = currentChannel;
            }
            playChannel(channel);
            if (fullScreen) {
                if (channelInfoLayout.getVisibility() == View.VISIBLE) {
                    lastTouchTime = SystemClock.uptimeMillis();
                } else {
                    infoHidden = false;

                    new Handler().postDelayed(hideInfoRunnable, 1000);
                    lastTouchTime = SystemClock.uptimeMillis();
                    channelInfoLayout.setVisibility(View.VISIBLE);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Mirrors playNext. At index 0 or below it replays currentChannel instead of wrapping, so
     * selectedIndex -1 with a non-empty list also replays.
     */
    public void playPrevious() {
        try {
            Channel channel;
            if(selectedIndex - 1 >= 0){
                selectedIndex = selectedIndex - 1;
                channel = channels.get(selectedIndex);
            }else {
                channel = currentChannel;
            }
            playChannel(channel);
            if (fullScreen) {
                if (channelInfoLayout.getVisibility() == View.VISIBLE) {
                    lastTouchTime = SystemClock.uptimeMillis();
                } else {
                    infoHidden = false;

                    new Handler().postDelayed(hideInfoRunnable, 1000);
                    lastTouchTime = SystemClock.uptimeMillis();
                    channelInfoLayout.setVisibility(View.VISIBLE);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d("ExoMobileChannelsAct", "onActivityResult req=" + requestCode + ", res=" + resultCode);

        // For request code 12219, playback is re-enabled and currentChannel starts again. Other
        // results are only logged.
        if (requestCode == 12219) {
            playbackEnabled = true;
            playChannel(currentChannel);
        }
    }

    @Override
    public void onDestroy() {
        // Releases the player before super so playback ends with the activity.
        releasePlayer();
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent e) {
        // In full screen, D-pad up plays the next row and D-pad down the previous one. These keys
        // still reach super afterwards.
        if (keyCode == KeyEvent.KEYCODE_DPAD_UP && fullScreen) {
            playNext();
        } else if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN && fullScreen) {
            playPrevious();
        }
        // Back steps out in stages. In full screen, the first press hides a visible info panel and
        // the next press leaves full screen. In the small view, Back finishes the activity.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (fullScreen) {
                if (channelInfoLayout.getVisibility() == View.VISIBLE) {
                    channelInfoLayout.setVisibility(View.GONE);
                } else {
                    exitFullScreen();
                }
                return true;
            } else {
                finish();
            }
        } else if (keyCode == KeyEvent.KEYCODE_MENU && !fullScreen) {
            enterFullScreen();
        }
        return super.onKeyDown(keyCode, e);

    }

    @Override
    public void onPause() {
        super.onPause();
        try {
            // Clears playbackEnabled before releasing, so a playChannel call arriving while paused
            // builds a source but does not start it.
            playbackEnabled = false;
            releasePlayer();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Only re-enables playback. The released player is rebuilt by the next startPlayback, and
        // nothing here restarts the stream.
        playbackEnabled = true;
    }
}

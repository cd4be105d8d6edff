/*
 * Runs a live TV player screen with a category list, a channel list and a small IjkVideoView that
 * can be switched to full screen. onCreate builds the category order by merging the order stored
 * in CategoryOrderDb with ChannelStore's cached group names, puts "FAVORITE" first, wires the
 * list, key and player listeners, and then calls showChannelPanel to fill the channel list from
 * the first real group. Picking a channel goes through playChannel, which builds the stream URL
 * and starts a background ResolveRedirectTask; its result returns on the UI thread to
 * startPlayback only if no newer URL was requested meanwhile. Player callbacks schedule
 * replayRunnable retries on the shared handler, and onPause and onDestroy cancel them. Favourites
 * are stored in FavouritesDb as AppConstants.expiryDateKey plus a name, and the text after that
 * prefix is looked up in Channel.channelsById.
 */
package com.dallafen.masa2017;

import android.app.ActionBar;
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
import android.view.LayoutInflater;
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

import app.ui.AppConstants;
import app.ui.ChannelStore;
import app.ui.AppState;
import app.ui.StalkerProtocol;
import app.ui.SecondaryCategoryAdapter;
import app.ui.CategoryLockAdapter;
import app.channels.ui.ChannelListAdapter;
import app.database.CategoryOrderDb;
import app.database.FavouritesDb;
import app.database.PlayerCategoryDb;
import app.ui.model.Channel;
import app.ui.model.ChannelGroup;


import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Queue;
import java.util.Vector;

import tv.danmaku.ijk.media.player.IMediaPlayer;
import tv.danmaku.ijk.media.widget.IjkVideoView;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.squareup.picasso.Picasso;

public class IjkClassicTvPlayerActivity extends AppCompatActivity {

    /**
     * Request code for the EpgListingsActivity launch; onActivityResult matches it to clear
     * returningFromEpg and replay currentChannel.
     */
    private static final int REQUEST_CODE_EPG = 12219;

    public TextView viewingChannelName;
    public ListView chanList;
    public ListView catList;
    /**
     * Backs channelAdapter and is cleared and refilled whenever the category changes, so list
     * positions, currentIndex and channelPosition all index into this vector.
     */
    public Vector<Channel> channels = new Vector();
    public RelativeLayout catListLayout;
    public RelativeLayout chanListLayout;
    public RelativeLayout videoViewLayout;
    public IjkVideoView videoView;
    public LinearLayout channelFullEpgLayout;
    public TextView curProgDuration;
    public ChannelListAdapter channelAdapter;
    /**
     * Set only by enterFullScreen and exitFullScreen; it decides key handling, where D-pad up and
     * down change channel in full screen and D-pad left toggles the category panel otherwise.
     */
    public boolean fullScreen;
    /**
     * Static and written in onCreate after snapping to common sizes, so every instance of this
     * activity shares the last measured values.
     */
    public static int screenWidth;
    public static int screenHeight;
    /**
     * This handler carries both the replay retries and the clock updates; onDestroy removes the
     * replay retries but not the clock updates.
     */
    public Handler handler = new Handler(); // timer just for retrying
    /**
     * The channel last passed to playChannel; replayRunnable, onActivityResult and onRestart all
     * replay it, so it is set before playback actually starts.
     */
    public Channel currentChannel;
    public DisplayMetrics displayMetrics;
    public SeekBar progressBar;
    /**
     * When true, the next exitFullScreen skips restoring the list selection and the EPG preload;
     * exitFullScreen resets it to false each time.
     */
    public boolean skipSelectionRestore = false;
    /**
     * Set just before the EPG screen is opened so that onRestart does not restart playback itself;
     * onActivityResult clears it and replays the channel instead.
     */
    public boolean returningFromEpg;
    public LinearLayout forwardBackwardLayout;
    public CategoryOrderDb categoryOrderDb;
    public PlayerCategoryDb categoryDb;
    public SeekBar progressBar2;
    public TextView vodDateTime;
    public ImageView sampleImg;
    public ImageView timeshiftClockImg;
    public TextView channelResolution;
    public ImageView timeshiftLogo;
    public RelativeLayout topRelativeLayout;

    /**
     * The channel under list focus, which can differ from currentChannel; the D-pad right handler
     * opens the EPG for this channel rather than the one playing.
     */
    public Channel selectedChannel;
    public boolean isTablet;
    /**
     * Replays currentChannel through playChannel. It is posted on handler 4 s after an error, 20 s
     * after buffering starts and 200 ms after normal completion, and playChannel removes any
     * pending copy first.
     */
    public Runnable replayRunnable = new Runnable() {
        @Override
        public void run() {
            playChannel(currentChannel);
        }
    };
    /**
     * True while the favourites row (category 0) is shown; the long-press dialog then only offers
     * removal and rebuilds the visible list from the store.
     */
    public boolean favouriteMode = false;
    /**
     * Set by the error listener and cleared by playChannel; while set, the completion listener
     * does not add its 200 ms replay on top of the 4 s retry the error listener already scheduled.
     */
    public boolean playbackError;
    public TextView channelsFullCategory;
    public TextView channelQuality;
    public String password;
    public String username;
    /**
     * Holds the URL most recently requested by playChannel. ResolveRedirectTask compares its own
     * URL with it before starting playback, so if channel A then channel B are requested and A's
     * lookup finishes last, A's result is dropped.
     */
    private String pendingStreamUrl;

    public TextView channelsCategory;
    public ImageView channelLogo;
    public TextView channelFullName;
    public View channelInfoLayout;
    /**
     * Position in channels of the playing channel, or -1 before any is chosen; playNextChannel and
     * playPreviousChannel step from it and exitFullScreen restores the list selection to it.
     */
    public int currentIndex = -1;
    /**
     * True from a long press until one of the dialog buttons is pressed; onItemClick returns early
     * while it is set, so a tap cannot start a channel behind the open dialog.
     */
    public boolean longPressing = false;
    public boolean categorySelectedOnce;
    /**
     * Read later by the dialog buttons' listeners, so it must keep the long-pressed channel's name
     * until the dialog closes.
     */
    public String longPressChannelName = "";
    public int channelTotal;
    /**
     * One-based position of the selected row; with 20 channels and the third row selected the
     * counter reads "(3 / 20)".
     */
    public int channelPosition = 0;
    public TextView channelsCount;
    /**
     * One-shot request consumed by playChannel, which enters full screen when it is set and resets
     * it to false at the end, even when given a null channel.
     */
    public boolean goFullScreenOnPlay;
    /**
     * Uptime of the latest category selection; showSampleRunnable waits until 500 ms have passed
     * since this value before loading the category.
     */
    public long lastCategorySelectTime;
    public String resolutionText;
    public boolean loadingChannels;
    /**
     * Index into categories, where 0 is the "FAVORITE" entry and every other index names a
     * ChannelGroup.
     */
    public int selectedCategoryIndex;
    /**
     * Ends the polling loop of showSampleRunnable; it is reset to false each time a new loop
     * starts.
     */
    public boolean sampleShown;
    /**
     * Static queue of channel positions following the selected row, filled by preloadEpgChunk.
     */
    public static Queue<Integer> epgChunkQueue = new LinkedList<Integer>();
    /**
     * Debounced category loader: it reposts itself every 100 ms while the last selection is under
     * 500 ms old, then loads the chosen category once. With one selection at t=0 the runs at 100
     * to 500 ms repost and the run near 600 ms loads the list.
     */
    public Runnable showSampleRunnable = new Runnable() {
        @Override
        public void run() {
            try {

                // Repost only while no load has happened yet in this loop; once sampleShown is
                // true, stray runs simply return.
                if (SystemClock.uptimeMillis() - lastCategorySelectTime <= 500) {
                    if (sampleShown == false) {
                        Handler slideHandler = new Handler();
                        slideHandler.postDelayed(showSampleRunnable, 100);
                    }
                    return;
                }
                // Marking the loop finished before loading means a later selection starts a fresh
                // loop; sampleImg stays visible during the wait and is hidden here.
                sampleShown = true;
                sampleImg.setVisibility(View.GONE);

                try {
                    // In full screen nothing is loaded, but sampleShown is already set, so the
                    // category selected while in full screen is not loaded later.
                    if (fullScreen)
                        return;

                    loadingChannels = true;
                    // The list is cleared before branching, so for a PIN-protected group it stays
                    // empty until showPinDialog receives the correct PIN.
                    channels.clear();

                    // Favourites are rebuilt from the store on each load; entries without the
                    // expiryDateKey prefix or whose remaining text is not in Channel.channelsById
                    // are skipped, and favouriteChannelNames is rebuilt alongside.
                    if (selectedCategoryIndex == 0) {
                        ChannelStore.favouriteChannelNames.clear();
                        favouriteMode = true;
                        // Get Favourites
                        for (String ch : favouritesStore.getFavourites()) {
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
                        chanList.invalidate();
                        chanList.setSelection(0);
                    } else {
                        favouriteMode = false;

                        Log.d("IjkClassicTvPlayerAct", "run: else called...");
                        // If no group has this name, the dereference below throws and the catch
                        // returns without touching selectedChannel or the counter.
                        ChannelGroup group = ChannelStore.findGroupByName(categories.get(selectedCategoryIndex));
                        // Names containing "adult" in any case, or "top xxx", go through
                        // showPinDialog, which adds the channels only after the correct PIN.
                        if (group.name.toLowerCase().contains("adults") || group.name.toLowerCase().contains("adult") || group.name.toLowerCase().contains("top xxx"))
                            showPinDialog(group);
                        else {
                            channels.addAll(group.channels);
                            channelAdapter.notifyDataSetChanged();
                            chanList.invalidate();
                            chanList.setSelection(0);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    return;
                }
                try {
                    // On an empty list selectedChannel keeps its previous value rather than
                    // becoming null.
                    if (!channels.isEmpty())
                        selectedChannel = channels.get(0);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                try {
                    // channelPosition still holds the previous selection here until the channel
                    // list's selection listener updates it.
                    channelTotal = channels.size();

                    if (channelsCount != null) {
                        channelsCount.setText("(" + channelPosition + " / " + channelTotal + ")");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };
    private static final String TAG = "IjkClassicTvPlayerAct";

    public boolean activityDestroyed;
    /**
     * Shows the current time followed by weekday, day, month and year, and reposts itself on
     * handler every 20 s until activityDestroyed is set; onCreate writes the first value and posts
     * the first run on a separate Handler.
     */
    public Runnable clockRunnable = new Runnable() {

        @Override
        public void run() {
            try {
                Calendar c = Calendar.getInstance();
                SimpleDateFormat mdformat = new SimpleDateFormat("HH:mm");
                SimpleDateFormat mdformat2 = new SimpleDateFormat("EEEE, dd. MMMM yyyy");
                if (vodDateTime != null)
                    vodDateTime.setText(mdformat.format(c.getTime()) + " | " + mdformat2.format(c.getTime()));

                if (!activityDestroyed)
                    handler.postDelayed(clockRunnable, 20 * 1000);

            } catch (Exception e) {
                Log.d("PlayerLog", "Exception in setTime");
            }
        }
    };
    public long lastInteractionTime;
    public boolean overlayHidden = false;
    /**
     * Polls once a second and hides the info overlay and the EPG panel after more than 5 s without
     * interaction. With an interaction at t=0 the checks at 1 to 5 s repost, since 5000 is not
     * greater than 5000, and the check at 6 s hides.
     */
    public Runnable hideOverlayRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                if (SystemClock.uptimeMillis() - lastInteractionTime > 5000) {
                    overlayHidden = true;

                    if (channelInfoLayout != null)
                        channelInfoLayout.setVisibility(View.GONE);
                    hideEpgLayout();
                } else {
                    // Polling stops once overlayHidden is true, which the info key also sets so
                    // that an overlay opened by that key stays up.
                    if (overlayHidden == false) {
                        Handler slideHandler = new Handler();
                        slideHandler.postDelayed(hideOverlayRunnable, 1000);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };
    /**
     * Display order of categories: index 0 is always "FAVORITE" after onCreate, and names in
     * AppState.movieNames are removed from it.
     */
    public Vector<String> categories = new Vector();
    /**
     * Adult-named groups that were not in the stored order; onCreate appends them after the stored
     * order so they end up last.
     */
    public Vector<String> adultCategories = new Vector();
    /**
     * Static so that the FavouritesDb created by the first onCreate is reused by later instances.
     */
    public static FavouritesDb favouritesStore = null;


    /**
     * Opens the category panel, selects index 1 (the first group after "FAVORITE") and fills the
     * channel list from that group. It also creates channelAdapter, choosing the row layout by TV
     * mode, so it must run before anything calls notifyDataSetChanged. With fewer than two
     * categories get(1) throws and the remaining steps are skipped.
     */
    public final void showChannelPanel() {
        try {
            channels.clear();
            catListLayout.setVisibility(View.VISIBLE);
            Animation slideUp2 = AnimationUtils.loadAnimation(getApplicationContext(),
                    R.anim.tvlist_zoom_in);
            chanListLayout.startAnimation(slideUp2);
            Animation slideUp = AnimationUtils.loadAnimation(getApplicationContext(),
                    R.anim.bottom_up);

            catListLayout.startAnimation(slideUp);

            catList.requestFocus();
            // Index 1 rather than 0 so the favourites row is not the initial selection.
            catList.setSelection(1);

            ChannelGroup group = ChannelStore.findGroupByName(categories.get(1));
            channels.addAll(group.channels);
            channelTotal = group.channels.size();

            UiModeManager manager = (UiModeManager) getSystemService(UI_MODE_SERVICE);
            if (HomeActivity.isTvMode(manager, displayMetrics.densityDpi)) {
                channelAdapter = new ChannelListAdapter(this, R.layout.text_item_androidtv, channels);
            } else {
                channelAdapter = new ChannelListAdapter(this, R.layout.text_item7, channels);
            }
            channelAdapter.notifyDataSetChanged();
            chanList.setAdapter(channelAdapter);
            // currentIndex becomes 0 although nothing plays yet, so the first playNextChannel in
            // full screen goes to position 1.
            if (group.channels != null && !group.channels.isEmpty())
                currentIndex = 0;

        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Starts playing a channel: it resets the progress views, cancels pending retries, builds the
     * stream URL and hands it to a background ResolveRedirectTask, then updates the info overlay.
     * A null channel does nothing except clearing goFullScreenOnPlay.
     */
    public void playChannel(final Channel ch) {
        if (ch != null) {

            final String name = ch.name;

            String chnumber = ch.number;
            String chid = "";
            if (curProgDuration != null)
                curProgDuration.setVisibility(View.INVISIBLE);
            if (progressBar2 != null)
                progressBar2.setProgress(0);

            playbackError = false;
            // Cancels any retry still queued for the previous channel so it cannot restart
            // playback after this switch.
            handler.removeCallbacks(replayRunnable);
            chid = ch.streamId;

            // The URL is base / username / password / channel id. The two middle parts
            // are copied from AppConstants.currentUsername and currentPassword in onCreate.
            String url = AppConstants.serverUrl + "/" + username + "/" + password + "/" + chid;
            // Stored before the thread starts so that the task's UI callback can compare against
            // it.
            pendingStreamUrl = url;

            // The redirect lookup uses HttpURLConnection, which Android does not allow on the main
            // thread, so it runs on its own thread and posts back through runOnUiThread.
            Thread t = new Thread(new ResolveRedirectTask(this, url));
            t.start();

            Log.d("PlayerLog", "ijkVideoView Actually Starts ");

            // Set right away, before the stream starts, so that retries, the EPG return and
            // onRestart target this channel.
            currentChannel = ch;

            try {
                if (Build.VERSION.SDK_INT == 19) {
                } else {
                }

            } catch (Exception e) {
                e.printStackTrace();
            }

            channelFullName.setText(chnumber + ". " + name);
            try {
                // Loads a fixed drawable into the logo view, not the channel's own logo field.
                Picasso imgLoader = Picasso.with(IjkClassicTvPlayerActivity.this);
                imgLoader.load(R.drawable.placefinal2)
                        .into(channelLogo, null);
            } catch (Exception e) {
                e.printStackTrace();
            }

            if (timeshiftLogo != null) {
                // A tvArchive value of "0" hides the timeshift logo; any other value shows it.
                if (!ch.tvArchive.equals("0")) {
                    timeshiftLogo.setVisibility(View.VISIBLE);
                } else {
                    timeshiftLogo.setVisibility(View.GONE);
                }
            }

            if (goFullScreenOnPlay) {
                enterFullScreen();
            }
            Log.d("PlayerLog", "at the end of play LiveChannels ");
        }
        goFullScreenOnPlay = false;
    }


    /**
     * Rebuilds ChannelStore.favouriteChannelNames from the favourites store. Only the exact value "yes"
     * (ignoring case) also refreshes the channel list. A null argument throws, and the exception
     * is caught.
     */
    public final void refreshFavourites(String updateList) {
        try {
            if (favouritesStore != null) {
                ChannelStore.favouriteChannelNames.clear();
                Log.d(TAG, "updateFavouriteChNameList: clear...");
                for (String channel : favouritesStore.getFavourites()) {
                    try {
                        if (channel.startsWith(AppConstants.expiryDateKey)) {
                            Channel clntChanl = null;
                            if (Channel.channelsById.get(channel.substring(AppConstants.expiryDateKey.length())) != null)
                                clntChanl = Channel.channelsById.get(channel.substring(AppConstants.expiryDateKey.length()));
                            // Favourites whose key is no longer in Channel.channelsById are skipped
                            // instead of adding a null name.
                            if (clntChanl == null)
                                continue;
                            ChannelStore.favouriteChannelNames.add(clntChanl.name);
                            Log.d(TAG, "updateFavouriteChNameList: please...");
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            if (updateList.equalsIgnoreCase("yes")) {
                Log.d(TAG, "updateFavouriteChIdsList: called... " + ChannelStore.favouriteChannelNames.size());
                channelAdapter.notifyDataSetChanged();
                chanList.invalidate();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Carries one URL through resolveRedirect on a background thread and back to the UI thread,
     * where it starts playback only if the URL is still the pending one.
     */
    public class ResolveRedirectTask implements Runnable {
        public IjkClassicTvPlayerActivity activity;
        public String url;

        public ResolveRedirectTask(IjkClassicTvPlayerActivity activity, String url) {
            this.activity = activity;
            this.url = url;
        }

        @Override
        public void run() {
            final String resolvedUrl = activity.resolveRedirect(url);
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // resolveRedirect falls back to the unresolved URL on any failure, so playback
                    // is attempted unless a newer channel was requested meanwhile.
                    if (url.equals(activity.pendingStreamUrl))
                        activity.startPlayback(resolvedUrl);
                }
            });
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        isTablet = getResources().getBoolean(R.bool.isTablet);

        displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        Log.d(TAG, "onCreate: " + isTablet + " " + displayMetrics.densityDpi + " " + displayMetrics.density + " " + displayMetrics.widthPixels + " " + displayMetrics.heightPixels);

        UiModeManager manager = (UiModeManager) getSystemService(UI_MODE_SERVICE);
        if (HomeActivity.isTvMode(manager, displayMetrics.densityDpi)) {
            setContentView(R.layout.activity_ijk_classic_tv_player_tv);
        } else {
            setContentView(R.layout.activity_ijk_classic_tv_player);
        }
        // Tablets also hide the action bar and enter immersive mode; both branches keep the screen
        // on and use full-screen window flags.
        if (isTablet) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            getWindow().getDecorView().setSystemUiVisibility(View.GONE);

            ActionBar ab = getActionBar();
            if (ab != null)
                ab.hide();
            applyImmersiveMode();
        } else {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        try {
            topRelativeLayout = findViewById(R.id.top_relative_layout);
            // The background image loads asynchronously; a solid color from resources is shown
            // while it loads and if it fails.
            Glide.with(IjkClassicTvPlayerActivity.this).load(R.drawable.back111).into(new CustomTarget() {
                @Override
                public void onResourceReady(Object resource, Transition transition) {
                    Drawable drawable = (Drawable) resource;
                    topRelativeLayout.setBackground(drawable);
                }

                @Override
                public void onLoadStarted(Drawable placeholder) {
                    topRelativeLayout.setBackgroundColor(ContextCompat.getColor(IjkClassicTvPlayerActivity.this, R.color.colorSettingBackground));
                }

                @Override
                public void onLoadFailed(Drawable errorDrawable) {
                    topRelativeLayout.setBackgroundColor(ContextCompat.getColor(IjkClassicTvPlayerActivity.this, R.color.colorSettingBackground));
                }

                @Override
                public void onLoadCleared(Drawable placeholder) {

                }
            });
        } catch (Exception e) {
            topRelativeLayout.setBackgroundColor(ContextCompat.getColor(IjkClassicTvPlayerActivity.this, R.color.colorSettingBackground));
            e.printStackTrace();
        }

        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);

        Log.d(TAG, "metrics density: " + metrics.density);

        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        // Heights between 1000 and 1400 are snapped to 1080 and those between 650 and 800 to 720,
        // so 1200 becomes 1080, 768 becomes 720 and 900 is kept as measured.
        screenHeight = wm.getDefaultDisplay().getHeight();
        Log.d(TAG, "Height: " + screenHeight);
        if (screenHeight > 1000 && screenHeight < 1400)
            this.screenHeight = 1080;
        else if (screenHeight > 650 && screenHeight < 800)
            this.screenHeight = 720;

        screenWidth = wm.getDefaultDisplay().getWidth();

        Log.d(TAG, "Width: " + screenWidth);
        // Widths between 1850 and 2000 are snapped to 1920 and those between 1200 and 1350 to
        // 1280, so 1280 stays 1280 and 1024 is kept.
        if (screenWidth > 1850 && screenWidth < 2000)
            this.screenWidth = 1920;
        else if (screenWidth > 1200 && screenWidth < 1350)
            this.screenWidth = 1280;

        // Labelled so the EDITGROUPS path can leave the block early; that break also skips the
        // final add of "FAVORITE", which that path inserts itself.
        loadCategories:
        try {
            ChannelStore.groupNameCache.clear();

            categoryDb = new PlayerCategoryDb(this);
            categoryOrderDb = new CategoryOrderDb(this);
            Vector<String> tempCatName = categoryOrderDb.getCategories(AppConstants.appKey);

            try {
                // When the intent has no extras, getExtras returns null, the exception is caught
                // and the normal reconciliation below runs.
                if (getIntent().getExtras().containsKey("EDITGROUPS")) {
                    String extstring = getIntent().getExtras().getString("EDITGROUPS", "");
                    if (extstring != null && !extstring.isEmpty()) {
                        categories.addAll(tempCatName);
                        categories.add(0, "FAVORITE");
                        for (String group : AppState.movieNames) {
                            categories.remove(group);
                        }
                        // the stored order is used as is
                        break loadCategories;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            // With no stored order, the table is seeded from the cached group names in their
            // current order.
            if (tempCatName.isEmpty()) {

                categories.clear();
                categoryOrderDb.clearTable(AppConstants.appKey);
                for (String name : ChannelStore.getCachedGroupNames()) {
                    categoryOrderDb.addCategory(name, AppConstants.appKey);
                    categories.add(name);
                }

            } else {
                // Reconciles the stored order with the live groups, rebuilding AppState.movieNames
                // from scratch.
                adultCategories.clear();
                categories.clear();
                AppState.movieNames.clear();

                // Stored names that no longer exist as live groups are dropped from the stored
                // order. The exception is names listed in "catptable" under appKey+name: those
                // stay stored but go into AppState.movieNames, which hides them from the list.
                for (String name : tempCatName) {
                    if (!ChannelStore.getCachedGroupNames().contains(name)) {
                        // The "catptable" list is read again for each stale name.
                        Vector<String> tempList = categoryDb.getCategories("catptable");
                        if (!tempList.contains(AppConstants.appKey + name)) {
                            categoryOrderDb.removeCategory(name, AppConstants.appKey);
                        } else {
                            AppState.movieNames.add(name);
                        }
                    }
                }

                // Reloads the stored order after the removals above so only surviving names are
                // kept.
                tempCatName.clear();
                tempCatName.addAll(categoryOrderDb.getCategories(AppConstants.appKey));

                // Rewrites the table as new non-adult groups, then the previous stored order, then
                // new adult groups. Stored [News, Sport] with live groups [News, Sport, Kids,
                // Adult X] becomes [Kids, News, Sport, Adult X].
                categoryOrderDb.clearTable(AppConstants.appKey);
                for (String name : ChannelStore.getCachedGroupNames()) {
                    if (!tempCatName.contains(name)) {
                        if (name.toLowerCase().contains("adults") || name.toLowerCase().contains("adult"))
                            adultCategories.add(name);
                        else
                            categoryOrderDb.addCategory(name, AppConstants.appKey);
                    }
                }

                for (String name : tempCatName) {
                    categoryOrderDb.addCategory(name, AppConstants.appKey);
                }

                for (String name : adultCategories) {
                    categoryOrderDb.addCategory(name, AppConstants.appKey);
                }
                categories.addAll(categoryOrderDb.getCategories(AppConstants.appKey));
                // Hidden names stay in the stored order but are removed from the displayed list.
                for (String group : AppState.movieNames) {
                    categories.remove(group);
                }
            }
            // Prepending "FAVORITE" shifts every group index by one, which is why the handlers
            // treat position 0 as favourites and showChannelPanel selects index 1.
            categories.add(0, "FAVORITE");
        } catch (Exception e) {
            e.printStackTrace();
        }
        viewingChannelName = (TextView) findViewById(R.id.viewing_channel_text);
        channelsCount = (TextView) findViewById(R.id.channels_count);

        timeshiftClockImg = (ImageView) findViewById(R.id.timeshift_clock_img);
        channelInfoLayout = findViewById(R.id.channel_info_layout);
        channelLogo = (ImageView) findViewById(R.id.channel_full_logo);
        channelFullName = (TextView) findViewById(R.id.channel_full_name);
        TextView channelFullProgram = (TextView) findViewById(R.id.channel_full_program);

        channelsCategory = (TextView) findViewById(R.id.channels_category);
        channelsFullCategory = (TextView) findViewById(R.id.channels_full_category);
        channelQuality = (TextView) findViewById(R.id.channels_quality);

        TextView channelFullEpgCurProgram = (TextView) findViewById(R.id.channel_full_epg_cur_program);
        TextView channelFullEpgCurProgramDesc = (TextView) findViewById(R.id.channel_full_epg_cur_program_desc);
        TextView viewingChannelProgram = (TextView) findViewById(R.id.viewing_channel_program);
        TextView viewingChannelDesc = (TextView) findViewById(R.id.viewing_channel_desc);
        TextView currentProgramDateTime = (TextView) findViewById(R.id.current_program_date_time);
        TextView channelNextFullProgram = (TextView) findViewById(R.id.channel_next_full_program);
        TextView nextProgramDateTime = (TextView) findViewById(R.id.next_program_date_time);
        curProgDuration = (TextView) findViewById(R.id.cur_prog_duration);

        channelFullEpgLayout = (LinearLayout) findViewById(R.id.channel_full_epg_layout);
        channelFullEpgLayout.setVisibility(View.GONE);

        progressBar = (SeekBar) findViewById(R.id.progressBar);
        progressBar.setProgress(0);
        progressBar.setMax(100);

        progressBar2 = (SeekBar) findViewById(R.id.progressBar2);
        progressBar2.setProgress(0);
        progressBar2.setMax(100);

        TextView secForward = (TextView) findViewById(R.id.sec_forward);
        forwardBackwardLayout = (LinearLayout) findViewById(R.id.forward_backward_layout);
        forwardBackwardLayout.setVisibility(View.GONE);

        try {
            skipSelectionRestore = false;
            returningFromEpg = false;
            // The credentials are copied once here; playChannel reads these fields when building
            // the URL.
            username = AppConstants.currentUsername;
            password = AppConstants.currentPassword;
            favouriteMode = false;
            categorySelectedOnce = false;

            if (favouritesStore == null)
                favouritesStore = new FavouritesDb(this);

            // Fills ChannelStore.favouriteChannelNames before any list is shown. "no" skips the adapter
            // refresh, since there is no adapter yet.
            refreshFavourites("no");

            videoView = (IjkVideoView) findViewById(R.id.video_window);

            videoView.clearFocus();
            videoView.setFocusable(false);

            // Once a stream is prepared, the resolution and a quality label are shown, and an info
            // listener is attached to that player to manage stall retries.
            videoView.setOnPreparedListener(new IMediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(IMediaPlayer mp) {
                    try {
                        if (channelResolution != null) {
                            resolutionText = mp.getVideoWidth() + " x " + mp.getVideoHeight();
                            channelResolution.setText(resolutionText);
                        }
                        try {
                            // The label comes from the video width through
                            // StalkerProtocol.qualityLabel, with "  HEVC" added when the channel
                            // name contains "HEVC".
                            String quality = StalkerProtocol.qualityLabel(mp.getVideoWidth());
                            String moreQuality = quality;
                            if (currentChannel.name.contains("HEVC")) {
                                moreQuality = moreQuality + "  HEVC";
                            }
                            channelQuality.setText(moreQuality);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    mp.setOnInfoListener(new IMediaPlayer.OnInfoListener() {
                        @Override
                        public boolean onInfo(IMediaPlayer mp, int what, int extra) {
                            // Rendering start or buffering end cancels a pending replay, while
                            // buffering start schedules one in 20 s, so a stall that lasts longer
                            // than 20 s restarts the channel.
                            switch (what) {
                                case IMediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START:
                                case IMediaPlayer.MEDIA_INFO_AUDIO_RENDERING_START:
                                case IMediaPlayer.MEDIA_INFO_BUFFERING_END:
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            handler.removeCallbacks(replayRunnable);
                                        }
                                    });
                                    break;

                                case IMediaPlayer.MEDIA_INFO_BUFFERING_START:
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            handler.postDelayed(replayRunnable, 20 * 1000);
                                        }
                                    });
                                    break;
                            }
                            Log.d("CHANNEL", "\n\n========= onInfo " + "what=" + what + " extra=" + extra);
                            return false;
                        }
                    });
                }
            });

            // Marks the error and schedules a replay in 4 s. If the info overlay is hidden it is
            // shown for 2 s, and the system UI is hidden again 3 s later.
            videoView.setOnErrorListener(new IMediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(IMediaPlayer mp, int what, int extra) {
                    playbackError = true;
                    handler.postDelayed(replayRunnable, 4000);
                    if (channelInfoLayout.getVisibility() == View.GONE) {
                        channelInfoLayout.setVisibility(View.VISIBLE);
                        Handler slideHandler = new Handler();
                        slideHandler.postDelayed(new Runnable() {

                            @Override
                            public void run() {
                                channelInfoLayout.setVisibility(View.GONE);
                                hideEpgLayout();
                            }
                        }, 2000);
                    }
                    Log.d("CHANNEL", "\n\n========= onError " + "what=" + what + " extra=" + extra);
                    IjkClassicTvPlayerActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            Handler slideHandler = new Handler();
                            slideHandler.postDelayed(new Runnable() {

                                @Override
                                public void run() {
                                    HomeActivity.hideSystemUi(IjkClassicTvPlayerActivity.this);
                                }
                            }, 3000);
                        }
                    });

                    return false;
                }
            });

            // A normal end of stream replays the same channel after 200 ms, but not when an error
            // was reported first.
            videoView.setOnCompletionListener(new IMediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(IMediaPlayer mp) {
                    Log.d("CHANNEL", "\n\n========= onCompletion " + playbackError);
                    if (playbackError == false) {
                        handler.postDelayed(replayRunnable, 200);
                    }
                }
            });

            // A tap on the video toggles between the small window and full screen.
            videoView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (fullScreen == false)
                        enterFullScreen();
                    else
                        exitFullScreen();
                }
            });


            catList = (ListView) findViewById(R.id.cat_list);
            chanList = (ListView) findViewById(R.id.chan_list);


            catListLayout = (RelativeLayout) findViewById(R.id.cat_list_layout);
            chanListLayout = (RelativeLayout) findViewById(R.id.chan_list_layout);
            sampleImg = (ImageView) findViewById(R.id.sample_img);

            channelResolution = (TextView) findViewById(R.id.channel_resolution);
            timeshiftLogo = (ImageView) findViewById(R.id.timeshift_logo);

            videoViewLayout = (RelativeLayout) findViewById(R.id.video_view_rl);

            try {
                vodDateTime = (TextView) findViewById(R.id.vod_date_time);

                // Writes the time once now, because clockRunnable's first run comes only 20 s
                // later.
                Calendar c = Calendar.getInstance();

                SimpleDateFormat mdformat = new SimpleDateFormat("HH:mm");
                SimpleDateFormat mdformat2 = new SimpleDateFormat("EEEE, dd. MMMM yyyy");

                vodDateTime.setText(mdformat.format(c.getTime()) + " | " + mdformat2.format(c.getTime()));

                Handler fixTime = new Handler();
                fixTime.postDelayed(clockRunnable, 20 * 1000);
            } catch (Exception e) {
                e.printStackTrace();
            }

            int browserVersion = Build.VERSION.SDK_INT;

            // D-pad right on the category list selects the first channel, moves focus to the
            // channel list and hides the category panel with animations; returning false leaves
            // the key to other handlers too.
            catList.setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT && event.getAction() == KeyEvent.ACTION_DOWN) {
                        try {
                            Log.d(TAG, "onKey: calls");
                            chanList.setSelection(0);
                            chanList.requestFocus();
                            catListLayout.setVisibility(View.GONE);
                            Animation slideUp2 = AnimationUtils.loadAnimation(getApplicationContext(),
                                    R.anim.tvlist_zoom_out);
                            chanListLayout.startAnimation(slideUp2);
                            Animation slideUp = AnimationUtils.loadAnimation(getApplicationContext(),
                                    R.anim.bottom_down);
                            catListLayout.startAnimation(slideUp);

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    return false;
                }
            });


            // D-pad right on the channel list opens the EPG screen for selectedChannel with
            // duration set to timeShift times 24, so a timeShift of "3" sends 72. A non-numeric
            // timeShift throws, is caught and no screen opens.
            chanList.setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT && event.getAction() == KeyEvent.ACTION_DOWN) {
                        try {
                            if (selectedChannel != null) {
                                returningFromEpg = true;
                                Log.d(TAG, "onKey: calls " + selectedChannel.timeShift + " " + selectedChannel.streamId);

                                int timeShift = Integer.parseInt(selectedChannel.timeShift);
                                int duration = timeShift * 24;
                                Intent intent = new Intent(IjkClassicTvPlayerActivity.this, EpgListingsActivity.class);
                                intent.putExtra("chid", selectedChannel.streamId);
                                intent.putExtra("duration", duration);
                                intent.putExtra("logo", selectedChannel.logo);
                                startActivityForResult(intent, REQUEST_CODE_EPG);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    } else if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
                        event.getAction();
                    }
                    return false;
                }
            });


            // The category adapter is chosen by TV mode and must be set before showChannelPanel
            // selects index 1.
            channels.clear();
            if (HomeActivity.isTvMode(manager, metrics.densityDpi)) {
                CategoryLockAdapter categoryAdapter = new CategoryLockAdapter(this, categories);
                catList.setAdapter(categoryAdapter);
            } else {
                SecondaryCategoryAdapter categoryAdapter = new SecondaryCategoryAdapter(this, categories);
                catList.setAdapter(categoryAdapter);
            }
            Log.d(TAG, "Fresh Load: 5");
            showChannelPanel();
            // Updates the category labels, then starts or extends the debounced load. The first
            // selection event only sets categorySelectedOnce, because showChannelPanel has already
            // filled the list for the initial category.
            catList.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    try {

                        Log.d(TAG, "onItemSelected: catlist...");

                        TextView catName = (TextView) view.findViewById(R.id.cat_name);

                        if (catName != null && channelsCategory != null && channelsFullCategory != null) {
                            if (position == 0) {
                                channelsCategory.setText(" | Favourite");
                                channelsFullCategory.setText("Group |  Favourite");
                            } else {
                                channelsCategory.setText(" | " + catName.getText().toString());
                                channelsFullCategory.setText("Group | " + catName.getText().toString());
                            }
                        }

                        if (categorySelectedOnce) {
                            selectedCategoryIndex = position;

                            // A visible sampleImg means a debounce loop is already running, so
                            // only the selection time is refreshed; otherwise a new loop is
                            // started.
                            if (sampleImg.getVisibility() == View.VISIBLE) {
                                lastCategorySelectTime = SystemClock.uptimeMillis();
                            } else {
                                sampleShown = false;
                                Handler slideHandler = new Handler();
                                slideHandler.postDelayed(showSampleRunnable, 100);
                                lastCategorySelectTime = SystemClock.uptimeMillis();
                                sampleImg.setVisibility(View.VISIBLE);
                            }
                        }
                        categorySelectedOnce = true;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });


            // A click loads the category at once, following the same steps as showSampleRunnable
            // but without the 500 ms wait.
            catList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    try {
                        if (fullScreen)
                            return;

                        selectedCategoryIndex = position;

                        loadingChannels = true;
                        channels.clear();

                        if (position == 0) {
                            ChannelStore.favouriteChannelNames.clear();
                            favouriteMode = true;
                            // Get Favourites
                            for (String ch : favouritesStore.getFavourites()) {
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
                            chanList.invalidate();
                            chanList.setSelection(0);
                        } else {
                            favouriteMode = false;
                            Log.d(TAG, "run: else called...");
                            ChannelGroup group = ChannelStore.findGroupByName(categories.get(selectedCategoryIndex));
                            if (group.name.toLowerCase().contains("adults") || group.name.toLowerCase().contains("adult") || group.name.toLowerCase().contains("top xxx"))
                                showPinDialog(group);
                            else {
                                channels.addAll(group.channels);
                                channelAdapter.notifyDataSetChanged();
                                chanList.invalidate();
                                chanList.setSelection(0);
                            }
                        }

                        try {
                            if (!channels.isEmpty())
                                selectedChannel = channels.get(0);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        try {
                            channelTotal = channels.size();

                            if (channelsCount != null) {
                                channelsCount.setText("(" + channelPosition + " / " + channelTotal + ")");
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
            });

            // In full screen a click only leaves full screen, and it is ignored while a long press
            // is open. A click on the channel already playing goes to full screen if it is playing
            // or resumes it if not; any other channel becomes currentIndex and is played.
            chanList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    try {
                        if (fullScreen) {
                            exitFullScreen();
                            return;
                        }

                        if (longPressing)
                            return;
                        Channel channel = channels.get(position);
                        // The match compares number plus contained name or the whole name ignoring
                        // case, so a channel is matched by its name alone even when the numbers
                        // differ.
                        if (channel != null && currentChannel != null && (currentChannel.number != null && (currentChannel.number.equalsIgnoreCase(channel.number) && currentChannel.name.toLowerCase().contains(channel.name.toLowerCase())) || (currentChannel.name.equalsIgnoreCase(channel.name)))) {
                            boolean isPlaying = videoView.isPlaying();
                            if (isPlaying)
                                enterFullScreen();
                            else
                                videoView.start();
                            return;
                        }

                        Log.d("PlayerLog", "ijkVideoView Starts ");
                        currentIndex = position;

                        Channel ch = channels.get(position);
                        playChannel(ch);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });


            // Keeps selectedChannel, the one-based counter, the timeshift clock icon and the name
            // label in step with the focused row.
            chanList.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    try {
                        Channel selected_channel = channels.get(position);
                        selectedChannel = selected_channel;

                        try {
                            channelPosition = position + 1;
                            if (channelsCount != null) {
                                channelsCount.setText("(" + channelPosition + " / " + channelTotal + ")");
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        if (selectedChannel != null && timeshiftClockImg != null) {
                            if (!selectedChannel.tvArchive.equals("0")) {
                                timeshiftClockImg.setVisibility(View.VISIBLE);
                            } else {
                                timeshiftClockImg.setVisibility(View.GONE);
                            }
                        }

                        viewingChannelName.setText(selected_channel.name);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });

            // Opens a favourites dialog for the long-pressed channel. longPressing stays true
            // until one of its buttons clears it, and cancel is not possible by touching outside
            // or with back, since setCancelable(false) is called.
            chanList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

                @Override
                public boolean onItemLongClick(AdapterView<?> parent, View view,
                                               int position, long id) {
                    Log.d("PlayerLog", "long click pressed");
                    longPressing = true;
                    Channel channel = channels.get(position);
                    longPressChannelName = channel.name;

                    final Dialog dialog = new Dialog(IjkClassicTvPlayerActivity.this);
                    LayoutInflater inflater = getLayoutInflater();
                    View dialogLayout = inflater.inflate(R.layout.app_fav_dialog, null);

                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    dialog.setContentView(dialogLayout);
                    try {
                        dialog.getWindow().setBackgroundDrawableResource(
                                android.R.color.transparent);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    TextView text = (TextView) dialogLayout.findViewById(R.id.fav_text);
                    Button ok = (Button) dialogLayout.findViewById(R.id.dialog_okay);
                    Button cancel = (Button) dialogLayout.findViewById(R.id.dialog_cancel);
                    // Favourite entries are keyed by AppConstants.expiryDateKey plus the channel
                    // name.
                    if (favouriteMode) {
                        ok.setText("Remove");

                        text.setText("Do you want to remove channel " + longPressChannelName + " from Favorite?");
                        dialog.setCancelable(false);

                        ok.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                try {
                                    favouritesStore.removeFavourite(AppConstants.expiryDateKey + longPressChannelName);
                                    channels.clear();
                                    ChannelStore.favouriteChannelNames.clear();
                                    for (String chid : favouritesStore.getFavourites()) {
                                        if (chid.startsWith(AppConstants.expiryDateKey)) {
                                            if (Channel.channelsById.get(chid.substring(AppConstants.expiryDateKey.length())) != null) {
                                                channels.add(Channel.channelsById.get(chid.substring(AppConstants.expiryDateKey.length())));
                                                ChannelStore.favouriteChannelNames.add(Channel.channelsById.get(chid.substring(AppConstants.expiryDateKey.length())).name);
                                            }
                                        }
                                    }

                                    Log.d(TAG, "onClick: " + channels.size());
                                    channelAdapter.notifyDataSetChanged();
                                    chanList.invalidate();
                                    catList.clearFocus();
                                    Toast.makeText(getBaseContext(), "Removed From Favorites.", Toast.LENGTH_LONG).show();
                                    longPressing = false;
                                    if (dialog.isShowing()) {
                                        dialog.dismiss();
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }

                        });
                        cancel.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                try {
                                    longPressing = false;
                                    if (dialog.isShowing()) {
                                        dialog.dismiss();
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        });

                        dialog.show();

                    } else {
                        // Outside favourites mode the same button adds or removes depending on
                        // whether the key is already stored, checked again when it is pressed.
                        if (favouritesStore.getFavourites().contains(AppConstants.expiryDateKey + longPressChannelName)) {
                            ok.setText("Remove");
                            text.setText("Do you want to remove channel " + longPressChannelName + " from Favourite?");

                        } else {
                            ok.setText("Add");
                            text.setText("Do you want to add channel " + longPressChannelName + " to Favourite?");

                        }
                        dialog.setCancelable(false);

                        ok.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                try {
                                    if (favouritesStore.getFavourites().contains(AppConstants.expiryDateKey + longPressChannelName)) {
                                        favouritesStore.removeFavourite(AppConstants.expiryDateKey + longPressChannelName);
                                        Toast.makeText(getBaseContext(), "Removed From Favourites.", Toast.LENGTH_LONG).show();
                                    } else {
                                        Log.d("PlayerLog", "channel is added to Db " + AppConstants.expiryDateKey.length() + " " + AppConstants.expiryDateKey + longPressChannelName);
                                        favouritesStore.addFavourite(AppConstants.expiryDateKey + longPressChannelName);
                                        Toast.makeText(getBaseContext(), "Added To Favourites.", Toast.LENGTH_LONG).show();
                                    }
                                    // refreshFavourites("yes") rebuilds
                                    // ChannelStore.favouriteChannelNames and redraws the list so
                                    // the change shows without reloading the category.
                                    refreshFavourites("yes");
                                    longPressing = false;
                                    if (dialog.isShowing()) {
                                        dialog.dismiss();
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                        cancel.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                try {
                                    longPressing = false;
                                    if (dialog.isShowing()) {
                                        dialog.dismiss();
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        });

                        dialog.show();

                    }
                    return false;
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_DPAD_UP && fullScreen) {
            playNextChannel();
        } else if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN && fullScreen) {
            playPreviousChannel();
        } else if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT && !fullScreen) {
            if (catListLayout.getVisibility() == View.VISIBLE) {
                catListLayout.setVisibility(View.GONE);
                Animation slideUp2 = AnimationUtils.loadAnimation(getApplicationContext(),
                        R.anim.tvlist_zoom_out);
                chanListLayout.startAnimation(slideUp2);
                Animation slideUp = AnimationUtils.loadAnimation(getApplicationContext(),
                        R.anim.bottom_down);
                catListLayout.startAnimation(slideUp);

            } else {
                catListLayout.setVisibility(View.VISIBLE);
                Animation slideUp2 = AnimationUtils.loadAnimation(getApplicationContext(),
                        R.anim.tvlist_zoom_in);
                chanListLayout.startAnimation(slideUp2);
                Animation slideUp = AnimationUtils.loadAnimation(getApplicationContext(),
                        R.anim.bottom_up);
                catListLayout.startAnimation(slideUp);
                catList.requestFocus();
            }
        }
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (fullScreen) {
                if (channelInfoLayout.getVisibility() == View.VISIBLE) {
                    channelInfoLayout.setVisibility(View.GONE);
                    hideEpgLayout();
                } else {
                    exitFullScreen();
                }
                return true;
            } else {
                if (catListLayout.getVisibility() == View.VISIBLE) {
                    try {
                        Log.d(TAG, "onKey: calls");
                        chanList.setSelection(0);
                        chanList.requestFocus();

                        catListLayout.setVisibility(View.GONE);
                        Animation slideUp2 = AnimationUtils.loadAnimation(getApplicationContext(),
                                R.anim.tvlist_zoom_out);
                        chanListLayout.startAnimation(slideUp2);
                        Animation slideUp = AnimationUtils.loadAnimation(getApplicationContext(),
                                R.anim.bottom_down);
                        catListLayout.startAnimation(slideUp);

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    return true;
                }
                finish();
            }
        } else if (keyCode == KeyEvent.KEYCODE_MENU) {
            // no action
        } else if (keyCode == AppConstants.keySearch) {
            // no action
        } else if (keyCode == AppConstants.keyInfo) {
            // First press shows the info overlay and the EPG panel; a press with the EPG visible
            // hides both. Setting overlayHidden stops hideOverlayRunnable from reposting, so the
            // overlay stays until dismissed.
            if (fullScreen) {
                if (channelInfoLayout.getVisibility() == View.GONE) {
                    channelInfoLayout.setVisibility(View.VISIBLE);
                } else if (channelFullEpgLayout == null || channelFullEpgLayout.getVisibility() != View.GONE) {
                    channelInfoLayout.setVisibility(View.GONE);
                    hideEpgLayout();
                    return super.onKeyDown(keyCode, event);
                }
                if (channelFullEpgLayout != null)
                    channelFullEpgLayout.setVisibility(View.VISIBLE);
                overlayHidden = true;
                return super.onKeyDown(keyCode, event);
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    public final void hideEpgLayout() {
        if (channelFullEpgLayout != null)
            channelFullEpgLayout.setVisibility(View.GONE);
    }

    /**
     * Queues the channel positions after the selected row, at most 12 of them. With 50 channels
     * and row 10 selected, positions 11 to 22 are queued; with row 45 selected only 46 to 49 fit.
     * It then takes the first position off the queue, leaving the rest in the static queue.
     */
    public final void preloadEpgChunk() {
        try {
            if (chanList != null && channels != null) {
                if (channels.isEmpty()) {
                    return;
                }
                // With no selection the position is -1, so the queue starts from the top of the
                // list.
                int index = chanList.getSelectedItemPosition();
                int chSize = channels.size();
                int leftChSize = chSize - (index + 1);
                Log.d(TAG, "loadExitScreenEpgChunkPlease: " + chSize + " - " + (index + 1) + " = " + leftChSize);
                if (leftChSize >= 11) {
                    leftChSize = 11;
                }
                epgChunkQueue.clear();
                for (int i = (index + 1), count = 0; i < channels.size() && count <= leftChSize; i++, count++) {
                    epgChunkQueue.add(i);
                }
                Log.d(TAG, "loadExitScreenEpgChunkPlease: " + epgChunkQueue.size());
                Log.d(TAG, "loadExitScreenEpgChunkPlease: " + leftChSize);

                index = -1;
                if (!epgChunkQueue.isEmpty()) {
                    index = epgChunkQueue.poll();

                    if (index >= 0) {

                        Log.d(TAG, "loadFirstEpgChunkPlease: first one " + index);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Plays the next channel in the list, or replays the current one at the end, so with 20
     * channels and currentIndex 19 the same channel restarts. In full screen it shows the info
     * overlay and starts the 5 s hide poll if the overlay was hidden.
     */
    public void playNextChannel() {
        try {
            Channel ch;
            if (currentIndex + 1 < channels.size()) {
                currentIndex++;
                ch = channels.get(currentIndex);
            } else {
                ch = currentChannel;
            }

            playChannel(ch);

            if (fullScreen) {
                if (channelInfoLayout.getVisibility() == View.VISIBLE) {
                    // When the overlay is already up, refreshing lastInteractionTime only
                    // postpones the hide of a poll that is running.
                    lastInteractionTime = SystemClock.uptimeMillis();
                } else {
                    overlayHidden = false;
                    new Handler().postDelayed(hideOverlayRunnable, 1000);
                    lastInteractionTime = SystemClock.uptimeMillis();
                    channelInfoLayout.setVisibility(View.VISIBLE);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Mirrors playNextChannel: it steps back one position and replays the current channel at
     * position 0.
     */
    public void playPreviousChannel() {
        try {
            Channel ch;
            if (currentIndex - 1 >= 0) {
                currentIndex--;

                ch = channels.get(currentIndex);
            } else {
                ch = currentChannel;
            }
            playChannel(ch);
            if (fullScreen) {
                if (channelInfoLayout.getVisibility() == View.VISIBLE) {
                    lastInteractionTime = SystemClock.uptimeMillis();
                } else {
                    overlayHidden = false;
                    new Handler().postDelayed(hideOverlayRunnable, 1000);
                    lastInteractionTime = SystemClock.uptimeMillis();
                    channelInfoLayout.setVisibility(View.VISIBLE);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Asks for the parental PIN before showing a protected group. The trimmed input must equal
     * AppConstants.parentalPin; an empty field or a wrong PIN shows a toast and keeps the dialog
     * open, and cancel closes it, leaving the list that the caller cleared empty.
     */
    public void showPinDialog(final ChannelGroup group) {
        try {
            final Dialog dialog = new Dialog(IjkClassicTvPlayerActivity.this);
            LayoutInflater inflater = getLayoutInflater();
            View dialogLayout = inflater.inflate(R.layout.lock_dialog, null);

            final EditText pinField = dialogLayout.findViewById(R.id.lock_et);
            Button ok = dialogLayout.findViewById(R.id.lock_ok_button);
            Button cancel = dialogLayout.findViewById(R.id.lock_cancel_button);

            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(dialogLayout);

            try {
                dialog.getWindow().setBackgroundDrawableResource(
                        android.R.color.transparent);
            } catch (Exception e) {
                e.printStackTrace();
            }
            ok.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (pinField.getText().toString().equals("") || pinField.getText().toString().isEmpty()) {
                        Toast.makeText(IjkClassicTvPlayerActivity.this, "Field cannot be empty", Toast.LENGTH_SHORT).show();
                    } else if (!pinField.getText().toString().trim().equals(AppConstants.parentalPin)) {
                        Toast.makeText(IjkClassicTvPlayerActivity.this, "Incorrect Pin", Toast.LENGTH_SHORT).show();
                    } else {
                        // Only the correct PIN adds the group's channels, appending to the list
                        // the caller already cleared.
                        channels.addAll(group.channels);
                        channelAdapter.notifyDataSetChanged();
                        chanList.invalidate();
                        chanList.setSelection(0);
                        if (dialog.isShowing()) {
                            dialog.dismiss();
                        }
                    }
                }
            });
            cancel.setOnClickListener(new View.OnClickListener() {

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
     * Sends one request with a custom User-Agent and redirects turned off. For 301, 302 or 303 it
     * returns the Location header, and any other status returns the input URL unchanged. Any
     * exception also returns the input, and the connection is closed in every case.
     */
    public String resolveRedirect(String url) {
        HttpURLConnection conn = null;
        try {
            URL u = new URL(url);
            conn = (HttpURLConnection) u.openConnection();

            conn.setRequestProperty("User-Agent", "Logendoriz");
            conn.setInstanceFollowRedirects(false);
            conn.connect();

            conn.setReadTimeout(5000);
            int status = conn.getResponseCode();
            Log.v(TAG, " - Status: " + status);

            switch (status) {
                case HttpURLConnection.HTTP_OK:
                    break;
                case HttpURLConnection.HTTP_MOVED_PERM:
                case HttpURLConnection.HTTP_MOVED_TEMP:
                case HttpURLConnection.HTTP_SEE_OTHER:
                    String redir = conn.getHeaderField("Location");
                    // A Location starting with "/" is joined to the original protocol, host and port.
                    if (redir.startsWith("/")) {
                        // relative
                        redir = u.getProtocol() + "://" + u.getAuthority() + redir;
                    }
                    url = redir;
                    break;
                default:
                    Log.d(TAG, "- default call...");
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (conn != null)
                conn.disconnect();
        }
        return url;
    }

    /**
     * Stops the current stream if it is playing, then hands the URL to the player with the same
     * User-Agent header that resolveRedirect used.
     */
    public final void startPlayback(String url) {
        try {
            if (videoView.isPlaying()) {
                videoView.stopPlayback();
            }

            HashMap<String, String> headers = new HashMap<String, String>();
            headers.put("User-Agent", "Logendoriz");

            videoView.setVideoURI(Uri.parse(url), headers);
            videoView.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onActivityResult(int req, int res, Intent data) {
        super.onActivityResult(req, res, data);
        Log.d(TAG, "onActivityResult req=" + req + ", res=" + res);
        switch (req) {
            case REQUEST_CODE_EPG:
                returningFromEpg = false;
                playChannel(currentChannel);
                break;
            default:
                break;
        }
    }

    @Override
    public void onDestroy() {
        activityDestroyed = true;
        handler.removeCallbacks(replayRunnable);
        if (videoView != null) videoView.stopPlayback();
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();

        try {
            handler.removeCallbacks(replayRunnable);
            if (videoView != null)
                videoView.stopPlayback();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onRestart() {
        // Restarts the current channel after the activity returns to the foreground, except on the
        // EPG return, where onActivityResult does it.
        super.onRestart();

        if (!returningFromEpg) {
            if (currentChannel != null)
                playChannel(currentChannel);
            Log.d(TAG, "onRestart: called");
        }
    }


    /**
     * Enlarges the video view and its container to fill the parent with zero margins, gives the
     * video focus and makes both lists unfocusable so D-pad keys go to onKeyDown. It then shows
     * the info overlay and starts the hide poll if the overlay was hidden.
     */
    public void enterFullScreen() {
        fullScreen = true;
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);

        android.widget.RelativeLayout.LayoutParams l = (android.widget.RelativeLayout.LayoutParams) videoView.getLayoutParams();
        l.width = android.widget.RelativeLayout.LayoutParams.MATCH_PARENT;
        l.height = RelativeLayout.LayoutParams.MATCH_PARENT;
        l.alignWithParent = true;
        l.leftMargin = 0;
        l.topMargin = 0;
        l.rightMargin = 0;
        videoView.setLayoutParams(l);

        videoView.setFocusable(true);
        videoView.requestFocus();

        android.widget.RelativeLayout.LayoutParams l2 = (android.widget.RelativeLayout.LayoutParams) videoViewLayout.getLayoutParams();
        l2.width = android.widget.RelativeLayout.LayoutParams.MATCH_PARENT;
        l2.height = RelativeLayout.LayoutParams.MATCH_PARENT;
        l2.alignWithParent = true;
        l2.leftMargin = 0;
        l2.topMargin = 0;
        l2.rightMargin = 0;
        videoViewLayout.setLayoutParams(l2);

        catList.setFocusable(false);
        chanList.setFocusable(false);

        if (channelInfoLayout.getVisibility() == View.VISIBLE) {
            lastInteractionTime = SystemClock.uptimeMillis();
        } else {
            overlayHidden = false;
            new Handler().postDelayed(hideOverlayRunnable, 1000);
            lastInteractionTime = SystemClock.uptimeMillis();
            channelInfoLayout.setVisibility(View.VISIBLE);
        }
        applyImmersiveMode();
    }

    /**
     * Restores the list selection and queues the EPG preload unless skipSelectionRestore is set,
     * then shrinks the video to its window. TV mode uses 342 by 192 dp at left 594 and top 40,
     * otherwise 450 by 253 dp at 800 and 60; at density 2.0 the TV window is 684 by 384 px at
     * 1188, 80.
     */
    public void exitFullScreen() {
        fullScreen = false;

        if (!skipSelectionRestore) {
            try {
                // The size check skips selection when the list has fewer rows than currentIndex,
                // which happens after switching to a shorter category.
                if (currentIndex < channels.size()) {
                    chanList.setSelection(currentIndex);
                }
                preloadEpgChunk();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        skipSelectionRestore = false;
        UiModeManager manager = (UiModeManager) getSystemService(UI_MODE_SERVICE);
        android.widget.RelativeLayout.LayoutParams l = null;
        if (HomeActivity.isTvMode(manager, displayMetrics.densityDpi)) {
            DisplayMetrics metrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(metrics);

            l = (android.widget.RelativeLayout.LayoutParams) videoView.getLayoutParams();
            l.width = (int) (342 * metrics.density);
            l.height = (int) (192 * metrics.density);
            l.leftMargin = (int) (594 * metrics.density);
            l.topMargin = (int) (40 * metrics.density);
        } else {
            DisplayMetrics metrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(metrics);

            l = (android.widget.RelativeLayout.LayoutParams) videoView.getLayoutParams();
            l.width = (int) (450 * metrics.density);
            l.height = (int) (253 * metrics.density);
            l.leftMargin = (int) (800 * metrics.density);
            l.topMargin = (int) (60 * metrics.density);
        }

        channelInfoLayout.setVisibility(View.GONE);
        videoView.setLayoutParams(l);
        videoView.clearFocus();
        videoView.setFocusable(false);
        hideEpgLayout();

        android.widget.RelativeLayout.LayoutParams l2 = null;
        // The container uses the metrics captured in onCreate, while the video view above reads
        // fresh metrics; both use the same dp sizes.
        if (HomeActivity.isTvMode(manager, displayMetrics.densityDpi)) {
            l2 = (android.widget.RelativeLayout.LayoutParams) videoViewLayout.getLayoutParams();
            l2.width = (int) (342 * displayMetrics.density);
            l2.height = (int) (192 * displayMetrics.density);
            l2.leftMargin = (int) (594 * displayMetrics.density);
            l2.topMargin = (int) (40 * displayMetrics.density);
        } else {
            l2 = (android.widget.RelativeLayout.LayoutParams) videoViewLayout.getLayoutParams();
            l2.width = (int) (450 * displayMetrics.density);
            l2.height = (int) (253 * displayMetrics.density);
            l2.leftMargin = (int) (800 * displayMetrics.density);
            l2.topMargin = (int) (60 * displayMetrics.density);
        }
        videoViewLayout.setLayoutParams(l2);

        catList.setFocusable(true);
        chanList.setFocusable(true);

        // Focus goes back to the channel list so D-pad navigation resumes there after leaving full
        // screen.
        chanList.requestFocus();

        applyImmersiveMode();
    }


    /**
     * Hides the system bars through HomeActivity.hideSystemUi; it is called on entering and
     * leaving full screen and on tablets in onCreate.
     */
    public void applyImmersiveMode() {
        HomeActivity.hideSystemUi(IjkClassicTvPlayerActivity.this);
    }
}

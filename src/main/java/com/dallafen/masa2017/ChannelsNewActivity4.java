/*
 * Runs a channel browser and player: a category list, a paged channel grid, an IjkVideoView shown
 * small or fullscreen, and a short programme guide, all fed by StalkerProtocol calls. Page
 * requests go through queueDownload, which drops duplicates and runs one CategoryLoadTask at a
 * time; onMovieListDownloaded pops the finished request and starts the next. Playing goes through
 * playChannel, either directly or through a StreamUrlResolver thread that ends in playStream on
 * the UI thread. Guide fetchers post back to the UI thread, and player errors, stalls and
 * completions schedule retryRunnable. The channels vector, channelIndex and currentCategory are
 * the shared state most methods use.
 */
package com.dallafen.masa2017;

import android.app.ActionBar;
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
import android.view.MotionEvent;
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
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;


import app.common.util.text.LogHelper;
import app.ui.AppConstants;
import app.ui.AuthRunnable;
import app.ui.Category;
import app.ui.Channel;
import app.ui.ChannelListAdapter;
import app.ui.FavouritesDb;
import app.ui.AppState;
import app.ui.PinDialogCallback;
import app.ui.ScheduleList;
import app.ui.StalkerProtocol;
import app.ui.UnlockDialog;
import app.ui.SecondaryCategoryAdapter;



import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import tv.danmaku.ijk.media.player.IMediaPlayer;
import tv.danmaku.ijk.media.widget.IjkVideoView;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

/**
 * Implements PinDialogCallback so the UnlockDialog opened for a locked channel reports back
 * through onSubmit or onCancel. Most state lives in public instance fields that listeners, inner
 * tasks and fetcher threads read and write directly. The static fields (screen size,
 * favoritesStore, activityDestroyed) are shared by every instance of the class.
 */
public class ChannelsNewActivity4 extends Activity implements PinDialogCallback
{
    /**
     * Set in onCreate from the default display. Being static, they hold whatever the most recently
     * created activity wrote.
     */
    public static int screenHeight;
    public static int screenWidth;
    public ListView catList;
    public GridView chanList;
    /**
     * Created once, by the first category load or the first category click, and then reused.
     * Switching category only swaps its category field, so getCount and getView follow whichever
     * category was assigned last.
     */
    public ChannelAdapter channelAdapter;
    public ChannelListAdapter favoritesAdapter;
    public IjkVideoView videoView;
    /**
     * Main-thread handler for retryRunnable and the guide poll. Retries must be posted through it,
     * because playChannel and the rendering-start listener cancel them with
     * handler.removeCallbacks.
     */
    public Handler handler = new Handler();
    /**
     * Positions in this list match grid positions, and channelIndex and pendingIndex index into
     * it. CategoryLoadTask refills it on the UI thread when a page finishes. FavoriteLoadTask
     * replaces the whole reference, so other code must not hold on to the old list.
     */
    public Vector<Channel> channels = new Vector<Channel>();
    /**
     * Replays currentChannel. It is posted 20 s after buffering starts, 4 s after an error and 200
     * ms after a completion without error. playChannel, rendering start and buffering end remove
     * it. With currentChannel null, playChannel only clears pendingFullscreen.
     */
    public Runnable retryRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            playChannel(currentChannel);
        }
    };
    /**
     * True from a player error until the next playChannel. While it is true, the completion
     * listener schedules no extra retry, because the error listener already has.
     */
    public boolean playbackError;
    public Channel currentChannel;
    public Category currentCategory;
    public static FavouritesDb favoritesStore;
    /**
     * When true, the next exitFullscreen leaves the grid selection alone. exitFullscreen always
     * resets it to false afterwards, so it affects a single exit.
     */
    public boolean ignoreSelection = false;
    /**
     * Set by a grid long click and cleared by each button of the favourite dialog. Because the
     * long-click listener returns false, an item click can follow the long press; this flag makes
     * that click do nothing.
     */
    public boolean longPressing = false;
    /**
     * True while the favourites entry is shown. It stops CategoryLoadTask from replacing channels
     * with a category's list, makes the favourite dialog remove instead of add, and keeps
     * playNextChannel from queueing pages.
     */
    public boolean favoritesMode = false;
    /**
     * Whether a locked channel asks for the PIN. A correct PIN clears it, so later locked channels
     * play without asking until a category click or onCreate sets it back to true.
     */
    public boolean allowLockPrompt = true;
    /**
     * Grid position of the locked channel that is waiting for a PIN; onSubmit plays
     * channels.get(pendingIndex).
     */
    public int pendingIndex = 0;
    /**
     * When true, the next successful start also enters fullscreen. playChannel and playStream
     * clear it. The resolver path of playChannel returns before its reset, which leaves the flag
     * for playStream.
     */
    public boolean pendingFullscreen;
    /**
     * List position of the last category click. enterFullscreen skips page prefetching when it is
     * 1, the favourites entry.
     */
    public int categoryIndex = 0;
    public boolean fullscreen;
    public RelativeLayout mainLayout;
    public LinearLayout transBackLayout;
    public LinearLayout backArrowLayout;
    public ImageView backArrowIv;
    public ImageView nextButton;
    public ImageView prevButton;
    public TextView selectedChannelText;
    public TextView viewingChannelText;
    public TextView viewingChannelProgram;
    public TextView viewingChannelDesc;
    public View channelInfoLayout;
    public ImageView channelFullLogo;
    public TextView channelFullName;
    public TextView channelFullProgram;
    public TextView channelFullNumber;
    public DisplayMetrics displayMetrics;
    public boolean returnToHome;
    public String selectedChannelId;
    public Channel selectedChannel;
    public boolean downloading;
    public Thread loadThread;
    /**
     * Grid position of the channel picked by a click or by next/previous; -1 until the first pick.
     * It indexes channels, so channels must still hold that position when next or previous is
     * used.
     */
    public int channelIndex = -1;

    /**
     * Retry counters for the empty-result loops in StreamUrlResolver and CategoryLoadTask. Each
     * loop resets its own counter to 1 just before it begins.
     */
    public int linkRetryCount = 1;
    public int firstCategoryRetryCount = 1;
    public int pageRetryCount = 1;
    /**
     * Prefetch window used by enterFullscreen. chunkSize is five rows of currentCategory.rowLimit,
     * and chunkRemainder is nextIndex modulo chunkSize.
     */
    public int chunkSize;
    public int chunkRemainder;

    public Animation fadeOutAnim = null;
    public Animation fadeInAnim = null;
    public Handler uiHandler = null;

    /**
     * Hides the next, previous and back controls with the fade-out animation. The button and touch
     * listeners cancel and repost it on uiHandler, so each interaction restarts the 5 s delay.
     * Outside fullscreen it does nothing, and exitFullscreen hides the controls itself.
     */
    public Runnable hideControlsRunnable = new Runnable() {
        @Override
        public void run() {
            Log.d("LEE","here");
            if (fullscreen) {
                nextButton.startAnimation(fadeOutAnim);
                prevButton.startAnimation(fadeOutAnim);
                backArrowLayout.startAnimation(fadeOutAnim);
                nextButton.setVisibility(View.GONE);
                prevButton.setVisibility(View.GONE);
                backArrowLayout.setVisibility(View.GONE);
            }
        }
    };

    /**
     * infoTimedOut ends the infoHideRunnable chain once the overlay has been hidden.
     * lastTouchTime, in uptime ms, is refreshed on each channel switch and each fullscreen entry
     * to keep the overlay up longer.
     */
    public boolean infoTimedOut = false;
    public long lastTouchTime;
    /**
     * Checks about once a second whether more than 5 s have passed since lastTouchTime. Example:
     * lastTouchTime is uptime 10 000 ms. Checks up to 15 000 see at most 5000 elapsed and post
     * again. The check near 16 000 hides the overlay and sets infoTimedOut, which stops further
     * posts.
     */
    public Runnable infoHideRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                if (SystemClock.uptimeMillis() - lastTouchTime > 5000) {
                    infoTimedOut = true;
                    if (channelInfoLayout != null) {
                        channelInfoLayout.setVisibility(View.GONE);
                    }
                } else {
                    if (!infoTimedOut) {
                        (new Handler()).postDelayed(infoHideRunnable, 1000);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    public ArrayAdapter<String> epgAdapter;
    public ListView shortEpgList;

    // Refreshes the programme info of the playing channel once its guide is older than five minutes.
    public Runnable epgRefreshRunnable = new Runnable() {
        @Override
        public void run() {
            if (currentChannel != null && currentChannel.epg != null) {
                if (System.currentTimeMillis()-currentChannel.epg.lastUpdate.getTime() > 300000) {
                    new Thread(new FullEpgFetcher(ChannelsNewActivity4.this,
                            LogHelper.newBuilder("").append(currentChannel.id).toString(), currentChannel)).start();
                }
            }
            // This poll runs once a second for as long as the activity lives. It is posted through
            // handler, and onDestroy removes the pending post, which ends the chain.
            if (!activityDestroyed) {
                handler.postDelayed(epgRefreshRunnable, 1000);
            }
        }
    };

    public ChannelsNewActivity4() {
        new Category();
    }

    @Override
    public void onSubmit(String p) {
        try {
            if (p.equalsIgnoreCase(StalkerProtocol.parentPassword)) {
                Channel c = channels.get(pendingIndex);
                allowLockPrompt = false;
                playChannel(c);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onCancel() {}

    /**
     * Second half of the resolver path: StreamUrlResolver calls it on the UI thread with the link
     * it obtained, which may be empty. It stops the current stream first, so a portal error leaves
     * the player stopped rather than on the old channel. Otherwise it starts the link and
     * refreshes labels, logo, guide and play report the same way playChannel does for direct
     * links.
     */
    public void playStream(final Channel channel, String url) {
        if (videoView.isPlaying()) {
            videoView.stopPlayback();
        }
        // lastError is a shared static of StalkerProtocol written by the last portal call. Any
        // nonzero value aborts here before start and drops a pending fullscreen request.
        if (StalkerProtocol.lastError != 0) {
            pendingFullscreen = false;
            return;
        }
        Map<String, String> extras = new HashMap<String, String>();
        // The player sends these headers with the stream request, so the server sees fixed
        // set-top-box style User-Agent values; playChannel sends the same pair.
        extras.put("User-Agent",
                "Mozilla/5.0 (QtEmbedded; U; Linux; C) AppleWebKit/533.3 (KHTML, like Gecko) MAG200 stbapp ver: 4 rev: 874 Mobile Safari/533.3");
        extras.put("X-User-Agent", "Model: MAG250; Link: Ethernet");
        videoView.setVideoURI(Uri.parse(url), extras);
        videoView.start();
        currentChannel = channel;
        LogHelper.setLabel(new StringBuilder().append(channel.number).append(": "), channel.name,
                viewingChannelText);
        channelFullName.setText(channel.name);
        try {
            RequestCreator request;

            // An empty logo shows the bundled placeholder. A remote logo shows the placeholder
            // while it loads and if it fails. A null logo throws here, and the exception is only
            // logged, so the previous image stays.
            if (channel.logo.isEmpty()) {
                request = Picasso.with(this).load(R.drawable.placefinal2);
            } else {
                request = Picasso.with(this).load(channel.logo);
                request.placeholder(R.drawable.placefinal2);
                request.error(R.drawable.placefinal2);
            }

            request.into(channelFullLogo);
        } catch (Exception e) {
            e.printStackTrace();
        }
        channelFullNumber.setText(channel.number);
        // Fullscreen is entered only after the start and the label updates, so the overlay shows
        // the new channel's name and number.
        if (pendingFullscreen) {
            enterFullscreen();
        }

        // A guide younger than 300 000 ms (5 minutes) is reused. Otherwise a ShortEpgFetcher
        // thread fetches one and fills the list when it returns.
        if (channel.epg != null && System.currentTimeMillis()-channel.epg.lastUpdate.getTime() <= 300000) {
            showEpgLists(channel.epg);
        } else {
            new Thread(new ShortEpgFetcher(this, LogHelper.newBuilder("").append(channel.id).toString(), channel)).start();
        }

        try {
            // Reports the play to the portal with the channel id and cmdId on an AsyncTask.
            // Failures are logged there and do not affect playback.
            new ChunkLoadTask().execute(new Integer[]{channel.id, channel.cmdId});
        } catch (Exception e) {
            e.printStackTrace();
        }

        pendingFullscreen = false;
    }

    /**
     * Expands the video to fill its parent, gives it focus and shows the info overlay with its 5 s
     * timeout. It may also queue the next page of channels, so that zapping forward in fullscreen
     * does not run past the loaded list.
     */
    public void enterFullscreen()
    {
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);

        RelativeLayout.LayoutParams params=(RelativeLayout.LayoutParams)videoView.getLayoutParams();

        params.width = RelativeLayout.LayoutParams.MATCH_PARENT;
        params.height = RelativeLayout.LayoutParams.MATCH_PARENT;
        params.alignWithParent = true;

        params.leftMargin = 0;
        params.topMargin = 0;
        params.rightMargin = 0;

        videoView.setLayoutParams(params);
        videoView.setFocusable(true);
        videoView.requestFocus();
        fullscreen = true;

        // If the overlay is already up, only its timeout is extended. Otherwise a new hide chain
        // starts, with infoTimedOut reset so the chain keeps polling.
        if (channelInfoLayout.getVisibility()==View.VISIBLE) {
            lastTouchTime = SystemClock.uptimeMillis();
        } else {
            infoTimedOut = false;
            (new Handler()).postDelayed(infoHideRunnable, 1000);
            lastTouchTime = SystemClock.uptimeMillis();
            channelInfoLayout.setVisibility(View.VISIBLE);
        }

        try {

            // Example with rowLimit 14: chunkSize is 70. Playing position 69 with 70 channels
            // loaded and more than 70 in the category gives nextIndex 70 and remainder 0, and page
            // 70/14 = 5, so the range 5 to 6 is queued. At position 40 the remainder is 41, so
            // nothing is queued here.
            nextIndex = channelIndex+1;
            if (categoryIndex!=1) {
                chunkSize = currentCategory.rowLimit * 5;
                chunkRemainder = nextIndex%chunkSize;
                Log.d("ChannelsNewActivity4", "on full screen: " + nextIndex + " " + chunkSize + " " + chunkRemainder);
                // category.totalItems is treated as the category's total channel count, and
                // ChannelAdapter.getCount returns the same value.
                if (channels.size()<currentCategory.totalItems) {                                                  // Check if current channel list has reached the max limit.
                    if (channelIndex+1==channels.size()) {
                        if (chunkRemainder==0) {
                            Log.d("ChannelsNewActivity4", "enterFullscreen: LOAD NEW CHUNK...");
                            int chunk = nextIndex/currentCategory.rowLimit;
                            queueDownload(currentCategory, chunk, chunk + 1);
                        }
                    }
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        returnToHomeIfNeeded();
    }

    /**
     * Restores the small preview. It re-selects the playing channel in the grid unless
     * ignoreSelection is set, sizes the video for the screen density, hides the overlay and the
     * fullscreen controls, and returns focus to the grid.
     */
    public void exitFullscreen() {
        if (!ignoreSelection) {
            try {
                if (channelIndex<channels.size()) {
                    chanList.setSelection(channelIndex);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        ignoreSelection = false;

        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        RelativeLayout.LayoutParams params = null;
        // Preview sizes per density, in dp multiplied by metrics.density. Width, height and left
        // margin match what onCreate applies at 420, 560 and 640 dpi, and the top margins are 40,
        // 30 and 30 dp. Any other density gets 150 by 85 dp at 440 dp from the left. Example at
        // 420 dpi (density 2.625): 165 dp becomes 433 px wide.
        if (metrics.densityDpi==420) {
            params = (RelativeLayout.LayoutParams) videoView.getLayoutParams();
            params.width = (int)(165.0f*metrics.density);
            params.height = (int)(93.0f*metrics.density);
            params.leftMargin = (int)(510.0f*metrics.density);
            params.topMargin = (int)(40.0f*metrics.density);
        } else if (metrics.densityDpi==560) {
            params = (RelativeLayout.LayoutParams) videoView.getLayoutParams();
            params.width = (int)(210.0f*metrics.density);
            params.height = (int)(118.0f*metrics.density);
            params.leftMargin = (int)(580.0f*metrics.density);
            params.topMargin = (int)(30.0f*metrics.density);
        } else if (metrics.densityDpi==640) {
            params = (RelativeLayout.LayoutParams) videoView.getLayoutParams();
            params.width = (int)(165.0f*metrics.density);
            params.height = (int)(93.0f*metrics.density);
            params.leftMargin = (int)(520.0f*metrics.density);
            params.topMargin = (int)(30.0f*metrics.density);
        } else {
            params = (RelativeLayout.LayoutParams) videoView.getLayoutParams();
            params.width = (int)(150.0f*metrics.density);
            params.height = (int)(85.0f*metrics.density);
            params.leftMargin = (int)(440.0f*metrics.density);
            params.topMargin = (int)(30.0f*metrics.density);
        }
        videoView.setLayoutParams(params);
        channelInfoLayout.setVisibility(View.GONE);
        videoView.clearFocus();
        // The video becomes unfocusable again, so D-pad focus stays in the grid and does not land
        // on the video.
        videoView.setFocusable(false);

        fullscreen = false;
        chanList.requestFocus();
        returnToHomeIfNeeded();

        if(nextButton!=null && prevButton!=null && backArrowLayout!=null) {
            nextButton.setVisibility(View.GONE);
            prevButton.setVisibility(View.GONE);
            backArrowLayout.setVisibility(View.GONE);
        }

    }

    /**
     * Hides the system UI through HomeActivity when returnToHome is set. It runs again after
     * fullscreen changes, player errors and system UI changes, so the bars are hidden again each
     * time.
     */
    public final void returnToHomeIfNeeded()
    {
        if (returnToHome) {
            HomeActivity.hideSystemUi(this);
        }
    }

    /**
     * Starts a channel. The link is channel.cmd without the word before its first space. Channels
     * flagged useHttpTmpLink need a temporary link, so a StreamUrlResolver thread fetches it and
     * playStream finishes the job. All other channels are played at once here. In both paths,
     * labels, logo, guide and the play report follow the start.
     */
    public void playChannel(Channel channel) {
        if (channel!=null) {
            // Cancels a retry that is still pending and clears the error flag, so a fresh start is
            // not followed by a stale replay.
            handler.removeCallbacks(retryRunnable);
            playbackError = false;
            // Forgetting the previous resolver means a slower, earlier link lookup can no longer
            // hand its result to playStream.
            pendingResolver = null;
            String url = channel.cmd;
            // Example: cmd "abc def" becomes "def". With a space at position 0, or with no space,
            // cmd stays as it is.
            int index = url.indexOf(" ");
            if (index>0) {
                url = url.substring(index+1);
            }

            // Returns before the pendingFullscreen reset at the end, so playStream can still act
            // on it.
            if (channel.useHttpTmpLink) {
                Log.d("Bala", "Use temp link ");
                pendingResolver = new StreamUrlResolver(this, url, channel);
                new Thread(pendingResolver).start();
                return;
            }
            if (videoView.isPlaying()) {
                videoView.stopPlayback();
            }
            Map<String, String> extras = new HashMap<String, String>();
            extras.put("User-Agent",
                    "Mozilla/5.0 (QtEmbedded; U; Linux; C) AppleWebKit/533.3 (KHTML, like Gecko) MAG200 stbapp ver: 4 rev: 874 Mobile Safari/533.3");
            extras.put("X-User-Agent", "Model: MAG250; Link: Ethernet");
            videoView.setVideoURI(Uri.parse(url), extras);
            videoView.start();
            Log.d("Bala", "ijkVideoView Actually Starts ");
            currentChannel = channel;
            LogHelper.setLabel(new StringBuilder().append(channel.number).append(": "), channel.name,
                    viewingChannelText);
            channelFullName.setText(channel.name);
            try {
                RequestCreator request;
                if (channel.logo.isEmpty()) {
                    request = Picasso.with(this).load(R.drawable.placefinal2);
                } else {
                    request = Picasso.with(this).load(channel.logo);
                    request.placeholder(R.drawable.placefinal2);
                    request.error(R.drawable.placefinal2);
                }
                request.into(channelFullLogo);
            } catch (Exception e) {
                e.printStackTrace();
            }
            channelFullNumber.setText(channel.number);
            if (pendingFullscreen) {
                enterFullscreen();
            }
            Log.d("Bala", "at the end of play channel ");
            if (channel.epg != null && System.currentTimeMillis() - channel.epg.lastUpdate.getTime() <= 300000) {
                showEpgLists(channel.epg);
            } else {
                new Thread(new ShortEpgFetcher(this, LogHelper.newBuilder("").append(channel.id).toString(), channel)).start();
            }
            try {
                new ChunkLoadTask().execute(new Integer[]{channel.id, channel.cmdId});
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Also reached with a null channel, so a call with nothing to play still drops a pending
        // fullscreen request.
        pendingFullscreen = false;
    }

    /**
     * Moves channelIndex one step forward and plays that channel; at the last loaded position it
     * replays currentChannel instead. Outside favourites, stepping onto the last loaded channel
     * while the category has more queues the following page, so the next step can find it loaded.
     */
    public void playNextChannel() {
        try {
            Channel channel;
            if (favoritesMode) {
                if (channelIndex+1<channels.size()) {
                    channelIndex = channelIndex+1;
                    videoView.stopPlayback();
                    channel = channels.get(channelIndex);
                } else {
                    channel = currentChannel;
                }
            } else {
                if (channelIndex+1<channels.size()) {
                    channelIndex = channelIndex+1;
                    Log.d("ChannelsNewActivity4", "playNextChannel: " + channelIndex + " " + currentCategory.rowLimit);
                    Log.d("ChannelsNewActivity4", "playNextChannel: " + currentCategory.title + " " + channels.size() + " " + currentCategory.totalItems);
                    // Example with rowLimit 14, 28 channels loaded and totalItems 50: stepping
                    // from 26 to 27 makes 27 + 1 equal 28, so page 28/14 = 2 is queued as the
                    // range 2 to 3.
                    if (channels.size()<currentCategory.totalItems) {                                                  // Check if current channel list has reached the max limit.
                        if (channelIndex+1==channels.size()) {
                            int nexIndex = channelIndex+1;
                            Log.d("ChannelsNewActivity4", "playNextChannel: load data..... " + nexIndex+ " " + currentCategory.rowLimit);
                            int chunk = nexIndex/currentCategory.rowLimit;
                            queueDownload(currentCategory, chunk, chunk + 1);
                        }
                    }
                    videoView.stopPlayback();
                    channel = channels.get(channelIndex);
                } else {
                    channel = currentChannel;
                }
            }
            playChannel(channel);
            // In fullscreen, each switch keeps the overlay up for another 5 s or reopens it with a
            // new hide chain.
            if (fullscreen) {
                if (channelInfoLayout.getVisibility()==View.VISIBLE) {
                    lastTouchTime = SystemClock.uptimeMillis();
                } else {
                    infoTimedOut = false;
                    (new Handler()).postDelayed(infoHideRunnable, 1000);
                    lastTouchTime = SystemClock.uptimeMillis();
                    channelInfoLayout.setVisibility(View.VISIBLE);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Moves channelIndex one step back and plays that channel. At position 0, or at -1 before any
     * pick, it replays currentChannel. The favourites and category branches behave the same way.
     */
    public void playPreviousChannel() {
        try {
            Channel channel;
            if (favoritesMode) {
                if (channelIndex-1>=0) {
                    channelIndex = channelIndex-1;
                    videoView.stopPlayback();
                    channel = channels.get(channelIndex);
                } else {
                    channel = currentChannel;
                }
            } else {
                if (channelIndex-1>=0) {
                    channelIndex = channelIndex-1;
                    videoView.stopPlayback();
                    channel = channels.get(channelIndex);
                } else {
                    channel = currentChannel;
                }
            }
            playChannel(channel);
            if (fullscreen) {
                if (channelInfoLayout.getVisibility()==View.VISIBLE) {
                    lastTouchTime = SystemClock.uptimeMillis();
                } else {
                    infoTimedOut = false;
                    (new Handler()).postDelayed(infoHideRunnable, 1000);
                    lastTouchTime = SystemClock.uptimeMillis();
                    channelInfoLayout.setVisibility(View.VISIBLE);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The last error dialog built by onMovieListDownloaded. While it is showing, later failures do
     * not build another one.
     */
    public AlertDialog errorDialog = null;

    /**
     * Called on the UI thread when a CategoryLoadTask ends, whatever its result. It sets up the
     * grid adapter on the first load or refreshes it on later ones, removes the finished request
     * from the head of downloadQueue and starts the next request. It then reports a portal error
     * with a dialog whose dismissal finishes the activity.
     */
    public void onMovieListDownloaded(Category category) {
        // After onDestroy, the queue is left untouched and no dialog is shown.
        if (ChannelsNewActivity4.activityDestroyed) {
            return;
        }

        try {
            Log.d("ChannelsNewActivity4", "onMovieListDownloaded:");
            if (channelAdapter == null) {
                Log.d("ChannelsNewActivity4", "onMovieListDownloaded: if");
                // A genre load passes null, so the first cached category becomes the shown one.
                if (category==null && !AppState.getCategories().isEmpty()) {
                    category = AppState.getCategories().get(0);
                }
                if (category != null) {
                    Log.d("ChannelsNewActivity4",
                            "onMovieListDownloaded: comes in else " + category.channels.size());
                    channelAdapter = new ChannelAdapter(this);
                    channelAdapter.category = category;
                    currentCategory = category;
                    chanList.setAdapter(channelAdapter);
                }
            } else {
                Log.d("ChannelsNewActivity4", "onMovieListDownloaded: else");
                channelAdapter.notifyDataSetChanged();
                if (Build.VERSION.SDK_INT>=11) {
                }
                chanList.invalidate();
            }

            // The head is the request that just ran: dequeueDownload leaves it in the queue while
            // it runs, so queueDownload's duplicate check also matches it. Removing it and
            // clearing downloading must come before dequeueDownload, which returns early while
            // downloading is set.
            downloadQueue.remove(0);
            downloading = false;
            dequeueDownload();

            // No dialog is shown when the last portal call succeeded or when an error dialog is
            // already up.
            if (StalkerProtocol.lastError==0 || (errorDialog!=null && errorDialog.isShowing())) {
                return;
            }

            // AppConstants.noSelectionIndex equal to 1 selects the account message; any other
            // value gets the connection message. Both dialogs finish the activity when dismissed.
            // Their OK button only cancels the dialog, and cancelling also dismisses it.
            if ((AppConstants.noSelectionIndex)==1) {
                errorDialog = new AlertDialog.Builder(this).create();
                errorDialog.setTitle("Account Expired");
                String message = "Please contact your provider.\nOR \nExit dialog and go to servers option. " +
                        "and connect to your server again.";
                errorDialog.setMessage(message);


                errorDialog.setButton(DialogInterface.BUTTON_POSITIVE, "OK",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface,
                                                int which) {
                                dialogInterface.cancel();
                            }
                        });
                errorDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialogInterface) {
                        finish();
                    }
                });
            } else {
                errorDialog = new AlertDialog.Builder(this).create();
                errorDialog.setTitle("Error ");
                String message="Please make sure that your device is properly connected to Internet.\nOR " +
                        "\nExit dialog and go to servers option. and connect to your server again.";
                errorDialog.setMessage(message);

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

        // Showing can fail if the window is gone; such failures are ignored.
        try {
            errorDialog.show();
        } catch (Exception exception) {
        }
    }

    /**
     * Long-press menu for one channel: add it to or remove it from favourites, or open
     * TvGuideActivity for it. Every button clears longPressing so grid clicks work again, and Back
     * cannot cancel the dialog.
     */
    public final void showFavoriteDialog(final Channel c) {
        try {
            final Dialog dialog = new Dialog(this);
            View myView = getLayoutInflater().inflate(R.layout.custom_tv_dialog, null);

            Button addToFav = (Button) myView.findViewById(R.id.movies_button);
            Button tvGuide = (Button) myView.findViewById(R.id.series_button);
            Button cancelBtn = (Button) myView.findViewById(R.id.cancel_button);

            // In favourites mode the same button removes the channel; everywhere else it adds it.
            addToFav.setText(favoritesMode ? "Remove From Favourites" : "Add To Favourites");

            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(myView);
            dialog.setCancelable(false);

            try
            {
                dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }

            cancelBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    longPressing = false;
                    if (dialog.isShowing() && dialog != null) {
                        dialog.dismiss();
                    }
                }
            });

            addToFav.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Locked channels are refused before anything is stored.
                    if (c.locked) {
                        longPressing = false;
                        Toast.makeText(ChannelsNewActivity4.this, "Cannot add lock channel to favorites.", Toast.LENGTH_SHORT).show();
                        if (dialog.isShowing() && dialog != null) {
                            dialog.dismiss();
                        }
                        return;
                    }

                    // Favourites are stored locally as AppConstants.appKey followed by the channel
                    // id. Only entries with this prefix are sent to the portal, with the prefix
                    // stripped and the ids joined with commas. The joined text loses its last
                    // character before it is saved.
                    selectedChannelId = String.valueOf(c.id);
                    if (favoritesMode) {
                        favoritesStore.removeFavourite(AppConstants.appKey + selectedChannelId);
                        String favs = "";
                        for (String s : favoritesStore.getFavourites()) {
                            if (s.startsWith(AppConstants.appKey)) favs = LogHelper.join(favs, s.substring(AppConstants.appKey.length()), ",");
                        }
                        // When the last favourite has been removed, an empty string is saved. In
                        // both cases the favourites list is then reloaded so the grid drops the
                        // removed channel. The save and the reload run as separate AsyncTasks.
                        if (favs.isEmpty()) {
                            new FavoriteSaveTask().execute(new String[]{""});
                            new FavoriteLoadTask().execute(new String[0]);
                        } else {
                            Log.d("ChannelsNewActivity4",
                                    LogHelper.newBuilder("onClick: ").append(favs.substring(0, favs.length() - 1)).toString());
                            new FavoriteSaveTask().execute(new String[]{favs.substring(0, favs.length() - 1)});
                            new FavoriteLoadTask().execute(new String[0]);
                        }
                    } else {
                        // Adding a channel that is already stored only shows a toast. A new
                        // channel is stored and the full list is saved to the portal. The grid is
                        // not reloaded, because it is not showing favourites.
                        if (favoritesStore.getFavourites().contains(AppConstants.appKey + selectedChannelId)) {
                            Toast.makeText(getBaseContext(), "Channel Already Added.", Toast.LENGTH_LONG)
                                    .show();
                        } else {
                            favoritesStore.addFavourite(AppConstants.appKey + selectedChannelId);
                            String favs = "";
                            for (String s : favoritesStore.getFavourites()) {
                                if (s.startsWith(AppConstants.appKey)) favs = LogHelper.join(favs, s.substring(AppConstants.appKey.length()), ",");
                            }
                            Log.d("ChannelsNewActivity4",
                                    LogHelper.newBuilder("onClick: ").append(favs.substring(0, favs.length() - 1)).toString());
                            new FavoriteSaveTask().execute(new String[]{favs.substring(0, favs.length() - 1)});
                            Toast.makeText(getBaseContext(), "Channel Added to Favourites.", Toast.LENGTH_LONG)
                                    .show();
                        }
                    }

                    longPressing = false;
                    if (dialog.isShowing() && dialog != null) {
                        dialog.dismiss();
                    }
                }
            });

            // Stops playback before opening the guide. When the guide returns, onActivityResult
            // with request code 7 replays currentChannel.
            tvGuide.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    try {
                        longPressing = false;

                        if (c != null) {
                            Toast.makeText(ChannelsNewActivity4.this, "" + c.name, Toast.LENGTH_SHORT).show();
                            videoView.stopPlayback();
                            Intent intent = new Intent(ChannelsNewActivity4.this, TvGuideActivity.class);
                            intent.putExtra("currentChannelObj", c);
                            startActivityForResult(intent, 7);
                        }

                        if (dialog.isShowing() && dialog != null) {
                            dialog.dismiss();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
            });
            dialog.show();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs on the UI thread through publishProgress. The first call, while loadingCategories is
     * true, fills the category list with AppState's names, focuses it and selects the first entry.
     * Later calls create the grid adapter if none exists, or otherwise refresh it only while a
     * download is in progress.
     */
    public void onMoviesListUpdate(Category category) {
        if (loadingCategories) {
            Log.d("ChannelsNewActivity4", "onMoviesListUpdate: called if ");
            catList.setAdapter(new SecondaryCategoryAdapter(this, AppState.getCategoryNames()));
            catList.invalidate();
            loadingCategories = false;
            catList.requestFocus();
            catList.setSelection(0);
        } else {
            Log.d("ChannelsNewActivity4", "onMoviesListUpdate: called else");
            // With a null category, the first cached category is used, so at least one cached
            // category must exist.
            if (category==null) {
                Log.d("ChannelsNewActivity4", "onMoviesListUpdate: cat is null");
                category = AppState.getCategories().get(0);
            }
            if (channelAdapter == null && category!=null) {
                channelAdapter = new ChannelAdapter(this);
                channelAdapter.category = category;
                currentCategory = category;
                chanList.setAdapter(channelAdapter);
            } else {
                if (channelAdapter!=null) {
                    if (downloading) {
                        channelAdapter.notifyDataSetChanged();
                        if (Build.VERSION.SDK_INT >= 11) {
                        }
                    } else {
                        return;
                    }
                } else {
                    return;
                }
            }
            chanList.invalidate();
        }
    }

    /**
     * Fills the short guide list with one "start - title" line per item and treats the first item
     * as the programme now on. It writes that title to both programme labels and its description
     * to the description label. It returns that title: null for an empty guide, or an empty string
     * when an exception interrupted the fill.
     */
    public String showEpgLists(ScheduleList epg) {
        String epgData = "";
        try {
            Vector<ScheduleList.Item> vItems = epg.items;
            epgAdapter.clear();
            int i = 0;
            String currentProgramName = null;
            String prog_desc = null;
            for (Iterator itemitr = vItems.iterator(); itemitr.hasNext(); ) {
                ScheduleList.Item se1 = (ScheduleList.Item) itemitr.next();
                epgAdapter.add(se1.startTime + " - " + se1.title);
                if (i == 0) {
                    currentProgramName = se1.title;
                    prog_desc = se1.description;
                }
                i++;
            }
            epgAdapter.notifyDataSetChanged();
            shortEpgList.invalidate();

            if (channelFullProgram != null && currentProgramName != null) {
                channelFullProgram.setText(currentProgramName);
            } else {
                channelFullProgram.setText("");
            }

            if (viewingChannelProgram != null && currentProgramName != null) {
                viewingChannelProgram.setText(currentProgramName);
            } else {
                viewingChannelProgram.setText("");
            }

            if (viewingChannelDesc != null && prog_desc != null) {
                viewingChannelDesc.setText(prog_desc);
            } else {
                viewingChannelDesc.setText("");
            }
            epgData = currentProgramName;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return epgData;
    }

    /**
     * Fills the list the same way as showEpgLists but is used for the highlighted grid channel. It
     * leaves the small-preview labels alone, so browsing does not overwrite what the playing
     * channel shows. It returns the first title, or null when the guide is empty.
     */
    public String updateEpgView(ScheduleList epg) {
        String epgData = "";
        try {
            Vector<ScheduleList.Item> vItems = epg.items;
            epgAdapter.clear();
            int index = 0;
            String currentProgramName = null;
            for (Iterator itemitr = vItems.iterator(); itemitr.hasNext(); ) {
                ScheduleList.Item se = (ScheduleList.Item) itemitr.next();
                epgAdapter.add(se.startTime + " - " + se.title);
                if (index == 0) {
                    currentProgramName = se.title;
                }
                index++;
            }
            epgAdapter.notifyDataSetChanged();
            shortEpgList.invalidate();

            // Only the playing channel's guide may change the fullscreen programme label.
            if (currentChannel != null && epg == currentChannel.epg) {
                if (channelFullProgram != null && currentProgramName != null) {
                    channelFullProgram.setText(currentProgramName);
                } else {
                    channelFullProgram.setText("");
                }
            }

            epgData = currentProgramName;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return epgData;
    }

    /**
     * Fetches a guide for one channel on a plain thread, stores it on the channel, and then shows
     * it with updateEpgView on the UI thread. The guide poll and grid selection use it. Its
     * fullscreen label write happens only when the channel is still the one playing.
     */
    public class FullEpgFetcher implements Runnable {
        public ChannelsNewActivity4 activity;
        public String channelId;
        public ScheduleList epg;
        public Channel channel;

        @Override
        public void run() {
            // Uses the same getShortEpg call as ShortEpgFetcher; the two differ only in how the
            // result is shown. A null result leaves the channel's old guide and the views
            // unchanged.
            epg = StalkerProtocol.getShortEpg(AuthRunnable.portalMac, AuthRunnable.currentHost(),
                    AuthRunnable.authToken, this.channelId);
            if (epg == null) {
                return;
            }
            channel.epg = epg;
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    String epgData = updateEpgView(epg);
                    if (channel==currentChannel && epgData!=null) {
                        channelFullProgram.setText(epgData);
                    }
                }
            });
        }

        /**
         * channelId carries the channel id as text.
         */
        public FullEpgFetcher(ChannelsNewActivity4 activity, String channelId, Channel channel) {
            this.activity = activity;
            this.channelId = channelId;
            this.channel = channel;
        }
    }


    /**
     * Fetches a guide when a channel starts playing and shows it with showEpgLists, which also
     * fills the small-preview labels. The extra label writes happen only if the channel is still
     * currentChannel when the result arrives, since the user may have switched in the meantime.
     */
    public class ShortEpgFetcher implements Runnable {
        public ChannelsNewActivity4 activity;
        public String channelId;
        public ScheduleList epg;
        public Channel channel;

        @Override
        public void run() {
            epg = StalkerProtocol.getShortEpg(AuthRunnable.portalMac, AuthRunnable.currentHost(),
                    AuthRunnable.authToken, this.channelId);
            if (epg == null) {
                return;
            }
            // channel.epg is written on this background thread. The freshness checks on the UI
            // thread then reuse it for 5 minutes.
            channel.epg = epg;
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    String epgData = showEpgLists(epg);
                    if (channel==currentChannel && epgData!=null) {
                        Log.d("ChannelsNewActivity4", "run: fetch short epg    ");
                        viewingChannelProgram.setText(epgData);
                        channelFullProgram.setText(epgData);
                    }
                }
            });
        }

        public ShortEpgFetcher(ChannelsNewActivity4 activity, String channelId, Channel channel) {
            this.activity = activity;
            this.channelId = channelId;
            this.channel = channel;
        }
    }


    // The most recent resolver started by playChannel. Only it may hand over to playStream.
    private StreamUrlResolver pendingResolver;

    /**
     * Resolves a playable link on a background thread, signing in again when needed. It hands
     * over to playStream on the UI thread, even with an empty result, unless a later playChannel
     * call has replaced it. playStream then plays nothing if the portal reported an error.
     */
    public class StreamUrlResolver implements Runnable {
        public String url;
        public Channel channel;
        public ChannelsNewActivity4 activity;
        /**
         * Ends as the last link returned. It is empty when every attempt failed, or when
         * authentication broke off the first pass.
         */
        public String result;

        public StreamUrlResolver(ChannelsNewActivity4 activity, String url, Channel channel) {
            this.activity = activity;
            this.url = url;
            this.channel = channel;
        }

        @Override
        public void run() {
            // At most two passes. The second pass happens only if the portal answered 403, and it
            // begins with a new handshake. failCount reaches 2 on the second pass, which ends the
            // loop whatever the error.
            boolean retry = false;
            int failCount = 0;
            this.result = "";
            do {
                // A new handshake is needed without a token or after the portal answered 403.
                if (retry || AuthRunnable.authToken == null) {
                    String token = StalkerProtocol.handshake(AuthRunnable.portalMac, AuthRunnable.currentHost());
                    AuthRunnable.authToken = token;
                    int r = StalkerProtocol.getProfile(AuthRunnable.portalMac, AuthRunnable.currentHost(), token, this.activity);
                    // A profile result of 2, with credentials configured, leads to doAuth and a
                    // second getProfile that must return 0. Any other nonzero result, or a failed
                    // auth, clears the shared token and leaves the loop with whatever result
                    // holds.
                    if (r == 2 && AuthRunnable.hostConfig.useCredentials) {
                        if (!StalkerProtocol.doAuth(AuthRunnable.portalMac, AuthRunnable.currentHost(), token,
                                AuthRunnable.hostConfig.username, AuthRunnable.hostConfig.password)
                                || StalkerProtocol.getProfile(AuthRunnable.portalMac, AuthRunnable.currentHost(), token, this.activity) != 0) {
                            AuthRunnable.authToken = null;
                            break;
                        }
                    } else if (r != 0) {
                        AuthRunnable.authToken = null;
                        break;
                    }
                }
                this.result = StalkerProtocol.createChannelLink(
                        AuthRunnable.portalMac,
                        AuthRunnable.currentHost(),
                        AuthRunnable.authToken,
                        this.url);
                // An empty link is requested up to two more times: linkRetryCount goes 1 to 2, and the
                // loop breaks once it exceeds 1. That makes at most three link requests per pass.
                linkRetryCount = 1;
                while (this.result.isEmpty()) {
                    LogHelper.appendAndLog(LogHelper.newBuilder("run: send request again. "), linkRetryCount, "ChannelsNewActivity4");
                    this.result = StalkerProtocol.createChannelLink(
                            AuthRunnable.portalMac,
                            AuthRunnable.currentHost(),
                            AuthRunnable.authToken,
                            this.url);
                    if (linkRetryCount > 1) {
                        break;
                    } else {
                        linkRetryCount = linkRetryCount + 1;
                    }
                }
                failCount++;
                if (StalkerProtocol.lastError != 403 || failCount >= 2) {
                    retry = false;
                } else {
                    retry = true;
                }
            } while (retry);
            this.activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (pendingResolver == StreamUrlResolver.this) {
                        activity.playStream(channel, result);
                    }
                }
            });
        }
    }

    /**
     * Pending page loads, served first in first out. The head stays in the list while its task
     * runs, and onMovieListDownloaded removes it.
     */
    public List<DownloadRequest> downloadQueue = new ArrayList<DownloadRequest>();
    /**
     * The task started most recently. dequeueDownload flags the previous one as cancelled, and
     * onDestroy cancels this one.
     */
    public CategoryLoadTask downloadTask;

    /**
     * One page-range request for a category. With a null category it means the genre list followed
     * by the first genre's first pages. Start and end are page numbers in rows of
     * category.rowLimit, as computed by index / rowLimit.
     */
    public class DownloadRequest {
        public Category category;
        public int startIndex;
        public int endIndex;

        public DownloadRequest(Category category, int startIndex, int endIndex) {
            this.category = category;
            this.startIndex = startIndex;
            this.endIndex = endIndex;
        }

        /**
         * Used by the scan in queueDownload to drop duplicates. Two null-category requests are
         * equal whatever their ranges. Otherwise the category ids must match ignoring case, and
         * both bounds must be equal. A null category never matches a non-null one.
         */
        @Override
        public boolean equals(Object obj) {
            if (obj instanceof DownloadRequest) {
                DownloadRequest req  = (DownloadRequest)obj;
                if (req.category==null && category==null) return true;
                if (req.category!=null && category!=null) {
                    if (req.category.id.equalsIgnoreCase(category.id)
                            && req.startIndex==startIndex && req.endIndex==endIndex) {
                        return true;
                    }
                }
            }
            return false;
        }
    }

    /**
     * True until the first genre list is published. While it is true, category clicks are ignored
     * and onMoviesListUpdate builds the category list.
     */
    public boolean loadingCategories = true;

    /**
     * With a category, it loads one page range of that category's channels. With null, it loads
     * the genre list, caches it, publishes it, and then loads the first genre's channels, which
     * are appended to channels from this background thread. A finished page of the shown category
     * refills channels.
     */
    public class CategoryLoadTask extends AsyncTask<String, String, String> {
        public ChannelsNewActivity4 activity;
        public int startIndex;
        public int endIndex;
        public Category category;
        /**
         * Set by dequeueDownload when a newer task starts. The do-while condition checks it, so it
         * can end the genre-list retries early.
         */
        public boolean cancelled;

        public CategoryLoadTask(ChannelsNewActivity4 activity, Category category, int startIndex, int endIndex) {
            this.activity = activity;
            this.startIndex = startIndex;
            this.endIndex = endIndex;
            this.category = category;
        }

        /**
         * Runs on the UI thread after the genre list has been cached, before the first genre's
         * channels are fetched; category is null at that point.
         */
        @Override
        public void onProgressUpdate(String... args) {
            onMoviesListUpdate(category);
        }

        /**
         * Also runs for tasks that stopped on an authentication failure, so the queue still
         * advances.
         */
        @Override
        public void onPostExecute(String result) {
            activity.onMovieListDownloaded(category);
        }

        @Override
        public String doInBackground(String... args) {
            // dequeueDownload has already set this flag; setting it here as well means
            // onMoviesListUpdate sees a download in progress.
            activity.downloading = true;
            Log.d("ChannelsNewActivity4", "doInBackground: called");
            boolean retry = false;
            int failCount = 0;
            do {
                // Same sign-in sequence as StreamUrlResolver. A failure clears the shared token
                // and returns at once, leaving onMovieListDownloaded to report the error.
                if (retry || AuthRunnable.authToken == null) {
                    String token = StalkerProtocol.handshake(AuthRunnable.portalMac, AuthRunnable.currentHost());
                    AuthRunnable.authToken = token;
                    int r = StalkerProtocol.getProfile(AuthRunnable.portalMac, AuthRunnable.currentHost(), token, activity);
                    if (r == 2 && AuthRunnable.hostConfig.useCredentials) {
                        if (!StalkerProtocol.doAuth(AuthRunnable.portalMac, AuthRunnable.currentHost(), token,
                                AuthRunnable.hostConfig.username, AuthRunnable.hostConfig.password)
                                || StalkerProtocol.getProfile(AuthRunnable.portalMac, AuthRunnable.currentHost(), token, activity) != 0) {
                            AuthRunnable.authToken = null;
                            return null;
                        }
                    } else if (r != 0) {
                        AuthRunnable.authToken = null;
                        return null;
                    }
                }
                if (category != null) {
                    Vector<Channel> channels = StalkerProtocol.getChannelsOfGenre(
                            AuthRunnable.portalMac,
                            AuthRunnable.currentHost(),
                            AuthRunnable.authToken,
                            category,
                            startIndex,
                            endIndex);
                    // An empty page is requested again up to four more times: the counter goes
                    // from 1 to 4, and the loop breaks once it exceeds 3, so there are at most
                    // five requests. A page that is still empty after that adds nothing.
                    pageRetryCount = 1;
                    while (channels.isEmpty()) {
                        Log.e("ChannelsNewActivity4", LogHelper.newBuilder("doInBackground: empty result ").append(startIndex).append(" ").append(endIndex).append(" ").append(pageRetryCount).toString());
                        channels = StalkerProtocol.getChannelsOfGenre(
                                AuthRunnable.portalMac,
                                AuthRunnable.currentHost(),
                                AuthRunnable.authToken,
                                category,
                                startIndex,
                                endIndex);
                        if (pageRetryCount > 3) {
                            break;
                        } else {
                            pageRetryCount = pageRetryCount + 1;
                        }
                    }
                    Log.d("ChannelsNewActivity4", "doInBackground: else " + ChannelsNewActivity4.this.channels.size() + " " + category.title);

                    // Channels of a category titled ALL, in any case, are also added to AppState.
                    if (category.title.equalsIgnoreCase("ALL")) {
                        AppState.addItems(channels);
                    }
                    // A finished page of the shown category refills channels from the list the grid
                    // reads, so positions match whatever order the pages arrived in.
                    if (category == currentCategory && !favoritesMode) {
                        ChannelsNewActivity4.this.channels = new Vector<Channel>(category.id.equalsIgnoreCase("*") ? AppState.channels : category.channels);
                    }
                } else {
                    // Genre-list branch. It fetches all genres, with a new handshake after a 403
                    // answer, for up to three attempts. A non-empty list is cached in AppState and
                    // published. The first genre's pages are then loaded with the same
                    // five-request limit as above, and the task returns.
                    Vector<Category> _categories = StalkerProtocol.getChannelGenreList(
                            AuthRunnable.portalMac,
                            AuthRunnable.currentHost(),
                            AuthRunnable.authToken);
                    failCount++;
                    if (StalkerProtocol.lastError != 403 || failCount >= 3) {
                        retry = false;
                    } else {
                        retry = true;
                    }
                    if (!_categories.isEmpty()) {
                        AppState.addCategories(_categories, ChannelsNewActivity4.this);
                        publishProgress(args);
                        Vector<Channel> channels = StalkerProtocol.getChannelsOfGenre(
                                AuthRunnable.portalMac,
                                AuthRunnable.currentHost(),
                                AuthRunnable.authToken,
                                _categories.get(0),
                                startIndex,
                                endIndex);
                        firstCategoryRetryCount = 1;
                        while (channels.isEmpty()) {
                            Log.e("ChannelsNewActivity4",
                                    LogHelper.newBuilder("doInBackground: empty result ").append(startIndex).append(" ").append(endIndex).append(" ").append(firstCategoryRetryCount).toString());
                            channels = StalkerProtocol.getChannelsOfGenre(
                                    AuthRunnable.portalMac,
                                    AuthRunnable.currentHost(),
                                    AuthRunnable.authToken,
                                    _categories.get(0),
                                    startIndex,
                                    endIndex);
                            if (firstCategoryRetryCount > 3) {
                                break;
                            } else {
                                firstCategoryRetryCount = firstCategoryRetryCount + 1;
                            }
                        }
                        ChannelsNewActivity4.this.channels.addAll(channels);
                        Log.d("ChannelsNewActivity4", "doInBackground: if " + ChannelsNewActivity4.this.channels.size());
                        AppState.addItems(channels);
                        return null;
                    }
                }
            } while (retry && !cancelled);

            // Reached after any page load, or when the genre list stays empty with no retry left.
            return null;
        }

    }

    /**
     * Starts at most one CategoryLoadTask at a time. With the queue empty or a task running, it
     * returns, and the request waits until onMovieListDownloaded calls it again.
     */
    public void dequeueDownload() {
        if (downloadQueue.isEmpty() || downloading) {
            return;
        }
        DownloadRequest request = downloadQueue.get(0);
        downloading = true;
        if (downloadTask!=null) {
            downloadTask.cancelled = true;
        }
        Log.d("ChannelsNewActivity4", "dequeueDownload: ");
        downloadTask = new CategoryLoadTask(this, request.category, request.startIndex, request.endIndex);
        downloadTask.execute();
    }

    /**
     * Adds a page request unless an equal one is already queued or running, then tries to start
     * the head. Example: drawing rows 30 and 31 with rowLimit 14 both ask for pages 2 to 3, and
     * only one request is kept.
     */
    public void queueDownload(Category category, int startIndex, int endIndex) {
        DownloadRequest request = new DownloadRequest(category, startIndex, endIndex);
        boolean found = false;
        for (DownloadRequest r : downloadQueue) {
            if (r.equals(request)) {
                found = true;
                LogHelper.logWithValues("found same download item ", startIndex, " ", endIndex, "downloads");
                break;
            }
        }
        if (!found) {
            downloadQueue.add(request);
        }
        Log.d("ChannelsNewActivity4", "downloadMovieList: called");
        dequeueDownload();
    }

    /**
     * Static flag shared by every instance. onDestroy sets it, and onCreate clears it at its end.
     * The guide poll and onMovieListDownloaded stop when it is set.
     */
    public static boolean activityDestroyed;

    /**
     * Stops what the activity started: the guide poll, pending retries, the running page task and
     * the current stream. The page task is cancelled with interruption, so its onPostExecute is
     * skipped. The flag is set first, so callbacks that arrive meanwhile return early.
     */
    @Override
    public void onDestroy() {
        activityDestroyed = true;
        handler.removeCallbacks(epgRefreshRunnable);
        handler.removeCallbacks(retryRunnable);
        if (downloadTask!=null) {
            downloadTask.cancel(true);
        }
        downloadTask = null;
        if (loadThread!=null) {
            if (loadThread.isAlive()) {
                loadThread.stop();
            }
        }
        loadThread = null;
        if (videoView.isPlaying()) {
            videoView.stopPlayback();
        }
        super.onDestroy();
    }

    /**
     * In fullscreen, D-pad up plays the next channel and down plays the previous one, and the key
     * then still goes to the default handling. Search is swallowed. Back leaves fullscreen and is
     * consumed; outside fullscreen, Back and Home go to the default handling. Menu leaves
     * fullscreen or, outside it, opens TvGuideActivity for the highlighted channel, and is
     * consumed.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode==KeyEvent.KEYCODE_SEARCH) {
            return true;
        }

        if (keyCode==KeyEvent.KEYCODE_DPAD_UP && fullscreen) {
            playNextChannel();
        } else if (keyCode==KeyEvent.KEYCODE_DPAD_DOWN && fullscreen) {
            playPreviousChannel();
        } else if (keyCode==KeyEvent.KEYCODE_DPAD_LEFT || keyCode==KeyEvent.KEYCODE_DPAD_RIGHT) {
        } else if (keyCode==KeyEvent.KEYCODE_BACK || keyCode==KeyEvent.KEYCODE_HOME) {
            if (fullscreen && keyCode==KeyEvent.KEYCODE_BACK) {
                exitFullscreen();
                return true;
            }
        } else if (keyCode==KeyEvent.KEYCODE_MENU) {
            if (fullscreen) {
                exitFullscreen();
            } else {
                Intent intent = new Intent(ChannelsNewActivity4.this, TvGuideActivity.class);
                intent.putExtra("currentChannelObj", selectedChannel);
                startActivityForResult(intent, 7);
            }
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * Request code 7 is the guide opened from this screen; when it returns, currentChannel is
     * replayed. Request code 100 reloads the genre list if none is cached.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        LogHelper.logWithValues("onActivityResult req=", requestCode, ", res=", resultCode, "ChannelsNewActivity4");
        if (requestCode==100) {
            if (AppState.getCategories().isEmpty()) {
                queueDownload(null, 0, 1);
            }
        } else if (requestCode==7) {
            playChannel(currentChannel);
        }
    }

    /**
     * Static wrapper used by delayed runnables that hold only the activity reference.
     */
    public static void refreshHome(ChannelsNewActivity4 activity) {
        activity.returnToHomeIfNeeded();
    }

    /**
     * Playback is stopped rather than paused, so coming back needs a new playChannel, as
     * onActivityResult does after the guide.
     */
    @Override
    public void onPause(){
        super.onPause();
        try {
            if (videoView!=null) {
                videoView.stopPlayback();
            }
        }catch(Exception ex){
         Log.d("Bala", "Exception of ChannelList bsmart");
        }
        Log.d("Bala", "onPause of ChannelList bsmart");
    }

    /**
     * Builds the screen: background image, fullscreen window flags, view lookups, density-specific
     * sizes, player listeners and list listeners. It finishes with the first genre-list request
     * and the guide adapter. The static AppState, Category and Channel caches are cleared before
     * that request, so the lists are rebuilt from the portal.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_channels_new4);

        try {
            mainLayout = (RelativeLayout) findViewById(R.id.main_relative_layout);
            // The background image loads asynchronously; a flat colour is shown while it loads or
            // if it fails.
            Glide.with(this)
                    .load(Integer.valueOf(R.drawable.niceback))
                    .into(new CustomTarget() {
                        @Override
                        public void onResourceReady(Object resource, Transition transition) {
                            Drawable drawable = (Drawable) resource;
                            mainLayout.setBackground(drawable);
                        }

                        @Override
                        public void onLoadStarted(Drawable placeholder) {
                            mainLayout.setBackgroundColor(ContextCompat.getColor(ChannelsNewActivity4.this, R.color.colorSettingBackground));
                        }

                        @Override
                        public void onLoadFailed(Drawable errorDrawable) {
                            mainLayout.setBackgroundColor(ContextCompat.getColor(ChannelsNewActivity4.this, R.color.colorSettingBackground));
                        }

                        @Override
                        public void onLoadCleared(Drawable placeholder) {
                        }
                    });

        } catch (Exception e) {
            mainLayout.setBackgroundColor(ContextCompat.getColor(ChannelsNewActivity4.this, R.color.colorSettingBackground));
            e.printStackTrace();
        }


        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().getDecorView()
                .setSystemUiVisibility(8);
        if (getActionBar()!=null) {
            getActionBar().hide();
        }
        returnToHomeIfNeeded();
        allowLockPrompt = true;
        ignoreSelection = false;
        pendingIndex = 0;
        // favoritesStore is static and created only when it is null, so later instances keep using
        // the first one created.
        if (favoritesStore==null) {
            favoritesStore = new FavouritesDb(this);
        }
        favoritesMode = false;
        nextButton = (ImageView) findViewById(R.id.next);
        prevButton = (ImageView) findViewById(R.id.prev);
        backArrowLayout = (LinearLayout) findViewById(R.id.back_arrow_layout);
        backArrowIv = (ImageView) findViewById(R.id.back_arrow_iv);
        videoView = (IjkVideoView) findViewById(R.id.video_window);

        fadeOutAnim = AnimationUtils.loadAnimation(ChannelsNewActivity4.this,
                R.anim.fade_out);

        fadeInAnim = AnimationUtils.loadAnimation(ChannelsNewActivity4.this,
                R.anim.fade_in);

        uiHandler = new Handler();

        backArrowIv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    if (fullscreen) {
                        exitFullscreen();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        // Each tap restarts the 5 s hide timer for the controls before switching channel.
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                uiHandler.removeCallbacks(hideControlsRunnable);
                uiHandler.postDelayed(hideControlsRunnable, 5000);
                playNextChannel();
            }
        });

        prevButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                uiHandler.removeCallbacks(hideControlsRunnable);
                uiHandler.postDelayed(hideControlsRunnable, 5000);
                playPreviousChannel();
            }
        });

        long mInitialTouchTime = System.currentTimeMillis();

        // A touch on the small preview enters fullscreen. In fullscreen, a touch either shows the
        // controls with a fade-in and starts the 5 s hide timer, or restarts that timer when they
        // are already visible. The listener returns true, which consumes the touch event.
        videoView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if(!fullscreen) {
                    enterFullscreen();
                } else {
                    if(nextButton.isShown()) {
                        Log.d("LEE","it is visible");
                        uiHandler.removeCallbacks(hideControlsRunnable);
                        uiHandler.postDelayed(hideControlsRunnable, 5000);
                    } else {
                        nextButton.startAnimation(fadeInAnim);
                        prevButton.startAnimation(fadeInAnim);
                        backArrowLayout.startAnimation(fadeInAnim);
                        nextButton.setVisibility(View.VISIBLE);
                        prevButton.setVisibility(View.VISIBLE);
                        backArrowLayout.setVisibility(View.VISIBLE);
                        uiHandler.postDelayed(hideControlsRunnable, 5000);
                    }
                }

                return true;
            }
        });

        displayMetrics = new DisplayMetrics();
        Log.d("ChannelsNewActivity4",
                LogHelper.displayInfo(getWindowManager().getDefaultDisplay(), displayMetrics, "metrics density: ").append(displayMetrics.density).toString());
        WindowManager windowManager = (WindowManager)getSystemService("window");
        // Heights and widths close to 1080/720 and 1920/1280 are snapped to those values.
        screenHeight = windowManager.getDefaultDisplay().getHeight();
        LogHelper.appendAndLog(LogHelper.newBuilder("Height: "), screenHeight, "ChannelsNewActivity4");
        if (screenHeight > 1000 && screenHeight < 1400) {
            screenHeight = 1080;
        } else if (screenHeight > 650 && screenHeight < 800) {
            screenHeight = 720;
        }
        screenWidth = windowManager.getDefaultDisplay().getWidth();
        LogHelper.appendAndLog(LogHelper.newBuilder("Width: "), screenWidth, "ChannelsNewActivity4");
        if (screenWidth > 1850 && screenWidth < 2000) {
            screenWidth = 1920;
        } else if (screenWidth > 1200 && screenWidth < 1350) {
            screenWidth = 1280;
        }
        // The guide poll first runs a second after creation, on the main thread after onCreate has
        // returned, so activityDestroyed has been cleared by then.
        handler.postDelayed(epgRefreshRunnable, 1000);
        videoView = (IjkVideoView) findViewById(R.id.video_window);
        catList = (ListView) findViewById(R.id.cat_list);
        chanList = (GridView) findViewById(R.id.chan_list);
        shortEpgList = (ListView) findViewById(R.id.short_epg);
        transBackLayout = (LinearLayout) findViewById(R.id.trans_back_layout);
        viewingChannelText = (TextView) findViewById(R.id.viewing_channel_text);
        viewingChannelProgram = (TextView) findViewById(R.id.viewing_channel_program);
        viewingChannelDesc = (TextView) findViewById(R.id.viewing_channel_desc);

        channelInfoLayout = findViewById(R.id.channel_info_layout);
        channelFullLogo = (ImageView) findViewById(R.id.channel_full_logo);
        channelFullName = (TextView) findViewById(R.id.channel_full_name);
        channelFullProgram = (TextView) findViewById(R.id.channel_full_program);
        channelFullNumber = (TextView) findViewById(R.id.channel_full_number);

        LogHelper.appendAndLog(LogHelper.displayInfo(getWindowManager().getDefaultDisplay(), displayMetrics, "onCreate: "), displayMetrics.densityDpi, "ChannelsNewActivity4");
        // Before these checks, displayMetrics is only passed to LogHelper.displayInfo; nothing
        // else here writes it. Densities other than 420, 560 and 640 keep the sizes from the
        // layout file. At 560 dpi (density 3.5), the 392 dp grid width becomes 1372 px.
        if (displayMetrics.densityDpi==420) {
            RelativeLayout.LayoutParams params=(RelativeLayout.LayoutParams)catList.getLayoutParams();

            params.width = (int)(136.0f*displayMetrics.density);
            params.height = (int)(330.0f*displayMetrics.density);
            params.topMargin = (int)(40.0f*displayMetrics.density);
            catList.setLayoutParams(params);

            params=(RelativeLayout.LayoutParams)chanList.getLayoutParams();
            params.width = (int)(358.0f*displayMetrics.density);
            params.height = (int)(330.0f*displayMetrics.density);
            params.leftMargin = (int)(141.0f*displayMetrics.density);
            params.topMargin = (int)(40.0f*displayMetrics.density);
            chanList.setLayoutParams(params);

            params=(RelativeLayout.LayoutParams)videoView.getLayoutParams();
            params.width = (int)(165.0f*displayMetrics.density);
            params.height = (int)(93.0f*displayMetrics.density);
            params.leftMargin = (int)(510.0f*displayMetrics.density);
            params.topMargin = (int)(40.0f*displayMetrics.density);
            videoView .setLayoutParams(params);

            params=(RelativeLayout.LayoutParams)transBackLayout.getLayoutParams();
            params.width = (int)(165.0f*displayMetrics.density);
            params.height = (int)(80.0f*displayMetrics.density);
            params.leftMargin = (int)(510.0f*displayMetrics.density);
            params.topMargin = (int)(133.0f*displayMetrics.density);
            transBackLayout.setLayoutParams(params);

            params=(RelativeLayout.LayoutParams)viewingChannelText.getLayoutParams();
            params.width = (int)(165.0f*displayMetrics.density);
            params.leftMargin = (int)(510.0f*displayMetrics.density);
            params.topMargin = (int)(135.0f*displayMetrics.density);
            viewingChannelText.setLayoutParams(params);

            params=(RelativeLayout.LayoutParams)viewingChannelProgram.getLayoutParams();
            params.width = (int)(165.0f*displayMetrics.density);
            params.leftMargin = (int)(510.0f*displayMetrics.density);
            params.topMargin = (int)(165.0f*displayMetrics.density);
            viewingChannelProgram.setLayoutParams(params);

            params=(RelativeLayout.LayoutParams)viewingChannelDesc.getLayoutParams();
            params.width = (int)(165.0f*displayMetrics.density);
            params.leftMargin = (int)(510.0f*displayMetrics.density);
            params.topMargin = (int)(185.0f*displayMetrics.density);
            viewingChannelDesc.setLayoutParams(params);

            params=(RelativeLayout.LayoutParams)shortEpgList.getLayoutParams();
            params.width = (int)(165.0f*displayMetrics.density);
            params.leftMargin = (int)(510.0f*displayMetrics.density);
            params.topMargin = (int)(240.0f*displayMetrics.density);
            shortEpgList.setLayoutParams(params);
        }
        if (displayMetrics.densityDpi==560) {
            ViewGroup.LayoutParams catParams = catList.getLayoutParams();
            catParams.width = (int)(170.0f*displayMetrics.density);
            catParams.height = (int)(343.0f*displayMetrics.density);
            catList.setLayoutParams(catParams);

            RelativeLayout.LayoutParams params=(RelativeLayout.LayoutParams)chanList.getLayoutParams();
            params.width = (int)(392.0f*displayMetrics.density);
            params.height = (int)(343.0f*displayMetrics.density);
            params.leftMargin = (int)(175.0f*displayMetrics.density);
            chanList.setLayoutParams(params);

            params=(RelativeLayout.LayoutParams)videoView.getLayoutParams();
            params.width = (int)(210.0f*displayMetrics.density);
            params.height = (int)(118.0f*displayMetrics.density);
            params.leftMargin = (int)(580.0f*displayMetrics.density);
            videoView.setLayoutParams(params);

            params=(RelativeLayout.LayoutParams)transBackLayout.getLayoutParams();
            params.width = (int)(210.0f*displayMetrics.density);
            params.height = (int)(80.0f*displayMetrics.density);
            params.leftMargin = (int)(580.0f*displayMetrics.density);
            params.topMargin = (int)(148.0f*displayMetrics.density);
            transBackLayout.setLayoutParams(params);

            params=(RelativeLayout.LayoutParams)viewingChannelText.getLayoutParams();
            params.width = (int)(210.0f*displayMetrics.density);
            params.leftMargin = (int)(580.0f*displayMetrics.density);
            params.topMargin = (int)(150.0f*displayMetrics.density);
            viewingChannelText.setLayoutParams(params);

            params=(RelativeLayout.LayoutParams)viewingChannelProgram.getLayoutParams();
            params.width = (int)(210.0f*displayMetrics.density);
            params.leftMargin = (int)(580.0f*displayMetrics.density);
            params.topMargin = (int)(175.0f*displayMetrics.density);
            viewingChannelProgram.setLayoutParams(params);

            params=(RelativeLayout.LayoutParams)viewingChannelDesc.getLayoutParams();
            params.width = (int)(210.0f*displayMetrics.density);
            params.leftMargin = (int)(580.0f*displayMetrics.density);
            params.topMargin = (int)(195.0f*displayMetrics.density);
            viewingChannelDesc.setLayoutParams(params);

            params=(RelativeLayout.LayoutParams)shortEpgList.getLayoutParams();
            params.width = (int)(210.0f*displayMetrics.density);
            params.leftMargin = (int)(580.0f*displayMetrics.density);
            params.topMargin = (int)(250.0f*displayMetrics.density);
            shortEpgList.setLayoutParams(params);
        }
        if (displayMetrics.densityDpi==640) {
            ViewGroup.LayoutParams catParams = catList.getLayoutParams();
            catParams.width = (int)(140.0f*displayMetrics.density);
            catParams.height = (int)(310.0f*displayMetrics.density);
            catList.setLayoutParams(catParams);

            RelativeLayout.LayoutParams params=(RelativeLayout.LayoutParams)chanList.getLayoutParams();
            params.width = (int)(365.0f*displayMetrics.density);
            params.height = (int)(310.0f*displayMetrics.density);
            params.leftMargin = (int)(145.0f*displayMetrics.density);
            chanList.setLayoutParams(params);

            params=(RelativeLayout.LayoutParams)videoView.getLayoutParams();
            params.width = (int)(165.0f*displayMetrics.density);
            params.height = (int)(93.0f*displayMetrics.density);
            params.leftMargin = (int)(520.0f*displayMetrics.density);
            videoView.setLayoutParams(params);

            params=(RelativeLayout.LayoutParams)transBackLayout.getLayoutParams();
            params.width = (int)(165.0f*displayMetrics.density);
            params.height = (int)(75.0f*displayMetrics.density);
            params.leftMargin = (int)(520.0f*displayMetrics.density);
            params.topMargin = (int)(123.0f*displayMetrics.density);
            transBackLayout.setLayoutParams(params);

            params=(RelativeLayout.LayoutParams)viewingChannelText.getLayoutParams();
            params.width = (int)(165.0f*displayMetrics.density);
            params.leftMargin = (int)(520.0f*displayMetrics.density);
            params.topMargin = (int)(125.0f*displayMetrics.density);
            viewingChannelText.setLayoutParams(params);

            params=(RelativeLayout.LayoutParams)viewingChannelProgram.getLayoutParams();
            params.width = (int)(165.0f*displayMetrics.density);
            params.leftMargin = (int)(520.0f*displayMetrics.density);
            params.topMargin = (int)(150.0f*displayMetrics.density);
            viewingChannelProgram.setLayoutParams(params);

            params=(RelativeLayout.LayoutParams)viewingChannelDesc.getLayoutParams();
            params.width = (int)(165.0f*displayMetrics.density);
            params.leftMargin = (int)(520.0f*displayMetrics.density);
            params.topMargin = (int)(170.0f*displayMetrics.density);
            viewingChannelDesc.setLayoutParams(params);

            params=(RelativeLayout.LayoutParams)shortEpgList.getLayoutParams();
            params.width = (int)(165.0f*displayMetrics.density);
            params.leftMargin = (int)(520.0f*displayMetrics.density);
            params.topMargin = (int)(220.0f*displayMetrics.density);
            shortEpgList.setLayoutParams(params);
        }
        // The preview starts unfocusable so the D-pad moves through the lists; enterFullscreen
        // makes it focusable.
        videoView.clearFocus();
        videoView.setFocusable(false);

        // Stall watch for each prepared stream: a buffering start schedules a replay after 20 s,
        // and rendering start or buffering end within that time cancels it. Both posts go through
        // runOnUiThread, so scheduling and removal happen on the UI thread.
        videoView.setOnPreparedListener(new IMediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(IMediaPlayer iMediaPlayer) {
                iMediaPlayer.setOnInfoListener(new IMediaPlayer.OnInfoListener() {
                    @Override
                    public boolean onInfo(IMediaPlayer iMediaPlayer, int what, int extra) {
                        if (what==701) {                    // 701 = BUFFERING_START_WHAT
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    handler.postDelayed(retryRunnable, 20000);
                                }
                            });
                        } else if (what==3 || what==10002 || what==702) {    // 3 = RENDERING_START_WHAT       // 10002  = MEDIA_INFO_AUDIO_RENDERING_START_WHAT         //702 = BUFFERING_END_WHAT
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    handler.removeCallbacks(retryRunnable);
                                }
                            });
                        }
                        LogHelper.logWithValues("\n\n========= onInfo what=", what, " extra=", extra, "CHANNEL");
                        return false;
                    }
                });
            }
        });

        // On a player error, the listener sets the flag, replays the channel after 4 s and flashes
        // the info overlay for 2 s if it is hidden. It also runs returnToHomeIfNeeded again after
        // 3 s. Returning false leaves further handling to the player.
        videoView.setOnErrorListener(new IMediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(IMediaPlayer player, int what, int extra) {
                playbackError = true;
                handler.postDelayed(retryRunnable, 4000);
                if(channelInfoLayout.getVisibility()==View.GONE) {
                    channelInfoLayout.setVisibility(View.VISIBLE);
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            channelInfoLayout.setVisibility(View.GONE);
                        }
                    }, 2000);
                }
                LogHelper.logWithValues("\n\n========= onError what=", what, " extra=", extra, "CHANNEL");
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                refreshHome(ChannelsNewActivity4.this);
                            }
                        }, 3000);
                    }
                });
                return false;
            }
        });


        // A stream that ends without an error is replayed after 200 ms. After an error, the 4 s
        // retry is already pending.
        videoView.setOnCompletionListener(new IMediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(IMediaPlayer iMediaPlayer) {
                Log.d("CHANNEL", "\n\n========= onCompletion");
                if (!playbackError) {
                    handler.postDelayed(retryRunnable, 200);
                }
            }
        });

        // Clears caches left by an earlier instance, so positions start from an empty list.
        AppState.channels.clear();
        AppState.categories.clear();
        Category.clearAll();
        Channel.clearAll();

        selectedChannelText = (TextView) findViewById(R.id.selected_channel_text);

        // Category clicks are ignored while the genre list loads and in fullscreen. Position 0
        // maps to the first category. Positions from 2 onward map to the category one below them,
        // because position 1 is favourites. Example: position 3 selects categories.get(2).
        catList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int index, long id) {
                if (loadingCategories) {
                    return;
                }
                if (fullscreen) {
                    return;
                }

                try {
                    categoryIndex = index;
                    allowLockPrompt = true;
                    // channels is emptied first and refilled with whatever is cached, so grid
                    // positions match the new category.
                    channels.clear();
                    Category category;
                    // The second entry of the category list is the favourites list.
                    if (index == 1) {
                        try {
                            Log.d("ChannelsNewActivity4", "onItemClick: favorite category....");
                            favoritesMode = true;
                            chanList.setAdapter(null);
                            new FavoriteLoadTask().execute(new String[0]);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        return;
                    }
                    else if (index == 0) {
                        favoritesMode = false;
                        category = AppState.getCategories().get(index);
                    } else {
                        favoritesMode = false;
                        category = AppState.getCategories().get(index - 1);
                    }
                    Log.d("ChannelsNewActivity4", "onItemClick: "+category.id + " "
                            +category.title + " " + index);
                    if (channelAdapter == null) {
                        channelAdapter = new ChannelAdapter(ChannelsNewActivity4.this);
                    }
                    channelAdapter.category = category;
                    currentCategory = category;

                    // The category with id "*" takes its channels from AppState.channels. All
                    // others use their own list.
                    if (category.id.equalsIgnoreCase("*")) {
                        if (AppState.channels.size() > 0) {
                            channels.addAll(AppState.channels);
                        }
                    } else {
                        if (category.channels.size() > 0) {
                            channels.addAll(category.channels);
                        }
                    }

                    // The first page is queued when fewer than rowLimit channels are cached, or
                    // when a regular category has no total yet. Example: rowLimit 14 with 10
                    // cached channels queues pages 0 to 1.
                    if (category.id.equalsIgnoreCase("*")) {
                        if (AppState.channels.size() < category.rowLimit) {
                            queueDownload(category, 0, 1);
                        }
                    } else {
                        if (category.totalItems==0 || category.channels.size()<category.rowLimit) {
                            queueDownload(category, 0, 1);
                        }
                    }

                    channelAdapter.notifyDataSetChanged();
                    chanList.setAdapter(channelAdapter);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        // A click in fullscreen only leaves fullscreen. Otherwise a click on the playing channel
        // enters fullscreen, or restarts the player if it has stopped. Any other channel is
        // played, after the PIN prompt if it is locked and prompts are allowed.
        chanList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int index, long id) {
                try {
                    if (fullscreen) {
                        exitFullscreen();
                        return;
                    }
                    if (longPressing) {
                        return;
                    }
                    Channel c = channels.get(index);
                    channelIndex = index;
                    // The clicked channel counts as the playing one when the numbers are equal and
                    // the playing name contains the clicked name ignoring case, or when the two
                    // names are equal ignoring case.
                    if (c != null && currentChannel!=null &&
                            (currentChannel.number != null && currentChannel.number.equalsIgnoreCase(c.number) &&
                                    currentChannel.name.toLowerCase().contains(c.name.toLowerCase()) || currentChannel.name.equalsIgnoreCase(c.name))) {
                        if (videoView.isPlaying()) {
                            enterFullscreen();
                        } else {
                            videoView.start();
                        }
                    } else {
                        Log.d("Bala", "ijkVideoView Starts " );
                        Channel channel = channels.get(index);
                        // channelIndex is already set here, and pendingIndex records the position
                        // for onSubmit.
                        if (channel.locked && allowLockPrompt) {
                            pendingIndex = index;
                          new UnlockDialog(ChannelsNewActivity4.this, ChannelsNewActivity4.this).show();
                          return;
                        } else {
                            playChannel(channel);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        videoView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!fullscreen) {
                    enterFullscreen();
                } else {
                    exitFullscreen();
                }
            }
        });

        // Returns false, so the item click listener can still fire afterwards; longPressing turns
        // that click into a no-op.
        chanList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> arg0, View arg1, int index, long arg3) {
                try {
                    longPressing = true;
                    Channel c = channels.get(index);
                    showFavoriteDialog(c);
                }
                catch(Exception ex) {
                    ex.printStackTrace();
                }
                return false;
            }
        });

        // Highlighting a channel, as D-pad moves do, shows its number, name and guide. A guide
        // under 5 minutes old is reused; otherwise FullEpgFetcher fetches one. selectedChannel is
        // what the Menu key opens in the guide.
        chanList.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int index, long id) {
                try {
                    Channel c = channels.get(index);
                    selectedChannelText.setText(c.number + ": " + c.name);
                    selectedChannel = c;
                    if (c.epg != null && System.currentTimeMillis()-c.epg.lastUpdate.getTime() <= 300000) {
                        updateEpgView(c.epg);
                    } else {
                        new Thread(new FullEpgFetcher(ChannelsNewActivity4.this, "" + c.id, c)).start();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });

        // Queues the genre list as a null category with range 0 to 1, which also loads the first
        // genre's first page.
        queueDownload(null, 0, 1);

        activityDestroyed = false;

        // When the status bar or navigation bar reappears, returnToHomeIfNeeded runs again after 2
        // s.
        getWindow().getDecorView().setOnSystemUiVisibilityChangeListener
                (new View.OnSystemUiVisibilityChangeListener() {
                    @Override
                    public void onSystemUiVisibilityChange(int visibility) {
                        if((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0 ||
                                (visibility & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) == 0) {
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    refreshHome(ChannelsNewActivity4.this);
                                }
                            }, 2000);
                        }
                    }
                });

        epgAdapter = new ArrayAdapter<String>(this, R.layout.text_item10);
        shortEpgList.setAdapter(epgAdapter);
        // The short guide list is not focusable, so D-pad navigation skips it.
        shortEpgList.setFocusable(false);
    }

    /**
     * Position after channelIndex, computed in enterFullscreen for its page check.
     */
    public int nextIndex;

    /**
     * Sends the play report for a channel to the portal, with the channel id and cmdId as
     * arguments, and reads no result.
     */
    public class ChunkLoadTask extends AsyncTask {

        @Override
        public String doInBackground(Object[] chanArgs) {
            Integer i1 = (Integer) chanArgs[0];
            Integer i2 = (Integer) chanArgs[1];
            try {
                StalkerProtocol.sendChannelPlayLog(AuthRunnable.portalMac,
                        AuthRunnable.currentHost(), AuthRunnable.authToken, i1, i2);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return "";
        }
    }

    /**
     * Grid adapter for one category. The count is category.totalItems, so rows not yet downloaded
     * are shown as "Loading..." and their page is queued when they are drawn.
     */
    public class ChannelAdapter extends BaseAdapter {
        public LayoutInflater inflater;
        public Category category;
        public int lastItemId = -1;

        public ChannelAdapter(Context context) {
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        /**
         * The grid size is the category's total from the portal, not the number loaded, so
         * positions for unloaded rows exist from the start.
         */
        @Override
        public int getCount() {
            return category.totalItems;
        }

        /**
         * Returns the cached channel at index. An index inside the total but past the cache queues
         * its page and returns null. Example with rowLimit 14 and 28 channels cached: index 30
         * queues pages 2 to 3. Callers must keep index below getCount.
         */
        @Override
        public Object getItem(int index) {
            if (index < 0) {
                return null;
            }
            if (category.id.equalsIgnoreCase("*")) {
                if ((index >= AppState.channels.size()) && (index < category.totalItems)) {
                    int chunk = index/category.rowLimit;
                    Log.d("ChannelsNewActivity4", "getItem: if " +chunk);
                    queueDownload(category, chunk, chunk+1);
                    return null;
                }
                return AppState.channels.get(index);
            }
            if ((index >= category.channels.size()) && (index < category.totalItems)) {
                int chunk = index/category.rowLimit;
                Log.d("ChannelsNewActivity4", "getItem: another if " +chunk);
                queueDownload(category, chunk, chunk+1);
                return null;
            }
            return category.channels.get(index);
        }

        /**
         * Positions double as ids; lastItemId records the last position asked for.
         */
        @Override
        public long getItemId(int index)
        {
            lastItemId = index;
            if (Build.VERSION.SDK_INT >= 11) {
            }
            return (long) index;
        }

        /**
         * Recycled rows are reset first: the catch-up icon is cleared and any pending logo load
         * for this ImageView is cancelled, so a late image from a previous row cannot appear here.
         * Rows that are not yet loaded show "Loading..." and queue their page.
         */
        @Override
        public View getView(int index, View rowView, ViewGroup parent)
        {
            if (rowView == null) {
                rowView = this.inflater.inflate(R.layout.text_item6,
                        parent, false);
            }
            TextView text = (TextView) rowView.findViewById(R.id.chan_name);
            TextView number = (TextView) rowView.findViewById(R.id.chan_number);
            ImageView icon = (ImageView) rowView.findViewById(R.id.chan_logo);
            ImageView clock = (ImageView) rowView.findViewById(R.id.timeshift_clock);
            clock.setImageResource(R.drawable.transparentsmall);
            Picasso.with(ChannelsNewActivity4.this).cancelRequest(icon);
            icon.setImageDrawable(null);
            // The "*" category reads from AppState.channels, the others from their own channel
            // list.
            if (category.id.equalsIgnoreCase("*")) {
                     if ((index >= AppState.channels.size()) && (index < category.totalItems)) {
                        int chunk = index/category.rowLimit;
                        LogHelper.appendAndLog(LogHelper.newBuilder("getView: if ", index, " "), category.rowLimit, "ChannelsNewActivity4");
                        queueDownload(category, chunk, chunk+1);
                        text.setText("Loading...");
                        return rowView;
                    }
                    Channel c = AppState.channels.get(index);
                    LogHelper.setLabel(new StringBuilder().append(c.number).append("  "), c.name,
                            text);
                    // Any archive value other than "0" marks the channel with the catch-up clock.
                    if (!c.archive.equals("0")) {
                        clock.setImageResource(R.drawable.catchup11);
                    } else {
                        clock.setImageResource(R.drawable.transparentsmall);
                    }
                    try {
                        RequestCreator request;
                        if (c.logo.isEmpty()) {
                            request = Picasso.with(ChannelsNewActivity4.this).load(R.drawable.placefinal2);
                        } else {
                            request = Picasso.with(ChannelsNewActivity4.this).load(c.logo);
                            // Remote logos are resized to 75 by 75 px, and the placeholder is
                            // shown while they load.
                            request.resize(75, 75);
                            request.placeholder(R.drawable.placefinal2);
                        }
                        request.into(icon);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    return rowView;
              }   else {
                     if ((index >= category.channels.size()) && (index < category.totalItems)) {
                         int chunk = index/category.rowLimit;
                         LogHelper.logValue("getView: else ", chunk, "ChannelsNewActivity4");
                         queueDownload(category, chunk, chunk+1);
                         text.setText("Loading...");
                         return rowView;
                     }
                     Channel c = category.channels.get(index);
                    LogHelper.setLabel(new StringBuilder().append(c.number).append("  "), c.name,
                            text);
                    if (!c.archive.equals("0")) {
                        clock.setImageResource(R.drawable.catchup11);
                    } else {
                        clock.setImageResource(R.drawable.transparentsmall);
                    }

                    try {
                        RequestCreator request;
                        if (c.logo.isEmpty()) {
                            request = Picasso.with(ChannelsNewActivity4.this).load(R.drawable.placefinal2);
                        } else {
                            request = Picasso.with(ChannelsNewActivity4.this).load(c.logo);
                            request.resize(75, 75);
                            request.placeholder(R.drawable.placefinal2);
                        }
                        request.into(icon);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    return rowView;
                }
        }
    }

    /**
     * Loads the favourite channels from the portal on a background thread and, on the UI thread,
     * replaces the channels reference with them. The grid then switches to a ChannelListAdapter over that list,
     * so positions map to favourites.
     */
    public class FavoriteLoadTask extends AsyncTask {

        /**
         * Returns the portal's favourites vector, or an empty string when the call throws;
         * onPostExecute tells the two apart by type.
         */
        @Override
        public Object doInBackground(Object[] strings) {
            try {
                return StalkerProtocol.getFavoriteChannels(AuthRunnable.portalMac,
                        AuthRunnable.currentHost(), AuthRunnable.authToken);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return "";
        }

        /**
         * AppState.items and channels are cleared, and channels then points at the returned
         * vector, so grid positions equal favourite positions. After a failed load the emptied
         * list stays, which gives an empty grid.
         */
        @Override
        public void onPostExecute(Object o) {
            try {
                AppState.items.clear();
                channels.clear();
                if (o instanceof Vector) {
                    channels = (Vector<Channel>) o;
                }
                AppState.addAllItems(channels);
                Log.d("ChannelsNewActivity4",
                        "doInBackground: "+channels.size() + " " + AppState.getItems().size());
            } catch (Exception e) {
                e.printStackTrace();
            }
            // A new ChannelListAdapter replaces the category adapter on every load. channelAdapter
            // is kept for the next category click.
            favoritesAdapter = new ChannelListAdapter(ChannelsNewActivity4.this, R.layout.text_item6, channels);
            favoritesAdapter.notifyDataSetChanged();

            ChannelsNewActivity4.this.chanList.setAdapter(favoritesAdapter);
        }
    }

    /**
     * Sends the comma-joined favourite ids to the portal in the background. Errors are logged, and
     * nothing is reported back.
     */
    public class FavoriteSaveTask extends AsyncTask {

        @Override
        public Object doInBackground(Object[] strings) {
            String favs = (String) strings[0];
            try {
                StalkerProtocol.saveFavorites(AuthRunnable.portalMac,
                        AuthRunnable.currentHost(), AuthRunnable.authToken, favs);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return "";
        }
    }

}

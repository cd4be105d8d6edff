/*
 * Drives a live-TV screen made of a category list, a paged channel list, a short EPG list and an
 * IjkVideoView that switches between a small window and full screen. Data comes from a
 * Stalker-style portal through StalkerProtocol. queueDownload feeds a FIFO of DownloadRequest
 * items that ChannelDownloadTask runs one at a time; the task publishes categories through
 * showChannels and ends in onChannelsDownloaded, which starts the next request. ChannelAdapter
 * binds rows lazily and queues pages as unloaded rows come into view, while playback goes through
 * playChannel, either directly or via ChannelFetchRunnable and playStream. EPG worker threads hand
 * their results back on the UI thread, and channelItems, selectedIndex, playingChannel and
 * fullscreen are shared by the click, key and playback handlers.
 */
package com.dallafen.masa2017;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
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
import android.widget.TextView;
import android.widget.Toast;


import app.ui.AppConstants;
import app.ui.AppState;
import app.ui.AuthRunnable;
import app.ui.Category;
import app.ui.Channel;
import app.ui.ChannelListAdapter;
import app.ui.DialogDismissListener;
import app.ui.FavoriteToggleListener;
import app.ui.FavouritesDb;
import app.ui.ScheduleList;
import app.ui.SecondaryCategoryAdapter;
import app.ui.StalkerProtocol;
import app.ui.TvGuideClickListener;



import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import tv.danmaku.ijk.media.player.IMediaPlayer;
import tv.danmaku.ijk.media.widget.IjkVideoView;
import androidx.appcompat.app.AlertDialog;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

public class ChannelsNewActivity2 extends Activity {

    /**
     * Request code checked in onActivityResult. A returning activity with this code makes the
     * current channel replay after 2 s.
     */
    private static final int RESULT_PROFILE = 7;
    /**
     * Request code checked in onActivityResult. A return with this code reloads categories, but
     * only when none are loaded.
     */
    private static final int RETURN_HOME = 100;
    /**
     * EPG freshness window in milliseconds, 300000 ms = 5 minutes. A channel's cached schedule is
     * reused while its lastUpdate is at most this old and is fetched again after that, both on
     * selection and in epgRefreshRunnable.
     */
    private static final int EPG_EXPIRE_TIME = 300000;
    /**
     * Delay before the first hideInfoRunnable check after the info layout is shown; later checks
     * repost themselves every 1000 ms.
     */
    private static final long INFO_CHECK_DELAY = 1000;
    /**
     * Pending page loads in FIFO order. The head stays in the list while its task runs and is
     * removed only in onChannelsDownloaded, so queueDownload also sees the running request when it
     * looks for duplicates.
     */
    public List<DownloadRequest> downloadQueue = new ArrayList<>();
    /**
     * Channels backing the visible list, filled by clicks, download tasks and the favourites load.
     * selectedIndex and lockedIndex index into this vector, and ChannelListLoadTask may replace
     * the instance outright.
     */
    public Vector<Channel> channelItems = new Vector<>();
    public ListView categoryList;
    public ListView channelList;
    /**
     * Stays true until the first showChannels call swaps in the category-name adapter. While true,
     * category clicks are ignored.
     */
    public boolean showingCategories = true;
    public IjkVideoView videoView;
    public Category currentCategory;
    public ArrayAdapter<String> shortEpgAdapter;
    public ListView shortEpgList;
    /**
     * Position in channelItems of the last clicked or zapped channel; -1 until the first click.
     * playNextChannel and playPreviousChannel step from it, and restorePlayerWindow scrolls the
     * list back to it.
     */
    public int selectedIndex = -1;
    /**
     * Position in channelItems of the locked channel waiting for its PIN. showChannelPinDialog
     * plays this entry once the PIN matches.
     */
    public int lockedIndex = 0;
    public Handler handler = new Handler();
    public ChannelAdapter channelAdapter;
    public Channel playingChannel;
    public Channel selectedChannel;
    public Thread worker;
    /**
     * Replays playingChannel. It is posted with different delays by the info, error and completion
     * listeners and by nothing else. playChannel and the rendering and buffering-end info codes
     * cancel it, so only one stall or failure retry is pending at a time.
     */
    public Runnable replayRunnable = new Runnable() {
        public void run() {
            ChannelsNewActivity2.this.playChannel(ChannelsNewActivity2.this.playingChannel);
        }
    };
    public boolean playbackError;
    /**
     * One-shot flag: when set, the next restorePlayerWindow skips restoring the list selection and
     * then clears it.
     */
    public boolean suppressSelection = false;
    /**
     * Name of the channel targeted by the open favourites dialog, captured at long-press time for
     * the dialog message.
     */
    public String favoriteChannelName = "";
    /**
     * True while a favourites dialog is open. Channel clicks return early until a dialog button
     * clears it.
     */
    public boolean favoriteBusy = false;
    public boolean fullscreen;
    public ChannelListAdapter favoritesAdapter;
    public AlertDialog alertDialog = null;
    public boolean downloadBusy;
    public ChannelDownloadTask currentDownloadTask;
    /**
     * True while the channel list shows portal favourites instead of a category. It changes what
     * zapping skips, which label the long-press dialog uses, and whether downloaded pages are
     * appended to channelItems.
     */
    public boolean favoritesMode = false;
    public TextView viewingChannelText;
    public TextView selectedChannelText;
    public TextView viewingChannelProgram;
    public ImageView viewingChannelLogo;
    public ImageView channelFullLogo;
    public ImageView selectedChannelLogo;
    public TextView channelFullName;
    public TextView channelFullProgram;
    public TextView channelFullNumber;
    public LinearLayout channelInfoLayout;
    public String selectedChannelId;
    /**
     * Counters for the empty-result retry loops in ChannelFetchRunnable, the initial-category
     * branch and the category branch of ChannelDownloadTask. Each loop resets its counter to 1
     * before it starts.
     */
    public int emptyRetryCount = 1;
    public int emptyRetryCountAlt = 1;
    public int emptyRetryCountChannels = 1;
    /**
     * Stops the hideInfoRunnable poll loop. It is set once the layout is hidden and cleared
     * whenever the layout is shown again.
     */
    public boolean overlayHidden = false;
    /**
     * Polls once a second while the info layout is up. Once more than 5000 ms have passed since
     * lastInteractionTime, the layout is hidden and the loop ends. For example, with the layout
     * shown at t=0 and no keys pressed, checks run at 1 s through 5 s and the check at about 6 s
     * hides it. Each zap or click moves lastInteractionTime forward and restarts the 5 s count.
     */
    public Runnable hideInfoRunnable = new Runnable() {
        public void run() {
            try {
                long currentTime = SystemClock.uptimeMillis();
                long lastTime = lastInteractionTime;
                // A check that finds the layout idle for less than 5 s while overlayHidden is
                // already true reposts nothing, so the loop ends.
                if (currentTime - lastTime > 5000) {
                    overlayHidden = true;
                    if (channelInfoLayout != null) channelInfoLayout.setVisibility(View.GONE);
                } else if (!overlayHidden) {
                    new Handler().postDelayed(hideInfoRunnable, 1000);
                }
            } catch (Exception exception) {
                exception.printStackTrace();
            }
        }
    };
    /**
     * Runs every second from onCreate. While a channel is playing, its schedule is re-fetched on a
     * new thread whenever the cached copy is older than EPG_EXPIRE_TIME.
     */
    public Runnable epgRefreshRunnable = new Runnable() {
        public void run() {
            try {
                if (playingChannel != null && playingChannel.epg != null
                        && System.currentTimeMillis() - playingChannel.epg.lastUpdate.getTime() > EPG_EXPIRE_TIME) {
                    new Thread(new ShortEpgFetchRunnable(ChannelsNewActivity2.this, "" + playingChannel.id,
                            playingChannel)).start();
                }
                // activityDestroyed or the end of this instance ends this repeating post.
                if (!activityDestroyed && !instanceDestroyed) {
                    new Handler().postDelayed(epgRefreshRunnable, 1000);
                }
            } catch (Exception exception) {
                exception.printStackTrace();
            }
        }
    };
    /**
     * SystemClock.uptimeMillis of the last zap or overlay request, read by hideInfoRunnable to
     * measure idle time.
     */
    public long lastInteractionTime;

    /**
     * Creates one Category and discards it.
     */
    public ChannelsNewActivity2() {
        new Category();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The window feature has to be requested before setContentView, or the framework rejects
        // it.
        requestWindowFeature(1);
        this.setContentView(com.dallafen.masa2017.R.layout.activity_channels_new2);
        HomeActivity.hideSystemUi(this);
        this.suppressSelection = false;
        this.lockedIndex = 0;
        // favoritesStore is static and is built once for the process, then reused by later
        // instances of this screen.
        if (favoritesStore == null) {
            favoritesStore = new FavouritesDb(this);
        }

        this.favoritesMode = false;
        DisplayMetrics metrics = new DisplayMetrics();
        this.getWindowManager().getDefaultDisplay().getMetrics(metrics);

        Log.d("StalkerProtocol", "metrics density: " + metrics.density);

        // The raw display size is snapped to common TV sizes: a height in the open range 1000 to
        // 1400 becomes 1080, and one between 650 and 800 becomes 720. For example, a panel
        // reporting 1200 px is treated as 1080. Other values are kept as reported.
        WindowManager windowManager = ((WindowManager) getSystemService("window"));
        screenHeight = windowManager.getDefaultDisplay().getHeight();

        Log.d("StalkerProtocol", "Height: " + screenHeight);
        if (screenHeight > 1000 && screenHeight < 1400) {
            screenHeight = 1080;
        } else if (screenHeight > 650 && screenHeight < 800) {
            screenHeight = 720;
        }

        screenWidth = windowManager.getDefaultDisplay().getWidth();
        Log.d("StalkerProtocol", "Width: " + screenWidth);
        // The width snaps the same way: between 1850 and 2000 becomes 1920, between 1200 and 1350
        // becomes 1280. A reported 1900 is stored as 1920.
        if (screenWidth > 1850 && screenWidth < 2000) {
            screenWidth = 1920;
        } else if (screenWidth > 1200 && screenWidth < 1350) {
            screenWidth = 1280;
        }

        // Starts the EPG refresh loop. epgRefreshRunnable keeps reposting itself until
        // activityDestroyed or instanceDestroyed is set.
        new Handler().postDelayed(epgRefreshRunnable, 1000);

        this.videoView = ((IjkVideoView) this.findViewById(com.dallafen.masa2017.R.id.video_window));
        this.categoryList = ((ListView) this.findViewById(com.dallafen.masa2017.R.id.cat_list));
        this.channelList = ((ListView) this.findViewById(com.dallafen.masa2017.R.id.chan_list));
        this.shortEpgList = ((ListView) this.findViewById(com.dallafen.masa2017.R.id.short_epg));
        this.shortEpgAdapter = new ArrayAdapter<>(this, com.dallafen.masa2017.R.layout.text_item1);
        this.shortEpgList.setAdapter(this.shortEpgAdapter);
        this.shortEpgList.setFocusable(false);
        this.viewingChannelText = ((TextView) this.findViewById(com.dallafen.masa2017.R.id.viewing_channel_text));
        this.viewingChannelLogo = ((ImageView) this.findViewById(com.dallafen.masa2017.R.id.viewing_channel_logo));
        this.viewingChannelProgram = ((TextView) this.findViewById(com.dallafen.masa2017.R.id.viewing_channel_program));
        this.selectedChannelText = ((TextView) this.findViewById(com.dallafen.masa2017.R.id.selected_channel_text));
        this.selectedChannelLogo = ((ImageView) this.findViewById(com.dallafen.masa2017.R.id.selected_channel_logo));
        this.channelInfoLayout = ((LinearLayout) this.findViewById(com.dallafen.masa2017.R.id.channel_info_layout));
        this.channelFullLogo = ((ImageView) this.findViewById(com.dallafen.masa2017.R.id.channel_full_logo));
        this.channelFullName = ((TextView) this.findViewById(com.dallafen.masa2017.R.id.channel_full_name));
        this.channelFullProgram = ((TextView) this.findViewById(com.dallafen.masa2017.R.id.channel_full_program));
        this.channelFullNumber = ((TextView) this.findViewById(com.dallafen.masa2017.R.id.channel_full_number));

        // The video starts unfocusable so that D-pad focus stays on the lists. showPlayerOverlay
        // makes it focusable only in full screen.
        videoView.clearFocus();
        videoView.setFocusable(false);

        // The info listener is attached once the player is prepared. Info codes 3, 10002 and 702
        // cancel a pending replay. Code 701 schedules a replay after 20 s, which the other codes
        // cancel if playback recovers first.
        videoView.setOnPreparedListener(new IMediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(IMediaPlayer mediaPlayer) {
                mediaPlayer.setOnInfoListener(new IMediaPlayer.OnInfoListener() {
                    @Override
                    public boolean onInfo(IMediaPlayer iMediaPlayer, final int what, final int extra) {
                        switch (what) {
                            case 3:
                            case 10002:
                            case 702:
                                ChannelsNewActivity2.this.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        handler.removeCallbacks(replayRunnable);
                                    }
                                });
                                break;
                            case 701:
                                ChannelsNewActivity2.this.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // A stall reported after onDestroy would otherwise post a
                                        // replay that restarts playback on a dead screen.
                                        if (instanceDestroyed) return;
                                        handler.postDelayed(replayRunnable, 20000);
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

        // On a player error, playbackError is set and a replay is scheduled after 4 s. If the info
        // layout is hidden, it is shown for 2 s so the channel name is visible. The system bars
        // are hidden again 3 s later. Returning false lets the completion listener run as well.
        videoView.setOnErrorListener(new IMediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(IMediaPlayer mp, final int what, final int extra) {

                playbackError = true;
                handler.postDelayed(replayRunnable, 4000);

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

                ChannelsNewActivity2.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                HomeActivity.hideSystemUi(ChannelsNewActivity2.this);
                            }
                        }, 3000);
                    }
                });

                return false;
            }
        });

        // Completion that follows an error is ignored here, because the error listener has already
        // scheduled a replay. A normal end of stream replays the channel after 200 ms.
        videoView.setOnCompletionListener(new IMediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(IMediaPlayer mp) {
                Log.d("CHANNEL", "\n\n========= onCompletion " + playbackError);
                if (!playbackError) {
                    handler.postDelayed(replayRunnable, 200);
                }
            }
        });

        // Reset all data
        AppState.channels.clear();
        // The static stores outlive this activity, so the channel and category caches of an
        // earlier visit are emptied before the first download fills them again.
        AppState.categories.clear();
        Category.clearAll();
        Channel.clearAll();
        AppState.censoredByCategoryTitle.clear();

        TextView vodName = (TextView) findViewById(R.id.vod_name);
        ImageView vodLogo = (ImageView) findViewById(R.id.vod_logo);

        categoryList = (ListView) findViewById(com.dallafen.masa2017.R.id.cat_list);
        channelList = (ListView) findViewById(R.id.chan_list);

        // Maps a category row to data. Position 0 uses category index 0, position 1 opens the
        // portal favourites, and any later position n uses category index n-1, because the
        // favourites row sits in the name list without a Category of its own. For example,
        // clicking row 3 opens AppState.getCategories().get(2).
        AdapterView.OnItemClickListener clickListener = new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int pos, long id) {
                if (showingCategories) return;
                if (fullscreen) return;
                try {
                    Category cat;

                    // Cleared before the branch is chosen, so channelItems holds only the clicked
                    // category's rows. The only exception is a censored category, which leaves it
                    // empty until the PIN dialog refills it.
                    channelItems.clear();
                    if (pos == 0) {  // All
                        favoritesMode = false;
                        cat = AppState.getCategories().get(pos);
                        if (channelAdapter == null) {
                            channelAdapter = new ChannelAdapter(ChannelsNewActivity2.this);
                        }
                        channelAdapter.setCategory(cat);
                        // The id "*" marks the category that lists every channel. Its rows live in
                        // AppState.channels rather than in cat.channels.
                        if (cat.id.equalsIgnoreCase("*")) {
                            if(AppState.channels.size()> 0) channelItems.addAll(AppState.channels);
                        } else {
                            if(cat.channels.size()>0)channelItems.addAll(cat.channels);
                        }
                        // The first page is fetched only when fewer than one page of rows is
                        // loaded, or when the category reports no items. queueDownload drops the
                        // request if the same page is already queued.
                        if (cat.id.equalsIgnoreCase("*")) {
                            if (AppState.channels.size() < cat.rowLimit) {
                                queueDownload(cat, 0, 1);
                            }
                        } else {
                            if (cat.totalItems == 0 || cat.channels.size() < cat.rowLimit) {
                                queueDownload(cat, 0, 1);
                            }
                        }
                        channelAdapter.notifyDataSetChanged();
                        channelList.setAdapter(channelAdapter);
                    } else if (pos == 1) {  // Favourites
                        try {
                            favoritesMode = true;
                            // The adapter is detached at once so the old category's rows cannot be
                            // clicked while ChannelListLoadTask fetches the favourites.
                            channelList.setAdapter(null);
                            new ChannelListLoadTask().execute();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {  // Normal
                        favoritesMode = false;
                        cat = AppState.getCategories().get(pos-1);
                        // A category with a nonzero censored value is opened only after the
                        // parental PIN has been checked in showCategoryPinDialog.
                        if (cat.censored != 0) {
                            showCategoryPinDialog(cat);
                            return;
                        }
                        else {
                            if (channelAdapter == null) {
                                channelAdapter = new ChannelAdapter(ChannelsNewActivity2.this);
                            }
                            channelAdapter.setCategory(cat);

                            if (cat.id.equalsIgnoreCase("*")) {
                                if(AppState.channels.size()> 0) channelItems.addAll(AppState.channels);
                            } else {
                                if(cat.channels.size()>0)channelItems.addAll(cat.channels);
                            }
                            if (cat.id.equalsIgnoreCase("*")) {
                                if (AppState.channels.size() < cat.rowLimit) {
                                    queueDownload(cat, 0, 1);
                                }
                            } else {
                                if (cat.totalItems == 0 || cat.channels.size() < cat.rowLimit) {
                                    queueDownload(cat, 0, 1);
                                }
                            }
                            channelAdapter.notifyDataSetChanged();
                            channelList.setAdapter(channelAdapter);
                        }
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        };

        categoryList.setOnItemClickListener(clickListener);

        AdapterView.OnItemClickListener channelClickListener = new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int pos, long id) {
                try {

                    // In full screen, a click only shrinks the player back to its window and does
                    // not change the channel.
                    if (fullscreen) {
                        restorePlayerWindow();
                        return;
                    }

                    if (favoriteBusy) return;

                    // channelItems.get runs before any other state changes, so a click on a row
                    // that is not loaded yet throws and is swallowed by the catch below.
                    Channel channel = channelItems.get(pos);

                    selectedIndex = pos;
                    // A clicked channel counts as the one already playing when its number matches
                    // and its name occurs in the playing name, ignoring case, or when the names
                    // are equal ignoring case. For example, a playing "News HD" numbered "5"
                    // matches a clicked "news" numbered "5". A match goes to full screen if
                    // playing and resumes otherwise, without restarting the stream.
                    if (channel != null && playingChannel != null) {
                        if (((playingChannel.number != null
                                && playingChannel.number.equalsIgnoreCase(channel.number)
                                && playingChannel.name.toLowerCase().contains(channel.name.toLowerCase()))
                        || playingChannel.name.equalsIgnoreCase(channel.name))) {

                            if(videoView.isPlaying()){
                                showPlayerOverlay();
                            } else {
                                videoView.start();
                            }

                            return;
                        }
                    }

                    Log.d("Marlo", "ijkVideoView Starts ");
                    Channel ch = channelItems.get(pos);
                    // A locked channel remembers its position and waits for the PIN dialog. Any
                    // other channel plays at once.
                    if (ch.locked) {
                        lockedIndex = pos;
                        showChannelPinDialog();
                    } else {
                        playChannel(ch);
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        };

        channelList.setOnItemClickListener(channelClickListener);

        // A tap on the video toggles between full screen and the small window.
        videoView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (!fullscreen) {
                    showPlayerOverlay();
                } else {
                    restorePlayerWindow();
                }
            }
        });


        // Long press opens a confirm dialog that adds the channel to favourites, or removes it
        // when favourites are shown. Locked channels are refused. favoriteBusy blocks channel
        // clicks until a dialog button is pressed.
        channelList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, View view, int pos, long id) {
                favoriteBusy = true;

                // The adapter count is totalItems, so rows can exist past the loaded part of
                // channelItems; long presses on them are ignored.
                if (pos >= channelItems.size()) {
                    favoriteBusy = false;
                    return false;
                }

                Channel channel = channelItems.get(pos);

                if (channel.locked) {
                    favoriteBusy = false;
                    Toast.makeText(ChannelsNewActivity2.this, "Cannot add lock channel to favorites.", Toast.LENGTH_SHORT).show();
                    return false;
                }

                favoriteChannelName = channel.name;
                selectedChannelId = String.valueOf(channel.id);

                Log.d("StalkerProtocol", "onItemLongClick: " + channel.id);
                final AlertDialog dialog = new AlertDialog.Builder(ChannelsNewActivity2.this,com.dallafen.masa2017.R.style.FavCustomDialogTheme).create();

                if (favoritesMode) {
                    dialog.setTitle("Remove Channel");
                    dialog.setMessage("Do you want to remove channel " + favoriteChannelName + " from Favorite?");
                    dialog.setCancelable(false);
                    dialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Remove", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Local favourites are stored as appKey followed by the channel id.
                            // After the removal, the keys carrying this appKey are turned back
                            // into bare ids and joined with commas. For example, appKey "K" with
                            // keys "K12", "K40" and "X7" gives "12,40". That list is sent to the
                            // portal and the favourites list is reloaded.
                            favoritesStore.removeFavourite(AppConstants.appKey + selectedChannelId);
                            String favouriteIds = "";
                            for (String id : favoritesStore.getFavourites()) {
                                if (id.length() >= AppConstants.appKey.length()) {

                                    if (AppConstants.appKey.equals(id.substring(0, AppConstants.appKey.length()))) {
                                        Log.d("StalkerProtocol", "onClick: " + id.substring(0, AppConstants.appKey.length()));
                                        favouriteIds = favouriteIds + id.substring(AppConstants.appKey.length()) + ",";
                                    }

                                }
                            }
                            // When no ids remain, an empty list is sent so that the portal's
                            // favourites are cleared as well.
                            if (favouriteIds.isEmpty()) {
                                new FavoriteSaveTask().execute("");
                                new ChannelListLoadTask().execute();
                            } else {
                                Log.d("StalkerProtocol", "onClick: " + favouriteIds.substring(0, favouriteIds.length() - 1));
                                new FavoriteSaveTask().execute(favouriteIds.substring(0, favouriteIds.length() - 1));
                                new ChannelListLoadTask().execute();
                            }
                            favoriteBusy = false;
                            HomeActivity.hideSystemUi(ChannelsNewActivity2.this);
                        }
                    });
                    dialog.setButton(DialogInterface.BUTTON_POSITIVE, "Cancel", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            favoriteBusy = false;
                            HomeActivity.hideSystemUi(ChannelsNewActivity2.this);
                        }
                    });
                } else {
                    dialog.setTitle("Add Channel");

                    dialog.setMessage("Do you want to add channel " + favoriteChannelName + " to Favourite?");
                    dialog.setCancelable(false);

                    dialog.setButton(DialogInterface.BUTTON_POSITIVE, "Add", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The duplicate check uses the same appKey-prefixed form in which the
                            // key is then stored.
                            if (favoritesStore.getFavourites().contains(AppConstants.appKey + selectedChannelId)) {

                                Toast.makeText(getBaseContext(), "Channel Already Added.", Toast.LENGTH_LONG).show();
                            } else {

                                favoritesStore.addFavourite(AppConstants.appKey + selectedChannelId);

                                String favouriteIds = "";
                                for (String id : favoritesStore.getFavourites()) {
                                    if (id.length() >= AppConstants.appKey.length()) {

                                        if (AppConstants.appKey.equals(id.substring(0, AppConstants.appKey.length()))) {
                                            Log.d("StalkerProtocol", "onClick: " + id.substring(0, AppConstants.appKey.length()));

                                            favouriteIds = favouriteIds + id.substring(AppConstants.appKey.length()) + ",";
                                        }

                                    }
                                }
                                // The last character is the trailing comma from the loop, so it is
                                // cut off before the list is logged and sent.
                                Log.d("StalkerProtocol", "onClick: " + favouriteIds.substring(0, favouriteIds.length() - 1));

                                new FavoriteSaveTask().execute(favouriteIds.substring(0, favouriteIds.length() - 1));
                            }
                            favoriteBusy = false;
                            HomeActivity.hideSystemUi(ChannelsNewActivity2.this);
                        }
                    });
                    dialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            favoriteBusy = false;
                            HomeActivity.hideSystemUi(ChannelsNewActivity2.this);
                        }
                    });
                }

                dialog.show();
                return false;
            }
        });

        // Moving the D-pad highlight updates the preview name, logo and EPG list without starting
        // playback. A cached schedule is shown only if it is at most 5 minutes old; otherwise
        // ShortEpgFetchRunnable fetches one on a new thread and shows it only if the channel is
        // still selected when the fetch returns.
        channelList.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                try {
                    Channel channel = channelItems.get(position);

                    selectedChannelText.setText(channel.name);
                    try {
                        RequestCreator request;
                        if (channel.logo.isEmpty()) {
                            request = Picasso.with(ChannelsNewActivity2.this).load(R.drawable.placefinal2);
                            request.into(selectedChannelLogo);
                        } else {
                            request = Picasso.with(ChannelsNewActivity2.this).load(channel.logo);
                            request.placeholder(R.drawable.placefinal2);
                            request.into(selectedChannelLogo);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    selectedChannel = channel;

                    ScheduleList epg = channel.epg;
                    if (epg != null && System.currentTimeMillis() - epg.lastUpdate.getTime() <= EPG_EXPIRE_TIME) {
                        showShortEpg(epg);
                    } else {
                        Runnable runnable = new ShortEpgFetchRunnable(ChannelsNewActivity2.this, channel.id + "", channel);
                        Thread epgThread = new Thread(runnable);
                        epgThread.start();
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        // Load initial data
        queueDownload(null, 0, 1);
        // activityDestroyed is static and may still be true from an earlier instance's onDestroy.
        // It is reset here so that this instance's download callbacks are not ignored.
        activityDestroyed = false;

        // Whenever the status bar or the navigation bar becomes visible, they are hidden again 2 s
        // later, which keeps the screen immersive after the system brings them back.
        getWindow().getDecorView().setOnSystemUiVisibilityChangeListener
                (new View.OnSystemUiVisibilityChangeListener() {
                    @Override
                    public void onSystemUiVisibilityChange(int visibility) {

                        // Hide the system bars again shortly after they become visible.
                        if (((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0)
                                || (((visibility & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) == 0))) {
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    HomeActivity.hideSystemUi(ChannelsNewActivity2.this);
                                }
                            }, 2000);
                        }
                    }
                });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d("StalkerProtocol", "onActivityResult req=" + requestCode + ", res=" + resultCode);
        if (requestCode == RETURN_HOME) {
            // Categories are reloaded only if the static store is empty, for example after another
            // screen cleared it.
            if (AppState.getCategories().isEmpty()) queueDownload(null, 0, 1);
        } else if (requestCode == RESULT_PROFILE) {
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    ChannelsNewActivity2.this.playChannel(ChannelsNewActivity2.this.playingChannel);
                }
            }, 2000);
        }
    }

    /**
     * Both destroyed flags are set first so that callbacks already posted see them. Then the
     * pending replay is removed, the running download is cancelled, the link worker is interrupted
     * and playback is stopped.
     */
    @Override
    public void onDestroy() {
        activityDestroyed = true;
        instanceDestroyed = true;
        handler.removeCallbacks(replayRunnable);
        if (currentDownloadTask != null) currentDownloadTask.cancel(true);
        currentDownloadTask = null;
        if (this.worker != null && this.worker.isAlive()) this.worker.interrupt();
        this.worker = null;
        if (videoView.isPlaying()) videoView.stopPlayback();
        super.onDestroy();
    }

    /**
     * Appends a page request unless an equal one is already queued, then tries to start the queue.
     * The two ints are handed to ChannelDownloadTask as its startIndex and pageSize. For example,
     * a row at position 30 of a category with rowLimit 14 queues (cat, 2, 3).
     */
    public void queueDownload(Category category, int startIndex, int endIndex) {

        DownloadRequest dl = new DownloadRequest(category, startIndex, endIndex);

        boolean found = false;
        for (DownloadRequest d : downloadQueue) {
            if (d.equals(dl)) {
                found = true;
                Log.d("downloads", "found same download item " + startIndex + " " + endIndex);
                break;
            }
        }

        if (!found) downloadQueue.add(dl);
        startNextDownload();

    }

    /**
     * Starts the head request unless the queue is empty or a task is already running. The head is
     * not removed here, so repeated calls while busy do nothing, and onChannelsDownloaded removes
     * it and calls back in.
     */
    public void startNextDownload() {
        if (downloadQueue.isEmpty()) return;
        if (downloadBusy) {
            return;
        }

        DownloadRequest dl = downloadQueue.get(0);

        downloadBusy = true;

        // Flags the previous task object so that its retry loop stops at its next check. That task
        // is already finished, because downloadBusy is false here.
        if (this.currentDownloadTask != null) {
            this.currentDownloadTask.cancelled = true;
        }

        currentDownloadTask = new ChannelDownloadTask(this, dl.category, dl.startIndex, dl.endIndex);
        currentDownloadTask.execute();
    }

    /**
     * Runs on the UI thread after each download task. The first result builds the channel adapter,
     * defaulting to the first category when the request had none; later results only refresh the
     * list. The finished request is then dropped from the queue and the next one starts. A nonzero
     * StalkerProtocol.lastError shows a single error dialog, and dismissing it finishes the
     * activity.
     */
    public void onChannelsDownloaded(Category category) {
        if (activityDestroyed) return;

        try {
            if (channelAdapter == null) {

                if (category == null && !AppState.getCategories().isEmpty()) {
                    category = AppState.getCategories().get(0);
                }

                if (category != null) {
                    channelAdapter = new ChannelAdapter(this);
                    channelAdapter.setCategory(category);
                    currentCategory = category;
                    channelList.setAdapter(channelAdapter);
                }
            } else {

                channelAdapter.notifyDataSetChanged();

                channelList.invalidate();

            }

            downloadQueue.remove(0);
            downloadBusy = false;

            startNextDownload();

            if (StalkerProtocol.lastError != 0) {
                if (alertDialog == null || !alertDialog.isShowing()) {
                    // AppConstants.noSelectionIndex chooses the wording: 1 shows the
                    // account-expired text, any other value the connectivity text.
                    if (AppConstants.noSelectionIndex == 1) {
                        alertDialog = new AlertDialog.Builder(this).create();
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
                        alertDialog = new AlertDialog.Builder(this).create();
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

                    // show() can throw when the window is no longer valid. The failure is ignored,
                    // since finishing depends on the dismiss that never comes.
                    try {
                        alertDialog.show();
                    } catch (Exception ef) {
                    }

                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * The first call, made from a download task's progress, switches the category list from its
     * initial state to the category names and focuses the first row. Later calls bind or refresh
     * the channel adapter. Once an adapter exists, the refresh happens only while a download is
     * running.
     */
    public void showChannels(Category category) {
        if (showingCategories) {
            categoryList.setAdapter(new SecondaryCategoryAdapter(this, AppState.getCategoryNames()));
            categoryList.invalidate();
            showingCategories = false;
            categoryList.requestFocus();
            categoryList.setSelection(0);
        } else {

            if (category == null) {
                category = AppState.getCategories().get(0);
            }

            if (channelAdapter == null && category != null) {
                channelAdapter = new ChannelAdapter(this);
                channelAdapter.setCategory(category);
                currentCategory = category;
                channelList.setAdapter(channelAdapter);
            } else {
                if (channelAdapter == null || !downloadBusy) {
                    return;
                }
                channelAdapter.notifyDataSetChanged();
            }
            channelList.invalidate();
        }
    }

    /**
     * Starts a channel. The text before the first space of cmd is dropped, so "tag rest" plays
     * "rest"; a cmd with no space, or one that starts with a space, is used as is. Channels marked
     * useHttpTmpLink only update their labels here and hand off to ChannelFetchRunnable, and
     * playStream finishes them. Other channels play cmd directly with fixed set-top-box request
     * headers.
     */
    public void playChannel(Channel channel) {
        // A null channel still clears playerExpandPending, so a pending full-screen request does
        // not carry over to a later channel.
        if (channel == null) {
            playerExpandPending = false;
            return;
        }
        Log.d("Marlo", "inside play channel ");
        // A replay pending for the previous channel would restart the wrong stream, so it is
        // cancelled, and the error flag is cleared so the completion listener can act on the new
        // stream.
        this.handler.removeCallbacks(this.replayRunnable);
        this.playbackError = false;
        String cmd = channel.cmd;
        int cmdOffset = cmd.indexOf(" ");
        if (cmdOffset > 0) {
            cmd = cmd.substring(cmdOffset + 1);
        }

        if (channel.useHttpTmpLink) {
            viewingChannelText.setText(channel.name);
            try {
                RequestCreator request;
                if (channel.logo.isEmpty()) {
                    request = Picasso.with(this).load(R.drawable.placefinal2);
                    request.into(viewingChannelLogo);
                } else {
                    request = Picasso.with(this).load(channel.logo);
                    request.placeholder(R.drawable.placefinal2);
                    request.error(R.drawable.placefinal2);
                    request.into(viewingChannelLogo);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            channelFullName.setText(channel.name);
            try {
                RequestCreator request;
                if (channel.logo.isEmpty()) {
                    request = Picasso.with(this).load(R.drawable.placefinal2);
                    request.resize(60, 60);
                    request.into(channelFullLogo);
                } else {
                    request = Picasso.with(this).load(channel.logo);
                    request.resize(60, 60);
                    request.placeholder(R.drawable.placefinal2);
                    request.error(R.drawable.placefinal2);
                    request.into(channelFullLogo);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            channelFullNumber.setText(channel.number);
            Log.d("Marlo", "Use temp link ");
            Runnable runnable = new ChannelFetchRunnable(this, cmd, channel);
            this.worker = new Thread(runnable);
            this.worker.start();
            return;
        }
        // The headers go to the player's own request. playingChannel is set only after start(), on
        // this path and in playStream.
        if (videoView.isPlaying()) videoView.stopPlayback();
        Map<String, String> headers = new HashMap<String, String>();
        headers.put("User-Agent", "Mozilla/5.0 (QtEmbedded; U; Linux; C) AppleWebKit/533.3 (KHTML, like Gecko) MAG200 stbapp ver: 4 rev: 874 Mobile Safari/533.3");
        headers.put("X-User-Agent", "Model: MAG250; Link: Ethernet");

        videoView.setVideoURI(Uri.parse(cmd), headers);
        videoView.start();
        Log.d("Marlo", "ijkVideoView Actually Starts ");
        this.playingChannel = channel;
        viewingChannelText.setText(channel.name);
        try {
            RequestCreator request;
            if (channel.logo.isEmpty()) {
                request = Picasso.with(this).load(R.drawable.placefinal2);
                request.into(viewingChannelLogo);
            } else {
                request = Picasso.with(this).load(channel.logo);
                request.placeholder(R.drawable.placefinal2);
                request.error(R.drawable.placefinal2);
                request.into(viewingChannelLogo);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        channelFullName.setText(channel.name);
        try {
            RequestCreator request;
            if (channel.logo.isEmpty()) {
                request = Picasso.with(this).load(R.drawable.placefinal2);
                request.into(channelFullLogo);
            } else {
                request = Picasso.with(this).load(channel.logo);
                request.placeholder(R.drawable.placefinal2);
                request.error(R.drawable.placefinal2);
                request.into(channelFullLogo);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        channelFullNumber.setText(channel.number);

        // A pending full-screen request is honoured once the new stream has started, and the flag
        // is then cleared at the end.
        if (playerExpandPending) showPlayerOverlay();

        Log.d("Marlo", "at the end of play channel ");

        // A cached schedule at most 5 minutes old fills the labels at once. Otherwise
        // EpgFetchRunnable loads one on a new thread.
        ScheduleList epg = channel.epg;
        if (epg != null && System.currentTimeMillis() - epg.lastUpdate.getTime() <= EPG_EXPIRE_TIME) {
            showEpgSummary(epg);
        } else {
            Runnable runnable = new EpgFetchRunnable(this, channel.id + "", channel);
            Thread epgThread = new Thread(runnable);
            epgThread.start();
        }

        try {
            // Reports the play to the portal on an AsyncTask, passing the channel's id and cmdId.
            new ChannelStatsTask().execute(channel.id, channel.cmdId);
        } catch (Exception e) {
            e.printStackTrace();
        }

        playerExpandPending = false;
    }

    /**
     * Fills the short EPG list with "time - title" lines and returns the first item's title, or
     * null for an empty schedule. The full-screen program label changes only when this schedule
     * belongs to the playing channel, so browsing other channels leaves it alone.
     */
    public String showShortEpg(ScheduleList epg) {
        Vector<ScheduleList.Item> items = epg.items;

        String now = null;
        shortEpgAdapter.clear();
        int i = 0;
        for (ScheduleList.Item item : items) {
            shortEpgAdapter.add(item.time + " - " + item.title);
            if (i == 0) now = item.title;
            i++;
        }

        shortEpgAdapter.notifyDataSetChanged();
        shortEpgList.invalidate();

        if (playingChannel != null && epg == playingChannel.epg) {
            if (channelFullProgram != null && now != null) {
                channelFullProgram.setText(now);
            } else {
                channelFullProgram.setText("");
            }
        }

        return now;
    }

    /**
     * Like showShortEpg, but it always writes the first title into both program labels, or clears
     * them when there are no items.
     */
    public String showEpgSummary(ScheduleList epg) {
        Vector<ScheduleList.Item> items = epg.items;

        String now = null;
        shortEpgAdapter.clear();
        int i = 0;
        for (ScheduleList.Item item : items) {
            shortEpgAdapter.add(item.time + " - " + item.title);
            if (i == 0) now = item.title;
            i++;
        }

        shortEpgAdapter.notifyDataSetChanged();
        shortEpgList.invalidate();

        if (channelFullProgram != null && now != null) {
            channelFullProgram.setText(now);
        } else {
            channelFullProgram.setText("");
        }
        if (viewingChannelProgram != null && now != null) {
            viewingChannelProgram.setText(now);
        } else {
            viewingChannelProgram.setText("");
        }

        return now;
    }

    /**
     * Serves a category's rows with a count of totalItems instead of the loaded size. Rows past
     * the loaded part trigger a page request and show "Loading..." until the page arrives. For the
     * "*" category, rows come from AppState.channels; otherwise from category.channels.
     */
    public class ChannelAdapter extends BaseAdapter {

        public LayoutInflater inflater;
        public Category category;
        public int lastPosition = -1;

        public ChannelAdapter(Context context) {
            super();

            inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        /**
         * Also updates the activity's currentCategory, which ChannelDownloadTask checks before
         * appending to channelItems and which the zap methods use for paging.
         */
        public void setCategory(Category category) {
            this.category = category;
            ChannelsNewActivity2.this.currentCategory = category;
        }

        /**
         * totalItems comes from the portal, so the list can scroll to rows that have not been
         * downloaded yet.
         */
        public int getCount() {
            return category.totalItems;
        }

        public long getItemId(int position) {
            lastPosition = position;
            return position;
        }

        /**
         * Returns null for negative positions and for positions not loaded yet, and queues the
         * page that covers them. A position at or past totalItems falls through to get(), which
         * throws because fewer channels are loaded.
         */
        public Object getItem(int position) {
            int pos = position;
            if (pos < 0) return null;

            if (category.id.equalsIgnoreCase("*")) {
                if (pos >= AppState.channels.size() && pos < category.totalItems) {
                    // Page number is pos / rowLimit. With rowLimit 14, position 29 gives page 2,
                    // so queueDownload(category, 2, 3).
                    int startIndex = pos / category.rowLimit;
                    Log.d("StalkerProtocol", "getItem: if " + startIndex);
                    queueDownload(category, startIndex, startIndex + 1);
                    return null;
                } else {
                    return AppState.channels.get(position);
                }
            } else {
                if (pos >= category.channels.size() && pos < category.totalItems) {
                    int startIndex = pos / category.rowLimit;
                    Log.d("StalkerProtocol", "getItem: another if " + startIndex);
                    queueDownload(category, startIndex, startIndex + 1);
                    return null;
                } else {
                    return category.channels.get(position);
                }
            }
        }

        public View getView(int position, View convertView, ViewGroup viewGroup) {
            int pos = position;

            if (convertView == null) {
                convertView = inflater.inflate(com.dallafen.masa2017.R.layout.text_item4, viewGroup, false);
            }

            TextView txtChannelName = (TextView) convertView.findViewById(com.dallafen.masa2017.R.id.chan_name);
            TextView txtChannelNumber = (TextView) convertView.findViewById(com.dallafen.masa2017.R.id.chan_number);
            ImageView imageChannelLogo = (ImageView) convertView.findViewById(com.dallafen.masa2017.R.id.chan_logo);
            ImageView timeshift = (ImageView) convertView.findViewById(com.dallafen.masa2017.R.id.timeshift_clock);
            ImageView lock = (ImageView) convertView.findViewById(com.dallafen.masa2017.R.id.movie_lock);
            // Recycled rows keep the previous channel's state, so the number, icons and image are
            // cleared first. The pending Picasso load is cancelled so that a late logo for the old
            // channel cannot land in this row.
            txtChannelNumber.setText("");
            timeshift.setVisibility(View.GONE);
            lock.setVisibility(View.GONE);
            Picasso.with(ChannelsNewActivity2.this).cancelRequest(imageChannelLogo);
            imageChannelLogo.setImageDrawable(null);

            if (category.id.equalsIgnoreCase("*")) {
                // Rows from the loaded size up to position - 1 are placeholders. The view is
                // returned early, so the logo, number, lock and timeshift fields stay cleared on
                // it.
                if (pos >= AppState.channels.size() && pos < category.totalItems) {
                    int startIndex = pos / category.rowLimit;
                    Log.d("StalkerProtocol", "getView: if " + pos + " " + category.rowLimit);
                    queueDownload(category, startIndex, startIndex + 1);
                    txtChannelName.setText("Loading...");
                    return convertView;
                }
                Channel channel = AppState.channels.get(position);
                txtChannelName.setText(channel.name);
                if (channel.number != null && (!channel.number.isEmpty())) {
                    txtChannelNumber.setVisibility(View.VISIBLE);
                    txtChannelNumber.setText(channel.number);
                }

                // Any archive value other than "0" shows the timeshift clock.
                if (!channel.archive.equals("0")) {
                   timeshift.setVisibility(View.VISIBLE);
                } else {
                    timeshift.setVisibility(View.GONE);
                }

                try {
                    RequestCreator request;
                    if (channel.logo.isEmpty()) {
                        request = Picasso.with(ChannelsNewActivity2.this).load(R.drawable.placefinal2);
                        request.resize(60, 60);
                        request.into(imageChannelLogo);
                    } else {
                        request = Picasso.with(ChannelsNewActivity2.this).load(channel.logo);
                        request.resize(60, 60);
                        request.placeholder(R.drawable.placefinal2);
                        request.into(imageChannelLogo);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                if (channel.locked) {
                    lock.setVisibility(View.VISIBLE);
                } else {
                    lock.setVisibility(View.GONE);
                }
            } else {
                // Same placeholder rule as the "*" branch, measured against category.channels.
                if (pos >= category.channels.size() && pos < category.totalItems) {
                    int startIndex = pos / category.rowLimit;
                    Log.d("StalkerProtocol", "getView: else " + startIndex);
                    queueDownload(category, startIndex, startIndex + 1);
                    txtChannelName.setText("Loading...");
                    return convertView;
                }
                Channel channel = category.channels.get(position);
                txtChannelName.setText(channel.name);
                if (channel.number != null && (!channel.number.isEmpty())) {
                    txtChannelNumber.setVisibility(View.VISIBLE);
                    txtChannelNumber.setText(channel.number);
                }
                if (!channel.archive.equals("0")) {
                    timeshift.setVisibility(View.VISIBLE);
                } else {
                    timeshift.setVisibility(View.GONE);
                }
                try {
                    RequestCreator request;
                    if (channel.logo.isEmpty()) {
                        request = Picasso.with(ChannelsNewActivity2.this).load(R.drawable.placefinal2);
                        request.resize(60, 60);
                    } else {
                        request = Picasso.with(ChannelsNewActivity2.this).load(channel.logo);
                        request.resize(60, 60);
                        request.placeholder(R.drawable.placefinal2);
                    }
                    request.into(imageChannelLogo);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                if (channel.locked) {
                    lock.setVisibility(View.VISIBLE);
                } else {
                    lock.setVisibility(View.GONE);
                }
            }

            return convertView;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Search is consumed so that the system search UI does not open over the player.
        if (keyCode == KeyEvent.KEYCODE_SEARCH) {
            return true;
        }

        // In full screen, D-pad up plays the next channel and down the previous one; outside full
        // screen they reach super and move the list highlight. Left and right fall through to
        // super.
        if (keyCode == KeyEvent.KEYCODE_DPAD_UP && fullscreen) {
            playNextChannel();
        } else if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN && fullscreen) {
            playPreviousChannel();
        } else if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
        } else if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_HOME) {
            // Back in full screen returns to the small window and is consumed. Back in the small
            // window, and Home, go to super.
            if (fullscreen && keyCode == KeyEvent.KEYCODE_BACK) {
                restorePlayerWindow();
                return true;
            }
        } else if (keyCode == KeyEvent.KEYCODE_MENU) {
            try {


                final Dialog dialog = new Dialog(this);

                LayoutInflater li = getLayoutInflater();
                View promptsView = li.inflate(com.dallafen.masa2017.R.layout.custom_tv_dialog, null);


                Button moviesBtn = (Button) promptsView.findViewById(com.dallafen.masa2017.R.id.movies_button);
                Button seriesBtn = (Button) promptsView.findViewById(com.dallafen.masa2017.R.id.series_button);
                Button cancelBtn = (Button) promptsView.findViewById(com.dallafen.masa2017.R.id.cancel_button);

                moviesBtn.setText(favoritesMode ? "Remove From Favourites" : "Add To Favourites");

                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(promptsView);
                dialog.setCancelable(false);

                try {
                    dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                DialogDismissListener cancelListener = new DialogDismissListener(this, dialog);
                cancelBtn.setOnClickListener(cancelListener);

                FavoriteToggleListener toggleListener=new FavoriteToggleListener(this,dialog);
                moviesBtn.setOnClickListener(toggleListener);


                TvGuideClickListener tvGuideClickListener=new TvGuideClickListener(this,dialog);
                seriesBtn.setOnClickListener(tvGuideClickListener);

                dialog.show();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return true;

        }

        return super.onKeyDown(keyCode, event);

    }

    /**
     * Zaps forward from selectedIndex. In favourites it simply moves one row. In a category it
     * skips locked channels and queues the next page when the new index reaches the last loaded
     * row. If no playable row is found, selectedIndex goes back to where it started and that
     * channel replays. At the end of the list the playing channel is replayed.
     */
    public void playNextChannel() {
        try {
            Channel channel;
            int currentItem = selectedIndex;

            if (this.favoritesMode) {
                if (selectedIndex + 1 < channelItems.size()) {
                    ++selectedIndex;
                    videoView.stopPlayback();
                    channel = channelItems.get(selectedIndex);
                } else {
                    channel = playingChannel;
                }
            } else {
                if (selectedIndex + 1 < channelItems.size()) {
                    ++selectedIndex;
                    Log.d("StalkerProtocol", "playNextChannel: " + selectedIndex + " " + currentCategory.rowLimit);
                    Log.d("StalkerProtocol", "playNextChannel: " + currentCategory.id + " " + channelItems.size() + " " + currentCategory.totalItems);
                    // Prefetch trigger: with 28 of 100 channels loaded and rowLimit 14, moving to
                    // index 27 makes 28 == size, so page 28/14 = 2 is queued before the user
                    // reaches it.
                    if ((channelItems.size() < currentCategory.totalItems) && (selectedIndex + 1) == channelItems.size()) {
                        Log.d("StalkerProtocol", "playNextChannel: load data..... " + (selectedIndex + 1) + " " + currentCategory.rowLimit);
                        int index = (selectedIndex + 1) / currentCategory.rowLimit;
                        queueDownload(currentCategory, index, index + 1);
                    }
                    videoView.stopPlayback();

                    // The skip stops at the last row of the category, or at the loaded end, which
                    // the check below handles. In both cases the start index is restored.
                    while (selectedIndex < channelItems.size() && channelItems.get(selectedIndex).locked) {
                        if (selectedIndex == (currentCategory.totalItems - 1)) {
                            selectedIndex = currentItem;
                            break;
                        } else {
                            ++selectedIndex;
                            if ((channelItems.size() < currentCategory.totalItems) && (selectedIndex + 1) == channelItems.size()) {
                                Log.d("StalkerProtocol", "playNextChannel: load data..... " + (selectedIndex + 1) + " " + currentCategory.rowLimit);
                                int index = (selectedIndex + 1) / currentCategory.rowLimit;
                                queueDownload(currentCategory, index, index + 1);
                            }
                        }
                    }
                    if (selectedIndex >= channelItems.size()) selectedIndex = currentItem;

                    channel = channelItems.get(selectedIndex);
                } else {
                    channel = playingChannel;
                }
            }

            playChannel(channel);

            // In full screen the info layout is refreshed so the new channel's name is visible; a
            // new hide timer is started only when the layout was hidden.
            if (fullscreen) {
                if (channelInfoLayout.getVisibility() == View.VISIBLE) {
                    lastInteractionTime = SystemClock.uptimeMillis();
                } else {
                    overlayHidden = false;
                    new Handler().postDelayed(hideInfoRunnable, INFO_CHECK_DELAY);
                    lastInteractionTime = SystemClock.uptimeMillis();
                    channelInfoLayout.setVisibility(View.VISIBLE);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Zaps backward. In a category it skips locked channels; reaching a locked row 0 restores the
     * start index, and at row 0 the playing channel is replayed.
     */
    public void playPreviousChannel() {
        try {
            Channel channel;
            int currentItem = selectedIndex;

            if (this.favoritesMode) {
                if (selectedIndex - 1 >= 0) {
                    --selectedIndex;
                    videoView.stopPlayback();
                    channel = channelItems.get(selectedIndex);
                } else {
                    channel = playingChannel;
                }
            } else {
                if (selectedIndex - 1 >= 0) {
                    --selectedIndex;
                    videoView.stopPlayback();

                    while (selectedIndex>=0 && channelItems.get(selectedIndex).locked) {
                        if(selectedIndex==0){
                            selectedIndex=currentItem;
                            break;
                        } else {
                            --selectedIndex;
                        }
                    }

                    channel = channelItems.get(selectedIndex);
                } else {
                    channel = playingChannel;
                }
            }

            playChannel(channel);

            if (fullscreen) {
                if (channelInfoLayout.getVisibility() == View.VISIBLE) {
                    lastInteractionTime = SystemClock.uptimeMillis();
                } else {
                    overlayHidden = false;
                    new Handler().postDelayed(hideInfoRunnable, INFO_CHECK_DELAY);
                    lastInteractionTime = SystemClock.uptimeMillis();
                    channelInfoLayout.setVisibility(View.VISIBLE);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Expands the video to fill its parent with zero margins and gives it focus so that key events
     * reach the full-screen handlers. The info layout is shown with a new hide timer, or only gets
     * a fresh interaction time if it is already visible.
     */
    public void showPlayerOverlay() {
        DisplayMetrics metrics = new DisplayMetrics();
        this.getWindowManager().getDefaultDisplay().getMetrics(metrics);

        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) videoView.getLayoutParams();

        params.width = RelativeLayout.LayoutParams.MATCH_PARENT;
        params.height = RelativeLayout.LayoutParams.MATCH_PARENT;
        params.alignWithParent = true;
        params.leftMargin = 0;
        params.topMargin = 0;
        params.rightMargin = 0;
        videoView.setLayoutParams(params);
        videoView.setFocusable(true);
        videoView.requestFocus();
        this.fullscreen = true;
        if (channelInfoLayout.getVisibility() == View.VISIBLE) {
            lastInteractionTime = SystemClock.uptimeMillis();
        } else {
            overlayHidden = false;
            new Handler().postDelayed(hideInfoRunnable, INFO_CHECK_DELAY);
            lastInteractionTime = SystemClock.uptimeMillis();
            channelInfoLayout.setVisibility(View.VISIBLE);
        }
        HomeActivity.hideSystemUi(ChannelsNewActivity2.this);
    }

    /**
     * Returns the video to its window of 500 by 276 density-independent pixels at left 730, top
     * 65. At density 1.5 that is 750 by 414 px at left 1095, top 97, since the cast truncates
     * 97.5. Focus moves back to the channel list, and the list selection is restored unless
     * suppressSelection asked to skip it once.
     */
    public void restorePlayerWindow() {
        if (!suppressSelection) {
            channelList.setSelection(selectedIndex);
        }
        suppressSelection = false;
        DisplayMetrics metrics = new DisplayMetrics();
        this.getWindowManager().getDefaultDisplay().getMetrics(metrics);

        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) videoView.getLayoutParams();
        params.width = (int) (500 * metrics.density);
        params.height = (int) (276 * metrics.density);
        params.leftMargin = (int) (730 * metrics.density);
        params.topMargin = (int) (65 * metrics.density);
        channelInfoLayout.setVisibility(View.GONE);
        videoView.setLayoutParams(params);
        videoView.clearFocus();
        videoView.setFocusable(false);
        this.fullscreen = false;
        channelList.requestFocus();
        HomeActivity.hideSystemUi(ChannelsNewActivity2.this);
    }

    /**
     * Display size snapped to the nearest TV size in onCreate. The fields are static, so the
     * values are visible to other classes without an instance.
     */
    public static int screenHeight;
    public static int screenWidth;

    /**
     * Asks for the parental PIN before opening a censored category. The input is compared with
     * StalkerProtocol.parentPassword; a match loads the category exactly as a normal click would
     * and closes the dialog, while a mismatch keeps the dialog open with a toast.
     */
    public void showCategoryPinDialog(final Category category) {

        try {
            final Dialog pinDialog = new Dialog(this);
            LayoutInflater li = getLayoutInflater();
            View promptsView = li.inflate(com.dallafen.masa2017.R.layout.lock_dialog, null);

            final EditText pinInput = (EditText) promptsView.findViewById(com.dallafen.masa2017.R.id.lock_et);
            final Button okBtn = (Button) promptsView.findViewById(com.dallafen.masa2017.R.id.lock_ok_button);
            final Button cancelBtn = (Button) promptsView.findViewById(com.dallafen.masa2017.R.id.lock_cancel_button);

            pinDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

            pinDialog.setContentView(promptsView);
            try {
                pinDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
            } catch (Exception e) {
                e.printStackTrace();
            }

            okBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Both tests check the same empty input; an empty field is refused before any
                    // comparison.
                    if(pinInput.getText().toString().equals("")||pinInput.getText().toString().isEmpty()){
                        Toast.makeText(ChannelsNewActivity2.this, "Field cannot be empty", Toast.LENGTH_SHORT).show();
                    } else {
                        String correctPin = StalkerProtocol.parentPassword;
                        if (pinInput.getText().toString().equals(correctPin)) {

                            if (ChannelsNewActivity2.this.channelAdapter == null) {
                                channelAdapter = new ChannelAdapter(ChannelsNewActivity2.this);
                            }
                            channelAdapter.setCategory(category);
                            if(category.id.equalsIgnoreCase("*")) {
                                if(category!=null && AppState.channels.size()> 0){
                                    channelItems.addAll(AppState.channels);

                                }
                            } else {
                                if(category!=null && category.channels.size()>0){
                                    channelItems.addAll(category.channels);
                                }
                            }
                            if(category.id.equalsIgnoreCase("*")) {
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

                            if(pinDialog.isShowing()) pinDialog.dismiss();
                        } else {
                            Toast.makeText(ChannelsNewActivity2.this, "Incorrect Pin", Toast.LENGTH_SHORT).show();
                        }
                    }
                }
            });

            cancelBtn.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (pinDialog.isShowing()) {
                        pinDialog.dismiss();
                    }
                }
            });

            pinDialog.show();
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Same PIN check as for categories, but a match plays channelItems at lockedIndex, which the
     * click handler sets before opening this dialog.
     */
    public void showChannelPinDialog() {

        try {
            final Dialog pinDialog = new Dialog(this);
            LayoutInflater li = getLayoutInflater();
            View promptsView = li.inflate(com.dallafen.masa2017.R.layout.lock_dialog, null);

            final EditText pinInput = (EditText) promptsView.findViewById(com.dallafen.masa2017.R.id.lock_et);
            final Button okBtn = (Button) promptsView.findViewById(com.dallafen.masa2017.R.id.lock_ok_button);
            final Button cancelBtn = (Button) promptsView.findViewById(com.dallafen.masa2017.R.id.lock_cancel_button);

            pinDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

            pinDialog.setContentView(promptsView);
            try {
                pinDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
            } catch (Exception e) {
                e.printStackTrace();
            }

            okBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(pinInput.getText().toString().equals("")||pinInput.getText().toString().isEmpty()){
                        Toast.makeText(ChannelsNewActivity2.this, "Field cannot be empty", Toast.LENGTH_SHORT).show();
                    } else {
                        String correctPin = StalkerProtocol.parentPassword;
                        if (pinInput.getText().toString().equals(correctPin)) {

                            Channel ch = channelItems.get(lockedIndex);
                            playChannel(ch);

                            if (pinDialog.isShowing()) {
                                pinDialog.dismiss();
                            }
                        } else {
                            Toast.makeText(ChannelsNewActivity2.this, "Incorrect Pin", Toast.LENGTH_SHORT).show();
                        }
                    }
                }
            });

            cancelBtn.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (pinDialog.isShowing()) {
                        pinDialog.dismiss();
                    }
                }
            });

            pinDialog.show();
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Static so that one store instance is shared by every instance of this screen and created
     * lazily in onCreate.
     */
    public static FavouritesDb favoritesStore;

    /**
     * Loads either the category list together with the first category's page, when category is
     * null, or one page of a given category. It runs on a background thread, and onPostExecute
     * hands the result to onChannelsDownloaded.
     */
    public class ChannelDownloadTask extends AsyncTask<String, String, String> {
        public Category category;
        public int startIndex;
        public int pageSize;
        public boolean cancelled;
        public ChannelsNewActivity2 activity;

        public ChannelDownloadTask(ChannelsNewActivity2 activity, Category category, int startIndex, int pageSize) {
            this.activity = activity;
            this.startIndex = startIndex;
            this.pageSize = pageSize;
            this.category = category;
        }

        @Override
        protected String doInBackground(String... uri) {

            Vector<Category> items;
            activity.downloadBusy = true;
            boolean retry;
            int retryCount = 0;
            do {
                retry = false;
                // Logs in again when there is no token or on a retry. A handshake yields a token,
                // and getProfile returning 0 continues. A result of 2 continues only if
                // credentials are configured and doAuth plus a second getProfile returning 0
                // succeed. Any other result clears the token and ends the task.
                if (retryCount != 0 || AuthRunnable.authToken == null) {
                    AuthRunnable.authToken = StalkerProtocol.handshake(AuthRunnable.portalMac, AuthRunnable.currentHost());
                    int pro = StalkerProtocol.getProfile(AuthRunnable.portalMac, AuthRunnable.currentHost(), AuthRunnable.authToken, this.activity);
                    if (pro == 2 && AuthRunnable.hostConfig.useCredentials) {
                        if (StalkerProtocol.doAuth(AuthRunnable.portalMac, AuthRunnable.currentHost(), AuthRunnable.authToken, AuthRunnable.hostConfig.username, AuthRunnable.hostConfig.password) && StalkerProtocol.getProfile(AuthRunnable.portalMac, AuthRunnable.currentHost(), AuthRunnable.authToken, this.activity) == 0) {
                        } else {
                            AuthRunnable.authToken = null;
                            return null;
                        }
                    } else if (pro != 0) {
                        AuthRunnable.authToken = null;
                        return null;
                    }
                }

                if (category != null) {
                    Log.d("StalkerProtocol", "doInBackground: " + startIndex + " " + pageSize);
                    Vector<Channel> channels = StalkerProtocol.getChannelsOfGenre(AuthRunnable.portalMac, AuthRunnable.currentHost(), AuthRunnable.authToken, category, startIndex, pageSize);
                    // An empty page is requested again up to four more times: the counter runs 1,
                    // 2, 3, 4 and the loop breaks at the check after the fifth request.
                    emptyRetryCountChannels = 1;
                    while (channels.isEmpty()){
                        Log.e("StalkerProtocol","doInBackground: empty result "+startIndex +" "+ pageSize);
                        channels = StalkerProtocol.getChannelsOfGenre(AuthRunnable.portalMac, AuthRunnable.currentHost(), AuthRunnable.authToken, category, startIndex, pageSize);
                        if(emptyRetryCountChannels >3){
                            break;
                        }
                        emptyRetryCountChannels++;
                    }

                    // Pages are appended to the visible list only while the user still has this
                    // category open and favourites are not shown. Pages of the category titled
                    // "ALL" are also added to the shared channel store.
                    if (!favoritesMode && category == currentCategory) channelItems.addAll(channels);
                    if (category.title.equalsIgnoreCase("ALL")) {
                        AppState.addItems(channels);
                    }
                } else {
                    {
                        items = StalkerProtocol.getChannelGenreList(AuthRunnable.portalMac, AuthRunnable.currentHost(), AuthRunnable.authToken);
                        // A 403 on the category list repeats the whole attempt, login included, up
                        // to 3 attempts in total: retryCount goes 1, 2, and then 3 fails the < 3
                        // test.
                        retry = StalkerProtocol.lastError == 403 && ++retryCount < 3;
                    }
                    if (!items.isEmpty()) {
                        AppState.addCategories(items, ChannelsNewActivity2.this);
                        // Publishes progress so that the UI thread shows the category names before
                        // the first channel page is fetched.
                        publishProgress(uri);
                        Log.d("StalkerProtocol", "doInBackground: " + startIndex + " " + pageSize);
                        Vector<Channel> channels = StalkerProtocol.getChannelsOfGenre(AuthRunnable.portalMac, AuthRunnable.currentHost(), AuthRunnable.authToken, items.get(0), startIndex, pageSize);
                        emptyRetryCountAlt = 1;
                        while (channels.isEmpty()){
                            Log.e("StalkerProtocol","doInBackground: empty result "+startIndex +" "+ pageSize);
                            channels = StalkerProtocol.getChannelsOfGenre(AuthRunnable.portalMac, AuthRunnable.currentHost(), AuthRunnable.authToken, items.get(0), startIndex, pageSize);
                            if(emptyRetryCountAlt >3){
                                break;
                            }
                            emptyRetryCountAlt++;
                        }
                        channelItems.addAll(channels);
                        AppState.addItems(channels);
                        return null;
                    }
                }
            } while (retry && !cancelled);
            return null;
        }

        @Override
        protected void onProgressUpdate(String... values) {
            showChannels(category);
        }

        /**
         * Runs on the UI thread, also after the early returns for a failed login.
         */
        @Override
        protected void onPostExecute(String un) {
            this.activity.onChannelsDownloaded(this.category);
        }
    }

    /**
     * Tells the portal that playback stopped. onPause starts it after stopping the player.
     */
    public class StatusReportTask extends AsyncTask<Integer,String,String>{

        @Override
        protected String doInBackground(Integer... params) {
            try {
                StalkerProtocol.sendStopLog(AuthRunnable.portalMac, AuthRunnable.currentHost(), AuthRunnable.authToken);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return "";
        }
    }

    /**
     * Sends the comma-separated favourite ids in params[0] to the portal; the long-press dialog
     * builds that list.
     */
    public class FavoriteSaveTask extends AsyncTask<String, String, String> {

        @Override
        protected String doInBackground(String... params) {
            try {
                StalkerProtocol.saveFavorites(AuthRunnable.portalMac, AuthRunnable.currentHost(), AuthRunnable.authToken, params[0]);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return "";
        }
    }

    /**
     * Leaving the screen stops playback and reports the stop.
     */
    @Override
    public void onPause() {
        super.onPause();
        try {
            if (videoView != null) videoView.stopPlayback();
            new StatusReportTask().execute();
        } catch (Exception e){
            Log.d("Marlo", "Exception of ChannelList nova");
        }
        Log.d("Marlo", "onPause of ChannelList nova");
    }

    /**
     * One page request queued by queueDownload. equals treats any two requests with a null
     * category as the same, so only one initial load can be queued. Otherwise it compares the
     * category id ignoring case and both ints.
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

        @Override
        public boolean equals(Object o) {
            if (o instanceof DownloadRequest) {
                DownloadRequest d1 = (DownloadRequest)o;
                if (d1.category == null && this.category == null) return true;
                return d1.category != null && this.category !=null && d1.category.id.equalsIgnoreCase(this.category.id) && d1.startIndex == startIndex && d1.endIndex == endIndex;
            }
            return false;
        }
    }

    /**
     * Fetches the portal's favourite channels off the UI thread and shows them in their own
     * adapter. If the fetch throws, favourites stays null and an empty list is shown.
     */
    public class ChannelListLoadTask extends AsyncTask<String, String, String> {
        private Vector<Channel> favourites;

        @Override
        protected String doInBackground(String... uri) {
            try {
                favourites = StalkerProtocol.getFavoriteChannels(AuthRunnable.portalMac, AuthRunnable.currentHost(), AuthRunnable.authToken);
                Log.d("StalkerProtocol", "doInBackground: "+favourites.size());
            }catch (Exception e){
                e.printStackTrace();
            }
            return "";
        }

        @Override
        protected void onPostExecute(String un) {
            {
                // The shared item store is rebuilt from the same list, so it holds only favourites
                // after this.
                AppState.items.clear();
                channelItems.clear();
                // The vector is replaced, not refilled. The adapter built below uses this new
                // instance.
                if (favourites != null) {
                    channelItems = favourites;
                    AppState.addAllItems(channelItems);
                }
                favoritesAdapter = new ChannelListAdapter(ChannelsNewActivity2.this, com.dallafen.masa2017.R.layout.text_item4, channelItems);
                favoritesAdapter.notifyDataSetChanged();
                channelList.setAdapter(favoritesAdapter);
            }
        }
    }

    /**
     * Fetches a channel's schedule on a worker thread and stores it on the channel. On the UI
     * thread, the list is shown only if that channel is still selected, and the full-screen label
     * is updated only if it is still playing. The url field receives the channel id at every call
     * site here. A null result changes nothing.
     */
    public class ShortEpgFetchRunnable implements Runnable {
        public ChannelsNewActivity2 activity;
        public ScheduleList schedule;
        public String url;
        public Channel channel;

        public ShortEpgFetchRunnable(ChannelsNewActivity2 activity, String url, Channel channel) {
            this.activity = activity;
            this.url = url;
            this.channel = channel;

        }

        public void run() {

            schedule = StalkerProtocol.getShortEpg(AuthRunnable.portalMac, AuthRunnable.currentHost(), AuthRunnable.authToken, this.url);

            if (schedule == null) return;
            this.channel.epg = schedule;
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    String now = schedule.items.isEmpty() ? null : schedule.items.get(0).title;
                    if (channel == selectedChannel) showShortEpg(schedule);
                    if (channel == playingChannel) {
                        if (now != null) {
                            Log.d("StalkerProtocol", "run: fetch short epg    ");
                            channelFullProgram.setText(now);
                        }
                    }
                }
            });
        }
    }

    /**
     * Like ShortEpgFetchRunnable, but the result always goes through showEpgSummary, so it fills
     * the list and both labels whichever channel it belongs to. The labels are written again only
     * when the channel is still playing.
     */
    public class EpgFetchRunnable implements Runnable {
        public ChannelsNewActivity2 activity;
        public ScheduleList schedule;
        public String url;
        public Channel channel;

        public EpgFetchRunnable(ChannelsNewActivity2 activity, String url, Channel channel) {
            this.activity = activity;
            this.url = url;
            this.channel = channel;

        }

        public void run() {

            schedule = StalkerProtocol.getShortEpg(AuthRunnable.portalMac, AuthRunnable.currentHost(), AuthRunnable.authToken, this.url);

            if (schedule == null) return;
            this.channel.epg = schedule;
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    String now = showEpgSummary(schedule);
                    if (channel == playingChannel) {
                        if (now != null) {
                            Log.d("StalkerProtocol", "run: fetch short epg    ");
                            viewingChannelProgram.setText(now);
                            channelFullProgram.setText(now);
                        }
                    }
                }
            });
        }
    }

    /**
     * Asks the portal for a playable link for a cmd on a worker thread, then calls playStream on
     * the UI thread unless this activity instance has been destroyed. Login follows the same rules
     * as in ChannelDownloadTask, and a failed login breaks out with responseData still empty.
     */
    public class ChannelFetchRunnable implements Runnable {
        public ChannelsNewActivity2 activity;
        public String url;
        public Channel channel;
        public String responseData;

        public ChannelFetchRunnable(ChannelsNewActivity2 activity, String url, Channel channel) {
            this.activity = activity;
            this.url = url;
            this.channel = channel;

        }

        public void run() {
            responseData = "";
            boolean retry = false;
            int retry403 = 0;
            do
            {
                if (retry || AuthRunnable.authToken == null) {
                    AuthRunnable.authToken = StalkerProtocol.handshake(AuthRunnable.portalMac, AuthRunnable.currentHost());
                    int result = StalkerProtocol.getProfile(AuthRunnable.portalMac, AuthRunnable.currentHost(), AuthRunnable.authToken, this.activity);

                    if (result == 2 && AuthRunnable.hostConfig.useCredentials) {
                        if (StalkerProtocol.doAuth(AuthRunnable.portalMac, AuthRunnable.currentHost(), AuthRunnable.authToken, AuthRunnable.hostConfig.username, AuthRunnable.hostConfig.password) && StalkerProtocol.getProfile(AuthRunnable.portalMac, AuthRunnable.currentHost(), AuthRunnable.authToken, this.activity) == 0) {
                        } else {
                            AuthRunnable.authToken = null;
                            break;
                        }
                    } else if (result != 0) {
                        AuthRunnable.authToken = null;
                        break;
                    }
                }
                responseData = StalkerProtocol.createChannelLink(AuthRunnable.portalMac, AuthRunnable.currentHost(), AuthRunnable.authToken, url);
                // An empty link is requested again at most twice: the counter goes 1 then 2, and
                // the loop breaks after the third request in total.
                emptyRetryCount = 1;
                while (responseData.isEmpty()){
                    Log.d("StalkerProtocol", "run: send request again.");
                    responseData = StalkerProtocol.createChannelLink(AuthRunnable.portalMac, AuthRunnable.currentHost(), AuthRunnable.authToken, url);
                    if(emptyRetryCount >1){
                        break;
                    }
                    emptyRetryCount++;
                }
                // A 403 repeats the round with a fresh login once, so there are at most 2 rounds.
                retry = StalkerProtocol.lastError == 403 && ++retry403 < 2;
            } while (retry);

            activity.runOnUiThread(new Runnable() {
                public void run() {
                    if (!activity.instanceDestroyed) activity.playStream(channel, responseData);
                }
            });
        }
    }

    /**
     * Static, so it is shared by all instances and reset by each onCreate. instanceDestroyed below
     * marks only this instance.
     */
    public static boolean activityDestroyed;

    private boolean instanceDestroyed;

    /**
     * Plays a link returned by ChannelFetchRunnable. Any nonzero StalkerProtocol.lastError aborts
     * after stopping the old stream and clears playerExpandPending. Otherwise it mirrors the
     * direct path of playChannel: the same headers, playingChannel set after start, the
     * full-screen request honoured, the EPG shown or fetched, and the play reported.
     */
    public void playStream(Channel channel, String cmd) {
        if (videoView.isPlaying()) videoView.stopPlayback();

        if(StalkerProtocol.lastError!=0){
            playerExpandPending = false;
            return;
        }

        Map<String, String> headers = new HashMap<String, String>();
        headers.put("User-Agent", "Mozilla/5.0 (QtEmbedded; U; Linux; C) AppleWebKit/533.3 (KHTML, like Gecko) MAG200 stbapp ver: 4 rev: 874 Mobile Safari/533.3");
        headers.put("X-User-Agent", "Model: MAG250; Link: Ethernet");

        videoView.setVideoURI(Uri.parse(cmd), headers);
        videoView.start();
        this.playingChannel = channel;

        if (playerExpandPending) showPlayerOverlay();

        ScheduleList epg = channel.epg;
        if (epg != null && System.currentTimeMillis() - epg.lastUpdate.getTime() <= EPG_EXPIRE_TIME) {
            showEpgSummary(epg);
        } else {
            Runnable runnable = new EpgFetchRunnable(this, channel.id + "", channel);
            Thread epgThread = new Thread(runnable);
            epgThread.start();
        }

        try {
            new ChannelStatsTask().execute(channel.id, channel.cmdId);
        } catch (Exception e) {
            e.printStackTrace();
        }
        playerExpandPending = false;
    }

    /**
     * Reports a channel play to the portal; params[0] is the channel id and params[1] its cmdId.
     */
    public class ChannelStatsTask extends AsyncTask<Integer,String,String> {
        @Override
        protected String doInBackground(Integer... params) {
            try {
                StalkerProtocol.sendChannelPlayLog(AuthRunnable.portalMac, AuthRunnable.currentHost(), AuthRunnable.authToken, params[0], params[1]);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return "";
        }
    }

    /**
     * Request to go full screen once the next stream starts. playChannel and playStream read it
     * after starting playback and clear it on every exit path.
     */
    public boolean playerExpandPending;
}

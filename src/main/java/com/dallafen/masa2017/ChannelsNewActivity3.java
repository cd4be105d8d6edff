/*
 * Browses and plays channels from a portal via StalkerProtocol: categories sit in a list, their
 * channels in a paged grid, and an IjkVideoView toggles between preview and fullscreen. onCreate
 * queues a request with a null category. ChannelLoadTask authenticates when needed and loads the
 * category names and a first page; refreshChannelsOrShowError then removes that request and starts
 * the next, so one load runs at a time. The grid adapter and nextChannel queue later pages, and
 * category changes wait out a 500 ms debounce. showChannelInfo plays a channel directly or via a
 * StreamUrlLoader thread that calls playChannel, and guide data fetched on worker threads is
 * posted back to the UI thread.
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
import android.widget.GridView;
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
import app.ui.ChannelGuideClickListener;
import app.ui.ChannelsDismissDialogListener;
import app.ui.ChannelsFavoriteToggleListener;
import app.ui.AppState;
import app.ui.PlaybackTimeUtils;
import app.ui.ScheduleList;
import app.ui.StalkerProtocol;
import app.ui.SecondaryCategoryAdapter;
import app.ui.ChannelListAdapter;
import app.database.FavChannelsDatabase;


import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.TimeUnit;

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
 * IPTV player activity (variant 3) with a category list, a channel grid and an embedded player.
 *
 * Categories and the first page of channels are downloaded together; further channel pages
 * are retrieved on demand. A single GridView adapter is reused for each selected category.
 * Requests re-authentication if needed.
 */
public class ChannelsNewActivity3 extends Activity {

    /**
     * Display width in pixels, read in onCreate. Readings between 1851 and 1999 are stored as
     * 1920, and readings between 1201 and 1349 as 1280.
     */
    public static int screenWidth;

    public RelativeLayout topLayout;
    public GridView channelGrid;
    public IjkVideoView videoView;
    public TextView epgTitleView;
    public TextView epgDescView;
    public TextView viewingChannelText;
    public TextView viewingProgramText;
    public TextView viewingDescText;
    public TextView nextProgramTitleView;
    public TextView nextProgramTimeView;
    public TextView currentProgramTimeView;
    public TextView categoryLabelView;
    public ListView categoryList;
    public ListView shortEpgList;
    public LinearLayout epgLayout;
    public TextView channelFullName;
    public ImageView channelLogo;
    public TextView channelFullProgramView;
    public ImageView timeshiftLogo;
    public TextView resolutionView;
    public String epgNowText;
    public LinearLayout channelInfoLayout;
    public ImageView sampleImage;
    /**
     * False until the category list reports its first selection. onItemSelected does not act on
     * that first event; it only sets this flag so that later selections start a category switch.
     */
    public boolean firstCategorySelected;
    /**
     * Uptime in milliseconds when the info overlay was last shown or extended. hideEpgRunnable
     * hides the overlay once more than 5000 ms have passed since it.
     */
    public long lastInfoShownTime;
    /**
     * True while the video fills the screen. It changes what the D-pad, back, menu, info and
     * favourite keys do, and what a grid click does.
     */
    public boolean infoVisible;
    public TextView durationView;
    public ArrayAdapter<String> shortEpgAdapter;

    /**
     * Display height in pixels, snapped in onCreate: readings between 1001 and 1399 become 1080,
     * and readings between 651 and 799 become 720.
     */
    public static int screenHeight;
    /**
     * Local favorites store. Every lookup and change in this class passes AppConstants.appKey
     * along with the channel.
     */
    public FavChannelsDatabase favoritesStore;
    /**
     * When true, the grid shows favoriteList through favoritesAdapter instead of gridAdapter, and
     * selectedPosition and the key handlers index favoriteList instead of the category's channels.
     */
    public boolean favoritesMode = false;
    /**
     * Denominator of the channel counter: either a category's totalItems or the size of
     * favoriteList.
     */
    public int channelCount;
    public TextView channelsCountView;

    /**
     * Set in onDestroy. It stops epgRefreshRunnable from rescheduling itself and makes
     * refreshChannelsOrShowError return at once.
     */
    public boolean destroyed;
    /**
     * Most recent load task. processDownloadQueue flags the previous task with stopRequested
     * before replacing it, and onDestroy cancels it.
     */
    public ChannelLoadTask channelLoadTask;
    public Thread loaderThread;

    /**
     * Channel under the grid focus, set by the grid's onItemSelected and handed to the TV guide
     * key. It can differ from currentChannel, which is the one playing.
     */
    public Channel selectedChannel;

    /**
     * One adapter shared by all categories: setCategory points it at a new category instead of
     * building a new adapter. It is detached while favorites are shown.
     */
    public ChannelGridAdapter gridAdapter;

    /**
     * Kept equal to gridAdapter.category by setCategory. nextChannel reads its totalItems and
     * rowLimit to decide when to queue the next page.
     */
    public Category currentCategory;

    /**
     * Channel whose stream was last started by showChannelInfo or playChannel. The replay timer,
     * the favourite key in fullscreen and the same-channel click check all use it.
     */
    public Channel currentChannel;
    public String epgStartText;
    public int selectedCategoryIndex;
    /**
     * Uptime of the latest category list selection. categorySwitchRunnable waits until more than
     * 500 ms have passed since it.
     */
    public long lastScrollTime;
    /**
     * Cleared when a category switch is scheduled and set once categorySwitchRunnable commits it.
     * While it is set, a deferred run returns without posting itself again.
     */
    public boolean scrollLoadPending;
    /**
     * 12-hour pattern used both to format the current time and to parse program start times. A
     * start time in another format makes parse throw, and the progress update is then skipped by
     * the surrounding catch.
     */
    public SimpleDateFormat timeFormat = new SimpleDateFormat("hh:mm aa");
    public String videoResolutionText;
    public PlaybackTimeUtils epgTimeCalculator;
    public SeekBar progressBar, progressBar2;
    /**
     * Current program length in milliseconds: the first guide item's duration times 1000.
     * durationView shows it in minutes.
     */
    public long currentDurationMs;

    /**
     * Created during construction on the main thread, so runnables posted to it run on the UI
     * thread. hideErrorRunnable is posted only through this handler, which is what lets
     * removeCallbacks cancel a pending replay.
     */
    public Handler uiHandler = new Handler();
    /**
     * Restarts the playing channel by passing currentChannel back to showChannelInfo. It is posted
     * 4000 ms after a player error, 20000 ms after buffering starts and 200 ms after an error-free
     * completion. It is removed when rendering starts, when buffering ends, when a channel is
     * shown and on destroy.
     */
    public Runnable hideErrorRunnable = new Runnable() {
        @Override
        public void run() {
            showChannelInfo(currentChannel);
        }
    };
    /**
     * Set by the error listener and cleared by showChannelInfo. onCompletion schedules a replay
     * only while this is false, because after an error the error listener has already scheduled
     * one.
     */
    public boolean errorOccurred;
    /**
     * Index of the clicked or zapped channel in favoriteList or in the category's loaded channels.
     * It is -1 until the first click, so the first next-channel step lands on index 0.
     */
    public int selectedPosition = -1;
    /**
     * When true, the next exitFullscreen leaves the grid selection where it is instead of moving
     * it to selectedPosition. exitFullscreen clears it again.
     */
    public boolean suppressSelection = false;

    public ChannelsNewActivity3() {
        new Handler();
        new Category();
    }

    /**
     * Favorites read from favoritesStore that back favoritesAdapter. They are cleared and refilled
     * from the store after each removal so that the grid and the counter match what is stored.
     */
    public Vector<Channel> favoriteList = new Vector<Channel>();

    /**
     * 1-based position of the focused grid item, used as the numerator of the channel counter;
     * position 0 shows as 1.
     */
    public int selectedIndex = 0;
    /**
     * Commits a category list selection once scrolling settles. onItemSelected posts this runnable
     * 100 ms after the first selection and only moves lastScrollTime on later ones. With
     * selections at 0 and 300 ms it polls every 100 ms and commits at about 900 ms, the first poll
     * more than 500 ms after the last selection.
     */
    public Runnable categorySwitchRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                // Select current category only after scrolling stops
                if (SystemClock.uptimeMillis() - lastScrollTime <= 500) {
                    // A switch that is already committed stops the polling here; otherwise the
                    // runnable checks again in 100 ms.
                    if (!scrollLoadPending) {
                        new Handler().postDelayed(categorySwitchRunnable, 100);
                    }
                    return;
                }
                // Marks the pending selection as handled before any loading starts.
                scrollLoadPending = true;

                // sampleImage stays visible while a switch is pending, which is how onItemSelected
                // tells a new scroll from one already being waited on. Hiding it lets the next
                // selection schedule a fresh run.
                sampleImage.setVisibility(View.GONE);

                Category category;
                if (selectedCategoryIndex == 0) {
                    favoritesMode = false;

                    category = AppState.getCategories().get(0);
                    // A category whose censored value is not 0 skips this block and reaches
                    // showPinDialog at the end.
                    if (category.censored == 0) {
                        if (gridAdapter == null) {
                            gridAdapter = new ChannelGridAdapter(ChannelsNewActivity3.this);
                        }
                        gridAdapter.setCategory(category);

                        // A totalItems of 0 means the category has not been counted yet, and fewer
                        // loaded channels than rowLimit means its first page is incomplete. In
                        // either case page 0 is queued as the range 0 to 1.
                        if (category.totalItems == 0 || category.channels.size() < category.rowLimit) {
                            // Load the first page
                            queueDownload(category, 0, 1);
                        }

                        gridAdapter.notifyDataSetChanged();

                        channelGrid.setAdapter(gridAdapter);
                        if (channelsCountView == null) {
                            return;
                        }
                        channelCount = category.totalItems;
                        // Category counters read "1 / N", while the favorites counter reads
                        // "(1/N)".
                        channelsCountView.setText("1 / " + channelCount);
                        return;
                    }
                } else if (selectedCategoryIndex == 1) {
                    try {
                        // Favorites: swap the grid adapter for the favorites adapter
                        favoritesMode = true;
                        // The grid is detached first so that the paged adapter is no longer asked
                        // for views during the switch. The shared item and channel caches are then
                        // emptied, and favoriteList is reloaded from the store.
                        channelGrid.setAdapter(null);
                        favoriteList.clear();
                        AppState.items.clear();
                        Channel.clearAll();

                        if (favoritesStore != null) {
                            favoriteList.addAll(favoritesStore.getFavChannels(AppConstants.appKey));
                            favoritesAdapter = new ChannelListAdapter(ChannelsNewActivity3.this, R.layout.text_item8, favoriteList);
                            favoritesAdapter.notifyDataSetChanged();
                            channelGrid.setAdapter(favoritesAdapter);

                            if (channelsCountView != null && favoriteList != null) {
                                channelCount = favoriteList.size();
                                channelsCountView.setText("(1/" + channelCount + ")");
                            }
                        }
                        return;
                    } catch (Exception ee) {
                        ee.printStackTrace();
                        return;
                    }
                } else {
                    // A normal category; index 0 of the list is the first category, 1 is favorites
                    favoritesMode = false;

                    // Positions after favorites are shifted by one: list position 3 shows
                    // AppState.getCategories().get(2).
                    category = AppState.getCategories().get(selectedCategoryIndex - 1);
                    if (category.censored == 0) {
                        if (gridAdapter == null) {
                            gridAdapter = new ChannelGridAdapter(ChannelsNewActivity3.this);
                        }

                        gridAdapter.setCategory(category);

                        if (category.totalItems == 0 || category.channels.size() < category.rowLimit) {
                            // Load the first page
                            queueDownload(category, 0, 1);
                        }

                        gridAdapter.notifyDataSetChanged();

                        channelGrid.setAdapter(gridAdapter);
                        if (channelsCountView == null) {
                            return;
                        }
                        channelCount = category.totalItems;
                        channelsCountView.setText("1 / " + channelCount);
                        return;
                    }
                }
                // Locked category
                showPinDialog(category);
            } catch (Exception ee) {
                ee.printStackTrace();
            }
        }
    };

    /**
     * Retry counters held on the activity and used from worker threads. categoryRetryCount limits
     * stream-link calls in StreamUrlLoader, genreRetryCount limits first-page calls after a
     * category list load, and pageRetryCount limits page calls for a given category.
     */
    public int categoryRetryCount = 1;

    public int genreRetryCount = 1;

    public int pageRetryCount = 1;

    /**
     * Stops background work before the views go away: the replay timer, the load task, the loader
     * thread and playback. Setting destroyed first keeps the 5 s guide timer and any late load
     * result away from the UI.
     */
    @Override
    public void onDestroy() {
        destroyed = true;
        uiHandler.removeCallbacks(hideErrorRunnable);
        // After AsyncTask.cancel the framework calls onCancelled instead of onPostExecute, so
        // refreshChannelsOrShowError is not reached for this task.
        if (channelLoadTask != null) channelLoadTask.cancel(true);
        channelLoadTask = null;

        if (loaderThread != null && loaderThread.isAlive()) loaderThread.stop();
        loaderThread = null;

        if (videoView.isPlaying()) videoView.stopPlayback();

        super.onDestroy();
    }

    /**
     * Moves playback one step forward in the active list and shows that channel. At the last
     * loaded channel it replays currentChannel instead. In a category it queues the next page as
     * soon as the last loaded channel is reached, so that the following step has data.
     */
    public void nextChannel() {
        try {
            Channel channel;
            if (favoritesMode) {
                // Next channel
                if ((selectedPosition + 1) < favoriteList.size()) {
                    selectedPosition++;
                    videoView.stopPlayback();
                    channel = favoriteList.get(selectedPosition);
                } else {
                    channel = currentChannel;
                }
            } else {
                // The channel list comes from gridAdapter.category while the totals come from
                // currentCategory; setCategory keeps both pointing at the same category.
                Category category = gridAdapter.category;
                int chCount = category.channels.size();

                // Next channel
                if ((selectedPosition + 1) < chCount) {
                    selectedPosition++;
                    // Worked example with rowLimit 14, 14 loaded channels and totalItems 50:
                    // stepping to position 13 makes 13 + 1 equal 14, so page 14 / 14 = 1 is queued
                    // as the range 1 to 2.
                    if (chCount < currentCategory.totalItems && (selectedPosition + 1) == chCount) {
                        // Next page has not been queued
                        int page = (selectedPosition + 1) / currentCategory.rowLimit;

                        queueDownload(currentCategory, page, page + 1);
                    }
                    videoView.stopPlayback();
                    channel = category.channels.get(selectedPosition);
                } else {
                    channel = currentChannel;
                }
            }
            showChannelInfo(channel);
            // In fullscreen the overlay is refreshed. If it is visible, its timer restarts. If it
            // is hidden, it is shown and hideEpgRunnable starts polling once a second with
            // epgHidePending cleared.
            if (infoVisible) {
                if (channelInfoLayout.getVisibility() == View.VISIBLE) {
                    lastInfoShownTime = SystemClock.uptimeMillis();
                } else {
                    epgHidePending = false;
                    new Handler().postDelayed(hideEpgRunnable, 1000);
                    lastInfoShownTime = SystemClock.uptimeMillis();
                    channelInfoLayout.setVisibility(View.VISIBLE);
                }
            }
        } catch (Exception ee) {
            ee.printStackTrace();
        }
    }

    /**
     * Mirror of nextChannel, one step back. No page is queued in this direction, and at index 0
     * currentChannel is replayed.
     */
    public void previousChannel() {
        try {
            Channel channel;
            if (favoritesMode) {
                // Previous channel
                if ((selectedPosition - 1) >= 0) {
                    selectedPosition--;
                    videoView.stopPlayback();
                    channel = favoriteList.get(selectedPosition);
                } else {
                    channel = currentChannel;
                }
            } else {
                Category category = gridAdapter.category;

                // Previous channel
                if ((selectedPosition - 1) >= 0) {
                    selectedPosition--;
                    videoView.stopPlayback();
                    channel = category.channels.get(selectedPosition);
                } else {
                    channel = currentChannel;
                }
            }
            showChannelInfo(channel);
            if (infoVisible) {
                if (channelInfoLayout.getVisibility() == View.VISIBLE) {
                    lastInfoShownTime = SystemClock.uptimeMillis();
                } else {
                    epgHidePending = false;
                    new Handler().postDelayed(hideEpgRunnable, 1000);
                    lastInfoShownTime = SystemClock.uptimeMillis();
                    channelInfoLayout.setVisibility(View.VISIBLE);
                }
            }
        } catch (Exception ee) {
            ee.printStackTrace();
        }
    }

    /**
     * Remote-control handling: the channel keys zap only in fullscreen, back leaves fullscreen or
     * closes the activity, and menu changes the aspect ratio or opens the channel options dialog.
     * The guide, info and favourite key codes come from AppConstants. Only back in fullscreen
     * consumes the key; every other path also reaches the default handler.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent msg) {

        if (keyCode == KeyEvent.KEYCODE_DPAD_UP && infoVisible) {
            // next channel
            nextChannel();
        } else if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN && infoVisible) {
            // Previous channel
            previousChannel();
        } else if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
            // Left and right keys get the default handling
        } else if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_HOME) {
            // Back in fullscreen only returns to the grid. Back outside fullscreen, and home,
            // finish the activity.
            if (infoVisible && keyCode == KeyEvent.KEYCODE_BACK) {
                exitFullscreen();
                return true;
            } else {
                finish();
            }
        } else if (keyCode == KeyEvent.KEYCODE_MENU) {
            if (infoVisible) {
                videoView.toggleAspectRatio();
            } else {
                // getSelectedItemPosition is -1 when nothing is focused, and then no dialog is
                // shown.
                if (channelGrid != null && gridAdapter != null && channelGrid.getSelectedItemPosition() >= 0) {
                    // current focused channel
                    Channel selectedChannel = (favoritesMode ? favoriteList : gridAdapter.category.channels).get(channelGrid.getSelectedItemPosition());

                    if (selectedChannel != null) {
                        try {
                            // Options dialog: favorites, TV guide, cancel
                            final Dialog mDialog = new Dialog(this);
                            // The buttons with ids movies_button, series_button and cancel_button
                            // carry the favourite, TV guide and cancel actions.
                            final View dialogView = getLayoutInflater().inflate(R.layout.custom_tv_dialog, null);
                            Button btnAdd = (Button) dialogView.findViewById(R.id.movies_button);
                            Button btnTvGuide = (Button) dialogView.findViewById(R.id.series_button);
                            Button btnCancel = (Button) dialogView.findViewById(R.id.cancel_button);

                            // In favorites mode the same button removes the channel instead of
                            // adding it.
                            btnAdd.setText(favoritesMode ? "Remove From Favourites" : "Add To Favourites");

                            mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                            mDialog.setContentView(dialogView);
                            // The dialog is not cancelable, so the back key does not close it;
                            // closing is left to the button listeners, which receive the dialog.
                            mDialog.setCancelable(false);
                            try {
                                mDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
                            } catch (Exception ee) {
                                ee.printStackTrace();
                            }

                            btnCancel.setOnClickListener(new ChannelsDismissDialogListener(this, mDialog));
                            btnAdd.setOnClickListener(new ChannelsFavoriteToggleListener(this, selectedChannel, mDialog));
                            btnTvGuide.setOnClickListener(new ChannelGuideClickListener(this, selectedChannel, mDialog));

                            mDialog.show();

                        } catch (Exception ee) {
                            ee.printStackTrace();
                        }
                    }
                }
            }
        } else if (keyCode == AppConstants.keyTvGuide) {
            try {
                // Uses the grid-focused channel. Playback stops before the guide opens, and
                // onActivityResult restarts currentChannel when request code 7 returns.
                if (selectedChannel != null) {
                    videoView.stopPlayback();
                    Intent intent = new Intent(this, TvGuideActivity.class);
                    intent.putExtra("currentChannelObj", selectedChannel);
                    startActivityForResult(intent, 7);
                }
            } catch (Exception ee) {
                ee.printStackTrace();
            }
        } else if (keyCode == AppConstants.keyInfo) {
            // In fullscreen the info key cycles the overlay: when hidden it shows the info with
            // the program panel, when the panel is showing it hides both, and when only the info
            // is showing it adds the panel.
            if (infoVisible) {
                if (channelInfoLayout.getVisibility() == View.GONE) {
                    channelInfoLayout.setVisibility(View.VISIBLE);
                } else if (epgLayout == null || epgLayout.getVisibility() != View.GONE) {
                    channelInfoLayout.setVisibility(View.GONE);
                    hideEpgLayout();
                    return super.onKeyDown(keyCode, msg);
                }
                if (epgLayout != null) {
                    epgLayout.setVisibility(View.VISIBLE);
                }
                // Setting epgHidePending stops hideEpgRunnable from posting itself again, so the 5
                // s auto-hide no longer keeps polling.
                epgHidePending = true;
            }

        } else if (keyCode == AppConstants.keyFavourite) {
            // Toggle favorite
            try {
                // Outside fullscreen the favourite key adds or removes the focused channel. In
                // fullscreen it acts on currentChannel, though a focused channel must still
                // resolve. Favorites mode removes; otherwise isFavChannel is checked first so that
                // a channel is not stored twice.
                Channel selectedChannel;
                if (channelGrid != null && gridAdapter != null) {
                    if (favoritesMode) {
                        selectedChannel = (favoriteList).get(channelGrid.getSelectedItemPosition());
                    } else {
                        selectedChannel = (gridAdapter.category.channels).get(channelGrid.getSelectedItemPosition());
                    }
                    if (selectedChannel != null) {
                        Toast favChannel;
                        // In fullscreen the playing channel is used
                        if (infoVisible) {
                            if (currentChannel != null) {
                                if (!favoritesMode) {
                                    if (favoritesStore != null) {
                                        if (favoritesStore.isFavChannel(currentChannel.id, AppConstants.appKey)) {
                                            // duplicate
                                            favChannel = Toast.makeText(this.getBaseContext(), "Already In Favorites.", Toast.LENGTH_LONG);
                                        } else {
                                            favoritesStore.addFavChannel(currentChannel, AppConstants.appKey);
                                            favChannel = Toast.makeText(this.getBaseContext(), "Added To Favorites.", Toast.LENGTH_LONG);
                                        }
                                        favChannel.show();
                                    }
                                } else {
                                    try {
                                        if (favoritesStore != null) {
                                            // After a removal the list is reloaded from the store
                                            // and the counter recomputed, so the grid and the
                                            // count match what is stored.
                                            favoritesStore.removeFavChannel(currentChannel, AppConstants.appKey);
                                            Toast.makeText(this.getBaseContext(), "Removed From Favorites.", Toast.LENGTH_LONG).show();
                                            favoriteList.clear();
                                            favoriteList.addAll(favoritesStore.getFavChannels(AppConstants.appKey));
                                            favoritesAdapter.notifyDataSetChanged();
                                            channelGrid.invalidate();

                                            if (channelsCountView != null && favoriteList != null) {
                                                channelCount = favoriteList.size();
                                                channelsCountView.setText("(1/" + channelCount + ")");
                                            }
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        } else {
                            if (!favoritesMode) {
                                if (favoritesStore != null) {
                                    if (favoritesStore.isFavChannel(selectedChannel.id, AppConstants.appKey)) {
                                        // duplicate
                                        favChannel = Toast.makeText(this, "Already In Favorites.", Toast.LENGTH_LONG);

                                    } else {
                                        favoritesStore.addFavChannel(selectedChannel, AppConstants.appKey);
                                        favChannel = Toast.makeText(this, "Added To Favorites.", Toast.LENGTH_LONG);
                                    }
                                    favChannel.show();
                                }
                            } else {
                                try {
                                    if (favoritesStore != null) {
                                        favoritesStore.removeFavChannel(selectedChannel, AppConstants.appKey);
                                        Toast.makeText(this, "Removed From Favorites.", Toast.LENGTH_LONG).show();
                                        favoriteList.clear();
                                        favoriteList.addAll(favoritesStore.getFavChannels(AppConstants.appKey));
                                        favoritesAdapter.notifyDataSetChanged();
                                        channelGrid.invalidate();
                                        if (channelsCountView != null && favoriteList != null) {
                                            channelCount = favoriteList.size();
                                            channelsCountView.setText("(1/" + channelCount + ")");
                                        }
                                    }

                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                }
            } catch (Exception ee) {
                ee.printStackTrace();
            }

        } else if (keyCode == AppConstants.keyChannelUp) {
            if (infoVisible) {
                nextChannel();
            }
        } else if (keyCode == AppConstants.keyChannelDown) {
            if (infoVisible) {
                previousChannel();
            }
        }
        return super.onKeyDown(keyCode, msg);
    }

    /**
     * Adds a load request unless an equal one (same category id ignoring case, same range) is
     * already queued, then tries to start the queue head. Callers pass page numbers: page p is
     * queued as the range p to p + 1, and the category list load uses a null category with 0 to 1.
     */
    public void queueDownload(Category category, int startIndex, int endIndex) {
        DownloadRequest downloadRequest = new DownloadRequest(category, startIndex, endIndex);

        boolean found = false;
        for (DownloadRequest req : downloadQueue) {
            if (req.equals(downloadRequest)) {
                found = true;
                Log.d("downloads", "found same download item " + startIndex + " " + endIndex);
                break;
            }
        }
        if (!found) downloadQueue.add(downloadRequest);

        // Called even for a duplicate; processDownloadQueue returns at once while a load runs.
        processDownloadQueue();
    }

    /**
     * Starts a ChannelLoadTask for the queue head unless the queue is empty or a load is running.
     * The head stays queued while it loads and is removed in refreshChannelsOrShowError.
     * queueDownload therefore still sees it as a duplicate, and the finished task is what starts
     * the next one.
     */
    public void processDownloadQueue() {

        if (downloadQueue.isEmpty() || loadingFlag) return;

        DownloadRequest downloadRequest = downloadQueue.get(0);

        loadingFlag = true;
        // An older task is only asked to leave its retry loop; it is not cancelled.
        if (channelLoadTask != null) channelLoadTask.stopRequested = true;
        channelLoadTask = new ChannelLoadTask(this, downloadRequest.category, downloadRequest.startIndex, downloadRequest.endIndex);
        channelLoadTask.execute(new String[0]);
    }

    /**
     * True from the start of a load until refreshChannelsOrShowError. It serializes loads, and
     * populateGrid refreshes an existing grid only while it is set.
     */
    public boolean loadingFlag;

    /**
     * Pending loads in arrival order; index 0 is the load in progress.
     */
    public List<DownloadRequest> downloadQueue = new ArrayList<>();

    /**
     * While false, hideEpgRunnable keeps polling every second. It becomes true when the overlay is
     * hidden by the timer or pinned by the info key, and polling then stops.
     */
    public boolean epgHidePending = false;

    /**
     * True until the first progress update, which fills the category list; later updates refresh
     * the grid instead.
     */
    public boolean showCategories = true;

    /**
     * Runs on the UI thread after each load. It updates the counter, then either builds the grid
     * adapter on the first load (using the first category when the request had none) or refreshes
     * it. Next it removes the finished request, starts the next one, and only then checks
     * StalkerProtocol.lastError. A non-zero error opens one alert at a time.
     */
    public void refreshChannelsOrShowError(Category category) {
        if (destroyed)
            return;
        try {
            if (channelsCountView != null) {

                channelsCountView.setText("" + selectedIndex + " / " + channelCount);
            }

            if (gridAdapter == null) {
                if (category == null && !AppState.getCategories().isEmpty()) {
                    category = AppState.getCategories().get(0);
                }

                if (category != null) {
                    gridAdapter = new ChannelGridAdapter(ChannelsNewActivity3.this);
                    gridAdapter.setCategory(category);
                    channelGrid.setAdapter(gridAdapter);
                }
            } else {

                gridAdapter.notifyDataSetChanged();
                channelGrid.invalidate();
            }

            // Removing the head before the error check keeps the queue moving even when a load
            // failed.
            downloadQueue.remove(0);
            loadingFlag = false;

            // check for more downloads
            processDownloadQueue();

            // No dialog is shown when the last request succeeded, or while an alert from an
            // earlier load is still showing.
            if (StalkerProtocol.lastError == 0 || (alertDialog != null && alertDialog.isShowing())) return;

            // AppConstants.noSelectionIndex 1 selects the account message; any other value gets the
            // connection message.
            if (AppConstants.noSelectionIndex == 1) {
                alertDialog = new AlertDialog.Builder(ChannelsNewActivity3.this).create();
                alertDialog.setTitle("Account Expired");
                alertDialog.setMessage("Please contact your provider.\nOR \nExit dialog and go to main screen. press menu button and connect to your server again.");
            } else {
                alertDialog = new AlertDialog.Builder(ChannelsNewActivity3.this).create();
                alertDialog.setTitle("Error ");
                alertDialog.setMessage("Please make sure that your device is properly connected to Internet.\nOR \nExit dialog and go to main screen. press menu button and connect to your server again.");
            }

            alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                }
            });
            // Both branches attach a listener that calls finish, so closing either alert closes
            // the activity.
            if (AppConstants.noSelectionIndex == 1) {
                alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        finish();
                    }
                });
            } else {
                alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        finish();
                    }
                });
            }
        } catch (Exception ee) {
            ee.printStackTrace();
            return;
        }

        // Showing is attempted in its own try, so a failure to show the dialog is ignored.
        try {
            alertDialog.show();
        } catch (Exception e) {
        }
    }

    /**
     * Background load for one queued request. A null category loads the category list and then the
     * first page of the first category; a set category loads that category's page range.
     * Authentication is redone when no token is held or when a 403 calls for a retry.
     * onPostExecute hands over to refreshChannelsOrShowError whether or not the load succeeded.
     */
    public class ChannelLoadTask extends AsyncTask<String, String, String> {
        public Category category;

        public ChannelsNewActivity3 activity;

        public int startIndex;

        public int endIndex;

        /**
         * Set by processDownloadQueue when a newer task replaces this one. Only the outer retry
         * loop checks it.
         */
        public boolean stopRequested;

        @Override
        public String doInBackground(String... args) {
            // Repeats, from the worker thread, the flag that processDownloadQueue already set.
            activity.loadingFlag = true;

            int retryCount = 0;
            int forbiddenCount = 0;
            do {
                // The first pass authenticates only when there is no token; a retry always redoes
                // the handshake to get a fresh one.
                if (retryCount != 0 || AuthRunnable.authToken == null) {

                    String token = StalkerProtocol.handshake(AuthRunnable.portalMac, AuthRunnable.currentHost());
                    AuthRunnable.authToken = token;
                    int result = StalkerProtocol.getProfile(AuthRunnable.portalMac, AuthRunnable.currentHost(), token, activity);

                    // A profile result of 2 with credentials configured triggers a login followed
                    // by a second profile call, which must return 0. A failed login, or any other
                    // non-zero result, clears the token so that the next load starts with a
                    // handshake, and ends the task.
                    if (result == 2 && AuthRunnable.hostConfig.useCredentials) {
                        if (!StalkerProtocol.doAuth(AuthRunnable.portalMac, AuthRunnable.currentHost(), token, AuthRunnable.hostConfig.username, AuthRunnable.hostConfig.password)
                                || StalkerProtocol.getProfile(AuthRunnable.portalMac, AuthRunnable.currentHost(), token, activity) != 0) {
                            AuthRunnable.authToken = null;
                            return null;
                        }
                    } else if (result != 0) {
                        AuthRunnable.authToken = null;
                        return null;
                    }
                }

                if (category != null) {
                    Vector<Channel> channels = StalkerProtocol.getChannelsOfGenre(AuthRunnable.portalMac, AuthRunnable.currentHost(),
                            AuthRunnable.authToken, category, startIndex, endIndex);
                    // Empty pages are retried: the call before the loop plus four more inside it,
                    // because the loop breaks after the fifth call, once the counter has passed 3.
                    pageRetryCount = 1;
                    while (channels.isEmpty()) {
                        channels = StalkerProtocol.getChannelsOfGenre(AuthRunnable.portalMac, AuthRunnable.currentHost(),
                                AuthRunnable.authToken, category, startIndex, endIndex);
                        if (pageRetryCount > 3) {
                            break;
                        }
                        pageRetryCount++;
                    }
                    try {
                        // Records the category's total for the counter shown after the load.
                        channelCount = category.totalItems;

                    } catch (Exception ee) {
                        ee.printStackTrace();
                    }

                    category.title.equalsIgnoreCase("ALL");
                } else {
                    // Loads the category list. Only this branch can set retryCount, so a page load
                    // runs the outer loop once.
                    Vector<Category> categories = StalkerProtocol.getChannelGenreList(AuthRunnable.portalMac, AuthRunnable.currentHost(), AuthRunnable.authToken);

                    // For intermittent HTTP status 403
                    if (StalkerProtocol.lastError == 403 && ++forbiddenCount < 3) {
                        // Worked count: the first and second 403 give ++forbiddenCount values of 1
                        // and 2, both below 3, so the loop retries; the third gives 3 and stops,
                        // allowing three list requests in all. A retry only matters when the list
                        // came back empty, since a non-empty list returns below.
                        retryCount = 1;
                    } else {
                        retryCount = 0;
                    }

                    if (!categories.isEmpty()) {

                        // Categories are stored before publishProgress, so onProgressUpdate on the
                        // UI thread can fill the category list from AppState while this thread
                        // goes on to the first page.
                        AppState.addCategories(categories, ChannelsNewActivity3.this);

                        publishProgress(args);

                        // Fetches the first page of the first stored category with the same
                        // five-call retry as a page load. startIndex and endIndex are 0 and 1, as
                        // queued by onCreate or onActivityResult.
                        Vector<Channel> channels = StalkerProtocol.getChannelsOfGenre(AuthRunnable.portalMac, AuthRunnable.currentHost(),
                                AuthRunnable.authToken, AppState.getCategories().get(0), startIndex, endIndex);
                        genreRetryCount = 1;
                        while (channels.isEmpty()) {
                            // Retry if the data fetch fails
                            channels = StalkerProtocol.getChannelsOfGenre(AuthRunnable.portalMac, AuthRunnable.currentHost(),
                                    AuthRunnable.authToken, AppState.getCategories().get(0), startIndex, endIndex);
                            if (genreRetryCount > 3) {
                                break;
                            }
                            genreRetryCount++;
                        }

                        try {
                            channelCount = AppState.getCategories().get(0).totalItems;
                            return null;
                        } catch (Exception ee) {
                            ee.printStackTrace();
                            return null;
                        }
                    }
                }

                // Exit when stop requested
            } while (retryCount != 0 && !stopRequested);

            // Reached after a page load, after an empty list load without a retryable 403, or once
            // stopRequested ends the retries.
            return null;
        }

        /**
         * Runs on the UI thread once the category list is stored. category is null for a list
         * load, so the first call to populateGrid fills the category list.
         */
        @Override
        public void onProgressUpdate(String... progress) {
            populateGrid(category);
        }

        /**
         * Runs on the UI thread; refreshChannelsOrShowError advances the queue and reports errors.
         */
        @Override
        public void onPostExecute(String result) {
            activity.refreshChannelsOrShowError(category);
        }

        public ChannelLoadTask(ChannelsNewActivity3 activity, Category category, int startIndex, int endIndex) {
            this.activity = activity;
            this.startIndex = startIndex;
            this.endIndex = endIndex;
            this.category = category;
        }
    }

    /**
     * The first call installs the category list, focuses it and selects its first row. Later calls
     * build the grid adapter if none exists; otherwise they refresh the grid, but only while
     * loadingFlag is set.
     */
    public void populateGrid(Category category) {
        if (showCategories) {

            categoryList.setAdapter(new SecondaryCategoryAdapter(ChannelsNewActivity3.this, AppState.getCategoryNames()));
            categoryList.invalidate();

            showCategories = false;

            categoryList.requestFocus();
            categoryList.setSelection(0);

        } else {
            if (category == null) {
                category = AppState.getCategories().get(0);
            }

            if ((gridAdapter == null) && category != null) {

                gridAdapter = new ChannelGridAdapter(ChannelsNewActivity3.this);

                gridAdapter.setCategory(category);

                channelGrid.setAdapter(gridAdapter);
            } else {
                if (gridAdapter == null || !loadingFlag) {
                    return;
                }
                gridAdapter.notifyDataSetChanged();
            }
            channelGrid.invalidate();
        }

    }

    public final void hideEpgLayout() {
        if (epgLayout != null) {
            epgLayout.setVisibility(View.GONE);

        }
    }

    /**
     * Auto-hide for the fullscreen info overlay, polling once a second. Once more than 5000 ms
     * have passed since lastInfoShownTime it hides the overlay and the program panel and stops.
     * Before that it reposts itself only while epgHidePending is false.
     */
    public Runnable hideEpgRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                if (SystemClock.uptimeMillis() - lastInfoShownTime > 5000) {
                    epgHidePending = true;
                    // Hide info
                    if (channelInfoLayout != null) {
                        channelInfoLayout.setVisibility(View.GONE);
                    }
                    hideEpgLayout();
                } else if (epgHidePending == false) {
                    // Check again later
                    new Handler().postDelayed(hideEpgRunnable, 1000);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };
    public String favoriteChannelId;

    /**
     * Runs every 5 s from onCreate until destroyed. For the playing channel's first guide item it
     * refetches the guide when the item's end time equals the current minute. It then computes the
     * time elapsed since the item's start and sets both progress bars and the duration text.
     */
    public Runnable epgRefreshRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                if (currentChannel != null && currentChannel.epg != null && !currentChannel.epg.items.isEmpty()) {
                    Calendar calendar = Calendar.getInstance();
                    // Reload the EPG when the current program ends
                    if (currentChannel.epg.items.get(0).endTime.equalsIgnoreCase(timeFormat.format(calendar.getTime()))) {
                        // The comparison works per minute, so with the 5 s period the refetch can
                        // start several times within the matching minute.
                        new Thread(new EpgLoader(ChannelsNewActivity3.this, "" + currentChannel.id, currentChannel)).start();
                    }
                    epgStartText = String.valueOf(currentChannel.epg.items.get(0).startTime);
                    epgNowText = timeFormat.format(calendar.getTime());
                    // Both values are parsed with the same hh:mm pattern, so only hours and
                    // minutes count and the seconds part below is always 0.
                    Date d1 = timeFormat.parse(epgStartText);
                    Date d2 = timeFormat.parse(epgNowText);
                    int percent;
                    // A PM start with an AM now means midnight was crossed. This branch takes
                    // start minus now and takes it from 86400 s, one day.
                    if ((epgStartText.contains("PM") || epgStartText.contains("pm")) && (epgNowText.contains("AM") || epgNowText.contains("am"))) {
                        long diff = d1.getTime() - d2.getTime();
                        int diffHours = (int) (diff / 3600000L);
                        int diffMinutes = (int) (diff / 60000L) % 60;
                        long diffSeconds = (int) (diff / 1000L) % 60;

                        String timeDifference = diffHours + ":" + diffMinutes + ":" + diffSeconds;
                        // Worked example: a start of 11:30 PM parses as 23:30 and a now of 12:15
                        // AM as 00:15. Start minus now is 23 h 15 min, or 83700 s, and 86400 -
                        // 83700 gives 2700 s, the 45 minutes elapsed.
                        long totalSeconds = 86400L - (TimeUnit.HOURS.toSeconds(diffHours) + TimeUnit.MINUTES.toSeconds(diffMinutes) + diffSeconds);

                        // Times 1000 turns the guide duration into milliseconds for getPercent and
                        // for the minute text.
                        currentDurationMs = currentChannel.epg.items.get(0).duration * 1000;
                        percent = epgTimeCalculator.getPercent(totalSeconds * 1000L, currentDurationMs);
                        progressBar.setProgress(percent);
                    } else {
                        long diff = d2.getTime() - d1.getTime();
                        int diffHours = (int) (diff / 3600000L);
                        int diffMinutes = (int) (diff / 60000L) % 60;
                        long diffSeconds = (int) (diff / 1000L) % 60;

                        String timeDifference = diffHours + ":" + diffMinutes + ":" + diffSeconds;
                        // Worked example: a start of 09:30 PM and a now of 10:15 PM differ by 0 h
                        // 45 min, which is 2700 s, so getPercent receives 2,700,000 ms elapsed
                        // against the program length in milliseconds.
                        long seconds = TimeUnit.HOURS.toSeconds(diffHours) + TimeUnit.MINUTES.toSeconds(diffMinutes) + diffSeconds;

                        currentDurationMs = currentChannel.epg.items.get(0).duration * 1000;
                        percent = epgTimeCalculator.getPercent(seconds * 1000L, currentDurationMs);
                        progressBar.setProgress(percent);
                    }
                    // Both bars share the 0 to 100 range set in onCreate and show the same value.
                    progressBar2.setProgress(percent);
                    if (durationView != null) {
                        durationView.setVisibility(View.VISIBLE);
                        durationView.setText(TimeUnit.MILLISECONDS.toMinutes(currentDurationMs) + " Min");
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // The runnable reschedules itself even when the update threw, so the timer keeps
            // running until onDestroy sets destroyed.
            if (!destroyed) {
                new Handler().postDelayed(epgRefreshRunnable, 5000);
            }
        }
    };

    /**
     * Grid adapter over one category at a time. Its count is the category's totalItems, not the
     * number loaded, so the grid lays out every channel at once and fills slots as pages arrive. A
     * position past the loaded channels queues its page and shows a blank cell until
     * notifyDataSetChanged redraws it.
     */
    public class ChannelGridAdapter extends BaseAdapter {

        public LayoutInflater inflater;
        public Category category;

        /**
         * Last position passed to getItemId.
         */
        public int lastPosition = -1;

        public ChannelGridAdapter(Context context) {
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        /**
         * Also updates the activity's currentCategory, so that nextChannel's totals follow the
         * grid.
         */
        public void setCategory(Category category) {
            this.category = category;
            currentCategory = category;
        }

        /**
         * A category with totalItems 0 shows an empty grid until its first page sets the total.
         */
        @Override
        public int getCount() {
            return category.totalItems;
        }

        /**
         * Returns a loaded channel, or null. A position past the loaded channels queues the page
         * it belongs to and returns null until that page arrives.
         */
        @Override
        public Object getItem(int position) {
            // position can be a negative number
            if (position < 0)
                return null;

            if (category.id.equalsIgnoreCase("*")) {
                if (position < category.channels.size() || position >= category.totalItems) {
                    return category.channels.get(position);
                }
            } else {
                if (position < category.channels.size() || position >= category.totalItems) {
                    return category.channels.get(position);
                }
            }
            // Get the page where the channel falls
            int page = position / category.rowLimit;

            // Worked example with rowLimit 14: position 20 is on page 20 / 14 = 1, so the range 1
            // to 2 is queued; queueDownload drops repeats.
            queueDownload(category, page, page + 1);

            return null;
        }

        @Override
        public long getItemId(int position) {
            lastPosition = position;
            return position;
        }

        /**
         * Binds one cell: the channel number and name, a timeshift clock when the channel has an
         * archive, and a logo loaded by Picasso. Both branches apply the same loaded-or-queue
         * rule.
         */
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            View vi = convertView;
            // Reuses the recycled cell when the grid passes one.
            if (vi == null)
                vi = inflater.inflate(R.layout.text_item8, parent, false);

            RequestCreator imgreq;

            TextView channelName = ((TextView) vi.findViewById(R.id.chan_name));
            ImageView channelLogo = ((ImageView) vi.findViewById(R.id.chan_logo));
            ImageView view = ((ImageView) vi.findViewById(R.id.timeshift_clock));

            if (category.id.equalsIgnoreCase("*")) {
                // Special case for "all channels" category

                if (position < category.channels.size() || position >= category.totalItems) {
                    // Within display port or at the very end
                } else {
                    // Get the page where the channel falls
                    int page = position / category.rowLimit;
                    // Scrolling onto unloaded cells queues their page. queueDownload drops
                    // repeats, so all the cells of one page add a single request.
                    queueDownload(category, page, page + 1);

                    channelName.setText("");
                    return vi;
                }

                Channel channel = category.channels.get(position);
                channelName.setText(channel.number + "  " + channel.name);
                // Any archive value other than "0" marks a timeshift-capable channel.
                if (!channel.archive.equals("0")) {
                    view.setVisibility(View.VISIBLE);
                } else {
                    view.setVisibility(View.GONE);
                }
                try {
                    // An empty logo loads the bundled placeholder; otherwise the placeholder shows
                    // while the logo downloads.
                    if (channel.logo.isEmpty()) {
                        imgreq = Picasso.with(ChannelsNewActivity3.this).load(R.drawable.placefinal2);
                    } else {
                        imgreq = Picasso.with(ChannelsNewActivity3.this).load(channel.logo);
                        imgreq.placeholder(R.drawable.placefinal2);
                    }
                    imgreq.into(channelLogo);
                } catch (Exception e) {
                    e.printStackTrace();
                }


            } else {
                if (position < category.channels.size() || position >= category.totalItems) {
                    // Within display port or at the very end
                } else {
                    // Get the page where the channel falls
                    int page = position / category.rowLimit;
                    queueDownload(category, page, page + 1);

                    channelName.setText("");
                    return vi;
                }
                Channel channel = category.channels.get(position);
                channelName.setText(channel.number + "  " + channel.name);
                if (!channel.archive.equals("0")) {
                    view.setVisibility(View.VISIBLE);
                } else {
                    view.setVisibility(View.GONE);
                }
                try {
                    if (channel.logo.isEmpty()) {
                        imgreq = Picasso.with(ChannelsNewActivity3.this).load(R.drawable.placefinal2);
                    } else {
                        imgreq = Picasso.with(ChannelsNewActivity3.this).load(channel.logo);
                        imgreq.placeholder(R.drawable.placefinal2);
                    }
                    imgreq.into(channelLogo);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return vi;
        }
    }

    /**
     * Leaving the screen stops playback and sends the portal a stop log on a background task.
     */
    @Override
    public void onPause() {
        super.onPause();
        try {
            if (videoView != null) {
                videoView.stopPlayback();
            }
            new FavoriteRefreshTask().execute();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Stretches the video over the whole parent and gives it focus so that keys reach the player
     * view. It then sets infoVisible and shows the info overlay with its 5 s auto-hide.
     */
    public void enterFullscreen() {
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);

        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) videoView.getLayoutParams();
        params.width = RelativeLayout.LayoutParams.FILL_PARENT;
        params.height = RelativeLayout.LayoutParams.FILL_PARENT;
        params.alignWithParent = true;
        params.leftMargin = 0;
        params.topMargin = 0;
        params.rightMargin = 0;
        videoView.setLayoutParams(params);
        videoView.setFocusable(true);
        videoView.requestFocus();
        infoVisible = true;
        // If the overlay is already up, only its timer restarts; otherwise hideEpgRunnable starts
        // polling with epgHidePending cleared.
        if (channelInfoLayout.getVisibility() == View.VISIBLE) {
            lastInfoShownTime = SystemClock.uptimeMillis();
        } else {
            epgHidePending = false;
            new Handler().postDelayed(hideEpgRunnable, 1000);
            lastInfoShownTime = SystemClock.uptimeMillis();
            channelInfoLayout.setVisibility(View.VISIBLE);
        }

        HomeActivity.hideSystemUi(this);
    }

    /**
     * Returns to the preview layout. It moves the grid selection to the playing channel when that
     * channel is within the loaded list, shrinks the video to 280 x 158 dp, hides the overlay and
     * the panel, and gives focus back to the grid.
     */
    public void exitFullscreen() {
        if (!suppressSelection) {

            if (favoritesMode) {
                if (selectedPosition < favoriteList.size()) {
                    channelGrid.setSelection(selectedPosition);
                }
            } else {
                Category category = gridAdapter.category;
                if (selectedPosition < category.channels.size()) {
                    channelGrid.setSelection(selectedPosition);
                }
            }
        }
        suppressSelection = false;

        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) videoView.getLayoutParams();
        // The sizes are density-independent: at density 2.0 the preview is 560 x 316 px, placed
        // 1900 px from the left and 200 px from the top.
        params.width = (int) (280 * metrics.density);
        params.height = (int) (158 * metrics.density);
        params.leftMargin = (int) (950 * metrics.density);
        params.topMargin = (int) (100 * metrics.density);
        channelInfoLayout.setVisibility(View.GONE);
        hideEpgLayout();
        videoView.setLayoutParams(params);
        videoView.clearFocus();
        videoView.setFocusable(false);

        infoVisible = false;
        channelGrid.requestFocus();

        HomeActivity.hideSystemUi(this);
    }

    /**
     * Starts a channel and fills the overlay. For a channel with useHttpTmpLink it only shows the
     * name and logo and resolves the link on a StreamUrlLoader thread, which later calls
     * playChannel. Otherwise it plays the command URL at once, loads or reuses the guide and logs
     * the play. A null channel only clears playPending.
     */
    public void showChannelInfo(final Channel channel) {
        if (channel != null) {
            if (durationView != null) {
                durationView.setVisibility(View.INVISIBLE);
            }
            if (timeshiftLogo != null) {
                if (!channel.archive.equals("0")) {
                    timeshiftLogo.setVisibility(View.VISIBLE);
                } else {
                    timeshiftLogo.setVisibility(View.GONE);
                }
            }
            // Clear any pending replay
            uiHandler.removeCallbacks(hideErrorRunnable);
            // A new channel starts with no error recorded, so its completion can schedule a
            // replay.
            errorOccurred = false;

            String cmd = channel.cmd;
            int j = cmd.indexOf(" ");
            if (j > 0) {
                cmd = cmd.substring(j + 1);
            }

            // Use http tmp link method
            if (channel.useHttpTmpLink) {
                // currentChannel is not set on this path; playChannel sets it once the link
                // arrives.
                viewingChannelText.setText(channel.name);
                channelFullName.setText(channel.number + ". " + channel.name);

                try {
                    RequestCreator imgreq;
                    if (channel.logo.isEmpty()) {
                        imgreq = Picasso.with(ChannelsNewActivity3.this).load(R.drawable.placefinal2);
                    } else {
                        imgreq = Picasso.with(ChannelsNewActivity3.this).load(channel.logo);
                        imgreq.placeholder(R.drawable.placefinal2);
                        imgreq.error(R.drawable.placefinal2);
                    }
                    imgreq.into(channelLogo);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                Thread channelLoader = new Thread(new StreamUrlLoader(ChannelsNewActivity3.this, cmd, channel));
                channelLoader.start();

                // Returning here skips the playPending reset at the end, so playChannel still sees
                // a pending fullscreen request.
                return;
            }

            if (videoView.isPlaying()) {
                videoView.stopPlayback();
            }

            // Each stream started here or in playChannel carries the same fixed User-Agent and
            // X-User-Agent headers.
            Map<String, String> headers = new HashMap<>();
            headers.put("User-Agent", "Mozilla/5.0 (QtEmbedded; U; Linux; C) AppleWebKit/533.3 (KHTML, like Gecko) MAG200 stbapp ver: 4 rev: 874 Mobile Safari/533.3");
            headers.put("X-User-Agent", "Model: MAG250; Link: Ethernet");
            videoView.setVideoURI(Uri.parse(cmd), headers);
            videoView.start();
            // Set after start, so the replay timer and the same-channel click check refer to the
            // stream just started.
            currentChannel = channel;

            viewingChannelText.setText(channel.name);
            channelFullName.setText(channel.number + ". " + channel.name);
            try {
                RequestCreator imgreq;
                if (channel.logo.isEmpty()) {
                    imgreq = Picasso.with(ChannelsNewActivity3.this).load(R.drawable.placefinal2);
                } else {
                    imgreq = Picasso.with(ChannelsNewActivity3.this).load(channel.logo);
                    imgreq.placeholder(R.drawable.placefinal2);
                    imgreq.error(R.drawable.placefinal2);
                }
                imgreq.into(channelLogo);
            } catch (Exception e) {
                e.printStackTrace();
            }

            // A caller that has set playPending gets the new stream in fullscreen; the flag is
            // cleared at the end.
            if (playPending) {
                enterFullscreen();
            }

            // EPG data may already be present
            if (channel.epg == null || (System.currentTimeMillis() - channel.epg.lastUpdate.getTime() > 300000)) {
                // A guide older than 300000 ms (five minutes) is refetched on a worker thread; a
                // newer one is drawn at once through updateEpg.
                Thread epgLoader = new Thread(new EpgLoader(ChannelsNewActivity3.this, "" + channel.id, channel));
                epgLoader.start();
            } else updateEpg(channel.epg);

            try {
                // Reports the play to the portal with the channel id and cmdId on a background
                // task.
                new ChannelPageTask().execute(channel.id, channel.cmdId);

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        playPending = false;
    }

    public boolean playPending;

    /**
     * UI-thread end of the link path from StreamUrlLoader. It stops the old stream and gives up
     * when StalkerProtocol.lastError is set. Otherwise it plays url with the same headers as
     * showChannelInfo and sets currentChannel. It always refetches the guide rather than reusing a
     * recent one.
     */
    public void playChannel(Channel channel, String url) {
        if (videoView.isPlaying()) {
            videoView.stopPlayback();

        }
        // A failed link request leaves the old stream stopped and cancels any pending fullscreen.
        if (StalkerProtocol.lastError != 0) {
            // Error occurred
            playPending = false;
            return;
        }
        Map<String, String> headers = new HashMap<String, String>();
        headers.put("User-Agent", "Mozilla/5.0 (QtEmbedded; U; Linux; C) AppleWebKit/533.3 (KHTML, like Gecko) MAG200 stbapp ver: 4 rev: 874 Mobile Safari/533.3");
        headers.put("X-User-Agent", "Model: MAG250; Link: Ethernet");
        videoView.setVideoURI(Uri.parse(url), headers);
        videoView.start();
        currentChannel = channel;

        if (playPending) {
            enterFullscreen();
        }

        Thread epgLoader = new Thread(new EpgLoader(ChannelsNewActivity3.this, "" + channel.id, channel));
        epgLoader.start();

        try {
            new ChannelPageTask().execute(channel.id, channel.cmdId);

        } catch (Exception e) {
            e.printStackTrace();
        }
        playPending = false;

    }

    /**
     * Identity of a queued load; queueDownload uses equals to drop repeats. Two requests with null
     * categories are equal whatever their ranges, so only one category list load can be queued at
     * a time.
     */
    public class DownloadRequest {
        public Category category;
        public int startIndex;
        public int endIndex;

        @Override
        public boolean equals(Object compare) {
            if (compare instanceof DownloadRequest) {
                DownloadRequest query = (DownloadRequest) compare;
                if ((query.category == null) && (category == null)) return true;
                else if ((query.category == null) || (category == null)) return false;

                // Category ids are compared ignoring case, together with both ends of the range.
                if (query.category.id.equalsIgnoreCase(category.id) && query.startIndex == startIndex && query.endIndex == endIndex) return true;
            }

            return false;
        }

        public DownloadRequest(Category category, int startIndex, int endIndex) {
            this.category = category;
            this.startIndex = startIndex;
            this.endIndex = endIndex;
        }
    }

    /**
     * Asks for the parental PIN before showing a locked category. A blank or whitespace-only
     * entry, or a wrong PIN, shows a toast and keeps the dialog open. A match with
     * StalkerProtocol.parentPassword loads the category the same way an unlocked one is loaded,
     * then closes the dialog.
     */
    public void showPinDialog(final Category category) {
        try {
            final Dialog dialog = new Dialog(this);
            View view = getLayoutInflater().inflate(R.layout.lock_dialog, null);
            final EditText pinInput = (EditText) view.findViewById(R.id.lock_et);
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
                public void onClick(View v) {
                    String message;
                    if (!pinInput.getText().toString().trim().equals("") && !pinInput.getText().toString().isEmpty()) {
                        if (pinInput.getText().toString().equals(StalkerProtocol.parentPassword)) {
                            if (gridAdapter == null) {
                                gridAdapter = new ChannelGridAdapter(ChannelsNewActivity3.this);
                            }
                            gridAdapter.setCategory(category);
                            // Same first-page rule as categorySwitchRunnable: page 0 is queued
                            // when the category is uncounted or its first page is incomplete.
                            if (category.totalItems == 0 || category.channels.size() < category.rowLimit) {
                                queueDownload(category, 0, 1);
                            }
                            gridAdapter.notifyDataSetChanged();
                            channelGrid.setAdapter(gridAdapter);
                            if (channelsCountView != null && category != null) {
                                channelCount = category.totalItems;
                                channelsCountView.setText("1 / " + channelCount);
                            }
                            if (dialog.isShowing()) {
                                dialog.dismiss();
                            }
                            return;
                        }
                        message = "Incorrect Pin";
                    } else {
                        message = "Field cannot be empty";
                    }
                    Toast.makeText(ChannelsNewActivity3.this, message, Toast.LENGTH_SHORT).show();
                }
            });
            cancelButton.setOnClickListener(new View.OnClickListener() {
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
     * Builds the screen and wires its listeners, then queues the category list load last, so every
     * listener exists before data arrives. The static caches in AppState, Category and Channel are
     * cleared first, so each creation starts from an empty category list.
     */
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_channels_new3);
        try {
            topLayout = (RelativeLayout) findViewById(R.id.top_relative_layout);
            // The background image loads asynchronously; until it arrives, or if it fails, a plain
            // settings colour fills in.
            Glide.with(this).load(Integer.valueOf(R.drawable.back15)).into(new CustomTarget() {
                @Override
                public void onResourceReady(Object obj, Transition transition) {
                    Drawable drawable = (Drawable) obj;
                    topLayout.setBackground(drawable);
                }

                @Override
                public void onLoadStarted(Drawable drawable) {
                    topLayout.setBackgroundColor(ContextCompat.getColor(ChannelsNewActivity3.this, R.color.colorSettingBackground));
                }

                @Override
                public void onLoadFailed(Drawable drawable) {
                    topLayout.setBackgroundColor(ContextCompat.getColor(ChannelsNewActivity3.this, R.color.colorSettingBackground));
                }

                @Override
                public void onLoadCleared(Drawable drawable) {
                }
            });
        } catch (Exception e) {
            topLayout.setBackgroundColor(ContextCompat.getColor(ChannelsNewActivity3.this, R.color.colorSettingBackground));
            e.printStackTrace();
        }
        // Keeps the screen on during playback and hides the status bar.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

        HomeActivity.hideSystemUi(this);

        firstCategorySelected = false;
        suppressSelection = false;
        favoritesStore = new FavChannelsDatabase(this);
        favoritesMode = false;

        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        Log.d("StalkerProtocol", "metrics density: " + metrics.density);
        WindowManager wm = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
        screenHeight = wm.getDefaultDisplay().getHeight();
        Log.d("StalkerProtocol", "Height: " + screenHeight);

        // Snapping example: a reported height of 1200 is stored as 1080 and 700 as 720; other
        // values are kept.
        if (screenHeight > 1000 && screenHeight < 1400) {
            screenHeight = 1080;
        } else if (screenHeight > 650 && screenHeight < 800) {
            screenHeight = 720;
        }
        screenWidth = wm.getDefaultDisplay().getWidth();
        Log.d("StalkerProtocol", "Width: " + screenWidth);
        if (screenWidth > 1850 && screenWidth < 2000) {
            screenWidth = 1920;
        } else if (screenWidth > 1200 && screenWidth < 1350) {
            screenWidth = 1280;
        }

        // Init epg timer task
        new Handler().postDelayed(epgRefreshRunnable, 1000);

        progressBar = (SeekBar) findViewById(R.id.progressBar);
        progressBar.setProgress(0);
        // The 0 to 100 range matches the percentage returned by PlaybackTimeUtils.getPercent.
        progressBar.setMax(100);

        progressBar2 = (SeekBar) findViewById(R.id.progressBar2);
        progressBar2.setProgress(0);
        progressBar2.setMax(100);
        epgTimeCalculator = new PlaybackTimeUtils();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-mm-dd hh:mm:ss");

        videoView = (IjkVideoView) findViewById(R.id.video_window);
        epgTitleView = (TextView) findViewById(R.id.channel_full_epg_cur_program);
        epgDescView = (TextView) findViewById(R.id.channel_full_epg_cur_program_desc);
        epgLayout = (LinearLayout) findViewById(R.id.channel_full_epg_layout);
        // The program panel starts hidden; the info key shows it in fullscreen.
        epgLayout.setVisibility(View.GONE);
        sampleImage = (ImageView) findViewById(R.id.sample_img);

        categoryList = (ListView) findViewById(R.id.cat_list);
        channelGrid = (GridView) findViewById(R.id.chan_list);
        shortEpgList = (ListView) findViewById(R.id.short_epg);

        // Right on the category list jumps to the first channel. Returning false also lets the
        // list handle the key itself.
        categoryList.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT && event.getAction() == KeyEvent.ACTION_DOWN) {
                    try {
                        channelGrid.setSelection(0);
                        channelGrid.requestFocus();

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                return false;
            }
        });

        // Setup short epg
        shortEpgAdapter = new ArrayAdapter<String>(ChannelsNewActivity3.this, R.layout.text_item11);
        shortEpgList.setAdapter(shortEpgAdapter);
        // The short guide list takes no focus, so D-pad focus moves only between the category list
        // and the grid.
        shortEpgList.setFocusable(false);

        viewingChannelText = (TextView) findViewById(R.id.viewing_channel_text);
        viewingProgramText = (TextView) findViewById(R.id.viewing_channel_program);
        viewingDescText = (TextView) findViewById(R.id.viewing_channel_desc);

        channelInfoLayout = (LinearLayout) findViewById(R.id.channel_info_layout);
        channelLogo = (ImageView) findViewById(R.id.channel_full_logo);
        channelFullName = (TextView) findViewById(R.id.channel_full_name);
        channelFullProgramView = (TextView) findViewById(R.id.channel_full_program);
        timeshiftLogo = (ImageView) findViewById(R.id.timeshift_logo);
        resolutionView = (TextView) findViewById(R.id.channel_resolution);
        currentProgramTimeView = (TextView) findViewById(R.id.current_program_date_time);
        nextProgramTitleView = (TextView) findViewById(R.id.channel_next_full_program);
        nextProgramTimeView = (TextView) findViewById(R.id.next_program_date_time);
        categoryLabelView = (TextView) findViewById(R.id.channels_full_category);
        durationView = (TextView) findViewById(R.id.cur_prog_duration);
        channelsCountView = (TextView) findViewById(R.id.channels_count);

        videoView.clearFocus();
        // In preview the video takes no focus; enterFullscreen makes it focusable.
        videoView.setFocusable(false);
        // When a stream is ready, its resolution is shown as "width * height" and an info listener
        // is attached to drive the buffering replay timer.
        videoView.setOnPreparedListener(new IMediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(IMediaPlayer mp) {

                try {
                    if (resolutionView != null) {
                        videoResolutionText = mp.getVideoWidth() + " * " + mp.getVideoHeight();
                        resolutionView.setText(videoResolutionText);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // Rendering start or buffering end cancels the replay, and buffering start
                // schedules it after 20000 ms, so a stream still buffering 20 s later is restarted
                // through showChannelInfo.
                mp.setOnInfoListener(new IMediaPlayer.OnInfoListener() {
                    @Override
                    public boolean onInfo(IMediaPlayer mp, int what, int arg2) {
                        switch (what) {
                            case IMediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START:
                            case IMediaPlayer.MEDIA_INFO_AUDIO_RENDERING_START:
                            case IMediaPlayer.MEDIA_INFO_BUFFERING_END:
                                // runOnUiThread runs the action at once when already on the UI
                                // thread and posts it otherwise, so uiHandler is always touched
                                // from the UI thread.
                                ChannelsNewActivity3.this.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        uiHandler.removeCallbacks(hideErrorRunnable);
                                    }
                                });
                                break;
                            case IMediaPlayer.MEDIA_INFO_BUFFERING_START:
                                // Replay the channel if buffering does not end in time
                                ChannelsNewActivity3.this.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        uiHandler.postDelayed(hideErrorRunnable, 20000);
                                    }
                                });
                                break;
                        }
                        Log.d("CHANNEL", "\n\n========= onInfo what=" + what + " extra=" + arg2);
                        return false;
                    }
                });
            }
        });
        // On a player error it marks the error, schedules a replay after 4000 ms, flashes the info
        // overlay for 2000 ms if it was hidden, and hides the system bars again after 3000 ms.
        videoView.setOnErrorListener(new IMediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(IMediaPlayer mp, int what, int extra) {
                errorOccurred = true;
                uiHandler.postDelayed(hideErrorRunnable, 4000);
                if (channelInfoLayout.getVisibility()
                        == View.GONE) {
                    channelInfoLayout.setVisibility(View.VISIBLE);
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            channelInfoLayout.setVisibility(
                                    View.GONE);
                            hideEpgLayout();
                        }
                    }, 2000);
                }
                Log.d("CHANNEL", "\n\n========= onError what=" + what + " extra=" + extra);
                ChannelsNewActivity3.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                HomeActivity.hideSystemUi(ChannelsNewActivity3.this);

                            }
                        }, 3000);
                    }
                });
                return false;

            }
        });

        // A stream that ends without an error is restarted 200 ms later; after an error, the error
        // listener's replay is already pending.
        videoView.setOnCompletionListener(
                new IMediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(IMediaPlayer mp) {

                        Log.d("CHANNEL", "\n\n========= onCompletion " + errorOccurred);

                        if (errorOccurred == false) {
                            // Replay the channel
                            uiHandler.postDelayed(hideErrorRunnable, 200);

                        }
                    }
                });


        // Clear any previous lists cached in memory
        AppState.censoredByCategoryTitle.clear();
        Category.clearAll();
        Channel.clearAll();
        // The category list load queued at the end of onCreate refills these.
        AppState.categories.clear();
        // Category list selection updates the group label. After the first event, it hands the
        // position to categorySwitchRunnable through the debounce fields.
        categoryList.setOnItemSelectedListener(
                new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                        try {

                            TextView catName = (TextView) view.findViewById(R.id.cat_name);
                            if (catName != null && categoryLabelView != null) {
                                categoryLabelView.setText("Group  |  " + catName.getText().toString());
                            }

                            // The first selection event is not acted on; the initial load shows
                            // the first category.
                            if (firstCategorySelected) {
                                selectedCategoryIndex = position;

                                // A visible sampleImage means a switch is already waiting, so only
                                // the timestamp moves. Otherwise a new run is posted and the
                                // marker is shown.
                                if (sampleImage.getVisibility() == View.VISIBLE) {
                                    lastScrollTime = SystemClock.uptimeMillis();
                                } else {
                                    scrollLoadPending = false;
                                    new Handler().postDelayed(categorySwitchRunnable, 100);
                                    lastScrollTime = SystemClock.uptimeMillis();

                                    sampleImage.setVisibility(View.VISIBLE);
                                }
                            }
                            firstCategorySelected = true;
                        } catch (Exception ee) {
                            ee.printStackTrace();
                        }

                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> adapterView) {

                    }
                });

        // Left on the grid's first column returns focus to the category list. Worked example:
        // position 10 gives 10 % 5 = 0 and leaves the grid, while position 7 gives 2 and stays.
        // With no selection, -1 % 5 is -1, so focus also stays.
        channelGrid.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT && event.getAction() == KeyEvent.ACTION_DOWN) {
                    try {
                        if (channelGrid != null) {
                            // Column of the focused channel; the grid has 5 columns
                            int position = channelGrid.getSelectedItemPosition() % 5;
                            Log.d("StalkerProtocol", "onKey: " + position);
                            if (position == 0) {
                                categoryList.requestFocus();
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
                return false;
            }
        });

        // In fullscreen a grid click only leaves fullscreen, and while a long-press dialog is open
        // it does nothing. Otherwise it plays the clicked channel, or, if that channel is already
        // playing, goes fullscreen or resumes.
        channelGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                try {
                    if (infoVisible) {
                        exitFullscreen();
                        return;
                    }
                    if (longPressActive) {
                        return;
                    }

                    Channel channel;
                    if (favoritesMode) {
                        // Favorites
                        channel = favoriteList.get(position);
                        // Records the index that nextChannel, previousChannel and exitFullscreen
                        // use.
                        selectedPosition = position;
                        // Same channel as the one playing
                        if (channel != null && currentChannel != null &&
                                ((currentChannel.number != null && currentChannel.number.equalsIgnoreCase(channel.number) && currentChannel.name.toLowerCase().contains(channel.name.toLowerCase())) ||
                                        currentChannel.name.equalsIgnoreCase(channel.name))) {

                            // The clicked channel counts as the playing one when the numbers are
                            // equal and the playing name contains the clicked name, or when the
                            // names are equal ignoring case. A playing stream then goes
                            // fullscreen, and a stopped one is started again without being
                            // reloaded.
                            if (videoView.isPlaying()) {
                                enterFullscreen();

                            } else {
                                videoView.start();
                            }
                            return;
                        }
                    } else {
                        channel = gridAdapter.category.channels.get(position);
                        selectedPosition = position;
                        // Same channel as the one playing
                        if (channel != null && currentChannel != null &&
                                ((currentChannel.number != null && currentChannel.number.equalsIgnoreCase(channel.number) && currentChannel.name.toLowerCase().contains(channel.name.toLowerCase())) ||
                                        currentChannel.name.equalsIgnoreCase(channel.name))) {

                            if (videoView.isPlaying()) {
                                enterFullscreen();

                            } else {
                                videoView.start();
                            }
                            return;
                        }
                    }

                    // Any other channel is started through showChannelInfo.
                    showChannelInfo(channel);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        });

        // Tapping the video toggles between preview and fullscreen.
        videoView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!infoVisible) {
                    enterFullscreen();
                } else {
                    exitFullscreen();
                }
            }
        });

        // A long press offers to add the channel to favorites, or to remove it in favorites mode.
        // Positions past the loaded channels and locked channels are refused. longPressActive
        // stays set while the dialog is open, so the click listener ignores presses.
        channelGrid.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> arg0, View arg1, int pos, long id) {

                if (pos >= (favoritesMode ? favoriteList : gridAdapter.category.channels).size()) {
                    return false;
                }
                longPressActive = true;

                final Channel selectedChannel = (favoritesMode ? favoriteList : gridAdapter.category.channels).get(pos);
                if (selectedChannel != null) {


                    if (selectedChannel.locked) {
                        // Locked
                        longPressActive = false;
                        Toast.makeText(ChannelsNewActivity3.this,
                                "Cannot add lock channel to favorites.",
                                Toast.LENGTH_SHORT).show();
                        return false;
                    }
                    // Name and id of the long-pressed channel, kept in fields; the name goes into
                    // the dialog text.
                    favoriteName = selectedChannel.name;
                    favoriteChannelId = String.valueOf(selectedChannel.id);
                    Log.d("StalkerProtocol", "onItemLongClick: " + selectedChannel.id);

                    final Dialog mDialog = new Dialog(ChannelsNewActivity3.this);
                    LayoutInflater inflater = getLayoutInflater();
                    final View dialogView = inflater.inflate(R.layout.app_fav_dialog, null);
                    mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    mDialog.setContentView(dialogView);
                    try {
                        mDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
                    } catch (Exception ee) {
                        ee.printStackTrace();
                    }

                    TextView dialogText = (TextView) dialogView.findViewById(R.id.fav_text);
                    Button dialogOk = (Button) dialogView.findViewById(R.id.dialog_okay);
                    Button dialogCancel = (Button) dialogView.findViewById(R.id.dialog_cancel);

                    if (favoritesMode) {
                        dialogOk.setText("Remove");
                        dialogText.setText("Do you want to remove channel " + favoriteName + " from Favorite?");
                        // The dialog is not cancelable, so only its two buttons clear
                        // longPressActive.
                        mDialog.setCancelable(false);

                        dialogOk.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                try {

                                    if (favoritesStore != null) {

                                        favoritesStore.removeFavChannel(selectedChannel, AppConstants.appKey);
                                        Toast.makeText(ChannelsNewActivity3.this, "Removed From Favorites.", Toast.LENGTH_LONG).show();
                                        favoriteList.clear();
                                        favoriteList.addAll(favoritesStore.getFavChannels(AppConstants.appKey));
                                        favoritesAdapter.notifyDataSetChanged();
                                        channelGrid.invalidate();
                                        if (channelsCountView != null && favoriteList != null) {
                                            channelCount = favoriteList.size();
                                            channelsCountView.setText("(1/" + channelCount + ")");
                                        }
                                    }
                                    longPressActive = false;
                                    if (mDialog.isShowing()) {
                                        mDialog.dismiss();
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                        dialogCancel.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                try {
                                    longPressActive = false;
                                    if (mDialog.isShowing()) {
                                        mDialog.dismiss();
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                    } else {
                        dialogOk.setText("Add");
                        dialogText.setText("Do you want to add channel " + favoriteName + " to Favourite?");
                        mDialog.setCancelable(false);

                        dialogOk.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                try {

                                    if (favoritesStore != null) {
                                        Toast mToast;
                                        // isFavChannel guards against storing the channel twice.
                                        if (favoritesStore.isFavChannel(selectedChannel.id, AppConstants.appKey)) {
                                            // duplicate
                                            mToast = Toast.makeText(ChannelsNewActivity3.this, "Already In Favorites.", Toast.LENGTH_LONG);

                                        } else {
                                            favoritesStore.addFavChannel(selectedChannel, AppConstants.appKey);
                                            mToast = Toast.makeText(ChannelsNewActivity3.this, "Added To Favorites.", Toast.LENGTH_LONG);
                                        }
                                        mToast.show();
                                    }
                                    longPressActive = false;
                                    if (mDialog.isShowing()) {
                                        mDialog.dismiss();
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                        dialogCancel.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                try {
                                    longPressActive = false;
                                    if (mDialog.isShowing()) {
                                        mDialog.dismiss();
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                    }

                    mDialog.show();
                }
                return false;

            }
        });

        // Grid focus records the focused channel, updates the counter to its 1-based position, and
        // loads its short guide on a worker thread.
        channelGrid.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                try {

                    Channel selectedChannel = (favoritesMode ? favoriteList.get(position) : gridAdapter.category.channels.get(position));
                    ChannelsNewActivity3.this.selectedChannel = selectedChannel;
                    selectedIndex = position + 1;
                    // Retrieve the short TV guide of the selected channel
                    Thread epgLoader = new Thread(new ShortEpgLoader(ChannelsNewActivity3.this, "" + selectedChannel.id, selectedChannel));
                    epgLoader.start();

                    try {
                        if (channelsCountView != null) {

                            channelsCountView.setText("" + selectedIndex + " / " + channelCount);
                        }
                    } catch (Exception ee) {
                        ee.printStackTrace();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // A null category means the category list and then the first page of the first category;
        // the range 0 to 1 is page 0.
        queueDownload(null, 0, 1);


        destroyed = false;

        // Hide the system UI again whenever it becomes visible
        getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
            @Override
            public void onSystemUiVisibilityChange(int visibility) {
                // If either the fullscreen flag or the hide-navigation flag is lost, the bars are
                // hidden again after 2000 ms.
                if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0 || (visibility & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) == 0) {
                    new Handler().postDelayed(
                            new Runnable() {
                                @Override
                                public void run() {
                                    HomeActivity.hideSystemUi(ChannelsNewActivity3.this);
                                }
                            }, 2000);
                }
            }
        });
    }

    /**
     * Fills the overlay and the short guide list from the first two items of scheduleList, the
     * current and the next program, and clears any field whose data is missing. The progress bars
     * are then computed from currentChannel's guide, not from scheduleList. Returns the current
     * program as "start - end     title", or null for an empty list.
     */
    public String updateEpg(ScheduleList scheduleList) {
        String currentProgramText = null;
        Vector<ScheduleList.Item> items = scheduleList.items;

        shortEpgAdapter.clear();
        String currentProgramName = null;
        String currentProgramDate = null;
        String currentDesc = null;
        String nextProgramName = null;
        String nextProgramDate = null;

        int i = 0;
        for (ScheduleList.Item event : items) {
            // Only items 0 and 1 are used; the loop stops at the third.
            if (i > 1) {
                break;
            }
            // Each line is the start followed by the title: a start of 21:00 and a title of News
            // give "21:00 - News".
            shortEpgAdapter.add(event.startTimeRaw + " - " + event.title);

            if (i == 0) {
                currentProgramText = event.startTimeRaw + " - " + event.endTimeRaw + "     " + event.title;
                currentDesc = event.description;
                currentProgramName = event.title;
                currentProgramDate = event.startTimeRaw + " - " + event.endTimeRaw;
            }

            if (1 == i) {
                nextProgramName = event.title;
                nextProgramDate = event.startTimeRaw + " - " + event.endTimeRaw;
            }
            i++;
        }

        shortEpgAdapter.notifyDataSetChanged();
        shortEpgList.invalidate();

        if (epgTitleView != null && channelFullProgramView != null && currentProgramTimeView != null && currentProgramName != null && currentProgramDate != null) {
            channelFullProgramView.setText(currentProgramName);
            currentProgramTimeView.setText(currentProgramDate);
            epgTitleView.setText(currentProgramName);
        } else {
            channelFullProgramView.setText("");
            currentProgramTimeView.setText("");
            epgTitleView.setText("");
            if (progressBar != null) {
                progressBar.setProgress(0);
            }
            if (progressBar2 != null) {
                progressBar2.setProgress(0);
            }
        }

        if (nextProgramTitleView != null && nextProgramTimeView != null && nextProgramName != null && nextProgramDate != null) {
            nextProgramTitleView.setText(nextProgramName);
            nextProgramTimeView.setText(nextProgramDate);
        } else {
            nextProgramTitleView.setText("");
            nextProgramTimeView.setText("");
        }

        if (viewingProgramText != null && currentProgramText != null) {
            viewingProgramText.setText(currentProgramText);
        } else {
            viewingProgramText.setText("");
        }

        if (epgDescView != null && viewingDescText != null && currentDesc != null) {
            viewingDescText.setText(currentDesc);
            epgDescView.setText(currentDesc);
        } else {
            viewingDescText.setText("");
            epgDescView.setText("");
        }

        try {
            // Without a guide on the playing channel, no progress is computed and only the text
            // fields change.
            if (currentChannel == null || currentChannel.epg == null || currentChannel.epg.items.isEmpty()) {
                return currentProgramText;
            }
            Calendar calendar = Calendar.getInstance();
            // Same elapsed-time calculation as epgRefreshRunnable, so both give equal bar values
            // within the same minute.
            epgStartText = String.valueOf(currentChannel.epg.items.get(0).startTime);
            epgNowText = timeFormat.format(calendar.getTime());

            Date d1 = timeFormat.parse(epgStartText);
            Date d2 = timeFormat.parse(epgNowText);
            int percent;
            // Same elapsed-time rule as epgRefreshRunnable, including the 86400 s it is taken from
            // when the start is PM and now is AM.
            if ((epgStartText.contains("PM") || epgStartText.contains("pm")) && (epgNowText.contains("AM") || epgNowText.contains("am"))) {
                long diff = d1.getTime() - d2.getTime();
                int diffHours = (int) (diff / 3600000L);
                int diffMinutes = (int) (diff / 60000L) % 60;
                long diffSeconds = (int) (diff / 1000L) % 60;

                String timeDifference = diffHours + ":" + diffMinutes + ":" + diffSeconds;
                long totalSeconds = 86400L - (TimeUnit.HOURS.toSeconds(diffHours) + TimeUnit.MINUTES.toSeconds(diffMinutes) + diffSeconds);

                currentDurationMs = currentChannel.epg.items.get(0).duration * 1000;
                percent = epgTimeCalculator.getPercent(totalSeconds * 1000L, currentDurationMs);
            } else {
                long diff = d2.getTime() - d1.getTime();
                int diffHours = (int) (diff / 3600000L);
                int diffMinutes = (int) (diff / 60000L) % 60;
                long diffSeconds = (int) (diff / 1000L) % 60;

                String timeDifference = diffHours + ":" + diffMinutes + ":" + diffSeconds;

                long seconds = TimeUnit.HOURS.toSeconds(diffHours) + TimeUnit.MINUTES.toSeconds(diffMinutes) + diffSeconds;
                currentDurationMs = currentChannel.epg.items.get(0).duration * 1000;
                percent = epgTimeCalculator.getPercent(seconds * 1000L, currentDurationMs);
            }
            progressBar.setProgress(percent);
            progressBar2.setProgress(percent);
            if (durationView != null) {
                durationView.setVisibility(View.VISIBLE);
                durationView.setText(TimeUnit.MILLISECONDS.toMinutes(currentDurationMs) + " Min");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return currentProgramText;
    }

    /**
     * Sends the portal a play log on a background thread. id[0] is the channel id and id[1] its
     * cmdId, as passed by showChannelInfo and playChannel.
     */
    public class ChannelPageTask extends AsyncTask<Integer, Integer, String> {
        public ChannelPageTask() {

        }

        @Override
        protected String doInBackground(Integer... id) {

            try {
                StalkerProtocol.sendChannelPlayLog(AuthRunnable.portalMac, AuthRunnable.currentHost(), AuthRunnable.authToken, id[0], id[1]);

            } catch (Exception e) {
                e.printStackTrace();
            }
            return "";
        }
    }

    /**
     * Set while a long-press dialog is open; the grid click listener returns at once while it is
     * true.
     */
    public boolean longPressActive = false;

    public String favoriteName = "";

    /**
     * Adapter for favoriteList, built each time favorites are selected; the removal handlers call
     * notifyDataSetChanged on it.
     */
    public ChannelListAdapter favoritesAdapter;

    /**
     * Last error alert; refreshChannelsOrShowError shows no new alert while this one is showing.
     */
    public AlertDialog alertDialog = null;

    /**
     * Sends the portal a stop log on a background thread; onPause starts it after stopping
     * playback.
     */
    public class FavoriteRefreshTask extends AsyncTask<Integer, Integer, String> {
        public FavoriteRefreshTask() {

        }

        @Override
        protected String doInBackground(Integer... id) {

            try {
                StalkerProtocol.sendStopLog(AuthRunnable.portalMac, AuthRunnable.currentHost(), AuthRunnable.authToken);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return "";
        }

    }


    /**
     * Request code 100 reloads the category list if it is still empty. Request code 7, the TV
     * guide, restarts currentChannel, whose playback was stopped before the guide opened.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d("StalkerProtocol", "onActivityResult req=" + requestCode + ", res=" + resultCode);
        if (requestCode == 100) {
            if (AppState.getCategories().isEmpty()) {
                queueDownload(null, 0, 1);
            }
        } else if (requestCode == 7) {
            showChannelInfo(currentChannel);
        }
    }

    /**
     * Fetches the guide for the grid-focused channel on a worker thread, stores it on the channel,
     * and fills the short guide list on the UI thread. A null result changes nothing.
     */
    public class ShortEpgLoader implements Runnable {
        public String cmd;
        public ChannelsNewActivity3 activity;
        public Channel channel;
        public ScheduleList schedule;

        public ShortEpgLoader(ChannelsNewActivity3 activity, String cmd, Channel channel) {
            this.activity = activity;
            this.cmd = cmd;
            this.channel = channel;
        }

        @Override
        public void run() {

            schedule = StalkerProtocol.getShortEpg(AuthRunnable.portalMac, AuthRunnable.currentHost(), AuthRunnable.authToken, cmd);

            if (schedule == null) return;

            // Stored on the channel so that showChannelInfo can reuse it, depending on its
            // lastUpdate.
            channel.epg = schedule;

            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    updateShortEpg(schedule);
                }
            });
        }
    }


    /**
     * Same fetch as ShortEpgLoader, used for a channel being played, but the result goes to
     * updateEpg, which also fills the overlay and the progress bars.
     */
    public class EpgLoader implements Runnable {
        public String cmd;
        public ChannelsNewActivity3 activity;
        public Channel channel;
        public ScheduleList schedule;

        public EpgLoader(ChannelsNewActivity3 activity, String cmd, Channel channel) {
            this.activity = activity;
            this.cmd = cmd;
            this.channel = channel;
        }

        @Override
        public void run() {

            schedule = StalkerProtocol.getShortEpg(AuthRunnable.portalMac, AuthRunnable.currentHost(), AuthRunnable.authToken, cmd);

            if (schedule == null) return;

            channel.epg = schedule;

            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    updateEpg(schedule);
                }
            });
        }
    }

    /**
     * Lists every item of scheduleList in the short guide as "start - title" and returns the first
     * item as "start - end     title", or null for an empty list.
     */
    public String updateShortEpg(ScheduleList scheduleList) {
        Vector<ScheduleList.Item> items = scheduleList.items;
        String name = null;

        shortEpgAdapter.clear();

        int i = 0;
        for (ScheduleList.Item event : items) {
            String[] parts = event.time.split(" ");
            shortEpgAdapter.add(event.startTimeRaw + " - " + event.title);

            if (i == 0) {
                name = event.startTimeRaw + " - " + event.endTimeRaw + "     " + event.title;
            }
            i++;
        }

        shortEpgAdapter.notifyDataSetChanged();
        shortEpgList.invalidate();

        return name;
    }

    /**
     * Resolves a stream link on a worker thread and posts playChannel on the UI thread with the
     * result, even after a failure. In that case result may be empty, and playChannel checks
     * StalkerProtocol.lastError.
     */
    public class StreamUrlLoader implements Runnable {
        public String cmd;
        public ChannelsNewActivity3 activity;
        public Channel channel;
        public String result;

        public StreamUrlLoader(ChannelsNewActivity3 activity, String cmd, Channel channel) {
            this.activity = activity;
            this.cmd = cmd;
            this.channel = channel;
        }

        @Override
        public void run() {
            this.result = "";
            int retryCount = 0;
            int forbiddenCount = 0;
            do {
                // Authentication mirrors ChannelLoadTask, but a failure breaks out of the loop
                // instead of returning, so playChannel is still posted.
                if (retryCount != 0 || AuthRunnable.authToken == null) {

                    String token = StalkerProtocol.handshake(AuthRunnable.portalMac, AuthRunnable.currentHost());
                    AuthRunnable.authToken = token;
                    int result = StalkerProtocol.getProfile(AuthRunnable.portalMac, AuthRunnable.currentHost(), token, activity);

                    if (result == 2 && AuthRunnable.hostConfig.useCredentials) {
                        if (!StalkerProtocol.doAuth(AuthRunnable.portalMac, AuthRunnable.currentHost(), token, AuthRunnable.hostConfig.username, AuthRunnable.hostConfig.password)
                                || StalkerProtocol.getProfile(AuthRunnable.portalMac, AuthRunnable.currentHost(), token, activity) != 0) {
                            AuthRunnable.authToken = null;
                            break;
                        }
                    } else if (result != 0) {
                        AuthRunnable.authToken = null;
                        break;
                    }
                }

                this.result = StalkerProtocol.createChannelLink(AuthRunnable.portalMac, AuthRunnable.currentHost(), AuthRunnable.authToken, cmd);
                // An empty link is retried: the call before the loop plus two more, because the
                // loop breaks after the third call, once the counter reaches 2.
                categoryRetryCount = 1;
                while (this.result.isEmpty()) {
                    this.result = StalkerProtocol.createChannelLink(AuthRunnable.portalMac, AuthRunnable.currentHost(), AuthRunnable.authToken, cmd);
                    if (categoryRetryCount > 1) {

                        break;

                    }
                    categoryRetryCount++;

                }

                // Retry once on an intermittent HTTP 403
                if (StalkerProtocol.lastError == 403 && ++forbiddenCount < 2) {
                    // Worked count: the first 403 gives forbiddenCount 1, below 2, so the
                    // handshake and the link request are redone once; a second 403 gives 2 and
                    // ends the loop.
                    retryCount = 1;
                } else {
                    retryCount = 0;
                }
            } while (retryCount != 0);
            // result is read when the posted runnable runs, after the loop has finished writing
            // it.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    activity.playChannel(channel, result);
                }
            });
        }
    }

}

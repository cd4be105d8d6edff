/*
 * Runs a TV screen with a category list, a five-column grid holding the channels of the chosen
 * category or the stored favourites, and a small video box that can grow to fill the screen.
 * Channel data arrives from a portal through StalkerProtocol one page at a time. queueDownload
 * adds a request to downloadQueue, processDownloads starts one ChannelLoadTask at a time, and
 * loadGroup runs when that task ends: it refreshes the grid, drops the head of the queue and
 * starts the next request. showChannel either plays a channel's cmd directly or has ChannelFetcher
 * resolve a link on a thread, which then calls playChannel on the UI thread. EPG text and progress
 * bars come from EpgFetcher, ShortEpgFetcher and a repeating epgTimeTask, and remote-control keys
 * switch channels, toggle the panels and edit the favourites database.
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
import android.view.SurfaceView;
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

import app.ui.SecondaryCategoryAdapter;
import app.ui.ChannelListAdapter;
import app.database.FavChannelsDatabase;
import app.network.VolleyRequests;
import app.ui.AppConstants;
import app.ui.AuthRunnable;
import app.ui.Category;
import app.ui.Channel;
import app.ui.ExoGridDismissListener;
import app.ui.ExoGridFavoriteClickListener;
import app.ui.ExoPlayerRetryListener;
import app.ui.AppState;
import app.ui.PlaybackTimeUtils;
import app.ui.PlayerErrorListener;
import app.ui.ScheduleList;
import app.ui.StalkerProtocol;
import app.ui.StreamEntry;
import app.ui.TvGuideLaunchListener;
import app.common.util.text.LogHelper;


import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.source.dash.DashMediaSource;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;


import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.TimeUnit;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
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

public class ExoGridTvPlayerActivity extends Activity {
    /**
     * Start time of the first EPG item and the current clock, both held as text. updateEpg and
     * epgTimeTask parse them back with timeFormat, so a start time in any other text form throws
     * and is caught there, and the bars are left unchanged.
     */
    public String startTimeText;
    public String nowTimeText;
    /**
     * Length of the current programme in milliseconds, set to the item's duration times 1000. It
     * feeds both the progress percent and the minutes label.
     */
    public long durationMillis;
    /**
     * onCreate gives both bars a range of 0 to 100, so the EPG code can pass them the percent
     * directly.
     */
    public SeekBar progressBar, progressBar2;
    /**
     * Display size read in onCreate and snapped to a standard value when it is close to one. Both
     * fields are static, so the most recently created instance decides their values.
     */
    public static int screenWidth;
    public static int screenHeight;
    /**
     * Built lazily by preparePlayer and set to null by releasePlayer, which onPause and onDestroy
     * call. Any code that reads this field must handle null.
     */
    public SimpleExoPlayer player;
    public ListView categoryList, shortEpgList;
    public ImageView timeshiftLogo;
    public TextView channelFullName, channelFullProgramText, resolutionText, currentProgramDateTime, nextProgramText, nextProgramDateTime, categoryText, channelCountText, curProgramDuration;
    public GridView channelGrid;
    public ImageView channelLogo;
    public ImageView sampleImage;
    /**
     * Stays false until the category list fires its first selection event. That first event only
     * sets this flag, so group switching starts with the second selection.
     */
    public boolean categoryReady;
    /**
     * Total shown after the slash in channelCountText. It holds either the group's totalItems or
     * the size of the favourites list.
     */
    public int channelCount;
    public ArrayAdapter<String> shortEpgAdapter;
    /**
     * True while the video fills the screen. Key handling, grid clicks and surface clicks all
     * branch on it.
     */
    public boolean fullScreen;
    /**
     * Set by onCreate, onResume and the TV-guide result, and cleared by onPause. While it is
     * false, preparePlayer builds a media source but does not prepare or start it.
     */
    public boolean resumed;
    public RelativeLayout topLayout;
    public Handler handler = new Handler();
    /**
     * When posted on handler, this shows currentChannel again. showChannel removes any pending
     * post of it before it starts a channel.
     */
    public Runnable showChannelTask = new Runnable() {
        @Override
        public void run() {
            showChannel(currentChannel);
        }
    };
    public SurfaceView surfaceView;
    public TextView viewingChannelText, viewingProgramText, viewingDescText, epgCurProgram, epgCurProgramDesc;
    public LinearLayout channelInfoLayout, epgLayout;
    public Category currentGroup;
    /**
     * Category-list position read by groupChangeTask. Position 0 is the first stored category and
     * 1 is the favourites. Any position n of 2 or more maps to stored category n − 1, so position
     * 2 shows category 1.
     */
    public int groupPosition;
    /**
     * Stops groupChangeTask from posting itself again once a group has been applied.
     */
    public boolean groupLoaded;
    /**
     * Uptime of the latest category selection. groupChangeTask waits until more than 500 ms have
     * passed since then, so scrolling through the list loads only the group the user stops on.
     */
    public long groupChangeTime;
    /**
     * currentChannel is the channel that is playing. selectedChannel is the one highlighted in the
     * grid, whose short EPG is shown and which the TV-guide key opens.
     */
    public Channel currentChannel, selectedChannel;
    /**
     * Latest channel passed to showChannel. ChannelFetcher calls playChannel only if its channel
     * is still this same object, so a slow link for an earlier channel is dropped.
     */
    private Channel requestedChannel;
    /**
     * When true, the next showChannel or a successful playChannel enters fullscreen. Both methods
     * clear it afterwards, and playChannel also clears it on a portal error.
     */
    public boolean startPending;
    public FavChannelsDatabase favoritesDatabase;
    public ChannelListAdapter favoriteAdapter;
    /**
     * Uptime of the last channel change or fullscreen entry. hideInfoTask hides the info panel
     * once more than 5000 ms have passed since this time.
     */
    public long lastTouchTime;
    /**
     * List shown in the grid while inFavorites is true. It is refilled from favoritesDatabase when
     * the favourites group is chosen and after each removal.
     */
    public Vector<Channel> favoriteChannels = new Vector<>();
    public boolean inFavorites = false;
    /**
     * One-based position of the highlighted grid item, shown before the slash in channelCountText.
     */
    public int channelPosition = 0;
    public String videoResolution;
    public PlaybackTimeUtils timeCalculator;
    /**
     * Counters for the extra attempts made by ChannelFetcher and ChannelLoadTask. Each retry loop
     * resets its own counter to 1 before it starts.
     */
    public int fetchRetries = 1;
    public int groupRetries = 1;
    public int channelRetries = 1;


    /**
     * Built together with the player in preparePlayer, using adaptive selection for video, and
     * passed to the player's builder.
     */
    public DefaultTrackSelector trackSelector;
    /**
     * Filled by buildTrackLists. Each entry keeps its group index, the group array and the
     * renderer index, plus a label: the language for audio and text, or the bitrate for video.
     */
    public ArrayList<StreamEntry> videoTracks, audioTracks, textTracks;

    /**
     * Rebuilds all three lists on every call. A null info leaves them empty. The type from
     * player.b decides the list: 1 audio, 2 video, 3 text, and anything else is skipped.
     */
    public final void buildTrackLists(MappingTrackSelector.MappedTrackInfo info) {
        textTracks = new ArrayList<>();
        videoTracks = new ArrayList<>();
        audioTracks = new ArrayList<>();
        if (info == null)
            return;
        // Walks each renderer, then each track group, then each format in the group, so one entry
        // is made per format. Entries from the same group share that group's index j.
        for (int rendererIndex = 0; rendererIndex < info.getRendererCount(); rendererIndex++) {
            TrackGroupArray tg = info.getTrackGroups(rendererIndex);
            for (int j = 0; j < tg.length; j++) {
                TrackGroup group = tg.get(j);
                for (int k = 0; k < group.length; k++) {
                    Format format = group.getFormat(k);
                    int type = player.getRendererType(rendererIndex);
                    ArrayList<StreamEntry> list;
                    StreamEntry trackItem;
                    switch (type) {
                        case 1:
                            list = audioTracks;
                            // Audio entries are labelled by language and video entries by bitrate
                            // as text. A format with no known bitrate gives "-1", the value
                            // ExoPlayer uses for an unset field.
                            trackItem = new StreamEntry(j, tg, rendererIndex, format.language);
                            break;
                        case 2:
                            list = videoTracks;
                            trackItem = new StreamEntry(j, tg, rendererIndex, String.valueOf(format.bitrate));
                            break;
                        case 3:
                            // Closed captions in CEA-608 are left out of the text list, and the
                            // loop moves on to the next format.
                            if (!format.sampleMimeType.equals("application/cea-608")) {
                                list = textTracks;
                                trackItem = new StreamEntry(j, tg, rendererIndex, format.language);
                            } else continue;
                            break;
                        default:
                            continue;
                    }
                    list.add(trackItem);
                }
            }
        }
        // When any text track exists, a placeholder entry with index −1, no group and renderer −1
        // goes first, so the real tracks start at position 1.
        if (!textTracks.isEmpty()) textTracks.add(0, new StreamEntry(-1, null, -1,"dddddd"));
    }

    /**
     * ChannelLoadTask.onProgressUpdate calls this after categories are stored. The first call
     * fills and focuses the category list. Later calls attach a ChannelAdapter for the given
     * category, or the first one when null, if no adapter exists yet; otherwise they refresh the
     * existing grid, but only while a load is running.
     */
    public void showChannelGroup(Category category)
    {
        if (initialGroup)
        {
            categoryList.setAdapter(new SecondaryCategoryAdapter(this, AppState.getCategoryNames()));
            categoryList.invalidate();
            initialGroup = false;
            categoryList.requestFocus();
            categoryList.setSelection(0);
        } else
        {
            if(category == null)
            {
                // A null category falls back to the first stored category.
                category = AppState.getCategories().get(0);
            }
            if (channelAdapter == null && category != null)
            {
                channelAdapter = new ChannelAdapter(this);
                channelAdapter.group = category;
                currentGroup = category;
                channelGrid.setAdapter(channelAdapter);
            }
            else
            {
                // With no adapter, or when no load is running, this returns before the grid is
                // invalidated.
                if (channelAdapter == null || !loading)
                {
                    return;
                }
                channelAdapter.notifyDataSetChanged();
            }
            channelGrid.invalidate();
        }
    }


    /**
     * Returns the video to its preview box and gives focus back to the grid. Unless skipNextLoad
     * is set, the grid selection is first moved back to selectedIndex when that index is inside
     * the shown list. skipNextLoad is cleared on every call.
     */
    public void exitFullscreen() {
        if (skipNextLoad == false) {
            if (inFavorites) {
                if (selectedIndex < favoriteChannels.size())
                    channelGrid.setSelection(selectedIndex);
            } else {
                Category category = channelAdapter.group;
                if (selectedIndex < category.channels.size())
                    channelGrid.setSelection(selectedIndex);
            }
        }
        skipNextLoad = false;
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)
                surfaceView.getLayoutParams();

        // Shrink the video back to its preview box.
        float density = metrics.density;
        // Size and position of the preview are given in dp and turned into pixels. At density 1.5
        // the box is 420 × 237 px, placed 1425 px from the left and 150 px from the top.
        int w = (int) (280 * density);
        int h = (int) (158 * density);
        params.width = w;
        params.height = h;
        float margin = 950 * density;
        params.leftMargin = (int) margin;
        params.topMargin = (int) (density * 100);
        // The info panel and the EPG panel belong to fullscreen mode, so both are hidden here.
        channelInfoLayout.setVisibility(View.GONE);


        hideEpgLayout();
        surfaceView.setLayoutParams(params);
        // The surface gives up focus and can no longer take it, so D-pad keys reach the grid
        // again. enterFullscreen makes it focusable again.
        surfaceView.clearFocus();
        surfaceView.setFocusable(false);
        fullScreen = false;
        channelGrid.requestFocus();
        HomeActivity.hideSystemUi(this);

    }

    /**
     * Moves selectedIndex one step forward in the favourites or in the current group and plays
     * that channel. At the last entry the index stays where it is and currentChannel is shown
     * again. Exceptions are printed and swallowed.
     */
    public void nextChannel() {
        try {
            Channel nextChannel = currentChannel;
            if (inFavorites) {

                if (selectedIndex + 1 < favoriteChannels.size()) {
                    selectedIndex++;
                    nextChannel = favoriteChannels.get(selectedIndex);
                }
            } else {
                Category category = channelAdapter.group;
                int totalChannelCount = category.channels.size();
                if (selectedIndex + 1 < totalChannelCount) {
                    selectedIndex++;
                    // When the step lands on the last loaded channel of a group that has more
                    // channels on the portal, the next page is queued. Example: rowLimit 14, 14
                    // channels loaded and totalItems 40. Moving to index 13 gives page (13 + 1) /
                    // 14 = 1, which is queued with the arguments 1 and 2.
                    if (totalChannelCount < currentGroup.totalItems && selectedIndex + 1 ==
                            totalChannelCount) {
                        int newPageIndex = (selectedIndex + 1) /
                                currentGroup.rowLimit;
                        queueDownload(currentGroup, newPageIndex, newPageIndex + 1);
                    }
                    nextChannel = category.channels.get(selectedIndex);
                }
            }
            showChannel(nextChannel);
            if (fullScreen) {
                // Show the channel info while in fullscreen.
                if (channelInfoLayout.getVisibility() == View.VISIBLE)
                    lastTouchTime = SystemClock.uptimeMillis();
                else {
                    // A new hideInfoTask chain starts only when the panel was hidden, so two
                    // pollers never run at once. Clearing infoHidden lets that chain keep posting
                    // itself.
                    infoHidden = false;
                    new Handler().postDelayed(hideInfoTask, 1000);
                    lastTouchTime = SystemClock.uptimeMillis();
                    channelInfoLayout.setVisibility(View.VISIBLE);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Works like nextChannel but steps one place back; at index 0, currentChannel is shown again.
     * It never queues a page.
     */
    public void previousChannel() {
        try {
            Channel previousChannel = currentChannel;
            if (inFavorites) {
                if (selectedIndex - 1 >= 0) {
                    selectedIndex--;
                    previousChannel = favoriteChannels.get(selectedIndex);
                }
            } else {
                Category category = channelAdapter.group;
                if (selectedIndex - 1 >= 0) {
                    selectedIndex--;
                    previousChannel = category.channels.get(selectedIndex);
                }
            }
            showChannel(previousChannel);
            if (fullScreen) {
                // Show the channel info while in fullscreen.
                if (channelInfoLayout.getVisibility() == View.VISIBLE)
                    lastTouchTime = SystemClock.uptimeMillis();
                else {
                    infoHidden = false;
                    new Handler().postDelayed(hideInfoTask, 1000);
                    lastTouchTime = SystemClock.uptimeMillis();
                    channelInfoLayout.setVisibility(View.VISIBLE);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Stops and releases the player, then sets the field to null so the next preparePlayer builds
     * a new one. A second call does nothing.
     */
    public void releasePlayer() {
        SimpleExoPlayer player = this.player;
        if (player != null) {
            player.stop();
            this.player.release();
            this.player = null;
        }
    }

    /**
     * Handles remote-control keys. Every branch except BACK in fullscreen, including those that
     * finish the activity, also passes the key on to Activity.onKeyDown.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Up and down switch channels only in fullscreen. In the grid view they fall through to
        // normal focus movement.
        if (keyCode == KeyEvent.KEYCODE_DPAD_UP && fullScreen) {
            nextChannel();
        } else if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN && fullScreen) {
            previousChannel();
        } else if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
            // Left and right are handled by the focused views.
        } else if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_HOME) {
            // BACK in fullscreen only leaves fullscreen and consumes the key. Otherwise, BACK or
            // HOME closes the activity.
            if (fullScreen && keyCode == KeyEvent.KEYCODE_BACK) {
                exitFullscreen();
                return true;
            }
            finish();
        } else if (keyCode == KeyEvent.KEYCODE_MENU) {

            // MENU in the grid view opens a dialog for the highlighted channel. The first button's
            // label depends on inFavorites and it gets ExoGridFavoriteClickListener. The second
            // gets TvGuideLaunchListener and cancel gets ExoGridDismissListener, and each listener
            // is given the dialog.
            if (!fullScreen) {
                GridView gview = channelGrid;
                if (gview != null) {
                    ChannelAdapter adapter = channelAdapter;
                    if (adapter != null) {
                        Vector<Channel> l = inFavorites ? favoriteChannels : adapter.group.channels;
                        int selectedPosition = gview.getSelectedItemPosition();
                        // getSelectedItemPosition returns −1 when nothing is selected. The range
                        // check then gives null, and no dialog opens.
                        Channel channel = selectedPosition >= 0 && selectedPosition < l.size() ? l.get(selectedPosition) : null;
                        if (channel != null) {

                            try {
                                final Dialog dialog = new Dialog(this);
                                final View customdialog = getLayoutInflater().inflate(R.layout.custom_tv_dialog,null);
                                Button movies = customdialog.findViewById(R.id.movies_button);
                                Button series = customdialog.findViewById(R.id.series_button);
                                Button cancel = customdialog.findViewById(R.id.cancel_button);

                                movies.setText(inFavorites ? "Remove From Favourites" : "Add To Favourites");
                                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                                dialog.setContentView(customdialog);
                                // BACK cannot close the dialog, so one of its three buttons has to
                                // dismiss it.
                                dialog.setCancelable(false);
                                try{

                                    dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
                                }catch (Exception e){
                                    e.printStackTrace();
                                }
                                cancel.setOnClickListener(new ExoGridDismissListener(this,dialog));
                                movies.setOnClickListener(new ExoGridFavoriteClickListener(this,channel,dialog));
                                series.setOnClickListener(new TvGuideLaunchListener(this,channel,dialog));
                                dialog.show();
                            }
                            catch (Exception e){
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }
        } else if (keyCode == AppConstants.keyTvGuide) {
            // The guide key opens TvGuideActivity for the highlighted channel with request code 7.
            // onActivityResult answers that code by showing currentChannel again.
            try {
                if (selectedChannel != null) {
                    Intent i = new Intent(ExoGridTvPlayerActivity.this, TvGuideActivity.class);
                    i.putExtra("currentChannelObj", selectedChannel);
                    startActivityForResult(i, 7);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (keyCode == AppConstants.keyInfo) {
            // In fullscreen, the info key cycles through three states. If the panel is hidden, the
            // panel and the EPG are shown. If the panel is showing and the EPG is hidden, the EPG
            // is added. If the panel is showing with the EPG visible, or there is no EPG layout,
            // both are hidden. Outside fullscreen the key does nothing here.
            if (fullScreen)
            {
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
                // Setting infoHidden stops hideInfoTask from posting itself again, so panels
                // opened with this key stay up until the key is pressed again.
                infoHidden = true;
            }
        } else if (keyCode == AppConstants.keyFavourite) {
            try {
                if (channelGrid != null && channelAdapter != null) {
                    Vector<Channel> l = inFavorites ? favoriteChannels : channelAdapter.group.channels;
                    // The highlighted item is read even in fullscreen. With no selection the index
                    // is −1, so get throws, and the outer catch handles it before anything
                    // changes.
                    Channel channel = l.get(channelGrid.getSelectedItemPosition());
                    if (channel != null) {

                        try {
                            if (fullScreen) {
                                if (currentChannel == null)
                                    return super.onKeyDown(keyCode, event);
                                if (inFavorites) {
                                    try {
                                        if (favoritesDatabase != null) {
                                            favoritesDatabase.removeFavChannel(currentChannel, AppConstants.appKey);
                                            Toast.makeText(getBaseContext(), "Removed From Favorites.", Toast.LENGTH_LONG).show();

                                            // Clearing and refilling the same Vector keeps
                                            // favoriteAdapter, which was built over it, in step
                                            // before notifyDataSetChanged runs.
                                            favoriteChannels.clear();
                                            favoriteChannels.addAll(favoritesDatabase.getFavChannels(AppConstants.appKey));
                                            favoriteAdapter.notifyDataSetChanged();
                                            channelGrid.invalidate();
                                            if (channelCountText != null && favoriteChannels != null) {
                                                channelCount = favoriteChannels.size();
                                                channelCountText.setText("(1/" + channelCount + ")");
                                            }
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                } else {
                                    if (favoritesDatabase != null) {
                                        if (favoritesDatabase.isFavChannel(currentChannel.id, AppConstants.appKey)) {
                                            Toast.makeText(getBaseContext(), "Already In Favorites.", Toast.LENGTH_LONG).show();
                                        } else {
                                            favoritesDatabase.addFavChannel(currentChannel, AppConstants.appKey);
                                            Toast.makeText(getBaseContext(), "Added To Favorites.", Toast.LENGTH_LONG).show();
                                        }
                                    }
                                }
                            } else {

                                if (inFavorites) {
                                    try {
                                        if (favoritesDatabase != null) {
                                            favoritesDatabase.removeFavChannel(channel, AppConstants.appKey);
                                            Toast.makeText(this, "Removed From Favorites.", Toast.LENGTH_LONG).show();

                                            favoriteChannels.clear();
                                            favoriteChannels.addAll(favoritesDatabase.getFavChannels(AppConstants.appKey));
                                            favoriteAdapter.notifyDataSetChanged();
                                            channelGrid.invalidate();
                                            if (channelCountText != null && favoriteChannels != null) {
                                                channelCount = favoriteChannels.size();
                                                channelCountText.setText("(1/" + channelCount + ")");
                                            }
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                } else {
                                    if (favoritesDatabase != null) {
                                        if (favoritesDatabase.isFavChannel(channel.id, AppConstants.appKey)) {
                                            Toast.makeText(this, "Already In Favorites.", Toast.LENGTH_LONG).show();
                                        } else {
                                            favoritesDatabase.addFavChannel(channel, AppConstants.appKey);
                                            Toast.makeText(this, "Added To Favorites.", Toast.LENGTH_LONG).show();
                                        }
                                    }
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
        else if (keyCode == AppConstants.keyChannelUp)
        {
            // The dedicated channel-up and channel-down keys act like D-pad up and down, and only
            // in fullscreen.
            if(fullScreen)
            {
                nextChannel();
            }
        }
        else if (keyCode == AppConstants.keyChannelDown)
        {
            if(fullScreen)
            {
                previousChannel();
            }
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * Runs off the UI thread. It fetches the schedule for one channel id and stores it on the
     * channel, then on the UI thread shows it in the short EPG list, but only if that channel is
     * still the highlighted one. A null result changes neither the channel nor the list.
     */
    public class ShortEpgFetcher implements Runnable {
        public ScheduleList epg;
        public ExoGridTvPlayerActivity activity;
        public String url;
        public Channel channel;

        @Override
        public void run() {
            epg = StalkerProtocol.getShortEpg(AuthRunnable.portalMac, AuthRunnable.currentHost(), AuthRunnable.authToken, url);
            if (epg == null) return;
            channel.epg = epg;
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The check is by reference, so a fetch that finishes after the highlight has
                    // moved is stored on its channel but not shown.
                    if (channel == activity.selectedChannel)
                        activity.updateShortEpg(epg);
                    Channel curChannel = activity.currentChannel;
                }
            });
        }

        public ShortEpgFetcher(ExoGridTvPlayerActivity activity, String url, Channel channel) {
            this.activity = activity;
            this.url = url;
            this.channel = channel;
        }
    }

    /**
     * Makes the same portal call as ShortEpgFetcher, but its UI step refreshes the whole panel
     * through updateEpg, and only while the channel is still the one playing.
     */
    public class EpgFetcher implements Runnable {
        public ScheduleList epg;
        public ExoGridTvPlayerActivity activity;
        public String url;
        public Channel channel;

        @Override
        public void run() {
            epg = StalkerProtocol.getShortEpg(AuthRunnable.portalMac, AuthRunnable.currentHost(), AuthRunnable.authToken, url);
            if (epg == null) return;
            channel.epg = epg;
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Channel curChannel = activity.currentChannel;
                    if (curChannel == channel)
                        activity.updateEpg(epg);

                }
            });
        }

        public EpgFetcher(ExoGridTvPlayerActivity activity, String url, Channel channel) {
            this.activity = activity;
            this.url = url;
            this.channel = channel;
        }
    }


    /**
     * Sends the portal a stop log in the background. onPause starts it right after releasing the
     * player. Errors are printed, and the empty result is not used.
     */
    public class FavoriteSyncTask extends AsyncTask<Integer, Integer, String> {
        @Override
        public String doInBackground(Integer... integers) {
            try {
                StalkerProtocol.sendStopLog(AuthRunnable.portalMac, AuthRunnable.currentHost(), AuthRunnable.authToken);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return "";
        }
    }

    /**
     * Sends the portal a play log for the channel id and cmd id given as the two execute
     * arguments. showChannel and playChannel start it once playback has been set up.
     */
    public class EpgLoadTask extends AsyncTask<Integer, Integer, String> {
        @Override
        public String doInBackground(Integer... integers) {
            try {
                StalkerProtocol.sendChannelPlayLog(AuthRunnable.portalMac, AuthRunnable.currentHost(), AuthRunnable.authToken, integers[0].intValue(), integers[1].intValue());
            } catch (Exception e) {
                e.printStackTrace();
            }
            return "";
        }
    }

    /**
     * Index in the shown list that nextChannel and previousChannel step from. It stays −1 until a
     * grid click sets it.
     */
    public int selectedIndex = -1;

    /**
     * Fills the short EPG list with the first two items at most and sets the fullscreen texts from
     * them. Item 0 gives the current title, time range and description; item 1 gives the next
     * title and time range. Missing items clear the matching views. It then sets both bars from
     * currentChannel's first item and returns the current-programme line, or null when the list is
     * empty.
     */
    public String updateEpg(ScheduleList list) {
        Vector<ScheduleList.Item> items = list.items;
        shortEpgAdapter.clear();
        int index = 0;
        String firstStr = null, secondStr = null, firstDesc = null, secondDesc = null, firstTime = null, secondTime = null;
        for (ScheduleList.Item item : items) {
            if (index > 1)
                break;
            shortEpgAdapter.add(item.startTimeRaw + " - " + item.title);
            if (index == 0) {
                // An item from 08:00 PM to 09:00 PM titled News gives "08:00 PM - 09:00 PM
                // News", with five spaces before the title.
                firstStr = item.startTimeRaw + " - " + item.endTimeRaw + "     " + item.title;
                firstDesc = item.description;
                secondStr = item.title;
                firstTime = item.startTimeRaw + " - " + item.endTimeRaw;
            }
            if (1 == index) {
                secondDesc = item.title;
                secondTime = item.startTimeRaw + " - " + item.endTimeRaw;
            }
            index++;
        }
        // Refreshing
        shortEpgAdapter.notifyDataSetChanged();
        shortEpgList.invalidate();

        if (epgCurProgram != null && channelFullProgramText != null && currentProgramDateTime != null && secondStr != null && firstTime != null) {
            channelFullProgramText.setText(secondStr);
            currentProgramDateTime.setText(firstTime);
            epgCurProgram.setText(secondStr);
        } else {
            channelFullProgramText.setText("");
            currentProgramDateTime.setText("");
            epgCurProgram.setText("");
            if (progressBar != null)
                progressBar.setProgress(0);
            if (progressBar2 != null)
                progressBar2.setProgress(0);
        }
        if (nextProgramText != null && nextProgramDateTime != null && secondDesc != null && secondTime != null) {
            nextProgramText.setText(secondDesc);
            nextProgramDateTime.setText(secondTime);
        } else {
            nextProgramText.setText("");
            nextProgramDateTime.setText("");
        }
        if(viewingProgramText != null && firstStr != null)
        {
            viewingProgramText.setText(firstStr);
        }
        else
        {
            viewingProgramText.setText("");
        }
        if (epgCurProgramDesc != null && viewingDescText != null && firstDesc != null)
        {
            viewingDescText.setText(firstDesc);
            epgCurProgramDesc.setText(firstDesc);
        }
        else
        {
            viewingDescText.setText("");
            epgCurProgramDesc.setText("");
        }

        try {
            if (currentChannel != null) {
                if (currentChannel.epg != null) {
                    if (!currentChannel.epg.items.isEmpty()) {
                        Calendar calendar = Calendar.getInstance();
                        startTimeText = String.valueOf(currentChannel.epg.items.get(0).startTime);
                        nowTimeText = timeFormat.format(calendar.getTime());
                        Date startTimeDate = timeFormat.parse(startTimeText);
                        Date nowTimeDate = timeFormat.parse(nowTimeText);
                        int percent;
                        // This branch covers a programme that started before midnight while the
                        // clock is already past it. Both times are parsed as times on the same
                        // day, so start − now is used here. The parts are then passed to
                        // LogHelper.wrapSeconds together with 86400, the number of seconds in a
                        // day.
                        if ((startTimeText.contains("PM") || startTimeText.contains("pm")) && (nowTimeText.contains("AM") || nowTimeText.contains("am")))// Checking for 12:00
                        {
                            long milliseconds = startTimeDate.getTime() - nowTimeDate.getTime();
                            int hours = (int) (milliseconds / (1000 * 60 * 60));
                            int mins = (int) (milliseconds / (1000 * 60)) % 60;
                            long secs = (int) (milliseconds / 1000) % 60;
                            String diff = hours + ":" + mins + ":" + secs;
                            long pastSeconds = LogHelper.wrapSeconds(TimeUnit.HOURS.toSeconds(hours), TimeUnit.MINUTES.toSeconds(mins), secs, 86400L);
                            durationMillis = currentChannel.epg.items.get(0).duration * 1000;
                            percent = timeCalculator.getPercent(pastSeconds * 1000L, durationMillis);
                        } else {
                            // Example: start 08:00 PM and now 08:45 PM give 2,700,000 ms, which is
                            // 0 h, 45 min and 0 s, or 2700 s. With a 3600 s item, getPercent
                            // receives 2,700,000 and 3,600,000. Because timeFormat keeps only
                            // hours and minutes, secs is 0 in both branches.
                            long milliseconds = nowTimeDate.getTime() - startTimeDate.getTime();
                            int hours = (int) (milliseconds / (1000 * 60 * 60));
                            int mins = (int) (milliseconds / (1000 * 60)) % 60;
                            long secs = (int) (milliseconds / 1000) % 60;
                            String diff = hours + ":" + mins + ":" + secs;
                            long seconds = TimeUnit.HOURS.toSeconds(hours) + TimeUnit.MINUTES.toSeconds(mins) + secs;
                            durationMillis = currentChannel.epg.items.get(0).duration * 1000;
                            percent = timeCalculator.getPercent(seconds * 1000L, durationMillis);
                        }
                        progressBar.setProgress(percent);
                        progressBar2.setProgress(percent);
                        if (curProgramDuration != null) {
                            curProgramDuration.setVisibility(View.VISIBLE);
                            // A duration of 3,600,000 ms shows as "60 Min".
                            curProgramDuration.setText(TimeUnit.MILLISECONDS.toMinutes(durationMillis) + " Min");
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return firstStr;
    }

    /**
     * Set when the info panel is hidden, or when the info key keeps it open. While it is false,
     * hideInfoTask posts itself again every second.
     */
    public boolean infoHidden = false;


    /**
     * Resolves a playable link for channels whose cmd needs one from the portal, then hands it to
     * playChannel on the UI thread. playChannel runs for the latest requested channel even when
     * every attempt failed, and it aborts there when StalkerProtocol.lastError is not 0.
     */
    public class ChannelFetcher implements Runnable {
        public ExoGridTvPlayerActivity activity;
        public String url;
        public Channel channel;
        public String result;

        @Override
        public void run() {
            // result starts empty, so a break during authentication still hands playChannel a
            // string.
            result = "";
            boolean needRetry = false;
            int retryCount = 0;
            do {
                // A handshake runs when no token is cached or when the last pass hit lastError
                // 403. A profile result of 2 with stored credentials leads to a login and a second
                // profile request. Any profile result other than 0 clears the token and ends the
                // loop.
                if (needRetry || AuthRunnable.authToken == null) {
                    String authToken = StalkerProtocol.handshake(AuthRunnable.portalMac, AuthRunnable.currentHost());
                    AuthRunnable.authToken = authToken;
                    int profileResult = StalkerProtocol.getProfile(AuthRunnable.portalMac, AuthRunnable.currentHost(), authToken, activity);
                    if (profileResult == 2 && AuthRunnable.hostConfig.useCredentials) {
                        if (StalkerProtocol.doAuth(AuthRunnable.portalMac, AuthRunnable.currentHost(), authToken, AuthRunnable.hostConfig.username, AuthRunnable.hostConfig.password))
                            profileResult = StalkerProtocol.getProfile(AuthRunnable.portalMac, AuthRunnable.currentHost(), authToken, activity);
                        else {
                            AuthRunnable.authToken = null;
                            break;
                        }
                    }
                    if (profileResult != 0) {
                        AuthRunnable.authToken = null;
                        break;
                    }
                }
                result = StalkerProtocol.createChannelLink(AuthRunnable.portalMac, AuthRunnable.currentHost(), AuthRunnable.authToken, url);
                fetchRetries = 1;
                // An empty link is requested at most twice more. fetchRetries goes from 1 to 2 on
                // the first retry, and the second retry breaks out, so there are three requests in
                // all.
                while (result.isEmpty()) {
                    result = StalkerProtocol.createChannelLink(AuthRunnable.portalMac, AuthRunnable.currentHost(), AuthRunnable.authToken, url);
                    if (fetchRetries <= 1) {
                        fetchRetries++;
                        continue;
                    } else
                        break;
                }
                // A 403 after the link request repeats the whole pass, with a fresh handshake,
                // once. retryCount becomes 1, which is below 2, so the pass repeats; then it
                // becomes 2 and the loop stops.
                needRetry = StalkerProtocol.lastError == 403;
                if (needRetry)
                    needRetry = ++retryCount < 2;
            }
            while (needRetry);
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (channel == requestedChannel)
                        activity.playChannel(channel, result);
                }
            });
        }

        public ChannelFetcher(ExoGridTvPlayerActivity activity, String url, Channel channel) {
            this.activity = activity;
            this.url = url;
            this.channel = channel;
        }
    }


    /**
     * Builds the ExoPlayer on first use and wires up the surface, a PlayerErrorListener and an
     * ExoPlayerRetryListener; later calls reuse it. Each call stops current playback, picks a
     * media source from the URL's last path segment and, only while resumed is true, prepares and
     * starts it.
     */
    public final void preparePlayer(String videoURL) {
        if (player == null) {

            AdaptiveTrackSelection.Factory videoTrackSelectionFactory = new AdaptiveTrackSelection.Factory();
            trackSelector = new DefaultTrackSelector(videoTrackSelectionFactory);

            DefaultLoadControl loadControl = new DefaultLoadControl();
            player = new SimpleExoPlayer.Builder(this, new DefaultRenderersFactory(this, 2)).setTrackSelector(trackSelector).setLoadControl(loadControl).build();
            player.setVideoScalingMode(1);
            player.setVideoSurfaceView(surfaceView);

            SimpleExoPlayer exoPlayer = player;
            PlayerErrorListener errorListener = new PlayerErrorListener(this);
            exoPlayer.addListener(errorListener);
            player.addVideoListener(new ExoPlayerRetryListener(this));
        }
        player.stop();
        DefaultBandwidthMeter BANDWIDTH_METER = new DefaultBandwidthMeter();
        DefaultDataSourceFactory mediaDataSourceFactory = new DefaultDataSourceFactory(this, BANDWIDTH_METER, new DefaultHttpDataSourceFactory(Util.getUserAgent(this, "com.dallafen.masa2017")));
        DefaultExtractorsFactory tsExtractorsFactory = new DefaultExtractorsFactory().setTsExtractorFlags(9);
        String lastSegment = Uri.parse(videoURL).getLastPathSegment();
        // A URL with no path segments gives null. It is treated as empty here, which leads to the
        // progressive source.
        if (lastSegment == null) lastSegment = "";
        MediaSource mediaSource;
        // The check is a substring test on the last segment. "index.m3u8" and "list.m3u" both
        // select HLS, a segment containing mpd selects DASH, and anything else becomes a
        // progressive source using the TS-configured extractors.
        if (lastSegment.contains("m3u8") || lastSegment.contains("m3u") || lastSegment.contains("M3U8") || lastSegment.contains("M3U")) {
            DefaultHlsExtractorFactory hlsExtractorFactory = new DefaultHlsExtractorFactory();
            mediaSource = new HlsMediaSource.Factory(mediaDataSourceFactory)
                    .setExtractorFactory(hlsExtractorFactory)
                    .createMediaSource(Uri.parse(videoURL));
        } else if (lastSegment.contains("mpd") || lastSegment.contains("MPD")) {
            mediaSource = new DashMediaSource.Factory(
                    mediaDataSourceFactory)
                    .createMediaSource(Uri.parse(videoURL));
        } else {
            DefaultExtractorsFactory videoExtractorFactory = tsExtractorsFactory;
            DefaultLoadErrorHandlingPolicy loadErrorPolicy = new DefaultLoadErrorHandlingPolicy();
            Uri url = Uri.parse(videoURL);

            int continueLoadingCheckIntervalBytes = 1048576;
            mediaSource = new ProgressiveMediaSource.Factory(mediaDataSourceFactory, videoExtractorFactory).setLoadErrorHandlingPolicy(loadErrorPolicy).createMediaSource(url);
        }
        if (resumed) {
            // Passing true for both flags resets the position and the state, so each channel
            // starts from scratch and not from the previous timeline.
            player.prepare(mediaSource, true, true);
            player.setPlayWhenReady(true);
        }
    }

    public ChannelAdapter channelAdapter;

    /**
     * Grid adapter over one Category whose channels arrive in pages. getCount reports the portal's
     * totalItems, so the grid has cells for channels that are not loaded yet. getView and getItem
     * queue the page that holds such a cell and leave it blank until loadGroup refreshes the
     * adapter.
     */
    public class ChannelAdapter extends BaseAdapter {
        public LayoutInflater inflater;

        public ChannelAdapter(Context c) {
            inflater = (LayoutInflater) c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        public Category group;
        public int lastPosition = -1;

        @Override
        public int getCount() {
            return group.totalItems;
        }

        /**
         * setGroup also updates currentGroup. Code that assigns group directly has to set
         * currentGroup itself.
         */
        public void setGroup(Category group) {
            this.group = group;
            currentGroup = group;
        }

        @Override
        public Object getItem(int position) {
            if (position < 0) return null;
            Category category;
            // The "*" group and all other groups are handled in the same way here.
            if (group.id.equalsIgnoreCase("*")) {
                if (position < group.channels.size()) {
                    return group.channels.get(position);
                }
                category = group;
                if (position >= category.totalItems) {
                    return group.channels.get(position);
                }
            } else {
                if (position < group.channels.size()) {
                    return group.channels.get(position);
                }
                category = group;
                if (position >= category.totalItems) {
                    return group.channels.get(position);
                }
            }
            // The page index is position / rowLimit. With rowLimit 14, position 30 is on page 2,
            // which is queued with the arguments 2 and 3; null is returned until it arrives.
            int newPageIndex = position / category.rowLimit;
            queueDownload(category, newPageIndex, newPageIndex + 1);
            return null;
        }

        @Override
        public long getItemId(int position) {
            // Records the last position the grid asked about. The id is just the position.
            lastPosition = position;
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled cells keep their old views. A cell that is still waiting only has its name
            // cleared before it returns.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.text_item8, parent, false);
            }

            TextView name = (TextView) convertView.findViewById(R.id.chan_name);
            ImageView logo = (ImageView) convertView.findViewById(R.id.chan_logo);
            ImageView tsclock = (ImageView) convertView.findViewById(R.id.timeshift_clock);

            if (group.id.equalsIgnoreCase("*")) {
                // A cell past the loaded channels but within totalItems belongs to a channel that
                // has not been fetched yet.
                boolean needDownload = position >= group.channels.size() && position < group.totalItems;
                if (needDownload) {
                    Category category = group;
                    int newPageIndex = position / category.rowLimit;
                    queueDownload(category, newPageIndex, newPageIndex + 1);
                    name.setText("");
                    return convertView;
                }
                Channel channel = group.channels.get(position);
                name.setText(channel.number + "  " + channel.name);

                // Any archive value other than "0" marks a channel with timeshift, which the clock
                // icon shows.
                if (!channel.archive.equals("0")) {
                    tsclock.setVisibility(View.VISIBLE);
                } else {
                    tsclock.setVisibility(View.GONE);

                }

                try {
                    RequestCreator request;
                    // An empty logo loads the placeholder drawable. Otherwise Picasso shows the
                    // placeholder until the logo arrives.
                    if (channel.logo.isEmpty()) {
                        request = Picasso.with(ExoGridTvPlayerActivity.this).load(R.drawable.placefinal2);

                    } else {
                        request = Picasso.with(ExoGridTvPlayerActivity.this).load(channel.logo);
                        request.placeholder(R.drawable.placefinal2);

                    }
                    request.into(logo);

                } catch (Exception e) {

                    e.printStackTrace();
                }
            } else {

                boolean needDownload = position >= group.channels.size() && position < group.totalItems;
                if (needDownload) {
                    Category category = group;
                    int newPageIndex = position / category.rowLimit;
                    queueDownload(category, newPageIndex, newPageIndex + 1);
                    name.setText("");
                    return convertView;
                }
                Channel channel = group.channels.get(position);
                name.setText(channel.number + "  " + channel.name);

                if (!channel.archive.equals("0")) {
                    tsclock.setVisibility(View.VISIBLE);
                } else {
                    tsclock.setVisibility(View.GONE);
                }
                try {
                    RequestCreator request;
                    if (channel.logo.isEmpty()) {
                        request = Picasso.with(ExoGridTvPlayerActivity.this).load(R.drawable.placefinal2);

                    } else {
                        request = Picasso.with(ExoGridTvPlayerActivity.this).load(channel.logo);
                        request.placeholder(R.drawable.placefinal2);

                    }
                    request.into(logo);

                } catch (Exception e) {

                    e.printStackTrace();
                }
            }
            return convertView;
        }

    }

    public String groupName__;


    /**
     * Asks for the parental PIN before a censored category is shown. An empty or blank entry, or a
     * wrong PIN, only shows a toast and keeps the dialog open. A correct PIN attaches the category
     * to the grid, queues its first page when needed, sets the counter and closes the dialog;
     * cancel only closes it.
     */
    public void showPinDialog(final Category currentCategory) {
        try {


            final Dialog dialog = new Dialog(this);
            final View customdialog = getLayoutInflater().inflate(R.layout.lock_dialog, null);

            final EditText et = (EditText) customdialog.findViewById(R.id.lock_et);
            Button ok = (Button) customdialog.findViewById(R.id.lock_ok_button);
            Button cancel = (Button) customdialog.findViewById(R.id.lock_cancel_button);

            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(customdialog);
            try{

                dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
            }catch (Exception e){
                e.printStackTrace();
            }

            ok.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {

                    if (LogHelper.matches(et, "") || LogHelper.isBlank(et)) {
                        Toast.makeText(ExoGridTvPlayerActivity.this, "Field cannot be empty", Toast.LENGTH_SHORT).show();

                    } else {

                        String originalPass = StalkerProtocol.parentPassword;
                        // The entry is checked against StalkerProtocol.parentPassword through
                        // LogHelper.isPinCorrect.
                        boolean pinCheck = LogHelper.isPinCorrect(et, originalPass);

                        if (pinCheck == true) {
                            if (channelAdapter == null)
                                channelAdapter = new ChannelAdapter(ExoGridTvPlayerActivity.this);
                            channelAdapter.setGroup(currentCategory);
                            Category category = currentCategory;
                            // A group counts as not loaded when its total is still 0 or it holds
                            // less than one page, for example 5 channels with rowLimit 14. In that
                            // case page 0 is queued.
                            if (category.totalItems == 0 || category.channels.size() < currentCategory.rowLimit)
                                ExoGridTvPlayerActivity.this.queueDownload(currentCategory, 0, 1);
                            channelAdapter.notifyDataSetChanged();
                            channelGrid.setAdapter(channelAdapter);
                            if (channelCountText != null)
                                if (currentCategory != null) {
                                    channelCount = currentCategory.totalItems;
                                    channelCountText.setText("1 / " + channelCount);
                                }
                            if (dialog.isShowing()) {
                                dialog.dismiss();
                            }
                        } else {
                            Toast.makeText(ExoGridTvPlayerActivity.this, "Incorrect Pin", Toast.LENGTH_SHORT).show();
                        }


                    }
                }
            });
            cancel.setOnClickListener(new View.OnClickListener() {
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
     * Background load for one queued request. With a group, it fetches one page of that group's
     * channels. With a null group, it fetches and stores the category list, reports progress so
     * showChannelGroup can fill the list, and then fetches the first page of the first category.
     * onPostExecute calls loadGroup, which removes the request and starts the next one.
     */
    public class ChannelLoadTask extends AsyncTask<String, String, String> {
        public ExoGridTvPlayerActivity activity;
        /**
         * Set by processDownloads on the previous task when a new one starts. It is checked only
         * at the end of each retry pass.
         */
        public boolean cancelled;
        public int page;
        public int pageSize;
        public Category group;

        public ChannelLoadTask(ExoGridTvPlayerActivity activity, Category group, int page, int pageSize) {
            this.activity = activity;
            this.page = page;
            this.pageSize = pageSize;
            this.group = group;
        }

        @Override
        public String doInBackground(String... params) {
            // loading is set here as well as in processDownloads. Only loadGroup clears it.
            activity.loading = true;
            boolean needRetry = false;
            int retryCount = 0;
            do {
                if (needRetry || AuthRunnable.authToken == null) {
                    String authToken = StalkerProtocol.handshake(AuthRunnable.portalMac, AuthRunnable.currentHost());
                    AuthRunnable.authToken = authToken;
                    int profileResult = StalkerProtocol.getProfile(AuthRunnable.portalMac, AuthRunnable.currentHost(), authToken, activity);
                    if (profileResult == 2 && AuthRunnable.hostConfig.useCredentials) {
                        if (StalkerProtocol.doAuth(AuthRunnable.portalMac, AuthRunnable.currentHost(), authToken, AuthRunnable.hostConfig.username, AuthRunnable.hostConfig.password))
                            profileResult = StalkerProtocol.getProfile(AuthRunnable.portalMac, AuthRunnable.currentHost(), authToken, activity);
                        else {
                            AuthRunnable.authToken = null;
                            break;
                        }
                    }
                    if (profileResult != 0) {
                        AuthRunnable.authToken = null;
                        break;
                    }
                }
                if (group != null) {
                    // The returned Vector is not used after the retry loop. The grid reads
                    // group.channels and group.totalItems instead.
                    Vector<Channel> chans = StalkerProtocol.getChannelsOfGenre(AuthRunnable.portalMac, AuthRunnable.currentHost(), AuthRunnable.authToken, group, page, pageSize);
                    channelRetries = 1;
                    // An empty page is requested up to four more times. The counter goes 1 → 2 → 3
                    // → 4 over the first three retries, and the fourth retry breaks out, so there
                    // are five requests at most.
                    while (chans.isEmpty()) {
                        chans = StalkerProtocol.getChannelsOfGenre(AuthRunnable.portalMac, AuthRunnable.currentHost(), AuthRunnable.authToken, group, page, pageSize);
                        if (channelRetries <= 3)
                            channelRetries++;
                        else
                            break;
                    }
                    try {
                        channelCount = group.totalItems;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    group.title.equalsIgnoreCase("ALL");
                } else {
                    Vector<Category> cats = StalkerProtocol.getChannelGenreList(AuthRunnable.portalMac, AuthRunnable.currentHost(), AuthRunnable.authToken);
                    // For the category list, lastError 403 allows up to two more passes:
                    // retryCount values 1 and 2 pass the < 3 test, and 3 fails it. The group
                    // branch never sets needRetry, so it makes one pass.
                    needRetry = StalkerProtocol.lastError == 403;
                    if (needRetry)
                        needRetry = ++retryCount < 3;
                    // A non-empty list returns at once, so the 403 retry applies only when no
                    // categories came back.
                    if (!cats.isEmpty()) {
                        AppState.addCategories(cats, ExoGridTvPlayerActivity.this);
                        publishProgress(params);
                        Vector<Channel> chans = StalkerProtocol.getChannelsOfGenre(AuthRunnable.portalMac, AuthRunnable.currentHost(), AuthRunnable.authToken, AppState.getCategories().get(0), page, pageSize);
                        groupRetries = 1;
                        while (chans.isEmpty()) {
                            chans = StalkerProtocol.getChannelsOfGenre(AuthRunnable.portalMac, AuthRunnable.currentHost(), AuthRunnable.authToken, AppState.getCategories().get(0), page, pageSize);
                            if (groupRetries <= 3)
                                groupRetries++;
                            else
                                break;
                        }
                        try {
                            channelCount = AppState.getCategories().get(0).totalItems;
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        return null;
                    }
                }
            }
            while (needRetry && !cancelled);
            return null;
        }

        @Override
        public void onPostExecute(String s) {
            // Runs on the UI thread with the task's group. For a category-list load that group is
            // null, and loadGroup replaces it with the first stored category.
            activity.loadGroup(group);

        }

        @Override
        public void onProgressUpdate(String... values) {
            // Runs on the UI thread once categories are stored. While initialGroup is still true,
            // this call fills the category list.
            showChannelGroup(group);
        }
    }

    /**
     * True from the moment processDownloads starts a task until loadGroup finishes it. It keeps
     * more than one ChannelLoadTask from being started.
     */
    public boolean loading;

    /**
     * Starts the head of downloadQueue when nothing is loading. The item stays in the queue until
     * loadGroup removes it, so the head is the request that is running. An earlier task is only
     * flagged as cancelled.
     */
    public void processDownloads() {
        if (!downloadQueue.isEmpty() && !loading) {
            DownloadItem item = downloadQueue.get(0);
            loading = true;
            ChannelLoadTask previous = channelLoadTask;
            if (previous != null) previous.cancelled = true;
            channelLoadTask = new ChannelLoadTask(this, item.group, item.page, item.pageSize);
            channelLoadTask.execute();
        }
    }
    public String lastFavChannelName;
    public String lastFavChannelId;

    /**
     * UI-thread end of ChannelFetcher. A nonzero StalkerProtocol.lastError cancels any pending
     * fullscreen, and nothing plays. Otherwise it starts the link, makes the channel current,
     * enters fullscreen if that was pending, fetches the EPG and sends the play log.
     */
    public void playChannel(Channel channel, String url) {
        if (StalkerProtocol.lastError != 0) {
            startPending = false;
            return;
        }
        preparePlayer(url);
        currentChannel = channel;
        if (startPending) {
            enterFullscreen();
        }
        String chanId = "" + channel.id;
        new Thread(new EpgFetcher(this, chanId, channel)).start();
        try {
            EpgLoadTask shortEpgLoadTask = new EpgLoadTask();
            shortEpgLoadTask.execute(channel.id, channel.cmdId);
        } catch (Exception e) {
            e.printStackTrace();
        }
        startPending = false;
    }



    /**
     * When set, the next exitFullscreen leaves the grid selection alone. exitFullscreen then
     * clears it.
     */
    public boolean skipNextLoad = false;

    /**
     * Stretches the surface to fill its parent and gives it focus. It then shows the info panel
     * with a fresh hide timer, starting hideInfoTask only when the panel was hidden.
     */
    public void enterFullscreen() {
        RelativeLayout.LayoutParams params;
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        params = (RelativeLayout.LayoutParams) surfaceView.getLayoutParams();
        params.width = RelativeLayout.LayoutParams.MATCH_PARENT;
        params.height = RelativeLayout.LayoutParams.MATCH_PARENT;
        params.alignWithParent = true;
        params.leftMargin = 0;
        params.topMargin = 0;
        params.rightMargin = 0;
        surfaceView.setLayoutParams(params);
        surfaceView.setFocusable(true);
        surfaceView.requestFocus();
        fullScreen = true;
        if (channelInfoLayout.getVisibility() == View.VISIBLE) {
            lastTouchTime = SystemClock.uptimeMillis();
        } else {
            infoHidden = false;
            new Handler().postDelayed(hideInfoTask, 1000);
            lastTouchTime = SystemClock.uptimeMillis();
            channelInfoLayout.setVisibility(View.VISIBLE);
        }
        HomeActivity.hideSystemUi(this);
    }

    /**
     * Group switch started by the category list. It posts itself again every 100 ms until more
     * than 500 ms have passed with no new selection, then hides sampleImage and shows the chosen
     * group. Position 1 loads the favourites from the database. Other positions attach a category
     * to the channel adapter and queue its first page when needed. Censored categories, those
     * whose censored value is not 0, go through showPinDialog instead.
     */
    public Runnable groupChangeTask = new Runnable() {
        @Override
        public void run() {
            try {
                // Example: selections at 0 ms and 300 ms. The runs at 100 to 800 ms see at most
                // 500 ms pass since 300 ms and post again, and the run near 900 ms applies the
                // choice made at 300 ms.
                if (SystemClock.uptimeMillis() - groupChangeTime > 500) {
                    groupLoaded = true;
                    sampleImage.setVisibility(View.GONE);
                    try {
                        int pos = groupPosition;
                        Category category;
                        if (pos == 0) {
                            inFavorites = false;
                            category = AppState.getCategories().get(0);
                            if (category.censored == 0) {
                                if (channelAdapter == null)
                                    channelAdapter = new ChannelAdapter(ExoGridTvPlayerActivity.this);
                                channelAdapter.group = category;
                                currentGroup = category;
                                if (category.totalItems == 0 || category.channels.size() < category.rowLimit)
                                    queueDownload(category, 0, 1);
                                channelAdapter.notifyDataSetChanged();
                                channelGrid.setAdapter(channelAdapter);
                                if (channelCountText != null) {
                                    channelCount = category.totalItems;
                                    channelCountText.setText("1 / " + channelCount);
                                }
                                return;
                            }
                        } else if (groupPosition == 1) {
                            try {
                                inFavorites = true;
                                // Each switch to favourites builds a new ChannelListAdapter over
                                // favoriteChannels. channelAdapter keeps its last category, which
                                // nextChannel and previousChannel ignore while inFavorites is
                                // true.
                                channelGrid.setAdapter(null);
                                favoriteChannels.clear();
                                AppState.pendingQueue.clear();
                                Channel.clearAll();
                                if (favoritesDatabase != null) {
                                    favoriteChannels.addAll(favoritesDatabase.getFavChannels(AppConstants.appKey));
                                    favoriteAdapter = new ChannelListAdapter(ExoGridTvPlayerActivity.this, R.layout.text_item8, favoriteChannels);
                                    favoriteAdapter.notifyDataSetChanged();
                                    channelGrid.setAdapter(favoriteAdapter);
                                    if (channelCountText != null) {
                                        if (favoriteChannels != null) {
                                            channelCount = favoriteChannels.size();
                                            channelCountText.setText("(1/" + channelCount + ")");
                                        }
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            return;
                        } else {
                            inFavorites = false;
                            category = AppState.getCategories().get(groupPosition - 1);
                            if (category.censored == 0) {
                                if (channelAdapter == null)
                                    channelAdapter = new ChannelAdapter(ExoGridTvPlayerActivity.this);
                                channelAdapter.group = category;
                                currentGroup = category;
                                if (category.totalItems == 0 || category.channels.size() < category.rowLimit)
                                    queueDownload(category, 0, 1);
                                channelAdapter.notifyDataSetChanged();
                                channelGrid.setAdapter(channelAdapter);
                                if (channelCountText != null) {
                                    channelCount = category.totalItems;
                                    channelCountText.setText("1 / " + channelCount);
                                }
                                return;
                            }
                        }
                        // Locked groups need the parental pin first.
                        showPinDialog(category);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    if (!groupLoaded)
                        new Handler().postDelayed(groupChangeTask, 100);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };
    /**
     * While true, grid clicks outside fullscreen are ignored.
     */
    public boolean blocked = false;

    /**
     * Starts a channel and updates the info texts and the logo. A channel with useHttpTmpLink gets
     * its link from ChannelFetcher on a thread and finishes in playChannel. Other channels play
     * their cmd at once, reuse cached EPG or fetch it, and send the play log. A null channel only
     * clears startPending.
     */
    public void showChannel(Channel channel) {
        if (channel != null) {
            if (curProgramDuration != null) {
                curProgramDuration.setVisibility(View.INVISIBLE);

            }
            if (timeshiftLogo != null) {
                if (!channel.archive.equals("0")) {
                    timeshiftLogo.setVisibility(View.VISIBLE);
                } else {
                    timeshiftLogo.setVisibility(View.GONE);
                }
            }
            handler.removeCallbacks(showChannelTask);
            requestedChannel = channel;
            // cmd may carry a prefix before its first space, and only the part after that space is
            // played; for example, "prefix stream" becomes "stream". A space at index 0 is kept as
            // it is.
            String url_ = channel.cmd;
            int index = url_.indexOf(" ");
            if (index > 0) {
                url_ = url_.substring(index + 1);
            }

            if (channel.useHttpTmpLink) {
                viewingChannelText.setText(channel.name);
                channelFullName.setText(channel.number + ". " + channel.name);
                try {
                    RequestCreator request;
                    if (channel.logo.isEmpty()) {
                        request = Picasso.with(ExoGridTvPlayerActivity.this).load(R.drawable.placefinal2);

                    } else {
                        request = Picasso.with(ExoGridTvPlayerActivity.this).load(channel.logo);
                        request.placeholder(R.drawable.placefinal2);
                        request.error(R.drawable.placefinal2);

                    }
                    request.into(channelLogo);

                } catch (Exception e) {

                    e.printStackTrace();
                }
                // This path sets the texts and the logo now but leaves currentChannel and
                // fullscreen to playChannel, which runs once the link has been resolved.
                new Thread(new ChannelFetcher(this, url_, channel)).start();
                return;
            }
            preparePlayer(url_);
            currentChannel = channel;
            viewingChannelText.setText(channel.name);
            channelFullName.setText(channel.number + ". " + channel.name);
            try {
                RequestCreator request;
                if (channel.logo.isEmpty()) {
                    request = Picasso.with(ExoGridTvPlayerActivity.this).load(R.drawable.placefinal2);

                } else {
                    request = Picasso.with(ExoGridTvPlayerActivity.this).load(channel.logo);
                    request.placeholder(R.drawable.placefinal2);
                    request.error(R.drawable.placefinal2);

                }

                request.into(channelLogo);

            } catch (Exception e) {

                e.printStackTrace();
            }
            if (startPending) {
                enterFullscreen();
            }
            // Cached EPG is reused when its lastUpdate is at most 300,000 ms (5 minutes) old.
            // Older or missing EPG is fetched by EpgFetcher, which calls updateEpg when it
            // finishes.
            if (channel.epg != null && System.currentTimeMillis() - channel.epg.lastUpdate.getTime() <= 5 * 60 * 1000)
                updateEpg(channel.epg);
            else {
                String chanId = "" + channel.id;
                new Thread(new EpgFetcher(this, chanId, channel)).start();
            }
            try {
                EpgLoadTask shortEpgLoadTask = new EpgLoadTask();
                shortEpgLoadTask.execute(channel.id, channel.cmdId);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        startPending = false;
    }

    /**
     * Checks once a second while infoHidden is false, and hides the info and EPG panels once more
     * than 5000 ms have passed since lastTouchTime.
     */
    public Runnable hideInfoTask = new Runnable() {
        @Override
        public void run() {
            try {
                // Example: a change at t = 0 posts the first check at about 1 s. The check at
                // about 5 s sees exactly 5000 ms and posts again, and the check at about 6 s hides
                // the panels.
                if (SystemClock.uptimeMillis() - lastTouchTime > 5000) {
                    infoHidden = true;
                    if (channelInfoLayout != null)
                        channelInfoLayout.setVisibility(View.GONE);
                    hideEpgLayout();
                } else if (!infoHidden)
                    new Handler().postDelayed(hideInfoTask, 1000);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Lists every item by start time and title, where updateEpg stops after two. It returns the
     * first item's full line, or null when the list is empty.
     */
    public String updateShortEpg(ScheduleList list) {
        Vector<ScheduleList.Item> items = list.items;
        String firstStr = null;
        shortEpgAdapter.clear();
        int index = 0;
        for (ScheduleList.Item item : items) {
            item.time.split(" ");
            shortEpgAdapter.add(item.startTimeRaw + " - " + item.title);
            if (index == 0) {
                firstStr = item.startTimeRaw + " - " + item.endTimeRaw + "     " + item.title;
            }
            index++;
        }
        shortEpgAdapter.notifyDataSetChanged();
        shortEpgList.invalidate();
        return firstStr;
    }

    /**
     * Request 100 queues the category list again when no categories are stored. Request 7, the TV
     * guide, sets resumed and shows currentChannel again, because onPause released the player
     * while the guide was open.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        LogHelper.logWithValues("onActivityResult req=", requestCode, ", res=", resultCode, "StalkerProtocol");
        if (requestCode == 100) {
            if (AppState.getCategories().isEmpty())
                queueDownload(null, 0, 1);
        } else if (requestCode == 7) {
            // onActivityResult runs before onResume, so resumed has to be set here. Otherwise
            // preparePlayer would build the source without starting it.
            resumed = true;
            showChannel(currentChannel);
        }
    }

    /**
     * Sets up the window, the views and the listeners, clears the shared category and channel
     * stores, starts the repeating epgTimeTask, and queues the category-list download that fills
     * the screen.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_exo_grid_tv_player);
        try {
            topLayout = (RelativeLayout) findViewById(R.id.top_relative_layout);
            // The background image loads through Glide. While it loads, or if it fails, a plain
            // colour from resources is used instead.
            Glide.with(this)
                    .load(Integer.valueOf(R.drawable.back15))
                    .into(new CustomTarget() {
                        @Override
                        public void onResourceReady(Object resource, Transition transition) {
                            Drawable drawable = (Drawable) resource;
                            topLayout.setBackground(drawable);
                        }

                        @Override
                        public void onLoadStarted(Drawable drawable) {
                            topLayout.setBackgroundColor(ContextCompat.getColor(ExoGridTvPlayerActivity.this,R.color.colorSettingBackground));
                        }

                        @Override
                        public void onLoadFailed(Drawable drawable) {
                            topLayout.setBackgroundColor(ContextCompat.getColor(ExoGridTvPlayerActivity.this,R.color.colorSettingBackground));
                        }

                        @Override
                        public void onLoadCleared(Drawable drawable) {

                        }
                    });

        } catch (Exception e) {
            topLayout.setBackgroundColor(ContextCompat.getColor(ExoGridTvPlayerActivity.this,R.color.colorSettingBackground));
            e.printStackTrace();
        }
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        HomeActivity.hideSystemUi(this);
        categoryReady = false;
        skipNextLoad = false;
        resumed = true;
        favoritesDatabase = new FavChannelsDatabase(this);
        inFavorites = false;
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        Log.d("StalkerProtocol", "metrics density: " + metrics.density);
        WindowManager wm = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
        screenHeight = wm.getDefaultDisplay().getHeight();
        Log.d("StalkerProtocol", "Height: " + screenHeight);
        // Heights between 1000 and 1400 px count as 1080, and between 650 and 800 px as 720; for
        // example, 1104 becomes 1080. Other values stay as they are.
        if(screenHeight > 1000 && screenHeight < 1400)
            screenHeight = 1080;
        else if(screenHeight > 650 && screenHeight < 800)
            screenHeight = 720;

        // Widths between 1850 and 2000 px count as 1920, and between 1200 and 1350 px as 1280.
        screenWidth = wm.getDefaultDisplay().getWidth();
        Log.d("StalkerProtocol", "Width: " + screenWidth);
        if(screenWidth > 1850 && screenWidth < 2000)
            screenWidth = 1920;
        else if(screenWidth > 1200 && screenWidth < 1350)
            screenWidth = 1280;
        // The first EPG progress update runs after 1 s. After that, epgTimeTask posts itself every
        // 5 s.
        new Handler().postDelayed(epgTimeTask, 1000);
        progressBar = (SeekBar) findViewById(R.id.progressBar);
        progressBar.setProgress(0);
        progressBar.setMax(100);
        progressBar2 = (SeekBar) findViewById(R.id.progressBar2);
        progressBar2.setProgress(0);
        progressBar2.setMax(100);
        timeCalculator = new PlaybackTimeUtils();

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-mm-dd hh:mm:ss");
        surfaceView = (SurfaceView) findViewById(R.id.surfaceView);

        Log.d("StalkerProtocol", "onCreate: " + screenWidth * 9 / 16);
        epgCurProgram = findViewById(R.id.channel_full_epg_cur_program);
        epgCurProgramDesc = findViewById(R.id.channel_full_epg_cur_program_desc);
        epgLayout = findViewById(R.id.channel_full_epg_layout);
        epgLayout.setVisibility(View.GONE);
        sampleImage = (ImageView) findViewById(R.id.sample_img);
        categoryList = (ListView) findViewById(R.id.cat_list);
        channelGrid = (GridView) findViewById(R.id.chan_list);
        shortEpgList = (ListView) findViewById(R.id.short_epg);
        categoryList.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if ((keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) && (event.getAction() == KeyEvent.ACTION_DOWN)) {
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
        shortEpgAdapter = new ArrayAdapter<String>(this, R.layout.text_item11);
        shortEpgList.setAdapter(shortEpgAdapter);
        shortEpgList.setFocusable(false);
        viewingChannelText = (TextView) findViewById(R.id.viewing_channel_text);
        viewingProgramText = (TextView) findViewById(R.id.viewing_channel_program);
        viewingDescText = (TextView) findViewById(R.id.viewing_channel_desc);
        channelInfoLayout = (LinearLayout) findViewById(R.id.channel_info_layout);
        channelLogo = (ImageView) findViewById(R.id.channel_full_logo);
        channelFullName = (TextView) findViewById(R.id.channel_full_name);
        channelFullProgramText = (TextView) findViewById(R.id.channel_full_program);
        timeshiftLogo = (ImageView) findViewById(R.id.timeshift_logo);
        resolutionText = (TextView) findViewById(R.id.channel_resolution);
        currentProgramDateTime = (TextView) findViewById(R.id.current_program_date_time);
        nextProgramText = (TextView) findViewById(R.id.channel_next_full_program);
        nextProgramDateTime = findViewById(R.id.next_program_date_time);
        categoryText = findViewById(R.id.channels_full_category);
        curProgramDuration = (TextView) findViewById(R.id.cur_prog_duration);
        channelCountText = findViewById(R.id.channels_count);
        // The shared stores are cleared before any download, so this screen starts with empty
        // lists.
        AppState.categories.clear();
        Category.clearAll();
        Channel.clearAll();
        AppState.censoredByCategoryTitle.clear();
        // Updates the group label on each selection. From the second event on, it records the
        // position and hands the switch to groupChangeTask. A new chain is posted only when
        // sampleImage is hidden; while it shows, only the time is refreshed.
        categoryList.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                try {
                    TextView categoryName = (TextView) view.findViewById(R.id.cat_name);
                    if (categoryName != null && categoryText != null)
                        categoryText.setText("Group  |  " + categoryName.getText().toString());
                    if (categoryReady) {
                        groupPosition = i;
                        if (sampleImage.getVisibility() == View.VISIBLE)
                            groupChangeTime = SystemClock.uptimeMillis();
                        else {
                            groupLoaded = false;
                            new Handler().postDelayed(groupChangeTask, 100);
                            groupChangeTime = SystemClock.uptimeMillis();
                            sampleImage.setVisibility(View.VISIBLE);
                        }
                    }
                    categoryReady = true;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
        channelGrid.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if ((keyCode == KeyEvent.KEYCODE_DPAD_LEFT) && (event.getAction() == KeyEvent.ACTION_DOWN)) {
                    try {
                        if (channelGrid != null) {
                            int selectedPosition = channelGrid.getSelectedItemPosition();
                            // The grid has five columns; leaving the first column moves to the groups.
                            int end = selectedPosition % 5;
                            Log.d("StalkerProtocol", "onKey: " + end);
                            // For example, position 10 gives 0 and moves focus to the groups,
                            // while position 11 gives 1 and stays in the grid. Returning false
                            // lets the grid handle the key as well.
                            if (end == 0)
                                categoryList.requestFocus();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                return false;
            }
        });
        // In fullscreen a click only leaves fullscreen. Otherwise it sets selectedIndex and plays
        // the clicked channel, unless that channel is already the one playing.
        channelGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {

                try {
                    if (fullScreen) {
                        exitFullscreen();
                    } else {
                        if (blocked) return;
                        Channel channel;
                        if (inFavorites) {
                            channel = favoriteChannels.get(i);
                            selectedIndex = i;
                            if (channel != null && currentChannel != null && player != null) {
                                // A click on the playing channel does not restart it while a
                                // player exists. It enters
                                // fullscreen only when player.getPlaybackState() returns 3, so the first click
                                // plays in the preview and a second click goes fullscreen.
                                if ((currentChannel.number != null && currentChannel.number.equalsIgnoreCase(channel.number) && currentChannel.name.toLowerCase().contains(channel.name.toLowerCase()))
                                        || (currentChannel.name.equalsIgnoreCase(channel.name))) {
                                    if (player.getPlaybackState() == Player.STATE_READY)
                                        enterFullscreen();
                                    return;
                                }
                            }
                        } else {
                            channel = channelAdapter.group.channels.get(i);
                            selectedIndex = i;
                            // Same match as in the favourites branch: equal numbers with the
                            // playing name containing the clicked name, or equal names ignoring
                            // case.
                            if (channel != null && currentChannel != null && player != null) {
                                if ((currentChannel.number != null && currentChannel.number.equalsIgnoreCase(channel.number) && currentChannel.name.toLowerCase().contains(channel.name.toLowerCase()))
                                        || (currentChannel.name.equalsIgnoreCase(channel.name))) {
                                    if (player.getPlaybackState() == Player.STATE_READY)
                                        enterFullscreen();
                                    return;
                                }
                            }
                        }
                        showChannel(channel);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        surfaceView.clearFocus();
        surfaceView.setFocusable(false);
        // Clicking the video switches between the preview and fullscreen.
        surfaceView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (fullScreen == false) {
                    enterFullscreen();
                } else {
                    exitFullscreen();
                }
            }
        });

        // Each change of highlight starts a ShortEpgFetcher thread for that channel and updates
        // the "n / total" counter. A cell whose channel is not loaded yet throws inside, and the
        // outer catch handles it.
        channelGrid.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                try {
                    Channel channel;
                    channel = inFavorites ? favoriteChannels.get(i) : channelAdapter.group.channels.get(i);
                    selectedChannel = channel;
                    channelPosition = i + 1;
                    ShortEpgFetcher epgFetch = new ShortEpgFetcher(ExoGridTvPlayerActivity.this, "" + channel.id, channel);
                    new Thread(epgFetch).start();
                    try {
                        if (channelCountText != null) {
                            channelCountText.setText(channelPosition + " / " + channelCount);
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
        // The first queued item has a null group, so ChannelLoadTask fetches the category list
        // first.
        queueDownload(null, 0, 1);
        destroyed = false;
        // Whenever the status bar or the navigation bar comes back, hideSystemUi is called again
        // after 2 s.
        getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
            @Override
            public void onSystemUiVisibilityChange(int visibility) {
                if (((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0)
                        || ((visibility & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) == 0)) {
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            HomeActivity.hideSystemUi(ExoGridTvPlayerActivity.this);

                        }
                    }, 2000);
                }
            }
        });
    }

    /**
     * True until the first showChannelGroup call fills the category list.
     */
    public boolean initialGroup = true;
    public ChannelLoadTask channelLoadTask;
    /**
     * Pending page requests in order. The head is the request that is running or about to run.
     */
    public List<DownloadItem> downloadQueue = new ArrayList<>();

    /**
     * Appends a request unless an equal one is already queued, then tries to start the head.
     * Example: two grid cells on page 1 of the same group both call with (group, 1, 2); the second
     * call finds the first request and adds nothing.
     */
    public void queueDownload(Category group, int page, int pageSize) {
        DownloadItem item = new DownloadItem(group, page, pageSize);
        boolean found = false;
        for (DownloadItem dl : downloadQueue) {
            if (dl.equals(item)) {
                found = true;
                LogHelper.logWithValues("found same download item ", page, " ", pageSize, "downloads");
                break;
            }
        }
        if (!found) downloadQueue.add(item);
        processDownloads();
    }

    /**
     * Finishes a download on the UI thread. It updates the counter, creates the channel adapter on
     * first use (using the first category by default) or refreshes it, removes the finished
     * request, clears loading and starts the next one. When StalkerProtocol.lastError is nonzero
     * and no error dialog is showing, it shows a dialog whose dismissal closes the activity.
     */
    public void loadGroup(Category group) {
        // After onDestroy nothing is touched here, and the queue is left as it is.
        if (destroyed) return;
        try {
            if (channelCountText != null) {
                channelCountText.setText(channelPosition + " / " + channelCount);
            }
            if (channelAdapter == null) {
                if (group == null && !AppState.getCategories().isEmpty()) {
                    group = AppState.getCategories().get(0);
                }
                if (group != null) {
                    channelAdapter = new ChannelAdapter(this);
                    channelAdapter.group = group;
                    currentGroup = group;
                    channelGrid.setAdapter(channelAdapter);
                }
            } else {
                channelAdapter.notifyDataSetChanged();
                channelGrid.invalidate();
            }
            // The head is removed without checking which item finished. This holds because only
            // one task runs at a time.
            downloadQueue.remove(0);
            loading = false;
            processDownloads();
            // By operator precedence this reads as lastError == 0, or an error dialog exists and
            // is showing. In both cases no new dialog is built.
            if (StalkerProtocol.lastError == 0 || errorDialog != null && errorDialog.isShowing()) {
                return;
            }
            // AppConstants.noSelectionIndex 1 picks the expired-account text; any other value
            // gives the connection-error text.
            if (AppConstants.noSelectionIndex == 1) {
                errorDialog = new AlertDialog.Builder(this).create();
                errorDialog.setTitle("Account Expired");
                errorDialog.setMessage("Please contact your provider.\nOR \nExit dialog and go to main screen. press menu button and connect to your server again.");
                errorDialog.setButton(DialogInterface.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int i) {
                        dialog.cancel();
                    }
                });

                errorDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialogInterface) {
                        ExoGridTvPlayerActivity.this.finish();
                    }
                });
            } else {
                errorDialog = new AlertDialog.Builder(this).create();
                errorDialog.setTitle("Error ");
                errorDialog.setMessage("Please make sure that your device is properly connected to Internet.\nOR \nExit dialog and go to main screen. press menu button and connect to your server again.");
                errorDialog.setButton(DialogInterface.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int i) {
                        dialog.cancel();
                    }
                });

                errorDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialogInterface) {
                        ExoGridTvPlayerActivity.this.finish();
                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
        try {
            errorDialog.show();
        } catch (Exception ignored) {

        }
    }


    public boolean destroyed;

    /**
     * A queued load request. equals treats two null-group items as equal whatever their page.
     * Otherwise it needs the same group id, ignoring case, plus the same page and pageSize.
     */
    public class DownloadItem {
        public Category group;
        public int page;
        public int pageSize;

        public DownloadItem(Category group, int page, int pageSize) {
            this.group = group;
            this.page = page;
            this.pageSize = pageSize;
        }

        @Override
        public boolean equals(Object obj) {
            if (obj instanceof DownloadItem) {
                DownloadItem other = (DownloadItem) obj;
                if (other.group == null && group == null) {
                    return true;
                }
                return other.group != null && group != null
                        && other.group.id.equalsIgnoreCase(group.id)
                        && other.page == page && other.pageSize == pageSize;
            }
            return false;
        }
    }

    public AlertDialog errorDialog = null;

    /**
     * Marks the activity as destroyed so that loadGroup and epgTimeTask stop. It cancels the
     * running load with interruption, stops fetchThread if it is alive, and releases the player.
     */
    @Override
    public void onDestroy() {
        destroyed = true;
        if (channelLoadTask != null)
            channelLoadTask.cancel(true);
        channelLoadTask = null;
        if (fetchThread != null && fetchThread.isAlive())
            fetchThread.stop();
        fetchThread = null;
        releasePlayer();
        super.onDestroy();
    }

    public Thread fetchThread;



    public final void hideEpgLayout() {
        if (epgLayout != null) {
            epgLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Runs every 5 s from onCreate until destroy. When the first item's endTime text equals the
     * current minute, it fetches currentChannel's EPG again. It then updates both bars and the
     * duration label with the same arithmetic as updateEpg.
     */
    public Runnable epgTimeTask = new Runnable() {
        @Override
        public void run() {
            try {
                if (currentChannel != null) {
                    if (currentChannel.epg != null) {
                        if (!currentChannel.epg.items.isEmpty()) {
                            // Fetch epg again if endtime is current time.
                            Calendar calendar = Calendar.getInstance();
                            // The match compares text, for example endTime "09:00 PM" with the
                            // clock at 09:00 PM. Because the task runs every 5 s, several fetches
                            // can start within that minute.
                            if (currentChannel.epg.items.get(0).endTime.equalsIgnoreCase(timeFormat.format(calendar.getTime())))
                                new Thread(new EpgFetcher(ExoGridTvPlayerActivity.this, "" + currentChannel.id, currentChannel)).start();
                            startTimeText = String.valueOf(currentChannel.epg.items.get(0).startTime);
                            nowTimeText = timeFormat.format(calendar.getTime());
                            Date startTimeDate = timeFormat.parse(startTimeText);
                            Date nowTimeDate = timeFormat.parse(nowTimeText);
                            int percent;
                            if ((startTimeText.contains("PM") || startTimeText.contains("pm")) && (nowTimeText.contains("AM") || nowTimeText.contains("am")))// Checking for 12:00
                            {
                                long milliseconds = startTimeDate.getTime() - nowTimeDate.getTime();
                                int hours = (int) (milliseconds / (1000 * 60 * 60));
                                int mins = (int) (milliseconds / (1000 * 60)) % 60;
                                long secs = (int) (milliseconds / 1000) % 60;
                                String diff = hours + ":" + mins + ":" + secs;
                                long pastSeconds = LogHelper.wrapSeconds(TimeUnit.HOURS.toSeconds(hours), TimeUnit.MINUTES.toSeconds(mins), secs, 86400L);
                                durationMillis = currentChannel.epg.items.get(0).duration * 1000;
                                percent = timeCalculator.getPercent(pastSeconds * 1000L, durationMillis);
                                progressBar.setProgress(percent);
                            } else {
                                long milliseconds = nowTimeDate.getTime() - startTimeDate.getTime();
                                int hours = (int) (milliseconds / (1000 * 60 * 60));
                                int mins = (int) (milliseconds / (1000 * 60)) % 60;
                                long secs = (int) (milliseconds / 1000) % 60;
                                String diff = hours + ":" + mins + ":" + secs;
                                long seconds = TimeUnit.HOURS.toSeconds(hours) + TimeUnit.MINUTES.toSeconds(mins) + secs;
                                durationMillis = currentChannel.epg.items.get(0).duration * 1000;
                                percent = timeCalculator.getPercent(seconds * 1000L, durationMillis);
                                progressBar.setProgress(percent);
                            }
                            progressBar2.setProgress(percent);
                            if (curProgramDuration != null) {
                                curProgramDuration.setVisibility(View.VISIBLE);
                                curProgramDuration.setText(TimeUnit.MILLISECONDS.toMinutes(durationMillis) + " Min");
                            }
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Posting again happens even after an exception, so one bad EPG item does not stop the
            // updates.
            if (!destroyed)
                new Handler().postDelayed(epgTimeTask, 5000);
        }
    };
    /**
     * A 12-hour clock with an AM/PM marker, such as "08:45 PM". EPG start and end texts must use
     * this form for parsing and for the end-time match.
     */
    public SimpleDateFormat timeFormat = new SimpleDateFormat("hh:mm aa");

    /**
     * Releases the player whenever the screen leaves the foreground and sends the stop log. With
     * resumed false, a preparePlayer call in the meantime builds a source without loading it.
     */
    @Override
    public void onPause() {
        super.onPause();
        try {
            resumed = false;
            releasePlayer();
            FavoriteSyncTask syncTask = new FavoriteSyncTask();
            syncTask.execute();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Only allows preparing again. Playback restarts when something calls showChannel, such as the
     * TV-guide result.
     */
    @Override
    public void onResume() {
        super.onResume();
        resumed = true;
    }
}

/*
 * Plays radio channels listed in a grid, loading the list from one of two server kinds chosen by
 * AppConstants.serverType. For "stalker", onCreate calls queueDownload, dequeueDownload starts one
 * ChannelDownloadTask at a time, and the task's onPostExecute calls onMovieListDownloaded, which
 * attaches or refreshes ChannelListAdapter, removes the finished request and starts the next one.
 * The adapter itself queues further pages when the grid reaches rows that are not loaded yet.
 * Otherwise onCreate sends a Volley form POST whose listeners are built from this activity. Grid
 * clicks go to playChannel or playItem, and both release the current IjkMediaPlayer before
 * building a new one; playChannel may first resolve a temporary link on a TempLinkResolver thread,
 * which calls playStream back on the UI thread.
 */
package com.dallafen.masa2017;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

import app.ui.Category;
import app.ui.FormPostRequest;
import app.ui.RadioResponseListener;
import app.ui.RadioErrorListener;
import app.ui.StalkerProtocol;
import app.ui.AuthRunnable;
import app.ui.Channel;
import app.ui.AppState;
import app.ui.AppConstants;
import app.ui.model.ChannelItem;
import app.ui.PlaybackTimeUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

import tv.danmaku.ijk.media.player.IMediaPlayer;
import tv.danmaku.ijk.media.player.IjkMediaPlayer;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;

public class RadioPlayerActivity extends Activity {
    /**
     * Holds at most one player. Every play path stops, releases and nulls the old one before
     * creating a new one, and onPause and onStop release it. A null value means nothing is
     * playing, which progressUpdater checks before reading the position.
     */
    public IjkMediaPlayer mediaPlayer;
    public TextView positionView, channelNameView;
    public PlaybackTimeUtils timeFormatter;
    /**
     * Set only when onMovieListDownloaded first creates the adapter.
     */
    public Category selectedCategory;
    public GridView channelGrid;
    public HashMap<String, String> requestParams;
    private RequestQueue requestQueue;
    /**
     * Read by onCreate and openHomeIfNeeded; when true, both call HomeActivity.hideSystemUi.
     */
    public boolean returnToHome;

    /**
     * Stalker channels, appended by ChannelDownloadTask on its background thread. The grid click
     * handler indexes it directly by the clicked position.
     */
    public Vector<Channel> channels = new Vector<Channel>();
    /**
     * Items for the non-stalker path. onCreate clears it before the request, and the click handler
     * indexes it by position.
     */
    public Vector<ChannelItem> streamItems = new Vector<ChannelItem>();

    /**
     * Gates dequeueDownload so only one task runs at a time. dequeueDownload and the task set it
     * to true, and only onMovieListDownloaded sets it back to false before it starts the next
     * request.
     */
    public boolean downloadInProgress;


    public DisplayMetrics displayMetrics;
    /**
     * Static, so the rounded sizes that onCreate computes are shared by every instance and visible
     * to any code that reads them.
     */
    public static int screenHeight;
    public static int screenWidth;


    /**
     * Created when the activity is constructed on the main thread, so progressUpdater runs on the
     * UI thread and may touch positionView.
     */
    public Handler handler = new Handler();
    /**
     * Updates the position label once a second. It keeps rescheduling itself until onDestroy
     * removes its pending post, and exceptions are logged without stopping the chain.
     */
    public Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            try {
                if (mediaPlayer != null) {
                    long position = mediaPlayer.getCurrentPosition();
                    // PlaybackTimeUtils turns the player's position into the label text.
                    String positionStr = timeFormatter.formatTime(position);
                    positionView.setText(positionStr);
                }
                // isDestroyed is static, so it is shared by every instance of this activity.
                // onCreate resets it to false before the first tick runs, because posted runnables
                // only run after onCreate returns. onDestroy also removes the pending post, so a
                // new instance's reset cannot keep this one running.
                if (!isDestroyed) {
                    handler.postDelayed(this, 1000);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        displayMetrics = new DisplayMetrics();
        // getMetrics fills the object passed in; the density values are only logged.
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        Log.d("RadioPlayerActivity", "metrics density: " + displayMetrics.density);


        // Round the screen size to common resolutions.
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        // Heights from 1001 to 1399 become 1080, for example 1200 becomes 1080. Heights from 651
        // to 799 become 720, for example 736 becomes 720. Any other height, such as 1440, is kept
        // as reported.
        screenHeight = wm.getDefaultDisplay().getHeight();
        Log.d("RadioPlayerActivity", "Height: " + screenHeight);

        if (screenHeight >1000 && screenHeight < 1400){
            screenHeight = 1080;

        }else if (screenHeight >650 && screenHeight < 800){
            screenHeight = 720;

        }

        // Widths from 1851 to 1999 become 1920, and widths from 1201 to 1349 become 1280, so 1334
        // becomes 1280. Any other width is kept.
        screenWidth = wm.getDefaultDisplay().getWidth();
        Log.d("RadioPlayerActivity", "Width: " + screenWidth);

        if (screenWidth >1850 && screenWidth < 2000){
            screenWidth = 1920;

        }else if (screenWidth >1200 && screenWidth < 1350){
            screenWidth = 1280;

        }


        Log.d("RadioPlayerActivity", "onCreate: " + displayMetrics.densityDpi + " " + displayMetrics.density + " " +
                displayMetrics.widthPixels + " " + displayMetrics.heightPixels);

        // Must run before any findViewById below, or those lookups return null.
        setContentView(R.layout.activity_radio_player);

        try {
            // topLayout is assigned before the Glide load, so the target callbacks and the catch
            // block can set its background.
            topLayout = (RelativeLayout) findViewById(R.id.top_relative_layout);
            // Glide loads the drawable resource asynchronously. The solid setting color is shown
            // while loading and on failure, and the image replaces it when ready. onLoadCleared
            // leaves the background unchanged.
            Glide.with(this).load(Integer.valueOf(R.drawable.tv_back)).into(new CustomTarget() {
                @Override
                public void onResourceReady(Object obj, Transition transition) {
                    Drawable drawableObj = (Drawable) obj;
                    topLayout.setBackground(drawableObj);
                }

                @Override
                public void onLoadStarted(Drawable drawable) {
                    topLayout.setBackgroundColor(ContextCompat.getColor(RadioPlayerActivity.this, R.color.colorSettingBackground));
                }

                @Override
                public void onLoadFailed(Drawable drawable) {
                    topLayout.setBackgroundColor(ContextCompat.getColor(RadioPlayerActivity.this, R.color.colorSettingBackground));

                }

                @Override
                public void onLoadCleared(Drawable drawable) {

                }
            });

        }catch (Exception e){
            topLayout.setBackgroundColor(ContextCompat.getColor(this, R.color.colorSettingBackground));
            e.printStackTrace();
        }

        // Requests fullscreen and hides the action bar, so only the grid and the labels show.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().getDecorView().setSystemUiVisibility(8);
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }

        // Hides the system UI again when returnToHome is set, which is what openHomeIfNeeded also
        // does later.
        if (returnToHome) {
            HomeActivity.hideSystemUi(this);
        }

        channelGrid = findViewById(R.id.chan_list);
        positionView = findViewById(R.id.duration);
        channelNameView = findViewById(R.id.current_radio_channel);
        timeFormatter = new PlaybackTimeUtils();

        // Clear channels and categories.
        AppState.channels.clear();
        // getItem and getView compare positions against AppState.channels.size(), so entries left
        // from an earlier screen would be shown as loaded rows.
        AppState.categories.clear();
        Category.clearAll();
        Channel.clearAll();

        // Start the progress updater.
        handler.postDelayed(progressUpdater, 500);


        // Stalker clicks index channels, and other clicks index streamItems. Any exception, such
        // as an index past the end, is printed and the click is ignored.
        channelGrid.setOnItemClickListener(new GridView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                try {
                    if (AppConstants.serverType.equals("stalker")) {
                        Channel channelItem = channels.get(i);
                        playChannel(channelItem);
                    } else {
                        if (streamItems != null && !streamItems.isEmpty()) {
                            ChannelItem channelItem = streamItems.get(i);
                            if (channelItem != null) {
                                playItem(channelItem);
                            }
                        }
                    }

                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });
        channelGrid.setOnItemSelectedListener(new GridView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });

        if (AppConstants.serverType.equals("stalker")) {
            // A null category makes the task build the "All" category itself. The 0 and 1 pass
            // through DownloadRequest.fromIndex and toIndex to the task's pageStart and pageSize.
            queueDownload(null, 0, 1);
        } else {
            streamItems.clear();
            requestParams = new HashMap<>();
            requestParams.clear();
            requestParams.put("username", AppConstants.currentUsername);
            requestParams.put("password", AppConstants.currentPassword);
            requestParams.put("action", "get_live_streams");
            requestQueue = Volley.newRequestQueue(this);
            // The URL is AppConstants.expiryDateKey joined directly with
            // AppConstants.xtreamPlayerApiPath, with no separator added.
            FormPostRequest request = new FormPostRequest(this, Request.Method.POST, AppConstants.expiryDateKey + AppConstants.xtreamPlayerApiPath,
                    new RadioResponseListener(RadioPlayerActivity.this), new RadioErrorListener(RadioPlayerActivity.this));
            // Caching is off, so each opening of the screen asks the server again.
            request.setShouldCache(false);
            // Volley's DefaultRetryPolicy: a 10000 ms timeout and one retry. The multiplier 1.0
            // doubles the timeout, so the retry waits up to 20000 ms.
            request.setRetryPolicy(new DefaultRetryPolicy(10 * 1000, 1, 1.0f));
            // requestQueue is kept in a field so onDestroy can stop it.
            requestQueue.add(request);
        }


        // Clears the static flag that a previous instance's onDestroy may have left true;
        // onMovieListDownloaded returns early while it is set.
        isDestroyed = false;


        getWindow().getDecorView().setOnSystemUiVisibilityChangeListener
                (new View.OnSystemUiVisibilityChangeListener() {
                    @Override
                    public void onSystemUiVisibilityChange(int visibility) {
                        if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0
                                || (visibility & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) == 0) {
                            // Either the status bar or the navigation bar became visible.
                            // Hide them again after a delay.
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    openHomeIfNeeded(RadioPlayerActivity.this);
                                }
                            }, 2000);


                        }


                    }
                });
    }

    /**
     * Does nothing for a null item. It releases the old player first, so two streams never play at
     * once, then builds the stream URL from AppConstants and the item's streamId.
     */
    public final void playItem(ChannelItem mCurrentItem) {
        if (mCurrentItem != null) {
            try {
                if (mediaPlayer != null) {
                    mediaPlayer.stop();
                    mediaPlayer.release();
                    mediaPlayer = null;
                }

                // The stream URL is the base, then currentUsername, currentPassword and streamId,
                // joined by "/". For example, base/u/p/42.
                String playURl = AppConstants.serverUrl + "/" + AppConstants.currentUsername + "/" + AppConstants.currentPassword + "/" + mCurrentItem.streamId;
                mediaPlayer = new IjkMediaPlayer();
                mediaPlayer.setDataSource(this, Uri.parse(playURl));
                mediaPlayer.prepareAsync();
                mediaPlayer.start();
                // The name is shown right away, before preparation finishes.
                channelNameView.setText(mCurrentItem.name);

                // These listeners are attached after prepareAsync and start. Once prepared, an
                // info listener that returns true for every info event is installed.
                mediaPlayer.setOnPreparedListener(new IMediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(IMediaPlayer iMediaPlayer) {
                        iMediaPlayer.setOnInfoListener(new IMediaPlayer.OnInfoListener() {
                            @Override
                            public boolean onInfo(IMediaPlayer iMediaPlayer, int i, int i1) {
                                return true;
                            }
                        });

                    }

                });

                mediaPlayer.setOnCompletionListener(new IMediaPlayer.OnCompletionListener() {//Media Player onCompletion listener
                    @Override
                    public void onCompletion(IMediaPlayer iMediaPlayer) {
                    }
                });

                mediaPlayer.setOnErrorListener(new IMediaPlayer.OnErrorListener() { // Media player onError listener to show error occurred during media playing
                    @Override
                    public boolean onError(IMediaPlayer iMediaPlayer, int i, int i1) {
                        // On a playback error the user sees a short toast; the player is left for
                        // the next play call or for onPause to release.
                        Toast.makeText(RadioPlayerActivity.this, "Error while playing....", Toast.LENGTH_SHORT).show();
                        return false;


                    }
                });

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }


    public final void playChannel(Channel linkChannelClip) {


        if (linkChannelClip != null) {
            try {
                // The empty-string prefix turns the name into text even when it is null.
                Toast.makeText(this, "" + linkChannelClip.name, Toast.LENGTH_SHORT).show();
                String url = linkChannelClip.cmd;
                int urlStart = url.indexOf(" ");
                if (urlStart > 0) {
                    url = url.substring(urlStart + 1);
                }
                // Temporary-link channels are resolved on a separate thread and played later
                // through playStream. The current player keeps running until then, because this
                // branch returns before the release below.
                if (linkChannelClip.useHttpTmpLink) {
                    Log.d("Jorin", "Use temp link ");
                    resolverThread = new Thread(new TempLinkResolver(this, url, linkChannelClip));
                    resolverThread.start();
                    return;
                }

                if (mediaPlayer != null) {
                    mediaPlayer.stop();
                    mediaPlayer.release();
                    mediaPlayer = null;
                }
                // These two headers are sent with the stream request through setDataSource;
                // playStream sends the same pair.
                HashMap<String, String> addUserAgent = new HashMap<>();
                addUserAgent.put("User-Agent", "Mozilla/5.0 (QtEmbedded; U; Linux; C) AppleWebKit/533.3 (KHTML, like Gecko) MAG200 stbapp ver: 4 rev: 874 Mobile Safari/533.3");
                addUserAgent.put("X-User-Agent", "Model: MAG250; Link: Ethernet");
                mediaPlayer = new IjkMediaPlayer();
                mediaPlayer.setDataSource(this, Uri.parse(url), addUserAgent);
                mediaPlayer.prepareAsync();
                mediaPlayer.start();
                channelNameView.setText(linkChannelClip.name);

                // As in playItem, these listeners are attached after start, and the info listener
                // installed on preparation returns true for every event.
                mediaPlayer.setOnPreparedListener(new IMediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(IMediaPlayer iMediaPlayer) {
                        Log.d("RadioPlayerActivity", "onPrepared: called");
                        iMediaPlayer.setOnInfoListener(new IMediaPlayer.OnInfoListener() {
                            @Override
                            public boolean onInfo(IMediaPlayer iMediaPlayer, int i, int i1) { // Media Player Info check
                                if (i == 10002) {
                                    Log.d("RadioPlayerActivity", "onInfo: called  ");
                                }
                                return true;
                            }
                        });

                    }

                });

                mediaPlayer.setOnCompletionListener(new IMediaPlayer.OnCompletionListener() {//Media Player onCompletion listener
                    @Override
                    public void onCompletion(IMediaPlayer iMediaPlayer) {
                    }
                });

                mediaPlayer.setOnErrorListener(new IMediaPlayer.OnErrorListener() { // Media player onError listener to show error occurred during media playing
                    @Override
                    public boolean onError(IMediaPlayer iMediaPlayer, int i, int i1) {
                        Toast.makeText(RadioPlayerActivity.this, "Error while playing....", Toast.LENGTH_SHORT).show();
                        return false;
                    }
                });


            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

    }


    /**
     * Adds a request only if no equal one is already queued, then tries to start it. Rows that ask
     * for the same page repeatedly through getView and getItem add it only once while it is still
     * queued.
     */
    public void queueDownload(Category category, int pageStart, int pageSize) {


        DownloadRequest request = new DownloadRequest(category, pageStart, pageSize);
        boolean addRequest = true;
        // A linear scan using DownloadRequest.equals; no hashing is involved, so hashCode plays no
        // part.
        for (DownloadRequest request2 : downloadQueue) {


            if (request2.equals(request)) {
                addRequest = false;
                Log.d("downloads", "found same download item " + pageStart + " " + pageSize);
                break;
            }
        }
        if (addRequest) {
            downloadQueue.add(request);
        }

        Log.d("RadioPlayerActivity", "downloadMovieList: called");
        dequeueDownload();
    }


    /**
     * FIFO queue. The head is the request whose task is running, and it is removed only in
     * onMovieListDownloaded, so a duplicate of the running page is also detected.
     */
    public List<DownloadRequest> downloadQueue = new ArrayList<DownloadRequest>();
    /**
     * The most recently started task; onDestroy cancels it.
     */
    public ChannelDownloadTask downloadTask;

    public static boolean isDestroyed;

    /**
     * Starts the head request without removing it; onMovieListDownloaded removes it once its task
     * finishes.
     */
    public void dequeueDownload() {
        if (downloadQueue.isEmpty() || downloadInProgress) {
            return; // Nothing is queued, or one in progress.
        }
        // Dequeue the first download request.
        DownloadRequest request = downloadQueue.get(0);
        downloadInProgress = true;
        // Start a new download task for the request.
        if (downloadTask != null) {
            // An older task sees this flag at the end of its retry loop and leaves instead of
            // retrying again.
            downloadTask.stopRequested = true;
        }
        Log.d("RadioPlayerActivity", "dequeueDownload: ");
        // The request's fromIndex and toIndex become the task's pageStart and pageSize.
        downloadTask = new ChannelDownloadTask(this, request.category, request.fromIndex, request.toIndex);
        downloadTask.execute();
    }

    /**
     * Kept so a new error dialog is built only when none is showing.
     */
    public AlertDialog dialog = null;

    /**
     * Runs on the UI thread from onPostExecute. On the first successful call it builds the
     * adapter; later calls refresh the grid. It then pops the finished request, starts the next
     * one, and shows an error dialog if the last StalkerProtocol call left lastError nonzero.
     */
    public void onMovieListDownloaded(Category category) {
        if (isDestroyed) {
            return;
        }
        try {
            if (channelAdapter == null) { //First chunk of channels
                Log.d("RadioPlayerActivity", "onMovieListDownloaded: if");
                if (category == null && !AppState.getCategories().isEmpty()) { // Fall back to the first category.
                    category = AppState.getCategories().get(0);
                }
                // If there is still no category, the adapter stays null and the next call tries to
                // create it again.
                if (category != null) {
                    Log.d("RadioPlayerActivity", "onMovieListDownloaded: comes in else " + category.channels.size());
                    channelAdapter = new ChannelListAdapter(this);
                    channelAdapter.category = category;

                    selectedCategory = category;
                    channelGrid.setAdapter(channelAdapter);



                }
            } else {
                Log.d("RadioPlayerActivity", "onMovieListDownloaded: else");
                channelAdapter.notifyDataSetChanged();
                channelGrid.invalidate();
            }
            // The head is the request just handled, because dequeueDownload leaves it in place
            // while its task runs.
            downloadQueue.remove(0);
            downloadInProgress = false;
            // The next download starts before any error dialog is built.
            dequeueDownload();

            if (StalkerProtocol.lastError != 0 && !(dialog != null && dialog.isShowing())) {
                // AppConstants.noSelectionIndex chooses between the account message and the
                // connection message; both dialogs finish the activity when dismissed.
                if (AppConstants.noSelectionIndex == 1) {
                    dialog = new AlertDialog.Builder(this).create();
                    dialog.setTitle("Account Expired");
                    dialog.setMessage("Please contact your provider.\nOR \nExit dialog and go to servers option. and connect to your server again.");
                    dialog.setButton(AlertDialog.BUTTON_POSITIVE, "OK",
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int i) {
                                    // Canceling the dialog also dismisses it, so OK ends up in the
                                    // dismiss listener below, which calls finish.
                                    dialog.cancel();
                                }
                            });
                    dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {

                            finish();


                        }
                    });


                } else {
                    dialog = new AlertDialog.Builder(this).create();
                    dialog.setTitle("Error ");
                    dialog.setMessage("Please make sure that your device is properly connected to Internet.\nOR \nExit dialog and go to servers option. and connect to your server again.");
                    dialog.setButton(AlertDialog.BUTTON_POSITIVE, "OK",
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int i) {
                                    dialog.cancel();
                                }
                            });

                    dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {

                            finish();
                        }
                    });

                }
                try {
                    // Any exception from show is swallowed, so the activity keeps running without
                    // a dialog.
                    dialog.show();
                } catch (Exception e1) {
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }


    }


    /**
     * One queued page request; fromIndex and toIndex are passed to the task unchanged.
     */
    public class DownloadRequest {
        public Category category;
        public int fromIndex;
        public int toIndex;


        public DownloadRequest(Category mCategory, int fromIndex, int toIndex) {
            category = mCategory;
            this.fromIndex = fromIndex;
            this.toIndex = toIndex;

        }

        @Override
        public boolean equals(Object obj) {
            if (!(obj instanceof DownloadRequest)) {
                return false;
            }

            DownloadRequest request = (DownloadRequest) obj;



            if (request.category == null && this.category == null) {
                return true;
            } else if (request.category == null || this.category == null) {
                return false;
            } else if (!request.category.id.equalsIgnoreCase(this.category.id) || request.fromIndex != this.fromIndex || request.toIndex != this.toIndex) {
                return false;
            }

            return true;
        }

    }

    /**
     * Loads one page of radio channels off the UI thread. Whatever the outcome, onPostExecute
     * calls onMovieListDownloaded unless the task was canceled, since AsyncTask skips
     * onPostExecute after cancel.
     */
    public class ChannelDownloadTask extends AsyncTask<String, String, String> {
        public RadioPlayerActivity activity;
        public int pageStart;
        public int pageSize;
        public Category category;
        public boolean stopRequested;


        public ChannelDownloadTask(RadioPlayerActivity activity, Category file, int pageStart, int pageSize) {
            this.activity = activity;
            this.pageStart = pageStart;
            this.pageSize = pageSize;
            this.category = file;

        }

        @Override
        public String doInBackground(String... params) {
            try {
                // Also set here, so the flag is true even when the task is started from somewhere
                // other than dequeueDownload.
                activity.downloadInProgress = true;
                boolean run = false;
                int retries = 0;
                Log.d("RadioPlayerActivity", "doInBackground: called");
                do {
                    // Runs on the first pass when no token exists, and on every pass after a 403.
                    if (run || AuthRunnable.authToken == null) {
                        Log.d("RadioPlayerActivity", "doInBackground: inside ");
                        AuthRunnable.authToken = StalkerProtocol.handshake(AuthRunnable.portalMac, AuthRunnable.currentHost());
                        int profile = StalkerProtocol.getProfile(AuthRunnable.portalMac, AuthRunnable.currentHost(), AuthRunnable.authToken, activity);
                        if (profile == 2 &&
                                AuthRunnable.hostConfig.useCredentials) {
                            // Try auth.
                            if (!StalkerProtocol.doAuth(AuthRunnable.portalMac, AuthRunnable.currentHost(),
                                    AuthRunnable.authToken,
                                    AuthRunnable.hostConfig.username,
                                    AuthRunnable.hostConfig.password)
                                    || StalkerProtocol.getProfile(AuthRunnable.portalMac, AuthRunnable.currentHost(), AuthRunnable.authToken, activity) != 0) {
                                AuthRunnable.authToken = null;
                                return null;
                            }
                        } else if (profile != 0) {
                            AuthRunnable.authToken = null;
                            return null;
                        }
                    }
                    if (category == null) {
                        Vector<Category> categories = new Vector<Category>();

                            // A fresh "All" category with id "*" is registered on each
                            // null-category run; the adapter's "*" checks switch it to reading
                            // AppState.channels.
                            final Category allCategory = new Category();
                            allCategory.id = "*";
                            allCategory.alias = "All";
                            allCategory.title = "All";
                            Category.byTitle.put(allCategory.title, allCategory);
                            Category.byId.put(allCategory.id, allCategory);
                            categories.add(allCategory);



                        if (!categories.isEmpty()) {

                            AppState.addCategories(categories, RadioPlayerActivity.this);
                            // onProgressUpdate is empty, so this only posts a no-op to the UI
                            // thread.
                            publishProgress(params);



                            Vector<Channel> mCatItems = StalkerProtocol.getRadioChannels(AuthRunnable.portalMac, AuthRunnable.currentHost(), AuthRunnable.authToken, categories.get(0), pageStart, pageSize);
                            // retries is incremented before the test: the first 403 gives 1 < 3
                            // and the second gives 2 < 3, so both retry, and the third gives 3 <
                            // 3, so it stops. That allows at most three fetches.
                            if (StalkerProtocol.lastError == 403 && ++retries < 3) { // HTTP 403 FORBIDDEN needs re-handshake.
                                run = true;
                            } else {
                                run = false;
                            }
                            if (run) {
                                // continue in a do-while jumps to the loop condition, so the retry
                                // happens only if stopRequested is still false.
                                continue;
                            }

                            // Vector methods are synchronized, so this append from the background
                            // thread does not interleave with other single calls on the vector.
                            channels.addAll(mCatItems);
                            Log.d("RadioPlayerActivity", "doInBackground: if " + channels.size());
                            AppState.addItems(mCatItems);
                            return null;
                        }
                    } else {

                        Vector<Channel> categories = StalkerProtocol.getRadioChannels(AuthRunnable.portalMac, AuthRunnable.currentHost(), AuthRunnable.authToken, category, pageStart, pageSize);
                        channels.addAll(categories);

                        Log.d("RadioPlayerActivity", "doInBackground: else " + channels.size() + " " + category.title);
                        // Only a category titled "ALL", ignoring case, adds its channels to
                        // AppState.
                        if (category.title.equalsIgnoreCase("ALL")) {
                            AppState.addItems(categories);
                        }

                    }
                } while (run && !stopRequested);
                return null;
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return null;
        }

        @Override
        public void onProgressUpdate(String... values) {
        }


        @Override
        public void onPostExecute(String result) {

            // Passes the task's own category, which is still null for the first request, so
            // onMovieListDownloaded falls back to the first AppState category.
            activity.onMovieListDownloaded(category);
        }
    }

    /**
     * Also works as a liveness flag: the resolver's UI callback plays only while this is non-null,
     * and onDestroy sets it to null.
     */
    public Thread resolverThread;

    /**
     * Resolves a temporary stream link with the same authentication steps as ChannelDownloadTask,
     * then hands the result to playStream on the UI thread.
     */
    public class TempLinkResolver implements Runnable {
        public RadioPlayerActivity activity;
        public String resolvedUrl;
        public String originalUrl;
        public Channel channel;

        public TempLinkResolver(RadioPlayerActivity activity, String originalUrl, Channel channel) {
            this.activity = activity;
            this.originalUrl = originalUrl;
            this.channel = channel;

        }

        /**
         * resolvedUrl starts as "". If authentication fails, the loop breaks before
         * createChannelLink, and playStream still receives whatever an earlier pass stored. Since
         * retries must stay below 2, a 403 gives one retry, so there are at most two
         * createChannelLink calls.
         */
        @Override
        public void run() {
            resolvedUrl = "";
            boolean run = false;
            int retries = 0;
            do {
                if (run || AuthRunnable.authToken == null) {
                    AuthRunnable.authToken = StalkerProtocol.handshake(AuthRunnable.portalMac, AuthRunnable.currentHost());
                    int profile = StalkerProtocol.getProfile(AuthRunnable.portalMac, AuthRunnable.currentHost(), AuthRunnable.authToken, activity);
                    if (profile == 2 &&
                            AuthRunnable.hostConfig.useCredentials) {
                        // Try auth.
                        if (!StalkerProtocol.doAuth(AuthRunnable.portalMac, AuthRunnable.currentHost(),
                                AuthRunnable.authToken,
                                AuthRunnable.hostConfig.username,
                                AuthRunnable.hostConfig.password)
                                || StalkerProtocol.getProfile(AuthRunnable.portalMac, AuthRunnable.currentHost(), AuthRunnable.authToken, activity) != 0) {
                            AuthRunnable.authToken = null;
                            break;
                        }
                    } else if (profile != 0) {
                        AuthRunnable.authToken = null;
                        break;
                    }
                }
                resolvedUrl = StalkerProtocol.createChannelLink(AuthRunnable.portalMac, AuthRunnable.currentHost(), AuthRunnable.authToken, originalUrl);
                if (StalkerProtocol.lastError == 403 && ++retries < 2) { // HTTP 403 FORBIDDEN needs re-handshake.
                    run = true;
                } else {
                    run = false;
                }
            } while (run);
            // Post back to the UI thread.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (activity.resolverThread != null) {
                        activity.playStream(channel, resolvedUrl);
                    }
                }
            });
        }
    }

    /**
     * If the last StalkerProtocol call left lastError nonzero, shows a "Please try later" dialog
     * and keeps the current player. Otherwise it replaces the player with the resolved URL and
     * sends the same headers as playChannel.
     */
    public void playStream(Channel channel, String streamUrl) {
        if (StalkerProtocol.lastError != 0) {
            AlertDialog alert = new AlertDialog.Builder(this).create();
            alert.setTitle("Error");
            alert.setMessage("Please try later");
            alert.setButton(AlertDialog.BUTTON_POSITIVE, "OK",
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int i) {

                        }
                    });

            // The OK button's empty handler still closes the dialog. Dismissal then hides the
            // system UI again on API 21 and up, if returnToHome is set.
            alert.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    if (Build.VERSION.SDK_INT >= 21) {
                        openHomeIfNeeded(RadioPlayerActivity.this);
                    }
                }
            });


            try {
                alert.show();
            } catch (Exception e) {
            }
            return;
        }
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }
        try {
            HashMap<String, String> addUserAgent = new HashMap<>();
            addUserAgent.put("User-Agent", "Mozilla/5.0 (QtEmbedded; U; Linux; C) AppleWebKit/533.3 (KHTML, like Gecko) MAG200 stbapp ver: 4 rev: 874 Mobile Safari/533.3");
            addUserAgent.put("X-User-Agent", "Model: MAG250; Link: Ethernet");
            mediaPlayer = new IjkMediaPlayer();
            mediaPlayer.setDataSource(this, Uri.parse(streamUrl), addUserAgent);
            mediaPlayer.prepareAsync();
            mediaPlayer.start();
            channelNameView.setText(channel.name);

            mediaPlayer.setOnPreparedListener(new IMediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(IMediaPlayer iMediaPlayer) {
                    iMediaPlayer.setOnInfoListener(new IMediaPlayer.OnInfoListener() {
                        @Override
                        public boolean onInfo(IMediaPlayer iMediaPlayer, int i, int i1) {
                            return true;
                        }
                    });

                }

            });

            mediaPlayer.setOnCompletionListener(new IMediaPlayer.OnCompletionListener() {//Media Player onCompletion listener
                @Override
                public void onCompletion(IMediaPlayer iMediaPlayer) {
                }
            });

            mediaPlayer.setOnErrorListener(new IMediaPlayer.OnErrorListener() { // Media player onError listener to show error occurred during media playing
                @Override
                public boolean onError(IMediaPlayer iMediaPlayer, int i, int i1) {
                    Toast.makeText(RadioPlayerActivity.this, "Error while playing....", Toast.LENGTH_SHORT).show();
                    return false;
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public ChannelListAdapter channelAdapter;
    public RelativeLayout topLayout;

    /**
     * Shows the category's channels. The count comes from category.totalItems, and unloaded
     * positions trigger page downloads.
     */
    public class ChannelListAdapter extends BaseAdapter {
        public int lastItemId = -1;
        public LayoutInflater inflater;
        public Category category;

        public ChannelListAdapter(Context context) {
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public long getItemId(int position) {
            lastItemId = position;
            return position;
        }

        @Override
        public Object getItem(int position) {
            if (position < 0) {
                return null;
            }
            Vector<Channel> items;
            if (category.id.equalsIgnoreCase("*")) {
                // Positions past what is loaded but below category.totalItems show a placeholder and
                // queue the page that holds them. For example, with rowLimit 14, position 30 gives
                // page 30 / 14 = 2, so (category, 2, 3) is queued.
                if (position >= AppState.channels.size() && position < category.totalItems) {
                    int idx = position / category.rowLimit;
                    Log.d("RadioPlayerActivity", "getItem: if " + idx);
                    queueDownload(category, idx, idx + 1);
                    return null;
                }
                items = AppState.channels;

            } else {
                if (position >= category.channels.size() && position < category.totalItems) {
                    int idx = position / category.rowLimit;
                    Log.d("RadioPlayerActivity", "getItem: another if " + idx);
                    queueDownload(category, idx, idx + 1);


                    return null;
                }
                items = category.channels;

            }
            return items.get(position);
        }


        @Override
        public int getCount() {
            // category.totalItems is the total count, so the grid can be longer than what is loaded
            // so far.
            return category.totalItems;
        }

        @Override
        public View getView(int position, View viewCell, ViewGroup group) {
            // A new cell is inflated only when no recycled one is given. Every path below sets the
            // text, so a reused cell never keeps an old name.
            if (viewCell == null) {
                viewCell = inflater.inflate(R.layout.text_item_radio, group, false);
            }
            TextView tv = (TextView) viewCell.findViewById(R.id.chan_name);


            Vector<Channel> items;

            if (category.id.equalsIgnoreCase("*")) {
                if (position >= AppState.channels.size() && position < category.totalItems) {
                    // With an assumed rowLimit of 20, position 45 gives idx 2, so (category, 2, 3)
                    // is queued and the cell shows "Loading..." until a later refresh.
                    int idx = position / category.rowLimit;
                    Log.d("RadioPlayerActivity", "getView: if " + position + " " + category.rowLimit);
                    queueDownload(category, idx, idx + 1);
                    tv.setText("Loading...");
                    return viewCell;
                }
                items = AppState.channels;

            } else {
                if (position >= category.channels.size() && position < category.totalItems) {
                    int idx = position / category.rowLimit;
                    Log.d("RadioPlayerActivity", "getView: else " + idx);
                    queueDownload(category, idx, idx + 1);
                    tv.setText("Loading...");

                    return viewCell;
                }
                items = category.channels;
            }
            // Reached only for loaded positions, because getCount keeps positions below totalItems
            // and the branch above catches the rest.
            Channel item = items.get(position);
            tv.setText(item.name);
            return viewCell;
        }
    }


    /**
     * Static, so delayed runnables and dialogs can call it with the activity they captured. It
     * acts only when returnToHome is set.
     */
    public static void openHomeIfNeeded(RadioPlayerActivity mActivity) {
        if (mActivity.returnToHome) {
            HomeActivity.hideSystemUi(mActivity);
        }

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Sets the static flag first so callbacks still in flight stop acting, removes the pending
     * progress tick, and cancels the task. It interrupts and nulls the resolver thread, so its
     * posted runnable skips playStream, then stops the Volley queue.
     */
    @Override
    public void onDestroy() {


        isDestroyed = true;
        handler.removeCallbacks(progressUpdater);
        if (downloadTask != null) {
            downloadTask.cancel(true);
        }
        downloadTask = null;
        if (resolverThread != null && resolverThread.isAlive()) {
            resolverThread.interrupt();
        }
        resolverThread = null;
        if (requestQueue != null) {
            requestQueue.stop();
        }
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        try {
            if (mediaPlayer != null) {
                mediaPlayer.stop();
                mediaPlayer.release();
                mediaPlayer = null;
            }
        } catch (Exception e) {

        }
    }

    @Override
    public void onStop() {
        super.onStop();
        try {
            if (mediaPlayer != null) {
                mediaPlayer.stop();
                mediaPlayer.release();
                mediaPlayer = null;
            }

        } catch (Exception e) {
        }
    }
}

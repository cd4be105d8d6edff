/*
 * Shows VOD categories and their items from a portal reached through StalkerProtocol, and opens
 * detail or player screens for the chosen item. Loading runs one request at a time from
 * downloadQueue. queueDownload appends a DownloadRequest, and startNextDownload runs a
 * CategoryLoader for the head of the queue. The loader's onPostExecute calls showCategory, which
 * removes the head, clears loading and starts the next request. ChannelAdapter reports a
 * category's full total and queues the page behind any row not yet loaded. Searches reuse the
 * single searchResults object, flagged checked, and the background paths share the static
 * AuthRunnable token and StalkerProtocol.lastError.
 */
package com.dallafen.masa2017;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import app.ui.AppConstants;
import app.ui.AuthRunnable;
import app.ui.Category;
import app.ui.Category2;
import app.ui.CategoryListAdapter;
import app.ui.Channel;
import app.ui.DateHelper;
import app.ui.AppState;
import app.ui.Marker;
import app.ui.MarkerInterface;
import app.ui.Movie;
import app.ui.PinDialogCallback;
import app.ui.SearchFocusListener;
import app.ui.StalkerProtocol;
import app.ui.UnlockDialog;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import java.lang.reflect.Field;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

/**
 * Acts as the PIN callback for UnlockDialog through onSubmit and onCancel, and as the query
 * listener of its own SearchView.
 */
public class MoviesActivity extends Activity implements PinDialogCallback, MarkerInterface, SearchView.OnQueryTextListener, Marker{

    /**
     * onDestroy stops this thread if it is still alive and then clears the field.
     */
    public Thread worker;
    /**
     * Set in onDestroy. It ends the pollRunnable loop and turns showCategory into a no-op.
     */
    public boolean destroyed;
    public static boolean sInitialized;

    public TextView titleView;
    public ImageView logoView;
    public ListView categoryList;
    public ListView channelList;

    /**
     * Position of the last category clicked in categoryList. The detail activities receive it as
     * "catIndex".
     */
    public int selectedCategory;

    /**
     * True from the moment startNextDownload launches a loader until showCategory handles its
     * result. While it is true, startNextDownload does nothing, so at most one CategoryLoader is
     * started from the queue at a time.
     */
    public boolean loading;

    public ChannelAdapter channelAdapter;
    /**
     * Locked item waiting for its PIN. onSubmit consumes it and onCancel drops it.
     */
    public Movie pendingItem;
    public SearchView searchView;
    public static String searchQuery = "";

    /**
     * Current link resolver. Back and onDestroy set its cancelled flag so that it never posts
     * playItem.
     */
    public StreamResolver resolver;
    public CategoryLoader loadTask;

    /**
     * Text search term with spaces encoded. It is non-null only for queries whose length is not
     * one.
     */
    public String searchText = null;
    /**
     * Single-character query used for a name search. It is null whenever searchText is set.
     */
    public String searchLetter = null;
    public DateHelper dateHelper;

    /**
     * Resolves a playable link for one item on a plain thread, then hands the link to playItem on
     * the UI thread.
     */
    public class StreamResolver implements Runnable {
        public Movie item;
        public MoviesActivity activity;
        public String resolvedUrl;
        public boolean cancelled;

        public StreamResolver(MoviesActivity activity, String url, Movie item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public void run() {
            // Stays empty if authentication fails, and playItem then falls back to item.cmd.
            resolvedUrl = "";
            boolean retry = false;
            // Counts link attempts so that a repeated 403 ends the loop.
            int ntry = 0;
            do {
                // A retry after a 403 forces a fresh handshake.
                if (retry || AuthRunnable.authToken == null) {
                    AuthRunnable.authToken = StalkerProtocol.handshake(AuthRunnable.portalMac, AuthRunnable.currentHost());
                    String token = AuthRunnable.authToken;
                    int authRes = StalkerProtocol.getProfile(AuthRunnable.portalMac, AuthRunnable.currentHost(), token, activity);
                    // A profile result of 2 with stored credentials triggers a login followed by a
                    // second profile check on the same token.
                    if (authRes == 2 && AuthRunnable.hostConfig.useCredentials) {
                        if (StalkerProtocol.doAuth(AuthRunnable.portalMac, AuthRunnable.currentHost(), token, AuthRunnable.hostConfig.username, AuthRunnable.hostConfig.password)) {
                            authRes = StalkerProtocol.getProfile(AuthRunnable.portalMac, AuthRunnable.currentHost(), token, activity);
                        }
                    }
                    // A nonzero result after the optional login ends the loop without a link.
                    // Clearing the token makes the next caller handshake again.
                    if (authRes != 0) {
                        AuthRunnable.authToken = null;
                        break;
                    }
                }
                String fileDesc = item.note;
                // Full stream URLs are swapped for a portal path built from the item id. For id 42
                // the portal is sent "/media/42.mpg", and any other cmd is sent unchanged.
                String cmd = (item.cmd.startsWith("http://") || item.cmd.startsWith("https://") || item.cmd.startsWith("rtmp://") || item.cmd.startsWith("rtsp://")) ? "/media/" + item.id + ".mpg" : item.cmd;
                this.resolvedUrl = StalkerProtocol.createVodLinkShort(AuthRunnable.portalMac, AuthRunnable.currentHost(), AuthRunnable.authToken, cmd, fileDesc, "");
                // On the first 403, ntry becomes 1 and the loop retries. On a second 403 it
                // becomes 2 and the loop stops, so at most two link requests are made.
                retry = StalkerProtocol.lastError == 403 && ++ntry < 2;
            } while (retry && !cancelled);
            // Checked only after the loop, so a cancelled resolver finishes its network calls but
            // never opens the player.
            if (cancelled) {
                return;
            }
            // playItem shows dialogs and starts activities, so it has to run on the UI thread.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    activity.playItem(item, resolvedUrl);
                }
            });
        }
    }

    /**
     * Entry point for the loader thread. The items go into the shared searchResults object under its
     * lock.
     */
    public static void pushVideos(MoviesActivity owner, Vector videos) {
        owner.addVideos(videos);
    }

    /**
     * Opens the player for a resolved link, or shows an error dialog when the last portal call
     * left a nonzero lastError.
     */
    public void playItem(Movie item, String url) {
        // lastError is global and reflects the most recent StalkerProtocol call on any thread.
        if (StalkerProtocol.lastError != 0) {
            AlertDialog dialog;
            DialogInterface.OnDismissListener listener;
            if (AppConstants.noSelectionIndex == 1) {
                dialog = new AlertDialog.Builder(this).create();
                dialog.setTitle("Error");
                dialog.setMessage("Cannot Play at this time. please try later.");
                dialog.setButton(-1, "OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface paramDialogInterface, int paramInt) {
                        paramDialogInterface.cancel();
                    }
                });
                listener = new DialogInterface.OnDismissListener() {
                    public void onDismiss(DialogInterface paramDialogInterface) {
                    }
                };
            } else {
                dialog = new AlertDialog.Builder(this).create();
                dialog.setTitle("Error");
                dialog.setMessage("Cannot Play at this time. please try later.");
                dialog.setButton(-1, "OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface paramDialogInterface, int paramInt) {
                        paramDialogInterface.cancel();
                    }
                });
                listener = new DialogInterface.OnDismissListener() {
                    public void onDismiss(DialogInterface paramDialogInterface) {
                    }
                };
            }
            dialog.setOnDismissListener(listener);
            // show can throw if the activity window has gone away. The exception is ignored and
            // nothing is played.
            try {
                dialog.show();
            } catch (Exception e) {
            }
            return;
        }
        // A null or empty link, as left by a failed resolver, falls back to the item's own cmd.
        String link = (url == null || url.isEmpty()) ? item.cmd : url;
        Log.d("Rowan", "go to player...");
        // The item's actors text is passed as the player's description, with request code 0.
        openPlayer(link, item.actors, item.logo, item.name, 0);
    }

    /**
     * Passes the stream and display data to PlayerActivity as extras. onActivityResult only logs
     * the outcome.
     */
    public void openPlayer(String url, String description, String logo, String name, int requestCode) {
        Intent intent = new Intent(this, PlayerActivity.class);
        intent.putExtra("url", url);
        intent.putExtra("description", description);
        intent.putExtra("logo", logo);
        intent.putExtra("name", name);
        startActivityForResult(intent, requestCode);
    }

    @Override
    public void onSubmit(String value) {
        // The PIN check is case-insensitive here.
        if (value.equalsIgnoreCase(StalkerProtocol.parentPassword)) {
            // Items that need a link start a StreamResolver thread. pendingItem is kept because
            // the return skips the clearing below.
            if (this.pendingItem.needsLinkCreation()) {
                updateUiFlags();
                String[] parts = this.pendingItem.cmd.split(" ");
                String url = parts[parts.length - 1];
                this.resolver = new StreamResolver(this, url, this.pendingItem);
                new Thread(this.resolver).start();
                return;
            } else {
                // Items that need no link play their cmd directly.
                openPlayer(this.pendingItem.cmd, this.pendingItem.actors, this.pendingItem.logo, this.pendingItem.name, 0);
            }
        }
        // Reached after a direct play or a wrong PIN, so a wrong PIN silently drops the pending
        // item.
        this.pendingItem = null;
    }

    @Override
    public void onCancel() {
        this.pendingItem = null;
    }

    /**
     * One queued load: a category (null means the category list), a page and a third range
     * argument passed on to the loader.
     */
    public class DownloadRequest {
        public Category2 category;
        public int page;
        public int pageSize;

        public DownloadRequest(Category2 category, int page, int pageSize) {
            this.category = category;
            this.page = page;
            this.pageSize = pageSize;
        }

        @Override
        public boolean equals(Object obj) {
            if (obj instanceof DownloadRequest) {
                DownloadRequest other = (DownloadRequest) obj;
                // Two category-list requests count as equal whatever their page values, so a
                // second list load is never queued.
                if (other.category == null && this.category == null) {
                    return true;
                }
                // Otherwise the requests must match on checked flag, id (ignoring case), page and
                // pageSize.
                if (other.category == null || this.category == null || other.category.checked != this.category.checked || !other.category.id.equalsIgnoreCase(this.category.id) || other.page != this.page || other.pageSize != this.pageSize) {
                    return false;
                }
                return true;
            }
            return false;
        }
    }

    /**
     * Single shared search container. Loader threads append to its items, and the UI reads them,
     * so item changes are made under its lock.
     */
    public Category2 searchResults = new Category2();
    /**
     * Head entry is the request being loaded while loading is true. showCategory removes it when
     * the result arrives.
     */
    public List<DownloadRequest> downloadQueue = new ArrayList<>();
    /**
     * True until the first category list arrives. Category clicks are ignored while it is set.
     */
    public boolean firstLoad = true;

    /**
     * Starts a search over the adapter's current category, using a name search when name is given
     * and a text search otherwise.
     */
    public void setSearchQuery(String query, String name) {
        // "star wars" with a null name gives searchText "star%20wars". A call with name "s" sets
        // searchText to null and searchLetter to "s".
        this.searchText = name == null ? query.replaceAll(" ", "%20") : null;
        this.searchLetter = name;
        // channelAdapter must already exist. Before the first category is shown this throws, and
        // onQueryTextChange catches it.
        Category category = this.channelAdapter.category;
        // A loader still running an earlier search is flagged so its results are not pushed into
        // the cleared list.
        if (this.loadTask != null && this.loadTask.category != null && this.loadTask.category.checked) {
            this.loadTask.cancelled = true;
        }
        refreshQueue();
        MoviesActivity moviesActivity = this;
        moviesActivity.searchResults.update(category.id, category.title, category.alias);
        // checked marks the shared searchResults object as a search result. This makes the loader
        // take the search branch and the adapters read its items.
        moviesActivity.searchResults.checked = true;
        // Page 0 with pageSize 0 marks a search request. queueDownload relies on this to let a new
        // search queue behind a running one.
        moviesActivity.queueDownload(moviesActivity.searchResults, 0, 0);
    }

    /**
     * Handles a finished load on the UI thread, advances the queue and reports a failed last call
     * with a dialog that closes the activity.
     */
    public void showCategory(Category2 category) {
        if (this.destroyed) {
            return;
        }
        try {
            if (this.channelAdapter != null) {
                // A search result replaces the adapter's category, but only when the adapter is
                // not already showing a checked category.
                if (category != null && category.checked && !this.channelAdapter.category.checked) {
                    this.channelAdapter.category = category;
                }
                this.channelAdapter.notifyDataSetChanged();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    this.channelList.invalidate();
                }
            } else {
                // A category-list load passes null. The first category name then becomes the
                // initial selection.
                if (category == null && !AppState.getMovieNames().isEmpty()) {
                    category = Category2.getByTitle(AppState.getMovieNames().get(0));
                }
                if (category != null) {
                    this.channelAdapter = new ChannelAdapter(this);
                    this.channelAdapter.category = category;
                    this.channelList.setAdapter(channelAdapter);
                }
            }
            // Assumes the head of the queue is the request that just finished. Any request queued
            // meanwhile moves to the front and is started next.
            this.downloadQueue.remove(0);
            this.loading = false;
            applyUiFlags();
            startNextDownload();
            // No dialog is shown when the last call succeeded or one is already on screen, so
            // repeated failures do not stack dialogs.
            if (StalkerProtocol.lastError == 0 || (this.statusDialog != null && this.statusDialog.isShowing())) {
                return;
            }
            // AppConstants.noSelectionIndex chooses between the expired-account text and the
            // connection text. Dismissing either dialog finishes the activity.
            if (AppConstants.noSelectionIndex == 1) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                this.statusDialog = builder.create();
                this.statusDialog.setTitle("Account Expired");
                String mgstring="Please contact your provider." + "\n" + "OR " + "\n" + "Exit dialog and go to servers option. and connect to your server again.";
                this.statusDialog.setMessage(mgstring);
                this.statusDialog.setButton(-1, "OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface paramDialogInterface, int paramInt) {
                        paramDialogInterface.cancel();
                    }
                });
                this.statusDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    public void onDismiss(DialogInterface paramDialogInterface) {
                        finish();
                    }
                });
            } else {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                this.statusDialog = builder.create();
                this.statusDialog.setTitle("Error");
                String mgstring="Please make sure that your device is properly connected to Internet." + "\n" + "OR " + "\n" + "Exit dialog and go to servers option. and connect to your server again.";
                this.statusDialog.setMessage(mgstring);
                this.statusDialog.setButton(-1, "OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface paramDialogInterface, int paramInt) {
                        paramDialogInterface.cancel();
                    }
                });
                this.statusDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    public void onDismiss(DialogInterface paramDialogInterface) {
                        finish();
                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
        // Shown outside the first try so that a failure to show does not skip the queue handling
        // above.
        try {
            this.statusDialog.show();
        } catch (Exception localException) {
        }
    }

    /**
     * Appends search results to searchResults and skips locked items. A null result adds nothing.
     */
    public final void addVideos(Vector<Movie> videos) {
        // Loaders pass the portal result straight through, so an empty or failed fetch may arrive
        // as null.
        if (videos == null) {
            return;
        }
        MoviesActivity activity = this;
        // The loader already holds this lock when it calls pushVideos. Java monitors are
        // reentrant, so the nested lock does not block.
        synchronized (this.searchResults) {
            Iterator<Movie> iterator = videos.iterator();
            while (iterator.hasNext()) {
                Channel channel = iterator.next();
                if (!channel.locked) {
                    ((Vector) activity.searchResults.items).add(channel);
                }
            }
            return;
        }
    }

    /**
     * Empties searchResults under its lock so that a loader appending at the same time cannot
     * interleave with the clear.
     */
    public final void refreshQueue() {
        MoviesActivity activity = this;
        synchronized (activity.searchResults) {
            activity.searchResults.clearItems();
            return;
        }
    }

    /**
     * Keeps the one error dialog that showCategory checks before creating another.
     */
    public AlertDialog statusDialog = null;

    /**
     * A request equal to one already queued, other than a running search, is not added again.
     * startNextDownload still runs, so an idle queue resumes.
     */
    public void queueDownload(Category2 category, int page, int pageSize) {
        boolean found = false;
        DownloadRequest req = new DownloadRequest(category, page, pageSize);
        Iterator<DownloadRequest> iterator = this.downloadQueue.iterator();
        while (iterator.hasNext()) {
            DownloadRequest next = iterator.next();
            // While a search is running, the head request equals any new search because both use
            // searchResults with page 0 and pageSize 0. That match is skipped, so the new query
            // queues behind it. A search already waiting further back still counts, which keeps at
            // most one pending search.
            if (next.equals(req) && !(this.loading && next == this.downloadQueue.get(0) && pageSize == 0 && category != null && category.checked)) {
                found = true;
                Log.d("downloads", "found same download item " + page + " " + pageSize);
                break;
            }
        }
        if (!found) {
            this.downloadQueue.add(req);
        }
        // Called even when nothing was added, which restarts an idle queue.
        startNextDownload();
    }

    /**
     * Starts the loader for the head request unless one is already running. The request stays
     * queued until showCategory removes it.
     */
    public void startNextDownload() {
        if (this.downloadQueue.isEmpty() || loading) {
            return;
        }
        DownloadRequest req = this.downloadQueue.get(0);
        this.loading = true;
        // A previous loader that was detached by back but is still running is flagged, so its
        // search results are dropped.
        if (this.loadTask != null) {
            this.loadTask.cancelled = true;
        }
        this.loadTask = new CategoryLoader(this, req.category, req.page, req.pageSize);
        // The loader ignores its parameters, so an empty array is passed.
        this.loadTask.execute(new String[0]);
        updateUiFlags();
    }


    /**
     * getCount reports category.total, which can be more than the items loaded so far. Rows not
     * yet loaded queue their page and show "Loading...". An unchecked "*" category reads from
     * AppState.entries instead of its own items.
     */
    public class ChannelAdapter extends BaseAdapter {

        /**
         * Category being listed. It may be the shared searchResults object after a search.
         */
        public Category2 category;
        public LayoutInflater inflater;

        public ChannelAdapter(Context context) {
            this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        public Object getItem(int position) {
            if (position < 0) {
                return null;
            }
            if (!this.category.id.equalsIgnoreCase("*") || this.category.checked) {
                if (position < this.category.items.size()) {
                    return this.category.items.get(position);
                }
                if (position >= this.category.totalItems) {
                    return this.category.items.get(position);
                }
                // Rows past the loaded items queue the page that holds them. With rowLimit 14,
                // position 30 queues page 2 with a range argument of 3. Repeated calls are merged
                // by queueDownload.
                int page = position / this.category.rowLimit;
                MoviesActivity.this.queueDownload(this.category, page, page + 1);
                return null;
            } else if (position < AppState.entries.size()) {
                return AppState.entries.get(position);
            } else {
                if (position >= this.category.totalItems) {
                    return AppState.entries.get(position);
                }
                int page = position / this.category.rowLimit;
                MoviesActivity.this.queueDownload(this.category, page, page + 1);
                return null;
            }
        }

        /**
         * Records the last position the list asked about. Both branches return the position
         * itself.
         */
        public long getItemId(int position) {
            this.lastPosition = position;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                return (long) position;
            }
            return (long) position;
        }

        /**
         * Uses the portal's reported total, so the list shows placeholder rows before their pages
         * load.
         */
        @Override
        public int getCount() {
            return category.totalItems;
        }

        /**
         * Rows are bound from the category's items, or from AppState.entries for an unchecked "*"
         * category.
         */
        public View getView(int position, View convertView, ViewGroup parent) {

            // Recycled rows are rebound in full below, so the lock icon and date of a reused row
            // are always overwritten.
            if (convertView == null) {
                convertView = this.inflater.inflate(R.layout.category_text_item92, parent, false);
            }
            TextView label = (TextView) convertView.findViewById(R.id.label);
            TextView date = (TextView) convertView.findViewById(R.id.pub_date);
            ImageView lock = (ImageView) convertView.findViewById(R.id.movie_lock);
            if (!this.category.id.equalsIgnoreCase("*") || this.category.checked) {
                // Loaded rows are bound from data. Rows still missing show "Loading..." and
                // request their page.
                if (position < this.category.items.size() || position >= this.category.totalItems) {
                    Movie channel = this.category.items.get(position);
                    label.setText(channel.name);
                    // A literal "null" date string from the portal is shown as fixed text instead
                    // of being parsed.
                    if (channel.added.equals("null")) {
                        date.setText("January 1970");
                    } else {
                        date.setText(formatDate(MoviesActivity.this.dateHelper.toShortDate(channel.added)));
                    }
                    if (channel.locked) {
                        lock.setVisibility(View.VISIBLE);
                    } else {
                        lock.setVisibility(View.GONE);
                    }
                } else {
                    // Same page arithmetic as getItem, so binding an unloaded row also queues its
                    // page.
                    int page = position / this.category.rowLimit;
                    MoviesActivity.this.queueDownload(this.category, page, page + 1);
                    label.setText("Loading...");
                    date.setText("");
                }
            } else if (position < AppState.entries.size() || position >= this.category.totalItems) {
                Movie channel2 = AppState.entries.get(position);
                label.setText(channel2.name);
                if (channel2.added.equals("null")) {
                    date.setText("January 1970");
                } else {
                    date.setText(formatDate(MoviesActivity.this.dateHelper.toShortDate(channel2.added)));
                }
                if (channel2.locked) {
                    lock.setVisibility(View.VISIBLE);
                } else {
                    lock.setVisibility(View.GONE);
                }
            } else {
                int page2 = position / this.category.rowLimit;
                MoviesActivity.this.queueDownload(this.category, page2, page2 + 1);
                label.setText("Loading...");
                date.setText("");
            }
            return convertView;
        }

        /**
         * -1 until getItemId is first called.
         */
        public int lastPosition = -1;
    }

    /**
     * Turns a date in d/M/yyyy form into a relative label by its day difference from today. A
     * difference of 0 gives "Today", 1 gives "Yesterday", and 2 to 7 give "Last Week".
     */
    public final String formatDate(String date){
        Calendar c1 = Calendar.getInstance();
        // Today is formatted the same way as the input so that daysBetween compares like with
        // like.
        final SimpleDateFormat sdf = new SimpleDateFormat("d/M/yyyy");
        final String output = sdf.format(c1.getTime());
        long diff = dateHelper.daysBetween(date, output);
        String data="month";
        if (diff== 0){
            data="Today";
        }else if (diff== 1){
            data="Yesterday";
        }
        else if (diff== 2){
            data="Last Week";
        }
        else if (diff== 3){
            data="Last Week";
        }
        else if (diff== 4){
            data="Last Week";
        }
        else if (diff== 5){
            data="Last Week";
        }
        else if (diff== 6){
            data="Last Week";
        }
        else if (diff== 7){
            data="Last Week";
        }
        else {
            // Any other difference, including a negative one, shows month and year, for example
            // "March" plus the year.
            SimpleDateFormat fmt2 = new SimpleDateFormat("MMMM yyyy");
            Date date1 = null;
            try {
                date1 = sdf.parse(date);
                Calendar c2 = Calendar.getInstance();
                c2.setTime(date1);
                data = fmt2.format(c2.getTime());
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        return data;
    }

    /**
     * Runs one queued request. A category marked checked with searchText set runs a URL search. A
     * checked category with only searchLetter set runs a name search. Anything else loads the
     * category list (null category) or one range of a category.
     */
    public class CategoryLoader extends AsyncTask<String, String, String> {
        /**
         * Null means the category list is loaded instead of one category's items.
         */
        public Category2 category;
        /**
         * Only guards the pushes of search results. A flagged loader still finishes, and
         * onPostExecute still runs.
         */
        public boolean cancelled;
        public MoviesActivity activity;
        public int page;
        public int pageSize;

        public CategoryLoader(MoviesActivity activity, Category2 category, int page, int pageSize) {
            this.activity = activity;
            this.page = page;
            this.pageSize = pageSize;
            this.category = category;
        }

        /**
         * Runs off the UI thread. Authentication failure, search results and range fetches all end
         * with a null return, so onPostExecute always gets the same argument.
         */
        public String doInBackground(String[] params) {
            // Repeats what startNextDownload already set, so loading is true for the whole run.
            this.activity.loading = true;
            // Counts category-list fetches that returned 403.
            int retries2Go = 0;
            boolean retry = false;
            while (true) {
                if (retry || AuthRunnable.authToken == null) {
                    AuthRunnable.authToken = StalkerProtocol.handshake(AuthRunnable.portalMac, AuthRunnable.currentHost());
                    String str = AuthRunnable.authToken;
                    int res = StalkerProtocol.getProfile(AuthRunnable.portalMac, AuthRunnable.currentHost(), str, this.activity);
                    if (res == 2 && AuthRunnable.hostConfig.useCredentials) {
                        if (StalkerProtocol.doAuth(AuthRunnable.portalMac, AuthRunnable.currentHost(), str, AuthRunnable.hostConfig.username, AuthRunnable.hostConfig.password)) {
                            res = StalkerProtocol.getProfile(AuthRunnable.portalMac, AuthRunnable.currentHost(), str, this.activity);
                        }
                    }
                    if (res != 0) {
                        AuthRunnable.authToken = null;
                        break;
                    }
                }
                // Text search returns after one attempt, with no 403 retry.
                if (this.category != null && this.category.checked && this.activity.searchText != null) {
                    Vector<Movie> lastError = StalkerProtocol.getVodPage(AuthRunnable.portalMac, AuthRunnable.currentHost(), AuthRunnable.authToken, this.category, this.pageSize, this.activity.searchText);
                    synchronized (this.activity.searchResults) {
                        // The lock is held around the cancelled check, so refreshQueue cannot
                        // clear the list between the check and the append.
                        if (!this.cancelled) {
                            MoviesActivity.pushVideos(this.activity, lastError);
                        }
                    }
                    return null;
                } else if (this.category == null || !this.category.checked || this.activity.searchLetter == null) {
                    if (this.category == null) {
                        Vector<Category2> lastCategory = StalkerProtocol.getVodCategories(AuthRunnable.portalMac, AuthRunnable.currentHost(), AuthRunnable.authToken);
                        // A 403 retries the list fetch. retries2Go becomes 1 and then 2 for a
                        // retry, and 3 stops it, so there are at most three fetches.
                        retry = StalkerProtocol.lastError == 403 && ++retries2Go < 3;
                        if (!lastCategory.isEmpty()) {
                            AppState.addMovies(lastCategory, MoviesActivity.this);
                            // onProgressUpdate fills categoryList on the UI thread before the
                            // first range is fetched.
                            publishProgress(params);
                            Iterator<Category2> iterator = lastCategory.iterator();
                            // Only the first category gets its first range preloaded into
                            // AppState.entries.
                            if (iterator.hasNext()) {
                                Category2 category2 = iterator.next();
                                AppState.addEntries(StalkerProtocol.getVodRange(AuthRunnable.portalMac, AuthRunnable.currentHost(), AuthRunnable.authToken, category2, this.page, this.pageSize));
                            }
                        }
                    } else {
                        // Fetches one range of the category. Only the unchecked "*" category
                        // copies the result into AppState.entries here.
                        Vector<Movie> movies = StalkerProtocol.getVodRange(AuthRunnable.portalMac, AuthRunnable.currentHost(), AuthRunnable.authToken, this.category, this.page, this.pageSize);
                        if (this.category.id.equalsIgnoreCase("*") && !this.category.checked) {
                            AppState.addEntries(movies);
                        }
                    }
                    // retry can only be true after a category-list fetch. The next pass handshakes
                    // again because retry forces it.
                    if (retry && !this.cancelled) {
                        continue;
                    }
                    return null;
                } else {
                    // Single-character name search. It pushes results under the same rule as text
                    // search.
                    Vector<Movie> lastError2 = StalkerProtocol.searchVodByLetter(AuthRunnable.portalMac, AuthRunnable.currentHost(), AuthRunnable.authToken, this.category, this.pageSize, this.activity.searchLetter);
                    synchronized (this.activity.searchResults) {
                        if (!this.cancelled) {
                            MoviesActivity.pushVideos(this.activity, lastError2);
                        }
                    }
                    return null;
                }
            }
            // Reached only when authentication breaks out of the loop. showCategory then sees the
            // failed lastError and shows its dialog.
            return null;
        }

        /**
         * Runs on the UI thread after the category list arrives. this.category is null for that
         * load.
         */
        public void onProgressUpdate(String[] strArr) {
            refreshList(this.category);
        }

        /**
         * Always hands off to showCategory, which advances the download queue.
         */
        public void onPostExecute(String result) {
            this.activity.showCategory(this.category);
        }
    }

    /**
     * Shows new data. The first call only installs the category list, and later calls refresh
     * channelList.
     */
    public void refreshList(Category2 category) {
        // The first call comes from the category-list load and ends firstLoad, which enables
        // category clicks.
        if (this.firstLoad) {
            this.categoryList.setAdapter(new CategoryListAdapter(this, AppState.getMovies()));
            this.categoryList.invalidate();
            this.firstLoad = false;
            return;
        }
        // With no category, the first category name is used. This expects AppState to hold at
        // least one name.
        if (category == null) {
            category = Category2.getByTitle(AppState.getMovieNames().get(0));
        }
        if (this.channelAdapter == null && category != null) {
            this.channelAdapter = new ChannelAdapter(this);
            this.channelAdapter.category = category;
            this.channelList.setAdapter(this.channelAdapter);
        } else if (this.channelAdapter == null || !this.loading) {
            return;
        } else {
            // A search result replaces the displayed category, but never replaces an existing
            // search.
            if (category.checked && !this.channelAdapter.category.checked) {
                this.channelAdapter.category = category;
            }
            this.channelAdapter.notifyDataSetChanged();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            }
        }
        this.channelList.invalidate();
    }

    /**
     * Builds the UI, wires list and search listeners, and queues the first category-list load.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_movies);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().getDecorView().setSystemUiVisibility(8);
        ActionBar bar = getActionBar();
        if (bar != null) {
            bar.hide();
        }
        dateHelper = new DateHelper();
        this.selectedCategory = 0;
        // Clears the static registries, so each creation of this screen starts from an empty state
        // and reloads from the portal.
        AppState.entries.clear();
        AppState.movies.clear();
        Category2.clearAll();
        Movie.clearAll();
        this.searchView = findViewById(R.id.searchView1);
        this.searchView.setIconifiedByDefault(false);
        this.searchView.setQueryHint("Search ....");
        // Restyles SearchView internals looked up by framework id. Any failure is printed and the
        // default look stays.
        try {
            int searchImgId = getResources().getIdentifier("android:id/search_mag_icon", null, null);
            ((ImageView) this.searchView.findViewById(searchImgId)).setImageResource(R.drawable.searchicon);
            int searchCloseIconId = getResources().getIdentifier("android:id/search_close_btn", null, null);
            ImageView imgSearchClose = (ImageView) this.searchView.findViewById(searchCloseIconId);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, 0);
            imgSearchClose.setLayoutParams(params);
            imgSearchClose.setVisibility(View.GONE);
        } catch (Exception e) {
            e.printStackTrace();
        }
        int id = this.searchView.getContext().getResources().getIdentifier("android:id/search_plate", null, null);
        View searchTextView = this.searchView.findViewById(id);
        if (searchTextView != null) {
            searchTextView.setBackgroundColor(Color.TRANSPARENT);
        }
        if (searchTextView != null) {
            int txtid = searchTextView.getContext().getResources().getIdentifier("android:id/search_src_text", null, null);
            EditText txtSearch = searchTextView.findViewById(txtid);
            if (txtSearch != null) {
                txtSearch.setTextColor(Color.WHITE);
                txtSearch.setHintTextColor(Color.parseColor("#BDBDBD"));
            }
            // Sets the cursor drawable through a private TextView field by reflection. If the
            // field is missing, the exception is ignored.
            try {
                Field f = TextView.class.getDeclaredField("mCursorDrawableRes");
                f.setAccessible(true);
                f.set(txtSearch, R.drawable.searchview_cursor_color);
            } catch (Exception e) {
            }
        }
        this.searchView.setOnQueryTextListener(this);
        this.searchView.setOnQueryTextFocusChangeListener(new SearchFocusListener(this, searchTextView));
        this.titleView = findViewById(R.id.vod_name);
        this.logoView = findViewById(R.id.vod_logo);
        this.categoryList = findViewById(R.id.cat_list);
        this.channelList = findViewById(R.id.vod_chan_list);
        this.categoryList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
                // Clicks before the category list has loaded are ignored.
                if (!firstLoad) {
                    selectedCategory = arg2;
                    Category2 category = AppState.getMovies().get(arg2);
                    // Only categories with censored equal to 0 open directly. Any other value asks
                    // for the PIN first.
                    if (category.censored == 0) {
                        if (channelAdapter == null) {
                            channelAdapter = new ChannelAdapter(MoviesActivity.this);
                        }
                        channelAdapter.category = category;
                        boolean needUpdate = false;
                        // With rowLimit 14, a category holding 5 items, or 5 entries for an
                        // unchecked "*", queues page 0. One holding 14 or more shows without a new
                        // load.
                        if (category.id.equalsIgnoreCase("*") && !category.checked) {
                            if (AppState.entries.size() < category.rowLimit) {
                                needUpdate = true;
                            }
                        } else if (category.totalItems == 0 || category.items.size() < category.rowLimit) {
                            needUpdate = true;
                        }
                        if (needUpdate) {
                            queueDownload(category, 0, 1);
                        }
                        channelAdapter.notifyDataSetChanged();
                        channelList.setAdapter(channelAdapter);
                        return;
                    }
                    showPinDialog(category);
                }
            }
        });
        this.channelList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
                try {
                    // The chosen item and position are stored in AppState statics for the detail
                    // activities to read. A click on a row not yet loaded does nothing.
                    if (isNetworkAvailable()) {
                        // Reads the category from the adapter rather than from the category list,
                        // so after a search it is searchResults.
                        Category2 category = channelAdapter.category;
                        Movie mChan = null;
                        if (category.id.equalsIgnoreCase("*") && !category.checked) {
                            if (AppState.entries.size() > position) {
                                mChan = AppState.entries.get(position);
                            }
                        } else if (category.items.size() > position) {
                            mChan = category.items.get(position);
                        }
                        // Locked items wait for the unlock dialog, which calls back into onSubmit
                        // or onCancel.
                        if (mChan != null && mChan.locked) {
                            pendingItem = mChan;
                            new UnlockDialog(MoviesActivity.this, MoviesActivity.this).show();
                        } else if (mChan != null) {
                            AppState.selectedEntry = mChan;
                            AppState.selectedMovieIndex = position;
                            // Items with hasFiles above 0 open the detail screen and also publish
                            // their category through AppState.
                            if (mChan.hasFiles > 0) {
                                AppState.selectedMovie = category;
                                Intent l_INext = new Intent(MoviesActivity.this, MoviesVivaDramaDetailActivity.class);
                                l_INext.putExtra("mIndex", position);
                                l_INext.putExtra("catIndex", selectedCategory);
                                startActivity(l_INext);
                                return;
                            }
                            // Items with a non-empty series list open the drama detail screen,
                            // which gets no extras.
                            List<String> series = mChan.series;
                            if (series != null && series.size() > 0) {
                                Intent intern = new Intent(MoviesActivity.this, MoviesDramaDetailActivity.class);
                                startActivity(intern);
                                return;
                            }
                            Intent intern2 = new Intent(MoviesActivity.this, MoviesSingleActivity.class);
                            intern2.putExtra("mIndex", position);
                            intern2.putExtra("catIndex", selectedCategory);
                            startActivity(intern2);
                            return;
                        }
                        return;
                    }
                    // Shown only when no connected network is active.
                    Toast.makeText(MoviesActivity.this, "Please make sure that device is properly connected to network.", Toast.LENGTH_LONG).show();
                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(MoviesActivity.this, "e: " + e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
                }
            }
        });
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            this.channelList.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View me, int position, long flags) {
                    try {
                        // getItem on a row not yet loaded queues its page and returns null, so the
                        // title and logo stay unchanged.
                        Movie chan = (Movie) channelAdapter.getItem(position);
                        if (chan != null) {
                            titleView.setText(chan.name);
                            try {
                                // Picasso loads the logo into logoView, showing the placeholder
                                // until it arrives.
                                RequestCreator request = Picasso.with(MoviesActivity.this).load(chan.logo);
                                request.placeholder(R.drawable.movies_pholder);
                                request.into(logoView, null);
                            } catch (Exception localException) {
                                localException.printStackTrace();
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> arg0) {
                }
            });
        }
        // A null category requests the category list, which later fills categoryList through
        // onProgressUpdate.
        queueDownload(null, 0, 1);
        this.destroyed = false;
        // The first post of a loop that reposts itself every second until destroyed is set.
        new Handler().postDelayed(this.pollRunnable, 1000);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
            }
        }, 5000);
        getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
            @Override
            public void onSystemUiVisibilityChange(int visibility) {
                if ((visibility & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) == 0 || (visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                        }
                    }, 2000);
                }
            }
        });
    }

    /**
     * Does nothing but reschedule itself every second while the activity is alive.
     */
    public Runnable pollRunnable = new Runnable() {
        @Override
        public void run() {
            if (!MoviesActivity.this.destroyed) {
                new Handler().postDelayed(MoviesActivity.this.pollRunnable, 1000);
            }
        }
    };

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d("MoviesActivity", "onActivityResult req=" + requestCode + ", res=" + resultCode);
        applyUiFlags();
    }

    /**
     * Cancels background work before the activity goes away.
     */
    public void onDestroy() {
        this.destroyed = true;
        // A flagged resolver finishes its network calls but does not call playItem.
        if (this.resolver != null) {
            this.resolver.cancelled = true;
            this.resolver = null;
        }
        // Unlike back, this cancels the AsyncTask itself. onPostExecute, and with it showCategory,
        // is then not called for it.
        if (this.loadTask != null) {
            this.loadTask.cancel(true);
        }
        this.loadTask = null;
        Thread thread = this.worker;
        // The worker is stopped only if it is still running, and the field is cleared either way.
        if (thread != null && thread.isAlive()) {
            this.worker.stop();
        }
        this.worker = null;
        super.onDestroy();
    }

    /**
     * Submitting runs no search of its own, because onQueryTextChange has already started it.
     */
    @Override
    public boolean onQueryTextSubmit(String newText) {
        // Returning false for an empty query leaves the SearchView's default handling in place.
        if (newText.isEmpty()) {
            return false;
        }
        try {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                // Hides the keyboard and drops focus so the list keys work again.
                imm.hideSoftInputFromWindow(this.searchView.getWindowToken(), 0);
            }
            collapseSearch();
            this.searchView.clearFocus();
        } catch (Exception e) {
        }
        return true;
    }

    /**
     * Every text change starts a new search. A one-character query becomes a name search and
     * anything longer a text search.
     */
    @Override
    public boolean onQueryTextChange(String newText) {
        try {
            setSearchQuery(newText, newText.length() == 1 ? newText : null);
            return false;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    public final void collapseSearch() {
    }

    /**
     * Asks for the PIN before showing a censored category. On a match it loads and shows the
     * category the same way a plain click does.
     */
    public void showPinDialog(final Category2 category) {
        try {
            final Dialog dialog = new Dialog(MoviesActivity.this);
            LayoutInflater li = getLayoutInflater();
            View view = li.inflate(R.layout.lock_dialog, null);
            final EditText pinEt = view.findViewById(R.id.lock_et);
            Button okBtn = view.findViewById(R.id.lock_ok_button);
            Button cancBtn = view.findViewById(R.id.lock_cancel_button);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(view);
            try {
                dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
            } catch (Exception e) {
                e.printStackTrace();
            }
            okBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // An empty PIN is refused with a toast and the dialog stays open.
                    if (pinEt.getText().toString().equals("") || pinEt.getText().toString().isEmpty()) {
                        Toast.makeText(MoviesActivity.this, "Field cannot be empty", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // This comparison is case-sensitive, unlike the one in onSubmit.
                    if (pinEt.getText().toString().equals(StalkerProtocol.parentPassword)) {
                        if (channelAdapter == null) {
                            channelAdapter = new ChannelAdapter(MoviesActivity.this);
                        }
                        channelAdapter.category = category;
                        boolean needUpdate = false;
                        if (category.id.equalsIgnoreCase("*") && !category.checked) {
                            if (AppState.entries.size() < category.rowLimit) {
                                needUpdate = true;
                            }
                        } else if (category.totalItems == 0 || category.items.size() < category.rowLimit) {
                            needUpdate = true;
                        }
                        if (needUpdate) {
                            queueDownload(category, 0, 1);
                        }
                        channelAdapter.notifyDataSetChanged();
                        channelList.setAdapter(channelAdapter);
                        if (dialog.isShowing()) {
                            dialog.dismiss();
                            return;
                        }
                        return;
                    }
                    // A wrong PIN leaves the dialog open for another try.
                    Toast.makeText(MoviesActivity.this, "Incorrect Pin", Toast.LENGTH_SHORT).show();
                }
            });
            cancBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (dialog.isShowing()) {
                        dialog.dismiss();
                    }
                }
            });
            dialog.show();
        } catch (Exception e2) {
            e2.printStackTrace();
        }
    }

    /**
     * "connectivity" is the name of Context.CONNECTIVITY_SERVICE. The method returns true only
     * when an active network reports itself connected.
     */
    public boolean isNetworkAvailable() {
        NetworkInfo activeNetworkInfo = ((ConnectivityManager) getSystemService("connectivity")).getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent msg) {
        // The search key moves focus to the search field.
        if (keyCode == KeyEvent.KEYCODE_SEARCH) {
            this.searchView.requestFocus();
            return true;
        } else if (keyCode == AppConstants.keyChannelUp || keyCode == AppConstants.keyChannelDown) {
            if (this.searchView != null) {
                if (this.searchView.hasFocus()) {
                    this.searchView.clearFocus();
                } else {
                    this.searchView.requestFocus();
                }
            }
            return true;
        } else if (keyCode != 4) {
            return super.onKeyDown(keyCode, msg);
        } else {
            applyUiFlags();
            // The resolver and loader are only flagged as cancelled. A running loader just stops
            // retrying, and its category result is still delivered.
            if (this.resolver != null) {
                this.resolver.cancelled = true;
                this.resolver = null;
            }
            if (this.loadTask != null) {
                this.loadTask.cancelled = true;
                this.loadTask = null;
            }
            // Back still reaches the default handling, which closes the activity.
            return super.onKeyDown(keyCode, msg);
        }
    }

    public void updateUiFlags() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
        }
    }

    public void applyUiFlags() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
        }
    }
}

/*
 * Click handler for the player's favourites dialog. Locked channels are refused with a toast.
 * Otherwise the channel's name and id are stored on the activity, and the handler branches on
 * favouritesMode. In that mode the channel is removed, the favourites list is rebuilt from
 * favouritesDb, and one queued EPG request is started on a new thread. Outside it, each click
 * toggles membership. refreshFavourites("yes") runs after either change, and the dialog is
 * dismissed at the end on every path except the locked one.
 */
package app.ui;

import android.app.Dialog;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.dallafen.masa2017.XIjkPlayerActivity;

public class XIjkFavoriteToggleListener implements View.OnClickListener {
    public final XIjkPlayerActivity activity;
    public final Channel channel;
    public final Dialog dialog;

    public XIjkFavoriteToggleListener(XIjkPlayerActivity activity, Channel channel, Dialog dialog) {
        this.activity = activity;
        this.channel = channel;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        if (channel.locked) {
            // The locked path resets ignoreClicks and returns before the dismissal at the end, so
            // the dialog stays open.
            activity.ignoreClicks = false;
            Toast.makeText(activity, "Cannot add lock channel to favorites.", Toast.LENGTH_SHORT).show();
            return;
        }

        activity.currentChannelName = channel.name;
        // These are stored before the mode branch, so they change even when favouritesDb is null.
        activity.currentChannelUrl = String.valueOf(channel.id);

        if (activity.favouritesMode) {
            try {
                if (activity.favouritesDb != null) {
                    activity.favouritesDb.removeFavChannel(channel, AppConstants.appKey);
                    Toast.makeText(activity, "Removed From Favorites.", Toast.LENGTH_LONG).show();
                    // The list is refilled from the database rather than edited in place, so it
                    // matches what the database holds after the removal.
                    activity.favouriteChannels.clear();
                    activity.favouriteChannels.addAll(activity.favouritesDb.getFavChannels(AppConstants.appKey));
                    activity.favouriteAdapter.notifyDataSetChanged();
                    activity.channelListView.invalidate();
                    activity.refreshFavourites("yes");

                    // This nested try keeps a queue or lookup failure from skipping the counter
                    // update below.
                    try {
                        if (!AppState.pendingQueue.isEmpty()) {
                            // Only one queued entry is taken per click. null and the string "null"
                            // are skipped, and a number with no matching channel is still removed
                            // from the queue.
                            String chNumString = AppState.pendingQueue.poll();
                            Log.d("StalkerProtocol", "dequeue the channels epg: " + chNumString);
                            if (chNumString != null && !"null".equals(chNumString)) {
                                // This local shadows the channel field, so the fetch uses the
                                // channel looked up by number while the rest of the method keeps
                                // the dialog's channel.
                                Channel channel = Channel.findByNumber(chNumString);
                                if (channel != null) {
                                    // EpgFetchTask is an inner class of the activity, hence
                                    // activity.new; it gets the looked-up channel's id as a string
                                    // along with the channel itself.
                                    new Thread(activity.new EpgFetchTask(activity, channel.id + "", channel)).start();
                                }
                            }
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    if (activity.channelCountText != null && activity.favouriteChannels != null) {
                        activity.channelCount = activity.favouriteChannels.size();
                        // The counter always starts at 1; for example, three favourites left shows
                        // "(1/3)".
                        activity.channelCountText.setText("(1" + "/" + activity.channelCount + ")");
                    }
                }
            } catch (Exception e) {
                // Any failure in the removal path is printed, and the dialog is still dismissed
                // below.
                e.printStackTrace();
            }

        } else {
            if (activity.favouritesDb != null) {
                Toast toast;
                // A channel that is already a favourite is removed, so outside favourites mode
                // each press toggles membership.
                if (activity.favouritesDb.isFavChannel(channel.id, AppConstants.appKey)) {
                    activity.favouritesDb.removeFavChannel(channel, AppConstants.appKey);
                    toast = Toast.makeText(activity, "Removed From Favorites.", Toast.LENGTH_LONG);
                } else {
                    activity.favouritesDb.addFavChannel(channel, AppConstants.appKey);
                    toast = Toast.makeText(activity, "Added To Favorites.", Toast.LENGTH_LONG);
                }
                toast.show();
                // The favourites view is refreshed after either an add or a remove.
                activity.refreshFavourites("yes");
            }
        }

        if (dialog.isShowing()) {
            if (dialog != null) {
                dialog.dismiss();
            }
        }
    }
}

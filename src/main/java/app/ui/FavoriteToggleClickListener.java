/*
 * Adds a channel to the stored favourites or removes it, when the channel is picked in the dialog,
 * and then refreshes the activity's favourite views and closes the dialog. Outside favourites mode
 * the channel's membership is toggled. In favourites mode the channel is only removed, and the
 * visible list is then rebuilt from the store. A locked channel is refused with a toast.
 */
package app.ui;

import android.app.Dialog;
import android.view.View;
import android.widget.Toast;

import com.dallafen.masa2017.ChannelsNewActivity5;

public class FavoriteToggleClickListener implements View.OnClickListener {

    public final ChannelsNewActivity5 activity;
    public final Channel channel;
    public final Dialog dialog;

    public FavoriteToggleClickListener(ChannelsNewActivity5 activity,
                                       Channel channel,
                                       Dialog dialog) {
        this.activity = activity;
        this.channel = channel;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        try {
            // If the list view, the backing list or the channel is missing, the click ends here
            // and the dialog stays open.
            if (activity.channelList == null || activity.channels == null || channel == null) return;

            // The lock check comes before any activity state is written, so tempUrl and playingUrl
            // stay as they were. This is the only path that clears skipClick.
            if (channel.locked) {
                activity.skipClick = false;
                Toast.makeText(activity, "Cannot add lock channel to favorites.", Toast.LENGTH_SHORT).show();
                return;
            }

            activity.tempUrl = channel.name;
            activity.playingUrl = String.valueOf(channel.id);

            if (!activity.favouritesMode) {
                if (activity.favouritesStore != null) {
                    // Current membership picks the direction. For example, a channel already
                    // stored under the app key is removed, and any other channel is added.
                    if (activity.favouritesStore.isFavChannel(channel.id, AppConstants.appKey)) {
                        activity.favouritesStore.removeFavChannel(channel, AppConstants.appKey);
                        Toast.makeText(activity, "Removed From Favorites.", Toast.LENGTH_LONG).show();
                    } else {
                        activity.favouritesStore.addFavChannel(channel, AppConstants.appKey);
                        Toast.makeText(activity, "Added To Favorites.", Toast.LENGTH_LONG).show();
                    }

                    activity. refreshFavourites("yes");
                }
            } else {
                try {
                    if (activity.favouritesStore != null) {
                        activity.favouritesStore.removeFavChannel(channel, AppConstants.appKey);
                        Toast.makeText(activity, "Removed From Favorites.", Toast.LENGTH_LONG).show();

                        // The shown list is replaced with the store's current favourites, so the
                        // removed channel leaves the favourites view at once.
                        activity.channels. clear();
                        activity.channels.addAll(activity.favouritesStore.getFavChannels(AppConstants.appKey));
                        activity. channelListFav.notifyDataSetChanged();
                        activity. channelList.invalidate();

                        activity. refreshFavourites("yes");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // Only the favourite branches reach this line; the early returns above leave the
            // dialog showing.
            if (dialog.isShowing() && dialog != null)
                dialog.dismiss();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}

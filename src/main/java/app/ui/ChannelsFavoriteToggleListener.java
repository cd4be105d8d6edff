/*
 * Click handler for a channel's favorites dialog. Locked channels are refused with a toast.
 * Otherwise the channel's name and id are recorded on the activity. In favorites mode the channel
 * is removed from favoritesStore and the visible list and counter are rebuilt; outside it the
 * channel is added only if not already there. Every store call is keyed by AppConstants.appKey,
 * and the dialog is dismissed at the end on every path except the locked one.
 */
package app.ui;

import android.app.Dialog;
import android.view.View;
import android.widget.Toast;

import com.dallafen.masa2017.ChannelsNewActivity3;

public class ChannelsFavoriteToggleListener implements View.OnClickListener {
    public final ChannelsNewActivity3 activity;
    public final Channel channel;
    public final Dialog dialog;

    public ChannelsFavoriteToggleListener(ChannelsNewActivity3 activity, Channel channel, Dialog dialog) {
        this.activity = activity;
        this.channel = channel;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        // The locked path resets longPressActive and returns before the dismissal at the end, so
        // the dialog stays open.
        if (channel.locked) {
            activity.longPressActive = false;
            Toast.makeText(activity, "Cannot add lock channel to favorites.", Toast.LENGTH_SHORT).show();
            return;
        }

        // These are set before the mode branch, so they change even when favoritesStore is null
        // and nothing is stored.
        activity.favoriteName = channel.name;
        activity.favoriteChannelId = String.valueOf(channel.id);

        if (activity.favoritesMode) {
            try {
                if (activity.favoritesStore != null) {
                    activity.favoritesStore.removeFavChannel(channel, AppConstants.appKey);
                    Toast.makeText(activity, "Removed From Favorites.", Toast.LENGTH_LONG).show();
                    // The list is cleared and refilled from the store rather than edited in place,
                    // so after the removal it matches what the store holds.
                    activity.favoriteList.clear();
                    activity.favoriteList.addAll(activity.favoritesStore.getFavChannels(AppConstants.appKey));
                    activity.favoritesAdapter.notifyDataSetChanged();
                    activity.channelGrid.invalidate();

                    if (activity.channelsCountView != null && activity.favoriteList != null) {
                        activity.channelCount = activity.favoriteList.size();
                        // The counter always starts at 1; for example, four favorites left gives
                        // "(1/4)".
                        activity.channelsCountView.setText("(1" + "/" + activity.channelCount + ")");
                    }
                }
            } catch (Exception e) {
                // A failure anywhere in the removal path is only printed, and the dialog is still
                // dismissed below.
                e.printStackTrace();
            }

        } else {
            if (activity.favoritesStore != null) {
                // The id check keeps a second press from adding a duplicate; an existing favorite
                // only gets a toast.
                if (activity.favoritesStore.isFavChannel(channel.id, AppConstants.appKey)) {
                    Toast.makeText(activity, "Already In Favorites.", Toast.LENGTH_LONG).show();
                } else {
                    activity.favoritesStore.addFavChannel(channel, AppConstants.appKey);
                    Toast.makeText(activity, "Added To Favorites.", Toast.LENGTH_LONG).show();
                }
            }
        }

        if (dialog.isShowing()) {
            if (dialog != null) {
                dialog.dismiss();
            }
        }
    }
}

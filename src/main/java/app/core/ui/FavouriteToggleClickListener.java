/*
 * Handles the favourite button of the smart player's channel menu. A locked channel is refused
 * with a toast, and the dialog stays open. Otherwise it records the channel's name and id on the
 * activity and changes the local favourites under AppConstants.appKey: outside favourites mode it
 * toggles membership, and inside it always removes the channel and rebuilds the shown list from
 * the stored favourites. It then refreshes the favourite ids, resets switching and dismisses the
 * dialog.
 */
package app.core.ui;

import android.app.Dialog;
import android.view.View;
import android.widget.Toast;

import com.dallafen.masa2017.ExoSmartTvPlayerActivity;

import app.ui.AppConstants;
import app.ui.Channel;

/**
 * Favourite button of the smart player's channel menu: adds or removes the channel in the local
 * favourites, reloads the list in favourites mode, redraws the favourite marks and closes the
 * dialog. A locked channel is refused and the dialog stays open.
 */
public class FavouriteToggleClickListener implements View.OnClickListener {
    public final ExoSmartTvPlayerActivity activity;
    public final Channel channel;
    public final Dialog dialog;

    public FavouriteToggleClickListener(ExoSmartTvPlayerActivity activity, Channel channel, Dialog dialog) {
        this.activity = activity;
        this.channel = channel;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        try {
            // On refusal switching is reset, but the method returns before the dismiss step, so
            // the dialog remains.
            if (channel.locked) {
                activity.switching = false;
                Toast.makeText(activity, "Cannot add lock channel to favorites.", Toast.LENGTH_SHORT).show();
                return;
            }
            // The name and the id (as text) are stored on the activity before the favourites
            // change.
            activity.channelLabel = channel.name;
            activity.channelKey = String.valueOf(channel.id);
            // With no favourites store, no list changes happen, but switching is still reset and
            // the dialog still closes.
            if (activity.favourites != null) {
                if (!activity.favouritesMode) {
                    // isFavChannel decides the direction: a stored channel is removed and any
                    // other is added.
                    if (activity.favourites.isFavChannel(channel.id, AppConstants.appKey)) {
                        activity.favourites.removeFavChannel(channel, AppConstants.appKey);
                        Toast.makeText(activity, "Removed From Favorites.", Toast.LENGTH_LONG).show();
                    } else {
                        activity.favourites.addFavChannel(channel, AppConstants.appKey);
                        Toast.makeText(activity, "Added To Favorites.", Toast.LENGTH_LONG).show();
                    }
                } else {
                    // In favourites mode the press always removes. activity.channels is then
                    // refilled in place from getFavChannels, so favouritesAdapter shows the new
                    // contents after notifyDataSetChanged.
                    activity.favourites.removeFavChannel(channel, AppConstants.appKey);
                    Toast.makeText(activity, "Removed From Favorites.", Toast.LENGTH_LONG).show();
                    activity.channels.clear();
                    activity.channels.addAll(activity.favourites.getFavChannels(AppConstants.appKey));
                    activity.favouritesAdapter.notifyDataSetChanged();
                    activity.channelList.invalidate();
                }
                // Runs after every add or remove, in either mode.
                activity.refreshFavouriteIds("yes");
            }
            // An exception thrown earlier skips this reset and the dismiss; it is only logged.
            activity.switching = false;
            if (dialog.isShowing()) {
                dialog.dismiss();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}

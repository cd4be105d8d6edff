/*
 * Click listener for a dialog in ExoGridTvPlayerActivity that toggles one channel's favorite
 * status. Locked channels are refused. Otherwise, if the activity is showing favorites, the
 * channel is removed, and the activity's favorite list, adapter, grid and count text are
 * refreshed. If not, the channel is added unless the favorites store already holds it. Every
 * favorites call is scoped by AppConstants.appKey.
 */
package app.ui;

import android.app.Dialog;
import android.view.View;
import android.widget.Toast;

import com.dallafen.masa2017.ExoGridTvPlayerActivity;

public class ExoGridFavoriteClickListener implements View.OnClickListener {
    public final ExoGridTvPlayerActivity activity;
    public final Channel channel;
    public final Dialog dialog;

    public ExoGridFavoriteClickListener(ExoGridTvPlayerActivity activity, Channel channel, Dialog dialog) {
        this.activity = activity;
        this.channel = channel;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        // Add channel to favorites list

        // Prevent locked channels from being added to favorites list
        if (channel.locked) {
            // set blocked to false
            activity.blocked = false;
            // In the locked case the dialog is left open; only the non-locked path below dismisses
            // it.
            Toast.makeText(activity, "Cannot add lock channel to favorites.", Toast.LENGTH_SHORT).show();
        } else {
            // Recorded before any database work, so these fields update even when
            // favoritesDatabase is null and nothing is stored.
            activity.lastFavChannelName = channel.name;
            activity.lastFavChannelId = String.valueOf(channel.id);
            // inFavorites tells which grid is on screen. While the favorites list is shown the
            // button removes; otherwise it adds.
            if (activity.inFavorites) {
                try {
                    if (activity.favoritesDatabase != null) {
                        activity.favoritesDatabase.removeFavChannel(channel, AppConstants.appKey);
                        Toast.makeText(activity, "Removed From Favorites.", Toast.LENGTH_LONG).show();
                        // The list is cleared and reloaded from the database rather than patched,
                        // so it matches stored state; notifyDataSetChanged then redraws the
                        // adapter.
                        activity.favoriteChannels.clear();
                        activity.favoriteChannels.addAll(activity.favoritesDatabase.getFavChannels(AppConstants.appKey));
                        activity.favoriteAdapter.notifyDataSetChanged();
                        activity.channelGrid.invalidate();
                        if (activity.channelCountText != null && activity.favoriteChannels != null) {
                            activity.channelCount = activity.favoriteChannels.size();
                            // Resets the position shown to 1. For example, three favorites left
                            // after removal gives "(1/3)".
                            activity.channelCountText.setText("(1/" + activity.channelCount + ")");
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                if (activity.favoritesDatabase != null) {
                    // Duplicate check by channel id, so adding an already stored channel only
                    // shows a message.
                    if (activity.favoritesDatabase.isFavChannel(channel.id, AppConstants.appKey)) {
                        Toast.makeText(activity, "Already In Favorites.", Toast.LENGTH_LONG).show();
                    } else {
                        activity.favoritesDatabase.addFavChannel(channel, AppConstants.appKey);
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
}

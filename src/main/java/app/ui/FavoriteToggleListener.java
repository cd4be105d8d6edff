/*
 * Click handler for a channel dialog that adds the selected channel to favorites or, in favorites
 * mode, removes it. Favorites live in a shared store as strings of AppConstants.appKey followed by
 * a channel id. After each change, the ids carrying that prefix are joined into a comma-separated
 * list and sent through the activity's FavoriteSaveTask, and a removal also starts
 * ChannelListLoadTask to reload the shown list. Every path clears favoriteBusy so another favorite
 * action can begin.
 */
package app.ui;

import android.app.Dialog;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.dallafen.masa2017.ChannelsNewActivity2;
import com.dallafen.masa2017.HomeActivity;

public class FavoriteToggleListener implements android.view.View.OnClickListener {
    public final ChannelsNewActivity2 activity;
    public final Dialog dialog;

    public FavoriteToggleListener(ChannelsNewActivity2 activity, Dialog dialog) {
        this.activity = activity;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View view) {
        StringBuilder sb;
        Channel selectedChannel = activity.selectedChannel;
        // A locked channel is refused before anything is stored, and the method returns at once.
        if (selectedChannel.locked) {
            activity.favoriteBusy = false;
            Toast.makeText(activity, "Cannot add lock channel to favorites.", Toast.LENGTH_SHORT).show();
            return;
        }
        // The name and id are copied onto the activity first, because the store key used below is
        // appKey + selectedChannelId.
        activity.favoriteChannelName = selectedChannel.name;
        activity.selectedChannelId = String.valueOf(selectedChannel.id);
        sb = new StringBuilder();
        sb.append("onItemLongClick: ");
        sb.append(selectedChannel.id);
        Log.d("StalkerProtocol", sb.toString());
        boolean favoritesMode = activity.favoritesMode;
        String str = "";
        try {
            // favoritesMode decides the action: true means this click removes the channel, false
            // means it adds it.
            if (favoritesMode) {
                ChannelsNewActivity2.favoritesStore.removeFavourite(AppConstants.appKey + activity.selectedChannelId);
                // Join the ids of all stored favorites that carry the app key prefix
                String favs = str;
                for (String e : ChannelsNewActivity2.favoritesStore.getFavourites()) {
                    // Entries shorter than the prefix are skipped so that substring cannot throw.
                    // With a prefix "K", the entries "K12" and "K7" build "12,7,", while an entry
                    // without the prefix adds nothing.
                    if (e.length() >= AppConstants.appKey.length()) {
                        if (AppConstants.appKey.equals(e.substring(0, AppConstants.appKey.length()))) {
                            StringBuilder sb3 = new StringBuilder();
                            sb3.append("onClick: ");
                            sb3.append(e.substring(0, AppConstants.appKey.length()));
                            Log.d("StalkerProtocol", sb3.toString());
                            StringBuilder sb4 = new StringBuilder();
                            sb4.append(favs);
                            sb4.append(e.substring(AppConstants.appKey.length()));
                            sb4.append(",");
                            favs = sb4.toString();
                        }
                    }
                }
                // An empty join means no prefixed favorites remain, so an empty string is saved.
                // Otherwise the trailing comma is cut, and "12,7," becomes "12,7".
                if (favs.isEmpty()) {
                    activity.new FavoriteSaveTask().execute(new String[]{""});
                    activity.new ChannelListLoadTask().execute(new String[0]);
                } else {
                    StringBuilder sb5 = new StringBuilder();
                    sb5.append("onClick: ");
                    sb5.append(favs.substring(0, favs.length() - 1));
                    Log.d("StalkerProtocol", sb5.toString());
                    activity.new FavoriteSaveTask().execute(new String[]{favs.substring(0, favs.length() - 1)});
                    activity.new ChannelListLoadTask().execute(new String[0]);
                }
                activity.favoriteBusy = false;
            } else {
                StringBuilder sb6 = new StringBuilder();
                sb6.append(AppConstants.appKey);
                sb6.append(activity.selectedChannelId);
                // A key that is already stored only shows a toast, and nothing is saved.
                if (ChannelsNewActivity2.favoritesStore.getFavourites().contains(sb6.toString())) {
                    Toast.makeText(activity.getBaseContext(), "Channel Already Added.", Toast.LENGTH_LONG).show();
                } else {
                    StringBuilder sb7 = new StringBuilder();
                    sb7.append(AppConstants.appKey);
                    sb7.append(activity.selectedChannelId);
                    // The key is added before the list is rebuilt, so that the saved list takes in
                    // this channel.
                    ChannelsNewActivity2.favoritesStore.addFavourite(sb7.toString());
                    String favs = str;
                    for (String e3 : ChannelsNewActivity2.favoritesStore.getFavourites()) {
                        if (e3.length() >= AppConstants.appKey.length()) {
                            if (AppConstants.appKey.equals(e3.substring(0, AppConstants.appKey.length()))) {
                                StringBuilder sb8 = new StringBuilder();
                                sb8.append("onClick: ");
                                sb8.append(e3.substring(0, AppConstants.appKey.length()));
                                Log.d("StalkerProtocol", sb8.toString());
                                StringBuilder sb9 = new StringBuilder();
                                sb9.append(favs);
                                sb9.append(e3.substring(AppConstants.appKey.length()));
                                sb9.append(",");
                                favs = sb9.toString();
                            }
                        }
                    }
                    StringBuilder sb10 = new StringBuilder();
                    sb10.append("onClick: ");
                    sb10.append(favs.substring(0, favs.length() - 1));
                    Log.d("StalkerProtocol", sb10.toString());
                    // Unlike removal, adding saves the list without reloading the channel list.
                    activity.new FavoriteSaveTask().execute(new String[]{favs.substring(0, favs.length() - 1)});
                }
                activity.favoriteBusy = false;
            }
            // hideSystemUi runs both after success and in the catch block after a failure.
            HomeActivity.hideSystemUi(activity);
        } catch (Exception e2) {
            e2.printStackTrace();
            activity.favoriteBusy = false;
            HomeActivity.hideSystemUi(activity);
        }
        // The dialog closes after success or after a caught failure. The locked-channel branch
        // returned earlier and leaves the dialog open.
        if (dialog.isShowing() && dialog != null) {
            dialog.dismiss();
        }
    }
}

/*
 * Handles a tap for one channel whose Dialog is passed in, working directly on the shared
 * XExoPlayerActivity state. Locked channels are refused with a toast and the dialog is left open.
 * While the activity is showing favourites, the tap removes the channel, rebuilds the shown list
 * from the favourites store, refreshes the adapter and count, and starts an EPG update for one
 * queued channel. Otherwise the tap toggles the channel in or out of favourites. Every store call
 * is keyed by AppConstants.appKey.
 */
package app.ui;

import android.app.Dialog;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.dallafen.masa2017.XExoPlayerActivity;

public   class FavoriteClickListener implements View.OnClickListener
    {
        public final XExoPlayerActivity activity;
        public final Channel channel;
        public final Dialog dialog;

        public FavoriteClickListener(XExoPlayerActivity activity,Channel channel,Dialog dialog){
            this.activity = activity;
            this.channel=channel;
            this.dialog=dialog;
        }

        @Override
        public void onClick(View view)
        {
            // The return skips the dismissal at the end, so for a locked channel the dialog stays
            // up and only the activity's channelClickBlocked flag is cleared.
            if(this.channel.locked){
                activity.channelClickBlocked =false;
                Toast.makeText(activity, "Cannot add lock channel to favorites.", Toast.LENGTH_SHORT).show();
                return;

            }else{
                // The tapped channel's name and id become the activity's last label and subtitle
                // on both the removal path and the toggle path.
                activity.lastLabel = this.channel.name;
                activity.lastSubtitle = String.valueOf(this.channel.id);
                if (activity.showingFavourites){
                    try{
                        if( activity.favourites!=null) {

                            activity.favourites.removeFavChannel(this.channel, AppConstants.appKey);
                            Toast.makeText(activity, "Removed From Favorites.", Toast.LENGTH_LONG).show();
                            // After the removal the shown list is refilled in place from the
                            // store, so it holds exactly what getFavChannels now returns before
                            // the adapter is told to redraw.
                            activity.favouriteChannels.clear();
                            activity.favouriteChannels.addAll( activity.
                                    favourites.getFavChannels(AppConstants.appKey));
                            activity.channelAdapter.notifyDataSetChanged();
                            activity.channelList.invalidate();
                            activity.updateFavouriteIds("yes");


                            try{
                                // At most one queued entry is taken per removal. Null entries and
                                // the literal string "null" are dropped, and a number with no
                                // matching channel starts no thread.
                                if (!AppState.pendingQueue.isEmpty()) {

                                    String pendingChEpg = AppState.pendingQueue.poll();

                                    Log.d("StalkerProtocol", "dequeue the channels epg: " + pendingChEpg);
                                    if (pendingChEpg != null && !"null".equals(pendingChEpg)) {
                                        Channel pendingChannel = Channel.findByNumber(pendingChEpg);
                                        if (pendingChannel != null) {
                                            // The EPG update runs on a new thread and gets the
                                            // channel id as a string, so the click handler does
                                            // not wait for it.
                                            Thread ts = new Thread(activity. new FavouriteEpgUpdater(activity, "" + pendingChannel.id, pendingChannel));
                                            ts.start();
                                        }
                                    }
                                }
                            }catch (Exception e){
                                e.printStackTrace();
                            }

                            // The counter resets to the first position out of the new list size;
                            // for example, three favourites left gives "(1/3)".
                            if ((activity.channelsCount!=null) && (activity.favouriteChannels!=null)) {
                                activity.channelCount = activity.favouriteChannels.size();
                                activity.channelsCount.setText("(1/" + activity.channelCount + ")");
                            }


                        }
                    }catch(Exception e){
                        e.printStackTrace();
                    }
                }else {

                    if( activity.favourites!=null) {
                        Toast toast;
                        // Membership is checked first so that a second tap on the same channel
                        // undoes the first: a present channel is removed and an absent one is
                        // added.
                        boolean containsChannel = activity.favourites.isFavChannel(this.channel.id, AppConstants.appKey);
                        if (containsChannel) {
                            activity.favourites.removeFavChannel(this.channel, AppConstants.appKey);
                            toast = Toast.makeText(activity, "Removed From Favorites.", Toast.LENGTH_LONG);
                        } else {
                            activity.favourites.addFavChannel(this.channel, AppConstants.appKey);
                            toast = Toast.makeText(activity, "Added To Favorites.", Toast.LENGTH_LONG);
                        }
                        toast.show();
                        activity.updateFavouriteIds("yes");
                    }
                }
            }


            if (dialog.isShowing())
                if(dialog!=null){ dialog.dismiss(); }
        }


    }

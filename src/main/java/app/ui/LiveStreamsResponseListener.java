/*
 * Handles the channel-group reply. It loads the hidden names stored under "catptable", parses the
 * reply as a JSON array and adds every group that is not hidden to the shared ChannelStore list.
 * It then sets the activity's request parameters for the live-streams action and passes control to
 * activity.fetchStalkerServers. Any exception, including bad JSON, is printed and ends the work:
 * groups added before it stay in the list, and the follow-up call is not made.
 */
package app.ui;

import app.database.PlayerCategoryDb;
import app.ui.model.ChannelGroup;

import com.android.volley.Response;
import com.dallafen.masa2017.SettingsActivity;

import java.util.HashMap;
import java.util.Vector;

import org.json.JSONArray;

/**
 * Parses a JSON array of channel groups. Each group whose name, prefixed with
 * AppConstants.appKey, is not in the "catptable" list is appended to ChannelStore.channelGroups. Then
 * the follow-up request is made.
 */
public class LiveStreamsResponseListener implements Response.Listener {
    public final SettingsActivity activity ;

    public LiveStreamsResponseListener( SettingsActivity activity) {

        this.activity = activity;
    }


    @Override
    public void onResponse(Object response) {
        String responseText = (String)response;

        PlayerCategoryDb playerCategoryDb = null;
        Vector<String> categories=null;
        try {
            playerCategoryDb = new PlayerCategoryDb(activity);
            categories = playerCategoryDb.getCategories("catptable");
            JSONArray channelGroupArray = new JSONArray(responseText);
                    for (int i = 0; i < channelGroupArray.length(); i++){
                        ChannelGroup channelGroup = ChannelGroup.parse(channelGroupArray.getJSONObject(i));
                        boolean exists = false;
                        // The hidden list stores names with the app key in front, so a group named
                        // "News" is skipped only when "<appKey>News" is stored; the match is exact
                        // and case-sensitive.
                        if (categories.contains(AppConstants.appKey + channelGroup.name)) {
                            exists = true;
                        }
                        if (!exists) {
                            ChannelStore.channelGroups.add(channelGroup);
                        }
                    }

            activity.requestParams = new HashMap<>();
            activity.requestParams.clear();
            activity.requestParams.put("username", AppConstants.currentUsername);
            activity.requestParams.put("password", AppConstants.currentPassword);
            activity.requestParams.put("action", "get_live_streams");
            activity.fetchStalkerServers();

        }catch (Exception e){e.printStackTrace();}

    }
}

/*
 * Turns a radio response, a JSON array of channel objects, into ChannelItem entries on the
 * activity and shows them through a new TextRadioAdapter on its channel grid.
 */
package app.ui;

import app.channels.ui.TextRadioAdapter;
import app.ui.model.ChannelItem;


import com.dallafen.masa2017.RadioPlayerActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import com.android.volley.Response;

public class RadioResponseListener implements Response.Listener {
    public final RadioPlayerActivity activity;

    public RadioResponseListener(RadioPlayerActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onResponse(Object response) {
        String responseJson = (String) response;

        try {
            JSONArray obj = new JSONArray(responseJson);
            // Items are appended to the existing streamItems; objects for which fromJson returns
            // null are skipped, and a failure partway keeps the items added so far and sets no
            // adapter.
            for (int i = 0; i < obj.length(); i++) {
                JSONObject tv = obj.getJSONObject(i);
                ChannelItem item = ChannelItem.fromJson(tv);
                if (item != null)
                    activity.streamItems.add(item);
            }
            TextRadioAdapter discreteAdapter = new TextRadioAdapter(activity.streamItems, activity);

            activity.channelGrid.setAdapter(discreteAdapter);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}

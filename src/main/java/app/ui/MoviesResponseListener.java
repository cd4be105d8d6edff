/*
 * Turns the VOD stream list reply for one category into the grid contents. The reply text is
 * parsed as a JSON array and each entry becomes a ChannelInfo. The list is handed to ChannelStore,
 * sorted by date and shown with the first item selected. The loading indicator is hidden whether
 * or not parsing succeeded.
 */
package app.ui;

import app.ui.model.ChannelInfo;

import com.dallafen.masa2017.MoviesOneRunTimeActivity;

import java.util.Calendar;
import java.util.Collections;
import java.util.Locale;

import org.json.JSONArray;
import com.android.volley.Response;

/**
 * get_vod_streams reply for a picked category: the grid shows its movies, newest first, and the
 * loading indicator goes away.
 */
public class MoviesResponseListener implements Response.Listener {
    public final MoviesOneRunTimeActivity activity;

    public MoviesResponseListener(MoviesOneRunTimeActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onResponse(Object response) {
        try {
            activity.channelItems.clear();
            Calendar calendar = Calendar.getInstance(Locale.ENGLISH);
            JSONArray jsonArray = new JSONArray((String) response);
            for (int j = 0; j < jsonArray.length(); j++) {
                activity.channelItems.add(ChannelInfo.fromJson(jsonArray.getJSONObject(j), calendar));
            }
            ChannelStore.setSelectedChannels(activity.channelItems);
            Collections.sort(activity.channelItems, new DateDescendingComparator(null));
            activity.vodAdapter.notifyDataSetChanged();
            activity.channelGrid.invalidate();
            activity.channelGrid.setSelection(0);
            // The counter is 1-based while the grid selection is 0, so with 25 movies it reads "1
            // / 25".
            activity.selectedPosition = 1;
            activity.totalCount = activity.channelItems.size();
            activity.channelsCountView.setText(activity.selectedPosition + " / " + activity.totalCount);
        } catch (Exception e) {
            e.printStackTrace();
            // The list was cleared first, so after a failure it holds only the entries parsed
            // before the error; the refresh shows exactly those.
            if (activity.vodAdapter != null)
                activity.vodAdapter.notifyDataSetChanged();
        }
        activity.hideLoadingIndicator();
    }
}

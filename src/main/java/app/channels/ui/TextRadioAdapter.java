/*
 * Shows radio channel names as rows of text_item_radio in a list. A new row caches its name
 * TextView in a ViewHolder stored as the view tag, and recycled rows read it back. Each row's text
 * is set by passing the item's name, a fresh LogHelper builder and the TextView to
 * LogHelper.setLabel.
 */
package app.channels.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import app.ui.model.ChannelItem;

import app.common.util.text.LogHelper;

import com.dallafen.masa2017.R;

import java.util.Vector;

public class TextRadioAdapter extends ArrayAdapter<ChannelItem> {


    public static class ViewHolder {

        public TextView channelName;

    }


    public TextRadioAdapter(Vector<ChannelItem> _d, Context context) {
        super(context, R.layout.text_item_radio, _d);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Get the data item for this position
        ChannelItem itemData = getItem(position);
        ViewHolder holder;

        // Only a newly inflated row runs findViewById. A recycled convertView yields its holder
        // from the tag.
        if(convertView == null) {
            holder = new ViewHolder();
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.text_item_radio, parent, false);

            holder.channelName = (TextView) convertView.findViewById(R.id.chan_name);
            convertView.setTag(holder);


        } else {

            holder = (ViewHolder) convertView.getTag();
        }

        // Called on every getView, for new and recycled rows alike, so a reused view gets the
        // current item's name.
        LogHelper.setLabel(LogHelper.newBuilder(""), itemData.name, holder.channelName);


        // Return the completed view to render on screen
        return convertView;
    }
}

/*
 * Shows aspect-ratio choices as numbered rows in a list, built from the TV layout
 * aspect_ratio_layout_tv. Each new row caches its title and check icon in a ViewHolder set as the
 * view's tag, and recycled rows reuse it. getView maps the item's mode to a fixed label and shows
 * the icon only where the item's selectedPosition equals the row index.
 */
package app.channels.ui;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import app.ui.PortalModels;

import com.dallafen.masa2017.R;

import java.util.Vector;

public class AspectRatioTvAdapter extends ArrayAdapter<PortalModels.AspectRatio> {


    public static class ViewHolder {

        public TextView title;
        public ImageView selectIcon;

    }


    public AspectRatioTvAdapter(Vector<PortalModels.AspectRatio> _d,  Context context) {
        super(context, R.layout.aspect_ratio_layout_tv, _d);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Get the data item for this position
        PortalModels.AspectRatio itemData = getItem(position);
        ViewHolder holder;


        // Only a newly inflated row runs findViewById. A recycled convertView gets its holder back
        // from the tag in the else branch.
        if (convertView == null) {

            holder = new ViewHolder();
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.aspect_ratio_layout_tv, parent, false);

            holder.title = (TextView) convertView.findViewById(R.id.txtTitle);
            holder.selectIcon = (ImageView) convertView.findViewById(R.id.sel_track_iv);

            convertView.setTag(holder);



        } else {

            holder = (ViewHolder) convertView.getTag();
        }


        Log.d("AspectRatioAdapterTv", "getView: "+position);


        // The index is one-based: row 2 with mode 1 reads "3- Fixed Width". Modes other than 0–4
        // leave the title text unchanged.
        if (itemData.mode == 0) {
            holder.title.setText(position + 1 + "- " + "Fit To Screen");
        } else if (itemData.mode == 1) {

            holder.title.setText(position + 1 + "- " + "Fixed Width");
        }
        else if (itemData.mode == 2) {

            holder.title.setText(position + 1 + "- " + "Fixed Height");
        }
        else if (itemData.mode == 3) {

            holder.title.setText(position + 1 + "- " + "Fill The Screen");
        }
        else if (itemData.mode == 4) {

            holder.title.setText(position + 1 + "- " + "Zoom The Screen");
        }

        // The icon is made INVISIBLE rather than GONE, so it still takes its space on unselected
        // rows.
        if (itemData.selectedPosition == position) {

            holder.selectIcon.setVisibility(View.VISIBLE);
        } else {
            holder.selectIcon.setVisibility(View.INVISIBLE);
        }

        // Return the completed view to render on screen
        return convertView;
    }
}

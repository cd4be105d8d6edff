/*
 * Shows aspect-ratio choices as numbered rows in a list, built from aspect_ratio_layout. Each new
 * row stores a ViewHolder with its title and check icon as the view's tag, so a recycled row skips
 * the findViewById lookups. getView turns the item's mode into a fixed label and shows the icon on
 * the row whose index matches the item's selectedPosition.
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

public class AspectRatioAdapter extends ArrayAdapter<PortalModels.AspectRatio> {


    public static class ViewHolder {

        public TextView title;
        public ImageView selectIcon;

    }


    public AspectRatioAdapter(Vector<PortalModels.AspectRatio> _d,  Context context) {
        super(context, R.layout.aspect_ratio_layout, _d);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Get the data item for this position
        PortalModels.AspectRatio itemData = getItem(position);
        ViewHolder holder;


        // A new row is inflated and its views are cached in a holder tag. A recycled row returns
        // that holder from getTag at the else branch.
        if (convertView == null) {

            holder = new ViewHolder();
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.aspect_ratio_layout, parent, false);

            holder.title = (TextView) convertView.findViewById(R.id.txtTitle);
            holder.selectIcon = (ImageView) convertView.findViewById(R.id.sel_track_iv);

            convertView.setTag(holder);



        } else {

            holder = (ViewHolder) convertView.getTag();
        }


        Log.d("AspectRatioAdapter", "getView: "+position);


        // Labels are one-based, so position 0 with mode 3 reads "1- Fill The Screen". A mode
        // outside 0–4 sets no text, so the row keeps whatever the view showed before.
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

        // INVISIBLE hides the icon but keeps its space, so titles line up on every row.
        if (itemData.selectedPosition == position) {

            holder.selectIcon.setVisibility(View.VISIBLE);
        } else {
            holder.selectIcon.setVisibility(View.INVISIBLE);
        }

        // Return the completed view to render on screen
        return convertView;
    }
}

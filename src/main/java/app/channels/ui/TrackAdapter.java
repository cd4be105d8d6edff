/*
 * Lists stream tracks as numbered rows of item_track_box. The adapter keeps its own reference to
 * the list it was given and reads entries from it by index. New rows cache their title and check
 * icon in a ViewHolder stored as the tag. The icon shows where an entry's position field equals
 * the row index.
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

import app.ui.StreamEntry;

import com.dallafen.masa2017.R;

import java.util.ArrayList;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;

public class TrackAdapter extends ArrayAdapter<StreamEntry> {

	/**
	 * getView reads entries from this field by index rather than through getItem.
	 */
	public ArrayList<StreamEntry> items;

	public static class ViewHolder {

		public TextView title;
		public ImageView selectIcon;

	}


	public TrackAdapter(Context context, DefaultTrackSelector trackSelector, ArrayList<StreamEntry> _d) {
		super(context, R.layout.item_track_box, _d);
		items = _d;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Get the data item for this position
		StreamEntry itemData = items.get(position);
		ViewHolder holder;


		// A new row is inflated and its views are cached once. A recycled row reuses the holder
		// from its tag.
		if (convertView == null) {

			holder = new ViewHolder();
			convertView = LayoutInflater.from(getContext()).inflate(R.layout.item_track_box, parent, false);

			holder.title = (TextView) convertView.findViewById(R.id.txtTitle);
			holder.selectIcon = (ImageView) convertView.findViewById(R.id.sel_track_iv);

			convertView.setTag(holder);



		} else {

			holder = (ViewHolder) convertView.getTag();
		}


		Log.d("AvAdapter", "getView: "+position);


		// Titles are one-based: an entry at index 1 labelled "English" shows "2- English".
		holder.title.setText(position+1+"- "+ itemData.label);

		// The icon is visible only on rows whose entry's position equals the row's index.
		// INVISIBLE keeps the icon's space on the other rows.
		if (itemData.position == position) {

			holder.selectIcon.setVisibility(View.VISIBLE);
		} else {
			holder.selectIcon.setVisibility(View.INVISIBLE);
		}
		// Return the completed view to render on screen
		return convertView;
	}
}

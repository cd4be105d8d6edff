/*
 * Lists stream tracks as numbered rows of the TV layout item_track. Entries are read by index from
 * a list reference the adapter keeps. A ViewHolder stored as the view tag caches each row's title
 * and icon for reuse. The check icon shows only when an entry's position field matches its row
 * index.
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

public class TrackTvAdapter extends ArrayAdapter<StreamEntry> {

	/**
	 * Holds the list given to the constructor, which getView indexes directly instead of calling
	 * getItem.
	 */
	public ArrayList<StreamEntry> items;

	public static class ViewHolder {

		public TextView title;
		public ImageView selectIcon;

	}


	public TrackTvAdapter(Context context, DefaultTrackSelector trackSelector, ArrayList<StreamEntry> _d) {
		super(context, R.layout.item_track, _d);
		items = _d;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Get the data item for this position
		StreamEntry itemData = items.get(position);
		ViewHolder holder;


		// Views are looked up only when a row is first inflated. Later calls get the cached holder
		// from the tag.
		if (convertView == null) {

			holder = new ViewHolder();
			convertView = LayoutInflater.from(getContext()).inflate(R.layout.item_track, parent, false);

			holder.title = (TextView) convertView.findViewById(R.id.txtTitle);
			holder.selectIcon = (ImageView) convertView.findViewById(R.id.sel_track_iv);

			convertView.setTag(holder);



		} else {

			holder = (ViewHolder) convertView.getTag();
		}


		Log.d("AvAdapterTv", "getView: "+position);


		// Numbering starts at 1: index 0 labelled "Stereo" shows "1- Stereo".
		holder.title.setText(position+1+"- "+ itemData.label);

		// Rows whose entry's position differs from their index get an INVISIBLE icon, which still
		// keeps its space.
		if (itemData.position == position) {

			holder.selectIcon.setVisibility(View.VISIBLE);
		} else {
			holder.selectIcon.setVisibility(View.INVISIBLE);
		}
		// Return the completed view to render on screen
		return convertView;
	}
}

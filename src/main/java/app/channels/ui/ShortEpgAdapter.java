/*
 * Binds program guide entries to rows of the short guide layout, with each row showing the entry's
 * start value and title. A fresh row is inflated with its two text views cached in a ProgramHolder
 * tag, and a recycled row reads that tag back instead of searching the views again.
 */
package app.channels.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.dallafen.masa2017.R;

import app.ui.model.EpgEntry;

import java.util.Vector;

public class ShortEpgAdapter extends ArrayAdapter<EpgEntry> {

    public static class ProgramHolder {

        public TextView nameView;
        public TextView timeView;

    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ProgramHolder holder;
        View itemView;
        EpgEntry currentProgram = getItem(position);

        if (convertView == null) {

            holder = new ProgramHolder();

            itemView = LayoutInflater.from(getContext())
                    .inflate(R.layout.short_epg_layout, parent, false);
            holder.timeView = itemView.findViewById(R.id.prog_time);
            holder.nameView = itemView.findViewById(R.id.prog_name);
            itemView.setTag(holder);

        } else {

            // This cast assumes the recycled view was built by this adapter and tagged with a
            // ProgramHolder.
            holder = (ProgramHolder) convertView.getTag();
            itemView = convertView;

        }

        // The empty-string concatenation converts start to text, whatever its type.
        holder.timeView.setText("" + currentProgram.start);

        holder.nameView.setText(currentProgram.title);

        return itemView;
    }

    /**
     * The superclass gets the same layout id that getView inflates.
     */
    public ShortEpgAdapter(Vector<EpgEntry> programVector, Context context) {
        super(context, R.layout.short_epg_layout, programVector);
    }

}

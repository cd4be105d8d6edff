/*
 * Binds program guide entries to rows of the mobile short guide layout, showing each entry's start
 * value and title. Rows follow the holder pattern: a new view is inflated and its two text views
 * are cached in its tag, and a recycled view reuses that holder.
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

public class MobileEpgAdapter extends ArrayAdapter<EpgEntry> {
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
                    .inflate(R.layout.short_epg_layout_mobile, parent, false);
            holder.timeView = itemView.findViewById(R.id.prog_time);
            holder.nameView = itemView.findViewById(R.id.prog_name);
            itemView.setTag(holder);

        } else {

            // A recycled view must have come from this adapter, because its tag is cast to
            // ProgramHolder.
            holder = (ProgramHolder) convertView.getTag();
            itemView = convertView;

        }

        // Concatenating with an empty string turns start into text, whatever its type.
        holder.timeView.setText("" + currentProgram.start);

        holder.nameView.setText(currentProgram.title);

        return itemView;
    }

    /**
     * The layout id given to the superclass is the same one that getView inflates.
     */
    public MobileEpgAdapter(Vector<EpgEntry> programVector, Context context) {
        super(context, R.layout.short_epg_layout_mobile, programVector);
    }

}

/*
 * Fills EPG programme rows with title, start-to-end time, length in minutes and a recording icon,
 * and reuses row views through a ViewHolder kept as each view's tag. Exceptions during binding are
 * logged, and the view is returned as far as it got.
 */
package app.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dallafen.masa2017.R;

import java.util.Vector;

public class EpgProgramAdapter extends ArrayAdapter<ScheduleList.Item> {
    /**
     * Minutes of the most recently bound row; every getView call overwrites it, so it holds only
     * the last row drawn.
     */
    public int durationMinutes = 0;

    public EpgProgramAdapter(Vector<ScheduleList.Item> channels, Context context) {
        super(context, R.layout.epg_prog_row_item, channels);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        try {
            ScheduleList.Item obj = getItem(position);

            ViewHolder viewHolder;

            if (null  == convertView) {
                // we need to create the view
                viewHolder = new ViewHolder();

                convertView = LayoutInflater.from(getContext())
                        .inflate(R.layout.epg_prog_row_item, parent, false);

                viewHolder.name = convertView.findViewById(R.id.prog_name);
                viewHolder.startTime = convertView.findViewById(R.id.prog_start_time);
                viewHolder.duration = convertView.findViewById(R.id.prog_duration);
                viewHolder.recIcon = convertView.findViewById(R.id.rec_pic);
                convertView.setTag(viewHolder);
            } else {
                // use the existing view
                viewHolder = (ViewHolder) convertView.getTag();
            }

            try {
                // Integer division by 60: a duration of 5400 gives 90, and 119 gives 1.
                this.durationMinutes = obj.duration / 60;
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            viewHolder.name.setText(obj.title);
            viewHolder.startTime.setText(obj.startTime + " to " + obj.endTime);
            viewHolder.duration.setText("" + this.durationMinutes);
            try {

                // The icon is hidden first, so a recycled row never keeps the icon of its previous
                // programme.
                viewHolder.recIcon.setVisibility(View.GONE);


                // markArchive 1 shows the green icon, and 0 shows the red one unless open is also
                // 0, which hides it again. Any other value leaves the icon hidden.
                if (obj.markArchive == 1) {

                    viewHolder.recIcon.setImageResource(R.drawable.greenrec);
                    viewHolder.recIcon.setVisibility(View.VISIBLE);




                } else if (obj.markArchive == 0) {
                    viewHolder.recIcon.setImageResource(R.drawable.redrec);
                    viewHolder.recIcon.setVisibility(View.VISIBLE);


                }

                if (obj.markArchive == 0 && obj.open == 0) {
                    viewHolder.recIcon.setVisibility(View.GONE);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return convertView;
    }

    // view lookup cache
    private static class ViewHolder {
        TextView name;
        TextView startTime;
        TextView duration;
        ImageView recIcon;

    }

}

package app.ui;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.dallafen.masa2017.R;

import java.util.Vector;

/** The days of the TV guide, one row each with the portal's day name; today's row is marked. */
public class EpgDaysAdapter extends ArrayAdapter<DayStat> {

    public EpgDaysAdapter(Vector<DayStat> days, Context context) {
        super(context, R.layout.text_item1big, days);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView label = (TextView) super.getView(position, convertView, parent);
        DayStat day = getItem(position);
        label.setText(day.humanDate);
        label.setTextColor(ContextCompat.getColor(getContext(), day.todayCount == 1 ? R.color.epgToday : R.color.textPrimary));
        return label;
    }
}

package app.ui;

import app.ui.model.ChannelInfo;

import com.dallafen.masa2017.MoviesOneRunTimeActivity;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Comparator;

/**
 * Orders ChannelInfo items by date, newest first. A null or unparsable date makes the pair compare
 * as equal.
 */
public class DateDescendingComparator implements Comparator {
    @Override
    public int compare(Object obj1, Object obj2) {
        ChannelInfo userName1 = (ChannelInfo)obj1;
        ChannelInfo userName2 = (ChannelInfo)obj2;
        try {
            DateFormat dateFormat;
            int ret = 0;
            if(userName1.date != null && userName2.date != null) {

                // Builds a new formatter for every comparison, using the month-day-year pattern
                // with a 24-hour HH field.
                dateFormat = new SimpleDateFormat("MM-dd-yyyy HH:mm:ss");

                ret = dateFormat.parse(userName2.date).compareTo(dateFormat.parse(userName1.date));

            }

            return ret;//descending order

        }catch(Exception ex) {
            ex.printStackTrace();
            return 0;
        }

    }

    /**
     * The task argument is not kept.
     */
    public DateDescendingComparator(MoviesOneRunTimeActivity.DateSortTask task) {
    }
}

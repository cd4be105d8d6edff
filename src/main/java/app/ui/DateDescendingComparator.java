package app.ui;

import app.ui.model.ChannelInfo;

import com.dallafen.masa2017.MoviesOneRunTimeActivity;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Comparator;
import java.util.Date;

/**
 * Orders ChannelInfo items by date, newest first. Items with a null or unparsable date sort after
 * dated ones.
 */
public class DateDescendingComparator implements Comparator {
    @Override
    public int compare(Object obj1, Object obj2) {
        ChannelInfo userName1 = (ChannelInfo)obj1;
        ChannelInfo userName2 = (ChannelInfo)obj2;
        try {
            DateFormat dateFormat;
            int ret = 0;
            // Builds a new formatter for every comparison, using the month-day-year pattern
            // with a 24-hour HH field.
            dateFormat = new SimpleDateFormat("MM-dd-yyyy HH:mm:ss");
            Date date1 = parseDate(dateFormat, userName1.date);
            Date date2 = parseDate(dateFormat, userName2.date);
            if(date1 != null && date2 != null) {

                ret = date2.compareTo(date1);

            } else if(date1 != null || date2 != null) {
                ret = date1 == null ? 1 : -1;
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

    private static Date parseDate(DateFormat dateFormat, String date) {
        if(date == null) {
            return null;
        }
        try {
            return dateFormat.parse(date);
        } catch(ParseException ex) {
            return null;
        }
    }
}

/*
 * Orders date strings written as day, full month name and year by the dates they name, so "02
 * March 2020" sorts after "15 January 2020".
 */
package app.ui;

import com.dallafen.masa2017.EpgListingsActivity;

import java.text.SimpleDateFormat;
import java.util.Comparator;

public class DateStringComparator implements Comparator {
    @Override
    public int compare(Object o, Object o1) {
        String left = (String) o, right = (String) o1;
        int result = 0;

        // A null on either side, and any string that fails to parse, compares as equal (0).
        if (right == null || left == null) {
            return result;
        }

        // dates look like "01 January 2020"
        try {
            // Month names are parsed in the device's default locale.
            SimpleDateFormat sdf = new SimpleDateFormat("dd MMMM yyyy");

            result = sdf.parse(left).compareTo(sdf.parse(right));

        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return result;
    }

    public DateStringComparator(EpgListingsActivity.EpgDateSorter owner) {
    }
}

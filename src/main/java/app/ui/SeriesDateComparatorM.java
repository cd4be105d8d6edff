package app.ui;

import app.ui.model.ChannelItem2;

import java.text.SimpleDateFormat;
import java.util.Comparator;

/**
 * Orders player-API series by their added date, newest first. A null or unparsable date makes the
 * pair compare as equal.
 */
public class SeriesDateComparatorM implements Comparator<ChannelItem2> {

    /** The owner argument is not kept. */
    public SeriesDateComparatorM(Object owner) {
    }

    @Override
    public int compare(ChannelItem2 first, ChannelItem2 second) {
        try {
            if (first.added == null || second.added == null) {
                return 0;
            }
            // the pattern ChannelItem2.fromJson writes
            SimpleDateFormat dateFormat = new SimpleDateFormat("MM-dd-yyyy HH:mm:ss");
            return dateFormat.parse(second.added).compareTo(dateFormat.parse(first.added));
        } catch (Exception ex) {
            ex.printStackTrace();
            return 0;
        }
    }
}

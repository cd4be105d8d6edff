package app.ui;

import android.content.Context;

import java.text.SimpleDateFormat;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

/**
 * Dates of the portal lists: the "added" time in short form and day differences.
 */
public class DateHelper {

    /**
     * Whole days from first to second, both "d/M/yyyy"; -1 when either does not parse.
     */
    public long daysBetween(String first, String second) {
        try {
            SimpleDateFormat format = new SimpleDateFormat("d/M/yyyy");
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            long ms = format.parse(second).getTime() - format.parse(first).getTime();
            return TimeUnit.MILLISECONDS.toDays(ms);
        } catch (Exception e) {
            return -1;
        }
    }

    /**
     * A portal time "yyyy-MM-dd HH:mm:ss" (or just its date) as "d/M/yyyy"; the text itself when it
     * does not parse.
     */
    public String toShortDate(String added) {
        try {
            return new SimpleDateFormat("d/M/yyyy").format(new SimpleDateFormat("yyyy-MM-dd").parse(added));
        } catch (Exception e) {
            return added;
        }
    }

    /**
     * The "sig" value of the activation and registration requests, kept in the "hostPreferences"
     * settings; "" when none is set.
     */
    public static String buildSignature(Context context) {
        return context.getSharedPreferences("hostPreferences", Context.MODE_PRIVATE).getString("signature", "");
    }
}

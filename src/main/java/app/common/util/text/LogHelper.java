/*
 * Static helpers that build strings with StringBuilder, write debug and error logs, make a
 * one-entry header map, subtract time parts in seconds and test EditText contents. They keep no
 * state; overloads that take a builder append to it, changing the caller's builder.
 */
package app.common.util.text;

import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.widget.EditText;
import android.widget.TextView;

import com.android.volley.VolleyError;

import java.util.HashMap;
import java.util.Map;

/**
 * Small text, log and input helpers shared by the screens.
 */
public class LogHelper {

    public static StringBuilder newBuilder(String text) {
        return new StringBuilder().append(text);
    }

    /**
     * newBuilder("Size ", 3, " px") builds "Size 3 px".
     */
    public static StringBuilder newBuilder(String text, int value, String more) {
        return new StringBuilder().append(text).append(value).append(more);
    }

    /** Fills dm with the display's metrics and starts a builder with text. */
    public static StringBuilder displayInfo(Display display, DisplayMetrics dm, String text) {
        // dm is filled in place, and the caller reads the metrics from it after the call.
        display.getMetrics(dm);
        return new StringBuilder().append(text);
    }

    public static void appendAndLog(StringBuilder builder, int value, String tag) {
        // The value is appended to the caller's builder, so the builder keeps it after logging.
        Log.d(tag, builder.append(value).toString());
    }

    public static void logValue(String text, int value, String tag) {
        Log.d(tag, text + value);
    }

    public static void logWithValues(String text1, int value1, String text2, int value2, String tag) {
        Log.d(tag, text1 + value1 + text2 + value2);
    }

    public static void logError(VolleyError error, StringBuilder builder, String tag) {
        // The error is passed as the throwable, so Log.e writes its stack trace with the message.
        Log.e(tag, builder.toString(), error);
    }

    /** A map with the one header. */
    public static Map<String, String> of(String key, String value) {
        // The map is a mutable HashMap, so callers can add more headers to it.
        HashMap<String, String> map = new HashMap<String, String>();
        map.put(key, value);
        return map;
    }

    /** Seconds left of total after hours, minutes and seconds (all in seconds). */
    public static long wrapSeconds(long hours, long minutes, long seconds, long total) {
        // All arguments are in seconds: total 3725 minus 3600 + 120 + 5 gives 0. Parts larger than
        // total give a negative result.
        return total - (hours + minutes + seconds);
    }

    public static boolean isBlank(EditText editText) {
        // Trimming makes text of only spaces count as blank.
        return editText.getText().toString().trim().isEmpty();
    }

    public static boolean matches(EditText editText, String text) {
        // Exact, case-sensitive comparison with no trimming, so " 1234" does not match "1234".
        return editText.getText().toString().equals(text);
    }

    public static boolean isPinCorrect(EditText editText, String pin) {
        return editText.getText().toString().equals(pin);
    }

    public static void setLabel(StringBuilder builder, String text, TextView view) {
        // The caller's builder is changed by the append before the text is set.
        view.setText(builder.append(text).toString());
    }

    public static void setLabel(StringBuilder builder, String text, String more, TextView view) {
        view.setText(builder.append(text).append(more).toString());
    }

    public static String join(String first, String second, String third) {
        return first + second + third;
    }

    public static String join(StringBuilder builder, String second, String third) {
        return builder.append(second).append(third).toString();
    }
}

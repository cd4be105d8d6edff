/*
 * Parses one program-guide entry from JSON into display strings. The title and description arrive
 * Base64-encoded and are decoded as UTF-8. Start and end times are converted from the server time
 * zone to the device's zone. When the entry has an archive, its date is added once to a list
 * shared by the class. Parsing errors are printed, and the partly filled object is returned.
 */
package app.ui;

import android.util.Base64;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;
import java.util.Vector;

import org.json.JSONObject;

public class ProgramInfo implements Serializable {

    public String start;
    public String end;
    public String title;
    public String hasArchive;

    /**
     * Both formats are static and shared by every call; their time zones are reset at the start of
     * each fromJson.
     */
    public static String DATE_PATTERN = "yyyy-MM-dd HH:mm:ss";
    public static SimpleDateFormat outputFormat = new SimpleDateFormat(DATE_PATTERN);
    public static SimpleDateFormat inputFormat = new SimpleDateFormat(DATE_PATTERN);

    /**
     * Static and only ever grows. It collects each distinct archive date, in "dd MMMM yyyy" form,
     * in the order first seen across all parsed entries.
     */
    public static Vector<String> archiveDays = new Vector<String>();

    public static ProgramInfo fromJson(JSONObject item) {
        ProgramInfo info = new ProgramInfo();
        try {
            // getString throws if "id" is absent, which skips every field below, so a missing id
            // returns an empty ProgramInfo.
            String unused = item.getString("id");
            // Base64 decoding then UTF-8 decoding; the description is decoded the same way but not
            // stored.
            byte[] data = Base64.decode(item.getString("title"), Base64.DEFAULT);
            info.title = new String(data, "UTF-8");
            byte[] data2 = Base64.decode(item.getString("description"), Base64.DEFAULT);
            String descr = new String(data2, "UTF-8");
            info.hasArchive = item.getString("has_archive");
            // Times are read in AppConstants.serverTimeZone and written in the device's default
            // zone. For example, 12:00:00 on a server at UTC+2 becomes 10:00:00 on a device set to
            // UTC.
            inputFormat.setTimeZone(TimeZone.getTimeZone(AppConstants.serverTimeZone));
            outputFormat.setTimeZone(TimeZone.getDefault());
            String strtime = item.getString("start");
            Date d = inputFormat.parse(strtime);
            info.start = outputFormat.format(d);

            String endtime = item.getString("end");
            Date d2 = inputFormat.parse(endtime);
            info.end = outputFormat.format(d2);

            // Anything other than exactly "1" counts as no archive.
            if (info.hasArchive.equals("1")) {
                // Splits the converted local start on the space, so the date recorded is the
                // device-local day, which can differ from the server's day near midnight.
                String[] st = info.start.split(" ");
                Date d0 = new SimpleDateFormat("yyyy-MM-dd").parse(st[0]);
                st[0] = new SimpleDateFormat("dd MMMM yyyy").format(d0);
                if (!archiveDays.contains(st[0])) {
                    archiveDays.add(st[0]);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Returned even after an exception, with only the fields set before the failure filled.
        return info;
    }
}

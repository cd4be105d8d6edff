/*
 * Fills a DayStat from one JSON day object; a missing key stops filling there, logs the error and
 * still returns the partly filled object.
 */
package app.ui;

import org.json.JSONObject;

public class DayStat {
    public String humanDate;

    public String mysqlDate;
    public int todayCount;

    public static DayStat parse(JSONObject day) {
        DayStat statDay = new DayStat();
        try {
            statDay.humanDate = day.getString("f_human");
            statDay.mysqlDate = day.getString("f_mysql");
            statDay.todayCount = day.getInt("today");
        } catch (Exception e) {
            e.printStackTrace();
        }

        return statDay;
    }

    public String getMysqlDate() {
        return mysqlDate;
    }
}

/*
 * Keeps three recent-item histories, for live channels, VOD and series, in "sols555.sqlite" under
 * the app's files directory, each capped at 20 entries. Each add first removes any equal entry and
 * then inserts, so a re-added item moves to the newest position. When a list already holds 20
 * entries, the entry with the lowest pk_id is removed first; AUTOINCREMENT makes that the oldest
 * insertion still present. Getters have no ORDER BY, so they return rows in SQLite's scan order.
 * The connection is opened lazily by ensureOpen and kept in the database field.
 */
package app.database;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.io.File;
import java.util.Vector;

public class HistoryDb {
    public Context context;
    /**
     * Stays null until the first ensureOpen call; ensureOpen reopens it whenever it has been
     * closed.
     */
    public SQLiteDatabase database = null;

    public HistoryDb(Context context) {
        super();
        this.context = context;
    }

    public Vector<String> getLiveChannelHistory() {
        Vector<String> channels = new Vector<String>();
        if (!this.ensureOpen()) {
            return channels;
        }
        Cursor cursor = this.database.rawQuery("SELECT channel FROM main.livechhistory", null);
        String channel;
        while (cursor.moveToNext()) {
            channel = cursor.getString(cursor.getColumnIndex("channel"));
            channels.add(channel);
        }
        cursor.close();
        return channels;
    }

    /**
     * The removal must run before the count. With 20 entries that include X, adding X removes it,
     * leaving 19, so X is inserted without evicting anything else.
     */
    public void addLiveChannelHistory(String channel) {
        if (!this.ensureOpen()) {
            return;
        }
        // This receives the raw channel, because removeLiveChannelHistory doubles quotes itself.
        // Passing it after escaping would double them twice and miss the row.
        removeLiveChannelHistory(channel);
        // queryNumEntries builds a COUNT query from the table text, so the "main." prefix carries
        // through.
        long count = DatabaseUtils.queryNumEntries(this.database, "main.livechhistory");
        Log.d("PlayerMoviesSeriesHisto", "addLiveChHistory: "+count);
        // With 19 entries the new one is added, giving 20. With 20 entries (none equal to the new
        // one) the else branch evicts one and inserts, keeping 20.
        if (count < 20) {
            channel = channel.replaceAll("'", "''");
            // channel is UNIQUE; an entry already in history was removed above, so re-adding it
            // moves it to the end.
            this.database.execSQL("INSERT INTO main.livechhistory (channel) VALUES('" + channel + "')");
        } else {
            // History full: remove the first stored entry before inserting.
            String channel1 = "";
            // The connection was opened at the top of the method, so this check normally just
            // returns true.
            if (this.ensureOpen()) {
                // Ordering by pk_id puts the smallest, oldest id first. The loop reads one row and
                // breaks.
                Cursor cursor = this.database.rawQuery("SELECT channel FROM main.livechhistory ORDER BY pk_id", null);
                while (cursor.moveToNext()) {
                    channel1 = cursor.getString(cursor.getColumnIndex("channel"));
                    break;
                }
                cursor.close();
            }
            // If no oldest entry was read, the method returns without inserting, so the new entry
            // is dropped.
            if(channel1 == null || channel1.isEmpty())
                return;
            // channel1 is the unescaped text read from the cursor, which matches what
            // removeLiveChannelHistory expects before it doubles quotes itself.
            removeLiveChannelHistory(channel1);
            channel = channel.replaceAll("'", "''");
            this.database.execSQL("INSERT INTO main.livechhistory (channel) VALUES('" + channel + "')");
        }
    }

    public void removeLiveChannelHistory(String channel) {
        if (!this.ensureOpen()) {
            return;
        }
        channel = channel.replaceAll("'", "''");
        this.database.execSQL("DELETE FROM main.livechhistory WHERE channel='" + channel + "'");
    }

    /**
     * As in the favourites store, tables are created only when the file did not exist before
     * openOrCreateDatabase created it.
     */
    public final boolean ensureOpen() {
        if(this.database == null || !this.database.isOpen()) {
            File databaseFile = new File(this.context.getFilesDir(), "sols555.sqlite");
            boolean createTable = !databaseFile.exists();
            this.database = SQLiteDatabase.openOrCreateDatabase(databaseFile, null);
            if (createTable) {
                this.database.execSQL("CREATE TABLE IF NOT EXISTS main.livechhistory (pk_id INTEGER PRIMARY KEY  AUTOINCREMENT  NOT NULL , channel VARCHAR(500) NOT NULL  UNIQUE )");
                this.database.execSQL("CREATE TABLE IF NOT EXISTS main.vodhistory (pk_id INTEGER PRIMARY KEY  AUTOINCREMENT  NOT NULL , channel VARCHAR(500) NOT NULL  UNIQUE )");
                this.database.execSQL("CREATE TABLE IF NOT EXISTS main.serieshistory (pk_id INTEGER PRIMARY KEY  AUTOINCREMENT  NOT NULL , channel VARCHAR(500) NOT NULL  UNIQUE )");
            }
        }
        return (this.database != null && this.database.isOpen());
    }

    /**
     * Returns the series history in scan order, or an empty Vector when the database cannot be
     * opened.
     */
    public Vector<String> getSeriesHistory() {
        Vector<String> channels = new Vector<String>();
        if (!this.ensureOpen()) {
            return channels;
        }
        Cursor cursor = this.database.rawQuery("SELECT channel FROM main.serieshistory", null);
        String channel;
        while (cursor.moveToNext()) {
            channel = cursor.getString(cursor.getColumnIndex("channel"));
            channels.add(channel);
        }
        cursor.close();
        return channels;
    }

    public void removeSeriesHistory(String channel) {
        if (!this.ensureOpen()) {
            return;
        }
        channel = channel.replaceAll("'", "''");
        this.database.execSQL("DELETE FROM main.serieshistory WHERE channel='" + channel + "'");
    }

    /**
     * Follows the same remove, count and evict-oldest sequence as addLiveChannelHistory, on the
     * serieshistory table.
     */
    public void addSeriesHistory(String channel) {
        if (!this.ensureOpen()) {
            return;
        }
        removeSeriesHistory(channel);
        long count = DatabaseUtils.queryNumEntries(this.database, "main.serieshistory");
        Log.d("PlayerMoviesSeriesHisto", "addSeriesHistory: "+count);
        if (count < 20) {
            channel = channel.replaceAll("'", "''");
            this.database.execSQL("INSERT INTO main.serieshistory (channel) VALUES('" + channel + "')");
        } else {
            String channel1 = "";
            if (this.ensureOpen()) {
                Cursor cursor = this.database.rawQuery("SELECT channel FROM main.serieshistory ORDER BY pk_id", null);
                while (cursor.moveToNext()) {
                    channel1 = cursor.getString(cursor.getColumnIndex("channel"));
                    break;
                }
                cursor.close();
            }
            // The new series entry is skipped when no oldest entry was read.
            if(channel1 == null || channel1.isEmpty())
                return;
            removeSeriesHistory(channel1);
            channel = channel.replaceAll("'", "''");
            this.database.execSQL("INSERT INTO main.serieshistory (channel) VALUES('" + channel + "')");
        }
    }

    public Vector<String> getVodHistory() {
        Vector<String> channels = new Vector<String>();
        if (!this.ensureOpen()) {
            return channels;
        }
        Cursor cursor = this.database.rawQuery("SELECT channel FROM main.vodhistory", null);
        String channel;
        while (cursor.moveToNext()) {
            channel = cursor.getString(cursor.getColumnIndex("channel"));
            channels.add(channel);
        }
        cursor.close();
        return channels;
    }

    public void removeVodHistory(String channel) {
        if (!this.ensureOpen()) {
            return;
        }
        channel = channel.replaceAll("'", "''");
        this.database.execSQL("DELETE FROM main.vodhistory WHERE channel='" + channel + "'");
    }

    /**
     * Follows the same remove, count and evict-oldest sequence as addLiveChannelHistory, on the
     * vodhistory table.
     */
    public void addVodHistory(String channel) {
        if (!this.ensureOpen()) {
            return;
        }
        removeVodHistory(channel);
        long count = DatabaseUtils.queryNumEntries(this.database, "main.vodhistory");
        Log.d("PlayerMoviesSeriesHisto", "addVodHistory: "+count);
        if (count < 20) {
            channel = channel.replaceAll("'", "''");
            this.database.execSQL("INSERT INTO main.vodhistory (channel) VALUES('" + channel + "')");
        } else {
            String channel1 = "";
            if (this.ensureOpen()) {
                Cursor cursor = this.database.rawQuery("SELECT channel FROM main.vodhistory ORDER BY pk_id", null);
                while (cursor.moveToNext()) {
                    channel1 = cursor.getString(cursor.getColumnIndex("channel"));
                    break;
                }
                cursor.close();
            }
            // The new VOD entry is skipped when no oldest entry was read.
            if(channel1 == null || channel1.isEmpty())
                return;
            removeVodHistory(channel1);
            channel = channel.replaceAll("'", "''");
            this.database.execSQL("INSERT INTO main.vodhistory (channel) VALUES('" + channel + "')");
        }
    }
}

/*
 * Keeps favourite strings for live channels, VOD and series in "sols222.sqlite" under the app's
 * files directory, opening the file directly instead of through SQLiteOpenHelper. Each read and
 * write method first calls ensureOpen, which opens the connection lazily and reuses it through the
 * database field. When that returns false, getters return an empty Vector and writers do nothing.
 * Values are written as SQL string literals, with each single quote doubled. ensureOpen also
 * creates a loadedserversname table, which no method here reads or writes.
 */
package app.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.util.Vector;

public class FavouritesDb {
    public Context context;
    /**
     * Stays null until the first ensureOpen call. Because it is public, outside code can close it;
     * ensureOpen then reopens it on the next call.
     */
    public SQLiteDatabase database = null;

    public FavouritesDb(Context context) {
        super();
        this.context = context;
    }

    public Vector<String> getFavourites() {
        Vector<String> channels = new Vector<String>();
        if (!this.ensureOpen()) {
            return channels;
        }
        // There is no ORDER BY, so favourites come back in SQLite's scan order.
        Cursor cursor = this.database.rawQuery("SELECT channel FROM main.favourite", null);
        String channel;
        while (cursor.moveToNext()) {
            channel = cursor.getString(cursor.getColumnIndex("channel"));
            channels.add(channel);
        }
        cursor.close();
        return channels;
    }

    public void addFavourite(String channel) {
        if (!this.ensureOpen()) {
            return;
        }
        // Doubling quotes keeps the text inside one literal: O'Neil becomes 'O''Neil'.
        channel = channel.replaceAll("'", "''");
        // The channel column is UNIQUE and this is a plain INSERT, so adding an existing favourite
        // makes execSQL throw a constraint exception instead of adding a second row.
        this.database.execSQL("INSERT INTO main.favourite (channel) VALUES('" + channel + "')");
    }

    public Vector<String> getSeriesFavourites() {
        Vector<String> channels = new Vector<String>();
        if (!this.ensureOpen()) {
            return channels;
        }
        Cursor cursor = this.database.rawQuery("SELECT channel FROM main.seriesfavourite", null);
        String channel;
        while (cursor.moveToNext()) {
            channel = cursor.getString(cursor.getColumnIndex("channel"));
            channels.add(channel);
        }
        cursor.close();
        return channels;
    }

    /**
     * Works like addFavourite on the seriesfavourite table, including the exception thrown for a
     * duplicate.
     */
    public void addSeriesFavourite(String channel) {
        if (!this.ensureOpen()) {
            return;
        }
        channel = channel.replaceAll("'", "''");
        this.database.execSQL("INSERT INTO main.seriesfavourite (channel) VALUES('" + channel + "')");
    }

    public Vector<String> getVodFavourites() {
        Vector<String> channels = new Vector<String>();
        if (!this.ensureOpen()) {
            return channels;
        }
        Cursor cursor = this.database.rawQuery("SELECT channel FROM main.vodfavourite", null);
        String channel;
        while (cursor.moveToNext()) {
            channel = cursor.getString(cursor.getColumnIndex("channel"));
            channels.add(channel);
        }
        cursor.close();
        return channels;
    }

    /**
     * Deletes the exact matching string; a channel not stored is a no-op.
     */
    public void removeFavourite(String channel) {
        if (!this.ensureOpen()) {
            return;
        }
        channel = channel.replaceAll("'", "''");
        this.database.execSQL("DELETE FROM main.favourite WHERE channel='" + channel + "'");
    }

    public void removeSeriesFavourite(String channel) {
        if (!this.ensureOpen()) {
            return;
        }
        channel = channel.replaceAll("'", "''");
        this.database.execSQL("DELETE FROM main.seriesfavourite WHERE channel='" + channel + "'");
    }

    /**
     * File existence is checked before openOrCreateDatabase, because that call creates the file.
     * Tables are therefore created only for a brand-new file; an existing file is assumed to
     * already hold them. Returns whether the field now holds an open database.
     */
    public final boolean ensureOpen() {
        if(this.database == null || !this.database.isOpen()) {
            File databaseFile = new File(this.context.getFilesDir(), "sols222.sqlite");
            boolean createTable = !databaseFile.exists();
            this.database = SQLiteDatabase.openOrCreateDatabase(databaseFile, null);
            if (createTable) {
                this.database.execSQL("CREATE TABLE IF NOT EXISTS main.favourite (pk_id INTEGER PRIMARY KEY  AUTOINCREMENT  NOT NULL , channel VARCHAR(500) NOT NULL  UNIQUE )");
                this.database.execSQL("CREATE TABLE IF NOT EXISTS main.loadedserversname (pk_id INTEGER PRIMARY KEY  AUTOINCREMENT  NOT NULL , server VARCHAR(500) NOT NULL  UNIQUE )");
                this.database.execSQL("CREATE TABLE IF NOT EXISTS main.vodfavourite (pk_id INTEGER PRIMARY KEY  AUTOINCREMENT  NOT NULL , channel VARCHAR(500) NOT NULL  UNIQUE )");
                this.database.execSQL("CREATE TABLE IF NOT EXISTS main.seriesfavourite (pk_id INTEGER PRIMARY KEY  AUTOINCREMENT  NOT NULL , channel VARCHAR(500) NOT NULL  UNIQUE )");
            }
        }
        return (this.database != null && this.database.isOpen());
    }

    public void removeVodFavourite(String channel) {
        if (!this.ensureOpen()) {
            return;
        }
        channel = channel.replaceAll("'", "''");
        this.database.execSQL("DELETE FROM main.vodfavourite WHERE channel='" + channel + "'");
    }
}

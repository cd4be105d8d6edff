/*
 * Stores favourite channels in a SQLite file, with one table for each name the caller supplies.
 * Every public operation first passes the name through sanitizeTableName and then
 * createTableIfMissing, so tables appear on first use rather than in onCreate. Rows map field by
 * field to ChannelInfo. The chId column holds streamId and is the key for both lookup and delete.
 * Each method opens the database, runs one query or write, and closes it again, so no handle is
 * held between calls.
 */
package app.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import app.ui.model.ChannelInfo;

import java.util.Vector;

public class FavChannelsDb extends SQLiteOpenHelper {


    public FavChannelsDb(Context context) {
        // Version stays at 1 and onUpgrade is empty, so the table layout is defined only in
        // createTableIfMissing.
        super(context, "FavMoviesRunTimeDB991", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {

    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int i, int i1) {

    }

    public boolean containsChannelId(String channelId, String tableName) {
        tableName = sanitizeTableName(tableName);
        createTableIfMissing(tableName);
        boolean hasChannelId = false;
        SQLiteDatabase db = this.getReadableDatabase();
        // Scans the whole table instead of filtering in SQL. The loop stops at the first row whose
        // chId equals channelId, and an empty table leaves the result false.
        Cursor cursor = db.rawQuery("SELECT * FROM " + tableName, new String[0]);
        if (cursor != null && cursor.moveToFirst()) {
            do {
                if (cursor.getString(cursor.getColumnIndex("chId")).equals(channelId)) {
                    hasChannelId = true;
                    break;
                }
            } while (cursor.moveToNext());
            cursor.close();
        }

        cursor.close();
        db.close();
        return hasChannelId;
    }

    /**
     * Looks the name up in sqlite_master with a bound parameter but builds CREATE TABLE by
     * concatenating it unquoted, so callers in this class sanitize the name before calling.
     */
    public final void createTableIfMissing(String tableName) {
        SQLiteDatabase db = getReadableDatabase();
        String query = "select DISTINCT tbl_name from sqlite_master where tbl_name = ?";
        Cursor cursor = db.rawQuery(query, new String[]{tableName});
        boolean isTableExists = false;
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                isTableExists = true;
            }
            cursor.close();
        }
        if (!isTableExists) {
            db = this.getWritableDatabase();
            // Schema is an autoincrement id plus seven TEXT columns, so number, rating and added
            // date are all kept as text.
            String CREATE_1_TABLE = "CREATE TABLE " + tableName + "("
                    + "id" + " INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, "
                    + "chNumber" + " TEXT, "
                    + "chName" + " TEXT, "
                    + "chId" + " TEXT, "
                    + "chLogo" + " TEXT,"
                    + "chCategoryId" + " TEXT, "
                    + "chRating" + " TEXT,"
                    + "chAdded" + " TEXT)";
            db.execSQL(CREATE_1_TABLE);
            db.close();
        }

    }

    // Strips characters that cannot appear in a table name
    public final String sanitizeTableName(String tableName) {
        // Removes every ASCII character other than a letter, a digit or $, so "live_tv-2" becomes
        // "livetv2"; $ and non-ASCII characters are kept. Names that differ only in the removed
        // characters map to the same table. A name that starts with a digit gets a leading "_".
        // A null name throws NullPointerException.
        String name = tableName.replaceAll("[\\x00-\\x23\\x25-\\x2F\\x3A-\\x40\\x5B-\\x60\\x7B-\\x7F]", "");
        // The isEmpty check keeps charAt(0) from throwing when every character of the name was
        // stripped.
        if (!name.isEmpty() && name.charAt(0) >= '0' && name.charAt(0) <= '9') {
            name = "_" + name;
        }
        return name;

    }

    public Vector<ChannelInfo> getAllChannels(String tableName) {
        tableName = sanitizeTableName(tableName);
        createTableIfMissing(tableName);
        Vector<ChannelInfo> channelList = new Vector<>();
        SQLiteDatabase db = this.getReadableDatabase();
        // With no ORDER BY the vector follows SQLite's row order, and an empty table yields an
        // empty vector.
        Cursor cursor = db.rawQuery("SELECT * FROM " + tableName, new String[0]);
        if (cursor != null && cursor.moveToFirst()) {
            do {
                ChannelInfo channel = new ChannelInfo();
                channel.number = (cursor.getString((cursor.getColumnIndex("chNumber"))));
                channel.name = cursor.getString(cursor.getColumnIndex("chName"));
                // chId holds the channel's streamId, the same value containsChannelId and
                // deleteChannel match on.
                channel.streamId = cursor.getString(cursor.getColumnIndex("chId"));
                channel.logo = cursor.getString(cursor.getColumnIndex("chLogo"));
                channel.categoryId = cursor.getString(cursor.getColumnIndex("chCategoryId"));
                channel.rating = cursor.getString(cursor.getColumnIndex("chRating"));
                channel.added = cursor.getString(cursor.getColumnIndex("chAdded"));
                channelList.add(channel);
            } while (cursor.moveToNext());
            cursor.close();
        }

        cursor.close();
        db.close();
        return channelList;
    }

    public void insertChannel(ChannelInfo channel, String tableName) {
        tableName = sanitizeTableName(tableName);
        createTableIfMissing(tableName);


        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("chNumber", channel.number);
        values.put("chName", channel.name);
        values.put("chId", channel.streamId);
        values.put("chLogo", channel.logo);
        values.put("chCategoryId", channel.categoryId);
        values.put("chRating", channel.rating);
        values.put("chAdded", channel.added);
        // No duplicate check: inserting a channel already present adds a second row with the same
        // chId, and containsChannelId is the way to test first.
        db.insert(tableName, null, values);
        db.close();

    }

    public void deleteChannel(ChannelInfo channel, String tableName) {
        tableName = sanitizeTableName(tableName);
        createTableIfMissing(tableName);
        SQLiteDatabase db = this.getWritableDatabase();
        // Removes every row whose chId matches, so duplicates left by repeated inserts are removed
        // together.
        db.delete(tableName, "chId = ?", new String[]{String.valueOf(channel.streamId)});
        db.close();
    }
}

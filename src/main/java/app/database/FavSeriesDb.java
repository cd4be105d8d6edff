/*
 * Reads, checks and deletes favourite series kept in a SQLite file, with one table per sanitized
 * name and rows mapped to ChannelItem2 objects. Each public method sanitizes the name, creates the
 * table on first use, and opens and closes its own handle. The chId column, loaded into
 * ChannelItem2.id, is the key for both containsSeriesId and deleteSeries.
 */
package app.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import app.ui.model.ChannelItem2;

import java.util.Vector;

public class FavSeriesDb extends SQLiteOpenHelper {


    public FavSeriesDb(Context context) {
        // Version 1 with empty lifecycle hooks; the schema is defined only in
        // createTableIfMissing.
        super(context, "FavSeriesDb1123", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {

    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int i, int i1) {

    }

    public boolean containsSeriesId(String channelId, String tableName) {
        tableName = sanitizeTableName(tableName);
        createTableIfMissing(tableName);
        boolean hasChannelId = false;
        SQLiteDatabase db = this.getReadableDatabase();
        // Full scan comparing chId strings. It stops at the first equal one and returns false for
        // an empty table.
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
     * Existence is tested with a bound query on sqlite_master, but the CREATE statement
     * concatenates the name, which callers here sanitize first.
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
            // Same layout as the channel table plus chReleaseDate and chTrailer: an autoincrement
            // id and nine TEXT columns.
            String CREATE_1_TABLE = "CREATE TABLE " + tableName + "("
                    + "id" + " INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, "
                    + "chNumber" + " TEXT, "
                    + "chName" + " TEXT, "
                    + "chId" + " TEXT, "
                    + "chLogo" + " TEXT,"
                    + "chCategoryId" + " TEXT, "
                    + "chRating" + " TEXT,"
                    + "chReleaseDate" + " TEXT,"
                    + "chTrailer" + " TEXT,"
                    + "chAdded" + " TEXT)";
            db.execSQL(CREATE_1_TABLE);
            db.close();
        }

    }

    // Strips characters that cannot appear in a table name
    public final String sanitizeTableName(String tableName) {
        // Strips every ASCII character other than a letter, a digit or $, so "my_series.1" becomes
        // "myseries1", and puts "_" before a leading digit. A null name throws
        // NullPointerException.
        String name = tableName.replaceAll("[\\x00-\\x23\\x25-\\x2F\\x3A-\\x40\\x5B-\\x60\\x7B-\\x7F]", "");
        // The pattern tests only the first character. An empty result does not match, so it is
        // returned empty with no prefix.
        return name.matches("^[0-9].*") ? "_" + name : name;

    }

    public Vector<ChannelItem2> getAllSeries(String tableName) {
        tableName = sanitizeTableName(tableName);
        createTableIfMissing(tableName);
        Vector<ChannelItem2> channelList = new Vector<>();
        SQLiteDatabase db = this.getReadableDatabase();
        // Unordered read. Each row becomes a ChannelItem2, with chId going into id.
        Cursor cursor = db.rawQuery("SELECT * FROM " + tableName, new String[0]);
        if (cursor != null && cursor.moveToFirst()) {
            do {
                ChannelItem2 channel = new ChannelItem2();
                channel.number = (cursor.getString((cursor.getColumnIndex("chNumber"))));
                channel.name = cursor.getString(cursor.getColumnIndex("chName"));
                channel.id = cursor.getString(cursor.getColumnIndex("chId"));
                channel.logo = cursor.getString(cursor.getColumnIndex("chLogo"));
                channel.categoryId = cursor.getString(cursor.getColumnIndex("chCategoryId"));
                channel.rating = cursor.getString(cursor.getColumnIndex("chRating"));
                channel.releaseDate = cursor.getString(cursor.getColumnIndex("chReleaseDate"));
                channel.trailer = cursor.getString(cursor.getColumnIndex("chTrailer"));
                channel.added = cursor.getString(cursor.getColumnIndex("chAdded"));
                channelList.add(channel);
            } while (cursor.moveToNext());
            cursor.close();
        }

        cursor.close();
        db.close();
        return channelList;
    }

    public void deleteSeries(ChannelItem2 channel, String tableName) {
        tableName = sanitizeTableName(tableName);
        createTableIfMissing(tableName);
        SQLiteDatabase db = this.getWritableDatabase();
        // Deletes every row whose chId equals channel.id, including duplicates.
        db.delete(tableName, "chId = ?", new String[]{String.valueOf(channel.id)});
        db.close();
    }
}

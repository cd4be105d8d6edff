/*
 * Keeps lists of channels in the database file "PlayerFavHistoryMoviesDB99", one table per
 * caller-supplied name, with each row holding seven text fields copied from a ChannelInfo. Each
 * method that reads, counts or writes rows first sanitizes the name and calls ensureTable, which
 * creates the table on first use; onCreate does nothing. addChannel caps a table at 20 rows by
 * deleting the rows matching the chId of the first row the query returns before it inserts. Table
 * names go into SQL unquoted, so sanitizeTableName is what turns them into bare identifiers, for
 * example by prefixing "_" to a leading digit.
 */
package app.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import app.ui.model.ChannelInfo;

import java.util.Vector;

public class FavHistoryDb extends SQLiteOpenHelper {

    /**
     * Does not check for an existing row with the same streamId, so the same channel can be stored
     * more than once.
     */
    public void addChannel(ChannelInfo channel, String tableName) {
        tableName = sanitizeTableName(tableName);
        ensureTable(tableName);
        SQLiteDatabase db;
        // getHistoryCount opens and closes its own connection before this branch opens the writer.
        // With 19 rows the new row is inserted directly, giving 20. With 20 rows the else branch
        // runs and the table stays at 20.
        if (getHistoryCount(tableName) < 20) {
            Log.d("PlayerFavHis", "insertCatData: in if");
            db = getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put("chNumber", channel.number);
            values.put("chName", channel.name);
            values.put("chId", channel.streamId);
            values.put("chLogo", channel.logo);
            values.put("chCategoryId", channel.categoryId);
            values.put("chRating", channel.rating);
            values.put("chAdded", channel.added);
            db.insert(tableName, null, values);
        } else {
            // Table is full: drop the first stored channel before inserting the new one.
            String tableName2 = sanitizeTableName(tableName);
            // Sanitizing an already sanitized name gives it back unchanged: for "_5a", the "_" is
            // stripped and then re-added. So tableName2 and tableName1 both equal tableName.
            ensureTable(tableName2);
            String rowID= "";
            SQLiteDatabase db2 = this.getReadableDatabase();
            // There is no ORDER BY, so the row picked is the first one in SQLite's scan order.
            // rowID stays "" only if the table is empty, which cannot happen once the count has
            // reached 20.
            Cursor cursor2 = db2.rawQuery("SELECT * FROM " + tableName2, new String[] {});
            if (cursor2 != null) {
                if (cursor2.moveToFirst()) {
                    rowID = cursor2.getString(cursor2.getColumnIndex("chId"));
                }
                cursor2.close();
            }
            cursor2.close();
            db2.close();

            Log.d("PlayerFavHis", "deleteFavChannel: "+rowID);
            String tableName1 = sanitizeTableName(tableName);
            ensureTable(tableName1);
            SQLiteDatabase db1 = this.getWritableDatabase();
            // The delete matches on chId, not on id, so every row sharing that stream id is
            // removed, not just one.
            db1.delete(tableName1, "chId" + " = ?",
                    new String[] { rowID });
            db1.close();
            // Recounts after the delete, so the log shows the size before the new row is inserted.
            Log.d("PlayerFavHis", "insertCatData: "+getHistoryCount(tableName));

            db = this.getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put("chNumber", channel.number);
            values.put("chName", channel.name);
            values.put("chId", channel.streamId);
            values.put("chLogo", channel.logo);
            values.put("chCategoryId", channel.categoryId);
            values.put("chRating", channel.rating);
            values.put("chAdded", channel.added);
            db.insert(tableName, null, values);
        }
        db.close();
    }

    /**
     * Every column except id is TEXT, so values such as the channel number and rating are stored
     * and read back as strings.
     */
    public final void ensureTable(String tableName) {
        boolean tableExists = false;
        Cursor c = getReadableDatabase().rawQuery("select DISTINCT tbl_name from sqlite_master where tbl_name = ?", new String[] { tableName });
        if (c != null) {
            tableExists = c.getCount() > 0;
            c.close();
        }
        if (!tableExists) {
            SQLiteDatabase db = getWritableDatabase();
            String CREATE_CAT_TABLE = "CREATE TABLE" + " "
                    + tableName + "("
                    + "id" + " INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, "
                    + "chNumber" + " TEXT, "
                    + "chName" + " TEXT, "
                    + "chId" + " TEXT, "
                    + "chLogo" + " TEXT,"
                    + "chCategoryId" + " TEXT, "
                    + "chRating" + " TEXT,"
                    + "chAdded" + " TEXT" + ")";
            db.execSQL(CREATE_CAT_TABLE);
            db.close();
        }
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Tables are created on demand by ensureTable.
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * Version 1 with empty onCreate and onUpgrade: the schema lives entirely in ensureTable.
     */
    public FavHistoryDb(Context context) {
        super(context, "PlayerFavHistoryMoviesDB99", null, 1);
    }

    /**
     * Scans the rows in order and compares each chId with searchId using String.equals, which is
     * exact and case-sensitive. The scan stops at the first match, and an empty table returns
     * false.
     */
    public boolean containsChannel(String searchId, String tableName) {
        tableName = sanitizeTableName(tableName);
        ensureTable(tableName);
        SQLiteDatabase db = this.getReadableDatabase();
        boolean contains = false;
        Cursor cursor = db.rawQuery("SELECT * FROM " + tableName, new String[] {});
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    String id = cursor.getString(cursor.getColumnIndex("chId"));
                    if (id.equals(searchId)) {
                        contains = true;
                        break;
                    }
                } while (cursor.moveToNext());
            }
            cursor.close();
        }
        cursor.close();
        db.close();
        return contains;
    }

    public final String sanitizeTableName(String tableName) {
        // Strips every ASCII character other than a letter, a digit or $, and puts "_" before a
        // leading digit. For example, "my-list_1.0" becomes "mylist10". Distinct names can
        // collapse together: "a-b" and "ab" both use table "ab".
        String modifiedTableName = tableName.replaceAll("[\\x00-\\x23\\x25-\\x2F\\x3A-\\x40\\x5B-\\x60\\x7B-\\x7F]", "");
        // The "_" prefix keeps the name from starting with a digit: "9live" becomes "_9live".
        // Non-ASCII characters are left in place.
        return modifiedTableName.matches("^[0-9].*") ? "_" + modifiedTableName : modifiedTableName;
    }

    /**
     * Maps each column back onto the matching ChannelInfo field, with chId going to streamId. The
     * result order is the table scan order, because there is no ORDER BY.
     */
    public Vector<ChannelInfo> getChannels(String tableName) {
        tableName = sanitizeTableName(tableName);
        ensureTable(tableName);
        Vector<ChannelInfo> channels = new Vector<ChannelInfo>();
        String selectQuery = "SELECT * FROM " + tableName;
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, new String[] {});
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    ChannelInfo chInfo = new ChannelInfo();
                    chInfo.number = cursor.getString(cursor.getColumnIndex("chNumber"));
                    chInfo.name = cursor.getString(cursor.getColumnIndex("chName"));
                    chInfo.streamId = cursor.getString(cursor.getColumnIndex("chId"));
                    chInfo.logo = cursor.getString(cursor.getColumnIndex("chLogo"));
                    chInfo.categoryId = cursor.getString(cursor.getColumnIndex("chCategoryId"));
                    chInfo.rating = cursor.getString(cursor.getColumnIndex("chRating"));
                    chInfo.added = cursor.getString(cursor.getColumnIndex("chAdded"));
                    channels.add(chInfo);
                } while (cursor.moveToNext());
            }
            cursor.close();
        }
        cursor.close();
        db.close();
        return channels;
    }

    public final long getHistoryCount(String tableName) {
        tableName = sanitizeTableName(tableName);
        ensureTable(tableName);
        SQLiteDatabase db = this.getReadableDatabase();
        // queryNumEntries runs a COUNT over the whole table, so duplicate channels each count
        // toward the 20-row cap.
        long count = DatabaseUtils.queryNumEntries(db, tableName);
        Log.d("PlayerFavHis", "getMovieHistoryCount: "+count);
        db.close();
        return count;
    }
}

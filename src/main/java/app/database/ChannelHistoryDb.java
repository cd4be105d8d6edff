/*
 * Keeps a capped history of ChannelItem2 records in one SQLite database, with a separate table for
 * each category name. addChannel, loadChannels, containsChannel and countRows first strip the
 * characters - , . : / + _ from the category name, then call createTableIfMissing, so callers
 * never create tables themselves. addChannel appends a row; once a table holds 20 or more rows, it
 * first deletes every row whose chId matches the first row an unordered scan returns. loadChannels
 * and containsChannel read the table back. onCreate and onUpgrade are empty because tables are
 * created lazily, one per category.
 */
package app.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import app.ui.model.ChannelItem2;

import java.util.Vector;

public class ChannelHistoryDb extends SQLiteOpenHelper {

    /**
     * Looks the name up in sqlite_master as a bound parameter and runs CREATE TABLE only when
     * nothing matches; a null cursor counts as missing. The table is created under exactly the
     * string passed in, so callers pass the already cleaned name to keep the check and the created
     * table in agreement.
     */
    public final void createTableIfMissing(String categoryType) {
        boolean exists;
        Cursor cursor = this.getReadableDatabase().rawQuery("select DISTINCT tbl_name from sqlite_master where tbl_name = ?", new String[]{categoryType});
        if (cursor != null) {
            exists = cursor.getCount() > 0;
            cursor.close();
        } else {
            exists = false;
        }
        if (!exists) {
            SQLiteDatabase db = this.getWritableDatabase();
            // These column names must match the ContentValues keys in addChannel and the
            // getColumnIndex lookups in loadChannels and containsChannel. If one is renamed
            // without the others, inserts are rejected or reads look up index -1.
            String CREATE_TABLE =
                    "CREATE TABLE " + quoteIdentifier(categoryType) + "(" + "id" + " INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, "
                            + "chNumber" + " TEXT, " + "chName" + " TEXT, "
                            + "chId" + " TEXT, " + "chLogo" + " TEXT,"
                            + "chCategoryId" + " TEXT, " + "chRating" + " TEXT,"
                            + "chReleaseDate" + " TEXT," + "chTrailer" + " TEXT,"
                            + "chAdded" + " TEXT)";
            db.execSQL(CREATE_TABLE);
            db.close();
        }
    }

    public ChannelHistoryDb(Context context) {
        // The database name and version 1 are fixed. Because onUpgrade is empty, raising the
        // version would not change existing category tables.
        super(context, "HistorySeriesDb12123", null, 1);
    }

    /**
     * Empty because every table is created on demand by createTableIfMissing, once its category
     * name is known.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }


    /**
     * The name is cleaned here and again inside countRows. Cleaning is idempotent, so both calls
     * refer to one table; for example, "Sports/HD_1" becomes "SportsHD1" both times.
     */
    public void addChannel(ChannelItem2 ch, String catName) {
        catName = cleanTableName(catName);

        createTableIfMissing(catName);

        long numRows = countRows(catName);
        SQLiteDatabase db;

        // Below 20 rows the new row is simply appended. For example, with 19 rows the insert makes
        // 20, and the next call takes the else branch, which evicts before inserting.
        if (numRows < 20) {
            Log.d("HistorySeriesDb", "insertCatData: in if");

            db = this.getWritableDatabase();
            ContentValues contentValues = new ContentValues();
            contentValues.put("chNumber", ch.number);

            contentValues.put("chName", ch.name);
            contentValues.put("chId", ch.id);
            contentValues.put("chLogo", ch.logo);
            contentValues.put("chCategoryId", ch.categoryId);
            contentValues.put("chRating", ch.rating);
            contentValues.put("chReleaseDate", ch.releaseDate);
            contentValues.put("chTrailer", ch.trailer);
            contentValues.put("chAdded", ch.added);
            // The table name is quoted here because insert uses the table string as given when it
            // builds its statement.
            db.insert(quoteIdentifier(catName), null, contentValues);
        } else {
            // history is full: drop the oldest entry before inserting the new one
            String tableName = cleanTableName(catName);

            createTableIfMissing(tableName);
            String FavId = "";

            SQLiteDatabase sqliteDatabase = this.getReadableDatabase();
            String query = "SELECT * FROM " + quoteIdentifier(tableName);
            Cursor cursor = sqliteDatabase.rawQuery(query, new String[0]);

            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    do {
                        // Only the first row the SELECT returns is read, because the break leaves
                        // the loop after one pass. The SELECT has no ORDER BY, so that row is
                        // whatever SQLite yields first.
                        String VodId = cursor.getString(cursor.getColumnIndex("chId"));
                        FavId = VodId;

                        break;
                    }
                    while (cursor.moveToNext());
                }
                cursor.close();
            }
            cursor.close();
            sqliteDatabase.close();
            Log.d("HistorySeriesDb", "deleteFavChannel: " + FavId);
            tableName = cleanTableName(catName);
            createTableIfMissing(tableName);
            sqliteDatabase = this.getWritableDatabase();

            // The delete matches on chId, not on the id key, so every row sharing that chId is
            // removed in one call.
            sqliteDatabase.delete(quoteIdentifier(tableName), "chId" + " = ?", new String[]{FavId});
            sqliteDatabase.close();

            // numRows is recounted only for the log line below; the insert that follows runs
            // whatever its value.
            numRows = countRows(catName);

            Log.d("HistorySeriesDb", "insertCatData: " + numRows);


            db = this.getWritableDatabase();
            ContentValues contentValues = new ContentValues();
            contentValues.put("chNumber", ch.number);

            contentValues.put("chName", ch.name);
            contentValues.put("chId", ch.id);
            contentValues.put("chLogo", ch.logo);
            contentValues.put("chCategoryId", ch.categoryId);
            contentValues.put("chRating", ch.rating);
            contentValues.put("chReleaseDate", ch.releaseDate);
            contentValues.put("chTrailer", ch.trailer);
            contentValues.put("chAdded", ch.added);
            db.insert(quoteIdentifier(catName), null, contentValues);
        }
        // This one close covers whichever branch assigned db.
        db.close();
    }


    /**
     * Builds one ChannelItem2 per row, in the order the unordered SELECT returns them, copying
     * every column as a string. An empty table yields an empty Vector.
     */
    public Vector<ChannelItem2> loadChannels(String catName) {
        catName = cleanTableName(catName);
        createTableIfMissing(catName);

        Vector<ChannelItem2> videoCategoryInfos = new Vector();
        SQLiteDatabase db = this.getReadableDatabase();
        String query = "SELECT * FROM " + quoteIdentifier(catName);
        Cursor cursor = db.rawQuery(query, new String[0]);

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {

                    ChannelItem2 ch = new ChannelItem2();
                    ch.number = cursor.getString(cursor.getColumnIndex("chNumber"));

                    ch.name = cursor.getString(cursor.getColumnIndex("chName"));
                    ch.id = cursor.getString(cursor.getColumnIndex("chId"));
                    ch.logo = cursor.getString(cursor.getColumnIndex("chLogo"));

                    ch.categoryId = cursor.getString(cursor.getColumnIndex("chCategoryId"));
                    ch.rating = cursor.getString(cursor.getColumnIndex("chRating"));
                    ch.releaseDate = cursor.getString(cursor.getColumnIndex("chReleaseDate"));
                    ch.trailer = cursor.getString(cursor.getColumnIndex("chTrailer"));
                    ch.added = cursor.getString(cursor.getColumnIndex("chAdded"));

                    videoCategoryInfos.add(ch);
                }
                while (cursor.moveToNext());
            }
            cursor.close();
        }
        cursor.close();
        db.close();
        return videoCategoryInfos;
    }

    /**
     * Scans every row in Java and stops at the first chId equal to the argument. Stored chId
     * values are dereferenced, so they are expected to be non-null; a null argument simply never
     * matches.
     */
    public boolean containsChannel(String chId, String catName) {

        catName = cleanTableName(catName);

        createTableIfMissing(catName);
        String tableName = cleanTableName(catName);
        SQLiteDatabase db = this.getReadableDatabase();
        String query = "SELECT * FROM " + quoteIdentifier(tableName);
        Cursor cursor = db.rawQuery(query, new String[0]);

        boolean found = false;
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    String mChId = cursor.getString(cursor.getColumnIndex("chId"));
                    if (mChId.equals(chId)) {
                        found = true;
                        break;
                    }
                }
                while (cursor.moveToNext());
            }
            cursor.close();
        }
        cursor.close();
        db.close();
        return found;
    }

    /**
     * Removes every hyphen, comma, period, colon, slash, plus sign and underscore, and keeps all
     * other characters. For example, "Movies: 2020-HD" becomes "Movies 2020HD"; because spaces and
     * quotes can remain, quoteIdentifier is still applied.
     */
    public final String cleanTableName(String name) {
        return name.replaceAll("[-,.:/+_]", "");
    }

    /**
     * Wraps the name in double quotes and doubles any embedded quote, so a"b becomes "a""b", which
     * SQLite reads as one identifier.
     */
    private static String quoteIdentifier(String name) {
        return "\"" + name.replace("\"", "\"\"") + "\"";
    }


    /**
     * Cleans the name and creates the table itself, so it accepts a raw category name. For a table
     * that was just created, it returns 0.
     */
    public final long countRows(String nm) {
        nm = cleanTableName(nm);
        createTableIfMissing(nm);
        SQLiteDatabase sqliteDatabase = this.getReadableDatabase();
        long numRows = DatabaseUtils.queryNumEntries(sqliteDatabase, quoteIdentifier(nm));
        Log.d("HistorySeriesDb", "getMovieHistoryCount: " + numRows);
        sqliteDatabase.close();
        return numRows;
    }
}

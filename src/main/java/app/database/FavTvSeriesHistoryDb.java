/*
 * Stores a capped history of Movie2 entries for each category in its own SQLite database, with one
 * table per cleaned category name, created lazily by createTableIfMissing. addHistory counts the
 * table's rows and appends directly while there are fewer than 20. Otherwise it deletes, by vodId,
 * the first row a scan returns, then inserts. removeFavorite deletes by vodName, and loadHistory
 * and containsVod read rows back. The vodId column holds Movie2.number and chDate holds
 * Movie2.added, so addHistory and loadHistory must keep the same mapping between fields and
 * columns.
 */
package app.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import app.ui.Movie2;

import java.util.Vector;

public class FavTvSeriesHistoryDb extends SQLiteOpenHelper {

    /**
     * Checks sqlite_master with the name bound as a parameter, and treats a null cursor as absent.
     * The table is created under exactly the received string, so the name must already be cleaned.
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
            // The table has the id key plus twelve TEXT columns. vodHasFiles is declared TEXT but
            // loadHistory reads it with getInt, which relies on SQLite converting the stored text
            // back to a number.
            String CREATE_TABLE =
                    "CREATE TABLE " + quoteIdentifier(categoryType) + "(" + "id" + " INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, "
                            + "vodId" + " TEXT, " + "vodName" + " TEXT, "
                            + "chLogo" + " TEXT, " + "vodRating" + " TEXT,"
                            + "vodAge" + " TEXT, " + "vodGenre" + " TEXT,"
                            + "vodYear" + " TEXT," + "chDate" + " TEXT,"
                            + "vodDirector" + " TEXT," + "vodActor" + " TEXT,"
                            + "vodDesc" + " TEXT," + "vodHasFiles" + " TEXT)";
            db.execSQL(CREATE_TABLE);
            db.close();
        }
    }

    public FavTvSeriesHistoryDb(Context context) {
        // The database name and version 1 are fixed, and onUpgrade is empty, so existing tables
        // are left untouched.
        super(context, "FavtvserieshistoryDB", null, 1);
    }

    /**
     * Empty because table names depend on category names known only when a method is called.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * The cleaned name is cleaned and checked a second time below. Both passes yield the same
     * string because cleaning is idempotent.
     */
    public void addHistory(Movie2 ch, String categoryType) {
        Log.d("FavTvSeriesHistoryDB", "insertCatData: " + ch.number);
        categoryType = cleanTableName(categoryType);

        createTableIfMissing(categoryType);
        String tableName = cleanTableName(categoryType);

        createTableIfMissing(tableName);

        SQLiteDatabase sqliteDatabase = this.getReadableDatabase();
        long numRows = DatabaseUtils.queryNumEntries(sqliteDatabase, quoteIdentifier(tableName));
        Log.d("FavTvSeriesHistoryDB", "getSeriesHistoryCount: " + numRows);
        sqliteDatabase.close();
        // Below 20 rows this is a plain insert. For example, the 20th row goes in here, and the
        // next call takes the else branch.
        if (numRows < 20) {
            SQLiteDatabase db = this.getWritableDatabase();
            ContentValues contentValues = new ContentValues();

            // vodId receives ch.number, the value that containsVod compares against and that the
            // eviction below deletes by.
            contentValues.put("vodId", ch.number);
            contentValues.put("vodName", ch.name);
            contentValues.put("chLogo", ch.logo);
            contentValues.put("vodRating", ch.imdbRating);
            contentValues.put("vodAge", ch.age);
            contentValues.put("vodGenre", ch.category);
            contentValues.put("vodYear", ch.year);
            contentValues.put("chDate", ch.added);
            contentValues.put("vodDirector", ch.director);
            contentValues.put("vodActor", ch.actors);
            contentValues.put("vodDesc", ch.description);
            contentValues.put("vodHasFiles", ch.hasFiles);

            db.insert(quoteIdentifier(tableName), null, contentValues);
            db.close();
        } else {
            tableName = cleanTableName(categoryType);

            createTableIfMissing(tableName);

            // history is full: drop the oldest entry before inserting the new one
            sqliteDatabase = this.getReadableDatabase();
            // id starts as "0", so if the scan yields no row, the delete targets vodId "0".
            String id = "0";
            String query = "SELECT * FROM " + quoteIdentifier(tableName);
            Cursor cursor = sqliteDatabase.rawQuery(query, new String[0]);

            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    do {

                        // Only the first row the unordered SELECT returns is read, because the
                        // break ends the loop after one pass.
                        String VodId = cursor.getString(cursor.getColumnIndex("vodId"));
                        id = VodId;

                        Log.d("FavTvSeriesHistoryDB", "getFirstHistoryMovieId: " + VodId);

                        break;
                    }
                    while (cursor.moveToNext());
                }
                cursor.close();
            }
            cursor.close();
            sqliteDatabase.close();


            Log.d("FavTvSeriesHistoryDB", "deleteFavChannelWithId: " + id);
            categoryType = cleanTableName(categoryType);
            createTableIfMissing(categoryType);
            sqliteDatabase = this.getWritableDatabase();
            // Removes every row whose vodId equals the first row's value. String.valueOf returns a
            // non-null id unchanged and turns a null one into the text "null".
            sqliteDatabase.delete(quoteIdentifier(categoryType), "vodId" + " = ?", new String[]{String.valueOf(id)});
            sqliteDatabase.close();


            SQLiteDatabase db = this.getWritableDatabase();
            ContentValues contentValues = new ContentValues();
            contentValues.put("vodId", ch.number);
            contentValues.put("vodName", ch.name);
            contentValues.put("chLogo", ch.logo);
            contentValues.put("vodRating", ch.imdbRating);
            contentValues.put("vodAge", ch.age);
            contentValues.put("vodGenre", ch.category);
            contentValues.put("vodYear", ch.year);
            contentValues.put("chDate", ch.added);
            contentValues.put("vodDirector", ch.director);
            contentValues.put("vodActor", ch.actors);
            contentValues.put("vodDesc", ch.description);
            contentValues.put("vodHasFiles", ch.hasFiles);

            // tableName and categoryType hold the same cleaned string here, so the delete and this
            // insert act on one table.
            db.insert(quoteIdentifier(tableName), null, contentValues);
            db.close();

        }
    }


    /**
     * Deletes by vodName rather than vodId, so every row in the category with that name is
     * removed, whatever its vodId. A null name becomes the text "null" through String.valueOf.
     */
    public void removeFavorite(Movie2 ch, String categoryType) {
        Log.d("FavTvSeriesHistoryDB", "deleteFavChannel: " + ch.name);
        categoryType = cleanTableName(categoryType);

        createTableIfMissing(categoryType);

        SQLiteDatabase db = this.getWritableDatabase();

        db.delete(quoteIdentifier(categoryType), "vodName" + " = ?", new String[]{String.valueOf(ch.name)});

        db.close();
    }

    /**
     * Builds one Movie2 per row, in the order the unordered SELECT returns them. hasFiles is read
     * with getInt. useHttpTmpLink is set to true on every loaded item because no column stores it.
     */
    public Vector<Movie2> loadHistory(String categoryType) {
        categoryType = cleanTableName(categoryType);

        createTableIfMissing(categoryType);
        Vector<Movie2> videoCategoryInfos = new Vector();
        SQLiteDatabase db = this.getReadableDatabase();
        String query = "SELECT * FROM " + quoteIdentifier(categoryType);
        Cursor cursor = db.rawQuery(query, new String[0]);

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    Movie2 ch = new Movie2();

                    ch.number = cursor.getString(cursor.getColumnIndex("vodId"));
                    ch.name = cursor.getString(cursor.getColumnIndex("vodName"));
                    ch.logo = cursor.getString(cursor.getColumnIndex("chLogo"));

                    ch.imdbRating = cursor.getString(cursor.getColumnIndex("vodRating"));
                    ch.age = cursor.getString(cursor.getColumnIndex("vodAge"));
                    ch.category = cursor.getString(cursor.getColumnIndex("vodGenre"));
                    ch.year = cursor.getString(cursor.getColumnIndex("vodYear"));
                    ch.added = cursor.getString(cursor.getColumnIndex("chDate"));
                    ch.director = cursor.getString(cursor.getColumnIndex("vodDirector"));
                    ch.actors = cursor.getString(cursor.getColumnIndex("vodActor"));
                    ch.description = cursor.getString(cursor.getColumnIndex("vodDesc"));
                    ch.hasFiles = cursor.getInt(cursor.getColumnIndex("vodHasFiles"));
                    ch.useHttpTmpLink = true;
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
     * Compares the argument with vodId, which holds the stored Movie2.number. The scan runs in
     * Java and stops at the first match; stored vodId values are dereferenced, so they must be
     * non-null.
     */
    public boolean containsVod(String chId, String categoryType) {
        categoryType = cleanTableName(categoryType);

        createTableIfMissing(categoryType);
        String tableName = cleanTableName(categoryType);

        SQLiteDatabase db = this.getReadableDatabase();
        String query = "SELECT * FROM " + quoteIdentifier(tableName);
        Cursor cursor = db.rawQuery(query, new String[0]);
        boolean found = false;
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    String mChId = cursor.getString(cursor.getColumnIndex("vodId"));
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
     * Strips hyphens, commas, periods, colons, slashes, plus signs and underscores. For example,
     * "TV_Series-2" becomes "TVSeries2".
     */
    public final String cleanTableName(String name) {
        return name.replaceAll("[-,.:/+_]", "");
    }

    /**
     * Quotes the identifier and doubles embedded double quotes, so names that keep spaces or
     * quotes after cleaning still form one table name.
     */
    private static String quoteIdentifier(String name) {
        return "\"" + name.replace("\"", "\"\"") + "\"";
    }

}

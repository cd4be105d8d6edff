/*
 * Stores favourite TV series in a SQLite file, one table per name, mapping rows to Movie2 objects
 * keyed by the vodId column, which holds Movie2.number. The name loses only a few punctuation
 * characters and is then wrapped by quoteIdentifier wherever it enters SQL, so spaces and other
 * symbols stay part of the table name. Each method runs sanitizeTableName, then
 * createTableIfMissing, then opens its own handle for one query or write and closes it.
 * getAllTvSeriesIds returns the same keys read as integers.
 */
package app.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import app.ui.Movie2;

import java.util.Vector;

public class FavTvSeriesDb extends SQLiteOpenHelper {
    public FavTvSeriesDb(Context context) {
        // Version 1 with empty lifecycle hooks; tables are created per name on first use.
        super(context, "FavtvseriesDB", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {

    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int i, int i1) {

    }

    public boolean containsTvSeriesId(String id, String tableName) {
        tableName = sanitizeTableName(tableName);
        createTableIfMissing(tableName);
        boolean hasSeriesId = false;
        SQLiteDatabase db = this.getReadableDatabase();
        // The scan compares the vodId text with id using equals. The first match ends the loop,
        // and an empty table gives false.
        Cursor cursor = db.rawQuery("SELECT * FROM " + quoteIdentifier(tableName), new String[0]);
        if (cursor != null && cursor.moveToFirst()) {
            do {
                if (cursor.getString(cursor.getColumnIndex("vodId")).equals(id)) {
                    hasSeriesId = true;
                    break;
                }
            } while (cursor.moveToNext());
            cursor.close();
        }

        cursor.close();
        db.close();
        return hasSeriesId;
    }

    public final void createTableIfMissing(String tableName) {
        SQLiteDatabase db = getReadableDatabase();
        String query = "select DISTINCT tbl_name from sqlite_master where tbl_name = ?";
        // sqlite_master records the name without the surrounding quotes, so this unquoted bound
        // name matches a table created through quoteIdentifier.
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
            // Thirteen columns: the autoincrement id and twelve TEXT fields; unlike the movie
            // table there is no chDuration or vodStream.
            String CREATE_1_TABLE = "CREATE TABLE " + quoteIdentifier(tableName) + "("
                    + "id" + " INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, "
                    + "vodId" + " TEXT, "
                    + "vodName" + " TEXT, "
                    + "chLogo" + " TEXT, "
                    + "vodRating" + " TEXT,"
                    + "vodAge" + " TEXT, "
                    + "vodGenre" + " TEXT,"
                    + "vodYear" + " TEXT,"
                    + "chDate" + " TEXT,"
                    + "vodDirector" + " TEXT,"
                    + "vodActor" + " TEXT,"
                    + "vodDesc" + " TEXT,"
                    + "vodHasFiles" + " TEXT)";
            db.execSQL(CREATE_1_TABLE);
            db.close();
        }
    }

    // Strips characters that cannot appear in a table name
    public final String sanitizeTableName(String tableName) {
        // Removes only the characters - , . : / + and _, so "My Shows-2" becomes "My Shows2".
        // Spaces, a leading digit and everything else are kept and left to quoting.
        return tableName.replaceAll("[-,.:/+_]", "");

    }

    /**
     * Wraps the name in double quotes and doubles any quote inside it, so my"list becomes
     * "my""list" and SQLite reads it as one identifier.
     */
    private static String quoteIdentifier(String name) {
        return "\"" + name.replace("\"", "\"\"") + "\"";
    }

    public Vector<Movie2> getAllTvSeries(String tableName) {
        tableName = sanitizeTableName(tableName);
        createTableIfMissing(tableName);
        Vector<Movie2> movieList = new Vector<>();
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT * FROM " + quoteIdentifier(tableName), new String[0]);
        if (cursor != null && cursor.moveToFirst()) {
            do {
                Movie2 movie = new Movie2();
                // vodId goes back into number, the field insertTvSeries stored it from.
                movie.number = cursor.getString(cursor.getColumnIndex("vodId"));
                movie.name = cursor.getString(cursor.getColumnIndex("vodName"));
                movie.logo = cursor.getString(cursor.getColumnIndex("chLogo"));
                movie.imdbRating = cursor.getString(cursor.getColumnIndex("vodRating"));
                movie.age = cursor.getString(cursor.getColumnIndex("vodAge"));
                movie.category = cursor.getString(cursor.getColumnIndex("vodGenre"));
                movie.year = cursor.getString(cursor.getColumnIndex("vodYear"));
                movie.added = cursor.getString(cursor.getColumnIndex("chDate"));
                movie.director = cursor.getString(cursor.getColumnIndex("vodDirector"));
                movie.actors = cursor.getString(cursor.getColumnIndex("vodActor"));
                movie.description = cursor.getString(cursor.getColumnIndex("vodDesc"));
                movie.hasFiles = cursor.getInt(cursor.getColumnIndex("vodHasFiles"));
                // directLink is not stored; it is set true on every series loaded here.
                movie.directLink = true;
                movieList.add(movie);
            } while (cursor.moveToNext());
            cursor.close();
        }

        cursor.close();
        db.close();
        return movieList;
    }

    /**
     * No duplicate check: two calls with the same number store two rows, and deleteTvSeries later
     * removes both.
     */
    public void insertTvSeries(Movie2 mFavMovie, String tableName) {
        Log.d("FavTvSeriesDB", "insertCatData: " + mFavMovie.number);
        tableName = sanitizeTableName(tableName);
        createTableIfMissing(tableName);
        SQLiteDatabase db1 = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("vodId", mFavMovie.number);
        values.put("vodName", mFavMovie.name);
        values.put("chLogo", mFavMovie.logo);
        values.put("vodRating", mFavMovie.imdbRating);
        values.put("vodAge", mFavMovie.age);
        values.put("vodGenre", mFavMovie.category);
        values.put("vodYear", mFavMovie.year);
        values.put("chDate", mFavMovie.added);
        values.put("vodDirector", mFavMovie.director);
        values.put("vodActor", mFavMovie.actors);
        values.put("vodDesc", mFavMovie.description);
        values.put("vodHasFiles", mFavMovie.hasFiles);
        // The table argument is quoted here just as in the raw queries, so names with spaces or
        // symbols reach the same table.
        db1.insert(quoteIdentifier(tableName), null, values);
        db1.close();


    }

    /**
     * Deletes by vodId (number), the same key containsTvSeriesId looks up.
     */
    public void deleteTvSeries(Movie2 mFavMovie, String tableName) {
        Log.d("FavTvSeriesDB", "deleteFavChannel: " + mFavMovie.id);
        tableName = sanitizeTableName(tableName);
        createTableIfMissing(tableName);
        SQLiteDatabase db = this.getWritableDatabase();
        db.delete(quoteIdentifier(tableName), "vodId = ?", new String[]{String.valueOf(mFavMovie.number)});
        db.close();
    }

    /**
     * Reads only vodId and converts the stored text to an int through getInt. Order is SQLite's
     * row order, and an empty table gives an empty vector.
     */
    public Vector<Integer> getAllTvSeriesIds(String tableName) {
        tableName = sanitizeTableName(tableName);
        createTableIfMissing(tableName);
        Vector<Integer> movieList = new Vector<>();
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT * FROM " + quoteIdentifier(tableName), new String[0]);
        if (cursor != null && cursor.moveToFirst()) {
            do {
                movieList.add(cursor.getInt(cursor.getColumnIndex("vodId")));
            } while (cursor.moveToNext());
            cursor.close();
        }

        cursor.close();
        db.close();
        return movieList;
    }
}

/*
 * Keeps a capped list of movies, at most 20 per table, in a SQLite file with one table per
 * sanitized name. insertMovie counts rows with countMovies. Once the limit is reached, it takes
 * the vodId of the first row SQLite returns, from getFirstHistoryMovieId, and deletes by that id
 * before inserting. The vodId column is the key for lookup, delete and eviction; it is declared
 * TEXT but is written and read as an int, relying on SQLite's type conversion. Every method
 * sanitizes the name, ensures the table exists, and opens and closes its own database handle.
 */
package app.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import app.ui.Movie;

import java.util.Vector;

public class FavMoviesDb extends SQLiteOpenHelper {
    public FavMoviesDb(Context context) {
        // Version 1 with empty onCreate and onUpgrade; tables are made per name by
        // createTableIfMissing.
        super(context, "favmovieshistorydb", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {

    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int i, int i1) {

    }

    public boolean containsMovieId(int movieId, String tableName) {
        tableName = sanitizeTableName(tableName);
        createTableIfMissing(tableName);
        boolean hasMovieId = false;
        SQLiteDatabase db = this.getReadableDatabase();
        // Full scan comparing vodId as an int. The loop breaks on the first match, and an empty
        // table returns false.
        Cursor cursor = db.rawQuery("SELECT * FROM " + tableName, new String[0]);
        if (cursor != null && cursor.moveToFirst()) {
            do {
                if (cursor.getInt(cursor.getColumnIndex("vodId")) == movieId) {
                    hasMovieId = true;
                    break;
                }
            } while (cursor.moveToNext());
            cursor.close();
        }

        cursor.close();
        db.close();
        return hasMovieId;
    }

    /**
     * Creates the table only when sqlite_master has no entry for the name, so repeated calls from
     * every method cost just one lookup each.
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
            // Fifteen columns: the autoincrement id and fourteen TEXT fields. As getAllMovies
            // shows, chDate holds the added date and chDuration the running time.
            String CREATE_1_TABLE = "CREATE TABLE " + tableName + "("
                    + "id" + " INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, "
                    + "vodId" + " TEXT, "
                    + "vodName" + " TEXT, "
                    + "chLogo" + " TEXT, "
                    + "vodRating" + " TEXT,"
                    + "vodAge" + " TEXT, "
                    + "vodGenre" + " TEXT,"
                    + "vodYear" + " TEXT,"
                    + "chDate" + " TEXT,"
                    + "chDuration" + " TEXT, "
                    + "vodDirector" + " TEXT,"
                    + "vodActor" + " TEXT,"
                    + "vodDesc" + " TEXT,"
                    + "vodStream" + " TEXT,"
                    + "vodHasFiles" + " TEXT)";
            db.execSQL(CREATE_1_TABLE);
            db.close();
        }

    }

    // Strips characters that cannot appear in a table name
    public final String sanitizeTableName(String tableName) {
        // Every ASCII character other than a letter, a digit or $ is removed, so "fav_movies-1"
        // becomes "favmovies1". The underscore is removed too, which means "a_b" and "ab" share
        // one table. A name that starts with a digit gets a leading "_". A null name throws
        // NullPointerException.
        String name = tableName.replaceAll("[\\x00-\\x23\\x25-\\x2F\\x3A-\\x40\\x5B-\\x60\\x7B-\\x7F]", "");
        // Sanitizing is stable on its own output. "1fav" first becomes "_1fav"; a second pass
        // strips the "_" back to "1fav" and re-adds it. This matters because countMovies and the
        // eviction branch sanitize names that are already sanitized.
        return name.matches("^[0-9].*") ? "_" + name : name;

    }

    public Vector<Movie> getAllMovies(String tableName) {
        tableName = sanitizeTableName(tableName);
        createTableIfMissing(tableName);
        Vector<Movie> movieList = new Vector<>();
        SQLiteDatabase db = this.getReadableDatabase();
        // Rows come back in SQLite's order with no ORDER BY. getInt reads the TEXT columns vodId
        // and vodHasFiles as integers.
        Cursor cursor = db.rawQuery("SELECT * FROM " + tableName, new String[0]);
        if (cursor != null && cursor.moveToFirst()) {
            do {
                Movie movie = new Movie();
                movie.id = cursor.getInt(cursor.getColumnIndex("vodId"));
                movie.name = cursor.getString(cursor.getColumnIndex("vodName"));
                movie.logo = cursor.getString(cursor.getColumnIndex("chLogo"));
                movie.imdbRating = cursor.getString(cursor.getColumnIndex("vodRating"));
                movie.age = cursor.getString(cursor.getColumnIndex("vodAge"));
                movie.category = cursor.getString(cursor.getColumnIndex("vodGenre"));
                movie.year = cursor.getString(cursor.getColumnIndex("vodYear"));
                movie.added = cursor.getString(cursor.getColumnIndex("chDate"));
                movie.time = cursor.getString(cursor.getColumnIndex("chDuration"));
                movie.director = cursor.getString(cursor.getColumnIndex("vodDirector"));
                movie.actors = cursor.getString(cursor.getColumnIndex("vodActor"));
                movie.description = cursor.getString(cursor.getColumnIndex("vodDesc"));
                movie.cmd = cursor.getString(cursor.getColumnIndex("vodStream"));
                movie.hasFiles = cursor.getInt(cursor.getColumnIndex("vodHasFiles"));
                // directLink is not stored; it is set true on every movie loaded from this table.
                movie.directLink = true;
                movieList.add(movie);
            } while (cursor.moveToNext());
            cursor.close();
        }

        cursor.close();
        db.close();
        return movieList;
    }

    // Keeps at most 20 entries; when full, the first stored movie is removed before inserting
    public void insertMovie(Movie movie, String tableName) {
        tableName = sanitizeTableName(tableName);
        createTableIfMissing(tableName);
        Log.d("FavMoviesHistoryDB", "insertCatData: " + movie.id + " " + countMovies(tableName));
        // countMovies runs its own COUNT each time it is called. With 19 rows the movie is simply
        // added, giving 20; with 20 rows the else branch evicts first and then inserts.
        if (countMovies(tableName) < 20) {
            Log.d("FavMoviesHistoryDB", "insertCatData: in if");
            SQLiteDatabase db = this.getWritableDatabase();
            ContentValues values = new ContentValues();
            // movie.id is an int. The TEXT column stores it as text such as "42", which the
            // String.valueOf comparison in the deletes matches.
            values.put("vodId", movie.id);
            values.put("vodName", movie.name);
            values.put("chLogo", movie.logo);
            values.put("vodRating", movie.imdbRating);
            values.put("vodAge", movie.age);
            values.put("vodGenre", movie.category);
            values.put("vodYear", movie.year);
            values.put("chDate", movie.added);
            values.put("chDuration", movie.time);
            values.put("vodDirector", movie.director);
            values.put("vodActor", movie.actors);
            values.put("vodDesc", movie.description);
            values.put("vodStream", movie.cmd);
            values.put("vodHasFiles", movie.hasFiles);
            db.insert(tableName, null, values);
            db.close();
        } else {
            Log.d("FavMoviesHistoryDB", "insertCatData: in else");
            Log.d("FavMoviesHistoryDB", "insertCatData: " + countMovies(tableName));
            // The eviction key is the vodId of the first row returned, or 0 if the table is empty.
            // Deleting by vodId removes every row sharing that id, so a first movie stored twice
            // takes the table from 20 rows to 18 before the insert brings it to 19.
            int vodId = getFirstHistoryMovieId(tableName);
            Log.d("FavMoviesHistoryDB", "deleteFavChannel: " + vodId);
            // Sanitizing the already sanitized name again gives the same name, so the delete and
            // insert hit the table that was counted.
            tableName = sanitizeTableName(tableName);
            createTableIfMissing(tableName);
            SQLiteDatabase db2 = this.getWritableDatabase();
            db2.delete(tableName, "vodId = ?", new String[]{String.valueOf(vodId)});
            db2.close();
            Log.d("FavMoviesHistoryDB", "insertCatData: " + countMovies(tableName));
            SQLiteDatabase db1 = this.getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put("vodId", movie.id);
            values.put("vodName", movie.name);
            values.put("chLogo", movie.logo);
            values.put("vodRating", movie.imdbRating);
            values.put("vodAge", movie.age);
            values.put("vodGenre", movie.category);
            values.put("vodYear", movie.year);
            values.put("chDate", movie.added);
            values.put("chDuration", movie.time);
            values.put("vodDirector", movie.director);
            values.put("vodActor", movie.actors);
            values.put("vodDesc", movie.description);
            values.put("vodStream", movie.cmd);
            values.put("vodHasFiles", movie.hasFiles);
            db1.insert(tableName, null, values);
            db1.close();
        }
    }

    /**
     * Uses DatabaseUtils.queryNumEntries, a count over the whole table; insertMovie compares the
     * long result against 20.
     */
    public final long countMovies(String tableName) {
        tableName = sanitizeTableName(tableName);
        createTableIfMissing(tableName);
        SQLiteDatabase db = this.getReadableDatabase();
        long count = DatabaseUtils.queryNumEntries(db, tableName);
        Log.d("FavMoviesHistoryDB", "getMovieHistoryCount: " + count);
        db.close();
        return count;
    }

    /**
     * Deletes by vodId, the same key containsMovieId looks up.
     */
    public void deleteMovie(Movie mFavMovie, String tableName) {
        Log.d("FavMoviesHistoryDB", "deleteFavChannel: " + mFavMovie.id);
        tableName = sanitizeTableName(tableName);
        createTableIfMissing(tableName);
        SQLiteDatabase db = this.getWritableDatabase();
        // Every row with that vodId is removed, so a movie stored twice disappears completely.
        db.delete(tableName, "vodId = ?", new String[]{String.valueOf(mFavMovie.id)});
        db.close();
    }

    /**
     * Returns the vodId of the first row from an unordered SELECT, or 0 when there are no rows.
     * insertMovie uses it as the eviction key.
     */
    private int getFirstHistoryMovieId(String tableName) {
        tableName = sanitizeTableName(tableName);
        createTableIfMissing(tableName);
        int vodId = 0;
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT * FROM " + tableName, new String[0]);
        if (cursor != null && cursor.moveToFirst()) {
            vodId = cursor.getInt(cursor.getColumnIndex("vodId"));
            Log.d("FavMoviesHistoryDB", "getFirstHistoryMovieId: " + vodId);
            cursor.close();
        }
        cursor.close();
        db.close();
        return vodId;
    }
}

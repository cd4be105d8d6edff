/*
 * Stores favourite movies in an SQLite database, one table per sanitized list name, using the same
 * lazy create-on-first-use pattern as FavChannelsDatabase. Each public data method cleans the
 * name, makes sure the table exists, opens the database for one operation and closes it.
 * addFavMovie writes a movie's fields into text columns and getFavMovies rebuilds Movie objects
 * from them. getFavMovieIds returns only the ids, and isFavMovie tests a single id.
 */
package app.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import app.ui.Movie;

import java.util.Vector;

public class FavMoviesDatabase extends SQLiteOpenHelper {

    public FavMoviesDatabase(Context context)
    {
        // With empty onCreate and onUpgrade, a new database file has no tables and a version
        // change keeps existing ones; tables appear only through createTableIfNotExist.
        super(context,"favmoviesdb",null,1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {}

    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {}

    public void addFavMovie(Movie m, String arg)
    {
        Log.d("FavMoviesDB", "insertCatData: "+m.id);

        // Reassigning arg here means the existence check, the CREATE and the INSERT below all use
        // the cleaned name.
        arg = sanitizeTableName(arg);
        createTableIfNotExist(arg);
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        // Every column is TEXT, so numeric fields such as id and hasFiles are stored as text and
        // read back with getInt.
        values.put("vodId",m.id);
        values.put("vodName",m.name);
        values.put("chLogo",m.logo);
        values.put("vodRating",m.imdbRating);
        values.put("vodAge",m.age);
        values.put("vodGenre",m.category);
        values.put("vodYear",m.year);
        values.put("chDate",m.added);
        values.put("chDuration",m.time);
        values.put("vodDirector",m.director);
        values.put("vodActor",m.actors);
        values.put("vodDesc",m.description);
        values.put("vodStream",m.cmd);
        values.put("vodHasFiles",m.hasFiles);
        // vodId is not unique, so favouriting the same movie twice stores two rows; getFavMovies
        // returns it twice until removeFavMovie deletes both.
        db.insert(arg,null,values);
        db.close();
    }

    public Vector<Movie> getFavMovies(String arg){
        arg = sanitizeTableName(arg);
        createTableIfNotExist(arg);
        Vector<Movie> movies = new Vector<>();
        SQLiteDatabase db = this.getReadableDatabase();
        String getMovies = "SELECT * FROM "+arg;
        Cursor cursor = db.rawQuery(getMovies,new String[]{});
        if(cursor != null){
            if(cursor.moveToFirst()){
                do{
                    Movie movie = new Movie();
                    // getInt converts the TEXT vodId back into the int that isFavMovie and
                    // getFavMovieIds also compare and return.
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
                    movie.hasFiles =cursor.getInt(cursor.getColumnIndex("vodHasFiles"));

                    // This flag has no column, so every movie loaded from favourites is marked as
                    // a direct link, whatever its value was when it was added.
                    movie.directLink = true;

                    movies.add(movie);
                }while (cursor.moveToNext()); //do this until no more rows
            }
            cursor.close();
        }
        cursor.close();
        db.close();
        return movies;
    }


    public Vector<Integer> getFavMovieIds(String arg){
        arg = sanitizeTableName(arg);
        createTableIfNotExist(arg);
        Vector<Integer> ids = new Vector<>();
        SQLiteDatabase db = this.getReadableDatabase();
        String getCategories = "SELECT * FROM "+arg;
        Cursor cursor = db.rawQuery(getCategories,new String[]{});
        if(cursor != null){
            if(cursor.moveToFirst()){
                do{
                    // Ids come back in row order and repeat for a movie that was added more than
                    // once.
                    ids.add(cursor.getInt(cursor.getColumnIndex("vodId")));
                }while (cursor.moveToNext()); //do this until no more rows
            }
            cursor.close();
        }
        cursor.close();
        db.close();
        return ids;
    }

    public void removeFavMovie(Movie m, String arg)
    {
        Log.d("FavMoviesDB","deleteFavChannel: "+m.id);
        arg = sanitizeTableName(arg);
        createTableIfNotExist(arg);
        SQLiteDatabase db = this.getWritableDatabase();
        // Deletes by vodId, the same key isFavMovie looks up.
        db.delete(arg,"vodId = ?",new String[]{String.valueOf(m.id)});
        db.close();
    }

    /**
     * Reads all rows and compares vodId one row at a time, stopping at the first match; an unknown
     * id, or a table that has just been created, returns false.
     */
    public boolean isFavMovie(int id, String arg){
        arg = sanitizeTableName(arg);
        createTableIfNotExist(arg);
        boolean isFavourite = false;
        SQLiteDatabase db = this.getReadableDatabase();
        String getMovies = "SELECT * FROM "+arg;
        Cursor cursor = db.rawQuery(getMovies,new String[]{});
        if(cursor != null){
            if(cursor.moveToFirst()){
                do{
                    int movieId = cursor.getInt(cursor.getColumnIndex("vodId"));

                    if(movieId == id) {
                        isFavourite = true;
                        break;
                    }
                }while (cursor.moveToNext()); //do this until no more rows
            }
            cursor.close();
        }
        cursor.close();
        db.close();
        return isFavourite;
    }


    /**
     * tableName must already be sanitized, because it is bound as a parameter in the lookup but
     * concatenated directly into CREATE TABLE.
     */
    public final void createTableIfNotExist(String tableName){

        boolean tableExist = false;

        Cursor c = getReadableDatabase().rawQuery(
                "select DISTINCT tbl_name from sqlite_master where tbl_name = ?", new String[]{tableName}
        );

        if(c!=null){

            // A getCount above zero is the existence test, and the cursor is closed before any
            // CREATE runs.
            if(c.getCount()>0){
                tableExist = true;
            }
            c.close();

        }

        if (!tableExist) {

            SQLiteDatabase db = this.getWritableDatabase();

            // These column names must match the keys written by addFavMovie and read by
            // getFavMovies; renaming one here without changing both methods breaks them.
            String CREATE_TABLE = "CREATE TABLE "+tableName+"(" +
                    "id" + " INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, " +
                    "vodId" +" TEXT, "+
                    "vodName" + " TEXT, " +
                    "chLogo" + " TEXT, " +
                    "vodRating" + " TEXT," +
                    "vodAge" + " TEXT, " +
                    "vodGenre" + " TEXT," +
                    "vodYear" + " TEXT," +
                    "chDate" + " TEXT," +
                    "chDuration" + " TEXT, " +
                    "vodDirector" + " TEXT," +
                    "vodActor" + " TEXT," +
                    "vodDesc" + " TEXT," +
                    "vodStream" + " TEXT," +
                    "vodHasFiles" + " TEXT)";

            db.execSQL(CREATE_TABLE);
            db.close();

        }
    }

    public final String sanitizeTableName(String tableName){
        // Uses the same character set and leading-digit "_" as FavChannelsDatabase, so
        // "top_10:drama" becomes "top10drama".
        String name = tableName.replaceAll ( "[\\x00-\\x23\\x25-\\x2F\\x3A-\\x40\\x5B-\\x60\\x7B-\\x7F]" , "" );
        // A name left starting with a digit gets a "_" prefix because an unquoted SQL table name
        // cannot begin with one, so "123abc" becomes "_123abc".
        return name.matches("^[0-9].*") ? "_" + name : name;
    }
}

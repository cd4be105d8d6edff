/*
 * Keeps favourite channel names in a SQLite file in the app's files directory and opens it lazily
 * through ensureOpen before each query. Reads return an empty list, and writes do nothing, when
 * the database cannot be opened.
 */
package app.ui;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.util.Vector;

public class FavouritesDb {
    public Context context;
    public SQLiteDatabase database = null;

    public FavouritesDb(Context c) {
        this.context = c;
    }

    /**
     * No ORDER BY is given, so rows come back in whatever order SQLite returns them.
     */
    public Vector<String> getFavourites() {
        Vector<String> arr = new Vector<>();

        if(this.ensureOpen()) {

            Cursor cursor = this.database.rawQuery("SELECT channel FROM main.favourite", null);

            while (cursor.moveToNext()) {
                arr.add(cursor.getString(cursor.getColumnIndex("channel")));
            }

            cursor.close();
        }

        return arr;
    }

    public void addFavourite(String channel) {
        if(!this.ensureOpen())
            return;

        // Single quotes are doubled, so Joe's becomes Joe''s inside the SQL string literal.
        channel = channel.replaceAll("'", "''");

        // channel is UNIQUE, so adding a name that is already stored makes execSQL throw
        // SQLException to the caller.
        this.database.execSQL("INSERT INTO main.favourite (channel) VALUES('" + channel + "')");
    }

    public void removeFavourite(String channel) {
        if(!this.ensureOpen())
            return;

        channel = channel.replaceAll("'", "''");

        // Removing a name that is not stored deletes nothing and does not fail.
        this.database.execSQL("DELETE FROM main.favourite WHERE channel='" + channel + "'");
    }

    public final boolean  ensureOpen() {
        // Reopens when the database was never opened or has been closed. Whether the file existed
        // before openOrCreateDatabase decides whether the two tables are created.
        if(null == this.database || !this.database.isOpen()) {
            File dbFile = new File(this.context.getFilesDir(), "sols111.sqlite");

            boolean dbExists = dbFile.exists();
            this.database = SQLiteDatabase.openOrCreateDatabase(dbFile, null);

            if(!dbExists) {
                // create the tables on first use
                this.database.execSQL("CREATE  TABLE main.favourite (pk_id INTEGER PRIMARY KEY  AUTOINCREMENT  NOT NULL , channel VARCHAR(500) NOT NULL  UNIQUE )");
                this.database.execSQL("CREATE  TABLE main.loadedserversname (pk_id INTEGER PRIMARY KEY  AUTOINCREMENT  NOT NULL , server VARCHAR(500) NOT NULL  UNIQUE )");
            }
        }

        return this.database != null && this.database.isOpen();
    }


}

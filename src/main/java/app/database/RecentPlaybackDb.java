/*
 * Tracks playback positions by name in table recent of a standalone SQLite file, storing TIME and
 * TOTALTIME as text. Every method here calls openDatabase first, which lazily opens the shared
 * handle and creates the table only for a new file. addRecent inserts a row, and updateTime
 * changes TIME for rows with a given NAME. getTime reads TIME back with a default of "60000",
 * getAllNames lists every NAME, and deleteRecent removes rows by name.
 */
package app.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.util.Vector;

public class RecentPlaybackDb {

    public SQLiteDatabase database = null;

    public Context context;

    public RecentPlaybackDb(Context context) {
        this.context = context;
    }

    /**
     * Returns "60000" when the database cannot be opened or the lookup throws. With no matching
     * row, moveToFirst returns false and getString(0) throws; that is caught, so the default comes
     * back. If several rows share a NAME, the first returned TIME wins.
     */
    public String getTime(String name)
    {
        String time = "60000";
        try	{
            if(openDatabase())
            {
                name = name.replaceAll("'", "''");
                Cursor cursor;
                String CURSOR_SQL = "SELECT TIME FROM recent WHERE NAME="+"'"+name + "'";
                cursor = database.rawQuery(CURSOR_SQL, null);
                if (cursor != null) {
                    try {
                        cursor.moveToFirst();
                        time = cursor.getString(0);
                    } finally {
                        cursor.close();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return time;
    }

    /**
     * Unlike the other methods this has no try block, so query errors reach the caller. If the
     * database cannot be opened, it returns an empty Vector.
     */
    public Vector<String> getAllNames() {
        Vector<String> names = new Vector<String>();
        if(openDatabase()) {
            String selectQuery = "SELECT NAME FROM recent";
            Cursor cursor = database.rawQuery(selectQuery, null);
            while (cursor.moveToNext()) {
                names.add(cursor.getString(cursor.getColumnIndex("NAME")));
            }
            cursor.close();
        }
        return names;
    }


    /**
     * Values are bound as parameters, so no quote escaping is needed. Every row with this NAME is
     * updated, and none is created when nothing matches, so a new name needs addRecent first.
     */
    public void updateTime(String name, String time)
    {
        try	{
            if(openDatabase())
            {
                String statement = "UPDATE recent SET TIME=? WHERE NAME=?";
                database.execSQL(statement, new Object[]{time, name});
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * NAME has no uniqueness constraint, so adding one name twice creates two rows.
     */
    public void addRecent(String name, String time, String totalTime)
    {
        try	{
            if(openDatabase())
            {
                String statement = "INSERT INTO recent (NAME,TIME,TOTALTIME) VALUES(?,?,?)";
                database.execSQL(statement, new Object[]{name, time, totalTime});
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Quotes are doubled because the name is placed inside the SQL literal. All rows with that
     * name are removed, and SQL errors propagate because there is no try block.
     */
    public void deleteRecent(String name)
    {
        if(openDatabase())
        {
            name = name.replaceAll("'", "''");
            String statement = "DELETE FROM recent WHERE NAME="+"'"+name +"'";
            database.execSQL(statement);
        }
    }

    /**
     * The file's existence is checked before openOrCreateDatabase creates the file, so the table
     * is built only for a new file. Returns whether the handle is open.
     */
    public final boolean openDatabase()
    {
        if(database == null || (database!=null && !database.isOpen())) {
            File dbFile = new File(context.getFilesDir(),"acmeplayer10.sqlite");

            boolean editTableNeeded = false;

            if(!dbFile.exists()) {
                editTableNeeded = true;
            }

            database = SQLiteDatabase.openOrCreateDatabase(dbFile, null);

            if(editTableNeeded) {
                // create table
                database.execSQL("CREATE TABLE " +"recent"+ " (pk_id INTEGER PRIMARY KEY  AUTOINCREMENT  NOT NULL," +
                                "NAME        \tTEXT, " +
                                "TIME        \tTEXT, " +
                                "TOTALTIME        \tTEXT)"
                );
            }
        }
        return (database!=null && database.isOpen());
    }

}

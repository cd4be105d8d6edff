/*
 * Remembers a single most recent category id, category name and channel name in a standalone
 * SQLite file under the app's files directory, stored as row pk_id 1 of table recentChannel.
 * saveRecent and the three getters each call openDatabase first. openDatabase opens the shared
 * handle lazily and creates the table only when the file did not exist before. saveRecent inserts
 * row 1 the first time and updates it afterwards, deciding by whether getCatId returns null. Each
 * getter reads one column of that row. Exceptions are printed and swallowed, so failures show up
 * as null results or skipped writes.
 */
package app.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;

public class RecentChannelDb
{

    /**
     * This handle is shared across calls and reopened by openDatabase whenever it is null or
     * closed; nothing in this class closes it.
     */
    public SQLiteDatabase database = null;

    public Context context;

    public RecentChannelDb(Context context) {
        this.context = context;
    }

    /**
     * Values are embedded in the SQL text, so each single quote is doubled first to keep it inside
     * the literal; for example, O'Neil becomes O''Neil. A null argument throws in replaceAll,
     * which is caught, so row 1 is left unchanged.
     */
    public void saveRecent(String catId,String catName,String chName)
    {
        try	{
            if(openDatabase())
            {
                // A null result is taken to mean row 1 does not exist yet. The insert then
                // supplies pk_id 1 explicitly, so later calls take the update branch.
                String cat_id=getCatId();
                if(cat_id==null) {
                    catId = catId.replaceAll("'", "''");
                    catName = catName.replaceAll("'", "''");
                    chName = chName.replaceAll("'", "''");
                    String statement = "INSERT INTO recentChannel (pk_id, CATID, CATNAME, CHNAME) VALUES(" + "1, " + "'" + catId + "','" +
                            catName + "','" + chName + "')";
                    database.execSQL(statement);
                } else {
                    catId = catId.replaceAll("'", "''");
                    catName = catName.replaceAll("'", "''");
                    chName = chName.replaceAll("'", "''");
                    String statement = "UPDATE recentChannel SET "+"CATID="+"'"+catId+"', "+"CATNAME="+"'"+catName+"', "+"CHNAME="+"'"+chName+"' WHERE pk_id=1";
                    database.execSQL(statement);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns CATID from row 1, or null when the row is absent, the database cannot be opened, or
     * the query throws.
     */
    public String getCatId()
    {
        String catId = null;
        try	{
            if(openDatabase()) {
                String statement = "SELECT * FROM main.recentChannel WHERE pk_id=1";
                Cursor cursor = database.rawQuery(statement, null);

                if (cursor.moveToNext()) {
                    catId = cursor.getString(cursor.getColumnIndex("CATID"));
                }
                cursor.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return catId;
    }

    /**
     * Returns CATNAME from row 1, with the same null cases as getCatId.
     */
    public String getCatName()
    {
        String catName = null;
        try	{
            if(openDatabase()) {
                String statement = "SELECT * FROM main.recentChannel WHERE pk_id=1";
                Cursor cursor = database.rawQuery(statement, null);

                if (cursor.moveToNext()) {
                    catName = cursor.getString(cursor.getColumnIndex("CATNAME"));
                }
                cursor.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return catName;
    }

    /**
     * Returns CHNAME from row 1, with the same null cases as getCatId.
     */
    public String getChName()
    {
        String chName = null;
        try	{
            if(openDatabase()) {
                String statement = "SELECT * FROM main.recentChannel WHERE pk_id=1";
                Cursor cursor = database.rawQuery(statement, null);

                if (cursor.moveToNext()) {
                    chName = cursor.getString(cursor.getColumnIndex("CHNAME"));
                }
                cursor.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return chName;
    }

    /**
     * The file's existence must be checked before openOrCreateDatabase, because that call creates
     * the file. The table is created only for a new file. Returns true only when the handle ends
     * up open.
     */
    public final boolean openDatabase()
    {
        if(database == null || (database!=null && !database.isOpen())) {
            File dbFile = new File(context.getFilesDir(),"m3uLastPlayerChannelDBFile.sqlite");

            boolean editTableNeeded = false;

            if(!dbFile.exists()) {
                editTableNeeded = true;
            }

            database = SQLiteDatabase.openOrCreateDatabase(dbFile, null);

            if(editTableNeeded) {
                // create table
                database.execSQL("CREATE TABLE IF NOT EXISTS " +"recentChannel"+ " (pk_id INTEGER  PRIMARY KEY  AUTOINCREMENT  NOT NULL," +
                        "CATID        \tTEXT, " +
                        "CATNAME        \tTEXT, " +
                        "CHNAME        \tTEXT)"
                );
            }
        }
        return (database!=null && database.isOpen());
    }
}

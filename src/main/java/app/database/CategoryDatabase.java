/*
 * Keeps plain lists of names in an SQLite database called "categories", with three tables of the
 * same shape: cattable, movietable and seriestable. Every add, read, clear and delete method takes
 * the target table as arg and builds its SQL from it, so callers must pass one of those three
 * names. Each of these methods opens the database and closes it before returning, so no connection
 * is held between calls.
 */
package app.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.Vector;

public class CategoryDatabase extends SQLiteOpenHelper {

    public CategoryDatabase(Context context)
    {
        super(context, "categories",null,1);
    }

    public void onCreate(SQLiteDatabase db) {
        // The id column only fixes row identity; every query in this class reads or matches
        // tvcategory alone.
        db.execSQL("CREATE TABLE cattable(id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, tvcategory TEXT)");
        db.execSQL("CREATE TABLE movietable(id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, tvcategory TEXT)");
        db.execSQL("CREATE TABLE seriestable(id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, tvcategory TEXT)");
    }

    /**
     * Any version change drops all three tables with their rows and recreates them empty; with the
     * version fixed at 1 in the constructor, this runs only if that number is raised.
     */
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS cattable");
        db.execSQL("DROP TABLE IF EXISTS movietable");
        db.execSQL("DROP TABLE IF EXISTS seriestable");
        onCreate(db);
    }

    public void addCategory(String category, String arg)
    {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("tvcategory",category);
        // Nothing prevents duplicates, so adding "News" twice stores two rows, getCategories
        // returns it twice and one deleteCategory call removes both.
        db.insert(arg,null,values);
        db.close();
    }

    public Vector<String> getCategories(String arg){
        Vector<String> categoryList = new Vector<>();
        SQLiteDatabase db = this.getReadableDatabase();
        String getCategories = "SELECT * FROM "+arg;
        // No ORDER BY is given, so the list comes back in whatever order SQLite returns the rows.
        Cursor cursor = db.rawQuery(getCategories,new String[]{});
        if(cursor != null){
            // moveToFirst is false on an empty table, so an empty Vector is returned.
            if(cursor.moveToFirst()){
                do{
                    String tmpCategoryName = cursor.getString(cursor.getColumnIndex("tvcategory"));

                    categoryList.add(tmpCategoryName);
                }while (cursor.moveToNext()); //do this until no more rows
            }
            cursor.close();
        }
        cursor.close();
        db.close();
        return categoryList;
    }

    public void clearTable(String arg){
        SQLiteDatabase db = this.getWritableDatabase();
        // Removes every row but keeps the table; AUTOINCREMENT ids continue from the old maximum
        // rather than restarting at 1.
        db.execSQL("delete from "+ arg);
        Log.d("CatDatabase","delete from "+ arg);
        db.close();
    }

    public void deleteCategory(String category, String arg){
        SQLiteDatabase db = this.getWritableDatabase();
        // The name is bound as a parameter and matched exactly, and every row with that name is
        // removed, not just one.
        db.delete(arg,"tvcategory = ?",new String[]{String.valueOf(category)});
        db.close();
    }
}

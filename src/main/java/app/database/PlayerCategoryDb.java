/*
 * Stores category names in three fixed tables, catptable, movieptable and seriesptable, in the
 * database "playercategories". onCreate builds these tables when SQLiteOpenHelper first creates
 * the file. The methods use the caller's table name exactly as given, without sanitizing, quoting
 * or creating it, so the name must be one of the three tables. Each method opens a connection and
 * closes it before returning.
 */
package app.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.Vector;

public class PlayerCategoryDb extends SQLiteOpenHelper {

    /**
     * Deletes every row whose tvcategory equals category. A null category matches only rows
     * holding the text "null", because of String.valueOf.
     */
    public void removeCategory(String category, String tableName) {
        SQLiteDatabase db = this.getWritableDatabase();
        db.delete(tableName, "tvcategory" + " = ?",
                new String[] { String.valueOf(category) });
        db.close();
    }

    /**
     * There is no ORDER BY, so names come back in SQLite's scan order. A table name that does not
     * exist makes rawQuery throw.
     */
    public Vector<String> getCategories(String tableName) {
        Vector<String> categories = new Vector<String>();
        String selectQuery = "SELECT * FROM " + tableName;
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, new String[] {});
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    categories.add(cursor.getString(cursor.getColumnIndex("tvcategory")));
                } while (cursor.moveToNext());
            }
            cursor.close();
        }
        cursor.close();
        db.close();
        return categories;
    }

    /**
     * Appends a row without a duplicate check, so the same name can appear twice.
     */
    public void addCategory(String category, String tableName) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put("tvcategory", category);
        db.insert(tableName, null, contentValues);
        db.close();
    }

    /**
     * Empties the table but keeps it.
     */
    public void clearTable(String tableName) {
        SQLiteDatabase db = this.getWritableDatabase();
        db.execSQL("delete from " + tableName);
        db.close();
    }

    /**
     * Runs once, when the database file is first created. All three tables share the same id and
     * tvcategory layout.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        String CREATE_CAT_TABLE = "CREATE TABLE" + " "
                + "catptable" + "("
                + "id"+ " INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, "
                + "tvcategory" + " TEXT"+")";
        db.execSQL(CREATE_CAT_TABLE);

        CREATE_CAT_TABLE = "CREATE TABLE" + " "
                + "movieptable" + "("
                + "id"+ " INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, "
                + "tvcategory" + " TEXT"+")";
        db.execSQL(CREATE_CAT_TABLE);

        CREATE_CAT_TABLE = "CREATE TABLE" + " "
                + "seriesptable" + "("
                + "id"+ " INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, "
                + "tvcategory" + " TEXT"+")";
        db.execSQL(CREATE_CAT_TABLE);
    }

    /**
     * Drops the three tables, losing their rows, then rebuilds them. SQLiteOpenHelper calls this
     * only when the constructor's version is higher than the version stored in the file.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS "+ "catptable");
        db.execSQL("DROP TABLE IF EXISTS "+ "movieptable");
        db.execSQL("DROP TABLE IF EXISTS "+ "seriesptable");
        onCreate(db);
    }

    /**
     * Version 1 is the schema version that onUpgrade compares against.
     */
    public PlayerCategoryDb(Context context) {
        super(context, "playercategories", null, 1);
    }
}

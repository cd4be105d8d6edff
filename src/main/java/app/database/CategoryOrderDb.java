/*
 * Keeps ordered lists of category names in the database file "RearrangeCatDb1", one SQLite table
 * per name the caller supplies. Each method that reads or changes rows first passes the name
 * through sanitizeTableName and then ensureTable, which creates the table on first use, so callers
 * need no setup step. Table names are double-quoted in SQL by quoteTableName, because characters
 * such as spaces survive sanitizing. Each method opens a connection and closes it before
 * returning.
 */
package app.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import app.ui.PortalModels;

import java.util.Vector;

public class CategoryOrderDb extends SQLiteOpenHelper {

    /**
     * Deletes every row whose catName equals category, so stored duplicates all go. A null
     * category becomes the text "null" through String.valueOf and matches only rows holding that
     * text.
     */
    public void removeCategory(String category, String tableName) {
        tableName = sanitizeTableName(tableName);
        ensureTable(tableName);
        SQLiteDatabase db = this.getWritableDatabase();
        db.delete(quoteTableName(tableName), "catName" + " = ?",
                new String[] { String.valueOf(category) });
        db.close();
    }

    /**
     * Expects a name that is already sanitized, as the row methods pass. The sqlite_master lookup
     * uses the bare name while CREATE uses the quoted form; SQLite records the unquoted name, so
     * the two agree and a table is never created twice.
     */
    public final void ensureTable(String tableName) {
        boolean tableExists = false;
        Cursor c = getReadableDatabase().rawQuery("select DISTINCT tbl_name from sqlite_master where tbl_name = ?", new String[] { tableName });
        if (c != null) {
            tableExists = c.getCount() > 0;
            c.close();
        }
        if (!tableExists) {
            SQLiteDatabase db = getWritableDatabase();
            String CREATE_CAT_TABLE = "CREATE TABLE" + " "
                    + quoteTableName(tableName) + "("
                    + "id" + " INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, "
                    + "catName" + " TEXT"+")";
            db.execSQL(CREATE_CAT_TABLE);
            db.close();
        }
    }

    /**
     * With version 1 and empty onCreate and onUpgrade, opening the file creates no tables;
     * ensureTable makes each one lazily.
     */
    public CategoryOrderDb(Context context) {
        super(context, "RearrangeCatDb1", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {

    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }

    /**
     * Removes each of the characters - , . : / + _ and leaves everything else. For example,
     * "live_tv/2" becomes "livetv2". Distinct inputs can share a table: "a-b" and "ab" both give
     * "ab". A null name throws NullPointerException.
     */
    public final String sanitizeTableName(String tableName) {
        String modifiedTableName = tableName.replaceAll("[-,.:/+_]", "");
        return modifiedTableName;
    }

    /**
     * Doubles any embedded double quote, so the whole text is read as one identifier: a"b becomes
     * "a""b".
     */
    private static String quoteTableName(String tableName) {
        return "\"" + tableName.replace("\"", "\"\"") + "\"";
    }

    /**
     * Appends a row without checking for an existing equal name, so adding "Sports" twice stores
     * two rows.
     */
    public void addCategory(String category, String tableName) {
        tableName = sanitizeTableName(tableName);
        ensureTable(tableName);
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put("catName", category);
        db.insert(quoteTableName(tableName), null, contentValues);
        db.close();
    }

    public Vector<String> getCategories(String tableName) {
        tableName = sanitizeTableName(tableName);
        ensureTable(tableName);
        Vector<String> categories = new Vector<String>();
        // There is no ORDER BY, so rows come back in whatever order SQLite scans the table.
        String selectQuery = "SELECT * FROM " + quoteTableName(tableName);
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, new String[] {});
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    categories.add(cursor.getString(cursor.getColumnIndex("catName")));
                } while (cursor.moveToNext());
            }
            cursor.close();
        }
        cursor.close();
        db.close();
        return categories;
    }

    /**
     * Reads the same rows as getCategories and wraps each catName in a CategoryItem built with
     * false as its second argument.
     */
    public Vector<PortalModels.CategoryItem> getCategoryItems(String tableName) {
        tableName = sanitizeTableName(tableName);
        ensureTable(tableName);
        Vector<PortalModels.CategoryItem> categories = new Vector<PortalModels.CategoryItem>();
        String selectQuery = "SELECT * FROM " + quoteTableName(tableName);
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, new String[] {});
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    String catName = cursor.getString(cursor.getColumnIndex("catName"));
                    PortalModels.CategoryItem item = new PortalModels.CategoryItem(catName, false);
                    categories.add(item);
                } while (cursor.moveToNext());
            }
            cursor.close();
        }
        cursor.close();
        db.close();
        return categories;
    }

    /**
     * Empties the table but keeps it. AUTOINCREMENT ids keep rising afterwards, because DELETE
     * does not reset SQLite's sequence counter.
     */
    public void clearTable(String tableName) {
        tableName = sanitizeTableName(tableName);
        ensureTable(tableName);
        SQLiteDatabase db = this.getWritableDatabase();
        db.execSQL("delete from " + quoteTableName(tableName));
        db.close();
    }
}

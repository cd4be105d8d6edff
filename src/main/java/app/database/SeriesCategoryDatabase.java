/*
 * Stores lists of series category names, one SQLite table per caller-supplied key, inside a
 * database managed by SQLiteOpenHelper. The key is normalised by sanitizeTableName and then
 * quoted. The add, read and clear methods each run ensureTable first, so the table exists before
 * they touch it. onCreate builds no schema, so tables only appear on demand, and each operation
 * closes its database handle before returning.
 */
package app.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import app.ui.PortalModels.CategoryItem;

import java.util.Vector;

public class SeriesCategoryDatabase extends SQLiteOpenHelper
{
	public SeriesCategoryDatabase (Context context) {
		// Version 1 with empty onCreate and onUpgrade, so the file starts with no tables at all.
		super(context, "RearrangeM3uSeriesCategoryDB1122", null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	/**
	 * Strips hyphens, commas, dots, colons, slashes, plus signs and underscores. For example,
	 * 'tv-shows_2.0' becomes 'tvshows20', so distinct keys can share one table.
	 */
	public final String sanitizeTableName(String tbl_name) {
		return tbl_name.replaceAll("[-,.:/+_]","");
	}

	/**
	 * Wraps the name in double quotes and doubles any inner quote, so spaces or other characters
	 * left after sanitizing stay part of one identifier.
	 */
	private static String quoteIdentifier(String name) {
		return "\"" + name.replace("\"", "\"\"") + "\"";
	}

	public void addCategory(String catName, String tbl_name) {
		tbl_name = sanitizeTableName(tbl_name);
		ensureTable(tbl_name);
		SQLiteDatabase db = getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put("catName", catName);
		db.insert(quoteIdentifier(tbl_name), null, values);
		db.close();
	}
	
	/**
	 * Looks the exact name up in sqlite_master and creates the table, with an autoincrement id and
	 * a catName column, only when no entry is found. Callers pass the already sanitized name so
	 * the lookup matches the table that was created.
	 */
	public final void ensureTable(String tbl_name)
	{
		boolean bTableExist = false;
		SQLiteDatabase db;
		Cursor cursor;
		
		cursor = getReadableDatabase().rawQuery("select DISTINCT tbl_name from sqlite_master where tbl_name = ?", new String[] { tbl_name });
		if (cursor != null) {
			int tablen = cursor.getCount();
			cursor.close();
			if (tablen > 0) {
				bTableExist = true;
			}
		}
		if (!bTableExist) {
			db = getWritableDatabase();
			db.execSQL("CREATE TABLE " + quoteIdentifier(tbl_name) + "(" + 
					"id" + " INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, " + 
					"catName" + " TEXT)");
			db.close();
		}
	}
	
	/**
	 * Returns an empty vector when the table was just created or has been cleared.
	 */
	public Vector<String> getCategories(String tbl_name)
	{
		int index;
		Vector<String> cats = new Vector<String>();
		
		tbl_name = sanitizeTableName(tbl_name);
		ensureTable(tbl_name);
		
		SQLiteDatabase db = getReadableDatabase();
		// query table
		Cursor cursor = db.rawQuery("SELECT * FROM " + quoteIdentifier(tbl_name), new String[] {  });
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				do {
					index = cursor.getColumnIndex("catName");
					cats.add(cursor.getString(index));
				} while(cursor.moveToNext());
			}
			cursor.close();
		}
		cursor.close();
		db.close();
		
		return cats;
	}

	/**
	 * Returns the same rows as getCategories, each wrapped as a CategoryItem with false as the
	 * second argument.
	 */
	public Vector<CategoryItem> getCategoryItems(String tbl_name)
	{
		int index;
		Vector<CategoryItem> cats = new Vector<CategoryItem>();
		
		tbl_name = sanitizeTableName(tbl_name);
		ensureTable(tbl_name);

		SQLiteDatabase db = getReadableDatabase();
		// query table
		Cursor cursor = db.rawQuery("SELECT * FROM " + quoteIdentifier(tbl_name), new String[] {  });
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				do {
					index = cursor.getColumnIndex("catName");
					String catName = cursor.getString(index);
					CategoryItem cat = new CategoryItem(catName, false);
					cats.add(cat);
				} while(cursor.moveToNext());
			}
			cursor.close();
		}
		cursor.close();
		db.close();
		
		return cats;
	}

	/**
	 * Deletes every row but keeps the table. AUTOINCREMENT does not reuse ids, so new rows
	 * continue numbering from the old maximum.
	 */
	public void clearCategories(String tbl_name) {
		tbl_name = sanitizeTableName(tbl_name);
		ensureTable(tbl_name);
		SQLiteDatabase db = getWritableDatabase();
		db.execSQL("delete from " + quoteIdentifier(tbl_name));
		db.close();
	}

}

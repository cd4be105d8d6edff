/*
 * Stores lists of VOD category names, one SQLite table per caller-supplied key, in a database
 * managed by SQLiteOpenHelper. Each key is sanitized and quoted before use. The add, read and
 * clear methods first call ensureTable, so a missing table is created rather than failing the
 * query. The helper's onCreate adds no schema, so tables exist only once some operation names
 * them. Each operation closes its handle before returning.
 */
package app.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import app.ui.PortalModels.CategoryItem;

import java.util.Vector;

public class VodCategoryDatabase extends SQLiteOpenHelper
{
	public VodCategoryDatabase (Context context) {
		// Version 1 with empty lifecycle callbacks, so the file holds no tables until ensureTable
		// adds them.
		super(context, "RearrangeM3uVodCategoryDB1122", null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	/**
	 * Removes the characters - , . : / + and _, so 'movies_hd.en' becomes 'movieshden'. Keys
	 * differing only in these characters share a table.
	 */
	public final String sanitizeTableName(String tbl_name) {
		return tbl_name.replaceAll("[-,.:/+_]","");
	}

	/**
	 * Doubles any inner double quote and wraps the result in quotes, so the whole name is read as
	 * one identifier.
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
	 * Runs a parameterised lookup in sqlite_master for the exact name. Only if nothing matches
	 * does it create a table with an autoincrement id and a catName column.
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
	 * Returns an empty vector when the table has just been created or cleared.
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
	 * Returns the same rows as getCategories, wrapped as CategoryItem objects with false as the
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
	 * Empties the table but keeps it. Because of AUTOINCREMENT, later rows get ids above the old
	 * maximum rather than restarting at 1.
	 */
	public void clearCategories(String tbl_name) {
		tbl_name = sanitizeTableName(tbl_name);
		ensureTable(tbl_name);
		SQLiteDatabase db = getWritableDatabase();
		db.execSQL("delete from " + quoteIdentifier(tbl_name));
		db.close();
	}

}

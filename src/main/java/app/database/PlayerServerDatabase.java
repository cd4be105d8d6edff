/*
 * Keeps player portal entries in a SQLite file under the app's private files directory and turns
 * its rows into Portal objects. Each method after the constructor calls openDatabase first. That
 * call lazily opens one shared handle and, only when the file is missing, creates the tables and
 * seeds five blank rows with ids 1 to 5. Every method is synchronized on the instance, so the lazy
 * open, reads and writes made through one object do not interleave. Readers treat any non-zero
 * is_active or use_credential as true. They keep or drop rows with an empty server column
 * depending on the method.
 */
package app.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.ui.models.Portal;

import java.io.File;
import java.util.Vector;

public class PlayerServerDatabase 
{
	/**
	 * Null until the first openDatabase call, then reused by every later call while it stays open.
	 */
	public SQLiteDatabase database = null;
	public Context context;

	/**
	 * Static slot for a shared instance; nothing in this class assigns it.
	 */
	public static PlayerServerDatabase instance;

	public PlayerServerDatabase(Context context) {
		this.context = context;
	}

	/**
	 * Returns true when the handle is usable. Whether the file exists decides if this is a first
	 * run. Only then are both tables created and five placeholder rows inserted, each with an
	 * empty server and the name 'PORTAL', so updates by id 1 to 5 have a row to change. An
	 * existing file is opened as is, with no schema check.
	 */
	public final synchronized boolean openDatabase() {

		if (database != null && database.isOpen())
			return true;

		File dbFile = new File(context.getFilesDir(), "bsmarttv12.db");
		if (!dbFile.exists()) {

			database = SQLiteDatabase.openOrCreateDatabase(dbFile, null);

			database.execSQL("CREATE  TABLE main.serversplayer (pk_id INTEGER PRIMARY KEY NOT NULL , server VARCHAR(100) NOT NULL, servername VARCHAR(100) NOT NULL, mac VARCHAR(50), user VARCHAR(100), password VARCHAR(100), use_credential INTEGER, is_active INTEGER )");
			database.execSQL("CREATE  TABLE main.channelsplayer (pk_id INTEGER PRIMARY KEY  AUTOINCREMENT  NOT NULL , server_id INTEGER NOT NULL, channel VARCHAR(100) NOT NULL )");

			database.execSQL("INSERT INTO main.serversplayer (pk_id, server,servername, mac, user, password, use_credential, is_active) VALUES(1,'','PORTAL', '', '', '', 0, 0)");
			database.execSQL("INSERT INTO main.serversplayer (pk_id, server,servername, mac, user, password, use_credential, is_active) VALUES(2,'','PORTAL', '', '', '', 0, 0)");
			database.execSQL("INSERT INTO main.serversplayer (pk_id, server,servername, mac, user, password, use_credential, is_active) VALUES(3,'','PORTAL', '', '', '', 0, 0)");
			database.execSQL("INSERT INTO main.serversplayer (pk_id, server,servername, mac, user, password, use_credential, is_active) VALUES(4,'','PORTAL', '', '', '', 0, 0)");
			database.execSQL("INSERT INTO main.serversplayer (pk_id, server,servername, mac, user, password, use_credential, is_active) VALUES(5,'','PORTAL', '', '', '', 0, 0)");
		}
		else {
			database = SQLiteDatabase.openOrCreateDatabase(dbFile, null);
		}

		return (database != null && database.isOpen());
	}

	/**
	 * Removes the row outright rather than blanking it, so getAllPlayerServers lists one entry
	 * fewer afterwards.
	 */
	public synchronized void deleteServer(int server_id) {
		if (openDatabase()) {
			database.execSQL("DELETE FROM main.serversplayer WHERE pk_id="+server_id);
		}
	}

	/**
	 * isactive is stored verbatim; readers treat any non-zero value as active.
	 */
	public synchronized void setServerActive(int server_id, int isactive) 
	{
		if (openDatabase()) {
			database.execSQL("UPDATE main.serversplayer SET is_active="+isactive+"  WHERE pk_id="+server_id);
		}
	}

	/**
	 * pk_id is the primary key and there is no conflict clause, so inserting an id that already
	 * exists, such as a seeded 1 to 5, fails with a constraint error. use_credential and is_active
	 * start at 0.
	 */
	public synchronized void insertServer(int pk_id, String server, String servername, String mac, String user, String password) 
	{
		if (openDatabase()) {
			// values are bound as text, null arguments keep being stored as "null"
			database.execSQL("INSERT INTO main.serversplayer (pk_id, server,servername, mac, user, password, use_credential, is_active) VALUES(?,?,?,?,?,?, 0 , 0 )",
					new Object[] { pk_id, String.valueOf(server), String.valueOf(servername), String.valueOf(mac), String.valueOf(user), String.valueOf(password) });
		}
	}

	/**
	 * Collects the server column of each row in query order and drops empty strings, so the seeded
	 * placeholders add nothing until they are filled.
	 */
	public synchronized Vector<String> getServerUrls()
	{
		Vector<String> urls = new Vector<String>();
		Cursor cursor;
		String server;
		int index;

		urls.clear();

		if (openDatabase()) {

			cursor = database.rawQuery("SELECT * FROM main.serversplayer", new String[] {});
			while(cursor.moveToNext() != false) {
				index = cursor.getColumnIndex("server");
				server = cursor.getString(index);
				if (!server.isEmpty()) {
					urls.add(server);
				}
			}

			cursor.close();
		}

		return urls;
	}

	/**
	 * Index 0 always holds a blank Portal with id 0, so the result is one longer than the number
	 * of rows with a url. For example, rows with urls '', 'a', '' give a vector of size 2.
	 */
	public synchronized Vector<Portal> getNonEmptyPlayerServers()
	{
		Vector<Portal> servers = new Vector<Portal>();
		Portal server;
		Cursor cursor;
		String mac, user, password, url, servername;
		int index, pk_id, use_credential, is_active;

		servers.clear();

		server = new Portal(0, "", "", "", "", false, false);
		servers.add(0, server); // add an empty at first position


		if (openDatabase()) {

			cursor = database.rawQuery("SELECT * FROM main.serversplayer", new String[] {});
			while(cursor.moveToNext() != false) {
				index = cursor.getColumnIndex("pk_id");
				pk_id = cursor.getInt(index);
				index = cursor.getColumnIndex("server");
				url = cursor.getString(index);
				index = cursor.getColumnIndex("servername");
				servername = cursor.getString(index);
				index = cursor.getColumnIndex("user");
				user = cursor.getString(index);
				index = cursor.getColumnIndex("password");
				password = cursor.getString(index);
				index = cursor.getColumnIndex("use_credential");
				use_credential = cursor.getInt(index);
				index = cursor.getColumnIndex("is_active");
				is_active = cursor.getInt(index);
				index = cursor.getColumnIndex("mac");
				mac = cursor.getString(index);

				server = new Portal(pk_id, url, servername, mac);
				// Credentials are copied only when both user and password are non-empty.
				// use_credential is honoured only inside that branch, so a row with use_credential
				// 1 but an empty password gets no credentials.
				if (!user.isEmpty() && !password.isEmpty()) {
					server.username = user;
					server.password = password;
					if (use_credential != 0)
						server.useCredentials = true;
				}
				if (is_active != 0)
					server.active = true;

				// The row is still converted, but it is dropped here when its url is empty.
				if (!url.isEmpty()) {
					servers.add(server);
				}
			}

			cursor.close();
		}

		return servers;
	}

	/**
	 * Unlike getNonEmptyPlayerServers, keeps rows with an empty url and adds no leading blank
	 * entry. It also rebuilds Portal's static list. clearList runs before the open, so if the open
	 * fails the static list is left empty and null is returned.
	 */
	public synchronized Vector<Portal> getAllPlayerServers()
	{
		Vector<Portal> servers = new Vector<Portal>();
		Portal server;
		Cursor cursor;
		String mac, user, password, url, servername;
		int index, pk_id, use_credential, is_active;

		Portal.clearList();

		if (openDatabase()) {

			cursor = database.rawQuery("SELECT * FROM main.serversplayer", new String[] {});
			while(cursor.moveToNext() != false) {
				index = cursor.getColumnIndex("pk_id");
				pk_id = cursor.getInt(index);
				index = cursor.getColumnIndex("server");
				url = cursor.getString(index);
				index = cursor.getColumnIndex("servername");
				servername = cursor.getString(index);
				index = cursor.getColumnIndex("user");
				user = cursor.getString(index);
				index = cursor.getColumnIndex("password");
				password = cursor.getString(index);
				index = cursor.getColumnIndex("use_credential");
				use_credential = cursor.getInt(index);
				index = cursor.getColumnIndex("is_active");
				is_active = cursor.getInt(index);
				index = cursor.getColumnIndex("mac");
				mac = cursor.getString(index);

				server = new Portal(pk_id, url, servername, mac);
				if (!user.isEmpty() && !password.isEmpty()) {
					server.username = user;
					server.password = password;
					if (use_credential != 0)
						server.useCredentials = true;
				}
				if (is_active != 0)
					server.active = true;

				servers.add(server);

				// Keeps Portal's static list in the same order and size as the returned vector.
				Portal.addToList(server);
			}

			cursor.close();
		}
		else {
			return null;
		}

		return servers;
	}

	/**
	 * The text fields are bound as parameters, while the two flags and the id are concatenated
	 * into the statement. If no row has this pk_id, nothing changes.
	 */
	public synchronized void updateServer(int pk_id, String url, String servername, String mac, String user, String password, int use_credential, int is_active) {
		if (openDatabase()) {
			database.execSQL("UPDATE main.serversplayer SET server=?,servername=?,mac=?,user=?,password=?,use_credential="+use_credential+",is_active="+is_active+"  WHERE pk_id="+pk_id,
					new Object[] { String.valueOf(url), String.valueOf(servername), String.valueOf(mac), String.valueOf(user), String.valueOf(password) });
		}
	}

	/**
	 * Calls setServerActive for each row while the cursor is still open. This works because
	 * synchronized methods are reentrant on the same thread and openDatabase returns early on an
	 * open handle. The seeded table gets five separate UPDATE statements.
	 */
	public synchronized void deactivateAllServers()
	{
		Cursor cursor;
		int index,pk_id;

		if (openDatabase()) {
			cursor = database.rawQuery("SELECT * FROM main.serversplayer", new String[] {});
			while(cursor.moveToNext() != false) {
				index = cursor.getColumnIndex("pk_id");
				pk_id = cursor.getInt(index);

				setServerActive(pk_id, 0);
			}
			cursor.close();
		}
	}



}

/*
 * Keeps the configured servers in a SQLite file under the app's private files directory and turns
 * its rows into ServerConfig objects. Each method after the constructor goes through openDatabase.
 * That call lazily opens one shared handle and, when the file does not yet exist, creates the
 * tables and seeds five blank rows with ids 1 to 5. findEmptyServerId finds a blank slot whose id
 * updateServer can fill. setServerActive and deactivateAllServers switch the active flag. The list
 * readers also refill the static list held by ServerConfig. Every method is synchronized on the
 * instance.
 */
package app.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.ui.models.ServerConfig;

import java.io.File;
import java.util.Vector;

public class ServerDatabase 
{
	/**
	 * Null until the first openDatabase call, then shared by all later calls while it stays open.
	 */
	public SQLiteDatabase database = null;
	public Context context;

	/**
	 * Static slot for a shared instance; nothing in this class assigns it.
	 */
	public static ServerDatabase instance;

	public ServerDatabase(Context context) {
		this.context = context;
	}

	/**
	 * Returns true when the handle is usable. Only a missing file triggers table creation and the
	 * seeding of rows 1 to 5, each with an empty server and the name 'PORTAL ' with a trailing
	 * space. An existing file is opened without any schema check.
	 */
	public final synchronized boolean openDatabase() {

		if (database != null && database.isOpen())
			return true;

		File dbFile = new File(context.getFilesDir(), "bsmarttv2.db");
		if (!dbFile.exists()) {

			database = SQLiteDatabase.openOrCreateDatabase(dbFile, null);

			database.execSQL("CREATE  TABLE main.servers (pk_id INTEGER PRIMARY KEY NOT NULL , server VARCHAR(100) NOT NULL, servername VARCHAR(100) NOT NULL, mac VARCHAR(50), user VARCHAR(100), password VARCHAR(100), use_credential INTEGER, is_active INTEGER )");
			database.execSQL("CREATE  TABLE main.channels (pk_id INTEGER PRIMARY KEY  AUTOINCREMENT  NOT NULL , server_id INTEGER NOT NULL, channel VARCHAR(100) NOT NULL )");

			database.execSQL("INSERT INTO main.servers (pk_id, server,servername, mac, user, password, use_credential, is_active) VALUES(1,'','PORTAL ', '', '', '', 0, 0)");
			database.execSQL("INSERT INTO main.servers (pk_id, server,servername, mac, user, password, use_credential, is_active) VALUES(2,'','PORTAL ', '', '', '', 0, 0)");
			database.execSQL("INSERT INTO main.servers (pk_id, server,servername, mac, user, password, use_credential, is_active) VALUES(3,'','PORTAL ', '', '', '', 0, 0)");
			database.execSQL("INSERT INTO main.servers (pk_id, server,servername, mac, user, password, use_credential, is_active) VALUES(4,'','PORTAL ', '', '', '', 0, 0)");
			database.execSQL("INSERT INTO main.servers (pk_id, server,servername, mac, user, password, use_credential, is_active) VALUES(5,'','PORTAL ', '', '', '', 0, 0)");
		}
		else {
			database = SQLiteDatabase.openOrCreateDatabase(dbFile, null);
		}

		return (database != null && database.isOpen());
	}

	/**
	 * Deleting a seeded row removes that slot entirely, so findEmptyServerId can no longer return
	 * its id.
	 */
	public synchronized void deleteServer(int server_id) {
		if (openDatabase()) {
			database.execSQL("DELETE FROM main.servers WHERE pk_id="+server_id);
		}
	}

	/**
	 * The flag is stored verbatim; readers treat any non-zero value as active.
	 */
	public synchronized void setServerActive(int server_id, int isactive) 
	{
		if (openDatabase()) {
			database.execSQL("UPDATE main.servers SET is_active="+isactive+"  WHERE pk_id="+server_id);
		}
	}

	/**
	 * A pk_id that already exists, including a seeded 1 to 5, breaks the primary key and the
	 * insert fails. use_credential and is_active start at 0.
	 */
	public synchronized void insertServer(int pk_id, String server, String servername, String mac, String user, String password) 
	{
		if (openDatabase()) {
			// values are bound as text, null arguments keep being stored as "null"
			database.execSQL("INSERT INTO main.servers (pk_id, server,servername, mac, user, password, use_credential, is_active) VALUES(?,?,?,?,?,?, 0 , 0 )",
					new Object[] { pk_id, String.valueOf(server), String.valueOf(servername), String.valueOf(mac), String.valueOf(user), String.valueOf(password) });
		}
	}

	/**
	 * Same as insertServer, but use_credential and is_active come from the arguments and are bound
	 * as parameters too.
	 */
	public synchronized void insertServerWithCredentials(int pk_id, String server, String servername, String mac, String user, String password, int use_credential, int is_active) 
	{
		if (openDatabase()) {
			database.execSQL("INSERT INTO main.servers (pk_id, server,servername, mac, user, password, use_credential, is_active) VALUES(?,?,?,?,?,?,?,? )",
					new Object[] { pk_id, String.valueOf(server), String.valueOf(servername), String.valueOf(mac), String.valueOf(user), String.valueOf(password), use_credential, is_active });
		}
	}

	/**
	 * Returns the non-empty server column of each row in query order; the untouched seed rows add
	 * nothing.
	 */
	public synchronized Vector<String> getServerUrls()
	{
		Vector<String> urls = new Vector<String>();
		Cursor cursor;
		String server;
		int index;

		urls.clear();

		if (openDatabase()) {

			cursor = database.rawQuery("SELECT * FROM main.servers", new String[] {});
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
	 * Returns a leading blank ServerConfig with id 0, then the rows with a non-empty url.
	 * ServerConfig's static list gets every row, empty or not, and no blank entry. For example,
	 * with urls '', 'a', '', '', '' the vector holds 2 entries and the static list holds 5.
	 */
	public synchronized Vector<ServerConfig> getNonEmptyServers()
	{
		ServerConfig.clearList();
		Vector<ServerConfig> servers = new Vector<ServerConfig>();
		ServerConfig server;
		Cursor cursor;
		String mac, user, password, url, servername;
		int index, pk_id, use_credential, is_active;

		servers.clear();

		server = new ServerConfig(0, "", "", "", "", false, false);
		servers.add(0, server); // add an empty at first position


		if (openDatabase()) {

			cursor = database.rawQuery("SELECT * FROM main.servers", new String[] {});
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

				server = new ServerConfig(pk_id, url, servername, mac);
				// Credentials are set only when both user and password are non-empty, and
				// use_credential counts only in that case.
				if (!user.isEmpty() && !password.isEmpty()) {
					server.username = user;
					server.password = password;
					if (use_credential != 0)
						server.useCredentials = true;
				}
				if (is_active != 0)
					server.active = true;

				// Added before the url test, which is why the static list also holds empty slots.
				ServerConfig.addToList(server);
				if (!url.isEmpty()) {
					servers.add(server);
				}
			}

			cursor.close();
		}

		return servers;
	}

	/**
	 * Keeps rows with an empty url and adds no leading blank entry. clearList runs before the
	 * open, so a failed open leaves the static list empty and returns null.
	 */
	public synchronized Vector<ServerConfig> getAllServers()
	{
		Vector<ServerConfig> servers = new Vector<ServerConfig>();
		ServerConfig server;
		Cursor cursor;
		String mac, user, password, url, servername;
		int index, pk_id, use_credential, is_active;

		ServerConfig.clearList();
		
		if (openDatabase()) {

			cursor = database.rawQuery("SELECT * FROM main.servers", new String[] {});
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

				server = new ServerConfig(pk_id, url, servername, mac);
				if (!user.isEmpty() && !password.isEmpty()) {
					server.username = user;
					server.password = password;
					if (use_credential != 0)
						server.useCredentials = true;
				}
				if (is_active != 0)
					server.active = true;

				servers.add(server);

				ServerConfig.addToList(server);
			}

			cursor.close();
		}
		else {
			return null;
		}

		return servers;
	}

	/**
	 * The text fields are bound as parameters, while the flags and id are concatenated. A pk_id
	 * with no row changes nothing.
	 */
	public synchronized void updateServer(int pk_id, String url, String servername, String mac, String user, String password, int use_credential, int is_active) {
		if (openDatabase()) {
			database.execSQL("UPDATE main.servers SET server=?,servername=?,mac=?,user=?,password=?,use_credential="+use_credential+",is_active="+is_active+"  WHERE pk_id="+pk_id,
					new Object[] { String.valueOf(url), String.valueOf(servername), String.valueOf(mac), String.valueOf(user), String.valueOf(password) });
		}
	}

	/**
	 * Returns the pk_id of the first row the plain SELECT yields. It returns 0 when the table is
	 * empty or cannot be opened, which cannot clash with a seeded id since those start at 1.
	 */
	public synchronized int getFirstServerId() {
		Cursor cursor;
		int index,pk_id=0;

		if (openDatabase()) {
			cursor = database.rawQuery("SELECT * FROM main.servers", new String[] {});
			if(cursor.moveToNext() != false) {
				index = cursor.getColumnIndex("pk_id");
				pk_id = cursor.getInt(index);
			}
			cursor.close();
		}
		return pk_id;
	}

	/**
	 * Calls setServerActive per row while the cursor is open. This relies on synchronized
	 * reentrancy and on openDatabase returning early on the already open handle.
	 */
	public synchronized void deactivateAllServers()
	{
		Cursor cursor;
		int index,pk_id;

		if (openDatabase()) {
			cursor = database.rawQuery("SELECT * FROM main.servers", new String[] {});
			while(cursor.moveToNext() != false) {
				index = cursor.getColumnIndex("pk_id");
				pk_id = cursor.getInt(index);

				setServerActive(pk_id, 0);
			}
			cursor.close();
		}
	}

	/**
	 * Scans rows in query order and returns the pk_id of the first one whose server column is
	 * empty. It returns 0 when every row has a url or the database cannot be opened. With the
	 * untouched seed rows returned in id order the result is 1; once updateServer fills id 1, it
	 * becomes 2.
	 */
	public synchronized int findEmptyServerId()
	{
		int index, pk_id;
		String url, user, password, mac, servername;
		int is_active, use_credential;
		Cursor cursor;
		int emptyServerId = 0;

		if (openDatabase()) {

			cursor = database.rawQuery("SELECT * FROM main.servers", new String[] {});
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

				ServerConfig server = new ServerConfig(pk_id, url, servername, mac);
				if (!user.isEmpty() && !password.isEmpty()) {
					server.username = user;
					server.password = password;
					if (use_credential != 0)
						server.useCredentials = true;
				}
				if (is_active != 0)
					server.active = true;

				// break stops at the first match, so later empty slots are never considered.
				if (url.isEmpty()) {
					emptyServerId = pk_id;
					break;

				}
			}
			cursor.close();

		}

		return emptyServerId;
	}

}

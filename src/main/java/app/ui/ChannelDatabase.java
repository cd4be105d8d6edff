/*
 * Opens an SQLite file in the app's private files directory. When the file is new, it also creates
 * a favourite-channel table and a server-name table, each with a unique text column. Construct it
 * with a Context, then call openDatabase before using the database field.
 */
package app.ui;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;

public class ChannelDatabase
{
  public Context context = null;
  public SQLiteDatabase database = null;

  public ChannelDatabase(Context paramContext)
  {
    this.context = paramContext;
  }

  public final boolean openDatabase()
  {
	  boolean status = false;
    if ((this.database == null) || (!this.database.isOpen()))
    {
      File localFile = new File(this.context.getFilesDir(), "sols111.sqlite");
      // Existence is checked before openOrCreateDatabase, because that call creates the file and
      // would hide that it was new.
      if (localFile.exists()) {
    	  status = true;
      }
      this.database = SQLiteDatabase.openOrCreateDatabase(localFile, null);
      if (!status) {
        this.database.execSQL("CREATE  TABLE main.favourite (pk_id INTEGER PRIMARY KEY  AUTOINCREMENT  NOT NULL , channel VARCHAR(500) NOT NULL  UNIQUE )");
        this.database.execSQL("CREATE  TABLE main.loadedserversname (pk_id INTEGER PRIMARY KEY  AUTOINCREMENT  NOT NULL , server VARCHAR(500) NOT NULL  UNIQUE )");
      }
    }
    if ((this.database != null) && (this.database.isOpen())) {
      return true;
    }
    return false;
  }
}

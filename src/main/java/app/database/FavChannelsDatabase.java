/*
 * Stores favourite channels in an SQLite database, one table per list name chosen by the caller.
 * Each public data method first passes the name through sanitizeTableName and then
 * createTableIfNotExist, so tables are created lazily on first use and onCreate and onUpgrade have
 * nothing to do. Channels are written column by column and rebuilt into Channel objects on read.
 * getFavChannels also writes into AppState and Channel's static maps, so loading a list changes
 * shared state beyond the list it returns.
 */
package app.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import app.ui.Channel;
import app.ui.AppState;

import java.util.Vector;

public class FavChannelsDatabase extends SQLiteOpenHelper {

    public FavChannelsDatabase(Context context)
    {
        // Version 2 with an empty onUpgrade means existing per-list tables and their rows are kept
        // unchanged when the version is raised.
        super(context,"favtvchannelsdb",null,2);
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {

    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int i, int i1) {

    }

    public void addFavChannel(Channel channel, String tableName)
    {
        // Cleaning the name before the existence check makes the check, CREATE and INSERT use the
        // same name, so "my-list" and "mylist" share one table.
        tableName = sanitizeTableName(tableName);
        createTableIfNotExist(tableName);
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("chId",channel.id);
        values.put("chNumber",channel.number);
        values.put("chName",channel.name);
        values.put("chLogo",channel.logo);
        values.put("chArchive",channel.archive);
        values.put("chStreamUrl",channel.cmd);
        // The flag is stored as the text "true" or "false", and getFavChannels turns it back into
        // a boolean by comparing with "true".
        values.put("chTempUrl",channel.useHttpTmpLink?"true":"false");
        // chId is not unique, so adding the same channel twice stores two rows; getFavChannels
        // then returns it twice and removeFavChannel deletes both.
        db.insert(tableName,null,values);
        db.close();
    }

    public void removeFavChannel(Channel channel, String tableName){
        tableName = sanitizeTableName(tableName);
        createTableIfNotExist(tableName);
        SQLiteDatabase db = this.getWritableDatabase();
        // chId is a TEXT column, so the stored id is text; the int id is passed as its string form
        // so that the two compare as equal text.
        db.delete(tableName,"chId = ?",new String[]{String.valueOf(channel.id)});
        db.close();
    }


    public Vector<Channel> getFavChannels(String tableName){
        tableName = sanitizeTableName(tableName);
        createTableIfNotExist(tableName);
        Vector<Channel> channels = new Vector<>();
        SQLiteDatabase db = this.getReadableDatabase();
        String getCategories = "SELECT * FROM "+tableName;
        Cursor cursor = db.rawQuery(getCategories,new String[]{});
        if(cursor != null){
            if(cursor.moveToFirst()){
                do{
                    Channel channel = new Channel();
                    // getInt converts the text stored in the TEXT chId column back to an int.
                    channel.id = cursor.getInt(cursor.getColumnIndex("chId"));
                    channel.number = cursor.getString(cursor.getColumnIndex("chNumber"));
                    channel.name = cursor.getString(cursor.getColumnIndex("chName"));
                    channel.logo = cursor.getString(cursor.getColumnIndex("chLogo"));
                    channel.archive = cursor.getString(cursor.getColumnIndex("chArchive"));
                    channel.cmd = cursor.getString(cursor.getColumnIndex("chStreamUrl"));
                    // Only the exact text "true" gives true; any other stored text gives false.
                    if(cursor.getString(cursor.getColumnIndex("chTempUrl")).equals("true"))
                        channel.useHttpTmpLink = true;
                    else
                        channel.useHttpTmpLink = false;
                    // Loading also queues each channel number on AppState.pendingQueue and
                    // registers the channel in both Channel lookup maps.
                    AppState.pendingQueue.add(channel.number);

                    // These fields have no column, so every loaded channel gets an empty subtitle
                    // and description and position 0.
                    channel.subtitle = "";
                    channel.position = 0;
                    channel.description = "";

                    try {
                        // A later channel with the same name or number replaces the earlier map
                        // entry. Any exception from put is ignored so that loading continues with
                        // the next row.
                        Channel.channelsByName.put(channel.name, channel);
                    }catch (Exception ex){}

                    try {
                        Channel.channelsByNumber.put(channel.number, channel);
                    }catch (Exception ex){}

                    Log.d("FavChannelsDB","getCategoryData: "+ channel.number +" "+channel.name);

                    channels.add(channel);
                }while (cursor.moveToNext()); //do this until no more rows
            }
            cursor.close();
        }
        cursor.close();
        db.close();
        return channels;
    }

    public Vector<Integer> getFavChannelIds(String tableName){
        tableName = sanitizeTableName(tableName);
        createTableIfNotExist(tableName);
        Vector<Integer> ids = new Vector<>();
        SQLiteDatabase db = this.getReadableDatabase();
        String getCategories = "SELECT * FROM "+tableName;
        Cursor cursor = db.rawQuery(getCategories,new String[]{});
        if(cursor != null){
            if(cursor.moveToFirst()){
                do{
                    // Ids come back in row order and repeat for a channel that was added more than
                    // once.
                    ids.add(cursor.getInt(cursor.getColumnIndex("chId")));
                }while (cursor.moveToNext()); //do this until no more rows
            }
            cursor.close();
        }
        cursor.close();
        db.close();
        return ids;
    }


    public boolean isFavChannel(int id, String tableName){
        tableName = sanitizeTableName(tableName);
        createTableIfNotExist(tableName);
        boolean isFavourite = false;
        SQLiteDatabase db = this.getReadableDatabase();
        String getCategories = "SELECT * FROM "+tableName;
        Cursor cursor = db.rawQuery(getCategories,new String[]{});
        if(cursor != null){
            // Walks the rows and stops at the first one whose chId equals id; an empty or newly
            // created table returns false.
            if(cursor.moveToFirst()){
                do{
                    int channelId = cursor.getInt(cursor.getColumnIndex("chId"));

                    if(channelId == id) {
                        isFavourite = true;
                        break;
                    }
                }while (cursor.moveToNext()); //do this until no more rows
            }
            cursor.close();
        }
        cursor.close();
        db.close();
        return isFavourite;
    }


    /**
     * tableName must already be sanitized, because it is bound as a parameter in the lookup but
     * concatenated directly into CREATE TABLE.
     */
    public final void createTableIfNotExist(String tableName){

        boolean tableExist = false;

        Cursor c = getReadableDatabase().rawQuery(
                "select DISTINCT tbl_name from sqlite_master where tbl_name = ?", new String[]{tableName}
        );

        if(c!=null){

            // Any sqlite_master row with this tbl_name counts as existing, and the cursor is
            // closed before any CREATE runs.
            if(c.getCount()>0){
                tableExist = true;
            }
            c.close();

        }

        if (!tableExist) {

            SQLiteDatabase db = this.getWritableDatabase();

            // These column names must match the keys used by addFavChannel and by the reads in
            // getFavChannels; renaming one here alone breaks both.
            String CREATE_TABLE = "CREATE TABLE "+tableName+"(" +
                    "id" + " INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, " +
                    "chId" +" TEXT, "+
                    "chNumber" + " TEXT, " +
                    "chName" + " TEXT, " +
                    "chLogo" + " TEXT," +
                    "chArchive" + " TEXT," +
                    "chStreamUrl" + " TEXT," +
                    "chTempUrl" + " TEXT)";

            db.execSQL(CREATE_TABLE);
            db.close();

        }
        Log.d("FavChannelsDB", "createTableIfNotExist: " + tableName);
    }

    /**
     * Strips every ASCII character other than a letter, a digit or $ ($ and non-ASCII characters
     * are kept), and puts an underscore before a leading digit, so "sports+news_hd" becomes
     * "sportsnewshd".
     */
    public final String sanitizeTableName(String tableName){
        String name = tableName.replaceAll ( "[\\x00-\\x23\\x25-\\x2F\\x3A-\\x40\\x5B-\\x60\\x7B-\\x7F]" , "" );
        // The prefix is added after stripping, so "9-news" first becomes "9news" and then
        // "_9news", since an unquoted SQL table name cannot start with a digit.
        return name.matches("^[0-9].*") ? "_" + name : name;
    }

}

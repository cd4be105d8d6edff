/*
 * Records a season name and episode name for each series in table seriesseasonepisodeinfo of a
 * standalone SQLite file. openDatabase lazily opens the shared handle and creates the table only
 * when the file is new. addEpisode inserts unconditionally and updateEpisode changes only existing
 * rows. Keeping one row per series therefore needs a containsSeries check before choosing between
 * them. No method here reads the season or episode names back.
 */
package app.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;

public class SeriesEpisodeDb {

    public SQLiteDatabase database = null;

    public Context context;

    public SeriesEpisodeDb(Context context) {
        this.context = context;
    }

    /**
     * Each single quote is doubled so that the values stay inside their SQL literals. Calling this
     * again for the same series adds another row.
     */
    public void addEpisode(String seriesName, String seasonName, String episodeName)
    {
        try	{
            if(openDatabase())
            {
                seriesName = seriesName.replaceAll("'", "''");
                seasonName = seasonName.replaceAll("'", "''");
                episodeName = episodeName.replaceAll("'", "''");
                String statement = "INSERT INTO seriesseasonepisodeinfo (SERIES_NAME,SEASON_NAME,EPISODE_NAME) VALUES(" +  "'" + seriesName + "','" + seasonName + "','" + episodeName +"')";
                database.execSQL(statement);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The file's existence must be checked before openOrCreateDatabase creates it, so the table is
     * built only for a new file.
     */
    public final boolean openDatabase()
    {
        if(database == null || (database!=null && !database.isOpen())) {
            File dbFile = new File(context.getFilesDir(),"acmem3uplayertvseries1.sqlite");

            boolean editTableNeeded = false;

            if(!dbFile.exists()) {
                editTableNeeded = true;
            }

            database = SQLiteDatabase.openOrCreateDatabase(dbFile, null);

            if(editTableNeeded) {
                // create table
                database.execSQL("CREATE TABLE " +"seriesseasonepisodeinfo"+ " (pk_id INTEGER PRIMARY KEY  AUTOINCREMENT  NOT NULL," +
                                "SERIES_NAME        \tTEXT, " +
                                "SEASON_NAME        \tTEXT, " +
                                "EPISODE_NAME        \tTEXT)"
                );
            }
        }
        return (database!=null && database.isOpen());
    }

    /**
     * Compares the raw argument with stored names. The doubled quotes in addEpisode are undone by
     * SQLite when it stores the value; for example, Grey's is sent as 'Grey''s' and stored as
     * Grey's, so containsSeries("Grey's") matches. Query errors propagate because there is no try
     * block.
     */
    public boolean containsSeries(String seriesName)
    {
        if(openDatabase())
        {
            boolean episodeFound = false;
            String statement = "SELECT SERIES_NAME FROM "+"seriesseasonepisodeinfo";
            Cursor cursor = database.rawQuery(statement, null);

            while (cursor.moveToNext()) {
                String series_name = cursor.getString(cursor.getColumnIndex("SERIES_NAME"));
                if (series_name.equals(seriesName)) {
                    episodeFound = true;
                    break;
                }
            }
            cursor.close();
            return episodeFound;
        }
        else
        {
            return false;
        }
    }

    /**
     * Updates every row whose SERIES_NAME matches. If no row matches, nothing changes and no error
     * is raised.
     */
    public void updateEpisode(String seriesName, String seasonName, String episodeName)
    {
        try	{
            if(openDatabase())
            {
                seriesName = seriesName.replaceAll("'", "''");
                seasonName = seasonName.replaceAll("'", "''");
                episodeName = episodeName.replaceAll("'", "''");
                String statement = "UPDATE "+"seriesseasonepisodeinfo"+" SET "+"SEASON_NAME="+"'"+seasonName+"', "+"EPISODE_NAME="+"'"+episodeName + "' WHERE SERIES_NAME="+"'"+seriesName+"'";
                database.execSQL(statement);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}

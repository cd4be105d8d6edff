/*
 * Category model built from JSON and kept in two global lookup maps, one keyed by title and one by
 * id. fromJson registers each parsed category in both maps, getById reads from them, and clearAll
 * empties both.
 */
package app.ui;

import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import org.json.JSONObject;

public class Category
{

    public String id;
    public String title;
    /**
     * Shared across the whole process. A later category with the same title or id replaces the
     * earlier entry.
     */
    public static Map<String, Category> byTitle = new HashMap<String, Category>();
    public static Map<String, Category> byId = new HashMap<String, Category>();
    public Vector<Channel> channels = new Vector<Channel>();
    public int totalItems;
    public int rowLimit = 14;
    public int censored = 0;
    public String alias;

    static public Category getById(String id)
    {
        return byId.get(id);
    }

    public static void clearAll()
    {
        byTitle.clear();
        byId.clear();
    }

    /**
     * Returns null when id or title is missing, or when censored cannot be read as an int. The
     * maps are filled only after every field has parsed, so a failed object is never registered.
     */
    static public Category fromJson(JSONObject json)
    {

        try
        {
            Category category = new Category();
            category.id = json.getString("id");
            category.title = json.getString("title");
            // Example: {"id":"7","title":"News"} gets alias "News" and censored 0.
            if(json.has("alias"))
                category.alias = json.getString("alias");
            else
                category.alias = category.title;
            if(json.has("censored"))
                category.censored = json.getInt("censored");
            else
                category.censored = 0;

            Category.byTitle.put(category.title, category);
            Category.byId.put(category.id, category);

            return category;

        }
        catch (Exception err)
        {
            err.printStackTrace();
        }

        return null;
    }

}

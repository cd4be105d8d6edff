/*
 * Holds category entries built from JSON and keeps two shared static indexes of them, by title and
 * by id. fromJson fills and registers an entry in both maps, and Movie parsing later looks up
 * categories by id here and appends movies to their items. The plain constructors do not register
 * anything, and clearAll empties the indexes without touching any entry's items.
 */
package app.ui;

import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import org.json.JSONObject;

public class Category2 extends Category {
    public Vector<Movie> items = new Vector<Movie>();
    public boolean checked;

    /**
     * Shared across the app; a later entry with an equal title or id replaces the earlier one.
     */
    public static Map<String, Category2> categoriesByTitle = new HashMap<String, Category2>();
    public static Map<String, Category2> categoriesById = new HashMap<String, Category2>();

    public Category2() {
    }

    public Category2(String id, String title, String alias, int censored) {
        this.id = id;
        this.title = title;
        this.alias = alias;
        this.censored = censored;
    }

    public Category2(String title, String alias, int censored) {
        this.title = title;
        this.alias = alias;
        this.censored = censored;
    }

    public static Category2 getById(String id) {
        return categoriesById.get(id);
    }

    public static Category2 fromJson(final JSONObject jsonCategory) {
        Category2 category = new Category2();
        try {
            category.id = jsonCategory.getString("id");
            category.title = jsonCategory.getString("title");
            // A missing alias falls back to the title, and a missing censored flag becomes 0.
            category.alias = jsonCategory.has("alias") ? jsonCategory.getString("alias") : category.title;
            if (jsonCategory.has("censored")) {
                category.censored = jsonCategory.getInt("censored");
            } else {
                category.censored = 0;
            }
            // Registration comes after all reads, so an entry missing id or title returns null and
            // leaves both maps untouched.
            categoriesByTitle.put(category.title, category);
            categoriesById.put(category.id, category);
        } catch (Exception e) {
            e.printStackTrace();
            category = null;
        }
        return category;
    }

    public static void clearAll() {
        categoriesByTitle.clear();
        categoriesById.clear();
    }

    public static Category2 getByTitle(String title) {
        return categoriesByTitle.get(title);
    }

    /**
     * Changes fields only; both maps keep the entry under its earlier title and id keys.
     */
    public void update(String id, String title, String alias) {
        this.id = id;
        this.title = title;
        this.alias = alias;
    }

    public void clearItems() {
        if (items != null) {
            items.clear();
        }
    }
}

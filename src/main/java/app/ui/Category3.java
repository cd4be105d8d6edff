/*
 * Holds one series category and its series, plus static lookups by title and id over the
 * registered series categories. Only the four-argument constructor registers an instance; the
 * title-and-alias constructor leaves the maps untouched. Both maps use the plain title or id as
 * key, so a later category with the same key replaces the earlier one. clearAll empties the
 * lookups but not any category's items.
 */
package app.ui;

import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

/**
 * Series category with its own list of series. The static maps are the lookups by title and id
 * of the series categories, apart from Category2's.
 */
public class Category3 extends Category {
    public Vector<Movie2> items = new Vector<Movie2>();
    public boolean checked;
    public static Map<String, Category3> categoriesByTitle = new HashMap<String, Category3>();
    public static Map<String, Category3> categoriesById = new HashMap<String, Category3>();

    public Category3() {
    }

    public Category3(String id, String title, String alias, int censored) {
        this.id = id;
        this.title = title;
        this.alias = alias;
        this.censored = censored;
        categoriesByTitle.put(title, this);
        categoriesById.put(id, this);
    }

    public Category3(String title, String alias, int censored) {
        this.title = title;
        this.alias = alias;
        this.censored = censored;
    }

    public static Category3 getById(String id) {
        return categoriesById.get(id);
    }

    public static Category3 getByTitle(String title) {
        return categoriesByTitle.get(title);
    }

    public static void clearAll() {
        categoriesByTitle.clear();
        categoriesById.clear();
    }

    /**
     * Only the fields change here; the maps stay keyed by the id and title the category was
     * registered with.
     */
    public void update(String id, String title, String alias) {
        this.id = id;
        this.title = title;
        this.alias = alias;
    }

    public void clearItems() {
        items.clear();
    }
}

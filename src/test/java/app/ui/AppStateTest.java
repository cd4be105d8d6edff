/*
 * Checks how AppState.addCategories filters a loaded category list against hidden categories
 * stored in CategoryDatabase, each keyed by server address plus title. Only entries under the
 * active AppConstants.appKey take effect, so Sport is left out while News, hidden under another
 * server's address, stays.
 */
package app.ui;

import static org.junit.Assert.assertEquals;

import app.database.CategoryDatabase;

import java.util.Vector;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.launcher.Launch;

@RunWith(RobolectricTestRunner.class)
public class AppStateTest {

    public static Category category(String title, int censored) {
        Category c = new Category();
        c.title = title;
        c.censored = censored;
        return c;
    }

    @Test
    public void addCategoriesLeavesOutTheHiddenOnesOfTheActiveServer() {
        Launch.reset();
        AppConstants.appKey = "http://portal.test/";
        new CategoryDatabase(RuntimeEnvironment.getApplication()).addCategory("http://portal.test/Sport", "cattable");
        new CategoryDatabase(RuntimeEnvironment.getApplication()).addCategory("http://other.test/News", "cattable");
        Vector<Category> loaded = new Vector<Category>();
        loaded.add(category("All", 0));
        loaded.add(category("Sport", 0));
        loaded.add(category("News", 1));
        AppState.addCategories(loaded, RuntimeEnvironment.getApplication());

        // A FAVORITE entry is placed right after All, and the censored flag of each kept title is
        // recorded under that title.
        assertEquals("[All, FAVORITE, News]", AppState.getCategoryNames().toString());
        assertEquals(Integer.valueOf(1), AppState.censoredByCategoryTitle.get("News"));
    }
}

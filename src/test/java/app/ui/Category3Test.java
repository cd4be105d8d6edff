/*
 * Checks that Category3 registers each new instance in static lookups by id and by title, apart
 * from Category2's, and that clearAll empties them.
 */
package app.ui;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import org.junit.Test;

public class Category3Test {

    @Test
    public void seriesCategoriesAreFoundApartFromTheVodOnes() {
        Category3 drama = new Category3("5", "Drama", "drama", 0);
        assertSame(drama, Category3.getById("5"));
        assertSame(drama, Category3.getByTitle("Drama"));
        assertNull(Category2.getById("5"));
        Category3.clearAll();
        assertNull(Category3.getByTitle("Drama"));
    }
}

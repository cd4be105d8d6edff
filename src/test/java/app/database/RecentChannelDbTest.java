/*
 * Checks that RecentChannelDb keeps a single recent-channel row: a new store has no category id,
 * and after two saves a freshly built store reads back only the second save's category id,
 * category name and channel name.
 */
package app.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RecentChannelDbTest {

    @Test
    public void keepsOneRowThatALaterSaveUpdates() {
        RecentChannelDb store = new RecentChannelDb(RuntimeEnvironment.getApplication());
        assertNull(store.getCatId());
        store.saveRecent("7", "News", "O'Neil TV");
        store.saveRecent("9", "Sport", "Arena");
        RecentChannelDb reopened = new RecentChannelDb(RuntimeEnvironment.getApplication());
        assertEquals("9", reopened.getCatId());
        assertEquals("Sport", reopened.getCatName());
        assertEquals("Arena", reopened.getChName());
    }
}

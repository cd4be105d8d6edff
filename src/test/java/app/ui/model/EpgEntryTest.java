/*
 * Checks that EpgEntry.fromJson decodes a listing's Base64 title, turns its server-zone start and
 * end into local HH:mm strings, and drops a listing that has already ended at the given current
 * time.
 */
package app.ui.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.util.Base64;

import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Calendar;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EpgEntryTest {

    /**
     * Builds a listing whose title is Base64-encoded, as fromJson decodes it, with an empty
     * description and the given times.
     */
    public static JSONObject listing(String start, String end) throws Exception {
        return new JSONObject().put("title", Base64.encodeToString("Morning News".getBytes("UTF-8"), Base64.NO_WRAP))
                .put("description", "").put("start", start).put("end", end);
    }

    @Test
    public void listingTimesMoveToTheLocalZoneAndEndedOnesAreLeftOut() throws Exception {
        ZoneId server = ZoneId.of("UTC");
        ZoneId local = ZoneId.of("Europe/Berlin");
        DateTimeFormatter clock = DateTimeFormatter.ofPattern("HH:mm");
        DateTimeFormatter date = DateTimeFormatter.ofPattern("yyyy-MM-dd");
        Calendar now = Calendar.getInstance();
        // Now is 08:30 UTC, so the 08:00 to 09:00 listing is still running while the 07:00 to
        // 08:00 one has ended and gives null.
        now.setTimeInMillis(ZonedDateTime.of(2024, 1, 15, 8, 30, 0, 0, server).toInstant().toEpochMilli());

        EpgEntry entry = EpgEntry.fromJson(listing("2024-01-15 08:00:00", "2024-01-15 09:00:00"), server, local, now, clock, "2024-01-15", date);
        // In January Berlin is one hour ahead of UTC, so 08:00 and 09:00 become 09:00 and 10:00.
        assertEquals("09:00", entry.start);
        assertEquals("10:00", entry.end);
        assertEquals("Morning News", entry.title);
        assertNull(EpgEntry.fromJson(listing("2024-01-15 07:00:00", "2024-01-15 08:00:00"), server, local, now, clock, "2024-01-15", date));
    }
}

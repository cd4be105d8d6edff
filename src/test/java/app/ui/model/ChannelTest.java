/*
 * Checks Channel.fromJson on one live stream: the numeric stream_id and tv_archive come back as
 * strings, and the channel is filed in the earlier parsed group with the same category_id, in
 * Channel.channelsById under its name and at the end of ChannelStore.entries. A stream without
 * stream_id gives null.
 */
package app.ui.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import app.ui.ChannelStore;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ChannelTest {

    @Test
    public void aLiveStreamIsFiledUnderItsGroupAndItsName() throws Exception {
        ChannelGroup news = ChannelGroup.parse(new JSONObject("{\"category_id\":\"3\",\"category_name\":\"News\"}"));
        Channel channel = Channel.fromJson(new JSONObject(
                "{\"num\":7,\"name\":\"World 24\",\"stream_id\":101,\"stream_icon\":\"\",\"tv_archive\":1,\"category_id\":\"3\"}"));

        assertEquals("101", channel.streamId);
        assertEquals("1", channel.tvArchive);
        assertSame(channel, news.channels.get(0));
        assertSame(channel, Channel.channelsById.get("World 24"));
        assertSame(channel, ChannelStore.entries.lastElement());
        assertNull(Channel.fromJson(new JSONObject("{\"name\":\"No id\"}")));
    }
}

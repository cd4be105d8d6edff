package stubs.server;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class StubServerTest {
    /**
     * The device address as the cookie carries it, with each colon percent-encoded as %3A.
     */
    static final String MAC = "00%3A1A%3A79%3A00%3A00%3A01";
    StubServer server;
    /**
     * Response code of the most recent get; tests that ignore a body read this instead.
     */
    int status;

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system pick a free port; URLs are then built from server.port.
        server = StubServer.start(0);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    String get(String path, String token, String mac) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + server.port + path).openConnection();
        // Every request carries the device cookie, even the handshake that has no token yet.
        c.setRequestProperty("Cookie", "mac=" + mac + "; stb_lang=en");
        if (token != null) {
            c.setRequestProperty("Authorization", "Bearer " + token);
        }
        // The code is read before the body, because HttpURLConnection's getInputStream throws on
        // 4xx and 5xx answers, whose body comes from getErrorStream instead.
        status = c.getResponseCode();
        InputStream in = status < 400 ? c.getInputStream() : c.getErrorStream();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out.toString(StandardCharsets.UTF_8);
    }

    String handshake(String mac) throws Exception {
        // The handshake is sent without a token and answers with the new one under js.token.
        return new JSONObject(get(portal("stb", "handshake"), null, mac)).getJSONObject("js").getString("token");
    }

    static String portal(String type, String action) {
        // Extra query parameters are appended by callers with a leading "&".
        return StubServer.PORTAL + "/server/load.php?type=" + type + "&action=" + action + "&JsHttpRequest=1-xml";
    }

    JSONObject js(String path, String token, String mac) throws Exception {
        return new JSONObject(get(path, token, mac)).getJSONObject("js");
    }

    @Test
    public void pagesCarryTotalAndPageSize() throws Exception {
        String token = handshake(MAC);
        // The test expects 7 items at 4 per page: page 1 holds 4 and page 2 the remaining 7 - 4 =
        // 3, starting at number "5".
        JSONObject first = js(portal("itv", "get_ordered_list") + "&genre=*&p=1&sortby=number&fav=0", token, MAC);
        JSONObject last = js(portal("itv", "get_ordered_list") + "&genre=*&p=2&sortby=number&fav=0", token, MAC);
        assertEquals(7, first.getInt("total_items"));
        assertEquals(4, first.getInt("max_page_items"));
        assertEquals(4, first.getJSONArray("data").length());
        assertEquals(3, last.getJSONArray("data").length());
        assertEquals("5", last.getJSONArray("data").getJSONObject(0).getString("number"));
        // A single genre narrows the same list to 3 of the 7 items.
        JSONObject news = js(portal("itv", "get_ordered_list") + "&genre=1&p=1", token, MAC);
        assertEquals(3, news.getInt("total_items"));
    }

    @Test
    public void searchAndFirstLetterFilterTheList() throws Exception {
        String token = handshake(MAC);
        // "BL" is expected to match "Blackout", so the search ignores letter case.
        JSONObject search = js(portal("vod", "get_ordered_list") + "&category=10&search=BL&p=1&sortby=added", token, MAC);
        assertEquals(1, search.getInt("total_items"));
        assertEquals("Blackout", search.getJSONArray("data").getJSONObject(0).getString("name"));
        // A lower-case first letter "b" is expected to keep both names that begin with B.
        JSONObject letter = js(portal("vod", "get_ordered_list") + "&category=10&abc=b&p=1&sortby=added", token, MAC);
        assertEquals(2, letter.getInt("total_items"));
        assertEquals("Blackout", letter.getJSONArray("data").getJSONObject(0).getString("name"));
        assertEquals("Border Run", letter.getJSONArray("data").getJSONObject(1).getString("name"));
    }

    @Test
    public void aStaleOrUnknownTokenGets403() throws Exception {
        // A second handshake for the same device is expected to invalidate the first token.
        String stale = handshake(MAC);
        String fresh = handshake(MAC);
        get(portal("itv", "get_genres"), stale, MAC);
        assertEquals(403, status);
        get(portal("itv", "get_genres"), "NOSUCHTOKEN", MAC);
        assertEquals(403, status);
        JSONArray genres = new JSONObject(get(portal("itv", "get_genres"), fresh, MAC)).getJSONArray("js");
        assertEquals(200, status);
        // The genre list is expected to start with the "*" entry that the listing calls use for
        // all genres.
        assertEquals("*", genres.getJSONObject(0).getString("id"));
    }

    @Test
    public void favouritesPersistAcrossCallsAndSessions() throws Exception {
        get(portal("itv", "set_fav") + "&fav_ch=201,101", handshake(MAC), MAC);
        String token = handshake(MAC);
        JSONArray favs = js(portal("itv", "get_all_fav_channels"), token, MAC).getJSONArray("data");
        assertEquals(2, favs.length());
        assertEquals("201", favs.getJSONObject(0).getString("id"));
        assertEquals("101", favs.getJSONObject(1).getString("id"));
        // fav=1 restricts the listing to the 2 favourite channels.
        assertEquals(2, js(portal("itv", "get_ordered_list") + "&genre=*&fav=1&p=1", token, MAC).getInt("total_items"));
        get(portal("itv", "set_fav") + "&fav_ch=", token, MAC);
        assertEquals(0, js(portal("itv", "get_all_fav_channels"), token, MAC).getJSONArray("data").length());
    }

    @Test
    public void profileSaysLoginNeededExpiredOrBlocked() throws Exception {
        // The expected profile status is 2 until a valid do_auth for this device, then 0. The
        // second device gets 1 with blocked "0", and the third gets 1 with blocked "1" after its
        // login.
        String other = "00%3A1A%3A79%3A00%3A00%3A99";
        String token = handshake(other);
        assertEquals(2, js(portal("stb", "get_profile"), token, other).getInt("status"));
        assertEquals(false, new JSONObject(get(portal("stb", "do_auth") + "&login=demo&password=bad", token, other)).getBoolean("js"));
        assertEquals(true, new JSONObject(get(portal("stb", "do_auth") + "&login=demo&password=demo", token, other)).getBoolean("js"));
        JSONObject ok = js(portal("stb", "get_profile"), token, other);
        assertEquals(0, ok.getInt("status"));
        assertEquals("1234", ok.getString("parent_password"));
        String late = "00%3A1A%3A79%3A00%3A00%3A02";
        JSONObject expired = js(portal("stb", "get_profile"), handshake(late), late);
        assertEquals(1, expired.getInt("status"));
        assertEquals("0", expired.getString("blocked"));
        String held = "00%3A1A%3A79%3A00%3A00%3A03";
        token = handshake(held);
        get(portal("stb", "do_auth") + "&login=held&password=held", token, held);
        JSONObject blocked = js(portal("stb", "get_profile"), token, held);
        assertEquals(1, blocked.getInt("status"));
        assertEquals("1", blocked.getString("blocked"));
    }

    @Test
    public void playerApiAnswersAuthZeroToAWrongPasswordAndFlagsExpiry() throws Exception {
        // A wrong password gives auth 0 and no server_info. A valid login reports the server's own
        // port as a string, and the "late" account is reported Expired even when an action is
        // asked for.
        JSONObject wrong = new JSONObject(get("/player_api.php?username=demo&password=nope", null, MAC));
        assertEquals(0, wrong.getJSONObject("user_info").getInt("auth"));
        assertEquals(false, wrong.has("server_info"));
        JSONObject ok = new JSONObject(get("/player_api.php?username=demo&password=demo", null, MAC));
        assertEquals("Active", ok.getJSONObject("user_info").getString("status"));
        assertEquals(String.valueOf(server.port), ok.getJSONObject("server_info").getString("port"));
        JSONObject late = new JSONObject(get("/player_api.php?username=late&password=late&action=get_live_streams", null, MAC));
        assertEquals("Expired", late.getJSONObject("user_info").getString("status"));
    }
}

// Stand-in server (stubs/server): one local process that replaces the outside servers the app talks
// to (the portal, the player API, the movie database, the public-IP and geo look-ups, and the
// activation/registration servers, which it always refuses). It answers from stubs/server/data.json
// and the request. See stubs/README.md for the endpoints.
package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class StubServer {
    /** Path of the portal; the app's portal address is http://host:port + PORTAL. */
    public static final String PORTAL = "/stalker_portal";
    /** A 1x1 PNG, the answer to every logo, poster and backdrop. */
    public static final byte[] PNG = Base64.getDecoder().decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNkYPhfDwAChwGA60e6kgAAAABJRU5ErkJggg==");

    public final HttpServer http;
    public final int port;
    public final Catalog data;
    public final PortalHandler portal;

    public StubServer(HttpServer http, Catalog data) {
        this.http = http;
        this.port = http.getAddress().getPort();
        this.data = data;
        this.portal = new PortalHandler(data);
    }

    /** Starts a server on the port of localhost (0 = any free port); its port is in .port. */
    public static StubServer start(int port) throws Exception {
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        final StubServer server = new StubServer(http, Catalog.load());
        http.createContext(PORTAL + "/server/load.php", server.portal);
        http.createContext(PORTAL + "/misc/logos/", new HttpHandler() {
            @Override
            public void handle(HttpExchange ex) throws IOException {
                send(ex, 200, "image/png", PNG);
            }
        });
        http.createContext("/images/", new HttpHandler() {
            @Override
            public void handle(HttpExchange ex) throws IOException {
                send(ex, 200, "image/png", PNG);
            }
        });
        http.createContext(PORTAL + "/", new HttpHandler() {
            @Override
            public void handle(HttpExchange ex) throws IOException {
                server.portalPage(ex);
            }
        });
        http.createContext("/player_api.php", new PlayerApiHandler(server.data));
        http.createContext("/3/movie/", new HttpHandler() {
            @Override
            public void handle(HttpExchange ex) throws IOException {
                server.movieDatabase(ex);
            }
        });
        http.createContext("/json/", new HttpHandler() {
            @Override
            public void handle(HttpExchange ex) throws IOException {
                server.geo(ex);
            }
        });
        HttpHandler refuse = new HttpHandler() {
            @Override
            public void handle(HttpExchange ex) throws IOException {
                // Licence-type services: the stand-in never activates or registers anything.
                send(ex, ex.getRequestMethod().equals("POST") ? 200 : 405, "application/json", "null".getBytes(StandardCharsets.UTF_8));
            }
        };
        http.createContext("/update/app.apk", new HttpHandler() {
            @Override
            public void handle(HttpExchange ex) throws IOException {
                // the new version's application file of the update service: the data's text
                send(ex, 200, "application/vnd.android.package-archive", server.data.data.optString("update_apk").getBytes(StandardCharsets.UTF_8));
            }
        });
        http.createContext("/api/activate", refuse);
        http.createContext("/api/register", refuse);
        http.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange ex) throws IOException {
                server.root(ex);
            }
        });
        http.start();
        return server;
    }

    public void stop() {
        http.stop(0);
    }

    /** Runs the server on the port given (default 8080) until the process ends. */
    public static void main(String[] args) throws Exception {
        StubServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Stand-in server on http://127.0.0.1:" + server.port + " (portal: http://127.0.0.1:"
                + server.port + PORTAL + "/c/, player API: http://127.0.0.1:" + server.port + "/player_api.php)");
        Thread.currentThread().join();
    }

    /** The portal's entry page (c/), and the portal's stream links (it serves no video: empty 200). */
    public void portalPage(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath().substring(PORTAL.length());
        if (path.equals("/c/") || path.equals("/c/index.html")) {
            send(ex, 200, "text/html", "<html><head><title>portal</title></head><body></body></html>".getBytes(StandardCharsets.UTF_8));
        } else if (path.startsWith("/live/") || path.startsWith("/vod/") || path.startsWith("/archive/") || path.startsWith("/radio/")) {
            send(ex, 200, "video/mp2t", new byte[0]);
        } else {
            send(ex, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
        }
    }

    /**
     * "/" answers the public-IP look-up (format=json gives {"ip":..}, else plain text). Other paths
     * are player-API stream links: [live|movie|series/]user/password/file, an empty 200 when the
     * account is known (no video is served), else 404.
     */
    public void root(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String ip = data.data.optString("public_ip");
        if (path.equals("/")) {
            if ("json".equals(params(ex).get("format"))) {
                send(ex, 200, "application/json", ("{\"ip\":\"" + ip + "\"}").getBytes(StandardCharsets.UTF_8));
            } else {
                send(ex, 200, "text/plain", ip.getBytes(StandardCharsets.UTF_8));
            }
            return;
        }
        String[] parts = path.substring(1).split("/");
        int at = parts.length == 4 ? 1 : 0;
        if ((parts.length == 3 || parts.length == 4) && PlayerApiHandler.account(data, parts[at], parts[at + 1]) != null) {
            send(ex, 200, "video/mp2t", new byte[0]);
        } else {
            send(ex, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
        }
    }

    /** /3/movie/<id>/videos → results[].key; /3/movie/<id>/images → backdrops[].file_path. */
    public void movieDatabase(HttpExchange ex) throws IOException {
        String[] parts = ex.getRequestURI().getPath().split("/");
        JSONObject movie = parts.length == 5 ? data.find("movies", "tmdb_id", parts[3]) : null;
        try {
            if (movie == null || !(parts[4].equals("videos") || parts[4].equals("images"))) {
                JSONObject err = new JSONObject();
                err.put("success", false);
                err.put("status_code", 34);
                err.put("status_message", "The resource you requested could not be found.");
                json(ex, 404, err);
                return;
            }
            JSONObject res = new JSONObject();
            res.put("id", movie.getInt("tmdb_id"));
            JSONArray list = new JSONArray();
            if (parts[4].equals("videos")) {
                if (!movie.optString("trailer").isEmpty()) {
                    JSONObject v = new JSONObject();
                    v.put("key", movie.getString("trailer"));
                    v.put("site", "YouTube");
                    v.put("type", "Trailer");
                    v.put("name", movie.getString("name") + " trailer");
                    list.put(v);
                }
                res.put("results", list);
            } else {
                JSONArray backdrops = movie.optJSONArray("backdrops");
                for (int i = 0; backdrops != null && i < backdrops.length(); i++) {
                    JSONObject b = new JSONObject();
                    b.put("file_path", backdrops.getString(i));
                    b.put("width", 1280);
                    b.put("height", 720);
                    list.put(b);
                }
                res.put("backdrops", list);
                res.put("posters", new JSONArray());
            }
            json(ex, 200, res);
        } catch (Exception e) {
            send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    /** /json/<ip>: the data's geo record for the data's public IP, else a failed look-up. */
    public void geo(HttpExchange ex) throws IOException {
        String ip = ex.getRequestURI().getPath().substring("/json/".length());
        try {
            JSONObject res = new JSONObject();
            if (ip.equals(data.data.optString("public_ip"))) {
                res = new JSONObject(data.data.getJSONObject("geo").toString());
                res.put("status", "success");
            } else {
                res.put("status", "fail");
                res.put("message", "invalid query");
            }
            res.put("query", ip);
            json(ex, 200, res);
        } catch (Exception e) {
            send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    /** Query parameters, and for a POST also the form body (UTF-8, URL-decoded). */
    public static Map<String, String> params(HttpExchange ex) throws IOException {
        Map<String, String> res = new HashMap<>();
        addParams(res, ex.getRequestURI().getRawQuery());
        if (ex.getRequestMethod().equals("POST")) {
            InputStream in = ex.getRequestBody();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            for (int n; (n = in.read(buf)) > 0; ) {
                out.write(buf, 0, n);
            }
            addParams(res, new String(out.toByteArray(), StandardCharsets.UTF_8));
        }
        return res;
    }

    public static void addParams(Map<String, String> res, String raw) {
        if (raw == null || raw.isEmpty()) {
            return;
        }
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            res.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
    }

    /** "http://" + the Host the client used, so links point back at this server. */
    public static String base(HttpExchange ex) {
        String host = ex.getRequestHeaders().getFirst("Host");
        return "http://" + (host != null ? host : "127.0.0.1:" + ex.getLocalAddress().getPort());
    }

    public static void json(HttpExchange ex, int status, Object body) throws IOException {
        send(ex, status, "application/json; charset=UTF-8", body.toString().getBytes(StandardCharsets.UTF_8));
    }

    public static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        OutputStream out = ex.getResponseBody();
        out.write(body);
        out.close();
    }
}

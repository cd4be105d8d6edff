package app.ui.models;

import java.util.Vector;

/**
 * One row of the portal server list. The static list mirrors the rows that ServerDatabase read last.
 */
public class ServerConfig {
    public int id;
    public String url;
    public String name;
    public String mac;
    public String username = "";
    public String password = "";
    /** Log in with username and password (column use_credential). */
    public boolean useCredentials;
    public boolean active;

    public static Vector<ServerConfig> list = new Vector<ServerConfig>();

    public ServerConfig(int id, String url, String name, String mac) {
        this.id = id;
        this.url = url;
        this.name = name;
        this.mac = mac;
    }

    public ServerConfig(int id, String url, String name, String mac, String username, boolean useCredentials, boolean active) {
        this(id, url, name, mac);
        this.username = username;
        this.useCredentials = useCredentials;
        this.active = active;
    }

    public static void clearList() {
        list.clear();
    }

    public static void addToList(ServerConfig row) {
        list.add(row);
    }

    public static Vector<ServerConfig> getAll() {
        return list;
    }

    public static ServerConfig getByIndex(int index) {
        return list.get(index);
    }

    public static int maxId() {
        int max = 0;
        for (ServerConfig row : list) {
            if (row.id > max)
                max = row.id;
        }
        return max;
    }

    /**
     * Writes the values into the listed row of that id, or lists a new row.
     */
    public static void save(int id, String url, String name, String mac, String username, String password, boolean useCredentials, boolean active) {
        ServerConfig row = null;
        for (ServerConfig r : list) {
            if (r.id == id)
                row = r;
        }
        if (row == null) {
            row = new ServerConfig(id, url, name, mac);
            list.add(row);
        }
        row.url = url;
        row.name = name;
        row.mac = mac;
        row.username = username;
        row.password = password;
        row.useCredentials = useCredentials;
        row.active = active;
    }

    /** Number of rows that hold a server url. */
    public static int getServerCount() {
        int count = 0;
        for (ServerConfig row : list) {
            if (row.url != null && !row.url.isEmpty())
                count++;
        }
        return count;
    }

    public static Vector<String> getServerUrls() {
        Vector<String> urls = new Vector<String>();
        for (ServerConfig row : list)
            urls.add(row.url);
        return urls;
    }

    /** Id of the row with that url (spaces around it ignored), -1 if none. */
    public static int findServerIndex(String url) {
        for (ServerConfig row : list) {
            if (row.url != null && row.url.equals(url.trim()))
                return row.id;
        }
        return -1;
    }
}

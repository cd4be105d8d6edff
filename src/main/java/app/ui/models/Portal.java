package app.ui.models;

import java.util.Vector;

/**
 * One row of the player-API server list. The static list mirrors the rows that PlayerServerDatabase read last.
 */
public class Portal {
    public int id;
    public String url;
    public String name;
    public String mac;
    public String username = "";
    public String password = "";
    /** Log in with username and password (column use_credential). */
    public boolean useCredentials;
    public boolean active;

    public static Vector<Portal> list = new Vector<Portal>();

    public Portal(int id, String url, String name, String mac) {
        this.id = id;
        this.url = url;
        this.name = name;
        this.mac = mac;
    }

    public Portal(int id, String url, String name, String mac, String username, boolean useCredentials, boolean active) {
        this(id, url, name, mac);
        this.username = username;
        this.useCredentials = useCredentials;
        this.active = active;
    }

    public static void clearList() {
        list.clear();
    }

    public static void addToList(Portal row) {
        list.add(row);
    }

    public static Vector<Portal> getAll() {
        return list;
    }

    public static Portal getByIndex(int index) {
        return list.get(index);
    }

    public static int maxId() {
        int max = 0;
        for (Portal row : list) {
            if (row.id > max)
                max = row.id;
        }
        return max;
    }

    /**
     * Writes the values into the listed row of that id, or lists a new row.
     */
    public static void save(int id, String url, String name, String mac, String username, String password, boolean useCredentials, boolean active) {
        Portal row = null;
        for (Portal r : list) {
            if (r.id == id)
                row = r;
        }
        if (row == null) {
            row = new Portal(id, url, name, mac);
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
}

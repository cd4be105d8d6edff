/*
 * Supplies the rows of the player-API server list from a shared vector of Portal entries. Each row
 * inflates one layout that holds both an add section and a server section, and shows only one of
 * them. The expiry text comes from the "M3UPreferences" settings. The online mark comes from
 * comparing ids with AuthRunnable.portalSettings.
 */
package app.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.ui.models.Portal;

import com.dallafen.masa2017.R;

import java.util.Vector;

/**
 * Adapter for the player-API server list, as ServerListAdapter for portals: an entry with id 0 is
 * the add row; others show name, url, the expiry date stored at login and whether they are active.
 */
public class ServerListAdapter2 extends BaseAdapter {
    public LayoutInflater inflater;
    public Context context;

    public Vector<Portal> servers;

    public ServerListAdapter2(Context context, Vector<Portal> servers) {
        this.context = context;
        inflater = LayoutInflater.from(context);
        this.servers = servers;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        // Recycled views are reused as they are, so each branch below sets both sections'
        // visibility; a row once used for a server can then become the add row and back.
        if (view == null) {
            view = inflater.inflate(R.layout.server_item, null);
        }
        Portal t = servers.get(i);
        if (t.id == 0) {
            ((LinearLayout) view.findViewById(R.id.existing_portal_layout)).setVisibility(View.GONE);
            ((LinearLayout) view.findViewById(R.id.add_portal_layout)).setVisibility(View.VISIBLE);
        } else {
            ((LinearLayout) view.findViewById(R.id.add_portal_layout)).setVisibility(View.GONE);
            ((LinearLayout) view.findViewById(R.id.existing_portal_layout)).setVisibility(View.VISIBLE);
            ((TextView) view.findViewById(R.id.server_text)).setText("" + t.name);
            ((TextView) view.findViewById(R.id.server_url)).setText("" + t.url);

            // SettingsActivity.loginUser stores the expiry date under the server url
            SharedPreferences prefs = context.getSharedPreferences("M3UPreferences", Context.MODE_PRIVATE);
            // A url with no stored date gives "", and the expiry label is then left blank.
            String expiryDate = prefs.getString(t.url, "");
            ((TextView) view.findViewById(R.id.server_expiry)).setText(expiryDate.isEmpty() ? "" : "Expiry Date: " + expiryDate);

            // Only the row whose id equals the active player-API server's id is marked online;
            // with no active server every row shows offline.
            boolean online = AuthRunnable.portalSettings != null && AuthRunnable.portalSettings.id == t.id;
            view.findViewById(R.id.server_online_status).setVisibility(online ? View.VISIBLE : View.GONE);
            view.findViewById(R.id.server_offline_status).setVisibility(online ? View.GONE : View.VISIBLE);
        }
        return view;
    }

    @Override
    public int getCount() {
        return servers.size();
    }

    @Override
    public Object getItem(int i) {
        return servers.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The position serves as the id, so ids shift whenever the vector changes.
        return i;
    }
}

/*
 * Fills a list of portal servers from a Vector of ServerConfig, one row per entry, and getItemId
 * returns the row position. A ServerConfig whose id is 0 shows only the add-portal layout. Every
 * other entry shows its name and url, an expiry date, and an online or offline marker. The url
 * mask and the expiry date come from SharedPreferences keyed by the server's url.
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

import app.ui.models.ServerConfig;

import com.dallafen.masa2017.R;

import java.util.Vector;

public class ServerListAdapter extends BaseAdapter {
    public LayoutInflater inflater;
    public Context context;

    public Vector<ServerConfig> servers;

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        // Rows are recycled, so the branches below set the visibility of both layouts and every
        // text they use rather than relying on the inflated defaults.
        if (view == null) {
            view = inflater.inflate(R.layout.server_item, null);
        }
        ServerConfig t = servers.get(i);
        TextView link = (TextView) view.findViewById(R.id.server_text);
        TextView url_link = (TextView) view.findViewById(R.id.server_url);
        if (t.id == 0) {
            ((LinearLayout) view.findViewById(R.id.existing_portal_layout)).setVisibility(View.GONE);
            ((LinearLayout) view.findViewById(R.id.add_portal_layout)).setVisibility(View.VISIBLE);
        } else {
            ((LinearLayout) view.findViewById(R.id.add_portal_layout)).setVisibility(View.GONE);
            ((LinearLayout) view.findViewById(R.id.existing_portal_layout)).setVisibility(View.VISIBLE);
            link.setText("" + t.name);
            url_link.setText("" + t.url);
            SharedPreferences sh =
                    context.getSharedPreferences("hidePortalPreferences", Context.MODE_PRIVATE);
            // A stored "yeshide" for this url masks it as "****". A missing key reads as "nohide"
            // and the url is shown.
            String hidePortal = sh.getString(t.url, "nohide");
            if (hidePortal.equals("yeshide")) {
                String stars = "****";
                url_link.setText(stars);
            }

            TextView expiry_date = (TextView) view.findViewById(R.id.server_expiry);
            TextView serverOnlineStatus = (TextView) view.findViewById(R.id.server_online_status);
            TextView serverOfflineStatus = (TextView) view.findViewById(R.id.server_offline_status);
            SharedPreferences shpPreference =
                    context.getSharedPreferences("ServerPreferences", Context.MODE_PRIVATE);
            // An empty or missing expiry clears the text, so a recycled row never keeps another
            // server's date.
            String expiryDate = shpPreference.getString(t.url, "");
            if (!expiryDate.isEmpty()) {
                expiry_date.setText("Expiry Date: " + expiryDate);
            } else {
                expiry_date.setText("");
            }
            serverOnlineStatus.setVisibility(View.GONE);
            serverOfflineStatus.setVisibility(View.GONE);
            // Only the server whose id matches the active AuthRunnable.hostConfig shows as online.
            // With no active config, every server shows as offline.
            if (AuthRunnable.hostConfig != null && AuthRunnable.hostConfig.id == t.id) {
                serverOnlineStatus.setVisibility(View.VISIBLE);
                serverOfflineStatus.setVisibility(View.GONE);
            } else {
                serverOnlineStatus.setVisibility(View.GONE);
                serverOfflineStatus.setVisibility(View.VISIBLE);
            }
        }


        return view;
    }

    public ServerListAdapter(Context context, Vector<ServerConfig> servers) {
        this.context = context;
        inflater = LayoutInflater.from(context);
        this.servers = servers;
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
        return i;
    }
}

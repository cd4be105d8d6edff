/*
 * Handles the server's reply that names the current portal. It parses the portal URL and name,
 * deactivates the stored servers in both databases, saves the portal, rebuilds the on-screen
 * server list, and after 2000 ms posts one of four runnables. Where the portal is stored depends
 * on two checks: whether six non-empty servers already exist, and whether the URL is among
 * ServerConfig's known URLs. A known URL updates its configured slot. An unknown URL fills an
 * empty slot, or, when six servers exist, the first server is deleted and the portal is inserted
 * at a new index. A reply that is blank, "null" or "[]" changes nothing.
 */
package app.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.view.View;

import app.database.PlayerServerDatabase;
import app.database.ServerDatabase;
import app.ui.models.ServerConfig;
import com.dallafen.masa2017.R;
import com.dallafen.masa2017.SettingsActivity;

import org.json.JSONObject;
import com.android.volley.Response;

public class PortalResponseListener implements Response.Listener {

    public final SettingsActivity activity;

    public PortalResponseListener(SettingsActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onResponse(Object response) {
        // Volley passes the body in as Object. It is cast to String, so a body of any other type
        // ends up in the catch below.
        String result = (String) response;
        try {
            String trimResult = result.trim();
            // All spaces are removed only for the checks below; the JSON is parsed from the
            // untrimmed result. For example, " [ ] " becomes "[]" and is skipped.
            trimResult = trimResult.replace(" ", "");
            if (trimResult != null && trimResult != "null" && !trimResult.equals("null")) {
                if (!trimResult.equals("[]")) {
                    JSONObject jsonObject = new JSONObject(result);
                    String portalUrl, portalName;
                    // getString throws when either key is missing, so such a reply reaches the
                    // catch before any server is deactivated.
                    portalUrl = jsonObject.getString("current_portal");
                    portalName = jsonObject.getString("portal_name");
                    // Deactivation runs before any branch writes the portal, and it covers both
                    // databases.
                    ServerDatabase.instance.deactivateAllServers();
                    PlayerServerDatabase.instance.deactivateAllServers();
                    // With six non-empty servers, an unknown URL makes room by deleting a server
                    // instead of filling an empty slot.
                    if (ServerDatabase.instance.getNonEmptyServers().size() == 6) {
                        // The URL is trimmed for the membership check, but findServerIndex and
                        // updateServer receive the untrimmed value.
                        if (ServerConfig.getServerUrls().contains(portalUrl.trim())) {
                            int dbId = ServerConfig.findServerIndex(portalUrl);
                            // A known URL keeps its configured slot. The MAC id comes from the
                            // activity, and the empty strings and the 0 are stored as given.
                            ServerDatabase.instance.updateServer(dbId, portalUrl, portalName, activity.macId, "", "", 0, 1);
                            // The adapter's backing list is rebuilt from the database so that the
                            // screen shows the updated rows.
                            activity.stalkerServers.clear();
                            activity.stalkerServers.addAll(ServerDatabase.instance.getNonEmptyServers());

                            SettingsActivity. hidePortalPref(activity, portalUrl);

                            activity.stalkerAdapter.notifyDataSetChanged();
                            activity.serverList.invalidateViews();

                            activity.connectingMsg.setText("Fetching Portal Data, Please Wait...");
                            activity.findViewById(R.id.connecting_indicator).setVisibility(View.VISIBLE);
                            activity.activeStalkerServer = null;

                            // Every branch clears the static hostConfig and the activity's
                            // activeStalkerServer before the delayed step runs.
                            AuthRunnable. hostConfig = null;
                            // This Handler binds to the calling thread's looper. Volley delivers
                            // responses on the main thread, so the runnable runs there after 2000
                            // ms.
                            Handler handler = new Handler();
                            Runnable runnable = new SelectEpisodeRunnable(this, dbId);
                            handler.postDelayed(runnable, 2000);
                        } else {
                            // The first stored server is deleted to make room. Any "yeshide" entry
                            // for this URL in hidePortalPreferences is removed before
                            // hidePortalPref is called again below.
                            int tmpIndex = ServerDatabase. instance.getFirstServerId();
                            ServerDatabase. instance.deleteServer(tmpIndex);

                            SharedPreferences sp = activity. getSharedPreferences("hidePortalPreferences", Context.MODE_PRIVATE);
                            String result1 = sp.getString(portalUrl, "nohide");
                            if (result1.equals("yeshide")) {
                                SettingsActivity.removePortalPrefs(activity, portalUrl);
                            }
                            // The insert index is one past ServerConfig's server count, so a count
                            // of 6 gives index 7.
                            int index = ServerConfig.getServerCount() + 1;

                            ServerDatabase. instance.insertServerWithCredentials(index, portalUrl, portalName, activity.macId, "", "", 0, 1);

                            activity.stalkerServers.clear();
                            activity.stalkerServers.addAll(ServerDatabase. instance.getNonEmptyServers());

                            SettingsActivity. hidePortalPref(activity, portalUrl);

                            activity.stalkerAdapter.notifyDataSetChanged();
                            activity.serverList.invalidateViews();

                            activity.connectingMsg.setText("Fetching Portal Data, Please Wait...");
                            activity.findViewById(R.id.connecting_indicator).setVisibility(View.VISIBLE);
                            activity.activeStalkerServer = null;

                            AuthRunnable. hostConfig = null;
                            Handler handler = new Handler();
                            Runnable runnable = new SelectLastEpisodeRunnable(this);
                            handler.postDelayed(runnable, 2000);
                        }
                    } else {
                        // With fewer than six servers, a known URL again updates its configured
                        // slot, but a different runnable is posted than in the full case.
                        if (ServerConfig.getServerUrls().contains(portalUrl.trim())) {
                            int dbIdO = ServerConfig.findServerIndex(portalUrl);
                            ServerDatabase. instance.updateServer(dbIdO, portalUrl, portalName, activity.macId, "", "", 0, 1);
                            activity.stalkerServers.clear();
                            activity.stalkerServers.addAll(ServerDatabase. instance.getNonEmptyServers());
                            SettingsActivity. hidePortalPref(activity, portalUrl);
                            activity.stalkerAdapter.notifyDataSetChanged();
                            activity.serverList.invalidateViews();

                            activity.connectingMsg.setText("Fetching Portal Data, Please Wait...");
                            activity.findViewById(R.id.connecting_indicator).setVisibility(View.VISIBLE);
                            activity.activeStalkerServer = null;

                            AuthRunnable.hostConfig = null;
                            Handler handler = new Handler();
                            Runnable runnable = new SelectEpisodeByIndexRunnable(this, dbIdO);
                            handler.postDelayed(runnable, 2000);
                        } else {
                            // An unknown URL takes the id returned by findEmptyServerId.
                            int dbId = ServerDatabase. instance.findEmptyServerId();
                            ServerDatabase. instance.updateServer(dbId, portalUrl, portalName, activity.macId, "", "", 0, 1);
                            activity.stalkerServers.clear();
                            activity.stalkerServers.addAll(ServerDatabase. instance.getNonEmptyServers());

                            SettingsActivity. hidePortalPref(activity, portalUrl);

                            activity.stalkerAdapter.notifyDataSetChanged();
                            activity.serverList.invalidateViews();

                            activity.connectingMsg.setText("Fetching Portal Data, Please Wait...");
                            activity. findViewById(R.id.connecting_indicator).setVisibility(View.VISIBLE);
                            activity. activeStalkerServer = null;


                            AuthRunnable. hostConfig = null;

                            Handler handler = new Handler();
                            Runnable runnable = new SelectLastItemRunnable(this);
                            handler.postDelayed(runnable, 2000);
                        }
                    }
                }
            }
        } catch (Exception e) {
            // A parse or database failure is printed and the remaining steps are skipped; any
            // deactivation already done stays in place.
            e.printStackTrace();
        }
    }
}

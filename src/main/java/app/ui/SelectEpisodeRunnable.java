/*
 * Runnable that scans the activity's stalkerServers for the first id equal to targetNumber, stores
 * its position as pendingServerIndex, and calls onResult with that server. If nothing matches, the
 * state is left untouched.
 */
package app.ui;

import app.ui.models.ServerConfig;

public class SelectEpisodeRunnable implements Runnable {
    public final PortalResponseListener owner;
    public final int targetNumber;

    public SelectEpisodeRunnable(PortalResponseListener owner, int targetNumber) {
        this.owner = owner;
        this.targetNumber = targetNumber;
    }

    @Override
    public void run() {
        ServerConfig matched = null;
        int idx = 0;
        for (ServerConfig sc : owner.activity.stalkerServers) {
            if (sc.id == targetNumber) {
                matched = sc;
                // idx counts the servers passed before the match. It is stored before onResult
                // runs, so onResult sees the new index.
                owner.activity.pendingServerIndex = idx;
                break;
            }
            idx++;
        }
        if (matched != null) {
            owner.activity.onResult(matched);
        }
    }
}

/*
 * Runnable that finds the first ServerConfig in the activity's stalkerServers whose id equals
 * targetNumber, records its position in pendingServerIndex, and passes it to onResult. When no id
 * matches, nothing is changed or called.
 */
package app.ui;

import app.ui.models.ServerConfig;

public class SelectEpisodeByIndexRunnable implements Runnable {
    public final PortalResponseListener owner;
    public final int targetNumber;

    @Override
    public void run() {
        ServerConfig matched = null;
        int idx = 0;
        for (ServerConfig sc : owner.activity.stalkerServers) {
            if (sc.id == targetNumber) {
                matched = sc;
                // The loop stops at the first match: a target of 5 with ids [2, 5, 5] sets the
                // index to 1.
                owner.activity.pendingServerIndex = idx;
                break;
            }
            idx++;
        }
        if (matched != null) {
            owner.activity.onResult(matched);
        }
    }

    public SelectEpisodeByIndexRunnable(PortalResponseListener owner, int targetNumber) {
        this.owner = owner;
        this.targetNumber = targetNumber;
    }

}

/*
 * Runnable that takes the last entry of the activity's stalkerServers, stores its index as
 * pendingServerIndex, and passes it to onResult. The list must not be empty, because an index of
 * -1 would make get throw.
 */
package app.ui;

import app.ui.models.ServerConfig;

public class SelectLastEpisodeRunnable implements Runnable {
    public final PortalResponseListener owner;

    public SelectLastEpisodeRunnable(PortalResponseListener owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        int idx = owner.activity.stalkerServers.size() - 1;
        ServerConfig last = owner.activity.stalkerServers.get(idx);
        owner.activity.pendingServerIndex = idx;
        owner.activity.onResult(last);
    }
}

/*
 * Selects the last entry of the owner activity's stalkerServers, records its index in
 * pendingServerIndex, and passes it to onResult.
 */
package app.ui;

import app.ui.models.ServerConfig;

public class SelectLastItemRunnable implements Runnable {
    public final PortalResponseListener owner;

    public SelectLastItemRunnable(PortalResponseListener owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        // The list must not be empty; with no entries lastIndex is -1 and get throws.
        int lastIndex = owner.activity.stalkerServers.size() - 1;
        ServerConfig newServer = owner.activity.stalkerServers.get(lastIndex);
        owner.activity.pendingServerIndex = lastIndex;
        owner.activity.onResult(newServer);
    }

}

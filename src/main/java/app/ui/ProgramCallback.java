/*
 * Callback interface: callers pass an implementation, and onResult is called with the resulting
 * ServerConfig.
 */
package app.ui;

import app.ui.models.ServerConfig;

public interface ProgramCallback {
    void onResult(ServerConfig result);
}

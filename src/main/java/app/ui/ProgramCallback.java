package app.ui;

import app.ui.model.ServerConfig;

/**
 * Callback that receives a single ServerConfig result.
 */
public interface ProgramCallback {
    void onResult(ServerConfig result);
}

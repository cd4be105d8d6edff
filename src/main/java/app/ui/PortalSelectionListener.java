package app.ui;

import app.ui.models.Portal;

/**
 * Told which player-API server the server dialog chose.
 */
public interface PortalSelectionListener {
    void onPortalSelected(Portal portal);
}

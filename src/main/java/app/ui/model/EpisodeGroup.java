package app.ui.model;

import java.util.Vector;

/**
 * The episodes of one season of a player-API series.
 */
public class EpisodeGroup {
    public Vector<Episode> episodes = new Vector<Episode>();
    public int count;
}

/*
 * Plain holder for one selectable track, pairing its ids with the ExoPlayer TrackGroupArray it
 * came from and a display label.
 */
package app.ui;
import com.google.android.exoplayer2.source.TrackGroupArray;

public class StreamEntry {
    public int trackId;
    public int position;
    public TrackGroupArray source;
    public int sourceIndex;
    public String label;

    public StreamEntry(int trackId, TrackGroupArray source, int sourceIndex, String label) {
        this.trackId = trackId;
        this.source = source;
        this.sourceIndex = sourceIndex;
        this.label = label;
        // Always starts at 0. The constructor takes no position, so callers must set it
        // themselves.
        this.position = 0;
    }
}

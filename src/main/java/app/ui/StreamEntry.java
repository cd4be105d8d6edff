package app.ui;

public class StreamEntry {
    public int trackId;
    public int position;
    public b.d.a.a.e1.d0 source;
    public int sourceIndex;
    public String label;

    public StreamEntry(int trackId, b.d.a.a.e1.d0 source, int sourceIndex, String label) {
        this.trackId = trackId;
        this.source = source;
        this.sourceIndex = sourceIndex;
        this.label = label;
        // position always starts at 0; the constructor takes no value for it.
        this.position = 0;
    }
}

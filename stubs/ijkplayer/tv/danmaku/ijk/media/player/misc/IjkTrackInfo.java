// Stand-in for ijkplayer's IjkTrackInfo (the ijkplayer library is not served here): one track of a
// stream as the player reports it. The stand-in decodes nothing, so it reports no tracks.
package tv.danmaku.ijk.media.player.misc;

public class IjkTrackInfo {
    public int trackType;
    public String language;
    public String infoInline;

    public int getTrackType() {
        return trackType;
    }

    public String getLanguage() {
        return language;
    }

    public String getInfoInline() {
        return infoInline;
    }
}

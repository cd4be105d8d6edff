// Stand-in for ijkplayer's IjkMediaPlayer (the ijkplayer library is not served here). It decodes
// nothing: it keeps what it is given (data source, headers, state, selected tracks) so a test can
// read what a screen asked it to play, and it reports to its listeners only what follows from the
// calls: prepared once it has a data source and prepareAsync is called (as a player reports when
// it is ready, started or not), posted to the main looper as a player reports from its own thread.
// Stopping ends playback without a completion report, as a player's stop does; with nothing
// decoded, no stream reaches its end.
package tv.danmaku.ijk.media.player;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.util.Map;
import java.util.Vector;

import tv.danmaku.ijk.media.player.misc.IjkTrackInfo;

public class IjkMediaPlayer implements IMediaPlayer {
    public static final int STATE_IDLE = 0;
    public static final int STATE_STARTED = 1;
    public static final int STATE_PAUSED = 2;
    public static final int STATE_STOPPED = 3;
    public static final int STATE_RELEASED = 4;

    public Uri dataSource;
    public Map<String, String> headers;
    public int state = STATE_IDLE;
    public boolean prepareRequested;
    public boolean prepared;
    public boolean preparing;
    public IjkTrackInfo[] trackInfo = new IjkTrackInfo[0];
    public Vector<Integer> selectedTracks = new Vector<>();

    public OnPreparedListener onPreparedListener;
    public OnCompletionListener onCompletionListener;
    public OnErrorListener onErrorListener;
    public OnInfoListener onInfoListener;

    public Handler handler = new Handler(Looper.getMainLooper());

    public IjkMediaPlayer() {
    }

    public void setDataSource(Context context, Uri uri) throws IOException {
        setDataSource(context, uri, null);
    }

    public void setDataSource(Context context, Uri uri, Map<String, String> headers) throws IOException {
        this.dataSource = uri;
        this.headers = headers;
        this.state = STATE_IDLE;
        this.prepared = false;
    }

    public void prepareAsync() {
        prepareRequested = true;
        if (dataSource == null || prepared || preparing) {
            return;
        }
        preparing = true;
        handler.post(new Runnable() {
            @Override
            public void run() {
                preparing = false;
                if (state == STATE_STOPPED || state == STATE_RELEASED) {
                    return;
                }
                prepared = true;
                if (onPreparedListener != null) {
                    onPreparedListener.onPrepared(IjkMediaPlayer.this);
                }
            }
        });
    }

    public void start() {
        if (dataSource == null || state == STATE_RELEASED) {
            return;
        }
        state = STATE_STARTED;
    }

    public void pause() {
        if (state == STATE_STARTED) {
            state = STATE_PAUSED;
        }
    }

    public boolean isPlaying() {
        return state == STATE_STARTED;
    }

    public void stop() {
        if (state != STATE_STARTED && state != STATE_PAUSED) {
            return;
        }
        state = STATE_STOPPED;
        prepared = false;
    }

    public void release() {
        state = STATE_RELEASED;
    }

    public long getCurrentPosition() {
        return 0;
    }

    @Override
    public int getVideoWidth() {
        return 0;
    }

    @Override
    public int getVideoHeight() {
        return 0;
    }

    public IjkTrackInfo[] getTrackInfo() {
        return trackInfo;
    }

    /** Last selected track of the type, or -1. */
    public int getSelectedTrack(int trackType) {
        for (int i = selectedTracks.size() - 1; i >= 0; i--) {
            int index = selectedTracks.get(i);
            if (index >= 0 && index < trackInfo.length && trackInfo[index].getTrackType() == trackType) {
                return index;
            }
        }
        return -1;
    }

    public void selectTrack(int index) {
        selectedTracks.remove(Integer.valueOf(index));
        selectedTracks.add(index);
    }

    public void deselectTrack(int index) {
        selectedTracks.remove(Integer.valueOf(index));
    }

    public void setOnPreparedListener(OnPreparedListener listener) {
        onPreparedListener = listener;
    }

    public void setOnCompletionListener(OnCompletionListener listener) {
        onCompletionListener = listener;
    }

    public void setOnErrorListener(OnErrorListener listener) {
        onErrorListener = listener;
    }

    @Override
    public void setOnInfoListener(OnInfoListener listener) {
        onInfoListener = listener;
    }
}

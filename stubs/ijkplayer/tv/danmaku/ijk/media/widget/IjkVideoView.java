// Stand-in for the ijkplayer video view (tv.danmaku.ijk.media.widget.IjkVideoView; the ijkplayer
// library is not served here). A plain FrameLayout that draws nothing and decodes nothing. Each
// setVideoURI opens a new IjkMediaPlayer stand-in on the URI and headers; the view keeps them, the
// seek position and the aspect ratio so a test can read what a screen asked it to play, and passes
// that player's prepared report to the listener set on the view.
package tv.danmaku.ijk.media.widget;

import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.MediaController;

import java.util.Map;

import tv.danmaku.ijk.media.player.IMediaPlayer;
import tv.danmaku.ijk.media.player.IjkMediaPlayer;

public class IjkVideoView extends FrameLayout {
    /** Aspect-ratio modes that toggleAspectRatio steps through (fit, fill, wrap, match, 16:9, 4:3). */
    public static final int ASPECT_RATIO_COUNT = 6;

    public Uri uri;
    public Map<String, String> headers;
    public IjkMediaPlayer player;
    public int position;
    public int aspectRatio;
    public MediaController mediaController;

    public IMediaPlayer.OnPreparedListener onPreparedListener;
    public IMediaPlayer.OnCompletionListener onCompletionListener;
    public IMediaPlayer.OnErrorListener onErrorListener;

    public IjkVideoView(Context context) {
        super(context);
    }

    public IjkVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public IjkVideoView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setVideoURI(Uri uri, Map<String, String> headers) {
        stopPlayback();
        this.uri = uri;
        this.headers = headers;
        this.position = 0;
        player = new IjkMediaPlayer();
        player.setOnPreparedListener(new IMediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(IMediaPlayer mp) {
                if (onPreparedListener != null) {
                    onPreparedListener.onPrepared(mp);
                }
            }
        });
        player.setOnCompletionListener(new IMediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(IMediaPlayer mp) {
                if (onCompletionListener != null) {
                    onCompletionListener.onCompletion(mp);
                }
            }
        });
        try {
            player.setDataSource(getContext(), uri, headers);
            player.prepareAsync();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void start() {
        if (player != null) {
            player.start();
        }
    }

    public void pause() {
        if (player != null) {
            player.pause();
        }
    }

    public boolean isPlaying() {
        return player != null && player.isPlaying();
    }

    /** Stops and releases the player; the URI stays readable. */
    public void stopPlayback() {
        if (player != null) {
            player.stop();
            player.release();
        }
    }

    public int getCurrentPosition() {
        return position;
    }

    /** The stand-in decodes nothing, so the duration is unknown: 0. */
    public int getDuration() {
        return 0;
    }

    public void seekTo(int msec) {
        position = msec;
    }

    public void setOnPreparedListener(IMediaPlayer.OnPreparedListener listener) {
        onPreparedListener = listener;
    }

    public void setOnCompletionListener(IMediaPlayer.OnCompletionListener listener) {
        onCompletionListener = listener;
    }

    public void setOnErrorListener(IMediaPlayer.OnErrorListener listener) {
        onErrorListener = listener;
    }

    public void setMediaController(MediaController controller) {
        mediaController = controller;
    }

    public void setAspectRatio(int aspectRatio) {
        this.aspectRatio = aspectRatio;
    }

    public int toggleAspectRatio() {
        aspectRatio = (aspectRatio + 1) % ASPECT_RATIO_COUNT;
        return aspectRatio;
    }
}

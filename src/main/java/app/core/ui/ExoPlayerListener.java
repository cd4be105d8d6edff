package app.core.ui;

import android.os.Handler;
import android.view.View;

import com.dallafen.masa2017.ExoSmartTvPlayerActivity;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.Player;

/**
 * Player events of the smart player: when ready, the video size goes into the resolution label;
 * on an error the info panel shows for 2 s and the current channel is played again after 4 s.
 */
public class ExoPlayerListener implements Player.EventListener {
    public final ExoSmartTvPlayerActivity activity;

    public ExoPlayerListener(ExoSmartTvPlayerActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
        if (playbackState == Player.STATE_READY && activity.player != null && activity.channelResolution != null) {
            try {
                activity.videoResolution = activity.player.getVideoFormat().width + " x " + activity.player.getVideoFormat().height;
                activity.channelResolution.setText(activity.videoResolution);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onPlayerError(ExoPlaybackException error) {
        if (activity.channelInfoLayout.getVisibility() == View.GONE) {
            activity.channelInfoLayout.setVisibility(View.VISIBLE);
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    activity.channelInfoLayout.setVisibility(View.GONE);
                    activity.hideEpgLayout();
                }
            }, 2000);
        }
        if (activity.player != null && activity.currentChannel != null) {
            activity.handler.postDelayed(activity.reloadRunnable, 4000);
        }
    }
}

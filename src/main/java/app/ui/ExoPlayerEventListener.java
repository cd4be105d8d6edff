/*
 * Player event listener for ExoMobileChannelsActivity that acts on two events and ignores the
 * rest. When the player becomes ready, it shows the current video resolution as "width x height"
 * and keeps it in lastStreamTag. On a playback error, it briefly shows the channel info panel and,
 * if a player and a current channel exist, posts the activity's retryRunnable on the activity's
 * handler after four seconds. ExoPlaybackStateListener clears retryCount once a frame renders.
 */
package app.ui;

import android.os.Handler;
import android.util.Log;

import android.view.View;
import com.dallafen.masa2017.ExoMobileChannelsActivity;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;

public class ExoPlayerEventListener implements Player.EventListener {
    public final ExoMobileChannelsActivity activity;

    @Override
    public void onRepeatModeChanged(int i) {
    }

    @Override
    public void onTracksChanged(TrackGroupArray d0Var, TrackSelectionArray kVar) {
    }

    @Override
    public void onTimelineChanged(Timeline u0Var, Object obj, int i) {
    }

    @Override
    public void onLoadingChanged(boolean z) {
    }

    @Override
    public void onPositionDiscontinuity(int i) {
    }

    @Override
    public void onShuffleModeEnabledChanged(boolean z) {
    }

    public ExoPlayerEventListener(ExoMobileChannelsActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onPlayerStateChanged(boolean z, int i) {
        // State 2 is Player.STATE_BUFFERING, and buffering changes are skipped.
        if (i == 2) {
            return;
        }
        // State 3 is Player.STATE_READY; the label is updated only when both the player and the
        // label exist. For example, a 1920 by 1080 stream gives "1920 x 1080".
        if (i == 3 && activity.player != null && activity.resolutionText != null) {
            try {
                StringBuilder sb = new StringBuilder();
                sb.append(activity.player.getVideoFormat().width);
                sb.append(" x ");
                sb.append(activity.player.getVideoFormat().height);
                activity.lastStreamTag = sb.toString();
                activity.resolutionText.setText(activity.lastStreamTag);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onPlayerError(ExoPlaybackException vVar) {
        StringBuilder sb = new StringBuilder();
        sb.append("onPlayerError: called ");
        sb.append(activity.retryCount);
        Log.d("ExoMobileChannelsAct", sb.toString());
        // 8 is View.GONE. The panel is shown and a two-second hide timer is started only when the
        // panel is hidden, so errors that arrive while it is visible do not add more timers.
        if (activity.channelInfoLayout.getVisibility() == 8) {
            activity.channelInfoLayout.setVisibility(View.VISIBLE);
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    activity.channelInfoLayout.setVisibility(View.GONE);
                }
            }, 2000);
        }
        ExoMobileChannelsActivity exoMobileChannelsActivity = activity;
        // Each error posts another delayed retry. What a retry does, and when it stops, is decided
        // by the activity's runnable.
        if (exoMobileChannelsActivity.player != null && exoMobileChannelsActivity.currentChannel != null) {
            exoMobileChannelsActivity.handler.postDelayed(activity.retryRunnable, 4000);
        }
    }

    @Override
    public void onSeekProcessed() {
    }

    @Override
    public void onPlaybackParametersChanged(PlaybackParameters k0Var) {
    }
}

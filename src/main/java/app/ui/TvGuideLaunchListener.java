/*
 * Click handler for a dialog in the player activity: it clears the activity's blocked flag, opens
 * the TV guide screen for the given channel and closes the dialog.
 */
package app.ui;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;

import com.dallafen.masa2017.ExoGridTvPlayerActivity;
import com.dallafen.masa2017.TvGuideActivity;

public class TvGuideLaunchListener
  implements View.OnClickListener
{
  public final Channel channel;
  public final ExoGridTvPlayerActivity activity;
  public final Dialog dialog;

  public TvGuideLaunchListener(ExoGridTvPlayerActivity paramExoTvPlayerActivity, Channel paramChannel, Dialog paramDialog)
  {
    this.activity = paramExoTvPlayerActivity;
    this.channel = paramChannel;
    this.dialog = paramDialog;
  }

  public void onClick(View paramView)
  {
    try
    {
      // Cleared first, so the activity is unblocked even when no channel was given or the launch
      // throws.
      this.activity.blocked = false;
      if (this.channel != null)
      {
        Intent localIntent = new Intent(this.activity, TvGuideActivity.class);
        localIntent.putExtra("currentChannelObj", this.channel);
        // The channel travels in the currentChannelObj extra, so Channel must be Serializable or
        // Parcelable for putExtra to accept it. The guide's result returns to the activity under
        // request code 7.
        this.activity.startActivityForResult(localIntent, 7);
      }
      if ((this.dialog.isShowing()) && (this.dialog != null))
        this.dialog.dismiss();
    }
    catch (Exception localException)
    {
      localException.printStackTrace();
    }
  }
}

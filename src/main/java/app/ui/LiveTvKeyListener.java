/*
 * On a D-pad left press, moves focus on the live TV screen from keySourceView to keyTargetView.
 */
package app.ui;

import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;

import com.dallafen.masa2017.XExoNormalLiveTvActivity;

public class LiveTvKeyListener implements View.OnKeyListener {
    public final XExoNormalLiveTvActivity activity;

    @Override
    public boolean onKey(View view, int i, KeyEvent event) {
        if(i==KeyEvent.KEYCODE_DPAD_LEFT&& event.getAction() == KeyEvent.ACTION_DOWN) {
            try {


                // Making the source unfocusable first stops focus from landing back on it. It
                // becomes focusable again 200 ms later through a Handler bound to the calling
                // thread's looper.
                activity.keySourceView.setFocusable(false);
                activity.keyTargetView.requestFocus();
                new Handler().postDelayed(new Runnable() {

                    @Override
                    public void run() {

                        activity.keySourceView.setFocusable(true);
                    }
                }, 200);

            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        // Returning false lets the key event go on to other handlers, including the default focus
        // search.
        return false;
    }

    public LiveTvKeyListener(XExoNormalLiveTvActivity activity) {

        this.activity = activity;
    }
}

/*
 * Key listener that moves focus from the right pane to the left pane when the D-pad left key is
 * pressed down. It makes rightPane unfocusable, asks leftPane for focus, and then restores
 * rightPane's focusability after 200 ms.
 */
package app.ui;

import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;

import com.dallafen.masa2017.XIjkNormalLiveTvActivity;

public class LeftKeyFocusListener implements android.view.View.OnKeyListener {
    public final XIjkNormalLiveTvActivity activity;

    public LeftKeyFocusListener(XIjkNormalLiveTvActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onKey(View view, int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT && event.getAction() == KeyEvent.ACTION_DOWN) {
            try {
                // Turning off focusability first means focus cannot stay in rightPane while
                // leftPane takes it.
                activity.rightPane.setFocusable(false);
                activity.leftPane.requestFocus();
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        activity.rightPane.setFocusable(true);
                    }
                }, 200);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Returning false leaves the key event unconsumed, so default key handling still runs.
        return false;
    }
}

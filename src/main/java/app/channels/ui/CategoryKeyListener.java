package app.channels.ui;

import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import java.util.Collections;

 public class CategoryKeyListener implements View.OnKeyListener {
    /**
     * Final and set to null, so this is always null.
     */
    public final CategoryViewHolderRef holderRef = null;
}

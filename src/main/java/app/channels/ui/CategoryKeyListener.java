/*
 * Lets a D-pad press move a held category row within the adapter's shared list. Each listener
 * keeps the row position it was built with. Up and down presses share the adapter's lastKeyTime,
 * so a quick press in either direction is swallowed. An accepted move swaps the item with its
 * neighbour, records the new selectedIndex, refreshes the list and moves the held flag to the
 * moved item.
 */
package app.channels.ui;

import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import java.util.Collections;

import app.channels.ui.CategoryAdapter3.CategoryViewHolderRef;

 public class CategoryKeyListener implements View.OnKeyListener {
    /**
     * The row this listener was bound to.
     */
    public final CategoryViewHolderRef holderRef;
    public final CategoryAdapter3 adapter;
    /**
     * This is fixed at construction, and every swap starts from this index, not from the row's
     * current adapter position.
     */
    public final int position;

    public CategoryKeyListener(CategoryAdapter3 adapter, int position, CategoryViewHolderRef holderRef) {
        this.adapter = adapter;
        this.position = position;
        this.holderRef = holderRef;
    }

    /**
     * Moves the held live category one row up or down, as MovieKeyListener does for VOD: at most
     * one move per 200 ms, and false so the default D-pad handling still runs.
     */
    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        try {
            if (keyCode == KeyEvent.KEYCODE_DPAD_UP && event.getAction() == KeyEvent.ACTION_DOWN) {
                // Returning true consumes the key, so a repeat within 200 ms neither moves the row
                // nor lets focus travel.
                if (SystemClock.elapsedRealtime() - adapter.lastKeyTime < 200) {
                    return true;
                }
                adapter.lastKeyTime = SystemClock.elapsedRealtime();
                // Example: with row 3 held, UP swaps items 3 and 2, clears held on the item now at
                // 3 and sets it on the one now at 2. Row 0 cannot move up.
                if (position != RecyclerView.NO_POSITION && adapter.items.get(position).held && position != 0) {
                    adapter.selectedIndex = position - 1;
                    Collections.swap(adapter.items, position, adapter.selectedIndex);
                    adapter.notifyDataSetChanged();
                    adapter.items.get(position).held = false;
                    adapter.items.get(adapter.selectedIndex).held = true;
                }
            }
            if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN && event.getAction() == KeyEvent.ACTION_DOWN) {
                if (SystemClock.elapsedRealtime() - adapter.lastKeyTime < 200) {
                    return true;
                }
                adapter.lastKeyTime = SystemClock.elapsedRealtime();
                // The last row cannot move down, which keeps position + 1 inside the list.
                if (position != RecyclerView.NO_POSITION && adapter.items.get(position).held && position < adapter.items.size() - 1) {
                    adapter.selectedIndex = position + 1;
                    Collections.swap(adapter.items, position, adapter.selectedIndex);
                    adapter.notifyDataSetChanged();
                    adapter.items.get(position).held = false;
                    adapter.items.get(adapter.selectedIndex).held = true;
                }
            }
        } catch (Exception e) {
            // An exception, such as from an out-of-range position, is printed and the key falls
            // through as unhandled.
            e.printStackTrace();
        }
        return false;
    }
}

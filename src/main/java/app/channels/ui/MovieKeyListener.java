package app.channels.ui;

import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import java.util.Collections;

/**
 * Moves the held movie category one row up or down with the D-pad. Each instance is tied to the
 * row and position captured when it was bound.
 */
public class MovieKeyListener implements  View.OnKeyListener{


    public final MovieAdapter adapter;
    public final int position;
    public final MovieAdapter.MovieViewHolder holder;


    public MovieKeyListener(MovieAdapter adapter, int position, MovieAdapter.MovieViewHolder holder) {
        this.adapter = adapter;
        this.position = position;
        this.holder = holder;
    }


    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        // Any exception during the move is printed, and the key is then reported as unhandled.
        try {
            // Check if it's an UP key event and the key is pressed (ACTION_DOWN)
            if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {

                // Only ACTION_DOWN is acted on. A press within 200 ms of the last handled up/down
                // key is consumed, so a held key moves the item at most about five rows per
                // second.
                if (event.getAction() == KeyEvent.ACTION_DOWN) {

                    // Check if the time is passed since the last triggered time
                    if (SystemClock.elapsedRealtime() - adapter.lastKeyTime < 200) {
                        // Ignore the key event if the time is not passed
                        return true;
                    }

                    // Update the last triggered time
                    adapter. lastKeyTime = SystemClock.elapsedRealtime();

                    // Only a held item moves, and the held flag follows it so repeated presses
                    // keep moving the same category.
                    if (position != RecyclerView.NO_POSITION && adapter.items.get(position).held) {
                        // Row 0 has nothing above it.
                        if (position != 0) {


                            if (position != RecyclerView.NO_POSITION) {
                                // The focus listener in MovieAdapter reads this index to decide
                                // whether to animate.
                                adapter.selectedIndex = position - 1;

                                Collections.swap(adapter.items, position, adapter.selectedIndex);

                                adapter.notifyItemMoved(position, adapter.selectedIndex);
                                adapter.notifyItemChanged(position);
                                adapter.notifyItemChanged(adapter.selectedIndex);

                                adapter.notifyDataSetChanged();
                                // After the swap, the displaced neighbour is at position and is
                                // cleared, while the moved item at selectedIndex stays held.
                                adapter.items.get(position).held = false;
                                adapter.items.get(adapter.selectedIndex).held = true;
                            }

                        }
                    }
                }
            }
            if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {

                if (event.getAction() == KeyEvent.ACTION_DOWN) {

                    // Check if the time is passed since the last triggered time
                    if (SystemClock.elapsedRealtime() - adapter. lastKeyTime < 200) {
                        // Ignore the key event if the time is not passed
                        return true;
                    }

                    // Update the last triggered time
                    adapter.lastKeyTime = SystemClock.elapsedRealtime();

                    if (position != RecyclerView.NO_POSITION && adapter.items.get(position).held) {
                        // The last row cannot move further down.
                        if (position < adapter.items.size() - 1) {


                            if (position != RecyclerView.NO_POSITION) {
                                // The target is one past the bound position, e.g. row 5 moves
                                // to row 6.
                                adapter.selectedIndex = position + 1;

                                Collections.swap(adapter.items, position, adapter.selectedIndex);

                                adapter.notifyItemMoved(position, adapter.selectedIndex);
                                adapter.notifyItemChanged(position);
                                adapter.notifyItemChanged(adapter.selectedIndex);

                                adapter.notifyDataSetChanged();
                                adapter.items.get(position).held = false;
                                adapter.items.get(adapter.selectedIndex).held = true;
                            }

                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Even after a move, false lets the default D-pad handling still run on the same event.
        return false; // Return false to allow other listeners to handle the event
    }





}

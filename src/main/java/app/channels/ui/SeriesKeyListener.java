package app.channels.ui;

import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import java.util.Collections;

/**
 * Moves the held series category one row up or down with the D-pad. Each instance belongs to one
 * bound row, and position is the index captured when that row was bound.
 */
public  class SeriesKeyListener implements  View.OnKeyListener{

    public final SeriesAdapter adapter;
    public final int position;
    public final SeriesAdapter.SeriesViewHolder holder;


    public SeriesKeyListener(SeriesAdapter adapter, int position, SeriesAdapter.SeriesViewHolder holder) {
        this.adapter = adapter;
        this.position = position;
        this.holder = holder;
    }


    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        // Any exception during the move is printed, and the key is then reported as unhandled.
        try {
            // Check if it's an UP key event and the key is pressed (ACTION_DOWN)
            if (keyCode == KeyEvent.KEYCODE_DPAD_UP ) {

                // Only ACTION_DOWN is acted on. A press within 200 ms of the last handled up/down
                // key is consumed without moving anything, which limits moves to about five per
                // second.
                if (event.getAction() == KeyEvent.ACTION_DOWN) {

                    // Check if the time is passed since the last triggered time
                    if (SystemClock.elapsedRealtime() - adapter.lastKeyTime < 200) {
                        // Ignore the key event if the time is not passed
                        return true;
                    }

                    // Update the last triggered time
                    adapter.lastKeyTime = SystemClock.elapsedRealtime();

                    // Only the row whose item is held moves. The held flag is moved along with the
                    // item, so repeated presses keep moving the same category.
                    if (position != RecyclerView.NO_POSITION && adapter.items.get(position).held) {
                        // Row 0 cannot move up.
                        if (position != 0) {


                            if(position!=RecyclerView.NO_POSITION) {
                                // The new index is stored on the adapter, where the focus listener
                                // reads it to decide whether to animate.
                                adapter.selectedIndex = position - 1;

                                Collections.swap(adapter.items, position, adapter.selectedIndex);

                                adapter.notifyItemMoved(position, adapter.selectedIndex);
                                adapter.notifyItemChanged(position);
                                adapter.notifyItemChanged(adapter.selectedIndex);

                                adapter.notifyDataSetChanged();
                                // After the swap, the neighbour sits at position and the moved
                                // item sits at selectedIndex. Only the moved item stays held.
                                adapter.items.get(position).held = false;
                                adapter.items.get(adapter.selectedIndex).held = true;
                            }

                        }
                    }
                }
            }
            if(keyCode==KeyEvent.KEYCODE_DPAD_DOWN) {

                if (event.getAction() == KeyEvent.ACTION_DOWN) {

                    // Check if the time is passed since the last triggered time
                    if (SystemClock.elapsedRealtime() - adapter.lastKeyTime < 200) {
                        // Ignore the key event if the time is not passed
                        return true;
                    }

                    // Update the last triggered time
                    adapter.lastKeyTime = SystemClock.elapsedRealtime();

                    if (position != RecyclerView.NO_POSITION && adapter.items.get(position).held) {
                        // The last row cannot move down.
                        if (position < adapter.items.size() - 1) {


                            if(position!=RecyclerView.NO_POSITION) {
                                // The target is one past position, e.g. a held item
                                // on row 3 goes to row 4.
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
        }catch (Exception e){
            e.printStackTrace();
        }
        // Even after a move, false lets the default D-pad handling still run on the same event.
        return false; // Return false to allow other listeners to handle the event
    }


}

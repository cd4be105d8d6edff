/*
 * Backs a RecyclerView of movie categories where each row shows a name and a checkbox, and one
 * category at a time can be held and moved with the D-pad. Binding reads saved keys from the
 * PlayerCategoryDb table "movieptable" and checks the box only when the row's key is absent.
 * Clicking a row toggles its held flag, tracks it in heldItem and calls the hold or release
 * listener. Each bind attaches a MovieKeyListener, which reads and writes the adapter's public
 * lastKeyTime, items and selectedIndex to swap the held row up or down.
 */
package app.channels.ui;

import android.annotation.SuppressLint;
import android.app.UiModeManager;
import android.content.Context;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.CheckBox;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.database.PlayerCategoryDb;
import app.ui.AppConstants;
import app.ui.PortalModels;

import com.dallafen.masa2017.R;

import java.util.Vector;

public class MovieAdapter extends RecyclerView.Adapter {
    public long lastKeyTime = 0; // Time of the last handled D-pad up/down key event
    public Context context;
    /**
     * The list is passed in by the caller and reordered in place by MovieKeyListener. Item count,
     * item ids and view types all come from indexes into it.
     */
    public Vector<PortalModels.CategoryItem> items;
   public LinearLayoutManager layoutManager;
   public HoldListener holdListener;
   public ReleaseListener releaseListener;
    /**
     * Set on click and cleared on release. Binding finds it again with indexOf, so it follows the
     * item to a new index after a swap.
     */
    public PortalModels.CategoryItem heldItem;
    public PlayerCategoryDb store;
    /**
     * On every bind this is replaced by a fresh result from the store. The clear() just before
     * only empties the previous vector.
     */
    public Vector<String> savedKeys;
    /**
     * Holds the target row of the last D-pad move: the key listener writes it and the focus
     * listener reads it. It is 0 until a move happens.
     */
    public int selectedIndex ;

    /**
     * Keeps the context, list, layout manager and both listeners, and opens a PlayerCategoryDb on
     * the context. savedKeys starts empty and is filled during binding.
     */
    public MovieAdapter(Context context, Vector<PortalModels.CategoryItem> items,
                        SelectionMarker marker, LinearLayoutManager layoutManager, HoldListener holdListener, ReleaseListener releaseListener,
                        UiModeManager uiModeManager, DisplayMetrics metrics) {
        this.context = context;
        this.store = new PlayerCategoryDb(context);
        this.savedKeys = new Vector<>();

        this.items = items;

        this.layoutManager =layoutManager;

        this.holdListener = holdListener;

        this.releaseListener = releaseListener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Every row inflates text_item224, whatever viewType is passed.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.text_item224, parent, false);
        return new MovieAdapter.MovieViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, @SuppressLint("RecyclerView") int position) {
        MovieViewHolder viewHolder = (MovieViewHolder) holder;

        try {
            // When a held item's row is laid out and attached, each bind scrolls to it and
            // requests focus. After a move causes a rebind, focus therefore lands on the held row
            // at its new index.
            if (heldItem != null) {
                if (layoutManager.findViewByPosition(items.indexOf(heldItem)) != null) {
                    if (layoutManager.findViewByPosition(items.indexOf(heldItem)).isAttachedToWindow()) {

                        layoutManager.scrollToPosition(items.indexOf(heldItem));
                        layoutManager.findViewByPosition(items.indexOf(heldItem)).requestFocus();
                    }
                }
            }

            savedKeys.clear();

            // The store is queried once per bound row, so the full rebind after each move reads
            // the table once for every row bound.
            savedKeys = store.getCategories("movieptable");

            viewHolder.categoryName.setText(items.get(position).name);

            // For a category named "Drama" the key is AppConstants.appKey followed by "Drama". If
            // that key is saved the box is unchecked; otherwise it is checked.
            final String key = AppConstants.appKey + items.get(position).name;

            if (savedKeys.contains(key)) {
                viewHolder.switchButton.setChecked(false);
            } else {
                viewHolder.switchButton.setChecked(true);
            }

            // The new listener captures this bind's position, which stays fixed until the row is
            // bound again. The key listener's notifyDataSetChanged forces that rebind after each
            // swap.
            viewHolder.mainLayout.setOnKeyListener(new MovieKeyListener(MovieAdapter.this, position, viewHolder));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }





    /**
     * The id is the current index, so an item gets a new id each time it moves.
     */
    @Override
    public long getItemId(int position) {
        // A unique ID for each item based on its position
        return position;
    }

    /**
     * Each position is its own view type, so RecyclerView reuses a holder only for the same
     * position.
     */
    @Override
    public int getItemViewType(int position) {
        // Returns the type of view an item is for, can just return the position
        return position;
    }

    public interface SelectionMarker {;


    }
    /**
     * Called after a click marks an item held and stores it in heldItem.
     */
    public interface HoldListener {
        void onHold2();

    }

    /**
     * Called after a click clears a held item's flag.
     */
    public interface ReleaseListener {
        void onRelease2();

    }


    /**
     * This is an inner class, so its listeners read and write the enclosing adapter's items,
     * selectedIndex and heldItem directly.
     */
    public class MovieViewHolder extends RecyclerView.ViewHolder {
        public CheckBox switchButton;
        public TextView categoryName;
        public RelativeLayout mainLayout;


        public MovieViewHolder(View itemView) {
            super(itemView);

            mainLayout = itemView.findViewById(R.id.main_layout);

            switchButton = itemView.findViewById(R.id.switch_button);
            categoryName = itemView.findViewById(R.id.cat_name);


            // Zooms the row in when it gains focus and out when it loses it, but only while the
            // item at selectedIndex is held. An exception such as an index past the list's end is
            // caught and printed.
            itemView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {

                    try {

                        // Animate focus changes only while an item is held
                        if (selectedIndex != RecyclerView.NO_POSITION && items.get(selectedIndex).held) {
                            Animation animation;
                            if (hasFocus) {
                                // Item is focused
                                animation = AnimationUtils.loadAnimation(context, R.anim.category_zoom_in);
                                itemView.startAnimation(animation);

                            } else {
                                // Item lost focus
                                animation = AnimationUtils.loadAnimation(context, R.anim.category_zoom_out);
                                itemView.startAnimation(animation);

                            }
                        }
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                }
            });

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {

                        // getAdapterPosition gives the row's index now, which can differ from the
                        // position at bind time after a swap. NO_POSITION means the row has no
                        // current index, and the click is ignored.
                        int clickedPosition = getAdapterPosition();
                        if (clickedPosition != RecyclerView.NO_POSITION) {
                            // Handle the click event for the clicked item
                            Animation animation;
                            if (!items.get(clickedPosition).held) {

                                // Every held flag is cleared before the clicked one is set, so at
                                // most one item is held after a click.
                                for (int i = 0; i < items.size(); i++) {

                                    if (items.get(i).held) {
                                        items.get(i).held = false;

                                    }

                                }


                                heldItem = items.get(clickedPosition);
                                // Clicked item is held
                                items.get(clickedPosition).held = true;

                                Toast.makeText(context, items.get(clickedPosition).name + " is on hold", Toast.LENGTH_LONG).show();
                                // The hold listener runs after the flag and heldItem are both set.
                                holdListener.onHold2();
                                animation = AnimationUtils.loadAnimation(context, R.anim.category_zoom_in);
                                MovieViewHolder.this.mainLayout.startAnimation(animation);
                            } else {
                                // Clicked item is released
                                items.get(clickedPosition).held = false;

                                // Releasing clears only this item's flag and then notifies the
                                // release listener. heldItem is set to null, so binding stops
                                // refocusing the row.
                                Toast.makeText(context, items.get(clickedPosition).name + " hold Released " , Toast.LENGTH_LONG).show();
                                releaseListener.onRelease2();
                                heldItem = null;
                                animation = AnimationUtils.loadAnimation(context, R.anim.category_zoom_out);
                                MovieViewHolder.this.mainLayout.startAnimation(animation);

                            }

                        }
                    }catch (Exception e)
                    {
                        e.printStackTrace();

                    }
                }
            });


        }
    }
}

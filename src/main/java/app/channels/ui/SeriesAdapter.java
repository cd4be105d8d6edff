/*
 * Backs a RecyclerView of series categories, each row showing a name and a checkbox, where one
 * category can be held and then moved with D-pad up and down. Binding loads saved keys from the
 * PlayerCategoryDb table "seriesptable" and leaves the box checked unless the row's key is among
 * them. A click toggles the row's held flag, records it in holdItem and calls onHold or onRelease.
 * Each bind installs a SeriesKeyListener, which uses the adapter's public lastKeyTime, items and
 * selectedIndex to swap the held row with its neighbour.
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

/**
 * Uses no stable ids or holder reuse across positions: ids and view types both equal the index.
 */
public class SeriesAdapter extends RecyclerView.Adapter {
    public long lastKeyTime = 0; // Time of the last handled D-pad up/down key event
    public Context context;
    /**
     * This list belongs to the caller and is reordered in place by SeriesKeyListener. Indexes into
     * it drive count, ids and view types.
     */
    public Vector<PortalModels.CategoryItem> items;
    public LinearLayoutManager layoutManager;
    public SeriesAdapter.HoldListener holdListener;
    public SeriesAdapter.ReleaseListener releaseListener;
    /**
     * The held item, or null when none is held. Binding locates it with indexOf, so it is still
     * found after it swaps to another index.
     */
    public PortalModels.CategoryItem holdItem;
    public PlayerCategoryDb store;
    /**
     * Each bind reassigns this to the store's latest result, so the clear() just before affects
     * only the old vector.
     */
    public Vector<String> savedKeys;

    /**
     * Written by the key listener as the row a held item moved to, and read by the focus listener.
     * It starts at 0.
     */
    public int selectedIndex;

    /**
     * Stores the context, list, layout manager and listeners, and creates the category store on
     * the context. savedKeys begins empty.
     */
    public SeriesAdapter(Context context, Vector<PortalModels.CategoryItem> items,
                         SeriesAdapter.SelectionMarker marker, LinearLayoutManager layoutManager, SeriesAdapter.HoldListener holdListener,
                         SeriesAdapter.ReleaseListener releaseListener,
                         UiModeManager uiModeManager, DisplayMetrics metrics) {
        this.context = context;
        this.store = new PlayerCategoryDb(context);
        this.savedKeys = new Vector<>();

        this.items = items;

        this.layoutManager = layoutManager;

        this.holdListener = holdListener;

        this.releaseListener = releaseListener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // All rows share the text_item224 layout, whatever viewType is passed.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.text_item224, parent, false);
        return new SeriesAdapter.SeriesViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, @SuppressLint("RecyclerView") int position) {
        SeriesAdapter.SeriesViewHolder viewHolder = (SeriesAdapter.SeriesViewHolder) holder;

        try {
            // If the held item's row is laid out and attached, each bind scrolls to it and gives
            // it focus. After a swap triggers rebinding, focus therefore returns to the moved row.
            if (holdItem != null) {
                if (layoutManager.findViewByPosition(items.indexOf(holdItem)) != null) {
                    if (layoutManager.findViewByPosition(items.indexOf(holdItem)).isAttachedToWindow()) {

                        layoutManager.scrollToPosition(items.indexOf(holdItem));
                        layoutManager.findViewByPosition(items.indexOf(holdItem)).requestFocus();
                    }
                }
            }

            savedKeys.clear();

            // Each bound row queries the store again. A full rebind reads the table once per row
            // bound.
            savedKeys = store.getCategories("seriesptable");

            viewHolder.categoryName.setText(items.get(position).name);

            // A category "Comedy" gives the key AppConstants.appKey + "Comedy". If that key is
            // stored, the box is cleared; otherwise it is checked.
            final String key = AppConstants.appKey + items.get(position).name;

            if (savedKeys.contains(key)) {
                viewHolder.switchButton.setChecked(false);
            } else {
                viewHolder.switchButton.setChecked(true);
            }

            // The listener keeps this bind's position until the row is bound again. The
            // notifyDataSetChanged in SeriesKeyListener makes that happen after every swap.
            viewHolder.mainLayout.setOnKeyListener(new SeriesKeyListener(SeriesAdapter.this, position, viewHolder));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }




    /**
     * Ids equal the current index, so a moved item's id changes.
     */
    @Override
    public long getItemId(int position) {
        // A unique ID for each item based on its position
        return position;
    }

    /**
     * Returning the position makes each row its own view type, which limits holder reuse to the
     * same position.
     */
    @Override
    public int getItemViewType(int position) {
        // Returns the type of view an item is for, can just return the position
        return position;
    }

    public interface SelectionMarker {
        ;


    }

    /**
     * Invoked once a click has set the item's held flag and holdItem.
     */
    public interface HoldListener {
        void onHold();

    }

    /**
     * Invoked once a click has cleared the held flag.
     */
    public interface ReleaseListener {
        void onRelease();

    }

    /**
     * As an inner class, its listeners reach the adapter's items, selectedIndex and holdItem
     * directly.
     */
    public class SeriesViewHolder extends RecyclerView.ViewHolder {
        public CheckBox switchButton;
        public TextView categoryName;
        public RelativeLayout mainLayout;


        public SeriesViewHolder(View itemView) {
            super(itemView);

            mainLayout = itemView.findViewById(R.id.main_layout);

            switchButton = itemView.findViewById(R.id.switch_button);
            categoryName = itemView.findViewById(R.id.cat_name);


            // Plays the zoom-in animation on focus gain and zoom-out on loss, only while the item
            // at selectedIndex is held. Exceptions, for example from an index outside the list,
            // are caught and printed.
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

                        // This is the row's index at click time, which may differ from the
                        // position at bind time after swaps. NO_POSITION skips the click.
                        int clickedPosition = getAdapterPosition();
                        if (clickedPosition != RecyclerView.NO_POSITION) {
                            // Handle the click event for the clicked item
                            Animation animation;
                            if (!items.get(clickedPosition).held) {

                                // All held flags are cleared first, so no more than one item is
                                // held after a click.
                                for (int i = 0; i < items.size(); i++) {

                                    if (items.get(i).held) {
                                        items.get(i).held = false;

                                    }

                                }


                                holdItem = items.get(clickedPosition);
                                // Clicked item is held
                                items.get(clickedPosition).held = true;

                                Toast.makeText(context, items.get(clickedPosition).name + " is on hold", Toast.LENGTH_LONG).show();
                                // The hold callback runs only after holdItem and the flag are set.
                                holdListener.onHold();

                                animation = AnimationUtils.loadAnimation(context, R.anim.category_zoom_in);
                                SeriesAdapter.SeriesViewHolder.this.mainLayout.startAnimation(animation);
                            } else {
                                // Clicked item is released
                                items.get(clickedPosition).held = false;

                                // A release clears only this item's flag, calls onRelease and sets
                                // holdItem to null, so later binds stop refocusing the row.
                                Toast.makeText(context, items.get(clickedPosition).name + " hold Released " , Toast.LENGTH_LONG).show();
                                releaseListener.onRelease();
                                holdItem = null;
                                animation = AnimationUtils.loadAnimation(context, R.anim.category_zoom_out);
                                SeriesAdapter.SeriesViewHolder.this.mainLayout.startAnimation(animation);

                            }

                        }

                    }catch(Exception e)
                {
                    e.printStackTrace();

                }
                }
            });

        }
    }


}

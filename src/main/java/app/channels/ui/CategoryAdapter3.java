/*
 * Binds live category rows in a RecyclerView. Each row shows the category name and a check box
 * that is unchecked when appKey + name is stored in the "catptable" table of PlayerCategoryDb, and
 * checked otherwise. Clicking a row puts its category on hold or releases it; at most one category
 * is held at a time, tracked through heldItem and the items' held flags, and holdListener or
 * releaseListener is told of each change. Every bind also hands the adapter, position and holder
 * to a fresh CategoryKeyListener. While a category is held, each rebind scrolls to its row and
 * focuses it.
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
 * Adapter for live categories, the live twin of MovieAdapter. A click holds a category for D-pad
 * reordering (CategoryKeyListener), and each row's check box shows whether its key is stored under
 * "catptable".
 */
public class CategoryAdapter3 extends RecyclerView.Adapter {
    public long lastKeyTime = 0;
    public Context context;
    public Vector<PortalModels.CategoryItem> items;
    public LinearLayoutManager layoutManager;
    public HoldListener holdListener;
    public HoldReleaseListener releaseListener;
    /**
     * The category on hold, or null. It is set and cleared by the row click listener and read on
     * each bind; items.indexOf must find it in items for focus to be restored.
     */
    public PortalModels.CategoryItem heldItem;
    public PlayerCategoryDb store;
    /**
     * Replaced by the table's rows on every bind, so it holds what the store had at the last bind.
     */
    public Vector<String> savedKeys;
    /**
     * Stays at Java's default 0 until assigned. The focus listener tests
     * items.get(selectedIndex).held, and RecyclerView.NO_POSITION (-1) turns the focus zoom off.
     */
    public int selectedIndex;

    public CategoryAdapter3(Context context, Vector<PortalModels.CategoryItem> items,
                            Selectable marker, LinearLayoutManager layoutManager, HoldListener holdListener, HoldReleaseListener releaseListener,
                            UiModeManager uiModeManager, DisplayMetrics metrics) {
        this.context = context;
        // The store opens with the given context; items is kept as the caller's own Vector, so the
        // caller's changes show after a notify call.
        this.store = new PlayerCategoryDb(context);
        this.savedKeys = new Vector<>();
        this.items = items;
        this.layoutManager = layoutManager;
        this.holdListener = holdListener;
        this.releaseListener = releaseListener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row itself.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.text_item224, parent, false);
        return new CategoryViewHolderRef(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, @SuppressLint("RecyclerView") int position) {
        CategoryViewHolderRef viewHolder = (CategoryViewHolderRef) holder;
        try {
            // Focus goes back to the held row when rows rebind.
            if (heldItem != null) {
                // findViewByPosition returns null when the held row is not laid out, or when
                // indexOf gives -1 because the held item has left items; this check guards the
                // isAttachedToWindow call.
                if (layoutManager.findViewByPosition(items.indexOf(heldItem)) != null) {
                    if (layoutManager.findViewByPosition(items.indexOf(heldItem)).isAttachedToWindow()) {
                        layoutManager.scrollToPosition(items.indexOf(heldItem));
                        layoutManager.findViewByPosition(items.indexOf(heldItem)).requestFocus();
                    }
                }
            }
            // The table is read again on every bind, so a check state stored between binds shows
            // on the next bind.
            savedKeys.clear();
            savedKeys = store.getCategories("catptable");
            viewHolder.categoryName.setText(items.get(position).name);
            // Keys are the server key prefixed to the name: appKey "K" and name "News" give
            // "KNews".
            final String key = AppConstants.appKey + items.get(position).name;
            // Inverted on purpose: a stored key means unchecked, and an absent key means checked.
            if (savedKeys.contains(key)) {
                viewHolder.switchButton.setChecked(false);
            } else {
                viewHolder.switchButton.setChecked(true);
            }
            // A new listener is made on each bind so that it carries this bind's position and
            // holder.
            viewHolder.mainLayout.setOnKeyListener(new CategoryKeyListener(CategoryAdapter3.this, position, viewHolder));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        // Each position gets its own view type, so RecyclerView only binds a pooled holder to the
        // position it was created for.
        return position;
    }

    public interface Selectable {
    }

    public interface HoldListener {
        /**
         * Called after a row has become the held one.
         */
        void onHoldSet();
    }

    public interface HoldReleaseListener {
        /**
         * Called after the held row has been released.
         */
        void onHoldReleased();
    }

    /**
     * One row's views. A click holds or releases the row's category; focus zooms the row while
     * the category at selectedIndex is held.
     */
    public class CategoryViewHolderRef extends RecyclerView.ViewHolder {
        public CheckBox switchButton;
        public TextView categoryName;
        public RelativeLayout mainLayout;

        public CategoryViewHolderRef(View itemView) {
            super(itemView);
            mainLayout = itemView.findViewById(R.id.main_layout);
            switchButton = itemView.findViewById(R.id.switch_button);
            categoryName = itemView.findViewById(R.id.cat_name);

            itemView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    try {
                        // Zooms in when the row gains focus and out when it loses it, but only
                        // while the item at selectedIndex is held. A selectedIndex outside items
                        // throws, and the exception is caught and logged below.
                        if (selectedIndex != RecyclerView.NO_POSITION && items.get(selectedIndex).held) {
                            Animation animation;
                            if (hasFocus) {
                                animation = AnimationUtils.loadAnimation(context, R.anim.category_zoom_in);
                            } else {
                                animation = AnimationUtils.loadAnimation(context, R.anim.category_zoom_out);
                            }
                            itemView.startAnimation(animation);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        // getAdapterPosition is NO_POSITION while the holder is not bound to a
                        // current position, and such clicks are ignored.
                        int clickedPosition = getAdapterPosition();
                        if (clickedPosition != RecyclerView.NO_POSITION) {
                            Animation animation;
                            // Only one category is held at a time.
                            if (!items.get(clickedPosition).held) {
                                // Clears every held flag before the new hold, so at most one
                                // category stays held and heldItem names it.
                                for (int i = 0; i < items.size(); i++) {
                                    if (items.get(i).held) {
                                        items.get(i).held = false;
                                    }
                                }
                                heldItem = items.get(clickedPosition);
                                items.get(clickedPosition).held = true;
                                Toast.makeText(context, items.get(clickedPosition).name + " is on hold", Toast.LENGTH_LONG).show();
                                holdListener.onHoldSet();
                                animation = AnimationUtils.loadAnimation(context, R.anim.category_zoom_in);
                                CategoryViewHolderRef.this.mainLayout.startAnimation(animation);
                            } else {
                                // On release heldItem is cleared, so later binds stop moving focus
                                // back to this row.
                                items.get(clickedPosition).held = false;
                                Toast.makeText(context, items.get(clickedPosition).name + " hold Released ", Toast.LENGTH_LONG).show();
                                releaseListener.onHoldReleased();
                                heldItem = null;
                                animation = AnimationUtils.loadAnimation(context, R.anim.category_zoom_out);
                                CategoryViewHolderRef.this.mainLayout.startAnimation(animation);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }
}

/*
 * Builds a grid of every launcher app installed on the device and opens the tapped app.
 * onCreateView picks a TV, tablet or phone layout, sets the host activity's title, fills launchers
 * from the package manager, and only then attaches the inner AppGridAdapter. The adapter and the
 * click handler both read the shared launchers list and the layout flags computed in onCreateView.
 * Grid positions therefore map directly to indexes in that list.
 */
package app.ui;

import android.app.UiModeManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.dallafen.masa2017.HomeActivity;
import com.dallafen.masa2017.R;

import java.util.List;

/**
 * Fragment whose fields are filled in onCreateView and then read by the inner adapter. The adapter
 * must not be used before onCreateView has run.
 */
public class AppListFragment extends Fragment {

    /**
     * Set from the package-manager query in onCreateView. The adapter's count and the click
     * handler both index into it.
     */
    public List<ResolveInfo> launchers;
    public boolean isTablet;
    public GridView appGrid;
    public AppGridAdapter appAdapter;
    public DisplayMetrics displayMetrics;

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {

        // These two values are stored in fields because AppGridAdapter.getView repeats the same
        // layout choice for each grid cell.
        isTablet = getResources().getBoolean(R.bool.isTablet);
        displayMetrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        Log.d("AppListFragment", "onCreate: " + isTablet + " " + displayMetrics.densityDpi + " " + displayMetrics.density + " " +
                displayMetrics.widthPixels + " " + displayMetrics.heightPixels);

        View r;
        // The same TV/tablet/phone test is made again in AppGridAdapter.getView, so the grid
        // container and its cells always come from matching layouts.
        if (HomeActivity.isTvMode((UiModeManager) getActivity().getSystemService(Context.UI_MODE_SERVICE), displayMetrics.densityDpi)) {
            r = inflater.inflate(R.layout.system_apps_grid_tv, container, false);
        } else {
            if (isTablet) {
                r = inflater.inflate(R.layout.system_apps_grid, container, false);
            } else {
                r = inflater.inflate(R.layout.system_apps_grid_mobile, container, false);
            }
        }

        // The title view lives in the host activity, not in r. A missing view or font asset
        // throws, the error is printed, and the grid is still built.
        try {
            TextView mainTitle = getActivity().findViewById(R.id.myapps1);
            Typeface font = Typeface.createFromAsset(getActivity().getAssets(), "santor.otf");
            mainTitle.setTypeface(font);
            mainTitle.setText("SYSTEM APPS");
        } catch (Exception e) {
            e.printStackTrace();
        }

        final Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
        mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);

        // This list must be filled before the adapter is attached, because getCount reads
        // launchers.size() straight away.
        launchers = getActivity().getPackageManager().queryIntentActivities(mainIntent, 0);

        appGrid = r.findViewById(R.id.apps_grid_id);
        appAdapter = new AppGridAdapter(r.getContext());
        appGrid.setAdapter(appAdapter);
        appGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // The grid position is used directly as the index into launchers, since the
                // adapter shows the items in list order.
                ResolveInfo l = launchers.get(position);
                // The app is started through its package's default launch intent, not through the
                // specific activity that matched the query. A package with no launch intent
                // returns null and the tap does nothing.
                Intent launchIntent = getActivity().getPackageManager().getLaunchIntentForPackage(l.activityInfo.packageName);
                if (launchIntent != null) {
                    startActivityForResult(launchIntent, 9800);
                }

            }
        });
        // Focus is requested so the grid can be driven with a D-pad or remote without a touch
        // first.
        appGrid.requestFocus();

        return r;
    }

    /**
     * Inner class so it can read the fragment's launchers, isTablet and displayMetrics directly.
     */
    public class AppGridAdapter extends BaseAdapter {

        public LayoutInflater inflater;
        public Context context;

        public AppGridAdapter(Context context) {
            this.context = context;
            this.inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return launchers.size();
        }

        @Override
        public Object getItem(int location) {
            return launchers.get(location);
        }

        @Override
        public long getItemId(int position) {
            // The item id is just the position, so ids change if the launchers list changes.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            View r;

            // A view is inflated only when there is none to recycle. A recycled view keeps the
            // layout chosen when it was first inflated.
            if (convertView == null) {
                if (HomeActivity.isTvMode((UiModeManager) getActivity().getSystemService(Context.UI_MODE_SERVICE), displayMetrics.densityDpi)) {

                    r = inflater.inflate(R.layout.apps_grid_item_tv, null);

                } else {
                    if (isTablet) {

                        r = inflater.inflate(R.layout.apps_grid_item, null);

                    } else {

                        r = inflater.inflate(R.layout.apps_grid_item_mobile, null);

                    }
                }
            } else {
                r = convertView;
            }

            // A failure while loading the icon or label is printed and the row is returned as it
            // is. A recycled row may then still show the previous app.
            try{

                ImageView PackageImage = (ImageView) r.findViewById(R.id.app_logo);
                TextView AppName = (TextView) r.findViewById(R.id.app_name);

                PackageImage.setImageDrawable(context.getPackageManager().getApplicationIcon(launchers.get(position).activityInfo.packageName));
                PackageImage.setContentDescription(launchers.get(position).activityInfo.packageName);
                AppName.setText(context.getPackageManager().getApplicationLabel(launchers.get(position).activityInfo.applicationInfo));

            }
            catch (Exception e){

                e.printStackTrace();

            }

            return r;
        }
    }
}

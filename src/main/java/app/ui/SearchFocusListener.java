/*
 * When the search view gains focus, selects its current text and opens the soft keyboard. When it
 * loses focus, focus moves to the vod_chan_list view.
 */
package app.ui;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import android.app.Activity;
import android.widget.SearchView;

import com.dallafen.masa2017.R;

public class SearchFocusListener implements View.OnFocusChangeListener {
    public final Activity activity;
    public final View searchView;

    @Override
    public void onFocusChange(View view, boolean b) {
        if(b) {
            if(this.searchView != null) {
                // SearchView keeps its text field under the framework id search_src_text, looked
                // up by name at run time; if no such child is found, the null check below skips
                // the selection.
                int id = searchView.getContext().getResources().getIdentifier("android:id/search_src_text", null, null);
                EditText searchText = (EditText) this.searchView.findViewById(id);

                if(searchText != null)
                    searchText.selectAll();
            }

            // showSoftInput targets whichever view inside view now holds focus, and is skipped
            // when the service is unavailable.
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);

            if(imm != null)
                imm.showSoftInput(view.findFocus(), 0);

            ((SearchView) activity.findViewById(R.id.searchView1)).getQuery().toString().isEmpty();
        } else {
            try {
                // If vod_chan_list is absent, the lookup gives null and the call throws; that is
                // caught and logged.
                activity.findViewById(R.id.vod_chan_list).requestFocus();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    public SearchFocusListener(Activity activity, View searchView) {

        this.activity = activity;
        this.searchView = searchView;
    }
}

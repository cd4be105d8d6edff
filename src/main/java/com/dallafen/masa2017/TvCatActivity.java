/*
 * Shows live TV categories in a grid and opens a player screen for the chosen one. onCreate
 * empties the static channel and category state in AppState, Category and Channel, wires the grid
 * listeners, and then starts CategoryLoadTask. In the background, that task opens a portal session
 * through StalkerProtocol if no token is cached. It then fetches the genre list into AppState. On
 * the UI thread, it builds a CategoryLockAdapter from AppState.getCategoryNames(). Selecting a
 * cell writes its name into the title. Clicking one starts the player activity named in a shared
 * preference.
 */
package com.dallafen.masa2017;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.ui.AuthRunnable;
import app.ui.Category;
import app.ui.CategoryLockAdapter;
import app.ui.Channel;
import app.ui.AppState;
import app.ui.StalkerProtocol;


import java.util.Vector;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;

public class TvCatActivity extends AppCompatActivity {

    public GridView categoryGrid;
    /**
     * Replaced with a new adapter each time a load finishes. It stays null until then.
     */
    public CategoryLockAdapter categoryAdapter;
    public RelativeLayout topLayout;
    public TextView titleText;

    /**
     * An inner class, so besides the activity passed in it also holds the enclosing TvCatActivity,
     * which its methods use directly.
     */
    public class CategoryLoadTask extends AsyncTask<String, Void, String> {
        public TvCatActivity activity;

        public CategoryLoadTask(TvCatActivity thisactivity) {
            this.activity = thisactivity;
        }

        /**
         * The session state it reads and writes lives in static fields of AuthRunnable. A token
         * cached by an earlier load skips the whole handshake block and goes straight to the genre
         * request.
         */
        public String doInBackground(String... params) {
            // Open a session first when no token is cached yet.
            if (AuthRunnable.authToken == null) {
                String newToken = StalkerProtocol.handshake(AuthRunnable.portalMac, AuthRunnable.currentHost());
                // The token goes into the static field before the profile is checked. After an
                // early return, the field is cleared so the next load starts a new handshake.
                AuthRunnable.authToken = newToken;
                int profileResult = StalkerProtocol.getProfile(AuthRunnable.portalMac, AuthRunnable.currentHost(), newToken, this.activity);
                // Only a first profile result of 0 passes at once. A result of 2 gets one more
                // try, and only when credentials are enabled: doAuth must succeed and a second
                // getProfile must return 0. Trace: 2, then doAuth true, then 0 keeps the token and
                // goes on. 2 with doAuth false, or any other non-zero result, clears the token and
                // returns.
                if (profileResult == 2 && AuthRunnable.hostConfig.useCredentials) {
                    if (StalkerProtocol.doAuth(AuthRunnable.portalMac, AuthRunnable.currentHost(), newToken, AuthRunnable.hostConfig.username, AuthRunnable.hostConfig.password)) {
                        if (StalkerProtocol.getProfile(AuthRunnable.portalMac, AuthRunnable.currentHost(), newToken, this.activity) != 0) {
                            AuthRunnable.authToken = null;
                            return null;
                        }
                    } else {
                        AuthRunnable.authToken = null;
                        return null;
                    }
                } else if (profileResult != 0) {
                    AuthRunnable.authToken = null;
                    return null;
                }
            }
            // Runs with either the cached token or the one just obtained.
            Vector<Category> tvCategories = StalkerProtocol.getChannelGenreList(AuthRunnable.portalMac, AuthRunnable.currentHost(), AuthRunnable.authToken);
            // An empty list adds nothing. onPostExecute still builds the grid from whatever
            // AppState already holds.
            if (!tvCategories.isEmpty()) {
                AppState.addCategories(tvCategories, TvCatActivity.this);
            }
            // The result is always null, and onPostExecute ignores it.
            return null;
        }

        /**
         * Runs on the UI thread after doInBackground, so the grid is changed here and not in the
         * background.
         */
        public void onPostExecute(String message) {
            try {
                TvCatActivity.this.categoryAdapter = new CategoryLockAdapter(TvCatActivity.this, AppState.getCategoryNames());
                TvCatActivity.this.categoryGrid.setAdapter(TvCatActivity.this.categoryAdapter);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tv_cat);
        try {
            this.topLayout = findViewById(R.id.top_relative_layout);
            Glide.with(this).load(Integer.valueOf(R.drawable.back15)).into(new CustomTarget() {
                @Override
                public void onResourceReady(Object resource, Transition transition) {
                    TvCatActivity.this.topLayout.setBackground((Drawable) resource);
                }

                @Override
                public void onLoadStarted(Drawable drawable) {
                    TvCatActivity.this.topLayout.setBackgroundColor(ContextCompat.getColor(TvCatActivity.this, R.color.colorSettingBackground));
                }

                @Override
                public void onLoadFailed(Drawable drawable) {
                    TvCatActivity.this.topLayout.setBackgroundColor(ContextCompat.getColor(TvCatActivity.this, R.color.colorSettingBackground));
                }

                @Override
                public void onLoadCleared(Drawable drawable) {
                }
            });
        } catch (Exception e) {
            this.topLayout.setBackgroundColor(ContextCompat.getColor(this, R.color.colorSettingBackground));
            e.printStackTrace();
        }
        // The shared static lists are emptied before the load task starts, because the task fills
        // them and the grid and title both read them.
        AppState.channels.clear();
        AppState.categories.clear();
        Category.clearAll();
        Channel.clearAll();
        AppState.censoredByCategoryTitle.clear();
        this.titleText = (TextView) findViewById(R.id.live_tv_cat);
        this.categoryGrid = (GridView) findViewById(R.id.tv_cat_gridview);
        // Fires when focus moves between cells, for example with a D-pad. The position indexes the
        // same name list the adapter was built from.
        this.categoryGrid.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> adapterView, View view, int pos, long id) {
                try {
                    AppState.getCategoryNames();
                    if (!AppState.getCategoryNames().isEmpty()) {
                        // An empty list leaves the title unchanged. An out-of-range position
                        // throws and is only printed by the catch below.
                        TvCatActivity.this.titleText.setText("TV - Categories - " + (AppState.getCategoryNames().get(pos)));
                    }
                } catch (Exception e) {
                    try {
                        e.printStackTrace();
                    } catch (Exception e2) {
                        e2.printStackTrace();
                    }
                }
            }

            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        this.categoryGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> av, View v, int pos, long id) {
                try {
                    // The preference decides the player. "liveandroidplayer" is the default when
                    // nothing is stored, and values are compared ignoring case. A value that
                    // matches neither name starts nothing.
                    String selected_player = TvCatActivity.this.getSharedPreferences("liveplayerPreferences", Context.MODE_PRIVATE).getString("liveappplayer", "liveandroidplayer");
                    if (selected_player.equalsIgnoreCase("liveandroidplayer")) {
                        Log.d("TvCatActivity", ": Android Player");
                        TextView textView = (TextView) v.findViewById(R.id.cat_name);
                        // Both player screens get the same two extras: the grid position as catPos
                        // and the category name as catName.
                        Intent new_activity_intent = new Intent(TvCatActivity.this, ChannelsNewActivity5.class);
                        new_activity_intent.putExtra("catPos", pos);
                        // The name is read from the clicked cell's cat_name view, not from
                        // AppState.
                        new_activity_intent.putExtra("catName", textView.getText().toString());
                        TvCatActivity.this.startActivity(new_activity_intent);
                    } else if (selected_player.equalsIgnoreCase("liveexoplayer")) {
                        Log.d("TvCatActivity", ": EXO Player");
                        TextView textView2 = (TextView) v.findViewById(R.id.cat_name);
                        Intent new_activity_intent2 = new Intent(TvCatActivity.this, ExoSmartTvPlayerActivity.class);
                        new_activity_intent2.putExtra("catPos", pos);
                        new_activity_intent2.putExtra("catName", textView2.getText().toString());
                        TvCatActivity.this.startActivity(new_activity_intent2);
                    } else if (!selected_player.equalsIgnoreCase("liveexoplayer")) {
                    } else {
                        Log.d("TvCatActivity", ": EXO Player");
                        TextView textView3 = (TextView) v.findViewById(R.id.cat_name);
                        Intent new_activity_intent3 = new Intent(TvCatActivity.this, ExoSmartTvPlayerActivity.class);
                        new_activity_intent3.putExtra("catPos", pos);
                        new_activity_intent3.putExtra("catName", textView3.getText().toString());
                        TvCatActivity.this.startActivity(new_activity_intent3);
                    }
                } catch (Exception ex2) {
                    ex2.printStackTrace();
                }
            }
        });
        // The empty argument array is passed only to satisfy execute. doInBackground does not read
        // its parameters.
        new CategoryLoadTask(this).execute(new String[0]);
    }
}

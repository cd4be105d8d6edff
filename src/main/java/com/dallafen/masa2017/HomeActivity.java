/*
 * Builds the launcher's home screen and sends each tile to the screen that fits the active server
 * kind and the stored display preferences. onCreate picks one of three layouts and a wallpaper
 * from preferences, wires the tiles, and shows the network state; onClick and openLiveTv then read
 * AppConstants.serverType together with per-feature preference files to choose an activity.
 * screenWidth, screenHeight and networkIcon are static so other code can reach them. A
 * connectivity receiver calls the static onNetworkChanged, which works only while networkIcon is
 * set between onCreate and onDestroy. An optional chain of Volley requests looks up the public
 * address when a look-up address is stored.
 */
package com.dallafen.masa2017;

import android.app.Activity;
import android.app.UiModeManager;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import app.network.VolleyRequests;
import app.ui.AppConstants;
import app.ui.AppListFragment;
import app.ui.HomeBackgroundTarget;
import app.ui.HomeCallback;
import app.ui.HomeErrorListener;
import app.ui.HomeFirstFocusZoomListener;
import app.ui.HomeFocusAnimator2;
import app.ui.HomeSecondFocusZoomListener;
import app.ui.HomeSeriesFocusAnimator;
import app.ui.HomeVolleyRequest;
import app.ui.NetworkTypeUtil;
import app.ui.PublicIpErrorListener;
import app.ui.PublicIpResponseHandler;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.StringRequest;
import com.bumptech.glide.Glide;

import java.util.HashMap;

/**
 * Main menu: one tile per part of the app. A tile opens the screen of the active server's kind
 * and of the settings that choose screens (README, Routes).
 */
public class HomeActivity extends AppCompatActivity implements View.OnClickListener {

    // screen size in dp, set when the home screen is created
    public static int screenWidth;
    public static int screenHeight;
    // network indicator of the home screen, null while no home screen exists
    public static ImageView networkIcon;

    public HashMap<String, String> requestParams;
    public View backgroundLayout;
    public View tilesLayout;
    public View tvLayout;
    public View moviesLayout;
    public View seriesLayout;
    public View radioLayout;
    public View appsLayout;
    public View settingsLayout;
    public View serversLayout;
    public View appsPanel;
    /**
     * Kept so onDestroy can unregister the same receiver instance that onCreate registered.
     */
    public NetworkChangeReceiver networkReceiver;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        // Dividing pixels by density gives dp, and the cast truncates: 1920 px at density 2.0
        // gives 960, and 1366 px at density 1.5 gives 910 (910.67 truncated).
        screenWidth = (int) (displayMetrics.widthPixels / displayMetrics.density);
        screenHeight = (int) (displayMetrics.heightPixels / displayMetrics.density);

        // main screen chosen in the settings (ChangeMainScreenFragment)
        String mainScreen = getSharedPreferences("MainScreenPreferences", MODE_PRIVATE).getString("stbmainscreen", "");
        // A missing preference reads as the empty default, so it falls through to the standard
        // activity_home layout, as does any value other than the two named ones.
        if (mainScreen.equals("stbmainscreenitalic")) {
            setContentView(R.layout.activity_home_italic);
        } else if (mainScreen.equals("stbmainscreengrid")) {
            setContentView(R.layout.activity_home_grid);
        } else {
            setContentView(R.layout.activity_home);
        }
        hideSystemUi(this);

        // wallpaper chosen in the settings (WallpaperFragment stores the drawable name)
        backgroundLayout = findViewById(R.id.top_relative_layout);
        String background = getSharedPreferences("backgroundPref", MODE_PRIVATE).getString("backgroundis", "back111");
        // getIdentifier returns 0 when no drawable has that name, so a stale or unknown stored
        // name still gets the back111 wallpaper on the next line.
        int backgroundId = getResources().getIdentifier(background, "drawable", getPackageName());
        new BackgroundLoader(this).load(backgroundId != 0 ? backgroundId : R.drawable.back111);

        tilesLayout = findViewById(R.id.home_tiles);
        tvLayout = findViewById(R.id.tv_layout);
        moviesLayout = findViewById(R.id.movies_layout);
        seriesLayout = findViewById(R.id.series_layout);
        radioLayout = findViewById(R.id.radio_layout);
        appsLayout = findViewById(R.id.apps_layout);
        settingsLayout = findViewById(R.id.settings_layout);
        serversLayout = findViewById(R.id.servers_layout);
        appsPanel = findViewById(R.id.apps_panel);

        // Only four of the seven tiles get a focus animation listener here; the series, radio and
        // servers tiles have focus handling from their layouts alone.
        tvLayout.setOnFocusChangeListener(new HomeFirstFocusZoomListener(this));
        moviesLayout.setOnFocusChangeListener(new HomeSecondFocusZoomListener(this));
        appsLayout.setOnFocusChangeListener(new HomeFocusAnimator2(this));
        settingsLayout.setOnFocusChangeListener(new HomeSeriesFocusAnimator(this));

        // All seven tiles share this activity as click listener, and onClick tells them apart by
        // view id.
        tvLayout.setOnClickListener(this);
        moviesLayout.setOnClickListener(this);
        seriesLayout.setOnClickListener(this);
        radioLayout.setOnClickListener(this);
        appsLayout.setOnClickListener(this);
        settingsLayout.setOnClickListener(this);
        serversLayout.setOnClickListener(this);
        // Gives D-pad navigation a starting point on the Live TV tile.
        tvLayout.requestFocus();

        networkIcon = (ImageView) findViewById(R.id.net_iv);
        // Sets the icon once right away, so it is correct before the first connectivity broadcast
        // arrives.
        onNetworkChanged();
        networkReceiver = new NetworkChangeReceiver();
        // The registration must be matched by the unregisterReceiver call in onDestroy.
        registerReceiver(networkReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));

        // the public address look-up runs only when its address is set
        String publicIpUrl = getSharedPreferences("Preferences", MODE_PRIVATE).getString("publicipurl", "");
        // The empty default means the look-up is skipped when the preference was never stored.
        if (!publicIpUrl.isEmpty()) {
            startPublicIpLookup(this, publicIpUrl);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        hideSystemUi(this);
    }

    @Override
    public void onDestroy() {
        // networkIcon is cleared after unregistering, so a later static onNetworkChanged call
        // returns early instead of touching a view of a destroyed screen.
        unregisterReceiver(networkReceiver);
        networkIcon = null;
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_layout:
                openLiveTv();
                break;
            case R.id.movies_layout:
                // serverType is compared exactly and case-sensitively; with any other value, for
                // example before a login has set it, the Movies tile does nothing.
                if (AppConstants.serverType.equals("M3U")) {
                    startActivity(new Intent(this, MoviesOneRunTimeActivity.class));
                } else if (AppConstants.serverType.equals("stalker")) {
                    // a portal's movie browser by the VOD style (VodStyleOptionsFragment)
                    String vodStyle = getSharedPreferences("vodPreferences", MODE_PRIVATE).getString("vodstyle", "vodclassicstyle");
                    // "vodgridstyle" opens MoviesGridActivity, "vodnewgridstyle" opens
                    // MoviesNewGridActivity, and anything else, including the default
                    // "vodclassicstyle", opens MoviesActivity.
                    startActivity(new Intent(this, vodStyle.equals("vodgridstyle") ? MoviesGridActivity.class
                            : vodStyle.equals("vodnewgridstyle") ? MoviesNewGridActivity.class : MoviesActivity.class));
                }
                break;
            case R.id.apps_layout:
                openApps();
                break;
            case R.id.settings_layout:
                startActivity(new Intent(this, SettingActivity.class));
                break;
            case R.id.servers_layout:
                // The servers tile opens SettingsActivity, the server screen that SplashActivity
                // also opens, while the settings tile opens the different SettingActivity.
                startActivity(new Intent(this, SettingsActivity.class));
                break;
            case R.id.series_layout:
                // a portal's series browser by the VOD style (VodStyleOptionsFragment)
                if (AppConstants.serverType.equals("stalker")) {
                    String vodStyle = getSharedPreferences("vodPreferences", MODE_PRIVATE).getString("vodstyle", "vodclassicstyle");
                    // Uses the same style-to-screen mapping as the Movies tile, with the series
                    // activities in its place.
                    startActivity(new Intent(this, vodStyle.equals("vodgridstyle") ? TvSeriesGridActivity.class
                            : vodStyle.equals("vodnewgridstyle") ? TvSeriesNewGridActivity.class : TvSeriesActivity.class));
                } else if (AppConstants.serverType.equals("M3U")) {
                    // a player-API account's series browser
                    startActivity(new Intent(this, TvSeriesOneRunTimeActivity.class));
                }
                break;
            case R.id.radio_layout:
                // the radio screen reads the active server's kind itself (portal or player API)
                startActivity(new Intent(this, RadioPlayerActivity.class));
                break;
        }
    }

    // Live TV by the server kind, the live player and the live screen style (settings)
    public void openLiveTv() {
        // Defaults apply when the settings were never saved: the Android player and the smart
        // style.
        String player = getSharedPreferences("liveplayerPreferences", MODE_PRIVATE).getString("liveappplayer", "liveandroidplayer");
        String style = getSharedPreferences("livetvPreferences", MODE_PRIVATE).getString("tvlivestyle", "tvsmartstyle");
        boolean tv = isTvMode((UiModeManager) getSystemService(UI_MODE_SERVICE), getResources().getDisplayMetrics().densityDpi);
        boolean exo = player.equals("liveexoplayer");
        // For M3U, only style and player matter. With the defaults ("tvsmartstyle", Android
        // player) it opens XIjkPlayerM3uActivity; with "liveexoplayer" it opens
        // XExoPlayerM3UActivity. The tv flag is not read here.
        if (AppConstants.serverType.equals("M3U")) {
            if (style.equals("tvclassicstyle")) {
                startActivity(new Intent(this, exo ? ExoMobileChannelsActivity.class : IjkClassicTvPlayerActivity.class));
            } else {
                startActivity(new Intent(this, exo ? XExoPlayerM3UActivity.class : XIjkPlayerM3uActivity.class));
            }
        } else if (AppConstants.serverType.equals("stalker") && exo) {
            // a tablet or a phone has the touch screen; a television the style chosen
            if (!tv) {
                startActivity(new Intent(this, XExoPlayerActivity.class));
            } else if (style.equals("tvclassicstyle")) {
                startActivity(new Intent(this, ExoClassicTvPlayerActivity.class));
            } else if (style.equals("tvgridstyle")) {
                startActivity(new Intent(this, ExoGridTvPlayerActivity.class));
            } else {
                startActivity(new Intent(this, TvCatActivity.class));
            }
        } else if (AppConstants.serverType.equals("stalker")) {
            // the android player: a phone has its own screen, a tablet its own classic style
            if (!tv && !getResources().getBoolean(R.bool.isTablet)) {
                startActivity(new Intent(this, ChannelsNewActivity4.class));
            } else if (style.equals("tvclassicstyle")) {
                startActivity(new Intent(this, tv ? ChannelsFormulerActivity.class : ChannelsNewActivity2.class));
            } else if (style.equals("tvgridstyle")) {
                startActivity(new Intent(this, ChannelsNewActivity3.class));
            } else {
                startActivity(new Intent(this, TvCatActivity.class));
            }
        }
    }

    // the system apps grid is shown over the tiles
    public void openApps() {
        // The tiles are hidden and the panel is shown; onBackPressed reverses both steps.
        tilesLayout.setVisibility(View.GONE);
        appsPanel.setVisibility(View.VISIBLE);
        // replace swaps in a fresh AppListFragment on each open instead of stacking them. Nothing
        // is added to the back stack, so onBackPressed has to remove it.
        getSupportFragmentManager().beginTransaction().replace(R.id.apps_container, new AppListFragment()).commit();
    }

    @Override
    public void onBackPressed() {
        // Back first closes the apps panel, and only when the panel is hidden does the default
        // behaviour leave the screen.
        if (appsPanel.getVisibility() == View.VISIBLE) {
            Fragment appList = getSupportFragmentManager().findFragmentById(R.id.apps_container);
            if (appList != null) {
                getSupportFragmentManager().beginTransaction().remove(appList).commit();
            }
            appsPanel.setVisibility(View.GONE);
            tilesLayout.setVisibility(View.VISIBLE);
            // Returns focus to the Apps tile that opened the panel, so D-pad navigation resumes
            // from there.
            appsLayout.requestFocus();
            return;
        }
        super.onBackPressed();
    }

    /**
     * Full screen without status and navigation bars; they come back on a swipe and hide again.
     */
    public static void hideSystemUi(Activity activity) {
        // The LAYOUT_ flags lay the content out as if the bars were absent, so it does not jump
        // when they appear. IMMERSIVE_STICKY lets a swipe show them briefly without clearing the
        // hidden state.
        activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }

    // a television: the UI mode says so, or the screen has the TV density
    public static boolean isTvMode(UiModeManager uiModeManager, int densityDpi) {
        return uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION
                || densityDpi == DisplayMetrics.DENSITY_TV;
    }

    // called by NetworkChangeReceiver on every connectivity broadcast
    public static void onNetworkChanged() {
        if (networkIcon == null) {
            return;
        }
        // The comparison ignores case; any other type, including an empty one, shows the
        // no-network icon.
        String networkType = NetworkTypeUtil.getNetworkType(networkIcon.getContext());
        if (networkType.equalsIgnoreCase("wifi")) {
            networkIcon.setImageResource(R.drawable.wifi_net);
        } else if (networkType.equalsIgnoreCase("eth")) {
            networkIcon.setImageResource(R.drawable.ethernet_net);
        } else {
            networkIcon.setImageResource(R.drawable.nonetwork);
        }
    }

    // the reply (the bare address) goes to PublicIpResponseHandler, which asks for the location
    public static void startPublicIpLookup(HomeActivity activity, String url) {
        // Each look-up gets its own queue from VolleyRequests.newQueue.
        RequestQueue queue = VolleyRequests.newQueue(activity);
        StringRequest request = new StringRequest(Request.Method.GET, url, new PublicIpResponseHandler(activity), new PublicIpErrorListener(activity));
        // Caching is turned off so every start asks the server again rather than reusing a stored
        // reply.
        request.setShouldCache(false);
        queue.add(request);
    }

    public static void fetchGeoLocation(HomeActivity activity, String url) {
        RequestQueue queue = VolleyRequests.newQueue(activity);
        // The callback and the error listener both receive the activity so they can act on this
        // screen when the reply arrives.
        HomeVolleyRequest request = new HomeVolleyRequest(activity, Request.Method.GET, url, new HomeCallback(activity), new HomeErrorListener(activity));
        request.setShouldCache(false);
        queue.add(request);
    }

    // loads the wallpaper into backgroundLayout through HomeBackgroundTarget
    public class BackgroundLoader {
        public HomeActivity homeActivity;

        public BackgroundLoader(HomeActivity homeActivity) {
            this.homeActivity = homeActivity;
        }

        /**
         * The id is boxed so Glide treats it as a resource id. The target receives the loader, not
         * the activity, and reaches the screen through homeActivity.
         */
        public void load(int drawableId) {
            Glide.with(homeActivity).load(Integer.valueOf(drawableId)).into(new HomeBackgroundTarget(this));
        }
    }
}

/*
 * Builds the settings screen: a menu of text entries on one side and a frame on the other, where
 * one settings fragment is shown at a time. onCreate reads the display metrics, picks one of three
 * layouts, sets up the window and background, and asks for storage permission when it is missing.
 * It then wires every menu entry to this activity's onClick and opens the Network panel. onClick
 * swaps in the fragment for the entry that was clicked and updates the heading. onKeyDown counts
 * presses of the menu key to refresh the stored version name.
 */
package com.dallafen.masa2017;

import android.app.ActionBar;
import android.app.UiModeManager;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.categorysort.CategorySortFragment;
import app.ui.AppConstants;
import app.ui.AppInfoFragment;
import app.ui.AllSettingsFragment;
import app.ui.ChangeMainScreenFragment;
import app.ui.ClearCacheFragment;
import app.ui.HideCatFragment;
import app.ui.HwInfoFragment;
import app.ui.LivePlayerOptionsFragment;
import app.ui.LiveScreenOptionsFragment;
import app.ui.LogoutFragment;
import app.ui.NetworkFragment;
import app.ui.ParentalControlFragment;
import app.ui.StbModelFragment;
import app.ui.UpdateFragment;
import app.ui.VodPlayerChooserFragment;
import app.ui.VodStyleOptionsFragment;
import app.ui.WallpaperFragment;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentTransaction;
import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;


/**
 * Acts as its own click listener, so all menu entries share the one onClick dispatcher below and
 * are told apart only by view id.
 */
public class SettingActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Filled once in onCreate from the default display. Its densityDpi feeds the TV-mode check
     * that picks the layout, and all its values are logged.
     */
    public DisplayMetrics displayMetrics;
    /**
     * Heading that names the open panel. findViewById returns null when the inflated layout has no
     * current_option view, which is why every write to it is guarded.
     */
    public TextView currentOptionText;
    /**
     * Menu entries kept as fields only so their click listeners can be set. Five further entries
     * are looked up and wired without fields.
     */
    public TextView wifiText, updateText, appInfoText, clearCacheText, vodPlayerText, allSettingsText, livePlayerText, manageCatText, backgroundText, parentalControlText, userAccountText, sortCatText;
    public RelativeLayout topLayout;
    public Button updateButton;
    /**
     * Read from the R.bool.isTablet resource, so its value follows the resource qualifiers of the
     * device. It decides the window setup and, when the TV check fails, the layout.
     */
    public boolean isTablet;
    /**
     * Counts presses of the menu key. Between key events it stays in 0..3, because it is reset at
     * 4. A new activity instance starts again at 0.
     */
    public int menuPressCount = 0;

    /**
     * Order matters here: the metrics must be read before setContentView, because the layout
     * choice depends on densityDpi, and every view lookup after that runs against whichever layout
     * was chosen.
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.isTablet = getResources().getBoolean(R.bool.isTablet);
        this.displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(this.displayMetrics);
        Log.d("SettingActivity", "onCreate: " + this.isTablet + " " + this.displayMetrics.densityDpi + " " + this.displayMetrics.density + " " + this.displayMetrics.widthPixels + " " + this.displayMetrics.heightPixels);
        // TV mode wins over the tablet flag. For example, a phone where isTvMode returns false and
        // isTablet is false gets activity_mainsettings_mobile, and a tablet that is not in TV mode
        // gets activity_mainsettings.
        setContentView(HomeActivity.isTvMode((UiModeManager) getSystemService("uimode"), this.displayMetrics.densityDpi) ? R.layout.activity_mainsettings_tv : this.isTablet ? R.layout.activity_mainsettings : R.layout.activity_mainsettings_mobile);
        ActionBar actionBar;
        if (this.isTablet) {
            // 128 is WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON and 1024 is FLAG_FULLSCREEN.
            getWindow().addFlags(128);
            getWindow().addFlags(1024);
            getWindow().getDecorView().setSystemUiVisibility(8);
            // getActionBar returns the framework action bar, not the AppCompat one, and it can be
            // null under a theme without one, hence the check.
            actionBar = getActionBar();
            if (actionBar != null) {
                actionBar.hide();
            }
            HomeActivity.hideSystemUi(this);
        } else {
            // This branch depends only on isTablet, not on the TV check above. A device without
            // the tablet flag keeps the screen on and goes fullscreen, but its system bars are not
            // hidden.
            getWindow().addFlags(1024);
            getWindow().addFlags(128);
        }
        try {
            // Looked up before the load starts, because every Glide callback below writes into
            // this view.
            this.topLayout = findViewById(R.id.top_relative_layout);
            ((RequestBuilder) ((RequestBuilder) Glide.with(this).load(Integer.valueOf(R.drawable.back112)).skipMemoryCache(true)).diskCacheStrategy(DiskCacheStrategy.NONE)).into(new CustomTarget() {
                @Override
                public void onResourceReady(Object resource, Transition transition) {
                    // Loading a drawable resource id gives a Drawable, so the cast matches what
                    // Glide delivers here.
                    SettingActivity.this.topLayout.setBackground((Drawable) resource);
                }

                @Override
                public void onLoadStarted(Drawable drawable) {
                    // Fills the layout with the plain settings colour while decoding runs, so it
                    // is not blank in the meantime.
                    SettingActivity.this.topLayout.setBackgroundColor(ContextCompat.getColor(SettingActivity.this, R.color.colorSettingBackground));
                }

                @Override
                public void onLoadFailed(Drawable drawable) {
                    // On failure the plain colour from onLoadStarted stays as the final
                    // background.
                    SettingActivity.this.topLayout.setBackgroundColor(ContextCompat.getColor(SettingActivity.this, R.color.colorSettingBackground));
                }

                @Override
                public void onLoadCleared(Drawable drawable) {
                }
            });
        } catch (Exception e) {
            // Falls back to the same plain colour used by the callbacks.
            this.topLayout.setBackgroundColor(ContextCompat.getColor(this, R.color.colorSettingBackground));
            e.printStackTrace();
        }
        // success stays true only if every listed permission is granted. The loop stops at the
        // first one that is not.
        String[] permissions = {"android.permission.WRITE_EXTERNAL_STORAGE"};
        boolean success = true;
        for (String permission : permissions) {
            // 0 is PackageManager.PERMISSION_GRANTED, so any other value counts as not granted.
            if (checkCallingOrSelfPermission(permission) != 0) {
                success = false;
                break;
            }
        }
        if (!success) {
            String[] permissions2 = {"android.permission.WRITE_EXTERNAL_STORAGE"};
            // Runtime permission requests and Activity.requestPermissions exist only from API 23.
            // Below that, nothing is requested here.
            if (Build.VERSION.SDK_INT >= 23) {
                // 4123 is the request code that comes back with the result callback.
                requestPermissions(permissions2, 4123);
            }
        }
        // Each of these ids must exist in whichever of the three layouts was inflated. Unlike
        // currentOptionText, they are used below with no null check.
        this.wifiText = findViewById(R.id.wifi_tv);
        this.updateText = findViewById(R.id.update_tv);
        this.appInfoText = findViewById(R.id.appinfo_tv);
        this.clearCacheText = findViewById(R.id.clearcache_tv);
        this.vodPlayerText = findViewById(R.id.stbplayer_tv);
        this.allSettingsText = findViewById(R.id.allsettings_tv);
        this.manageCatText = findViewById(R.id.manage_cat_tv);
        this.parentalControlText = findViewById(R.id.parental_control_tv);
        this.backgroundText = findViewById(R.id.stb_background);
        this.livePlayerText = findViewById(R.id.stbplayer_live);
        this.userAccountText = findViewById(R.id.user_account_tv);
        this.sortCatText = findViewById(R.id.sort_cat_tv);
        this.currentOptionText = findViewById(R.id.current_option);
        this.wifiText.setOnClickListener(this);
        this.updateText.setOnClickListener(this);
        this.appInfoText.setOnClickListener(this);
        this.clearCacheText.setOnClickListener(this);
        this.vodPlayerText.setOnClickListener(this);
        this.allSettingsText.setOnClickListener(this);
        this.manageCatText.setOnClickListener(this);
        this.parentalControlText.setOnClickListener(this);
        this.backgroundText.setOnClickListener(this);
        this.livePlayerText.setOnClickListener(this);
        this.userAccountText.setOnClickListener(this);
        this.sortCatText.setOnClickListener(this);
        // These five entries are registered without fields. Together with the twelve above, that
        // makes seventeen views, and each has its own case in onClick.
        findViewById(R.id.live_options_tv).setOnClickListener(this);
        findViewById(R.id.main_screen_options_tv).setOnClickListener(this);
        findViewById(R.id.stbhw_tv).setOnClickListener(this);
        findViewById(R.id.stbmodel_tv).setOnClickListener(this);
        findViewById(R.id.vod_options_tv).setOnClickListener(this);
        // Pressing down on the All Settings entry moves focus to the Network entry instead of the
        // view that focus search would pick.
        this.allSettingsText.setNextFocusDownId(R.id.wifi_tv);
        this.updateButton = (Button) findViewById(R.id.firebase_update_button);
        // The update button is hidden as soon as the layout is bound.
        this.updateButton.setVisibility(View.GONE);
        InputMethodManager mgr = (InputMethodManager) getSystemService("input_method");
        InputMethodManager mgr2 = (InputMethodManager) getSystemService("input_method");
        // Shows the Network panel at start, with the same fragment and heading as the wifi_tv case
        // in onClick.
        NetworkFragment networkFragment = new NetworkFragment();
        FragmentTransaction networkManager = getSupportFragmentManager().beginTransaction();
        networkManager.replace(R.id.settings_frame_container, networkFragment);
        networkManager.commit();
        if (this.currentOptionText != null) {
            this.currentOptionText.setText("Network");
        }
    }

    /**
     * Each case creates a new fragment and replaces whatever is in settings_frame_container.
     * Nothing is added to the back stack, so Back leaves the activity instead of stepping through
     * earlier panels. A second click on the same entry rebuilds that panel from scratch.
     */
    public void onClick(View view) {
        try {
            // Only the seventeen registered ids are handled. Any other view falls to default and
            // nothing changes.
            switch (view.getId()) {
                case R.id.allsettings_tv:
                    // Each case has its own try, so a failure only prints a stack trace and leaves
                    // the previous panel showing.
                    try {
                        AllSettingsFragment allSettingsFragment = new AllSettingsFragment();
                        FragmentTransaction allSettingsManager = getSupportFragmentManager().beginTransaction();
                        allSettingsManager.replace(R.id.settings_frame_container, allSettingsFragment);
                        // commit only schedules the swap, so the fragment is attached on a later
                        // pass of the main thread. A commit after the activity state is saved
                        // throws IllegalStateException, which the catch below prints.
                        allSettingsManager.commit();
                        // Both paths return. The guard only skips the heading when the layout has
                        // no current_option view.
                        if (this.currentOptionText != null) {
                            this.currentOptionText.setText("All Settings");
                            return;
                        }
                        return;
                    } catch (Exception e) {
                        e.printStackTrace();
                        return;
                    }
                case R.id.appinfo_tv:
                    try {
                        AppInfoFragment appInfoFragment = new AppInfoFragment();
                        FragmentTransaction appInfoManager = getSupportFragmentManager().beginTransaction();
                        appInfoManager.replace(R.id.settings_frame_container, appInfoFragment);
                        appInfoManager.commit();
                        if (this.currentOptionText != null) {
                            this.currentOptionText.setText("Application Info");
                            return;
                        }
                        return;
                    } catch (Exception e) {
                        e.printStackTrace();
                        return;
                    }
                case R.id.clearcache_tv:
                    try {
                        ClearCacheFragment clearCacheFragment = new ClearCacheFragment();
                        FragmentTransaction clearCacheManager = getSupportFragmentManager().beginTransaction();
                        clearCacheManager.replace(R.id.settings_frame_container, clearCacheFragment);
                        clearCacheManager.commit();
                        if (this.currentOptionText != null) {
                            this.currentOptionText.setText("Clear Application Cache");
                            return;
                        }
                        return;
                    } catch (Exception e) {
                        e.printStackTrace();
                        return;
                    }
                case R.id.live_options_tv:
                    try {
                        LiveScreenOptionsFragment liveScreenOptionsFragment = new LiveScreenOptionsFragment();
                        FragmentTransaction liveScreenManager = getSupportFragmentManager().beginTransaction();
                        liveScreenManager.replace(R.id.settings_frame_container, liveScreenOptionsFragment);
                        liveScreenManager.commit();
                        if (this.currentOptionText != null) {
                            this.currentOptionText.setText("LIVE Screen Options");
                            return;
                        }
                        return;
                    } catch (Exception e) {
                        e.printStackTrace();
                        return;
                    }
                case R.id.main_screen_options_tv:
                    try {
                        ChangeMainScreenFragment mainScreenFragment = new ChangeMainScreenFragment();
                        FragmentTransaction mainScreenManager = getSupportFragmentManager().beginTransaction();
                        mainScreenManager.replace(R.id.settings_frame_container, mainScreenFragment);
                        mainScreenManager.commit();
                        if (this.currentOptionText != null) {
                            this.currentOptionText.setText("Main Screen Options");
                            return;
                        }
                        return;
                    } catch (Exception e) {
                        e.printStackTrace();
                        return;
                    }
                // The manage_cat_tv entry opens the fragment that hides categories, titled "Manage
                // Categories".
                case R.id.manage_cat_tv:
                    try {
                        HideCatFragment hideCategoryFragment = new HideCatFragment();
                        FragmentTransaction hideCategoryManager = getSupportFragmentManager().beginTransaction();
                        hideCategoryManager.replace(R.id.settings_frame_container, hideCategoryFragment);
                        hideCategoryManager.commit();
                        if (this.currentOptionText != null) {
                            this.currentOptionText.setText("Manage Categories");
                            return;
                        }
                        return;
                    } catch (Exception e) {
                        e.printStackTrace();
                        return;
                    }
                case R.id.parental_control_tv:
                    try {
                        ParentalControlFragment parentalControlFragment = new ParentalControlFragment();
                        FragmentTransaction parentalControlManager = getSupportFragmentManager().beginTransaction();
                        parentalControlManager.replace(R.id.settings_frame_container, parentalControlFragment);
                        parentalControlManager.commit();
                        if (this.currentOptionText != null) {
                            this.currentOptionText.setText("Parental Control");
                            return;
                        }
                        return;
                    } catch (Exception e) {
                        e.printStackTrace();
                        return;
                    }
                case R.id.sort_cat_tv:
                    try {
                        CategorySortFragment categorySortFragment = new CategorySortFragment();
                        FragmentTransaction categorySortManager = getSupportFragmentManager().beginTransaction();
                        categorySortManager.replace(R.id.settings_frame_container, categorySortFragment);
                        categorySortManager.commit();
                        if (this.currentOptionText != null) {
                            this.currentOptionText.setText("Sort Categories");
                            return;
                        }
                        return;
                    } catch (Exception e) {
                        e.printStackTrace();
                        return;
                    }
                // The stb_background entry opens the wallpaper picker.
                case R.id.stb_background:
                    try {
                        WallpaperFragment wallpaperFragment = new WallpaperFragment();
                        FragmentTransaction wallpaperManager = getSupportFragmentManager().beginTransaction();
                        wallpaperManager.replace(R.id.settings_frame_container, wallpaperFragment);
                        wallpaperManager.commit();
                        if (this.currentOptionText != null) {
                            this.currentOptionText.setText("Change STB Background");
                            return;
                        }
                        return;
                    } catch (Exception e) {
                        e.printStackTrace();
                        return;
                    }
                case R.id.stbhw_tv:
                    try {
                        HwInfoFragment hwInfoFragment = new HwInfoFragment();
                        FragmentTransaction hwinfoManager = getSupportFragmentManager().beginTransaction();
                        hwinfoManager.replace(R.id.settings_frame_container, hwInfoFragment);
                        hwinfoManager.commit();
                        if (this.currentOptionText != null) {
                            this.currentOptionText.setText("STB Hardware");
                            return;
                        }
                        return;
                    } catch (Exception e) {
                        e.printStackTrace();
                        return;
                    }
                case R.id.stbmodel_tv:
                    try {
                        StbModelFragment stbModelFragment = new StbModelFragment();
                        FragmentTransaction stbModelManager = getSupportFragmentManager().beginTransaction();
                        stbModelManager.replace(R.id.settings_frame_container, stbModelFragment);
                        stbModelManager.commit();
                        if (this.currentOptionText != null) {
                            this.currentOptionText.setText("STB Model");
                            return;
                        }
                        return;
                    } catch (Exception e) {
                        e.printStackTrace();
                        return;
                    }
                // The ids do not name the panels. stbplayer_live opens the live player options,
                // and stbplayer_tv below opens the VOD player chooser.
                case R.id.stbplayer_live:
                    try {
                        LivePlayerOptionsFragment livePlayerOptionsFragment = new LivePlayerOptionsFragment();
                        FragmentTransaction livePlayerOptionsManager = getSupportFragmentManager().beginTransaction();
                        livePlayerOptionsManager.replace(R.id.settings_frame_container, livePlayerOptionsFragment);
                        livePlayerOptionsManager.commit();
                        if (this.currentOptionText != null) {
                            this.currentOptionText.setText("Choose Live Player");
                            return;
                        }
                        return;
                    } catch (Exception e) {
                        e.printStackTrace();
                        return;
                    }
                case R.id.stbplayer_tv:
                    try {
                        VodPlayerChooserFragment vodPlayerChooserFragment = new VodPlayerChooserFragment();
                        FragmentTransaction vodPlayerChooserManager = getSupportFragmentManager().beginTransaction();
                        vodPlayerChooserManager.replace(R.id.settings_frame_container, vodPlayerChooserFragment);
                        vodPlayerChooserManager.commit();
                        if (this.currentOptionText != null) {
                            this.currentOptionText.setText("Choose VOD Player");
                            return;
                        }
                        return;
                    } catch (Exception e) {
                        e.printStackTrace();
                        return;
                    }
                case R.id.update_tv:
                    try {
                        UpdateFragment updateFragment = new UpdateFragment();
                        FragmentTransaction updateManager = getSupportFragmentManager().beginTransaction();
                        updateManager.replace(R.id.settings_frame_container, updateFragment);
                        updateManager.commit();
                        if (this.currentOptionText != null) {
                            this.currentOptionText.setText("Check For Updates");
                            return;
                        }
                        return;
                    } catch (Exception e) {
                        e.printStackTrace();
                        return;
                    }
                // The user account entry shows LogoutFragment under the heading "User Account".
                case R.id.user_account_tv:
                    try {
                        LogoutFragment logoutFragmentactivity = new LogoutFragment();
                        FragmentTransaction logoutMangaer = getSupportFragmentManager().beginTransaction();
                        logoutMangaer.replace(R.id.settings_frame_container, logoutFragmentactivity);
                        logoutMangaer.commit();
                        if (this.currentOptionText != null) {
                            this.currentOptionText.setText("User Account");
                            return;
                        }
                        return;
                    } catch (Exception e) {
                        e.printStackTrace();
                        return;
                    }
                case R.id.vod_options_tv:
                    try {
                        VodStyleOptionsFragment vodStyleOptionsFragment = new VodStyleOptionsFragment();
                        FragmentTransaction vodStyleFragment = getSupportFragmentManager().beginTransaction();
                        vodStyleFragment.replace(R.id.settings_frame_container, vodStyleOptionsFragment);
                        vodStyleFragment.commit();
                        if (this.currentOptionText != null) {
                            this.currentOptionText.setText("VOD Screen Options");
                            return;
                        }
                        return;
                    } catch (Exception e) {
                        e.printStackTrace();
                        return;
                    }
                case R.id.wifi_tv:
                    try {
                        NetworkFragment networkFragment = new NetworkFragment();
                        FragmentTransaction networkManager = getSupportFragmentManager().beginTransaction();
                        networkManager.replace(R.id.settings_frame_container, networkFragment);
                        networkManager.commit();
                        if (this.currentOptionText != null) {
                            this.currentOptionText.setText("Network");
                            return;
                        }
                        return;
                    } catch (Exception e) {
                        e.printStackTrace();
                        return;
                    }
                default:
                    return;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Only the menu key is counted, and other keys pass straight through. The result of super is
     * always returned, so the press is never consumed here. Trace: presses one to three raise the
     * count to 3. The fourth makes it 4, resets it to 0 and reads the version.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Every fourth press of the menu key refreshes the cached version name.
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            try {
                this.menuPressCount++;
                if (this.menuPressCount == 4) {
                    this.menuPressCount = 0;
                    try {
                        // Reads versionName for this app's own package, with flags 0.
                        String verName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
                        // A null versionName leaves the earlier AppConstants.appVersion as it was.
                        // A NameNotFoundException is swallowed, with the same effect.
                        if (verName != null) {
                            AppConstants.appVersion = verName;
                        }
                    } catch (PackageManager.NameNotFoundException e) {
                    }
                }
            } catch (Exception e2) {
                e2.printStackTrace();
            }
        }
        return super.onKeyDown(keyCode, event);
    }
}

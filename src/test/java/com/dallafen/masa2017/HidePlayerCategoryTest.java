/*
 * Under Robolectric, hides the Sport live category of a player-API server and checks that the
 * category loader leaves it out. The test points the AppConstants globals at the StubServer, opens
 * Settings, gets past the parental PIN and unticks Sport in HideCatActivity. It then fetches the
 * server's raw get_live_categories reply over HTTP and hands it straight to
 * LiveStreamsResponseListener. Last, it reads the group names the listener left in the shared
 * static ChannelStore.channelGroups.
 */
package com.dallafen.masa2017;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import java.io.InputStream;
import java.net.URL;
import java.util.Scanner;
import java.util.Vector;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.ui.AppConstants;
import app.ui.ChannelStore;
import app.ui.LiveStreamsResponseListener;
import app.ui.model.ChannelGroup;
import stubs.launcher.Launch;
import stubs.server.StubServer;

/**
 * Hiding a live category of a player-API server (Settings → Hide categories) keeps it out of the
 * live groups that the login of that server loads (LiveStreamsResponseListener).
 */
@RunWith(RobolectricTestRunner.class)
public class HidePlayerCategoryTest {
    /**
     * Set inside the test and stopped in stop() after it.
     */
    StubServer server;

    @After
    public void stop() {
        server.stop();
    }

    @Test
    public void hiddenPlayerCategoryIsNotLoadedForTheLiveScreen() throws Exception {
        server = StubServer.start(0);
        Launch.reset(server);
        AppConstants.serverType = "M3U";
        // expiryDateKey and appKey both get the server's address, and the player-API path and the
        // category request below are built on it.
        AppConstants.expiryDateKey = "http://127.0.0.1:" + server.port;
        AppConstants.appKey = AppConstants.expiryDateKey;
        AppConstants.currentUsername = "demo";
        AppConstants.currentPassword = "demo";
        // Robolectric's shadow application grants the storage permission before Settings opens.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE");

        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class, new Intent()).setup().get();
        // The tile shows a PIN page in settings_frame_container, and sending 0000 there starts
        // HideCatActivity.
        settings.findViewById(R.id.manage_cat_tv).performClick();
        SettingActivityTest.idle();
        Fragment page = settings.getSupportFragmentManager().findFragmentById(R.id.settings_frame_container);
        ((EditText) page.getView().findViewById(R.id.parent_pass_et)).setText("0000");
        page.getView().findViewById(R.id.req_send_button).performClick();
        // Builds the activity that Settings started from its intent; setup() runs it through
        // create, start and resume.
        HideCatActivity screen = Robolectric.buildActivity(HideCatActivity.class, shadowOf(settings).getNextStartedActivity()).setup().get();
        SettingActivityTest.waitFor(() -> screen.liveAdapter != null);
        ListView list = screen.liveListView;
        // The row is looked up by name, so the test does not depend on the order of the
        // categories.
        int sport = screen.liveCategories.indexOf("Sport");
        View row = list.getAdapter().getView(sport, null, list);
        list.performItemClick(row, sport, sport);
        assertFalse(screen.tvCatCheckBox.isChecked());
        // The row view is built again from the adapter, so this check reads the stored state and
        // not the view that was clicked.
        assertFalse(((CheckBox) list.getAdapter().getView(sport, null, list).findViewById(R.id.cat_checkbox)).isChecked());

        InputStream in = new URL(AppConstants.expiryDateKey + AppConstants.xtreamPlayerApiPath + "?username=demo&password=demo&action=get_live_categories").openStream();
        // The \A delimiter makes the whole reply one token.
        String categories = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
        in.close();
        // The list is static and shared, so it is cleared first and only this call's groups are
        // counted.
        ChannelStore.channelGroups.clear();
        // The SettingsActivity is only built, with no lifecycle run, just to give the listener an
        // activity.
        new LiveStreamsResponseListener(Robolectric.buildActivity(SettingsActivity.class).get()).onResponse(categories);
        Vector<String> loaded = new Vector<String>();
        for (ChannelGroup group : ChannelStore.channelGroups) {
            loaded.add(group.name);
        }
        // Sport is gone and the other groups keep the server's order.
        assertEquals("[News, Movies, For adults]", loaded.toString());
    }
}

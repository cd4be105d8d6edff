/*
 * Drives the start-up screens through the Launch helpers. start launches an activity, follow
 * yields the activity the given one started or null when none was started, and idleUntil polls the
 * looper. Each test gets its own StubServer, whose base URL from Launch.reset builds the portal
 * and player-account addresses. Tests fill the account dialogs, press connect, and check which
 * screen follows, the toast text and the static AppConstants and ChannelStore state. Several then
 * start SplashActivity again to check that the saved account is used at the next start.
 */
package com.dallafen.masa2017;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.text.InputType;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.TextView;

import com.android.volley.RequestQueue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import app.database.PlayerServerDatabase;
import app.network.VolleyRequests;
import app.ui.AppConstants;
import app.ui.ChannelStore;
import stubs.launcher.Launch;
import stubs.server.StubServer;

/**
 * The start (Splash, the server screen, Home) against the local stand-in server, driven by the
 * launcher's host helpers (stubs/launcher).
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    StubServer server;
    /**
     * The server's root URL; portal addresses add /stalker_portal/c/ to it.
     */
    String base;

    @Before
    public void startServer() throws Exception {
        server = StubServer.start(0);
        base = Launch.reset(server);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    SettingsActivity freshStart() {
        // With no active server, the splash leads straight to SettingsActivity. Any other screen
        // makes this cast fail.
        return (SettingsActivity) Launch.follow(Launch.start(SplashActivity.class, null));
    }

    boolean toastShown(String text) {
        // Polls because the toast appears only once the network reply has been handled.
        return Launch.idleUntil(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void noServerOpensServerScreenWithMessage() {
        SettingsActivity screen = freshStart();
        assertEquals("noserver", screen.getIntent().getStringExtra("showMessage"));
        assertTrue(toastShown("Please check your portal address. And then try again."));
    }

    /** A password field shows dots, not the typed text. */
    static boolean masked(Dialog dialog, int field) {
        // Masking with TYPE_MASK_VARIATION drops the class and flag bits. For example,
        // TYPE_CLASS_TEXT | TYPE_TEXT_VARIATION_PASSWORD is 0x81, and masking leaves 0x80, which
        // matches.
        return (((EditText) dialog.findViewById(field)).getInputType() & InputType.TYPE_MASK_VARIATION) == InputType.TYPE_TEXT_VARIATION_PASSWORD;
    }

    @Test
    public void portalAddedWithDialogLogsInToHome() {
        SettingsActivity screen = freshStart();
        Dialog portal = Launch.enterPortal(screen, base + "/stalker_portal/c/", "demo", "demo");
        assertTrue(masked(portal, R.id.portal_password));
        portal.findViewById(R.id.button_connect).performClick();
        // follow returns HomeActivity only if the login succeeded and the server screen started
        // it.
        Activity home = Launch.follow(screen);
        assertEquals(HomeActivity.class, home.getClass());
        assertEquals("stalker", AppConstants.serverType);
        assertEquals(0, AppConstants.noSelectionIndex);
        assertTrue(ShadowToast.showedToast("Server is loaded Successfully..."));
        // the next start logs in to the active portal again and goes on to Home
        assertEquals(HomeActivity.class, Launch.follow(Launch.start(SplashActivity.class, null)).getClass());
    }

    @Test
    public void playerAccountWrongPasswordThenRightOne() {
        SettingsActivity screen = freshStart();
        // The wrong password is refused, but the account row is kept for the retry below.
        Launch.enterAccount(screen, base, "demo", "wrong").findViewById(R.id.button_connect).performClick();
        assertTrue(toastShown("Incorrect Username Or Password..."));
        // the account stays in the list: open it again and correct the password
        screen.playerServerList.performItemClick(null, 1, 1);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(masked(dialog, R.id.portal_pass));
        ((EditText) dialog.findViewById(R.id.portal_pass)).setText("demo");
        dialog.findViewById(R.id.button_connect).performClick();
        assertEquals(HomeActivity.class, Launch.follow(screen).getClass());
        assertEquals("M3U", AppConstants.serverType);
        assertTrue(ChannelStore.channelGroups.size() > 0);
        assertEquals(2, PlayerServerDatabase.instance.getNonEmptyPlayerServers().size());
        // the next start logs in, has the server screen load the live lists, and goes on to Home
        ChannelStore.channelGroups.clear();
        // The splash leads to the server screen first, which loads the live lists and then starts
        // Home.
        Activity loader = Launch.follow(Launch.start(SplashActivity.class, null));
        assertEquals(HomeActivity.class, Launch.follow(loader).getClass());
        assertTrue(ChannelStore.channelGroups.size() > 0);
    }

    @Test
    public void expiredAccountShowsExpiryMessage() {
        SettingsActivity screen = freshStart();
        Launch.enterAccount(screen, base, "late", "late").findViewById(R.id.button_connect).performClick();
        assertTrue(toastShown("User Account Is Expired..."));
        // the next start logs in to the same account and sends the server screen its message
        screen = freshStart();
        assertEquals("expire", screen.getIntent().getStringExtra("showMessage"));
        assertTrue(toastShown("Your Account Is Not Active."));
    }

    @Test
    public void portalAccountExpiredOrNotActive() {
        SettingsActivity screen = freshStart();
        // The MAC is stored in preferences before connecting. In this test the two MACs get two
        // different account answers: expired, then not active.
        useMac("00:1A:79:00:00:02");
        Launch.enterPortal(screen, base + "/stalker_portal/c/", "late", "late").findViewById(R.id.button_connect).performClick();
        // A refused portal starts no activity; an alert dialog is shown instead.
        assertNull(Launch.follow(screen));
        assertEquals("Account Expired", alertTitle());
        ShadowDialog.getLatestDialog().dismiss();
        // the same row with a blocked account (it needs its login first)
        useMac("00:1A:79:00:00:03");
        // The portal row added above is opened again, and its dialog asks for the login.
        screen.serverList.performItemClick(null, 1, 1);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.portal_user)).setText("held");
        ((EditText) dialog.findViewById(R.id.portal_password)).setText("held");
        dialog.findViewById(R.id.button_connect).performClick();
        assertNull(Launch.follow(screen));
        assertEquals("You account is not active", alertTitle());
    }

    void useMac(String mac) {
        // commit() writes synchronously, so the MAC is stored before the next click reads it.
        RuntimeEnvironment.getApplication().getSharedPreferences("Preferences", 0).edit().putString("uniquemacidis", mac).commit();
    }

    String alertTitle() {
        // Reads the AppCompat title view of the latest dialog. This works only when that dialog is
        // an AppCompat alert.
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString();
    }

    @Test
    public void homeTilesRoute() {
        // Home is started directly, skipping the splash and the login.
        HomeActivity home = (HomeActivity) Launch.start(HomeActivity.class, null);
        home.serversLayout.performClick();
        assertEquals(SettingsActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        home.settingsLayout.performClick();
        // Compared by full name, because SettingActivity and SettingsActivity differ by one
        // letter.
        assertEquals("com.dallafen.masa2017.SettingActivity", shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        home.appsLayout.performClick();
        Launch.idle();
        // The apps tile adds a fragment in place instead of starting an activity.
        assertTrue(home.getSupportFragmentManager().findFragmentById(R.id.apps_container) != null);
    }

    @Test
    public void activationByCodeIsRefused() {
        SettingsActivity screen = freshStart();
        // A one-element array, so the listener lambda can set the flag.
        final boolean[] answered = new boolean[1];
        // answered becomes true once a request to a URL ending in /api/activate reports
        // REQUEST_FINISHED.
        VolleyRequests.newQueue(screen).addRequestEventListener((request, event) -> {
            if (event == RequestQueue.RequestEvent.REQUEST_FINISHED && request.getUrl().endsWith("/api/activate")) {
                answered[0] = true;
            }
        });
        for (int key : new int[]{KeyEvent.KEYCODE_1, KeyEvent.KEYCODE_2, KeyEvent.KEYCODE_3}) {
            // Each digit key released on the screen is added to the activation code, which is then
            // sent as "123".
            screen.onKeyUp(key, new KeyEvent(KeyEvent.ACTION_UP, key));
        }
        assertTrue(Launch.idleUntil(() -> answered[0]));
        assertEquals("123", screen.requestParams.get("code"));
        // the stand-in refuses (null): no portal is added and nothing else opens
        Launch.idle();
        // stalkerServers still holds its single entry, and no activity is started.
        assertEquals(1, screen.stalkerServers.size());
        assertNull(shadowOf(screen).getNextStartedActivity());
    }
}

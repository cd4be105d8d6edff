// Launcher (stubs/launcher): stands in for the device's home screen and window manager. Under
// Robolectric it builds the app's launcher activity, follows the activities it starts (a screen
// started for a result runs to its end and hands its result back), types a server address and
// account into the app's own server dialog as a user would, and writes a PNG of each screen shown
// under target/launch/. Run (see README): mvn -B -q test -Dtest=Launch -Dsurefire.failIfNoSpecifiedTests=false
//   -Dlaunch.server=<player-API address> | -Dlaunch.portal=<portal address>, -Dlaunch.user=, -Dlaunch.pass=,
//   -Dlaunch.update=<address of a new version's file; a path is on the server> (the launcher presses Update)
// Without an address it starts the stubs/ server itself and uses its player API with demo/demo.
//   -Dlaunch.tile=tv|movies|series|radio presses that Home tile; -Dlaunch.settings=file/key=value,... writes
//   settings before the start (e.g. livetvPreferences/tvlivestyle=tvgridstyle).
package stubs.launcher;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import com.dallafen.masa2017.ExoMobileChannelsActivity;
import com.dallafen.masa2017.HomeActivity;
import com.dallafen.masa2017.IjkClassicTvPlayerActivity;
import com.dallafen.masa2017.R;
import com.dallafen.masa2017.SettingsActivity;
import com.dallafen.masa2017.SplashActivity;
import com.dallafen.masa2017.XExoPlayerM3UActivity;
import com.dallafen.masa2017.XIjkPlayerM3uActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import app.network.VolleyRequests;
import app.ui.AppConstants;
import app.ui.AppState;
import app.ui.AuthRunnable;
import app.ui.ChannelStore;
import app.ui.PortalApi;
import app.ui.StalkerProtocol;
import stubs.server.StubServer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-mdpi")
public class Launch {
    static final Map<Activity, ActivityController<? extends Activity>> controllers = new HashMap<>();
    static int shots;
    // PNG files are written by the launch run only, not when tests use these helpers
    static boolean png;

    @Test
    public void launch() throws Exception {
        String server = System.getProperty("launch.server", "");
        String portal = System.getProperty("launch.portal", "");
        String user = System.getProperty("launch.user", "demo");
        String pass = System.getProperty("launch.pass", "demo");
        String update = System.getProperty("launch.update", "");
        // a Home tile to press (tv, movies, series, radio) and settings to write first (file/key=value,...)
        String tile = System.getProperty("launch.tile", "");
        String settings = System.getProperty("launch.settings", "");
        png = true;
        StubServer stub = null;
        if (server.isEmpty() && portal.isEmpty()) {
            stub = StubServer.start(0);
            server = "http://127.0.0.1:" + stub.port;
        }
        String base = (portal.isEmpty() ? server : portal).replaceAll("^(\\w+://[^/]+).*$", "$1");
        hostSettings(base);
        // the address of a new version, as an outside update service would give it
        if (!update.isEmpty()) {
            RuntimeEnvironment.getApplication().getSharedPreferences("Preferences", 0).edit()
                    .putString("updateurl", update.startsWith("/") ? base + update : update).commit();
        }
        for (String setting : settings.split(",")) {
            if (setting.contains("=")) {
                String[] fileKey = setting.substring(0, setting.indexOf('=')).split("/");
                RuntimeEnvironment.getApplication().getSharedPreferences(fileKey[0], 0).edit()
                        .putString(fileKey[1], setting.substring(setting.indexOf('=') + 1)).commit();
            }
        }
        try {
            Activity screen = start(SplashActivity.class, null);
            shoot(screen, null);
            if (screen instanceof SplashActivity && ((SplashActivity) screen).updateDialog.isShowing()) {
                pressUpdate((SplashActivity) screen);
            }
            boolean typed = false;
            while (screen != null && !(screen instanceof HomeActivity)) {
                // the server screen with a message: no server, or its login failed
                if (screen instanceof SettingsActivity && screen.getIntent().hasExtra("showMessage") && !typed) {
                    typed = true;
                    Dialog dialog = portal.isEmpty()
                            ? enterAccount((SettingsActivity) screen, server, user, pass)
                            : enterPortal((SettingsActivity) screen, portal, user, pass);
                    idle();
                    shoot(screen, dialog);
                    dialog.findViewById(R.id.button_connect).performClick();
                }
                Activity next = follow(screen);
                if (next != null) {
                    shoot(next, null);
                }
                screen = next;
            }
            if (screen != null && !tile.isEmpty()) {
                View view = screen.findViewById(screen.getResources().getIdentifier(tile + "_layout", "id", screen.getPackageName()));
                view.performClick();
                screen = follow(screen);
                // the screen's lists load from the server for a few seconds of app time
                for (int i = 0; screen != null && i < 50; i++) {
                    idle();
                }
                if (screen != null) {
                    shoot(screen, null);
                }
            }
            System.out.println("Launch: " + (screen == null ? "stopped before Home" : screen.getClass().getSimpleName()) + ", " + shots + " PNG files in target/launch/");
        } finally {
            if (stub != null) {
                stub.stop();
            }
        }
    }

    /** Points the activation, registration, connection-test and movie-database settings at base. */
    static void hostSettings(String base) {
        RuntimeEnvironment.getApplication().getSharedPreferences("hostPreferences", 0).edit()
                .putString("activationUrl", base + "/api/activate")
                .putString("registrationUrl", base + "/api/register")
                .putString("connectionTestUrl", base + "/")
                .putString("movieDbUrl", base).putString("movieDbImageBase", base + "/images").commit();
    }

    /**
     * Readies a test as a fresh start of the app: the host settings point at the stand-in server,
     * and the statics are back at their start values. Returns the server's address.
     */
    public static String reset(StubServer server) {
        String base = "http://127.0.0.1:" + server.port;
        hostSettings(base);
        reset();
        return base;
    }

    /**
     * Sets the statics that an earlier test left back to their start values: Robolectric keeps the
     * app's classes between tests, where a device starts a new process.
     */
    public static void reset() {
        if (VolleyRequests.queue != null) {
            VolleyRequests.queue.stop();
        }
        VolleyRequests.queue = null;
        AppConstants.appKey = "";
        AppConstants.expiryDateKey = "";
        AppConstants.serverUrl = "";
        AppConstants.currentUsername = "";
        AppConstants.currentPassword = "";
        AppConstants.serverType = "";
        AppConstants.isLoggedIn = false;
        AppConstants.favouritesShown = false;
        AppConstants.noSelectionIndex = 0;
        AppConstants.parentalPin = "0000";
        AuthRunnable.portalMac = "";
        AuthRunnable.authToken = null;
        AuthRunnable.hostConfig = null;
        AuthRunnable.portalSettings = null;
        PortalApi.portalUrl = "";
        StalkerProtocol.lastError = 0;
        AppState.categories.clear();
        AppState.censoredByCategoryTitle.clear();
        AppState.items.clear();
        ChannelStore.channelGroups.clear();
        ChannelStore.entries.clear();
        XIjkPlayerM3uActivity.favouritesStore = null;
        XExoPlayerM3UActivity.favourites = null;
        IjkClassicTvPlayerActivity.favouritesStore = null;
        ExoMobileChannelsActivity.favoritesStore = null;
    }

    /**
     * Builds an activity as the system would, and shows it. The AsyncTasks that the screen starts
     * meanwhile run once it is shown: Robolectric takes a view outside a window as in touch mode and
     * a shown one as not (a device has one mode for both), so a result that came before the first
     * layout would set up the screen's lists as on a touch screen.
     */
    public static Activity start(Class<? extends Activity> type, Intent intent) {
        List<Runnable> held = new ArrayList<>();
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        ActivityController<? extends Activity> controller;
        try {
            controller = Robolectric.buildActivity(type, intent).setup();
        } finally {
            ShadowPausedAsyncTask.overrideExecutor(null);
        }
        held.forEach(AsyncTask.SERIAL_EXECUTOR::execute);
        controllers.put(controller.get(), controller);
        idle();
        return controller.get();
    }

    /** Runs the main looper for a moment of app time and gives background threads real time. */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        try {
            Thread.sleep(10);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** Idles until done says so, at most about 30 s of app time and 20 s of real time. */
    public static boolean idleUntil(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 20000;
        for (int i = 0; i < 300 || System.currentTimeMillis() < end; i++) {
            if (done.getAsBoolean()) {
                return true;
            }
            idle();
        }
        return done.getAsBoolean();
    }

    /**
     * Waits until the screen starts another one and returns that one, built; null if it shows a
     * dialog or starts none. A screen started for a result runs until it finishes, and its result
     * goes back.
     */
    public static Activity follow(Activity from) {
        final ShadowActivity shadow = shadowOf(from);
        final Dialog before = ShadowDialog.getLatestDialog();
        while (idleUntil(() -> shadow.peekNextStartedActivity() != null
                || ShadowDialog.getLatestDialog() != before && ShadowDialog.getLatestDialog().isShowing())) {
            if (shadow.peekNextStartedActivity() == null) {
                return null;
            }
            Intent intent = shadow.getNextStartedActivity();
            // the app's one instrumentation lists every start twice, with its request code here
            int requestCode = shadow.getNextStartedActivityForResult().requestCode;
            Class<? extends Activity> type;
            try {
                type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            if (requestCode < 0) {
                finish(from);
                return start(type, intent);
            }
            final Activity child = start(type, intent);
            shoot(child, null);
            idleUntil(child::isFinishing);
            ShadowActivity childShadow = shadowOf(child);
            finish(child);
            shadow.receiveResult(intent, childShadow.getResultCode(), childShadow.getResultIntent());
        }
        return null;
    }

    public static void finish(Activity activity) {
        ActivityController<? extends Activity> controller = controllers.remove(activity);
        if (controller != null && activity.isFinishing()) {
            controller.pause().stop().destroy();
        }
    }

    /**
     * Presses Update in the start's update dialog, grants the storage permission that it asks for as
     * the system's permission dialog would, and waits for the download. Returns the intent that
     * started the installer (printed; another app's screen is not followed), or null.
     */
    public static Intent pressUpdate(SplashActivity screen) throws Exception {
        shoot(screen, screen.updateDialog);
        screen.updateDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        if (request != null) {
            started(screen);
            shadowOf(screen.getApplication()).grantPermissions(request.requestedPermissions);
            // all PERMISSION_GRANTED (0)
            screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[request.requestedPermissions.length]);
        }
        // the download's result waits for the main looper, so the installer is the latest start
        screen.apkDownloadTask.get();
        return started(screen);
    }

    /** Takes the latest start of another app's screen and prints its action and data. */
    static Intent started(Activity from) {
        ShadowActivity shadow = shadowOf(from);
        Intent intent = shadow.peekNextStartedActivity();
        if (intent != null && intent.getComponent() == null) {
            shadow.getNextStartedActivity();
            shadow.getNextStartedActivityForResult();
            System.out.println("Launch: started " + intent.getAction() + " " + intent.getData());
            return intent;
        }
        return null;
    }

    /** From a fresh start, logs in to the stand-in at base (its portal, or its player API) as demo/demo and returns Home. */
    public static HomeActivity home(String base, boolean portal) {
        SettingsActivity screen = (SettingsActivity) follow(start(SplashActivity.class, null));
        Dialog dialog = portal ? enterPortal(screen, base + "/stalker_portal/c/", "demo", "demo") : enterAccount(screen, base, "demo", "demo");
        dialog.findViewById(R.id.button_connect).performClick();
        return (HomeActivity) follow(screen);
    }

    /** Opens the player-API dialog from the add row and types the address and account. */
    public static Dialog enterAccount(SettingsActivity screen, String address, String user, String pass) {
        screen.playerServerList.performItemClick(null, 0, 0);
        Dialog dialog = ShadowDialog.getLatestDialog();
        type(dialog, R.id.portal_host, address);
        dialog.findViewById(R.id.use_credential).performClick();
        type(dialog, R.id.portal_username, user);
        type(dialog, R.id.portal_pass, pass);
        return dialog;
    }

    /** Opens the portal dialog from the add row and types a name, the address and the login. */
    public static Dialog enterPortal(SettingsActivity screen, String address, String user, String pass) {
        screen.serverList.performItemClick(null, 0, 0);
        Dialog dialog = ShadowDialog.getLatestDialog();
        type(dialog, R.id.portal_name, "Portal");
        type(dialog, R.id.portal_host, address);
        dialog.findViewById(R.id.use_credential).performClick();
        type(dialog, R.id.portal_user, user);
        type(dialog, R.id.portal_password, pass);
        return dialog;
    }

    static void type(Dialog dialog, int id, String text) {
        EditText field = (EditText) dialog.findViewById(id);
        field.requestFocus();
        field.setText(text);
    }

    /** Draws the screen (and a dialog over it) into target/launch/NN-Name.png. */
    public static void shoot(Activity activity, Dialog dialog) {
        if (!png) {
            return;
        }
        View decor = activity.getWindow().getDecorView();
        if (decor.getWidth() == 0) {
            return;
        }
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        decor.draw(canvas);
        String name = activity.getClass().getSimpleName();
        if (dialog != null) {
            View top = dialog.getWindow().getDecorView();
            top.measure(View.MeasureSpec.makeMeasureSpec(decor.getWidth(), View.MeasureSpec.AT_MOST),
                    View.MeasureSpec.makeMeasureSpec(decor.getHeight(), View.MeasureSpec.AT_MOST));
            top.layout(0, 0, top.getMeasuredWidth(), top.getMeasuredHeight());
            canvas.translate((decor.getWidth() - top.getWidth()) / 2f, (decor.getHeight() - top.getHeight()) / 2f);
            top.draw(canvas);
            name += "-dialog";
        }
        File dir = new File("target/launch");
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, String.format("%02d-%s.png", ++shots, name)))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}

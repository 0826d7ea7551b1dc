package pro.dalvitec.smart25;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.function.BooleanSupplier;

import pro.dalvitec.smart25.classes.Globals;
import pro.dalvitec.smart25.data.DbHelper;
import pro.dalvitec.smart25.service.Smart25Service;
import pro.dalvitec.smart25.stub.StubServer;

/**
 * Runs the app as a user does, against the stub server on a free loopback port: signs a seeded user in (stores the
 * token where Globals.acc reads it), launches the launcher activity, starts the service it asks for, waits for
 * syncs and follows the screens it opens.
 */
public final class AppHarness implements AutoCloseable {

    public final StubServer server;
    public final Application app = RuntimeEnvironment.getApplication();
    public final Globals g;
    public Smart25Service service;
    private final List<Object> owners = new ArrayList<>();

    public AppHarness() throws Exception {
        // A fresh Globals for each run, so that what an earlier test left running cannot touch this one's state.
        Field instance = Globals.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        g = Globals.getInstance();
        server = StubServer.start(0);
        // The device's shared storage (its Download/ is the public Downloads), and FileProvider's static cache of
        // roots cleared, which would still name an earlier test's folders.
        File shared = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getParentFile();
        ShadowEnvironment.setExternalStorageDirectory(shared.toPath());
        ShadowEnvironment.addExternalDir(shared.getAbsolutePath());
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        System.setProperty("smart25.server", server.baseUrl());
    }

    /** The sign-in stand-in: the token is stored in "personal_data", where Globals.acc reads it. */
    public AppHarness signIn(String token) {
        app.getSharedPreferences("personal_data", Context.MODE_PRIVATE).edit().putString("token", token).commit();
        g.acc.getAcc(app);
        return this;
    }

    /** Launches HomeActivity from the manifest's launcher intent and starts the service it asked for. */
    public HomeActivity startHome() {
        Intent main = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertNotNull(main);
        ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class, main).setup();
        owners.add(home.get());
        Intent serviceIntent = shadowOf(app).getNextStartedService();
        if (serviceIntent != null && service == null) {
            service = Robolectric.buildService(Smart25Service.class, serviceIntent).create().startCommand(0, 1).get();
            owners.add(service);
        }
        idle();
        return home.get();
    }

    /** Asks the running service for a sync now and waits until it has finished. */
    public void sync() {
        // the screens' 1 s timers refresh on a change of the sync state: let them see 0 before the sync starts
        g.smartSync.type = 0;
        idle();
        pause(1100);
        g.needUpdate = true;
        // The service's timer clears needUpdate as it starts the asked-for cycle; until then a cycle that was
        // already running may still report its end, which is not this one's.
        waitFor(() -> {
            if (g.needUpdate) g.smartSync.type = 0;
            return !g.needUpdate && g.smartSync.type != 0 && g.smartSync.type != 2 && g.smartSync.type != 3;
        }, 30000);
        idle();
        pause(1200);
        idle();
    }

    public void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the main looper until the condition holds (AsyncTasks and timers run on real threads). */
    public void waitFor(BooleanSupplier condition, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) fail("timed out waiting");
            pause(50);
        }
    }

    public void pause(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** Builds the next activity that the app started, as Android would, and keeps its timers for close(). */
    public <T extends Activity> T next(Class<T> type) {
        Intent intent = shadowOf(app).getNextStartedActivity();
        while (intent != null && (intent.getComponent() == null || !intent.getComponent().getClassName().equals(type.getName()))) {
            intent = shadowOf(app).getNextStartedActivity();
        }
        assertNotNull("not started: " + type.getSimpleName(), intent);
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        owners.add(activity);
        idle();
        return activity;
    }

    /** Every visible text under the view, one a line. */
    public static String texts(View view) {
        StringBuilder sb = new StringBuilder();
        collect(view, sb);
        return sb.toString();
    }

    private static void collect(View view, StringBuilder sb) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            sb.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), sb);
            }
        }
    }

    /** The first view under root, shown or not, whose text is exactly this; null if there is none. */
    public static TextView find(View root, String text) {
        if (root instanceof TextView && ((TextView) root).getText().toString().equals(text)) return (TextView) root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                TextView v = find(((ViewGroup) root).getChildAt(i), text);
                if (v != null) return v;
            }
        }
        return null;
    }

    /** The text of the activity's TextView with this id. */
    public static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** A pull on the screen: what the layout's gesture does at its end, set refreshing and call its registered listener. */
    public void pull(SwipeRefreshLayout layout) throws ReflectiveOperationException {
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        layout.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(layout)).onRefresh();
        idle();
    }

    /** Answers "Да" in the dialog the screen opened (it must be showing) and idles. */
    public void yes() {
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d.isShowing());
        ((AlertDialog) d).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** The first column of the first row this query returns from the app's local database, as text; null if no row. */
    public String local(String sql, Object... args) {
        String[] a = new String[args.length];
        for (int i = 0; i < args.length; i++) a[i] = String.valueOf(args[i]);
        SQLiteDatabase db = new DbHelper(app).getReadableDatabase();
        try (Cursor c = db.rawQuery(sql, a)) {
            return c.moveToFirst() ? c.getString(0) : null;
        } finally {
            db.close();
        }
    }

    /**
     * Ends the service's sync loop, stops the app's timers (they run on threads of their own) and the stub server.
     * The loop is ended through the app's own sign-out: its next request gets 500 and it re-arms no timer. Left
     * running, it would go on syncing this test's user against the next test's server.
     */
    @Override
    public void close() {
        if (service != null && g.smartSync.type != -1000) {
            g.acc.clear(app);
            g.needUpdate = true;
            waitFor(() -> g.smartSync.type == -1000, 30000);
        }
        for (int round = 0; round < 3; round++) {
            for (Object owner : owners) {
                for (Class<?> c = owner.getClass(); c != Object.class; c = c.getSuperclass()) {
                    for (Field f : c.getDeclaredFields()) {
                        if (f.getType() != Timer.class) continue;
                        try {
                            f.setAccessible(true);
                            Timer timer = (Timer) f.get(owner);
                            if (timer != null) timer.cancel();
                        } catch (ReflectiveOperationException | RuntimeException ignored) {
                        }
                    }
                }
            }
            pause(100);
        }
        server.stop();
    }
}

/*
 * Drives the delivery screens through AppHarness: the foreman signs in and syncs, opens the
 * per-construction overview from the menu, scans ceilings on the scanner screen, syncs again and
 * pulls the overview. Checks cover the screens' texts and toasts, the shadow sound pool and the
 * stub server's reg_industry_full rows. Each test gets its own harness in setUp and closes it in
 * tearDown.
 */
package pro.dalvitec.smart25;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.SoundPool;
import android.view.KeyEvent;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;

/** Delivery counts per construction and marking ceilings delivered with the scanner. */
@RunWith(RobolectricTestRunner.class)
public class DeliveryTest {

    /**
     * Built fresh for each test; its constructor resets Globals and starts a stub server on a free
     * port.
     */
    AppHarness h;

    @Before
    public void setUp() throws Exception {
        h = new AppHarness();
    }

    @After
    public void tearDown() {
        h.close();
    }

    /** The hardware scanner: the code's keys, then ENTER. */
    private static void scan(DeliveryScanActivity scan, int... keys) {
        // Each key goes in as a single ACTION_DOWN event, with no ACTION_UP.
        for (int k : keys) scan.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, k));
        // ENTER ends the code, so keys 9, 9 submit the code 99.
        scan.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
    }

    @Test
    public void scannedCeilingIsDeliveredOnceAndTheSyncTakesItToTheServer() throws Exception {
        HomeActivity home = h.signIn("foreman-token").startHome();
        h.sync();
        home.findViewById(R.id.btnMenu).performClick();
        h.next(MenuActivity.class).findViewById(R.id.btnDelivery).performClick();
        DeliveryActivity delivery = h.next(DeliveryActivity.class);
        LinearLayout constructions = delivery.findViewById(R.id.llConstruction);
        // The overview fills in asynchronously; waits up to 10 s for the one seeded construction.
        h.waitFor(() -> constructions.getChildCount() == 1, 10000);
        // seeded reg_industry_full of construction 1: statuses 30, 40, 50, 50
        assertEquals("ЖК «Северный»\nВ очереди\nГотово\nВ доставке\n1\n1\n2\n", AppHarness.texts(constructions));

        constructions.getChildAt(0).performClick();
        DeliveryScanActivity scan = h.next(DeliveryScanActivity.class);
        TextView progress = scan.findViewById(R.id.tvProgress);
        // The 2 is the two seeded ceilings in status 50.
        assertEquals("0 / 2", progress.getText().toString());
        Field pool = DeliveryScanActivity.class.getDeclaredField("soundPool");
        pool.setAccessible(true);
        ShadowSoundPool sounds = shadowOf((SoundPool) pool.get(scan));
        // Reports the sound as loaded to the pool, as a real pool would once loading ends.
        sounds.notifyResourceLoaded(R.raw.purple, true);

        scan(scan, KeyEvent.KEYCODE_3);
        assertEquals("1 / 2", progress.getText().toString());
        assertTrue(sounds.wasResourcePlayed(R.raw.purple));
        // The same code again leaves progress at 1 / 2 and gets the repeat toast and another
        // sound.
        scan(scan, KeyEvent.KEYCODE_3);
        assertEquals("Повторное сканирование!", ShadowToast.getTextOfLatestToast());
        assertTrue(sounds.wasResourcePlayed(R.raw.xyloriff));
        scan(scan, KeyEvent.KEYCODE_9, KeyEvent.KEYCODE_9);
        assertEquals("Полотно не найдено!", ShadowToast.getTextOfLatestToast());
        assertEquals("1 / 2", progress.getText().toString());

        // After the sync, scanned ceiling 3 is at status 60 with id_60 set to 2, and unscanned
        // ceiling 4 stays at 50.
        h.sync();
        JSONObject row = h.server.store().find("reg_industry_full", 3);
        assertEquals(60, row.getInt("status"));
        assertEquals(2, row.getLong("id_60"));
        assertEquals(50, h.server.store().find("reg_industry_full", 4).getInt("status"));

        // pulled, the overview counts again from the local database: the delivered ceiling is no longer on its way
        SwipeRefreshLayout pull = delivery.findViewById(R.id.swipeRefreshLayout);
        h.pull(pull);
        assertEquals("ЖК «Северный»\nВ очереди\nГотово\nВ доставке\n1\n1\n1\n", AppHarness.texts(constructions));
        // pull set the refreshing flag; the screen must clear it once it has reloaded.
        assertFalse(pull.isRefreshing());
    }
}

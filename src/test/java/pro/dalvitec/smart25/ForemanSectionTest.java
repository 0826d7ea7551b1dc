package pro.dalvitec.smart25;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDate;

import pro.dalvitec.smart25.data.DbHelper;
import pro.dalvitec.smart25.stub.ContractPlanModule;
import pro.dalvitec.smart25.stub.SectionContactsModule;
import pro.dalvitec.smart25.stub.SectionContractModule;
import pro.dalvitec.smart25.stub.SectionPersonalModule;
import pro.dalvitec.smart25.stub.Store;

/** Issue 7: the foreman's section and what it opens, from the home screen's section bars. */
@RunWith(RobolectricTestRunner.class)
public class ForemanSectionTest {

    AppHarness h;

    @Before
    public void setUp() throws Exception {
        h = new AppHarness();
        h.server.register("section", new SectionContactsModule());
        h.server.register("contract", new SectionContractModule());
        h.server.register("personal", new SectionPersonalModule());
        h.server.register("plan", new ContractPlanModule());
    }

    @After
    public void tearDown() {
        h.close();
    }

    // ------------------------------------------------------------------ helpers

    /** Signs the foreman in, syncs, and taps the home bar of this section and contract. */
    private SectionActivity openSection() {
        LinearLayout sections = sectionBars();
        sections.getChildAt(barOf(sections)).performClick();
        return h.next(SectionActivity.class);
    }

    private LinearLayout sectionBars() {
        HomeActivity home = h.signIn("foreman-token").startHome();
        h.sync();
        return home.findViewById(R.id.llSections);
    }

    /** The home bar of section 1, contract 1. */
    private int barOf(LinearLayout sections) {
        while (shadowOf(h.app).getNextStartedActivity() != null) ;
        for (int i = 0; i < sections.getChildCount(); i++) {
            sections.getChildAt(i).performClick();
            Intent started = shadowOf(h.app).getNextStartedActivity();
            if (started.getLongExtra("sectionId", 0) == 1 && started.getLongExtra("contractId", 0) == 1) return i;
        }
        fail("no bar of section 1, contract 1");
        return -1;
    }

    /** The first view under root showing exactly this text. */
    private static TextView find(View root, String text) {
        if (root instanceof TextView && ((TextView) root).getText().toString().equals(text)) return (TextView) root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                TextView v = find(((ViewGroup) root).getChildAt(i), text);
                if (v != null) return v;
            }
        }
        return null;
    }

    /** The view showing text `button` in the nearest row around the view showing `name`. */
    private static TextView inRowOf(View root, String name, String button) {
        View v = find(root, name);
        assertNotNull(name, v);
        for (View p = v; p != null; p = (View) p.getParent()) {
            TextView b = find(p, button);
            if (b != null) return b;
        }
        fail(button + " not near " + name);
        return null;
    }

    private void yes() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        h.idle();
    }

    private String local(String sql, Object... args) {
        String[] a = new String[args.length];
        for (int i = 0; i < args.length; i++) a[i] = String.valueOf(args[i]);
        SQLiteDatabase db = new DbHelper(h.app).getReadableDatabase();
        try (Cursor c = db.rawQuery(sql, a)) {
            return c.moveToFirst() ? c.getString(0) : null;
        } finally {
            db.close();
        }
    }

    /** Section 1 → floor 1 → flat 1 → the room bar at this index (rooms 1, 2, 3). */
    private ProrabRoomDetailsActivity openRoom(int index) {
        SectionActivity section = openSection();
        LinearLayout floors = section.findViewById(R.id.llFloor);
        h.waitFor(() -> floors.getChildCount() == 1, 10000);
        floors.getChildAt(0).performClick();
        FloorActivity floor = h.next(FloorActivity.class);
        LinearLayout kv = (LinearLayout) ((LinearLayout) floor.findViewById(R.id.llKv)).getChildAt(0);
        kv.performClick();
        ((LinearLayout) kv.getChildAt(1)).getChildAt(index).performClick();
        return h.next(ProrabRoomDetailsActivity.class);
    }

    // ------------------------------------------------------------------ jobs

    @Test
    public void sectionDashboardSumsHoursPerWorkTypeAndFloor() {
        SectionActivity section = openSection();
        LinearLayout types = section.findViewById(R.id.llWorkTypes);
        LinearLayout floors = section.findViewById(R.id.llFloor);
        h.waitFor(() -> types.getChildCount() == 3 && floors.getChildCount() == 1, 10000);
        assertEquals("Секция № 1", ((TextView) section.findViewById(R.id.tvSection)).getText().toString());
        // plastering on contract 1, section 1: 15 h accepted (50), 34 h open (15-35); 98 m2
        String plastering = AppHarness.texts(types.getChildAt(0));
        assertTrue(plastering, plastering.startsWith("0%\n+31\n+0\n+69\nШтукатурка стен\n49\n0\n+15\n+0\n+34\n98\n"));
        assertTrue(AppHarness.texts(floors).startsWith("1\nШтукатурка стен\n"));
    }

    @Test
    public void roomWorkCancelledInStatus20To35OnlyAndSynced() {
        ProrabRoomDetailsActivity room = openRoom(0);
        LinearLayout works = room.findViewById(R.id.llWorks);
        assertEquals(3, works.getChildCount());

        // work 2 is done (40): its cancel button is there, but the work may not be cancelled
        ((LinearLayout) works.getChildAt(1)).getChildAt(2).performClick();
        yes();
        assertTrue(ShadowToast.showedToast("Несоответствие статусов!"));
        assertEquals("40", local("SELECT status FROM reg_contract_work WHERE id = 2"));

        // work 3 is in work (30)
        ((LinearLayout) works.getChildAt(2)).getChildAt(2).performClick();
        yes();
        assertEquals("-1000|-1", local("SELECT status || '|' || ver FROM reg_contract_work WHERE id = 3"));
        h.sync();
        assertEquals(-1000, h.server.store().find("reg_contract_work", 3).optInt("status"));
        assertFalse("-1".equals(local("SELECT ver FROM reg_contract_work WHERE id = 3")));
    }
}

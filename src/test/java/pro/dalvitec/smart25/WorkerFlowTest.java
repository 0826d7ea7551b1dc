package pro.dalvitec.smart25;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import pro.dalvitec.smart25.data.DbHelper;
import pro.dalvitec.smart25.stub.WorkerPersonalModule;

/** Issue 6: available works, current work, acceptance, work videos, defect acts. */
@RunWith(RobolectricTestRunner.class)
public class WorkerFlowTest {

    AppHarness h;

    @Before
    public void setUp() throws Exception {
        h = new AppHarness();
        h.server.register("personal", new WorkerPersonalModule());
    }

    @After
    public void tearDown() {
        h.close();
    }

    // ------------------------------------------------------------------ helpers

    /** The first visible view with a click listener whose visible texts contain text. */
    static View find(View v, String text) {
        if (v.getVisibility() != View.VISIBLE) return null;
        if (v.hasOnClickListeners() && AppHarness.texts(v).contains(text)) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View r = find(((ViewGroup) v).getChildAt(i), text);
                if (r != null) return r;
            }
        }
        return null;
    }

    void click(Activity a, String text) {
        View v = find(a.getWindow().getDecorView(), text);
        assertNotNull("no clickable: " + text, v);
        v.performClick();
        h.idle();
    }

    void clickId(Activity a, int id) {
        View v = a.findViewById(id);
        assertEquals(View.VISIBLE, v.getVisibility());
        v.performClick();
        h.idle();
    }

    /** Answers "Да" in the dialog the screen opened. */
    void yes() {
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d.isShowing());
        ((AlertDialog) d).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        h.idle();
    }

    String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    String local(String sql, String... args) {
        SQLiteDatabase db = new DbHelper(h.app).getReadableDatabase();
        try (Cursor c = db.rawQuery(sql, args)) {
            return c.moveToFirst() ? c.getString(0) : null;
        } finally {
            db.close();
        }
    }

    JSONObject row(String table, long id) {
        return h.server.store().find(table, id);
    }

    CurWorkActivity openHomeWork(HomeActivity home, String caption) {
        click(home, caption);
        return h.next(CurWorkActivity.class);
    }

    // ------------------------------------------------------------------ job 1: available works

    @Test
    public void workerTakesOpenWorksWithACoworkerAndSeesThemAtHome() throws Exception {
        HomeActivity home = h.signIn("worker-token").startHome();
        h.sync();
        home.findViewById(R.id.btnSection).performClick();
        AvailableActivity available = h.next(AvailableActivity.class);
        click(available, "Этаж № 1");
        click(available, "Квартира № 1");
        click(available, "Шпаклёвка стен");   // work 5, room 2 (its pos-1 work 4 is in order)
        click(available, "Штукатурка стен");  // work 6, room 3
        clickId(available, R.id.btnProceed);

        AvailableProceedActivity proceed = h.next(AvailableProceedActivity.class);
        assertTrue(text(proceed, R.id.tvKorpus).contains("Всего работ: 2"));
        LinearLayout people = proceed.findViewById(R.id.llPersonal);
        h.waitFor(() -> people.getChildCount() == 2, 10000);
        click(proceed, "Кузнецов");
        clickId(proceed, R.id.btnApply);
        yes();
        h.waitFor(proceed::isFinishing, 10000);

        for (long id : new long[]{5, 6}) {
            assertEquals(20, row("reg_contract_work", id).getInt("status"));
            assertEquals(2, h.server.store().findBy("reg_contract_work_full", "contract_work_id", id).size());
        }
        JSONObject share = h.server.store().findBy("reg_contract_work_full", "contract_work_id", 5).get(1);
        assertEquals(4, share.getLong("personal_id"));
        assertEquals(3250, share.getDouble("cur_cost"), 0.001);

        shadowOf(available).receiveResult(shadowOf(available).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
        assertTrue(available.isFinishing());
        h.sync();
        String works = AppHarness.texts(home.findViewById(R.id.llWorks));
        assertTrue(works, works.contains("[#5]") && works.contains("[#6]"));
    }

    @Test
    public void availablePicksKeepWorkTypeOrderAndOneFloor() throws Exception {
        // room 5 (floor 1) gets open works at pos 1 and 2, room 6 (floor 2) one of contract 1
        JSONObject w = new JSONObject(row("reg_contract_work", 6).toString());
        for (Object[] o : new Object[][]{{11L, 5L, 2L, 1L}, {12L, 5L, 2L, 2L}, {13L, 6L, 3L, 1L}}) {
            JSONObject n = new JSONObject(w.toString()).put("id", o[0]).put("room_id", o[1]).put("kv_id", o[2])
                    .put("contract_work_type_id", o[3]).put("work_type_id", o[3]).put("floor_id", (long) o[1] == 6 ? 2 : 1);
            h.server.store().insert("reg_contract_work", n);
        }
        HomeActivity home = h.signIn("worker-token").startHome();
        h.sync();
        home.findViewById(R.id.btnSection).performClick();
        AvailableActivity available = h.next(AvailableActivity.class);
        click(available, "Этаж № 1");
        click(available, "Квартира № 2");
        click(available, "Шпаклёвка стен");   // pos 2 before pos 1
        assertEquals("Ошибка порядка выполнения работ!", ShadowToast.getTextOfLatestToast());
        click(available, "Штукатурка стен");
        click(available, "Шпаклёвка стен");
        assertEquals(2, available.selectedWork.size());
        click(available, "Штукатурка стен");  // pos 1 cannot go while pos 2 stays
        assertEquals(2, available.selectedWork.size());
        click(available, "Этаж № 1");         // collapse
        click(available, "Этаж № 2");
        click(available, "Квартира № 5");
        click(available, "Штукатурка стен");
        assertEquals("В работе и очереди - должны быть работы с одного этажа!", ShadowToast.getTextOfLatestToast());
        assertEquals(2, available.selectedWork.size());
    }
}

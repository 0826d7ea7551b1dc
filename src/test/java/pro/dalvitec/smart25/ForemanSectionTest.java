/*
 * Tests the foreman's section screens end to end through AppHarness: every test signs the foreman
 * in, runs the first sync and reaches its screen by tapping through the home bars, floors, flats
 * and rooms as a user would. Some tests first change the stub server's Store, so the first sync
 * carries the change to the device. Results are checked in three places: the screens' texts and
 * toasts, the local database through h.local, and the server's Store after a further h.sync.
 * Activities the app starts are built only through h.next, which also keeps their timers for the
 * harness to cancel in tearDown.
 */
package pro.dalvitec.smart25;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.LocalDate;

import pro.dalvitec.smart25.stub.Store;

/** The foreman's section and what it opens, from the home screen's section bars. */
@RunWith(RobolectricTestRunner.class)
public class ForemanSectionTest {

    /**
     * Replaced before each test, so no test sees another's Globals, server or timers.
     */
    AppHarness h;

    @Before
    public void setUp() throws Exception {
        h = new AppHarness();
    }

    /**
     * Closing ends the service's sync loop and the stub server; a harness left open would keep
     * syncing against the next test's server.
     */
    @After
    public void tearDown() {
        h.close();
    }

    // ------------------------------------------------------------------ helpers

    /** Signs the foreman in, syncs, and taps the home bar of this section and contract. */
    private SectionActivity openSection() {
        // barOf finds the bar's index by tapping every bar; the bar is then tapped again here so
        // that h.next builds the activity from a fresh intent.
        LinearLayout sections = sectionBars();
        sections.getChildAt(barOf(sections)).performClick();
        return h.next(SectionActivity.class);
    }

    private LinearLayout sectionBars() {
        // A new sign-in and a sync on every call, so the bars show the Store as it was just before
        // this call.
        HomeActivity home = h.signIn("foreman-token").startHome();
        h.sync();
        return home.findViewById(R.id.llSections);
    }

    /** The home bar of section 1, contract 1. */
    private int barOf(LinearLayout sections) {
        while (shadowOf(h.app).getNextStartedActivity() != null) ;
        // Started intents were drained just before this loop, so the next intent read after each
        // tap is the one that tap started; those intents are only inspected, never built.
        for (int i = 0; i < sections.getChildCount(); i++) {
            sections.getChildAt(i).performClick();
            Intent started = shadowOf(h.app).getNextStartedActivity();
            // Extras missing from the intent read as 0 and never match.
            if (started.getLongExtra("sectionId", 0) == 1 && started.getLongExtra("contractId", 0) == 1) return i;
        }
        // fail throws, so the return after it never runs.
        fail("no bar of section 1, contract 1");
        return -1;
    }

    /** The view showing text `button` in the nearest row around the view showing `name`. */
    private static TextView inRowOf(View root, String name, String button) {
        // Searches the whole tree, hidden views included, for the first view with exactly this
        // text.
        View v = AppHarness.find(root, name);
        assertNotNull(name, v);
        // Walks up from the name's view; the first ancestor that holds the button text is taken as
        // its row, so the nearest match wins over buttons of other rows.
        for (View p = v; p != null; p = (View) p.getParent()) {
            TextView b = AppHarness.find(p, button);
            if (b != null) return b;
        }
        fail(button + " not near " + name);
        return null;
    }

    /** Section 1 → floor 1 → flat 1 → the room bar at this index (rooms 1, 2, 3). */
    private ProrabRoomDetailsActivity openRoom(int index) {
        SectionActivity section = openSection();
        LinearLayout floors = section.findViewById(R.id.llFloor);
        // The floor list fills in asynchronously; section 1 has one floor.
        h.waitFor(() -> floors.getChildCount() == 1, 10000);
        floors.getChildAt(0).performClick();
        FloorActivity floor = h.next(FloorActivity.class);
        // The first flat bar of the floor is tapped first; its second child then holds the room
        // bars, in the order rooms 1, 2, 3.
        LinearLayout kv = (LinearLayout) ((LinearLayout) floor.findViewById(R.id.llKv)).getChildAt(0);
        kv.performClick();
        ((LinearLayout) kv.getChildAt(1)).getChildAt(index).performClick();
        return h.next(ProrabRoomDetailsActivity.class);
    }


    /** The home bar's plan block ("done / plan") of section 1, contract 1 opens the contract's work calendar. */
    private ContractWorkCalendarActivity openCalendar() throws Exception {
        // work 2 (12 h, done by Иванов and Кузнецов) was finished yesterday
        h.server.store().update("reg_contract_work", 2, new JSONObject().put("dt_complete", LocalDate.now().minusDays(1) + " 16:00:00"));
        // The Store change above is made before sectionBars signs in and syncs, so the first sync
        // already brings the completion date.
        LinearLayout sections = sectionBars();
        View plan = planBlock(sections.getChildAt(barOf(sections)));
        assertNotNull(plan);
        plan.performClick();
        return h.next(ContractWorkCalendarActivity.class);
    }

    private static View planBlock(View root) {
        // Matches texts such as 12 / 49 or 1.5 / 3 (digits and dots on each side of " / ") and
        // returns their parent, the tappable plan block; the search is depth-first, so the first
        // match wins.
        if (root instanceof TextView && ((TextView) root).getText().toString().matches("[\\d.]+ / [\\d.]+")) return (View) root.getParent();
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            View v = planBlock(((ViewGroup) root).getChildAt(i));
            if (v != null) return v;
        }
        return null;
    }

    // ------------------------------------------------------------------ tests

    @Test
    public void sectionDashboardSumsHoursPerWorkTypeAndFloor() {
        SectionActivity section = openSection();
        LinearLayout types = section.findViewById(R.id.llWorkTypes);
        LinearLayout floors = section.findViewById(R.id.llFloor);
        // Both lists fill in asynchronously; the wait ends when there are three work types and one
        // floor.
        h.waitFor(() -> types.getChildCount() == 3 && floors.getChildCount() == 1, 10000);
        assertEquals("Секция № 1", ((TextView) section.findViewById(R.id.tvSection)).getText().toString());
        // plastering on contract 1, section 1: 15 h accepted (50), 34 h open (15-35); 98 m2
        String plastering = AppHarness.texts(types.getChildAt(0));
        // 15 h and 34 h make the 49 h total; as shares of 49 they round to the expected +31 and
        // +69.
        assertTrue(plastering, plastering.startsWith("0%\n+31\n+0\n+69\nШтукатурка стен\n49\n0\n+15\n+0\n+34\n98\n"));
        assertTrue(AppHarness.texts(floors).startsWith("1\nШтукатурка стен\n"));
    }

    @Test
    public void roomWorkCancelledInStatus20To35OnlyAndSynced() throws Exception {
        // Changed on the server before sign-in, so the first sync stores work 5 as done in the
        // local database.
        h.server.store().update("reg_contract_work", 5, new JSONObject().put("status", 40));
        ProrabRoomDetailsActivity room = openRoom(1);
        LinearLayout works = room.findViewById(R.id.llWorks);
        assertEquals(2, works.getChildCount());
        assertTrue(AppHarness.texts(works.getChildAt(0)).contains("Иванов Иван Иванович"));
        assertTrue(AppHarness.texts(room.findViewById(R.id.llDefList)).startsWith("АКТИВЕН\n№ 1\n"));

        // work 5 is done (40): its cancel button is there, but the work may not be cancelled
        ((LinearLayout) works.getChildAt(1)).getChildAt(2).performClick();
        // The third child (index 2) of each work row is its cancel button; yes confirms the dialog
        // it opens.
        h.yes();
        assertTrue(ShadowToast.showedToast("Несоответствие статусов!"));
        // The refused cancel leaves the local status untouched.
        assertEquals("40", h.local("SELECT status FROM reg_contract_work WHERE id = 5"));

        // work 4 is queued (20)
        ((LinearLayout) works.getChildAt(0)).getChildAt(2).performClick();
        h.yes();
        // The cancel stores status -1000 and ver -1 locally before any sync.
        assertEquals("-1000|-1", h.local("SELECT status || '|' || ver FROM reg_contract_work WHERE id = 4"));
        h.sync();
        assertEquals(-1000, h.server.store().find("reg_contract_work", 4).optInt("status"));
        // After the sync the server holds the cancel and the local ver is no longer -1.
        assertFalse("-1".equals(h.local("SELECT ver FROM reg_contract_work WHERE id = 4")));
    }

    /** The first room's ceiling list, then its first ceiling's drawing. */
    private DrawActivity openFirstCeiling() {
        ProrabRoomDetailsActivity room = openRoom(0);
        room.findViewById(R.id.btnDraw).performClick();
        ProrabCeilingActivity ceilings = h.next(ProrabCeilingActivity.class);
        ((LinearLayout) ceilings.findViewById(R.id.llCeiling)).getChildAt(0).performClick();
        return h.next(DrawActivity.class);
    }

    @Test
    public void ceilingDrawingEditedSavedAndSyncedThenManualEntry() {
        // The first room's first ceiling is ceiling 1.
        DrawActivity draw = openFirstCeiling();
        assertEquals("#1", ((TextView) draw.findViewById(R.id.tvCeilingId)).getText().toString());

        draw.findViewById(R.id.btnMove).performClick();
        draw.findViewById(R.id.btnPointNext).performClick();
        draw.findViewById(R.id.btnRight).performClick();
        draw.findViewById(R.id.btnAddPoint).performClick();
        h.yes();
        draw.findViewById(R.id.btnDeletePoint).performClick();
        h.yes();
        // Each edit step opens a confirmation dialog, answered with yes before the next tap.
        draw.findViewById(R.id.btnCursorSave).performClick();
        h.yes();
        String svg = "[[0,0],[401,0],[400,300],[0,300],[0,0]]";
        // The saved drawing is stored locally with status 2 and ver -1 until the sync, and the
        // room moves to status 50.
        assertEquals(svg + "|2|-1", h.local("SELECT svg_prorab || '|' || status || '|' || ver FROM spr_ceiling WHERE id = 1"));
        assertEquals("50", h.local("SELECT status FROM spr_room WHERE id = 1"));
        h.sync();
        JSONObject stored = h.server.store().find("spr_ceiling", 1);
        assertEquals(svg, stored.optString("svg_prorab"));
        assertEquals(2, stored.optInt("status"));
        assertEquals(50, h.server.store().find("spr_room", 1).optInt("status"));
        // The sync takes both rows to the server and replaces the local ver of -1.
        assertFalse("-1".equals(h.local("SELECT ver FROM spr_ceiling WHERE id = 1")));

        draw.findViewById(R.id.btnManual).performClick();
        DrawManualActivity manual = h.next(DrawManualActivity.class);
        assertEquals("ЖК «Северный», Корпус 1, Секция № 1, этаж 1", ((TextView) manual.findViewById(R.id.tvKorpus)).getText().toString());
        ((EditText) manual.findViewById(R.id.etSides)).setText("3");
        manual.findViewById(R.id.btnApplySides).performClick();
        // Three sides are refused with a toast.
        assertEquals("Число сторон не может быть меньше 4-ех", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void ceilingWithoutADrawingOpensManualEntryAndIgnoresMoveTouches() throws Exception {
        // An empty drawing on the server reaches the device with the first sync.
        h.server.store().update("spr_ceiling", 1, new JSONObject().put("svg", ""));
        DrawActivity draw = openFirstCeiling();
        // With no drawing the screen starts the manual entry screen by itself; h.next finds that
        // intent.
        h.next(DrawManualActivity.class);
        draw.findViewById(R.id.btnMove).performClick();
        // In move mode with no drawing, the canvas does not consume a touch.
        assertFalse(draw.findViewById(R.id.dCanvas).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 50, 50, 0)));
    }

    @Test
    public void ceilingCopiedToTwinsKeepsEarlierCopies() throws Exception {
        // flat 1 on floor 2 of section 1 twins flat 1 on floor 1: its room 1 with ceilings 1 and 2
        Store store = h.server.store();
        // Each insert below copies a seeded row through its JSON text, so put changes only the
        // copy, and sets id to 0; the new row's id is read from what insert returns.
        JSONObject ceiling1 = store.find("spr_ceiling", 1);
        // A second ceiling for room 1, with its own square drawing, area 1.0 and perimeter 4.0.
        store.insert("spr_ceiling", new JSONObject(ceiling1.toString()).put("id", 0).put("number", 2)
                .put("svg", "[[0,0],[100,0],[100,100],[0,100],[0,0]]").put("area", 1.0).put("perimeter", 4.0));
        // The copied flat is given number 1 and gets a room and two ceilings, numbered as the
        // copied row and 2.
        long kv = store.insert("spr_kv", new JSONObject(store.find("spr_kv", 3).toString()).put("id", 0).put("number", 1)).getLong("id");
        long roomId = store.insert("spr_room", new JSONObject(store.find("spr_room", 6).toString()).put("id", 0).put("kv_id", kv)).getLong("id");
        long twin1 = store.insert("spr_ceiling", new JSONObject(store.find("spr_ceiling", 6).toString()).put("id", 0)
                .put("kv_id", kv).put("room_id", roomId)).getLong("id");
        long twin2 = store.insert("spr_ceiling", new JSONObject(store.find("spr_ceiling", 6).toString()).put("id", 0)
                .put("kv_id", kv).put("room_id", roomId).put("number", 2)).getLong("id");

        ProrabRoomDetailsActivity room = openRoom(0);
        room.findViewById(R.id.btnDraw).performClick();
        ProrabCeilingActivity ceilings = h.next(ProrabCeilingActivity.class);
        LinearLayout list = ceilings.findViewById(R.id.llCeiling);
        // Room 1 now lists its two ceilings.
        assertEquals(2, list.getChildCount());
        for (int i = 0; i < 2; i++) {
            LinearLayout bar = (LinearLayout) list.getChildAt(i);
            // The last child of each ceiling bar opens the copy dialog, found by its tag
            // ceiling_copy.
            bar.getChildAt(bar.getChildCount() - 1).performClick();
            h.idle();
            DialogFragment copy = (DialogFragment) ceilings.getSupportFragmentManager().findFragmentByTag("ceiling_copy");
            LinearLayout twins = copy.getView().findViewById(R.id.llList);
            // Each ceiling has exactly one twin to copy to: the flat inserted above.
            assertEquals(1, twins.getChildCount());
            twins.getChildAt(0).performClick();
            copy.getView().findViewById(R.id.btnCopy).performClick();
            h.idle();
        }
        // The second copy left the first one intact: twin1 still holds ceiling 1's drawing, with
        // ver -1 for the next sync.
        assertEquals(ceiling1.getString("svg") + "|-1", h.local("SELECT svg_prorab || '|' || ver FROM spr_ceiling WHERE id = ?", twin1));
        // twin2 holds the drawing and area of the ceiling inserted above.
        assertEquals("[[0,0],[100,0],[100,100],[0,100],[0,0]]|1.0", h.local("SELECT svg_prorab || '|' || area_prorab FROM spr_ceiling WHERE id = ?", twin2));
    }

    @Test
    public void contactsOfEachContractOfTheSection() {
        SectionActivity section = openSection();
        section.findViewById(R.id.btnContacts).performClick();
        SectionContactsActivity contacts = h.next(SectionContactsActivity.class);
        LinearLayout list = contacts.findViewById(R.id.llContacts);
        // Section 1 appears in two contracts, one block each.
        h.waitFor(() -> list.getChildCount() == 2, 10000);
        String texts = AppHarness.texts(list);
        assertTrue(texts, texts.startsWith("Отделка секций 1–2\nСекции 1–2, этажи 1–2\nПрораб: Петров Пётр Петрович\n+79000000002\n"));
        assertTrue(texts, texts.contains("Натяжные потолки"));
    }

    @Test
    public void contractDocumentDownloadedOpenedAndDeleted() throws Exception {
        // The expected bytes, read from the stub's media folder before the download.
        byte[] pdf = Files.readAllBytes(h.server.store().mediaDir().resolve("contract_doc/1/dogovor.pdf"));
        SectionActivity section = openSection();
        section.findViewById(R.id.btnContract).performClick();
        SectionContractsActivity contracts = h.next(SectionContractsActivity.class);
        ((View) AppHarness.find(contracts.findViewById(R.id.llContracts), "Отделка секций 1–2").getParent()).performClick();
        SectionContractDocsActivity docs = h.next(SectionContractDocsActivity.class);
        LinearLayout list = docs.findViewById(R.id.llDocs);
        h.waitFor(() -> list.getChildCount() == 2, 10000);
        ((View) AppHarness.find(list, "Договор подряда").getParent()).performClick();
        FileActivity file = h.next(FileActivity.class);

        File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        // The file path is Downloads/Smart2.5, then the contract id 1, then the file name.
        File local = new File(downloads, "Smart2.5/1/dogovor.pdf");
        assertFalse(local.exists());
        file.findViewById(R.id.btnDownload).performClick();
        // The open button shows once the download has finished.
        h.waitFor(() -> file.findViewById(R.id.btnOpen).getVisibility() == View.VISIBLE, 10000);
        assertArrayEquals(pdf, Files.readAllBytes(local.toPath()));

        file.findViewById(R.id.btnOpen).performClick();
        // The app starts the viewer for a result, so the intent is read from the activity, not the
        // application.
        Intent view = shadowOf(file).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // A content URI under the provider's downloads root; the harness pointed shared storage at
        // the Downloads parent and cleared FileProvider's cached roots, so it resolves to this
        // test's folder.
        assertEquals("content://pro.dalvitec.smart25.provider/downloads/Smart2.5/1/dogovor.pdf", view.getData().toString());

        file.findViewById(R.id.btnDelete).performClick();
        h.yes();
        // The delete removes the file and shows the download button again.
        assertFalse(local.exists());
        assertEquals(View.VISIBLE, file.findViewById(R.id.btnDownload).getVisibility());
    }

    @Test
    public void personnelAssignedAndRemoved() {
        SectionActivity section = openSection();
        section.findViewById(R.id.btnPersonal).performClick();
        SectionPersonalActivity personal = h.next(SectionPersonalActivity.class);
        LinearLayout list = personal.findViewById(R.id.llPersonal);
        h.waitFor(() -> AppHarness.find(list, "Сидоров Семён") != null, 10000);
        // The worker not yet assigned shows the free label in his row.
        assertEquals("СВОБОДЕН", inRowOf(list, "Сидоров Семён", "СВОБОДЕН").getText().toString());

        inRowOf(list, "Сидоров Семён", "НАЗНАЧИТЬ").performClick();
        h.yes();
        // The list is redrawn after the server answers; the wait ends once his row offers removal.
        h.waitFor(() -> AppHarness.find(list, "Сидоров Семён") != null && inRowOf(list, "Сидоров Семён", "СНЯТЬ") != null, 10000);
        // The assignment is one server row of type 1 for personal 3 in section 1.
        assertEquals(1, h.server.store().select("spr_contract_section_personal",
                r -> r.optLong("personal_id") == 3 && r.optLong("section_id") == 1 && r.optInt("type") == 1).size());

        // the waiting dialog (a modal one) is gone before the next tap
        h.waitFor(() -> personal.getSupportFragmentManager().findFragmentByTag("apply_contract_section_personal") == null, 10000);
        // A tap while the modal dialog is still up would not reach the row.
        inRowOf(list, "Кузнецов Алексей", "СНЯТЬ").performClick();
        h.yes();
        // The first condition guards the second: find is called on the row only once the name is
        // shown.
        h.waitFor(() -> AppHarness.find(list, "Кузнецов Алексей") != null && AppHarness.find(AppHarness.find(list, "Кузнецов Алексей").getRootView(), "НАЗНАЧИТЬ") != null, 10000);
        assertEquals("НАЗНАЧИТЬ", inRowOf(list, "Кузнецов Алексей", "НАЗНАЧИТЬ").getText().toString());
        // Removal deletes every server row of personal 4, not only its type.
        assertTrue(h.server.store().select("spr_contract_section_personal", r -> r.optLong("personal_id") == 4).isEmpty());
    }

    @Test
    public void workCalendarShowsEachPersonsDailyHoursAgainstPlan() throws Exception {
        ContractWorkCalendarActivity calendar = openCalendar();
        LinearLayout rows = calendar.findViewById(R.id.llCalendar);
        // One row for each of the two people working on work 2.
        h.waitFor(() -> rows.getChildCount() == 2, 10000);
        assertEquals("Отделка секций 1–2", ((TextView) calendar.findViewById(R.id.tvKorpus)).getText().toString());
        assertTrue(AppHarness.texts(calendar.findViewById(R.id.llFIO)).endsWith("Иванов Иван\n9 ч/ч\nКузнецов Алексей\n6 ч/ч\n"));
        // yesterday first: 12 h shared by the two
        assertTrue(AppHarness.texts(rows.getChildAt(0)).startsWith("6\n-\n"));
        // Each of the two gets half of the 12 h: 6.
        assertTrue(AppHarness.texts(rows.getChildAt(1)).startsWith("6\n-\n"));
    }

    @Test
    public void contractPlanOpensFromTheCalendarAndAWorkerFromIt() throws Exception {
        ContractWorkCalendarActivity calendar = openCalendar();
        calendar.findViewById(R.id.ivPlan).performClick();
        ContractPlanActivity plan = h.next(ContractPlanActivity.class);
        TextView workers = plan.findViewById(R.id.tvWorkers);
        // The worker count comes last; once it shows 2, the other fields are loaded.
        h.waitFor(() -> workers.getText().toString().equals("2"), 10000);
        assertEquals("ЖК «Северный», Секции 1–2, этажи 1–2", ((TextView) plan.findViewById(R.id.tvCaptions)).getText().toString());
        // The 12 is the 12 h of work 2 finished yesterday.
        assertEquals("12", ((TextView) plan.findViewById(R.id.tvFact)).getText().toString());
        // 68.4 h left now (the contract's end is past) against 15 h a day of the two: 8 more people
        assertEquals("68.4", ((TextView) plan.findViewById(R.id.tvTodayPlan)).getText().toString());
        assertEquals("8 чел.", ((TextView) plan.findViewById(R.id.tvDef)).getText().toString());
        LinearLayout list = plan.findViewById(R.id.llWorkers);
        assertTrue(AppHarness.texts(list), AppHarness.texts(list).equals("Бригада Иванова\nИванов\nИван\n4.5 B\n9 ч/ч\n21\nКузнецов\nАлексей\n17\n"));

        ((View) AppHarness.find(list, "Кузнецов\nАлексей").getParent()).performClick();
        // Tapping a worker starts the rating screen; its intent is only inspected, never built.
        Intent rating = shadowOf(h.app).getNextStartedActivity();
        assertEquals(RatingActivity.class.getName(), rating.getComponent().getClassName());
        assertEquals(4, rating.getLongExtra("personalId", 0));

        // the contract stretched to start today: its done hours are ahead of the plan, and the sign shows once
        h.server.store().find("spr_contract", 1).put("dt_start", LocalDate.now().toString())
                .put("dt_end", LocalDate.now().plusYears(1).toString());
        TextView delta = plan.findViewById(R.id.tvDeltaDays);
        // Reloads without a new sync, from the Store row changed just above.
        plan.onRefresh();
        h.waitFor(() -> delta.getText().toString().startsWith("-"), 10000);
        // One minus sign, not two.
        assertEquals("-3", delta.getText().toString());
    }
}

/*
 * Robolectric tests drive the worker's and the foreman's screens end to end. Each test signs in
 * with a token, starts HomeActivity and syncs, then clicks through the activities h.next hands
 * back. It ends by checking rows in the stub server's store and, through h.local, in the app's
 * local database. find, click and clickId press views by visible text or by id, and the last two
 * call h.idle() after each press. Across the tests a work row is expected at 20 when taken, 30
 * begun, 35 sent back, 40 done, 50 accepted and -1000 declined.
 */
package pro.dalvitec.smart25;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.VideoView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import pro.dalvitec.smart25.stub.Store;

/** Available works, current work, acceptance, work videos, defect acts. */
@RunWith(RobolectricTestRunner.class)
public class WorkerFlowTest {

    /**
     * Each test gets its own AppHarness instance, made in setUp and closed in tearDown.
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

    // ------------------------------------------------------------------ helpers

    /** The first, innermost visible view with a click listener whose visible texts contain text. */
    static View find(View v, String text) {
        // An invisible view cuts off its whole subtree, so a visible button inside a GONE
        // container is never returned.
        if (v.getVisibility() != View.VISIBLE) return null;
        // Children are searched before the view itself, in child order, so the deepest match wins
        // over a clickable parent whose gathered texts contain the same words.
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View r = find(((ViewGroup) v).getChildAt(i), text);
                if (r != null) return r;
            }
        }
        // The match is a substring test on the string AppHarness.texts returns, so "[#3]" would
        // also hit a row reading "[#30]" if that row came first.
        return v.hasOnClickListeners() && AppHarness.texts(v).contains(text) ? v : null;
    }

    void click(Activity a, String text) {
        View v = find(a.getWindow().getDecorView(), text);
        assertNotNull("no clickable: " + text, v);
        v.performClick();
        h.idle();
    }

    void clickId(Activity a, int id) {
        View v = a.findViewById(id);
        // performClick fires the listener even on a hidden view, so this check is what makes
        // pressing a button the user cannot see fail the test.
        assertEquals(View.VISIBLE, v.getVisibility());
        v.performClick();
        h.idle();
    }

    JSONObject row(String table, long id) {
        return h.server.store().find(table, id);
    }

    /**
     * caption is a home-list text such as "[#4]". The screen returned is the CurWorkActivity that
     * h.next gives after the click.
     */
    CurWorkActivity openHomeWork(HomeActivity home, String caption) {
        click(home, caption);
        return h.next(CurWorkActivity.class);
    }

    // ------------------------------------------------------------------ available works

    @Test
    public void workerTakesOpenWorksWithACoworkerAndSeesThemAtHome() throws Exception {
        HomeActivity home = h.signIn("worker-token").startHome();
        h.sync();
        // This is pressed directly, not through clickId, so its visibility goes unchecked and no
        // h.idle() runs before h.next.
        home.findViewById(R.id.btnSection).performClick();
        AvailableActivity available = h.next(AvailableActivity.class);
        click(available, "Этаж № 1");
        click(available, "Квартира № 1");
        click(available, "Шпаклёвка стен");   // work 5, room 2 (its pos-1 work 4 is in order)
        click(available, "Штукатурка стен");  // work 6, room 3
        clickId(available, R.id.btnProceed);

        AvailableProceedActivity proceed = h.next(AvailableProceedActivity.class);
        assertTrue(AppHarness.text(proceed, R.id.tvKorpus).contains("Всего работ: 2"));
        LinearLayout people = proceed.findViewById(R.id.llPersonal);
        // The coworker list fills after the screen opens, so the test waits up to 10000 ms for
        // exactly two entries before clicking one.
        h.waitFor(() -> people.getChildCount() == 2, 10000);
        click(proceed, "Кузнецов");
        clickId(proceed, R.id.btnApply);
        h.yes();
        h.waitFor(proceed::isFinishing, 10000);

        // Each taken work should stand at status 20 with two share rows, one for the worker and
        // one for the chosen coworker.
        for (long id : new long[]{5, 6}) {
            assertEquals(20, row("reg_contract_work", id).getInt("status"));
            assertEquals(2, h.server.store().findBy("reg_contract_work_full", "contract_work_id", id).size());
        }
        // Index 1 is the coworker's share, expected with personal id 4 and a cost of 3250.
        JSONObject share = h.server.store().findBy("reg_contract_work_full", "contract_work_id", 5).get(1);
        assertEquals(4, share.getLong("personal_id"));
        assertEquals(3250, share.getDouble("cur_cost"), 0.001);

        // Robolectric does not deliver a started activity's result by itself. The test therefore
        // hands RESULT_OK for the proceed screen back to AvailableActivity, which must then
        // finish.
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
        // Each array is {new id, room_id, kv_id, work type id}, applied to a deep copy of work 6
        // made through toString, so the stored work 6 stays unchanged. For example, {13, 6, 3, 1}
        // becomes work 13 in room 6, flat 3, type 1, and room 6 puts it on floor 2.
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
        // Two entries mean the pos 1 and pos 2 works of flat 2 were both accepted, in that order.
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

    // ------------------------------------------------------------------ current work

    @Test
    public void workerFinishesBeginsAndDeclinesWorksAndTheSyncCarriesThem() throws Exception {
        HomeActivity home = h.signIn("worker-token").startHome();
        h.sync();
        // Work #3 is still open for this worker, so beginning #4 is refused with the toast and the
        // screen stays open.
        CurWorkActivity work = openHomeWork(home, "[#4]");
        clickId(work, R.id.btnBeginWork);
        h.yes();
        assertTrue(ShadowToast.showedToast("У вас есть незавершенные работы!"));
        assertFalse(work.isFinishing());

        work = openHomeWork(home, "[#3]");
        assertEquals("1", AppHarness.text(work, R.id.tvWorkers));
        assertTrue(AppHarness.text(work, R.id.tvCost).startsWith("+6"));
        clickId(work, R.id.btnPersonalList);
        assertTrue(AppHarness.texts(work.findViewById(R.id.llPersonal)).contains("Иванов"));
        // The accept button stays hidden on the worker's screen. In
        // foremanAcceptsOneDoneWorkAndSendsAnotherBack the foreman uses it.
        assertEquals(View.GONE, work.findViewById(R.id.btnWorkAccept).getVisibility());
        clickId(work, R.id.btnWorkDone);
        h.yes();
        assertTrue(work.isFinishing());

        work = openHomeWork(home, "[#4]");
        clickId(work, R.id.btnBeginWork);
        h.yes();
        assertTrue(work.isFinishing());

        work = openHomeWork(home, "[#7]");
        clickId(work, R.id.btnDecline);
        h.yes();
        assertTrue(work.isFinishing());
        // The three actions (done #3, begin #4, decline #7) are kept as local rows with ver -1
        // until a sync runs.
        assertEquals("3", h.local("SELECT COUNT(*) FROM reg_contract_work WHERE ver = -1"));

        h.sync();
        // After the sync the server holds 40 for done, 30 for begun and -1000 for declined. The
        // local copy has no ver -1 rows left and shows 30 for #4.
        assertEquals(40, row("reg_contract_work", 3).getInt("status"));
        assertFalse(row("reg_contract_work", 3).getString("dt_complete").isEmpty());
        assertEquals(30, row("reg_contract_work", 4).getInt("status"));
        assertEquals(-1000, row("reg_contract_work", 7).getInt("status"));
        assertEquals("0", h.local("SELECT COUNT(*) FROM reg_contract_work WHERE ver = -1"));
        assertEquals("30", h.local("SELECT status FROM reg_contract_work WHERE id = 4"));
    }

    @Test
    public void doneIsRefusedBeforeTheWorkTimeOfALimitedContract() throws Exception {
        // work 10 (contract 2, no_limit 0, 3.15 h) started just now by the worker alone
        h.server.store().update("reg_contract_work", 10, new JSONObject().put("status", 30).put("dt_start", Store.now()));
        // The share row is a copy of row 4 moved to work 10's floor, flat and room, so the work
        // has one worker.
        h.server.store().insert("reg_contract_work_full", new JSONObject(row("reg_contract_work_full", 4).toString())
                .put("id", 0).put("contract_work_id", 10).put("floor_id", 2).put("kv_id", 3).put("room_id", 6));
        HomeActivity home = h.signIn("worker-token").startHome();
        h.sync();
        CurWorkActivity work = openHomeWork(home, "[#10]");
        clickId(work, R.id.btnWorkDone);
        h.yes();
        boolean waitShown = false;  // 3.15 h / 10 / 1 worker = 1134 s, minus the seconds since dt_start
        // The toast's seconds fall as the test runs. With no time elapsed since dt_start, 1134 s
        // reads as 18 min 54 s. The loop accepts down to 18 min 40 s, allowing 14 s.
        for (int sec = 40; sec <= 54; sec++) waitShown |= ShadowToast.showedToast("Должно пройти 18 мин. " + sec + " cек.");
        assertTrue(waitShown);
        assertFalse(work.isFinishing());
        assertEquals("30", h.local("SELECT status FROM reg_contract_work WHERE id = 10"));
    }

    // ------------------------------------------------------------------ acceptance (and back to rework)

    AcceptActivity openAccept(HomeActivity home) {
        ((LinearLayout) home.findViewById(R.id.llSections)).getChildAt(0).performClick();
        // Both screens are pressed directly, so visibility is not checked and h.idle() is not run
        // between them.
        SectionActivity section = h.next(SectionActivity.class);
        section.findViewById(R.id.btnDone).performClick();
        return h.next(AcceptActivity.class);
    }

    @Test
    public void foremanAcceptsOneDoneWorkAndSendsAnotherBack() throws Exception {
        // Status 40 puts work 3 into the foreman's accept list beside #2, while #4 stays out.
        h.server.store().update("reg_contract_work", 3, new JSONObject().put("status", 40));
        HomeActivity home = h.signIn("foreman-token").startHome();
        h.sync();
        AcceptActivity accept = openAccept(home);
        String list = AppHarness.texts(accept.findViewById(R.id.llAccept));
        assertTrue(list, list.contains("[#2]") && list.contains("[#3]") && !list.contains("[#4]"));

        click(accept, "[#2]");
        CurWorkActivity work = h.next(CurWorkActivity.class);
        // For the foreman the decline button is hidden, just as accept is hidden for the worker.
        assertEquals(View.GONE, work.findViewById(R.id.btnDecline).getVisibility());
        clickId(work, R.id.btnWorkAccept);
        h.yes();
        assertEquals("Работа принята!", ShadowToast.getTextOfLatestToast());
        assertTrue(work.isFinishing());

        click(accept, "[#3]");
        work = h.next(CurWorkActivity.class);
        clickId(work, R.id.btnWorkBack);
        h.yes();
        assertTrue(work.isFinishing());

        h.sync();
        // After the sync, accepted #2 should be at 50 with dt_confirm filled in, and sent-back #3
        // at 35.
        assertEquals(50, row("reg_contract_work", 2).getInt("status"));
        assertFalse(row("reg_contract_work", 2).getString("dt_confirm").isEmpty());
        assertEquals(35, row("reg_contract_work", 3).getInt("status"));
        assertEquals("0", h.local("SELECT COUNT(*) FROM reg_contract_work WHERE ver = -1"));
    }

    // ------------------------------------------------------------------ work videos

    /** The camera's part: writes the file the app's EXTRA_OUTPUT names and returns RESULT_OK. */
    String record(Activity a) throws Exception {
        // Camera permission is granted first, and the next activity started is expected to be the
        // capture intent.
        shadowOf(h.app).grantPermissions(Manifest.permission.CAMERA);
        clickId(a, R.id.btnVideoAdd);
        ShadowActivity.IntentForResult camera = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, camera.intent.getAction());
        // The URI comes from the app's provider. The test writes VIDEO under the external Movies
        // directory, using the URI's last path segment as the file name.
        Uri out = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("pro.dalvitec.smart25.provider", out.getAuthority());
        String name = out.getLastPathSegment();
        Files.write(new File(a.getExternalFilesDir(Environment.DIRECTORY_MOVIES), name).toPath(), VIDEO);
        shadowOf(a).receiveResult(camera.intent, Activity.RESULT_OK, null);
        h.idle();
        return name;
    }

    /**
     * Only byte equality is checked after upload, so the content need not be a playable video.
     */
    static final byte[] VIDEO = "not really an mp4".getBytes();

    @Test
    public void recordedWorkVideoIsUploadedListedAndPlayedFromTheServer() throws Exception {
        HomeActivity home = h.signIn("worker-token").startHome();
        h.sync();
        CurWorkActivity work = openHomeWork(home, "[#3]");
        String name = record(work);
        // The local reg_contract_work_video row ties the recorded file name to work 3.
        assertEquals("3", h.local("SELECT contract_work_id FROM reg_contract_work_video WHERE f_name = ?", name));

        h.sync();
        Path stored = h.server.store().mediaDir().resolve("video").resolve(name);
        // The upload finishes some time after the sync returns. The local video row disappearing
        // marks the end, after which the local file is expected to be deleted.
        h.waitFor(() -> h.local("SELECT COUNT(*) FROM reg_contract_work_video").equals("0"), 10000);
        assertArrayEquals(VIDEO, Files.readAllBytes(stored));
        assertFalse(new File(work.getExternalFilesDir(Environment.DIRECTORY_MOVIES), name).exists());

        clickId(work, R.id.btnVideoList);
        LinearLayout videos = work.findViewById(R.id.llVideoList);
        h.waitFor(() -> videos.getChildCount() == 2, 10000);
        click(work, "Иванов Иван");
        VideoViewActivity player = h.next(VideoViewActivity.class);
        VideoView view = player.findViewById(R.id.videoView);
        // The player is pointed at the server's media URL, not at the local file, which was
        // removed after the upload.
        assertEquals(h.server.baseUrl() + "/media/video/" + name, shadowOf(view).getVideoURIString());
    }

    // ------------------------------------------------------------------ defect acts

    @Test
    public void workerCreatesADefectActThatTheSyncAndTheUploadComplete() throws Exception {
        // The defect-act screen is reached through the available-works screen's btnDef, then the
        // floor, flat and room rows.
        HomeActivity home = h.signIn("worker-token").startHome();
        h.sync();
        home.findViewById(R.id.btnSection).performClick();
        h.next(AvailableActivity.class).findViewById(R.id.btnDef).performClick();
        DefActivity def = h.next(DefActivity.class);
        click(def, "1 этаж");
        click(def, "Кв № 1");
        click(def, "Комната 2");
        DefRoomActivity room = h.next(DefRoomActivity.class);
        assertTrue(AppHarness.texts(room.findViewById(R.id.llDefList)).contains("№ 1"));
        clickId(room, R.id.btnDefAkt);
        h.yes();
        DefAktActivity akt = h.next(DefAktActivity.class);
        assertEquals("Новый акт", AppHarness.text(akt, R.id.tvSection));
        ((EditText) akt.findViewById(R.id.etDescription)).setText("Пятно на потолке");
        shadowOf(h.app).grantPermissions(Manifest.permission.CAMERA);
        clickId(akt, R.id.btnVideoAdd);
        // Cancelling the camera leaves the act without a video, so the first save is refused with
        // the add-video toast.
        shadowOf(akt).receiveResult(shadowOf(akt).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        h.idle();
        clickId(akt, R.id.btnSave);
        assertEquals("Добавтьте видео!", ShadowToast.getTextOfLatestToast());
        String name = record(akt);
        // Once a video is recorded the add button hides. btnPlay then opens the local file, whose
        // path ends with the recorded name.
        assertEquals(View.GONE, akt.findViewById(R.id.btnVideoAdd).getVisibility());
        clickId(akt, R.id.btnPlay);
        VideoView view = h.next(VideoViewActivity.class).findViewById(R.id.videoView);
        assertTrue(shadowOf(view).getVideoPath().endsWith("/" + name));
        clickId(akt, R.id.btnSave);
        h.yes();
        assertTrue(akt.isFinishing());
        // The act's local dt and _id are kept so they can be matched against the server row after
        // the sync.
        String dt = h.local("SELECT dt FROM def_akt WHERE f_name = ?", name);
        long localId = Long.parseLong(h.local("SELECT _id FROM def_akt WHERE f_name = ?", name));

        h.sync();
        // The server row is found by file name. It carries the local _id and dt, and the id the
        // server gave it is written back into the local row.
        JSONObject sent = h.server.store().select("def_akt", r -> name.equals(r.optString("f_name"))).get(0);
        assertEquals(localId, sent.getLong("_id"));
        assertEquals(dt, sent.getString("dt"));
        assertEquals("Пятно на потолке", sent.getString("description"));
        assertEquals(2, sent.getLong("room_id"));
        assertEquals(sent.getString("id"), h.local("SELECT id FROM def_akt WHERE _id = ?", String.valueOf(localId)));
        // The media upload is checked apart from the sync, so media_status is polled until it
        // reaches 20 before the stored bytes are compared.
        h.waitFor(() -> sent.optInt("media_status") == 20, 10000);
        assertArrayEquals(VIDEO, Files.readAllBytes(h.server.store().mediaDir().resolve("video").resolve(name)));
        // A second sync brings media_status 20 into the local row. The file name still matches
        // only one local row.
        h.sync();
        assertEquals("20", h.local("SELECT media_status FROM def_akt WHERE _id = ?", String.valueOf(localId)));
        assertEquals("1", h.local("SELECT COUNT(*) FROM def_akt WHERE f_name = ?", name));

        // onRefresh is called directly. The reloaded list should show the act under its server id
        // and without the "новый" label.
        room.onRefresh();
        String list = AppHarness.texts(room.findViewById(R.id.llDefList));
        assertTrue(list, list.contains("№ " + sent.getLong("id")) && !list.contains("новый"));
    }

    @Test
    public void foremanMarksOneActFixedAndDeletesAnother() throws Exception {
        // A copy of act 1, moved to room 1 and personal 1, is added. This is the act opened below
        // as "№ 3".
        h.server.store().insert("def_akt", new JSONObject(row("def_akt", 1).toString()).put("id", 0)
                .put("room_id", 1).put("personal_id", 1).put("description", "Скол плитки"));
        HomeActivity home = h.signIn("foreman-token").startHome();
        h.sync();
        AcceptActivity accept = openAccept(home);
        click(accept, "[#2]");  // room 1
        CurWorkActivity work = h.next(CurWorkActivity.class);
        assertEquals("Дефектные акты (0 / 1)", AppHarness.text(work, R.id.tvDefListCaption));
        click(work, "№ 3");
        DefAktActivity akt = h.next(DefAktActivity.class);
        assertEquals("Скол плитки", ((EditText) akt.findViewById(R.id.etDescription)).getText().toString());
        // The foreman sees this act with save hidden. btnAktBack's change shows up after the sync
        // as status 20.
        assertEquals(View.GONE, akt.findViewById(R.id.btnSave).getVisibility());
        clickId(akt, R.id.btnAktBack);
        h.yes();
        assertTrue(akt.isFinishing());

        // the foreman's room screen: section 1 -> floor 1 -> kv 1 -> room 2, whose act 1 is open
        ((LinearLayout) home.findViewById(R.id.llSections)).getChildAt(0).performClick();
        // Floors load after the section screen opens, so the test waits for at least one before
        // pressing the first.
        LinearLayout floors = h.next(SectionActivity.class).findViewById(R.id.llFloor);
        h.waitFor(() -> floors.getChildCount() > 0, 10000);
        floors.getChildAt(0).performClick();
        FloorActivity floor = h.next(FloorActivity.class);
        click(floor, "Квартира 1");
        click(floor, "Комната 2");
        ProrabRoomDetailsActivity room = h.next(ProrabRoomDetailsActivity.class);
        assertEquals("ЖК «Северный», Корпус 1, Секция № 1\nЭтаж 1, кв. 1", AppHarness.text(room, R.id.tvKorpus));
        assertEquals("Комната 2 [10.5 м.кв.]", AppHarness.text(room, R.id.tvSection));
        click(room, "№ 1");
        akt = h.next(DefAktActivity.class);
        // Act 1 is deleted from the foreman's room screen, and after the sync it shows status
        // -1000 on the server and locally.
        clickId(akt, R.id.btnDelete);
        h.yes();
        assertTrue(akt.isFinishing());

        h.sync();
        assertEquals(20, row("def_akt", 3).getInt("status"));
        assertEquals(-1000, row("def_akt", 1).getInt("status"));
        assertEquals("0", h.local("SELECT COUNT(*) FROM def_akt WHERE ver = '-1'"));
        assertEquals("-1000", h.local("SELECT status FROM def_akt WHERE id = 1"));
        // the act's screen, pulled, reads the act again: deleted, it offers no delete any more
        h.pull(akt.findViewById(R.id.swipeRefreshLayout));
        assertEquals(View.GONE, akt.findViewById(R.id.btnDelete).getVisibility());
    }
}

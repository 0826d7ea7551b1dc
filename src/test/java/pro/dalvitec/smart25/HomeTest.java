/*
 * Checks what the home screen shows for each role, and how sign-in and sync behave, through
 * AppHarness under Robolectric. The role tests sign in with different tokens, sync, and read the
 * caption, pay, rating and block visibility. Two tests wrap a SyncModule in a registered "sync"
 * handler, either to change every reply or to record each one. The last two tests wait for a sync
 * state value and then give queued work time to run before checking.
 */
package pro.dalvitec.smart25;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.LinearLayout;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import pro.dalvitec.smart25.stub.SyncModule;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {

    AppHarness h;

    @Before
    public void setUp() throws Exception {
        h = new AppHarness();
    }

    @After
    public void tearDown() {
        h.close();
    }

    @Test
    public void foremanHomeShowsUserPayRatingAndSectionBars() {
        // The foreman sees his own block with at least two section bars, and the worker block is
        // hidden.
        HomeActivity home = h.signIn("foreman-token").startHome();
        h.sync();
        assertEquals("Петров Пётр", AppHarness.text(home, R.id.tvCaption));
        assertEquals("A", AppHarness.text(home, R.id.tvKtu));
        assertEquals(View.VISIBLE, home.findViewById(R.id.ivSync).getVisibility());
        assertEquals(View.VISIBLE, home.findViewById(R.id.llProrabData).getVisibility());
        assertTrue(((LinearLayout) home.findViewById(R.id.llSections)).getChildCount() >= 2);
        assertEquals(View.GONE, home.findViewById(R.id.llWorkerData).getVisibility());
        assertTrue(AppHarness.text(home, R.id.tvZp).endsWith("₽"));
    }

    @Test
    public void workerHomeShowsHisWorks() {
        HomeActivity home = h.signIn("worker-token").startHome();
        h.sync();
        assertEquals("Иванов Иван", AppHarness.text(home, R.id.tvCaption));
        // Only the start is fixed, so further text after the amount does not break the check.
        assertTrue(AppHarness.text(home, R.id.tvZp).startsWith("9 000 ₽"));
        assertEquals("4.5", AppHarness.text(home, R.id.tvRate));
        assertEquals(View.VISIBLE, home.findViewById(R.id.llWorkerData).getVisibility());
        assertTrue(((LinearLayout) home.findViewById(R.id.llWorks)).getChildCount() > 0);
        assertEquals(View.GONE, home.findViewById(R.id.llProrabData).getVisibility());
    }

    @Test
    public void syncWithoutAPlanDateStillAppliesTheData() throws Exception {
        SyncModule sync = new SyncModule();
        // Each reply from the stub loses its plan_dt key, so the app gets sync data with no plan
        // date at all.
        h.server.register("sync", req -> {
            JSONObject reply = sync.handle(req);
            reply.remove("plan_dt");
            return reply;
        });
        h.signIn("worker-token").startHome();
        h.sync();
        // The query result comes back as a string and is parsed; any rows in the local table prove
        // the data was applied.
        assertTrue(Integer.parseInt(h.local("SELECT COUNT(*) FROM reg_contract_work")) > 0);
    }

    @Test
    public void secondSyncSendsOnlyNewerRows() throws Exception {
        List<JSONObject> replies = new ArrayList<>();
        SyncModule sync = new SyncModule();
        // Every reply is recorded, so the test can inspect the one from the second sync.
        h.server.register("sync", req -> {
            JSONObject reply = sync.handle(req);
            replies.add(reply);
            return reply;
        });
        h.signIn("foreman-token").startHome();
        h.sync();
        int works = Integer.parseInt(h.local("SELECT COUNT(*) FROM reg_contract_work"));
        assertTrue(works > 0);
        assertTrue(Integer.parseInt(h.local("SELECT COUNT(*) FROM spr_room")) > 0);

        // Only one server row is changed between the two syncs, so the second reply should carry
        // exactly that row.
        h.server.store().update("reg_contract_work", 1, new JSONObject().put("hh", 7.5));
        h.sync();
        JSONObject last = replies.get(replies.size() - 1);
        assertEquals(1, last.getInt("rows"));
        // The row count stays the same and row 1 holds the new hh, so the newer row replaced the
        // old one instead of being added.
        assertEquals(works, Integer.parseInt(h.local("SELECT COUNT(*) FROM reg_contract_work")));
        assertEquals(1, Integer.parseInt(h.local("SELECT COUNT(*) FROM reg_contract_work WHERE id = 1 AND hh = 7.5")));
    }

    @Test
    public void unknownTokenEndsInTheLoggedOutPath() {
        HomeActivity home = h.signIn("no-such-token").startHome();
        h.waitFor(() -> h.g.smartSync.type == -1000, 30000);
        // The extra pause and the idle after the state change give queued work time to run before
        // the activity is checked.
        h.pause(1200);
        h.idle();
        assertTrue(home.isFinishing());
        assertTrue(h.g.acc.lock);
        // A rejected token ends with the account locked and its token cleared to an empty string.
        assertEquals("", h.g.acc.token);
    }

    @Test
    public void lockedUserSeesNeitherBlock() {
        HomeActivity home = h.signIn("locked-token").startHome();
        // The same wait, pause and idle pattern as above, but for the state value reached with the
        // locked account's token.
        h.waitFor(() -> h.g.smartSync.type == 22, 30000);
        h.pause(1200);
        h.idle();
        assertEquals(View.GONE, home.findViewById(R.id.llProrabData).getVisibility());
        assertEquals(View.GONE, home.findViewById(R.id.llWorkerData).getVisibility());
    }
}

/*
 * Checks the pay-related screens reached from home against the harness's server data, signed in
 * with a foreman or worker token. Each test signs in and syncs through home(...) before clicking.
 * It then waits with waitFor for the background load or with waitToast for a reply, and reads the
 * result back as text through AppHarness.texts or oneLineTexts. Some tests first change server
 * rows to set up a chosen case, and several check the server's stored row after a save.
 */
package pro.dalvitec.smart25;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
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

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;


/** Pay, holds, rating, KS data, payouts and the contest, each from the home screen. */
@RunWith(RobolectricTestRunner.class)
public class PayTest {

    /**
     * One harness per test, built in setUp and closed in tearDown.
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

    /**
     * Syncing before returning lets the screens opened afterwards find the synced data.
     */
    private HomeActivity home(String token) {
        HomeActivity home = h.signIn(token).startHome();
        h.sync();
        return home;
    }

    /**
     * Polls the latest toast up to the 10000 limit, for replies that arrive in the background.
     */
    private void waitToast(String text) {
        h.waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()), 10000);
    }

    /** The one-line texts under a view (the rating's day labels are two lines). */
    private static List<String> oneLineTexts(View v, List<String> out) {
        // Depth-first: the view itself is tested first, then each child in order; the instanceof
        // check in the loop condition stops the descent at leaves.
        if (v instanceof TextView && !((TextView) v).getText().toString().contains("\n")) {
            out.add(((TextView) v).getText().toString());
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            oneLineTexts(((ViewGroup) v).getChildAt(i), out);
        }
        return out;
    }

    @Test
    public void payIsGroupedByHalfMonth() {
        HomeActivity home = home("worker-token");
        home.findViewById(R.id.tvZp).performClick();
        LinearLayout llZp = h.next(ZpActivity.class).findViewById(R.id.llZp);
        h.waitFor(() -> llZp.getChildCount() > 0, 10000);
        // Three half-month periods, newest first, each a label followed by two amounts; the
        // late-May half is listed with zeros, so a half without pay still appears.
        assertEquals("16 - 30.06\n4 000\n0\n01 - 15.06\n9 000\n5 000\n16 - 31.05\n0\n0\n", AppHarness.texts(llZp));
    }

    @Test
    public void holdsArePerContract() {
        HomeActivity home = home("worker-token");
        home.findViewById(R.id.tvHoldZp).performClick();
        LinearLayout list = h.next(HoldActivity.class).findViewById(R.id.llContractList);
        // Each contract card lists the object, the contract and its date, the sections, then the
        // accrued and paid labels and amounts: 800 and 400 on the first, 100 and 0 on the second.
        h.waitFor(() -> list.getChildCount() == 2, 10000);
        assertEquals("ЖК «Северный»\nОтделка секций 1–2 от 15.01.2025\nСекции 1–2, этажи 1–2\nначислено\nвыплачено\n800\n400\n",
                AppHarness.texts(list.getChildAt(0)));
        assertTrue(AppHarness.texts(list.getChildAt(1)).endsWith("Натяжные потолки от 01.02.2025\nСекция 1\nначислено\nвыплачено\n100\n0\n"));
    }

    @Test
    public void ratingShowsHoursPerDayAgainstThePlan() throws Exception {
        LocalDate today = LocalDate.now();
        // Completion times are set one and two days before today, so both works fall inside the
        // rating calendar whatever day the test runs.
        h.server.store().update("reg_contract_work", 1, new JSONObject().put("dt_complete", today.minusDays(1) + " 17:00:00"));
        h.server.store().update("reg_contract_work", 2, new JSONObject().put("dt_complete", today.minusDays(2) + " 16:00:00"));
        HomeActivity home = home("worker-token");
        home.findViewById(R.id.btnRating).performClick();
        RatingActivity rating = h.next(RatingActivity.class);
        // Waits for the total to read 54 before the day cells are collected.
        h.waitFor(() -> ((TextView) rating.findViewById(R.id.tvSigma)).getText().toString().equals("54"), 10000);
        List<String> cells = oneLineTexts(rating.findViewById(R.id.llRatingCalendar), new ArrayList<>());
        assertTrue(cells.toString(), cells.contains("15") && cells.contains("6")); // 15 h alone, 12 h shared by two
    }

    @Test
    public void ksValueIsStoredAndTheTaskCountFalls() throws Exception {
        HomeActivity home = home("foreman-token");
        assertEquals(View.VISIBLE, home.findViewById(R.id.llKs).getVisibility());
        home.findViewById(R.id.llKs).performClick();
        KsActivity ks = h.next(KsActivity.class);
        LinearLayout list = ks.findViewById(R.id.llKsList);
        // Each row's fifth child is a block holding the value field at index 0 and its save button
        // at index 1; the second item's field already shows its stored 45.
        h.waitFor(() -> list.getChildCount() == 2, 10000);
        assertTrue(AppHarness.texts(list.getChildAt(0)).contains("Комплексные метры (30/70)"));
        assertEquals("45", ((EditText) ((LinearLayout) ((LinearLayout) list.getChildAt(1)).getChildAt(4)).getChildAt(0)).getText().toString());

        LinearLayout block = (LinearLayout) ((LinearLayout) list.getChildAt(0)).getChildAt(4);
        block.getChildAt(1).performClick(); // nothing typed: the server's refusal is shown
        waitToast("Введите объём в процентах");
        ((EditText) block.getChildAt(0)).setText("60");
        block.getChildAt(1).performClick();
        waitToast("Сохранено!");
        // The list reloads after the save, so the row is looked up again until its field reads 60;
        // the server row with parent_id 1 must then hold 60.
        h.waitFor(() -> list.getChildAt(0) != null && ((EditText) ((LinearLayout) ((LinearLayout) list.getChildAt(0))
                .getChildAt(4)).getChildAt(0)).getText().toString().equals("60"), 10000);
        assertEquals(60, h.server.store().findBy("reg_contract_ks_full", "parent_id", 1).get(0).getInt("value"));

        // After the next sync no KS task is left, and home hides the KS panel.
        h.sync();
        assertEquals(0, h.g.acc.ksTask);
        assertEquals(View.GONE, home.findViewById(R.id.llKs).getVisibility());
    }

    @Test
    public void foremanMovesPartOfAHoldToAnotherWorker() throws Exception {
        HomeActivity home = home("foreman-token");
        home.findViewById(R.id.btnMenu).performClick();
        h.next(MenuActivity.class).findViewById(R.id.btnPayOut).performClick();
        LinearLayout contracts = h.next(PayoutActivity.class).findViewById(R.id.llContractList);
        h.waitFor(() -> contracts.getChildCount() == 2, 10000);
        String first = AppHarness.texts(contracts.getChildAt(0));
        // The first contract shows 14 000 − 5 000 = 9 000 and 900 − 400 = 500.
        assertTrue(first, first.contains("14 000\n5 000\n= 9 000 ₽") && first.contains("900\n400\n= 500 ₽"));

        contracts.getChildAt(0).performClick();
        PayoutContractActivity contract = h.next(PayoutContractActivity.class);
        LinearLayout people = contract.findViewById(R.id.llPersonalList);
        h.waitFor(() -> people.getChildCount() == 2, 10000);
        people.getChildAt(0).performClick(); // Иванов: 800 held, 400 paid
        PayoutPmActivity pm = h.next(PayoutPmActivity.class);
        // The hold left is 800 − 400 = 400, and the person spinner starts on id 4.
        assertEquals("400", ((TextView) pm.findViewById(R.id.tvHoldSum)).getText().toString());
        assertEquals(4L, ((Spinner) pm.findViewById(R.id.spPersonal)).getSelectedItemId());

        EditText etSum = pm.findViewById(R.id.etSum);
        Dialog before = ShadowDialog.getLatestDialog();
        etSum.setText("0");
        pm.findViewById(R.id.btnPM).performClick();
        assertSame(before, ShadowDialog.getLatestDialog()); // a sum of 0 asks nothing and sends nothing

        // 1000 exceeds the 400 left, so after confirming, the refusal toast names the remainder
        // and the screen stays open.
        etSum.setText("1000");
        pm.findViewById(R.id.btnPM).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitToast("Сумма больше остатка удержаний (400)");
        assertFalse(pm.isFinishing());

        // 300 fits, so after confirming the screen closes with the success toast.
        etSum.setText("300");
        pm.findViewById(R.id.btnPM).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        h.waitFor(pm::isFinishing, 10000);
        assertEquals("Операция выполнена!", ShadowToast.getTextOfLatestToast());

        // After the refresh, the first person shows 800 - 300, leaving 800 − 300 − 400 = 100, and
        // the second gains 300 on top of 100, for 400.
        contract.onRefresh();
        h.waitFor(() -> AppHarness.texts(people).contains("800 - 300"), 10000);
        assertTrue(AppHarness.texts(people.getChildAt(0)).contains("= 100 ₽"));
        assertTrue(AppHarness.texts(people.getChildAt(1)).contains("100 + 300"));
        assertTrue(AppHarness.texts(people.getChildAt(1)).contains("= 400 ₽"));
    }

    @Test
    public void foremanNominatesTheEmployeeOfTheMonth() throws Exception {
        HomeActivity home = home("foreman-token");
        home.findViewById(R.id.btnMenu).performClick();
        h.next(MenuActivity.class).findViewById(R.id.btnContest).performClick();
        ContestActivity contest = h.next(ContestActivity.class);
        h.waitFor(() -> contest.findViewById(R.id.llNew).getVisibility() == View.VISIBLE, 10000);
        assertEquals("Июнь 2025", ((TextView) contest.findViewById(R.id.tvContestCaption)).getText().toString());

        Spinner sp = contest.findViewById(R.id.spPersonal);
        sp.setSelection(1); // Иванов, Кузнецов
        h.idle();
        ((Button) contest.findViewById(R.id.btnSelect)).performClick();
        // Choosing shows the selected panel with that person and hides the new-choice panel; row 1
        // of the server's contest table must now name person 4.
        h.waitFor(() -> contest.findViewById(R.id.llSelected).getVisibility() == View.VISIBLE, 10000);
        assertEquals("Кузнецов Алексей", ((TextView) contest.findViewById(R.id.tvPersonal)).getText().toString());
        assertEquals(View.GONE, contest.findViewById(R.id.llNew).getVisibility());
        assertEquals(4, h.server.store().find("reg_contest_wom_full", 1).getLong("personal_id"));
    }

    @Test
    public void noOpenContestIsSaid() throws Exception {
        // Status 20 on contest row 1 leaves no active contest, so the caption says so and both
        // panels stay hidden.
        h.server.store().update("reg_contest_wom_full", 1, new JSONObject().put("status", 20));
        HomeActivity home = home("foreman-token");
        home.findViewById(R.id.btnMenu).performClick();
        h.next(MenuActivity.class).findViewById(R.id.btnContest).performClick();
        ContestActivity contest = h.next(ContestActivity.class);
        h.waitFor(() -> ((TextView) contest.findViewById(R.id.tvContestCaption)).getText().length() > 0, 10000);
        assertEquals("Нет активных конкурсов!", ((TextView) contest.findViewById(R.id.tvContestCaption)).getText().toString());
        assertEquals(View.GONE, contest.findViewById(R.id.llNew).getVisibility());
        assertEquals(View.GONE, contest.findViewById(R.id.llSelected).getVisibility());
    }
}

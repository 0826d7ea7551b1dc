/*
 * Drives the gas-cylinder screens through the app's own navigation under Robolectric, then checks
 * both the on-screen lists and the rows in the harness's server store. Each test gets a new
 * AppHarness in setUp and closes it in tearDown. openGas signs in, syncs, walks home, menu and
 * Gas, and returns only once both lists are filled. The tests then tick rows, answer pickers and
 * confirmations, and wait on store fields or view counts, because the app applies its changes
 * asynchronously. Started activities that return results are built by hand from the recorded
 * intent, and their results are fed back with receiveResult.
 */
package pro.dalvitec.smart25;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;

import javax.imageio.ImageIO;

/** A foreman's gas cylinders, their info and defects, from home → menu → Gas. */
@RunWith(RobolectricTestRunner.class)
public class GasTest {

    AppHarness h;

    @Before
    public void setUp() throws Exception {
        // A new harness for every test, so no test reuses another's instance.
        h = new AppHarness();
    }

    @After
    public void tearDown() {
        // JUnit runs this after every test, including failed ones, so each harness is always
        // closed.
        h.close();
    }

    /** Home → menu → Gas, with the lists loaded: seeded own cylinders 1, 2, 3 (3 being passed), incoming 4, 5. */
    private GasActivity openGas() {
        HomeActivity home = h.signIn("foreman-token").startHome();
        // The sync comes before the menu is opened, so the screens that follow can be checked
        // against the seeded data.
        h.sync();
        home.findViewById(R.id.btnMenu).performClick();
        h.next(MenuActivity.class).findViewById(R.id.btnGas).performClick();
        GasActivity gas = h.next(GasActivity.class);
        // Each list holds one child more than its rows: three own cylinders give 4 children, and
        // two incoming give 3.
        h.waitFor(() -> my(gas).getChildCount() == 4 && incoming(gas).getChildCount() == 3, 10000);
        return gas;
    }

    private static LinearLayout my(GasActivity gas) {
        return gas.findViewById(R.id.llMyGas);
    }

    private static LinearLayout incoming(GasActivity gas) {
        return gas.findViewById(R.id.llIncomingGas);
    }

    /** The last view of a list row: its info (own) or defects (incoming) button. */
    private static View rowButton(LinearLayout list, int row) {
        LinearLayout r = (LinearLayout) list.getChildAt(row);
        // The row's last child is taken, so this keeps working if columns are added in front of
        // the button.
        return r.getChildAt(r.getChildCount() - 1);
    }

    private JSONObject gas(long id) {
        // Reads the server's copy of the row, so the asserts see what the app actually sent rather
        // than its local state.
        return h.server.store().find("gas", id);
    }

    private static byte[] jpeg() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // A real 8×8 RGB JPEG, so the app can decode the file it is handed as a picked photo.
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "jpg", out);
        return out.toByteArray();
    }

    /** Transmit: picks Кузнецов in the person list and hands the choice back. */
    private void passToKuznetsov(GasActivity gas) {
        gas.findViewById(R.id.btnTransmit).performClick();
        // Robolectric only records the intent for the result, so the test builds
        // SelectPersonalActivity from that intent itself.
        ShadowActivity.IntentForResult pick = shadowOf(gas).getNextStartedActivityForResult();
        SelectPersonalActivity select = Robolectric.buildActivity(SelectPersonalActivity.class, pick.intent).setup().get();
        LinearLayout people = select.findViewById(R.id.llPersonal);
        // The signed-in foreman's own surname must not be offered as a recipient.
        assertFalse(AppHarness.texts(people).contains("Петров"));
        for (int i = 0; i < people.getChildCount(); i++) {
            // The match is on a row's full text, trailing newline included, so a person whose text
            // only starts the same way is not clicked.
            if (AppHarness.texts(people.getChildAt(i)).equals("Кузнецов Алексей\n")) people.getChildAt(i).performClick();
        }
        h.yes();
        // Hands the picker's result code and intent back to GasActivity, as the framework would
        // when the picker closes.
        shadowOf(gas).receiveResult(pick.intent, shadowOf(select).getResultCode(), shadowOf(select).getResultIntent());
    }

    @Test
    public void acceptDeclinePassAndCancelChangeTheStoreAndTheLists() throws Exception {
        GasActivity gas = openGas();
        // A plain click ticks the first incoming row (cylinder 4), and the apply button then
        // accepts every ticked row.
        incoming(gas).getChildAt(0).performClick();
        gas.findViewById(R.id.btnGasIncomingApply).performClick();
        // Accepting moves a row from one list to the other: own goes from 4 to 5 children and
        // incoming from 3 to 2.
        h.waitFor(() -> my(gas).getChildCount() == 5 && incoming(gas).getChildCount() == 2, 10000);
        assertEquals(2, gas(4).getLong("owner_id"));
        assertEquals(500, gas(4).getInt("status"));
        assertEquals(1, gas(4).getLong("construction_id"));

        // After the accept, index 0 of the incoming list is cylinder 5; a long click followed by
        // the confirmation declines it.
        incoming(gas).getChildAt(0).performLongClick();
        h.yes();
        // Once its last row is gone, the incoming list is hidden rather than left empty.
        h.waitFor(() -> incoming(gas).getVisibility() == View.GONE, 10000);
        assertEquals(4, gas(5).getLong("owner_id"));
        assertEquals(500, gas(5).getInt("status"));

        my(gas).getChildAt(0).performClick();
        passToKuznetsov(gas);
        // Waits on both the store and the UI, so the rebuilt first row must already show the new
        // recipient.
        h.waitFor(() -> gas(1).optInt("status") == 10 && AppHarness.texts(my(gas)).startsWith("№ 1\nПропан 50 л\nSN-0001\nКузнецов"), 10000);
        assertEquals(4, gas(1).getLong("driver_id"));

        // After the accept, index 2 of the own list is cylinder 3, the one seeded as passed;
        // cancelling resets its status and driver.
        my(gas).getChildAt(2).performLongClick();
        h.yes();
        h.waitFor(() -> gas(3).optInt("status") == 500, 10000);
        assertEquals(0, gas(3).getLong("driver_id"));
    }

    @Test
    public void aRefreshDropsTheTicksOfTheRowsItRebuilds() throws Exception {
        GasActivity gas = openGas();
        View old = my(gas).getChildAt(0);
        old.performClick();
        gas.onRefresh();
        // A new view object at index 0 is the sign that the refresh rebuilt the rows.
        h.waitFor(() -> my(gas).getChildAt(0) != old, 10000);
        my(gas).getChildAt(1).performClick();
        passToKuznetsov(gas);
        h.waitFor(() -> gas(2).optInt("status") == 10, 10000);
        // Only cylinder 2 was passed, so the tick set on row 0 before the refresh was not carried
        // into the rebuilt rows.
        assertEquals(500, gas(1).getInt("status"));
    }

    @Test
    public void infoShowsTheCylinderAndANewDefectNeedsAComment() throws Exception {
        GasActivity gas = openGas();
        rowButton(my(gas), 0).performClick();
        GasInfoActivity info = h.next(GasInfoActivity.class);
        File thumb = new File(info.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "thumb_gas_1.jpg");
        // The thumbnail file appears once the photo fetch has finished, so waiting for it also
        // lets the caption and other fields load.
        h.waitFor(thumb::exists, 10000);
        assertEquals("№ 1 Пропан 50 л", ((TextView) info.findViewById(R.id.tvCaption)).getText().toString());
        assertEquals("SN-0001", ((TextView) info.findViewById(R.id.tvSN)).getText().toString());
        assertEquals("2025-03-01", ((TextView) info.findViewById(R.id.tvDT)).getText().toString());
        assertEquals(1, ((LinearLayout) info.findViewById(R.id.llPhotos)).getChildCount());

        rowButton(incoming(gas), 0).performClick();
        Intent defIntent = shadowOf(h.app).getNextStartedActivity();
        // Skips the other intents still queued, such as the one for GasInfoActivity, until it
        // reaches the one for GasDefActivity.
        while (!defIntent.getComponent().getClassName().equals(GasDefActivity.class.getName())) {
            defIntent = shadowOf(h.app).getNextStartedActivity();
        }
        // The controller is kept so that the lifecycle can be cycled later to make the list
        // reload.
        ActivityController<GasDefActivity> defs = Robolectric.buildActivity(GasDefActivity.class, defIntent).setup();
        LinearLayout list = defs.get().findViewById(R.id.llDef);
        h.waitFor(() -> list.getChildCount() == 1, 10000);
        assertTrue(AppHarness.texts(list).contains("ПОДТВЕРЖДЕН\nПодтекает вентиль"));

        defs.get().findViewById(R.id.btnCreate).performClick();
        GasDefCurActivity cur = h.next(GasDefCurActivity.class);
        cur.findViewById(R.id.btnProceed).performClick();
        assertEquals("Введите комментарий!", ShadowToast.getTextOfLatestToast());
        // This also holds when no dialog was shown at all, so the empty comment is stopped before
        // any confirmation.
        assertFalse(ShadowDialog.getLatestDialog() instanceof AlertDialog);

        ((EditText) cur.findViewById(R.id.etComment)).setText("Вмятина на корпусе");
        cur.findViewById(R.id.btnPhoto2).performClick();
        Intent picker = shadowOf(cur).getNextStartedActivityForResult().intent;
        File f = new File(cur.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "def.jpg");
        Files.write(f.toPath(), jpeg());
        // Answers the picker with a path extra pointing to the real JPEG written just before.
        shadowOf(cur).receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra("path", f.getPath()));
        cur.findViewById(R.id.btnProceed).performClick();
        h.yes();
        h.waitFor(cur::isFinishing, 10000);
        // The seed holds one defect, so the new one is expected to get id 2, point at cylinder 4
        // and carry the photo name built from that id.
        JSONObject def = h.server.store().find("gas_def", 2);
        assertEquals(4, def.getLong("gas_id"));
        assertEquals("gas_def_2_1.jpg", def.getString("photo_1"));

        // Stopping and restarting GasDefActivity makes it reload, and the new defect is then
        // expected first in the list.
        defs.pause().stop().restart().start().resume();
        h.waitFor(() -> list.getChildCount() == 2, 10000);
        assertTrue(AppHarness.texts(list.getChildAt(0)).contains("НОВЫЙ\nВмятина на корпусе"));
    }
}

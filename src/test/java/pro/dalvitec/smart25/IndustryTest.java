/*
 * Exercises a foreman's industry requests under Robolectric: the section's list, creating a
 * request of a chosen type, and filling it with photos and rooms. It also covers saving, opening
 * the saved request read-only with its photo fetched from the server, and the checks that refuse
 * to save. openIndustry walks home, menu and Industry, building IndustryActivity from the recorded
 * intent and keeping its controller in a field. newRequest and pickPhoto script the creation and
 * camera steps. Results are read back from the harness's server store, where newest takes the last
 * reg_industry row.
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
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

/** A foreman's industry requests, from home → menu → Industry. */
@RunWith(RobolectricTestRunner.class)
public class IndustryTest {

    AppHarness h;
    /**
     * Set only by openIndustry, so a test can later restart the list activity through it.
     */
    ActivityController<IndustryActivity> industry;

    @Before
    public void setUp() throws Exception {
        h = new AppHarness();
    }

    @After
    public void tearDown() {
        h.close();
    }

    /** Home → menu → Industry, with the seeded section's list loaded. */
    private IndustryActivity openIndustry() {
        HomeActivity home = h.signIn("foreman-token").startHome();
        h.sync();
        home.findViewById(R.id.btnMenu).performClick();
        h.next(MenuActivity.class).findViewById(R.id.btnIndustry).performClick();
        Intent intent = shadowOf(h.app).getNextStartedActivity();
        // Skips other queued intents until it finds the one for IndustryActivity.
        while (!intent.getComponent().getClassName().equals(IndustryActivity.class.getName())) {
            intent = shadowOf(h.app).getNextStartedActivity();
        }
        industry = Robolectric.buildActivity(IndustryActivity.class, intent).setup();
        LinearLayout list = industry.get().findViewById(R.id.llZavList);
        // The list fills asynchronously, so the test waits for at least one row before using it.
        h.waitFor(() -> list.getChildCount() > 0, 10000);
        return industry.get();
    }

    /** Creates a request of the type at this spinner position and opens it, as the app does. */
    private IndustryFullActivity newRequest(IndustryActivity ind, int typPosition) {
        ((Spinner) ind.findViewById(R.id.spTyp)).setSelection(typPosition);
        // The spinner position is set first, so the new request takes the chosen type.
        ind.findViewById(R.id.btnNewZav).performClick();
        h.yes();
        // The toast shows that the request exists on the server before the editor opens; the
        // editor is then used only once its floor list has loaded.
        h.waitFor(() -> "Новая заявка создана!".equals(ShadowToast.getTextOfLatestToast()), 10000);
        IndustryFullActivity full = h.next(IndustryFullActivity.class);
        h.waitFor(() -> ((LinearLayout) full.findViewById(R.id.llFloorList)).getChildCount() > 0, 10000);
        return full;
    }

    /** Answers the image picker with a file, as the camera would. */
    private void pickPhoto(Activity activity, int buttonId) throws Exception {
        activity.findViewById(buttonId).performClick();
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        // A nanoTime suffix keeps repeated picks in one test from overwriting each other's files.
        File f = new File(activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "shot" + System.nanoTime() + ".jpg");
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "jpg", f);
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra("path", f.getPath()));
    }

    private JSONObject newest() {
        // Assumes the store lists rows in insertion order, so the last one is the request just
        // created.
        List<JSONObject> rows = h.server.store().rows("reg_industry");
        return rows.get(rows.size() - 1);
    }

    @Test
    public void listsTheSectionsRequestsAndCreatesOneOfTheChosenType() throws Exception {
        IndustryActivity ind = openIndustry();
        String list = AppHarness.texts(ind.findViewById(R.id.llZavList));
        assertTrue(list, list.contains("№ 1 от"));
        assertTrue(list, list.contains("Петров Пётр"));

        IndustryFullActivity full = newRequest(ind, 2);
        JSONObject created = newest();
        // Spinner position 2 is stored as typ 3, and the new request gets id 2 after the seeded
        // request 1, with status 0 until it is saved.
        assertEquals(2, created.getLong("id"));
        assertEquals(3, created.getInt("typ"));
        assertEquals(1, created.getLong("section_id"));
        assertEquals(0, created.getInt("status"));
        h.waitFor(() -> ((TextView) full.findViewById(R.id.tvSection)).getText().toString().startsWith("№ 2 от"), 10000);
    }

    @Test
    public void filledRequestIsSavedAndOpensReadOnlyWithItsPhoto() throws Exception {
        IndustryFullActivity full = newRequest(openIndustry(), 0);
        LinearLayout photos = full.findViewById(R.id.llPhotos);
        pickPhoto(full, R.id.btnPhotoAdd);
        // One picked photo gives 2 children, and the upload is checked in the server's zav media
        // directory.
        h.waitFor(() -> photos.getChildCount() == 2, 10000);
        assertTrue(Files.exists(h.server.store().mediaDir().resolve("zav/zav_2_1.jpg")));

        // floor 1 → open it, tick the first room a first order may take (room 3; rooms 1, 2 and 4 are ordered)
        LinearLayout floors = full.findViewById(R.id.llFloorList);
        ((ViewGroup) ((ViewGroup) floors.getChildAt(0)).getChildAt(0)).getChildAt(3).performClick();
        // Keeps only the first enabled box in layout order; if none is enabled, room stays null
        // and the click below fails the test.
        CheckBox room = null;
        for (CheckBox cb : checkBoxes(floors.getChildAt(0))) {
            if (cb.isEnabled() && room == null) room = cb;
        }
        room.performClick();
        full.findViewById(R.id.btnNewZav).performClick();
        h.yes();
        h.waitFor(full::isFinishing, 10000);
        // Saving sets status 10 and writes exactly one ceiling row, for the ticked room 3.
        assertEquals(10, newest().getInt("status"));
        List<JSONObject> ceilings = h.server.store().findBy("reg_industry_full", "industry_id", 2);
        assertEquals(1, ceilings.size());
        assertEquals(3, ceilings.get(0).getLong("room_id"));

        // back on the list (onStart reloads it) the saved request opens read-only
        industry.pause().stop().restart().start().resume();
        LinearLayout list = industry.get().findViewById(R.id.llZavList);
        // The list now holds the seeded request and the new one, and index 0 must open the request
        // just saved.
        h.waitFor(() -> list.getChildCount() == 2, 10000);
        list.getChildAt(0).performClick();
        IndustryFullViewActivity view = h.next(IndustryFullViewActivity.class);
        h.waitFor(() -> AppHarness.texts(view.findViewById(R.id.llFull)).contains("Полотно № 1"), 10000);

        SwipeRefreshLayout srl = view.findViewById(R.id.swipeRefreshLayout);
        // Refreshing is set by hand, so seeing it cleared proves that onRefresh ran to its end.
        srl.setRefreshing(true);
        view.onRefresh();
        h.waitFor(() -> !srl.isRefreshing(), 10000);

        // the full-size photo is not on the phone: the viewer fetches it from media zav/
        File local = new File(view.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "zav_2_1.jpg");
        assertFalse(local.exists());
        LinearLayout viewPhotos = view.findViewById(R.id.llPhotos);
        h.waitFor(() -> viewPhotos.getChildCount() == 1, 10000);
        viewPhotos.getChildAt(0).performClick();
        PhotoViewActivity photo = h.next(PhotoViewActivity.class);
        // The web view becoming visible marks that the photo has loaded, and by then the file must
        // exist on the phone.
        h.waitFor(() -> photo.findViewById(R.id.webView).getVisibility() == View.VISIBLE, 10000);
        assertTrue(local.exists());
    }

    @Test
    public void saveIsRefusedWithoutPhotoOrRoomsAndAPhotoCanBeDeleted() throws Exception {
        IndustryFullActivity full = newRequest(openIndustry(), 1);
        // Saving with no photo is refused first, before rooms are checked.
        full.findViewById(R.id.btnNewZav).performClick();
        h.yes();
        assertEquals("Добавьте фото!", ShadowToast.getTextOfLatestToast());

        LinearLayout photos = full.findViewById(R.id.llPhotos);
        pickPhoto(full, R.id.btnPhotoAdd);
        h.waitFor(() -> photos.getChildCount() == 2, 10000);
        full.findViewById(R.id.btnNewZav).performClick();
        h.yes();
        assertEquals("Выберите помещения!", ShadowToast.getTextOfLatestToast());
        // Both refused saves leave the request at status 0.
        assertEquals(0, newest().getInt("status"));

        ((RelativeLayout) photos.getChildAt(0)).getChildAt(2).performClick();
        h.yes();
        h.waitFor(() -> photos.getChildCount() == 1, 10000);
        assertTrue(h.server.store().findBy("reg_industry_photo", "industry_id", 2).isEmpty());
    }

    /**
     * Collects checkboxes depth-first in child order, so the list follows the on-screen order that
     * the room pick relies on.
     */
    private static List<CheckBox> checkBoxes(View v) {
        List<CheckBox> res = new ArrayList<>();
        if (v instanceof CheckBox) res.add((CheckBox) v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) res.addAll(checkBoxes(((ViewGroup) v).getChildAt(i)));
        }
        return res;
    }
}

package pro.dalvitec.smart25;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Arrays;

import javax.imageio.ImageIO;

/**
 * Robolectric tests for the act, KS settings and voucher screens of one section, driven by clicks
 * as the signed-in foreman against the test server's store. Helpers open the screens in the app's
 * order: home, sync, section bar, then the act or voucher list. Screens load their data
 * asynchronously, so each step waits until the expected views or store rows appear. Every test
 * then checks both the views and the rows in the store. Tests insert acts or vouchers and expect
 * the new row under id 3 or 2, next after the prepared rows.
 */
@RunWith(RobolectricTestRunner.class)
public class ActsTest {

    AppHarness h;

    @Before
    public void setUp() throws Exception {
        h = new AppHarness();
    }

    @After
    public void tearDown() {
        h.close();
    }

    /** Home as the foreman, then the section bar of (section, contract). */
    private SectionActivity openSection(long sectionId, long contractId) {
        HomeActivity home = h.signIn("foreman-token").startHome();
        h.sync();
        LinearLayout bars = home.findViewById(R.id.llSections);
        // Clicks each bar in turn and peeks at the intent it started, comparing the sectionId and
        // contractId extras.
        for (int i = 0; i < bars.getChildCount(); i++) {
            bars.getChildAt(i).performClick();
            Intent started = shadowOf(h.app).peekNextStartedActivity();
            if (started.getLongExtra("sectionId", 0) == sectionId && started.getLongExtra("contractId", 0) == contractId) {
                return h.next(SectionActivity.class);
            }
            // Consumes a non-matching intent; otherwise the next peek would return this same
            // intent again and no later bar could match.
            shadowOf(h.app).getNextStartedActivity();
        }
        fail("no section bar " + sectionId + "/" + contractId);
        // Unreachable, because fail throws; it is needed only so the method compiles.
        return null;
    }

    private SectionAktActivity openAkts(long sectionId, long contractId) {
        openSection(sectionId, contractId).findViewById(R.id.btnAkt).performClick();
        SectionAktActivity akts = h.next(SectionAktActivity.class);
        // The act list is filled asynchronously, so a test continues only once the first contract
        // block exists.
        h.waitFor(() -> ((LinearLayout) akts.findViewById(R.id.llAkt)).getChildCount() > 0, 10000);
        return akts;
    }

    /** The contract block's top row: icon, caption and (KS settings confirmed) the new act button. */
    private LinearLayout contractTop(SectionAktActivity akts) {
        // llAkt child 0 is the first contract block, and its child 0 is the top row; 3 children
        // mean the new act button is there, 2 mean it is not.
        return (LinearLayout) ((LinearLayout) ((LinearLayout) akts.findViewById(R.id.llAkt)).getChildAt(0)).getChildAt(0);
    }

    /** The act rows of the list's first contract, in the server's order. */
    private View actRow(SectionAktActivity akts, int i) {
        LinearLayout contract = (LinearLayout) ((LinearLayout) akts.findViewById(R.id.llAkt)).getChildAt(0);
        int n = 0;
        for (int c = 0; c < contract.getChildCount(); c++) {
            // Only rows whose text contains "Акт №" are counted, so other rows in the block are
            // skipped. With i = 1, the first act row compares 0 and moves n to 1, and the second
            // act row matches.
            if (AppHarness.texts(contract.getChildAt(c)).contains("Акт №") && n++ == i) return contract.getChildAt(c);
        }
        fail("no act row " + i);
        return null;
    }

    /** Lets the dialog the screen asked for open, then answers "Да". */
    private void confirm() {
        // Lets the confirmation dialog the click asked for open before it is answered.
        h.idle();
        h.yes();
    }

    private JSONObject newAkt(int status, int... rooms) throws Exception {
        JSONArray r = new JSONArray();
        for (int room : rooms) r.put(room);
        // An act of contract 1, section 1 and author 2 with type 2, work type 1 and no photos;
        // newAkt(20, 1, 4) gives rooms [1, 4].
        return h.server.store().insert("akt", new JSONObject().put("contract_id", 1).put("section_id", 1)
                .put("personal_id", 2).put("type", 2).put("is_last", 0).put("status", status)
                .put("work_type_ids", new JSONArray().put(1)).put("rooms", r).put("photo", new JSONArray()));
    }

    @Test
    public void actListShowsTheSectionsActsAndKsState() {
        SectionAktActivity akts = openAkts(1, 1);
        String t = AppHarness.texts(akts.findViewById(R.id.llAkt));
        // Section 1 of contract 1 lists the confirmed act 1 with its author, leaves act 2 out and
        // shows no KS settings entry. Its top row still holds the new act button.
        assertTrue(t.contains("Акт № 1"));
        assertTrue(t.contains("ПОДТВЕРЖДЕН"));
        assertTrue(t.contains("Смирнова Ольга"));
        assertFalse(t.contains("Акт № 2"));
        assertFalse(t.contains("Настройки КС"));
        assertEquals(3, contractTop(akts).getChildCount());
        // someone else's act opens read-only
        SectionAktFullViewActivity view = openView(akts, 0);
        assertTrue(AppHarness.texts(view.findViewById(R.id.llObjects)).contains("ПОЛНОСТЬЮ"));
        // On the read-only view, delete, email, send-to-confirm and photo add are hidden, while
        // existing photos are still shown.
        for (int id : new int[]{R.id.btnDeleteAkt, R.id.btnSendAktToEmail, R.id.btnSendAktToConfirm, R.id.btnPhotoAdd}) {
            assertEquals(View.GONE, view.findViewById(id).getVisibility());
        }
        assertEquals(View.VISIBLE, view.findViewById(R.id.llPhotos).getVisibility());
    }

    @Test
    public void newActIsCreatedAndListed() throws Exception {
        SectionAktActivity akts = openAkts(1, 1);
        // Top row child 2 is the new act button.
        contractTop(akts).getChildAt(2).performClick();
        SectionAktCreateActivity create = h.next(SectionAktCreateActivity.class);
        ((Spinner) create.findViewById(R.id.spType)).setSelection(2);
        // Spinner position 2 shows the "last act" box and is saved as type 2; position 1 hides the
        // box.
        assertEquals(View.VISIBLE, create.findViewById(R.id.cbIsLast).getVisibility());
        ((LinearLayout) create.findViewById(R.id.llWorkTypes)).getChildAt(0).performClick();
        create.findViewById(R.id.btnCreateAkt).performClick();
        // Creating asks for confirmation first; the screen finishes only after "Да".
        confirm();
        h.waitFor(create::isFinishing, 10000);
        JSONObject akt = h.server.store().find("akt", 3);
        // A new act is stored with status 10.
        assertEquals(10, akt.getInt("status"));
        assertEquals(2, akt.getInt("type"));
        assertEquals("[1]", akt.getJSONArray("work_type_ids").toString());
        // The finished screen's result is handed back to the list by hand, which makes the list
        // reload.
        shadowOf(akts).receiveResult(create.getIntent(), shadowOf(create).getResultCode(), null);
        h.waitFor(() -> AppHarness.texts(akts.findViewById(R.id.llAkt)).contains("НОВЫЙ"), 10000);
        // The new act is listed after act 1, as the second act row.
        assertTrue(AppHarness.texts(actRow(akts, 1)).contains("Акт № 3"));
    }

    @Test
    public void roomsOfANewActAreTickedAndSaved() throws Exception {
        newAkt(10);
        SectionAktActivity akts = openAkts(1, 1);
        // An act with status 10 opens the editable SectionAktFullCreateActivity, not the read-only
        // view.
        actRow(akts, 1).performClick();
        SectionAktFullCreateActivity full = h.next(SectionAktFullCreateActivity.class);
        LinearLayout objects = full.findViewById(R.id.llObjects);
        h.waitFor(() -> objects.getChildCount() == 2, 10000);
        String t = AppHarness.texts(objects);
        // Before any room is chosen, the counter reads 0 of 1.
        assertTrue(t.contains("Выбрано 0/1"));
        // floor 1: "select all" takes only the room whose work is accepted (status 50)
        AppHarness.find(objects.getChildAt(0), "ВЫБРАТЬ ВСЕ").performClick();
        h.idle();
        assertTrue(AppHarness.texts(objects).contains("Выбрано 1/1"));
        full.findViewById(R.id.btnSaveAkt).performClick();
        confirm();
        h.waitFor(full::isFinishing, 10000);
        JSONObject akt = h.server.store().find("akt", 3);
        // Saving moves the act from status 10 to 20 and stores the ticked room ids.
        assertEquals(20, akt.getInt("status"));
        assertEquals("[1]", akt.getJSONArray("rooms").toString());
    }

    @Test
    public void leavingANewActWhileItsRoomsLoadKeepsTheScreen() throws Exception {
        newAkt(10);
        actRow(openAkts(1, 1), 1).performClick();
        // stopped before the main looper runs the loader's draw
        ActivityController<SectionAktFullCreateActivity> full = Robolectric.buildActivity(
                SectionAktFullCreateActivity.class, shadowOf(h.app).getNextStartedActivity()).create().start().resume();
        // The test passes only if the rooms are still drawn into the list after the screen is
        // paused and stopped.
        full.pause().stop();
        LinearLayout objects = full.get().findViewById(R.id.llObjects);
        h.waitFor(() -> objects.getChildCount() == 2, 10000);
    }

    @Test
    public void newActIsDeleted() throws Exception {
        newAkt(10);
        SectionAktActivity akts = openAkts(1, 1);
        actRow(akts, 1).performClick();
        SectionAktFullCreateActivity full = h.next(SectionAktFullCreateActivity.class);
        full.findViewById(R.id.btnDeleteAkt).performClick();
        confirm();
        h.waitFor(full::isFinishing, 10000);
        // Deleting removes the row from the store and shows the "Акт удален!" toast.
        assertEquals(null, h.server.store().find("akt", 3));
        assertEquals("Акт удален!", ShadowToast.getTextOfLatestToast());
    }

    private SectionAktFullViewActivity openView(SectionAktActivity akts, int row) {
        actRow(akts, row).performClick();
        SectionAktFullViewActivity view = h.next(SectionAktFullViewActivity.class);
        h.waitFor(() -> ((LinearLayout) view.findViewById(R.id.llObjects)).getChildCount() > 0, 10000);
        return view;
    }

    /** Stands in for the camera: ImageSelectorActivity's photo is written, then its result goes back to the caller. */
    private void answerWithPhoto(Activity caller) throws Exception {
        ImageSelectorActivity selector = h.next(ImageSelectorActivity.class);
        // The click creates an empty img_ file in Pictures and starts the capture intent for a
        // result.
        selector.findViewById(R.id.btnCamera).performClick();
        Intent camera = shadowOf(selector).getNextStartedActivityForResult().intent;
        // Picks the zero-length img_ file that the click just created; photos written earlier are
        // not empty and so are skipped.
        File[] shots = selector.getExternalFilesDir(Environment.DIRECTORY_PICTURES).listFiles((d, n) -> n.startsWith("img_") && new File(d, n).length() == 0);
        // Writing a real 8x8 JPEG makes the file non-empty, which is what ImageSelectorActivity
        // checks before accepting a camera result.
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "jpg", shots[0]);
        shadowOf(selector).receiveResult(camera, Activity.RESULT_OK, null);
        assertTrue(selector.isFinishing());
        // Forwards the selector's result code and its "path" intent to the screen that asked for
        // the photo.
        shadowOf(caller).receiveResult(selector.getIntent(), shadowOf(selector).getResultCode(), shadowOf(selector).getResultIntent());
    }

    /** Adds a camera photo on the screen; returns the name the server stored once its thumbnail is on the phone. */
    private String addPhoto(Activity screen, String table, long id) throws Exception {
        LinearLayout photos = screen.findViewById(R.id.llPhotos);
        screen.findViewById(R.id.btnPhotoAdd).performClick();
        answerWithPhoto(screen);
        // Two children in llPhotos mark that the upload has finished.
        h.waitFor(() -> photos.getChildCount() == 2, 10000);
        // The store keeps the uploaded file name as the first entry of the row's photo array.
        String name = h.server.store().find(table, id).getJSONArray("photo").getString(0);
        File pictures = screen.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        // The thumbnail is saved as "thumb_" plus the stored name in the same Pictures folder.
        h.waitFor(() -> new File(pictures, "thumb_" + name).exists(), 10000);
        return name;
    }

    /** Opens the first photo full size and waits for the full-size file on the phone. */
    private void openFullSize(Activity screen, String name) {
        ((LinearLayout) screen.findViewById(R.id.llPhotos)).getChildAt(0).performClick();
        h.next(PhotoViewActivity.class);
        File pictures = screen.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        // The full-size file is saved under the stored name itself.
        h.waitFor(() -> new File(pictures, name).exists(), 10000);
    }

    /** Deletes the first photo; the screen and the server's row drop it. */
    private void deletePhoto(Activity screen, String table, long id) throws Exception {
        LinearLayout photos = screen.findViewById(R.id.llPhotos);
        ((ViewGroup) photos.getChildAt(0)).getChildAt(2).performClick();
        confirm();
        h.waitFor(() -> photos.getChildCount() == 1, 10000);
        assertEquals(0, h.server.store().find(table, id).getJSONArray("photo").length());
    }

    @Test
    public void actViewIsEmailedAndSentToConfirm() throws Exception {
        newAkt(20, 1, 4);
        SectionAktFullViewActivity view = openView(openAkts(1, 1), 1);
        String t = AppHarness.texts(view.findViewById(R.id.llObjects));
        // Rooms 1 and 4 are shown grouped by flat, and the flat line shows the room count as
        // "(1/3)".
        assertTrue(t.contains("Кв. № 1 - (1/3)"));
        assertEquals("Штукатурка стен", ((TextView) view.findViewById(R.id.tvWorkTypes)).getText().toString());
        // At status 20 the act cannot yet be sent to confirm.
        assertEquals(View.GONE, view.findViewById(R.id.btnSendAktToConfirm).getVisibility());
        view.findViewById(R.id.btnSendAktToEmail).performClick();
        h.idle();
        View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        ((EditText) dialog.findViewById(R.id.etEmail)).setText("customer@example.com");
        // Emailing moves the act to status 50, shows the send-to-confirm button and adds an
        // akt_email row.
        dialog.findViewById(R.id.btnPositive).performClick();
        h.waitFor(() -> view.findViewById(R.id.btnSendAktToConfirm).getVisibility() == View.VISIBLE, 10000);
        JSONObject akt = h.server.store().find("akt", 3);
        assertEquals(50, akt.getInt("status"));
        JSONObject sent = h.server.store().rows("akt_email").get(0);
        assertEquals("customer@example.com", sent.getString("email"));
        // The emailed data holds one string per floor, listing each flat with its rooms.
        assertEquals("[\"Этаж № 1 - Кв. № 1 - [Помещение 1], Кв. № 2 - [Помещение 1]\"]", sent.getString("data"));
        view.findViewById(R.id.btnSendAktToConfirm).performClick();
        // Sending to confirm moves the act to status 100 and hides the button again.
        confirm();
        h.waitFor(() -> view.findViewById(R.id.btnSendAktToConfirm).getVisibility() == View.GONE, 10000);
        assertEquals(100, akt.getInt("status"));
    }

    @Test
    public void actPhotoIsUploadedShownFullSizeAndDeleted() throws Exception {
        newAkt(50, 1);
        SectionAktFullViewActivity view = openView(openAkts(1, 1), 1);
        LinearLayout photos = view.findViewById(R.id.llPhotos);
        // At status 50 the photo block is shown, so a photo can be added, opened and removed.
        assertEquals(View.VISIBLE, photos.getVisibility());
        openFullSize(view, addPhoto(view, "akt", 3));
        deletePhoto(view, "akt", 3);
    }

    private ZeroAktActivity openKsSettings(SectionAktActivity akts, String caption) {
        // Finds the entry by its caption text; h.idle lets the click's work run before the new
        // screen is taken.
        AppHarness.find(akts.findViewById(R.id.llAkt), caption).performClick();
        h.idle();
        ZeroAktActivity zero = h.next(ZeroAktActivity.class);
        h.waitFor(() -> ((LinearLayout) zero.findViewById(R.id.llWorkTypes)).getChildCount() > 0, 10000);
        return zero;
    }

    @Test
    public void ksSettingsAreSavedWithAndWithoutEmail() throws Exception {
        SectionAktActivity akts = openAkts(1, 2);
        // While contract 2's KS settings are unfilled, the top row has no new act button.
        assertEquals(2, contractTop(akts).getChildCount());
        ZeroAktActivity zero = openKsSettings(akts, "Настройки КС (заполнить!!!)");
        // The email button stays hidden until the settings have been saved once.
        assertEquals(View.GONE, zero.findViewById(R.id.btnSendToEmail).getVisibility());
        ((EditText) zero.findViewById(R.id.etKsDay)).setText("20");
        ((EditText) zero.findViewById(R.id.etCustomerResponsible)).setText("Орлов А. А.");
        zero.findViewById(R.id.cbIsVisa).performClick();
        // Choosing type 20 shows the work type rows, where child 1 of each row takes a percentage.
        zero.findViewById(R.id.rbType20).performClick();
        assertEquals(View.VISIBLE, zero.findViewById(R.id.llWorkTypes).getVisibility());
        LinearLayout row = (LinearLayout) ((LinearLayout) zero.findViewById(R.id.llWorkTypes)).getChildAt(0);
        ((EditText) row.getChildAt(1)).setText("100");
        zero.findViewById(R.id.btnAccept).performClick();
        // The email button appearing marks that the save reached the server.
        h.waitFor(() -> zero.findViewById(R.id.btnSendToEmail).getVisibility() == View.VISIBLE, 10000);
        JSONObject ks = h.server.store().find("zero_akt", 2);
        assertEquals(10, ks.getInt("status"));
        assertEquals(20, ks.getInt("ks_day"));
        assertEquals("Орлов А. А.", ks.getString("customer_responsible"));
        assertEquals(1, ks.getInt("is_visa"));
        assertEquals(20, ks.getInt("type"));
        // Percentages are stored in an object keyed by work type id, here work type 4.
        assertEquals(100, ks.getJSONObject("percents").getInt("4"));
        // Saving alone sends no email.
        assertTrue(h.server.store().rows("akt_email").isEmpty());

        zero.findViewById(R.id.btnSendToEmail).performClick();
        h.idle();
        View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        ((EditText) dialog.findViewById(R.id.etEmail)).setText("customer@example.com");
        dialog.findViewById(R.id.btnPositive).performClick();
        h.waitFor(() -> !h.server.store().rows("akt_email").isEmpty(), 10000);
        // The email row points at KS settings 2 through zero_akt_id.
        assertEquals(2, h.server.store().rows("akt_email").get(0).getLong("zero_akt_id"));
        assertEquals("customer@example.com", h.server.store().rows("akt_email").get(0).getString("email"));
    }

    @Test
    public void ksSettingsShowAContractCaptionWithAPercentSign() throws Exception {
        h.server.store().update("spr_contract", 2, new JSONObject().put("caption", "Отделка 100% секций"));
        ZeroAktActivity zero = openKsSettings(openAkts(1, 2), "Настройки КС (заполнить!!!)");
        // A "%" inside the contract caption must appear as written, followed by " от ".
        assertTrue(AppHarness.text(zero, R.id.tvKorpus).startsWith("Отделка 100% секций от "));
    }

    @Test
    public void signedKsSettingsAreSentToConfirmAndOpenNewActs() throws Exception {
        // Starts from settings that are already saved, at status 10 with ks_day 20.
        h.server.store().update("zero_akt", 2, new JSONObject().put("status", 10).put("ks_day", 20));
        SectionAktActivity akts = openAkts(1, 2);
        ZeroAktActivity zero = openKsSettings(akts, "Настройки КС (заполнить!!!)");
        // Send-to-confirm is hidden before any photo is attached; it is clicked only after a photo
        // has been added.
        assertEquals(View.GONE, zero.findViewById(R.id.btnSendToConfirm).getVisibility());
        addPhoto(zero, "zero_akt", 2);
        deletePhoto(zero, "zero_akt", 2);

        openFullSize(zero, addPhoto(zero, "zero_akt", 2));
        // Accept stays hidden at status 10.
        assertEquals(View.GONE, zero.findViewById(R.id.btnAccept).getVisibility());
        zero.findViewById(R.id.btnSendToConfirm).performClick();
        confirm();
        h.waitFor(() -> zero.findViewById(R.id.btnSendToConfirm).getVisibility() == View.GONE, 10000);
        assertEquals(20, h.server.store().find("zero_akt", 2).getInt("status"));
        // After sending, the status is 20 and photos can no longer be added.
        assertEquals(View.GONE, zero.findViewById(R.id.btnPhotoAdd).getVisibility());

        akts.onRefresh();
        h.waitFor(() -> AppHarness.texts(akts.findViewById(R.id.llAkt)).contains("Настройки КС (согласование)"), 10000);
        // Once the list reloads, the KS entry reads "(согласование)" and the new act button
        // appears in the top row.
        assertEquals(3, contractTop(akts).getChildCount());
    }

    private SectionVoucherActivity openVouchers(SectionActivity section, int count) {
        section.findViewById(R.id.btnVoucher).performClick();
        SectionVoucherActivity vouchers = h.next(SectionVoucherActivity.class);
        // Waits for an exact count, because the list loads asynchronously and starts empty.
        h.waitFor(() -> ((LinearLayout) vouchers.findViewById(R.id.llVoucher)).getChildCount() == count, 10000);
        return vouchers;
    }

    @Test
    public void vouchersAreListedAndCreated() throws Exception {
        SectionVoucherActivity vouchers = openVouchers(openSection(1, 1), 1);
        String t = AppHarness.texts(vouchers.findViewById(R.id.llVoucher));
        assertTrue(t.contains("Саморезы"));
        // The prepared voucher shows its caption, its cost with "₽" and its confirmed status.
        assertTrue(t.contains("1200 ₽"));
        assertTrue(t.contains("ПОДТВЕРЖДЕН"));
        vouchers.findViewById(R.id.btnCreateVoucher).performClick();
        SectionVoucherCreateActivity create = h.next(SectionVoucherCreateActivity.class);
        ((EditText) create.findViewById(R.id.etCaption)).setText("Краска");
        ((EditText) create.findViewById(R.id.etCost)).setText("1500");
        ((Spinner) create.findViewById(R.id.spArticle)).setSelection(2);
        create.findViewById(R.id.btnCreate).performClick();
        h.waitFor(create::isFinishing, 10000);
        JSONObject v = h.server.store().find("voucher", 2);
        assertEquals(1500, v.getInt("cost"));
        // Spinner position 2 is saved as article 7; the contract and author come from the section
        // and the signed-in account.
        assertEquals(7, v.getInt("article_id"));
        assertEquals(1, v.getInt("contract_id"));
        assertEquals(1, v.getInt("personal_id"));
        vouchers.onRefresh();
        h.waitFor(() -> ((LinearLayout) vouchers.findViewById(R.id.llVoucher)).getChildCount() == 2, 10000);
        // Reloading lists the new voucher with its article caption.
        assertTrue(AppHarness.texts(vouchers.findViewById(R.id.llVoucher)).contains("Инструмент"));
    }

    @Test
    public void voucherIsViewedItsPhotoAddedAndDeletedThenItIsDeleted() throws Exception {
        // A new voucher (status 10) of contract 1 with no photos; it becomes id 2 and the second
        // list entry.
        h.server.store().insert("voucher", new JSONObject().put("contract_id", 1).put("caption", "Краска")
                .put("description", "Белая").put("cost", 900).put("article_id", 6).put("personal_id", 2)
                .put("author_id", 2).put("status", 10).put("stop_description", JSONObject.NULL).put("photo", new JSONArray()));
        SectionVoucherActivity vouchers = openVouchers(openSection(1, 1), 2);
        ((LinearLayout) vouchers.findViewById(R.id.llVoucher)).getChildAt(1).performClick();
        SectionVoucherFullActivity full = h.next(SectionVoucherFullActivity.class);
        h.waitFor(() -> full.findViewById(R.id.llData).getVisibility() == View.VISIBLE, 10000);
        // Status 10 is shown as "НОВЫЙ" and the cost as a whole number with "₽".
        assertEquals("НОВЫЙ", ((TextView) full.findViewById(R.id.tvStatus)).getText().toString());
        assertEquals("900 ₽", ((TextView) full.findViewById(R.id.tvCost)).getText().toString());
        assertEquals("Белая", ((TextView) full.findViewById(R.id.tvDescription)).getText().toString());
        openFullSize(full, addPhoto(full, "voucher", 2));
        deletePhoto(full, "voucher", 2);
        full.findViewById(R.id.btnDelete).performClick();
        confirm();
        h.waitFor(full::isFinishing, 10000);
        // Deleting the voucher after confirmation removes its row from the store.
        assertEquals(null, h.server.store().find("voucher", 2));
    }

    @Test
    public void incompleteActAndVoucherFormsAreRefused() {
        SectionActivity section = openSection(1, 1);
        section.findViewById(R.id.btnAkt).performClick();
        SectionAktActivity akts = h.next(SectionAktActivity.class);
        h.waitFor(() -> ((LinearLayout) akts.findViewById(R.id.llAkt)).getChildCount() > 0, 10000);
        // Tries to create an act with type position 1 and no work type ticked.
        contractTop(akts).getChildAt(2).performClick();
        SectionAktCreateActivity create = h.next(SectionAktCreateActivity.class);
        ((Spinner) create.findViewById(R.id.spType)).setSelection(1);
        assertEquals(View.GONE, create.findViewById(R.id.cbIsLast).getVisibility());
        create.findViewById(R.id.btnCreateAkt).performClick();
        assertEquals("Выберите тип акта и виды работ!", ShadowToast.getTextOfLatestToast());
        // The form is refused with a toast before any confirmation dialog opens.
        assertEquals(null, ShadowDialog.getLatestDialog());

        SectionVoucherActivity vouchers = openVouchers(section, 1);
        vouchers.findViewById(R.id.btnCreateVoucher).performClick();
        SectionVoucherCreateActivity voucher = h.next(SectionVoucherCreateActivity.class);
        EditText caption = voucher.findViewById(R.id.etCaption), cost = voucher.findViewById(R.id.etCost);
        Spinner article = voucher.findViewById(R.id.spArticle);
        // Each form breaks one rule: an empty caption, cost 0, a non-numeric cost, or article
        // position 0.
        String[][] forms = {{"", "100", "1"}, {"Краска", "0", "1"}, {"Краска", "сто", "1"}, {"Краска", "100", "0"}};
        for (String[] form : forms) {
            caption.setText(form[0]);
            cost.setText(form[1]);
            article.setSelection(Integer.parseInt(form[2]));
            // Resetting before each click makes sure the assertion sees the toast from this click,
            // not an earlier one.
            ShadowToast.reset();
            voucher.findViewById(R.id.btnCreate).performClick();
            assertEquals("Заполните форму!", ShadowToast.getTextOfLatestToast());
        }
        h.pause(500);
        h.idle();
        assertFalse(voucher.isFinishing());
        // Waiting and then checking shows that no refused form was sent later: the screen is still
        // open and the store still has only the prepared voucher.
        assertEquals(1, h.server.store().rows("voucher").size());
    }

    @Test
    public void voucherScreensKeepTheirContractAndSectionWhenRecreated() {
        SectionActivity section = openSection(1, 1);
        section.findViewById(R.id.btnVoucher).performClick();
        ActivityController<SectionVoucherActivity> list =
                Robolectric.buildActivity(SectionVoucherActivity.class, shadowOf(h.app).getNextStartedActivity()).setup();
        list.get().findViewById(R.id.btnCreateVoucher).performClick();
        ActivityController<SectionVoucherCreateActivity> create =
                Robolectric.buildActivity(SectionVoucherCreateActivity.class, shadowOf(h.app).getNextStartedActivity()).setup();
        // Recreating each screen must keep its intent's contract and section; the header still
        // ends with the section caption, and the screen does not finish.
        for (ActivityController<?> screen : Arrays.asList(list, create)) {
            screen.recreate();
            assertFalse(screen.get().isFinishing());
            assertTrue(((TextView) screen.get().findViewById(R.id.tvKorpus)).getText().toString().endsWith("Секция № 1"));
        }
    }
}

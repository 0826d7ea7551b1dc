/*
 * Drives the home screen's menu and the screens it opens under Robolectric against the harness's
 * server, then checks the UI and the rows that end up on the server or in the local database. Each
 * test gets a new AppHarness in setUp and closes it in tearDown, and signs in with a foreman or
 * worker token before starting home, often syncing too. Robolectric only records started
 * activities and services, so helpers pull them off the application's queues. nextStarted and
 * stopIntent skip entries they do not want, and nextController rebuilds a lifecycle-controllable
 * screen from a recorded intent. Screens that load in the background are awaited with waitFor and
 * a 10000 limit.
 */
package pro.dalvitec.smart25;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import org.json.JSONObject;
import pro.dalvitec.smart25.data.DbHelper;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

/** Menu, profile, avatar, QR code, ads, referrals and app update, each from home. */
@RunWith(RobolectricTestRunner.class)
public class MenuTest {

    /**
     * A new harness is built before each test and closed after it; every helper below reads from
     * it.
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
     * Clicks home's menu button and returns the menu screen that the harness takes from the
     * started-activity queue.
     */
    private MenuActivity openMenu(HomeActivity home) {
        home.findViewById(R.id.btnMenu).performClick();
        return h.next(MenuActivity.class);
    }

    /** The class of the next activity the app started, skipping the system screens home asks for. */
    private String nextStarted() {
        Intent i;
        // Implicit intents have no component and are skipped, so only the app's own screens count;
        // a null intent means the queue is empty, which ends the loop and yields null.
        do {
            i = shadowOf(h.app).getNextStartedActivity();
        } while (i != null && i.getComponent() == null);
        return i == null ? null : i.getComponent().getClassName();
    }

    /**
     * Pulls recorded service starts until one carries inputExtra "Smart25Stop", discarding the
     * others; returns null once the queue runs dry.
     */
    private Intent stopIntent() {
        Intent i;
        do {
            i = shadowOf(h.app).getNextStartedService();
        } while (i != null && !"Smart25Stop".equals(i.getStringExtra("inputExtra")));
        return i;
    }

    @Test
    public void menuOpensEachScreenAndCloseAppStopsTheService() {
        HomeActivity home = h.signIn("foreman-token").startHome();
        // Waits for role 50 to reach the account before opening the menu, because the foreman-only
        // entries are checked against it.
        h.waitFor(() -> h.g.acc.roles.contains(50), 10000);
        MenuActivity menu = openMenu(home);
        // buttons and screens are parallel arrays, so the button at index i must start the screen
        // at index i; change both together.
        int[] buttons = {R.id.btnAds, R.id.btnRef, R.id.btnKs, R.id.btnGas, R.id.btnDelivery, R.id.btnQr,
                R.id.btnContest, R.id.btnIndustry, R.id.btnPayOut, R.id.btnProfile, R.id.btnUpdateApp};
        Class<?>[] screens = {AdsJournalActivity.class, RefActivity.class, KsActivity.class, GasActivity.class,
                DeliveryActivity.class, QrActivity.class, ContestActivity.class, IndustryActivity.class,
                PayoutActivity.class, MenuProfile.class, UpdateAppActivity.class};
        for (int i = 0; i < buttons.length; i++) {
            menu.findViewById(buttons[i]).performClick();
            assertEquals(screens[i].getName(), nextStarted());
        }
        // Each click is read off the queue right away, so every button is checked even though the
        // menu has already marked itself finishing.
        assertTrue(menu.isFinishing());

        menu.findViewById(R.id.btnCloseApp).performClick();
        Intent stop = stopIntent();
        assertNotNull(stop);
        // Robolectric only records startService, so the stop intent is handed to the harness's
        // service directly; the service must then stop itself and the app's process must be
        // killed.
        h.service.onStartCommand(stop, 0, 2);
        assertTrue(shadowOf(h.service).isStoppedBySelf());
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void workerSeesNoForemanEntries() {
        HomeActivity home = h.signIn("worker-token").startHome();
        // Role 1 marks the worker account; the three foreman entries must be hidden in the menu,
        // and both user-management buttons in the profile.
        h.waitFor(() -> h.g.acc.roles.contains(1), 10000);
        MenuActivity menu = openMenu(home);
        for (int id : new int[]{R.id.btnContest, R.id.btnIndustry, R.id.btnPayOut}) {
            assertEquals(View.GONE, menu.findViewById(id).getVisibility());
        }
        menu.findViewById(R.id.btnProfile).performClick();
        MenuProfile profile = h.next(MenuProfile.class);
        assertEquals(View.GONE, profile.findViewById(R.id.btn_user_management).getVisibility());
        assertEquals(View.GONE, profile.findViewById(R.id.btn_add_user).getVisibility());
    }

    @Test
    public void logOutAsksThenClearsDbAndAccountAndStopsTheService() {
        HomeActivity home = h.signIn("foreman-token").startHome();
        h.sync();
        // Checks that the sync filled reg_contract_work; without this, the zero count after
        // log-out would prove nothing.
        assertTrue(Integer.parseInt(h.local("SELECT COUNT(*) FROM reg_contract_work")) > 0);
        MenuActivity menu = openMenu(home);
        menu.findViewById(R.id.btnExit).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Confirms the log-out question; h.idle() then lets the clearing run before the tables are
        // counted.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        h.idle();
        assertEquals(0, Integer.parseInt(h.local("SELECT COUNT(*) FROM reg_contract_work")));
        assertEquals(0, Integer.parseInt(h.local("SELECT COUNT(*) FROM spr_section")));
        // The in-memory token and the one stored in the personal_data preferences must both be
        // gone, and a stop request must reach the service.
        assertEquals("", h.g.acc.token);
        assertFalse(h.app.getSharedPreferences("personal_data", Context.MODE_PRIVATE).contains("token"));
        assertTrue(menu.isFinishing());
        assertNotNull(stopIntent());
    }

    @Test
    public void profileOpensNewEmployeeFormAndLogsOut() {
        HomeActivity home = h.signIn("foreman-token").startHome();
        h.waitFor(() -> h.g.acc.roles.contains(50), 10000);
        openMenu(home).findViewById(R.id.btnProfile).performClick();
        MenuProfile profile = h.next(MenuProfile.class);
        assertEquals(View.VISIBLE, profile.findViewById(R.id.btn_user_management).getVisibility());
        profile.findViewById(R.id.btn_add_user).performClick();
        h.next(NewPersonalActivity.class);
        // The info button must leave the profile open; only log-out finishes it.
        profile.findViewById(R.id.btnInfo).performClick();
        assertFalse(profile.isFinishing());
        profile.findViewById(R.id.btnLogOut).performClick();
        assertTrue(profile.isFinishing());
    }

    @Test
    public void avatarIsCroppedUploadedAndShownOnHome() throws Exception {
        HomeActivity home = h.signIn("worker-token").startHome();
        h.sync();
        home.findViewById(R.id.ivAva).performClick();
        CropActivity crop = h.next(CropActivity.class);
        // Pressing OK before any picture exists only shows the "not selected" toast and keeps the
        // crop screen open.
        crop.findViewById(R.id.btnCropOk).performClick();
        assertEquals(crop.getString(R.string.not_selected_ava), ShadowToast.getTextOfLatestToast());

        // With the camera permission granted, the camera button starts ACTION_IMAGE_CAPTURE for a
        // result; the reply carries a 120x90 bitmap in the "data" extra, the form a camera
        // thumbnail takes.
        shadowOf(h.app).grantPermissions(Manifest.permission.CAMERA);
        crop.findViewById(R.id.btnCamera).performClick();
        Intent camera = shadowOf(crop).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        shadowOf(crop).receiveResult(camera, Activity.RESULT_OK,
                new Intent().putExtra("data", Bitmap.createBitmap(120, 90, Bitmap.Config.ARGB_8888)));
        crop.findViewById(R.id.btnCropOk).performClick();
        assertTrue(crop.isFinishing());
        // acc.ava becomes non-empty once the upload completes; its value is the file name the
        // server keeps under media "ava" and in row 1 of spr_personal.
        h.waitFor(() -> !h.g.acc.ava.isEmpty(), 10000);

        JSONObject user = h.server.store().find("spr_personal", 1);
        assertEquals(h.g.acc.ava, user.getString("ava"));
        File onServer = h.server.store().mediaDir().resolve("ava").resolve(h.g.acc.ava).toFile();
        assertTrue(onServer.isFile());

        // The second sync brings the avatar down into the pictures directory; home must show a
        // bitmap created from that exact path, with bytes equal to the server copy.
        h.sync();
        File onPhone = new File(h.app.getExternalFilesDir(Environment.DIRECTORY_PICTURES), h.g.acc.ava);
        ImageView ivAva = home.findViewById(R.id.ivAva);
        h.waitFor(() -> onPhone.getAbsolutePath().equals(
                shadowOf(((BitmapDrawable) ivAva.getDrawable()).getBitmap()).getCreatedFromPath()), 10000);
        assertArrayEquals(Files.readAllBytes(onServer.toPath()), Files.readAllBytes(onPhone.toPath()));
    }

    @Test
    public void qrShowsTheUsersGuidAndShortName() throws Exception {
        HomeActivity home = h.signIn("foreman-token").startHome();
        // The short name on the QR screen needs the patronymic, so the test waits for it before
        // opening the screen.
        h.waitFor(() -> !h.g.acc.otch.isEmpty(), 10000);
        openMenu(home).findViewById(R.id.btnQr).performClick();
        QrActivity qr = h.next(QrActivity.class);
        assertEquals("Петров П. П.", AppHarness.text(qr, R.id.tvFIO));
        ImageView ivQr = qr.findViewById(R.id.ivQr);
        h.waitFor(() -> ivQr.getDrawable() instanceof BitmapDrawable, 10000);
        // The image's pixels go through ZXing's QR reader; the decoded text must equal the guid in
        // row 2 of spr_personal.
        Bitmap bmp = ((BitmapDrawable) ivQr.getDrawable()).getBitmap();
        int[] pixels = new int[bmp.getWidth() * bmp.getHeight()];
        bmp.getPixels(pixels, 0, bmp.getWidth(), 0, 0, bmp.getWidth(), bmp.getHeight());
        String decoded = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(bmp.getWidth(), bmp.getHeight(), pixels)))).getText();
        assertEquals(h.server.store().find("spr_personal", 2).getString("guid"), decoded);
    }

    @Test
    public void unseenAdOpensFormUntilAcceptedAndJournalListsActiveAds() throws Exception {
        HomeActivity home = h.signIn("worker-token").startHome();
        h.sync();
        h.startHome(); // the app opened again: home checks the ads the sync brought
        AdsForm form = h.next(AdsForm.class);
        assertEquals("Собрание бригадиров", AppHarness.text(form, R.id.tvCaption));
        form.findViewById(R.id.btnAccept).performClick();
        assertTrue(form.isFinishing());
        // Before any sync, accepting stores exactly one local mark for ad 1 and person 1 with ver
        // -1.
        assertEquals(1, Integer.parseInt(h.local("SELECT COUNT(*) FROM ads_full WHERE ads_id = 1 AND personal_id = 1 AND ver = -1")));

        h.sync();
        // the reply took the pending mark's place: nothing left to send again, one local row an ad
        assertEquals("0", h.local("SELECT COUNT(*) FROM ads_full WHERE ver = -1"));
        assertNull(h.local("SELECT ads_id FROM ads_full GROUP BY ads_id, personal_id HAVING COUNT(*) > 1"));
        // Exactly one server mark may exist for ad 1 and person 1, and the local row must carry
        // the ver the server gave it.
        List<JSONObject> marks = h.server.store().select("reg_mobile_ads_full",
                r -> r.optLong("personal_id") == 1 && r.optLong("ads_id") == 1);
        assertEquals(1, marks.size());
        assertEquals(1, Integer.parseInt(h.local("SELECT COUNT(*) FROM ads_full WHERE ads_id = 1 AND personal_id = 1 AND ver = "
                + marks.get(0).getLong("ver"))));
        while (nextStarted() != null) ;
        h.startHome();
        String started;
        while ((started = nextStarted()) != null) assertFalse(started.equals(AdsForm.class.getName()));

        // The journal must list the current ad with its date and leave out the old one.
        openMenu(home).findViewById(R.id.btnAds).performClick();
        String journal = AppHarness.texts(h.next(AdsJournalActivity.class).findViewById(R.id.llAdsList));
        assertTrue(journal.contains("Собрание бригадиров"));
        assertTrue(journal.contains("01.06.2025"));
        assertFalse(journal.contains("Старое объявление"));
    }

    /**
     * Skips recorded starts until one targets the given class; a matching start must already be
     * queued. It rebuilds that screen from the same intent through a controller so the test can
     * pause, stop and restart it, then h.idle() lets its first load run.
     */
    private <T extends Activity> ActivityController<T> nextController(Class<T> type) {
        Intent intent;
        do {
            intent = shadowOf(h.app).getNextStartedActivity();
        } while (!type.getName().equals(intent.getComponent() == null ? "" : intent.getComponent().getClassName()));
        ActivityController<T> c = Robolectric.buildActivity(type, intent).setup();
        h.idle();
        return c;
    }

    /**
     * Opens the field's date dialog, sets the date and confirms it. The month argument is
     * zero-based as in DatePickerDialog, so month 3 is saved as month 04.
     */
    private void pickDate(TextView tv, int y, int m, int d) {
        tv.performClick();
        DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
        dialog.updateDate(y, m, d);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        h.idle();
    }

    @Test
    public void referralIsCheckedSavedWithItsScanAndListed() throws Exception {
        // Plants a list cache named for an earlier day; opening the referral list must delete it.
        File stale = new File(h.app.getFilesDir(), "ref_2025-01-01.tmp");
        Files.write(stale.toPath(), "[]".getBytes(StandardCharsets.UTF_8));
        HomeActivity home = h.signIn("foreman-token").startHome();
        openMenu(home).findViewById(R.id.btnRef).performClick();
        ActivityController<RefActivity> refs = nextController(RefActivity.class);
        LinearLayout llRef = refs.get().findViewById(R.id.llRef);
        // Expects two rows showing the referral's name, the 3000 / 10000 amounts and the payout
        // status, without the excluded entry.
        h.waitFor(() -> llRef.getChildCount() == 2, 10000);
        String list = AppHarness.texts(llRef);
        assertTrue(list.contains("Орлов Олег Олегович"));
        assertTrue(list.contains("3000 / 10000"));
        assertTrue(list.contains("НАЧИСЛЕНА ВЫПЛАТА"));
        assertFalse(list.contains("Чужой"));
        assertFalse("an earlier day's list is dropped", stale.exists());

        refs.get().findViewById(R.id.btnAddRef).performClick();
        RefCreateActivity form = h.next(RefCreateActivity.class);
        // The list is paused and stopped, as it would be behind the form, so that resuming it
        // later makes it reload.
        refs.pause().stop();
        int[] fields = {R.id.etSoname, R.id.etNames, R.id.etOtch, R.id.etTel, R.id.etEmail, R.id.etPassSeries, R.id.etPassNumber};
        // Values line up with the field ids by index.
        String[] values = {"Новиков", "Никита", "Николаевич", "91612345", "nov@example.com", "4513", "777888"};
        for (int i = 0; i < fields.length; i++) ((EditText) form.findViewById(fields[i])).setText(values[i]);
        pickDate(form.findViewById(R.id.tvDtBirth), 1996, 3, 5);
        pickDate(form.findViewById(R.id.tvPassDt), 2016, 4, 6);

        // The photo button starts the image selector for a result, and the test runs that selector
        // itself.
        form.findViewById(R.id.btnPhotoAdd).performClick();
        ShadowActivity.IntentForResult select = shadowOf(form).getNextStartedActivityForResult();
        ImageSelectorActivity selector = Robolectric.buildActivity(ImageSelectorActivity.class, select.intent).setup().get();
        selector.findViewById(R.id.btnCamera).performClick();
        Intent camera = shadowOf(selector).getNextStartedActivityForResult().intent;
        // The camera is told to write to EXTRA_OUTPUT. The test writes the scan bytes to the file
        // of that name in the pictures directory, as a camera would, then returns RESULT_OK with
        // no data.
        Uri out = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        byte[] scan = "scan of the passport".getBytes(StandardCharsets.UTF_8);
        Files.write(new File(h.app.getExternalFilesDir(Environment.DIRECTORY_PICTURES), out.getLastPathSegment()).toPath(), scan);
        shadowOf(selector).receiveResult(camera, Activity.RESULT_OK, null);
        assertEquals(Activity.RESULT_OK, shadowOf(selector).getResultCode());
        // The selector's own result intent is passed back to the form as the answer to its
        // request.
        shadowOf(form).receiveResult(select.intent, Activity.RESULT_OK, shadowOf(selector).getResultIntent());

        form.findViewById(R.id.btnSaveRef).performClick();
        // An 8-digit phone is refused with a toast; the 10-digit number below is accepted and the
        // form closes.
        assertEquals("Номер мобильного телефона введен не корректно!", ShadowToast.getTextOfLatestToast());
        ((EditText) form.findViewById(R.id.etTel)).setText("9161234567");
        form.findViewById(R.id.btnSaveRef).performClick();
        h.waitFor(form::isFinishing, 10000);
        assertEquals("Добавлено!", ShadowToast.getTextOfLatestToast());

        // The server row must belong to person 2 and hold the shifted birth month and the passport
        // number. Its first file must equal the planted scan byte for byte.
        JSONObject saved = h.server.store().select("ref", r -> r.optString("soname").equals("Новиков")).get(0);
        assertEquals(2, saved.getLong("personal_id"));
        assertEquals("1996-04-05", saved.getString("dt_birth"));
        assertEquals("777888", saved.getString("pass_nomer"));
        assertArrayEquals(scan, Files.readAllBytes(h.server.store().mediaDir().resolve("ref")
                .resolve(saved.getJSONArray("files").getString(0))));

        // Resuming the list reloads it, now with three rows including the new referral.
        refs.restart().start().resume();
        h.waitFor(() -> llRef.getChildCount() == 3, 10000);
        assertTrue(AppHarness.texts(llRef).contains("Новиков Никита Николаевич"));
    }

    @Test
    public void updateFromMenuDownloadsTheNewestApkAndHandsItToTheInstaller() throws Exception {
        byte[] apk = "newest apk".getBytes(StandardCharsets.UTF_8);
        // Two packages sit on the server; the screen must offer the 2.5.130 one. Its bytes differ
        // from the one-byte 2.5.125 file, so a wrong download would show.
        Files.write(h.server.store().apkDir().resolve("Smart v 2.5.125.apk"), new byte[]{1});
        Files.write(h.server.store().apkDir().resolve("Smart v 2.5.130.apk"), apk);
        HomeActivity home = h.signIn("foreman-token").startHome();
        openMenu(home).findViewById(R.id.btnUpdateApp).performClick();
        UpdateAppActivity update = h.next(UpdateAppActivity.class);
        h.waitFor(() -> update.findViewById(R.id.btnSetup).getVisibility() == View.VISIBLE, 10000);
        assertEquals("Доступна новая версия", AppHarness.text(update, R.id.tvInfoCaption));
        assertEquals("Smart v 2.5.130.apk", AppHarness.text(update, R.id.tvFileName));

        // Creates the public Downloads directory for the file to land in, and drains earlier
        // for-result starts so the next one read is the installer request.
        Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).mkdirs();
        while (shadowOf(update).getNextStartedActivityForResult() != null) ;
        update.findViewById(R.id.btnSetup).performClick();
        h.waitFor(update::isFinishing, 10000);
        File downloaded = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "Smart v 2.5.130.apk");
        assertArrayEquals(apk, Files.readAllBytes(downloaded.toPath()));
        // The install request must view a content URI of the app's provider authority, with the
        // package-archive type and a read grant.
        Intent install = shadowOf(update).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("pro.dalvitec.smart25.provider", install.getData().getAuthority());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test
    public void updateWithNoNewerApkSaysTheLatestIsInstalled() {
        HomeActivity home = h.signIn("foreman-token").startHome();
        openMenu(home).findViewById(R.id.btnUpdateApp).performClick();
        UpdateAppActivity update = h.next(UpdateAppActivity.class);
        // With no package on the server, the info panel says the latest is installed and hides
        // both the progress bar and the install button.
        h.waitFor(() -> update.findViewById(R.id.llInfo).getVisibility() == View.VISIBLE, 10000);
        assertEquals("Установлена последняя версия", AppHarness.text(update, R.id.tvInfoCaption));
        assertEquals(View.GONE, update.findViewById(R.id.pbProgress).getVisibility());
        assertEquals(View.GONE, update.findViewById(R.id.btnSetup).getVisibility());
    }

    @Test
    public void adsComeBackAfterTheUpgradeFromVersion32() {
        // a version-32 file whose ads and marks had been synced: its versions are ahead of every row the server has
        SQLiteDatabase db = new DbHelper(h.app).getWritableDatabase();
        db.execSQL("INSERT INTO versions (tbl, section_id, ver) VALUES ('ads', -1, 1000000), ('ads_full', -1, 1000000)");
        // Setting the stored schema version to 32 and closing makes the app's next open take the
        // upgrade path from 32. After that and a sync, both ads and the mark of person 2 must be
        // back.
        db.setVersion(32);
        db.close();
        h.signIn("foreman-token").startHome();
        h.sync();
        assertEquals("2", h.local("SELECT COUNT(*) FROM ads"));
        assertEquals("1", h.local("SELECT COUNT(*) FROM ads_full WHERE ads_id = 1 AND personal_id = 2"));
    }

    @Test
    public void syncAnswering3000OpensUpdateFromHome() throws Exception {
        // Sets min_code to 200 in the server settings; the sync must then end with type 21, and
        // home must start the update screen.
        h.server.store().settings().put("min_code", 200);
        h.signIn("worker-token").startHome();
        h.sync();
        assertEquals(21, h.g.smartSync.type);
        h.next(UpdateAppActivity.class);
    }
}

/*
 * Shows one contract work item, loaded by id, and lets the user move it through its statuses,
 * browse its crew and defect acts, and record and list videos for it. onCreate loads curWork from
 * the saved state or the intent extras and wires every button. Each status button asks for
 * confirmation, calls a RegContractWork method and closes the screen on success. fillCaptions runs
 * on every onStart and pull-to-refresh. It rebuilds the texts and the defect-act list from the
 * local database and decides which buttons are visible. Recording goes through callCameraApp, then
 * onActivityResult, with videoUri shared between them and kept across recreation; the video list
 * comes from the server through apiCallBackReturn.
 */
package pro.dalvitec.smart25;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.Html;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pro.dalvitec.smart25.classes.Api;
import pro.dalvitec.smart25.classes.DefAkt;
import pro.dalvitec.smart25.classes.Globals;
import pro.dalvitec.smart25.classes.RegContractWork;
import pro.dalvitec.smart25.classes.RegContractWorkFull;
import pro.dalvitec.smart25.classes.RegContractWorkVideo;
import pro.dalvitec.smart25.classes.StructureSet;
import pro.dalvitec.smart25.data.DbHelper;
import pro.dalvitec.smart25.viewGenerators.PersonalBar;
import pro.dalvitec.smart25.viewGenerators.VideoRow;

/**
 * Acts as its own pull-to-refresh listener and as the receiver of Api responses, so both onRefresh
 * and apiCallBackReturn run on this instance.
 */
public class CurWorkActivity extends AppCompatActivity  implements SwipeRefreshLayout.OnRefreshListener, Api.ApiCallback  {
    ImageView btnBack;
    SwipeRefreshLayout swipeRefreshLayout;
    /**
     * The work shown on this screen; loaded once in onCreate and read by every click handler, by
     * fillCaptions and by DefAktClick at click time.
     */
    RegContractWork curWork;
    Button btnWorkBack, btnWorkDone, btnBeginWork, btnDefAkt, btnWorkAccept, btnVideoAdd, btnDecline;
    LinearLayout btnDefList, llDefList, btnPersonalList, llPersonal, llVideoList, llVideoContainer, btnVideoList;
    TextView tvKorpus, tvSection, tvWorkTypeCaption, tvArea, tvPerimeter, tvWorkers, tvHH, tvStatus, tvCost, tvDefListCaption;

    Globals globals = Globals.getInstance();
    /**
     * Set on each fillCaptions from the current account's id; an id of 0 means the account has no
     * such record and the cost text is left unchanged.
     */
    RegContractWorkFull regContractWorkFull;
    ProgressBar pbVideo;

    /**
     * The permissions checkPermissions requires before recording; only the camera is listed.
     */
    String[] permissions = new String[]{Manifest.permission.CAMERA};
    /**
     * Request code passed with the permission request; checkPermissions returns false in that
     * case, so the user must tap the record button again once access is granted.
     */
    final int MULTIPLE_PERMISSIONS = 100;
    /**
     * Request code for the camera intent; onActivityResult handles only results carrying this
     * code.
     */
    private static final int START_CAMERA_APP = 2;
    /**
     * Content URI of the file the camera app writes into; set in callCameraApp, read in
     * onActivityResult, and saved in onSaveInstanceState so it survives if this activity is
     * recreated while the camera app is open.
     */
    Uri videoUri;

    /**
     * Stay 0 when the work has no usable coordinates, and 0 switches the distance check in the
     * back and accept buttons off.
     */
    double targetLat = 0, targetLon = 0;

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The work id is always saved so that onCreate reloads the same work from state instead of
        // from the intent; the video URI is saved only while one exists.
        if (videoUri != null) outState.putString("videoUri", videoUri.toString());
        outState.putLong("workId", curWork.id);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cur_work);

        curWork = new RegContractWork(this);
        // Saved state takes precedence over the intent, because after recreation the work id and
        // pending video URI come from the bundle.
        if (savedInstanceState != null) {
            curWork.getById(savedInstanceState.getLong("workId", 0));
        } else {
            Bundle extras = getIntent().getExtras();
            curWork.getById(extras.getLong("workId", 0));
        }

        // An id of 0 after getById is treated as not found: a toast is shown and finish is
        // requested.
        if (curWork.id == 0) {
            Toast.makeText(this, "Работа не найдена!", Toast.LENGTH_SHORT).show();
            finish();
        }
        if (savedInstanceState != null) {
            String savedVideoUri = savedInstanceState.getString("videoUri");
            if (savedVideoUri != null) {
                videoUri = Uri.parse(savedVideoUri);
            }
        }

        curWork.getLatLon();
        // Coordinates are adopted only when both are positive; a pair such as (55.7, 37.6) is
        // used, while (0, 37.6) leaves both targets at 0 and disables the distance check.
        if (curWork.latLon[0] > 0 && curWork.latLon[1] > 0) { targetLat = curWork.latLon[0]; targetLon = curWork.latLon[1]; }

        tvKorpus = findViewById(R.id.tvKorpus);
        tvSection = findViewById(R.id.tvSection);
        tvWorkTypeCaption = findViewById(R.id.tvWorkTypeCaption);
        tvCost = findViewById(R.id.tvCost);
        swipeRefreshLayout = findViewById(R.id.swipeRefreshLayout);
        swipeRefreshLayout.setOnRefreshListener(this);
        tvArea = findViewById(R.id.tvArea);
        tvPerimeter = findViewById(R.id.tvPerimeter);
        tvWorkers = findViewById(R.id.tvWorkers);
        tvHH = findViewById(R.id.tvHH);
        tvStatus = findViewById(R.id.tvStatus);
        llPersonal = findViewById(R.id.llPersonal);
        llVideoList = findViewById(R.id.llVideoList);
        llVideoContainer = findViewById(R.id.llVideoContainer);
        pbVideo = findViewById(R.id.pbVideo);

        llDefList = findViewById(R.id.llDefList);
        tvDefListCaption = findViewById(R.id.tvDefListCaption);
        btnDefList = findViewById(R.id.btnDefList);
        // Only toggles visibility; the rows themselves are built by fillCaptions.
        btnDefList.setOnClickListener(view -> {
            llDefList.setVisibility(llDefList.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
        });

        btnBack = findViewById(R.id.btnBack);
        btnBack.setOnClickListener(v -> { finish(); });
        btnWorkBack = findViewById(R.id.btnWorkBack);
        btnWorkBack.setOnClickListener(v -> {
            // Blocks the action only when a target is known and Globals.getDistance, called with
            // longitude before latitude, returns more than 1000 for the device position in
            // globals.myPos.
            if (targetLat != 0 && targetLon != 0 && Globals.getDistance(globals.myPos.lon, globals.myPos.lat, targetLon, targetLat) > 1000) {
                Toast.makeText(this, "Ограничения геолокации!", Toast.LENGTH_SHORT).show();
            } else {
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
                alertDialog.setTitle("Вернуть на доработку?");
                alertDialog.setPositiveButton("Да", (dialog, which) -> {
                    // backWork reports success as a boolean; on success the screen closes, on
                    // failure it stays open with an error toast.
                    if (!curWork.backWork()) {
                        Toast.makeText(this, "Ошибка!", Toast.LENGTH_SHORT).show();
                    } else {
                        finish();
                    }
                });
                alertDialog.setNegativeButton("Нет", (dialog, which) -> {});
                alertDialog.setCancelable(true);
                alertDialog.show();
            }
        });

        btnPersonalList = findViewById(R.id.btnPersonalList);
        btnPersonalList.setOnClickListener(view -> {
            // Loads the crew lazily and only once: rows are added only when the panel is hidden
            // and still empty, so later taps just toggle the existing rows.
            if (llPersonal.getVisibility() == View.GONE && llPersonal.getChildCount() == 0) {
                Log.v(globals.LOG_TAG(), String.valueOf(curWork.id));

                DbHelper dbHelper = new DbHelper(CurWorkActivity.this);
                SQLiteDatabase db = dbHelper.getReadableDatabase();

                // Joins the full-work rows of this work to their personnel records, sorted by the
                // three name columns; the work id is bound as a parameter, not concatenated.
                String query = "SELECT rcwf.id, sp.* FROM reg_contract_work_full rcwf, spr_personal sp WHERE rcwf.contract_work_id = ? AND sp.id = rcwf.personal_id ORDER BY sp.soname, sp.names, sp.otch";
                Cursor cur = db.rawQuery(query, new String[]{String.valueOf(curWork.id)});
                while (cur.moveToNext()) {
                    PersonalBar personalBar = new PersonalBar(this);
                    // PersonalBar turns the row at the cursor's current position into a view, so
                    // it must be called inside the loop before moveToNext.
                    llPersonal.addView(personalBar.getView(cur));
                }
                // Cursor, database and helper are all closed right after the rows are built, since
                // the views do not read the cursor afterwards.
                cur.close();
                db.close();
                dbHelper.close();
            }
            llPersonal.setVisibility(llPersonal.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
        });

        btnBeginWork = findViewById(R.id.btnBeginWork);
        btnBeginWork.setOnClickListener(view -> {
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
            alertDialog.setTitle("Приступить к выполнению работ?");
            alertDialog.setPositiveButton("Да", (dialog, which) -> {
                // Same pattern as the other status buttons: confirm, call the RegContractWork
                // method, close on success, toast on failure.
                if (!curWork.beginWork()) {
                    Toast.makeText(this, "Ошибка!", Toast.LENGTH_SHORT).show();
                } else {
                    finish();
                }
            });
            alertDialog.setNegativeButton("Нет", (dialog, which) -> {});
            alertDialog.setCancelable(true);
            alertDialog.show();
        });

        btnDefAkt = findViewById(R.id.btnDefAkt);
        btnDefAkt.setOnClickListener(view -> {
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
            alertDialog.setTitle("Создать дефектный акт?");
            alertDialog.setPositiveButton("Да", (dialog, which) -> {
                // A defAktId of 0 tells DefAktActivity to create a new act, bound to this work's
                // room and contract; the list here picks it up on return because onStart calls
                // fillCaptions.
                Intent intent = new Intent(this, DefAktActivity.class);
                intent.putExtra("defAktId", 0);
                intent.putExtra("roomId", curWork.roomId);
                intent.putExtra("contractId", curWork.contractId);
                startActivity(intent);
            });
            alertDialog.setNegativeButton("Нет", (dialog, which) -> {});
            alertDialog.setCancelable(true);
            alertDialog.show();
        });

        btnDecline = findViewById(R.id.btnDecline);
        btnDecline.setOnClickListener(view -> {
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
            alertDialog.setTitle("Отказаться от работы?");
            alertDialog.setPositiveButton("Да", (dialog, which) -> {
                if (!curWork.declineWork()) {
                    Toast.makeText(this, "Ошибка!", Toast.LENGTH_SHORT).show();
                } else {
                    finish();
                }
            });
            alertDialog.setNegativeButton("Нет", (dialog, which) -> {});
            alertDialog.setCancelable(true);
            alertDialog.show();
        });

        btnWorkDone = findViewById(R.id.btnWorkDone);
        btnWorkDone.setOnClickListener(view -> {
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
            alertDialog.setTitle("Работа завершена?");
            alertDialog.setPositiveButton("Да", (dialog, which) -> {
                if (!curWork.doneWork()) {
                    Toast.makeText(this, "Ошибка!", Toast.LENGTH_SHORT).show();
                } else {
                    finish();
                }
            });
            alertDialog.setNegativeButton("Нет", (dialog, which) -> {});
            alertDialog.setCancelable(true);
            alertDialog.show();
        });

        btnWorkAccept = findViewById(R.id.btnWorkAccept);
        btnWorkAccept.setOnClickListener(v -> {
            // Uses the same rule as the back button: a known target farther than 1000 by
            // Globals.getDistance blocks accepting.
            if (targetLat != 0 && targetLon != 0 && Globals.getDistance(globals.myPos.lon, globals.myPos.lat, targetLon, targetLat) > 1000) {
                Toast.makeText(this, "Ограничения геолокации!", Toast.LENGTH_SHORT).show();
            } else {
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
                alertDialog.setTitle("Принять работу?");
                alertDialog.setPositiveButton("Да", (dialog, which) -> {
                    if (!curWork.acceptWork()) {
                        Toast.makeText(this, "Ошибка!", Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(this, "Работа принята!", Toast.LENGTH_SHORT).show();
                        finish();
                    }
                });
                alertDialog.setNegativeButton("Нет", (dialog, which) -> {});
                alertDialog.setCancelable(true);
                alertDialog.show();
            }
        });

        btnVideoAdd = findViewById(R.id.btnVideoAdd);
        btnVideoAdd.setOnClickListener(v -> {
            // checkPermissions both tests and, if needed, requests the camera permission; the
            // camera app is launched only when access was already granted.
            if (checkPermissions())
            {
                // Call Camera APP
                Log.v(globals.LOG_TAG(), "ok");
                callCameraApp();
            }
        });

        btnVideoList = findViewById(R.id.btnVideoList);
        btnVideoList.setOnClickListener(view -> {
            // Loads only on the first opening: the list holds exactly one fixed child until video
            // rows are added, and apiCallBackReturn always keeps that last child.
            if (llVideoContainer.getVisibility() == View.GONE && llVideoList.getChildCount() == 1) {
                Log.v(globals.LOG_TAG(), String.valueOf(curWork.id));

                DbHelper dbHelper = new DbHelper(CurWorkActivity.this);
                SQLiteDatabase db = dbHelper.getReadableDatabase();

                String query = "SELECT * FROM reg_contract_work_video  WHERE contract_work_id = ? ORDER BY _id";
                Cursor cur = db.rawQuery(query, new String[]{String.valueOf(curWork.id)});
                while (cur.moveToNext()) {
                }

                cur.close();
                db.close();
                dbHelper.close();

                // The request is asynchronous; rows appear later in apiCallBackReturn, which also
                // hides pbVideo.
                getVideoList();
            }
            // Toggled right away, so the container opens while the server request is still
            // running.
            llVideoContainer.setVisibility(llVideoContainer.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
        });
    }

    /**
     * Builds the parameter list as an array of key/value objects holding one pair, the work id,
     * and sends it with the account token to the media get_contract_work_media call; the response
     * reaches apiCallBackReturn through the registered callback.
     */
    void getVideoList() {
        JSONArray params = new JSONArray();
        try {
            params.put(new JSONObject().put("key", "contract_work_id").put("value", curWork.id));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        Api api = new Api(this, globals.acc.token, "media", "get_contract_work_media", params, null, null);
        api.registerApiCallBack(this);
        api.execute();
    }


    /**
     * Collects every listed permission not yet granted; if any are missing it requests them all at
     * once and returns false, otherwise true.
     */
    private boolean checkPermissions() {
        int result;
        List<String> listPermissionsNeeded = new ArrayList<>();
        for (String p:permissions) {
            result = ContextCompat.checkSelfPermission(getApplicationContext(), p);
            if (result != PackageManager.PERMISSION_GRANTED) {
                listPermissionsNeeded.add(p);
            }
        }
        if (!listPermissionsNeeded.isEmpty()) {
            ActivityCompat.requestPermissions(this, listPermissionsNeeded.toArray(new String[listPermissionsNeeded.size()]),MULTIPLE_PERMISSIONS );
            return false;
        }
        return true;
    }

    /**
     * Starts the system video recorder with its output redirected into a new file in app storage,
     * exposed through FileProvider so the camera app can write to it.
     */
    private void callCameraApp()
    {
        Intent cameraAppIntent = new Intent();
        cameraAppIntent.setAction(MediaStore.ACTION_VIDEO_CAPTURE);

        File videoFile = null;
        try {
            videoFile = createVideoFile();
        } catch (IOException e) {
            Toast.makeText(getApplicationContext(), "Error while saving picture.", Toast.LENGTH_LONG).show();
            e.printStackTrace();
            return;
        }
        videoUri = FileProvider.getUriForFile(
                Objects.requireNonNull(getApplicationContext()),
                "pro.dalvitec.smart25.provider",
                Objects.requireNonNull(videoFile)
        );

        Log.d("Provider", videoFile.toString());

        // The authority built from the package name must match the FileProvider authority declared
        // for the app, or getUriForFile throws.
        String authorities = getApplicationContext().getPackageName() + ".provider";
        if (videoFile != null) {
            videoUri = FileProvider.getUriForFile(this, authorities, videoFile);
        } else {
            throw new AssertionError();
        }
        Log.d("Provider", videoUri.toString());
        // EXTRA_OUTPUT makes the camera app write into the file created above instead of choosing
        // its own location.
        cameraAppIntent.putExtra(MediaStore.EXTRA_OUTPUT, videoUri);
        // In MediaStore, a quality of 1 asks for high quality and 0 for low quality.
        cameraAppIntent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1);

        // MediaStore reads the size limit in bytes and the duration limit in seconds, so
        // recordings stop at about 21 MB or 20 seconds, whichever comes first.
        cameraAppIntent.putExtra(MediaStore.EXTRA_SIZE_LIMIT, 21000000);
        cameraAppIntent.putExtra(MediaStore.EXTRA_DURATION_LIMIT, 20);

        // The result returns to onActivityResult under START_CAMERA_APP.
        startActivityForResult(cameraAppIntent, START_CAMERA_APP);
    }

    /**
     * Names the file video_<account id>_<yyyyMMdd_HHmmss>_ with a unique suffix added by
     * createTempFile and the .mp4 extension, inside the app-specific Movies directory.
     */
    private File createVideoFile() throws IOException {
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String videoFileName = "video_" + globals.acc.id + "_" + timeStamp + "_";
        // The app-specific external directory needs no storage permission and is the same
        // directory onActivityResult rebuilds the path from.
        File storageDirectory = getExternalFilesDir(Environment.DIRECTORY_MOVIES);
        File video = File.createTempFile(videoFileName, ".mp4", storageDirectory);
        return video;
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Rebuilding on every start makes changes made in DefAktActivity, such as a new or closed
        // act, show up when the user returns.
        fillCaptions();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == START_CAMERA_APP) {
            // Rebuilds the file path from the last segment of the content URI, which for this
            // FileProvider setup is the file name; this needs videoUri to be set, either by
            // callCameraApp or from saved state.
            File videoFile = new File(getExternalFilesDir(Environment.DIRECTORY_MOVIES) + "/" + videoUri.getPathSegments().get(videoUri.getPathSegments().size() - 1));

            // On cancel, only an empty file is deleted, so a partly recorded file with data stays
            // on disk.
            if (resultCode == RESULT_CANCELED) {
                if (videoFile.exists()) {
                    long fileSize = videoFile.length();
                    if (fileSize == 0) {
                        videoFile.delete();
                    }
                }
            } else if (resultCode == RESULT_OK) {

                // On success, the file name alone is handed to RegContractWorkVideo for this work
                // id.
                RegContractWorkVideo regContractWorkVideo = new RegContractWorkVideo(this, curWork.id);
                regContractWorkVideo.push(videoFile.getName());
            }
        }
    }

    /**
     * Fills all texts from curWork, rebuilds the defect-act list from the local def_akt table and
     * then sets the visibility of each action button from the status, the ver field, open acts and
     * account roles.
     */
    private void fillCaptions() {
        StructureSet structureSet = curWork.getStructureSet();
        tvKorpus.setText(structureSet.constructionCaption + ", " + structureSet.korpusCaption + ", секция № " + structureSet.sectionNumber);
        tvSection.setText("Этаж " + structureSet.floorNumber + ", кв " + structureSet.kvNumber + ", " + structureSet.roomTyp + " " + structureSet.roomNumber);
        tvWorkTypeCaption.setText(curWork.getWorkTypeCaption() + " [#" + curWork.id + "]");

        regContractWorkFull = curWork.getFullByPersonalId(globals.acc.id);
        // curCost is cut to an int before formatting, and the HTML lets the ruble sign render in a
        // smaller size.
        if (regContractWorkFull.id != 0) tvCost.setText(Html.fromHtml("+" + globals.priceToString((int) regContractWorkFull.curCost) + " <small>₽</small>", Html.FROM_HTML_MODE_LEGACY));

        tvArea.setText(globals.doubleToString(curWork.area));
        tvPerimeter.setText(globals.doubleToString(curWork.perimeter));
        tvWorkers.setText(String.valueOf(curWork.getWorkersCnt()));
        // Shows hours per worker, for example hh 12 with 3 workers shows 4.
        tvHH.setText(globals.doubleToString(curWork.hh / curWork.getWorkersCnt()));

        // A status other than these three leaves the previous text and background in place.
        switch (curWork.status) {
            case RegContractWork.WORK_STATUS_IN_ORDER:
                tvStatus.setText("В ОЧЕРЕДИ");
                tvStatus.setBackground(getResources().getDrawable(R.drawable.gray_pill, this.getTheme()));
            break;
            case RegContractWork.WORK_STATUS_IN_WORK:
                tvStatus.setText("В РАБОТЕ");
                tvStatus.setBackground(getResources().getDrawable(R.drawable.purple_pill, this.getTheme()));
            break;
            case RegContractWork.WORK_STATUS_DONE:
                tvStatus.setText("ВЫПОЛНЕНО");
                tvStatus.setBackground(getResources().getDrawable(R.drawable.blue_pill, this.getTheme()));
            break;
        }

        DbHelper dbHelper = new DbHelper(this);
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        // Defect acts are matched by this work's room and contract and sorted by date, so the list
        // shows them oldest first.
        Cursor cur = db.rawQuery("SELECT * FROM def_akt WHERE room_id = ? AND contract_id = ? ORDER BY dt", new String[]{String.valueOf(curWork.roomId), String.valueOf(curWork.contractId)});

        // Counts acts whose ver is -1; any such act hides the begin button and the in-work done
        // button.
        int openCnt = 0;
        // Cleared first because fillCaptions runs on every start and refresh and would otherwise
        // append duplicates.
        llDefList.removeAllViews();

        while (cur.moveToNext()) {
            // Each act becomes a horizontal row with weight sum 12: a data column with weight 12
            // and the date at its natural width.
            LinearLayout ll = new LinearLayout(this);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
            ll.setOrientation(LinearLayout.HORIZONTAL);
            ll.setBackground(getResources().getDrawable(R.drawable.asphalt_btn, this.getTheme()));
            ll.setPadding((int) globals.convertDpToPx(this, 10), (int) globals.convertDpToPx(this, 10), (int) globals.convertDpToPx(this, 10), (int) globals.convertDpToPx(this, 10));
            ll.setWeightSum(12);
            llDefList.addView(ll);

            LinearLayout llData = new LinearLayout(this);
            // The same params object gets its weight after setLayoutParams, so the weight still
            // applies when the row is measured.
            lp = new LinearLayout.LayoutParams(0, WRAP_CONTENT);
            llData.setLayoutParams(lp);
            lp.weight = 12;
            llData.setOrientation(LinearLayout.VERTICAL);
            ll.addView(llData);

                LinearLayout llStatusBar = new LinearLayout(this);
                lp = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
                llStatusBar.setLayoutParams(lp);
                llStatusBar.setOrientation(LinearLayout.HORIZONTAL);
                llData.addView(llStatusBar);

                    TextView tvStatus = new TextView(this);
                    lp = new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
                    tvStatus.setLayoutParams(lp);
                    tvStatus.setTextColor(getResources().getColor(R.color.white, this.getTheme()));
                    tvStatus.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);

                    // Maps the act status to a colored pill; any other value leaves the pill
                    // without text or background.
                    switch (cur.getInt(cur.getColumnIndexOrThrow("status"))) {
                        case DefAkt.STATUS_NEW:
                            tvStatus.setText("АКТИВЕН");
                            tvStatus.setBackground(getResources().getDrawable(R.drawable.orange_pill, this.getTheme()));
                        break;
                        case DefAkt.STATUS_CLOSED:
                            tvStatus.setText("ЗАКРЫТ");
                            tvStatus.setBackground(getResources().getDrawable(R.drawable.green_pill, this.getTheme()));
                        break;
                        case DefAkt.STATUS_MARKED:
                            tvStatus.setText("ПОМЕЧЕН НА УДАЛЕНИЕ");
                            tvStatus.setBackground(getResources().getDrawable(R.drawable.red_pill, this.getTheme()));
                        break;
                    }
                    tvStatus.setPadding((int) globals.convertDpToPx(this, 5), (int) globals.convertDpToPx(this, 1), (int) globals.convertDpToPx(this, 5), (int) globals.convertDpToPx(this, 1));
                    llStatusBar.addView(tvStatus);

                    ImageView ivIcon = new ImageView(this);
                    lp = new LinearLayout.LayoutParams((int) globals.convertDpToPx(this,16), (int) globals.convertDpToPx(this,16));
                    lp.leftMargin = (int) globals.convertDpToPx(this,10);
                    ivIcon.setLayoutParams(lp);
                    ivIcon.setPadding((int) globals.convertDpToPx(this, 1), (int) globals.convertDpToPx(this, 1), (int) globals.convertDpToPx(this, 1), (int) globals.convertDpToPx(this, 1));
                    lp.rightMargin = (int) globals.convertDpToPx(this,10);

                    // Acts with ver other than -1 get a green check; the rest get a red sync icon
                    // and raise openCnt.
                    if (cur.getInt(cur.getColumnIndexOrThrow("ver")) != -1) {
                        ivIcon.setImageDrawable(getResources().getDrawable(R.drawable.baseline_check_24, this.getTheme()));
                        ivIcon.setBackground(getResources().getDrawable(R.drawable.green_pill, this.getTheme()));
                    } else {
                        openCnt++;
                        ivIcon.setImageDrawable(getResources().getDrawable(R.drawable.baseline_sync_24, this.getTheme()));
                        ivIcon.setBackground(getResources().getDrawable(R.drawable.red_pill, this.getTheme()));
                    }
                    llStatusBar.addView(ivIcon);

            TextView tvNumber = new TextView(this);
            lp = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
            lp.weight = 12;
            lp.topMargin = (int) globals.convertDpToPx(this, 4);
            tvNumber.setLayoutParams(lp);
            tvNumber.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            tvNumber.setTypeface(Typeface.DEFAULT_BOLD);
            tvNumber.setTextColor(getResources().getColor(R.color.orange, this.getTheme()));
            // Acts with ver other than -1 show their id as the number; the rest are labelled as
            // new.
            tvNumber.setText(cur.getLong(cur.getColumnIndexOrThrow("ver")) != -1 ? "№ " + cur.getString(cur.getColumnIndexOrThrow("id")) : "новый");
            llData.addView(tvNumber);

            TextView tvDt = new TextView(this);
            lp = new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
            tvDt.setLayoutParams(lp);
            lp.gravity = Gravity.CENTER_VERTICAL;
            tvDt.setTextColor(getResources().getColor(R.color.gray, this.getTheme()));
            try {
                // The stored date is parsed with globals.sfDt and reprinted with sfYmdOut; a value
                // that does not parse ends in a RuntimeException from fillCaptions.
                tvDt.setText("от " + globals.sfYmdOut.format(Objects.requireNonNull(globals.sfDt.parse(cur.getString(cur.getColumnIndexOrThrow("dt"))))));
            } catch (ParseException e) {
                throw new RuntimeException(e);
            }
            ll.addView(tvDt);

            // The act's local _id is captured now, while the cursor is on its row, because the
            // cursor is closed after the loop.
            ll.setOnClickListener(new DefAktClick(this, cur.getLong(cur.getColumnIndexOrThrow("_id"))));
        }

        // Shows open acts over all acts; with 5 acts of which 2 have ver -1 the caption ends in (2
        // / 5).
        tvDefListCaption.setText("Дефектные акты (" + openCnt + " / " + cur.getCount() + ")");

        cur.close();
        db.close();
        dbHelper.close();

        // The check calls are joined with &&, so checkOrderToSetInWork runs only when the work is
        // queued, its ver is not -1 and no act is open.
        btnBeginWork.setVisibility(curWork.status == RegContractWork.WORK_STATUS_IN_ORDER && curWork.ver != -1 && openCnt == 0 && curWork.checkOrderToSetInWork() ? View.VISIBLE : View.GONE);
        btnDefAkt.setVisibility(curWork.ver != -1 ? View.VISIBLE : View.GONE);
        // Back and accept share one rule: the work is done, the account holds role 50, and ver is
        // not -1.
        btnWorkBack.setVisibility(curWork.status == RegContractWork.WORK_STATUS_DONE && globals.acc.roles.contains(Integer.valueOf(50)) && curWork.ver != -1 ? View.VISIBLE : View.GONE);
        // A work in rework can always be marked done, while a work in progress needs zero open
        // acts first.
        btnWorkDone.setVisibility((curWork.status == RegContractWork.WORK_STATUS_IN_WORK && openCnt == 0) || curWork.status == RegContractWork.WORK_STATUS_IN_REWORK ? View.VISIBLE : View.GONE);
        // Compares statuses numerically, so it depends on the order of the status constants: done
        // and every higher value hide the decline button, as does ver -1.
        btnDecline.setVisibility(curWork.status >= RegContractWork.WORK_STATUS_DONE || curWork.ver == -1 ? View.GONE : View.VISIBLE);
        btnWorkAccept.setVisibility(curWork.status == RegContractWork.WORK_STATUS_DONE && globals.acc.roles.contains(Integer.valueOf(50)) && curWork.ver != -1 ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onRefresh() {
        swipeRefreshLayout.setRefreshing(false);
        fillCaptions();
    }

    @Override
    public void apiCallBackReturn(JSONObject json) {
        Log.v(globals.LOG_TAG(), json.toString());
        swipeRefreshLayout.setRefreshing(false);
        pbVideo.setVisibility(View.GONE);

        try {
            int res = json.getInt("res");
            // A missing action is read as an empty string, so the response matches no branch and
            // nothing changes.
            String action = json.isNull("action") ? "" : json.getString("action");

            if (res == 200) {
                if (action.equals("get_contract_work_media")) {
                    JSONArray videoArray = json.getJSONArray("list");
                    // Removes all rows but the fixed last child; with 4 children it removes
                    // indexes 0 to 2. Each video is then inserted at index 0, so the last server
                    // item ends up on top.
                    llVideoList.removeViews(0, llVideoList.getChildCount() - 1);
                    for (int i = 0; i < videoArray.length(); i++) {
                        JSONObject curVideo = videoArray.getJSONObject(i);
                        VideoRow videoRow = new VideoRow(this, curVideo.getString("dt"), curVideo.getString("author"));
                        LinearLayout ll = videoRow.getView();
                        ll.setOnClickListener(new VideoClick(curVideo.getString("f_name")));
                        llVideoList.addView(ll, 0);
                    }
                }
            } else {
                // Any result other than 200 shows the server's error text, or a generic error if
                // none was sent.
                Toast.makeText(this, !json.isNull("error") ? json.getString("error") : "Ошибка!", Toast.LENGTH_SHORT).show();
            }
        } catch (JSONException e) {
            // A malformed response is only logged; rows added before the failure stay in the list.
            e.printStackTrace();
        }
    }


    /**
     * Click handler for one video row; it keeps the server file name and passes it to
     * VideoViewActivity as fName.
     */
    private class VideoClick implements View.OnClickListener {
        String fName;

        public VideoClick(String fName) {
            this.fName = fName;
        }

        @Override
        public void onClick(View v) {
            Intent intent = new Intent(CurWorkActivity.this, VideoViewActivity.class);
            intent.putExtra("fName", fName);

            startActivity(intent);
        }
    }

    /**
     * Click handler for one defect-act row; it keeps the act's local id and reads curWork's room
     * and contract only when clicked.
     */
    private class DefAktClick implements View.OnClickListener {
        long defAktId;
        Context mContext;

        public DefAktClick(Context context, long id) {
            defAktId = id;
            mContext = context;
        }

        @Override
        public void onClick(View v) {
            Intent intent = new Intent(mContext, DefAktActivity.class);
            intent.putExtra("defAktId", defAktId);
            intent.putExtra("roomId", curWork.roomId);
            intent.putExtra("contractId", curWork.contractId);
Log.v(globals.LOG_TAG(), curWork.roomId + " " + curWork.contractId );
            startActivity(intent);
        }
    }
}

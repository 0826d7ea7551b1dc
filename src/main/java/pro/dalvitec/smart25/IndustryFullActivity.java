/*
 * Shows one industry document fetched from the server by id, lets the user pick rooms for it from
 * a floor, apartment and room tree read from the local SQLite database, attach or delete photos,
 * and submit the selection. onCreate reads the id and calls getIndustry; apiCallBackReturn
 * dispatches each server reply on its "action" field. A loaded document goes to fillData, which
 * fills the header and starts the one-time tree load, and to fillPhoto. The objects tree holds all
 * selection state and counters; click handlers change it and then call drawSectionObjects, which
 * rebuilds the views from it. objectsToJsonArray collects the selected room ids sent with the save
 * request.
 */
package pro.dalvitec.smart25;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Environment;
import android.text.Html;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pro.dalvitec.smart25.classes.Api;
import pro.dalvitec.smart25.classes.Globals;
import pro.dalvitec.smart25.classes.Industry;
import pro.dalvitec.smart25.classes.Section;
import pro.dalvitec.smart25.data.DbHelper;
import pro.dalvitec.smart25.viewGenerators.DownloadImageView;

/**
 * The activity is the Api callback for the load, upload and save requests and the refresh listener
 * for pull-to-refresh; photo deletion replies go to DelClick instead.
 */
public class IndustryFullActivity extends AppCompatActivity implements Api.ApiCallback,
        SwipeRefreshLayout.OnRefreshListener {
    /**
     * Request code passed to startActivityForResult and matched in onActivityResult to recognise
     * the image selector's result.
     */
    private static final int REQUEST_IMAGE_SELECTOR = 100;

    TextView tvKorpus, tvSection;
    WaitingDialogFragment waitingDialogFragment;
    Globals g = Globals.getInstance();
    /**
     * Both objects take the activity as context at field initialisation; curIndustry.id is set in
     * onCreate and its other fields are filled later by getByJSON.
     */
    Section curSection = new Section(this);
    Industry curIndustry = new Industry(this);
    LinearLayout llPhotos;
    SwipeRefreshLayout swipeRefreshLayout;
    LinearLayout llFloorList;
    ImageView btnBack, btnPhotoAdd;
    Button btnNewZav;
    EditText etDescription;

    /**
     * Root of the floor tree and the only store of room selections, so rebuilding the views keeps
     * the user's choices; it is filled at most once per activity instance.
     */
    List<FloorObject> objects = new ArrayList<>();

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saving the id lets a recreated activity fetch the same document without relying on the
        // launching intent.
        outState.putLong("industryId", curIndustry.id);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_industry_full);
        // Saved state takes priority over intent extras, so the id survives recreation.
        if (savedInstanceState != null)
            curIndustry.id = savedInstanceState.getLong("industryId", 0);
        else {
            Bundle b = getIntent().getExtras();
            curIndustry.id = b.getLong("industryId", 0);
        }
        // 0 is the getLong default, so it means neither the saved state nor the extras carried an
        // id.
        if (curIndustry.id == 0) {
            Toast.makeText(this, "Секция не найдена!", Toast.LENGTH_SHORT).show();
            finish();
            // Returning here skips view wiring and the network request for a missing document.
            return;
        }
        tvKorpus = findViewById(R.id.tvKorpus);
        tvSection = findViewById(R.id.tvSection);
        waitingDialogFragment = new WaitingDialogFragment();
        llPhotos = findViewById(R.id.llPhotos);
        swipeRefreshLayout = findViewById(R.id.swipeRefreshLayout);
        // Pulling down calls onRefresh, which reloads the document through getIndustry.
        swipeRefreshLayout.setOnRefreshListener(this);
        llFloorList = findViewById(R.id.llFloorList);
        etDescription = findViewById(R.id.etDescription);
        btnBack = findViewById(R.id.btnBack);
        btnBack.setOnClickListener(v -> {
            finish();
        });
        btnPhotoAdd = findViewById(R.id.btnPhotoAdd);
        // The chosen image comes back in onActivityResult, which uploads it.
        btnPhotoAdd.setOnClickListener(v -> {
            Intent intent = new Intent(this, ImageSelectorActivity.class);
            startActivityForResult(intent, REQUEST_IMAGE_SELECTOR);
        });
        btnNewZav = findViewById(R.id.btnNewZav);
        btnNewZav.setOnClickListener(v -> {
            AlertDialog.Builder ad = new AlertDialog.Builder(this);
            ad.setTitle("Сохранить заявку?");
            // The checks run in order and stop at the first failure: a photo is required only for
            // types above INDUSTRY_TYP_FIRST, at least one room must be selected, and a
            // description is required under the same type rule. A failed check only shows a toast
            // and sends nothing.
            ad.setPositiveButton("Да", (dialog, arg1) -> {
                if (curIndustry.typ > Industry.INDUSTRY_TYP_FIRST && curIndustry.photo.size() == 0) {
                    Toast.makeText(this, "Добавьте фото!", Toast.LENGTH_SHORT).show();
                } else if (objectsToJsonArray().length() == 0) {
                    Toast.makeText(this, "Выберите помещения!", Toast.LENGTH_SHORT).show();
                } else if (curIndustry.typ > Industry.INDUSTRY_TYP_FIRST && etDescription.getText().toString().equals("")) {
                    Toast.makeText(this, "Введите описание!", Toast.LENGTH_SHORT).show();
                } else {
                    // Api takes its parameters as a list of key/value objects; for document 42
                    // with rooms 7 and 9 selected this becomes
                    // [{"key":"industry_id","value":42},{"key":"doc_full","value":[7,9]},{"key":"description","value":"..."}].
                    JSONArray params = new JSONArray();
                    try {
                        params.put(new JSONObject().put("key", "industry_id").put("value", curIndustry.id));
                        params.put(new JSONObject().put("key", "doc_full").put("value", objectsToJsonArray()));
                        params.put(new JSONObject().put("key", "description").put("value",
                                etDescription.getText().toString()));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // The waiting dialog is dismissed in apiCallBackReturn, which also finishes
                    // the activity when the save succeeds.
                    waitingDialogFragment.show(getSupportFragmentManager(), "save_industry");
                    Api api = new Api(this, g.acc.token, "industry", "save_industry", params,
                            null, null);
                    api.registerApiCallBack(this);
                    api.execute();
                }
            });
            ad.setNegativeButton("Нет", (dialog, arg1) -> {
            });
            ad.setCancelable(true);
            ad.show();
        });
        // Initial load; views are filled only after the server replies.
        getIndustry();
    }

    /**
     * Starts the refresh spinner and requests the document with its available rooms;
     * apiCallBackReturn stops the spinner and handles the reply. It is called on create, on
     * pull-to-refresh, and after a photo is uploaded or deleted.
     */
    void getIndustry() {
        swipeRefreshLayout.setRefreshing(true);
        JSONArray params = new JSONArray();
        try {
            params.put(new JSONObject().put("key", "industry_id").put("value", curIndustry.id));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Api api = new Api(this, g.acc.token, "industry", "get_industry_available", params,
                null, null);
        api.registerApiCallBack(this);
        api.execute();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A result without a "path" extra is ignored.
        if (requestCode == REQUEST_IMAGE_SELECTOR && resultCode == RESULT_OK && data != null) {
            Bundle extra = data.getExtras();
            // The "path" value is a local file path passed to Api as the file to upload with the
            // request.
            if (extra.containsKey("path")) {
                JSONArray params = new JSONArray();
                try {
                    params.put(new JSONObject().put("key", "industry_id").put("value", curIndustry.id));
                    params.put(new JSONObject().put("key", "typ").put("value", 1));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Dismissed in apiCallBackReturn; a successful upload calls getIndustry so the new
                // photo appears.
                waitingDialogFragment.show(getSupportFragmentManager(), "industry_upload_photo");
                Api api = new Api(this, g.acc.token, "industry", "industry_upload_photo", params,
                        extra.getString("path"), null);
                api.registerApiCallBack(this);
                api.execute();
            }
        }
    }

    /**
     * Requires curIndustry to be already filled from JSON. It loads the section, shows the header,
     * and reformats the document date from g.sfDt to g.sfYmdOut; a parse failure is rethrown
     * unchecked and ends the activity. The room tree is built only while objects is empty, so a
     * later refresh updates header and photos but keeps the existing tree and selections.
     */
    void fillData() {
        // getIndustrySectionObjects queries floors by curSection.id, so this lookup has to run
        // before the tree load below.
        curSection.getById(curIndustry.sectionId);
        tvKorpus.setText(curSection.construction_caption + ", " + curSection.korpus_caption +
                ", Секция № " + curSection.number);
        try {
            Date dt = g.sfDt.parse(curIndustry.dt);
            tvSection.setText("№ " + curIndustry.id + " от " + g.sfYmdOut.format(Objects.requireNonNull(dt)));
        } catch (ParseException e) {
            throw new RuntimeException(e);
        }
        if (objects.size() == 0)
            getIndustrySectionObjects();
        // Visibility follows the same type rule that makes the description mandatory on save.
        etDescription.setVisibility(curIndustry.typ > Industry.INDUSTRY_TYP_FIRST ? View.VISIBLE : View.GONE);
    }

    /**
     * Rebuilds the photo strip from curIndustry.photo. Each thumbnail is inserted at index 0, so
     * the kept last child stays at the end and the thumbnails appear in reverse list order: photos
     * [a, b] give children b, a, then the kept view.
     */
    void fillPhoto() {
        // remove all previously added photos, keeping the last child
        if (llPhotos.getChildCount() > 1)
            llPhotos.removeViews(0, llPhotos.getChildCount() - 1);
        for (String fName : curIndustry.photo) {
            DownloadImageView diVPhoto = new DownloadImageView(this,
                    fName, curIndustry.status == Industry.INDUSTRY_STATUS_NEW, "industry");
            RelativeLayout rlPhoto = diVPhoto.getView();
            if (rlPhoto.getChildCount() == 3) {
                ImageView btnDel = (ImageView) rlPhoto.getChildAt(2);
                if (btnDel != null) btnDel.setOnClickListener(new DelClick(this,
                        fName, curIndustry.id));
            }
            // Tapping a thumbnail opens it full screen from the app's external pictures directory
            // joined with the file name.
            rlPhoto.setOnClickListener(new PhotoView(getExternalFilesDir(Environment.DIRECTORY_PICTURES) +
                    "/" + fName));
            llPhotos.addView(rlPhoto, 0);
        }
    }

    /**
     * Walks floors, apartments and rooms in tree order and collects the roomId of every selected
     * room, e.g. [7, 9]; the result is empty when nothing is selected, which the save check relies
     * on.
     */
    private JSONArray objectsToJsonArray() {
        JSONArray res = new JSONArray();
        for (FloorObject floorObject : objects) {
            for (KvObject kvObject : floorObject.kv) {
                for (RoomObject roomObject : kvObject.room) {
                    if (roomObject.selected) {
                        res.put(roomObject.roomId);
                    }
                }
            }
        }
        return res;
    }

    @Override
    public void onRefresh() {
        getIndustry();
    }

    @Override
    public void apiCallBackReturn(JSONObject json) {
        swipeRefreshLayout.setRefreshing(false);
        Log.v(g.LOG_TAG(), json.toString());
        if (waitingDialogFragment.isAdded()) waitingDialogFragment.dismiss();
        try {
            int res = json.getInt("res");
            if (res == 200) {
                if (!json.isNull("action")) {
                    if (json.getString("action").equals("get_industry_available") &&
                            !json.isNull("industry")) {
                        // Photos are cleared before parsing so the list holds only what this reply
                        // contains; the views are refilled only when getByJSON reports success.
                        curIndustry.photo.clear();
                        if (curIndustry.getByJSON(json.getJSONObject("industry"))) {
                            // fillData runs first because it builds the room tree whose enabled
                            // flags come from curIndustry.available, just set by getByJSON;
                            // fillPhoto then uses the new photo list and status.
                            fillData();
                            fillPhoto();
                        }
                    } else if (json.getString("action").equals("industry_upload_photo")) {
                        Toast.makeText(this, "Фото загружено!", Toast.LENGTH_SHORT).show();
                        getIndustry();
                    } else if (json.getString("action").equals("save_industry")) {
                        Toast.makeText(this, "Документ создан и ожидает подтверждения!",
                                Toast.LENGTH_SHORT).show();
                        // After a successful save the document is no longer edited here, so the
                        // activity closes.
                        finish();
                    }
                }
            } else
                Toast.makeText(this, !json.isNull("error") ? json.getString("error") :
                        "Ошибка!", Toast.LENGTH_SHORT).show();
        } catch (JSONException e) {
            // A malformed reply is only logged; the spinner and dialog have already been stopped
            // above.
            e.printStackTrace();
        }
    }

    /**
     * Builds the floor, apartment and room tree on a background thread, then hands drawing back to
     * the UI thread. objects is filled on the UI thread just before the posted draw runs.
     */
    void getIndustrySectionObjects() {
        Thread thread = new Thread(() -> {
            // The spinner must be changed on the UI thread, so it is posted from the worker.
            runOnUiThread(() -> swipeRefreshLayout.setRefreshing(true));
            // The tree is built in a local list so the UI thread never sees a partly built tree;
            // it is handed over in the runOnUiThread block at the end.
            List<FloorObject> loaded = new ArrayList<>();
            DbHelper dbHelper = new DbHelper(this);
            SQLiteDatabase db = dbHelper.getReadableDatabase();
            // One query for the section's floors ordered by number, then one apartment query per
            // floor and one room query per apartment, nested in that order.
            Cursor cur = db.rawQuery("SELECT sf.* FROM spr_floor sf " +
                            "WHERE sf.section_id = ? " +
                            "ORDER BY sf.number",
                    new String[]{String.valueOf(curSection.id)});
            while (cur.moveToNext()) {
                FloorObject floorObject = new FloorObject(cur.getLong(cur.getColumnIndexOrThrow("id")),
                        cur.getInt(cur.getColumnIndexOrThrow("number")), 0, false);
                Cursor curKv = db.rawQuery("SELECT * FROM spr_kv WHERE floor_id = ? ORDER BY number",
                        new String[]{String.valueOf(floorObject.floorId)});
                while (curKv.moveToNext()) {
                    KvObject kvObject = new KvObject(floorObject.floorId, curKv.getLong(curKv.getColumnIndexOrThrow("id")),
                            curKv.getInt(curKv.getColumnIndexOrThrow("number")), curKv.getDouble(curKv.getColumnIndexOrThrow("area")),
                            0);
                    // A room's area is the sum over its spr_ceiling rows, each row counting
                    // area_prorab when it is positive and area otherwise; rooms without ceiling
                    // rows get 0 through the LEFT JOIN and IFNULL. For example, rows (area 10,
                    // area_prorab null) and (area 5, area_prorab 6) give 10 + 6 = 16.
                    Cursor curRoom = db.rawQuery("SELECT sr.*, IFNULL(sc.area, 0) AS area " +
                            "FROM spr_room sr " +
                            "LEFT JOIN(SELECT SUM(CASE WHEN NOT area_prorab IS NULL AND area_prorab > 0 THEN area_prorab ELSE area END) AS area, " +
                            "room_id FROM spr_ceiling GROUP BY room_id)sc ON sc.room_id = sr.id " +
                            "WHERE sr.kv_id = ?",
                            new String[]{String.valueOf(kvObject.kvId)});
                    while (curRoom.moveToNext()) {
                        RoomObject roomObject = new RoomObject(floorObject.floorId, kvObject.kvId,
                                curRoom.getLong(curRoom.getColumnIndexOrThrow("id")),
                                curRoom.getInt(curRoom.getColumnIndexOrThrow("number")),
                                curRoom.getInt(curRoom.getColumnIndexOrThrow("typ")),
                                false, curRoom.getDouble(curRoom.getColumnIndexOrThrow("area")),
                                curIndustry.available.contains(curRoom.getLong(curRoom.getColumnIndexOrThrow("id"))));

                        // allCnt counts only enabled rooms, i.e. those whose id is in
                        // curIndustry.available; the select-all handlers compare selectedCnt
                        // against it.
                        if (roomObject.enabled) {
                            kvObject.allCnt++;
                            floorObject.allCnt++;
                        }
                        kvObject.room.add(roomObject);
                    }
                    curRoom.close();
                    floorObject.kv.add(kvObject);
                }
                curKv.close();
                loaded.add(floorObject);
            }
            cur.close();
            // Cursors are closed inside the loops and the database after the last one, before the
            // helper itself.
            db.close();
            dbHelper.close();
            runOnUiThread(() -> {
                // Filling only an empty list keeps a second load that finishes later from adding
                // the floors twice.
                if (objects.isEmpty())
                    objects.addAll(loaded);
                drawSectionObjects();
                swipeRefreshLayout.setRefreshing(false);
            });
        });
        thread.start();
    }

    void drawSectionObjects() {
        llFloorList.removeAllViews();
        // Showing a DialogFragment after the state is saved throws IllegalStateException, so the
        // waiting dialog is skipped in that case.
        boolean showWaiting = !getSupportFragmentManager().isStateSaved();
        if (showWaiting)
            waitingDialogFragment.show(getSupportFragmentManager(), "draw");
        // Every call rebuilds each floor view from scratch; whether a floor is expanded comes from
        // its floorVisible flag, not from the old views.
        for (FloorObject floorObject : objects) {
            LinearLayout llFloor = new LinearLayout(this);
            LinearLayout.LayoutParams lpFloor = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT
            );
            llFloor.setOrientation(LinearLayout.VERTICAL);
            llFloor.setLayoutParams(lpFloor);
            llFloor.setPadding((int) g.convertDpToPx(this, 10), (int) g.convertDpToPx(this, 10),
                    (int) g.convertDpToPx(this, 10), (int) g.convertDpToPx(this, 10));
            llFloor.setBackground(getResources().getDrawable(R.drawable.dark_violet_btn, getTheme()));
            // llMiddle below gets a weight in the bar, so it takes the width left between the
            // floor number and the arrow button.
            llFloor.setWeightSum(12);
            // The margin is set on the same params object already given to the view, so it still
            // applies when the view is laid out.
            lpFloor.bottomMargin = (int) g.convertDpToPx(this, 10);
            llFloorList.addView(llFloor);

            LinearLayout llFloorBar = new LinearLayout(this);
            LinearLayout.LayoutParams lpFloorBar = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT
            );
            llFloorBar.setLayoutParams(lpFloorBar);
            llFloorBar.setOrientation(LinearLayout.HORIZONTAL);
            llFloor.addView(llFloorBar);
            // Created here but added after llMiddle so the arrow sits at the right end of the bar.
            ImageView ivBtnShow = new ImageView(this);
            ImageView ivFloorIcon = new ImageView(this);
            LinearLayout.LayoutParams lpFloorIcon = new LinearLayout.LayoutParams(
                    (int) g.convertDpToPx(this, 30), (int) g.convertDpToPx(this, 30)
            );
            ivFloorIcon.setLayoutParams(lpFloorIcon);
            lpFloorIcon.gravity = Gravity.CENTER_VERTICAL;
            ivFloorIcon.setImageDrawable(getResources().getDrawable(R.drawable.outline_stairs_24, getTheme()));
            llFloorBar.addView(ivFloorIcon);

            TextView tvFloorNumber = new TextView(this);
            LinearLayout.LayoutParams lpFloorNumber = new LinearLayout.LayoutParams(
                    (int) g.convertDpToPx(this, 40), LinearLayout.LayoutParams.WRAP_CONTENT
            );
            tvFloorNumber.setLayoutParams(lpFloorNumber);
            tvFloorNumber.setText(String.valueOf(floorObject.number));
            tvFloorNumber.setTextColor(getResources().getColor(R.color.white, getTheme()));
            tvFloorNumber.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
            lpFloorNumber.gravity = Gravity.CENTER_VERTICAL;
            tvFloorNumber.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
            lpFloorNumber.leftMargin = (int) g.convertDpToPx(this, 5);
            lpFloorNumber.rightMargin = (int) g.convertDpToPx(this, 5);
            llFloorBar.addView(tvFloorNumber);

            LinearLayout llMiddle = new LinearLayout(this);
            LinearLayout.LayoutParams lpMiddle = new LinearLayout.LayoutParams(
                    0, LinearLayout.LayoutParams.WRAP_CONTENT
            );
            llMiddle.setLayoutParams(lpMiddle);
            lpMiddle.weight = 12;
            llMiddle.setOrientation(LinearLayout.VERTICAL);
            llFloorBar.addView(llMiddle);

            TextView tvSelected = new TextView(this);
            LinearLayout.LayoutParams lpSelected = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT
            );
            tvSelected.setLayoutParams(lpSelected);
            tvSelected.setTextColor(getResources().getColor(R.color.orange, getTheme()));
            tvSelected.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
            // Shows selected versus enabled rooms on the floor, e.g. 2/5.
            tvSelected.setText("Выбрано " + floorObject.selectedCnt + "/" + floorObject.allCnt);
            llMiddle.addView(tvSelected);

            TextView tvSelectAll = new TextView(this);
            LinearLayout.LayoutParams lpSelectAll = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT
            );
            tvSelectAll.setLayoutParams(lpSelectAll);
            lpSelectAll.topMargin = (int) g.convertDpToPx(this, 5);
            tvSelectAll.setTextColor(getResources().getColor(R.color.blue, getTheme()));
            tvSelectAll.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            tvSelectAll.setText(Html.fromHtml("<u>ВЫБРАТЬ ВСЕ</u>", Html.FROM_HTML_MODE_LEGACY));
            // Toggles selection of every enabled room on the floor through FloorClick.
            tvSelectAll.setOnClickListener(new FloorClick(floorObject));
            llMiddle.addView(tvSelectAll);

            LinearLayout.LayoutParams lpBtnShow = new LinearLayout.LayoutParams(
                    (int) g.convertDpToPx(this, 30), (int) g.convertDpToPx(this, 45)
            );
            ivBtnShow.setLayoutParams(lpBtnShow);
            ivBtnShow.setBackground(getResources().getDrawable(R.drawable.blue_btn_round, getTheme()));
            ivBtnShow.setImageDrawable(getResources().getDrawable(R.drawable.baseline_arrow_drop_down_24, getTheme()));
            llFloorBar.addView(ivBtnShow);

            LinearLayout llKvList = new LinearLayout(this);
            // The apartment list starts hidden and is filled only when the floor is marked
            // expanded.
            llKvList.setVisibility(View.GONE);
            LinearLayout.LayoutParams lpKvList = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT
            );
            llKvList.setLayoutParams(lpKvList);
            llKvList.setOrientation(LinearLayout.VERTICAL);
            llFloor.addView(llKvList);
            // The arrow toggles floorVisible and fills the list on first expand.
            ivBtnShow.setOnClickListener(new BtnFloorClick(this, llKvList, floorObject));
            if (floorObject.floorVisible) {
                llKvList.setVisibility(View.VISIBLE);
                showKvs(this, floorObject, llKvList);
                Log.v(g.LOG_TAG(), String.valueOf(floorObject.floorVisible));
            }
        }
        if (showWaiting)
            waitingDialogFragment.dismiss();
    }

    /**
     * Fills the apartment list only when the floor is expanded and the container is still empty,
     * so repeated toggles do not add duplicates and collapsing only hides it. Each redraw creates
     * a new empty container, so an expanded floor is filled again from the model.
     */
    void showKvs(Context mContext, FloorObject floorObject, LinearLayout targetView) {
        if (floorObject.floorVisible) {
            if (targetView.getChildCount() == 0) {
                for (KvObject kvObject : floorObject.kv) {
                    LinearLayout llKv = new LinearLayout(mContext);
                    LinearLayout.LayoutParams lpKv = new LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT
                    );
                    llKv.setPadding((int) g.convertDpToPx(mContext, 10), (int) g.convertDpToPx(mContext, 10),
                            (int) g.convertDpToPx(mContext, 10), (int) g.convertDpToPx(mContext, 10));
                    llKv.setOrientation(LinearLayout.VERTICAL);
                    lpKv.topMargin = (int) g.convertDpToPx(mContext, 5);
                    lpKv.bottomMargin = (int) g.convertDpToPx(mContext, 5);
                    llKv.setBackground(getResources().getDrawable(R.drawable.asphalt_btn_pressed, getTheme()));
                    llKv.setLayoutParams(lpKv);
                    targetView.addView(llKv);

                    TextView tvKvCaption = new TextView(mContext);
                    LinearLayout.LayoutParams lpKvCaption = new LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT
                    );
                    tvKvCaption.setLayoutParams(lpKvCaption);
                    tvKvCaption.setTextColor(getResources().getColor(R.color.orange, getTheme()));
                    tvKvCaption.setText(Html.fromHtml("<u>Квартира № " + kvObject.number +
                            " (этаж " + floorObject.number + ") - " + g.doubleToString(kvObject.area) + " м2</u>",
                            Html.FROM_HTML_MODE_LEGACY));
                    // Tapping the apartment caption toggles all its enabled rooms through KvClick.
                    tvKvCaption.setOnClickListener(new KvClick(floorObject, kvObject));
                    llKv.addView(tvKvCaption);
                    for (RoomObject roomObject : kvObject.room) {
                        LinearLayout llRoom = new LinearLayout(mContext);
                        LinearLayout.LayoutParams lpRoom = new LinearLayout.LayoutParams(
                                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT
                        );
                        llRoom.setLayoutParams(lpRoom);
                        lpRoom.topMargin = (int) g.convertDpToPx(mContext, 5);
                        llRoom.setWeightSum(12);
                        llRoom.setOrientation(LinearLayout.HORIZONTAL);
                        llKv.addView(llRoom);
                        CheckBox cbSelectRoom = new CheckBox(mContext);
                        LinearLayout.LayoutParams lpSelectRoom = new LinearLayout.LayoutParams(
                                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT
                        );
                        cbSelectRoom.setLayoutParams(lpSelectRoom);
                        cbSelectRoom.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                        // Checked state comes from the model and the enabled state from the
                        // server's available list, so rooms not offered by the server are shown
                        // but cannot be ticked.
                        cbSelectRoom.setChecked(roomObject.selected);
                        cbSelectRoom.setEnabled(roomObject.enabled);
                        cbSelectRoom.setTextColor(getResources().getColor(R.color.white, getTheme()));
                        // typ indexes the room_types string array; the label reads type name, room
                        // number and the computed area in square metres.
                        cbSelectRoom.setText(Html.fromHtml(getResources().getStringArray(R.array.room_types)[roomObject.typ] +
                                " " + roomObject.number + " <small>(" + g.doubleToString(roomObject.area) +
                                " м2)</small>", Html.FROM_HTML_MODE_LEGACY));
                        // A click listener is used instead of a change listener because RoomClick
                        // flips the model and redraws, and the new checkbox takes its state from
                        // the model.
                        cbSelectRoom.setOnClickListener(new RoomClick(floorObject, kvObject, roomObject));
                        llRoom.addView(cbSelectRoom);
                    }
                }
            }
        }
    }

    /**
     * Flips one room's selection and moves the counters of its floor and apartment by one in the
     * same direction, then redraws so the counter text updates.
     */
    private class RoomClick implements View.OnClickListener {
        FloorObject floorObject;
        KvObject kvObject;
        RoomObject roomObject;

        public RoomClick(FloorObject floorObject, KvObject kvObject,
                         RoomObject roomObject) {
            this.floorObject = floorObject;
            this.kvObject = kvObject;
            this.roomObject = roomObject;
        }

        @Override
        public void onClick(View v) {
            if (roomObject.selected) {
                roomObject.selected = false;
                floorObject.selectedCnt--;
                kvObject.selectedCnt--;
            } else {
                roomObject.selected = true;
                floorObject.selectedCnt++;
                kvObject.selectedCnt++;
            }
            drawSectionObjects();
        }
    }

    /**
     * If fewer than all enabled rooms of the apartment are selected, selects every remaining
     * enabled room; otherwise deselects the enabled ones. With allCnt 3 and selectedCnt 1, one
     * click selects the other two (counter 3/3) and the next click clears all three.
     */
    private class KvClick implements View.OnClickListener {
        FloorObject floorObject;
        KvObject kvObject;

        public KvClick(FloorObject floorObject, KvObject kvObject) {
            this.floorObject = floorObject;
            this.kvObject = kvObject;
        }

        @Override
        public void onClick(View v) {
            if (kvObject.selectedCnt < kvObject.allCnt) {
                for (RoomObject roomObject : kvObject.room) {
                    if (!roomObject.selected && roomObject.enabled) {
                        roomObject.selected = true;
                        floorObject.selectedCnt++;
                        kvObject.selectedCnt++;
                    }
                }
            } else {
                for (RoomObject roomObject : kvObject.room) {
                    if (roomObject.selected && roomObject.enabled) {
                        roomObject.selected = false;
                        floorObject.selectedCnt--;
                        kvObject.selectedCnt--;
                    }
                }
            }
            drawSectionObjects();
        }
    }

    /**
     * Expand/collapse state is kept in floorObject.floorVisible, so it survives the full redraws
     * caused by selection clicks.
     */
    private class BtnFloorClick implements View.OnClickListener {
        Context mContext;
        LinearLayout targetView;
        FloorObject floorObject;

        public BtnFloorClick(Context mContext, LinearLayout targetView, FloorObject floorObject) {
            this.mContext = mContext;
            this.targetView = targetView;
            this.floorObject = floorObject;
        }

        @Override
        public void onClick(View v) {
            floorObject.floorVisible = !floorObject.floorVisible;
            targetView.setVisibility(floorObject.floorVisible ? View.VISIBLE : View.GONE);
            showKvs(mContext, floorObject, targetView);
        }
    }

    /**
     * Same rule as KvClick at floor level: the floor counters decide whether to select or
     * deselect, and each changed room updates both its floor and its apartment counters.
     */
    private class FloorClick implements View.OnClickListener {
        FloorObject floorObject;

        public FloorClick(FloorObject floorObject) {
            this.floorObject = floorObject;
        }

        @Override
        public void onClick(View v) {
            if (floorObject.selectedCnt < floorObject.allCnt) {
                for (KvObject kvObject : floorObject.kv) {
                    for (RoomObject roomObject : kvObject.room) {
                        if (!roomObject.selected && roomObject.enabled) {
                            roomObject.selected = true;
                            floorObject.selectedCnt++;
                            kvObject.selectedCnt++;
                        }
                    }
                }
            } else {
                for (KvObject kvObject : floorObject.kv) {
                    for (RoomObject roomObject : kvObject.room) {
                        if (roomObject.selected && roomObject.enabled) {
                            roomObject.selected = false;
                            floorObject.selectedCnt--;
                            kvObject.selectedCnt--;
                        }
                    }
                }
            }
            drawSectionObjects();
        }
    }

    /**
     * Opens the photo viewer with the full file path and the "zav" folder name.
     */
    private class PhotoView implements View.OnClickListener {
        String path;

        public PhotoView(String path) {
            this.path = path;
        }

        @Override
        public void onClick(View v) {
            Intent intent = new Intent(IndustryFullActivity.this, PhotoViewActivity.class);
            intent.putExtra("path", path);
            intent.putExtra("folder", "zav");
            startActivity(intent);
        }
    }

    /**
     * Handles deletion of one photo: a confirmation dialog, the delete request, and its own reply,
     * registered as the callback instead of the activity.
     */
    private class DelClick implements View.OnClickListener, Api.ApiCallback {
        Context mContext;
        String fName;
        long industryId;

        public DelClick(Context mContext, String fName, long industryId) {
            this.mContext = mContext;
            this.fName = fName;
            this.industryId = industryId;
        }

        @Override
        public void onClick(View v) {
            AlertDialog.Builder ad = new AlertDialog.Builder(mContext);
            ad.setTitle("Удалить фото?");
            ad.setPositiveButton("Да", (dialog, arg1) -> {
                JSONArray params = new JSONArray();
                try {
                    params.put(new JSONObject().put("key", "industry_id").put("value", curIndustry.id));
                    params.put(new JSONObject().put("key", "f_name").put("value", fName));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // The waiting dialog is dismissed in this class's apiCallBackReturn.
                waitingDialogFragment.show(getSupportFragmentManager(), "industry_delete_photo");
                Api api = new Api(mContext, g.acc.token, "industry", "industry_delete_photo", params,
                        null, null);
                api.registerApiCallBack(this);
                api.execute();
            });
            ad.setNegativeButton("Нет", (dialog, arg1) -> {
            });
            ad.setCancelable(true);
            ad.show();
        }

        @Override
        public void apiCallBackReturn(JSONObject json) {
            Log.v(g.LOG_TAG(), json.toString());
            // On success the document is reloaded through getIndustry, which rebuilds the photo
            // strip without the deleted file.
            swipeRefreshLayout.setRefreshing(false);
            try {
                if (waitingDialogFragment.isAdded()) waitingDialogFragment.dismiss();
                int res = json.getInt("res");
                // A missing action becomes an empty string, so no success branch runs for it.
                String action = json.isNull("action") ? "" : json.getString("action");
                if (res == 200) {
                    if (action.equals("industry_delete_photo")) {
                        Toast.makeText(mContext, "Фото удалено!", Toast.LENGTH_SHORT).show();
                        getIndustry();
                    }
                } else
                    Toast.makeText(mContext, !json.isNull("error") ? json.getString("error") :
                            "Ошибка!", Toast.LENGTH_SHORT).show();

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * One floor of the section. allCnt is the number of enabled rooms across all its apartments,
     * selectedCnt is kept in step by the click handlers, and floorVisible holds whether its
     * apartment list is expanded.
     */
    public static class FloorObject {
        public long floorId, number;
        public int selectedCnt, allCnt = 0;
        public boolean floorVisible;
        public List<KvObject> kv = new ArrayList<>();


        public FloorObject(long floorId, long number, int selectedCnt, boolean floorVisible) {
            this.floorId = floorId;
            this.number = number;
            this.selectedCnt = selectedCnt;
            this.floorVisible = floorVisible;
        }
    }

    /**
     * One apartment on a floor; its counters cover only its own rooms and change together with the
     * floor's counters.
     */
    public static class KvObject {
        public long floorId, kvId, number;
        public double area;
        public int selectedCnt, allCnt = 0;
        public List<RoomObject> room = new ArrayList<>();

        public KvObject(long floorId, long kvId, long number, double area, int selectedCnt) {
            this.floorId = floorId;
            this.kvId = kvId;
            this.number = number;
            this.area = area;
            this.selectedCnt = selectedCnt;
        }
    }

    /**
     * One room. roomId is the value submitted on save, enabled means the room is in the server's
     * available list, and selected is the user's choice.
     */
    public static class RoomObject {
        public long floorId, kvId, roomId, number;
        public int typ;
        public boolean selected, enabled;
        public double area;

        public RoomObject(long floorId, long kvId, long roomId, long number, int typ,
                          boolean selected, double area, boolean enabled) {
            this.floorId = floorId;
            this.kvId = kvId;
            this.roomId = roomId;
            this.number = number;
            this.typ = typ;
            this.selected = selected;
            this.enabled = enabled;
            this.area = area;
        }
    }
}

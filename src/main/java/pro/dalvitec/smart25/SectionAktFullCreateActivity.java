/*
 * Lets the user pick the rooms of one building section that go into a work act, then saves or
 * deletes that act on the server. On creation the section, contract, act and comma-separated work
 * type ids are read from saved state or intent extras, and the screen closes if any of them is
 * missing. A background thread loads floors, their apartments and their rooms from the local
 * database into a tree of FloorObject, KvObject and RoomObject. The UI thread then builds that
 * tree as nested views. Click listeners change the selection flags and counters on the shared tree
 * and then redraw it; saving sends the ids of the selected rooms.
 */
package pro.dalvitec.smart25;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pro.dalvitec.smart25.classes.Akt;
import pro.dalvitec.smart25.classes.Api;
import pro.dalvitec.smart25.classes.Contract;
import pro.dalvitec.smart25.classes.Globals;
import pro.dalvitec.smart25.classes.RegContractWork;
import pro.dalvitec.smart25.classes.Section;
import pro.dalvitec.smart25.data.DbHelper;

/**
 * Acts as its own refresh listener and its own Api callback, so the save and delete requests both
 * come back through apiCallBackReturn.
 */
public class SectionAktFullCreateActivity extends AppCompatActivity implements SwipeRefreshLayout.OnRefreshListener, Api.ApiCallback {

    /**
     * Shared singleton that supplies the account id and token, the log tag, dp-to-pixel conversion
     * and number formatting used throughout the screen.
     */
    Globals g = Globals.getInstance();

    /**
     * One floor of the section. allCnt counts only its enabled rooms across all apartments, and
     * selectedCnt counts its selected rooms. floorVisible records whether its apartment list is
     * expanded, so the state survives a full redraw.
     */
    public static class FloorObject {
        public long floorId =0L;
        public long number = 0;
        public int allCnt =0;
        public List<KvObject> kv = new ArrayList<>();
        public int selectedCnt = 0;
        public boolean floorVisible = false;

        public FloorObject(long floorId, long number, int selectedCnt, boolean floorVisible) {
            this.floorId = floorId;
            this.number = number;
            this.selectedCnt = selectedCnt;
            this.floorVisible = floorVisible;
        }
    }

    /**
     * One apartment on a floor, holding its rooms. allCnt and selectedCnt work like the floor
     * counters but cover only this apartment, so each room change must update both levels.
     */
    public static class KvObject {
        public long floorId =0L;
        public long kvId =0L;
        public long number = 0;
        public double area = 0D;
        public int allCnt =0;
        public List<RoomObject> room = new ArrayList<>();
        public int selectedCnt= 0;

        public KvObject(long floorId, long kvId, long number, double area, int selectedCnt) {
            this.floorId = floorId;
            this.kvId = kvId;
            this.number = number;
            this.area = area;
            this.selectedCnt = selectedCnt;
        }
    }

    /**
     * One room. selected marks it for the act, enabled says whether it may be picked, and typ
     * indexes the room_types string array when the label is built.
     */
    public static class RoomObject {
        public long floorId =0L;
        public long kvId =0L;
        public long roomId =0L;
        public long number = 0;
        public int typ = 0;
        public boolean selected = false;
        public boolean enabled = true;
        public double area = 0D;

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

    /**
     * Section and contract start empty and are filled by getById in onCreate; curAkt is built
     * there once both are loaded.
     */
    Section curSection = new Section(this);
    Contract curContract = new Contract(this);
    Akt curAkt;

    /**
     * Comma-separated work type ids, for example "3,5". The value "0" means none were supplied.
     */
    String workTypeStr;

    SwipeRefreshLayout swipeRefreshLayout;

    TextView tvKorpus;
    TextView tvSection;

    ImageView btnBack;
    Button btnSaveAkt;
    Button btnDeleteAkt;
    LinearLayout llObjects;

    WaitingDialogFragment waitingDialogFragment;

    /**
     * Root of the selection tree, filled once by the loader thread and then read and changed only
     * on the UI thread by the draw and click code.
     */
    List<FloorObject> objects = new ArrayList<>();

    /**
     * Stores only the ids and the act type, so onCreate can rebuild the same act after the
     * activity is recreated. The room selection is not kept here.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {

        outState.putLong("sectionId", curSection.id);
        outState.putLong("contractId", curContract.id);
        outState.putLong("aktId", curAkt.id);
        outState.putInt("aktType", curAkt.type);
        outState.putString("workTypeStr", workTypeStr);

        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_section_akt_full_create);

        // Saved state takes priority over intent extras, so a recreated activity reopens the same
        // act even if its intent has changed.
        if (savedInstanceState != null) {
            curSection.getById(savedInstanceState.getLong("sectionId", 0));
            curContract.getById(savedInstanceState.getLong("contractId", 0));
            workTypeStr = savedInstanceState.getString("workTypeStr","0");
            curAkt = new Akt(savedInstanceState.getLong("aktId", 0L), curSection,
                    curContract, 10, savedInstanceState.getInt("aktType"),
                    g.acc.id);
        }
        else {
            Bundle bundle = getIntent().getExtras();
            curSection.getById(bundle.getLong("sectionId", 0));
            curContract.getById(bundle.getLong("contractId", 0));
            workTypeStr = bundle.getString("workTypeStr","0");
            curAkt = new Akt(bundle.getLong("aktId", 0), curSection,
                    curContract, 10, bundle.getInt("aktType"),
                    g.acc.id);
        }

        // A zero id or the "0" work type default means a required input was absent, so the screen
        // shows a toast and closes before any view is bound.
        if (curSection.id == 0 || curContract.id == 0 || curAkt.id == 0 || workTypeStr.equals("0")) {
            Toast.makeText(this, "Объект не найден!", Toast.LENGTH_SHORT).show();
            this.finish();
            return;
        }

        tvKorpus = findViewById(R.id.tvKorpus);

        tvKorpus.setText(curSection.construction_caption + ", " + curSection.korpus_caption + ", Секция № " + curSection.number);

        tvSection = findViewById(R.id.tvSection);
        tvSection.setText("Акт № " + curAkt.id);

        swipeRefreshLayout = findViewById(R.id.swipeRefreshLayout);
        swipeRefreshLayout.setOnRefreshListener(this);

        waitingDialogFragment = new WaitingDialogFragment();

        llObjects = findViewById(R.id.llObjects);

        btnBack = findViewById(R.id.btnBack);
        btnBack.setOnClickListener(view -> {
            AlertDialog.Builder ad = new AlertDialog.Builder(SectionAktFullCreateActivity.this);
            ad.setTitle("Выйти без сохранения?");

            ad.setPositiveButton("Да", (dialog, arg1) -> SectionAktFullCreateActivity.this.finish());

            ad.setNegativeButton("Нет", (dialog, arg1) -> {
            });

            ad.setCancelable(true);
            ad.show();
        });

        // Starts the asynchronous load. The tree is drawn only when the loader thread posts back
        // to the UI thread.
        getContractSectionObjects();

        btnSaveAkt = findViewById(R.id.btnSaveAkt);
        btnSaveAkt.setOnClickListener(view -> {

            AlertDialog.Builder ad = new AlertDialog.Builder(SectionAktFullCreateActivity.this);
            ad.setTitle("Сохранить акт?");

            ad.setPositiveButton("Да", (dialog, arg1) -> {
                // The request body is a list of key/value pairs: the act id plus doc_full, which
                // holds the ids of the selected rooms.
                JSONArray params = new JSONArray();
                try {
                    params.put(new JSONObject().put("key", "akt_id").put("value", curAkt.id));
                    params.put(new JSONObject().put("key", "doc_full").put("value", objectsToJsonArray()));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                waitingDialogFragment.show(getSupportFragmentManager(), "save_full");
                Api api = new Api(this, g.acc.token,
                        "akt", "save_full", params, null, null);
                api.registerApiCallBack(this);
                api.execute();
            });

            ad.setNegativeButton("Нет", (dialog, arg1) -> {
            });

            ad.setCancelable(true);
            ad.show();
        });

        btnDeleteAkt = findViewById(R.id.btnDeleteAkt);
        btnDeleteAkt.setOnClickListener(view -> {

            AlertDialog.Builder ad = new AlertDialog.Builder(SectionAktFullCreateActivity.this);
            ad.setTitle("Удалить акт?");

            ad.setPositiveButton("Да", (dialog, arg1) -> {
                // The delete request sends the act id together with the contract id. The response
                // is handled in apiCallBackReturn under the delete_akt action.
                JSONArray params = new JSONArray();
                try {
                    params.put(new JSONObject().put("key", "akt_id").put("value", curAkt.id));
                    params.put(new JSONObject().put("key", "contract_id").put("value", curContract.id));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                waitingDialogFragment.show(getSupportFragmentManager(), "delete_akt");
                Api api = new Api(this, g.acc.token,
                        "akt", "delete_akt", params, null, null);
                api.registerApiCallBack(this);
                api.execute();
            });

            ad.setNegativeButton("Нет", (dialog, arg1) -> {
            });

            ad.setCancelable(true);
            ad.show();
        });
    }

    /**
     * Walks the tree floor by floor, apartment by apartment and room by room, in load order, and
     * collects the ids of the selected rooms. For example, if only rooms 11 and 14 are ticked, the
     * result is [11,14]. If nothing is selected, the result is an empty array.
     */
    private JSONArray objectsToJsonArray() {
        JSONArray res = new JSONArray();
        for (FloorObject floorObject: objects) {
            for (KvObject kvObject: floorObject.kv) {
                for (RoomObject roomObject: kvObject.room) {
                    if (roomObject.selected) res.put(roomObject.roomId);
                }
            }
        }
        return res;
    }

    /**
     * Runs the three nested queries on a new thread: floors of the contract section, apartments
     * per floor, and rooms per apartment. It fills objects, then draws on the UI thread. The
     * refresh spinner is switched on and off through runOnUiThread because views may only be
     * touched there.
     */
    void getContractSectionObjects() {
        Runnable runnable = () -> {
            runOnUiThread(() -> swipeRefreshLayout.setRefreshing(true));
            DbHelper dbHelper = new DbHelper(SectionAktFullCreateActivity.this);
            SQLiteDatabase db = dbHelper.getReadableDatabase();

            // work type ids are bound as query parameters, one placeholder each
            String[] workTypeIds = workTypeStr.split(",");
            StringBuilder workTypePlaceholders = new StringBuilder();
            for (int i = 0; i < workTypeIds.length; i++) {
                workTypePlaceholders.append(i == 0 ? "?" : ",?");
            }

            String query = "SELECT scsf.*, sf.number AS floor_number FROM "
                    + "spr_contract_section_floor scsf, spr_floor sf "
                    + "WHERE scsf.contract_id = ? AND scsf.section_id = ? AND sf.id = scsf.floor_id ORDER BY floor_number";
            // Floors are limited to the current contract and section and sorted by the joined
            // floor number, so the floor blocks appear in ascending order.
            Cursor cur = db.rawQuery(query,
                    new String[] {String.valueOf(curContract.id), String.valueOf(curSection.id)});

            while (cur.moveToNext()) {
                FloorObject floorObject = new FloorObject(
                        cur.getLong(cur.getColumnIndexOrThrow("floor_id")),
                        cur.getInt(cur.getColumnIndexOrThrow("floor_number")),
                        0,
                        false
                );
                String qKv = "SELECT * FROM spr_kv WHERE floor_id = ? ORDER BY number";
                Cursor curKv = db.rawQuery(qKv, new String[] {String.valueOf(floorObject.floorId)});
                while (curKv.moveToNext()) {
                    KvObject kvObject = new KvObject(
                            floorObject.floorId,
                            curKv.getLong(curKv.getColumnIndexOrThrow("id")),
                            curKv.getInt(curKv.getColumnIndexOrThrow("number")),
                            curKv.getDouble(curKv.getColumnIndexOrThrow("area")),
                            0
                    );
                    Log.v(g.LOG_TAG(), String.valueOf(curAkt.type));
                    // For each room, j counts matching work records in the listed work types for
                    // this contract. The status compared depends on the act type: a ready act
                    // looks for new works, any other act looks for accepted works. sc sums the
                    // ceiling area per room, using area_prorab when it is present and positive and
                    // area otherwise. IFNULL gives 0 for rooms with no ceiling rows.
                    String qRoom = "SELECT sr.*, j.cnt, IFNULL(sc.area, 0) AS area FROM "
                            + "spr_room sr "
                            + "LEFT JOIN("
                                + "SELECT COUNT(id) AS cnt, room_id FROM reg_contract_work "
                                + "WHERE work_type_id IN (" + workTypePlaceholders + ") AND contract_id = ? AND status = "
                                + (curAkt.type == Akt.AKT_TYPE_READY ? RegContractWork.WORK_STATUS_NEW : RegContractWork.WORK_STATUS_ACCEPTED)
                                + " GROUP BY room_id)j ON j.room_id = sr.id "
                            + "LEFT JOIN("
                                + "SELECT SUM(CASE WHEN NOT area_prorab IS NULL AND area_prorab > 0 THEN area_prorab ELSE area END) AS area, room_id FROM "
                                + "spr_ceiling"
                                + " GROUP BY room_id)sc ON sc.room_id = sr.id "
                            + "WHERE sr.kv_id = ? ORDER BY sr.typ, sr.number";

                    // The argument order must match the placeholder order in qRoom: first the work
                    // type ids, then the contract id, then the apartment id. For "3,5" this gives
                    // four arguments: 3, 5, the contract id and the apartment id.
                    String[] roomArgs = new String[workTypeIds.length + 2];
                    for (int i = 0; i < workTypeIds.length; i++) {
                        roomArgs[i] = workTypeIds[i].trim();
                    }
                    roomArgs[workTypeIds.length] = String.valueOf(curAkt.contract.id);
                    roomArgs[workTypeIds.length + 1] = String.valueOf(kvObject.kvId);

                    Cursor curRoom = db.rawQuery(qRoom, roomArgs);
                    while (curRoom.moveToNext()) {
                        // A room is enabled only when its count of matching works equals the
                        // number of work type ids. With "3,5", a room with both works counts 2 and
                        // is enabled; a room with only one counts 1 and stays disabled. Every room
                        // starts unselected.
                        RoomObject roomObject = new RoomObject(
                                floorObject.floorId,
                                kvObject.kvId,
                                curRoom.getLong(curRoom.getColumnIndexOrThrow("id")),
                                curRoom.getInt(curRoom.getColumnIndexOrThrow("number")),
                                curRoom.getInt(curRoom.getColumnIndexOrThrow("typ")),
                                false,
                                curRoom.getDouble(curRoom.getColumnIndexOrThrow("area")),
                                curRoom.getInt(curRoom.getColumnIndexOrThrow("cnt")) == workTypeStr.split(",").length
                        );
                        // Only enabled rooms add to allCnt, so "select all" can finish exactly at
                        // selectedCnt == allCnt.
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
                objects.add(floorObject);
            }
            cur.close();
            // Drawing is posted only after every cursor is closed and the whole tree is built, so
            // the views never see a partly loaded list.
            runOnUiThread(() -> {
                drawSectionObjects();
                swipeRefreshLayout.setRefreshing(false);
            });
        };
        Thread thread = new Thread(runnable);
        thread.start();
    }

    /**
     * Clears the container and rebuilds every floor block from objects. The click handlers call
     * this after each change, so the counters and checkboxes on screen always match the model.
     */
    void drawSectionObjects() {
        llObjects.removeAllViews();

        // The waiting dialog is shown only while the fragment manager has not saved its state,
        // because showing a DialogFragment after state is saved raises an exception.
        boolean showWaiting = !getSupportFragmentManager().isStateSaved();
        if (showWaiting)
            waitingDialogFragment.show(getSupportFragmentManager(), "draw");

        for (FloorObject floorObject: objects) {
            LinearLayout llFloor = new LinearLayout(this);
            LinearLayout.LayoutParams lpFloor = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
            );
            llFloor.setOrientation(LinearLayout.VERTICAL);
            llFloor.setLayoutParams(lpFloor);
            llFloor.setPadding((int)g.convertDpToPx(this, 10), (int)g.convertDpToPx(this, 10),
                    (int)g.convertDpToPx(this, 10), (int)g.convertDpToPx(this, 10));
            llFloor.setBackground(getResources().getDrawable(R.drawable.dark_violet_btn, getTheme()));
            // With a weight sum of 12, llMiddle below gets weight 12 and fills the width left
            // between the floor icon, the floor number and the expand arrow.
            llFloor.setWeightSum(12);
            lpFloor.bottomMargin = (int)g.convertDpToPx(this, 10);
            llObjects.addView(llFloor);

            LinearLayout llFloorBar = new LinearLayout(this);
            LinearLayout.LayoutParams lpFloorBar = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
            );
            llFloorBar.setLayoutParams(lpFloorBar);
            llFloorBar.setOrientation(LinearLayout.HORIZONTAL);
            llFloor.addView(llFloorBar);

            ImageView ivFloorIcon = new ImageView(this);
            ImageView ivBtnShow = new ImageView(this);

            LinearLayout.LayoutParams lpFloorIcon = new LinearLayout.LayoutParams(
                    (int)g.convertDpToPx(this, 30),
                    (int)g.convertDpToPx(this, 30)
            );
            ivFloorIcon.setLayoutParams(lpFloorIcon);
            lpFloorIcon.gravity = Gravity.CENTER_VERTICAL;
            ivFloorIcon.setImageDrawable(getResources().getDrawable(R.drawable.outline_stairs_24, getTheme()));
            llFloorBar.addView(ivFloorIcon);
            TextView tvFloorNumber = new TextView(this);
            LinearLayout.LayoutParams lpFloorNumber = new LinearLayout.LayoutParams(
                    (int)g.convertDpToPx(this, 40),
                    LinearLayout.LayoutParams.WRAP_CONTENT
            );
            tvFloorNumber.setLayoutParams(lpFloorNumber);
            tvFloorNumber.setText(String.valueOf(floorObject.number));
            tvFloorNumber.setTextColor(getResources().getColor(R.color.white, getTheme()));
            tvFloorNumber.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
            lpFloorNumber.gravity = Gravity.CENTER_VERTICAL;
            tvFloorNumber.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
            lpFloorNumber.leftMargin = (int)g.convertDpToPx(this, 5);
            lpFloorNumber.rightMargin = (int)g.convertDpToPx(this, 5);
            llFloorBar.addView(tvFloorNumber);

            LinearLayout llMiddle = new LinearLayout(this);
            LinearLayout.LayoutParams lpMiddle = new LinearLayout.LayoutParams(
                    0,
                    LinearLayout.LayoutParams.WRAP_CONTENT
            );
            llMiddle.setLayoutParams(lpMiddle);
            lpMiddle.weight = 12;
            llMiddle.setOrientation(LinearLayout.VERTICAL);
            llFloorBar.addView(llMiddle);

            TextView tvSelected = new TextView(this);
            LinearLayout.LayoutParams lpSelected = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
            );
            tvSelected.setLayoutParams(lpSelected);
            tvSelected.setTextColor(getResources().getColor(R.color.orange, getTheme()));
            tvSelected.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
            // Shows selected rooms out of enabled rooms for this floor, for example 2/4.
            tvSelected.setText("Выбрано " + floorObject.selectedCnt + "/" + floorObject.allCnt);
            llMiddle.addView(tvSelected);

            TextView tvSelectAll = new TextView(this);
            LinearLayout.LayoutParams lpSelectAll = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
            );
            tvSelectAll.setLayoutParams(lpSelectAll);
            lpSelectAll.topMargin = (int) g.convertDpToPx(this, 5);
            tvSelectAll.setTextColor(getResources().getColor(R.color.blue, getTheme()));
            tvSelectAll.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            tvSelectAll.setText(Html.fromHtml("<u>ВЫБРАТЬ ВСЕ</u>", Html.FROM_HTML_MODE_LEGACY));
            // The underlined label toggles the whole floor through FloorClick.
            tvSelectAll.setOnClickListener(new FloorClick(floorObject));

            llMiddle.addView(tvSelectAll);

            LinearLayout.LayoutParams lpBtnShow = new LinearLayout.LayoutParams(
                    (int)g.convertDpToPx(this, 30),
                    (int)g.convertDpToPx(this, 45)
            );
            ivBtnShow.setLayoutParams(lpBtnShow);
            ivBtnShow.setBackground(getResources().getDrawable(R.drawable.blue_btn_round, getTheme()));
            ivBtnShow.setImageDrawable(getResources().getDrawable(R.drawable.baseline_arrow_drop_down_24, getTheme()));
            llFloorBar.addView(ivBtnShow);

            LinearLayout llKvList = new LinearLayout(this);
            // The apartment list starts hidden and stays empty until showKvs fills it.
            llKvList.setVisibility(View.GONE);
            LinearLayout.LayoutParams lpKvList = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
            );
            llKvList.setLayoutParams(lpKvList);
            llKvList.setOrientation(LinearLayout.VERTICAL);
            llFloor.addView(llKvList);

            // The arrow expands or collapses this floor's apartment list without a full redraw.
            ivBtnShow.setOnClickListener(new BtnFloorClick(this, llKvList, floorObject));

            // After a redraw, floors that were expanded before are expanded again and their
            // apartments rebuilt in the new, empty container.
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
     * Handles the response to both requests. With res 200, the action field decides which success
     * toast is shown before the screen closes with RESULT_OK. With res 200 and any other action,
     * nothing happens. Any other res shows the server's error text, or a generic message when
     * error is null.
     */
    @Override
    public void apiCallBackReturn(JSONObject json) {
        Log.v(g.LOG_TAG(), json.toString());

        waitingDialogFragment.dismiss();

        try {
            int res = json.getInt("res");
            // A null or missing action becomes an empty string, so the comparisons below cannot
            // throw on it.
            String action = json.isNull("action") ? "" : json.getString("action");
            if (res == 200) {
                if (action.equals("save_full")) {
                    Toast.makeText(this, "Акт успешно сохранен!", Toast.LENGTH_SHORT).show();
                    setResult(RESULT_OK);
                    finish();
                }
                else if (action.equals("delete_akt")) {
                    Toast.makeText(this, "Акт удален!", Toast.LENGTH_SHORT).show();
                    setResult(RESULT_OK);
                    finish();
                }
            }
            else Toast.makeText(this, json.isNull("error") ? "Ошибка!" : json.getString("error"), Toast.LENGTH_SHORT).show();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * A pull to refresh only clears the spinner; the data is not loaded again.
     */
    @Override
    public void onRefresh() {
        swipeRefreshLayout.setRefreshing(false);
    }

    /**
     * Toggles every enabled room on one floor. If fewer rooms are selected than are enabled, it
     * selects all the remaining ones; otherwise it clears them all. With allCnt 4 and selectedCnt
     * 2, one click gives 4/4 and the next gives 0/4. The floor and apartment counters change
     * together on each room.
     */
    private class FloorClick implements View.OnClickListener {
        FloorObject floorObject;

        public FloorClick(FloorObject floorObject) {
            this.floorObject = floorObject;
        }

        @Override
        public void onClick(View view) {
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
            }
            else {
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
     * Flips floorVisible and shows or hides the apartment container to match, then asks showKvs to
     * fill it if needed.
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
        public void onClick(View view) {
            floorObject.floorVisible = !floorObject.floorVisible;

            targetView.setVisibility(floorObject.floorVisible ? View.VISIBLE : View.GONE);

            showKvs(mContext, floorObject, targetView);
        }
    }

    /**
     * Builds the apartment and room views only when the floor is expanded and the container is
     * still empty. Collapsing and expanding again therefore reuses the existing views instead of
     * adding duplicates.
     */
    void showKvs(Context mContext, FloorObject floorObject, LinearLayout targetView) {
        if (floorObject.floorVisible && targetView.getChildCount() == 0) {
            for (KvObject kvObject : floorObject.kv) {
                LinearLayout llKv = new LinearLayout(mContext);
                LinearLayout.LayoutParams lpKv = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT
                );
                llKv.setPadding(
                        (int)g.convertDpToPx(mContext, 10), (int)g.convertDpToPx(mContext,10),
                        (int)g.convertDpToPx(mContext, 10), (int)g.convertDpToPx(mContext,10)
                );
                llKv.setOrientation(LinearLayout.VERTICAL);
                lpKv.topMargin = (int)g.convertDpToPx(mContext, 5);
                lpKv.bottomMargin = (int)g.convertDpToPx(mContext, 5);
                llKv.setBackground(getResources().getDrawable(R.drawable.asphalt_btn_pressed, getTheme()));
                llKv.setLayoutParams(lpKv);
                targetView.addView(llKv);

                TextView tvKvCaption = new TextView(mContext);
                LinearLayout.LayoutParams lpKvCaption = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT
                );
                tvKvCaption.setLayoutParams(lpKvCaption);
                tvKvCaption.setTextColor(getResources().getColor(R.color.orange, getTheme()));
                tvKvCaption.setText(
                        Html.fromHtml("<u>Квартира № " + kvObject.number + " (этаж " + floorObject.number + ") - "
                        + g.doubleToString(kvObject.area) + " м2</u>", Html.FROM_HTML_MODE_LEGACY));
                // Tapping the underlined apartment caption toggles all of its enabled rooms
                // through KvClick.
                tvKvCaption.setOnClickListener(new KvClick(floorObject, kvObject));
                llKv.addView(tvKvCaption);

                for (RoomObject roomObject : kvObject.room) {
                    LinearLayout llRoom = new LinearLayout(mContext);
                    LinearLayout.LayoutParams lpRoom = new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.MATCH_PARENT,
                            LinearLayout.LayoutParams.WRAP_CONTENT
                    );
                    llRoom.setLayoutParams(lpRoom);
                    lpRoom.topMargin = (int)g.convertDpToPx(mContext, 5);
                    llRoom.setWeightSum(12);
                    llRoom.setOrientation(LinearLayout.HORIZONTAL);
                    llKv.addView(llRoom);

                    CheckBox cbSelectRoom = new CheckBox(mContext);
                    LinearLayout.LayoutParams lpSelectRoom = new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.WRAP_CONTENT,
                            LinearLayout.LayoutParams.WRAP_CONTENT
                    );
                    cbSelectRoom.setLayoutParams(lpSelectRoom);
                    cbSelectRoom.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                    // The checkbox shows the model state. Disabled rooms cannot be ticked, so
                    // RoomClick only ever runs for enabled rooms.
                    cbSelectRoom.setChecked(roomObject.selected);
                    cbSelectRoom.setEnabled(roomObject.enabled);
                    cbSelectRoom.setTextColor(getResources().getColor(R.color.white, getTheme()));
                    // The label is the room type name from the room_types array plus the number
                    // and area. typ must be a valid index into that array.
                    cbSelectRoom.setText(Html.fromHtml(
                            getResources().getStringArray(R.array.room_types)[roomObject.typ]
                                    + " " + roomObject.number + " <small>("
                                    + g.doubleToString(roomObject.area) + " м2)</small>",
                            Html.FROM_HTML_MODE_LEGACY
                    ));
                    cbSelectRoom.setOnClickListener(new RoomClick(floorObject, kvObject, roomObject));

                    llRoom.addView(cbSelectRoom);
                }
            }
        }
    }

    /**
     * Works like FloorClick but covers one apartment. The choice between selecting and clearing
     * uses the apartment counters, and the floor counters are updated as each room changes.
     */
    private class KvClick implements View.OnClickListener {
        FloorObject floorObject;
        KvObject kvObject;

        public KvClick(FloorObject floorObject, KvObject kvObject) {
            this.floorObject = floorObject;
            this.kvObject = kvObject;
        }

        @Override
        public void onClick(View view) {
            if (kvObject.selectedCnt < kvObject.allCnt) {
                for (RoomObject roomObject: kvObject.room) {
                    if (!roomObject.selected && roomObject.enabled) {
                        roomObject.selected = true;
                        floorObject.selectedCnt++;
                        kvObject.selectedCnt++;
                    }
                }
            }
            else {
                for (RoomObject roomObject: kvObject.room) {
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
     * Flips one room and moves the floor and apartment counters by one in the same direction. The
     * redraw then refreshes the floor's selected/total label.
     */
    private class RoomClick implements View.OnClickListener {
        FloorObject floorObject;
        KvObject kvObject;
        RoomObject roomObject;

        public RoomClick(FloorObject floorObject, KvObject kvObject, RoomObject roomObject) {
            this.floorObject = floorObject;
            this.kvObject = kvObject;
            this.roomObject = roomObject;
        }

        @Override
        public void onClick(View view) {
            if (roomObject.selected) {
                roomObject.selected = false;
                floorObject.selectedCnt--;
                kvObject.selectedCnt--;
            }
            else {
                roomObject.selected = true;
                floorObject.selectedCnt++;
                kvObject.selectedCnt++;
            }
            // The full redraw rebuilds the views, including this checkbox. Expanded floors come
            // back open because floorVisible is kept on the model.
            drawSectionObjects();
        }
    }
}

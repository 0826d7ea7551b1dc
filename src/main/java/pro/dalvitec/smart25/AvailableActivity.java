/*
 * Shows which floors, apartments and rooms of one building section still hold contract works in
 * status 15 for the account's target contracts, and lets the user pick works to pass on to
 * AvailableProceedActivity. onCreate loads the section, joins the target contract ids into one
 * string and calls fillFloors, which draws a card for each floor that has such works. FloorClick
 * and KvClick fill the nested apartment and room lists from the database the first time each is
 * opened. RoomClick adds a work to the shared selectedWork list, or removes it, after checking a
 * ten-item limit, a one-floor rule and the order of works inside a room. The proceed button sends
 * the selected ids onward, and a RESULT_OK from that screen is passed back to this activity's
 * caller.
 */
package pro.dalvitec.smart25;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Html;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.List;

import pro.dalvitec.smart25.classes.Globals;
import pro.dalvitec.smart25.classes.RegContractWork;
import pro.dalvitec.smart25.classes.Section;
import pro.dalvitec.smart25.data.DbHelper;

/**
 * The section and the contract id string must both be set in onCreate before any list is drawn,
 * because every query and click handler below reads them.
 */
public class AvailableActivity extends AppCompatActivity {
    /**
     * Shared Globals instance; it supplies the account (acc) and the dp, number and price
     * formatting helpers used throughout.
     */
    Globals g = Globals.getInstance();
    TextView tvKorpus, tvSection;
    ImageView btnBack, btnDef;
    LinearLayout llFloorList;
    Section curSection = new Section(this);
    /**
     * Comma-separated target contract ids, built once in onCreate and pasted directly into the IN
     * (...) clause of the floor, apartment and work queries; it stays empty when the account has
     * no target contracts.
     */
    StringBuilder contractIdsStr = new StringBuilder();
    /**
     * Works picked by the user, kept in the order they were picked; roomCheck compares each new
     * pick against the first element's floor, and the contains/remove calls depend on how
     * RegContractWork defines equality.
     */
    List<RegContractWork> selectedWork = new ArrayList<>();
    Button btnProceed;

    /**
     * Request code for AvailableProceedActivity; onActivityResult reacts only to this code.
     */
    static final int REQUEST_AVAILABLE_PROCEED = 100;

    @Override
    protected void onSaveInstanceState(Bundle host) {
        // Only the section id is stored, so after recreation the lists are rebuilt from the
        // database and start collapsed, with nothing selected.
        host.putLong("sectionId", curSection.id);
        super.onSaveInstanceState(host);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_available);

        long curSectionId;
        // Saved state takes priority over the launching intent, so a recreated activity reopens
        // the same section; 0 is the "no id" default on both paths.
        if (savedInstanceState != null) {
            curSectionId = savedInstanceState.getLong("sectionId", 0);
        } else {
            Bundle extras = getIntent().getExtras();
            curSectionId = extras.getLong("sectionId", 0);
        }

        // A zero id or a failed Section.getById closes the screen at once; the return keeps the
        // rest of onCreate from touching views or an unloaded section.
        if (curSectionId == 0 || !curSection.getById(curSectionId)) {
            Toast.makeText(this, "Секция не найдена!", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        tvKorpus = findViewById(R.id.tvKorpus);
        tvKorpus.setText(curSection.construction_caption + ", " + curSection.korpus_caption);

        tvSection = findViewById(R.id.tvSection);
        tvSection.setText("Секция № " + curSection.number);

        llFloorList = findViewById(R.id.llFloorList);

        btnDef = findViewById(R.id.btnDef);
        // Opens DefActivity for the same section as a plain start, with no result expected.
        btnDef.setOnClickListener(view -> {
            Intent mIntent = new Intent(this, DefActivity.class);
            mIntent.putExtra("sectionId", curSection.id);
            startActivity(mIntent);
        });

        btnBack = findViewById(R.id.btnBack);
        btnBack.setOnClickListener(view -> {
            finish();
        });

        btnProceed = findViewById(R.id.btnProceed);
        // Proceeding with an empty selection is refused; otherwise the selected ids are joined in
        // pick order, so works 12, 5 and 40 picked in that order give "12,5,40".
        btnProceed.setOnClickListener(view -> {
            if (selectedWork.size() == 0) {
                Toast.makeText(this, "Выберите работы из списка!", Toast.LENGTH_SHORT).show();
                return;
            }
            StringBuilder regContractWorkIds = new StringBuilder();
            for (RegContractWork regContractWork : selectedWork) {
                // A comma goes in only once the builder already holds text, so the result never
                // starts with a comma.
                regContractWorkIds.append(regContractWorkIds.toString().equals("") ? "" : ",").append(regContractWork.id);
            }
            Intent mIntent = new Intent(this, AvailableProceedActivity.class);
            mIntent.putExtra("regContractWorkIds", regContractWorkIds.toString());

            // Started for a result so that a finished hand-off can also close this screen (see
            // onActivityResult).
            startActivityForResult(mIntent, REQUEST_AVAILABLE_PROCEED);
        });

        // Uses the same joining rule as the proceed button, so ids 3 and 8 give "3,8". This loop
        // must run before fillFloors, whose query reads the string.
        for (Integer contractId : g.acc.targetContractIds) {
            contractIdsStr.append(contractIdsStr.toString().equals("") ? "" : ",").append(contractId);
        }

        fillFloors();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only RESULT_OK for the proceed request reports success upward and closes this screen;
        // any other result leaves the screen and the current selection as they were.
        if (requestCode == REQUEST_AVAILABLE_PROCEED) {
            if (resultCode == RESULT_OK) {
                setResult(RESULT_OK);
                finish();
            }
        }
    }

    /**
     * Rebuilds the floor list from scratch. One query returns each floor of the section with its
     * count of status-15 works in the target contracts. Floors with a zero count are skipped. Each
     * kept floor gets a bar (stairs icon, underlined number, count badge) and a hidden apartment
     * container that FloorClick fills later.
     */
    void fillFloors() {
        // Clearing first means a repeat call does not duplicate the cards.
        llFloorList.removeAllViews();

        DbHelper dbHelper = new DbHelper(this);
        SQLiteDatabase db = dbHelper.getReadableDatabase();

        // The grouped subquery counts matching works per floor. The LEFT JOIN keeps floors that
        // have none, and IFNULL turns their missing count into 0, so the test below can drop them.
        // Floors come out ordered by their number.
        Cursor curFloor = db.rawQuery("SELECT sf.*, IFNULL(rcw.cnt, 0) AS cnt FROM spr_floor sf LEFT JOIN" +
                                    "(SELECT COUNT(id) AS cnt, floor_id FROM reg_contract_work WHERE status = 15 AND contract_id IN (" + contractIdsStr + ") GROUP BY floor_id)rcw " +
                                    "ON rcw.floor_id = sf.id WHERE sf.section_id = ? ORDER BY sf.number",
                                    new String[]{String.valueOf(curSection.id)});
        while (curFloor.moveToNext()) {
            // For example, a floor whose cnt is 0 produces no card at all and cannot be expanded.
            if (curFloor.getInt(curFloor.getColumnIndexOrThrow("cnt")) > 0) {
                // FLOOR
                LinearLayout llFloor = new LinearLayout(this);
                LinearLayout.LayoutParams lpFloor = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                llFloor.setLayoutParams(lpFloor);
                // topMargin is set after setLayoutParams, but on the same params object, so the
                // margin still applies when the view is laid out.
                lpFloor.topMargin = (int) g.convertDpToPx(this, 10);
                llFloor.setBackground(getResources().getDrawable(R.drawable.asphalt_btn, getTheme()));
                llFloor.setOrientation(LinearLayout.VERTICAL);
                llFloor.setPadding((int) g.convertDpToPx(this, 10), (int) g.convertDpToPx(this, 10),  (int) g.convertDpToPx(this, 10),  (int) g.convertDpToPx(this, 10));
                llFloorList.addView(llFloor);

                LinearLayout llFloorBar = new LinearLayout(this);
                LinearLayout.LayoutParams lpFloorBar = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                llFloorBar.setLayoutParams(lpFloorBar);
                llFloorBar.setOrientation(LinearLayout.HORIZONTAL);
                // With a weight sum of 12 and the number label at weight 12, the label takes all
                // the width left after the fixed 30dp icon and the count badge, which pushes the
                // badge to the right edge.
                llFloorBar.setWeightSum(12);
                llFloor.addView(llFloorBar);

                ImageView ivIcon = new ImageView(this);
                LinearLayout.LayoutParams lpIcon = new LinearLayout.LayoutParams((int) g.convertDpToPx(this, 30), (int) g.convertDpToPx(this, 30));
                ivIcon.setLayoutParams(lpIcon);
                lpIcon.rightMargin = (int) g.convertDpToPx(this, 10);
                ivIcon.setBackground(getResources().getDrawable(R.drawable.outline_stairs_24));
                llFloorBar.addView(ivIcon);

                TextView tvFloorNumber = new TextView(this);
                LinearLayout.LayoutParams lpFloorNumber = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT);
                lpFloorNumber.weight = 12;
                tvFloorNumber.setLayoutParams(lpFloorNumber);
                tvFloorNumber.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                tvFloorNumber.setTextColor(getResources().getColor(R.color.white, getTheme()));
                lpFloorNumber.rightMargin = (int) g.convertDpToPx(this, 10);
                tvFloorNumber.setText(Html.fromHtml("<u>Этаж № " + curFloor.getString(curFloor.getColumnIndexOrThrow("number")) + "</u>", Html.FROM_HTML_MODE_LEGACY));
                llFloorBar.addView(tvFloorNumber);

                TextView tvFloorAvailable = new TextView(this);
                LinearLayout.LayoutParams lpFloorAvailable = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                tvFloorAvailable.setLayoutParams(lpFloorAvailable);
                tvFloorAvailable.setPadding((int) g.convertDpToPx(this, 8), (int) g.convertDpToPx(this, 3), (int) g.convertDpToPx(this, 8), (int) g.convertDpToPx(this, 3));
                tvFloorAvailable.setBackground(getResources().getDrawable(R.drawable.blue_btn, getTheme()));
                // The badge shows the same cnt value that decided whether this floor is listed at
                // all.
                tvFloorAvailable.setText(curFloor.getString(curFloor.getColumnIndexOrThrow("cnt")));
                tvFloorAvailable.setTextColor(getResources().getColor(R.color.white, getTheme()));
                tvFloorAvailable.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                llFloorBar.addView(tvFloorAvailable);

                LinearLayout llKvList = new LinearLayout(this);
                LinearLayout.LayoutParams lpKvList = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                llKvList.setLayoutParams(lpKvList);
                // The container starts collapsed and empty; its child count is what FloorClick
                // uses to decide whether to query.
                llKvList.setVisibility(View.GONE);
                llKvList.setOrientation(LinearLayout.VERTICAL);
                llFloor.addView(llKvList);

                // The listener holds this floor's id and its container, so apartment rows are
                // loaded only when this floor is first opened.
                llFloorBar.setOnClickListener(new FloorClick(this, curFloor.getLong(curFloor.getColumnIndexOrThrow("id")), llKvList));
            }
        }
        // The cursor, database and helper are closed before returning; the views built here keep
        // no reference to them.
        curFloor.close();

        db.close();
        dbHelper.close();
    }

    /**
     * Click handler for a floor bar: flips the apartment container's visibility and fills it on
     * first use.
     */
    private class FloorClick implements View.OnClickListener {
        Context mContext;
        LinearLayout ll;
        long floorId;

        public FloorClick(Context context, long floorId, LinearLayout ll) {
            this.mContext = context;
            this.floorId = floorId;
            this.ll = ll;
        }

        @Override
        public void onClick(View view) {
            // Visibility flips before loading, so the first tap both opens the container and fills
            // it, and later taps only show or hide it.
            ll.setVisibility(ll.getVisibility() == View.GONE ? View.VISIBLE : View.GONE);
            // A child count of 0 means the container has not been loaded yet. If the floor has no
            // apartment with matching works, the container stays empty and the query runs again on
            // the next tap.
            if (ll.getChildCount() == 0) {
                DbHelper dbHelper = new DbHelper(mContext);
                SQLiteDatabase db = dbHelper.getReadableDatabase();

                // Follows the same count-and-join pattern as the floor query, grouped by kv_id and
                // limited to this floor. The unqualified number in ORDER BY resolves to sk.number,
                // because the subquery exposes only cnt and kv_id.
                Cursor curKv = db.rawQuery("SELECT sk.*, IFNULL(rcw.cnt, 0) AS cnt FROM spr_kv sk LEFT JOIN" +
                                                "(SELECT COUNT(id) AS cnt, kv_id FROM reg_contract_work WHERE status = 15 AND contract_id IN (" + contractIdsStr + ") GROUP BY kv_id)rcw " +
                                                "ON rcw.kv_id = sk.id WHERE sk.floor_id = ? ORDER BY number",
                                                new String[]{String.valueOf(floorId)});
                while (curKv.moveToNext()) {
                    if (curKv.getInt(curKv.getColumnIndexOrThrow("cnt")) > 0) {
                        // KV
                        LinearLayout llKv = new LinearLayout(mContext);
                        LinearLayout.LayoutParams lpKv = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                        llKv.setLayoutParams(lpKv);
                        lpKv.topMargin = (int) g.convertDpToPx(mContext, 10);
                        llKv.setOrientation(LinearLayout.VERTICAL);
                        llKv.setPadding((int) g.convertDpToPx(mContext, 10), (int) g.convertDpToPx(mContext, 10), (int) g.convertDpToPx(mContext, 10), (int) g.convertDpToPx(mContext, 10));
                        llKv.setBackground(getResources().getDrawable(R.drawable.dark_violet_btn, getTheme()));
                        ll.addView(llKv);

                        LinearLayout llKvBar = new LinearLayout(mContext);
                        LinearLayout.LayoutParams lpKvBar = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                        llKvBar.setLayoutParams(lpKvBar);
                        llKvBar.setOrientation(LinearLayout.HORIZONTAL);
                        llKvBar.setWeightSum(12);
                        llKvBar.setBackground(getResources().getDrawable(R.drawable.dark_violet_btn, getTheme()));
                        llKv.addView(llKvBar);

                        TextView tvRoomCaption = new TextView(mContext);
                        LinearLayout.LayoutParams lpRoomCaption = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT);
                        tvRoomCaption.setLayoutParams(lpRoomCaption);
                        lpRoomCaption.weight = 12;
                        tvRoomCaption.setTextColor(getResources().getColor(R.color.white, getTheme()));
                        tvRoomCaption.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                        // The caption combines the apartment number with its area from spr_kv,
                        // underlined, with the area in smaller text.
                        tvRoomCaption.setText(Html.fromHtml("<u><b>Квартира № " + curKv.getString(curKv.getColumnIndexOrThrow("number"))+"</b> <small>- (" + curKv.getString(curKv.getColumnIndexOrThrow("area")) + " м2)</small></u>", Html.FROM_HTML_MODE_LEGACY));
                        llKvBar.addView(tvRoomCaption);

                        TextView tvKvAvailable = new TextView(mContext);
                        LinearLayout.LayoutParams lpFloorAvailable = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                        tvKvAvailable.setLayoutParams(lpFloorAvailable);
                        tvKvAvailable.setPadding((int) g.convertDpToPx(mContext, 8), (int) g.convertDpToPx(mContext, 3), (int) g.convertDpToPx(mContext, 8), (int) g.convertDpToPx(mContext, 3));
                        tvKvAvailable.setBackground(getResources().getDrawable(R.drawable.blue_btn, getTheme()));
                        tvKvAvailable.setText(curKv.getString(curKv.getColumnIndexOrThrow("cnt")));
                        tvKvAvailable.setTextColor(getResources().getColor(R.color.white, getTheme()));
                        tvKvAvailable.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                        llKvBar.addView(tvKvAvailable);

                        LinearLayout llRoomList = new LinearLayout(mContext);
                        LinearLayout.LayoutParams lpRoomList = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                        llRoomList.setLayoutParams(lpRoomList);
                        // Hidden room container that KvClick fills on the first tap.
                        llRoomList.setVisibility(View.GONE);
                        llRoomList.setOrientation(LinearLayout.VERTICAL);
                        llKv.addView(llRoomList);

                        // The bar's listener carries the apartment id and its container, mirroring
                        // the floor level.
                        llKvBar.setOnClickListener(new KvClick(mContext, curKv.getLong(curKv.getColumnIndexOrThrow("id")), llRoomList));
                    }
                }
                curKv.close();

                db.close();
                dbHelper.close();
            }
        }
    }

    /**
     * Click handler for an apartment bar: flips its room container and, on first opening, lists
     * every status-15 work of the target contracts under one header per room.
     */
    private class KvClick implements View.OnClickListener {
        Context mContext;
        LinearLayout ll;
        long kvId;

        public KvClick(Context context, long kvId, LinearLayout ll) {
            this.mContext = context;
            this.kvId = kvId;
            this.ll = ll;
        }

        @Override
        public void onClick(View view) {
            // Same toggle-then-load order as FloorClick, so the first tap opens the container and
            // fills it.
            ll.setVisibility(ll.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
            if (ll.getChildCount() == 0) {
                DbHelper dbHelper = new DbHelper(mContext);
                SQLiteDatabase db = dbHelper.getReadableDatabase();

                // Inner join of each work with its room, work type and contract work type.
                // Ordering by room type, room number and then position keeps all works of a room
                // together and in position order, which the header logic below relies on. The area
                // and perimeter read later come from rcw.*, because spr_room supplies only typ and
                // number.
                Cursor curRoom = db.rawQuery("SELECT rcw.*, swt.caption AS work_type_caption, sr.typ, sr.number AS room_number, scwt.price FROM reg_contract_work rcw, spr_room sr, spr_work_type swt, spr_contract_work_type scwt " +
                                                    "WHERE rcw.kv_id = ? AND  rcw.status = 15 AND rcw.contract_id IN (" + contractIdsStr + ") AND sr.id = rcw.room_id AND swt.id = rcw.work_type_id AND scwt.id = rcw.contract_work_type_id ORDER BY sr.typ, sr.number, scwt.pos",
                                                    new String[]{String.valueOf(kvId)});
                // Holds the room id of the previous row; a header is drawn whenever the id
                // changes. For example, rows for rooms 4, 4 and 7 get headers before the first and
                // third rows only.
                long lastId = 0;
                while (curRoom.moveToNext()) {
                    // ROOM
                    RegContractWork curRegContractWork = new RegContractWork(mContext);
                    // Rows that RegContractWork cannot read from the cursor draw nothing, but
                    // lastId is still taken from that object afterwards.
                    if (curRegContractWork.getFromCursor(curRoom)) {
                        if (lastId != curRegContractWork.roomId) {
                            LinearLayout llRoomBar = new LinearLayout(mContext);
                            LinearLayout.LayoutParams lpRoomBar = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                            llRoomBar.setLayoutParams(lpRoomBar);
                            lpRoomBar.topMargin = (int) g.convertDpToPx(mContext, 10);
                            llRoomBar.setWeightSum(12);
                            ll.addView(llRoomBar);

                            TextView tvRoomCaption = new TextView(mContext);
                            LinearLayout.LayoutParams lpRoomCaption = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT);
                            lpRoomCaption.weight = 12;
                            tvRoomCaption.setLayoutParams(lpRoomCaption);
                            tvRoomCaption.setTextColor(getResources().getColor(R.color.orange_pressed, getTheme()));
                            tvRoomCaption.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                            // typ is used directly as an index into the room_types string array,
                            // so every typ value must fall within that array's bounds.
                            tvRoomCaption.setText(getResources().getStringArray(R.array.room_types)[curRoom.getInt(curRoom.getColumnIndexOrThrow("typ"))] + " " + curRoom.getString(curRoom.getColumnIndexOrThrow("room_number")));
                            llRoomBar.addView(tvRoomCaption);

                            ImageView ivAreaIcon = new ImageView(mContext);
                            LinearLayout.LayoutParams lpAreaIcon = new LinearLayout.LayoutParams((int) g.convertDpToPx(mContext, 12), (int) g.convertDpToPx(mContext, 12));
                            lpAreaIcon.rightMargin = (int) g.convertDpToPx(mContext, 5);
                            ivAreaIcon.setLayoutParams(lpAreaIcon);
                            lpAreaIcon.gravity = Gravity.CENTER_VERTICAL;
                            ivAreaIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_border_all_solid, getTheme()));
                            ivAreaIcon.setColorFilter(getResources().getColor(R.color.orange_pressed, getTheme()));
                            llRoomBar.addView(ivAreaIcon);

                            TextView tvArea = new TextView(mContext);
                            LinearLayout.LayoutParams lpArea = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                            tvArea.setLayoutParams(lpArea);
                            lpArea.rightMargin = (int) g.convertDpToPx(mContext, 20);
                            tvArea.setTextColor(getResources().getColor(R.color.orange_pressed, getTheme()));
                            tvArea.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                            // The header's area and perimeter are formatted through
                            // Globals.doubleToString with unit suffixes.
                            tvArea.setText(g.doubleToString(curRoom.getDouble(curRoom.getColumnIndexOrThrow("area"))) + " м.кв.");
                            llRoomBar.addView(tvArea);

                            ImageView ivPerimeterIcon = new ImageView(mContext);
                            LinearLayout.LayoutParams lpPerimeterIcon = new LinearLayout.LayoutParams((int) g.convertDpToPx(mContext, 12), (int) g.convertDpToPx(mContext, 12));
                            lpPerimeterIcon.rightMargin = (int) g.convertDpToPx(mContext, 5);
                            lpPerimeterIcon.gravity = Gravity.CENTER_VERTICAL;
                            ivPerimeterIcon.setLayoutParams(lpPerimeterIcon);
                            ivPerimeterIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_vector_square_solid, getTheme()));
                            ivPerimeterIcon.setColorFilter(getResources().getColor(R.color.orange_pressed, getTheme()));
                            llRoomBar.addView(ivPerimeterIcon);

                            TextView tvPerimeter = new TextView(mContext);
                            LinearLayout.LayoutParams lpPerimeter = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                            tvPerimeter.setLayoutParams(lpPerimeter);
                            tvPerimeter.setTextColor(getResources().getColor(R.color.orange_pressed, getTheme()));
                            tvPerimeter.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                            tvPerimeter.setText(g.doubleToString(curRoom.getDouble(curRoom.getColumnIndexOrThrow("perimeter"))) + " м.");
                            llRoomBar.addView(tvPerimeter);
                        }

                        LinearLayout llRoom = new LinearLayout(mContext);
                        LinearLayout.LayoutParams lpRoom = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                        llRoom.setLayoutParams(lpRoom);
                        // The row starts green when the work is already in selectedWork at build
                        // time and plain bordered otherwise; RoomClick switches between these same
                        // two backgrounds.
                        if (selectedWork.contains(curRegContractWork)) {
                            llRoom.setBackground(getResources().getDrawable(R.drawable.light_green_btn, getTheme()));
                        } else {
                            llRoom.setBackground(getResources().getDrawable(R.drawable.rounded_borders, getTheme()));
                        }
                        llRoom.setPadding((int) g.convertDpToPx(mContext, 10), (int) g.convertDpToPx(mContext, 10), (int) g.convertDpToPx(mContext, 10), (int) g.convertDpToPx(mContext, 10));
                        llRoom.setWeightSum(12);
                        llRoom.setOrientation(LinearLayout.HORIZONTAL);
                        // Each row's RoomClick holds this row's own work object, and that object
                        // is what gets added to or removed from selectedWork.
                        llRoom.setOnClickListener(new RoomClick(mContext, curRegContractWork));
                        ll.addView(llRoom);

                        LinearLayout llLeft = new LinearLayout(mContext);
                        LinearLayout.LayoutParams lpLeft = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT);
                        lpLeft.weight = 12;
                        llLeft.setLayoutParams(lpLeft);
                        llLeft.setOrientation(LinearLayout.VERTICAL);
                        llRoom.addView(llLeft);

                        TextView tvWorkTypeCaption = new TextView(mContext);
                        LinearLayout.LayoutParams lpWorkTypeCaption = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                        tvWorkTypeCaption.setLayoutParams(lpWorkTypeCaption);
                        tvWorkTypeCaption.setText(curRoom.getString(curRoom.getColumnIndexOrThrow("work_type_caption")));
                        tvWorkTypeCaption.setTextColor(getResources().getColor(R.color.background, getTheme()));
                        tvWorkTypeCaption.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
                        llLeft.addView(tvWorkTypeCaption);

                        LinearLayout llInfo = new LinearLayout(mContext);
                        LinearLayout.LayoutParams lpInfo = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                        llInfo.setLayoutParams(lpInfo);
                        lpInfo.topMargin = (int) g.convertDpToPx(mContext, 5);
                        llInfo.setOrientation(LinearLayout.HORIZONTAL);
                        llLeft.addView(llInfo);

                        ImageView ivAreaIcon = new ImageView(mContext);
                        LinearLayout.LayoutParams lpAreaIcon = new LinearLayout.LayoutParams((int) g.convertDpToPx(mContext, 18), (int) g.convertDpToPx(mContext, 16));
                        lpAreaIcon.rightMargin = (int) g.convertDpToPx(mContext, 5);
                        lpAreaIcon.gravity = Gravity.CENTER_VERTICAL;
                        ivAreaIcon.setLayoutParams(lpAreaIcon);
                        ivAreaIcon.setImageDrawable(getResources().getDrawable(R.drawable.user_clock, getTheme()));
                        llInfo.addView(ivAreaIcon);

                        TextView tvArea = new TextView(mContext);
                        LinearLayout.LayoutParams lpArea = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                        tvArea.setLayoutParams(lpArea);
                        lpArea.rightMargin = (int) g.convertDpToPx(mContext, 20);
                        tvArea.setTextColor(getResources().getColor(R.color.background, getTheme()));
                        tvArea.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                        // Shows the work's hh value next to the clock icon, formatted by
                        // Globals.doubleToString.
                        tvArea.setText(g.doubleToString(curRegContractWork.hh));
                        llInfo.addView(tvArea);

                        TextView tvPrice = new TextView(mContext);
                        LinearLayout.LayoutParams lpPrice = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                        tvPrice.setLayoutParams(lpPrice);
                        lpPrice.gravity = Gravity.CENTER_VERTICAL;
                        lpPrice.leftMargin = (int) g.convertDpToPx(mContext, 10);
                        tvPrice.setTextColor(getResources().getColor(R.color.background, getTheme()));
                        tvPrice.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
                        tvPrice.setTypeface(Typeface.DEFAULT_BOLD);
                        // full_price is formatted by Globals.priceToString and followed by a
                        // rouble sign, on the right side of the row.
                        tvPrice.setText(g.priceToString(curRegContractWork.full_price) + " ₽");
                        llRoom.addView(tvPrice);
                    }
                    lastId = curRegContractWork.roomId;
                }
                curRoom.close();

                db.close();
                dbHelper.close();
            }
        }
    }

    /**
     * Toggles one work in selectedWork. Removal goes through roomDeselectCheck and adding goes
     * through roomCheck, and the row's background changes only when the check passes.
     */
    private class RoomClick implements View.OnClickListener {
        Context mContext;
        RegContractWork regContractWork;

        public RoomClick(Context context, RegContractWork regContractWork) {
            this.mContext = context;
            this.regContractWork = regContractWork;
        }

        @Override
        public void onClick(View view) {
            if (selectedWork.contains(regContractWork)) {
                if (roomDeselectCheck()) {
                    // Removal and the background reset happen together, so the row colour always
                    // matches whether the work is in the list.
                    selectedWork.remove(regContractWork);
                    view.setBackground(getResources().getDrawable(R.drawable.rounded_borders, getTheme()));
                }
            } else {
                if (roomCheck()) {
                    selectedWork.add(regContractWork);
                    view.setBackground(getResources().getDrawable(R.drawable.light_green_btn, getTheme()));
                }
            }
        }

        /**
         * Allows removing a work only if no other selected work in the same room has a higher
         * position, so a room's works are unselected from the last one backwards. With positions
         * 1, 2 and 3 selected, removing 2 is refused until 3 is removed.
         */
        private boolean roomDeselectCheck() {
            boolean res = true;

            int curPos = regContractWork.getPos();

            // если одновременно помечены на выбор несколько работ с одной комнаты - то снимать только последнюю
            for (RegContractWork curWork : selectedWork) {
                if (curWork.roomId == regContractWork.roomId && curWork.getPos() > curPos) {
                    res = false;
                    Toast.makeText(mContext, "Ошибка порядка выполнения работ!", Toast.LENGTH_SHORT).show();
                    break;
                }
            }

            return res;
        }

        /**
         * Allows adding a work only if four rules pass in turn: fewer than 10 works selected;
         * selected works plus the account's unfinished assigned works below 10; the same floor as
         * the existing selection or assignments; and a predecessor in the same room that is
         * finished or already selected.
         */
        private boolean roomCheck() {
            boolean res = true;

            // This limit is checked before the database is opened, and the early return skips
            // everything after it.
            if (selectedWork.size() >= 10) {
                Toast.makeText(mContext, "В работе и очереди - может быть не более 10 помещений!", Toast.LENGTH_SHORT).show();
                return false;
            }

            DbHelper dbHelper = new DbHelper(mContext);
            SQLiteDatabase db = dbHelper.getReadableDatabase();

            // найти другие работы, для которых я нанят и которые не сданы
            Cursor cur = db.rawQuery("SELECT rcwf.id, rcw.floor_id FROM reg_contract_work_full rcwf, reg_contract_work rcw " +
                                            "WHERE rcw.id = rcwf.contract_work_id AND rcwf.personal_id = ? AND rcw.status < 40",
                                            new String[]{String.valueOf(g.acc.id)});
            int inDbCnt = cur.getCount();
            // Counts works already assigned plus already selected, not including the new one. With
            // 7 assigned and 2 selected the total is 9, so the pick is allowed and makes 10; with
            // 7 and 3 the total is 10 and the pick is refused.
            if (selectedWork.size() + inDbCnt >= 10) {
                Toast.makeText(mContext, "В работе и очереди - может быть не более 10 помещений!", Toast.LENGTH_SHORT).show();
                res = false;
            }

            if (res) {
                if (selectedWork.size() > 0) {
                    // When works are already selected, the new work must share the first one's
                    // floor. Every earlier pick passed this same test, so the whole selection
                    // stays on one floor.
                    if (selectedWork.get(0).floorId != regContractWork.floorId) {
                        res = false;
                        Toast.makeText(mContext, "В работе и очереди - должны быть работы с одного этажа!", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    // With nothing selected yet, only the first assigned row's floor is compared;
                    // the remaining assigned rows are not checked.
                    if (inDbCnt > 0) {
                        if (cur.moveToFirst()) {
                            if (cur.getLong(cur.getColumnIndexOrThrow("floor_id")) != regContractWork.floorId) {
                                res = false;
                                Toast.makeText(mContext, "В работе и очереди - должны быть работы с одного этажа!", Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                }
            }

            if (res) {
                int curPos = regContractWork.getPos();
                // Works at position 0 or below have no predecessor and skip this rule.
                if (curPos >= 1) {
                    // Looks up the work one position earlier for the same contract and room. A
                    // status below 20 there blocks the pick.
                    Cursor check = db.rawQuery("SELECT rcw.* FROM reg_contract_work rcw, spr_contract_work_type scwt " +
                                "WHERE rcw.contract_id = ? AND rcw.room_id = ? AND scwt.id = rcw.contract_work_type_id AND scwt.pos = ?",
                                new String[]{String.valueOf(regContractWork.contractId), String.valueOf(regContractWork.roomId), String.valueOf(curPos - 1)});
                    if (check.moveToFirst()) {
                        if (check.getInt(check.getColumnIndexOrThrow("status")) < 20) {
                            res = false;
                        }
                    }
                    // If no predecessor row exists, the pick is allowed.
                    if (check.getCount() == 0) {
                        res = true;
                    }
                    check.close();

                    // A blocked predecessor is accepted when that earlier work is already selected
                    // for the same room. For example, picking position 2 while position 1 (status
                    // 15) is selected passes.
                    if (!res) {
                        // если на выбор уже помечена работа с тем же помещением с пред.позицией, то не считать ошибкой
                        for (RegContractWork curWork : selectedWork) {
                            if (curWork.roomId == regContractWork.roomId && curWork.getPos() == curPos - 1) {
                                res = true;
                                break;
                            }
                        }
                        if (!res) {
                            Toast.makeText(mContext, "Ошибка порядка выполнения работ!", Toast.LENGTH_SHORT).show();
                        }
                    }
                }
            }
            // The assignment cursor is closed only here, after both the floor rule and the order
            // rule have run.
            cur.close();

            db.close();
            dbHelper.close();
            return res;
        }
    }
}

/*
 * Shows one section as a three-level expandable list: its floors, each floor's kv rows and each
 * kv's rooms, each row built from a query that also counts the def_akt rows linked to it. The
 * section id comes from the saved state or the launching intent and is loaded into curSection for
 * the header. Tapping a floor or kv bar toggles it, filling the bar's second child with the next
 * level or emptying it, while expandedFloors and expandedKvs record which ids are open. Tapping a
 * room opens DefRoomActivity, and onStart rebuilds the list, collapsed, on each start.
 */
package pro.dalvitec.smart25;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.List;

import pro.dalvitec.smart25.classes.Globals;
import pro.dalvitec.smart25.classes.Section;
import pro.dalvitec.smart25.data.DbHelper;
import pro.dalvitec.smart25.viewGenerators.FloorBarSimple;
import pro.dalvitec.smart25.viewGenerators.KvBarSimple;
import pro.dalvitec.smart25.viewGenerators.RoomBarSimple;

public class DefActivity extends AppCompatActivity {
    Globals globals = Globals.getInstance();
    TextView tvKorpus;
    TextView tvSection;

    LinearLayout llFloorList;
    ImageView btnBack;

    Section curSection = new Section(this);
    /**
     * Ids of floors and kvs whose nested list is currently filled; a click handler checks these to
     * decide between expanding and collapsing.
     */
    List<Long> expandedFloors = new ArrayList<>();
    List<Long> expandedKvs = new ArrayList<>();

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Keeps the section id so a recreated activity can reload the section without relying on
        // the intent extras.
        outState.putLong("sectionId", curSection.id);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_def);

        long sectionId;
        if (savedInstanceState != null) {
            sectionId = savedInstanceState.getLong("sectionId", 0L);
        } else {
            Bundle arguments = getIntent().getExtras();
            sectionId = arguments.getLong("sectionId", 0L);
        }
        // A missing extra reads as 0, so 0 is treated the same as an id that getById cannot load.
        if ((sectionId==0L) || !curSection.getById(sectionId)) {
            Toast.makeText(this, "Секция не найдена!", Toast.LENGTH_SHORT).show();
            finish();
        }
        tvKorpus = findViewById(R.id.tvKorpus);
        tvKorpus.setText(curSection.construction_caption + ", "+ curSection.korpus_caption);
        tvSection = findViewById(R.id.tvSection);
        tvSection.setText("Секция № "+curSection.number);

        llFloorList = findViewById(R.id.llFloorList);
        btnBack = findViewById(R.id.btnBack);
        btnBack.setOnClickListener(view -> finish());
    }

    @Override
    protected void onStart() {
        super.onStart();
        fillFloor();
    }

    void fillFloor() {
        // onStart runs again on return from a room, so rebuild the list from scratch
        llFloorList.removeAllViews();
        // Every bar is recreated collapsed, so no id may stay marked as expanded, or the first tap
        // on it would try to collapse an empty list.
        expandedFloors.clear();
        expandedKvs.clear();
        DbHelper dbHelper = new DbHelper(this);
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        // IFNULL turns floors with no def_akt rows into cnt 0 instead of NULL; e.g. a floor with
        // acts in 3 rows of def_akt gets cnt 3, one with none gets 0. Floors come in ascending
        // number order.
        Cursor cur = db.rawQuery("SELECT sf.*, IFNULL(da.cnt, 0) AS cnt FROM spr_floor sf " +
                "LEFT JOIN(" +
                "SELECT COUNT(id) AS cnt, floor_id FROM def_akt GROUP BY floor_id" +
                ")da ON da.floor_id = sf.id  WHERE sf.section_id = ? ORDER BY sf.number", new String[]{String.valueOf(curSection.id)});
        while (cur.moveToNext()) {
            FloorBarSimple floorBarSimple = new FloorBarSimple(this);
            LinearLayout ll = floorBarSimple.getView(cur);
            // The bar's second child is the container that receives this floor's kv list when it
            // is expanded.
            LinearLayout llTarget = (LinearLayout) ll.getChildAt(1);
            ll.setOnClickListener(new FloorClick(this, cur.getLong(cur.getColumnIndexOrThrow("id")), llTarget));
            llFloorList.addView(ll);
        }
        cur.close();
        db.close();
        dbHelper.close();
    }

    private class FloorClick implements View.OnClickListener {
        long floorId;
        Context mContext;
        LinearLayout llKvList;

        public FloorClick(Context context, long floorId, LinearLayout llKvList) {
            mContext = context;
            this.floorId = floorId;
            this.llKvList = llKvList;
        }

        @Override
        public void onClick(View view) {
            if (expandedFloors.contains(floorId)) {
                // A long argument cannot narrow to int, so this resolves to List.remove(Object)
                // and drops the id by value rather than by index.
                expandedFloors.remove(floorId);
                llKvList.removeAllViews();
                llKvList.setVisibility(View.GONE);
            } else {
                fillKv(floorId, llKvList);
            }
        }
    }

    void fillKv(long floorId, LinearLayout llKvList) {
        DbHelper dbHelper = new DbHelper(this);
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor cur = db.rawQuery("SELECT sk.*, IFNULL(da.cnt, 0) AS cnt" +
                " FROM spr_kv sk LEFT JOIN(" +
                "SELECT COUNT(id) AS cnt, kv_id FROM def_akt GROUP BY kv_id" +
                ")da ON da.kv_id = sk.id" +
                " WHERE sk.floor_id = ? ORDER BY sk.number", new String[]{String.valueOf(floorId)});
        while (cur.moveToNext()){
            KvBarSimple kvBarSimple = new KvBarSimple(this);
            LinearLayout ll = kvBarSimple.getView(cur);
            LinearLayout llTarget = (LinearLayout) ll.getChildAt(1);
            // When a floor is re-expanded its kv bars are built fresh and collapsed, so any stale
            // expanded mark for these kv ids is dropped; otherwise the first tap on such a kv
            // would only collapse an already empty list.
            expandedKvs.remove(cur.getLong(cur.getColumnIndexOrThrow("id")));
            ll.setOnClickListener(new KvClick(this, cur.getLong(cur.getColumnIndexOrThrow("id")), llTarget));
            llKvList.addView(ll);
        }
        llKvList.setVisibility(View.VISIBLE);
        // Marked after the list is filled, so the next tap on this floor collapses it.
        expandedFloors.add(floorId);
        cur.close();
        db.close();
        dbHelper.close();
    }

    private class KvClick implements View.OnClickListener {
        long kvId;
        Context mContext;
        LinearLayout llRoomList;

        public KvClick(Context context, long kvId, LinearLayout llRoomList) {
            mContext = context;
            this.llRoomList = llRoomList;
            this.kvId = kvId;
        }

        @Override
        public void onClick(View view) {
            if (expandedKvs.contains(kvId)) {
                expandedKvs.remove(kvId);
                llRoomList.removeAllViews();
                llRoomList.setVisibility(View.GONE);
            } else {
                fillRoom(kvId, llRoomList);
            }
        }
    }

    void fillRoom(long kvId, LinearLayout llRoomList) {
        DbHelper dbHelper = new DbHelper(this);
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        // Besides the act count, sums ceiling area per room from spr_ceiling, 0 when a room has
        // none; rooms are grouped by typ and then ordered by number.
        Cursor cur = db.rawQuery("SELECT sr.*, IFNULL(da.cnt, 0) AS cnt, IFNULL(sc.area, 0) AS area" +
                " FROM spr_room sr LEFT JOIN(" +
                "SELECT COUNT(id) AS cnt, room_id FROM def_akt GROUP BY room_id" +
                ")da ON da.room_id = sr.id" +
                " LEFT JOIN(" +
                "SELECT SUM(area) AS area, room_id FROM spr_ceiling GROUP BY room_id" +
                ")sc ON sc.room_id = sr.id" +
                "  WHERE sr.kv_id = ? ORDER BY sr.typ, sr.number", new String[]{String.valueOf(kvId)});
        while (cur.moveToNext()){
            RoomBarSimple roomBarSimple = new RoomBarSimple(this);
            LinearLayout ll = roomBarSimple.getView(cur);
            ll.setOnClickListener(new RoomClick(cur.getLong(cur.getColumnIndexOrThrow("id"))));
            llRoomList.addView(ll);
        }
        cur.close();
        llRoomList.setVisibility(View.VISIBLE);
        // Marked after the rooms are added, so the next tap on this kv collapses it.
        expandedKvs.add(kvId);
        db.close();
        dbHelper.close();
    }

    private class RoomClick implements View.OnClickListener {
        long roomId;

        public RoomClick(long roomId) {
            this.roomId = roomId;
        }

        @Override
        public void onClick(View view) {
            Intent intent = new Intent(DefActivity.this, DefRoomActivity.class);
            // The receiving activity gets only the room id and loads the rest itself.
            intent.putExtra("roomId", roomId);
            startActivity(intent);
        }
    }
}

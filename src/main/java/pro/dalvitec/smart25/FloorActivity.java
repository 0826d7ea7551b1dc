/*
 * Shows one floor of a building for a contract: a header taken from the Floor record, then one
 * KvBar row for each spr_kv row on that floor, carrying work-hour and area totals for the
 * contract. Tapping a row loads its rooms from spr_room into the row's second child the first
 * time, each with its contract work list, and then toggles that container. Tapping a room opens
 * ProrabRoomDetailsActivity with the room and contract ids. floorId and contractId come from the
 * extras or the saved state, and floorData reruns in onStart so totals reflect changes made on
 * other screens.
 */
package pro.dalvitec.smart25;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import pro.dalvitec.smart25.classes.Floor;
import pro.dalvitec.smart25.classes.Globals;
import pro.dalvitec.smart25.data.DbHelper;
import pro.dalvitec.smart25.viewGenerators.KvBar;
import pro.dalvitec.smart25.viewGenerators.RoomBar;

public class FloorActivity extends AppCompatActivity {
    Globals g = Globals.getInstance();
    TextView tvKorpus;
    TextView tvSection;
    LinearLayout llKv;
    ImageView btnBack;

    /**
     * Filters reg_contract_work in both the floor and room queries and is passed on to the room
     * details screen.
     */
    long contractId;
    Floor curFloor;

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved as floorId and reloaded from the database through Floor.getById in onPostCreate.
        outState.putLong("floorId", this.curFloor.id);
        outState.putLong("contractId", this.contractId);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        setContentView(R.layout.activity_floor);

        // The boolean that getById returns is taken as whether the floor exists.
        this.curFloor = new Floor(this);
        boolean isExists;

        if (savedInstanceState != null) {
            isExists = this.curFloor.getById(savedInstanceState.getLong("floorId", 0));
            this.contractId = savedInstanceState.getLong("contractId", 0);
        } else {
            Bundle b = getIntent().getExtras();
            isExists = this.curFloor.getById(b.getLong("floorId", 0));
            this.contractId = b.getLong("contractId", 0);
        }

        if (!isExists){
            Toast toast = Toast.makeText(this, "Этаж не найден!", Toast.LENGTH_SHORT);
            toast.show();
            finish();
        }

        if (this.contractId == 0){
            Toast toast = Toast.makeText(this, "Договор не найден!", Toast.LENGTH_SHORT);
            toast.show();
            finish();
        }

        // Получаем доступ ко всем элементам формы
        tvKorpus = (TextView) this.findViewById(R.id.tvKorpus);
        tvSection = (TextView) this.findViewById(R.id.tvSection);
        llKv = (LinearLayout) this.findViewById(R.id.llKv);
        btnBack = (ImageView) this.findViewById(R.id.btnBack);
        btnBack.setOnClickListener(v -> finish());

        this.floorData();
    }

    /**
     * Rebuilds the whole list on each call; removeAllViews comes first so that repeated onStart
     * calls do not duplicate rows.
     */
    private void floorData(){
        tvKorpus.setText(this.curFloor.constructionCaption + ", " + this.curFloor.korpusCaption + ", Секция № " + this.curFloor.sectionNumber);
        tvSection.setText("Этаж " + this.curFloor.number);

        this.llKv.removeAllViews();
        DbHelper dbHelper = new DbHelper(this);
        SQLiteDatabase db = dbHelper.getReadableDatabase();

        // The subquery sums this contract's work rows for each kv_id. For example, rows with hh 3
        // at status 60 and hh 5 at status 20 give hh_sum 8, hh_sum_complete 3 and hh_sum_open 5.
        // The LEFT JOIN leaves these columns null for apartments with no work. The arguments bind
        // contractId first, then the floor id.
        Cursor cur = db.rawQuery(
                "SELECT sk.*, " +
                        "rcw.hh_sum, " +
                        "rcw.hh_sum_complete, " +
                        "rcw.hh_sum_accepted, " +
                        "rcw.hh_sum_done, " +
                        "rcw.hh_sum_open, " +
                        "rcw.area_sum, " +
                        "rcw.area_sum_complete " +
                "FROM spr_kv sk " +
                "LEFT JOIN(" +
                    "SELECT IFNULL(SUM(hh), 0) AS hh_sum, " +
                            "IFNULL(SUM(CASE WHEN status = 60 THEN hh ELSE 0 END), 0) AS hh_sum_complete, " +
                            "IFNULL(SUM(CASE WHEN status = 50 THEN hh ELSE 0 END), 0) AS hh_sum_accepted, " +
                            "IFNULL(SUM(CASE WHEN status = 40 THEN hh ELSE 0 END), 0) AS hh_sum_done, " +
                            "IFNULL(SUM(CASE WHEN status >= 15 AND status <= 35 THEN hh ELSE 0 END), 0) AS hh_sum_open, " +
                            "IFNULL(SUM(area), 0) AS area_sum, " +
                            "IFNULL(SUM(CASE WHEN status = 60 THEN area ELSE 0 END), 0) AS area_sum_complete, " +
                            "kv_id " +
                    "FROM reg_contract_work " +
                    "WHERE contract_id = ? " +
                    "GROUP BY kv_id" +
                ")rcw ON rcw.kv_id = sk.id " +
                "WHERE sk.floor_id = ? " +
                "ORDER BY sk.number",
                new String[] { String.valueOf(contractId), String.valueOf(this.curFloor.id)}
        );

        while (cur.moveToNext()){
            KvBar kvBar = new KvBar(this);
            LinearLayout ll = kvBar.getView(cur);
            // Each row gets a KvClick carrying its spr_kv id; its room container starts empty, so
            // the first tap runs the room query.
            ll.setOnClickListener(new KvClick(this, cur.getLong(cur.getColumnIndexOrThrow("id"))));
            this.llKv.addView(ll);
        }
        // The cursor is closed before its database.
        cur.close();
        db.close();
        dbHelper.close();
    }

    /**
     * On the first launch onStart runs before onPostCreate, so curFloor is still null and the
     * check skips the refresh. Later starts, such as coming back from room details, redraw with
     * fresh totals.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // Обновляем данные по этажу и смежным таблицам
        if (this.curFloor != null){
            this.floorData();
        }

    }

    /**
     * Opens the room details for one room of this contract.
     */
    private class RoomClickListener implements View.OnClickListener {
        long roomId;

        RoomClickListener(long roomId){
            this.roomId = roomId;
        }

        public void onClick(View v) {
            Log.v(g.LOG_TAG(), "room_click " + this.roomId);

            Intent intent = new Intent(FloorActivity.this, ProrabRoomDetailsActivity.class);
            intent.putExtra("roomId", this.roomId);
            intent.putExtra("contractId", contractId);
            startActivity(intent);
        }
    }

    /**
     * Expands or collapses one apartment row; mContext is this activity and is used for the
     * database helper and the RoomBar views.
     */
    private class KvClick implements View.OnClickListener {

        Context mContext;
        long kvId;

        public KvClick(Context context, long kvId) {
            mContext = context;
            this.kvId = kvId;
        }


        public void onClick(View v) {
            // Relies on the KvBar layout, where the row's second child is the room container.
            LinearLayout llRoomContainer = (LinearLayout) ((LinearLayout) v).getChildAt(1);
            // Rooms are queried only while the container is empty; later taps just toggle it. A
            // refresh in floorData creates new, empty rows, so the rooms load again.
            if (llRoomContainer.getChildCount() == 0){
                DbHelper dbHelper = new DbHelper(mContext);
                SQLiteDatabase db = dbHelper.getReadableDatabase();

                // area is the sum of spr_ceiling areas for each room, or 0 when there are none.
                // GROUP BY sr.typ, sr.number merges rooms with the same type and number into one
                // row.
                Cursor cur = db.rawQuery(
                        "SELECT sr.*, " +
                                "IFNULL(sc.area, 0) AS area " +
                        "FROM spr_room sr " +
                        "LEFT JOIN(" +
                            "SELECT SUM(area) AS area, " +
                                    "room_id " +
                            "FROM spr_ceiling " +
                            "GROUP BY room_id" +
                        ")sc ON sc.room_id = sr.id " +
                        "WHERE sr.kv_id = ? " +
                        "GROUP BY sr.typ, sr.number",
                        new String[] {String.valueOf(this.kvId)}
                );

                while (cur.moveToNext()){
                    RoomBar roomBar = new RoomBar(mContext);

                    // This room's work rows for the contract, with their work type caption,
                    // ordered by scwt.pos. The inner joins drop rows that have no matching work
                    // type or contract work type.
                    Cursor curWt = db.rawQuery(
                            "SELECT rcw.* , " +
                                    "swt.caption AS work_type_caption " +
                            "FROM reg_contract_work rcw, spr_work_type swt, spr_contract_work_type scwt " +
                            "WHERE rcw.room_id = ? AND rcw.contract_id = ? AND swt.id = rcw.work_type_id AND scwt.id = rcw.contract_work_type_id " +
                            "ORDER BY scwt.pos",
                            new String[] {cur.getString(cur.getColumnIndexOrThrow("id")), String.valueOf(contractId)}
                    );

                    LinearLayout ll = roomBar.getView(cur, curWt);
                    ll.setOnClickListener(new RoomClickListener(cur.getLong(cur.getColumnIndexOrThrow("id"))));

                    llRoomContainer.addView(ll);

                    // Closed right after RoomBar has read it, so that a cursor per room does not
                    // stay open.
                    curWt.close();
                }
                cur.close();

                db.close();
                dbHelper.close();
            }

            // Flips the visibility on every tap, including the first one, which also loaded the
            // rooms.
            llRoomContainer.setVisibility((llRoomContainer.getVisibility() == View.VISIBLE) ? View.GONE : View.VISIBLE);
        }
    }
}

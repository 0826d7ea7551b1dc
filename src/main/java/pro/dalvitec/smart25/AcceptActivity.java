/*
 * Shows one section's contract works that have status 40 and belong to the current account's
 * contracts, as tappable bars that each open CurWorkActivity for their work. The section id comes
 * from the "sectionId" extra or from saved state. onCreate loads it into curSection, and
 * onSaveInstanceState writes it back so a recreated screen reopens the same section. onStart
 * rebuilds the list from the local database each time the activity becomes visible, so coming back
 * from CurWorkActivity shows fresh rows.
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

import pro.dalvitec.smart25.classes.Globals;
import pro.dalvitec.smart25.classes.Section;
import pro.dalvitec.smart25.data.DbHelper;
import pro.dalvitec.smart25.viewGenerators.WorkProrabBar;

public class AcceptActivity extends AppCompatActivity {

    ImageView btnBAck;
    TextView tvKorpus;
    TextView tvSection;
    LinearLayout llAccept;

    Globals g = Globals.getInstance();
    /**
     * onCreate replaces this with a new Section, so this instance only exists until onCreate runs.
     */
    Section curSection = new Section(this);

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only the id is kept; onCreate reloads the rest of the section from the database through
        // getById.
        outState.putLong("sectionId", curSection.id);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_accept);

        curSection = new Section(this);

        // Saved state wins over the launch intent, so after recreation the section last shown is
        // reopened.
        if(savedInstanceState != null){
            curSection.getById(savedInstanceState.getLong("sectionId", 0));
        } else {
            Bundle extras = getIntent().getExtras();
            curSection.getById(extras.getLong("sectionId", 0));
        }

        // An id of 0 counts as not found, and 0 is also the default used above when the key is
        // absent.
        if(curSection.id == 0){
            Toast.makeText(this, "Секция не найдена!", Toast.LENGTH_SHORT).show();
            finish();
        }

        tvKorpus = (TextView) findViewById(R.id.tvKorpus);
        tvSection = (TextView) findViewById(R.id.tvSection);
        llAccept = (LinearLayout) findViewById(R.id.llAccept);

        btnBAck = (ImageView) findViewById(R.id.btnBack);
        btnBAck.setOnClickListener(v -> finish());
    }

    @Override
    protected void onStart() {
        super.onStart();
        fillData();
    }

    private void fillData() {
        tvKorpus.setText(curSection.construction_caption + ", " + curSection.korpus_caption + ", Секция № " + curSection.number);
        tvSection.setText("Приёмка работ");
        // fillData runs on every onStart, so old bars are cleared first or they would pile up.
        llAccept.removeAllViews();

        // This string is spliced as text into the IN (...) list below, so it has to be a
        // comma-separated list of ids.
        String contractIds = g.acc.getContractIds(this);

        DbHelper dbHelper = new DbHelper(this);
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        // The LEFT JOIN subquery counts reg_contract_work_full rows per work, and IFNULL turns
        // works with none into 0. The comma joins to the four spr tables act as inner joins, so a
        // work whose type, floor, kv or room row is missing is left out. Rows come oldest first by
        // dt.
        Cursor cur = db.rawQuery("SELECT rcw.*, swt.caption AS work_type_caption," +
                " sf.number AS floor_number, sk.number AS kv_number," +
                " sr.typ," +
                " sr.number AS room_number," +
                " IFNULL(rcwf.cnt, 0) AS cnt" +
                " FROM reg_contract_work rcw" +
                " LEFT JOIN(" +
                "SELECT COUNT(id) AS cnt, contract_work_id" +
                " FROM reg_contract_work_full" +
                " GROUP BY contract_work_id" +
                ") rcwf ON rcwf.contract_work_id = rcw.id," +
                " spr_work_type swt," +
                " spr_floor sf," +
                " spr_kv sk," +
                " spr_room sr" +

                " WHERE rcw.status = 40 AND " +
                " rcw.contract_id IN (" + contractIds + ") AND" +
                " rcw.section_id = ? AND" +

                " swt.id = rcw.work_type_id AND" +
                " sf.id = rcw.floor_id AND" +
                " sk.id = rcw.kv_id AND" +
                " sr.id = rcw.room_id" +

                " ORDER BY rcw.dt", new String[]{String.valueOf(curSection.id)});

        while(cur.moveToNext()){
            WorkProrabBar workProrabBar = new WorkProrabBar(this);
            // The bar and the id are both read from the cursor's current row, before moveToNext
            // moves on.
            LinearLayout ll = workProrabBar.getView(cur);
            // Each bar gets its own listener holding the id as a value, because the cursor is
            // closed once the loop ends.
            ll.setOnClickListener(new WorkProrabClick(this, cur.getLong(cur.getColumnIndexOrThrow("id"))));
            llAccept.addView(ll);
        }

        cur.close();
        db.close();
        dbHelper.close();

    }

    /**
     * Holds one work id per bar, and a click passes it to CurWorkActivity as the "workId" extra.
     */
    private class WorkProrabClick implements View.OnClickListener {
        Context mContext;
        long workId;

        public WorkProrabClick(Context context, long workId){
            mContext = context;
            this.workId = workId;
        }

        @Override
        public void onClick(View v) {
            Intent intent = new Intent(AcceptActivity.this, CurWorkActivity.class);
            intent.putExtra("workId", workId);
            startActivity(intent);
        }
    }

}

/*
 * Shows one section of a building under one contract: header captions, one bar per work type
 * summed over the section, and one bar per floor that has work under the contract. The section and
 * contract ids come from intent extras or saved state, and the buttons open related screens,
 * passing those ids on. sectionData runs on every onStart and on every swipe refresh. It clears
 * both lists, increments loadGeneration and runs two background threads over one shared database.
 * Built views are posted back to the UI thread only if no newer load has started in the meantime.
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
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import pro.dalvitec.smart25.classes.Globals;
import pro.dalvitec.smart25.classes.Section;
import pro.dalvitec.smart25.data.DbHelper;
import pro.dalvitec.smart25.viewGenerators.FloorBar;
import pro.dalvitec.smart25.viewGenerators.SectionWorkTypeBar;

public class SectionActivity extends AppCompatActivity implements SwipeRefreshLayout.OnRefreshListener {
    Globals g = Globals.getInstance();
    /**
     * Filled by getById; an id of 0 afterwards is treated as not found.
     */
    Section curSection = new Section(this);
    TextView tvKorpus, tvSection;
    ImageView btnBack;
    LinearLayout llWorkTypes, llFloor;

    long contractId;

    /**
     * Incremented by each sectionData call; worker threads compare it with their own copy to drop
     * views from outdated loads.
     */
    int loadGeneration;

    LinearLayout btnAkt, btnDone, btnVoucher, btnContacts, btnPersonal, btnContract;

    SwipeRefreshLayout swipeRefreshLayout;

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Saved under the same keys that onCreate restores.
        outState.putLong("sectionId", curSection.id);
        outState.putLong("contractId", contractId);

        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_section);

        if(savedInstanceState != null){
            // Saved state takes precedence over the intent extras.
            curSection.getById(savedInstanceState.getLong("sectionId", 0));
            contractId = savedInstanceState.getLong("contractId", 0);
        }else{
            Bundle extras = getIntent().getExtras();
            curSection.getById(extras.getLong("sectionId", 0));
            contractId = extras.getLong("contractId", 0);
        }

        // finish only schedules closing, so the rest of onCreate still runs.
        if(curSection.id == 0 || contractId == 0){
            Toast.makeText(SectionActivity.this, "Секция/договор не найдены!", Toast.LENGTH_SHORT).show();
            SectionActivity.this.finish();
        }

        tvKorpus = (TextView) findViewById(R.id.tvKorpus);
        tvSection = (TextView) findViewById(R.id.tvSection);

        swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipeRefreshLayout);
        swipeRefreshLayout.setOnRefreshListener(this);
        llWorkTypes = (LinearLayout) findViewById(R.id.llWorkTypes);
        llFloor = (LinearLayout) findViewById(R.id.llFloor);

        btnContacts = (LinearLayout) findViewById(R.id.btnContacts);
        btnContacts.setOnClickListener((e)->{
            Intent intent = new Intent(SectionActivity.this, SectionContactsActivity.class);
            intent.putExtra("sectionId", curSection.id);
            startActivity(intent);

        });

        btnContract = (LinearLayout) findViewById(R.id.btnContract);
        btnContract.setOnClickListener((e) -> {
            Intent intent = new Intent(SectionActivity.this, SectionContractsActivity.class);
            intent.putExtra("sectionId", curSection.id);
            startActivity(intent);
        });

        btnBack = (ImageView) findViewById(R.id.btnBack);
        btnBack.setOnClickListener((e) -> {
            SectionActivity.this.finish();
        });

        btnPersonal = (LinearLayout) findViewById(R.id.btnPersonal);
        btnPersonal.setOnClickListener((e) -> {
            Intent intent = new Intent(SectionActivity.this, SectionPersonalActivity.class);
            intent.putExtra("sectionId", curSection.id);
            startActivity(intent);
        });

        // The Akt and Voucher screens also receive contractId; the other buttons pass only
        // sectionId.
        btnAkt = (LinearLayout) findViewById(R.id.btnAkt);
        btnAkt.setOnClickListener((e) -> {
            Intent intent = new Intent(SectionActivity.this, SectionAktActivity.class);
            intent.putExtra("sectionId", curSection.id);
            intent.putExtra("contractId", contractId);
            startActivity(intent);
        });

        btnDone = (LinearLayout) findViewById(R.id.btnDone);
        btnDone.setOnClickListener((e) -> {
            Intent intent = new Intent(SectionActivity.this, AcceptActivity.class);
            intent.putExtra("sectionId", curSection.id);
            startActivity(intent);
        });

        btnVoucher = (LinearLayout) findViewById(R.id.btnVoucher);
        btnVoucher.setOnClickListener((e) -> {
            Intent intent = new Intent(SectionActivity.this, SectionVoucherActivity.class);
            intent.putExtra("sectionId", curSection.id);
            intent.putExtra("contractId", contractId);
            startActivity(intent);
        });
    }

    /**
     * Click listener bound to one floor bar; it opens FloorActivity with that floor's id and reads
     * contractId from the activity when clicked.
     */
    private class FloorClick implements View.OnClickListener {
        Context mContext;
        long floorId;

        public FloorClick(Context context, long floor_id) {
            mContext = context;
            floorId = floor_id;
        }

        @Override
        public void onClick(View v) {
            Intent intent = new Intent(SectionActivity.this, FloorActivity.class);
            intent.putExtra("floorId", floorId);
            intent.putExtra("contractId", contractId);
            SectionActivity.this.startActivity(intent);
        }
    }

    void sectionData(){
        tvKorpus.setText(curSection.construction_caption+", "+curSection.korpus_caption);
        tvSection.setText("Секция № "+curSection.number);

        llWorkTypes.removeAllViews();
        // The local copy is captured by both worker lambdas so their posts can be matched against
        // the current load.
        final int generation = ++loadGeneration;

        // One database handle is shared by both threads; the floor thread closes it after joining
        // the work-type thread.
        DbHelper dbHelper = new DbHelper(this);
        final SQLiteDatabase db = dbHelper.getReadableDatabase();

        // work type totals for the whole section, loaded off the UI thread
        Runnable runnableWT = () -> {
            // Sums hh per work type for this section and contract, split into status buckets (60,
            // 50, 40 and 15–35), plus area totals, ordered by scwt.pos. For example, rows with hh
            // 5 at status 60 and hh 3 at status 40 give hh_sum 8, hh_sum_complete 5, hh_sum_done 3
            // and hh_sum_open 0.
            final Cursor cur = db.rawQuery(
                "SELECT IFNULL(SUM(rcw.hh), 0) AS hh_sum, " +
                        "IFNULL(SUM(CASE WHEN rcw.status = 60 THEN rcw.hh ELSE 0 END), 0) AS hh_sum_complete, " +
                        "IFNULL(SUM(CASE WHEN rcw.status = 50 THEN rcw.hh ELSE 0 END), 0) AS hh_sum_accepted, " +
                        "IFNULL(SUM(CASE WHEN rcw.status = 40 THEN rcw.hh ELSE 0 END), 0) AS hh_sum_done, " +
                        "IFNULL(SUM(CASE WHEN rcw.status >= 15 AND rcw.status <= 35 THEN rcw.hh ELSE 0 END), 0) AS hh_sum_open, " +
                        "IFNULL(SUM(area), 0) AS area_sum, " +
                        "IFNULL(SUM(CASE WHEN rcw.status = 60 THEN rcw.area ELSE 0 END), 0) AS area_sum_complete, " +
                        "rcw.work_type_id, swt.caption AS work_type_caption FROM reg_contract_work rcw, spr_work_type swt, spr_contract_work_type scwt WHERE rcw.section_id = ? AND rcw.contract_id = ? AND " +
                        "swt.id = rcw.work_type_id AND scwt.id = rcw.contract_work_type_id GROUP BY rcw.work_type_id ORDER BY scwt.pos"
                , new String[]{String.valueOf(curSection.id), String.valueOf(contractId)});

            while (cur.moveToNext()) {
                SectionWorkTypeBar sectionWorkTypeBar = new SectionWorkTypeBar(this);
                // The bar is built on the worker thread from the current row; only adding it is
                // posted to the UI thread.
                LinearLayout ll = sectionWorkTypeBar.getView(cur);

                runOnUiThread(()->{
                    // A view from an outdated load is dropped, so lists cleared by a newer call
                    // are not refilled twice.
                    if (generation == loadGeneration) llWorkTypes.addView(ll);
                });
            }

            cur.close();
        };

        Thread threadWT = new Thread(runnableWT);
        threadWT.start();


        llFloor.removeAllViews();
        // per-floor bars, only for floors that have work under this contract
        Runnable runnable = () -> {
            // The LEFT JOIN lists every floor of the section, while hh_sum counts only rows of
            // this contract, grouped by floor.
            final Cursor cur = db.rawQuery(
                "SELECT sf.*, rcw.hh_sum " +
                        "FROM spr_floor sf LEFT JOIN" +
                        "(SELECT IFNULL(SUM(hh), 0) AS hh_sum, floor_id FROM reg_contract_work WHERE contract_id = ? " +
                        "GROUP BY floor_id)" +
                        "rcw ON rcw.floor_id = sf.id " +
                        "WHERE sf.section_id = ? " +
                        "ORDER BY sf.number"
                , new String[]{String.valueOf(contractId), String.valueOf(curSection.id)});

            while (cur.moveToNext()) {
                // A floor with no work under the contract has a NULL hh_sum and is skipped.
                if (cur.getDouble(cur.getColumnIndexOrThrow("hh_sum")) > 0){
                    // Same totals as the section query, but restricted to one floor.
                    Cursor curWt = db.rawQuery(
                        "SELECT IFNULL(SUM(rcw.hh), 0) AS hh_sum, " +
                                "IFNULL(SUM(CASE WHEN rcw.status = 60 THEN rcw.hh ELSE 0 END), 0) AS hh_sum_complete, " +
                                "IFNULL(SUM(CASE WHEN rcw.status = 50 THEN rcw.hh ELSE 0 END), 0) AS hh_sum_accepted, " +
                                "IFNULL(SUM(CASE WHEN rcw.status = 40 THEN rcw.hh ELSE 0 END), 0) AS hh_sum_done, " +
                                "IFNULL(SUM(CASE WHEN rcw.status >= 15 AND rcw.status <= 35 THEN rcw.hh ELSE 0 END), 0) AS hh_sum_open, " +
                                "IFNULL(SUM(rcw.area), 0) AS area_sum, " +
                                "IFNULL(SUM(CASE WHEN rcw.status = 60 THEN rcw.area ELSE 0 END), 0) AS area_sum_complete, " +
                                "swt.caption AS work_type_caption FROM reg_contract_work rcw, spr_work_type swt, spr_contract_work_type scwt WHERE rcw.floor_id = ? AND scwt.id = rcw.contract_work_type_id AND rcw.contract_id = ? AND " +
                                "swt.id = rcw.work_type_id GROUP BY rcw.work_type_id ORDER BY scwt.pos"
                        , new String[]{cur.getString(cur.getColumnIndexOrThrow("id")), String.valueOf(contractId)});

                    FloorBar floorBar = new FloorBar(this);

                    LinearLayout ll = floorBar.getView(cur , curWt);

                    // The floor id is read now, while the cursor is still on this row.
                    ll.setOnClickListener(new FloorClick(this, cur.getLong(cur.getColumnIndexOrThrow("id"))));

                    runOnUiThread(()->{
                        if (generation == loadGeneration) llFloor.addView(ll);
                    });

                    // Closed only after the floor bar has been built from it.
                    curWt.close();
                }
            }

            cur.close();
            // Waits for the work-type thread before closing the shared database, which that thread
            // may still be reading.
            try {
                threadWT.join();
            } catch (InterruptedException e) {
                // Restores the interrupt flag; the database is still closed afterwards.
                Thread.currentThread().interrupt();
            }
            db.close();
            dbHelper.close();
        };

        Thread thread = new Thread(runnable);
        thread.start();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Reloads every time the screen becomes visible, so returning from a floor or act screen
        // shows fresh totals.
        sectionData();
    }

    @Override
    public void onRefresh() {
        // The spinner is hidden at once; the reload continues in the background.
        swipeRefreshLayout.setRefreshing(false);
        sectionData();
    }
}

/*
 * Drives the home screen: it shows the signed-in account's pay, rating and grade, a sync
 * indicator, and lists built from the local SQLite database according to the account's roles.
 * onCreate binds the views and sends a user-data request through Api. The reply arrives in
 * apiCallBackReturn, which stores it in the shared account object g.acc and refills the screen.
 * onStart checks permissions, starts Smart25Service when it is not running, starts a one-second
 * timer, then rebuilds the foreman (role 50) and worker (role 1) blocks and looks for an unseen
 * announcement. The timer task reads the shared sync state g.smartSync on each tick, redraws the
 * indicator, and reloads the data when the sync type changes to 1.
 */
package pro.dalvitec.smart25;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.GnssStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.text.HtmlCompat;
import androidx.lifecycle.Lifecycle;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.io.File;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pro.dalvitec.smart25.classes.Api;
import pro.dalvitec.smart25.classes.AsyncDownload;
import pro.dalvitec.smart25.classes.Globals;
import pro.dalvitec.smart25.data.DbHelper;
import pro.dalvitec.smart25.service.Smart25Service;
import pro.dalvitec.smart25.viewGenerators.ProrabSectionBar;
import pro.dalvitec.smart25.viewGenerators.SpinnerConstruction;
import pro.dalvitec.smart25.viewGenerators.SpinnerConstructionAdapter;
import pro.dalvitec.smart25.viewGenerators.WorkBar;

/**
 * Acts as the listener for the pull-to-refresh gesture, for avatar download completion and for API
 * replies; each callback is registered on the object this activity creates, so only those objects
 * report here.
 */
public class HomeActivity extends AppCompatActivity implements SwipeRefreshLayout.OnRefreshListener, AsyncDownload.DownloadCallback, Api.ApiCallback {

    /**
     * Singleton shared with other screens and the service; every fill method reads the account
     * from g.acc and the timer reads the sync state from g.smartSync, so values written elsewhere
     * show up here on the next fill or tick.
     */
    Globals g = Globals.getInstance();   //класс с глобальными переменными и функциями
    /**
     * Request code passed with the location permission request in checkPermissions.
     */
    private final static int REQUEST_LOCATION_PERMISSION = 300;

    /**
     * Snapshot taken in onStart from isMyServiceRunning; it is not updated if the service stops
     * later.
     */
    public boolean isServiceRunning;

    ImageView btnMenu;

    ImageView ivAva;
    TextView tvCaption;

    TextView tvZp, tvHoldZp, tvRate, tvKtu, tvTodayHH;
    RelativeLayout btnRating;

    SwipeRefreshLayout swipeRefreshLayout;

    LinearLayout btnSection;
    ImageView ivSync;

    TextView tvSync;
    /**
     * Sync type seen on the previous timer tick. Comparing it with the current type makes the
     * reloads in ProgressTimerTask fire once per change instead of every second. It starts at 0
     * because it is an int field.
     */
    int lastSyncType;
    ProgressBar pbSync;

    ProgressBar pbSyncHor;

    Spinner spConstruction;

    LinearLayout llProrabData, llSections;

    /**
     * Id of the construction chosen in the spinner. It is saved to the "personal_data" preferences
     * so the choice survives restarts, and selectConstruction passes it as the second query
     * parameter.
     */
    long curConstructionId;

    TextView tvWorkerConstruction, tvWorkerSection;
    LinearLayout llWorkerData, llWorks;

    LinearLayout llKs;

    TextView tvKsTaskCnt;

    //таймер
    Timer progressTimer;
    /**
     * Only one timer is created: onStart runs again on each return to this screen, and the null
     * check there stops a second timer from being scheduled. onDestroy cancels the timer.
     */
    ProgressTimerTask progressTimerTask;

    /**
     * Bound to the main looper, so work posted here runs on the UI thread.
     */
    final Handler handler = new Handler(Looper.getMainLooper());
    LocationManager locationManager;

    //запуск таймера
    private void startTimer() {
        //set a new Timer
        progressTimer = new Timer();

        //initialize the TimerTask's job
        progressTimerTask = new ProgressTimerTask();

        //schedule the timer, after the first 1000ms the TimerTask will run every 1000ms
        progressTimer.schedule(progressTimerTask, 1000, 1000);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);


        // Runs before the request below, which reads g.acc.token.
        g.acc.getAcc(this);

        // Builds the request parameters as a one-element array holding a single key/value object.
        // A JSONException from put is only printed, and the request is still sent.
        JSONArray jsArr = new JSONArray();
        try {
            jsArr.put(new JSONObject()
                    .put("key","key")
                    .put("value", "value")
            );
        } catch (JSONException e) {
            e.printStackTrace();
        }

        //запрос данных пользователя
        Api api = new Api(this, g.acc.token, "user", "get_user_data", jsArr, null, null);
        // The callback must be registered before execute so that the reply is delivered to
        // apiCallBackReturn.
        api.registerApiCallBack(this);
        api.execute();

        // Taken from the application context; onDestroy removes the listener's location updates
        // from this manager.
        locationManager = (LocationManager) getApplicationContext().getSystemService(Context.LOCATION_SERVICE);

        swipeRefreshLayout = findViewById(R.id.swipeRefresh);
        // A pull gesture calls onRefresh, which resets the sync state instead of reloading the
        // views directly.
        swipeRefreshLayout.setOnRefreshListener(this);

        tvSync = findViewById(R.id.tvSync);
        pbSync = findViewById(R.id.pbSync);
        pbSyncHor = findViewById(R.id.pbSyncHor);
        ivSync = findViewById(R.id.ivSync);

        spConstruction = findViewById(R.id.spConstruction);
        llSections = findViewById(R.id.llSections);
        llProrabData = findViewById(R.id.llProrabData);

        tvWorkerConstruction = findViewById(R.id.tvWorkerConstruction);
        tvWorkerSection = findViewById(R.id.tvWorkerSection);
        llWorkerData = findViewById(R.id.llWorkerData);
        llWorks = findViewById(R.id.llWorks);

        tvZp = findViewById(R.id.tvZp);
        tvHoldZp = findViewById(R.id.tvHoldZp);
        tvRate = findViewById(R.id.tvRate);
        tvKtu = findViewById(R.id.tvKtu);

        llKs = findViewById(R.id.llKs);

        tvKsTaskCnt = findViewById(R.id.tvKsTaskCnt);

        tvTodayHH = findViewById(R.id.tvTodayHH);

        ivAva = findViewById(R.id.ivAva);
        // Clips the avatar bitmap to the view's outline, so the image takes the shape of the view
        // background.
        ivAva.setClipToOutline(true);
        // Opens CropActivity. When the user comes back, onStart calls fillUserData, which loads
        // the avatar file again.
        ivAva.setOnClickListener(view -> {
            Intent intent = new Intent(this, CropActivity.class);
            startActivity(intent);
        });

        tvCaption = findViewById(R.id.tvCaption);

        btnMenu = findViewById(R.id.btnMenu);
        btnMenu.setOnClickListener(view -> {
            Intent intent = new Intent(this, MenuActivity.class);
            startActivity(intent);
        });

        btnSection = findViewById(R.id.btnSection);
        btnSection.setOnClickListener(view -> {
            Intent intent = new Intent(this,  AvailableActivity.class);
            // Passes the same target section id that fillWorkerData uses to pick the works shown
            // in the list.
            intent.putExtra("sectionId", g.acc.targetSectionId);
            startActivity(intent);
        });

        tvZp.setOnClickListener(view -> {
            Intent intent = new Intent(this,  ZpActivity.class);
            startActivity(intent);
        });

        tvHoldZp.setOnClickListener(view -> {
            Intent intent = new Intent(this,  HoldActivity.class);
            startActivity(intent);
        });


        //по нажатию переходим на страницу КС
        //показать только в том случае, если по нему не все данные внесены
        llKs.setOnClickListener(view -> {
            Intent intent = new Intent(this,  KsActivity.class);
            startActivity(intent);
        });

        btnRating = findViewById(R.id.btnRating);
        btnRating.setOnClickListener(view -> {
            Intent intent = new Intent(this, RatingActivity.class);
            // The rating screen receives this account's own id.
            intent.putExtra("personalId", g.acc.id);
            startActivity(intent);
        });
    }

    //клик по работе
    private class WorkBarClick implements View.OnClickListener {
        /**
         * Id of the reg_contract_work row behind one bar. A separate listener is made for each
         * bar, so each click opens the work it was built for.
         */
        long workId;
        public WorkBarClick(long workId){
            this.workId = workId;
        }

        @Override
        public void onClick(View view) {
            Intent intent = new Intent(HomeActivity.this,  CurWorkActivity.class);
            intent.putExtra("workId", this.workId);
            startActivity(intent);
        }
    }

    //данные работника и его работы
    void fillWorkerData(){
        // The worker block is shown only when the account has role 1, has a positive target
        // section and is not locked; in any other case it is hidden.
        if(g.acc.roles.contains(1)&&g.acc.targetSectionId>0&&!g.acc.lock) {
            llWorkerData.setVisibility(View.VISIBLE);

            // The left value counts only if planDt matches today's date formatted with sfD;
            // otherwise it shows "0", so hours from an earlier day are not shown as today's. The
            // right value is the target that g.ktuToHh derives from the grade. Example: planDt
            // from yesterday with hhComplete 6 shows "0 / " followed by the target.
            tvTodayHH.setText((!g.acc.planDt.equals(g.sfD.format(new Date()))?"0":g.doubleToString(g.acc.hhComplete))+" / "+g.ktuToHh(g.acc.ktu));

            // Each fill opens its own helper and database and closes both at the end of the block.
            DbHelper dbHelper = new DbHelper(this);
            SQLiteDatabase db = dbHelper.getReadableDatabase();

            // Joins the section to its building block and construction. If the section has no
            // local row, moveToFirst fails and both captions keep their previous text.
            Cursor cur = db.rawQuery("SELECT ss.number, sk.caption AS korpus_caption, sc.caption AS construction_caption FROM spr_section ss, spr_korpus sk, spr_construction sc WHERE ss.id = ? AND sk.id = ss.korpus_id AND sc.id = ss.construction_id", new String[]{String.valueOf(g.acc.targetSectionId)});
            if(cur.moveToFirst()){
                tvWorkerConstruction.setText(cur.getString(cur.getColumnIndexOrThrow("construction_caption"))+", "+cur.getString(cur.getColumnIndexOrThrow("korpus_caption")));
                tvWorkerSection.setText("Секция № "+cur.getString(cur.getColumnIndexOrThrow("number")));
            }
            cur.close();

            // The list is rebuilt from scratch because onStart, the timer and the API callback can
            // all call this method; without clearing, the bars would pile up.
            llWorks.removeAllViews();
            // Room of the previous row, passed to each WorkBar and then updated. Rows are ordered
            // so that works of the same room come one after another, and the first row gets 0.
            long prevRoomId = 0;
            // Selects the works linked to this person through reg_contract_work_full in the target
            // section with status from 20 to 40 inclusive. The inner joins drop any work whose
            // construction, block, section, floor, apartment, room or type row is missing locally.
            // cnt is the number of full rows per work, and IFNULL turns a missing count into 0.
            // The ORDER BY groups rows by location down to the room, then by the contract work
            // type position.
            Cursor curWork = db.rawQuery("SELECT rcw.*, rcwf.cur_cost, sc.caption AS construction_caption, sk.caption AS korpus_caption, ss.number AS section_number, sf.number AS floor_number, skv.number AS kv_number, sr.typ, sr.number AS room_number, swt.caption AS work_type_caption, IFNULL(rcw_cnt.cnt ,0) AS cnt FROM"
                    +" reg_contract_work_full rcwf,"
                    +" reg_contract_work rcw LEFT JOIN("
                        +"SELECT COUNT(id) AS cnt, contract_work_id FROM reg_contract_work_full"
                        +" GROUP BY contract_work_id)rcw_cnt"
                    +" ON rcw_cnt.contract_work_id = rcw.id,"
                    +" spr_contract_work_type scwt,"
                    +" spr_construction sc, spr_korpus sk, spr_section ss, spr_floor sf, spr_kv skv, spr_room sr, spr_work_type swt"
                    +" WHERE rcwf.personal_id = ?"
                        +" AND rcwf.contract_work_id = rcw.id"
                        +" AND sc.id = rcw.construction_id"
                        +" AND scwt.id = rcw.contract_work_type_id"
                        +" AND sk.id = rcw.korpus_id"
                        +" AND ss.id = rcw.section_id"
                        +" AND sf.id = rcw.floor_id"
                        +" AND skv.id = rcw.kv_id"
                        +" AND sr.id = rcw.room_id"
                        +" AND swt.id = rcw.work_type_id"
                        +" AND rcw.status BETWEEN 20 AND 40"
                        +" AND rcw.section_id = ?"
                    +" ORDER BY section_number, floor_number, kv_number, typ, room_number, scwt.pos "
                ,
                new String[]{String.valueOf(g.acc.id), String.valueOf(g.acc.targetSectionId)});
            while (curWork.moveToNext()) {
                WorkBar workBar = new WorkBar(this);
                LinearLayout ll = workBar.getView(curWork, prevRoomId);
                // The listener captures this row's id now, because the cursor moves on to the next
                // row.
                ll.setOnClickListener(new WorkBarClick(curWork.getLong(curWork.getColumnIndexOrThrow("id"))));
                llWorks.addView(ll);

                prevRoomId = curWork.getLong(curWork.getColumnIndexOrThrow("room_id"));
            }
            curWork.close();

            db.close();
            dbHelper.close();
        }
        else{
            llWorkerData.setVisibility(View.GONE);
        }
    }

    //собираем данные прораба
    void fillProrabData(){
        // The foreman block needs role 50 and an unlocked account; otherwise it is hidden.
        if(g.acc.roles.contains(50)&&!g.acc.lock){
            llProrabData.setVisibility(View.VISIBLE);

            DbHelper dbHelper = new DbHelper(this);
            SQLiteDatabase db = dbHelper.getReadableDatabase();

            List<SpinnerConstruction> constructionArray = new ArrayList<>();
            // DISTINCT keeps one entry for each construction where this person is prorab_id in at
            // least one section link of type 3.
            Cursor cur = db.rawQuery("SELECT DISTINCT sc.* FROM spr_contract_section_personal scsp, spr_section ss, spr_construction sc WHERE ss.id = scsp.section_id AND sc.id = ss.construction_id AND  scsp.prorab_id = ? AND scsp.type = 3", new String[]{String.valueOf(g.acc.id)});
            while (cur.moveToNext()) {
                SpinnerConstruction spinnerConstruction = new SpinnerConstruction();
                spinnerConstruction.setId(cur.getInt(cur.getColumnIndexOrThrow("id")));
                spinnerConstruction.setCaption(cur.getString(cur.getColumnIndexOrThrow("caption")));
                constructionArray.add(spinnerConstruction);
            }
            cur.close();

            SpinnerConstructionAdapter adapter = new SpinnerConstructionAdapter(this, R.layout.spinner_caption, constructionArray);
            adapter.setDropDownViewResource(R.layout.spinner_list);

            spConstruction.setAdapter(adapter);

            // Picking an item saves its id to preferences and rebuilds the section list for that
            // construction. The ParseException is wrapped because this listener method cannot
            // declare checked exceptions.
            spConstruction.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int position, long l){
                    SpinnerConstruction f = adapter.getItem(position);

                    SharedPreferences sPref = getApplicationContext().getSharedPreferences("personal_data", Context.MODE_PRIVATE);
                    SharedPreferences.Editor ed = sPref.edit();

                    curConstructionId = f.getId();

                    ed.putLong("curConstructionId", curConstructionId);
                    ed.apply();

                    try {
                        selectConstruction();
                    } catch (ParseException e) {
                        throw new RuntimeException(e);
                    }
                }
                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {}
            });

            //выбор из префов id текущего проекта
            SharedPreferences prefs = getApplicationContext().getSharedPreferences("personal_data", Context.MODE_PRIVATE);
            // Uses the stored id when there is one, else the id of the first adapter item.
            // setSelection then moves the spinner to that item, and the section list is built by
            // the listener above when the spinner reports the selection.
            curConstructionId = prefs.getLong("curConstructionId", adapter.getItemId(0));
            spConstruction.setSelection(adapter.getItemPosition(curConstructionId));

            db.close();
            dbHelper.close();
        }
        else {
            llProrabData.setVisibility(View.GONE);
        }
    }

    //класс клика на поверхность секции
    private class SectionClick implements View.OnClickListener{
        /**
         * Both ids are kept because the same section can be listed once per contract, and the
         * section screen needs to know which contract was tapped.
         */
        long sectionId;
        long contractId;
        public SectionClick(long sectionId, long contractId){
            this.sectionId = sectionId;
            this.contractId = contractId;
        }

        @Override
        public void onClick(View v) {
            Intent intent = new Intent(HomeActivity.this,  SectionActivity.class);
            intent.putExtra("sectionId", sectionId);
            intent.putExtra("contractId", contractId);
            startActivity(intent);
        }
    }

    //выборка секций для выбранного объекта строительства
    void selectConstruction() throws ParseException {
        // Cleared first so that changing the construction replaces the bars instead of adding to
        // them.
        llSections.removeAllViews();

        DbHelper dbHelper = new DbHelper(this);
        SQLiteDatabase db = dbHelper.getReadableDatabase();

        g.acc.getContractIds(this);

        // Returns one row for each section and contract pair where this person is foreman (type 3)
        // in the chosen construction. done_cnt counts works with status 40 and def_cnt counts
        // def_akt rows with status 10 for that same pair; IFNULL gives 0 when there are none. Rows
        // are sorted by block caption, then section number.
        Cursor cur = db.rawQuery("SELECT DISTINCT ss.*, sk.caption AS korpus_caption, IFNULL(rcw.done_cnt, 0) AS done_cnt, IFNULL(da.cnt, 0) AS def_cnt, scsp.contract_id, spr_contract.caption AS contract_caption, spr_contract.dt_doc AS contract_dt, spr_contract.customer_caption FROM "
                +"spr_contract_section_personal scsp, spr_section ss"
                +" LEFT JOIN (SELECT COUNT(id) AS done_cnt, section_id, contract_id FROM reg_contract_work WHERE status = 40"
                +" GROUP BY section_id, contract_id)rcw ON rcw.section_id = ss.id AND rcw.contract_id = scsp.contract_id"
                +" LEFT JOIN (SELECT COUNT(_id) AS cnt, section_id, contract_id FROM def_akt WHERE status = 10 GROUP BY section_id, contract_id)da ON da.section_id = ss.id AND da.contract_id = scsp.contract_id,"
                +" spr_construction sc, spr_korpus sk, spr_contract"
                +" WHERE scsp.prorab_id = ? AND scsp.type = 3"
                +" AND ss.construction_id = ?"
                +" AND ss.id = scsp.section_id"
                +" AND sc.id = ss.construction_id"
                +" AND sk.id = ss.korpus_id"
                +" AND spr_contract.id = scsp.contract_id"

                +" ORDER BY korpus_caption, ss.number", new String[]{String.valueOf(g.acc.id), String.valueOf(curConstructionId)});
        while (cur.moveToNext()) {
            // Sums area over DISTINCT room_id and area pairs, so a room is counted once however
            // many works it has. Example: a room of 12.5 with three works adds 12.5, not 37.5.
            double clear_area = 0;
            Cursor clear = db.rawQuery("SELECT DISTINCT room_id, area FROM reg_contract_work WHERE section_id = ? AND contract_id = ?", new String[]{cur.getString(cur.getColumnIndexOrThrow("id")),cur.getString(cur.getColumnIndexOrThrow("contract_id"))});
            while (clear.moveToNext()) {
                clear_area += clear.getDouble(clear.getColumnIndexOrThrow("area"));
            }
            clear.close();

            //показатель в часах, перевыполнение
            double plan = 0, hhDone = 0;
            // Reads hh_plan from the first plan row of the contract; plan stays 0 when the
            // contract has no plan row.
            Cursor planCursor = db.rawQuery("SELECT hh_plan FROM reg_contract_plan WHERE contract_id = ?", new String[]{cur.getString(cur.getColumnIndexOrThrow("contract_id"))});
            if(planCursor.moveToFirst())
                plan = planCursor.getDouble(planCursor.getColumnIndexOrThrow("hh_plan"));
            planCursor.close();

            // Setting DAY_OF_WEEK to Monday moves the date to Monday of the current week, as the
            // calendar's locale defines that week, and keeps the time of day. The formatted date
            // is the lower bound for hours done.
            Calendar c1 = Calendar.getInstance();
            c1.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
            Log.v(g.LOG_TAG(), g.sfD.format(c1.getTime()));
            //выполнено в часах
            Cursor doneCursor = db.rawQuery("SELECT SUM(hh) as hh_done FROM reg_contract_work WHERE contract_id = ? "
                    +" AND dt_complete > '"+g.sfD.format(c1.getTime())+"'"
                    +" GROUP BY contract_id", new String[]{cur.getString(cur.getColumnIndexOrThrow("contract_id"))});
            // With GROUP BY, a contract with no matching works returns no row, so moveToFirst
            // fails and hhDone stays 0 instead of reading a null sum.
            if(doneCursor.moveToFirst())
                hhDone = doneCursor.getDouble(doneCursor.getColumnIndexOrThrow("hh_done"));
            doneCursor.close();

            // Section number and both counts are read as int, and the section and contract ids as
            // long.
            ProrabSectionBar section = new ProrabSectionBar(this, cur.getInt(cur.getColumnIndexOrThrow("number")), cur.getString(cur.getColumnIndexOrThrow("korpus_caption")), cur.getLong(cur.getColumnIndexOrThrow("id")), cur.getLong(cur.getColumnIndexOrThrow("contract_id")), cur.getInt(cur.getColumnIndexOrThrow("done_cnt")), cur.getInt(cur.getColumnIndexOrThrow("def_cnt")), clear_area, cur.getString(cur.getColumnIndexOrThrow("contract_caption")), cur.getString(cur.getColumnIndexOrThrow("contract_dt")), cur.getString(cur.getColumnIndexOrThrow("customer_caption")), plan, hhDone);
            LinearLayout ll = section.getView();
            // The section id is read as int here and widened to long by the SectionClick
            // constructor.
            ll.setOnClickListener(new SectionClick(cur.getInt(cur.getColumnIndexOrThrow("id")), cur.getLong(cur.getColumnIndexOrThrow("contract_id"))));
            llSections.addView(ll);
        }
        cur.close();

        db.close();
        dbHelper.close();
    }

    /**
     * ContextCompat.startForegroundService uses startForegroundService on API 26 and above and
     * startService below it. The extra is the only value passed to the service.
     */
    private void restartSmart25Service() {
        Intent serviceIntent;
        if (!isMyServiceRunning(Smart25Service.class)) {
            serviceIntent = new Intent(this, Smart25Service.class);
            serviceIntent.putExtra("inputExtra", "Smart25");
            ContextCompat.startForegroundService(this, serviceIntent);
        }
    }

    /**
     * Returns true if the service is currently running, false otherwise
     **/
    private boolean isMyServiceRunning(Class<?> serviceClass) {
        // Since API 26, getRunningServices returns only the caller's own services, which is enough
        // here because the check looks only for this app's service.
        ActivityManager manager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        if (manager == null) {
            throw new AssertionError();
        }

        // Matches by fully qualified class name, so any running instance of the given service
        // class counts.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    //возврат на домашнюю
    @Override
    protected void onStart() {
        // Order of work on each return: permissions, user data (with avatar download allowed),
        // service, timer, foreman and worker blocks, then the announcement check, which may open
        // another screen on top.
        super.onStart();

        //проверяем разрешения
        checkPermissions();

        fillUserData(true);


        // restartSmart25Service checks again before it starts the service, so a service that
        // starts between the two checks is not started twice.
        isServiceRunning = isMyServiceRunning(Smart25Service.class);
        if(!isServiceRunning) {
            restartSmart25Service();
        }

        if(progressTimer == null) {
            startTimer();   //запускаем таймер на анимацию
        }

        fillProrabData();
        fillWorkerData();

        checkAds(); //проверяем объявления
    }

    //сброс локэйшн менеджера при разрушении активити
    @Override
    protected void onDestroy(){
        // Cancelling the timer stops the task from posting UI work to a destroyed activity, and
        // removing the listener stops location callbacks.
        super.onDestroy();
        if(progressTimer!=null)
            progressTimer.cancel();
        if(locationManager!=null)
            locationManager.removeUpdates(locationListener);
    }

    //заполнение данных пользователя
    public void fillUserData(boolean downloadAva){
        tvCaption.setText(g.acc.soname+" "+g.acc.names);
        // A positive planned amount is added in small bracketed text, so the value is rendered as
        // HTML; otherwise plain text is set.
        if(g.acc.plan_zp>0){
            tvZp.setText(Html.fromHtml(g.priceToString(g.acc.zp)+" ₽<small> [ + "+g.priceToString(g.acc.plan_zp)+" ]</small>", HtmlCompat.FROM_HTML_MODE_LEGACY));
        }
        else {
            tvZp.setText(g.priceToString(g.acc.zp) + " ₽");
        }
        tvHoldZp.setText(g.priceToString(g.acc.hold_zp) + " ₽");
        tvRate.setText(g.doubleToString(g.acc.rate));

        // The cast drops the fractional part, so 2.7 gives "B". Values 1 to 4 map to A to D, and
        // any other value, such as 0 or 5, keeps "E". The last case needs no break because nothing
        // follows it.
        String ktu = "E";
        switch ((int) g.acc.ktu) {
            case 1: ktu = "A"; break;
            case 2: ktu = "B"; break;
            case 3: ktu = "C"; break;
            case 4: ktu = "D";
        }
        tvKtu.setText(ktu);

        // An empty avatar name leaves the image unchanged; otherwise the file is looked for under
        // the app's external pictures folder.
        if(!g.acc.ava.equals("")) {
            File f = new File(getExternalFilesDir(Environment.DIRECTORY_PICTURES) + "/" + g.acc.ava);
            if (f.exists()) {
                Bitmap myBitmap = BitmapFactory.decodeFile(f.getAbsolutePath());
                ivAva.setImageBitmap(myBitmap);
            } else {
                // After a download the callback calls this method with false. If the file is still
                // missing because the download failed, no new download starts, which prevents an
                // endless retry loop.
                if(downloadAva) {

                    // The refresh spinner stays on while the download runs and is turned off in
                    // downloadCallBackReturn.
                    swipeRefreshLayout.setRefreshing(true);

                    //асинхронная загрузка аватара
                    AsyncDownload avaDownload = new AsyncDownload(this, g.MEDIA_HOST() + "/ava/" + g.acc.ava, this.getExternalFilesDir(Environment.DIRECTORY_PICTURES).toString() + "/" + g.acc.ava, null);
                    avaDownload.registerDownloadCallBack(this);
                    avaDownload.execute();
                }
            }
        }
    }

    /**
     * The empty body means Back does not leave the home screen.
     */
    @Override
    public void onBackPressed() {
    }

    //используем, чтобы пользователь мог проверить получение данных после запуска приложения по кнопке
    @Override
    public void onRefresh() {
        // The spinner is turned off right away, because the gesture only asks the sync to run
        // again.
        swipeRefreshLayout.setRefreshing(false);
        // The reset happens only in types 1, 10, 20, 21 and 22; in any other type, such as 0, 2 or
        // 3, the pull is ignored. Setting the type to 0 makes the next timer tick show the round
        // progress bar.
        if(g.smartSync.type == 1 || g.smartSync.type == 20 || g.smartSync.type == 10 || g.smartSync.type == 21 || g.smartSync.type == 22) {
            g.smartSync.type = 0;
            g.smartSync.status = "проверка...";
            g.needUpdate = true;
        }
    }

    //данные о скачивании аватара
    @Override
    public void downloadCallBackReturn(String res, Integer type, String path){
        // Runs whether the download worked or not; passing false stops another download from
        // starting.
        swipeRefreshLayout.setRefreshing(false);

        fillUserData(false);
    }

    //ответ по запросу данных пользователя
    @Override
    public void apiCallBackReturn(JSONObject pack){
        try {
            // Code 400 shows the server error text. Code 200 is handled only for the get_user_data
            // action, and other codes are ignored. Any exception, such as a missing key, is only
            // printed.
            int res = pack.getInt("res");
            if (res == 400) {   //ошибка
                Toast.makeText(getApplicationContext(), pack.getString("error"), Toast.LENGTH_LONG).show();
            } else if (res == 200) {
                String action = pack.isNull("action")?"":pack.getString("action");

                if (action.equals("get_user_data")) {   // прилетели данные личные
                    // The received personal data is stored first and then read back into g.acc, so
                    // the fills below use the stored values.
                    g.acc.setAcc(this, pack.getJSONObject("personal"),null);
                    g.acc.getAcc(this);
                    fillProrabData();

                    fillUserData(true);

                }
            }
        }
        catch (Exception e){
            e.printStackTrace();
        }
    }

    //отображение состояния синхронизации
    class ProgressTimerTask extends TimerTask {
        @Override
        public void run() {
            runOnUiThread(() -> {
                switch (g.smartSync.type){
                    // Type -1000 closes this screen.
                    case -1000:{
                        HomeActivity.this.finish();
                        break;
                    }
                    // Types 0 and 2 show only the round progress bar.
                    case 0: case 2: {
                        pbSyncHor.setVisibility(View.GONE);
                        pbSync.setVisibility(View.VISIBLE);
                        ivSync.setVisibility(View.GONE);
                        break;
                    }
                    // checkKsTaskCnt runs on every tick while the type stays 1, so the task count
                    // follows changes to g.acc.ksTask.
                    case 1: { //проверка обновлений пройдена
                        pbSyncHor.setVisibility(View.GONE);
                        pbSync.setVisibility(View.GONE);
                        ivSync.setVisibility(View.VISIBLE);
                        ivSync.setImageDrawable(getResources().getDrawable(R.drawable.ic_baseline_cloud_done_white_24, getTheme()));
                        ivSync.setColorFilter(getResources().getColor(R.color.white, getTheme()));
                        ivSync.setBackground(getResources().getDrawable(R.drawable.green_pill, getTheme()));

                        //проверка кс7
                        checkKsTaskCnt();

                        break;
                    }
                    // Type 3 shows both bars, and the horizontal bar gets its progress values at
                    // the end of this task.
                    case 3: { //выполнение задачи
                        pbSyncHor.setVisibility(View.VISIBLE);
                        pbSync.setVisibility(View.VISIBLE);
                        ivSync.setVisibility(View.GONE);
                        break;
                    }
                    // Types 20 and 21 show a warning icon on a red background; type 21 also opens
                    // the update screen below.
                    case 20: case 21: { //что-то пошло не так
                        pbSync.setVisibility(View.GONE);
                        pbSyncHor.setVisibility(View.GONE);
                        ivSync.setVisibility(View.VISIBLE);
                        ivSync.setBackground(getResources().getDrawable(R.drawable.red_pill, getTheme()));
                        ivSync.setImageDrawable(getResources().getDrawable(R.drawable.ic_baseline_warning_amber_white_24, getTheme()));
                        ivSync.setColorFilter(getResources().getColor(R.color.white, getTheme()));
                        break;
                    }
                    // Same warning icon as 20 and 21, but the foreman and worker blocks are hidden
                    // as well.
                    case 22:{
                        pbSync.setVisibility(View.GONE);
                        pbSyncHor.setVisibility(View.GONE);
                        ivSync.setVisibility(View.VISIBLE);
                        ivSync.setBackground(getResources().getDrawable(R.drawable.red_pill, getTheme()));
                        ivSync.setImageDrawable(getResources().getDrawable(R.drawable.ic_baseline_warning_amber_white_24, getTheme()));
                        ivSync.setColorFilter(getResources().getColor(R.color.white, getTheme()));
                        llProrabData.setVisibility(View.GONE);
                        llWorkerData.setVisibility(View.GONE);
                        break;
                    }
                }

                //если тип обновления изменился - обновляем данные
                if(lastSyncType != g.smartSync.type && g.smartSync.type==1)
                    fillUserData(true);
                // This check and the one above it reload the data only on the tick where the type
                // becomes 1. Example: 3 then 1 reloads once, and the next 1 then 1 tick does not.
                if(lastSyncType != g.smartSync.type && g.smartSync.type==1) {
                    fillProrabData();
                    fillWorkerData();
                }
                // The update screen opens only if this activity is resumed. lastSyncType is
                // updated anyway, so if the screen was not resumed at that tick it does not retry
                // while the type stays 21.
                if(lastSyncType != g.smartSync.type && g.smartSync.type==21) {
                    if(getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED)) {
                        //если возможно - запускаем активити по обновлению приложения
                        Intent intent = new Intent(HomeActivity.this, UpdateAppActivity.class);
                        startActivity(intent);
                    }
                }

                lastSyncType = g.smartSync.type;
                tvSync.setText(g.smartSync.status);
                // The bar shows task number out of task count, for example 3 of 8; these values
                // are set only while the bar is visible.
                if(pbSyncHor.getVisibility() == View.VISIBLE) {
                    pbSyncHor.setMax(g.smartSync.taskCount);
                    pbSyncHor.setProgress(g.smartSync.taskNumber);
                }
            });
        }
    }

    //проверка объявления
    protected void checkAds(){
        // -1 means no announcement was found; only a positive id opens the form.
        long adsId = -1;    //inactive
        String caption="";
        String add_text="";

        DbHelper dbHelper = new DbHelper(this);
        SQLiteDatabase db = dbHelper.getReadableDatabase();

        //ищем активное объявление, которое этот пользователь еще не видел
        Cursor cur = db.rawQuery("SELECT ads.*, IFNULL(f.cnt, 0) AS cnt FROM ads LEFT JOIN(SELECT COUNT(*) AS cnt, ads_id, personal_id FROM ads_full GROUP BY ads_id, personal_id)f ON f.ads_id = ads.id AND personal_id = ? "
                +"WHERE ads.status = 20", new String[]{String.valueOf(g.acc.id)});
        // Takes the first active announcement (status 20) with no ads_full row for this person,
        // which gives cnt 0, and stops there, so at most one form opens per check.
        while (cur.moveToNext()) {
            Log.v(g.LOG_TAG(), "cnt = " + cur.getString(cur.getColumnIndexOrThrow("cnt")));
            if(cur.getInt(cur.getColumnIndexOrThrow("cnt")) == 0) {
                adsId = cur.getLong(cur.getColumnIndexOrThrow("id"));
                caption = cur.getString(cur.getColumnIndexOrThrow("caption"));
                add_text = cur.getString(cur.getColumnIndexOrThrow("add_text"));
                break;
            }
        }
        cur.close();

        db.close();
        dbHelper.close();

        if(adsId>0L) {
            //переходим для отображения формы объявления
            Intent intent = new Intent(this, AdsForm.class);
            intent.putExtra("adsId", adsId);
            intent.putExtra("caption", caption);
            intent.putExtra("addText", add_text);
            startActivity(intent);
        }
    }

    //проверка данных по КС 7
    private void checkKsTaskCnt(){
        //рисуем, если есть данные, которые надо заполнить
        llKs.setVisibility(g.acc.ksTask ==0?View.GONE:View.VISIBLE);
        // Shown only when the count of work items missing data is not zero; the count is shown in
        // bold.
        tvKsTaskCnt.setText(Html.fromHtml("Не внесены данные по КС: <b>"+g.acc.ksTask+"</b>", HtmlCompat.FROM_HTML_MODE_LEGACY));
    }

    //проверка полученных данных gps
    @SuppressLint("MissingPermission")
    private void getGpsLocation() {
        if(locationManager == null){
            // проверка разрешений
            if (ActivityCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                Log.v(g.LOG_TAG(), "no gps");
                return;
            }

            if(locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)){
                handler.post(() -> {
                    try{
                        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 1, locationListener);
                        locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 1000, 1, locationListener);
                    }catch(Exception e){
                        e.printStackTrace();
                    }
                });

                initCallbacks();
            }
            else {
                handler.post(() -> Toast.makeText(getApplicationContext(), "Включите GPS!", Toast.LENGTH_SHORT).show());
            }
        }
    }

    private final LocationListener locationListener = new LocationListener()
    {
        @Override
        public void onLocationChanged(Location location){
            location.getAccuracy();
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras){
            if       (provider.equals(LocationManager.GPS_PROVIDER)){

            }
            else if (provider.equals(LocationManager.NETWORK_PROVIDER)){

            }
        }
        @Override
        public void onProviderEnabled(String provider){
        }
        @Override
        public void onProviderDisabled(String provider){
        }
    };

    //обработчик данных о спутниках
    private GnssStatus.Callback gnssCallback;

    //инициализация обработчика данных о спутниках
    public void initCallbacks(){
        gnssCallback = new GnssStatus.Callback() {
            @Override
            public void onSatelliteStatusChanged(GnssStatus status) {
                int satelliteCount = status.getSatelliteCount();
                int usedSatellitesCount = 0;
                for (int i = 0; i < satelliteCount; i++) {
                    if (status.usedInFix(i)) {
                        //Satellite used in GlobalPositioningSystem Fix
                        usedSatellitesCount++;
                    }
                }
                Log.d(g.LOG_TAG(), "satellites count = "+satelliteCount+", used = "+usedSatellitesCount);

                deinitCallbacks();
            }
        };

        if (ActivityCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }

        locationManager.registerGnssStatusCallback(gnssCallback, handler);
    }

    //деинициализация
    public void deinitCallbacks(){
        if(locationManager!=null) {
            locationManager.unregisterGnssStatusCallback(gnssCallback);
        }

    }

    //проверка разрешений
    private void checkPermissions()
    {
        //если приложение не исключено из оптимизации батареи, запрашиваем исключение
        Intent intentReq = new Intent();
        // If the app is not exempt from battery optimization, this opens the system request for
        // exemption. It runs on every onStart until the exemption is granted.
        String packageName = getPackageName();
        PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
        if (!pm.isIgnoringBatteryOptimizations(packageName))
        {
            intentReq.setAction(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
            intentReq.setData(Uri.parse("package:" + packageName));
            startActivity(intentReq);
        }

        //проверяем разрешение на геолокацию
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            // request permissions
            ActivityCompat.requestPermissions(this,
                    new String[]{
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_FINE_LOCATION
            },
            REQUEST_LOCATION_PERMISSION);
        }
    }
}

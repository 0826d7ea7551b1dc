/*
 * Runs a foreground Android service that periodically exchanges data with a server. onStartCommand
 * posts a persistent notification and starts a one-shot sync timer. Each SyncTimerTask tick either
 * reschedules itself or, once the three-minute window has passed or an update was requested, runs
 * a Sender. Sender posts local table versions and pending records to the "sync" API, then chains
 * SyncTask, DeleteTask and FilesTask through their callbacks, and most outcomes end in startTimer
 * to schedule the next tick. State is shared through the Globals singleton (needUpdate, smartSync
 * status, acc) and through the fields lastUpdate and cs.
 */
package pro.dalvitec.smart25.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

import java.util.Date;
import java.util.Objects;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pro.dalvitec.smart25.R;
import pro.dalvitec.smart25.classes.Api;
import pro.dalvitec.smart25.classes.DeleteTask;
import pro.dalvitec.smart25.classes.FilesTask;
import pro.dalvitec.smart25.classes.Globals;
import pro.dalvitec.smart25.classes.SyncTask;
import pro.dalvitec.smart25.data.DbHelper;
import pro.dalvitec.smart25.senders.SCeiling;
import pro.dalvitec.smart25.senders.SDefAkt;
import pro.dalvitec.smart25.senders.SRegIndustryFull;
import pro.dalvitec.smart25.senders.SRegMobileAdsFull;
import pro.dalvitec.smart25.senders.SRegWorks;

public class Smart25Service extends Service {

    /**
     * Singleton state written by the timer thread and by the task callbacks; smartSync.type and
     * status carry the sync status code and text.
     */
    Globals g = Globals.getInstance();
    Timer syncTimer;
    SyncTimerTask syncTimerTask;
    PowerManager.WakeLock wakeLock;

    Timer serverTimer;
    ServerTimerTask serverTimerTask;

    public static final String CHANNEL_ID = "Smart25Sync";

    /**
     * Stays null until the first send, so the first tick always syncs.
     */
    Date lastUpdate=null;
    /**
     * Holds the "cs" array from a successful sync response until syncCallBackReturn hands it to
     * DeleteTask.
     */
    private JSONArray cs;
    public Smart25Service() {
    }


    @Override
    public void onDestroy() {
        // Cancelling both timers stops their background threads, so no task fires after the
        // service is gone.
        if (syncTimer != null) syncTimer.cancel();
        if (serverTimer != null) serverTimer.cancel();
        super.onDestroy();
    }

    /**
     * Each call replaces the sync timer with a fresh one that runs a single task after 3000 ms,
     * and every later tick comes from calling this method again. Calling it from inside
     * SyncTimerTask cancels the timer whose thread is running; the current task still finishes.
     * The server timer is created only once and runs with a one-second fixed delay.
     */
    void startTimer() {
        if (syncTimer != null) syncTimer.cancel();
        syncTimer = new Timer();
        syncTimerTask = new SyncTimerTask();
        syncTimer.schedule(syncTimerTask, 3000);
        if (serverTimer==null){
            serverTimer = new Timer();
            serverTimerTask = new ServerTimerTask();
            serverTimer.schedule(serverTimerTask, 0,1000);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // A start intent whose "inputExtra" is "Smart25Stop" removes the notification, stops the
        // service and kills the whole process, which also ends both timer threads. The null checks
        // matter because a START_STICKY restart delivers a null intent.
        if (intent != null && intent.getExtras() != null && "Smart25Stop".equals(intent.getExtras().getString("inputExtra"))){
            stopForeground(true);
            stopForeground(true);
            stopSelf();
            android.os.Process.killProcess(android.os.Process.myPid());
            return START_NOT_STICKY;
        }

        // NotificationChannel is an API 26+ class, so the channel has to exist before the
        // notification is built; re-creating a channel with the same ID is allowed.
        createNotificationChannel();
        // Tapping the notification opens the app's launch activity; Android 12+ requires
        // FLAG_IMMUTABLE or FLAG_MUTABLE on a PendingIntent.
        PendingIntent pendingIntent = PendingIntent.getActivity(
                this, 0,
                getPackageManager().getLaunchIntentForPackage(getPackageName()), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );
        Notification notification = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setContentTitle(getApplicationContext().getResources().getString(R.string.app_name))
                .setContentText("Обмен данными активен...")
                .setSmallIcon(R.drawable.ic_service)
                .setContentIntent(pendingIntent)
                .build();

        startForeground(1, notification);



        // syncTimer is never reset to null after its first assignment, so later start commands do
        // not restart the loop that is already running.
        if (syncTimer == null) startTimer();

        return START_STICKY;
    }

    private void createNotificationChannel() {
        NotificationChannel serviceChannel = new NotificationChannel(
                CHANNEL_ID,
                "Foreground Service Channel",
                NotificationManager.IMPORTANCE_HIGH
        );
        NotificationManager manager = getSystemService(NotificationManager.class);
        manager.createNotificationChannel(serviceChannel);
    }




    class SyncTimerTask extends TimerTask {

        @Override
        public void run() {
            // Sync at most every 3 minutes unless an update was requested
            if (!g.needUpdate && lastUpdate!=null && (new Date().getTime()-lastUpdate.getTime()<=180000)){
                // Within 180000 ms of the last send and with no pending request, the check repeats
                // every 3 s. For example, a tick 100 s after a send reschedules, and a tick at 181
                // s sends.
                startTimer();
            }else {
                // The flag is cleared and the time stamped before sending, so the next
                // three-minute window counts from the start of this attempt, whatever its outcome.
                g.needUpdate=false;
                lastUpdate=new Date();
                Sender sender = new Sender();
                sender.send();
            }
        }
    }

    class ServerTimerTask extends TimerTask {

        @Override
        public void run() {
        }
    }

    /**
     * A new Sender is created for each cycle. Its callbacks run in order: API response, data sync,
     * deletion of the "cs" entries, then files.
     */
    class Sender implements Api.ApiCallback, SyncTask.SyncCallback, DeleteTask.DeleteTaskCallback, FilesTask.FilesTaskCallback {

        public void send(){
            if (!g.isOnline(getApplicationContext())) {
                g.smartSync.type = 10;
                g.smartSync.status = "нет сети";
                // send() runs on the timer thread; toasts need the main looper
                new Handler(Looper.getMainLooper()).post(() ->
                        Toast.makeText(getApplicationContext(), "Нет подключения к сети!", Toast.LENGTH_SHORT).show());
                // lastUpdate was already set before send, so this retry waits out the three-minute
                // window rather than 3 s.
                startTimer();
            } else {
                g.smartSync.type = 2;
                g.smartSync.status = "подключение";

                // The request body is a list of {key, value} objects whose values are JSON
                // serialized to strings.
                JSONArray params=new JSONArray();
                try {
                    DbHelper dbHelper = new DbHelper(getApplicationContext());
                    SQLiteDatabase db = dbHelper.getReadableDatabase();
                    JSONArray versionJSON = new JSONArray();
                    // Each versions row becomes {section_id, tbl, ver} in the "versions" entry.
                    Cursor c=db.rawQuery("SELECT * FROM versions",null);
                    while (c.moveToNext()){
                        JSONObject curVer = new JSONObject();
                        curVer.put("section_id",c.getInt(c.getColumnIndexOrThrow("section_id")));
                        curVer.put("tbl",c.getString(c.getColumnIndexOrThrow("tbl")));
                        curVer.put("ver",c.getInt(c.getColumnIndexOrThrow("ver")));
                        versionJSON.put(curVer);
                    }
                    c.close();
                    params.put(new JSONObject()
                            .put("key","versions")
                            .put("value",versionJSON.toString())) ;



                    // The "package" entry gathers each sender's pending data under the key shown.
                    JSONObject mPackage = new JSONObject();
                    mPackage.put("reg_works",new SRegWorks(getApplicationContext()).getSendData());
                    mPackage.put("def_akt",new SDefAkt(getApplicationContext()).getSendData());
                    mPackage.put("spr_ceiling",new SCeiling(getApplicationContext()).getSendData());
                    mPackage.put("reg_industry_full",new SRegIndustryFull(getApplicationContext()).getSendData());
                    mPackage.put("reg_mobile_ads_full",new SRegMobileAdsFull(getApplicationContext()).getSendData());
                    Log.v(g.LOG_TAG(),new SRegMobileAdsFull(getApplicationContext()).getSendData().toString());

                    params.put(new JSONObject()
                            .put("key","package")
                            .put("value",mPackage.toString())) ;



                    db.close();
                    dbHelper.close();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                Log.v(g.LOG_TAG(),params.toString());




                // The response arrives in apiCallBackReturn.
                Api api = new Api(getApplicationContext(), g.acc.token, "sync", "sync", params, null, null);
                api.registerApiCallBack(this);
                api.execute();
            }
        }

        @Override
        public void apiCallBackReturn(JSONObject json) {
            try {
                int res = json.getInt("res");
                if (res == 900) {
                    g.acc.lock(getApplicationContext());
                    g.smartSync.type = 22;
                    g.smartSync.status = "Временная блокировка";
                    startTimer();
                }else if (res == 3000) {
                    g.smartSync.type = 21;
                    g.smartSync.status = "Обновите приложение!";
                    Log.v(g.LOG_TAG(), json.getString("error"));
                    Toast.makeText(getApplicationContext(), "Обновите приложение!", Toast.LENGTH_LONG).show();
                    startTimer();
                }else if (res == 500) {
                    // This branch does not call startTimer; stopping the service runs onDestroy,
                    // which cancels the timers, so the loop ends.
                    g.acc.lock(getApplicationContext());
                    g.acc.clear(getApplicationContext());
                    g.smartSync.type = -1000;
                    Intent i = new Intent(getApplicationContext(), Smart25Service.class);
                    getApplicationContext().stopService(i);
                                       } else if (res == 400) {
                    g.smartSync.type = 20;
                    g.smartSync.status = "Ошибка";
                    Log.v(g.LOG_TAG(), json.getString("error"));
                    startTimer();
                    Toast.makeText(getApplicationContext(), json.getString("error"), Toast.LENGTH_LONG).show();
                } else if (res == 200) {
                    // Lifts the lock that a 900 response set.
                    if (g.acc.lock) {
                        g.acc.unLock(getApplicationContext());
                    }

                    String action;
                    // A missing action becomes "", which falls into the reschedule below.
                    if (json.isNull("action")){
                        action = "";
                    }else {
                        action = json.getString("action");
                    }
                    // Reschedules here unless the response holds a full sync (action "sync" with
                    // "cs" and "zp"). In that case the next tick is started only at the end of the
                    // task chain.
                    if (!action.equals("sync") || json.isNull("cs") || json.isNull("zp")) {
                        startTimer();
                    }
                    if (action.equals("sync")) {
                        if (!json.isNull("cs")) {
                            if (!json.isNull("zp")) {
                                // Missing target values default to section 0 and contract ids [0].
                                g.acc.setTargetSection(getApplicationContext(), !json.isNull("target_section_id")?json.getLong("target_section_id"):0);
                                g.acc.setTargetContractIds(getApplicationContext(), !json.isNull("target_contract_ids")?json.getJSONArray("target_contract_ids"):new JSONArray("[0]"));
                                g.acc.setZp(getApplicationContext(), json.getJSONArray("zp"));
                                // ks_task has no default, so if it is absent getInt throws; the
                                // catch below then reschedules after the earlier settings are
                                // already saved.
                                g.acc.setKsTask(getApplicationContext(), json.getInt("ks_task"));
                                // Without rate_json, both rate and ktu stay 0. Leagues A to D map
                                // to 1 to 4, and any other league, such as "E", maps to 5.
                                float rate = 0;
                                float ktu = 0;
                                if (!json.isNull("rate_json")){
                                    rate = (float) json.getJSONObject("rate_json").getDouble("rate");
                                    switch (json.getJSONObject("rate_json").getString("league")){
                                        case "A": ktu=1; break;
                                        case "B": ktu=2; break;
                                        case "C": ktu=3; break;
                                        case "D": ktu=4; break;
                                        default: ktu=5; break;
                                    }
                                }
                                g.acc.setRateKtu(getApplicationContext(),rate, ktu);
                                // The plan is stored only when hh_complete, time and plan_dt
                                // are present. getAcc then reloads the account so the new plan is
                                // visible.
                                if (!json.isNull("hh_complete") && !json.isNull("time") && !json.isNull("plan_dt")) {
                                    g.acc.setPlan(getApplicationContext(), json.getString("plan_dt"), json.getDouble("hh_complete"));
                                    g.acc.getAcc(getApplicationContext());
                                }

                                // Only accounts with role 50 store the foreman plan. For each
                                // contract, the delete followed by the insert leaves a single row
                                // dated today via g.sfD.
                                if (g.acc.roles.contains(50)){
                                    if (!json.isNull("prorab_plan")){
                                        DbHelper dbHelper = new DbHelper(getApplicationContext());
                                        SQLiteDatabase db = dbHelper.getReadableDatabase();
                                        JSONArray prorabPlanArray = json.getJSONArray("prorab_plan");
                                        for(int i=0; i<prorabPlanArray.length(); i++){
                                            JSONObject curProrabPlan = prorabPlanArray.getJSONObject(i);

                                            db.execSQL("DELETE FROM reg_contract_plan WHERE contract_id = ?",new String[]{String.valueOf(curProrabPlan.getInt("contract_id"))});
                                            db.execSQL("INSERT INTO reg_contract_plan (dt, contract_id, hh_plan) VALUES (?, ?,?)",
                                                    new String[]{
                                                            g.sfD.format(new Date()),
                                                            curProrabPlan.getString("contract_id"),
                                                            curProrabPlan.getString("plan")
                                                    });

                                        }
                                        db.close();
                                        dbHelper.close();
                                    }
                                }

                                // cs is kept in the field because DeleteTask needs it after
                                // SyncTask finishes.
                                g.smartSync.type = 3;
                                g.smartSync.status = "синхронизация";
                                cs = json.getJSONArray("cs");

                                // SyncTask receives the "data" object and the "rows" count and
                                // reports back through syncCallBackReturn.
                                SyncTask syncTask = new SyncTask(getApplicationContext(), json.getJSONObject("data"), json.getInt("rows"));
                                syncTask.registerSyncCallBack(this);
                                syncTask.execute();
                            }
                        }
                    }
                } else {
                    Log.v(g.LOG_TAG(), "Неизвестная ошибка!");
                    g.smartSync.type = 20;
                    g.smartSync.status = "ошибка";
                    startTimer();
                }
            } catch (JSONException e) {
                e.printStackTrace();
                Log.v(g.LOG_TAG(), "error " + Objects.requireNonNull(e.getMessage()));
                // A missing or mistyped key in any branch ends up here and schedules the next
                // tick.
                startTimer();
            }
        }

        @Override
        public void syncCallBackReturn(boolean res) {
            if (res){
                DeleteTask deleteTask = new DeleteTask(getApplicationContext(), cs);
                deleteTask.registerDeleteTaskCallBack(this);
                deleteTask.execute();
            }else {
                g.needUpdate=true;
                startTimer();
            }
        }

        @Override
        public void deleteTaskCallBackReturn(boolean res) {
            // A failed delete skips FilesTask and, since needUpdate is not set, waits for the
            // three-minute window.
            if (res){
                FilesTask filesTask = new FilesTask(getApplicationContext());
                filesTask.registerFilesTaskCallBack(this);
                filesTask.execute();
            }else{
                g.smartSync.type = 20;
                g.smartSync.status = "ошибка";
                startTimer();
            }
        }

        @Override
        public void filesTaskCallBackReturn(boolean res) {
            // The FilesTask result is not checked. Status type 1 shows the completion time
            // formatted by g.sfMdtOut, and the next sync follows about three minutes after
            // lastUpdate.
            g.smartSync.type = 1;
            g.smartSync.status = g.sfMdtOut.format(new Date());

            Log.v(g.LOG_TAG(), "запуск таймера!!!");

            startTimer();
        }


    }

}

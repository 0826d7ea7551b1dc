/*
 * Shows the delivery progress of one construction and marks records delivered from input that
 * arrives as key events ending in Enter. onCreate takes the construction from saved state or
 * intent extras, binds the views and loads three feedback sounds into a SoundPool. onStart and
 * pull-to-refresh both call fillData, which rebuilds the list and the ready/all counter from the
 * local SQLite tables. onKeyDown gathers typed characters in keyWord until Enter, then looks the
 * number up as a reg_industry_full id, marks it delivered when allowed and reloads the list. The
 * SoundPool lives from onCreate until onDestroy releases it.
 */
package pro.dalvitec.smart25;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Bundle;
import android.view.KeyEvent;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.Arrays;

import pro.dalvitec.smart25.classes.Globals;
import pro.dalvitec.smart25.classes.RegIndustryFull;
import pro.dalvitec.smart25.data.DbHelper;
import pro.dalvitec.smart25.viewGenerators.DeliveryCeilingBar;

/**
 * The activity is its own refresh listener, so a swipe on swipeRefreshLayout lands in onRefresh.
 */
public class DeliveryScanActivity extends AppCompatActivity implements SwipeRefreshLayout.OnRefreshListener{

    TextView tvCaptions;
    TextView tvFio;
    SwipeRefreshLayout swipeRefreshLayout;
    ImageView btnBack;
    LinearLayout llData;
    TextView tvProgress;
    ProgressBar pbProgress;

    String constructionCaption;
    long constructionId;

    Globals g = Globals.getInstance();

    /**
     * Characters typed since the last Enter or reset key; every Enter path clears it, whatever the
     * outcome.
     */
    String keyWord = "";

    /**
     * Keeps the construction across recreation so onCreate does not need the intent extras again.
     */
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putLong("constructionId", constructionId);
        outState.putString("constructionCaption", constructionCaption);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_delivery_scan);

        // Saved state takes precedence over the intent; in both branches a missing id reads as 0.
        if (savedInstanceState != null) {
            constructionCaption = savedInstanceState.getString("constructionCaption", "");
            constructionId = savedInstanceState.getLong("constructionId", 0);
        } else {
            Bundle extras = getIntent().getExtras();
            constructionId = extras.getLong("constructionId", 0);
            constructionCaption = extras.getString("constructionCaption", "");
        }
        // An id of 0 means no usable construction was passed; finish() only schedules closing, so
        // the setup below still runs once.
        if (constructionId == 0) {
            Toast.makeText(this, "Ошибка данных!", Toast.LENGTH_SHORT).show();
            finish();
        }

        tvCaptions = (TextView) findViewById(R.id.tvCaptions);
        tvCaptions.setText(constructionCaption);
        tvFio = (TextView) findViewById(R.id.tvFIO);
        swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipeRefreshLayout);
        swipeRefreshLayout.setOnRefreshListener(this);
        llData = (LinearLayout) findViewById(R.id.llData);
        tvProgress = (TextView) findViewById(R.id.tvProgress);
        pbProgress = (ProgressBar) findViewById(R.id.pbProgress);

        btnBack = (ImageView) findViewById(R.id.btnBack);
        btnBack.setOnClickListener(view -> finish());

        //Initializing media
        audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        // volume holds the music stream's maximum index and is passed as both channel volumes to
        // every play call.
        volume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);

        // Hardware volume keys adjust the music stream while this screen is in front, matching the
        // stream the sounds play on.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AudioAttributes audioAttrib = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_GAME)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build();

        SoundPool.Builder builder= new SoundPool.Builder();
        builder.setAudioAttributes(audioAttrib).setMaxStreams(MAX_STREAMS);
        soundPool = builder.build();

        // SoundPool Listener
        soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
            @Override
            public void onLoadComplete(SoundPool soundPool, int sampleId,
                                       int status) {
                // Set by the first completed load of any of the three samples, so the play methods
                // may fire before the other two have finished loading.
                loaded = true;
            }
        });

        // The returned sample ids are what the play methods pass to soundPool.play.
        soundIdDestroy = soundPool.load(this, R.raw.err, 1);
        soundIdOk = soundPool.load(this, R.raw.purple, 1);
        soundIdInfo = soundPool.load(this, R.raw.xyloriff, 1);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Reloading on every start makes changes made on other screens show up when the user comes
        // back.
        fillData();
    }

    void fillData(){
        // Cleared first so repeated calls from onStart, onRefresh and scans replace the bars
        // instead of stacking duplicates.
        llData.removeAllViews();

        DbHelper dbHelper = new DbHelper(this);
        SQLiteDatabase db = dbHelper.getReadableDatabase();

        int all = 0;
        int ready = 0;

        // Inner joins drop any record whose korpus, section, floor, flat, room or ceiling row is
        // missing; area and perimeter use the prorab values when present, e.g. area_prorab 12.5
        // wins over area 12.0, and fall back to the base values when null.
        Cursor cur = db.rawQuery("SELECT rif.*, sk.caption AS korpus_caption, ss.number AS section_number, sf.number AS floor_number, skv.number AS kv_number, " +
                "sr.number AS room_number, sr.typ AS room_typ, sce.number AS ceiling_number, " +
                "CASE WHEN sce.area_prorab IS NULL THEN sce.area ELSE sce.area_prorab END as area, " +
                "CASE WHEN sce.perimeter_prorab IS NULL THEN sce.perimeter ELSE sce.perimeter_prorab END AS perimeter " +
                "FROM reg_industry_full rif, spr_korpus sk, spr_section ss, spr_floor sf, spr_kv skv, spr_room sr, spr_ceiling sce " +
                "WHERE rif.construction_id = ? AND rif.status BETWEEN 50 AND 60 AND " +
                "sk.id = rif.korpus_id AND " +
                "ss.id = rif.section_id AND " +
                "sf.id = rif.floor_id AND " +
                "skv.id = rif.kv_id AND " +
                "sr.id = rif.room_id AND " +
                "sce.id = rif.ceiling_id " +
                "ORDER BY rif.id", new String[]{String.valueOf(constructionId)});

        // Every row in the 50 to 60 status range counts towards all, but only in-delivery and
        // delivered rows get a bar, and only delivered rows count as ready.
        while (cur.moveToNext()) {
            all++;
            int status = cur.getInt(cur.getColumnIndexOrThrow("status"));
            if (status == RegIndustryFull.STATUS_IN_DELIVERY || status == RegIndustryFull.STATUS_DELIVERED) {
                DeliveryCeilingBar deliveryCeilingBar = new DeliveryCeilingBar(this, cur);
                llData.addView(deliveryCeilingBar.getView());
            }
            if (status == RegIndustryFull.STATUS_DELIVERED) {
                ready++;
            }
        }

        // With 8 matching rows of which 3 are delivered, the label reads "3 / 8" and the bar is
        // filled to 3 of 8.
        tvProgress.setText(ready + " / " + all);
        pbProgress.setMax(all);
        pbProgress.setMin(0);
        pbProgress.setProgress(ready);

        // The cursor is closed before its database, and the database before the helper that opened
        // it.
        cur.close();
        db.close();
        dbHelper.close();
    }

    @Override
    public void onRefresh() {
        fillData();
        // fillData runs synchronously, so the spinner can be stopped as soon as it returns.
        swipeRefreshLayout.setRefreshing(false);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Raises the shared flag in the Globals singleton when this screen goes away, after any
        // scans made here.
        g.needUpdate = true;
        soundPool.release();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Key codes kept out of keyWord; the reset key is the only entry.
        Integer[] quantum = {KEYCODE_SCAN_RESET};

        switch(keyCode){
            case KEYCODE_SCAN_RESET:
                keyWord = "";
                break;
            case KeyEvent.KEYCODE_ENTER:

                RegIndustryFull regIndustryFull = new RegIndustryFull(this);
                try {
                    // An empty or non-numeric keyWord throws NumberFormatException here and ends
                    // in the catch below with the error sound.
                    long regIndustryId = Long.parseLong(keyWord);
                    boolean fitEq = regIndustryFull.getById(regIndustryId);
                    if (fitEq) {
                        // Because of short-circuit evaluation, setDelivered is only called for a
                        // record below delivered status that belongs to this construction; a
                        // record already delivered, from another construction, or whose update
                        // returns false plays the info sound instead.
                        if (regIndustryFull.status < RegIndustryFull.STATUS_DELIVERED && regIndustryFull.constructionId == constructionId
                                && regIndustryFull.setDelivered()) {
                            playSoundOk();
                        } else {
                            playSoundInfo();
                            Toast.makeText(this, "Повторное сканирование!", Toast.LENGTH_SHORT).show();
                        }
                        // Reloads so the scanned record's bar and the ready/all counter reflect
                        // the new status.
                        fillData();
                        keyWord = "";
                    } else {
                        playSoundDestroy();
                        Toast.makeText(this, "Полотно не найдено!", Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception e) {
                    playSoundDestroy();
                    e.printStackTrace();
                }
                // Also reached after an exception or a lookup miss, so the next scan always starts
                // from an empty buffer.
                keyWord = "";
                break;
            default:
                // Any other key adds its Unicode character to the buffer, building the scanned
                // number one key at a time.
                if(! Arrays.asList(quantum).contains(keyCode)){
                    // Left Shift is skipped so it adds no character.
                    keyWord += keyCode == KeyEvent.KEYCODE_SHIFT_LEFT ? "" : (char)event.getUnicodeChar();
                }
        }
        // Passing the event on to the superclass keeps the default key handling, such as Back.
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Each play method does nothing until loaded is set; it plays once at priority 1, unlooped, at
     * normal rate.
     */
    public void playSoundDestroy(){
        if(loaded){
            soundPool.play(soundIdDestroy, volume, volume, 1, 0, 1f);
        }
    }

    public void playSoundOk(){
        if(loaded){
            soundPool.play(soundIdOk, volume, volume, 1, 0, 1f);
        }
    }

    public void playSoundInfo(){
        if(loaded){
            soundPool.play(soundIdInfo, volume, volume, 1, 0, 1f);
        }
    }

    // key code that clears the scanned input
    private static final int KEYCODE_SCAN_RESET = 522;

    //media
    private AudioManager audioManager;
    private SoundPool soundPool;
    private int soundIdDestroy;
    private int soundIdOk;
    private int soundIdInfo;
    private float volume;
    private boolean loaded;
    private static final int streamType = AudioManager.STREAM_MUSIC;;
    /**
     * At most five sounds play at once; SoundPool stops the lowest-priority stream when a sixth is
     * started.
     */
    private static final int MAX_STREAMS = 5;
}

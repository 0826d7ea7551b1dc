/*
 * Shows one room of one contract to a foreman: a header with the room's location and area, the
 * room's contract works read from the local SQLite database, and the defect acts filed for that
 * room and contract. roomId and contractId come from the saved state or the launching intent, and
 * the room is loaded into curRoom before any view is built. onStart rebuilds both lists, so they
 * are rebuilt every time the screen comes back to the front. Tapping a work's cancel child
 * declines the work through RegContractWork and reloads the works; tapping an act or the create
 * button opens DefAktActivity with an act id, the room and the contract. Swipe-to-refresh reloads
 * only the works.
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

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.text.ParseException;
import java.util.Objects;

import pro.dalvitec.smart25.classes.DefAkt;
import pro.dalvitec.smart25.classes.Globals;
import pro.dalvitec.smart25.classes.RegContractWork;
import pro.dalvitec.smart25.classes.Room;
import pro.dalvitec.smart25.data.DbHelper;
import pro.dalvitec.smart25.viewGenerators.WorkBarInfo;

public class ProrabRoomDetailsActivity extends AppCompatActivity implements SwipeRefreshLayout.OnRefreshListener{

    Globals g = Globals.getInstance();

    SwipeRefreshLayout swipeRefreshLayout;
    TextView tvSection, tvKorpus, tvWorks;
    LinearLayout llWorks, llDefList;
    ImageView btnBack, btnDraw;
    Button btnDefAkt;
    /**
     * Both ids stay 0 until onCreate reads them, and 0 is treated as "not given".
     */
    long roomId, contractId;

    /**
     * Filled by getById in onCreate; the header, the ceiling button and both click handlers read
     * its id and captions.
     */
    Room curRoom = new Room(this);

    WaitingDialogFragment waitingDialogFragment = new WaitingDialogFragment();

    @Override
    protected void onSaveInstanceState(Bundle save){
        super.onSaveInstanceState(save);
        save.putLong("roomId", roomId);
        save.putLong("contractId", contractId);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_prorab_room_details);

        if(savedInstanceState!=null){
            roomId=savedInstanceState.getLong("roomId", 0);
            contractId=savedInstanceState.getLong("contractId", 0);
        }else {
            Bundle arg = getIntent().getExtras();
            roomId = arg.getLong("roomId", 0);
            contractId = arg.getLong("contractId", 0);
        }

        // A zero id or a room that getById cannot load ends the screen with a "room not found"
        // toast.
        if((roomId==0)||(!curRoom.getById(roomId))||(contractId==0)){
            Toast.makeText(this, "Помещение не найдено!", Toast.LENGTH_SHORT).show();
            finish();
        }

        tvSection = findViewById(R.id.tvSection);
        tvKorpus = findViewById(R.id.tvKorpus);
        tvWorks = findViewById(R.id.tvWorks);
        llWorks = findViewById(R.id.llWorks);

        swipeRefreshLayout = findViewById(R.id.swipeRefreshLayout);
        swipeRefreshLayout.setOnRefreshListener(this);

        llDefList = findViewById(R.id.llDefList);

        btnBack = findViewById(R.id.btnBack);
        btnBack.setOnClickListener(l -> finish());

        btnDraw = findViewById(R.id.btnDraw);
        // The ceiling screen gets only the room id, not the contract.
        btnDraw.setOnClickListener(l -> {
            Intent intent = new Intent(this, ProrabCeilingActivity.class);
            intent.putExtra("roomId", curRoom.id);
            startActivity(intent);
        });

        btnDefAkt = findViewById(R.id.btnDefAkt);
        // Asks for confirmation first; "Yes" opens the act screen with defAktId 0, while
        // DefAktClick passes a real row id for an existing act.
        btnDefAkt.setOnClickListener(l -> {
            AlertDialog.Builder ad = new AlertDialog.Builder(this);
            ad.setTitle("Создать дефектный акт?");
            ad.setPositiveButton("Да", (arg0, arg1) -> {
                Intent intent = new Intent(this, DefAktActivity.class);
                intent.putExtra("defAktId",0);
                intent.putExtra("roomId", curRoom.id);
                intent.putExtra("contractId", contractId);
                startActivity(intent);
            });

            ad.setNegativeButton("Нет", (arg0, arg1) -> {});

            ad.setCancelable(true);
            ad.show();
        });
    }

    @Override
    protected void onStart(){
        super.onStart();
        getRoomInfo();
        fillDef();
    }

    /**
     * Fills the header from curRoom, then turns each reg_contract_work row of this room and
     * contract into a WorkBarInfo bar. The subquery joins each work's reg_contract_work_full rows
     * to spr_personal and concatenates full names with ", "; a work with no personal rows gets
     * '---'. The inner joins to spr_contract, spr_work_type and spr_contract_work_type drop works
     * whose referenced rows are absent, and the bars follow scwt.pos.
     */
    void getRoomInfo(){
        tvKorpus.setText(Html.fromHtml(curRoom.constructionCaption+", "+curRoom.korpusCaption+", Секция № "+curRoom.sectionNumber+"<br> Этаж "+curRoom.floorNumber+", кв. "+curRoom.kvNumber, Html.FROM_HTML_MODE_LEGACY));
        tvSection.setText(curRoom.typCaption+" "+curRoom.number+" ["+g.doubleToString(curRoom.area)+" м.кв.]");
        // Cleared first because onStart, onRefresh and a successful cancel all call this again on
        // the same container.
        llWorks.removeAllViews();

        DbHelper dbHelper = new DbHelper(this);
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor cur = db.rawQuery("SELECT rcw.*, IFNULL(rcwf.personal_list, '---') AS personal_list, swt.caption AS work_type_caption FROM "+
                "reg_contract_work rcw " +
                "LEFT JOIN(SELECT GROUP_CONCAT(sp.soname || ' ' || sp.names || ' ' || sp.otch , ', ') AS personal_list, contract_work_id FROM reg_contract_work_full rcwf, spr_personal sp WHERE sp.id = rcwf.personal_id GROUP BY contract_work_id)rcwf ON rcwf.contract_work_id = rcw.id, "+
                "spr_contract sc, spr_work_type swt, spr_contract_work_type scwt "+
                " WHERE rcw.room_id = ? AND rcw.contract_id = ? " +
                "AND sc.id = rcw.contract_id " +
                "AND swt.id = rcw.work_type_id " +
                "AND scwt.id = rcw.contract_work_type_id "+
                "ORDER BY scwt.pos",
                new String[]{String.valueOf(curRoom.id), String.valueOf(contractId)});
        while(cur.moveToNext()){
            WorkBarInfo workBarInfo = new WorkBarInfo(this, cur);
            LinearLayout ll = workBarInfo.getView();

            // the third child is the cancel button of the work bar
            if(ll.getChildCount()==3){
                // The work id is read now and stored in the listener, because by click time the
                // cursor has moved on and been closed.
                ll.getChildAt(2).setOnClickListener(new ClearClick(cur.getLong(cur.getColumnIndexOrThrow("id")), this));
            }

            llWorks.addView(ll);
        }

        // A new helper is opened per call, so cursor, database and helper are all closed before
        // returning.
        cur.close();
        db.close();
        dbHelper.close();
    }

    /**
     * Rebuilds the defect act list for this room and contract, oldest dt first. A row with ver ==
     * -1 counts as not yet numbered.
     */
    void fillDef(){
        DbHelper dbHelper = new DbHelper(this);
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor cur = db.rawQuery("SELECT * FROM def_akt WHERE room_id = ? AND contract_id = ? ORDER BY dt",
                new String[]{String.valueOf(curRoom.id), String.valueOf(contractId)});

        // Cleared so that each onStart rebuilds the list instead of appending to it.
        llDefList.removeAllViews();

        while (cur.moveToNext()){
            // One card per act: a horizontal row whose data column takes the width left over after
            // the date text.
            LinearLayout ll = new LinearLayout(this);

            ll.setOrientation(LinearLayout.HORIZONTAL);
            ll.setBackground(getResources().getDrawable(R.drawable.asphalt_btn, getTheme()));
            ll.setPadding((int) g.convertDpToPx(this, 10), (int) g.convertDpToPx(this, 10), (int) g.convertDpToPx(this, 10), (int) g.convertDpToPx(this, 10));
            ll.setWeightSum(12);
            llDefList.addView(ll);

            LinearLayout llData = new LinearLayout(this);
            // Width 0 plus weight lets the column take the space remaining after tvDt, which is
            // measured at its wrapped size.
            LinearLayout.LayoutParams lpData = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT);
            llData.setLayoutParams(lpData);
            // Setting the weight after setLayoutParams still applies, since the view keeps this
            // same params object; the same holds for the icon margins and the date gravity below.
            lpData.weight = 12;
            llData.setOrientation(LinearLayout.VERTICAL);
            ll.addView(llData);

            LinearLayout llStatusBar = new LinearLayout(this);
            LinearLayout.LayoutParams lpStatusBar = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            llStatusBar.setLayoutParams(lpStatusBar);
            llStatusBar.setOrientation(LinearLayout.HORIZONTAL);
            llData.addView(llStatusBar);

            TextView tvStatus = new TextView(this);
            LinearLayout.LayoutParams lpStatus = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            tvStatus.setLayoutParams(lpStatus);
            tvStatus.setTextColor(getResources().getColor(R.color.white, getTheme()));
            tvStatus.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
            // status of the defect act: 10 active, 20 closed, -1000 marked for deletion
            switch(cur.getInt(cur.getColumnIndexOrThrow("status"))){
                // A status not matched by any case leaves the label empty and without a
                // background.
                case DefAkt.STATUS_NEW:
                    tvStatus.setText("АКТИВЕН");
                    tvStatus.setBackground(getResources().getDrawable(R.drawable.orange_pill, getTheme()));
                    break;
                case DefAkt.STATUS_CLOSED:
                    tvStatus.setText("ЗАКРЫТ");
                    tvStatus.setBackground(getResources().getDrawable(R.drawable.green_pill, getTheme()));
                    break;
                case DefAkt.STATUS_MARKED:
                    tvStatus.setText("ПОМЕЧЕН НА УДАЛЕНИЕ");
                    tvStatus.setBackground(getResources().getDrawable(R.drawable.red_pill, getTheme()));
                    break;
            }
            tvStatus.setPadding((int) g.convertDpToPx(this, 5), (int) g.convertDpToPx(this, 1), (int) g.convertDpToPx(this, 5), (int) g.convertDpToPx(this, 1));
            llStatusBar.addView(tvStatus);

            ImageView ivIcon = new ImageView(this);
            LinearLayout.LayoutParams lpIcon = new LinearLayout.LayoutParams((int)g.convertDpToPx(this, 16), (int)g.convertDpToPx(this, 16));
            lpIcon.leftMargin = (int) g.convertDpToPx(this, 10);
            ivIcon.setLayoutParams(lpIcon);
            ivIcon.setPadding((int) g.convertDpToPx(this, 1), (int) g.convertDpToPx(this, 1), (int) g.convertDpToPx(this, 1), (int) g.convertDpToPx(this, 1));
            lpIcon.rightMargin = (int) g.convertDpToPx(this, 10);
            // The icon shows a green check when ver is not -1 and a red sync icon when it is.
            if(cur.getInt(cur.getColumnIndexOrThrow("ver"))!=-1){
                ivIcon.setImageDrawable(getResources().getDrawable(R.drawable.baseline_check_24, getTheme()));
                ivIcon.setBackground(getResources().getDrawable(R.drawable.green_pill, getTheme()));
            }else{
                ivIcon.setImageDrawable(getResources().getDrawable(R.drawable.baseline_sync_24, getTheme()));
                ivIcon.setBackground(getResources().getDrawable(R.drawable.red_pill, getTheme()));
            }
            llStatusBar.addView(ivIcon);

            TextView tvNumber = new TextView(this);
            LinearLayout.LayoutParams lpNumber = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            lpNumber.weight = 12;
            lpNumber.topMargin = (int) g.convertDpToPx(this, 4);
            tvNumber.setLayoutParams(lpNumber);
            tvNumber.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            tvNumber.setTypeface(Typeface.DEFAULT_BOLD);
            tvNumber.setTextColor(getResources().getColor(R.color.orange, getTheme()));
            // For example ver 3 with id 57 shows "№ 57"; ver -1 shows "новый" whatever the id.
            tvNumber.setText((cur.getLong(cur.getColumnIndexOrThrow("ver"))!=-1L)?"№ "+cur.getString(cur.getColumnIndexOrThrow("id")):"новый");
            llData.addView(tvNumber);

            TextView tvDt = new TextView(this);
            LinearLayout.LayoutParams lpDt = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            tvDt.setLayoutParams(lpDt);
            lpDt.gravity = Gravity.CENTER_VERTICAL;
            tvDt.setTextColor(getResources().getColor(R.color.gray, getTheme()));
            // dt is parsed with g.sfDt and reprinted with g.sfYmdOut; an unparsable value ends the
            // rebuild with a RuntimeException, and a null parse result fails requireNonNull.
            try {
                tvDt.setText("от "+g.sfYmdOut.format(Objects.requireNonNull(g.sfDt.parse(cur.getString(cur.getColumnIndexOrThrow("dt"))))));
            } catch (ParseException e) {
                throw new RuntimeException(e);
            }
            ll.addView(tvDt);

            // The listener gets the _id column, read now while the cursor is on this row.
            ll.setOnClickListener(new DefAktClick(this, cur.getLong(cur.getColumnIndexOrThrow("_id"))));
        }
        cur.close();
        db.close();
        dbHelper.close();
    }

    @Override
    public void onRefresh() {
        swipeRefreshLayout.setRefreshing(false);
        getRoomInfo();
    }

    /**
     * Confirms and cancels one work. On "Yes" it loads the work by id and calls declineWork;
     * success rebuilds the work list, and a failed load or decline shows an error toast.
     */
    private class ClearClick implements View.OnClickListener{
        long workId;
        Context mContext;
        public ClearClick(long workId, Context mContext){
            this.workId = workId;
            this.mContext  = mContext;
        }
        @Override
        public void onClick(View view) {
            AlertDialog.Builder ad = new AlertDialog.Builder(mContext);
            ad.setTitle("Отменить работу?");
            ad.setPositiveButton("Да", (arg0, arg1) -> {
                RegContractWork regContractWork = new RegContractWork(mContext);
                if(regContractWork.getById(workId)) {
                    if(regContractWork.declineWork()) {
                        getRoomInfo();
                    }else{
                        Toast.makeText(mContext, "Ошибка!", Toast.LENGTH_SHORT).show();
                    }
                }else {
                    Toast.makeText(mContext, "Ошибка!", Toast.LENGTH_SHORT).show();
                }
            });

            ad.setNegativeButton("Нет", (arg0, arg1) -> {});

            ad.setCancelable(true);
            ad.show();
        }
    }

    /**
     * Opens an existing act; the room and contract ids are read from the activity when clicked,
     * not when the listener is made.
     */
    private class DefAktClick implements View.OnClickListener{
        long defAktId;
        Context mContext;
        public DefAktClick(Context mContext, long id){
            defAktId=id;
            this.mContext = mContext;
        }
        @Override
        public void onClick(View v){
            Intent intent = new Intent(mContext, DefAktActivity.class);
            intent.putExtra("defAktId",defAktId);
            intent.putExtra("roomId", curRoom.id);
            intent.putExtra("contractId", contractId);
            startActivity(intent);
        }
    }
}

/*
 * Shows the defect acts stored in the local def_akt table for one room under one contract, and
 * lets the user open an act or start a new one. onCreate takes the room id from saved state or the
 * launching intent, loads it into curRoom, then looks for a contract from the account's target
 * contracts that is linked to the room's floor. The views are bound only when such a contract is
 * found. fillDef rebuilds the list on every onStart and on swipe refresh. Each row's click and the
 * create button launch DefAktActivity with defAktId, roomId and contractId; curRoom and contractId
 * are the state that onCreate, fillDef and the click handlers share.
 */
package pro.dalvitec.smart25;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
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
import pro.dalvitec.smart25.classes.Room;
import pro.dalvitec.smart25.data.DbHelper;

public class DefRoomActivity extends AppCompatActivity implements SwipeRefreshLayout.OnRefreshListener {
    Globals g = Globals.getInstance();

    /**
     * Filled by getById in onCreate; its id, floorId and display fields feed the header text, both
     * queries and every intent.
     */
    Room curRoom = new Room(this);
    /**
     * Stays 0 when no matching contract row exists, and 0 is what makes onCreate skip view setup.
     */
    long contractId;

    ImageView btnBack;
    TextView tvKorpus, tvSection;
    SwipeRefreshLayout swipeRefreshLayout;
    LinearLayout llDefList;
    Button btnDefAkt;

    /**
     * Saving the room id lets a recreated activity reload the same room from the bundle instead of
     * the intent extras.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putLong("roomId",curRoom.id);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_def_room);

        // The saved bundle takes priority over the intent after recreation; a missing key gives 0,
        // which is then handled as "room not found".
        long roomId = 0;
        if (savedInstanceState != null) {
            roomId = savedInstanceState.getLong("roomId", 0);
        } else {
            Bundle extras = getIntent().getExtras();
            roomId = extras.getLong("roomId", 0);
        }
        // getById runs only for a nonzero id because of short-circuiting; a failed lookup only
        // shows a toast and execution goes on to the contract search.
        if (roomId == 0 || !this.curRoom.getById(roomId)) {
            Toast.makeText(this, "Помещение не найдено!", Toast.LENGTH_SHORT).show();
        }

        // Joins the ids with commas, e.g. 5, 8, 13 give "5,8,13"; the separator is left out while
        // the builder is still empty, so there is no leading comma.
        StringBuilder targetContractsList = new StringBuilder();
        for (Integer targetContractId : g.acc.targetContractIds) {
            targetContractsList.append(targetContractsList.toString().equals("") ? "" : ",").append(targetContractId);
        }

        DbHelper dbHelper = new DbHelper(this);
        SQLiteDatabase db = dbHelper.getReadableDatabase();

        // The id list is written into the IN clause while the floor id is bound as a parameter;
        // with no ORDER BY, if several target contracts cover the floor, the first row SQLite
        // returns decides contractId.
        Cursor cur = db.rawQuery("SELECT contract_id FROM spr_contract_section_floor WHERE floor_id = ? AND contract_id IN  (" + targetContractsList + ")", new String[]{String.valueOf(this.curRoom.floorId)});
        if (cur.moveToFirst()) {
            this.contractId = cur.getLong(cur.getColumnIndexOrThrow("contract_id"));
        }
        cur.close();
        db.close();
        dbHelper.close();

        // Returning here leaves llDefList, swipeRefreshLayout and both buttons null, which is why
        // fillDef checks llDefList first.
        if (this.contractId == 0) {
            Toast.makeText(this, "Не найден договор для помещения!", Toast.LENGTH_SHORT).show();
            return;
        } else {
            tvKorpus = findViewById(R.id.tvKorpus);
            // For floorNumber 3, kvNumber 12 and number 4, the text reads "3 этаж, кв. № 12, "
            // followed by typCaption, a space and 4.
            tvKorpus.setText(this.curRoom.floorNumber + " этаж, кв. № " + this.curRoom.kvNumber + ", " + this.curRoom.typCaption + " " + this.curRoom.number);

            tvSection = findViewById(R.id.tvSection);
            tvSection.setText("Дефектные акты");

            llDefList = findViewById(R.id.llDefList);

            swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipeRefreshLayout);
            swipeRefreshLayout.setOnRefreshListener(this);

            btnBack = findViewById(R.id.btnBack);
            btnBack.setOnClickListener(v -> {
                finish();
            });

            btnDefAkt = findViewById(R.id.btnDefAkt);
            btnDefAkt.setOnClickListener(v -> {
                AlertDialog.Builder ad = new AlertDialog.Builder(this);
                ad.setTitle("Создать дефектный акт?");
                // A new act is requested with defAktId 0, while rows pass their real _id; room and
                // contract come from this activity's state at click time.
                ad.setPositiveButton("Да", (dialog, arg1) -> {
                    Intent intent = new Intent(this, DefAktActivity.class);
                    intent.putExtra("defAktId", 0);
                    intent.putExtra("roomId", curRoom.id);
                    intent.putExtra("contractId", contractId);
                    startActivity(intent);
                });
                ad.setNegativeButton("Нет", (dialog, arg1) -> {});
                ad.setCancelable(true);
                ad.show();
            });
        }
    }

    /**
     * Refilling in onStart means acts created or edited in DefAktActivity appear on return without
     * a manual refresh.
     */
    @Override
    protected void onStart() {
        super.onStart();
        fillDef();
    }

    void fillDef() {
        // views are not set up when no contract was found for the room
        if (llDefList == null) {
            return;
        }
        DbHelper dbHelper = new DbHelper(this);
        SQLiteDatabase db = dbHelper.getReadableDatabase();

        // Only acts of this room under the resolved contract, oldest first by dt.
        Cursor cur = db.rawQuery("SELECT * FROM def_akt WHERE room_id = ? AND contract_id = ? ORDER BY dt",new String[]{String.valueOf(curRoom.id),String.valueOf(contractId)});

        // Cleared before the loop so each call replaces the rows rather than appending duplicates.
        llDefList.removeAllViews();
        while (cur.moveToNext()) {
            TextView tvDt;
            // Each row is a horizontal card with weightSum 12: a zero-width data column with
            // weight 12 takes the free width, and the date text sits after it.
            LinearLayout ll = new LinearLayout(this);

            ll.setOrientation(LinearLayout.HORIZONTAL);
            ll.setBackground(getResources().getDrawable(R.drawable.asphalt_btn,getTheme()));
            ll.setPadding((int) g.convertDpToPx(this, 10), (int) g.convertDpToPx(this, 10), (int) g.convertDpToPx(this, 10), (int) g.convertDpToPx(this, 10));
            ll.setWeightSum(12);
            llDefList.addView(ll);

            LinearLayout llData = new LinearLayout(this);
            LinearLayout.LayoutParams lpData = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT);
            llData.setLayoutParams(lpData);
            lpData.weight = 12;
            llData.setOrientation(LinearLayout.VERTICAL);
            ll.addView(llData);

            LinearLayout llStatusBar = new LinearLayout(this);
            LinearLayout.LayoutParams lpStatusBar = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            llStatusBar.setLayoutParams(lpStatusBar);
            llStatusBar.setOrientation(LinearLayout.HORIZONTAL);
            llData.addView(llStatusBar);

            TextView tvStatus = new TextView(this);
            LinearLayout.LayoutParams lpStatus = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            tvStatus.setLayoutParams(lpStatus);
            tvStatus.setTextColor(getResources().getColor(R.color.white, getTheme()));
            tvStatus.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
            // A status outside the three DefAkt constants leaves the badge with no text and no
            // background.
            switch (cur.getInt(cur.getColumnIndexOrThrow("status"))) {
                case DefAkt.STATUS_MARKED:
                    tvStatus.setText("ПОМЕЧЕН НА УДАЛЕНИЕ");
                    tvStatus.setBackground(getResources().getDrawable(R.drawable.red_pill,getTheme()));
                    break;
                case DefAkt.STATUS_NEW:
                    tvStatus.setText("АКТИВЕН");
                    tvStatus.setBackground(getResources().getDrawable(R.drawable.orange_pill,getTheme()));
                    break;
                case DefAkt.STATUS_CLOSED:
                    tvStatus.setText("ЗАКРЫТ");
                    tvStatus.setBackground(getResources().getDrawable(R.drawable.green_pill,getTheme()));
                    break;
            }
            tvStatus.setPadding((int) g.convertDpToPx(this, 5), (int) g.convertDpToPx(this, 1), (int) g.convertDpToPx(this, 5), (int) g.convertDpToPx(this, 1));
            llStatusBar.addView(tvStatus);

            ImageView ivIcon = new ImageView(this);
            LinearLayout.LayoutParams lpIcon = new LinearLayout.LayoutParams((int) g.convertDpToPx(this,16), (int) g.convertDpToPx(this,16));
            lpIcon.leftMargin = (int) g.convertDpToPx(this,10);
            ivIcon.setLayoutParams(lpIcon);
            ivIcon.setPadding((int) g.convertDpToPx(this,1), (int) g.convertDpToPx(this,1), (int) g.convertDpToPx(this,1), (int) g.convertDpToPx(this,1));
            // rightMargin is changed after setLayoutParams, but on the same params object, so it
            // still takes effect when the row is laid out.
            lpIcon.rightMargin = (int) g.convertDpToPx(this,10);
            // ver -1 selects the sync icon on a red pill; any other ver gets the check icon on a
            // green pill, and the same test picks the caption below.
            if (cur.getInt(cur.getColumnIndexOrThrow("ver")) != -1) {
                ivIcon.setImageDrawable(getResources().getDrawable(R.drawable.baseline_check_24,getTheme()));
                ivIcon.setBackground(getResources().getDrawable(R.drawable.green_pill,getTheme()));
            } else {
                ivIcon.setImageDrawable(getResources().getDrawable(R.drawable.baseline_sync_24,getTheme()));
                ivIcon.setBackground(getResources().getDrawable(R.drawable.red_pill,getTheme()));
            }
            llStatusBar.addView(ivIcon);

            TextView tvNumber = new TextView(this);
            LinearLayout.LayoutParams lpNumber = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lpNumber.weight = 12;
            lpNumber.topMargin = (int) g.convertDpToPx(this,4);
            tvNumber.setLayoutParams(lpNumber);
            tvNumber.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            tvNumber.setTypeface(Typeface.DEFAULT_BOLD);
            tvNumber.setTextColor(getResources().getColor(R.color.orange, getTheme()));
            // Rows with ver -1 show "новый" instead of "№ " plus the id column; the click target
            // uses _id, not this id.
            tvNumber.setText(cur.getLong(cur.getColumnIndexOrThrow("ver")) != -1 ? "№ " + cur.getString(cur.getColumnIndexOrThrow("id")) : "новый");
            llData.addView(tvNumber);

            tvDt = new TextView(this);
            LinearLayout.LayoutParams lpDt = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            tvDt.setLayoutParams(lpDt);
            lpDt.gravity = Gravity.CENTER_VERTICAL;
            tvDt.setTextColor(getResources().getColor(R.color.gray, getTheme()));
            try {
                // dt is parsed with g.sfDt and reformatted with g.sfYmdOut; an unparsable or null
                // result throws, so one bad row aborts the whole list build.
                tvDt.setText("от " + g.sfYmdOut.format(Objects.requireNonNull(g.sfDt.parse(cur.getString(cur.getColumnIndexOrThrow("dt"))))));
            } catch (ParseException e) {
                throw new RuntimeException(e);
            }
            ll.addView(tvDt);

            // The row's _id is read now because the cursor moves on before any click happens.
            ll.setOnClickListener(new DefAktClick(this, cur.getLong(cur.getColumnIndexOrThrow("_id"))));
        }

        cur.close();
        db.close();
        dbHelper.close();
    }

    /**
     * The refresh spinner is stopped first, then fillDef reloads the list on the main thread.
     */
    @Override
    public void onRefresh() {
        swipeRefreshLayout.setRefreshing(false);
        fillDef();
    }

    /**
     * As an inner class it reads curRoom.id and contractId from the activity when clicked; only
     * defAktId is fixed per row.
     */
    private class DefAktClick implements View.OnClickListener {
        Context mContext;
        long defAktId;
        public DefAktClick(Context context, long id) {
            defAktId = id;
            this.mContext = context;
        }

        @Override
        public void onClick(View v) {
            Intent intent = new Intent(mContext, DefAktActivity.class);
            intent.putExtra("defAktId", defAktId);
            intent.putExtra("roomId", curRoom.id);
            intent.putExtra("contractId", contractId);
            startActivity(intent);
        }
    }
}

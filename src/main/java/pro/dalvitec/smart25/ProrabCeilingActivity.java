/*
 * Lists the ceilings of one room, each as a CeilingBar row, under a header with the room's
 * location and area. The room id comes from the intent or saved state, and a zero or unknown id
 * closes the screen. Tapping a row opens DrawActivity for that ceiling. The row's last child, a
 * copy icon, opens a shared copy dialog with the ceiling id as argument. fillRoom runs in onCreate
 * and again in every onStart, so the list is rebuilt from the database on each return to this
 * screen.
 */
package pro.dalvitec.smart25;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;

import pro.dalvitec.smart25.classes.Globals;
import pro.dalvitec.smart25.classes.Room;
import pro.dalvitec.smart25.data.DbHelper;
import pro.dalvitec.smart25.viewGenerators.CeilingBar;

public class ProrabCeilingActivity extends AppCompatActivity {
    Room curRoom = new Room(this);
    Globals g= Globals.getInstance();
    TextView tvKorpus;
    TextView tvSection;
    ImageView btnBack;
    LinearLayout llCeiling;
    long roomId;
    DialogFragment dfCeilingCopy;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_prorab_ceiling);
        if (savedInstanceState != null) {
            // On recreation the key is looked up in the saved bundle, with the intent extra as the
            // default when it is absent.
            roomId = savedInstanceState.getLong("roomId", getIntent().getLongExtra("roomId", 0));
        } else {
            Bundle arguments = getIntent().getExtras();
            roomId = arguments.getLong("roomId", 0);
        }

        // A zero id, or a room that getById cannot load, ends the screen; the return stops view
        // setup on a finishing activity.
        if (roomId == 0 || !curRoom.getById(roomId)){
            Toast.makeText(this, "Помещение на найдено!", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        // One dialog instance serves every copy icon; each click replaces its arguments before
        // showing it.
        dfCeilingCopy = new CeilingCopyDialogFragment();

        tvKorpus = findViewById(R.id.tvKorpus);
        tvSection = findViewById(R.id.tvSection);

        llCeiling = findViewById(R.id.llCeiling);

        btnBack = findViewById(R.id.btnBack);
        btnBack.setOnClickListener(v -> {
            finish();
        });

        fillRoom();
    }

    void fillRoom(){
        // *********** ЗАГОЛОВОК и ШАПКА ***************
        llCeiling.removeAllViews();

        tvKorpus.setText(Html.fromHtml(curRoom.constructionCaption + ", " + curRoom.korpusCaption + ", Секция № " + curRoom.sectionNumber + "<br> Этаж " + curRoom.floorNumber + ", кв. " + curRoom.kvNumber, Html.FROM_HTML_MODE_LEGACY));
        tvSection.setText(curRoom.typCaption + " " + curRoom.number + " [" + g.doubleToString(curRoom.area) + " м.кв.]");


        // *********** LOAD SPR_CEILING ***************
        DbHelper dbHelper = new DbHelper(this);
        SQLiteDatabase db = dbHelper.getReadableDatabase();

        // Only this room's ceilings, in ascending number order.
        Cursor cur = db.rawQuery("SELECT * FROM spr_ceiling WHERE room_id = ? ORDER BY number", new String[]{String.valueOf(curRoom.id)});
        while (cur.moveToNext()){
            CeilingBar ceilingBar = new CeilingBar(this);
            LinearLayout ll = ceilingBar.getView(cur);
            // The id is read now and stored in the listener, since the cursor moves on and is
            // closed after the loop.
            ll.setOnClickListener(new CeilingClick(cur.getLong(cur.getColumnIndexOrThrow("id"))));

            // The copy icon is taken as the row's last child, so CeilingBar must keep an ImageView
            // in that position for this cast to hold.
            ImageView ivCopy = (ImageView) ll.getChildAt(ll.getChildCount()-1);
            ivCopy.setOnClickListener(new DrawCopyClick(cur.getLong(cur.getColumnIndexOrThrow("id"))));

            llCeiling.addView(ll);
        }

        cur.close();

        db.close();
        dbHelper.close();
    }

    /**
     * Opens the drawing screen for one ceiling, passing its id as the "ceilingId" extra.
     */
    private class CeilingClick implements View.OnClickListener {
        long ceilingId;
        public CeilingClick(long ceilingId) {
            this.ceilingId = ceilingId;
        }

        @Override
        public void onClick(View view) {
            Intent i = new Intent(ProrabCeilingActivity.this, DrawActivity.class);
            i.putExtra("ceilingId", ceilingId);
            startActivity(i);
        }
    }

    /**
     * Shows the shared copy dialog for one ceiling, passing its id as the "ceilingId" argument.
     */
    private class DrawCopyClick implements View.OnClickListener {
        long ceilingId;
        public DrawCopyClick(long ceilingId) {
            this.ceilingId = ceilingId;
        }

        @Override
        public void onClick(View view) {
            Log.v(g.LOG_TAG(), "click on ceiloing " + ceilingId);
            Bundle args = new Bundle();
            args.putLong("ceilingId", ceilingId);

            dfCeilingCopy.setArguments(args);
            dfCeilingCopy.show(getSupportFragmentManager(), "ceiling_copy");
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Rebuilding here picks up ceilings changed while DrawActivity or the copy dialog was in
        // front.
        fillRoom();
    }
}

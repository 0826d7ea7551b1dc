/*
 * Shows one ceiling's outline drawn by the Draw2D view and lets the user move, add and delete its
 * corners and save the result to the local database. onCreate reads ceilingId, then fillInfo loads
 * captions and the coordinate string, preferring the edited svg_prorab column over svg, and hands
 * it to the canvas. The move button switches the canvas to MODE_MOVE with the cursor panel shown;
 * save writes the canvas SVG, area and perimeter back and may raise the ceiling and room statuses,
 * while cancel reloads the last stored outline. When no outline exists, the manual drawing screen
 * opens and its result is loaded into the canvas. cordsStr is shared by all these paths as the
 * last stored or accepted outline.
 */
package pro.dalvitec.smart25;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import pro.dalvitec.smart25.classes.Globals;
import pro.dalvitec.smart25.data.DbHelper;
import pro.dalvitec.smart25.viewGenerators.Draw2D;

/**
 * Implementing DrawCallback lets the canvas report back through drawCallBackReturn, which
 * refreshes the area and perimeter labels.
 */
public class DrawActivity extends AppCompatActivity implements Draw2D.DrawCallback {

    LinearLayout llMenu;
    LinearLayout llCursor;
    Draw2D dCanvas;
    TextView tvKorpus;
    TextView tvSection;
    TextView tvCeilingId;
    TextView tvPerimeter;
    TextView tvSquare;
    Button btnMove;
    Button btnManual;
    View vEmpty;

    ImageView btnPointPrev;
    ImageView btnPointNext;
    ImageView btnCursorSave;
    ImageView btnCursorCancel;
    ImageView btnUp;
    ImageView btnLeft;
    ImageView btnRight;
    ImageView btnDown;
    ImageView btnAddPoint;
    ImageView btnDeletePoint;
    ImageView btnBack;

    Globals g = Globals.getInstance();
    long ceilingId;
    /**
     * Empty means no outline is known; the save button does nothing while it stays empty.
     */
    String cordsStr = "";
    /**
     * Filled by fillInfo and used on save to check the other ceilings of the same room.
     */
    long roomId;

    /**
     * Request code that onActivityResult matches to accept only results from the manual drawing
     * screen.
     */
    private static int REQUEST_DRAW_MANUAL = 100;

    protected void onSaveInstanceState(Bundle outState) {
        outState.putLong("ceilingId", ceilingId);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_draw);

        // Restored state takes precedence over the intent extras; a missing key reads as 0.
        if (savedInstanceState != null) {
            ceilingId = savedInstanceState.getLong("ceilingId");
        } else {
            ceilingId = getIntent().getExtras().getLong("ceilingId");
        }

        // The return matters here: without it the views below would be bound and queried for a
        // ceiling that does not exist.
        if (ceilingId == 0) {
            Toast.makeText(this, "Полотно не найдено!", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        vEmpty = findViewById(R.id.vEmpty);

        dCanvas = (Draw2D) findViewById(R.id.dCanvas);
        // The canvas starts in default mode; corner editing is only enabled by the move button.
        dCanvas.mode = dCanvas.MODE_DEFAULT;
        dCanvas.registerDrawCallBack(this);

        tvKorpus = (TextView) findViewById(R.id.tvKorpus);
        tvSection = (TextView) findViewById(R.id.tvSection);
        tvCeilingId = (TextView) findViewById(R.id.tvCeilingId);
        llCursor = (LinearLayout) findViewById(R.id.llCursor);
        llMenu = (LinearLayout) findViewById(R.id.llMenu);
        tvPerimeter = (TextView) findViewById(R.id.tvPerimeter);
        tvSquare = (TextView) findViewById(R.id.tvSquare);

        fillInfo();

        btnBack = (ImageView) findViewById(R.id.btnBack);
        btnBack.setOnClickListener(view -> finish());

        btnMove = (Button) findViewById(R.id.btnMove);
        // Swaps the menu for the cursor panel and selects the first corner before switching the
        // canvas to move mode.
        btnMove.setOnClickListener(view1 -> {
            llMenu.setVisibility(View.GONE);
            llCursor.setVisibility(View.VISIBLE);
            dCanvas.pointIdx = 0;
            dCanvas.mode = dCanvas.MODE_MOVE;
            // The redraw is posted with a 100 ms delay, so it runs in a later turn of the message
            // loop after this click handler and the visibility changes.
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                public void run() {
                    dCanvas.drawPicture();
                }
            }, 100);
        });

        btnPointPrev = (ImageView) findViewById(R.id.btnPointPrev);
        // Steps back through corners 0 to size() - 2 and wraps; with size() of 5, pressing at 0
        // jumps to 3.
        btnPointPrev.setOnClickListener(view1 -> {
            if (dCanvas.pointIdx > 0) {
                dCanvas.pointIdx--;
            } else {
                dCanvas.pointIdx = dCanvas.size() - 2;
            }
            dCanvas.drawPicture();
        });

        btnPointNext = (ImageView) findViewById(R.id.btnPointNext);
        // Steps forward and wraps at size() - 2; with size() of 5, pressing at 3 returns to 0.
        btnPointNext.setOnClickListener(view1 -> {
            if (dCanvas.pointIdx < dCanvas.size() - 2) {
                dCanvas.pointIdx++;
            } else {
                dCanvas.pointIdx = 0;
            }
            dCanvas.drawPicture();
        });

        btnCursorCancel = (ImageView) findViewById(R.id.btnCursorCancel);
        btnCursorCancel.setOnClickListener(view1 -> {
            AlertDialog.Builder ad = new AlertDialog.Builder(this);
            ad.setTitle("Отменить изменения?");
            // Discards unsaved corner edits by reloading the canvas from cordsStr, which still
            // holds the outline as last loaded or saved.
            ad.setPositiveButton("Да", (dialog, which) -> {
                llMenu.setVisibility(View.VISIBLE);
                llCursor.setVisibility(View.GONE);
                dCanvas.pointIdx = 1000;
                dCanvas.mode = dCanvas.MODE_DEFAULT;
                dCanvas.fillCords(cordsStr);
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    public void run() {
                        dCanvas.drawPicture();
                        updSquarePerimeter();
                    }
                }, 100);
            });
            ad.setNegativeButton("Нет", (dialog, which) -> {
            });
            ad.setCancelable(true);
            ad.show();
        });

        btnUp = (ImageView) findViewById(R.id.btnUp);
        btnUp.setOnClickListener(view1 -> {
            // Up passes a negative y step, so the canvas y axis grows downward; the four arrows
            // move the selected corner by one unit each.
            dCanvas.pointMove(0, -1);
        });

        btnLeft = (ImageView) findViewById(R.id.btnLeft);
        btnLeft.setOnClickListener(view1 -> {
            dCanvas.pointMove(-1, 0);
        });

        btnRight = (ImageView) findViewById(R.id.btnRight);
        btnRight.setOnClickListener(view1 -> {
            dCanvas.pointMove(1, 0);
        });

        btnDown = (ImageView) findViewById(R.id.btnDown);
        btnDown.setOnClickListener(view1 -> {
            dCanvas.pointMove(0, 1);
        });

        btnAddPoint = (ImageView) findViewById(R.id.btnAddPoint);
        btnAddPoint.setOnClickListener(view1 -> {
            AlertDialog.Builder ad = new AlertDialog.Builder(this);
            ad.setTitle("Добавить угол?");
            // Corners are added or removed only after the user confirms in the dialog.
            ad.setPositiveButton("Да", (dialog, which) -> dCanvas.addPoint());
            ad.setNegativeButton("Нет", (dialog, which) -> {
            });
            ad.setCancelable(true);
            ad.show();
        });

        btnDeletePoint = (ImageView) findViewById(R.id.btnDeletePoint);
        btnDeletePoint.setOnClickListener(view1 -> {
            AlertDialog.Builder ad = new AlertDialog.Builder(this);
            ad.setTitle("Удалить угол?");
            ad.setPositiveButton("Да", (dialog, which) -> dCanvas.deletePoint());
            ad.setNegativeButton("Нет", (dialog, which) -> {
            });
            ad.setCancelable(true);
            ad.show();
        });

        btnCursorSave = (ImageView) findViewById(R.id.btnCursorSave);
        btnCursorSave.setOnClickListener(view -> {
            Log.v(g.LOG_TAG(), "-" + cordsStr);
            // Saving is ignored while no outline has been loaded or drawn.
            if (!cordsStr.equals("")) {
                AlertDialog.Builder ad = new AlertDialog.Builder(this);
                ad.setTitle("Сохранить чертеж?");
                ad.setPositiveButton("Да", (dialog, which) -> {
                    // cordsStr takes the canvas SVG before the write, so a later cancel restores
                    // this saved outline instead of the older one.
                    cordsStr = dCanvas.getSVG();
                    DbHelper dbHelper = new DbHelper(this);
                    SQLiteDatabase db = dbHelper.getWritableDatabase();
                    // Edited values go to the prorab columns, leaving svg, area and perimeter
                    // untouched; ver is set to -1 on every saved row.
                    db.execSQL("UPDATE spr_ceiling SET svg_prorab = ?, area_prorab = ?, perimeter_prorab = ?, ver = -1 WHERE id = ?", new String[]{cordsStr, g.doubleToString(dCanvas.square), g.doubleToString(dCanvas.perimeter), String.valueOf(ceilingId)});
                    // The condition only ever raises the status to 2, never lowers a higher one.
                    db.execSQL("UPDATE spr_ceiling SET status = 2, ver = -1 WHERE id = ? AND status < 2", new String[]{String.valueOf(ceilingId)});

                    // Counts this room's ceilings still below status 2; in a room of three
                    // ceilings where the other two are at 2, saving this one gives 0.
                    Cursor cur = db.rawQuery("SELECT COUNT(id) AS cnt FROM spr_ceiling WHERE room_id = ? AND status < 2", new String[]{String.valueOf(roomId)});
                    if (cur.moveToFirst()) {
                        int cnt = cur.getInt(cur.getColumnIndexOrThrow("cnt"));
                        if (cnt == 0) {
                            // Once no ceiling in the room is below 2, the room is raised to 50,
                            // again only if it is lower.
                            db.execSQL("UPDATE spr_room SET status = 50, ver = -1 WHERE id = ? AND status < 50", new String[]{String.valueOf(roomId)});
                        }
                    }
                    cur.close();


                    db.close();
                    dbHelper.close();
                    llMenu.setVisibility(View.VISIBLE);
                    llCursor.setVisibility(View.GONE);
                    dCanvas.pointIdx = 1000;
                    dCanvas.mode = dCanvas.MODE_DEFAULT;

                    // Re-reads the captions and cordsStr from the rows just written, so the canvas
                    // shows the stored svg_prorab.
                    fillInfo();
                    Handler handler = new Handler();
                    // RESULT_OK tells the calling screen that something was saved here.
                    setResult(RESULT_OK);
                    handler.postDelayed(new Runnable() {
                        public void run() {
                            dCanvas.drawPicture();
                            updSquarePerimeter();
                        }
                    }, 100);
                });
                ad.setNegativeButton("Нет", (dialog, which) -> {
                });
                ad.setCancelable(true);
                ad.show();
            }
        });

        btnManual = (Button) findViewById(R.id.btnManual);
        btnManual.setOnClickListener(view -> {
            Intent intent = new Intent(this, DrawManualActivity.class);
            intent.putExtra("ceilingId", ceilingId);
            startActivityForResult(intent, REQUEST_DRAW_MANUAL);
        });

        // With no stored outline, the manual drawing screen opens at once; its result arrives in
        // onActivityResult.
        if (cordsStr.equals("")) {
            btnManual.callOnClick();
        }
    }

    private void updSquarePerimeter() {
        tvPerimeter.setText(g.doubleToString(dCanvas.perimeter));
        tvSquare.setText(g.doubleToString(dCanvas.square));
    }

    /**
     * Opens its own helper and database for one read; captions, roomId and cordsStr are all taken
     * from the single joined row.
     */
    private void fillInfo() {
        DbHelper dbHelper = new DbHelper(this);
        SQLiteDatabase db = dbHelper.getReadableDatabase();

        // Inner joins drop the row if any referenced room, flat, floor, section, korpus or
        // construction is missing, and then nothing is filled.
        Cursor cur = db.rawQuery("SELECT sc.*, sr.typ, sr.number AS room_number, skv.number AS kv_number, sf.number AS floor_number, ss.number AS section_number, sk.caption AS korpus_caption, s_con.caption AS construction_caption  FROM spr_ceiling sc, spr_room sr, spr_kv skv, spr_floor sf, spr_section ss, spr_korpus sk, spr_construction s_con WHERE sc.id = ? AND sr.id = sc.room_id AND sk.id = sc.korpus_id AND skv.id = sc.kv_id AND sf.id = sc.floor_id AND ss.id = sc.section_id AND s_con.id = sc.construction_id", new String[]{String.valueOf(ceilingId)});

        if (cur.moveToFirst()) {
            roomId = cur.getInt(cur.getColumnIndexOrThrow("room_id"));
            tvCeilingId.setText("#" + cur.getString(cur.getColumnIndexOrThrow("id")));
            tvKorpus.setText(cur.getString(cur.getColumnIndexOrThrow("construction_caption")) + ", " + cur.getString(cur.getColumnIndexOrThrow("korpus_caption")) + ", Секция № " + cur.getString(cur.getColumnIndexOrThrow("section_number")) + ", этаж " + cur.getString(cur.getColumnIndexOrThrow("floor_number")));
            // typ is used as a position in the room_types string array to pick the room caption.
            tvSection.setText("Кв. " + cur.getString(cur.getColumnIndexOrThrow("kv_number")) + ", " + getResources().getStringArray(R.array.room_types)[cur.getInt(cur.getColumnIndexOrThrow("typ"))] + " " + cur.getString(cur.getColumnIndexOrThrow("room_number")));
            // A null or empty svg_prorab falls back to svg, so an edited outline always wins over
            // the original.
            cordsStr = !cur.isNull(cur.getColumnIndexOrThrow("svg_prorab")) ? cur.getString(cur.getColumnIndexOrThrow("svg_prorab")) : "";
            Log.v(g.LOG_TAG(), cordsStr);
            if (cordsStr.equals("")) {
                cordsStr = cur.getString(cur.getColumnIndexOrThrow("svg"));
            }
            if (!cordsStr.equals("")) {
                vEmpty.setVisibility(View.GONE);
            }
            dCanvas.fillCords(cordsStr);
        }

        cur.close();
        db.close();
        dbHelper.close();

        db.close();
        dbHelper.close();
    }


    @Override
    public void drawCallBackReturn(boolean res) {
        // Wrapped in runOnUiThread so the labels are set on the UI thread whichever thread the
        // canvas calls from.
        runOnUiThread(() -> updSquarePerimeter());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful result of the manual drawing request is handled; a cancelled one
        // leaves the screen unchanged.
        if (resultCode == RESULT_OK && requestCode == REQUEST_DRAW_MANUAL) {
            vEmpty.setVisibility(View.GONE);
            if (data == null) {
                throw new AssertionError();
            }
            // cordsStr is replaced only when the canvas accepts the returned string, so a rejected
            // result keeps the previous outline for cancel and save.
            if (dCanvas.fillCords(data.getExtras().getString("svg_str"))) {
                cordsStr = data.getExtras().getString("svg_str");
            }
            // Goes straight to move mode so the new outline can be adjusted and saved.
            btnMove.callOnClick();
        }
    }
}

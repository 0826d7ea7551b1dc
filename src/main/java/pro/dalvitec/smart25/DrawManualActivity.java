/*
 * Collects a closed outline of right-angled sides for one ceiling and returns it to the caller as
 * a text list of vertex coordinates. The header is filled from the database by ceiling id. The
 * user enters a side count, and prepareLL builds one input row per side; only one row is editable
 * at a time. A row's apply handler stores its length and turn into sides and unlocks the next row,
 * and its reset handler steps back one row. Once the last row is applied, Save appears; it walks
 * sides into points, shifts them and finishes with RESULT_OK and the "svg_str" extra, while Back
 * finishes with RESULT_CANCELED.
 */
package pro.dalvitec.smart25;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Dimension;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;

import pro.dalvitec.smart25.classes.Globals;
import pro.dalvitec.smart25.data.DbHelper;

public class DrawManualActivity extends AppCompatActivity {
    /**
     * Row id in spr_ceiling, used by fillInfo; it is the only state written to the saved-instance
     * bundle.
     */
    int ceilingId;
    TextView tvKorpus, tvSection;
    LinearLayout llSides;
    EditText etSides;
    Button btnApplySides, btnSave;
    ImageView btnBack;
    Globals g = Globals.getInstance();

    /**
     * Outline vertices, filled only by the Save handler just before the activity finishes.
     */
    ArrayList<DrawPoint> points = new ArrayList<>();
    /**
     * One entry per side row; index i matches child i of llSides, and prepareLL keeps the list
     * size equal to the row count.
     */
    ArrayList<DrawSide> sides = new ArrayList<>();
    /**
     * Spinner choices; position 0 ("90") and position 1 ("270") are stored as DrawSide.d.
     */
    ArrayList<String> spinnerArray =  new ArrayList<>();

    /**
     * l is the side length as typed; d is the spinner position of the turn taken before walking
     * this side.
     */
    private static class DrawSide {
        int l;
        int d;

        public DrawSide(int l, int d) {
            this.l = l;
            this.d = d;
        }
    }

    /**
     * Vertex coordinates in the same units as the side lengths.
     */
    private static class DrawPoint {
        int x;
        int y;

        public DrawPoint(int x, int y) {
            this.x = x;
            this.y = y;
        }
    }


    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        outState.putInt("ceilingId", ceilingId);
        super.onSaveInstanceState(outState);
    }


    @Override
    protected void onCreate (Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_draw_manual);

        spinnerArray.add("90");
        spinnerArray.add("270");

        // After recreation the id comes from the bundle; on first launch it is read as a long
        // extra and narrowed to int, so getExtras() must not be null then.
        if (savedInstanceState != null) {
            ceilingId = savedInstanceState.getInt("ceilingId");
        } else  ceilingId = (int) getIntent().getExtras().getLong("ceilingId");

        tvKorpus = (TextView) findViewById(R.id.tvKorpus);
        tvSection = (TextView) findViewById(R.id.tvSection);
        etSides = (EditText) findViewById(R.id.etSides);
        llSides = (LinearLayout) findViewById(R.id.llSides);

        btnBack = (ImageView) findViewById(R.id.btnBack);
        btnBack.setOnClickListener(v -> {
            setResult(RESULT_CANCELED);
            finish();
        });
        btnApplySides = (Button) findViewById(R.id.btnApplySides);
        btnApplySides.setOnClickListener(v -> {
            // cnt stays 0 when the text is empty or not a number, so bad input gets the under-4
            // message instead of an exception.
            int cnt = 0;
            try {
                cnt = Integer.parseInt(etSides.getText().toString(), 10);
            } catch (NumberFormatException ignored) {}

            if (cnt < 4) {
                Toast.makeText(this, "Число сторон не может быть меньше 4-ех", Toast.LENGTH_SHORT).show();
            } else prepareLL(cnt);
        });
        btnSave = (Button) findViewById(R.id.btnSave);
        // Stays hidden until the last side row has been applied.
        btnSave.setVisibility(View.GONE);
        btnSave.setOnClickListener(v -> {
            // sides only fills once a count of at least 4 has been applied, so a tap before that
            // does nothing.
            if (sides.size() >= 4) {
                points.add(new DrawPoint(0, 0));
                // corner_sum is the current heading in degrees, and starting at -90 makes a 90
                // turn on the first side give heading 0. Each step adds 90 or 270 and wraps at
                // 360, so the heading is always 0, 90, 180 or 270. Exactly one point is therefore
                // added per side, and points.get(i) is the start of side i.
                int corner_sum = -90;
                int min_x = 0;
                int min_y = 0;
                for (int i = 0; i < sides.size(); i++) {
                    Log.v(g.LOG_TAG(), String.valueOf(i));
                    corner_sum += (sides.get(i).d == 0 ? 90 : 270);
                    if (corner_sum >= 360) corner_sum -= 360;
                    // Heading 0 walks +x, 90 walks +y, 180 walks -x and 270 walks -y. Example:
                    // four sides of 100, all 90, give (0,0), (100,0), (100,100), (0,100), (0,0),
                    // so the last point matches the first and nothing more is added.
                    if (corner_sum == 0) points.add(new DrawPoint(points.get(i).x + sides.get(i).l, points.get(i).y));
                    if (corner_sum == 90) points.add(new DrawPoint(points.get(i).x, points.get(i).y + sides.get(i).l));
                    if (corner_sum == 180) points.add(new DrawPoint(points.get(i).x - sides.get(i).l, points.get(i).y));
                    if (corner_sum == 270) points.add(new DrawPoint(points.get(i).x, points.get(i).y - sides.get(i).l));
                    // Both minima start at 0, so they cover the origin as well as every new
                    // vertex.
                    min_x = Math.min(min_x, points.get(points.size() - 1).x);
                    min_y = Math.min(min_y, points.get(points.size() - 1).y);
                }
                // Замыкаем контур, если последняя точка не совпала с первой
                if (points.get(0).x != points.get(points.size() - 1).x || points.get(0).y != points.get(points.size() - 1).y)
                    points.add(new DrawPoint(points.get(0).x, points.get(0).y));
                // min_x and min_y are never positive, so each shift equals minus the minimum plus
                // 60 and moves the smallest coordinate to 60. Example: a first side of 200 with
                // turn 270 gives heading 180 and point (-200,0); x_diff is 260, so x becomes 260
                // and 60.
                int x_diff = Math.abs(-min_x) + 60;
                int y_diff = Math.abs(-min_y) + 60;
                // Built as nested arrays without spaces, e.g.
                // "[[60,60],[160,60],[160,160],[60,160],[60,60]]" for the square above.
                String svg_str = "[";
                for (int i = 0; i < points.size(); i++) {
                    points.get(i).x += x_diff;
                    points.get(i).y += y_diff;
                    svg_str += (i > 0 ? "," : "") + "[" + points.get(i).x + "," + points.get(i).y + "]";
                }
                svg_str += "]";
                Log.v(g.LOG_TAG(), svg_str);
                Intent intent = new Intent();
                intent.putExtra("svg_str", svg_str);
                setResult(RESULT_OK, intent);
                finish();
            }
        });
        // Runs after all views are bound because it writes into tvKorpus and tvSection.
        fillInfo();
    }


    /**
     * Rebuilds every row from scratch but keeps entries already in sides, so changing the count
     * keeps earlier lengths and turns. Callers pass cnt of at least 4.
     */
    private void prepareLL (int cnt) {
        llSides.removeAllViews();
        // Removes from the end only, so sides 0..cnt-1 keep their values; i only counts the
        // removals.
        if (sides.size() > cnt) {
            for (int i = sides.size() - 1; i >= cnt; i--) {
                Log.v(g.LOG_TAG(), "удаление эл. " + i);
                sides.remove(sides.size() - 1);
            }
        }
        if (sides.size() < cnt) {
            // New sides start with length 0 and spinner position 0 ("90").
            for (int i = sides.size(); i < cnt; i++) sides.add(new DrawSide(0, 0));
        }
        // Each row's children must stay in the order number, length, spinner, apply, reset
        // (indexes 0 to 4), since both click handlers and the focus code below look them up by
        // these indexes.
        for (int i = 0; i < cnt; i++) {
            LinearLayout llSide = new LinearLayout(this); // Контейнер для полей каждой стороны
            LinearLayout.LayoutParams lpSide = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
            );
            llSide.setLayoutParams(lpSide);
            // Weights 1 + 7 + 2 + 2 fill the 12 parts left after the spinner's fixed 120dp width.
            llSide.setWeightSum(12);
            llSide.setPadding(
                    (int) g.convertDpToPx(this, 0),
                    (int) g.convertDpToPx(this, 5),
                    (int) g.convertDpToPx(this, 0),
                    (int) g.convertDpToPx(this, 5)
            );
            llSide.setOrientation(LinearLayout.HORIZONTAL);
            llSides.addView(llSide);

            TextView tvNum = new TextView(this); // Номер стороны, отображаемый слева перед полем ввода
            LinearLayout.LayoutParams lpNum = new LinearLayout.LayoutParams(
                    0,
                    ViewGroup.LayoutParams.MATCH_PARENT
            );
            lpNum.weight = 1;
            tvNum.setLayoutParams(lpNum);
            tvNum.setText((i + 1) + ".");
            tvNum.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
            tvNum.setTextSize(Dimension.SP, 16f);
            lpNum.rightMargin = (int) g.convertDpToPx(this, 5);

            llSide.addView(tvNum);

            EditText etLength = new EditText(this); // Поле ввода длины стороны
            LinearLayout.LayoutParams lpLength = new LinearLayout.LayoutParams(
                    0,
                    ViewGroup.LayoutParams.WRAP_CONTENT
            );

            etLength.setBackground(getResources().getDrawable(R.drawable.rounded_borders));
            etLength.setLayoutParams(lpLength);
            etLength.setTextSize(Dimension.SP, 20f);
            etLength.setTextColor(getResources().getColor(R.color.dark, this.getTheme()));
            etLength.setInputType(InputType.TYPE_CLASS_NUMBER);
            etLength.setImeOptions(EditorInfo.IME_ACTION_DONE);
            etLength.setPadding(
                    (int) g.convertDpToPx(this, 10),
                    (int) g.convertDpToPx(this, 10),
                    (int) g.convertDpToPx(this, 10),
                    (int) g.convertDpToPx(this, 10)
            );
            lpLength.weight = 7;
            // Pre-filled from sides, so a rebuilt row shows the value entered before.
            etLength.setText(String.valueOf(sides.get(i).l));
            llSide.addView(etLength);
            etLength.setSelectAllOnFocus(true); // Выделено всё, когда в фокусе
            Spinner spDegree = new Spinner(this);
            LinearLayout.LayoutParams lpDegree = new LinearLayout.LayoutParams(
                    (int) g.convertDpToPx(this, 120),
                    ViewGroup.LayoutParams.MATCH_PARENT
            );
            lpDegree.leftMargin = (int) g.convertDpToPx(this, 10);
            spDegree.setLayoutParams(lpDegree);
            ArrayAdapter spinnerArrayAdapter = new ArrayAdapter(this, R.layout.spinner_list, spinnerArray);
            spinnerArrayAdapter.setDropDownViewResource(R.layout.spinner_list);
            spDegree.setAdapter(spinnerArrayAdapter);
            llSide.addView(spDegree);
            // The stored d is used directly as the spinner position.
            spDegree.setSelection(sides.get(i).d);

            ImageButton btnLengthApply = new ImageButton(this); // Кнопка записи длины стороны и направления в массив
            LinearLayout.LayoutParams lpLengthApply = new LinearLayout.LayoutParams(
                    0,
                    ViewGroup.LayoutParams.MATCH_PARENT
            );
            lpLengthApply.weight = 2;
            lpLengthApply.leftMargin = (int) g.convertDpToPx(this, 4);
            btnLengthApply.setLayoutParams(lpLengthApply);
            // Only the first row starts with the green and red backgrounds; the others use the
            // neutral one.
            btnLengthApply.setBackground(getResources().getDrawable(i == 0 ? R.drawable.green_btn : R.drawable.asphalt_btn, this.getTheme()));
            btnLengthApply.setImageDrawable(getResources().getDrawable(R.drawable.baseline_check_24));
            btnLengthApply.setPadding(
                    (int) g.convertDpToPx(this, 5),
                    (int) g.convertDpToPx(this, 5),
                    (int) g.convertDpToPx(this, 5),
                    (int) g.convertDpToPx(this, 5)
            );
            btnLengthApply.setColorFilter(ContextCompat.getColor(this, R.color.white), android.graphics.PorterDuff.Mode.SRC_IN);
            llSide.addView(btnLengthApply);
            btnLengthApply.setOnClickListener(new LengthApplyClick(i, 0));

            ImageButton btnLengthReset = new ImageButton(this); // Кнопка отмены введенных данных
            LinearLayout.LayoutParams lpLengthReset = new LinearLayout.LayoutParams(
                    0,
                    ViewGroup.LayoutParams.MATCH_PARENT
            );
            lpLengthReset.weight = 2;
            lpLengthReset.leftMargin = (int) g.convertDpToPx(this, 4);
            btnLengthReset.setLayoutParams(lpLengthReset);
            btnLengthReset.setBackground(getResources().getDrawable(i == 0 ? R.drawable.red_btn : R.drawable.asphalt_btn, this.getTheme()));
            btnLengthReset.setImageDrawable(getResources().getDrawable(R.drawable.baseline_clear_24));
            btnLengthReset.setColorFilter(ContextCompat.getColor(this, R.color.white), android.graphics.PorterDuff.Mode.SRC_IN);
            llSide.addView(btnLengthReset);
            btnLengthReset.setOnClickListener(new LengthCancelReset(i));
            // Rows after the first start locked, so entry always goes row by row from the first,
            // even when earlier values were kept.
            if (i > 0) {
                etLength.setEnabled(false);
                spDegree.setEnabled(false);
                btnLengthApply.setEnabled(false);
                btnLengthReset.setEnabled(false);
            }
        }
        // Focuses child 1 (the length field) of the first row.
        if (cnt > 0) {
            EditText etFirst = (EditText) ((LinearLayout) llSides.getChildAt(0)).getChildAt(1); // Получаем первое поле ввода
            etFirst.requestFocus();
        }

            // Hides Save when the last side is still 0, e.g. when the count grows from 4 to 6 and
            // zero sides are added. If the last side keeps a nonzero length, Save keeps its
            // current visibility.
            if (sides.get(sides.size() - 1).l == 0) btnSave.setVisibility(View.GONE);
    }

    /**
     * Apply handler for row idx; it commits that row into sides and hands editing to the following
     * row.
     */
    private class LengthApplyClick implements View.OnClickListener {
        int idx, inputId;

        public LengthApplyClick(int idx, int inputId) {
            this.idx = idx;
            this.inputId = inputId;
        }

        @Override
        public void onClick(View view) {
            // The row's widgets are reached through the button's parent row by fixed child
            // indexes.
            EditText et = (EditText) ((LinearLayout) view.getParent()).getChildAt(1);
            Spinner sp = (Spinner) ((LinearLayout) view.getParent()).getChildAt(2);
            ImageButton btn1 = (ImageButton) ((LinearLayout) view.getParent()).getChildAt(3);
            ImageButton btn2 = (ImageButton) ((LinearLayout) view.getParent()).getChildAt(4);
            // Parsing comes first, so empty or non-numeric text jumps to the catch before anything
            // is stored or locked. A length of 0 is accepted.
            try {
                sides.get(idx).l = Integer.parseInt(et.getText().toString(), 10);
                sides.get(idx).d = sp.getSelectedItemPosition();
                Log.v(g.LOG_TAG(), sides.get(idx).l + " " + sides.get(idx).d);
                et.setEnabled(false);
                sp.setEnabled(false);
                btn1.setEnabled(false);
                btn2.setEnabled(false);
                btn1.setBackground(getResources().getDrawable(R.drawable.asphalt_btn, getTheme()));
                btn2.setBackground(getResources().getDrawable(R.drawable.asphalt_btn, getTheme()));
                Log.v(g.LOG_TAG(), sides.size() + " " + idx + "1");
                // Unlocks the next row. After the last row it wraps to the first row and shows
                // Save, so every side can be edited again in order before saving.
                if (sides.size() > idx + 1) {
                    et = (EditText) ((LinearLayout) llSides.getChildAt(idx + 1)).getChildAt(1);
                    sp = (Spinner) ((LinearLayout) llSides.getChildAt(idx + 1)).getChildAt(2);
                    btn1 = (ImageButton) ((LinearLayout) llSides.getChildAt(idx + 1)).getChildAt(3);
                    btn2 = (ImageButton) ((LinearLayout) llSides.getChildAt(idx + 1)).getChildAt(4);

                } else {
                    et = (EditText) ((LinearLayout) llSides.getChildAt(0)).getChildAt(1);
                    sp = (Spinner) ((LinearLayout) llSides.getChildAt(0)).getChildAt(2);
                    btn1 = (ImageButton) ((LinearLayout) llSides.getChildAt(0)).getChildAt(3);
                    btn2 = (ImageButton) ((LinearLayout) llSides.getChildAt(0)).getChildAt(4);
                    btnSave.setVisibility(View.VISIBLE);
                }
                btn1.setBackground(getResources().getDrawable(R.drawable.green_btn));
                btn2.setBackground(getResources().getDrawable(R.drawable.red_btn));
                et.setEnabled(true);
                sp.setEnabled(true);
                btn1.setEnabled(true);
                btn2.setEnabled(true);
                et.requestFocus();
                // Opens the keyboard for the newly focused field.
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(et, InputMethodManager.SHOW_IMPLICIT);
            } catch (NumberFormatException e) {
                et.setText("0");
                et.requestFocus();
            }
        }
    }

    /**
     * Reset handler for row idx. It clears only the widgets, so the entry in sides keeps its last
     * applied value until apply is pressed again.
     */
    private class LengthCancelReset implements View.OnClickListener {
        int idx;

        public LengthCancelReset(int idx) {
            this.idx = idx;
        }

        @Override
        public void onClick(View view) {
            EditText et = (EditText) ((LinearLayout) view.getParent()).getChildAt(1);
            Spinner sp = (Spinner) ((LinearLayout) view.getParent()).getChildAt(2);
            ImageButton btn1 = (ImageButton) ((LinearLayout) view.getParent()).getChildAt(3);
            ImageButton btn2 = (ImageButton) ((LinearLayout) view.getParent()).getChildAt(4);
            et.setText("0");
            sp.setSelection(0);
            // Past the first row, it locks this row and unlocks the previous one, so editing moves
            // back one step; the first row just stays active.
            if (idx > 0) {
                et.setEnabled(false);
                sp.setEnabled(false);
                btn1.setEnabled(false);
                btn1.setBackground(getResources().getDrawable(R.drawable.asphalt_btn));
                btn2.setEnabled(false);
                btn2.setBackground(getResources().getDrawable(R.drawable.asphalt_btn));
                et = (EditText) ((LinearLayout) llSides.getChildAt(idx -1)).getChildAt(1);
                sp = (Spinner) ((LinearLayout) llSides.getChildAt(idx - 1)).getChildAt(2);
                btn1 = (ImageButton) ((LinearLayout) llSides.getChildAt(idx - 1)).getChildAt(3);
                btn2 = (ImageButton) ((LinearLayout) llSides.getChildAt(idx - 1)).getChildAt(4);
                btn1.setBackground(getResources().getDrawable(R.drawable.green_btn));
                btn2.setBackground(getResources().getDrawable(R.drawable.red_btn));
                et.setEnabled(true);
                sp.setEnabled(true);
                btn1.setEnabled(true);
                btn2.setEnabled(true);
            }
            // When idx > 0, et now points to the previous row's field, so focus and keyboard move
            // there.
            et.requestFocus();
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(et, InputMethodManager.SHOW_IMPLICIT);
        }
    }


    /**
     * Fills the two header lines with the construction, korpus, section, floor, flat and room of
     * the current ceiling.
     */
    private void fillInfo() {
        DbHelper dbHelper = new DbHelper(this);
        // The comma joins match each foreign id in spr_ceiling to its table, so a missing row in
        // any of them yields no result and the header keeps its layout text.
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        // Данные конкретного потолка
        String query = "SELECT sc.*," +
                " sr.typ, sr.number AS room_number," +
                " skv.number AS kv_number," +
                " sf.number AS floor_number," +
                " ss.number AS section_number," +
                " sk.caption AS korpus_caption," +
                " s_con.caption AS construction_caption " +
                " FROM spr_ceiling sc, spr_room sr, spr_kv skv, spr_floor sf," +
                " spr_section ss, spr_korpus sk, spr_construction s_con" +
                " WHERE sc.id = ?" +
                " AND sr.id = sc.room_id" +
                " AND sk.id = sc.korpus_id" +
                " AND skv.id = sc.kv_id" +
                " AND sf.id = sc.floor_id" +
                " AND ss.id = sc.section_id" +
                " AND s_con.id = sc.construction_id";
        // ceilingId is passed as a bound argument for the single placeholder.
        final Cursor room = db.rawQuery(
                query,
                new String[]{String.valueOf(ceilingId)}
        );
        if (room.moveToFirst()) {
            Log.v(g.LOG_TAG(), "ok");
            tvKorpus.setText(
                    room.getString(room.getColumnIndexOrThrow("construction_caption")) + ", " +
                            room.getString(room.getColumnIndexOrThrow("korpus_caption")) + ", " +
                            "Секция № " + room.getString(room.getColumnIndexOrThrow("section_number")) + ", " +
                            "этаж " + room.getString(room.getColumnIndexOrThrow("floor_number")));
            // typ is used as an index into the room_types string array, so it must be within that
            // array's bounds.
            tvSection.setText(
                    "Кв. " + room.getString(room.getColumnIndexOrThrow("kv_number")) + ", " +
                            getResources().getStringArray(R.array.room_types)[room.getInt(room.getColumnIndexOrThrow("typ"))] + " " +
                            room.getString(room.getColumnIndexOrThrow("room_number")));
        }
        // The cursor is closed before the database and helper, since it reads from that
        // connection.
        room.close();
        db.close();
        dbHelper.close();
        db.close();
        dbHelper.close();
    }

}

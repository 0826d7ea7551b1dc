/*
 * Lists gas items for the chosen construction in two sections, the user's own items and incoming
 * ones, and lets the user tick, apply, hand over, decline or cancel them through server calls.
 * Every server request goes through Api with this activity as the callback, and apiCallBackReturn
 * dispatches on the returned action. A get_gas_info reply rebuilds both lists, while each other
 * successful action clears a selection and calls getGasInfo again. The two selection lists hold
 * gas ids toggled by row taps and are read when the apply button or the transmit flow builds its
 * request. The construction spinner is filled from the local SQLite database, and its choice is
 * kept in shared preferences so curConstructionId survives restarts, while the shared Globals
 * singleton supplies the account token and caches the personnel list fetched with the first info
 * reply.
 */
package pro.dalvitec.smart25;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pro.dalvitec.smart25.classes.Api;
import pro.dalvitec.smart25.classes.Globals;
import pro.dalvitec.smart25.data.DbHelper;
import pro.dalvitec.smart25.viewGenerators.SpinnerConstruction;
import pro.dalvitec.smart25.viewGenerators.SpinnerConstructionAdapter;

public class GasActivity extends AppCompatActivity implements SwipeRefreshLayout.OnRefreshListener, Api.ApiCallback {

    /**
     * Shared singleton: this activity reads the account id and token from it, and fills its
     * personnel list once, which the transmit button also requires to be non-empty.
     */
    Globals g = Globals.getInstance();

    /**
     * Both containers end with a child that comes from the layout; every rebuild keeps that child
     * last and inserts rows before it.
     */
    LinearLayout llMyGas;
    LinearLayout llIncomingGas;
    Spinner spConstruction;

    /**
     * Gas ids ticked in the own list (only rows with status 500 can be ticked) and in the incoming
     * list. Order follows tap order, and an id appears at most once because a second tap removes
     * it.
     */
    ArrayList<Integer> selectedGas = new ArrayList<>();
    ArrayList<Integer> selectedIncomingGas = new ArrayList<>();


    /**
     * One dialog instance is reused for every request; getGasInfo and the reply handler check
     * isAdded, so a reload started while it is up reuses it instead of showing it twice.
     */
    WaitingDialogFragment waitingDialogFragment;

    SwipeRefreshLayout swipeRefreshLayout;
    /**
     * Zero means no construction chosen yet, and the apply button sends nothing while it is not
     * positive. Set from preferences in fillSpinner and again on each spinner selection.
     */
    Long curConstructionId = (long) 0;
    ImageView btnBack;
    ImageView btnGasIncomingApply;
    Button btnTransmit;
    TextView tvIncoming, tvMy;
    /**
     * Matched in onActivityResult to recognise the reply from the personnel picker.
     */
    private static final int REQUEST_PERSONAL = 100;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gas);

        tvIncoming = findViewById(R.id.tvIncoming);
        tvMy = findViewById(R.id.tvMy);

        // Both headers and both lists stay hidden until a reply shows they have rows.
        tvIncoming.setVisibility(View.GONE);
        tvMy.setVisibility(View.GONE);

        spConstruction = findViewById(R.id.spConstruction);
        // Runs first so curConstructionId is restored before any click can read it.
        fillSpinner();

        btnBack = findViewById(R.id.btnBack);
        btnBack.setOnClickListener(view -> finish());

        // Must exist before getGasInfo at the end of onCreate, which shows it.
        waitingDialogFragment = new WaitingDialogFragment();

        swipeRefreshLayout = findViewById(R.id.swipeRefreshLayout);
        swipeRefreshLayout.setOnRefreshListener(this);

        llIncomingGas = findViewById(R.id.llIncomingGas);
        llMyGas = findViewById(R.id.llMyGas);

        llIncomingGas.setVisibility(View.GONE);
        llMyGas.setVisibility(View.GONE);

        btnGasIncomingApply = findViewById(R.id.btnGasIncomingApply);
        btnGasIncomingApply.setOnClickListener(view -> {
            // Needs at least one ticked incoming row and a chosen construction; otherwise the tap
            // does nothing.
            if (selectedIncomingGas.size() > 0 && curConstructionId > 0) {


                JSONArray params = new JSONArray();

                try {

                    // Ids are joined with commas and no spaces, e.g. ticks on 12, then 7, then 30
                    // give "12,7,30".
                    StringBuilder gas_array = new StringBuilder();

                    for (int i = 0; i < selectedIncomingGas.size(); i++) {
                        if (i > 0)
                            gas_array.append(",");
                        gas_array.append(selectedIncomingGas.get(i));
                    }

                    // Each parameter is a {key, value} object appended to a JSON array, the shape
                    // every Api call in this class uses.
                    params.put(new JSONObject().put("key","ids").put("value",gas_array.toString()));
                    params.put(new JSONObject().put("key","construction_id").put("value",curConstructionId));

                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // Shown without an isAdded check; the reload that follows the reply finds it
                // already added and reuses it.
                waitingDialogFragment.show(getSupportFragmentManager(), "login");

                // The reply comes back to apiCallBackReturn with action prorab_apply_incoming_gas,
                // which clears the incoming selection and reloads.
                Api api = new Api(this, g.acc.token, "gas", "prorab_apply_incoming_gas",params, null, null);
                api.registerApiCallBack(this);
                api.execute();

            }

        });


        btnTransmit = findViewById(R.id.btnTransmit);

        btnTransmit.setOnClickListener(view -> {
            // Transmitting needs the personnel cache filled by the first info reply and at least
            // one ticked own row; the chosen person comes back in onActivityResult.
            if (g.personalList.size() > 0 && selectedGas.size()>0) {

                Intent intent = new Intent(this, SelectPersonalActivity.class);
                startActivityForResult(intent, REQUEST_PERSONAL);

            }

        });

        getGasInfo();

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == REQUEST_PERSONAL) {
            // A cancelled picker sends nothing and keeps the current selection.
            if (resultCode == RESULT_OK) {

                JSONArray params = new JSONArray();

                try {

                    // A missing result intent throws AssertionError, which the JSONException
                    // handler below does not catch.
                    if (data!=null) {
                        // The picker returns the chosen person's id as an int extra named id, sent
                        // here as driver_id.
                        params.put(new JSONObject().put("key","driver_id").put("value",data.getExtras().getInt("id")));

                        StringBuilder gas_array = new StringBuilder();


                        // Same comma join as the apply button, e.g. selectedGas [3, 8] gives
                        // "3,8".
                        for (int i = 0; i < selectedGas.size(); i++) {
                            if (i > 0)
                                gas_array.append(",");
                            gas_array.append(selectedGas.get(i));
                        }

                        params.put(new JSONObject().put("key","ids").put("value",gas_array.toString()));

                    } else {
                        throw new AssertionError();
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }

                waitingDialogFragment.show(getSupportFragmentManager(), "login");

                // The prorab_transmit reply branch clears selectedGas and reloads both lists.
                Api api = new Api(this, g.acc.token, "gas", "prorab_transmit",params, null, null);
                api.registerApiCallBack(this);
                api.execute();

            }
        }

    }

    @Override
    public void onRefresh() {
        // The swipe indicator stops at once; progress is shown by the waiting dialog that
        // getGasInfo opens instead.
        swipeRefreshLayout.setRefreshing(false);
        getGasInfo();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    private void getGasInfo() {


        // Skipped when the dialog is already up, which is the case for reloads started from the
        // reply handler after an action, since those branches leave the dialog open.
        if (!waitingDialogFragment.isAdded())
            waitingDialogFragment.show(getSupportFragmentManager(), "login");

        JSONArray params = new JSONArray();

        try {
            // return_personal carries the cached personnel count; the reply handler reads
            // personal_list only while that count is 0.
            params.put(new JSONObject().put("key","state").put("value","prorab"));
            params.put(new JSONObject().put("key","return_personal").put("value",g.personalList.size()));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        Api api = new Api(this, g.acc.token, "gas", "get_gas_info",params, null, null);

        api.registerApiCallBack(this);
        api.execute();

    }

    @Override
    public void apiCallBackReturn(JSONObject json) {


        // Stops the swipe indicator for every reply, success or error.
        swipeRefreshLayout.setRefreshing(false);
        Log.v(g.LOG_TAG(), json.toString());

        try {
            // A missing res, or any other missing key read below, throws JSONException, which is
            // rethrown unchecked at the end.
            int res = json.getInt("res");
            if (res == 200) {
                // A 200 reply without an action changes nothing here, and the dialog stays as it
                // is.
                if (!json.isNull("action")) {
                    if (json.getString("action").equals("get_gas_info")) {
                        // Only this branch closes the dialog; the action branches below leave it
                        // open, so the reload they trigger reuses it until its own reply arrives.
                        if (waitingDialogFragment.isAdded())
                            waitingDialogFragment.dismiss();

                        // Every row is rebuilt unticked, so both selections start empty again.
                        selectedGas.clear();
                        selectedIncomingGas.clear();
                        // Both lists are rebuilt from scratch; a reply missing either array
                        // throws, and the remaining steps are skipped.
                        fillMyGas(json.getJSONArray("my_gas_list"));
                        fillIncomingGas(json.getJSONArray("incoming_gas_list"));
                        // Personnel are added only while the cache is empty, so repeated refreshes
                        // do not add the same people again.
                        if (g.personalList.size()==0) {
                            JSONArray personLJson = json.getJSONArray("personal_list");
                            for (int i=0;i<personLJson.length();i++) {
                                JSONObject curPerson = personLJson.getJSONObject(i);
                                Globals.Person person = new Globals.Person();
                                person.id = curPerson.getInt("id");
                                person.soname = curPerson.getString("soname");
                                person.names = curPerson.getString("names");
                                g.personalList.add(person);
                            }
                        }

                    }
                    else if (json.get("action").equals("prorab_apply_incoming_gas")) {

                        // After a successful apply the ticked ids are dropped and both lists
                        // reloaded to show the new server state.
                        selectedIncomingGas.clear();
                        getGasInfo();

                    }
                    else if (json.get("action").equals("prorab_transmit")) {
                        // After a successful hand-over the ticked own ids are dropped and both
                        // lists reloaded.
                        selectedGas.clear();
                        getGasInfo();

                    }
                    else if (json.get("action").equals("prorab_decline")) {

                        // Decline works on one id from a long press; the incoming selection is
                        // cleared and both lists reloaded.
                        selectedIncomingGas.clear();
                        getGasInfo();

                    }
                    else if (json.get("action").equals("prorab_transmit_cancel")) {
                        // Clears the incoming selection even though the cancelled row is in the
                        // own list; the reload's reply then clears both lists again.
                        selectedIncomingGas.clear();
                        getGasInfo();
                    }
                }

            } else {
                if (waitingDialogFragment.isAdded())
                    waitingDialogFragment.dismiss();
                // Shows the server's error text, or a fixed fallback message when error is absent
                // or null.
                Toast.makeText(this, json.isNull("error") ? "Ошибка!" : json.getString("error"), Toast.LENGTH_SHORT).show();
            }
        } catch (
                JSONException e) {
            // Any malformed reply becomes an unchecked exception in the callback.
            throw new RuntimeException(e);
        }
    }

    private void fillIncomingGas(JSONArray arr) {

        // Removes every child but the last, which comes from the layout. With 4 children, indices
        // 0 to 2 go and index 3 stays; new rows are then inserted at getChildCount() - 1, so that
        // child stays at the end.
        llIncomingGas.removeViews(0, llIncomingGas.getChildCount() - 1);

        // Header and list are shown only when the array has rows.
        tvIncoming.setVisibility(arr.length()>0?View.VISIBLE:View.GONE);
        llIncomingGas.setVisibility(arr.length()>0?View.VISIBLE:View.GONE);

        try {
            for (int i = 0; i < arr.length(); i++) {

                JSONObject curGas = arr.getJSONObject(i);

                LinearLayout llRow = new LinearLayout(this);
                // -1 and -2 are MATCH_PARENT and WRAP_CONTENT: full width and the height of the
                // content.
                LinearLayout.LayoutParams lpRow = new LinearLayout.LayoutParams(-1, -2);
                llRow.setLayoutParams(lpRow);
                llRow.setBackground(getResources().getDrawable(R.drawable.asphalt_btn, this.getTheme()));
                llRow.setPadding((int) g.convertDpToPx(this, 10), (int) g.convertDpToPx(this, 1), (int) g.convertDpToPx(this, 1), (int) g.convertDpToPx(this, 1));
                // Changing the params object after setLayoutParams still takes effect, because the
                // row holds that same object and has not been laid out yet.
                lpRow.bottomMargin = (int) g.convertDpToPx(this, 5);

                // weightSum 12, together with the text container's weight 12, gives that container
                // all the width left after the marker, the number and the button.
                llRow.setWeightSum(12);

                // A long press offers to decline this row's gas id; the activity is passed as the
                // callback that receives the reply.
                llRow.setOnLongClickListener(new IncomingGasDeclineLongClick(this, curGas.getInt("gas_id"), this));

                llRow.setOrientation(LinearLayout.HORIZONTAL);
                llIncomingGas.addView(llRow, llIncomingGas.getChildCount() - 1);

                // The marker must stay child 0: IncomingGasClick reads getChildAt(0) as an
                // ImageView to swap its icon.
                ImageView ivMarker = new ImageView(this);
                LinearLayout.LayoutParams lpMarker = new LinearLayout.LayoutParams((int) g.convertDpToPx(this, 24), (int) g.convertDpToPx(this, 24));
                ivMarker.setLayoutParams(lpMarker);
                lpMarker.gravity = Gravity.CENTER_VERTICAL;
                lpMarker.rightMargin = (int) g.convertDpToPx(this, 10);

                // A tap toggles this id in selectedIncomingGas. Every row starts with an empty
                // box, matching the list that was cleared before the rebuild.
                llRow.setOnClickListener(new IncomingGasClick(this, llRow, curGas.getInt("gas_id")));
                ivMarker.setImageDrawable(getResources().getDrawable(R.drawable.outline_check_box_outline_blank_24, this.getTheme()));
                llRow.addView(ivMarker);

                TextView tvNumber = new TextView(this);
                LinearLayout.LayoutParams lpNumber = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                lpNumber.gravity = Gravity.CENTER_VERTICAL;
                tvNumber.setLayoutParams(lpNumber);
                lpNumber.rightMargin = (int) g.convertDpToPx(this, 10);
                tvNumber.setTextColor(getResources().getColor(R.color.orange, this.getTheme()));
                tvNumber.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
                tvNumber.setTypeface(Typeface.DEFAULT_BOLD);
                tvNumber.setText("№ " + curGas.getInt("gas_id"));
                llRow.addView(tvNumber);

                LinearLayout llContainer = new LinearLayout(this);

                LinearLayout.LayoutParams lpContainer = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT);
                lpContainer.gravity = Gravity.CENTER_VERTICAL;
                lpContainer.weight = 12;
                llContainer.setOrientation(LinearLayout.VERTICAL);
                llContainer.setLayoutParams(lpContainer);
                llRow.addView(llContainer);

                TextView tvCaption = new TextView(this);

                LinearLayout.LayoutParams lPCaption = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                lPCaption.gravity = Gravity.CENTER_VERTICAL;
                tvCaption.setLayoutParams(lPCaption);
                tvCaption.setTextColor(getResources().getColor(R.color.white, this.getTheme()));
                tvCaption.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                tvCaption.setText(curGas.getString("description"));
                llContainer.addView(tvCaption);

                TextView tvSN = new TextView(this);
                LinearLayout.LayoutParams lpSN = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                tvSN.setLayoutParams(lpSN);
                tvSN.setTextColor(getResources().getColor(R.color.gray, this.getTheme()));
                tvSN.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
                tvSN.setText(curGas.getString("sn"));
                llContainer.addView(tvSN);

                TextView tvFio = new TextView(this);
                LinearLayout.LayoutParams lpFio = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                tvFio.setLayoutParams(lpFio);
                tvFio.setTextColor(getResources().getColor(R.color.teal_200, this.getTheme()));
                tvFio.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
                tvFio.setText(curGas.getString("driver_fio"));
                llContainer.addView(tvFio);

                // The warning button opens GasDefActivity for this row's gas id.
                ImageButton btnDef = new ImageButton(this);
                LinearLayout.LayoutParams lpDef = new LinearLayout.LayoutParams((int) g.convertDpToPx(this, 40), (int) g.convertDpToPx(this, 60));
                btnDef.setLayoutParams(lpDef);
                btnDef.setBackground(getResources().getDrawable(R.drawable.black_btn, this.getTheme()));
                btnDef.setImageDrawable(getResources().getDrawable(R.drawable.ic_baseline_warning_amber_white_24, this.getTheme()));

                btnDef.setOnClickListener(new DefClick(this, curGas.getInt("gas_id")));

                llRow.addView(btnDef);


            }
        } catch (
                JSONException e) {
            throw new RuntimeException(e);
        }
    }

    private void fillMyGas(JSONArray arr) {

        // Same trailing-child rule as fillIncomingGas: all but the last child go, and rows are
        // inserted before it.
        llMyGas.removeViews(0, llMyGas.getChildCount() - 1);

        llMyGas.setVisibility(arr.length()>0?View.VISIBLE:View.GONE);
        tvMy.setVisibility(arr.length()>0?View.VISIBLE:View.GONE);

        try {
            for (int i = 0; i < arr.length(); i++) {

                JSONObject curGas = arr.getJSONObject(i);

                LinearLayout llRow = new LinearLayout(this);
                LinearLayout.LayoutParams lpRow = new LinearLayout.LayoutParams(-1, -2);
                llRow.setLayoutParams(lpRow);
                llRow.setBackground(getResources().getDrawable(R.drawable.asphalt_btn, this.getTheme()));
                llRow.setPadding((int) g.convertDpToPx(this, 10), (int) g.convertDpToPx(this, 1), (int) g.convertDpToPx(this, 1), (int) g.convertDpToPx(this, 1));
                lpRow.bottomMargin = (int) g.convertDpToPx(this, 5);

                llRow.setWeightSum(12);

                llRow.setOrientation(LinearLayout.HORIZONTAL);
                llMyGas.addView(llRow, llMyGas.getChildCount() - 1);

                ImageView ivMarker = new ImageView(this);
                LinearLayout.LayoutParams lpMarker = new LinearLayout.LayoutParams((int) g.convertDpToPx(this, 24), (int) g.convertDpToPx(this, 24));
                ivMarker.setLayoutParams(lpMarker);
                lpMarker.gravity = Gravity.CENTER_VERTICAL;
                lpMarker.rightMargin = (int) g.convertDpToPx(this, 10);

                // Only status 500 rows get a checkbox and a tap handler. Status 10 rows get a
                // green arrows icon and a long-press cancel. Any other status leaves the marker
                // without an image and the row without handlers.
                if (curGas.getInt("status") == 500) {

                    llRow.setOnClickListener(new MyGasClick(this, llRow, curGas.getInt("gas_id")));
                    ivMarker.setImageDrawable(getResources().getDrawable(R.drawable.outline_check_box_outline_blank_24, this.getTheme()));
                } else if (curGas.getInt("status") == 10) {
                    ivMarker.setImageDrawable(getResources().getDrawable(R.drawable.baseline_compare_arrows_24, this.getTheme()));
                    ivMarker.setColorFilter(getResources().getColor(R.color.green, this.getTheme()), PorterDuff.Mode.SRC_IN);
                    // The status 10 rows get no tap handler, so they can never enter selectedGas.
                    llRow.setOnLongClickListener(new TransmitCancelClick(this, curGas.getInt("gas_id"), this));
                }

                llRow.addView(ivMarker);

                TextView tvNumber = new TextView(this);
                LinearLayout.LayoutParams lpNumber = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                lpNumber.gravity = Gravity.CENTER_VERTICAL;
                tvNumber.setLayoutParams(lpNumber);
                lpNumber.rightMargin = (int) g.convertDpToPx(this, 10);
                tvNumber.setTextColor(getResources().getColor(R.color.orange, this.getTheme()));
                tvNumber.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
                tvNumber.setTypeface(Typeface.DEFAULT_BOLD);
                tvNumber.setText("№ " + curGas.getInt("gas_id"));
                llRow.addView(tvNumber);

                LinearLayout llContainer = new LinearLayout(this);

                LinearLayout.LayoutParams lpContainer = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT);
                lpContainer.gravity = Gravity.CENTER_VERTICAL;
                lpContainer.weight = 12;
                llContainer.setOrientation(LinearLayout.VERTICAL);
                llContainer.setLayoutParams(lpContainer);
                llRow.addView(llContainer);

                TextView tvCaption = new TextView(this);

                LinearLayout.LayoutParams lPCaption = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                lPCaption.gravity = Gravity.CENTER_VERTICAL;
                tvCaption.setLayoutParams(lPCaption);
                tvCaption.setTextColor(getResources().getColor(R.color.white, this.getTheme()));
                tvCaption.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                tvCaption.setText(curGas.getString("description"));
                llContainer.addView(tvCaption);

                TextView tvSN = new TextView(this);
                LinearLayout.LayoutParams lpSN = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                tvSN.setLayoutParams(lpSN);
                tvSN.setTextColor(getResources().getColor(R.color.gray, this.getTheme()));
                tvSN.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
                tvSN.setText(curGas.getString("sn"));
                llContainer.addView(tvSN);

                // Only status 10 rows show the driver line, so they are three text lines tall.
                if (curGas.getInt("status") == 10) {

                    TextView tvFio = new TextView(this);
                    LinearLayout.LayoutParams lpFio = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    tvFio.setLayoutParams(lpFio);
                    tvFio.setTextColor(getResources().getColor(R.color.teal_200, this.getTheme()));
                    tvFio.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
                    tvFio.setText(curGas.getString("driver_fio"));
                    llContainer.addView(tvFio);
                }

                ImageButton btnDef = new ImageButton(this);
                // The button height follows the row: 60dp for the three-line status 10 rows and
                // 40dp otherwise.
                LinearLayout.LayoutParams lpDef = new LinearLayout.LayoutParams((int) g.convertDpToPx(this, 40), (int) g.convertDpToPx(this, curGas.getInt("status") == 10 ? 60 : 40));
                btnDef.setLayoutParams(lpDef);
                btnDef.setBackground(getResources().getDrawable(R.drawable.blue_btn, this.getTheme()));
                btnDef.setImageDrawable(getResources().getDrawable(R.drawable.outline_info_24, this.getTheme()));
                // The info button opens GasInfoActivity for this row's gas id.
                btnDef.setOnClickListener(new InfoClick(this, curGas.getInt("gas_id")));
                llRow.addView(btnDef);


            }
        } catch (
                JSONException e) {
            throw new RuntimeException(e);
        }
    }

    private void fillSpinner() {

        DbHelper dbHelper = new DbHelper(this);
        SQLiteDatabase db = dbHelper.getReadableDatabase();


        List<SpinnerConstruction> constructionArray = new ArrayList<SpinnerConstruction>();
        // Constructions reachable through sections where the current account is prorab_id with
        // type 3. DISTINCT sc.* collapses a construction reached through several sections into one
        // entry.
        Cursor cur = db.rawQuery("SELECT DISTINCT sc.* FROM spr_contract_section_personal scsp, spr_section ss, spr_construction sc WHERE ss.id = scsp.section_id AND sc.id = ss.construction_id AND  scsp.prorab_id = ? AND scsp.type = 3",
                new String[]{String.valueOf(g.acc.id)});

        // getColumnIndexOrThrow throws if the id or caption column is missing from the result.
        while (cur.moveToNext()) {
            SpinnerConstruction c = new SpinnerConstruction();
            c.setId(cur.getInt(
                    cur.getColumnIndexOrThrow(
                            "id")));

            c.setCaption(cur.getString(
                    cur.getColumnIndexOrThrow(
                            "caption")));

            constructionArray.add(c);
        }
        cur.close();


        SpinnerConstructionAdapter adapter = new SpinnerConstructionAdapter(this, R.layout.spinner_caption, constructionArray);
        adapter.setDropDownViewResource(R.layout.spinner_list);

        spConstruction.setAdapter(adapter);

        // Each selection overwrites curConstructionId and stores it under curConstructionId in the
        // personal_data preferences, so the next launch restores it.
        spConstruction.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                SpinnerConstruction c = adapter.getItem(i);
                SharedPreferences sp = getApplicationContext().getSharedPreferences("personal_data", MODE_PRIVATE);
                SharedPreferences.Editor editor = sp.edit();
                curConstructionId = c.getId();
                editor.putLong("curConstructionId", curConstructionId);
                editor.apply();
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        SharedPreferences sp = getApplicationContext().getSharedPreferences("personal_data", MODE_PRIVATE);
        // Restores the saved id, falling back to the adapter's id at position 0 when nothing is
        // stored. The id is then passed to the adapter's getItemPosition to choose the spinner
        // position.
        curConstructionId = sp.getLong("curConstructionId", adapter.getItemId(0));
        spConstruction.setSelection(adapter.getItemPosition(curConstructionId));

        // Closed only after the cursor is closed and the adapter has its items.
        db.close();
        dbHelper.close();


    }


    /**
     * Tap handler for an incoming row: it toggles the gas id in selectedIncomingGas and flips the
     * row's first child between the empty and the ticked box icon.
     */
    public class IncomingGasClick implements View.OnClickListener {

        Context mContext;
        LinearLayout target;
        int id;

        public IncomingGasClick(Context context, LinearLayout target, int id) {
            this.mContext = context;
            this.target = target;
            this.id = id;
        }

        @Override
        public void onClick(View view) {
            ImageView iv = (ImageView) target.getChildAt(0);

            // remove(int) removes by position, so the loop finds the index first, and g_id == id
            // unboxes and compares values. E.g. with the list [5, 9], a tap on 9 gives idx 1 and
            // leaves [5].
            if (selectedIncomingGas.contains(id)) {
                int idx = -1;
                for (Integer g_id : selectedIncomingGas) {
                    idx++;
                    if (g_id == id) {
                        selectedIncomingGas.remove(idx);
                        break;
                    }
                }
                iv.setImageDrawable(mContext.getResources().getDrawable(R.drawable.outline_check_box_outline_blank_24, mContext.getTheme()));
            } else {
                selectedIncomingGas.add(id);
                iv.setImageDrawable(mContext.getResources().getDrawable(R.drawable.outline_check_box_24, mContext.getTheme()));
            }

        }
    }

    /**
     * Long-press handler for an incoming row. After the user confirms, it sends prorab_decline
     * with this single gas id, and the reply goes to callback, which is the activity.
     */
    public class IncomingGasDeclineLongClick implements View.OnLongClickListener {

        Context mContext;
        int id;
        Api.ApiCallback callback;

        public IncomingGasDeclineLongClick(Context context, int id, Api.ApiCallback callback) {
            this.mContext = context;
            this.id = id;
            this.callback = callback;
        }

        @Override
        public boolean onLongClick(View view) {

            AlertDialog.Builder ad = new AlertDialog.Builder(mContext);
            ad.setTitle("Отклонить?");
            ad.setPositiveButton("Да", (dialog, arg1) -> {
                JSONArray params = new JSONArray();

                try {
                    params.put(new JSONObject().put("key", "id").put("value", id));
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // waitingDialogFragment and getSupportFragmentManager belong to the enclosing
                // activity, which this inner class reaches directly.
                waitingDialogFragment.show(getSupportFragmentManager(), "login");

                Api api = new Api(mContext, g.acc.token, "gas", "prorab_decline", params, null, null);
                api.registerApiCallBack(callback);
                api.execute();
            });

            // Choosing the negative button only closes the dialog and sends nothing.
            ad.setNegativeButton("Нет", (dialog, arg1) -> {
            });

            ad.setCancelable(true);
            ad.show();

            // Returning true consumes the long press, so on release the row's click listener
            // does not run and its checkbox stays as it was.
            return true;
        }
    }


    /**
     * Tap handler for own rows with status 500: it toggles the gas id in selectedGas and flips the
     * row's first child between the empty and the ticked box icon.
     */
    public class MyGasClick implements View.OnClickListener {

        Context mContext;
        LinearLayout target;
        int id;

        public MyGasClick(Context context, LinearLayout target, int id) {
            this.mContext = context;
            this.target = target;
            this.id = id;
        }

        @Override
        public void onClick(View view) {


            ImageView iv = (ImageView) target.getChildAt(0);

            // Removal by position as in IncomingGasClick. E.g. with the list [4, 6, 11], a tap on
            // 6 gives idx 1 and leaves [4, 11].
            if (selectedGas.contains(id)) {
                int idx = -1;
                for (Integer g_id : selectedGas) {
                    idx++;
                    if (g_id == id) {
                        selectedGas.remove(idx);
                        break;
                    }
                }
                iv.setImageDrawable(mContext.getResources().getDrawable(R.drawable.outline_check_box_outline_blank_24, mContext.getTheme()));
            } else {
                selectedGas.add(id);
                iv.setImageDrawable(mContext.getResources().getDrawable(R.drawable.outline_check_box_24, mContext.getTheme()));
            }
        }
    }

    /**
     * Long-press handler on own rows with status 10. After the user confirms, it sends
     * prorab_transmit_cancel with the gas id as a long value, and the reply goes to callback.
     */
    private class TransmitCancelClick implements View.OnLongClickListener {

        Context mContext;
        long gasId;
        Api.ApiCallback callback;

        public TransmitCancelClick(Context context, long gasId, Api.ApiCallback callback) {
            this.mContext = context;
            this.gasId = gasId;
            this.callback = callback;
        }

        @Override
        public boolean onLongClick(View view) {

            AlertDialog.Builder ad = new AlertDialog.Builder(mContext);
            ad.setTitle("Отменить передачу?");
            ad.setPositiveButton("Да", (dialog, arg1) -> {
                JSONArray params = new JSONArray();

                try {
                    params.put(new JSONObject().put("key", "id").put("value", gasId));
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                waitingDialogFragment.show(getSupportFragmentManager(), "login");

                Api api = new Api(mContext, g.acc.token, "gas", "prorab_transmit_cancel", params, null, null);
                api.registerApiCallBack(callback);
                api.execute();
            });

            ad.setNegativeButton("Нет", (dialog, arg1) -> {
            });

            ad.setCancelable(true);
            ad.show();

            // Returns false, so the long press is not consumed; these rows have no tap handler, so
            // nothing else runs on release.
            return false;
        }
    }

    /**
     * Opens GasInfoActivity with the gas id stored as a long extra named gasId.
     */
    private class InfoClick implements View.OnClickListener {

        Context mContext;
        long gasId;

        public InfoClick(Context context, long gasId) {
            this.mContext = context;
            this.gasId = gasId;
        }

        @Override
        public void onClick(View view) {
            Intent intent = new Intent(mContext, GasInfoActivity.class);
            intent.putExtra("gasId", gasId);
            startActivity(intent);
        }

    }

    /**
     * Opens GasDefActivity. Here the id is narrowed to int before it goes into the gasId extra,
     * while InfoClick sends a long.
     */
    private class DefClick implements View.OnClickListener {

        Context mContext;
        long gasId;

        public DefClick(Context context, long gasId) {
            this.mContext = context;
            this.gasId = gasId;
        }

        @Override
        public void onClick(View view) {
            Intent intent = new Intent(mContext, GasDefActivity.class);
            intent.putExtra("gasId", (int) gasId);
            startActivity(intent);
        }

    }


}

/*
 * Lists a foreman's work requests for one construction section and lets the user create a new one.
 * The construction and section spinners come from local SQLite reference tables, limited to rows
 * where the account's id is prorab_id with type 3. Choosing a construction rebuilds the section
 * spinner. Choosing a section loads curSection and fetches that section's requests from the
 * server. Replies from both the list request and the create request arrive in apiCallBackReturn,
 * which branches on the "action" field. Tapping a request opens one of two detail screens, chosen
 * by its status.
 */
package pro.dalvitec.smart25;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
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
import pro.dalvitec.smart25.classes.Industry;
import pro.dalvitec.smart25.classes.Section;
import pro.dalvitec.smart25.data.DbHelper;
import pro.dalvitec.smart25.viewGenerators.IndustryBar;
import pro.dalvitec.smart25.viewGenerators.SpinnerConstruction;
import pro.dalvitec.smart25.viewGenerators.SpinnerConstructionAdapter;

@SuppressWarnings("FieldCanBeLocal")
public class IndustryActivity extends AppCompatActivity implements SwipeRefreshLayout.OnRefreshListener, Api.ApiCallback {
    Globals g = Globals.getInstance();
    WaitingDialogFragment waitingDialogFragment;

    /**
     * Holds the section currently chosen. getById fills it when a section is picked. Its id gates
     * the reload in onStart, and its constructionId, korpus_id and id are sent when a request is
     * created.
     */
    Section curSection = new Section(this);

    Button btnNewZav;
    LinearLayout llZavList;
    Spinner spConstruction;
    Spinner spSection;
    Spinner spTyp;
    SwipeRefreshLayout swipeRefreshLayout;
    ImageView btnBack;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_industry);
        swipeRefreshLayout = findViewById(R.id.swipeRefreshLayout);
        swipeRefreshLayout.setOnRefreshListener(this);
        spConstruction = findViewById(R.id.spConstruction);
        spSection = findViewById(R.id.spSection);
        waitingDialogFragment = new WaitingDialogFragment();
        llZavList = findViewById(R.id.llZavList);

        SpinnerConstructionAdapter spinnerConstructionAdapter;
        SQLiteDatabase db;
        Cursor cur;
        DbHelper dbHelper = new DbHelper(this);
        db = dbHelper.getReadableDatabase();

        //Составим список объектов
        List<SpinnerConstruction> constructionArray = new ArrayList<>();
        // Returns each construction that has at least one section where this account is prorab_id
        // with type 3. DISTINCT removes repeats when several contract rows point to the same
        // construction.
        cur = db.rawQuery("SELECT DISTINCT sc.* FROM spr_contract_section_personal scsp, spr_section ss, spr_construction sc WHERE ss.id = scsp.section_id AND sc.id = ss.construction_id AND  scsp.prorab_id = ? AND scsp.type = 3",
                new String[]{String.valueOf(g.acc.id)});
        while (cur.moveToNext()) {
            SpinnerConstruction spinnerConstruction = new SpinnerConstruction();
            spinnerConstruction.setId(cur.getInt(cur.getColumnIndexOrThrow("id")));
            spinnerConstruction.setCaption(cur.getString(cur.getColumnIndexOrThrow("caption")));
            constructionArray.add(spinnerConstruction);
        }
        cur.close();

        // The adapter is built here but attached to spConstruction only after the buttons are
        // wired, just before its selection listener is set.
        spinnerConstructionAdapter = new SpinnerConstructionAdapter(this, R.layout.spinner_caption, constructionArray);
        spinnerConstructionAdapter.setDropDownViewResource(R.layout.spinner_list);

        //Тип заявки
        spTyp = findViewById(R.id.spTyp);
        // Item positions in the zav_typ array map directly to the typ code sent with a new
        // request.
        ArrayAdapter<String> mArrayAdapter = new ArrayAdapter<>(this, R.layout.spinner_list,
                getResources().getStringArray(R.array.zav_typ));
        mArrayAdapter.setDropDownViewResource(R.layout.spinner_list);
        spTyp.setAdapter(mArrayAdapter);

        btnBack = findViewById(R.id.btnBack);
        btnBack.setOnClickListener(v -> finish());
        btnNewZav = findViewById(R.id.btnNewZav);
        btnNewZav.setOnClickListener(v -> {
            AlertDialog.Builder ad;
            ad = new AlertDialog.Builder(this);
            ad.setTitle("Создать заявку?");
            // On confirmation, sends the current section's construction, korpus and section ids
            // plus the chosen type as "create_zav". The waiting dialog stays open until
            // apiCallBackReturn handles the reply.
            ad.setPositiveButton("Да", (dialog, which) -> {
                JSONArray params = new JSONArray();
                try {
                    params.put(new JSONObject().put("key", "construction_id").put("value", curSection.constructionId));
                    params.put(new JSONObject().put("key", "korpus_id").put("value", curSection.korpus_id));
                    params.put(new JSONObject().put("key", "section_id").put("value", curSection.id));
                    // The type is the spinner position plus one: the first zav_typ entry sends 1
                    // and the third sends 3.
                    params.put(new JSONObject().put("key", "typ").put("value", spTyp.getSelectedItemPosition() + 1));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                waitingDialogFragment.show(getSupportFragmentManager(), "create_zav");
                Api api;
                api = new Api(this, g.acc.token,
                        "industry", "create_zav", params,
                        null, null);
                api.registerApiCallBack(this);   // callback
                api.execute();                   // асинхронная задача
            });
            // "Нет" does nothing beyond closing the dialog. Because the dialog is cancelable,
            // tapping outside it also closes it without creating a request.
            ad.setNegativeButton("Нет", (dialog, which) -> {
            });
            ad.setCancelable(true);
            ad.show();
        });
        spConstruction.setAdapter(spinnerConstructionAdapter);
        // Attaching the adapter selects position 0, and Spinner reports that selection to this
        // listener. The first construction's sections therefore load without a tap, and every
        // later choice rebuilds the section spinner.
        spConstruction.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                SpinnerConstruction construction = spinnerConstructionAdapter.getItem(position);
                selectConstruction(construction);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapter) {
            }
        });
        // Every construction row has been read into constructionArray before this point.
        // selectConstruction opens its own DbHelper, so closing this connection does not affect
        // it.
        db.close();
        dbHelper.close();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Skips the server request until a section has loaded successfully. Coming back from a
        // detail screen then refreshes the list for the section still selected.
        if (curSection.id > 0) {
            getZavList();
        }
    }

    /**
     * Fills spSection with the sections of the given construction where this account holds a
     * type-3 entry. Each section has a new selection listener bound to the adapter created in this
     * call.
     */
    void selectConstruction(SpinnerConstruction construction) {
        //Выберем секции, в которых у пользователя есть договор
        SQLiteDatabase db;
        Cursor cur;
        SpinnerConstructionAdapter spinnerConstructionAdapter;
        DbHelper dbHelper = new DbHelper(this);
        db = dbHelper.getReadableDatabase();
        List<SpinnerConstruction> sectionArray = new ArrayList<>();
        // Joins spr_korpus to get the korpus caption and sorts by that caption, then by section
        // number. Each item reads as the korpus caption, then " - Секция № ", then the number.
        cur = db.rawQuery("SELECT DISTINCT ss.*, sk.caption AS korpus_caption FROM spr_contract_section_personal scsp, spr_section ss, spr_korpus sk" +
                        " WHERE scsp.prorab_id = ? AND scsp.type = 3 AND ss.id = scsp.section_id AND ss.construction_id = ?" +
                        " AND sk.id = ss.korpus_id" +
                        " ORDER BY korpus_caption, ss.number",
                new String[]{String.valueOf(g.acc.id), String.valueOf(construction.getId())});
        while (cur.moveToNext()) {
            SpinnerConstruction spinnerConstruction = new SpinnerConstruction();
            spinnerConstruction.setId(cur.getInt(cur.getColumnIndexOrThrow("id")));
            spinnerConstruction.setCaption(cur.getString(cur.getColumnIndexOrThrow("korpus_caption")) + " - Секция № " + cur.getString(cur.getColumnIndexOrThrow("number")));
            sectionArray.add(spinnerConstruction);
        }
        spinnerConstructionAdapter = new SpinnerConstructionAdapter(this, R.layout.spinner_caption, sectionArray);
        spinnerConstructionAdapter.setDropDownViewResource(R.layout.spinner_list);
        spSection.setAdapter(spinnerConstructionAdapter);
        // The listener uses the adapter created in this call, so a position always maps to a
        // section of the chosen construction. The list is fetched only when getById reports that
        // curSection was loaded.
        spSection.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                SpinnerConstruction section = spinnerConstructionAdapter.getItem(position);
                if (curSection.getById(section.getId())) {
                    getZavList();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapter) {
            }
        });
        cur.close();
        db.close();
        dbHelper.close();
    }

    /**
     * Turns the swipe indicator on by code, so both onStart and a section choice show progress.
     * apiCallBackReturn turns it off for every reply.
     */
    private void getZavList() {
        swipeRefreshLayout.setRefreshing(true);
        JSONArray params = new JSONArray();
        try {
            params.put(new JSONObject().put("key", "section_id").put("value", curSection.id));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Api api;
        api = new Api(this, g.acc.token,
                "industry", "get_zav_list", params,
                null, null);
        api.registerApiCallBack(this);   // callback
        api.execute();                   // асинхронная задача
    }

    @Override
    public void onRefresh() {
        getZavList();
    }

    /**
     * Clears the list first, so repeated loads replace the rows. Entries that getByJSON rejects
     * are skipped. A JSON error in one entry is logged and the loop goes on with the next entry.
     */
    void fillZavList(JSONArray arr) {
        llZavList.removeAllViews();
        for (int i = 0; i < arr.length(); i++) {
            try {
                Industry zav = new Industry(this);
                if (zav.getByJSON(arr.getJSONObject(i))) {
                    IndustryBar industryBar = new IndustryBar(this, zav);
                    LinearLayout ll = industryBar.getView();
                    // A status of zero or below opens IndustryFullActivity through IndustryClick.
                    // A higher status opens IndustryFullViewActivity. Both pass the id under the
                    // "industryId" extra.
                    if (zav.status <= 0) {
                        ll.setOnClickListener(new IndustryClick(zav.id));
                    } else {
                        ll.setOnClickListener(v -> {
                            Intent intent = new Intent(this, IndustryFullViewActivity.class);
                            intent.putExtra("industryId", zav.id);
                            startActivity(intent);
                        });
                    }
                    llZavList.addView(ll);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void apiCallBackReturn(JSONObject json) {
        // Runs first for every reply, including create_zav, so the indicator never stays on after
        // a response.
        swipeRefreshLayout.setRefreshing(false);
        Log.v(g.LOG_TAG(), json.toString());
        if (waitingDialogFragment.isAdded()) {
            waitingDialogFragment.dismiss();
        }
        try {
            int res = json.getInt("res");
            if (res == 200) {
                if (!json.isNull("action")) {
                    // A successful create opens IndustryFullActivity directly with the industry_id
                    // from the reply. The list is not reloaded here; onStart reloads it when the
                    // user comes back.
                    if (json.getString("action").equals("create_zav")) {
                        Toast.makeText(this, "Новая заявка создана!", Toast.LENGTH_SHORT).show();
                        Intent intent = new Intent(this, IndustryFullActivity.class);
                        intent.putExtra("industryId", json.getLong("industry_id"));
                        startActivity(intent);
                    } else if (json.getString("action").equals("get_zav_list")) {
                        // A missing list makes getJSONArray throw JSONException, which is caught
                        // below, and the rows already shown stay on screen.
                        fillZavList(json.getJSONArray("list"));
                    }
                }
            } else {
                Toast.makeText(this,
                        !json.isNull("error") ? json.getString("error") : "Ошибка!",
                        Toast.LENGTH_SHORT).show();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Keeps the request id fixed when the row is built, so each click opens the request that row
     * shows, with the same "industryId" extra the status-above-zero path uses.
     */
    private class IndustryClick implements View.OnClickListener {
        long industryId;

        public IndustryClick(long industryId) {
            this.industryId = industryId;
        }

        @Override
        public void onClick(View v) {
            Intent intent = new Intent(IndustryActivity.this, IndustryFullActivity.class);
            intent.putExtra("industryId", industryId);
            startActivity(intent);
        }
    }

}

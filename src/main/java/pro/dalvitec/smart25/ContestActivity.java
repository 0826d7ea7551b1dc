/*
 * Lets the user view the current contest and assign a staff member to it. onCreate requests the
 * contest from the server and fills a spinner with active staff from the local spr_personal table.
 * Each server reply arrives in apiCallBackReturn, which tells replies apart by their "action"
 * field. A contest reply stores the contest id and shows either the picker panel (llNew) or the
 * chosen person (llSelected). A successful "select_personal" reply sends a new contest request, so
 * the screen switches to the chosen person. The select button depends on two fields filled by
 * separate paths: selectedPersonalId from the spinner listener and contest_wom_full_id from the
 * contest reply.
 */
package pro.dalvitec.smart25;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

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

public class ContestActivity
        extends AppCompatActivity
        implements Api.ApiCallback,
        SwipeRefreshLayout.OnRefreshListener {
    /**
     * Shared singleton that supplies the account token for every Api call and the log tag.
     */
    Globals g = Globals.getInstance();

    ImageView btnBack;
    Button btnSelect;
    Spinner spPersonal;
    LinearLayout llNew, llSelected;
    TextView tvContestCaption, tvPersonal;
    SwipeRefreshLayout swipeRefreshLayout;

    /**
     * Set by the spinner listener; while it stays 0 the select button does nothing.
     */
    long selectedPersonalId;
    /**
     * Id of the contest from the last successful contest reply; 0 until one arrives, so the button
     * does nothing before the contest has loaded.
     */
    int contest_wom_full_id = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contest);

            swipeRefreshLayout = findViewById(R.id.swipeRefreshLayout);
            swipeRefreshLayout.setOnRefreshListener(this);

            spPersonal = findViewById(R.id.spPersonal);
            llNew = findViewById(R.id.llNew);
            llSelected = findViewById(R.id.llSelected);
            tvContestCaption = findViewById(R.id.tvContestCaption);
            tvPersonal = findViewById(R.id.tvPersonal);

            btnBack = findViewById(R.id.btnBack);
            btnBack.setOnClickListener(v -> finish());

            btnSelect = findViewById(R.id.btnSelect);
            btnSelect.setOnClickListener(v -> {
                // Both ids must be positive, so taps before the spinner has a selection or before
                // the contest reply arrives send no request.
                if (selectedPersonalId > 0 && contest_wom_full_id > 0){
                    JSONArray params = new JSONArray();
                    try {
                        params.put(new JSONObject().put("key", "personal_id").put("value", selectedPersonalId));
                        params.put(new JSONObject().put("key", "contest_wom_full_id").put("value", contest_wom_full_id));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // The reply comes back to apiCallBackReturn with action "select_personal",
                    // which reloads the contest.
                    Api api = new Api(this, g.acc.token, "contest_wom", "select_personal", params, null, null);
                    api.registerApiCallBack(this);
                    api.execute();
                }
            });

            getContest();
            fillPersonal();
    }

    /**
     * Lists staff with status 0, sorted by surname and then by names, with "surname names" as each
     * caption. An empty table leaves the spinner empty and selectedPersonalId at 0.
     */
    public void fillPersonal(){
        DbHelper dh = new DbHelper(this);
        SQLiteDatabase db = dh.getReadableDatabase();
        List<SpinnerConstruction> constructionArray = new ArrayList<>();
        Cursor cur = db.rawQuery("SELECT id, soname, names FROM spr_personal WHERE status = 0 ORDER BY soname, names", new String[]{});

        while(cur.moveToNext()){
            SpinnerConstruction spinnerConstruction = new SpinnerConstruction();
            spinnerConstruction.setId(cur.getInt(cur.getColumnIndexOrThrow("id")));
            spinnerConstruction.setCaption(cur.getString(cur.getColumnIndexOrThrow("soname")) + " " + cur.getString(cur.getColumnIndexOrThrow("names")));
            constructionArray.add(spinnerConstruction);
        }
        cur.close();
        // The rows are already copied into SpinnerConstruction objects, so the database can be
        // closed before the adapter is built.
        db.close();
        dh.close();

        SpinnerConstructionAdapter adapter = new SpinnerConstructionAdapter(this, R.layout.spinner_caption, constructionArray);
        adapter.setDropDownViewResource(R.layout.spinner_list);
        spPersonal.setAdapter(adapter);
        spPersonal.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                // Maps the spinner position back to its item, so the stored value is the staff id
                // and not the list position.
                SpinnerConstruction construction = adapter.getItem(position);
                selectedPersonalId = construction.getId();
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapter) {

            }
        });
    }

    /**
     * Clears the caption and shows the refresh indicator until apiCallBackReturn answers. It runs
     * on start, on pull-to-refresh and after a successful selection.
     */
    public void getContest(){
        tvContestCaption.setText("");
        swipeRefreshLayout.setRefreshing(true);
        JSONArray params = new JSONArray();
        try {
            params.put(new JSONObject().put("key", "key").put("value", "value"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Api api = new Api(this, g.acc.token, "contest_wom", "get_contest_wom_by_personal", params, null, null);
        api.registerApiCallBack(this);
        api.execute();
    }

    @Override
    public void onRefresh() {
        getContest();
    }

    @Override
    public void apiCallBackReturn(JSONObject json) {
        // Stops the indicator for every reply, whichever action it answers.
        swipeRefreshLayout.setRefreshing(false);
        Log.v(g.LOG_TAG(), json.toString());
        try {
            int res = json.getInt("res");

            if (res == 200){
                if (json.getString("action").equals("select_personal")){
                    // Reloads the contest, which now reports a personal_id, so the selected panel
                    // is shown.
                    getContest();
                } else if (json.getString("action").equals("get_contest_wom_by_personal")){
                    // When there is no contest, both panels are hidden and only the message is
                    // shown.
                    if (json.isNull("contest")){
                        tvContestCaption.setText("Нет активных конкурсов!");
                        llNew.setVisibility(View.GONE);
                        llSelected.setVisibility(View.GONE);
                    } else {
                        JSONObject contest = json.getJSONObject("contest");
                        contest_wom_full_id = contest.getInt("id");
                        // The month number m starts at 1 while the resource array starts at 0, so
                        // m = 3 reads the third entry, followed by the year field y.
                        tvContestCaption.setText(getResources().getStringArray(R.array.month)[contest.getInt("m") - 1] + " " + contest.getString("y"));
                        // A contest without a personal_id still needs a choice, so the picker
                        // panel is shown; otherwise the assigned person is shown.
                        if (contest.isNull("personal_id")){
                            llNew.setVisibility(View.VISIBLE);
                            llSelected.setVisibility(View.GONE);
                        } else {
                            llSelected.setVisibility(View.VISIBLE);
                            llNew.setVisibility(View.GONE);

                            DbHelper dh = new DbHelper(this);
                            SQLiteDatabase db = dh.getReadableDatabase();
                            // The name is looked up in the local staff table by the server's
                            // personal_id; if no row matches, tvPersonal keeps its previous text.
                            Cursor cur_sfi = db.rawQuery("SELECT soname, names FROM spr_personal WHERE id = ?", new String[]{contest.getString("personal_id")});
                            if (cur_sfi.moveToFirst()) {
                                tvPersonal.setText(cur_sfi.getString(cur_sfi.getColumnIndexOrThrow("soname")) + " " + cur_sfi.getString(cur_sfi.getColumnIndexOrThrow("names")));
                            }
                            cur_sfi.close();
                            db.close();
                            dh.close();
                        }
                    }
                }
            } else {
                // Any res other than 200 shows the server's "error" text, or a generic fallback
                // when that field is null or absent.
                Toast.makeText(this, !json.isNull("error") ? json.getString("error") : "Ошибка!", Toast.LENGTH_SHORT).show();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}

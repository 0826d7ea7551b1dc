/*
 * Shows plan-versus-fact figures and the worker list for one contract. onCreate requires a nonzero
 * contractId extra and fills the header once from the local spr_contract table. It then asks the
 * server's "plan" module for "get_contract_plan_data"; pull-to-refresh repeats only that request.
 * apiCallBackReturn fills each metric only when its field is not null and colours it red or green
 * by a rule for that metric, then passes "personal_data" to fillWorkers. fillWorkers rebuilds the
 * worker rows with a heading at each group change, and tapping a row opens RatingActivity for that
 * worker.
 */
package pro.dalvitec.smart25;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pro.dalvitec.smart25.classes.Api;
import pro.dalvitec.smart25.classes.Globals;
import pro.dalvitec.smart25.data.DbHelper;

public class ContractPlanActivity
        extends AppCompatActivity
        implements SwipeRefreshLayout.OnRefreshListener,
        Api.ApiCallback{
    /**
     * Singleton that provides the account token, the log tag and the number and dp helpers used
     * below.
     */
    Globals g = Globals.getInstance();
    TextView tvSection, tvCaptions, tvDaysLeft,
            tvDeltaDays, tvDeltaDaysProgress, tvFact,
            tvPlan, tvDeltaPlan, tvTodayPlan, tvWorkers,
            tvResource, tvResourcePercent, tvDef;
    SwipeRefreshLayout swipeRefreshLayout;
    ImageView btnBack;
    LinearLayout llWorkers;

    /**
     * The contract whose data is shown; it comes from the intent and is sent as the contract_id
     * request parameter.
     */
    long contractId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contract_plan);

        // A missing "contractId" key gives the default 0, which takes the early exit below.
        contractId = getIntent().getExtras().getLong("contractId", 0);

        if (contractId == 0){
            Toast.makeText(this, "Договор не найден!", Toast.LENGTH_SHORT).show();
            finish();
            // The return stops onCreate here, so a finishing activity binds no views and sends no
            // request.
            return;
        }

        tvSection = findViewById(R.id.tvSection);
        tvCaptions = findViewById(R.id.tvCaptions);
        swipeRefreshLayout = findViewById(R.id.swipeRefreshLayout);
        swipeRefreshLayout.setOnRefreshListener(this);
        tvDaysLeft = findViewById(R.id.tvDaysLeft);
        tvDeltaDays = findViewById(R.id.tvDeltaDays);
        tvDeltaDaysProgress = findViewById(R.id.tvDeltaDaysProgress);
        tvFact = findViewById(R.id.tvFact);
        tvPlan = findViewById(R.id.tvPlan);
        tvDeltaPlan = findViewById(R.id.tvDeltaPlan);
        tvTodayPlan = findViewById(R.id.tvTodayPlan);
        tvWorkers = findViewById(R.id.tvWorkers);
        tvResource = findViewById(R.id.tvResource);
        tvResourcePercent = findViewById(R.id.tvResourcePercent);
        tvDef = findViewById(R.id.tvDef);
        llWorkers = findViewById(R.id.llWorkers);

        btnBack = findViewById(R.id.btnBack);
        btnBack.setOnClickListener(v -> finish());

        getContractInfo();
        getContractPlanData();
    }

    /**
     * Reads the contract caption and section/floor text from the local database. It runs once, so
     * a refresh does not update the header.
     */
    private void getContractInfo(){
        DbHelper dh = new DbHelper(this);
        SQLiteDatabase db = dh.getReadableDatabase();

        Cursor cur = db.rawQuery("SELECT" +
                    " scon.caption, scon.section_floor_info" +
                " FROM spr_contract scon" +
                " WHERE scon.id = ?", new String[]{String.valueOf(contractId)});
        if (cur.moveToFirst()){
            tvSection.setText(cur.getString(cur.getColumnIndexOrThrow("caption")));
            // The second line reads "<constructionCaption extra>, <section_floor_info>"; without
            // the extra it starts with ", ".
            tvCaptions.setText(getIntent().getExtras().getString("constructionCaption", "") + ", " + cur.getString(cur.getColumnIndexOrThrow("section_floor_info")));
        }
        cur.close();
        db.close();
        dh.close();
    }

    @Override
    public void onRefresh() {
        getContractPlanData();
    }

    @Override
    public void apiCallBackReturn(JSONObject json) {
        // Stops the indicator started in getContractPlanData for every reply.
        swipeRefreshLayout.setRefreshing(false);
        Log.v(g.LOG_TAG(), json.toString());
        try {
            int res = json.getInt("res");

            // A 400 shows the server error; any code other than 200 or 400 is dropped without a
            // message.
            if (res == 400) {
                Toast.makeText(getApplicationContext(), json.getString("error"), Toast.LENGTH_LONG).show();
            } else if (res == 200) {
                // A missing action becomes an empty string, so it matches no branch instead of
                // throwing.
                String action = json.isNull("action") ? "" : json.getString("action");

                if (action.equals("get_contract_plan_data")){
                    if (!json.isNull("data")){
                        JSONObject data = json.getJSONObject("data");

                        // Each half falls back to "?", so days_left 12 with a null work_days_left
                        // shows "12 / ?".
                        tvDaysLeft.setText((data.isNull("days_left") ? "?" : data.getString("days_left")) + " / " + (data.isNull("work_days_left") ? "?" : data.getString("work_days_left")));
                        if (!data.isNull("delta_days")){
                            // Only shown when delta_days is present.
                            tvDeltaDays.setText((data.getInt("delta_days") < 0 ? "" : "+") + data.getString("delta_days"));
                            // A positive delta is red; zero or negative is green.
                            tvDeltaDays.setBackgroundColor(getResources().getColor(data.getInt("delta_days") > 0 ? R.color.red : R.color.green, getTheme()));
                        }
                        if (!data.isNull("delta_days_progress")){
                            // Only values above zero get the up arrow and red; zero and negative
                            // values get the down arrow and green.
                            tvDeltaDaysProgress.setText((data.getDouble("delta_days_progress") > 0. ? "↑" : "↓") + g.doubleToString(data.getDouble("delta_days_progress")));
                            tvDeltaDaysProgress.setBackgroundColor(getResources().getColor(data.getDouble("delta_days_progress") > 0. ? R.color.red : R.color.green, getTheme()));
                        }
                        if (!data.isNull("fact_10") && !data.isNull("plan_10")){
                            tvFact.setText(g.doubleToString(data.getDouble("fact_10")));
                            tvPlan.setText(g.doubleToString(data.getDouble("plan_10")));
                            // Fact and plan share one colour: red when fact is below plan (for
                            // example 8 against 10), green when equal or above.
                            tvFact.setBackgroundColor(getResources().getColor(data.getDouble("fact_10") < data.getDouble("plan_10") ? R.color.red : R.color.green, getTheme()));
                            tvPlan.setBackgroundColor(getResources().getColor(data.getDouble("fact_10") < data.getDouble("plan_10") ? R.color.red : R.color.green, getTheme()));
                        }
                        if (!data.isNull("plan_progress")){
                            // Same arrow and colour rule as delta_days_progress: a value above
                            // zero shows the up arrow in red.
                            tvDeltaPlan.setText((data.getDouble("plan_progress") > 0 ? "↑" : "↓") + g.doubleToString(data.getDouble("plan_progress")));
                            tvDeltaPlan.setBackgroundColor(getResources().getColor(data.getDouble("plan_progress") > 0. ? R.color.red : R.color.green, getTheme()));
                        }
                        if (!data.isNull("today_plan")){
                            tvTodayPlan.setText(g.doubleToString(data.getDouble("today_plan")));
                        }
                        if (!data.isNull("workers")){
                            tvWorkers.setText(g.doubleToString(data.getDouble("workers")));
                        }
                        if (!data.isNull("resource")){
                            tvResource.setText(g.doubleToString(data.getDouble("resource")));
                        }
                        if (!data.isNull("resource_percent_10")){
                            tvResourcePercent.setText(g.doubleToString(data.getDouble("resource_percent_10")) + " %");
                            // Anything below 100 % is red, so 99.5 is red and 100 is green.
                            tvResourcePercent.setBackgroundColor(getResources().getColor(data.getDouble("resource_percent_10") < 100. ? R.color.red : R.color.green, getTheme()));
                        }
                        if (!data.isNull("def")){
                            tvDef.setText(data.getInt("def") + " чел.");
                            // Any positive def is red; zero or less is green. The number is shown
                            // with a fixed unit suffix.
                            tvDef.setBackgroundColor(getResources().getColor(data.getInt("def") > 0 ? R.color.red : R.color.green, getTheme()));
                        }
                        // personal_data is read from the top-level reply, not from data, but it is
                        // only processed when data is present.
                        if (!json.isNull("personal_data")){
                            fillWorkers(json.getJSONArray("personal_data"));
                        }
                    }
                }
            }
        } catch (Exception e){
            // This also catches the RuntimeException thrown by fillWorkers. One malformed worker
            // therefore stops the remaining rows without closing the screen, and rows already
            // added stay.
            e.printStackTrace();
        }
    }

    /**
     * Builds one row per worker: a name column that fills the free width, plus fixed rate (50 dp)
     * and hours (80 dp) columns. A heading is added whenever group_id differs from the previous
     * worker's, so group ids 5, 5, 7, 5 produce headings for 5, 7 and 5 again.
     */
    private void fillWorkers(JSONArray data){
        // Clears earlier rows, so a refresh replaces the list instead of adding to it.
        llWorkers.removeAllViews();

        // Because this starts at 0, the first worker always gets a heading unless its group_id is
        // 0.
        long cur_group_id = 0;

        for (int i = 0; i < data.length(); ++i) {
            try {
                JSONObject curWorker = data.getJSONObject(i);
                if (curWorker.getLong("group_id") != cur_group_id){
                    TextView tvGroup = new TextView(this);
                    LinearLayout.LayoutParams lpGroup = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    tvGroup.setLayoutParams(lpGroup);
                    tvGroup.setTextColor(getResources().getColor(R.color.orange, getTheme()));
                    tvGroup.setText(curWorker.getString("group_caption"));
                    llWorkers.addView(tvGroup);

                    cur_group_id = curWorker.getLong("group_id");
                }

                LinearLayout llWorker = new LinearLayout(this);
                LinearLayout.LayoutParams lpWroker = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                // With a weightSum of 12, and the name at weight 12 and width 0, the name takes
                // all the width left after the two fixed columns.
                llWorker.setWeightSum(12f);
                llWorker.setLayoutParams(lpWroker);
                // Changes the params object already attached to the row, so the margin applies at
                // the next layout.
                lpWroker.topMargin = (int) g.convertDpToPx(ContractPlanActivity.this, 10);
                llWorker.setPadding(
                        (int) g.convertDpToPx(ContractPlanActivity.this, 10),
                        (int) g.convertDpToPx(ContractPlanActivity.this, 5),
                        (int) g.convertDpToPx(ContractPlanActivity.this, 10),
                        (int) g.convertDpToPx(ContractPlanActivity.this, 5));
                llWorker.setBackground(getResources().getDrawable(R.drawable.asphalt_btn, getTheme()));
                // Each row gets its own listener, which holds that worker's personal_id.
                llWorker.setOnClickListener(new WorkerClick(ContractPlanActivity.this, curWorker.getLong("personal_id")));

                llWorkers.addView(llWorker);

                TextView tvFio = new TextView(this);
                LinearLayout.LayoutParams lpFio = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT);
                tvFio.setLayoutParams(lpFio);
                lpFio.weight = 12f;
                tvFio.setText(curWorker.getString("soname") + "\n" + curWorker.getString("names"));
                tvFio.setTextColor(getResources().getColor(R.color.white, getTheme()));
                tvFio.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                llWorker.addView(tvFio);

                JSONObject rate = new JSONObject();
                if (!curWorker.isNull("rate")){
                    rate = curWorker.getJSONObject("rate");
                } else {
                    rate.put("rate", 4.0).put("league", "E");
                }

                TextView tvRate = new TextView(this);
                LinearLayout.LayoutParams lpRate = new LinearLayout.LayoutParams((int) g.convertDpToPx(ContractPlanActivity.this, 50), LinearLayout.LayoutParams.WRAP_CONTENT);
                tvRate.setLayoutParams(lpRate);
                // The rate text is set only when the worker has a rate; otherwise the column stays
                // empty but keeps its width.
                if (!curWorker.isNull("rate")){
                    // Shows "<rate> <league>" and, on a second line, the league converted by
                    // g.leagueToHh with the "ч/ч" suffix.
                    tvRate.setText(g.doubleToString(rate.getDouble("rate")) + " " + rate.getString("league") + "\n" + g.leagueToHh(rate.getString("league")) + " ч/ч");
                }
                tvRate.setTextColor(getResources().getColor(R.color.white, getTheme()));
                tvRate.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
                tvRate.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
                llWorker.addView(tvRate);

                TextView tvFact = new TextView(this);
                LinearLayout.LayoutParams lpFact = new LinearLayout.LayoutParams((int) g.convertDpToPx(ContractPlanActivity.this, 80), LinearLayout.LayoutParams.WRAP_CONTENT);
                tvFact.setLayoutParams(lpFact);
                // hh_sum is required; if it is missing, the JSONException is rethrown below.
                tvFact.setText(g.doubleToString(curWorker.getDouble("hh_sum")));
                tvFact.setTextColor(getResources().getColor(R.color.white, getTheme()));
                lpFact.gravity = Gravity.CENTER_VERTICAL;
                tvFact.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
                tvFact.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_END);
                llWorker.addView(tvFact);
            } catch (JSONException e) {
                // Wrapping the exception in a RuntimeException ends the loop, and the catch in
                // apiCallBackReturn handles it.
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * Turns on the indicator that apiCallBackReturn turns off, then requests the figures for
     * contractId.
     */
    private void getContractPlanData(){
        swipeRefreshLayout.setRefreshing(true);
        JSONArray params = new JSONArray();
        try {
            params.put(new JSONObject().put("key", "contract_id").put("value", contractId));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Api api = new Api(this, g.acc.token, "plan", "get_contract_plan_data", params, null, null);
        api.registerApiCallBack(this);
        api.execute();
    }

    /**
     * Click handler for one row. As an inner class it calls the activity's startActivity, which
     * passes personalId to RatingActivity under "personalId".
     */
    private class WorkerClick implements View.OnClickListener {
        Context mContext;
        long personalId;
        public WorkerClick(Context mContext, long personalId){
            this.mContext = mContext;
            this.personalId = personalId;
        }
        @Override
        public void onClick(View view) {
            Intent intent = new Intent(mContext, RatingActivity.class);
            intent.putExtra("personalId", personalId);
            startActivity(intent);
        }
    }
}

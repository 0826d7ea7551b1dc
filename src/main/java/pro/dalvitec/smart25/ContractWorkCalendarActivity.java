/*
 * Shows, for one contract, a grid of each person's daily work over the 15 days before today, with
 * every cell coloured against that person's plan. The contract id and captions come from saved
 * state or the intent extras. onResume and pull-to-refresh both call getWorkCalendarData, which
 * renders from a per-contract, per-date cache file when it exists. Otherwise it asks the server
 * through Api, whose callback flattens the "list" object into an array, renders it with
 * fillCalendar and writes the cache. The days list is built once in onCreate and drives both the
 * header and every grid row, so columns stay aligned.
 */
package pro.dalvitec.smart25;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pro.dalvitec.smart25.classes.Api;
import pro.dalvitec.smart25.classes.Contract;
import pro.dalvitec.smart25.classes.Globals;

public class ContractWorkCalendarActivity extends AppCompatActivity implements Api.ApiCallback,
        SwipeRefreshLayout.OnRefreshListener{
    Globals g = Globals.getInstance();
    /**
     * Set in onCreate from the contract id and the current date formatted by g.sfD, so an activity
     * created on a different date looks for a different file.
     */
    private String FILE_NAME;

    Contract curContract = new Contract(this);
    String constructionCaption;
    String korpusCaption;
    /**
     * Filled in onCreate with 15 dates, newest first, from yesterday back to 15 days ago.
     */
    ArrayList<Date> days = new ArrayList<>();

    ImageView btnBack;
    TextView tvKorpus;
    TextView tvSection;
    SwipeRefreshLayout swipeRefreshLayout;
    LinearLayout llFIO;
    LinearLayout llHeadDays;
    LinearLayout llCalendar;

    /**
     * Saving the id and captions lets a recreated activity reload the contract through getById
     * without relying on the intent.
     */
    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putLong("contractId", curContract.id);
        outState.putString("constructionCaption", constructionCaption);
        outState.putString("korpusCaption", korpusCaption);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contract_work_calendar);

        // Saved state wins over intent extras, so after recreation the values saved above are
        // used.
        Bundle arguments = savedInstanceState != null ? savedInstanceState : getIntent().getExtras();
        // проверка на получение id
        long contractId = arguments.getLong("contractId", -1);
        constructionCaption = arguments.getString("constructionCaption", "");
        korpusCaption = arguments.getString("korpusCaption", "");
        // -1 is the marker for a missing id; the contract must also be found by getById.
        if ((contractId != -1) && curContract.getById(contractId)) {
            // ok
        } else {
            Toast.makeText(this, "Договор не найден!", Toast.LENGTH_SHORT).show();
            finish();
        }

        // For example, contract id 42 gives "contract_work_calendar_42_" followed by today's date
        // as formatted by g.sfD and ".tmp".
        FILE_NAME = "contract_work_calendar_"+curContract.id+"_"+ g.sfD.format(new Date())+".tmp";

        tvKorpus = findViewById(R.id.tvKorpus);
        tvKorpus.setText(curContract.caption);
        tvSection = findViewById(R.id.tvSection);
        tvSection.setText(constructionCaption+" "+curContract.sectionFloorInfo);
        swipeRefreshLayout = findViewById(R.id.swipeRefreshLayout);
        swipeRefreshLayout.setOnRefreshListener(this);
        llHeadDays = findViewById(R.id.llHeadDays);
        llFIO = findViewById(R.id.llFIO);
        llCalendar = findViewById(R.id.llCalendar);
        btnBack = findViewById(R.id.btnBack);
        btnBack.setOnClickListener(v->finish());
        findViewById(R.id.ivPlan).setOnClickListener(v -> startActivity(new Intent(this, ContractPlanActivity.class)
                .putExtra("contractId", curContract.id).putExtra("constructionCaption", constructionCaption)));

        // Minutes, seconds and the hour field are zeroed, then one day is subtracted, so the first
        // column is yesterday and today has no column.
        Calendar c = Calendar.getInstance();
        c.setTime(new Date());
        c.set(Calendar.MINUTE,0);
        c.set(Calendar.SECOND,0);
        c.set(Calendar.HOUR,0);
        c.add(Calendar.DAY_OF_MONTH,-1);
        days.add(c.getTime());

        // Fourteen more steps back give 15 dates in all; on the 20th of a month the columns run
        // from the 19th down to the 5th.
        for (int i = 1; i < 15; i++) {
            c.add(Calendar.DAY_OF_MONTH,-1);
            days.add(c.getTime());
        }
    }

    /**
     * Maps Calendar.DAY_OF_WEEK values, where 1 is Sunday and 7 is Saturday, to short Russian day
     * names; any other value gives an empty string.
     */
    private String dayOfWeekStr(int dow) {
        switch (dow) {
            case 1: return "ВС";
            case 2: return "ПН";
            case 3: return "ВТ";
            case 4: return "СР";
            case 5: return "ЧТ";
            case 6: return "ПТ";
            case 7: return "СБ";
            default: return "";
        }
    }

    /**
     * Runs every time the activity comes to the foreground, including on return from
     * ContractPlanActivity.
     */
    @Override
    protected void onResume() {
        super.onResume();
        getWorkCalendarData();
    }

    /**
     * Each array element is a person object with "fio", "plan" and an optional "days" object keyed
     * by dates formatted with g.sfD.
     */
    private void fillCalendar(JSONArray arr) {
        Log.v(g.LOG_TAG(),arr.toString());
        // Both containers are cleared first so that repeated calls from resume or refresh do not
        // stack duplicate columns.
        llHeadDays.removeAllViews();
        llCalendar.removeAllViews();
        Calendar c = Calendar.getInstance();

        for (Date d : days) {
            c.setTime(d);
            LinearLayout llDOW = new LinearLayout(this);
            LinearLayout.LayoutParams lpDOW = new LinearLayout.LayoutParams((int) g.convertDpToPx(this,60),ViewGroup.LayoutParams.MATCH_PARENT);
            llDOW.setOrientation(LinearLayout.VERTICAL);
            llDOW.setLayoutParams(lpDOW);
            llDOW.setGravity(Gravity.CENTER);
            // Sunday (value 1) columns get a red background with white text, and all other days
            // get white with dark text.
            llDOW.setBackgroundColor(getResources().getColor( c.get(Calendar.DAY_OF_WEEK) != 1 ? R.color.white : R.color.red,getTheme()));
            // The params object is already attached to the view, so changing its margin here still
            // applies at layout.
            lpDOW.rightMargin = (int) g.convertDpToPx(this,2);

            TextView tv = new TextView(this);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            tv.setLayoutParams(lp);
            tv.setTextColor(getResources().getColor(c.get(Calendar.DAY_OF_WEEK) != 1 ? R.color.dark : R.color.white,getTheme()));
            tv.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
            tv.setText(dayOfWeekStr(c.get(Calendar.DAY_OF_WEEK)));
            tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            llDOW.addView(tv);

            TextView tvDate = new TextView(this);
            LinearLayout.LayoutParams lpDate = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            tvDate.setLayoutParams(lpDate);
            tvDate.setTextColor(getResources().getColor(c.get(Calendar.DAY_OF_WEEK) != 1 ? R.color.dark : R.color.white,getTheme()));
            tvDate.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
            tvDate.setText(g.sfMdOut.format(c.getTime()));
            tvDate.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
            llDOW.addView(tvDate);
            llHeadDays.addView(llDOW);
        }

        // Keeps the first child of llFIO and removes only the rows added by earlier calls.
        if (llFIO.getChildCount() > 1) {
            llFIO.removeViews(1,llFIO.getChildCount()-1);
        }

        // A JSONException, for example a missing "fio" or "plan", stops rendering at that person,
        // and rows already added stay on screen.
        try {
            for (int i = 0; i < arr.length(); i++) {
                JSONObject curPersonal = arr.getJSONObject(i);

                LinearLayout llPersonal = new LinearLayout(this);
                // The 40dp height matches the 40dp grid cells, and both have a 2dp bottom margin,
                // so each name lines up with its row of cells.
                LinearLayout.LayoutParams lpPersonal = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, (int) g.convertDpToPx(this,40));
                llPersonal.setBackgroundColor(getResources().getColor(R.color.dark_violet,getTheme()));
                llPersonal.setLayoutParams(lpPersonal);
                llPersonal.setOrientation(LinearLayout.VERTICAL);
                llPersonal.setWeightSum(12);
                lpPersonal.bottomMargin = (int) g.convertDpToPx(this,2);
                llFIO.addView(llPersonal);

                TextView tvFIO = new TextView(this);
                LinearLayout.LayoutParams lpFIO = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, (int) g.convertDpToPx(this,20));
                tvFIO.setGravity(Gravity.CENTER_VERTICAL);
                tvFIO.setLayoutParams(lpFIO);
                tvFIO.setTextColor(getResources().getColor(R.color.white,getTheme()));
                tvFIO.setTextSize(TypedValue.COMPLEX_UNIT_SP,12);
                tvFIO.setText(curPersonal.getString("fio"));
                llPersonal.addView(tvFIO);

                TextView tvPlan = new TextView(this);
                ViewGroup.LayoutParams lpPlan = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, (int) g.convertDpToPx(this,14));
                tvPlan.setLayoutParams(lpPlan);
                tvPlan.setTextColor(getResources().getColor(R.color.orange_pressed,getTheme()));
                tvPlan.setTextSize(TypedValue.COMPLEX_UNIT_SP,12);
                tvPlan.setText(curPersonal.getString("plan")+" ч/ч");
                llPersonal.addView(tvPlan);

                // One horizontal row per person, added to llCalendar in the same order as the
                // names in llFIO.
                LinearLayout ll = new LinearLayout(this);
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,(int) g.convertDpToPx(this,40));
                ll.setLayoutParams(lp);
                lp.bottomMargin = (int) g.convertDpToPx(this,2);

                // Iterating the same days list as the header keeps cell i under header column i.
                for (Date d : days) {
                    c.setTime(d);
                    Log.v(g.LOG_TAG(),curPersonal.getString("fio")+" "+g.sfYmdOut.format(c.getTime())+" "+days.size());
                    TextView tvDone = new TextView(this);
                    LinearLayout.LayoutParams lpDone = new LinearLayout.LayoutParams((int) g.convertDpToPx(this,60),(int) g.convertDpToPx(this,40));
                    tvDone.setLayoutParams(lpDone);
                    lpDone.rightMargin = (int) g.convertDpToPx(this,2);
                    tvDone.setBackgroundColor(getResources().getColor(R.color.asphalt,getTheme()));
                    tvDone.setGravity(Gravity.CENTER);
                    tvDone.setTextSize(TypedValue.COMPLEX_UNIT_SP,16);
                    if (curPersonal.has("days")) {
                        JSONObject curDays = curPersonal.getJSONObject("days");
                        // A missing or null value for the date key shows "-".
                        tvDone.setText(!curDays.isNull(g.sfD.format(c.getTime())) ? g.doubleToString(curDays.getDouble(g.sfD.format(c.getTime()))) : "-");
                        if (!curDays.isNull(g.sfD.format(c.getTime()))) {
                            // Green when the day's value reaches the plan, red otherwise. With a
                            // plan of 8, a value of 8 is green and 7.5 is red; cells without a
                            // value keep the asphalt background.
                            tvDone.setBackgroundColor(getResources().getColor((curPersonal.getDouble("plan") <= curDays.getDouble(g.sfD.format(c.getTime())))? R.color.green : R.color.red,getTheme()));
                        }
                    } else {
                        // A person with no "days" object gets a dash in every column.
                        tvDone.setText("-");
                    }
                    ll.addView(tvDone);
                }
                llCalendar.addView(ll);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }


    }

    private void getWorkCalendarData() {
        File f = new File(getFilesDir()+"/"+FILE_NAME);
        // On a cache hit the grid is built from the file with no network call, and the spinner is
        // stopped.
        if (f.exists()) {
            Log.v(g.LOG_TAG(), "кэш найден!");
            swipeRefreshLayout.setRefreshing(false);
            FileInputStream fin = null;
            try {
                fin = openFileInput(FILE_NAME);
                // The whole file is read in one call sized by available(). It is decoded with the
                // default charset, the same one getBytes uses when the cache is written.
                byte[] bytes = new byte[fin.available()];
                fin.read(bytes);
                String text = new String(bytes);
                // показываем на UI
                fillCalendar(new JSONArray(text));
            } catch (IOException ex) {
                Toast.makeText(this, ex.getMessage(), Toast.LENGTH_SHORT).show();
            } catch (JSONException e) {
                e.printStackTrace();
                // When the cached text is not a valid array, the file is deleted and the method
                // recurses, which then takes the server branch. If the delete fails, nothing is
                // rendered.
                if (f.delete()) getWorkCalendarData();
            } finally {
                try {
                    if (fin != null)
                        fin.close();
                } catch (IOException ex) {
                    Toast.makeText(this, ex.getMessage(), Toast.LENGTH_SHORT).show();
                }
            }
        } else {
            // The spinner stays on until apiCallBackReturn turns it off.
            swipeRefreshLayout.setRefreshing(true);
            Log.v(g.LOG_TAG(), "кэш НЕ найден - запрос на сервер!");
            // Parameters are sent as an array of key/value objects; here the only one is
            // contract_id.
            JSONArray params = new JSONArray();
            try {
                params.put(new JSONObject()
                        .put("key", "contract_id")
                        .put("value", curContract.id)
                );
            } catch (JSONException e) {
                e.printStackTrace();
            }
            Api api = new Api(this, g.acc.token, "contract", "get_contract_work_calendar",
                    params, null, null);
            // Registering this activity means apiCallBackReturn receives the response.
            api.registerApiCallBack(this);
            api.execute();
        }
    }

    /**
     * Only res 200 is rendered. The values of the "list" object are collected into an array in key
     * iteration order, drawn, and then cached so later loads under the same FILE_NAME skip the
     * server.
     */
    @Override
    public void apiCallBackReturn(JSONObject json) {
        swipeRefreshLayout.setRefreshing(false);
        Log.v(g.LOG_TAG(),json.toString());
        try {
            int res = json.getInt("res");
            if (res == 200) {
                // A null or absent "list" leaves the screen unchanged and writes no cache.
                if (!json.isNull("list")) {
                    JSONArray arr = new JSONArray();
                    JSONObject list = json.getJSONObject("list");
                    for (Iterator<String> it = list.keys(); it.hasNext(); ) {
                        String key = it.next();
                        arr.put(list.get(key));
                    }
                    fillCalendar(arr);

                    FileOutputStream fos = null;
                    try {
                        String text = arr.toString();
                        // MODE_PRIVATE replaces any existing file with the same name.
                        fos = openFileOutput(FILE_NAME, MODE_PRIVATE);
                        fos.write(text.getBytes());
                    } catch(IOException ex) {
                        Toast.makeText(this, ex.getMessage(), Toast.LENGTH_SHORT).show();
                    } finally{
                        try{
                            if(fos!=null)
                                fos.close();
                        } catch(IOException ex){
                            Toast.makeText(this, ex.getMessage(), Toast.LENGTH_SHORT).show();
                        }
                    }
                }
            } else {
                // Shows the server's "error" text when present, otherwise a generic error message.
                Toast.makeText(this,!json.isNull("error") ? json.getString("error") : "Ошибка!",Toast.LENGTH_SHORT).show();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * When the cache file exists, a pull-to-refresh re-reads that file instead of calling the
     * server.
     */
    @Override
    public void onRefresh() {
        getWorkCalendarData();
    }
}

/*
 * Shows a calendar grid of one person's daily "hh" values, from 45 days ago through today. Weekly
 * sums are compared against a target. onCreate needs a non-negative "personalId" extra or it
 * closes the screen. getPersonalRatingData runs on start and on every swipe-to-refresh, sending
 * route "plan", action "get_personal_rating_data". apiCallBackReturn stops the spinner and, for a
 * matching 200 reply, passes the "list" object and "hh_plan" number to fillCalendar. fillCalendar
 * discards and rebuilds the whole grid each time.
 */
package pro.dalvitec.smart25;

import android.graphics.Typeface;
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

import androidx.appcompat.app.AppCompatActivity;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pro.dalvitec.smart25.classes.Api;
import pro.dalvitec.smart25.classes.Globals;

public class RatingActivity extends AppCompatActivity implements SwipeRefreshLayout.OnRefreshListener, Api.ApiCallback {
    Globals g = Globals.getInstance();
    SwipeRefreshLayout swipeRefreshLayout;
    /**
     * -1 marks "no person yet"; onCreate finishes unless a value of zero or more replaces it.
     */
    long personalId = -1;
    LinearLayout llRatingCalendar;
    TextView tvSigma;
    ImageView btnBack;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_rating);

        swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipeRefreshLayout);
        swipeRefreshLayout.setOnRefreshListener(this);

        llRatingCalendar = (LinearLayout) findViewById(R.id.llRatingCalendar);

        tvSigma = (TextView) findViewById(R.id.tvSigma);

        btnBack = (ImageView) findViewById(R.id.btnBack);

        btnBack.setOnClickListener(v->finish());

        Bundle extras = getIntent().getExtras();
        // finish() does not stop onCreate, so the return is needed to avoid reading the id and
        // starting a request.
        if(extras == null || !extras.containsKey("personalId")) {
            finish();
            return;
        }
        // getLong falls back to -1 when the stored value is not a long, and that value then leads
        // to finish().
        personalId = extras.getLong("personalId",-1);
        if(personalId >= 0){
            getPersonalRatingData();
        } else {
            finish();
        }
    }

    @Override
    public void onRefresh() {
        getPersonalRatingData();
    }

    /**
     * Produces year-month-day keys, which must match the key format of the "list" object looked up
     * in fillCalendar.
     */
    DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd");
    /**
     * Two-line cell label: the day number, then a line break and the standalone abbreviated month
     * name.
     */
    DateTimeFormatter formatterDayOfMonth = DateTimeFormatter.ofPattern("d\nLLL");
    DateTimeFormatter formatterDayOfWeek = DateTimeFormatter.ofPattern("d\nLLL");

    private void getPersonalRatingData(){
        swipeRefreshLayout.setRefreshing(true);
        JSONArray variables = new JSONArray();
        try {
            variables.put(new JSONObject().put("key","personal_id").put("value",personalId));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String route = "plan";
        String action = "get_personal_rating_data";
        Api api = new Api(this, g.acc.token, route, action, variables,null,null);
        api.registerApiCallBack(this);
        api.execute();
    }

    @Override
    public void apiCallBackReturn(JSONObject result) {
        swipeRefreshLayout.setRefreshing(false);
        Log.v(g.LOG_TAG(), result.toString());
        try {
            int res = result.getInt("res");
            // For a 400 reply, getString throws if "error" is absent; the broad catch below
            // swallows that, so no toast appears.
            if (res == 400) {
                Toast.makeText(getApplicationContext(), result.getString("error"), Toast.LENGTH_LONG).show();
            } else if (res == 200) {
                String action = (!result.isNull("action")) ? result.getString("action") : "";
                if (action.equals("get_personal_rating_data")) {
                    // A missing "list" or "hh_plan" throws here, and the catch leaves the previous
                    // grid on screen unchanged.
                    fillCalendar(result.getJSONObject("list"), result.getDouble("hh_plan"));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void fillCalendar(JSONObject hh, double plan){
        llRatingCalendar.removeAllViews();
        // The weekly target is six times the daily plan, e.g. a plan of 8 gives 48; the same
        // product decides the total colour further down.
        tvSigma.setText((g.doubleToString(plan*6)));
        // current is inclusive and end is exclusive, so 46 days are walked: 45 past days plus
        // today.
        LocalDate current = LocalDate.now().minusDays(45);
        LocalDate end = LocalDate.now().plusDays(1);

        // While curWeek is 0, days before the first Monday in the range are skipped, so every row
        // starts on a Monday.
        int curWeek = 0;
        double[] curWeekData = {0d,0d};
        // This first row is never added to the screen; it is replaced at the first Monday before
        // any cell is drawn.
        LinearLayout llWeek = new LinearLayout(this);
        while (current.isBefore(end)){
            // each week row: seven days plus a weekly total cell
            if(current.getDayOfWeek()== DayOfWeek.MONDAY){
                curWeek++;
                curWeekData = new double[] {0d,0d};
                llWeek = new LinearLayout(this);
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                llWeek.setLayoutParams(lp);
                // Eight equal shares: seven day cells plus the Sunday total cell, each with weight
                // 1.
                llWeek.setWeightSum(8);
                llRatingCalendar.addView(llWeek);
            }
            if(curWeek>0) {
                LinearLayout llDay = new LinearLayout(this);
                LinearLayout.LayoutParams lpDay = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT);
                lpDay.weight = 1;
                llDay.setLayoutParams(lpDay);
                llDay.setPadding((int) g.convertDpToPx(this, 1),
                        (int) g.convertDpToPx(this, 1),
                        (int) g.convertDpToPx(this, 1),
                        (int) g.convertDpToPx(this, 1));
                llWeek.addView(llDay);

                LinearLayout llContent = new LinearLayout(this);
                LinearLayout.LayoutParams lpContent = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) g.convertDpToPx(this, 70));
                llContent.setLayoutParams(lpContent);
                llContent.setOrientation(LinearLayout.VERTICAL);
                llContent.setPadding(0, 0, 0, (int) g.convertDpToPx(this, 5));
                llContent.setBackgroundColor(getResources().getColor(R.color.asphalt, getTheme()));
                llDay.addView(llContent);

                TextView tvDayOfMonth = new TextView(this);
                LinearLayout.LayoutParams lpDayOfMonth = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                tvDayOfMonth.setLayoutParams(lpDayOfMonth);
                tvDayOfMonth.setText((current.format(formatterDayOfMonth)));
                tvDayOfMonth.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
                tvDayOfMonth.setTextColor(getResources().getColor(R.color.white, getTheme()));
                llContent.addView(tvDayOfMonth);

                // Dates that are missing or null in the list keep the asphalt background and date
                // label only, and add nothing to the week's sum.
                if (!hh.isNull(current.format(formatter))) {
                    try {
                        // Green when the value reaches the daily plan, and always green on Sunday;
                        // otherwise red. With plan 8, a Wednesday value of 6 is red, while a
                        // Sunday value of 6 is green.
                        llContent.setBackgroundColor(getResources().getColor(hh.getDouble(current.format(formatter)) >= plan ? R.color.green : (current.getDayOfWeek() == DayOfWeek.SUNDAY) ? R.color.green : R.color.red, getTheme()));
                        curWeekData[0] = curWeekData[0] + hh.getDouble(current.format(formatter));
                        TextView tvHh = new TextView(this);
                        LinearLayout.LayoutParams lpHh = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                        tvHh.setLayoutParams(lpHh);
                        tvHh.setText(g.doubleToString(hh.getDouble(current.format(formatter))));
                        tvHh.setTextColor(getResources().getColor(R.color.white, getTheme()));
                        tvHh.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                        tvHh.setTypeface(Typeface.DEFAULT_BOLD);
                        tvHh.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
                        llContent.addView(tvHh);
                    } catch (JSONException e) {
                        // A non-numeric value aborts the whole fill. Rows and cells added up to
                        // this point stay on screen.
                        throw new RuntimeException(e);
                    }
                }

                // The total cell is added only after a Sunday, so a week still running up to today
                // shows no total.
                if(current.getDayOfWeek()==DayOfWeek.SUNDAY){
                    LinearLayout llSDay = new LinearLayout(this);
                    LinearLayout.LayoutParams lpSDay = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT);
                    lpSDay.weight = 1;
                    llSDay.setLayoutParams(lpSDay);
                    llSDay.setPadding((int) g.convertDpToPx(this, 1),
                            (int) g.convertDpToPx(this, 1),
                            (int) g.convertDpToPx(this, 1),
                            (int) g.convertDpToPx(this, 1));
                    llWeek.addView(llSDay);

                    LinearLayout llSContent = new LinearLayout(this);
                    LinearLayout.LayoutParams lpSContent = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) g.convertDpToPx(this, 70));
                    llSContent.setLayoutParams(lpSContent);
                    llSContent.setOrientation(LinearLayout.VERTICAL);
                    llSContent.setPadding(0, 0, 0, (int) g.convertDpToPx(this, 5));
                    llSContent.setBackgroundColor(getResources().getColor(R.color.dark_violet, getTheme()));
                    llSDay.addView(llSContent);

                    TextView tvItogo = new TextView(this);
                    LinearLayout.LayoutParams lpItogo = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) g.convertDpToPx(this, 70));
                    tvItogo.setLayoutParams(lpItogo);

                    tvItogo.setGravity(Gravity.CENTER_VERTICAL);
                    lpItogo.gravity=Gravity.CENTER;
                    tvItogo.setPadding(0, (int) g.convertDpToPx(this, 5),0,(int) g.convertDpToPx(this, 5));
                    // The total sums only days that had values. Since 310 compares it to the
                    // six-day target, e.g. plan 8, a total of 50 turns green and 47 stays red.
                    tvItogo.setText(g.doubleToString(curWeekData[0]));
                    tvItogo.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
                    tvItogo.setTextColor(getResources().getColor(R.color.red, getTheme()));
                    llSContent.addView(tvItogo);
                    if(plan*6<=curWeekData[0]){
                        tvItogo.setTextColor(getResources().getColor(R.color.green, getTheme()));
                    }
                }

            }
            // Moves on one day; the loop ends once current reaches tomorrow.
            current = current.plusDays(1);
        }

    }

}

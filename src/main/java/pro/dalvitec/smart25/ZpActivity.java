/*
 * Loads entries through Api using the token in g.acc, groups them into half-month periods and
 * draws one row of totals per period into llZp. onCreate wires the views and starts the first
 * load. getZp shows the refresh spinner and starts the request. apiCallBackReturn stops the
 * spinner, rebuilds periods from the response list through pushZp, then calls fillZp to redraw.
 * Pull-to-refresh repeats the same path through onRefresh, and periods, the only state these steps
 * share, is replaced only on a successful response that carries a list.
 */
package pro.dalvitec.smart25;

import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pro.dalvitec.smart25.classes.Api;
import pro.dalvitec.smart25.classes.Globals;

public class ZpActivity extends AppCompatActivity implements Api.ApiCallback, SwipeRefreshLayout.OnRefreshListener {

    Globals g = Globals.getInstance();
    ImageView btnBack;
    SwipeRefreshLayout swipeRefreshLayout;
    LinearLayout llZp;
    /**
     * Periods keep the order in which their first entry arrives in the response; nothing sorts
     * them.
     */
    List<ZpPeriod> periods = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_zp);

        llZp = findViewById(R.id.llZp);
        swipeRefreshLayout = findViewById(R.id.swipeRefreshLayout);
        swipeRefreshLayout.setOnRefreshListener(this);

        btnBack = findViewById(R.id.btnBack);
        btnBack.setOnClickListener(v -> finish());

        getZp();
    }

    private void getZp() {
        // The spinner is switched off at the start of apiCallBackReturn, whatever the result.
        swipeRefreshLayout.setRefreshing(true);
        JSONArray params = new JSONArray();
        try {
            // Api turns each key/value object into one form field, so this sends a single field
            // named tmp with an empty value.
            params.put(new JSONObject().put("key", "tmp").put("value", ""));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Both file arguments are null, so the request carries only the form fields; the callback
        // is registered before execute because Api calls it unchecked.
        Api api = new Api(this, g.acc.token, "zp", "get_zp_by_personal", params, null, null);
        api.registerApiCallBack(this);
        api.execute();
    }

    @Override
    public void apiCallBackReturn(JSONObject json) {
        // Runs on the main thread after Api finishes; Api reports network and parse failures as
        // res 400 or 600, which land in the toast branch below.
        swipeRefreshLayout.setRefreshing(false);
        Log.v(g.LOG_TAG(), json.toString());
        try {
            int res = json.getInt("res");
            String action = "";
            // Without an action the response is ignored even when res is 200.
            if(!json.isNull("action")) action = json.getString("action");

            if(res == 200) {
                if(action.equals("get_zp_by_personal")) {
                    if(!json.isNull("list")) {
                        // Cleared only here, so a res 200 reply without a list keeps the previous
                        // periods and rows on screen.
                        periods.clear();
                        JSONArray list = json.getJSONArray("list");
                        for(int i = 0; i < list.length(); i++){
                            JSONObject curRow = list.getJSONObject(i);
                            // A row counts as paid out when dt_payout is not null. A dt that
                            // g.sfDt cannot parse, or a missing field, throws into the catch
                            // below, leaving periods partly rebuilt and the screen not redrawn.
                            pushZp(g.sfDt.parse(curRow.getString("dt")), curRow.getDouble("cost"), !curRow.isNull("dt_payout"), curRow.getInt("typ"));
                        }
                        Log.v(g.LOG_TAG(), "periods: " + periods.size());
                        fillZp();
                    }
                }
            } else {
                // Shows the server's error text if present, otherwise a generic message.
                Toast.makeText(this, !json.isNull("error") ? json.getString("error") : "Ошибка!", Toast.LENGTH_SHORT).show();
            }

        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(this, "Ошибка!", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onRefresh() {
        getZp();
    }

    // Groups entries into half-month periods (1st-15th and 16th-end of month)
    private void pushZp(Date dt, double cost, boolean isPayout, int typ){
        // Linear search; the first period whose inclusive range holds dt takes the entry. Only typ
        // 1 adds cost to sum, and to payout when paid; other types only make sure a period exists.
        // Example: typ 1 cost 100 paid on day 3, then typ 1 cost 50 unpaid on day 10 of the same
        // month, give one period 1–15 with sum 150 and payout 100.
        for(ZpPeriod zpp : periods){
            if(!dt.after(zpp.dtTo) && !dt.before(zpp.dtFrom)){
                if(typ == 1){
                    zpp.sum += cost;
                    zpp.payout += (isPayout ? cost : 0);
                }
                return;
            }
        }

        // The calendar uses the device's default time zone, so period bounds are local days.
        Calendar cal = Calendar.getInstance();
        cal.setTime(dt);

        Date dtFrom, dtTo;

        // Days 1–15 form the first half and 16 onward the second; day 20 of a 28-day month gives
        // 16th 00:00:00.000 to 28th 23:59:59.999.
        if(cal.get(Calendar.DATE) <= 15) {
            cal.set(Calendar.DATE, cal.getActualMinimum(Calendar.DATE));
            cal.set(Calendar.HOUR_OF_DAY, 0);
            cal.clear(Calendar.MINUTE);
            cal.clear(Calendar.SECOND);
            cal.clear(Calendar.MILLISECOND);
            dtFrom = cal.getTime();
            cal.set(Calendar.DATE, 15);
            // Setting each field to its maximum makes dtTo the last millisecond of day 15, so the
            // inclusive checks above cover the whole day.
            cal.set(Calendar.HOUR_OF_DAY, cal.getActualMaximum(Calendar.HOUR_OF_DAY));
            cal.set(Calendar.MINUTE, cal.getActualMaximum(Calendar.MINUTE));
            cal.set(Calendar.SECOND, cal.getActualMaximum(Calendar.SECOND));
            cal.set(Calendar.MILLISECOND, cal.getActualMaximum(Calendar.MILLISECOND));
            dtTo = cal.getTime();

        } else {
            cal.set(Calendar.DATE, 16);
            cal.set(Calendar.HOUR_OF_DAY, 0);
            cal.clear(Calendar.MINUTE);
            cal.clear(Calendar.SECOND);
            cal.clear(Calendar.MILLISECOND);
            dtFrom = cal.getTime();
            // getActualMaximum gives this month's length, 28 to 31, so short months end on their
            // real last day.
            cal.set(Calendar.DATE, cal.getActualMaximum(Calendar.DATE));
            cal.set(Calendar.HOUR_OF_DAY, cal.getActualMaximum(Calendar.HOUR_OF_DAY));
            cal.set(Calendar.MINUTE, cal.getActualMaximum(Calendar.MINUTE));
            cal.set(Calendar.SECOND, cal.getActualMaximum(Calendar.SECOND));
            cal.set(Calendar.MILLISECOND, cal.getActualMaximum(Calendar.MILLISECOND));
            dtTo = cal.getTime();

        }

        // A first entry that is not typ 1 still creates a period with zero totals, which fillZp
        // shows as a row.
        periods.add(new ZpPeriod(dtFrom, dtTo, (typ == 1 ? cost : 0),  (typ == 1 && isPayout ? cost : 0)));

    }

    /**
     * Date range and totals of one half-month; pushZp writes only sum and payout.
     */
    private static class ZpPeriod {
        public ZpPeriod(Date dtFrom, Date dtTo, double sum, double payout) {
            this.dtFrom = dtFrom;
            this.dtTo = dtTo;
            this.sum = sum;
            this.payout = payout;
        }

        Date dtFrom, dtTo;
        double sum;
        double payout;
        double plus_sum;
        double minus_sum;
        double hold_sum;
        double hold_payout;
    }


    /**
     * Rebuilds every row: a horizontal LinearLayout with weightSum 18 split into three weight-6
     * columns (date range, sum, payout), followed by a 1 dp gray separator.
     */
    void fillZp(){
        llZp.removeAllViews();
        for(ZpPeriod zp : periods) {
            LinearLayout ll = new LinearLayout(this);
            LinearLayout.LayoutParams lp =new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            lp.bottomMargin = (int)g.convertDpToPx(this, 5);
            ll.setLayoutParams(lp);
            ll.setOrientation(LinearLayout.HORIZONTAL);
            ll.setWeightSum(18);

            llZp.addView(ll);

            //дата
            TextView tvDt = new TextView(this);
            // Zero width with a weight makes the three columns share the row width equally.
            LinearLayout.LayoutParams tvDtLp = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT);
            tvDtLp.weight = 6;
            tvDt.setLayoutParams(tvDtLp);
            tvDt.setTextColor(getResources().getColor(R.color.white,getTheme()));
            tvDt.setTextSize(TypedValue.COMPLEX_UNIT_SP,14);
            tvDt.setText(g.sfDay.format(zp.dtFrom) + " - " + g.sfMdOut.format(zp.dtTo));
            ll.addView(tvDt);

            //зарплата - приходы
            TextView tvSum = new TextView(this);
            LinearLayout.LayoutParams tvSumLp = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT);
            tvSumLp.weight = 6;
            tvSum.setLayoutParams(tvSumLp);
            tvSum.setPadding((int)g.convertDpToPx(this,10),0,0,0);
            tvSum.setTextColor(getResources().getColor(R.color.orange,getTheme()));
            tvSum.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_END);
            tvSum.setTextSize(TypedValue.COMPLEX_UNIT_SP,14);
            // The cast drops the fractional part, so 150.9 is shown as 150.
            tvSum.setText(g.priceToString((int)zp.sum));
            ll.addView(tvSum);

            //выплаты
            TextView tvPayout = new TextView(this);
            LinearLayout.LayoutParams tvPayoutLp = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT);
            tvPayoutLp.weight = 6;
            tvPayout.setLayoutParams(tvPayoutLp);
            tvPayout.setPadding((int)g.convertDpToPx(this,10),0,0,0);
            tvPayout.setTextColor(getResources().getColor(R.color.green,getTheme()));
            tvPayout.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_END);
            tvPayout.setTextSize(TypedValue.COMPLEX_UNIT_SP,16);
            tvPayout.setText(g.priceToString((int)zp.payout));
            ll.addView(tvPayout);

            //разделитель
            LinearLayout llSep = new LinearLayout(this);
            LinearLayout.LayoutParams sepLp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int)g.convertDpToPx(this,1));
            llSep.setLayoutParams(sepLp);
            // Changing the margin after setLayoutParams still takes effect because the view holds
            // this same params object.
            sepLp.bottomMargin = (int)g.convertDpToPx(this,5);
            llSep.setBackgroundColor(getResources().getColor(R.color.gray,getTheme()));
            llZp.addView(llSep);
        }

    }

}

/*
 * Loads the signed-in account's hold records from the server and shows each one as a card in a
 * vertical list. getData sends the "get_hold_by_personal" request with the account token and shows
 * a waiting dialog. The reply comes back through apiCallBackReturn, which closes the dialog,
 * clears the list and passes the "list" array to fillHold. fillHold builds every card in code: the
 * construction name, the contract caption with its date, the section and floor line, then two
 * half-width columns for the charged and paid amounts.
 */
package pro.dalvitec.smart25;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.text.ParseException;
import java.util.Date;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pro.dalvitec.smart25.classes.Api;
import pro.dalvitec.smart25.classes.Globals;

/**
 * The reply arrives in apiCallBackReturn because getData registers this activity as the Api
 * callback. The shared Globals instance supplies the session token, the date formats, dp
 * conversion and price formatting.
 */
@SuppressWarnings({"FieldCanBeLocal"})
public class HoldActivity extends AppCompatActivity implements SwipeRefreshLayout.OnRefreshListener, Api.ApiCallback {
    Globals g = Globals.getInstance();

    // Receives one card per list entry. It is cleared only when a successful reply carries a
    // non-null list.
    LinearLayout llContractList;
    // One dialog instance is reused for every request. apiCallBackReturn dismisses it only while
    // it is added, so a reply that arrives with no dialog showing skips the dismiss.
    WaitingDialogFragment waitingDialogFragment;
    SwipeRefreshLayout swipeRefreshLayout;
    ImageView btnBack;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_hold);
        llContractList = findViewById(R.id.llContractList);
        waitingDialogFragment = new WaitingDialogFragment();
        swipeRefreshLayout = findViewById(R.id.swipeRefreshLayout);
        swipeRefreshLayout.setOnRefreshListener(this);
        btnBack = findViewById(R.id.btnBack);
        btnBack.setOnClickListener(v -> finish());
        // The first load starts as soon as the views are bound. Later loads come only from the
        // pull-to-refresh gesture.
        getData();
    }

    @Override
    public void onRefresh() {
        // The swipe indicator is hidden at once because the waiting dialog that getData shows
        // already signals progress.
        swipeRefreshLayout.setRefreshing(false);
        getData();
    }

    // The request parameters are a JSON array of key/value objects; here the only entry is "tmp"
    // with an empty value. The call targets "get_hold_by_personal" in the "zp" group and uses the
    // account's token.
    void getData() {
        JSONArray params = new JSONArray();
        try {
            params.put(new JSONObject().put("key", "tmp").put("value", ""));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The dialog is shown before the request starts, so the callback finds it added and can
        // dismiss it.
        waitingDialogFragment.show(getSupportFragmentManager(), "get_hold_by_personal");
        Api api = new Api(this, g.acc.token, "zp", "get_hold_by_personal", params, null, null);
        api.registerApiCallBack(this);
        api.execute();
    }

    @SuppressLint("SetTextI18n")
    void fillHold(JSONArray array) {
        for (int i = 0; i < array.length(); i++) {
            try {
                JSONObject cur = array.getJSONObject(i);
                //Собираем вьююху
                LinearLayout ll = new LinearLayout(this);
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
                // Cards are 5dp apart and have 10dp inner padding on every side, converted to
                // pixels through Globals for the current screen density.
                lp.bottomMargin = (int) g.convertDpToPx(HoldActivity.this, 5);
                ll.setBackground(getResources().getDrawable(R.drawable.asphalt_btn, getTheme()));
                ll.setPadding((int) g.convertDpToPx(HoldActivity.this, 10),
                        (int) g.convertDpToPx(HoldActivity.this, 10),
                        (int) g.convertDpToPx(HoldActivity.this, 10),
                        (int) g.convertDpToPx(HoldActivity.this, 10));
                ll.setLayoutParams(lp);
                ll.setOrientation(LinearLayout.VERTICAL);
                llContractList.addView(ll);
                //Название строительства
                TextView tvConstruction = new TextView(this);
                LinearLayout.LayoutParams lpConstruction = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
                tvConstruction.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                tvConstruction.setLayoutParams(lpConstruction);
                tvConstruction.setTextColor(getResources().getColor(R.color.white, getTheme()));
                tvConstruction.setText(cur.getString("construction_caption"));
                ll.addView(tvConstruction);
                //Название договора
                Date dtDoc;
                try {
                    // dt_doc is read with the g.sfD pattern and written back out with g.sfYmdOut.
                    // The contract line therefore reads as the caption, then "от", then the
                    // reformatted date.
                    dtDoc = g.sfD.parse(cur.getString("dt_doc"));
                } catch (ParseException e) {
                    throw new RuntimeException(e);
                }
                TextView tvContract = new TextView(this);
                LinearLayout.LayoutParams lpContract = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
                tvContract.setLayoutParams(lpContract);
                tvContract.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                tvContract.setTextColor(getResources().getColor(R.color.splash, getTheme()));
                tvContract.setText(cur.getString("caption") + " от " + g.sfYmdOut.format(Objects.requireNonNull(dtDoc)));
                ll.addView(tvContract);
                //Секция и этаж
                TextView tvFloorInfo = new TextView(this);
                LinearLayout.LayoutParams lpFloorInfo = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
                tvFloorInfo.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
                tvFloorInfo.setLayoutParams(lpFloorInfo);
                tvFloorInfo.setTextColor(getResources().getColor(R.color.gray, getTheme()));
                tvFloorInfo.setText(cur.getString("section_floor_info"));
                ll.addView(tvFloorInfo);
                //Заголовки
                LinearLayout llCaptions = new LinearLayout(this);
                LinearLayout.LayoutParams lpCaptions = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
                llCaptions.setLayoutParams(lpCaptions);
                lpCaptions.topMargin = (int) g.convertDpToPx(HoldActivity.this, 6);
                llCaptions.setOrientation(LinearLayout.HORIZONTAL);
                // A weight sum of 12 with two children of weight 6 gives each caption exactly half
                // the row width. The left caption aligns to its start and the right caption to its
                // end.
                llCaptions.setWeightSum(12);
                ll.addView(llCaptions);
                //Начислено
                TextView tvSum = new TextView(this);
                LinearLayout.LayoutParams lpSum = new LinearLayout.LayoutParams(0,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
                lpSum.weight = 6f;
                tvSum.setLayoutParams(lpSum);
                tvSum.setTextColor(getResources().getColor(R.color.splash, getTheme()));
                tvSum.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_START);
                tvSum.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
                tvSum.setText("начислено");
                llCaptions.addView(tvSum);
                //Выплачено
                TextView tvPayout = new TextView(this);
                LinearLayout.LayoutParams lpPayout = new LinearLayout.LayoutParams(0,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
                lpPayout.weight = 6f;
                tvPayout.setLayoutParams(lpPayout);
                tvPayout.setTextColor(getResources().getColor(R.color.splash, getTheme()));
                tvPayout.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_END);
                tvPayout.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
                tvPayout.setText("выплачено");
                llCaptions.addView(tvPayout);
                //Непосредственно данные
                LinearLayout llData = new LinearLayout(this);
                LinearLayout.LayoutParams lpData = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
                llData.setLayoutParams(lpData);
                lpData.topMargin = (int) g.convertDpToPx(HoldActivity.this, 3);
                llData.setOrientation(LinearLayout.HORIZONTAL);
                // The same 12/6/6 split as the caption row keeps each amount directly under its
                // caption: hold_sum under "начислено" and hold_sum_payed under "выплачено".
                llData.setWeightSum(12);
                ll.addView(llData);
                //Сумма
                TextView tvSum1 = new TextView(this);
                LinearLayout.LayoutParams lpSum1 = new LinearLayout.LayoutParams(0,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
                lpSum1.weight = 6f;
                tvSum1.setLayoutParams(lpSum1);
                tvSum1.setTextColor(getResources().getColor(R.color.orange, getTheme()));
                tvSum1.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_START);
                tvSum1.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
                // hold_sum is read as an int and turned into display text by g.priceToString. A
                // non-numeric value throws JSONException and ends the fill.
                tvSum1.setText(g.priceToString(cur.getInt("hold_sum")));
                llData.addView(tvSum1);
                //Выплаты
                TextView tvPayout1 = new TextView(this);
                LinearLayout.LayoutParams lpPayout1 = new LinearLayout.LayoutParams(0,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
                lpPayout1.weight = 6f;
                tvPayout1.setLayoutParams(lpPayout1);
                tvPayout1.setTextColor(getResources().getColor(R.color.green, getTheme()));
                tvPayout1.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_END);
                tvPayout1.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
                tvPayout1.setText(g.priceToString(cur.getInt("hold_sum_payed")));
                llData.addView(tvPayout1);
            } catch (JSONException e) {
                throw new RuntimeException(e);
            }
        }
    }

    @Override
    public void apiCallBackReturn(JSONObject json) {
        // The whole reply is logged verbosely before any field is checked.
        Log.v(g.LOG_TAG(), json.toString());
        if (waitingDialogFragment.isAdded()) {
            waitingDialogFragment.dismiss();
        }
        try {
            int res = json.getInt("res");
            String action;
            // A missing or null action becomes an empty string, so the equals check below never
            // runs on null and matches no request.
            if(json.isNull("action")) {
                action = "";
            } else {
                action = json.getString("action");
            }
            if (res == 200) {
                if (action.equals("get_hold_by_personal")) {
                    // A null list leaves the existing cards in place. Otherwise the list is
                    // cleared before filling, so a refresh replaces the cards instead of adding
                    // duplicates.
                    if (!json.isNull("list")) {
                        llContractList.removeAllViews();
                        fillHold(json.getJSONArray("list"));
                    }
                }
            } else {
                // Any result other than 200 shows the server's error text, or the generic
                // "Ошибка!" when none is given, and leaves the list unchanged.
                Toast.makeText(this,
                        !json.isNull("error") ? json.getString("error") : "Ошибка!",
                        Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            // This catch also receives the RuntimeException thrown from fillHold, so a bad entry
            // only produces a stack trace and the activity keeps running.
            e.printStackTrace();
        }
    }

}

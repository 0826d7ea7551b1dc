/*
 * Shows the per-person payout rows of one contract. The contract id comes from the saved state
 * after recreation, or from the contractId extra on first start. If the id is 0 or getById does
 * not find it, a toast is shown and the screen finishes before any view is bound. Otherwise the
 * header is filled from the contract and get_contract_personal_zp_list is requested through Api.
 * The reply is rebuilt into rows whose clicks open PayoutPmActivity with the contract, the person,
 * the full name and a hold balance computed from the row.
 */
package pro.dalvitec.smart25;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.text.ParseException;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pro.dalvitec.smart25.classes.Api;
import pro.dalvitec.smart25.classes.Contract;
import pro.dalvitec.smart25.classes.Globals;
import pro.dalvitec.smart25.viewGenerators.ContractPersonalPayoutBar;

public class PayoutContractActivity extends AppCompatActivity implements SwipeRefreshLayout.OnRefreshListener, Api.ApiCallback {

    Globals g = Globals.getInstance();

    /**
     * Created at construction with this activity as context. Its id holds the loaded contract only
     * after getById succeeds in onCreate.
     */
    Contract curContract = new Contract(this);

    ImageView btnBack;

    TextView tvKorpus;
    TextView tvSection;

    LinearLayout llPersonalList;

    SwipeRefreshLayout swipeRefreshLayout;
    WaitingDialogFragment waitingDialogFragment;


    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saving the id lets onCreate reload the contract from the bundle instead of the launching
        // intent.
        outState.putLong("contractId", curContract.id);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contract_payout);


        long contractId = 0L;
        // Saved state takes precedence, and the intent extra is read only on a fresh start.
        if (savedInstanceState != null) {
            contractId = savedInstanceState.getLong("contractId", 0L);
        } else {
            Bundle extras = getIntent().getExtras();
            contractId = extras.getLong("contractId", 0L);
        }
        // 0 means no id. The early return matters because the views below are never bound on this
        // path, so fillInfo and getData must not run.
        if (contractId == 0L || !curContract.getById(contractId)) {
            Toast.makeText(PayoutContractActivity.this, "Договор не найден!", Toast.LENGTH_SHORT).show();
            this.finish();
            return;
        }

        tvSection = (TextView) findViewById(R.id.tvSection);
        tvKorpus = (TextView) findViewById(R.id.tvKorpus);

        llPersonalList = (LinearLayout) findViewById(R.id.llPersonalList);

        swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipeRefreshLayout);
        swipeRefreshLayout.setOnRefreshListener(this);
        waitingDialogFragment = new WaitingDialogFragment();

        btnBack = (ImageView) findViewById(R.id.btnBack);
        btnBack.setOnClickListener(view -> {
            PayoutContractActivity.this.finish();
        });

        fillInfo();
        getData();

    }

    void fillInfo(){
        Date curDt;
        try {
            // sfD parses the contract date and sfYmdOut formats it for display. A date that does
            // not parse is rethrown unchecked from within onCreate.
            curDt = g.sfD.parse(curContract.dt);
        } catch (ParseException e) {
            throw new RuntimeException(e);
        }
        // The header is HTML: the customer caption in bold, then in brackets the contract caption
        // and the formatted date in small text.
        tvKorpus.setText(Html.fromHtml("<b>" + curContract.customerCaption + " </b> [" + curContract.caption + "<small>  от " + g.sfYmdOut.format(curDt) + "</small>]", Html.FROM_HTML_MODE_LEGACY));
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    void getData() {
        // As in the contract list, the waiting dialog replaces the swipe spinner as the progress
        // indicator.
        swipeRefreshLayout.setRefreshing(false);
        final JSONArray params = new JSONArray();
        try {
            // The contract id is the only parameter and is sent under key contract_id.
            params.put(new JSONObject().put("key", "contract_id").put("value", curContract.id));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        waitingDialogFragment.show(getSupportFragmentManager(), "get_contract_personal_zp_list");

        Api api = new Api(this, g.acc.token, "contract", "get_contract_personal_zp_list", params, null, null);
        api.registerApiCallBack(this);
        api.execute();
    }

    @Override
    public void onRefresh() {
        getData();
    }

    @Override
    public void apiCallBackReturn(JSONObject json) {
        Log.v(g.LOG_TAG(), json.toString());
        if (waitingDialogFragment.isAdded()) {
            waitingDialogFragment.dismiss();
        }
        try {
            int res = json.getInt("res");
            // A missing or null action becomes empty and matches no branch.
            String action = json.isNull("action") ? "" : json.getString("action") ;
            if (res == 200) {
                if(action.equals("get_contract_personal_zp_list")){
                    if(!json.isNull("list")) {
                        llPersonalList.removeAllViews();
                        JSONArray list = json.getJSONArray("list");
                        for(int i=0; i<list.length(); i++){
                            JSONObject curRow = list.getJSONObject(i);
                            // The hold balance is the sum of three accrued fields minus the sum of
                            // their paid counterparts. For example, hold_sum 1000, hold_minus_sum
                            // 200 and hold_plus_sum 300 give 1500; with paid values 100, 50 and
                            // 500 (total 650), the result is 850. A missing field throws, and the
                            // catch ends the loop, keeping the rows added so far.
                            int holdSum = curRow.getInt("hold_sum") +
                                    curRow.getInt("hold_minus_sum") +
                                    curRow.getInt("hold_plus_sum") -
                                    (curRow.getInt("hold_minus_sum_payed") +
                                            curRow.getInt("hold_plus_sum_payed") +
                                            curRow.getInt("hold_sum_payed"));

                            ContractPersonalPayoutBar contractPersonalPayoutBar = new ContractPersonalPayoutBar(this, curRow);
                            LinearLayout ll = contractPersonalPayoutBar.getView();
                            // The full name joins soname, names and otch with single spaces and is
                            // passed to the click handler along with the id and hold balance.
                            ll.setOnClickListener(new PersonalPayoutClick(curRow.getLong("personal_id"), curRow.getString("soname") + " " + curRow.getString("names") + " " + curRow.getString("otch"), holdSum));
                            llPersonalList.addView(ll);
                        }
                    }
                }
            } else {
                // A non-200 reply shows the server error, or a generic message when error is
                // absent.
                Toast.makeText(this, !json.isNull("error") ? json.getString("error") : "Ошибка!", Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Captures one person's values at bind time so the click forwards them unchanged.
     */
    private class PersonalPayoutClick implements View.OnClickListener {


        long personalId;
        String FIO;
        int holdSum;

        public PersonalPayoutClick(long personalId, String FIO, int holdSum) {
            this.personalId = personalId;
            this.FIO = FIO;
            this.holdSum = holdSum;
        }

        @Override
        public void onClick(View view) {

            // PayoutPmActivity receives contractId and personalId as longs, FIO as a string and
            // holdSum as an int extra.
            Intent intent = new Intent(PayoutContractActivity.this, PayoutPmActivity.class);
            intent.putExtra("contractId", curContract.id);
            intent.putExtra("personalId", personalId);
            intent.putExtra("FIO", FIO);
            intent.putExtra("holdSum", holdSum);
            PayoutContractActivity.this.startActivity(intent);
        }
    }

}

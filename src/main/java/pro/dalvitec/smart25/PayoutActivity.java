/*
 * Lists contract payout rows from the server. On create and on each swipe refresh it shows a
 * waiting dialog and requests the get_contract_zp_list action through Api. The reply arrives in
 * apiCallBackReturn, which rebuilds the list and keeps only rows whose contract_id resolves to a
 * local Contract. Each row's view gets a click handler that opens PayoutContractActivity with the
 * contract id as the contractId extra.
 */
package pro.dalvitec.smart25;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pro.dalvitec.smart25.classes.Api;
import pro.dalvitec.smart25.classes.Contract;
import pro.dalvitec.smart25.classes.Globals;
import pro.dalvitec.smart25.viewGenerators.ContractPayoutBar;

public class PayoutActivity extends AppCompatActivity implements SwipeRefreshLayout.OnRefreshListener, Api.ApiCallback {

    Globals g = Globals.getInstance();

    ImageView btnBack;

    SwipeRefreshLayout swipeRefreshLayout;
    WaitingDialogFragment waitingDialogFragment;
    LinearLayout llContractList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_payout);

        swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipeRefreshLayout);
        swipeRefreshLayout.setOnRefreshListener(this);
        waitingDialogFragment = new WaitingDialogFragment();
        llContractList = (LinearLayout) findViewById(R.id.llContractList);

        btnBack = (ImageView) findViewById(R.id.btnBack);
        btnBack.setOnClickListener(view -> {
            this.finish();
        });

        getData();
    }

    void getData() {
        // The swipe spinner is turned off at once because the waiting dialog acts as the progress
        // indicator; the callback never touches the spinner.
        swipeRefreshLayout.setRefreshing(false);
        final JSONArray params = new JSONArray();
        try {
            // The action takes a single placeholder parameter under key tmp. A JSONException here
            // is only printed, and the request still goes out.
            params.put(new JSONObject().put("key", "tmp").put("value", ""));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The dialog tag matches the action name, and the callback dismisses the dialog only if it
        // is still added.
        waitingDialogFragment.show(getSupportFragmentManager(), "get_contract_zp_list");

        // Api gets this activity and the stored token. The callback is registered before execute
        // is called so the reply is delivered to apiCallBackReturn.
        Api api = new Api(this, g.acc.token, "contract", "get_contract_zp_list", params, null, null);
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
        // The dialog is dismissed only while it is attached to the fragment manager.
        if (waitingDialogFragment.isAdded()) {
            waitingDialogFragment.dismiss();
        }
        try {
            // A missing res throws and lands in the catch below. A malformed reply therefore only
            // prints a stack trace and leaves the list as it was, with the dialog already
            // dismissed.
            int res = json.getInt("res");
            String action = "";
            // action defaults to empty, which matches no branch, so a reply without it is ignored
            // even when res is 200.
            if (!json.isNull("action")) {
                action = json.getString("action");
            }
            if (res == 200) {
                if (action.equals("get_contract_zp_list")) {
                    if (!json.isNull("list")) {
                        // The list is cleared only when a list arrives, so a 200 reply without one
                        // keeps the old rows.
                        llContractList.removeAllViews();
                        JSONArray list = json.getJSONArray("list");
                        for (int i = 0; i < list.length(); i++) {
                            JSONObject curRow = list.getJSONObject(i);
                            Contract curContract = new Contract(this);
                            // Rows whose contract getById does not find are skipped without
                            // notice; three rows with one unknown id produce two bars.
                            if (curContract.getById(curRow.getLong("contract_id"))) {
                                Log.v(g.LOG_TAG(), curContract.sectionFloorInfo);
                                ContractPayoutBar contractPayoutBar = new ContractPayoutBar(this, curContract, curRow);
                                LinearLayout ll = contractPayoutBar.getView();
                                // Each bar gets its own listener, which stores the contract id at
                                // bind time.
                                ll.setOnClickListener(new ContractPayoutClick(curContract.id));
                                llContractList.addView(ll);
                            }
                        }
                    }
                }
            } else {
                // A non-200 reply shows the server's error text, or a generic message when error
                // is absent or null.
                Toast.makeText(this, !json.isNull("error") ? json.getString("error") : "Ошибка!", Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    /**
     * Carries one contract id per row so a click knows which contract to open.
     */
    private class ContractPayoutClick implements View.OnClickListener {

        long contractId;

        public ContractPayoutClick(long contractId) {
            this.contractId = contractId;
        }

        @Override
        public void onClick(View view) {
            Intent intent = new Intent(PayoutActivity.this, PayoutContractActivity.class);
            intent.putExtra("contractId", contractId);
            PayoutActivity.this.startActivity(intent);
        }
    }

}

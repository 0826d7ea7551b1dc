/*
 * Lets the user take a set of work register entries into work and choose who shares them. The
 * entry ids arrive as a comma-separated string, from saved state or from the launching intent.
 * Each entry and its work type are loaded from local storage, their full prices are summed and
 * their distinct contract ids are collected. The server is then asked for the personnel of those
 * contracts, and each person is drawn as a bar that can be toggled. Both server replies come back
 * through apiCallBackReturn, which tells them apart by the "action" field. The selected ids and
 * the last personnel list are shared state, so a toggle redraws the bars without a new request.
 */
package pro.dalvitec.smart25;

import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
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
import pro.dalvitec.smart25.classes.ContractWorkType;
import pro.dalvitec.smart25.classes.Globals;
import pro.dalvitec.smart25.classes.RegContractWork;

public class AvailableProceedActivity extends AppCompatActivity implements Api.ApiCallback,
        SwipeRefreshLayout.OnRefreshListener {

    Globals g = Globals.getInstance();
    TextView tvKorpus, tvSection;
    LinearLayout llPersonal;
    WaitingDialogFragment waitingDialogFragment;

    /**
     * Comma-separated entry ids, for example "12,15"; "0" means there is nothing to show. It is
     * written out in onSaveInstanceState so that a recreated activity loads the same set.
     */
    String regContractWorkIds;
    SwipeRefreshLayout swipeRefreshLayout;
    /**
     * Holds only entries whose entry and work type both loaded; the first one supplies the section
     * sent with the personnel request.
     */
    List<RegContractWork> regContractWorkList = new ArrayList<>();
    List<Long> contractIds = new ArrayList<>();
    /**
     * Personnel ids chosen to share the work, in the order they were added; the same list drives
     * the share shown on each bar and the personal_ids sent with take_work.
     */
    List<Long> selectedPersonal = new ArrayList<>();

    /**
     * Sum of full_price over the loaded entries; it is kept as a double and floored to an int only
     * when shown.
     */
    Double sum;

    /**
     * Last personnel list received, kept so that fillPersonalData can redraw after a toggle.
     */
    JSONArray lastPersonalArray;

    Button btnApply;

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putString("regContractWorkIds", regContractWorkIds);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_available_proceed);

        // Saved state wins over the intent. On a first start the intent must carry extras, because
        // getString is called on them directly.
        if (savedInstanceState != null) {
            regContractWorkIds = savedInstanceState.getString("regContractWorkIds", "0");
        } else {
            Bundle extras = getIntent().getExtras();
            regContractWorkIds = extras.getString("regContractWorkIds", "0");
        }

        // The "0" default is returned when the key is missing, so an absent id set closes the
        // screen at once.
        if (regContractWorkIds.equals("0")) {
            finish();
            return;
        }

        sum = 0.0;

        // Each piece goes through Long.parseLong, so a piece that is not a number throws
        // NumberFormatException; "12,15" gives two lookups.
        for (String id : regContractWorkIds.split(",")) {
            RegContractWork curRegContractWork = new RegContractWork(this);
            if (curRegContractWork.getById(Long.parseLong(id))) {
                ContractWorkType contractWorkType = new ContractWorkType(this);
                Log.v(g.LOG_TAG(), "--" + curRegContractWork.contractWorkTypeId);
                // Any entry or work type that fails to load aborts the whole screen with a toast,
                // so no partial set is ever shown or sent.
                if (contractWorkType.getById(curRegContractWork.contractWorkTypeId)) {
                    sum += curRegContractWork.full_price;
                    regContractWorkList.add(curRegContractWork);
                    // Keeps contractIds distinct; entries on contracts 7, 7 and 9 give [7, 9].
                    if (!contractIds.contains(curRegContractWork.contractId))
                        contractIds.add(curRegContractWork.contractId);
                } else {
                    Toast.makeText(this, "Ошибка доступа к справочнику видов работ по договору!", Toast.LENGTH_SHORT).show();
                    finish();
                    return;
                }
            } else {
                Toast.makeText(this, "Ошибка доступа к регистру работ!", Toast.LENGTH_SHORT).show();
                finish();
                return;
            }
        }

        waitingDialogFragment = new WaitingDialogFragment();

        tvKorpus = findViewById(R.id.tvKorpus);
        // The sum is floored for display, so 1234.9 is shown as 1234.
        tvKorpus.setText(Html.fromHtml("Всего работ: <b>" + regContractWorkList.size() + "</b>, на сумму: <b>" + g.priceToString((int)Math.floor(sum)) + " ₽</b>", Html.FROM_HTML_MODE_LEGACY));
        tvSection = findViewById(R.id.tvSection);
        tvSection.setText("Выбор исполнителей");

        swipeRefreshLayout = findViewById(R.id.swipeRefreshLayout);
        swipeRefreshLayout.setOnRefreshListener(this);

        llPersonal = findViewById(R.id.llPersonal);
        btnApply = findViewById(R.id.btnApply);
        // Apply only opens a confirmation; the take_work request is sent from the "Да" button.
        btnApply.setOnClickListener(view -> {
            AlertDialog.Builder ad = new AlertDialog.Builder(this);
            ad.setTitle("Взять в работу?");
            ad.setPositiveButton("Да", (dialog1, arg1) -> {
                JSONArray params = new JSONArray();
                try {
                    params.put(new JSONObject().put("key", "reg_contract_work_ids").put("value", regContractWorkIds));
                    StringBuilder personalIds = new StringBuilder();
                    // Joins the ids with commas and skips a leading comma while the builder is
                    // still empty, so [5, 8] becomes "5,8".
                    for (Long id : selectedPersonal)
                        personalIds.append((personalIds.toString().equals("") ? "" : ",") + id);
                    params.put(new JSONObject().put("key", "personal_ids").put("value", personalIds));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // The waiting dialog stays up until apiCallBackReturn dismisses it.
                waitingDialogFragment.show(getSupportFragmentManager(), "take_work");
                Api api = new Api(this, g.acc.token, "work", "take_work", params, null, null);
                api.registerApiCallBack(this);
                api.execute();
            });
            ad.setNegativeButton("Нет", (dialog1, arg1) -> {
            });
            ad.setCancelable(true);
            ad.show();
        });

        // The current account is added before the first draw, so it starts out selected with the
        // whole sum as its share.
        selectedPersonal.add(g.acc.id);
        fillPersonal();
    }

    private void fillPersonal() {
        // The refresh spinner is turned on here and turned off in apiCallBackReturn.
        swipeRefreshLayout.setRefreshing(true);

        StringBuilder ids = new StringBuilder();

        for (Long id : contractIds)
            ids.append((ids.toString().equals("") ? "" : ",") + id);

        JSONArray params = new JSONArray();
        try {
            params.put(new JSONObject().put("key", "ids").put("value", ids));
            // The list cannot be empty here: the split always yields at least one piece, and
            // onCreate finishes if any piece fails to load.
            params.put(new JSONObject().put("key", "section_id").put("value", regContractWorkList.get(0).sectionId));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        Api api = new Api(this, g.acc.token, "personal", "get_personal_list_by_contract_ids", params, null, null);
        api.registerApiCallBack(this);
        api.execute();
    }

    /**
     * Stops the spinner and dismisses the waiting dialog if it is shown, then dispatches on
     * "action". Any res other than 200 shows the server's error text, or a generic message when
     * there is none.
     */
    @Override
    public void apiCallBackReturn(JSONObject json) {
        Log.v(g.LOG_TAG(), json.toString());
        swipeRefreshLayout.setRefreshing(false);
        if (waitingDialogFragment.isAdded())
            waitingDialogFragment.dismiss();
        try {
            int res = json.getInt("res");
            String action = (json.isNull("action") ? "" : json.getString("action"));
            if (res == 200) {
                if (action.equals("get_personal_list_by_contract_ids")) {
                    // A null list leaves the bars already drawn unchanged.
                    if (!json.isNull("list")) {
                        lastPersonalArray = json.getJSONArray("list");
                        fillPersonalData();
                    }
                }
                // A successful take_work sets the shared needUpdate flag, returns RESULT_OK to the
                // caller and closes the screen.
                if (action.equals("take_work")) {
                    g.needUpdate = true;
                    setResult(RESULT_OK);
                    finish();
                }
            } else {
                Toast.makeText(this, (json.isNull("error") ? "Ошибка!" : json.getString("error")), Toast.LENGTH_SHORT).show();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Rebuilds every bar from lastPersonalArray. Selected people get the gary_btn background, the
     * rest asphalt_btn. A row whose JSON lacks a field is skipped and the loop goes on.
     */
    void fillPersonalData() {
        llPersonal.removeAllViews();
        for (int i = 0; i < lastPersonalArray.length(); i++) {
            try {
                JSONObject curPersonal = lastPersonalArray.getJSONObject(i);

                LinearLayout llPersonalBar = new LinearLayout(this);
                LinearLayout.LayoutParams lpPersonalBar = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                llPersonalBar.setLayoutParams(lpPersonalBar);
                // The margin is set after setLayoutParams, but it is the same params object, so it
                // still applies at layout time.
                lpPersonalBar.topMargin = (int) g.convertDpToPx(this, 10);
                llPersonalBar.setWeightSum(12);
                if (selectedPersonal.contains(curPersonal.getLong("id")))
                    llPersonalBar.setBackground(getResources().getDrawable(R.drawable.gary_btn, getTheme()));
                else
                    llPersonalBar.setBackground(getResources().getDrawable(R.drawable.asphalt_btn, getTheme()));
                llPersonalBar.setPadding((int) g.convertDpToPx(this, 10), (int) g.convertDpToPx(this, 10), (int) g.convertDpToPx(this, 10), (int) g.convertDpToPx(this, 10));
                llPersonalBar.setOrientation(LinearLayout.HORIZONTAL);
                llPersonal.addView(llPersonalBar);

                TextView tvFio = new TextView(this);
                LinearLayout.LayoutParams lpFio = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT);
                tvFio.setLayoutParams(lpFio);
                lpFio.weight = 12;
                lpFio.gravity = Gravity.CENTER_VERTICAL;
                tvFio.setTextColor(getResources().getColor(R.color.white, getTheme()));
                tvFio.setText(curPersonal.getString("soname") + " " + curPersonal.getString("names"));
                llPersonalBar.addView(tvFio);

                TextView tvPrice = new TextView(this);
                LinearLayout.LayoutParams lpPrice = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                lpPrice.gravity = Gravity.CENTER_VERTICAL;
                tvPrice.setLayoutParams(lpPrice);
                tvPrice.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
                tvPrice.setTextColor(getResources().getColor(R.color.white, getTheme()));
                tvPrice.setTypeface(Typeface.DEFAULT_BOLD);
                // Each selected bar shows an equal share floored to whole units, for example sum
                // 1000 with three selected shows 333 ₽. Unselected bars show no price.
                if (selectedPersonal.contains(curPersonal.getLong("id")))
                    tvPrice.setText(g.priceToString((int)Math.floor(sum / selectedPersonal.size())) + " ₽");
                llPersonalBar.addView(tvPrice);
                // The current account's bar gets no click listener, so it can never be deselected.
                if (curPersonal.getLong("id") != g.acc.id)
                    llPersonalBar.setOnClickListener(new PersonalClick(curPersonal.getLong("id")));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onRefresh() {
        fillPersonal();
    }

    /**
     * Toggles one person and redraws. The primitive long boxes to Long, so remove deletes by value
     * and not by index.
     */
    private class PersonalClick implements View.OnClickListener {
        long id;
        public PersonalClick(long id) {
            this.id = id;
        }
        @Override
        public void onClick(View view) {
            if (selectedPersonal.contains(id))
                selectedPersonal.remove(id);
            else
                selectedPersonal.add(id);
            fillPersonalData();
        }
    }

}

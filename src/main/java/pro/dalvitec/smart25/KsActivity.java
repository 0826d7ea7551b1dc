/*
 * Lists contract entries from the server and lets the user save a numeric value for each one.
 * onStart and pull-to-refresh both call getKsList, and its reply in apiCallBackReturn rebuilds
 * llKsList through fillKsList, one card per list item. Each card's save button holds a
 * SetValueClick that shows the shared waitingDialogFragment, posts the typed value with the
 * entry's ids and, on success, reloads the list. The dialog is dismissed either by the list
 * callback or when a save fails. The activity and each SetValueClick are separate Api callbacks,
 * and each checks the action name in the reply before acting.
 */
package pro.dalvitec.smart25;

import android.os.Bundle;
import android.text.Html;
import android.text.InputType;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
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

public class KsActivity extends AppCompatActivity implements Api.ApiCallback, SwipeRefreshLayout.OnRefreshListener{

    SwipeRefreshLayout swipeRefreshLayout;
    ImageView btnBack;
    LinearLayout llKsList;
    Globals g = Globals.getInstance();
    /**
     * One dialog instance is shared by every save handler and by the list callback; the isAdded
     * checks around show and dismiss keep repeated taps or replies from showing or dismissing it
     * twice.
     */
    WaitingDialogFragment waitingDialogFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ks);
        waitingDialogFragment = new WaitingDialogFragment();
        swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipeRefreshLayout);
        swipeRefreshLayout.setOnRefreshListener(this);
        llKsList = (LinearLayout) findViewById(R.id.llKsList);
        btnBack = (ImageView) findViewById(R.id.btnBack);

        btnBack.setOnClickListener(v -> finish());
    }
    /**
     * Loading in onStart rather than onCreate fetches the list again each time the screen becomes
     * visible, for example after returning from another activity.
     */
    @Override
    protected void onStart() {
        super.onStart();
        getKsList();
    }

    /**
     * Starts the spinner and sends the list request; the spinner is stopped in apiCallBackReturn,
     * which also receives the reply.
     */
    private void getKsList(){
        swipeRefreshLayout.setRefreshing(true);
        JSONArray parr = new JSONArray();
        try {
            // The only parameter is a fixed placeholder pair; no id or filter is sent with the
            // list request.
            parr.put(new JSONObject().put("key", "key").put("value", "value"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Api api = new Api(this, g.acc.token, "contract_ks", "get_contract_ks_list", parr, null, null);
        api.registerApiCallBack(this);
        api.execute();
    }

    private void fillKsList(JSONArray list){
        // The container is cleared first, so each reply replaces all cards; an empty list leaves
        // the container empty.
        llKsList.removeAllViews();
        try{
            for(int i = 0; i<list.length(); i++){
                JSONObject curContract = list.getJSONObject(i);
                LinearLayout ll = new LinearLayout(this);
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                ll.setOrientation(LinearLayout.VERTICAL);
                ll.setLayoutParams(lp);
                lp.bottomMargin = (int)g.convertDpToPx(this, 10);
                ll.setPadding((int)g.convertDpToPx(this, 10), (int)g.convertDpToPx(this, 10), (int)g.convertDpToPx(this, 10), (int)g.convertDpToPx(this, 10));
                ll.setBackground(getResources().getDrawable(R.drawable.asphalt_btn, this.getTheme()));
                llKsList.addView(ll);

                TextView tvContract = new TextView(this);
                LinearLayout.LayoutParams lpContract = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                tvContract.setLayoutParams(lpContract);
                lpContract.bottomMargin = (int)g.convertDpToPx(this, 4);
                tvContract.setTextColor(getResources().getColor(R.color.orange_pressed, this.getTheme()));
                tvContract.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                // Each getString here throws if its key is missing; the catch at the end rethrows
                // that unchecked, so one malformed item stops building the rest of the list.
                tvContract.setText(Html.fromHtml("<b>"+curContract.getString("contract_caption")+"</b> | <i>"+curContract.getString("customer_caption")+"</i>", Html.FROM_HTML_MODE_LEGACY));
                ll.addView(tvContract);

                TextView tvSFInfo = new TextView(this);
                LinearLayout.LayoutParams lpSFInfo = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                lpSFInfo.bottomMargin = (int) g.convertDpToPx(this, 4);
                tvSFInfo.setLayoutParams(lpSFInfo);
                tvSFInfo.setTextColor(getResources().getColor(R.color.white, this.getTheme()));
                tvSFInfo.setText(Html.fromHtml("<b>"+curContract.getString("construction_caption")+"</b><br> "+curContract.getString("section_floor_info"), Html.FROM_HTML_MODE_LEGACY));
                tvSFInfo.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
                ll.addView(tvSFInfo);

                String typeCaption;
                // A type of 10 selects the first caption and any other value selects the second;
                // only type 20 then appends its percent breakdown.
                if(curContract.getInt("type") == 10){
                    typeCaption = "Полный цикл";
                } else {
                    typeCaption = "Комплексные метры";
                }
                if(curContract.getInt("type") == 20){
                    typeCaption += " (";
                    // type_details arrives as a string holding a JSON array and is parsed here.
                    // Its percent fields are joined with slashes: details with percent "30" and
                    // "70" add " (30/70)" after the caption.
                    JSONArray detailsArray = new JSONArray(curContract.getString("type_details"));
                    for(int j = 0; j<detailsArray.length(); j++){
                        if(j > 0){
                            typeCaption += "/";
                        }
                        typeCaption += detailsArray.getJSONObject(j).getString("percent");
                    }
                    typeCaption += ")";
                }

                LinearLayout llKsSettings = new LinearLayout(this);
                LinearLayout.LayoutParams lpKsSettings = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                llKsSettings.setLayoutParams(lpKsSettings);
                lpKsSettings.bottomMargin = (int)g.convertDpToPx(this, 5);
                llKsSettings.setOrientation(LinearLayout.HORIZONTAL);
                // With a weight sum of 12 and tvType weighted 12, the type caption takes all the
                // width left after the wrap-content day label.
                llKsSettings.setWeightSum(12);
                ll.addView(llKsSettings);

                TextView tvType = new TextView(this);
                LinearLayout.LayoutParams lpType = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT);
                lpType.weight = 12;
                tvType.setLayoutParams(lpType);
                tvType.setTextColor(getResources().getColor(R.color.teal_200, this.getTheme()));
                tvType.setText(typeCaption);
                tvType.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                llKsSettings.addView(tvType);

                TextView tvDay = new TextView(this);
                LinearLayout.LayoutParams lpDay = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                tvDay.setLayoutParams(lpDay);
                lpDay.leftMargin = (int)g.convertDpToPx(this, 10);
                tvDay.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
                tvDay.setTextColor(getResources().getColor(R.color.red, this.getTheme()));
                // ks_day_prorab is shown in bold after a small prefix word, in red and larger than
                // the other text.
                tvDay.setText(Html.fromHtml("<small>до</small> <b>"+curContract.getString("ks_day_prorab")+"</b>", Html.FROM_HTML_MODE_LEGACY));
                llKsSettings.addView(tvDay);

                TextView tvResponsible = new TextView(this);
                LinearLayout.LayoutParams lpResponsible = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                tvResponsible.setLayoutParams(lpResponsible);
                lpResponsible.bottomMargin = (int)g.convertDpToPx(this, 5);
                tvResponsible.setTextColor(getResources().getColor(R.color.orange, this.getTheme()));
                tvResponsible.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                tvResponsible.setText(curContract.getString("customer_responsible"));
                ll.addView(tvResponsible);

                LinearLayout llValueBlock = new LinearLayout(this);
                LinearLayout.LayoutParams lpValueBlock = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                llValueBlock.setLayoutParams(lpValueBlock);
                llValueBlock.setOrientation(LinearLayout.HORIZONTAL);
                llValueBlock.setWeightSum(12);
                ll.addView(llValueBlock);

                // -1 marks absence. full_id stays -1 when the item has none, and value is read
                // only when full_id exists, so a value without a full_id is ignored. In that case
                // the input field starts empty.
                long full_id = -1;
                int value = -1;
                if(!curContract.isNull("full_id")){
                    full_id = curContract.getLong("full_id");
                    if(!curContract.isNull("value")){
                        value = curContract.getInt("value");
                    }
                }

                EditText etValue = new EditText(this);
                LinearLayout.LayoutParams lpValue = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT);
                lpValue.weight = 6;
                lpValue.rightMargin = (int)g.convertDpToPx(this, 5);
                etValue.setLayoutParams(lpValue);
                etValue.setPadding((int)g.convertDpToPx(this, 10), (int)g.convertDpToPx(this, 10), (int)g.convertDpToPx(this, 10), (int)g.convertDpToPx(this, 10));
                etValue.setBackground(getResources().getDrawable(R.drawable.rounded_borders, this.getTheme()));
                etValue.setTextColor(getResources().getColor(R.color.dark, this.getTheme()));
                etValue.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
                etValue.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
                // The number input type limits the keyboard to digits, but the field can still be
                // empty, and its text is sent as a string.
                etValue.setInputType(InputType.TYPE_CLASS_NUMBER);
                etValue.setText(value!=-1?String.valueOf(value):"");
                llValueBlock.addView(etValue);

                Button btnSend = new Button(this);
                LinearLayout.LayoutParams lpSend = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT);
                lpSend.weight = 6;
                lpSend.leftMargin = (int)g.convertDpToPx(this, 5);
                btnSend.setLayoutParams(lpSend);
                btnSend.setBackground(getResources().getDrawable(R.drawable.green_btn, this.getTheme()));
                btnSend.setTextColor(getResources().getColor(R.color.white, this.getTheme()));
                btnSend.setText("Сохранить");
                btnSend.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                // Each button gets its own handler holding this item's contract_group_id, id,
                // full_id and its own EditText, so a click sends whatever is typed in that card at
                // that moment.
                btnSend.setOnClickListener(new SetValueClick(curContract.getLong("contract_group_id"), curContract.getLong("id"), full_id, etValue));
                llValueBlock.addView(btnSend);

                TextView tvInfo = new TextView(this);
                LinearLayout.LayoutParams lpInfo = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                tvInfo.setLayoutParams(lpInfo);
                lpInfo.bottomMargin = (int)g.convertDpToPx(this, 5);
                tvInfo.setTextColor(getResources().getColor(R.color.teal_700, this.getTheme()));
                tvInfo.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
                tvInfo.setText("ввод объема в % (процентах) !!!");
                ll.addView(tvInfo);
            }
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public void apiCallBackReturn(JSONObject json) {
        // The wait dialog shown by a save is dismissed here because, after a successful save, it
        // is the reload reply that arrives in this method, not in SetValueClick.
        if(waitingDialogFragment.isAdded()){
            waitingDialogFragment.dismiss();
        }
        Log.v(g.LOG_TAG(), json.toString());
        swipeRefreshLayout.setRefreshing(false);
        try {
            int res = json.getInt("res");
            if(res == 200){
                // A 200 reply for any other action is ignored; errors show the server's error
                // text, or a generic message when the reply has none.
                if(!json.isNull("action") && json.getString("action").equals("get_contract_ks_list")){
                    fillKsList(json.getJSONArray("list"));
                }
            } else {
                Toast.makeText(this, !json.isNull("error") ? json.getString("error") : "Ошибка!", Toast.LENGTH_SHORT).show();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onRefresh() {
        Log.v(g.LOG_TAG(), "refreshing");
        getKsList();
    }

    /**
     * Per-card handler that is both the click listener and the callback for its own save request,
     * so the save reply reaches this instance and not the activity.
     */
    private class SetValueClick implements View.OnClickListener, Api.ApiCallback{

        long contractGroupId, parentId, fullId;
        EditText etValue;

        public SetValueClick(long contractGroupId, long parentId, long fullId, EditText etValue) {
            this.contractGroupId = contractGroupId;
            this.parentId = parentId;
            this.fullId = fullId;
            this.etValue = etValue;
        }

        @Override
        public void onClick(View v) {
            // showNow adds the dialog synchronously, so isAdded is already true for a quick second
            // tap and the guard skips a second show.
            if(!waitingDialogFragment.isAdded()){
                waitingDialogFragment.showNow(getSupportFragmentManager(), "apply_contract_ks_value");
            }
            JSONArray parr = new JSONArray();
            try {
                parr.put(new JSONObject().put("key", "contract_group_id").put("value", contractGroupId));
                parr.put(new JSONObject().put("key", "parent_id").put("value", parentId));
                parr.put(new JSONObject().put("key", "value").put("value", etValue.getText().toString()));
                // contract_ks_full_id is sent only when the item had a full_id; otherwise only the
                // group id, the parent id and the value are sent.
                if(fullId != -1){
                    parr.put(new JSONObject().put("key", "contract_ks_full_id").put("value", fullId));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            Api api = new Api(getApplicationContext(), g.acc.token, "contract_ks", "apply_contract_ks_value", parr, null, null);
            api.registerApiCallBack(this);
            api.execute();
        }

        @Override
        public void apiCallBackReturn(JSONObject json) {
            Log.v(g.LOG_TAG(), json.toString());
            try {
                int res = json.getInt("res");
                if(res == 200){
                    if(!json.isNull("action") && json.getString("action").equals("apply_contract_ks_value")){
                        Toast.makeText(getApplicationContext(), "Сохранено!", Toast.LENGTH_SHORT).show();
                        // On success the dialog stays up, and the reply to getKsList dismisses it
                        // in the activity callback.
                        getKsList();
                    }
                } else {
                    Toast.makeText(getApplicationContext(), !json.isNull("error") ? json.getString("error") : "Ошибка!", Toast.LENGTH_SHORT).show();
                    // On error no reload follows, so the dialog must be dismissed here or it would
                    // stay on screen.
                    if(waitingDialogFragment.isAdded()){
                        waitingDialogFragment.dismiss();
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
}

/*
 * Shows the workers of one building section, grouped by contract and work group, and lets the user
 * assign a worker to the section or remove one from it. onCreate resolves the section id from
 * saved state or intent extras, fills the header and calls getPersonal. The reply reaches
 * apiCallBackReturn, which passes the "list" array to fillPersonalData to rebuild llPersonal from
 * scratch. The two inner click handlers ask for confirmation, send their own request with
 * waitingDialogFragment shown, and on res 200 call getPersonal again; pull-to-refresh calls it
 * too. curSection is the shared state: its id is the section_id of every request and the only
 * value kept across recreation.
 */
package pro.dalvitec.smart25;

import android.content.Context;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.text.ParseException;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pro.dalvitec.smart25.classes.Api;
import pro.dalvitec.smart25.classes.Contract;
import pro.dalvitec.smart25.classes.Globals;
import pro.dalvitec.smart25.classes.Section;

/**
 * The activity is the callback for the list request and the listener for pull-to-refresh, so both
 * reloads end up in the same apiCallBackReturn.
 */
public class SectionPersonalActivity extends AppCompatActivity implements Api.ApiCallback, SwipeRefreshLayout.OnRefreshListener {
    TextView tvKorpus;
    TextView tvSection;
    SwipeRefreshLayout swipeRefreshLayout;
    LinearLayout llPersonal;

    /**
     * Shared by both inner click handlers, which show it before a change request and dismiss it in
     * their own reply callbacks.
     */
    WaitingDialogFragment waitingDialogFragment;

    /**
     * Supplies the account token, the log tag, dp-to-pixel conversion and the two date formats
     * used in contract captions.
     */
    Globals g = Globals.getInstance();
    /**
     * Created when the activity object is constructed, before onCreate runs; its fields stay unset
     * until getById is called in onCreate.
     */
    Section curSection = new Section(this);
    ImageView btnBack;

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Only the id is saved; onCreate reloads the rest through getById, so the section survives
        // rotation or process recreation.
        outState.putLong("sectionId", curSection.id);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_section_personal);

        tvKorpus = (TextView)findViewById(R.id.tvKorpus);
        tvSection = (TextView)findViewById(R.id.tvSection);
        swipeRefreshLayout = (SwipeRefreshLayout)findViewById(R.id.swipeRefreshLayout);
        swipeRefreshLayout.setOnRefreshListener(this);
        llPersonal = (LinearLayout)findViewById(R.id.llPersonal);

        waitingDialogFragment = new WaitingDialogFragment();

        btnBack = (ImageView)findViewById(R.id.btnBack);
        btnBack.setOnClickListener(v -> {
            finish();
        });

        // Saved state takes priority over the launching intent; in both cases a missing key reads
        // as 0.
        if(savedInstanceState!=null) {
            curSection.getById(savedInstanceState.getLong("sectionId", 0));
        }else{
            Bundle extras = getIntent().getExtras();
            curSection.getById(extras.getLong("sectionId", 0));
        }
        // An id still at 0 after the lookup is treated as "section not found"; the return keeps
        // sectionData and getPersonal from running on an activity that is already finishing.
        if(curSection.id == 0){
            Toast.makeText(this, "Секция не найдена!", Toast.LENGTH_SHORT).show();
            finish();
            return;
        };
        sectionData();
        getPersonal();
    }

    void sectionData(){
        // Builds one header line from construction, korpus and section number, e.g. "A, 2, Секция
        // № 3".
        tvKorpus.setText(curSection.construction_caption+", "+curSection.korpus_caption+", Секция № "+curSection.number);
    }

    void getPersonal(){
        // Turns the spinner on by hand so a programmatic load looks the same as a pull;
        // apiCallBackReturn turns it off.
        swipeRefreshLayout.setRefreshing(true);
        // The API expects parameters as an array of {"key","value"} objects; this request sends
        // only section_id.
        JSONArray params = new JSONArray();
        try {
            params.put(new JSONObject().put("key", "section_id").put("value", curSection.id));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Api api = new Api(this, g.acc.token, "personal", "get_section_personal", params, null, null);
        // Registering the activity routes the asynchronous reply to apiCallBackReturn below, not
        // to a click handler.
        api.registerApiCallBack(this);
        api.execute();
    }

    @Override
    public void apiCallBackReturn(JSONObject json) {
        Log.v(g.LOG_TAG(), json.toString());
        // The spinner is stopped before any parsing, so a malformed reply still leaves the screen
        // idle.
        swipeRefreshLayout.setRefreshing(false);
        try{
            int res = json.getInt("res");
            // res 500 shows the server's "error" text, or a generic message when it is absent or
            // null; codes other than 500 and 200 are ignored and the current list stays on screen.
            if(res==500){
                String errorText = "Ошибка!";
                if(!json.isNull("error"))errorText=json.getString("error");
                Toast.makeText(this, errorText, Toast.LENGTH_SHORT).show();
            }else if(res==200){
                // A null or missing list leaves the previous views untouched rather than clearing
                // them.
                if(!json.isNull("list")){
                    fillPersonalData(json.getJSONArray("list"));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Rebuilds the whole list in code. Each contract adds a row with an icon and a caption, then
     * each of its groups adds a panel with a caption and one row per worker. Contract rows and
     * group panels are siblings inside llPersonal, not nested. A JSONException or ParseException
     * stops the loop at that point and keeps the views already added.
     */
    void fillPersonalData(JSONArray arr){
        llPersonal.removeAllViews();
        try {
            for (int i = 0; i < arr.length(); i++) {
                JSONObject curContractObject = arr.getJSONObject(i);
                Log.v(g.LOG_TAG(), curContractObject.toString());
                Contract curContract = new Contract(this);
                // Contracts unknown to Contract.getById are skipped together with all their groups
                // and workers.
                if(!curContract.getById(curContractObject.getInt("contract_id")))continue;
                LinearLayout llContract = new LinearLayout(this);
                LinearLayout.LayoutParams lpContract = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                // The weight sum of 12 and the caption weight of 12 give the caption all the width
                // left after the fixed 40dp icon.
                llContract.setWeightSum(12);
                llContract.setOrientation(LinearLayout.HORIZONTAL);
                llContract.setLayoutParams(lpContract);
                // The margin is set after setLayoutParams but on the same params object, so it
                // still applies at the next layout; later views follow the same pattern.
                lpContract.bottomMargin = (int) g.convertDpToPx(this, 10);
                llPersonal.addView(llContract);
                {
                    ImageView ivContractIcon = new ImageView(this);
                    LinearLayout.LayoutParams lpContractIcon = new LinearLayout.LayoutParams(
                            (int)g.convertDpToPx(this, 40),
                            (int)g.convertDpToPx(this, 40)
                    );
                    ivContractIcon.setLayoutParams(lpContractIcon);
                    ivContractIcon.setPadding(
                            (int)g.convertDpToPx(this, 3),
                            (int)g.convertDpToPx(this, 3),
                            (int)g.convertDpToPx(this, 3),
                            (int)g.convertDpToPx(this, 3)
                    );
                    ivContractIcon.setBackground(getResources().getDrawable(R.drawable.white_pill, getTheme()));
                    ivContractIcon.setImageDrawable(getResources().getDrawable(R.drawable.outline_insert_drive_file_24, getTheme()));
                    llContract.addView(ivContractIcon);
                }
                {
                    TextView tvContractCaption = new TextView(this);
                    LinearLayout.LayoutParams lpContractCaption = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT);
                    lpContractCaption.weight = 12;
                    lpContractCaption.leftMargin = (int) g.convertDpToPx(this, 10);
                    lpContractCaption.gravity = Gravity.CENTER_VERTICAL;
                    tvContractCaption.setLayoutParams(lpContractCaption);
                    tvContractCaption.setTextColor(getResources().getColor(R.color.white, getTheme()));
                    // dtDoc is parsed with sfD and shown in sfYmdOut format after the bold
                    // caption. A date that does not parse throws ParseException, which ends
                    // rendering for this contract and every later one.
                    tvContractCaption.setText(Html.fromHtml(
                            "<small>Договор</small><br><b>" +
                                    curContract.caption +
                                    "</b> от " +
                                    g.sfYmdOut.format(Objects.requireNonNull(g.sfD.parse(curContract.dtDoc))),
                            Html.FROM_HTML_MODE_LEGACY
                    ));
                    llContract.addView(tvContractCaption);
                }

                JSONArray groupList = curContractObject.getJSONArray("group_list");
                for(int j=0; j<groupList.length(); j++){
                    // Each group_list element holds a "group" object for the caption and a sibling
                    // "personal" array for the worker rows.
                    JSONObject curGroup = groupList.getJSONObject(j).getJSONObject("group");

                    LinearLayout llGroups = new LinearLayout(this);
                    llGroups.setOrientation(LinearLayout.VERTICAL);
                    LinearLayout.LayoutParams lpGroups = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    llGroups.setLayoutParams(lpGroups);
                    llGroups.setBackground(getResources().getDrawable(R.drawable.dark_violet_btn, getTheme()));
                    llGroups.setPadding(
                            (int)g.convertDpToPx(this, 10),
                            (int)g.convertDpToPx(this, 10),
                            (int)g.convertDpToPx(this, 10),
                            (int)g.convertDpToPx(this, 10)
                    );
                    lpGroups.bottomMargin = (int)g.convertDpToPx(this, 20);
                    llPersonal.addView(llGroups);
                    {
                        // название бригады
                        TextView tvGroupCaption = new TextView(this);
                        LinearLayout.LayoutParams lpGroupCaption = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                        tvGroupCaption.setLayoutParams(lpGroupCaption);
                        tvGroupCaption.setTextColor(getResources().getColor(R.color.white, getTheme()));
                        tvGroupCaption.setText(curGroup.getString("caption"));
                        llGroups.addView(tvGroupCaption);

                        lpGroupCaption.bottomMargin = (int) g.convertDpToPx(this, 10);
                    }

                    // The workers are read from the same group_list element as the group caption,
                    // not from the "group" object.
                    JSONArray personalArray = groupList.getJSONObject(j).getJSONArray("personal");
                    for(int k=0; k<personalArray.length(); k++){
                        JSONObject curPersonal = personalArray.getJSONObject(k);

                        // Each worker row is horizontal with weight sum 12: a fixed 30dp icon, a
                        // middle column with weight 12 that takes the remaining width, and an
                        // optional action button at the end.
                        LinearLayout btnPersonal = new LinearLayout(this);
                        LinearLayout.LayoutParams lpPersonal = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                        lpPersonal.bottomMargin = (int) g.convertDpToPx(this, 5);
                        btnPersonal.setOrientation(LinearLayout.HORIZONTAL);
                        btnPersonal.setLayoutParams(lpPersonal);
                        btnPersonal.setWeightSum(12);
                        btnPersonal.setPadding(
                                (int)g.convertDpToPx(this, 10),
                                (int)g.convertDpToPx(this, 10),
                                (int)g.convertDpToPx(this, 10),
                                (int)g.convertDpToPx(this, 10)
                        );
                        btnPersonal.setBackground(getResources().getDrawable(R.drawable.asphalt_btn, getTheme()));
                        llGroups.addView(btnPersonal);

                        ImageView ivPersonalIcon = new ImageView(this);
                        LinearLayout.LayoutParams lpPersonalIcon = new LinearLayout.LayoutParams(
                                (int)g.convertDpToPx(this, 30),
                                (int)g.convertDpToPx(this, 30)
                        );
                        ivPersonalIcon.setLayoutParams(lpPersonalIcon);
                        lpPersonalIcon.gravity = Gravity.CENTER_VERTICAL;
                        ivPersonalIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_baseline_person_black));
                        ivPersonalIcon.setColorFilter(getResources().getColor(R.color.white, getTheme()));
                        btnPersonal.addView(ivPersonalIcon);

                        LinearLayout llMiddle = new LinearLayout(this);
                        LinearLayout.LayoutParams lpMiddle = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT);
                        lpMiddle.gravity = Gravity.CENTER_VERTICAL;
                        lpMiddle.leftMargin = (int)g.convertDpToPx(this, 10);
                        lpMiddle.weight = 12;
                        llMiddle.setLayoutParams(lpMiddle);
                        llMiddle.setOrientation(LinearLayout.VERTICAL);
                        btnPersonal.addView(llMiddle);

                        TextView tvStatus = new TextView(this);
                        LinearLayout.LayoutParams lpStatus = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                        tvStatus.setLayoutParams(lpStatus);
                        // The badge is chosen in order. Both counts 0 gives the white "free"
                        // badge; any cur_cnt above 0 gives green "assigned to this section", even
                        // if other_cnt is also above 0. Only then is other_cnt checked for the red
                        // badge. For example, cur_cnt 1 and other_cnt 2 gives green. Values
                        // matching no branch leave the badge without text.
                        if(curPersonal.getInt("cur_cnt") == 0 && curPersonal.getInt("other_cnt") == 0){
                            tvStatus.setTextColor(getResources().getColor(R.color.dark, getTheme()));
                            tvStatus.setBackground(getResources().getDrawable(R.drawable.white_pill, getTheme()));
                            tvStatus.setText("СВОБОДЕН");
                        }else if(curPersonal.getInt("cur_cnt") > 0) {
                            tvStatus.setTextColor(getResources().getColor(R.color.white, getTheme()));
                            tvStatus.setBackground(getResources().getDrawable(R.drawable.green_pill, getTheme()));
                            tvStatus.setText("НАЗНАЧЕН НА СЕКЦИЮ");
                        }else if(curPersonal.getInt("other_cnt") > 0) {
                            tvStatus.setTextColor(getResources().getColor(R.color.white, getTheme()));
                            tvStatus.setBackground(getResources().getDrawable(R.drawable.red_pill, getTheme()));
                            tvStatus.setText("НА ДРУГОЙ СЕКЦИИ");
                        }
                        tvStatus.setPadding(
                                (int)g.convertDpToPx(this, 3),
                                0,
                                (int)g.convertDpToPx(this, 3),
                                0
                        );
                        tvStatus.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
                        llMiddle.addView(tvStatus);

                        TextView tvFio = new TextView(this);
                        LinearLayout.LayoutParams lpFio = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                        lpFio.topMargin = (int)g.convertDpToPx(this, 5);
                        tvFio.setLayoutParams(lpFio);
                        tvFio.setTextColor(getResources().getColor(R.color.white, getTheme()));
                        // The name is shown as "soname names", each field read as a string.
                        tvFio.setText(curPersonal.getString("soname")+" "+curPersonal.getString("names"));
                        llMiddle.addView(tvFio);

                        // The button uses stricter rules than the badge. "Assign" appears only
                        // when both counts are 0, and "remove" only when cur_cnt is above 0 and
                        // other_cnt is 0. A worker with cur_cnt 1 and other_cnt 2 gets the green
                        // badge but no button, and a worker counted only on other sections gets no
                        // button.
                        if(curPersonal.getInt("cur_cnt") == 0 && curPersonal.getInt("other_cnt") == 0){
                            //показать назначить на секцию
                            TextView btnApply = new TextView(this);
                            LinearLayout.LayoutParams lpApply = new LinearLayout.LayoutParams(
                                    LinearLayout.LayoutParams.WRAP_CONTENT,
                                    (int)g.convertDpToPx(this, 30)
                            );
                            btnApply.setLayoutParams(lpApply);
                            lpApply.gravity = Gravity.CENTER_VERTICAL;
                            btnApply.setBackground(getResources().getDrawable(R.drawable.green_btn, getTheme()));
                            btnApply.setPadding(
                                    (int)g.convertDpToPx(this, 5),
                                    (int)g.convertDpToPx(this, 5),
                                    (int)g.convertDpToPx(this, 5),
                                    (int)g.convertDpToPx(this, 5)
                            );
                            btnApply.setText("НАЗНАЧИТЬ");
                            btnApply.setTextColor(getResources().getColor(R.color.white, getTheme()));
                            lpApply.leftMargin = (int)g.convertDpToPx(this, 10);
                            // The listener stores this row's contract id and worker id. A new
                            // Contract is created on each pass, so every row keeps its own
                            // contract id.
                            btnApply.setOnClickListener(new BtnPersonalApplyClick(this, curContract.id, curPersonal.getInt("id")));
                            btnPersonal.addView(btnApply);
                        }else if(curPersonal.getInt("cur_cnt") > 0 && curPersonal.getInt("other_cnt") == 0) {
                            // показать снять с секции
                            TextView btnPersonalOff = new TextView(this);
                            LinearLayout.LayoutParams lpPersonalOff = new LinearLayout.LayoutParams(
                                    LinearLayout.LayoutParams.WRAP_CONTENT,
                                    (int)g.convertDpToPx(this, 30)
                            );
                            btnPersonalOff.setLayoutParams(lpPersonalOff);
                            lpPersonalOff.gravity = Gravity.CENTER_VERTICAL;
                            btnPersonalOff.setBackground(getResources().getDrawable(R.drawable.red_btn, getTheme()));
                            btnPersonalOff.setPadding(
                                    (int)g.convertDpToPx(this, 5),
                                    (int)g.convertDpToPx(this, 5),
                                    (int)g.convertDpToPx(this, 5),
                                    (int)g.convertDpToPx(this, 5)
                            );
                            btnPersonalOff.setText("СНЯТЬ");
                            btnPersonalOff.setTextColor(getResources().getColor(R.color.white, getTheme()));
                            lpPersonalOff.leftMargin = (int)g.convertDpToPx(this, 10);
                            // Built the same way as the assign button; it sends the removal
                            // request for this row's contract and worker.
                            btnPersonalOff.setOnClickListener(new BtnPersonalOffClick(this, curContract.id, curPersonal.getInt("id")));
                            btnPersonal.addView(btnPersonalOff);
                        }
                    }
                }

            }
        } catch (JSONException | ParseException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onRefresh() {
        getPersonal();
    }

    /**
     * An inner, non-static class, so it can use the activity's curSection, g,
     * waitingDialogFragment and getPersonal. It is both the click listener and the callback for
     * its own request, which keeps its reply separate from the list reply.
     */
    private class BtnPersonalApplyClick implements View.OnClickListener, Api.ApiCallback{
        Context mContext;
        long contractId;
        long personalId;

        public BtnPersonalApplyClick(Context context, long contractId, long personalId){
            mContext = context;
            this.contractId = contractId;
            this.personalId = personalId;
        }

        @Override
        public void onClick(View v) {
            AlertDialog.Builder ad;
            ad = new AlertDialog.Builder(mContext);

            ad.setTitle("Назначить сотрудника на данную секцию?");

            // curSection.id is read when "Yes" is tapped, not when the row was built; it is sent
            // with the stored contract and worker ids.
            ad.setPositiveButton("Да", (dialog1, arg1) -> {
                JSONArray params = new JSONArray();
                try {
                    params.put(new JSONObject().put("key", "contract_id").put("value", contractId));
                    params.put(new JSONObject().put("key", "section_id").put("value", curSection.id));
                    params.put(new JSONObject().put("key", "personal_id").put("value", personalId));
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // The waiting dialog is shown before execute so it is already showing when the
                // reply callback dismisses it.
                waitingDialogFragment.show(getSupportFragmentManager(), "apply_contract_section_personal");

                Api api = new Api(mContext, g.acc.token, "personal", "apply_contract_section_personal", params, null, null);
                // Registering this handler, not the activity, sends the reply to the handler's
                // apiCallBackReturn, which reports the outcome and then reloads.
                api.registerApiCallBack(this);
                api.execute();
            });

            // The empty listener only lets the button close the dialog; setCancelable(true) below
            // also allows closing with back or an outside tap, and neither sends a request.
            ad.setNegativeButton("Нет", (dialog1, arg1) -> {
            });

            ad.setCancelable(true);
            ad.show();
        }

        @Override
        public void apiCallBackReturn(JSONObject json) {
            Log.v(g.LOG_TAG(), json.toString());
            try {
                waitingDialogFragment.dismiss();
                int res = json.getInt("res");

                if(res==600){
                    String errorText = "Ошибка!";
                    if(!json.isNull("error"))errorText=json.getString("error");
                    Toast.makeText(mContext, errorText, Toast.LENGTH_SHORT).show();
                }else if(res==500){
                    String errorText = "Ошибка!";
                    if(!json.isNull("error"))errorText=json.getString("error");
                    Toast.makeText(mContext, errorText, Toast.LENGTH_SHORT).show();
                }else if(res==400){
                    String errorText = "Ошибка!";
                    if(!json.isNull("error"))errorText=json.getString("error");
                    Toast.makeText(mContext, errorText, Toast.LENGTH_SHORT).show();
                }else if(res == 200){
                    Toast.makeText(mContext, "Запрос успешно выполнен!", Toast.LENGTH_SHORT).show();
                    getPersonal();
                }
            } catch (Exception e){
                e.printStackTrace();
            }
        }
    }

    /**
     * Mirrors BtnPersonalApplyClick for removing a worker from the section; it has the same fields
     * and dialog flow, with a different endpoint and dialog tag.
     */
    private class BtnPersonalOffClick implements View.OnClickListener, Api.ApiCallback{
        Context mContext;
        long contractId;
        long personalId;

        public BtnPersonalOffClick(Context context, long contractId, long personalId){
            mContext = context;
            this.contractId = contractId;
            this.personalId = personalId;
        }

        @Override
        public void onClick(View view) {
            AlertDialog.Builder ad;
            ad = new AlertDialog.Builder(mContext);

            ad.setTitle("Снять сотрудника с данной секцию?");

            // Sends the same three key/value parameters as an assignment, with section_id taken
            // from curSection when the user confirms.
            ad.setPositiveButton("Да", (dialog1, arg1) -> {
                JSONArray params = new JSONArray();
                try {
                    params.put(new JSONObject().put("key", "contract_id").put("value", contractId));
                    params.put(new JSONObject().put("key", "section_id").put("value", curSection.id));
                    params.put(new JSONObject().put("key", "personal_id").put("value", personalId));
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // The dialog tag matches the endpoint name so the two change requests use
                // different fragment tags.
                waitingDialogFragment.show(getSupportFragmentManager(), "off_contract_section_personal");

                Api api = new Api(mContext, g.acc.token, "personal", "off_contract_section_personal", params, null, null);
                // The reply goes to this handler's callback, so success reloads the list and the
                // removed worker shows as free again, if the server reports it so.
                api.registerApiCallBack(this);
                api.execute();
            });

            ad.setNegativeButton("Нет", (dialog1, arg1) -> {
            });

            ad.setCancelable(true);
            ad.show();
        }

        @Override
        public void apiCallBackReturn(JSONObject json) {
            Log.v(g.LOG_TAG(), json.toString());
            try {
                waitingDialogFragment.dismiss();
                int res = json.getInt("res");

                if(res==600){
                    String errorText = "Ошибка!";
                    if(!json.isNull("error"))errorText=json.getString("error");
                    Toast.makeText(mContext, errorText, Toast.LENGTH_SHORT).show();
                }else if(res==500){
                    String errorText = "Ошибка!";
                    if(!json.isNull("error"))errorText=json.getString("error");
                    Toast.makeText(mContext, errorText, Toast.LENGTH_SHORT).show();
                }else if(res==400){
                    String errorText = "Ошибка!";
                    if(!json.isNull("error"))errorText=json.getString("error");
                    Toast.makeText(mContext, errorText, Toast.LENGTH_SHORT).show();
                }else if(res == 200){
                    Toast.makeText(mContext, "Запрос успешно выполнен!", Toast.LENGTH_SHORT).show();
                    getPersonal();
                }
            } catch (Exception e){
                e.printStackTrace();
            }
        }
    }
}

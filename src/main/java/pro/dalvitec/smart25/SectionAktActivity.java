/*
 * Shows, for one building section and contract, the server's list of contracts with their akt
 * documents, built as views in code and refreshed on demand. onCreate takes the section and
 * contract ids from saved state or the launching intent, fills the header and calls getAktList.
 * getAktList sends a request whose answer comes back through apiCallBackReturn, which rebuilds the
 * llAkt container with fillAktList. The list is requested again on resume, on pull-to-refresh and
 * when a child screen returns RESULT_OK. Each card's click listener captures its own ids and opens
 * a create, edit or read-only screen.
 */
package pro.dalvitec.smart25;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pro.dalvitec.smart25.classes.Akt;
import pro.dalvitec.smart25.classes.Api;
import pro.dalvitec.smart25.classes.Contract;
import pro.dalvitec.smart25.classes.ContractWorkType;
import pro.dalvitec.smart25.classes.Globals;
import pro.dalvitec.smart25.classes.Section;

/**
 * Implements both the refresh listener and the Api callback, so the activity itself is passed as
 * the listener to the swipe layout and to every Api request.
 */
public class SectionAktActivity extends AppCompatActivity implements SwipeRefreshLayout.OnRefreshListener, Api.ApiCallback {
    Globals g = Globals.getInstance();
    /**
     * Contract id passed in by the caller; together with the section id it scopes the list request
     * and is saved across recreation.
     */
    long contractId;
    /**
     * Filled in place by getById in onCreate; its id, captions and number are read later by the
     * header, the request and every click listener.
     */
    Section curSection = new Section(this);
    TextView tvKorpus,tvSection;
    ImageView btnBack;
    SwipeRefreshLayout swipeRefreshLayout;
    LinearLayout llAkt;
    WaitingDialogFragment waitingDialogFragment;

    /**
     * Request codes for the three child screens; onActivityResult reloads the list for any of them
     * when the result is RESULT_OK.
     */
    private static final int REQUEST_CREATE_AKT = 100;
    private static final int REQUEST_CREATE_AKT_FULL = 200;
    private static final int REQUEST_VIEW_AKT_FULL = 300;

    /**
     * Both ids are saved so that a recreated activity reloads the same section and contract
     * instead of reading the intent extras again.
     */
    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        outState.putLong("sectionId", curSection.id);
        outState.putLong("contractId", contractId);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_section_akt);

        tvKorpus = findViewById(R.id.tvKorpus);
        tvSection = findViewById(R.id.tvSection);
        swipeRefreshLayout = findViewById(R.id.swipeRefreshLayout);
        swipeRefreshLayout.setOnRefreshListener(this);
        waitingDialogFragment = new WaitingDialogFragment();

        llAkt = findViewById(R.id.llAkt);

        btnBack = findViewById(R.id.btnBack);
        btnBack.setOnClickListener((view)->{finish(); });

        // Saved state takes priority over the intent, so the ids restored after recreation are the
        // ones used; a missing key falls back to 0.
        if(savedInstanceState!=null) {
            curSection.getById(savedInstanceState.getLong("sectionId", 0));
            contractId = savedInstanceState.getLong("contractId", 0);
        }
        else {
            Bundle extras = getIntent().getExtras();
            curSection.getById(extras.getLong("sectionId", 0));
            contractId = extras.getLong("contractId", 0);
        }

        // Zero for either id means the section was not found by getById or no contract id was
        // given, so a short message is shown and finish is requested.
        if(curSection.id==0 || contractId==0) {
            Toast.makeText(this, "Секция / договор не найдены!", Toast.LENGTH_SHORT).show();
            finish();
        }

        sectionData();
        getAktList();
    }

    @Override
    protected void onResume() {
        super.onResume();
        getAktList();
    }

    /**
     * Joins the construction and korpus captions and the section number into one header line, e.g.
     * "A, B, Секция № 3".
     */
    void sectionData() {
        tvKorpus.setText(curSection.construction_caption+", "+curSection.korpus_caption+", Секция № " + curSection.number);
    }
    @Override
    public void onRefresh() {
        getAktList();
    }
    /**
     * Turns the spinner on, builds the request parameters as key/value objects, e.g.
     * [{"key":"section_id","value":5},{"key":"contract_id","value":7}], and runs an
     * "akt"/"get_akt_list" call whose answer arrives in apiCallBackReturn.
     */
    void getAktList() {
        swipeRefreshLayout.setRefreshing(true);
        JSONArray params = new JSONArray();
        try {
            params.put(new JSONObject().put("key", "section_id").put("value", curSection.id));
            params.put(new JSONObject().put("key", "contract_id").put("value", contractId));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The current account token from Globals authorises the call; registering this activity as
        // the callback must happen before execute so the answer is delivered.
        Api api = new Api(this, g.acc.token, "akt", "get_akt_list", params, null, null);
        api.registerApiCallBack(this);
        api.execute();
    }

    /**
     * Stops the spinner first, so it is cleared even when parsing fails. A res of 200 with a
     * non-null "list" rebuilds the views. A res of 200 with a null list leaves the old views in
     * place. Any other res shows the server's "error" text, or a generic message if that is null.
     * A missing "res" key throws JSONException, which is only logged.
     */
    @Override
    public void apiCallBackReturn(JSONObject json) {
        swipeRefreshLayout.setRefreshing(false);
        Log.v(g.LOG_TAG(), json.toString());
        try {
            int res = json.getInt("res");
            if(res == 200) {
                    if (!json.isNull("list")) {
                        fillAktList(json.getJSONArray("list"));
                    }
            }
            else
                Toast.makeText(this, !json.isNull("error") ? json.getString("error") : "Ошибка!", Toast.LENGTH_SHORT).show();

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Clears the container, then adds one card per array entry whose contract_id can be loaded
     * locally; entries whose getById returns false are skipped. Any exception, such as a missing
     * key or an unparsable date, ends the whole loop, and cards already added stay visible.
     */
    void fillAktList(JSONArray arr) {
        llAkt.removeAllViews();

        try {
            for(int i = 0; i < arr.length(); i++) {
                JSONObject curContractObject = arr.getJSONObject(i);
                Contract curContract = new Contract(this);
                if(curContract.getById(curContractObject.getInt("contract_id"))) {
                    LinearLayout llContract = new LinearLayout(SectionAktActivity.this);
                    LinearLayout.LayoutParams lpContract = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    llContract.setBackground(getResources().getDrawable(R.drawable.dark_violet_btn, getTheme()));
                    llContract.setPadding((int) g.convertDpToPx(SectionAktActivity.this, 10), (int) g.convertDpToPx(SectionAktActivity.this, 10), (int) g.convertDpToPx(SectionAktActivity.this, 10), (int) g.convertDpToPx(SectionAktActivity.this, 10));
                    llContract.setOrientation(LinearLayout.VERTICAL);
                    llContract.setLayoutParams(lpContract);
                    // Setting the margin after setLayoutParams still takes effect, because the
                    // view keeps the same params object and reads it only at layout time.
                    lpContract.bottomMargin = (int) g.convertDpToPx(SectionAktActivity.this, 10);
                    llAkt.addView(llContract);

                    LinearLayout llTop = new LinearLayout(SectionAktActivity.this);
                    LinearLayout.LayoutParams lpTop = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    llTop.setLayoutParams(lpTop);
                    llTop.setOrientation(LinearLayout.HORIZONTAL);
                    // With a weight sum of 12 and the caption's weight of 12, the caption takes
                    // all the width left over by the fixed 40dp icon and the optional 40dp add
                    // button.
                    llTop.setWeightSum(12f);
                    llContract.addView(llTop);

                    //Icon for Contract
                    ImageView ivContractIcon = new ImageView(SectionAktActivity.this);
                    LinearLayout.LayoutParams lpContractIcon = new LinearLayout.LayoutParams((int) g.convertDpToPx(SectionAktActivity.this, 40), (int) g.convertDpToPx(SectionAktActivity.this, 40));
                    ivContractIcon.setLayoutParams(lpContractIcon);
                    ivContractIcon.setPadding((int) g.convertDpToPx(SectionAktActivity.this, 3), (int) g.convertDpToPx(SectionAktActivity.this, 3), (int) g.convertDpToPx(SectionAktActivity.this, 3), (int) g.convertDpToPx(SectionAktActivity.this, 3));
                    ivContractIcon.setBackground(getResources().getDrawable(R.drawable.white_pill, getTheme()));
                    ivContractIcon.setImageDrawable(getResources().getDrawable(R.drawable.outline_insert_drive_file_24, getTheme()));
                    llTop.addView(ivContractIcon);

                    //CAPTION
                    TextView tvContractCaption = new TextView(SectionAktActivity.this);
                    LinearLayout.LayoutParams lpContractCaption = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT);
                    lpContractCaption.weight = 12f;
                    lpContractCaption.leftMargin = (int) g.convertDpToPx(SectionAktActivity.this, 10);
                    lpContractCaption.gravity = Gravity.CENTER_VERTICAL;
                    tvContractCaption.setLayoutParams(lpContractCaption);
                    tvContractCaption.setTextColor(getResources().getColor(R.color.white, getTheme()));
                    // The contract date is parsed with sfD and reformatted with sfYmdOut. A null
                    // parse result throws from requireNonNull and a ParseException is also
                    // possible; both land in the outer catch and stop the rendering of later
                    // cards.
                    tvContractCaption.setText(Html.fromHtml("<small>Договор</small><br><b>"+curContract.caption + "</b> от " + g.sfYmdOut.format(Objects.requireNonNull(g.sfD.parse(curContract.dtDoc))), Html.FROM_HTML_MODE_LEGACY));
                    llTop.addView(tvContractCaption);

                    //NEW AKT BTN
                    if(curContractObject.getInt("ks_settings_status")>=20) {
                        ImageView btnNew = new ImageView(SectionAktActivity.this);
                        LinearLayout.LayoutParams lpBtnNew = new LinearLayout.LayoutParams((int) g.convertDpToPx(SectionAktActivity.this, 40), (int) g.convertDpToPx(SectionAktActivity.this, 40));
                        btnNew.setLayoutParams(lpBtnNew);
                        btnNew.setBackground(getResources().getDrawable(R.drawable.green_btn, getTheme()));
                        btnNew.setImageDrawable(getResources().getDrawable(R.drawable.ic_baseline_add_24, getTheme()));
                        btnNew.setOnClickListener(new NewAktClick(curContract.id));
                        llTop.addView(btnNew);
                    }

                    //WORK TYPES
                    TextView tvWorkTypes = new TextView(SectionAktActivity.this);
                    LinearLayout.LayoutParams lpWorkTypes = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    tvWorkTypes.setLayoutParams(lpWorkTypes);
                    tvWorkTypes.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11f);
                    tvWorkTypes.setTextColor(getResources().getColor(R.color.orange, getTheme()));
                    // getWorkTypes is called first and short-circuits the size check. When it
                    // succeeds with entries, the captions are joined with ", ", e.g. "A, B, C".
                    // Otherwise the line shows "---".
                    if(curContract.getWorkTypes() && curContract.work_types.size()>0) {
                        String workTypesText= "";
                        for (ContractWorkType curContractWorkType : curContract.work_types) {
                            workTypesText = workTypesText+(!workTypesText.equals("") ? ", " : "")+curContractWorkType.caption;
                        }
                        tvWorkTypes.setText(workTypesText);
                    }
                    else
                        tvWorkTypes.setText("---");
                    lpWorkTypes.topMargin = (int)g.convertDpToPx(SectionAktActivity.this,10);
                    llContract.addView(tvWorkTypes);

                    //ZERO AKT
                    if(curContractObject.getLong("nu_id")==g.acc.id) {
                        Button btnZeroAkt = new Button(SectionAktActivity.this);
                        LinearLayout.LayoutParams lpZeroAkt = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                        lpZeroAkt.topMargin = (int) g.convertDpToPx(SectionAktActivity.this, 10);
                        btnZeroAkt.setLayoutParams(lpZeroAkt);
                        btnZeroAkt.setTextColor(getResources().getColor(R.color.white, getTheme()));
                        // The button colour and label follow ks_settings_status: 20 is orange, 30
                        // is green, and any other value, including 0, is red.
                        switch (curContractObject.getInt("ks_settings_status")) {
                            case 20:
                                btnZeroAkt.setBackground(getResources().getDrawable(R.drawable.orange_btn, getTheme()));
                                btnZeroAkt.setText("Настройки КС (согласование)");
                                break;
                            case 30:
                                btnZeroAkt.setBackground(getResources().getDrawable(R.drawable.green_btn, getTheme()));
                                btnZeroAkt.setText("Настройки КС (подтверждено)");
                                break;
                            default:
                                btnZeroAkt.setBackground(getResources().getDrawable(R.drawable.red_btn, getTheme()));
                                btnZeroAkt.setText("Настройки КС (заполнить!!!)");
                                break;
                        }
                        // The extra sent is the activity's contractId field, not this card's
                        // curContract.id.
                        btnZeroAkt.setOnClickListener((view) -> {
                            Intent intent = new Intent(SectionAktActivity.this, ZeroAktActivity.class);
                            intent.putExtra("contractId", contractId);
                            startActivity(intent);
                        });
                        llContract.addView(btnZeroAkt);
                    }


                    //Docs
                    if(!curContractObject.isNull("akt")) {
                        JSONArray aktArray = curContractObject.getJSONArray("akt");
                        for(int j = 0; j < aktArray.length(); j++) {
                            JSONObject curAkt = aktArray.getJSONObject(j);
                            LinearLayout llDoc = new LinearLayout(SectionAktActivity.this);
                            LinearLayout.LayoutParams lpDoc = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                            llDoc.setPadding((int) g.convertDpToPx(SectionAktActivity.this, 10), (int) g.convertDpToPx(SectionAktActivity.this, 10), (int) g.convertDpToPx(SectionAktActivity.this, 10), (int) g.convertDpToPx(SectionAktActivity.this, 10));
                            llDoc.setLayoutParams(lpDoc);
                            llDoc.setBackground(getResources().getDrawable(R.drawable.asphalt_btn, getTheme()));
                            // An akt with status 10 whose personal_id is the current account opens
                            // the full-create screen with AktClick. Every other akt, including one
                            // with status 10 by another author, opens the read-only view screen
                            // with AktGoOnClick, which also carries status and author.
                            if(curAkt.getInt("status")==10&&curAkt.getLong("personal_id")==g.acc.id)
                                llDoc.setOnClickListener(new AktClick(curContract.id, curAkt.getLong("id"), curAkt.getInt("type"), curAkt.getString("work_type_str")));
                            else
                                llDoc.setOnClickListener(new AktGoOnClick(curContract.id, curAkt.getLong("id"), curAkt.getInt("type"), curAkt.getInt("status"), curAkt.getLong("personal_id")));

                            lpDoc.topMargin = (int) g.convertDpToPx(SectionAktActivity.this, 10);
                            llDoc.setOrientation(LinearLayout.VERTICAL);
                            llContract.addView(llDoc);

                            LinearLayout llDocTop = new LinearLayout(SectionAktActivity.this);
                            LinearLayout.LayoutParams lpDocTop = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                            llDocTop.setOrientation(LinearLayout.HORIZONTAL);
                            llDocTop.setLayoutParams(lpDocTop);
                            llDoc.addView(llDocTop);

                            TextView tvStatus = new TextView(SectionAktActivity.this);
                            LinearLayout.LayoutParams lpStatus = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                            tvStatus.setLayoutParams(lpStatus);
                            tvStatus.setPadding((int) g.convertDpToPx(SectionAktActivity.this, 5), 0, (int) g.convertDpToPx(SectionAktActivity.this, 5), 0);
                            tvStatus.setTextColor(getResources().getColor(R.color.white, getTheme()));
                            tvStatus.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10f);
                            // A status matching none of the Akt constants leaves the label empty
                            // and without a background.
                            switch (curAkt.getInt("status")) {
                                case Akt.AKT_STATUS_ACCEPT:
                                    tvStatus.setText("ПОДТВЕРЖДЕН");
                                    tvStatus.setBackground(getResources().getDrawable(R.drawable.green_pill,getTheme()));
                                    break;
                                case Akt.AKT_STATUS_ROLLBACK:
                                    tvStatus.setText("ВОЗВРАЩЕН");
                                    tvStatus.setBackground(getResources().getDrawable(R.drawable.red_pill,getTheme()));
                                    break;
                                case Akt.AKT_STATUS_WAITING:
                                    tvStatus.setText("ОЖИДАЕТ");
                                    tvStatus.setBackground(getResources().getDrawable(R.drawable.dark_violet_btn,getTheme()));
                                    break;
                                case Akt.AKT_STATUS_SEND_TO_EMAIL:
                                    tvStatus.setText("ОТПРАВЛЕН");
                                    tvStatus.setBackground(getResources().getDrawable(R.drawable.blue_btn_default,getTheme()));
                                    break;
                                case Akt.AKT_STATUS_SAVED:
                                    tvStatus.setText("СФОРМИРОВАН");
                                    tvStatus.setBackground(getResources().getDrawable(R.drawable.orange_btn_focused,getTheme()));
                                    break;
                                case Akt.AKT_STATUS_NEW:
                                    tvStatus.setText("НОВЫЙ");
                                    tvStatus.setBackground(getResources().getDrawable(R.drawable.gray_pill,getTheme()));
                                    break;
                            }
                            llDocTop.addView(tvStatus);

                            TextView tvDt = new TextView(SectionAktActivity.this);
                            LinearLayout.LayoutParams lpDt = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                            tvDt.setLayoutParams(lpDt);
                            tvDt.setPadding((int) g.convertDpToPx(SectionAktActivity.this, 5), 0, (int) g.convertDpToPx(SectionAktActivity.this, 5), 0);
                            tvDt.setTextColor(getResources().getColor(R.color.white, getTheme()));
                            tvDt.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f);
                            lpDt.leftMargin = (int) g.convertDpToPx(SectionAktActivity.this, 5);
                            // The akt date goes through the same sfD to sfYmdOut conversion as the
                            // contract date, with the same failure path into the outer catch.
                            tvDt.setText(Html.fromHtml("<small>от " + g.sfYmdOut.format(Objects.requireNonNull(g.sfD.parse(curAkt.getString("dt")))) + "</small>", Html.FROM_HTML_MODE_LEGACY));
                            llDocTop.addView(tvDt);

                            TextView tvNumber = new TextView(SectionAktActivity.this);
                            LinearLayout.LayoutParams lpNumber = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                            tvNumber.setLayoutParams(lpNumber);
                            tvNumber.setTextColor(getResources().getColor(R.color.white, getTheme()));
                            tvNumber.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f);
                            String aktTypeCaption;
                            // Type 1 gets one caption; every other type value, including 0 or
                            // unknown ones, gets the other.
                            if(curAkt.getInt("type")==1)
                                aktTypeCaption = " (строительная готовность)";
                            else
                                aktTypeCaption = " (передача работ)";
                            // The server id string is what is shown as the akt number.
                            tvNumber.setText(Html.fromHtml("Акт № <b><big>" + curAkt.getString("id") + "</big>   <small>"+aktTypeCaption+"</small>", Html.FROM_HTML_MODE_LEGACY));
                            llDoc.addView(tvNumber);

                            TextView tvAktWorkTypes = new TextView(SectionAktActivity.this);
                            LinearLayout.LayoutParams lpAktWorkTypes = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                            tvAktWorkTypes.setLayoutParams(lpAktWorkTypes);
                            tvAktWorkTypes.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f);
                            tvAktWorkTypes.setTextColor(getResources().getColor(R.color.orange, getTheme()));
                            tvAktWorkTypes.setText(curAkt.getString("work_types"));
                            llDoc.addView(tvAktWorkTypes);

                            TextView tvAuthor = new TextView(SectionAktActivity.this);
                            LinearLayout.LayoutParams lpAuthor = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                            tvAuthor.setLayoutParams(lpAuthor);
                            tvAuthor.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f);
                            // The author line is teal for akts created by the logged-in account
                            // and red for everyone else's, using the same personal_id comparison
                            // as the click choice.
                            tvAuthor.setTextColor(getResources().getColor(g.acc.id==curAkt.getLong("personal_id") ? R.color.teal_200 : R.color.red, getTheme()));
                            tvAuthor.setText(curAkt.getString("author"));
                            llDoc.addView(tvAuthor);
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Only a RESULT_OK return from one of the three child screens triggers a reload; a cancelled
     * return leaves the list as it is.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if(requestCode==REQUEST_CREATE_AKT&&resultCode==RESULT_OK) getAktList();
        if(requestCode==REQUEST_CREATE_AKT_FULL&&resultCode==RESULT_OK) getAktList();
        if(requestCode==REQUEST_VIEW_AKT_FULL&&resultCode==RESULT_OK) getAktList();
    }

    /**
     * Each instance stores the contract id of the card it was built for, because the listener is
     * created inside the rendering loop. The section id is read from curSection at click time.
     */
    private class NewAktClick implements View.OnClickListener {
        long contractId;
        public NewAktClick(long contractId) { this.contractId = contractId; }

        @Override
        public void onClick(View view) {
            Intent intent = new Intent(SectionAktActivity.this, SectionAktCreateActivity.class);
            intent.putExtra("sectionId", curSection.id);
            intent.putExtra("contractId", contractId);
            startActivityForResult(intent, REQUEST_CREATE_AKT);
        }
    }

    /**
     * Carries what the full-create screen needs to reopen an existing akt: the contract, the akt
     * id, its type and the work_type_str from the list entry.
     */
    private class AktClick implements View.OnClickListener {
        long aktId, contractId;
        String workTypeStr;
        int aktType;
        public AktClick(long contractId, long aktId, int aktType, String workTypeStr) {
            this.aktId = aktId;
            this.contractId = contractId;
            this.workTypeStr = workTypeStr;
            this.aktType = aktType;
        }

        @Override
        public void onClick(View view) {
            Intent intent = new Intent(SectionAktActivity.this, SectionAktFullCreateActivity.class);
            intent.putExtra("sectionId", curSection.id);
            intent.putExtra("contractId", contractId);
            intent.putExtra("aktId", aktId);
            intent.putExtra("aktType", aktType);
            intent.putExtra("workTypeStr", workTypeStr);
            startActivityForResult(intent, REQUEST_CREATE_AKT_FULL);
        }
    }

    /**
     * Carries, in addition to the ids and type, the akt status and author id, so the view screen
     * receives both from the list data.
     */
    private class AktGoOnClick implements View.OnClickListener {
        long aktId, contractId, personalId;
        int aktType, aktStatus;
        public AktGoOnClick(long contractId, long aktId, int aktType, int aktStatus, long personalId) {
            this.aktId = aktId;
            this.contractId = contractId;
            this.aktType = aktType;
            this.aktStatus = aktStatus;
            this.personalId = personalId;
        }

        @Override
        public void onClick(View view) {
            Intent intent = new Intent(SectionAktActivity.this, SectionAktFullViewActivity.class);
            intent.putExtra("sectionId", curSection.id);
            intent.putExtra("contractId", contractId);
            intent.putExtra("aktId", aktId);
            intent.putExtra("aktType", aktType);
            intent.putExtra("aktStatus", aktStatus);
            intent.putExtra("personalId", personalId);
            // Logs the section id being sent, under the shared Globals log tag.
            Log.v(g.LOG_TAG(), curSection.id+" ---- ");
            startActivityForResult(intent, REQUEST_VIEW_AKT_FULL);
        }
    }
}

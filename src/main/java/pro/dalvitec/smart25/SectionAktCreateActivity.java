/*
 * Lets the user pick an akt type and one or more contract work types for a section, then asks the
 * server to create the akt. onCreate loads the section and contract by the ids passed in the
 * intent or restored after recreation, wires the spinner and buttons, and draws one tappable row
 * per contract work type. Tapping a row toggles it in workTypeList and redraws every row so the
 * check icons follow the selection. Confirming the dialog sends the ids, type, last flag and
 * selected work types to the akt API, and apiCallBackReturn closes the screen with RESULT_OK when
 * the server answers 200.
 */
package pro.dalvitec.smart25;

import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pro.dalvitec.smart25.classes.Akt;
import pro.dalvitec.smart25.classes.Api;
import pro.dalvitec.smart25.classes.Contract;
import pro.dalvitec.smart25.classes.ContractWorkType;
import pro.dalvitec.smart25.classes.Globals;
import pro.dalvitec.smart25.classes.Section;

public class SectionAktCreateActivity extends AppCompatActivity implements SwipeRefreshLayout.OnRefreshListener, Api.ApiCallback {

    Globals g = Globals.getInstance();
    Section curSection = new Section(this);
    Contract curContract = new Contract(this);
    /**
     * Holds the spinner position, which is sent as the akt type code, so the order of
     * R.array.aktTypes must line up with the Akt type constants; it stays 0 until the spinner
     * reports a selection.
     */
    int type = 0;

    TextView tvKorpus, tvSection;
    LinearLayout llWorkTypes;
    SwipeRefreshLayout swipeRefreshLayout;
    WaitingDialogFragment waitingDialogFragment;
    Spinner spType;
    ImageView btnBack;
    Button btnCreateAkt;
    CheckBox cbIsLast;

    /**
     * Selected work types in tap order; this order decides which work_type_N index each one gets
     * in the request.
     */
    List<ContractWorkType> workTypeList = new ArrayList<>();

    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        // Only the two ids are stored; onCreate reloads both objects from them with getById.
        outState.putLong("sectionId", this.curSection.id);
        outState.putLong("contractId", this.curContract.id);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_section_akt_create);

        // A restored state takes priority over the intent extras, so after recreation the ids come
        // from onSaveInstanceState.
        if (savedInstanceState != null) {
            curSection.getById(savedInstanceState.getLong("sectionId", 0));
            curContract.getById(savedInstanceState.getLong("contractId", 0));
        } else {
            Bundle extras = getIntent().getExtras();
            curSection.getById(extras.getLong("sectionId", 0));
            curContract.getById(extras.getLong("contractId", 0));
        }
        // An id of 0 means the lookup found nothing, either because the key was absent (the
        // default 0) or getById left the id unset.
        if (curSection.id == 0 || curContract.id == 0) {
            Toast.makeText(this, "Объект не найден!", Toast.LENGTH_SHORT).show();
            this.finish();
        }

        cbIsLast = findViewById(R.id.cbIsLast);

        tvKorpus = findViewById(R.id.tvKorpus);
        tvSection = findViewById(R.id.tvSection);

        llWorkTypes = findViewById(R.id.llWorkTypes);

        spType = findViewById(R.id.spType);

        swipeRefreshLayout = findViewById(R.id.swipeRefreshLayout);
        swipeRefreshLayout.setOnRefreshListener(this);

        waitingDialogFragment = new WaitingDialogFragment();

        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, R.layout.spinner_caption, getResources().getStringArray(R.array.aktTypes));
        adapter.setDropDownViewResource(R.layout.spinner_list);
        spType.setAdapter(adapter);
        spType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // The last-akt checkbox is only meaningful for the complete type, so it is hidden
                // for every other position.
                type = i;
                cbIsLast.setVisibility(type == Akt.AKT_TYPE_COMPLETE ? View.VISIBLE : View.GONE);
            }
            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });

        btnBack = findViewById(R.id.btnBack);
        btnBack.setOnClickListener(view -> finish());

        btnCreateAkt = findViewById(R.id.btnCreateAkt);
        btnCreateAkt.setOnClickListener(view -> {
            // Creation needs a real type and at least one selected work type; otherwise only a
            // hint toast is shown and no dialog opens.
            if (type != Akt.AKT_TYPE_NONE && workTypeList.size() != 0) {

                AlertDialog.Builder ad = new AlertDialog.Builder(this);
                ad.setTitle("Создать акт?");
                // Each parameter is a key/value object in one JSONArray, built only when the user
                // confirms, so it reflects the selection at that moment.
                ad.setPositiveButton("Да", (dialog, arg1) -> {
                    JSONArray params = new JSONArray();
                    try {
                        params.put(new JSONObject().put("key", "contract_id").put("value", curContract.id));
                        params.put(new JSONObject().put("key", "section_id").put("value", curSection.id));
                        params.put(new JSONObject().put("key", "type").put("value", type));
                        params.put(new JSONObject().put("key", "is_last").put("value", cbIsLast.isChecked() ? 1 : 0));
                        params.put(new JSONObject().put("key", "work_type_cnt").put("value", workTypeList.size()));
                        // Starts at -1 and increments first, so keys are numbered from 0; with two
                        // selected types the request carries work_type_cnt 2, work_type_0 and
                        // work_type_1.
                        int i = -1;
                        for (ContractWorkType curContractWorkType : workTypeList) {
                            i++;
                            params.put(new JSONObject().put("key", "work_type_" + i).put("value", curContractWorkType.workTypeId));
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // The waiting dialog is shown before the request starts and is dismissed in
                    // apiCallBackReturn when the response arrives.
                    waitingDialogFragment.show(getSupportFragmentManager(), "create_akt");
                    Api api = new Api(this, g.acc.token, "akt", "create_akt", params, null, null);
                    api.registerApiCallBack(this);
                    api.execute();
                });
                ad.setNegativeButton("Нет", (dialog, arg1) -> {
                });
                ad.setCancelable(true);
                ad.show();
            } else {
                Toast.makeText(this, "Выберите тип акта и виды работ!", Toast.LENGTH_SHORT).show();
            }
        });

        // Runs before fillWorkTypes, which draws its rows from curContract.work_types.
        curContract.getWorkTypes();

        sectionData();
        fillWorkTypes();
    }

    void sectionData() {
        tvKorpus.setText(curSection.construction_caption + ", " + curSection.korpus_caption + ", Секция № " + curSection.number);
    }

    void fillWorkTypes() {
        // The whole list is rebuilt on every call, so each selection change redraws all rows from
        // the current workTypeList.
        llWorkTypes.removeAllViews();
        Log.v(g.LOG_TAG(), workTypeList.toString());
        for (ContractWorkType curContractWorkType : curContract.work_types) {
            Log.v(g.LOG_TAG(), curContractWorkType.caption);
            LinearLayout llBtnWorkType = new LinearLayout(this);
            LinearLayout.LayoutParams lpBtnWorkType= new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            llBtnWorkType.setOrientation(LinearLayout.HORIZONTAL);
            llBtnWorkType.setWeightSum(12);
            llBtnWorkType.setLayoutParams(lpBtnWorkType);
            llBtnWorkType.setPadding((int) g.convertDpToPx(this, 10), (int) g.convertDpToPx(this, 10), (int) g.convertDpToPx(this, 10), (int) g.convertDpToPx(this, 10));
            llBtnWorkType.setBackground(getResources().getDrawable(R.drawable.asphalt_btn, getTheme()));
            // The margin is set on the params object after it was assigned, which still works
            // because the view holds that same object and is laid out only after being added.
            lpBtnWorkType.bottomMargin = (int)g.convertDpToPx(this, 10);
            // Each row gets its own listener bound to its work type, so a tap toggles exactly that
            // entry.
            llBtnWorkType.setOnClickListener(new WorkTypeCLick(curContractWorkType));
            llWorkTypes.addView(llBtnWorkType);

            ImageView ivCheck = new ImageView(this);
            LinearLayout.LayoutParams lpCheck= new LinearLayout.LayoutParams((int)g.convertDpToPx(this, 30), (int)g.convertDpToPx(this, 30));
            ivCheck.setLayoutParams(lpCheck);
            lpCheck.gravity = Gravity.CENTER_VERTICAL;
            // contains matches the same ContractWorkType objects iterated here, because the click
            // listener stores these instances in workTypeList; a selected row gets the grey
            // background and a checked icon.
            if (workTypeList.contains(curContractWorkType)) {
                ivCheck.setImageDrawable(getResources().getDrawable(R.drawable.outline_check_box_24, getTheme()));
                llBtnWorkType.setBackground(getResources().getDrawable(R.drawable.gary_btn, getTheme()));
            } else {
                ivCheck.setImageDrawable(getResources().getDrawable(R.drawable.outline_check_box_outline_blank_24, getTheme()));
            }
            llBtnWorkType.addView(ivCheck);

            TextView tvCaption = new TextView(this);
            // Zero width with weight 12 out of the row's weightSum 12 lets the caption take all
            // space left after the fixed 30dp icon.
            LinearLayout.LayoutParams lpCaption= new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT);
            lpCaption.weight = 12;
            lpCaption.leftMargin = (int)g.convertDpToPx(this, 10);
            lpCaption.gravity = Gravity.CENTER_VERTICAL;
            tvCaption.setLayoutParams(lpCaption);
            tvCaption.setText(curContractWorkType.caption);
            tvCaption.setTextColor(getResources().getColor(R.color.white, getTheme()));
            llBtnWorkType.addView(tvCaption);
        }
    }

    @Override
    public void onRefresh() {
        // Nothing is reloaded on swipe; the indicator is just stopped so it does not keep
        // spinning.
        swipeRefreshLayout.setRefreshing(false);
    }

    @Override
    public void apiCallBackReturn(JSONObject json) {
        Log.v(g.LOG_TAG(), json.toString());
        waitingDialogFragment.dismiss();
        try {

            // A missing res key throws JSONException and falls through to the generic error toast
            // below.
            int res = json.getInt("res");
            if (res == 200) {
                Toast.makeText(this, "Новый акт создан!", Toast.LENGTH_SHORT).show();
                // RESULT_OK lets the calling screen know an akt was created before this one
                // closes.
                this.setResult(RESULT_OK);
                this.finish();
            } else {
                // The server's error text is shown when present; a null or missing error field
                // gives the generic message.
                Toast.makeText(this, json.isNull("error") ? "Ошибка!" : json.getString("error"), Toast.LENGTH_SHORT).show();
            }

        } catch (JSONException e) {
            e.printStackTrace();
            Toast.makeText(this, "Ошибка!", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Toggles one work type in workTypeList and redraws the rows so the row's look matches the new
     * selection.
     */
    private class WorkTypeCLick implements View.OnClickListener {

        ContractWorkType clickedWorkType;

        public WorkTypeCLick(ContractWorkType clickedWorkType) {

            this.clickedWorkType = clickedWorkType;
        }

        @Override
        public void onClick(View view) {
            // A tap on a selected type removes it and a tap on an unselected one appends it to the
            // end, so a re-added type moves to the last index.
            if (workTypeList.contains(clickedWorkType)) workTypeList.remove(clickedWorkType);
            else workTypeList.add(clickedWorkType);
            fillWorkTypes();
        }
    }
}

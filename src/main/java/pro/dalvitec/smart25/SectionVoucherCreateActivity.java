/*
 * Form for recording a new voucher against the contract and section passed in by the list screen.
 * The ids are restored the same way as on the list screen, the header is filled, and the person
 * spinner is built from the local database in two queries: first the groups linked to this
 * contract, section and the signed-in account as type 4, then the active people in those groups.
 * The person and article spinners write their choices into selectedPersonalId and
 * selectedArticleId, which the create button checks before posting the form fields to the voucher
 * service. A successful reply closes the form, and the list screen reloads on its next start.
 */
package pro.dalvitec.smart25;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pro.dalvitec.smart25.classes.Api;
import pro.dalvitec.smart25.classes.Contract;
import pro.dalvitec.smart25.classes.Globals;
import pro.dalvitec.smart25.classes.Section;
import pro.dalvitec.smart25.data.DbHelper;
import pro.dalvitec.smart25.viewGenerators.SpinnerConstruction;
import pro.dalvitec.smart25.viewGenerators.SpinnerConstructionAdapter;

public class SectionVoucherCreateActivity extends AppCompatActivity implements Api.ApiCallback {
    Globals g = Globals.getInstance();

    Section curSection = new Section(this);
    Contract curContract = new Contract(this);
    /**
     * The person starts as the signed-in account and is replaced by the spinner choice; the
     * article starts at 0, which fails the form check until an article is chosen.
     */
    long selectedPersonalId = g.acc.id, selectedArticleId = 0;

    TextView tvKorpus;
    ImageView btnBack;
    EditText etCaption, etCost, etDescription;
    Button btnCreate;
    Spinner spPersonal, spArticle;

    /**
     * Only the ids survive recreation; the typed form fields rely on the views' own state.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putLong("contractId", curContract.id);
        outState.putLong("sectionId", curSection.id);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_section_create_voucher);

        if (savedInstanceState != null) {
            curSection.getById(savedInstanceState.getLong("sectionId", 0));
            curContract.getById(savedInstanceState.getLong("contractId", 0));
        } else {
            Bundle bundle = getIntent().getExtras();
            curContract.getById(bundle.getLong("contractId", 0));
            curSection.getById(bundle.getLong("sectionId", 0));
        }

        // Either id still at 0 means nothing usable was found, so the form closes with a message.
        if (curSection.id == 0 || curContract.id == 0) {
            Toast.makeText(SectionVoucherCreateActivity.this, "Договор или секция не найдены!", Toast.LENGTH_SHORT).show();
            finish();
        }

        tvKorpus = findViewById(R.id.tvKorpus);
        spPersonal = findViewById(R.id.spPersonal);
        etCaption = findViewById(R.id.etCaption);
        etDescription = findViewById(R.id.etDescription);
        etCost = findViewById(R.id.etCost);
        spArticle = findViewById(R.id.spArticle);
        spArticle.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // The article id is the spinner position plus 5, e.g. position 0 gives 5 and
                // position 2 gives 7; the create check rejects anything at or below 5, so the
                // first entry cannot be submitted.
                selectedArticleId = i + 5;
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });

        btnBack = findViewById(R.id.btnBack);
        btnBack.setOnClickListener(view -> finish());

        btnCreate = findViewById(R.id.btnCreate);
        btnCreate.setOnClickListener(view -> {
            // An empty or malformed cost is treated as unfilled
            double cost;
            try {
                cost = Double.parseDouble(etCost.getText().toString());
            } catch (NumberFormatException e) {
                cost = 0;
            }
            // All four conditions must pass: a non-empty caption, a cost above 0 (e.g. "abc" or
            // "-3" fail), a person id other than 0 and an article id above 5.
            if (etCaption.getText().toString().equals("") || cost <= 0 || selectedPersonalId == 0 || selectedArticleId <= 5) {
                Toast.makeText(SectionVoucherCreateActivity.this, "Заполните форму!", Toast.LENGTH_SHORT).show();
            } else {
                JSONArray jPost = new JSONArray();

                try {
                    // Only the contract id is sent, not the section id, together with the form
                    // fields and the two spinner choices as key/value pairs.
                    jPost.put(new JSONObject().put("key", "contract_id").put("value", curContract.id));
                    jPost.put(new JSONObject().put("key", "caption").put("value", etCaption.getText().toString()));
                    jPost.put(new JSONObject().put("key", "description").put("value", etDescription.getText().toString()));
                    jPost.put(new JSONObject().put("key", "cost").put("value", cost));
                    jPost.put(new JSONObject().put("key", "article_id").put("value", selectedArticleId));
                    jPost.put(new JSONObject().put("key", "personal_id").put("value", selectedPersonalId));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                Api api = new Api(SectionVoucherCreateActivity.this, g.acc.token, "voucher", "create_voucher", jPost, null, null);
                api.registerApiCallBack(this);
                api.execute();
            }
        });

        sectionData();
        fillPersonalSpinner();
    }

    /**
     * Same header as the list screen, built from the loaded contract and section.
     */
    void sectionData() {
        tvKorpus.setText(curContract.caption + " - " + curSection.construction_caption + ", " + curSection.korpus_caption + ", Секция № " + curSection.number);
    }

    void fillPersonalSpinner() {
        DbHelper dbHelper = new DbHelper(SectionVoucherCreateActivity.this);
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        final List<SpinnerConstruction> constructionArray = new ArrayList<>();
        Cursor cur;

        String in = "";
        // Only groups linked to this contract and section for the signed-in account with type 4
        // are collected, each once because of DISTINCT.
        cur = db.rawQuery("SELECT DISTINCT group_id FROM spr_contract_section_personal WHERE contract_id = ? AND section_id = ? AND prorab_id = ? AND type = 4", new String[]{String.valueOf(curContract.id), String.valueOf(curSection.id), String.valueOf(g.acc.id)});
        // Joins the group ids with commas, e.g. 12 and 15 become "12,15", which becomes the IN
        // list of the next query.
        while (cur.moveToNext()) {
            in += (in.equals("") ? "" : ",") + cur.getString(cur.getColumnIndexOrThrow("group_id"));
        }
        cur.close();
        Log.v(g.LOG_TAG(), in);

        // Only people with status 0 from the collected groups are listed, sorted by surname then
        // first names; each entry shows "surname names" and carries the person id.
        cur = db.rawQuery("SELECT DISTINCT soname, names, id FROM spr_personal WHERE group_id IN (" + in + ") AND status = 0 ORDER BY soname, names", null);
        while (cur.moveToNext()) {
            SpinnerConstruction spinnerConstruction = new SpinnerConstruction();
            spinnerConstruction.setId(cur.getInt(cur.getColumnIndexOrThrow("id")));
            spinnerConstruction.setCaption(cur.getString(cur.getColumnIndexOrThrow("soname")) + " " + cur.getString(cur.getColumnIndexOrThrow("names")));
            constructionArray.add(spinnerConstruction);
        }
        cur.close();
        // The cursor, database and helper are all closed before the spinner is built, since the
        // list has already been copied into constructionArray.
        db.close();
        dbHelper.close();
        final SpinnerConstructionAdapter adapter = new SpinnerConstructionAdapter(SectionVoucherCreateActivity.this, R.layout.spinner_caption, constructionArray);
        adapter.setDropDownViewResource(R.layout.spinner_list);
        spPersonal.setAdapter(adapter);
        spPersonal.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                SpinnerConstruction spinnerConstruction = adapter.getItem(i);
                // The chosen entry's person id replaces the default account id used by the create
                // check and the request.
                selectedPersonalId = spinnerConstruction.getId();
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });
        // Preselects the entry whose id matches the current selectedPersonalId, which at this
        // point is the signed-in account's id.
        spPersonal.setSelection(adapter.getItemPosition(selectedPersonalId));
    }

    /**
     * A 200 reply closes the form, and the list screen reloads in onStart; any other code shows
     * the server's error text, or a generic message when none is given, and keeps the form open
     * for another try.
     */
    @Override
    public void apiCallBackReturn(JSONObject data) {
        Log.v(g.LOG_TAG(), data.toString());
        try {
            int cmd = data.getInt("res");

            switch (cmd) {
                case 200:
                    finish();
                    break;
                default:
                    String err;
                    if (!data.isNull("error")) {
                        err = data.getString("error");
                    } else {
                        err = "Ошибка!";
                    }
                    Toast.makeText(SectionVoucherCreateActivity.this, err, Toast.LENGTH_SHORT).show();
                    break;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}

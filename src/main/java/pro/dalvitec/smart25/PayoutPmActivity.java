/*
 * Shows one contract's header, a worker's name and held sum, and lets the user move part of that
 * sum to another active worker. The contract and worker ids, the name and the sum come from the
 * launching intent, or from the saved state after recreation. Ids of zero or an unknown contract
 * close the screen at once. The spinner keeps the chosen target id in a field. The confirm button
 * then sends contract, sum, source and target to the server as a "hold_pm" request. The server's
 * reply arrives in apiCallBackReturn, which closes the screen on success or shows the error text.
 */
package pro.dalvitec.smart25;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pro.dalvitec.smart25.classes.Api;
import pro.dalvitec.smart25.classes.Contract;
import pro.dalvitec.smart25.classes.Globals;
import pro.dalvitec.smart25.data.DbHelper;
import pro.dalvitec.smart25.viewGenerators.SpinnerConstruction;
import pro.dalvitec.smart25.viewGenerators.SpinnerConstructionAdapter;

public class PayoutPmActivity extends AppCompatActivity implements Api.ApiCallback {
    Globals g = Globals.getInstance();
    EditText etSum;
    Spinner spPersonal;
    ImageButton btnPM;
    ImageView btnBack;
    TextView tvContract;
    TextView tvFIO;
    TextView tvHoldSum;
    String FIO;
    int holdSum;
    Contract curContract = new Contract(this);
    /**
     * Target worker id sent as target_id; it holds 0 until the spinner's selection listener
     * reports an item.
     */
    long selectedPersonalId = 0;
    long personalId;
    WaitingDialogFragment waitingDialogFragment;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_payout_pm);
        long contractId;
        // After recreation the same four keys written in onSaveInstanceState are read back, so the
        // screen does not depend on the intent again.
        if (savedInstanceState != null) {
            contractId = savedInstanceState.getLong("contractId", 0);
            personalId = savedInstanceState.getLong("personalId", 0);
            FIO = savedInstanceState.getString("FIO", "");
            holdSum = savedInstanceState.getInt("holdSum", 0);
        } else {
            Bundle extras = getIntent().getExtras();
            contractId = extras.getLong("contractId", 0);
            personalId = extras.getLong("personalId", 0);
            FIO = extras.getString("FIO", "");
            holdSum = extras.getInt("holdSum", 0);
        }

        // Either id being zero, or getById failing to load the contract, ends the screen; the
        // return keeps the rest of onCreate from binding views for a finishing activity.
        if (personalId == 0 || contractId == 0 || !curContract.getById(contractId)){
            Toast.makeText(this, "Ошибка данных!", Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        tvContract = findViewById(R.id.tvContract);
        tvFIO = findViewById(R.id.tvFIO);
        Date curDt = null;
        try {
            // The stored contract date is parsed with one format and shown with another; a parse
            // failure is rethrown unchecked.
            curDt = g.sfD.parse(curContract.dt);
        } catch (ParseException e) {
            throw new RuntimeException(e);
        }
        // Header markup: customer caption in bold, then contract caption and the reformatted date
        // in small text inside brackets.
        tvContract.setText(Html.fromHtml("<b>"+ curContract.customerCaption + " </b> [" + curContract.caption + "<small>  от " + g.sfYmdOut.format(Objects.requireNonNull(curDt)) +  "</small>]", Html.FROM_HTML_MODE_LEGACY));
        tvFIO.setText(FIO);
        tvHoldSum = findViewById(R.id.tvHoldSum);
        tvHoldSum.setText(g.priceToString(holdSum));

        spPersonal = findViewById(R.id.spPersonal);
        waitingDialogFragment = new WaitingDialogFragment();

        etSum = findViewById(R.id.etSum);

        btnBack = findViewById(R.id.btnBack);
        btnBack.setOnClickListener(v -> finish());

        btnPM = findViewById(R.id.btnPM);
        // Worked cases: "1500" gives 1500 and opens the confirmation; "", "abc" or a value too
        // large for int throw NumberFormatException and become 0; "-5" parses but fails the sum>0
        // test, so nothing happens.
        btnPM.setOnClickListener(v -> {
            // empty or non-numeric input counts as zero
            int parsedSum;
            try {
                parsedSum = Integer.parseInt(etSum.getText().toString());
            } catch (NumberFormatException e) {
                parsedSum = 0;
            }
            // parsedSum is assigned in two branches and so cannot be captured by the lambdas
            // below; this single-assignment copy can.
            int sum = parsedSum;
            if (sum>0) {
                AlertDialog.Builder ad = new AlertDialog.Builder(this);
                ad.setTitle("Перенаправить " + sum + " руб.?");
                ad.setPositiveButton("Да", (dialog, which) -> {
                    // Parameters go as an array of {key, value} objects: the contract id, the sum,
                    // the current worker as source_id and the spinner choice as target_id.
                    JSONArray params = new JSONArray();
                    try {
                        params.put(new JSONObject()
                                .put("key", "contract_id")
                                .put("value", curContract.id));

                        params.put(new JSONObject()
                                .put("key", "sum")
                                .put("value", sum));

                        params.put(new JSONObject()
                                .put("key", "source_id")
                                .put("value", personalId));

                        params.put(new JSONObject()
                                .put("key", "target_id")
                                .put("value", selectedPersonalId));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // The waiting dialog is shown before the request starts and is dismissed again
                    // in apiCallBackReturn.
                    waitingDialogFragment.show(getSupportFragmentManager(), "hold_pm");
                    // The activity registers itself before execute, so the reply can be routed to
                    // apiCallBackReturn.
                    Api api = new Api(this, g.acc.token, "reg_payout", "hold_pm", params, null, null);
                    api.registerApiCallBack(this);
                    api.execute();
                });
                // "No" only closes the dialog; setCancelable also lets back or an outside tap
                // dismiss it without sending anything.
                ad.setNegativeButton("Нет", (dialog, which) -> {

                });
                ad.setCancelable(true);
                ad.show();
            }
        });


        // *********** LOAD PERSONAL SPINNER ***************
        DbHelper dbHelper = new DbHelper(this);
        SQLiteDatabase db = dbHelper.getReadableDatabase();

        List<SpinnerConstruction> constructionArray = new ArrayList<>();
        // Lists active staff (status 0) other than the source worker, sorted by surname, names and
        // otch; the id is bound as a query argument.
        Cursor cur = db.rawQuery("SELECT DISTINCT sp.* FROM spr_personal sp " +
                "WHERE id <> ? AND status = 0 " +
                "ORDER BY sp.soname, sp.names, sp.otch", new String[]{String.valueOf(personalId)});
        while (cur.moveToNext()){
            SpinnerConstruction spinnerConstruction = new SpinnerConstruction();
            spinnerConstruction.setId(cur.getInt(cur.getColumnIndexOrThrow("id")));
            // Caption is surname plus initials. For example, "Smith", "John", "Paul" gives "Smith
            // J. P.". Empty or missing names or otch are left out.
            spinnerConstruction.setCaption(
                    cur.getString(cur.getColumnIndexOrThrow("soname")) +
                    g.initial(cur.getString(cur.getColumnIndexOrThrow("names"))) +
                    g.initial(cur.getString(cur.getColumnIndexOrThrow("otch")))
            );

            constructionArray.add(spinnerConstruction);
        }

        cur.close();

        SpinnerConstructionAdapter adapter = new SpinnerConstructionAdapter(this, R.layout.spinner_caption, constructionArray);
        adapter.setDropDownViewResource(R.layout.spinner_list);
        this.spPersonal.setAdapter(adapter);
        this.spPersonal.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                SpinnerConstruction construction = adapter.getItem(position);
                // The chosen id is kept in a field because the confirm handler reads it only when
                // the user presses Yes.
                selectedPersonalId = construction.getId();
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapter) {

            }
        });
        // The cursor is already closed and the adapter holds plain objects built from it, so the
        // database can be released here.
        db.close();
        dbHelper.close();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putLong("contractId", curContract.id);
        outState.putLong("personalId", personalId);
        outState.putString("FIO", FIO);
        outState.putInt("holdSum", holdSum);
    }

    @Override
    public void apiCallBackReturn(JSONObject json) {
        Log.v(g.LOG_TAG(), json.toString());
        // The dialog is dismissed only while it is attached, since the reply may arrive after it
        // has gone.
        if (waitingDialogFragment.isAdded()){
            waitingDialogFragment.dismiss();
        }
        try {
            int res = json.getInt("res");
            String action;
            // isNull is also true when the key is absent, so a missing action becomes "" and the
            // equals check below never sees null.
            if (json.isNull("action")){
                action = "";
            } else {
                action = json.getString("action");
            }

            // A 200 with any other action leaves the screen open. A non-200 shows the server's
            // error text, or a generic one. A missing "res" throws, and the exception is printed
            // and swallowed.
            if (res == 200){
                if (action.equals("hold_pm")){
                    Toast.makeText(this, "Операция выполнена!", Toast.LENGTH_SHORT).show();
                    finish();
                }
            } else {
                Toast.makeText(this,
                        (!json.isNull("error")) ? json.getString("error") : "Ошибка!",
                        Toast.LENGTH_SHORT).show();
            }
        } catch (Exception ex){
            ex.printStackTrace();
        }
    }
}

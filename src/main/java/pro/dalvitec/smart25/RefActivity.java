/*
 * Shows the user's list of records as cards, read from a cache file for the current day or, if
 * that file is missing, fetched from the server. getData picks the source: an existing cache file
 * is parsed and passed straight to fillRef, otherwise an Api request is started and its answer
 * arrives in apiCallBackReturn, which renders the data and then writes it to the cache file.
 * fillRef rebuilds every card in code from the JSON array, and what each card shows depends on its
 * status. Opening the screen, returning to it and swiping down all go through getData, so once the
 * cache file exists, the same day's list is read from disk rather than from the server.
 */
package pro.dalvitec.smart25;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.ParseException;
import java.util.Date;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pro.dalvitec.smart25.classes.Api;
import pro.dalvitec.smart25.classes.Globals;

/**
 * The activity is both the Api result callback and the swipe-to-refresh listener, so network
 * answers and manual refreshes both end in fillRef.
 */
public class RefActivity extends AppCompatActivity implements Api.ApiCallback,
        SwipeRefreshLayout.OnRefreshListener{
    ImageView btnBack, btnAddRef;
    SwipeRefreshLayout swipeRefreshLayout;
    LinearLayout llRef;
    Globals g = Globals.getInstance();
    /**
     * Fixed when the activity is created: the name is "ref_" plus the current date formatted by
     * g.sfD plus ".tmp". An instance kept open past the date change still uses the earlier day's
     * name.
     */
    private final String FILE_NAME = "ref_" + g.sfD.format(new Date()) + ".tmp";
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ref);

        llRef = findViewById(R.id.llRef);

        swipeRefreshLayout = findViewById(R.id.swipeRefreshLayout);
        swipeRefreshLayout.setOnRefreshListener(this);

        btnBack = findViewById(R.id.btnBack);
        btnBack.setOnClickListener(view -> finish());

        btnAddRef = findViewById(R.id.btnAddRef);
        btnAddRef.setOnClickListener(view -> {
            Intent intent = new Intent(RefActivity.this, RefCreateActivity.class);
            startActivity(intent);
        });

        // Runs once per creation, before the first onResume, so stale cache files are gone before
        // getData checks for today's.
        clearCache();
    }

    private void clearCache() {
        // Lists of earlier days are never read again; today's stays.
        for (String name : fileList()) {
            if (name.startsWith("ref_") && name.endsWith(".tmp") && !name.equals(FILE_NAME)) deleteFile(name);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Called on every resume, including the return from RefCreateActivity, so the list is
        // rebuilt each time the screen comes back into view.
        getData();
    }

    /**
     * With the cache file present, no request is sent. Without it, the request is asynchronous and
     * the list appears later, through apiCallBackReturn.
     */
    private void getData() {
        FileInputStream fin = null;

        File file = new File(getFilesDir() + "/" + this.FILE_NAME);
        Log.v(g.LOG_TAG(), file.getAbsolutePath());
        if (file.exists()) {
            Log.v(g.LOG_TAG(), "кэш найден!");

            // A cached read finishes synchronously here, so a spinner started by a swipe is
            // stopped right away.
            swipeRefreshLayout.setRefreshing(false);
            try {
                fin = openFileInput(this.FILE_NAME);
                // For a local file in app storage, available() is taken as the whole file length,
                // and the file is read in a single call.
                byte[] bytes = new byte[fin.available()];
                fin.read(bytes);
                String text = new String(bytes);
                fillRef(new JSONArray(text));
            } catch (IOException ex) {
                Toast.makeText(this, ex.getMessage(), Toast.LENGTH_SHORT).show();
            } catch (JSONException e) {
                // Unparsable cache content is deleted and the list is asked from the server again.
                e.printStackTrace();
                if (file.delete()) getData();
            } finally {
                try {
                    if (fin != null) {
                        fin.close();
                    }
                } catch (IOException ex) {
                    Toast.makeText(this, ex.getMessage(), Toast.LENGTH_SHORT).show();
                }
            }
        } else {
            Log.v(g.LOG_TAG(), "кэш НЕ найден - запрос на сервер!");

            // The spinner stays visible until apiCallBackReturn switches it off.
            swipeRefreshLayout.setRefreshing(true);
            // The request body is an array holding one object whose key and value are both empty
            // strings.
            JSONArray value = new JSONArray();
            try {
                value.put(new JSONObject()
                        .put("key", "")
                        .put("value", ""));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            Api api = new Api(this, g.acc.token, "ref", "get_ref_list", value, null, null);
            // The callback must be registered before execute(), or the answer would have no
            // receiver.
            api.registerApiCallBack(this);
            api.execute();
        }
    }

    private void fillRef(JSONArray data) {
        // Clearing first means that repeated loads, from a resume, a refresh or a retry after a
        // bad cache, replace the cards rather than add to them.
        llRef.removeAllViews();
        try {
            for (int i = 0; i < data.length(); i++) {
                JSONObject curRef = data.getJSONObject(i);

                LinearLayout ll = new LinearLayout(this);
                ll.setOrientation(LinearLayout.VERTICAL);
                LinearLayout.LayoutParams llParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                ll.setLayoutParams(llParams);
                ll.setPadding(
                        (int)g.convertDpToPx(RefActivity.this, 10),
                        (int)g.convertDpToPx(RefActivity.this, 10),
                        (int)g.convertDpToPx(RefActivity.this, 10),
                        (int)g.convertDpToPx(RefActivity.this, 10)
                );
                // The margin is set on the params object after it was attached. This still takes
                // effect because the view keeps that same object and the layout pass has not yet
                // run.
                llParams.setMargins(0,0,0,(int)g.convertDpToPx(RefActivity.this, 10));
                ll.setBackground(getResources().getDrawable(R.drawable.asphalt_btn, getTheme()));
                llRef.addView(ll);

                LinearLayout llTop = new LinearLayout(this);
                LinearLayout.LayoutParams llTopParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                llTop.setOrientation(LinearLayout.HORIZONTAL);
                llTop.setLayoutParams(llTopParams);
                ll.addView(llTop);

                TextView tvStatus = new TextView(this);
                LinearLayout.LayoutParams tvStatusParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                tvStatus.setLayoutParams(tvStatusParams);
                tvStatus.setPadding((int)g.convertDpToPx(RefActivity.this, 5),0,(int)g.convertDpToPx(RefActivity.this, 5),0);
                tvStatusParams.setMargins(0,0,(int)g.convertDpToPx(RefActivity.this, 10),0);
                // Only statuses 10, 20, 30, 50 and 100 get a label and a coloured pill. Any other
                // value leaves the pill with no text or background, but later fields are still
                // rendered.
                switch (curRef.getInt("status")) {
                    case 10:
                        tvStatus.setBackground(getResources().getDrawable(R.drawable.gray_pill, getTheme()));
                        tvStatus.setText("НОВОЕ");
                        break;
                    case 20:
                        tvStatus.setBackground(getResources().getDrawable(R.drawable.blue_pill, getTheme()));
                        tvStatus.setText("АКТИВНАЯ");
                        break;
                    case 30:
                        tvStatus.setBackground(getResources().getDrawable(R.drawable.red_pill, getTheme()));
                        tvStatus.setText("ОТКЛОНЕНО");
                        break;
                    case 50:
                        tvStatus.setBackground(getResources().getDrawable(R.drawable.green_pill, getTheme()));
                        tvStatus.setText("НАЧИСЛЕНА ВЫПЛАТА");
                        break;
                    case 100:
                        tvStatus.setBackground(getResources().getDrawable(R.drawable.black_pill, getTheme()));
                        tvStatus.setText("ЗАВЕРШЕНА");
                        break;
                }
                tvStatus.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
                tvStatus.setTextColor(getResources().getColor(R.color.white, getTheme()));
                llTop.addView(tvStatus);

                TextView tvDt = new TextView(this);
                LinearLayout.LayoutParams tvDtParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                tvDt.setLayoutParams(tvDtParams);
                tvDt.setTextColor(getResources().getColor(R.color.white, getTheme()));
                tvDt.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
                try {
                    // Each date is parsed with g.sfDt and reformatted with g.sfYmdOut. A second
                    // date from "dt_pay_award" is appended only for status 50. If parsing fails,
                    // the text stays empty and the card is still added.
                    tvDt.setText(" от " + g.sfYmdOut.format(Objects.requireNonNull(g.sfDt.parse(curRef.getString("dt"))))
                            + (curRef.getInt("status") == 50 ? " / " + g.sfYmdOut.format(Objects.requireNonNull(g.sfDt.parse(curRef.getString("dt_pay_award")))) : ""));
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                llTop.addView(tvDt);

                TextView tvFIO = new TextView(this);
                LinearLayout.LayoutParams tvFIOParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                tvFIO.setLayoutParams(tvFIOParams);
                tvFIOParams.setMargins(0, (int)g.convertDpToPx(this, 6), 0, 0);
                tvFIO.setTextColor(getResources().getColor(R.color.white, getTheme()));
                tvFIO.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                // The three name parts are joined with single spaces. A missing key throws
                // JSONException and ends the loop.
                tvFIO.setText(curRef.getString("soname") + " " + curRef.getString("names") + " " + curRef.getString("otch"));
                ll.addView(tvFIO);

                TextView tvPas = new TextView(this);
                LinearLayout.LayoutParams tvPasParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                tvPas.setLayoutParams(tvPasParams);
                tvPasParams.setMargins(0, (int)g.convertDpToPx(this, 6), 0, 0);
                tvPas.setTextColor(getResources().getColor(R.color.orange_pressed, getTheme()));
                tvPas.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
                try {
                    // The issue date is parsed with g.sfD, the same day formatter used in the
                    // cache file name, and shown through g.sfYmdOut.
                    tvPas.setText("паспорт: " + curRef.getString("pass_series") + " " + curRef.getString("pass_nomer") +
                            " выдан " + g.sfYmdOut.format(Objects.requireNonNull(g.sfD.parse(curRef.getString("pass_dt")))));
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                ll.addView(tvPas);

                // Only status 20 cards get the award text, the progress bar and the income line.
                if (curRef.getInt("status") == 20) {

                    TextView tvAward = new TextView(this);
                    LinearLayout.LayoutParams tvAwardParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    tvAward.setLayoutParams(tvAwardParams);
                    tvAwardParams.setMargins(0, (int) g.convertDpToPx(RefActivity.this, 10), 0, 0);
                    tvAward.setTextColor(getResources().getColor(R.color.blue_pressed, getTheme()));
                    tvAward.setTextSize(TypedValue.COMPLEX_UNIT_SP, 28);
                    tvAward.setText(curRef.getString("personal_award"));
                    tvAward.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
                    ll.addView(tvAward);

                    ProgressBar pbProgress = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
                    LinearLayout.LayoutParams pbProgressParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    pbProgress.setLayoutParams(pbProgressParams);
                    // The bar's maximum is "planed_income", and a null "income" counts as 0. For
                    // example, income 3000 against 10000 fills the bar to 30%.
                    pbProgress.setMax(curRef.getInt("planed_income"));
                    pbProgress.setProgress(1);
                    pbProgress.setProgress(curRef.isNull("income") ? 0 : curRef.getInt("income"));
                    pbProgress.setIndeterminate(false);
                    ll.addView(pbProgress);

                    TextView tvIncome = new TextView(this);
                    LinearLayout.LayoutParams tvIncomeParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    tvIncome.setLayoutParams(tvIncomeParams);
                    tvIncomeParams.setMargins(0, (int) g.convertDpToPx(RefActivity.this, 12), 0, 0);
                    tvIncome.setTextColor(getResources().getColor(R.color.teal_200, getTheme()));
                    tvIncome.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                    // The same numbers as the bar, shown as text, for example "3000 / 10000", or
                    // "0 / 10000" when income is null.
                    tvIncome.setText((curRef.isNull("income") ? "0" : curRef.getString("income")) + " / " + curRef.getString("planed_income"));
                    tvIncome.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
                    ll.addView(tvIncome);

                }
            }
        } catch (JSONException e) {
            // Any missing or mistyped field is rethrown unchecked. Cards added before the failing
            // entry are already in the layout when the exception propagates.
            throw new RuntimeException(e);
        }
    }

    @Override
    public void apiCallBackReturn(JSONObject arg) {
        // The spinner is switched off first, so it stops whatever the outcome of the answer.
        swipeRefreshLayout.setRefreshing(false);
        try {
            int iRes = arg.getInt("res");
            if (iRes == 200) {
                // A 200 answer with null "data" shows nothing new and writes no cache, so the next
                // getData asks the server again.
                if(!arg.isNull("data")) {
                    fillRef(arg.getJSONArray("data"));

                    FileOutputStream fos = null;
                    try {
                        // The cache is written only after rendering succeeded, since fillRef
                        // throws on bad entries. Its text is the same JSON array that getData
                        // later parses back with new JSONArray.
                        String text = arg.getJSONArray("data").toString();
                        // MODE_PRIVATE overwrites any existing file of that name, so today's cache
                        // always holds the latest server answer.
                        fos = openFileOutput(this.FILE_NAME, Context.MODE_PRIVATE);
                        fos.write(text.getBytes());
                    } catch (IOException ex) {
                        Toast.makeText(this, ex.getMessage(), Toast.LENGTH_SHORT).show();
                    } finally {
                        try {
                            if (fos != null) {
                                fos.close();
                            }
                        } catch (IOException ex) {
                            Toast.makeText(this, ex.getMessage(), Toast.LENGTH_SHORT).show();
                        }
                    }

                }
            } else {
                // For a non-200 answer, the server's "error" text is shown if present, otherwise a
                // generic message. The list and the cache file are left unchanged.
                Toast.makeText(this, (!arg.isNull("error")) ? arg.getString("error") : "Ошибка!", Toast.LENGTH_SHORT).show();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    @Override
    public void onRefresh() {
        // A swipe only reruns getData. When today's cache file exists, the refresh reloads that
        // file instead of contacting the server.
        getData();
    }
}

/*
 * Lists the documents of one contract fetched from the server and opens the one the user taps. The
 * contract id comes from saved state or the launching intent. getDocs sends a
 * "contract"/"get_docs" request, and apiCallBackReturn passes the returned "list" to fillDocs,
 * which rebuilds llDocs with one clickable row per document. Each row carries a FileClick holding
 * the contract id and file name, which starts FileActivity with both as extras. Pull-to-refresh
 * repeats getDocs.
 */
package pro.dalvitec.smart25;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import org.apache.commons.io.FilenameUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pro.dalvitec.smart25.classes.Api;
import pro.dalvitec.smart25.classes.Globals;

public class SectionContractDocsActivity extends AppCompatActivity implements SwipeRefreshLayout.OnRefreshListener, Api.ApiCallback {
    Globals g = Globals.getInstance();
    /**
     * Null until onCreate assigns it; onSaveInstanceState writes it only once it is set.
     */
    Long contractId;
    LinearLayout llDocs;
    SwipeRefreshLayout swipeRefreshLayout;
    ImageView btnBack;

    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        if (contractId != null) {
            outState.putLong("contractId", contractId);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_section_contract_docs);

        llDocs = (LinearLayout) findViewById(R.id.llDocs);

        swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipeRefreshLayout);
        swipeRefreshLayout.setOnRefreshListener(this);

        btnBack = (ImageView) findViewById(R.id.btnBack);
        btnBack.setOnClickListener(view -> {
            finish();
        });

        // After recreation the id saved by onSaveInstanceState takes precedence over the intent
        // extras; a missing key gives 0.
        if(savedInstanceState != null)
        {
            contractId = savedInstanceState.getLong("contractId", 0);
        }
        else
        {
            Bundle extras = getIntent().getExtras();
            contractId = extras.getLong("contractId", 0);
        }

        // A value of 0 means neither the bundle nor the extras held an id.
        if(contractId == 0)
        {
            Toast.makeText(this, "Договор не найден!", Toast.LENGTH_SHORT).show();
            finish();
        }

        getDocs();
    }

    void getDocs() {
        swipeRefreshLayout.setRefreshing(true);

        // Same key/value parameter format as the contacts request:
        // [{"key":"contract_id","value":<contract id>}].
        JSONArray params = new JSONArray();
        try {
            params.put(new JSONObject().put("key", "contract_id").put("value", contractId));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        Api api = new Api(this, g.acc.token, "contract", "get_docs", params, null,null);
        api.registerApiCallBack(this);
        api.execute();
    }

    void fillDocs(JSONArray arr) {
        // Cleared first so a refresh replaces the rows instead of adding duplicates.
        llDocs.removeAllViews();

        try {
            for (int i = 0; i < arr.length(); i++) {
                JSONObject doc = arr.getJSONObject(i);

                LinearLayout ll = new LinearLayout(this);
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                ll.setPadding((int) g.convertDpToPx(this, 10), (int) g.convertDpToPx(this, 10), (int) g.convertDpToPx(this, 10), (int) g.convertDpToPx(this, 10));
                ll.setLayoutParams(lp);
                ll.setBackground(getResources().getDrawable(R.drawable.asphalt_btn, getTheme()));
                lp.bottomMargin = (int) g.convertDpToPx(this, 5);
                ll.setOrientation(LinearLayout.HORIZONTAL);
                // The row has a weight sum of 12 and holds a fixed 40 dp icon, then a zero-width
                // caption with weight 12. The caption therefore takes all the remaining width and
                // wraps inside it.
                ll.setWeightSum(12);
                llDocs.addView(ll);

                ImageView ivFolder = new ImageView(this);
                LinearLayout.LayoutParams lpFolder = new LinearLayout.LayoutParams((int) g.convertDpToPx(this, 40), (int) g.convertDpToPx(this, 40));
                ivFolder.setLayoutParams(lpFolder);
                // The icon is chosen by file extension: f_name "plan.pdf" gives the drawable name
                // "file_icon_pdf". getIdentifier returns 0 when no drawable has that name, and
                // then the png icon is used.
                int resourceId = getResources().getIdentifier("file_icon_" + FilenameUtils.getExtension(doc.getString("f_name")), "drawable", getPackageName());
                if (resourceId <= 0) {
                    resourceId = getResources().getIdentifier("file_icon_" + "png", "drawable", getPackageName());
                }
                ivFolder.setImageDrawable(getResources().getDrawable(resourceId, getTheme()));
                ll.addView(ivFolder);

                TextView tvCaption = new TextView(this);
                LinearLayout.LayoutParams lpCaption = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT);
                tvCaption.setLayoutParams(lpCaption);
                lpCaption.weight = 12;
                lpCaption.leftMargin = (int) g.convertDpToPx(this, 10);
                lpCaption.gravity = Gravity.CENTER_VERTICAL;
                tvCaption.setTextColor(getResources().getColor(R.color.white, getTheme()));
                tvCaption.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
                tvCaption.setText(doc.getString("caption"));
                ll.addView(tvCaption);

                // The listener captures this row's file name, so each row opens its own document.
                ll.setOnClickListener(new FileClick(this, contractId, doc.getString("f_name")));
            }
        } catch (JSONException e) {
            // A document missing "f_name" or "caption" stops the rebuild here, rethrown as an
            // unchecked exception.
            throw new RuntimeException(e);
        }
    }

    @Override
    public void onRefresh() {
        getDocs();
    }

    @Override
    public void apiCallBackReturn(JSONObject json) {
        // Turned off before parsing, so the spinner stops for every response, errors included.
        swipeRefreshLayout.setRefreshing(false);

        Log.v(g.LOG_TAG(), json.toString());

        try {
            int res = json.getInt("res");
            if(res == 200)
            {
                // A missing or null list leaves the current rows in place.
                if(!json.isNull("list")) {
                    fillDocs(json.getJSONArray("list"));
                }
            }
            else
            {
                // Non-200 results show the server's error text, or a generic message when none is
                // given.
                Toast.makeText(this, !json.isNull("error") ? json.getString("error") : "Ошибка!", Toast.LENGTH_SHORT).show();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Holds one row's contract id and file name; a click starts FileActivity with them as the
     * "contractId" and "f_name" extras.
     */
    private class FileClick implements View.OnClickListener {
        Context mContext;
        long contractId;
        String f_name;

        public FileClick(Context c, long id, String f_name) {
            mContext = c;
            contractId = id;
            this.f_name = f_name;
        }
        @Override
        public void onClick(View view) {
            Intent intent = new Intent(mContext, FileActivity.class);
            intent.putExtra("contractId", contractId);
            intent.putExtra("f_name", f_name);
            startActivity(intent);
        }
    }
}

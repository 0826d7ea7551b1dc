/*
 * Lets the user pick a construction from a spinner, shows its counts of registry rows by status
 * band, and opens DeliveryScanActivity for it. onCreate fills the spinner with the constructions
 * that have rows in reg_industry_full. It then restores the last chosen id from the personal_data
 * preferences, falling back to the first item's id, and selects it, which makes the spinner call
 * onItemSelected. That handler saves the choice and calls fillConstructions. fillConstructions
 * queries the counts only while the constructions array is empty, then draws one
 * ConstructionDeliveryBar per entry; the array acts as a cache that is cleared when the selection
 * changes and on swipe refresh.
 */
package pro.dalvitec.smart25;

import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;

import androidx.appcompat.app.AppCompatActivity;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pro.dalvitec.smart25.classes.Globals;
import pro.dalvitec.smart25.data.DbHelper;
import pro.dalvitec.smart25.viewGenerators.ConstructionDeliveryBar;
import pro.dalvitec.smart25.viewGenerators.SpinnerConstruction;
import pro.dalvitec.smart25.viewGenerators.SpinnerConstructionAdapter;

public class DeliveryActivity extends AppCompatActivity implements SwipeRefreshLayout.OnRefreshListener {
    Globals g = Globals.getInstance();

    ImageView btnBack;
    SwipeRefreshLayout swipeRefreshLayout;
    Spinner spIndustry;
    LinearLayout llConstruction;

    /**
     * Cached rows for the current construction; an empty array tells fillConstructions to query
     * again.
     */
    JSONArray constructions = new JSONArray();
    /**
     * Until a positive id is set, fillConstructions draws nothing.
     */
    long curConstructionId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_delivery);

        swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipeRefreshLayout);
        swipeRefreshLayout.setOnRefreshListener(this);

        spIndustry = findViewById(R.id.spIndustry);
        llConstruction = findViewById(R.id.llConstruction);

        DbHelper dbHelper = new DbHelper(this);
        SQLiteDatabase db = dbHelper.getReadableDatabase();

        List<SpinnerConstruction> constructionArray = new ArrayList<>();
        // The WHERE join keeps only constructions that have at least one reg_industry_full row and
        // a spr_construction caption; DISTINCT collapses the repeats per registry row.
        Cursor cur = db.rawQuery("SELECT DISTINCT rif.construction_id, sc.caption AS construction_caption FROM reg_industry_full rif, spr_construction sc WHERE sc.id = rif.construction_id", new String[]{});
        while (cur.moveToNext()) {
            SpinnerConstruction spinnerConstruction = new SpinnerConstruction();
            spinnerConstruction.setId(cur.getInt(cur.getColumnIndexOrThrow("construction_id")));
            spinnerConstruction.setCaption(cur.getString( cur.getColumnIndexOrThrow("construction_caption")));
            constructionArray.add(spinnerConstruction);
        }
        cur.close();

        SpinnerConstructionAdapter adapter = new SpinnerConstructionAdapter(this, R.layout.spinner_caption, constructionArray);

        adapter.setDropDownViewResource(R.layout.spinner_list);
        spIndustry.setAdapter(adapter);

        spIndustry.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                SpinnerConstruction construction = adapter.getItem(position);
                SharedPreferences sp = getApplicationContext().getSharedPreferences("personal_data",MODE_PRIVATE);
                SharedPreferences.Editor editor = sp.edit();

                // Compared before it is overwritten, so the cache is dropped only when the
                // selection really changes; choosing the same construction again reuses the cached
                // counts.
                if (curConstructionId != construction.getId()) {
                    constructions = new JSONArray();
                }

                curConstructionId = construction.getId();
                // Saved under curIndustryId, the key onCreate reads to restore the selection on
                // the next launch.
                editor.putLong("curIndustryId", curConstructionId);
                editor.apply();
                fillConstructions();
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });

        SharedPreferences sp = getApplicationContext().getSharedPreferences("personal_data",this.MODE_PRIVATE);
        // On first launch no key exists, so the id of the adapter's first item is used.
        curConstructionId = sp.getLong("curIndustryId", adapter.getItemId(0));

        // Selecting the restored position makes the spinner report onItemSelected, and that call
        // performs the first fill.
        spIndustry.setSelection(adapter.getItemPosition(curConstructionId));

        db.close();
        dbHelper.close();

        btnBack = findViewById(R.id.btnBack);
        btnBack.setOnClickListener(v -> {
            finish();
        });
    }

    @Override
    public void onRefresh() {
        // Emptying the cache forces fillConstructions to read the counts from the database again.
        constructions = new JSONArray();
        fillConstructions();
        swipeRefreshLayout.setRefreshing(false);
    }

    void fillConstructions() {
        if (curConstructionId > 0) {
            // Bars are removed before either path, so cached or freshly loaded entries replace the
            // old ones instead of stacking.
            llConstruction.removeAllViews();
            if (constructions.length() == 0) {
                DbHelper dbHelper = new DbHelper(this);
                SQLiteDatabase db = dbHelper.getReadableDatabase();
                // Status 30 to 32 inclusive counts as in_order, 40 as ready and 50 as in_delivery;
                // other values count nowhere. For example, statuses 30, 32, 40, 50 and 60 give 2,
                // 1 and 1. Grouping by the one bound id yields at most one row.
                Cursor cur = db.rawQuery("SELECT rif.construction_id, " +
                        "IFNULL(SUM(CASE WHEN rif.status BETWEEN 30 AND 32 THEN 1 ELSE 0 END), 0) AS in_order, " +
                        "IFNULL(SUM(CASE WHEN rif.status = 40 THEN 1 ELSE 0 END), 0) AS ready, " +
                        "IFNULL(SUM(CASE WHEN rif.status = 50 THEN 1 ELSE 0 END), 0) AS in_delivery, " +
                        "sc.caption AS construction_caption " +
                        "FROM reg_industry_full rif, spr_construction AS sc " +
                        "WHERE rif.construction_id = ? " +
                        "AND sc.id = rif.construction_id " +
                        "GROUP BY rif.construction_id " +
                        "ORDER BY construction_caption",new String[]{String.valueOf(curConstructionId)} );
                while (cur.moveToNext()) {
                    JSONObject curConstruction = new JSONObject();
                    try {
                        curConstruction.put("caption",cur.getString(cur.getColumnIndexOrThrow("construction_caption")));
                        curConstruction.put("construction_id", cur.getString(cur.getColumnIndexOrThrow("construction_id")));
                        curConstruction.put("in_order", cur.getInt( cur.getColumnIndexOrThrow("in_order")));
                        curConstruction.put("ready", cur.getInt( cur.getColumnIndexOrThrow("ready")));
                        curConstruction.put("in_delivery", cur.getInt( cur.getColumnIndexOrThrow("in_delivery")));
                        constructions.put(curConstruction);
                    } catch (JSONException e) {
                        throw new RuntimeException(e);
                    }
                }
                Log.v(g.LOG_TAG(),constructions.toString());
                cur.close();
                db.close();
                dbHelper.close();
            }
            // Draws from the cache whether it was just loaded or already filled, one bar per
            // stored object.
            for (int i=0 ; i < constructions.length(); i++) {
                try {
                    JSONObject curConstruction = constructions.getJSONObject(i);
                    ConstructionDeliveryBar constructionDeliveryBar = new ConstructionDeliveryBar(this, curConstruction);
                    LinearLayout ll = constructionDeliveryBar.getView();
                    // The listener keeps the current construction id and the row's caption for the
                    // scan screen.
                    ll.setOnClickListener(new ConstructionClick(curConstructionId, curConstruction.getString("caption")));
                    llConstruction.addView(ll);
                } catch (JSONException e) {
                    throw new RuntimeException(e);
                }
            }
        }
    }

    /**
     * Carries the id and caption as the constructionId and constructionCaption extras to
     * DeliveryScanActivity.
     */
    private class ConstructionClick implements View.OnClickListener {
        long constructionId;
        String constructionCaption;

        public ConstructionClick(long constructionId, String constructionCaption) {
            this.constructionId = constructionId;
            this.constructionCaption = constructionCaption;
        }

        @Override
        public void onClick(View v) {
            Intent intent = new Intent(DeliveryActivity.this, DeliveryScanActivity.class);
            intent.putExtra("constructionId", constructionId);
            intent.putExtra("constructionCaption", constructionCaption);
            startActivity(intent);
        }
    }
}

/*
 * Lists the contracts of one section that the local database links to the signed-in account, and
 * opens the documents screen for the one the user taps. onCreate resolves the section id from
 * saved state or the intent, loads the section, fills the header and calls fillContracts once.
 * There is no refresh, so the list reflects the database as it was when the screen was created.
 * Each contract row carries a ContractDocsClick that starts SectionContractDocsActivity with that
 * contract's id.
 */
package pro.dalvitec.smart25;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import pro.dalvitec.smart25.classes.Globals;
import pro.dalvitec.smart25.classes.Section;
import pro.dalvitec.smart25.data.DbHelper;

public class SectionContractsActivity extends AppCompatActivity {
    Globals g = Globals.getInstance();
    ImageView btnBack;
    Section curSection = new Section(this);
    TextView tvKorpus;
    LinearLayout llContracts;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_section_contracts);
        long sectionId = 0;
        // After recreation the id saved by onSaveInstanceState is used instead of the intent
        // extras; a missing key gives 0.
        if(savedInstanceState != null)
        {
            sectionId = savedInstanceState.getLong("sectionId", 0);
        }
        else
        {
            Bundle extras = getIntent().getExtras();
            sectionId = extras.getLong("sectionId", 0);
        }
        // 0 means no id was supplied; otherwise getById decides whether the section exists.
        if(sectionId == 0 || !curSection.getById(sectionId))
        {
            Toast.makeText(this, "Секция не найдена!", Toast.LENGTH_SHORT).show();
            finish();
        }

        tvKorpus = (TextView) findViewById(R.id.tvKorpus);
        tvKorpus.setText(String.format("%s,  %s, секция № %s", curSection.construction_caption, curSection.korpus_caption, curSection.number));
        llContracts = (LinearLayout) findViewById(R.id.llContracts);

        btnBack = (ImageView) findViewById(R.id.btnBack);
        btnBack.setOnClickListener(view -> {
            finish();
        });

        fillContracts();
    }

    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stores the loaded section's id so onCreate can restore the same section.
        outState.putLong("sectionId", curSection.id);
    }

    void fillContracts() {
        llContracts.removeAllViews();
        // A new helper is opened for each call; after the loop it is closed together with the
        // cursor and the database.
        DbHelper dbHelper = new DbHelper(this);
        SQLiteDatabase db = dbHelper.getReadableDatabase();

        // contracts of this section linked to the current foreman (type 3)
        Cursor cur = db.rawQuery("SELECT DISTINCT sc.* FROM spr_contract_section_personal scsp, spr_contract sc WHERE scsp.type = 3 AND sc.id = scsp.contract_id AND scsp.section_id = ? AND scsp.prorab_id = ?",
                new String[]{String.valueOf(curSection.id), String.valueOf(g.acc.id)});
        // DISTINCT over the contract columns collapses several personal rows for the same
        // contract, so each contract appears once. The section id and g.acc.id are bound as
        // strings.
        while(cur.moveToNext())
        {
            LinearLayout ll = new LinearLayout(this);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            ll.setLayoutParams(lp);
            ll.setOrientation(LinearLayout.VERTICAL);
            ll.setPadding(
                    (int) g.convertDpToPx(this, 10),
                    (int) g.convertDpToPx(this, 5),
                    (int) g.convertDpToPx(this, 10),
                    (int) g.convertDpToPx(this, 5)
            );
            ll.setBackground(getResources().getDrawable(R.drawable.asphalt_btn, getTheme()));
            // The id is read now, while the cursor is on this row, and kept in the listener,
            // because the cursor is closed long before any click.
            ll.setOnClickListener(new ContractDocsClick(this, cur.getLong(cur.getColumnIndexOrThrow("id"))));
            llContracts.addView(ll);


            TextView tvCaption = new TextView(this);
            LinearLayout.LayoutParams lpCaption = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            tvCaption.setLayoutParams(lpCaption);
            tvCaption.setTextColor(getResources().getColor(R.color.white, getTheme()));
            tvCaption.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            tvCaption.setText(cur.getString(cur.getColumnIndexOrThrow("caption")));
            ll.addView(tvCaption);

            TextView tvFloor = new TextView(this);
            LinearLayout.LayoutParams lpFloor = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            tvFloor.setLayoutParams(lpFloor);
            tvFloor.setTextColor(getResources().getColor(R.color.teal_200, getTheme()));
            tvFloor.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
            // The floor info appears under the caption in smaller teal text.
            tvFloor.setText(cur.getString(cur.getColumnIndexOrThrow("section_floor_info")));
            ll.addView(tvFloor);
        }
        cur.close();
        db.close();
        dbHelper.close();
    }

    /**
     * Keeps one row's contract id; the click passes it as the "contractId" extra, which
     * SectionContractDocsActivity reads with getLong.
     */
    private class ContractDocsClick implements View.OnClickListener {
        Context mContext;
        Long contractId;

        public ContractDocsClick(Context c, long id) {
            mContext = c;
            contractId = id;
        }
        @Override
        public void onClick(View view) {
            Intent intent = new Intent(mContext, SectionContractDocsActivity.class);
            intent.putExtra("contractId", contractId);
            startActivity(intent);
        }
    }
}

/*
 * Shows one announcement from its "caption" and "addText" extras and records that it was accepted.
 * The accept button inserts an ads_full row that links the ad id to the current account's personal
 * id. It then returns RESULT_OK and closes. The empty onBackPressed blocks back presses. The three
 * values are saved under the same keys onCreate reads, so launch and restore share one path.
 */
package pro.dalvitec.smart25;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import pro.dalvitec.smart25.classes.Globals;
import pro.dalvitec.smart25.data.DbHelper;

public class AdsForm extends AppCompatActivity {

    TextView tvCaption;
    TextView tvText;
    Button btnAccept;

    String caption;
    String add_text;
    long adsId;

    Globals g = Globals.getInstance();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ads);

        tvCaption = (TextView) findViewById(R.id.tvCaption);
        tvText = (TextView) findViewById(R.id.tvText);

        Bundle extras;

        // After recreation the saved bundle takes the place of the intent extras, because it holds
        // the same keys.
        if(savedInstanceState != null){
            extras = savedInstanceState;
        } else{
            extras = getIntent().getExtras();
        }

        // A value of -1 marks a missing id, and the check below closes the screen.
        adsId = extras.getLong("adsId", -1);
        add_text = extras.getString("addText", "");
        caption = extras.getString("caption", "");

        // Turn URLs in the text into clickable links
        tvText.setText(Html.fromHtml(extras.getString("addText", "")
                .replaceAll("([a-zA-Z][a-zA-Z0-9+.-]*://[^<>\\s]+[\\p{Alnum}/])","<a href=\"$1\">Ссылка</a>")
                , 0));
        // Without this movement method the anchors built above would show but would not respond to
        // taps.
        tvText.setMovementMethod(LinkMovementMethod.getInstance());
        tvCaption.setText(extras.getString("caption", ""));
        if(adsId == -1)
            finish();
        btnAccept = (Button) findViewById(R.id.btnAccept);

        btnAccept.setOnClickListener(v -> {
            DbHelper dbHelper = new DbHelper(AdsForm.this);
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            ContentValues cv = new ContentValues();
            cv.put("ads_id", adsId);
            cv.put("personal_id", g.acc.id);
            cv.put("ver", -1);

            db.insert("ads_full", null, cv);

            db.close();
            dbHelper.close();
            // RESULT_OK lets the caller know the ad was accepted and not skipped.
            setResult(RESULT_OK);
            finish();
        });
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putLong("adsId", adsId);
        outState.putString("addText", add_text);
        outState.putString("caption", caption);
    }

    /**
     * Because the body is empty, back presses do nothing here.
     */
    @Override
    public void onBackPressed() {
    }
}

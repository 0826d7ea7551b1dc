/*
 * Lists every ad with status 20 from the local database, newest first, as cards built in code.
 * Each card holds a date line, a bold caption and the ad text with URLs turned into tappable
 * links. The list is built once in onCreate, so nothing changes while the screen is open. Each
 * card gets its own views and layout params, and all sizes are given in dp and converted to pixels
 * through g.convertDpToPx.
 */
package pro.dalvitec.smart25;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.TypedValue;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.text.ParseException;
import java.util.Objects;

import pro.dalvitec.smart25.classes.Globals;
import pro.dalvitec.smart25.data.DbHelper;

public class AdsJournalActivity extends AppCompatActivity {

    LinearLayout llAdsList;
    ImageView btnBack;

    Globals g = Globals.getInstance();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ads_journal);

        llAdsList = (LinearLayout) findViewById(R.id.llAdsList);
        btnBack = (ImageView) findViewById(R.id.btnBack);
        btnBack.setOnClickListener(v -> finish());
        fillAds();
    }

    private void fillAds() {
        DbHelper dbHelper = new DbHelper(this);
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        llAdsList.removeAllViews();

        // Status 20 picks the ads to show, and dt DESC puts the newest first.
        Cursor cur = db.rawQuery("SELECT * FROM ads WHERE status = 20 ORDER BY dt DESC", null);
        while(cur.moveToNext()){
            LinearLayout ll = new LinearLayout(this);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
            );
            // The 10 dp gap between cards is turned into pixels and cut down to an int.
            lp.bottomMargin = (int) g.convertDpToPx(AdsJournalActivity.this, 10);
            ll.setOrientation(LinearLayout.VERTICAL);
            ll.setBackground(getResources().getDrawable(R.drawable.asphalt_btn, this.getTheme()));
            ll.setLayoutParams(lp);
            ll.setPadding(
                    (int) g.convertDpToPx(this, 10),
                    (int) g.convertDpToPx(this, 10),
                    (int) g.convertDpToPx(this, 10),
                    (int) g.convertDpToPx(this, 10));
            // The card is attached before its children, which are added in order: date, caption,
            // text.
            llAdsList.addView(ll);

            TextView tvDate = new TextView(this);
            LinearLayout.LayoutParams lpDate = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
            );
            tvDate.setLayoutParams(lpDate);
            // The margin is set on the same params object the view already holds, so it still
            // applies at layout.
            lpDate.bottomMargin = (int) g.convertDpToPx(AdsJournalActivity.this, 10);
            tvDate.setTextColor(getResources().getColor(R.color.orange_pressed, this.getTheme()));
            tvDate.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
            // dt is parsed with g.sfDt and printed again with g.sfYmdOut. On a ParseException the
            // trace is printed and the date view stays empty.
            try {
                tvDate.setText(g.sfYmdOut.format(Objects.requireNonNull(g.sfDt.parse(cur.getString(cur.getColumnIndexOrThrow("dt"))))));
            } catch (ParseException e) {
                e.printStackTrace();
            }
            ll.addView(tvDate);

            TextView tvCaption = new TextView(this);
            LinearLayout.LayoutParams lpCaption = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
            );
            tvCaption.setLayoutParams(lpCaption);
            lpCaption.bottomMargin = (int) g.convertDpToPx(AdsJournalActivity.this, 5);
            tvCaption.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            // The caption is bold and 14 sp, one step above the 13 sp body text.
            tvCaption.setTypeface(Typeface.DEFAULT_BOLD);
            tvCaption.setTextColor(getResources().getColor(R.color.white, this.getTheme()));
            tvCaption.setText(cur.getString(cur.getColumnIndexOrThrow("caption")));
            ll.addView(tvCaption);

            TextView tvText = new TextView(this);
            LinearLayout.LayoutParams lpText = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
            );
            tvText.setLayoutParams(lpText);
            tvText.setTextColor(getResources().getColor(R.color.white, this.getTheme()));
            tvText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
            // Turn URLs in the text into clickable links
            tvText.setText(Html.fromHtml(cur.getString(cur.getColumnIndexOrThrow("add_text"))
                    .replaceAll("([a-zA-Z][a-zA-Z0-9+.-]*://[^<>\\s]+[\\p{Alnum}/])","<a href=\"$1\">Ссылка</a>")
                    , 0));
            tvText.setMovementMethod(LinkMovementMethod.getInstance());

            ll.addView(tvText);
        }

        // The cursor is closed before the database, and the database before the helper.
        cur.close();
        db.close();
        dbHelper.close();
    }
}

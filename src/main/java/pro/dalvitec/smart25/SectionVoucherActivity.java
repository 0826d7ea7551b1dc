/*
 * Shows the vouchers recorded for one contract section as a list of cards that can be refreshed by
 * swiping. The contract and section ids come from the launching intent or, after recreation, from
 * the saved state, and are loaded into curContract and curSection, which the header, the list
 * request and the create button all read. Each time the screen starts, and on each swipe,
 * getVoucherList posts the two ids to the voucher service. apiCallBackReturn receives the reply
 * and hands its list to fillVoucherList, which rebuilds every card from scratch. Tapping a card
 * opens that voucher, and the create button opens the form for a new one.
 */
package pro.dalvitec.smart25;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.text.Html;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pro.dalvitec.smart25.classes.Api;
import pro.dalvitec.smart25.classes.Contract;
import pro.dalvitec.smart25.classes.Globals;
import pro.dalvitec.smart25.classes.Section;

public class SectionVoucherActivity extends AppCompatActivity implements Api.ApiCallback, SwipeRefreshLayout.OnRefreshListener {
    /**
     * Shared singleton; its account token authorises every request, and its date formats and dp
     * converter shape the cards.
     */
    Globals g = Globals.getInstance();

    /**
     * Both start empty and are filled by getById in onCreate; an id still at 0 afterwards means
     * the lookup found nothing.
     */
    Section curSection = new Section(this);
    Contract curContract = new Contract(this);

    TextView tvKorpus;
    ImageView btnBack, btnCreateVoucher;
    SwipeRefreshLayout swipeRefreshLayout;
    LinearLayout llVoucher;

    /**
     * Keeps only the two ids, so a recreated activity reloads the same contract and section
     * through getById instead of reading the intent again.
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
        setContentView(R.layout.activity_section_voucher);

        // A saved state takes precedence over the intent extras, so after rotation or process
        // recreation the ids saved in onSaveInstanceState are used.
        if (savedInstanceState != null) {
            curSection.getById(savedInstanceState.getLong("sectionId", 0));
            curContract.getById(savedInstanceState.getLong("contractId", 0));
        } else {
            Bundle bundle = getIntent().getExtras();
            curContract.getById(bundle.getLong("contractId", 0));
            curSection.getById(bundle.getLong("sectionId", 0));
        }

        // Either id still being 0 means the intent or the saved state carried no usable id, or the
        // lookup failed; the screen is closed with a message.
        if (curSection.id == 0 || curContract.id == 0) {
            Toast.makeText(SectionVoucherActivity.this, "Договор или секция не найдены!", Toast.LENGTH_SHORT).show();
            finish();
        }

        tvKorpus = findViewById(R.id.tvKorpus);
        swipeRefreshLayout = findViewById(R.id.swipeRefreshLayout);
        swipeRefreshLayout.setOnRefreshListener(this);
        llVoucher = findViewById(R.id.llVoucher);

        btnBack = findViewById(R.id.btnBack);
        btnBack.setOnClickListener(view -> finish());

        btnCreateVoucher = findViewById(R.id.btnCreateVoucher);
        // The new-voucher form receives the same two ids under the same keys this activity reads,
        // so it can load the same contract and section.
        btnCreateVoucher.setOnClickListener(view -> {
            Intent intent = new Intent(SectionVoucherActivity.this, SectionVoucherCreateActivity.class);
            intent.putExtra("sectionId", curSection.id);
            intent.putExtra("contractId", curContract.id);
            startActivity(intent);
        });

        // Only the header is filled here; the list is loaded from onStart, which runs after
        // onCreate.
        sectionData();
    }

    /**
     * Builds the header from the loaded objects, e.g. contract caption, building caption, korpus
     * caption and section number joined as "Caption - Building, Korpus, Секция № 3".
     */
    void sectionData() {
        tvKorpus.setText(curContract.caption + " - " + curSection.construction_caption + ", " + curSection.korpus_caption + ", Секция № " + curSection.number);
    }

    /**
     * The spinner is switched on before the request and switched off in apiCallBackReturn, so a
     * swipe and the initial load both show progress.
     */
    void getVoucherList() {
        swipeRefreshLayout.setRefreshing(true);
        JSONArray jPost = new JSONArray();

        try {
            // The request body is a list of key/value pairs rather than one object; each pair
            // names a filter field and its id.
            jPost.put(new JSONObject().put("key", "section_id").put("value", curSection.id));
            jPost.put(new JSONObject().put("key", "contract_id").put("value", curContract.id));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The account token from Globals authorises the call; the callback is registered before
        // execute so the reply reaches apiCallBackReturn.
        Api api = new Api(SectionVoucherActivity.this, g.acc.token, "voucher", "get_voucher_list", jPost, null, null);
        api.registerApiCallBack(this);
        api.execute();
    }

    /**
     * The refresh spinner is stopped first so it ends whether the reply succeeds, fails or cannot
     * be parsed.
     */
    @Override
    public void apiCallBackReturn(JSONObject data) {
        swipeRefreshLayout.setRefreshing(false);
        Log.v(g.LOG_TAG(), data.toString());
        try {
            int cmd = data.getInt("res");

            // Only res 200 counts as success; any other code shows the server's error text, or a
            // generic message when the reply has none.
            switch (cmd) {
                case 200:
                    // A success with a null list leaves the cards from the previous load on
                    // screen.
                    if (!data.isNull("list")) {
                        fillVoucherList(data.getJSONArray("list"));
                    }
                    break;
                default:
                    String err;
                    if (!data.isNull("error")) {
                        err = data.getString("error");
                    } else {
                        err = "Ошибка!";
                    }
                    Toast.makeText(SectionVoucherActivity.this, err, Toast.LENGTH_SHORT).show();
                    break;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Clearing first keeps a refresh from stacking a second copy of every card below the first.
     */
    void fillVoucherList(JSONArray arr) {
        llVoucher.removeAllViews();

        try {
            // Any exception while building a card, such as a missing key or an unparsable date,
            // ends the loop through the outer catch; cards already added, including a partly built
            // one, stay visible.
            for (int i = 0; i < arr.length(); i++) {
                JSONObject curVoucherObject = arr.getJSONObject(i);
                LinearLayout ll = new LinearLayout(SectionVoucherActivity.this);
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                ll.setOrientation(LinearLayout.VERTICAL);
                ll.setLayoutParams(lp);
                ll.setPadding((int) g.convertDpToPx(SectionVoucherActivity.this, 10), (int) g.convertDpToPx(SectionVoucherActivity.this, 10), (int) g.convertDpToPx(SectionVoucherActivity.this, 10), (int) g.convertDpToPx(SectionVoucherActivity.this, 10));
                ll.setBackground(getResources().getDrawable(R.drawable.asphalt_btn, getTheme()));
                // The margin is set on lp after setLayoutParams; it still takes effect because the
                // card keeps the same params object and is added to the list only afterwards.
                lp.bottomMargin = (int) g.convertDpToPx(SectionVoucherActivity.this, 10);
                // Each card gets its own listener holding that card's id, so a tap opens the
                // voucher it shows rather than the last one in the loop.
                ll.setOnClickListener(new VoucherClick(curVoucherObject.getLong("id")));
                llVoucher.addView(ll);

                LinearLayout llTop = new LinearLayout(SectionVoucherActivity.this);
                LinearLayout.LayoutParams lpTop = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                llTop.setLayoutParams(lpTop);
                lpTop.topMargin = (int) g.convertDpToPx(SectionVoucherActivity.this, 5);
                // The status pill takes its natural width and the date, with width 0 and weight
                // 12, fills the remaining space and is right-aligned; the same pattern is used in
                // the two rows below.
                llTop.setWeightSum(12);
                llTop.setOrientation(LinearLayout.HORIZONTAL);
                ll.addView(llTop);

                TextView tvStatus = new TextView(SectionVoucherActivity.this);
                LinearLayout.LayoutParams lpStatus = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                tvStatus.setLayoutParams(lpStatus);
                tvStatus.setTextColor(getResources().getColor(R.color.white, getTheme()));
                tvStatus.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
                tvStatus.setPadding((int) g.convertDpToPx(SectionVoucherActivity.this, 5), 0, (int) g.convertDpToPx(SectionVoucherActivity.this, 5), 0);
                // Only codes 10, 15 and 20 get a label and a pill background; code 15 also
                // switches to dark text. Any other code leaves an empty pill with white text and
                // no background.
                switch (curVoucherObject.getInt("status")) {
                    case 10:
                        tvStatus.setBackground(getResources().getDrawable(R.drawable.black_pill, getTheme()));
                        tvStatus.setText("НОВЫЙ");
                        break;
                    case 15:
                        tvStatus.setTextColor(getResources().getColor(R.color.dark, getTheme()));
                        tvStatus.setBackground(getResources().getDrawable(R.drawable.orange_pill, getTheme()));
                        tvStatus.setText("ВОЗВРАЩЕН");
                        break;
                    case 20:
                        tvStatus.setBackground(getResources().getDrawable(R.drawable.green_pill, getTheme()));
                        tvStatus.setText("ПОДТВЕРЖДЕН");
                        break;
                }
                llTop.addView(tvStatus);

                TextView tvDt = new TextView(SectionVoucherActivity.this);
                LinearLayout.LayoutParams lpDt = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT);
                tvDt.setLayoutParams(lpDt);
                lpDt.weight = 12;
                tvDt.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_END);
                // The server date is parsed with one Globals format and printed with another; a
                // date the parser cannot read throws and stops the loop.
                tvDt.setText(Html.fromHtml("<small>от " + g.sfYmdOut.format(Objects.requireNonNull(g.sfD.parse(curVoucherObject.getString("dt")))) + "</small>", Html.FROM_HTML_MODE_LEGACY));
                tvDt.setTextColor(getResources().getColor(R.color.gray, getTheme()));
                llTop.addView(tvDt);

                // A JSON null read through getString comes back as the text "null", so that text
                // hides the stop notice; a missing key throws instead and stops the loop.
                if (!curVoucherObject.getString("stop_description").equals("null")) {
                    TextView tvStopDescription = new TextView(SectionVoucherActivity.this);
                    LinearLayout.LayoutParams lpStopDescription = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    tvStopDescription.setLayoutParams(lpStopDescription);
                    lpStopDescription.topMargin = (int) g.convertDpToPx(SectionVoucherActivity.this, 7);
                    lpStopDescription.bottomMargin = (int) g.convertDpToPx(SectionVoucherActivity.this, 7);
                    tvStopDescription.setTextColor(getResources().getColor(R.color.red, getTheme()));
                    tvStopDescription.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
                    tvStopDescription.setText(curVoucherObject.getString("stop_description"));
                    ll.addView(tvStopDescription);
                }

                LinearLayout llSecond = new LinearLayout(SectionVoucherActivity.this);
                LinearLayout.LayoutParams lpSecond = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                llSecond.setLayoutParams(lpSecond);
                lpSecond.topMargin = (int) g.convertDpToPx(SectionVoucherActivity.this, 5);
                llSecond.setWeightSum(12);
                llSecond.setOrientation(LinearLayout.HORIZONTAL);
                ll.addView(llSecond);

                TextView tvNumber = new TextView(SectionVoucherActivity.this);
                LinearLayout.LayoutParams lpNumber = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                tvNumber.setLayoutParams(lpNumber);
                tvNumber.setTextColor(getResources().getColor(R.color.orange, getTheme()));
                tvNumber.setText("№ " + curVoucherObject.getInt("id"));
                tvNumber.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                llSecond.addView(tvNumber);

                TextView tvArticle = new TextView(SectionVoucherActivity.this);
                LinearLayout.LayoutParams lpArticle = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT);
                tvArticle.setLayoutParams(lpArticle);
                lpArticle.weight = 12;
                tvArticle.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_END);
                tvArticle.setTextColor(getResources().getColor(R.color.white, getTheme()));
                tvArticle.setText(curVoucherObject.getString("article_caption"));
                tvArticle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
                llSecond.addView(tvArticle);

                TextView tvCaption = new TextView(SectionVoucherActivity.this);
                LinearLayout.LayoutParams lpCaption = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                tvCaption.setLayoutParams(lpCaption);
                tvCaption.setTextColor(getResources().getColor(R.color.white, getTheme()));
                tvCaption.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                tvCaption.setText(curVoucherObject.getString("caption"));
                ll.addView(tvCaption);

                // Unlike the stop notice, isNull skips the description both when the key is
                // missing and when it holds JSON null.
                if (!curVoucherObject.isNull("description")) {
                    TextView tvDescription = new TextView(SectionVoucherActivity.this);
                    LinearLayout.LayoutParams lpDescription = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    tvDescription.setLayoutParams(lpDescription);
                    tvDescription.setTextColor(getResources().getColor(R.color.gray, getTheme()));
                    tvDescription.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
                    tvDescription.setText(curVoucherObject.getString("description"));
                    ll.addView(tvDescription);
                }

                LinearLayout llBottom = new LinearLayout(SectionVoucherActivity.this);
                LinearLayout.LayoutParams lpBottom = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                llBottom.setLayoutParams(lpBottom);
                lpBottom.topMargin = (int) g.convertDpToPx(SectionVoucherActivity.this, 10);
                llBottom.setWeightSum(12);
                llBottom.setOrientation(LinearLayout.HORIZONTAL);
                ll.addView(llBottom);

                TextView tvFio = new TextView(SectionVoucherActivity.this);
                LinearLayout.LayoutParams lpFio = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                tvFio.setLayoutParams(lpFio);
                tvFio.setTextColor(getResources().getColor(R.color.teal_200, getTheme()));
                tvFio.setText(curVoucherObject.getString("fio"));
                tvFio.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                llBottom.addView(tvFio);

                TextView tvSum = new TextView(SectionVoucherActivity.this);
                LinearLayout.LayoutParams lpSum = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT);
                tvSum.setLayoutParams(lpSum);
                lpSum.weight = 12;
                tvSum.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_END);
                tvSum.setTextColor(getResources().getColor(R.color.green, getTheme()));
                // The cost is shown as the server sent it, followed by the rouble sign, without
                // local number formatting.
                tvSum.setText(curVoucherObject.getString("cost") + " ₽");
                tvSum.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
                tvSum.setTypeface(Typeface.DEFAULT_BOLD);
                llBottom.addView(tvSum);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A swipe repeats the same request that onStart makes.
     */
    @Override
    public void onRefresh() {
        getVoucherList();
    }

    /**
     * Carries one voucher id and opens the full voucher screen with it under the key voucherId.
     */
    class VoucherClick implements View.OnClickListener {
        long voucherId;

        public VoucherClick(long voucherId) {
            this.voucherId = voucherId;
        }

        @Override
        public void onClick(View view) {
            Intent intent = new Intent(SectionVoucherActivity.this, SectionVoucherFullActivity.class);
            intent.putExtra("voucherId", voucherId);
            startActivity(intent);
        }
    }

    /**
     * Loading here rather than in onCreate refreshes the list each time the screen comes back, for
     * example after the create form closes on success.
     */
    @Override
    protected void onStart() {
        super.onStart();
        getVoucherList();
    }
}

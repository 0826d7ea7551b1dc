/*
 * Shows the contact list for one building section, fetched from the server. onCreate takes the
 * section id from saved state or the launching intent, loads it into curSection, fills the header
 * and calls getContacts. getContacts sends a "section"/"get_contacts" request with this activity
 * as callback. apiCallBackReturn stops the spinner and, on a 200 result, passes the "list" array
 * to fillContacts, which rebuilds llContacts from scratch. Pull-to-refresh calls getContacts
 * again, so the request and the rebuild can run many times for one screen.
 */
package pro.dalvitec.smart25;

import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.util.TypedValue;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pro.dalvitec.smart25.classes.Api;
import pro.dalvitec.smart25.classes.Globals;
import pro.dalvitec.smart25.classes.Section;

public class SectionContactsActivity extends AppCompatActivity implements SwipeRefreshLayout.OnRefreshListener, Api.ApiCallback {
    Globals g = Globals.getInstance();
    ImageView btnBack;
    SwipeRefreshLayout swipeRefreshLayout;
    Section curSection = new Section(this);
    TextView tvKorpus;
    LinearLayout llContacts;

    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // Lets a recreated activity read the id from the bundle in onCreate instead of the intent
        // extras, so it reloads the same section.
        outState.putLong("sectionId", curSection.id);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_section_contacts);
        long sectionId = 0;
        // After recreation the saved bundle takes precedence over the intent; in both cases a
        // missing key yields 0.
        if(savedInstanceState != null)
        {
            sectionId = savedInstanceState.getLong("sectionId", 0);
        }
        else
        {
            Bundle extras = getIntent().getExtras();
            sectionId = extras.getLong("sectionId", 0);
        }
        // An id of 0 means none was passed and short-circuits before getById; a false result from
        // getById means the section is unknown. The return after finish stops the views and the
        // request below from being set up for a closing screen.
        if(sectionId == 0 || !curSection.getById(sectionId))
        {
            Toast.makeText(this, "Секция не найдена!", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        tvKorpus = (TextView) findViewById(R.id.tvKorpus);
        // Example: construction "A", korpus "B" and number 3 give the header "A,  B, секция № 3".
        tvKorpus.setText(String.format("%s,  %s, секция № %s", curSection.construction_caption, curSection.korpus_caption, curSection.number));
        llContacts = (LinearLayout) findViewById(R.id.llContacts);

        swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipeRefreshLayout);
        swipeRefreshLayout.setOnRefreshListener(this);

        btnBack = (ImageView) findViewById(R.id.btnBack);
        btnBack.setOnClickListener(view -> {
            finish();
        });

        getContacts();
    }

    private void getContacts() {
        // Turned on here for both the first load and pull-to-refresh; apiCallBackReturn turns it
        // off when the response arrives.
        swipeRefreshLayout.setRefreshing(true);

        // Request parameters are a JSON array of key/value objects, here
        // [{"key":"section_id","value":<section id>}].
        JSONArray params = new JSONArray();
        try {
            params.put(
                    new JSONObject()
                            .put("key", "section_id")
                            .put("value", curSection.id)
            );
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Sends the signed-in account's token from Globals; this activity is registered as the
        // callback before execute, so the response comes back to apiCallBackReturn.
        Api api = new Api(this, g.acc.token, "section", "get_contacts", params, null, null);
        api.registerApiCallBack(this);
        api.execute();
    }

    private void fillContacts(JSONArray contracts){
        // Clearing first makes each refresh replace the cards instead of appending a second copy.
        llContacts.removeAllViews();

        try {
            for (int i = 0; i < contracts.length(); i++) {
                JSONObject contract = contracts.getJSONObject(i);

                // One card per contract: a vertical box with 10 dp padding and a 10 dp gap below,
                // holding the contract heading followed by one inner box per contact.
                LinearLayout ll = new LinearLayout(this);
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                ll.setLayoutParams(lp);
                ll.setOrientation(LinearLayout.VERTICAL);
                ll.setPadding(
                        (int) g.convertDpToPx(this, 10),
                        (int) g.convertDpToPx(this, 10),
                        (int) g.convertDpToPx(this, 10),
                        (int) g.convertDpToPx(this, 10)
                );
                // setLayoutParams keeps this same object, so a margin set afterwards still takes
                // effect when the card is laid out.
                lp.bottomMargin = (int) g.convertDpToPx(this, 10);
                ll.setBackground(getResources().getDrawable(R.drawable.dark_violet_btn, getTheme()));
                llContacts.addView(ll);

                TextView tvContract = new TextView(this);
                LinearLayout.LayoutParams lpContract = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                tvContract.setLayoutParams(lpContract);
                lpContract.bottomMargin = (int) g.convertDpToPx(this, 15);
                tvContract.setTextColor(getResources().getColor(R.color.teal_200, getTheme()));
                tvContract.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                // The caption is bold and the floor info follows on a new line in smaller type. If
                // a caption, section_floor_info or contacts key is missing, JSONException ends the
                // whole loop at the catch below.
                tvContract.setText(Html.fromHtml("<b>" + contract.getString("caption") + "</b><br><small>" + contract.getString("section_floor_info") + "</small>", Html.FROM_HTML_MODE_LEGACY));
                ll.addView(tvContract);

                JSONArray contacts = contract.getJSONArray("contacts");

                for (int j = 0; j < contacts.length(); j++) {
                    JSONObject contact = contacts.getJSONObject(j);

                    // Each contact gets an inner box with 5 dp padding and a 5 dp gap, nested in
                    // the contract card. It shows the caption, the contact value and an optional
                    // description from top to bottom.
                    LinearLayout llFull = new LinearLayout(this);
                    LinearLayout.LayoutParams lpFull = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    llFull.setLayoutParams(lpFull);
                    llFull.setOrientation(LinearLayout.VERTICAL);
                    lpFull.bottomMargin = (int) g.convertDpToPx(this, 5);
                    llFull.setPadding(
                            (int) g.convertDpToPx(this, 5),
                            (int) g.convertDpToPx(this, 5),
                            (int) g.convertDpToPx(this, 5),
                            (int) g.convertDpToPx(this, 5)
                    );
                    llFull.setBackground(getResources().getDrawable(R.drawable.asphalt_btn, getTheme()));
                    ll.addView(llFull);


                    TextView tvCaption = new TextView(this);
                    LinearLayout.LayoutParams lpCaption = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    tvCaption.setLayoutParams(lpCaption);
                    tvCaption.setTextColor(getResources().getColor(R.color.orange, getTheme()));
                    tvCaption.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
                    tvCaption.setText(contact.getString("caption"));
                    llFull.addView(tvCaption);

                    TextView tvContact = new TextView(this);
                    LinearLayout.LayoutParams lpContact = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    tvContact.setLayoutParams(lpContact);
                    tvContact.setTextColor(getResources().getColor(R.color.white, getTheme()));
                    tvContact.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                    tvContact.setText(contact.getString("contact"));
                    llFull.addView(tvContact);

                    // The description line is added only for non-empty text, so contacts without
                    // one take less height; the key itself must still be present.
                    if (!contact.getString("description").equals("")) {
                        TextView tvDescription = new TextView(this);
                        LinearLayout.LayoutParams lpDescription = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                        tvDescription.setLayoutParams(lpDescription);
                        tvDescription.setTextColor(getResources().getColor(R.color.gray, getTheme()));
                        tvDescription.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
                        tvDescription.setText(contact.getString("description"));
                        llFull.addView(tvDescription);
                    }

                }
            }
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public void onRefresh() {
        getContacts();
    }

    @Override
    public void apiCallBackReturn(JSONObject json) {
        // Turned off before any parsing, so the spinner stops for every response, including errors
        // and malformed JSON.
        swipeRefreshLayout.setRefreshing(false);

        Log.v(g.LOG_TAG(), json.toString());

        try {
            int res = json.getInt("res");
            if(res == 200)
            {
                // isNull is true both for a missing key and for JSON null; in that case the
                // previous cards stay on screen.
                if(!json.isNull("list")) {
                    fillContacts(json.getJSONArray("list"));
                }
            }
            else
            {
                // A non-200 result shows the server's error text, or a generic message when that
                // field is missing or null; the current cards are kept.
                Toast.makeText(this, !json.isNull("error") ? json.getString("error") : "Ошибка!", Toast.LENGTH_SHORT).show();
            }
        } catch (JSONException e) {
            // A missing or non-integer "res" ends up here and is only printed, leaving the screen
            // as it was.
            e.printStackTrace();
        }
    }
}

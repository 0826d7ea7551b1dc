/*
 * Shows one industry record, fetched by id. The id comes from saved state or the launching intent,
 * and getIndustry asks the server for that record's view through Api. The reply arrives in
 * apiCallBackReturn, which fills the description, the section heading, the detail bars and the
 * photo strip once it parses. Pull-to-refresh sends the same request again. curIndustry is the
 * shared state: the callback refills it and fillData and fillPhoto read from it, so both must run
 * only after getByJSON succeeds.
 */
package pro.dalvitec.smart25;

import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.text.ParseException;
import java.util.Date;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pro.dalvitec.smart25.classes.Api;
import pro.dalvitec.smart25.classes.Globals;
import pro.dalvitec.smart25.classes.Industry;
import pro.dalvitec.smart25.classes.Section;
import pro.dalvitec.smart25.viewGenerators.DownloadImageView;
import pro.dalvitec.smart25.viewGenerators.IndustryFullBar;

public class IndustryFullViewActivity extends AppCompatActivity implements SwipeRefreshLayout.OnRefreshListener, Api.ApiCallback{

    Industry curIndustry = new Industry(this);
    Globals g = Globals.getInstance();

    Section curSection = new Section(this);

    SwipeRefreshLayout swipeRefreshLayout;

    TextView tvDescription;
    LinearLayout llPhotos;
    TextView tvKorpus;
    TextView tvSection;
    LinearLayout llFull;
    ImageView btnBack;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_industry_full_view);

        // Saved state is read before the intent so a recreated screen keeps its record; 0 is the
        // fallback when the key is absent.
        if(savedInstanceState != null){
            curIndustry.id = savedInstanceState.getLong("industryId", 0);
        } else {
            Bundle extras = getIntent().getExtras();
            curIndustry.id = extras.getLong("industryId", 0);
        }

        // With id 0 the method returns before any view is looked up or any request is made, so
        // only the toast appears and the screen stays empty.
        if(curIndustry.id == 0){
            Toast.makeText(this, "Документ не найден!", Toast.LENGTH_SHORT).show();
            return;
        }

        swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipeRefreshLayout);
        swipeRefreshLayout.setOnRefreshListener(this);

        tvDescription = (TextView) findViewById(R.id.tvDescription);
        llPhotos = (LinearLayout) findViewById(R.id.llPhotos);
        tvKorpus = (TextView) findViewById(R.id.tvKorpus);
        tvSection = (TextView) findViewById(R.id.tvSection);
        llFull = (LinearLayout) findViewById(R.id.llFull);
        btnBack = (ImageView) findViewById(R.id.btnBack);

        btnBack.setOnClickListener(v -> finish());

        getIndustry();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putLong("industryId", curIndustry.id);
    }

    /**
     * Starts the spinner and sends a one-entry parameter array of key/value objects (industry_id
     * with the current id); the spinner is turned off at the start of apiCallBackReturn.
     */
    void getIndustry(){
        swipeRefreshLayout.setRefreshing(true);
        JSONArray parr = new JSONArray();
        try {
            parr.put(new JSONObject().put("key", "industry_id").put("value", curIndustry.id));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Api api = new Api(this, g.acc.token, "industry", "get_industry_view", parr, null, null);
        api.registerApiCallBack(this);
        api.execute();
    }

    @Override
    public void onRefresh() {
        getIndustry();
    }

    @Override
    public void apiCallBackReturn(JSONObject json) {
        swipeRefreshLayout.setRefreshing(false);
        Log.v(g.LOG_TAG(), json.toString());
        try {
            int res = json.getInt("res");
            if(res == 200){
                // Only a 200 reply whose action echoes get_industry_view and that carries an
                // industry object is applied; any other 200 reply is ignored without a message.
                if(!json.isNull("action") && json.getString("action").equals("get_industry_view")){
                    if(!json.isNull("industry")){
                        // The photo list is emptied before getByJSON reads the new object, so a
                        // refresh does not keep paths from the earlier load; if getByJSON returns
                        // false, the views are left as they were.
                        curIndustry.photo.clear();
                        if(curIndustry.getByJSON(json.getJSONObject("industry"))){
                            fillData();
                            fillPhoto();
                        }
                    }
                }
            } else {
                Toast.makeText(this, !json.isNull("error") ? json.getString("error") : "Ошибка!", Toast.LENGTH_SHORT).show();
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    void fillData(){
        tvDescription.setText(curIndustry.description);
        tvDescription.setVisibility(curIndustry.description.equals("") ? View.GONE : View.VISIBLE);
        // Loads the section for curIndustry.sectionId into curSection. Its construction caption,
        // korpus caption and number are joined with commas to make the heading below.
        curSection.getById(curIndustry.sectionId);

        tvKorpus.setText(curSection.construction_caption + ", " + curSection.korpus_caption + ", Секция № " + curSection.number);
        Date dt = null;
        try {
            // dt is parsed with g.sfDt and reformatted with g.sfYmdOut, then placed after the
            // record id; a parse failure is rethrown as an unchecked exception.
            dt = g.sfDt.parse(curIndustry.dt);
            tvSection.setText("№ "+curIndustry.id+" от "+g.sfYmdOut.format(Objects.requireNonNull(dt)));
        } catch (ParseException e) {
            throw new RuntimeException(e);
        }

        // Views are removed first so each reload rebuilds the IndustryFullBar rows instead of
        // adding a second set.
        llFull.removeAllViews();
        Log.v(g.LOG_TAG(), "-------"+curIndustry.full.size());
        for(Industry.IndustryFull industryFull : curIndustry.full){
            IndustryFullBar industryFullBar = new IndustryFullBar(this, industryFull);
            llFull.addView(industryFullBar.getView());
        }
    }

    void fillPhoto(){
        llPhotos.removeAllViews();
        for(String path : curIndustry.photo){
            // The third argument is true only while the record's status equals
            // INDUSTRY_STATUS_NEW.
            DownloadImageView downloadImageView = new DownloadImageView(this, path, curIndustry.status == Industry.INDUSTRY_STATUS_NEW, "industry");
            RelativeLayout rlPhoto = downloadImageView.getView();
            // The click target is the app's external Pictures directory, a slash, and the relative
            // path from the list.
            rlPhoto.setOnClickListener(new PhotoView(getExternalFilesDir(Environment.DIRECTORY_PICTURES)+"/"+path));
            // Inserting at index 0 puts each photo before the ones already added, so the strip
            // shows the paths in reverse list order.
            llPhotos.addView(rlPhoto, 0);
        }
    }

    /**
     * Click handler bound to one photo file path; it opens PhotoViewActivity with that path and a
     * fixed folder extra.
     */
    private class PhotoView implements View.OnClickListener {
        String path;
        public PhotoView(String path) {
            this.path = path;
        }
        @Override
        public void onClick(View view) {
            Intent intent = new Intent(IndustryFullViewActivity.this, PhotoViewActivity.class);
            intent.putExtra("path", this.path);
            intent.putExtra("folder", "zav");
            startActivity(intent);
        }
    }
}

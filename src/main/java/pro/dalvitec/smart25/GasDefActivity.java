/*
 * Shows the defect records of one gas cylinder, identified by gasId from the launching intent or
 * from saved state. Each time the activity starts, it shows a waiting dialog and sends a
 * "get_gas_def_list" request through Api with this activity as the callback. The response comes
 * back to apiCallBackReturn, which dismisses the dialog and, on success, rebuilds llDef through
 * fillDefList. Each record becomes a card with a date, a status pill, a comment and up to three
 * photos, and tapping a photo opens PhotoViewActivity through PhotoView. The create button opens
 * GasDefCurActivity for the same cylinder, and the list is fetched again when this activity starts
 * once more.
 */
package pro.dalvitec.smart25;

import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.text.ParseException;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pro.dalvitec.smart25.classes.Api;
import pro.dalvitec.smart25.classes.Globals;
import pro.dalvitec.smart25.viewGenerators.DownloadImageView;

public class GasDefActivity extends AppCompatActivity implements Api.ApiCallback {
    /**
     * Cylinder id, where zero means none was supplied. It is written to the saved state so a
     * recreated activity asks for the same list.
     */
    int gasId;
    Globals g = Globals.getInstance();

    WaitingDialogFragment waitingDialogFragment;

    TextView tvSection;
    LinearLayout llDef;

    ImageView btnCreate, btnBack;

    /**
     * Stores gasId under "gasId", the same key onCreate reads from both the saved bundle and the
     * intent extras.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putInt("gasId", gasId);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gas_def);

        // Saved state wins over the intent, so a recreated activity keeps its id. On a fresh start
        // the intent must carry extras, because they are read without a null check.
        if (savedInstanceState != null) {
            gasId = savedInstanceState.getInt("gasId", 0);
        } else {
            Bundle extras = getIntent().getExtras();
            gasId = extras.getInt("gasId", 0);
        }
        // getInt returns its default of 0 when the key is absent, so a missing id and an explicit
        // 0 both count as no cylinder.
        if (gasId == 0) {
            Toast.makeText(this,
                    "Баллон не найден!",
                    Toast.LENGTH_SHORT).show();
            this.finish();
        }

        this.tvSection = (TextView) findViewById(R.id.tvSection);
        tvSection.setText("Баллон № " + this.gasId);

        this.llDef = findViewById(R.id.llDef);

        // One dialog instance serves every request, and the isAdded checks stop it being shown
        // twice or dismissed when it is not showing.
        this.waitingDialogFragment = new WaitingDialogFragment();

        this.btnCreate = findViewById(R.id.btnCreate);
        // Passes the same gasId to the creation screen. A new record shows up here afterwards
        // because onStart fetches the list again on return.
        this.btnCreate.setOnClickListener((View v)-> {
            Intent intent = new Intent(GasDefActivity.this, GasDefCurActivity.class);
            intent.putExtra("gasId", this.gasId);
            startActivity(intent);
        });

        this.btnBack = (ImageView) findViewById(R.id.btnBack);
        btnBack.setOnClickListener((View v) -> {
            finish();
        });
    }

    /**
     * The fetch is in onStart rather than onCreate, so the list is reloaded each time the screen
     * becomes visible again, for example after GasDefCurActivity finishes.
     */
    @Override
    protected void onStart() {
        super.onStart();

        getDefList();
    }

    /**
     * Builds the request parameters as an array of key/value objects, here only the cylinder id,
     * so gasId 42 gives [{"key":"id","value":42}].
     */
    private void getDefList() {
        //progress
        if (!this.waitingDialogFragment.isAdded()) {
            this.waitingDialogFragment.show(getSupportFragmentManager(), "login");
        }

        JSONArray params = new JSONArray();
        try {
            params.put(new JSONObject().put("key", "id").put("value", this.gasId));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        Api api = new Api(this, g.acc.token, "gas", "get_gas_def_list", params, null, null);
        // The callback is registered before execute, so the response is delivered to
        // apiCallBackReturn.
        api.registerApiCallBack(this);
        api.execute();
    }

    /**
     * Dismisses the dialog for every response, before the response is parsed. Only res 200 with
     * action "get_gas_def_list" and a non-null "list" changes the screen, and other actions are
     * ignored. Any other res shows the server's "error" text or a generic message, and JSON errors
     * are only printed.
     */
    @Override
    public void apiCallBackReturn(JSONObject json) {
        //no progress
        if (this.waitingDialogFragment.isAdded()) {
            this.waitingDialogFragment.dismiss();
        }

        Log.v(g.LOG_TAG(), json.toString());

        try {
            int res = json.getInt("res");
            if (res == 200) {
                if (!json.isNull("action")) {
                    switch (json.getString("action")) {
                        case "get_gas_def_list":
                            if (!json.isNull("list")) {
                                fillDefList(json.getJSONArray("list"));
                            }
                            break;
                    }
                }
            } else {
                Toast.makeText(this,
                        (!json.isNull("error") ? json.getString("error") : "Ошибка!"),
                        Toast.LENGTH_SHORT).show();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Clears llDef first, so repeated fetches replace the cards instead of adding to them. Each
     * array element becomes one vertical card with a top row of date and status, then the comment,
     * then a photo row.
     */
    private void fillDefList(JSONArray arr) {
        this.llDef.removeAllViews();

        try {
            for(int i = 0; i < arr.length(); i++) {
                JSONObject curDef = arr.getJSONObject(i);

                LinearLayout ll = new LinearLayout(this);
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                );
                ll.setLayoutParams(lp);
                ll.setOrientation(LinearLayout.VERTICAL);
                // lp is the object already passed to setLayoutParams, so the bottom margin set
                // afterwards still applies when the card is laid out.
                lp.bottomMargin = (int) g.convertDpToPx(this, 10);
                ll.setPadding(
                        (int) g.convertDpToPx(this, 10),
                        (int) g.convertDpToPx(this, 5),
                        (int) g.convertDpToPx(this, 10),
                        (int) g.convertDpToPx(this, 5)
                );
                ll.setBackground(getResources().getDrawable(R.drawable.asphalt_btn, getTheme()));
                this.llDef.addView(ll);

                LinearLayout llTop = new LinearLayout(this);
                LinearLayout.LayoutParams lpTop = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                );
                llTop.setLayoutParams(lpTop);
                ll.addView(llTop);

                TextView tvDt = new TextView(this);
                LinearLayout.LayoutParams lpDt = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                );
                lpDt.gravity = Gravity.CENTER_VERTICAL;
                try {
                    // Parses "dt" with g.sfDt and shows it reformatted with g.sfYmdkmOut. A date
                    // that cannot be parsed is rethrown unchecked, which stops building the rest
                    // of the list.
                    tvDt.setText(g.sfYmdkmOut.format(Objects.requireNonNull(g.sfDt.parse(curDef.getString("dt")))));
                } catch (ParseException e) {
                    throw new RuntimeException(e);
                }
                tvDt.setTextColor(getResources().getColor(R.color.orange, getTheme()));
                tvDt.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
                llTop.addView(tvDt);

                //статус
                TextView tvStatus = new TextView(this);
                LinearLayout.LayoutParams lpStatus = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                );
                lpStatus.leftMargin = (int) g.convertDpToPx(this, 10);
                tvStatus.setPadding(
                        (int) g.convertDpToPx(this, 7),
                        0,
                        (int) g.convertDpToPx(this, 7),
                        0
                );
                tvStatus.setLayoutParams(lpStatus);

                // Status 10 gets the gray pill with the "new" label and 100 gets the green pill
                // with the "confirmed" label. Any other value still adds the pill view, but with
                // no text or background.
                switch (curDef.getInt("status")) {
                    case 10:
                        tvStatus.setBackground(getResources().getDrawable(R.drawable.gray_pill, getTheme()));
                        tvStatus.setText("НОВЫЙ");
                        break;
                    case 100:
                        tvStatus.setBackground(getResources().getDrawable(R.drawable.green_pill, getTheme()));
                        tvStatus.setText("ПОДТВЕРЖДЕН");
                        break;
                }
                tvStatus.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
                tvStatus.setTextColor(getResources().getColor(R.color.white, getTheme()));
                llTop.addView(tvStatus);

                TextView tvComment = new TextView(this);
                LinearLayout.LayoutParams lpComment = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                );
                tvComment.setLayoutParams(lpComment);
                tvComment.setTextColor(getResources().getColor(R.color.white, getTheme()));
                // Like lp above, lpComment is already attached, so setting its margins after
                // setLayoutParams still takes effect.
                lpComment.topMargin = (int) g.convertDpToPx(this, 10);
                lpComment.bottomMargin = (int) g.convertDpToPx(this, 10);
                tvComment.setText(curDef.getString("comment"));
                tvComment.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                ll.addView(tvComment);

                LinearLayout llPhotoList = new LinearLayout(this);
                LinearLayout.LayoutParams lpPhotoList = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                );
                llPhotoList.setWeightSum(12f);
                llPhotoList.setLayoutParams(lpPhotoList);
                ll.addView(llPhotoList);

                //downloadable photo_1-3
                if (!curDef.isNull("photo_1")) {
                    DownloadImageView downloadImageView = new DownloadImageView(this, curDef.getString("photo_1"),
                            false, "gas");
                    RelativeLayout rlPhoto = downloadImageView.getView();
                    // The click path is the app's external Pictures directory plus "/" plus the
                    // file name, and that same name is given to DownloadImageView.
                    rlPhoto.setOnClickListener(new PhotoView(getExternalFilesDir(Environment.DIRECTORY_PICTURES) + "/" + curDef.getString("photo_1")));
                    llPhotoList.addView(rlPhoto, 0);
                }
                if (!curDef.isNull("photo_2")) {
                    DownloadImageView downloadImageView = new DownloadImageView(this, curDef.getString("photo_2"),
                            false, "gas");
                    RelativeLayout rlPhoto = downloadImageView.getView();
                    rlPhoto.setOnClickListener(new PhotoView(getExternalFilesDir(Environment.DIRECTORY_PICTURES) + "/" + curDef.getString("photo_2")));
                    llPhotoList.addView(rlPhoto, 0);
                }
                if (!curDef.isNull("photo_3")) {
                    DownloadImageView downloadImageView = new DownloadImageView(this, curDef.getString("photo_3"),
                            false, "gas");
                    RelativeLayout rlPhoto = downloadImageView.getView();
                    rlPhoto.setOnClickListener(new PhotoView(getExternalFilesDir(Environment.DIRECTORY_PICTURES) + "/" + curDef.getString("photo_3")));
                    llPhotoList.addView(rlPhoto, 0);
                }
            }
        } catch (JSONException e) {
            // A missing key such as "status" or "comment" in any record is rethrown unchecked
            // instead of being skipped.
            throw new RuntimeException(e);
        }
    }

    /**
     * Click listener bound to one file path. It opens PhotoViewActivity with that path and the
     * folder "gas", matching the folder argument given to DownloadImageView.
     */
    private class PhotoView implements View.OnClickListener {
        String path;

        public PhotoView(String path) {
            this.path = path;
        }

        @Override
        public void onClick(View view) {
            Intent intent = new Intent(GasDefActivity.this, PhotoViewActivity.class);
            intent.putExtra("path", path);
            intent.putExtra("folder", "gas");
            startActivity(intent);
        }
    }
}

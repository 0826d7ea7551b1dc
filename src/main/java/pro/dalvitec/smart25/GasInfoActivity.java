/*
 * Shows the details of one cylinder: a caption with its id and description, the serial number, a
 * date and a strip of photos. onCreate reads the id and, if it is non-zero, calls getInfo, which
 * shows a waiting dialog and sends a "gas_info" request through Api. apiCallBackReturn fills the
 * text views from the "info" object and passes the "photos" file names to fillPhotos. Tapping a
 * photo opens PhotoViewActivity through PhotoView.
 */
package pro.dalvitec.smart25;

import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.text.Html;
import android.util.Log;
import android.view.View;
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

public class GasInfoActivity extends AppCompatActivity implements Api.ApiCallback {
    /**
     * Held as a long and read with getLong, so callers must put the extra as a long. An int stored
     * under "gasId" would read as the default 0.
     */
    long gasId;
    Globals g = Globals.getInstance();

    WaitingDialogFragment waitingDialogFragment;

    TextView tvCaption, tvSN, tvDT;
    LinearLayout llPhotos;

    ImageView btnBack;

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putLong("gasId", gasId);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gas_info);

        if (savedInstanceState != null) {
            gasId = savedInstanceState.getLong("gasId", 0);
        } else {
            Bundle extras = getIntent().getExtras();
            gasId = extras.getLong("gasId", 0);
        }
        if (gasId == 0) {
            Toast.makeText(this,
                    "Баллон не найден!",
                    Toast.LENGTH_SHORT).show();
            this.finish();
            // Returning here means no views are bound and no request is sent for a missing id.
            return;
        }

        this.waitingDialogFragment = new WaitingDialogFragment();

        this.tvCaption = (TextView) findViewById(R.id.tvCaption);
        this.tvSN = (TextView) findViewById(R.id.tvSN);
        this.tvDT = (TextView) findViewById(R.id.tvDT);

        this.llPhotos = (LinearLayout) findViewById(R.id.llPhotos);

        this.btnBack = (ImageView) findViewById(R.id.btnBack);
        btnBack.setOnClickListener((View v) -> {
            this.finish();
        });

        getInfo();
    }

    private void getInfo() {
        //progress
        if (!this.waitingDialogFragment.isAdded()) {
            this.waitingDialogFragment.show(getSupportFragmentManager(), "login");
        }

        JSONArray params = new JSONArray();
        try {
            // The server key here is "gas_id", unlike the "id" key that the defect screens send.
            params.put(new JSONObject().put("key", "gas_id").put("value", this.gasId));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        Api api = new Api(this, g.acc.token, "gas", "gas_info", params, null, null);
        api.registerApiCallBack(this);
        api.execute();
    }

    @Override
    public void apiCallBackReturn(JSONObject json) {
        Log.v(g.LOG_TAG(), json.toString());

        try {
            int res = json.getInt("res");
            // On 200 the dialog is dismissed inside the "gas_info" case, and for any other res it
            // is dismissed before the toast.
            if (res == 200) {
                if (!json.isNull("action")) {
                    switch (json.getString("action")) {
                        case "gas_info":
                            //no progress
                            if (this.waitingDialogFragment.isAdded()) {
                                this.waitingDialogFragment.dismiss();
                            }

                            JSONObject info = json.getJSONObject("info");
                            // The caption is HTML with the id in bold followed by the description
                            // in small text, for example "<b>№ 42</b> <small>…</small>". The
                            // server values are inserted into the markup unescaped.
                            this.tvCaption.setText(Html.fromHtml("<b>№ " + info.getString("id") + "</b> " +
                                    "<small>" + info.getString("description") + "</small>",
                                    Html.FROM_HTML_MODE_LEGACY));
                            this.tvSN.setText(info.getString("sn"));
                            // The date is parsed and formatted with the same g.sfD, so it shows in
                            // that format. An unparseable date or a missing key is rethrown
                            // unchecked.
                            this.tvDT.setText(g.sfD.format(Objects.requireNonNull(g.sfD.parse(info.getString("dt")))));

                            fillPhotos(json.getJSONArray("photos"));
                            break;
                    }
                }
            } else {
                //no progress
                if (this.waitingDialogFragment.isAdded()) {
                    this.waitingDialogFragment.dismiss();
                }
                Toast.makeText(this,
                        (!json.isNull("error") ? json.getString("error") : "Ошибка!"),
                        Toast.LENGTH_SHORT).show();
            }
        } catch (JSONException | ParseException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Clears the strip, then adds one view per file name, each inserted at index 0, so the last
     * name in the array shows first.
     */
    private void fillPhotos(JSONArray arr) {
        this.llPhotos.removeAllViews();

        try {
            for(int i = 0; i < arr.length(); i++) {
                String f_name = arr.getString(i);

                DownloadImageView downloadImageView = new DownloadImageView(this, f_name,
                        false, "gas");
                RelativeLayout rlPhoto = downloadImageView.getView();
                // The click path is the external Pictures directory plus "/" plus the file name,
                // and the same name is given to DownloadImageView.
                rlPhoto.setOnClickListener(new PhotoView(getExternalFilesDir(Environment.DIRECTORY_PICTURES) + "/" + f_name));
                llPhotos.addView(rlPhoto, 0);
            }
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Click listener bound to one file path. It opens PhotoViewActivity with that path and the
     * folder "gas".
     */
    private class PhotoView implements View.OnClickListener {
        String path;

        public PhotoView(String path) {
            this.path = path;
        }

        @Override
        public void onClick(View view) {
            Intent intent = new Intent(GasInfoActivity.this, PhotoViewActivity.class);
            intent.putExtra("path", path);
            intent.putExtra("folder", "gas");
            startActivity(intent);
        }
    }
}

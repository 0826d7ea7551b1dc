/*
 * Shows one voucher fetched from the server by the id passed in the launching intent, and lets the
 * user delete it, upload photos to it and delete its photos. Every server call goes through Api
 * with this activity, or the inner DelClick, registered as callback. The reply's action field
 * decides what apiCallBackReturn does: fill the screen, reload, or close with RESULT_OK. One
 * shared waiting dialog is shown before each request and dismissed in the callbacks. curVoucher
 * holds the last loaded voucher and is read by the photo button and fillPhoto, so those depend on
 * a get_voucher_info reply having arrived.
 */
package pro.dalvitec.smart25;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import java.text.ParseException;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pro.dalvitec.smart25.classes.Api;
import pro.dalvitec.smart25.classes.Globals;
import pro.dalvitec.smart25.viewGenerators.DownloadImageView;

public class SectionVoucherFullActivity extends AppCompatActivity implements Api.ApiCallback {
    Globals g = Globals.getInstance();

    /**
     * Single dialog instance reused for every request; the callbacks dismiss it only when isAdded
     * reports it is attached.
     */
    WaitingDialogFragment waitingDialogFragment;

    /**
     * Voucher object from the last get_voucher_info reply; null until that reply arrives.
     */
    JSONObject curVoucher;

    ImageView btnBack;
    ImageView btnPhotoAdd;
    /**
     * Server id of the shown voucher; 0 means no id was supplied, which makes onCreate show a
     * toast and call finish.
     */
    long voucherId;
    Button btnDelete;
    LinearLayout llData;
    /**
     * Request code matched in onActivityResult to recognise the image selector's reply.
     */
    private static final int REQUEST_IMAGE_SELECTOR = 200;

    TextView tvSection, tvDt, tvNumber, tvArticle, tvCaption, tvStopDescription, tvDescription, tvFio, tvCost, tvStatus;

    LinearLayout llPhotos;

    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // Keeping the id lets a recreated activity reload the same voucher from saved state
        // instead of the intent extras.
        outState.putLong("voucherId", voucherId);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_section_voucher_full);

        // Saved state takes precedence over the intent extras; both reads default to 0 when the
        // key is missing.
        if(savedInstanceState != null){
            voucherId = savedInstanceState.getLong("voucherId", 0);
        }
        else {
            Bundle extras = getIntent().getExtras();
            voucherId = extras.getLong("voucherId", 0);
        }

        if(voucherId == 0){
            Toast.makeText(this, "Чек не найден!", Toast.LENGTH_SHORT).show();
            finish();
        }

        tvSection = findViewById(R.id.tvSection);

        waitingDialogFragment = new WaitingDialogFragment();

        llPhotos = findViewById(R.id.llPhotos);
        tvStatus = findViewById(R.id.tvStatus);
        tvDt = findViewById(R.id.tvDt);
        tvNumber = findViewById(R.id.tvNumber);
        tvArticle = findViewById(R.id.tvArticle);
        tvCaption = findViewById(R.id.tvCaption);
        tvDescription = findViewById(R.id.tvDescription);
        tvFio = findViewById(R.id.tvFio);
        tvCost = findViewById(R.id.tvCost);

        llData = findViewById(R.id.llData);
        // Details stay hidden until get_voucher_info returns a voucher.
        llData.setVisibility(View.GONE);

        tvStopDescription = findViewById(R.id.tvStopDescription);

        btnBack = findViewById(R.id.btnBack);
        btnBack.setOnClickListener(view -> {
            finish();
        });

        btnPhotoAdd = findViewById(R.id.btnPhotoAdd);
        btnPhotoAdd.setOnClickListener(view -> {

            try {
                Log.v(g.LOG_TAG(), curVoucher.toString());
                // The selector opens only once a voucher with a positive id has been loaded; the
                // chosen path comes back through onActivityResult.
                if(!curVoucher.isNull("id") && curVoucher.getLong("id") > 0){
                    Intent intent = new Intent(SectionVoucherFullActivity.this, ImageSelectorActivity.class);
                    startActivityForResult(intent, REQUEST_IMAGE_SELECTOR);
                }

            } catch (JSONException e) {
                throw new RuntimeException(e);
            }
        });

        btnDelete = findViewById(R.id.btnDelete);
        btnDelete.setOnClickListener(view -> {
            AlertDialog.Builder ad = new AlertDialog.Builder(this);
            ad.setTitle("Удалить?");
            // Confirming sends delete_voucher; the reply is handled in apiCallBackReturn, which
            // closes this screen with RESULT_OK.
            ad.setPositiveButton("Да", (dialog, arg1) -> {
                JSONArray params = new JSONArray();
                try {
                    params.put(new JSONObject().put("key", "voucher_id").put("value", voucherId));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                waitingDialogFragment.show(getSupportFragmentManager(), "voucher");
                Api api = new Api(this, g.acc.token, "voucher", "delete_voucher", params, null, null);
                api.registerApiCallBack(this);
                api.execute();

            });
            ad.setNegativeButton("Нет", (dialog, arg1) -> {

            });
            ad.setCancelable(true);
            ad.show();

        });

        // Loads the voucher right away; the rest of the screen is filled when the reply arrives.
        getVoucherInfo();
    }

    /**
     * Requests the voucher by voucherId with the waiting dialog shown; called on create, after a
     * photo upload and after a photo delete, so each call rebuilds the details and the photo list.
     */
    void getVoucherInfo(){
        waitingDialogFragment.show(getSupportFragmentManager(), "voucher");
        JSONArray params = new JSONArray();
        try {
            params.put(new JSONObject().put("key", "voucher_id").put("value", voucherId));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Api api = new Api(this, g.acc.token, "voucher", "get_voucher_info", params, null, null);
        api.registerApiCallBack(this);
        api.execute();
    }

    @Override
    public void apiCallBackReturn(JSONObject json) {
        Log.v(g.LOG_TAG(), json.toString());
        try {
            // Dismissing before any parsing closes the dialog on every reply, including error
            // replies.
            if(waitingDialogFragment.isAdded())
                waitingDialogFragment.dismiss();
            int res = json.getInt("res");
            // A missing or null action becomes an empty string, so none of the branches below
            // match and a 200 reply then does nothing.
            String action = json.isNull("action") ? "" : json.getString("action");
            if(res == 200){
                if(action.equals("delete_voucher")){
                    Toast.makeText(this, "Чек удален!", Toast.LENGTH_SHORT).show();
                    setResult(Activity.RESULT_OK);
                    finish();
                }
                else if(action.equals("get_voucher_info") && !json.isNull("voucher")){

                    llData.setVisibility(View.VISIBLE);

                    curVoucher = json.getJSONObject("voucher");

                    // Status picks the pill drawable and label; 10 and 15 keep delete and
                    // add-photo visible, 20 hides both, and any other value leaves these views as
                    // they were.
                    switch (curVoucher.getInt("status")){
                        case 10:
                            tvStatus.setBackground(getResources().getDrawable(R.drawable.black_pill, getTheme()));
                            tvStatus.setText("НОВЫЙ");
                            btnDelete.setVisibility(View.VISIBLE);
                            btnPhotoAdd.setVisibility(View.VISIBLE);
                            break;
                        case 20:
                            tvStatus.setBackground(getResources().getDrawable(R.drawable.green_pill, getTheme()));
                            tvStatus.setText("ПОДТВЕРЖДЕН");
                            btnDelete.setVisibility(View.GONE);
                            btnPhotoAdd.setVisibility(View.GONE);
                            break;
                        case 15:
                            tvStatus.setBackground(getResources().getDrawable(R.drawable.orange_pill, getTheme()));
                            // Only status 15 changes the text colour; the other cases keep the
                            // current colour.
                            tvStatus.setTextColor(getResources().getColor(R.color.dark, getTheme()));
                            tvStatus.setText("ВОЗВРАЩЕН");
                            btnDelete.setVisibility(View.VISIBLE);
                            btnPhotoAdd.setVisibility(View.VISIBLE);
                            break;
                    }

                    // The dt string is parsed with g.sfD and reformatted with g.sfYmdOut; a
                    // ParseException is rethrown unchecked by the catch below.
                    tvDt.setText(g.sfYmdOut.format(Objects.requireNonNull(g.sfD.parse(curVoucher.getString("dt")))));
                    tvNumber.setText("№ " + curVoucher.getString("id"));
                    tvArticle.setText(curVoucher.getString("article_caption"));
                    tvCaption.setText(curVoucher.getString("caption"));
                    // org.json's getString turns a JSON null into the text "null", so that text is
                    // what hides the view.
                    tvStopDescription.setVisibility(curVoucher.getString("stop_description").equals("null") ? View.GONE : View.VISIBLE);
                    tvStopDescription.setText(curVoucher.getString("stop_description"));
                    if(!curVoucher.isNull("description"))
                        tvDescription.setText(curVoucher.getString("description"));
                    else
                        tvDescription.setVisibility(View.GONE);
                    tvFio.setText(curVoucher.getString("fio"));
                    tvCost.setText(curVoucher.getString("cost") + " ₽");

                    // The photo list is optional; without it the photo views from the previous
                    // load remain.
                    if(!json.isNull("photo_list"))
                        fillPhoto(json.getJSONArray("photo_list"));

                }
                else if(action.equals("voucher_upload_photo")){

                    Toast.makeText(this, "Фото загружено!", Toast.LENGTH_SHORT).show();
                    // Reload so the new photo appears in the list.
                    getVoucherInfo();

                }

            }
            else{
                // Non-200 replies show the server's error text, or a generic message when error is
                // null or absent.
                Toast.makeText(this, (!json.isNull("error")) ? json.getString("error") : "Ошибка!", Toast.LENGTH_SHORT).show();
            }

        } catch (JSONException e) {
            e.printStackTrace();
        } catch (ParseException e) {
            throw new RuntimeException(e);
        }

    }

    /**
     * Rebuilds the photo strip from a list of file names. Every child except the last is removed
     * first, and each photo is inserted at index 0, so the kept last child stays at the end and
     * photos appear in reverse array order: for [a, b, c] the strip reads c, b, a, then the kept
     * child.
     */
    void fillPhoto(@NonNull JSONArray array){
        llPhotos.setVisibility(View.VISIBLE);

        if(llPhotos.getChildCount() > 1){
            llPhotos.removeViews(0, llPhotos.getChildCount() - 1);
        }

        try {
            for(int i = 0; i<array.length(); i++){

                String fName = array.getString(i);

                Log.v(g.LOG_TAG(), array.getString(i));
                // The third argument is true only for status 10; the built view is read back as a
                // RelativeLayout.
                DownloadImageView downloadImageView = new DownloadImageView(this, fName, curVoucher.getInt("status") == 10, "voucher");
                RelativeLayout rlPhoto = downloadImageView.getView();

                // With three children, the third is taken as an ImageView: it is hidden unless the
                // logged-in account id equals the voucher's author_id, in which case it gets a
                // DelClick for this file.
                if(rlPhoto.getChildCount() == 3){

                    ImageView iv = (ImageView)rlPhoto.getChildAt(2);
                    if(g.acc.id != curVoucher.getLong("author_id"))
                        iv.setVisibility(View.GONE);
                    else if(iv != null)
                        iv.setOnClickListener(new DelClick(this, fName, curVoucher.getLong("id")));
                }

                // Tapping a photo opens it by a path made of the app's external pictures folder
                // and the file name.
                rlPhoto.setOnClickListener(new PhotoView(getExternalFilesDir(Environment.DIRECTORY_PICTURES) + "/" + fName));
                llPhotos.addView(rlPhoto, 0);

            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }


    /**
     * Click handler for a photo's delete icon that also receives the delete reply; it uses the
     * outer activity's dialog, voucherId and getVoucherInfo.
     */
    private class DelClick implements View.OnClickListener, Api.ApiCallback {
        Context mContext;
        String fName;
        long aktId;

        public DelClick(Context context, String fName, long aktId) {
            super();
            this.mContext = context;
            this.fName = fName;
            this.aktId = aktId;
        }

        @Override
        public void onClick(View view) {

            AlertDialog.Builder ad = new AlertDialog.Builder(mContext);
            ad.setTitle("Удалить фото?");
            // Confirming sends voucher_delete_photo with voucherId and the file name; the reply
            // comes back to this object's apiCallBackReturn, not the activity's.
            ad.setPositiveButton("Да", (dialog1, arg1) -> {
                JSONArray params = new JSONArray();
                try {
                    params.put(new JSONObject().put("key", "voucher_id").put("value", voucherId));
                    params.put(new JSONObject().put("key", "f_name").put("value", fName));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                waitingDialogFragment.show(getSupportFragmentManager(), "voucher");
                Api api = new Api(mContext, g.acc.token, "voucher", "voucher_delete_photo", params, null, null);
                api.registerApiCallBack(this);
                api.execute();

            });
            ad.setNegativeButton("Нет", (dialog1, arg1) -> {

            });
            ad.setCancelable(true);
            ad.show();

        }

        @Override
        public void apiCallBackReturn(JSONObject json) {

            Log.v(g.LOG_TAG(), json.toString());
            try {
                if(waitingDialogFragment.isAdded())
                    waitingDialogFragment.dismiss();
                int res = json.getInt("res");
                String action = json.isNull("action") ? "" : json.getString("action");
                if(res == 200){
                    if(action.equals("voucher_delete_photo")){

                        Toast.makeText(mContext, "Фото удалено!", Toast.LENGTH_SHORT).show();
                        // RESULT_OK is set without finishing, so the caller sees the change
                        // whenever this screen closes; the reload then redraws the photos.
                        setResult(Activity.RESULT_OK);
                        getVoucherInfo();

                    }
                }
                else{
                    Toast.makeText(mContext, (!json.isNull("error")) ? json.getString("error") : "Ошибка!", Toast.LENGTH_SHORT).show();
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * Opens a tapped photo in PhotoViewActivity, passing its full file path and a fixed folder
     * value.
     */
    private class PhotoView implements View.OnClickListener {

        String path;

        public PhotoView(String path) {
            this.path = path;
        }

        @Override
        public void onClick(View view) {

            Intent intent = new Intent(SectionVoucherFullActivity.this, PhotoViewActivity.class);
            intent.putExtra("path", path);
            intent.putExtra("folder", "akt");
            startActivity(intent);

        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only a successful reply from the image selector carrying a path starts an upload.
        if (requestCode == REQUEST_IMAGE_SELECTOR && resultCode == RESULT_OK && data != null) {
            Bundle extras = data.getExtras();
            if (extras.containsKey("path")) {
                // Обработка выбранного изображения
                Log.v(g.LOG_TAG(), extras.getString("path"));

                JSONArray params = new JSONArray();
                try {
                    params.put(new JSONObject().put("key", "voucher_id").put("value", voucherId));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                waitingDialogFragment.show(getSupportFragmentManager(), "voucher");
                // The picked path goes as the sixth Api argument next to voucherId; the
                // voucher_upload_photo reply triggers a toast and a reload in apiCallBackReturn.
                Api api = new Api(this, g.acc.token, "voucher", "voucher_upload_photo", params, extras.getString("path"), null);
                api.registerApiCallBack(this);
                api.execute();

            }
        }
    }
}

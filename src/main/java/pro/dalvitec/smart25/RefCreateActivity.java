/*
 * Collects a person's name, phone, email, birth date, passport details and attached document
 * images, checks them, and uploads them through Api. Image paths arrive one at a time from
 * ImageSelectorActivity through onActivityResult. They are kept in paths, which also survives
 * activity recreation, and fillPhotos redraws the whole thumbnail strip from that list each time
 * it changes. Two Calendar fields hold the picked dates, and DatePickerDialog listeners update
 * them together with their labels. saveRef validates the form, shows the waiting dialog and starts
 * the request; apiCallBackReturn closes the dialog and then either finishes with RESULT_OK or
 * shows the server's error.
 */
package pro.dalvitec.smart25;

import android.app.DatePickerDialog;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pro.dalvitec.smart25.classes.Api;
import pro.dalvitec.smart25.classes.Globals;

public class RefCreateActivity extends AppCompatActivity implements Api.ApiCallback {
    Globals g = Globals.getInstance();
    EditText etSoname, etNames, etOtch, etTel, etEmail, etPassSeries, etPassNumber;
    TextView tvDtBirth, tvPassDt;
    ImageView btnPhotoAdd, btnBack;
    /**
     * Both calendars start at the current date; the date dialogs open on them and saveRef formats
     * the sent dates from them.
     */
    Calendar calDtBirth = Calendar.getInstance(), calDtPass = Calendar.getInstance();
    /**
     * Image paths in the order they were added; the list is sent as the request's attachments and
     * drives the thumbnail strip.
     */
    ArrayList<String> paths = new ArrayList<>();
    LinearLayout llPhotos;

    WaitingDialogFragment waitingDialogFragment;

    /**
     * g is declared above, so it is already set when this initializer runs; the name embeds the
     * creation date formatted by g.sfD, and apiCallBackReturn deletes a file with this name from
     * getFilesDir after a successful save.
     */
    private final String FILE_NAME = "ref_" + g.sfD.format(new Date()) + ".tmp";
    /**
     * Request code that onActivityResult matches to accept only results from
     * ImageSelectorActivity.
     */
    private static final int REQUEST_IMAGE_SELECTOR = 100;

    Button btnSaveRef;

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the attached paths so onCreate can restore them and rebuild the thumbnails after
        // recreation.
        outState.putStringArrayList("paths", paths);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ref_create);

        if(savedInstanceState != null){
            // Replaces the empty initial list before fillPhotos runs at the end of onCreate.
            if(savedInstanceState.containsKey("paths")) paths = savedInstanceState.getStringArrayList("paths");
        }

        waitingDialogFragment = new WaitingDialogFragment();

        tvDtBirth = (TextView) findViewById(R.id.tvDtBirth);
        tvPassDt = (TextView) findViewById(R.id.tvPassDt);
        llPhotos = (LinearLayout) findViewById(R.id.llPhotos);
        etSoname = (EditText) findViewById(R.id.etSoname);
        etNames = (EditText) findViewById(R.id.etNames);
        etOtch = (EditText) findViewById(R.id.etOtch);
        etPassSeries = (EditText) findViewById(R.id.etPassSeries);
        etPassNumber = (EditText) findViewById(R.id.etPassNumber);
        etTel = (EditText) findViewById(R.id.etTel);
        etEmail = (EditText) findViewById(R.id.etEmail);

        tvDtBirth.setOnClickListener((e)-> setDtBirth(tvDtBirth));
        tvPassDt.setOnClickListener((e) -> setDtPass(tvPassDt));

        btnBack = (ImageView) findViewById(R.id.btnBack);
        btnBack.setOnClickListener((e) -> RefCreateActivity.this.finish());

        btnPhotoAdd = (ImageView) findViewById(R.id.btnPhotoAdd);
        btnPhotoAdd.setOnClickListener((e) -> {
            Intent intent = new Intent(RefCreateActivity.this, ImageSelectorActivity.class);
            startActivityForResult(intent, REQUEST_IMAGE_SELECTOR);
        });

        btnSaveRef = (Button) findViewById(R.id.btnSaveRef);
        btnSaveRef.setOnClickListener((e) -> {
            saveRef();
        });

        // Runs after llPhotos is bound; any failure, such as getThumbnail's AssertionError, is
        // rethrown unchecked and aborts creation.
        try{
            fillPhotos();
        }catch(Exception e){
            throw new RuntimeException(e);
        }
    }

    private void saveRef(){
        String err = "";
        // Checks run in order and only the first failure is shown; for the phone, "9123456789" (10
        // chars) and "89123456789" (11 chars) pass, while "8123456789" (10 chars starting with 8)
        // and "912345678" (9 chars) fail.
        if(etSoname.getText().toString().equals("")) err = "Введите Фамилию!";
        else if(etNames.getText().toString().equals("")) err = "Введите Имя!";
        else if(etOtch.getText().toString().equals("")) err = "Введите Отчество!";
        else if(etTel.getText().toString().equals("")) err = "Введите Номер мобильного телефона!";
        // phone must have 10 or 11 characters; a 10-character number must not start with 8
        else if(
            etTel.getText().toString().length() < 10
                || etTel.getText().toString().length() > 11
                || (etTel.getText().toString().length() == 10 && etTel.getText().toString().charAt(0) == '8')
        ) err = "Номер мобильного телефона введен не корректно!";
        else if(etEmail.getText().toString().equals("")) err = "Введите Email!";
        else if(tvDtBirth.getText().toString().equals("")) err = "Укажите Дату рождения!";
        else if(etPassSeries.getText().toString().equals("")) err = "Введите Серию паспорта!";
        else if(etPassNumber.getText().toString().equals("")) err = "Введите Номер паспорта!";
        else if(tvPassDt.getText().toString().equals("")) err = "Укажмте Дату выдачи паспорта!";
        else if(paths.size() == 0) err = "Приложите сканы / фото документов!";

        // An empty err means every check passed.
        if(!err.equals("")){
            Toast.makeText(this, err, Toast.LENGTH_SHORT).show();
        }else{
            // Each field is sent as a {key, value} object in one array.
            JSONArray params = new JSONArray();

            try{
                params.put(new JSONObject().put("key", "soname").put("value", etSoname.getText().toString()));
                params.put(new JSONObject().put("key", "names").put("value", etNames.getText().toString()));
                params.put(new JSONObject().put("key", "otch").put("value", etOtch.getText().toString()));

                params.put(new JSONObject().put("key", "tel").put("value", etTel.getText().toString()));
                params.put(new JSONObject().put("key", "email").put("value", etEmail.getText().toString()));
                // The date check above only tests the label text, which the date listeners fill;
                // the value sent comes from the Calendar itself.
                params.put(new JSONObject().put("key", "dt_birth").put("value", g.sfD.format(calDtBirth.getTime())));

                params.put(new JSONObject().put("key", "pass_series").put("value", etPassSeries.getText().toString()));
                params.put(new JSONObject().put("key", "pass_number").put("value", etPassNumber.getText().toString()));
                params.put(new JSONObject().put("key", "pass_dt").put("value", g.sfD.format(calDtPass.getTime())));
            }catch(JSONException e){
                e.printStackTrace();
            }

            // Shown before the request starts; apiCallBackReturn dismisses it.
            waitingDialogFragment.show(getSupportFragmentManager(), "save_ref");

            Api api = new Api(this, g.acc.token, "ref", "save_ref", params, null, paths);
            // The callback is registered before execute so the response reaches apiCallBackReturn.
            api.registerApiCallBack(this);
            api.execute();
        }
    }

    /**
     * Looks up the image in MediaStore by its DATA path and, if found, returns the stored micro
     * thumbnail, ignoring w and h. Otherwise it decodes the file and fits it to w×h. It returns
     * null when the file does not exist.
     */
    private static Bitmap getThumbnail(ContentResolver cr, String path, int w, int h) throws Exception {
        Cursor ca = cr.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[] { MediaStore.Images.ImageColumns._ID }, MediaStore.Images.ImageColumns.DATA + "=?", new String[] {path}, null );
        if (ca != null && ca.moveToFirst()) {
            // The id is read before the cursor is closed.
            int id = ca.getInt(ca.getColumnIndex(MediaStore.Images.ImageColumns._ID));
            ca.close();
            return MediaStore.Images.Thumbnails.getThumbnail( cr, id, MediaStore.Images.Thumbnails.MICRO_KIND, null );
        }
        if (ca != null) {
            ca.close();
        }else{
            // A null cursor from the query raises AssertionError, which the callers of fillPhotos
            // wrap in RuntimeException.
            throw new AssertionError();
        }

        File f = new File(path);
        if(!f.exists()){
            Log.v("SMART_APP_v25", "изображение не найдено! " + path);
            return null;
        }

        // Decodes the full image, then extractThumbnail scales and crops it to w×h.
        Bitmap src = BitmapFactory.decodeFile(path);

        return ThumbnailUtils.extractThumbnail(src, w, h);
    }

    private void fillPhotos() throws Exception {
        ContentResolver cr = getContentResolver();
        // keep the last child (the add button), drop the previously added thumbnails
        if(llPhotos.getChildCount() > 1) llPhotos.removeViews(0, llPhotos.getChildCount() - 1);

        // Each thumbnail is inserted at index 0, so the newest path comes first; for paths [a, b],
        // the children become b, a, then the add button.
        for(String p : paths){
            RelativeLayout rl = new RelativeLayout(this);
            // Each tile is a 100dp square, converted to pixels by g.convertDpToPx.
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams((int)g.convertDpToPx(this,100), (int)g.convertDpToPx(this,100));
            rl.setLayoutParams(lp);
            lp.rightMargin = (int) g.convertDpToPx(this,10);
            rl.setBackground(getResources().getDrawable(R.drawable.asphalt_btn, getTheme()));

            ImageView ivPhoto = new ImageView(RefCreateActivity.this);
            RelativeLayout.LayoutParams lpPhoto = new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
            );
            ivPhoto.setLayoutParams(lpPhoto);
            lpPhoto.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
            // A null bitmap from getThumbnail leaves the tile empty.
            ivPhoto.setImageBitmap(getThumbnail(cr, p, (int)g.convertDpToPx(this,100), (int)g.convertDpToPx(this,100)));
            rl.addView(ivPhoto);

            llPhotos.addView(rl, 0);
        }
    }

    public void setDtBirth(View v){
        // The dialog opens on the stored date, which is today until a date is picked.
        new DatePickerDialog(RefCreateActivity.this, dtBirthListener, calDtBirth.get(Calendar.YEAR), calDtBirth.get(Calendar.MONTH), calDtBirth.get(Calendar.DAY_OF_MONTH)).show();
    }

    public void setDtPass(View v){
        new DatePickerDialog(RefCreateActivity.this, dtPassListener, calDtPass.get(Calendar.YEAR), calDtPass.get(Calendar.MONTH), calDtPass.get(Calendar.DAY_OF_MONTH)).show();
    }

    /**
     * Stores the picked date and refreshes the label. monthOfYear is zero-based, like
     * Calendar.MONTH, so it is stored unchanged.
     */
    DatePickerDialog.OnDateSetListener dtBirthListener = (view, year, monthOfYear, dayOfMonth) -> {
        calDtBirth.set(Calendar.YEAR, year);
        calDtBirth.set(Calendar.MONTH, monthOfYear);
        calDtBirth.set(Calendar.DAY_OF_MONTH, dayOfMonth);
        setInitialDateTimeBirth();
    };

    DatePickerDialog.OnDateSetListener dtPassListener = (view, year, monthOfYear, dayOfMonth) -> {
        calDtPass.set(Calendar.YEAR, year);
        calDtPass.set(Calendar.MONTH, monthOfYear);
        calDtPass.set(Calendar.DAY_OF_MONTH, dayOfMonth);
        setInitialDateTimePass();
    };

    private void setInitialDateTimeBirth() {
        Log.v(g.LOG_TAG(), g.sfYmdOut.format(calDtBirth.getTime()));
        tvDtBirth.setText(g.sfYmdOut.format(calDtBirth.getTime()));
    }

    private void setInitialDateTimePass() {
        Log.v(g.LOG_TAG(), g.sfYmdOut.format(calDtPass.getTime()));
        tvPassDt.setText(g.sfYmdOut.format(calDtPass.getTime()));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Cancelled picks, other request codes and missing data are ignored.
        if (requestCode == REQUEST_IMAGE_SELECTOR && resultCode == RESULT_OK && data != null) {
            Bundle extras = data.getExtras();

            if(extras.containsKey("path")){
                // Appends the new path, then rebuilds the whole strip.
                paths.add(extras.getString("path"));
                try{
                    fillPhotos();
                }catch(Exception e){
                    throw new RuntimeException(e);
                }

            }

        }
    }

    @Override
    public void apiCallBackReturn(JSONObject json) {
        Log.v(g.LOG_TAG(), json.toString());

        try{
            // The isAdded guard skips dismiss when the dialog is not attached.
            if(waitingDialogFragment.isAdded()) waitingDialogFragment.dismiss();

            // A missing "res" throws JSONException; the catch below only prints it, so no message
            // is shown.
            int res = json.getInt("res");
            // isNull is true both for a missing key and for a JSON null, and either case yields an
            // empty action.
            String action = (json.isNull("action")) ? "" : json.getString("action");

            if(res == 200){
                // A 200 response with any other action leaves the screen open and shows nothing.
                if(action.equals("save_ref")){
                    Toast.makeText(this, "Добавлено!", Toast.LENGTH_SHORT).show();
                    File f = new File(getFilesDir() + "/" + FILE_NAME);
                    if(f.exists()) f.delete();
                    // Tells the calling screen that a record was added.
                    this.setResult(RESULT_OK);
                    this.finish();
                }
            }else{
                // Shows the server's "error" text, or a generic message when it is absent.
                Toast.makeText(this, (json.isNull("error")) ? "Ошибка!" : json.getString("error"), Toast.LENGTH_SHORT).show();
            }
        }catch(Exception e){
            e.printStackTrace();
        }
    }

}

/*
 * Shows and edits the zero-act settings of one contract, whose id comes from the launching intent
 * or the saved state: a type (10, or 20 with per-work-type percents), a day number, a responsible
 * person, two flags and a row of photos. Each server request goes through Api with this activity
 * registered as callback, so every answer arrives in apiCallBackReturn, which branches on the
 * returned action, refills views and calls setupButtons. actualStatus and actualContractGroupId
 * stay -1 until the first settings load and decide both visible buttons and the ids sent by later
 * requests. workTypeDetails is one JSON array that the percent fields edit in place and that the
 * accept handler sends back.
 */
package pro.dalvitec.smart25;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.text.ParseException;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pro.dalvitec.smart25.classes.Api;
import pro.dalvitec.smart25.classes.Contract;
import pro.dalvitec.smart25.classes.Globals;
import pro.dalvitec.smart25.viewGenerators.DownloadImageView;

public class ZeroAktActivity extends AppCompatActivity implements SwipeRefreshLayout.OnRefreshListener, Api.ApiCallback {
    Globals g = Globals.getInstance();

    TextView tvKorpus;
    RadioGroup rgType;
    RadioButton rbType10, rbType20;
    TextView tvWorkTypes;
    LinearLayout llWorkTypes;
    EditText etKsDay, etCustomerResponsible;
    CheckBox cbIsVisa, cbIsEdo;
    Button btnAccept;
    AlertDialog ad;
    ImageView btnPhotoAdd;
    LinearLayout llPhotos;
    Button btnSendToEmail, btnSendToConfirm;

    // Переменные, необходимые для обновления при помощи свайпа
    SwipeRefreshLayout swipeRefreshLayout;

    // WaitingDialogFragment
    WaitingDialogFragment waitingDialogFragment;

    /**
     * Built at field initialisation with the activity as its context; onCreate then fills it
     * through getById before any view uses it.
     */
    Contract curContract = new Contract(this);

    private static final int REQUEST_IMAGE_SELECTOR = 100;

    /**
     * Server status of the act; -1 until the first answer, then read from the response (0 when
     * absent). setupButtons treats 0, 10 and everything else as three distinct UI states.
     */
    int actualStatus = -1;
    /**
     * Group id sent with accept, upload and confirm requests; stays -1 if the load response has no
     * contract_group_id.
     */
    int actualContractGroupId = -1;

    /**
     * Same array object that fillWorkTypes stores and PercentTextListener mutates, so edits reach
     * ApplyKsSettings without a separate copy.
     */
    JSONArray workTypeDetails;

    ///////////////////////////////////////////////////////////////////////////////////////////////
    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // Key must match the one read in onCreate so a recreated activity reloads the same
        // contract instead of reading intent extras again.
        savedInstanceState.putLong("contractId", curContract.id);
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_zero_akt);

        // Обновим текущий договор
        long contractId = 0;

        // A saved state wins over the intent, so after recreation the contract id comes from
        // onSaveInstanceState; a missing key yields 0.
        if(savedInstanceState != null) {
            contractId = savedInstanceState.getLong("contractId", 0);
        } else {
            Bundle extras = getIntent().getExtras();
            contractId = extras.getLong("contractId", 0);
        }

        // When the contract cannot be loaded the activity closes immediately; the return stops the
        // rest of onCreate from touching views with an empty contract.
        if(!curContract.getById(contractId)) {
            Toast.makeText(this, "Договор не найден!", Toast.LENGTH_SHORT).show();

            finish();
            return;
        }

        // Корпуса.
        tvKorpus = findViewById(R.id.tvKorpus);

        // The stored date is parsed with one global format and shown with another; a parse failure
        // is rethrown unchecked and crashes the screen rather than showing a wrong title.
        try {
            Date dt = g.sfDt.parse(curContract.dt);

            tvKorpus.setText(curContract.caption + " от " + g.sfYmdOut.format(dt));
        } catch (ParseException e) {
            throw new RuntimeException(e);
        }

        // Инициализируем параметры
        tvWorkTypes = findViewById(R.id.tvWorkTypes);
        llWorkTypes = findViewById(R.id.llWorkTypes);

        etKsDay = findViewById(R.id.etKsDay);
        etCustomerResponsible = findViewById(R.id.etCustomerResponsible);

        // Обновлялка свайпом
        swipeRefreshLayout = findViewById(R.id.swipeRefreshLayout);
        swipeRefreshLayout.setOnRefreshListener(this);

        // Подключаем наш класс waiting dialog
        waitingDialogFragment = new WaitingDialogFragment();

        // Фотки
        llPhotos = findViewById(R.id.llPhotos);

        // Кнопка назад
        ImageView btnBack = findViewById(R.id.btnBack);
        btnBack.setOnClickListener(view -> {
            finish();
        });

        rgType = findViewById(R.id.rgType);
        // Only type 20 has per-work-type percents, so the work-type caption and list are shown for
        // rbType20 and hidden for rbType10. Checking a button through setChecked also fires this
        // listener.
        rgType.setOnCheckedChangeListener((group, checkedId) -> {
            switch(checkedId) {
                case R.id.rbType10:
                    tvWorkTypes.setVisibility(View.GONE);
                    llWorkTypes.setVisibility(View.GONE);

                    break;
                case R.id.rbType20:
                    tvWorkTypes.setVisibility(View.VISIBLE);
                    llWorkTypes.setVisibility(View.VISIBLE);

                    break;
            }
        });

        btnAccept = findViewById(R.id.btnAccept);
        // Passing null as email makes the accept request carry no email parameter.
        btnAccept.setOnClickListener( new ApplyKsSettings(this, null));

        btnPhotoAdd = findViewById(R.id.btnPhotoAdd);
        btnPhotoAdd.setOnClickListener( view -> {
               // Photos can only be added while the status is 10; in other states the tap does
               // nothing even if the button were visible.
               if(actualStatus == 10) {
                   Intent intent = new Intent(this, ImageSelectorActivity.class);
                   startActivityForResult(intent, REQUEST_IMAGE_SELECTOR);
               }
        });

        btnSendToEmail = findViewById(R.id.btnSendToEmail);
        btnSendToEmail.setOnClickListener( view -> {
            // Добавим диалог, переспросим затем
            ad = new AlertDialog.Builder(this).create();
            ad.setTitle("Отправка Акта на Email");

            View dView = getLayoutInflater().inflate(R.layout.dialog_email, null);

            EditText etEmail = dView.findViewById(R.id.etEmail);
            Button btnNegative = dView.findViewById(R.id.btnNegative);
            Button btnPositive = dView.findViewById(R.id.btnPositive);

            ad.setView(dView);

            btnNegative.setOnClickListener( v -> {
                ad.dismiss();
            });

            btnPositive.setOnClickListener( v -> {
                ad.dismiss();

                // Reuses the accept handler with the typed email, so sending by email also saves
                // the current settings in the same apply_ks_settings request.
                ApplyKsSettings ev = new ApplyKsSettings(this, etEmail.getText().toString());

                View view1 = new View(this);
                // onClick ignores its view argument, so a fresh View is enough to trigger the
                // request directly.
                ev.onClick(view1);
            });

            ad.setCancelable(false);
            ad.show();
        } );

        btnSendToConfirm = findViewById(R.id.btnSendToConfirm);
        btnSendToConfirm.setOnClickListener( view -> {
            AlertDialog.Builder ad = new AlertDialog.Builder(this);

            ad.setTitle("Отправить акт на подтверждение?");

            ad.setPositiveButton("Да", (dialog, which) -> {
                // Сформируем массив
                JSONArray params = new JSONArray();

                try {
                    // Confirmation is keyed by the contract group, not the contract id; it sends
                    // -1 if settings were never loaded.
                    params.put(new JSONObject()
                            .put("key", "contract_group_id")
                            .put("value", actualContractGroupId)
                    );
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                waitingDialogFragment.show(getSupportFragmentManager(), "send_zero_akt_to_confirm");

                Api api = new Api(this, g.acc.token, "akt", "send_zero_akt_to_confirm", params, null, null);
                api.registerApiCallBack(this);
                api.execute();

            });

            ad.setNegativeButton(
                    "Нет",
                    (dialog, which) -> {

                    });

            ad.setCancelable(true);
            ad.show();
        } );

        // Runs while actualStatus is still -1, so the default branch hides all action buttons
        // until the server answers.
        setupButtons();

        // Параметры
        cbIsVisa = findViewById(R.id.cbIsVisa);
        cbIsEdo = findViewById(R.id.cbIsEdo);
        rbType10 = findViewById(R.id.rbType10);
        rbType20 = findViewById(R.id.rbType20);

        // Work types start hidden; they appear only once a type-20 answer checks rbType20.
        tvWorkTypes.setVisibility(View.GONE);
        llWorkTypes.setVisibility(View.GONE);

        // Запросим данные с сервера
        getKsSettingsInfo();
    }

    private void setupButtons() {
        Log.v(g.LOG_TAG(), "actual_status = " + actualStatus);

        // Example for status 10: llPhotos with a child count of 1 holds just its fixed last
        // element, so accept and email show and confirm hides; with 3 children (two photos) only
        // confirm shows. Any status other than 0 or 10 hides all three buttons and the add button,
        // leaving photos visible.
        switch(actualStatus) {
            case 0:
                btnAccept.setVisibility(View.VISIBLE);
                btnSendToEmail.setVisibility(View.GONE);
                btnSendToConfirm.setVisibility(View.GONE);
                llPhotos.setVisibility(View.GONE);

                break;

            case 10:
                btnAccept.setVisibility(llPhotos.getChildCount() > 1 ? View.GONE : View.VISIBLE);
                btnSendToEmail.setVisibility(llPhotos.getChildCount() > 1 ? View.GONE : View.VISIBLE);
                btnSendToConfirm.setVisibility(llPhotos.getChildCount() > 1 ? View.VISIBLE : View.GONE);

                llPhotos.setVisibility(View.VISIBLE);
                btnPhotoAdd.setVisibility(View.VISIBLE);

                break;

            default:
                btnAccept.setVisibility(View.GONE);
                btnSendToEmail.setVisibility(View.GONE);
                btnSendToConfirm.setVisibility(View.GONE);

                llPhotos.setVisibility(View.VISIBLE);
                btnPhotoAdd.setVisibility(View.GONE);

                break;
        }
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////
    private void sendAktToEmail(String email) {
        // Сформируем массив
        JSONArray params = new JSONArray();

        try {
            params.put(new JSONObject()
                    .put("key", "contract_id")
                    .put("value", curContract.id)
            );

            params.put(new JSONObject()
                    .put("key", "email")
                    .put("value", "user@mail.example")
            );
        } catch (JSONException e) {
            e.printStackTrace();
        }

        waitingDialogFragment.show(getSupportFragmentManager(), "send_ks_settings_to_email");

        Api api = new Api(this, g.acc.token, "akt", "send_ks_settings_to_email", params, null, null);
        api.registerApiCallBack(this);
        api.execute();
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////
    private void fillKsSettingsInfo(JSONObject obj) throws JSONException {
        // Null fields leave the existing text untouched, while the checkboxes below are always
        // reset, to unchecked when the field is null or not 1.
        if(!obj.isNull("ks_day")) etKsDay.setText( String.valueOf(obj.getInt("ks_day")) );
        if(!obj.isNull("customer_responsible")) etCustomerResponsible.setText( obj.getString("customer_responsible"));

        cbIsVisa.setChecked(!obj.isNull("is_visa") && obj.getInt("is_visa") == 1);
        cbIsEdo.setChecked(!obj.isNull("is_edo") && obj.getInt("is_edo") == 1);

        // A type of 10 or 20 checks the matching radio button, which through the group listener
        // also sets work-type visibility; any other or null type leaves the radio buttons as they
        // were.
        if(!obj.isNull("type") && obj.getInt("type") == 10) {
            rbType10.setChecked(true);
            rbType20.setChecked(false);

            rbType10.callOnClick();
        }

        if(!obj.isNull("type") && obj.getInt("type") == 20) {
            rbType10.setChecked(false);
            rbType20.setChecked(true);

            rbType20.callOnClick();
        }

        // type_details is read with getJSONArray, so a response without it throws and the caller's
        // catch skips the remaining load steps.
        fillWorkTypes(obj.getJSONArray("type_details"));
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////
    private void fillWorkTypes(JSONArray arr) throws JSONException {
        // Сохраним полученные данные для дальнейшего изменения
        workTypeDetails = arr;

        Log.v(g.LOG_TAG(), "заполнение видов работ");

        // Rows are rebuilt from scratch on every load, so the old text listeners leave with their
        // removed rows and only the new ones point at the new array.
        llWorkTypes.removeAllViews();

        for(int i = 0; i < arr.length(); i++) {
            JSONObject curWorkType = arr.getJSONObject(i);

            // Создаем лейаут в который будем все добавлять
            LinearLayout ll = new LinearLayout(this);

            LinearLayout.LayoutParams lp;

            lp = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);

            lp.bottomMargin = (int)g.convertDpToPx(this, 10);

            ll.setOrientation(LinearLayout.HORIZONTAL);
            ll.setLayoutParams(lp);
            ll.setPadding( (int)g.convertDpToPx(this, 10), (int)g.convertDpToPx(this, 10), 0, (int)g.convertDpToPx(this, 10));
            ll.setBackground(getResources().getDrawable(R.drawable.asphalt_btn, getTheme()));
            // The caption has width 0 and weight 12 out of a weight sum of 12, so it takes
            // whatever width remains after the fixed 80dp percent field and its margins.
            ll.setWeightSum(12);

            llWorkTypes.addView(ll);

            TextView tvCaption = new TextView(this);

            LinearLayout.LayoutParams lpCaption = new LinearLayout.LayoutParams(
                    0,
                    LinearLayout.LayoutParams.WRAP_CONTENT
            );

            tvCaption.setLayoutParams(lpCaption);

            // The params object is the same one already given to tvCaption, so weight and gravity
            // set here still take effect when the row is laid out.
            lpCaption.weight = 12;
            lpCaption.gravity = Gravity.CENTER_VERTICAL;

            tvCaption.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            tvCaption.setTextColor(getResources().getColor(R.color.white, getTheme()));
            tvCaption.setText(curWorkType.getString("caption"));

            ll.addView(tvCaption);

            EditText etPercent = new EditText(this);

            LinearLayout.LayoutParams lpPercent = new LinearLayout.LayoutParams(
                    (int)g.convertDpToPx(this, 80),
                    LinearLayout.LayoutParams.WRAP_CONTENT
            );

            lpPercent.leftMargin = (int)g.convertDpToPx(this, 10);
            lpPercent.rightMargin = (int)g.convertDpToPx(this, 10);

            etPercent.setLayoutParams(lpPercent);
            etPercent.setBackground( getResources().getDrawable(R.drawable.rounded_borders, getTheme()));
            etPercent.setTextColor(getResources().getColor(R.color.dark, getTheme()));
            // Text is set before the watcher is attached, so filling the field does not write back
            // into workTypeDetails.
            etPercent.setText( curWorkType.getString("percent"));
            etPercent.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
            etPercent.setInputType(InputType.TYPE_CLASS_NUMBER);

            // Index i ties the field to entry i of workTypeDetails; this holds because rows are
            // added in array order.
            etPercent.addTextChangedListener(new PercentTextListener(i));

            lpPercent.gravity = Gravity.CENTER_VERTICAL;

            ll.addView(etPercent);
        }
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////
    // Анимация подергивания и сама функция которая запускает обновление свайпом
    ///////////////////////////////////////////////////////////////////////////////////////////////
    @Override
    public void onRefresh() {
        getKsSettingsInfo();
    }

    private void getKsSettingsInfo() {
        // The swipe indicator serves as the progress sign here; apiCallBackReturn turns it off for
        // every answer.
        swipeRefreshLayout.setRefreshing(true);

        JSONArray params = new JSONArray();

        try {
            params.put(new JSONObject()
                    .put("key", "contract_id")
                    .put("value", curContract.id)
            );
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Организуем передачу всех серверных переменных и их получение
        Api api = new Api(this, g.acc.token, "akt", "get_ks_settings_info", params, null, null);
        api.registerApiCallBack(this);
        api.execute();
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////
    // Возврат от вызова запроса к API
    ///////////////////////////////////////////////////////////////////////////////////////////////
    @Override
    public void apiCallBackReturn(JSONObject json) {
        // Получен результат
        swipeRefreshLayout.setRefreshing(false);

        // The waiting dialog is shown only by some requests, so it is dismissed only when it is
        // actually attached; the settings load never shows it.
        if(waitingDialogFragment.isAdded())
            waitingDialogFragment.dismiss();

        Log.v(g.LOG_TAG(), json.toString());

        try {
            int res = json.getInt("res");

            if(res == 200) {
                // A missing action becomes "undefined", which matches no branch, so such a 200
                // answer only stops the progress indicators.
                String action = json.isNull("action") ? "undefined" : json.getString("action");

                // Обработка запроса по параметрам КС
                if(action.equals("get_ks_settings_info") && !json.isNull("ks")) {
                    JSONObject curKS = json.getJSONObject("ks");

                    // Settings are filled before the status is updated, and photos after it, so
                    // DownloadImageView receives the freshly loaded status.
                    fillKsSettingsInfo(curKS);
                    actualStatus = curKS.isNull("status") ? 0 : curKS.getInt("status");
                    actualContractGroupId = json.isNull("contract_group_id") ? -1 : json.getInt("contract_group_id");

                    if(!json.isNull("photo")) fillPhoto(json.getJSONArray("photo"));

                    setupButtons();
                } else if(action.equals("apply_ks_settings")) {
                    Toast.makeText(this, "Сохранено!", Toast.LENGTH_SHORT).show();

                    // Saving may change the status, e.g. from 0 to 10, which then reveals the
                    // photo row and the add button.
                    actualStatus = json.isNull("status") ? 0 : json.getInt("status");

                    setupButtons();
                } else if(action.equals("zero_akt_upload_photo")) {
                    Toast.makeText(this, "Фото загружено!", Toast.LENGTH_SHORT).show();

                    // Upload and delete answers carry the full photo list, which replaces the
                    // shown photos instead of adding one.
                    if(!json.isNull("photo")) fillPhoto(json.getJSONArray("photo"));

                    setupButtons();
                } else if(action.equals("zero_akt_delete_photo")) {
                    Toast.makeText(this, "Фото удалено!", Toast.LENGTH_SHORT).show();

                    if(!json.isNull("photo")) fillPhoto(json.getJSONArray("photo"));

                    setupButtons();
                } else if(action.equals("send_zero_akt_to_confirm")) {
                    Toast.makeText(this, "Акт отправлен на подтвреждение!", Toast.LENGTH_SHORT).show();

                    actualStatus = json.isNull("status") ? 0 : json.getInt("status");
                    setupButtons();

                    // After confirmation the whole screen is reloaded, so settings, photos and
                    // status come from the server rather than from this answer alone.
                    getKsSettingsInfo();
                }
            } else {
                // Any non-200 code shows the server's error text, or a generic message when none
                // is given; the screen state is left unchanged.
                Toast.makeText(this, json.isNull("error") ? "Ошибка!" : json.getString("error"), Toast.LENGTH_SHORT).show();
            }
        } catch (JSONException e) {
            // A malformed answer is only logged; views already updated before the failing field
            // stay as they are.
            e.printStackTrace();
        }
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////
    // Обработчик удаления фото
    ///////////////////////////////////////////////////////////////////////////////////////////////
    private class DelClick implements View.OnClickListener {
        Context mContext;
        Api.ApiCallback callback;
        String fName;
        long zeroAktId;

        /**
         * The context and callback are kept so the request built inside the dialog uses them;
         * fName and zeroAktId identify the photo to delete.
         */
        public DelClick(Context mContext, Api.ApiCallback callback, String fName, long zeroAktId) {
            this.mContext = mContext;
            this.callback = callback;
            this.fName = fName;
            this.zeroAktId = zeroAktId;
        }

        @Override
        public void onClick(View view) {
            AlertDialog.Builder ad = new AlertDialog.Builder(this.mContext);

            ad.setTitle("Удалить фото?");

            // The delete request is sent only after the user confirms; its answer refreshes the
            // photo row through the zero_akt_delete_photo branch.
            ad.setPositiveButton("Да", (dialog, which) -> {
                // Сформируем массив
                JSONArray params = new JSONArray();

                try {
                    params.put(new JSONObject()
                            .put("key", "zero_akt_id")
                            .put("value", zeroAktId)
                    );

                    params.put((new JSONObject()
                            .put("key", "f_name")
                            .put("value", fName)
                            ));
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                waitingDialogFragment.show(getSupportFragmentManager(), "zero_akt_delete_photo");

                Api api = new Api(this.mContext, g.acc.token, "akt", "zero_akt_delete_photo", params, null, null);
                api.registerApiCallBack(this.callback);
                api.execute();

            });

            ad.setNegativeButton(
                    "Нет",
                    (dialog, which) -> {

                    });

            ad.setCancelable(true);
            ad.show();
        }
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////
    void fillPhoto(JSONArray array) {
        // Удаляем все фотографии кроме последней, она всегда остается заглушкой
        if(llPhotos.getChildCount() > 1) llPhotos.removeViews(0, llPhotos.getChildCount()-1);

        try {
            for(int i = 0; i < array.length(); i++) {
                JSONObject curPhoto = array.getJSONObject(i);

                String fName = curPhoto.getString("f_name");
                Log.v(g.LOG_TAG(), array.getString(i));

                // The flag passed is true for statuses below 20, and is computed per call from the
                // current actualStatus.
                DownloadImageView downloadImageView = new DownloadImageView(this, fName, actualStatus < 20, "zero_akt");
                RelativeLayout rlPhoto = downloadImageView.getView();

                // Only a view with three children gets a delete handler, attached to the third
                // child; parent_id of the photo is sent as the act id.
                if(rlPhoto.getChildCount() == 3) {
                    // Расставим обработчик на кнопку удаления
                    ImageView iv = (ImageView)rlPhoto.getChildAt(2);

                    if(iv != null)
                        iv.setOnClickListener(new DelClick(this, this, fName, curPhoto.getInt("parent_id")));
                }

                rlPhoto.setOnClickListener(new PhotoView(getExternalFilesDir(Environment.DIRECTORY_PICTURES) + "/" + fName));

                // Each photo is inserted at index 0, so the list ends up in reverse array order:
                // for [a, b] the row becomes b, a, then the fixed last child.
                llPhotos.addView(rlPhoto, 0);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only a successful result of the image selector is handled; a cancelled pick or other
        // request codes are ignored.
        if( requestCode == REQUEST_IMAGE_SELECTOR && resultCode == RESULT_OK) {
            if (data == null) return;

            Bundle extras = data.getExtras();

            // Without a "path" extra nothing is uploaded and no waiting dialog is shown.
            if (extras.containsKey("path")) {
                Log.v(g.LOG_TAG(), extras.getString("path"));

                // Сформируем массив
                JSONArray params = new JSONArray();

                try {
                    params.put(new JSONObject()
                            .put("key", "contract_group_id")
                            .put("value", actualContractGroupId));
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                waitingDialogFragment.show(getSupportFragmentManager(), "zero_akt_upload_photo");

                // The selected file path is passed to Api together with the group id; the answer
                // is handled in the zero_akt_upload_photo branch.
                Api api = new Api(this, g.acc.token, "akt", "zero_akt_upload_photo", params, extras.getString("path"), null);
                api.registerApiCallBack(this);
                api.execute();
            }
        }

    }

    ///////////////////////////////////////////////////////////////////////////////////////////////
    private class PhotoView implements View.OnClickListener {
        String path;

        public PhotoView(String path) {
            this.path = path;
        }

        @Override
        public void onClick(View view) {
            // The full view gets the local path built from the app's external pictures directory
            // and the photo file name, plus the fixed folder name "akt".
            Intent intent = new Intent(ZeroAktActivity.this, PhotoViewActivity.class);
            intent.putExtra("path", path);
            intent.putExtra("folder", "akt");
            startActivity(intent);
        }
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////
    private class PercentTextListener implements TextWatcher {
        int idx;

        public PercentTextListener(int idx) {
            this.idx = idx;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) { }

        /**
         * Each edit stores the field text as a string under "percent" in entry idx, so an empty
         * field stores an empty string; nothing is sent until accept is pressed.
         */
        @Override
        public void afterTextChanged(Editable s) {
            try {
                workTypeDetails.getJSONObject(idx).put("percent", s.toString());
                Log.v(g.LOG_TAG(), workTypeDetails.getJSONObject(idx).getString("percent"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////
    private class ApplyKsSettings implements View.OnClickListener {
        String email;
        Api.ApiCallback callback;

        public ApplyKsSettings(Api.ApiCallback callback, String email) {
            this.email = email;
            this.callback = callback;
        }

        /**
         * Collects the current view values at click time, so unsaved edits, including percents
         * held in workTypeDetails, are all sent together.
         */
        @Override
        public void onClick(View view) {
            // Окно ожидания
            waitingDialogFragment.show(getSupportFragmentManager(), "ks_settings");

            // Сформируем массив
            JSONArray params = new JSONArray();

            try {
                params.put(new JSONObject()
                    .put("key", "contract_group_id")
                    .put("value", actualContractGroupId)
                );

                params.put(new JSONObject()
                        .put("key", "ks_day")
                        .put("value", etKsDay.getText().toString())
                );

                params.put(new JSONObject()
                        .put("key", "customer_responsible")
                        .put("value", etCustomerResponsible.getText().toString())
                );

                params.put(new JSONObject()
                        .put("key", "is_visa")
                        .put("value", cbIsVisa.isChecked() ? 1 : 0)
                );

                params.put(new JSONObject()
                        .put("key", "is_edo")
                        .put("value", cbIsEdo.isChecked() ? 1 : 0)
                );

                // Type is 10 only when rbType10 is checked; in every other case, including when
                // neither button is checked, 20 is sent.
                params.put(new JSONObject()
                        .put("key", "type")
                        .put("value", rbType10.isChecked() ? 10 : 20)
                );

                // Work-type details are sent as one JSON string rather than a nested array.
                params.put(new JSONObject()
                        .put("key", "type_details")
                        .put("value", workTypeDetails.toString())
                );

                // Only the email dialog passes a non-null address; the accept button sends the
                // same request without this key.
                if(email != null) {
                    params.put(new JSONObject()
                            .put("key", "email")
                            .put("value", email)
                    );
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // The application context is used for the request, while the answer still goes to the
            // registered callback.
            Api api = new Api(getApplicationContext(), g.acc.token, "akt", "apply_ks_settings", params, null, null);
            api.registerApiCallBack(callback);
            api.execute();
        }
    }
}

/*
 * Shows one act of a section: it loads the act's full content from the server, renders it with its
 * work types and photos, and lets the act's author delete it, email it, send it for confirmation,
 * and add or remove photos. Every server request goes through Api with the account token and the
 * "akt" module. Each request shows the waiting dialog or the refresh spinner, and its reply comes
 * back to apiCallBackReturn, which picks a branch by the "action" field of the response. The act,
 * section and contract ids come from the launching intent or from the saved state. The act object
 * keeps the status that setupButtons reads to decide which buttons and the photo strip are
 * visible. A successful get_akt_full fills the data field, which the email request later sends.
 */
package pro.dalvitec.smart25;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pro.dalvitec.smart25.classes.Akt;
import pro.dalvitec.smart25.classes.Api;
import pro.dalvitec.smart25.classes.Contract;
import pro.dalvitec.smart25.classes.Globals;
import pro.dalvitec.smart25.classes.Section;
import pro.dalvitec.smart25.viewGenerators.AktFullObjects;
import pro.dalvitec.smart25.viewGenerators.DownloadImageView;

public class SectionAktFullViewActivity extends AppCompatActivity implements SwipeRefreshLayout.OnRefreshListener, Api.ApiCallback {

    /**
     * Request code passed with the gallery pick in selectImageGallery.
     */
    private final static int START_GALLERY_APP = 5;
    Globals g = Globals.getInstance();
    AlertDialog ad;
    TextView tvKorpus, tvSection, tvType, tvWorkTypes;
    LinearLayout llPhotos;

    Button btnDeleteAkt, btnSendAktToConfirm, btnSendAktToEmail;
    ImageView btnPhotoAdd;

    ImageView btnBack;
    LinearLayout llObjects;
    SwipeRefreshLayout swipeRefreshLayout;
    WaitingDialogFragment waitingDialogFragment;
    /**
     * Section and contract are created up front with this activity as context and are filled by
     * getById in onCreate; curAkt is only created there, after both are loaded, because its
     * constructor takes them.
     */
    Section curSection = new Section(this);
    Contract curContract = new Contract(this);
    Akt curAkt;
    private static final int REQUEST_IMAGE_SELECTOR = 100;
    private static final int REQUEST_EXTERNAL_STORAGE_RESULT = 3;

    /**
     * Set from AktFullObjects after each successful get_akt_full and sent as the "data" parameter
     * of send_akt_to_email; it stays null until the first load succeeds.
     */
    JSONArray data; // данные для отправки
    /**
     * Stays -1 until a get_akt_full response carries ks_settings_status; setupButtons shows the
     * confirm button only when this is at least 20, so until then that button stays hidden.
     */
    int actualKsSettingsStatus = -1;

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putLong("sectionId", curSection.id);
        outState.putLong("contractId", curContract.id);
        outState.putLong("aktId", curAkt.id);
        outState.putLong("aktType", curAkt.type);
        outState.putLong("aktStatus", curAkt.status);
        outState.putLong("personalId", curAkt.personalId);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_section_akt_full_view);
        // Saved state is preferred over the intent because it holds curAkt.status as it was at
        // save time, which may differ from the extras the screen was opened with after a local
        // status change.
        if (savedInstanceState != null) {
            curSection.getById(savedInstanceState.getLong("sectionId", 0));
            curContract.getById(savedInstanceState.getLong("contractId", 0));
            curAkt = new Akt(savedInstanceState.getLong("aktId", 0), curSection, curContract, (int) savedInstanceState.getLong("aktStatus"), (int) savedInstanceState.getLong("aktType"), savedInstanceState.getLong("personalId"));
        } else {
            // get the source intent
            Bundle extras = getIntent().getExtras();
            curSection.getById(extras.getLong("sectionId", 0));
            curContract.getById(extras.getLong("contractId", 0));
            // Intent extras carry status and type as ints, unlike the saved bundle; a missing id
            // reads as 0 and is rejected just below.
            curAkt = new Akt(extras.getLong("aktId", 0), curSection, curContract, extras.getInt("aktStatus"), extras.getInt("aktType"), extras.getLong("personalId"));
        }
        // finish() does not leave onCreate, so the method returns right after it.
        if (curSection.id == 0 || curContract.id == 0 || curAkt.id == 0) {
            Toast.makeText(this, "Объект не найден!", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        tvKorpus = findViewById(R.id.tvKorpus);
        tvKorpus.setText(curSection.construction_caption + ", " + curSection.korpus_caption + ", Секция № " + curSection.number);
        tvSection = findViewById(R.id.tvSection);
        tvSection.setText("Акт № " + curAkt.id);

        swipeRefreshLayout = findViewById(R.id.swipeRefreshLayout);
        swipeRefreshLayout.setOnRefreshListener(this);
        waitingDialogFragment = new WaitingDialogFragment();
        llObjects = findViewById(R.id.llObjects);

        tvType = findViewById(R.id.tvType);
        tvType.setText(curAkt.type == Akt.AKT_TYPE_READY ? "Строительная готовность" : "Передача работ");
        tvWorkTypes = findViewById(R.id.tvWorkTypes);

        llPhotos = findViewById(R.id.llPhotos);
        // The photo strip and three of the action buttons start hidden; setupButtons reveals them
        // once a get_akt_full response has set the status-dependent state.
        llPhotos.setVisibility(View.GONE);

        btnBack = findViewById(R.id.btnBack);
        btnBack.setOnClickListener(view -> {
                    finish();
                }
        );

        btnDeleteAkt = findViewById(R.id.btnDeleteAkt);
        btnDeleteAkt.setVisibility(View.GONE);
        // Asks for confirmation, then posts delete_akt with the act and contract ids; on success
        // apiCallBackReturn sets RESULT_OK and closes the screen, so the caller learns the act is
        // gone.
        btnDeleteAkt.setOnClickListener(view -> {
            AlertDialog.Builder ad = new AlertDialog.Builder(SectionAktFullViewActivity.this);
            ad.setTitle("Удалить акт?");
            ad.setPositiveButton("Да", (dialog, arg1) -> {
                JSONArray params = new JSONArray();
                try {
                    params.put(new JSONObject().put("key", "akt_id").put("value", curAkt.id));
                    params.put(new JSONObject().put("key", "contract_id").put("value", curContract.id));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // The dialog tag is the same action name that the reply later carries back in
                // "action".
                waitingDialogFragment.show(SectionAktFullViewActivity.this.getSupportFragmentManager(), "delete_akt"); // показываем окно ожидания
                Api api = new Api(this, g.acc.token, "akt", "delete_akt", params, null, null);
                api.registerApiCallBack(this);
                api.execute();
            });

            ad.setNegativeButton("Нет", (dialog, arg1) -> {
            });
            ad.setCancelable(true);
            ad.show();
        });

        btnSendAktToEmail = findViewById(R.id.btnSendAktToEmail);
        btnSendAktToEmail.setVisibility(View.GONE);
        // Builds a custom dialog from dialog_email and stores it in the field ad so the inner
        // button listeners can dismiss it; the typed address is passed on without checks, and
        // cancelling is disabled, so only the two buttons close it.
        btnSendAktToEmail.setOnClickListener(view -> {
            ad = new AlertDialog.Builder(SectionAktFullViewActivity.this).create();
            ad.setTitle("Отправка Акта на Email");
            LayoutInflater inflater = SectionAktFullViewActivity.this.getLayoutInflater();
            View dView = inflater.inflate(R.layout.dialog_email, null);
            EditText etEmail = dView.findViewById(R.id.etEmail);
            Button btnNegative, btnPositive;
            btnNegative = dView.findViewById(R.id.btnNegative);
            btnPositive = dView.findViewById(R.id.btnPositive);
            ad.setView(dView);

            btnNegative.setOnClickListener(view1 -> {
                ad.dismiss();
            });

            btnPositive.setOnClickListener(view1 -> {
                ad.dismiss();
                sendAktToEmail(etEmail.getText().toString());
            });
            ad.setCancelable(false);
            ad.show();
        });

        btnSendAktToConfirm = findViewById(R.id.btnSendAktToConfirm);
        btnSendAktToConfirm.setVisibility(View.GONE);
        // After a confirmed send_akt_to_confirm, apiCallBackReturn sets the status locally and
        // reloads the act; setupButtons then applies the new status, which is how the editing the
        // message warns about becomes unavailable.
        btnSendAktToConfirm.setOnClickListener(view -> {
            AlertDialog.Builder ad = new AlertDialog.Builder(SectionAktFullViewActivity.this);
            ad.setTitle("Отправить на подтверждение?");
            ad.setMessage("После отправки редактирование будет недоступно!");
            ad.setPositiveButton("Да", (dialog, arg1) -> {
                JSONArray params = new JSONArray();
                try {
                    params.put(new JSONObject().put("key", "akt_id").put("value", curAkt.id));
                    params.put(new JSONObject().put("key", "contract_id").put("value", curContract.id));
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                waitingDialogFragment.show(SectionAktFullViewActivity.this.getSupportFragmentManager(), "send_akt_to_confirm"); // показываем окно ожидания
                Api api = new Api(this, g.acc.token, "akt", "send_akt_to_confirm", params, null, null);
                api.registerApiCallBack(this);
                api.execute();
            });

            ad.setNegativeButton("Нет", (dialog, arg1) -> {
            });
            ad.setCancelable(true);
            ad.show();
        });

        btnPhotoAdd = findViewById(R.id.btnPhotoAdd);
        // The click handler repeats the status check that setupButtons uses for visibility, so the
        // selector opens only for the two editable statuses; its result returns to
        // onActivityResult under REQUEST_IMAGE_SELECTOR.
        btnPhotoAdd.setOnClickListener(view -> {
            if (curAkt.status == Akt.AKT_STATUS_SEND_TO_EMAIL || curAkt.status == Akt.AKT_STATUS_ROLLBACK) {
                // Запускаем экран выбора и создания фотографий
                Intent intent = new Intent(this, ImageSelectorActivity.class);
                startActivityForResult(intent, REQUEST_IMAGE_SELECTOR);
            }
        });
        // First load; the swipe layout's spinner runs until the response arrives.
        getAktFullList();
    }

    /**
     * Starts a pick from external images only if some app resolves the intent, so nothing happens
     * when none is installed; the result comes back under START_GALLERY_APP.
     */
    public void selectImageGallery() {
        Intent galleryIntent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        if (galleryIntent.resolveActivity(getPackageManager()) != null)
            startActivityForResult(galleryIntent, START_GALLERY_APP);
    }

    @Override
    public void onRefresh() {
        getAktFullList();
    }

    /**
     * Sends the content last loaded into data together with the given address; data is set by then
     * because the email button only becomes visible in setupButtons, after a get_akt_full reply
     * has assigned it.
     */
    private void sendAktToEmail(String email) {
        JSONArray params = new JSONArray();
        try {
            params.put(new JSONObject().put("key", "akt_id").put("value", curAkt.id));
            params.put(new JSONObject().put("key", "contract_id").put("value", curContract.id));
            params.put(new JSONObject().put("key", "data").put("value", data.toString()));
            params.put(new JSONObject().put("key", "email").put("value", email));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        waitingDialogFragment.show(SectionAktFullViewActivity.this.getSupportFragmentManager(), "send_akt_to_email"); // показываем окно ожидания
        Api api = new Api(this, g.acc.token, "akt", "send_akt_to_email", params, null, null);
        api.registerApiCallBack(this);
        api.execute();
    }

    /**
     * Requests the full act by its id alone; the spinner is switched on here and switched off at
     * the top of every callback, whatever the outcome.
     */
    void getAktFullList() {
        JSONArray params = new JSONArray();
        try {
            params.put(new JSONObject().put("key", "akt_id").put("value", curAkt.id));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        swipeRefreshLayout.setRefreshing(true);
        Api api = new Api(this, g.acc.token, "akt", "get_akt_full", params, null, null);
        api.registerApiCallBack(this);
        api.execute();
    }

    @Override
    public void apiCallBackReturn(JSONObject json) {
        Log.v(g.LOG_TAG(), json.toString());
        swipeRefreshLayout.setRefreshing(false);
        try {
            if (waitingDialogFragment.isAdded()) // проверка на то, что диалоговое окно ожидания еще видимо (не убрано свернутием)
                waitingDialogFragment.dismiss();
            int res = json.getInt("res");
            String action = "";
            if (json.isNull("action")) {
            } else {
                action = json.getString("action");
            }
            if (res == 200) {
                if (action.equals("delete_akt")) {
                    Toast.makeText(this, "Акт удален!", Toast.LENGTH_SHORT).show();
                    setResult(RESULT_OK);
                    finish();
                } else if (action.equals("get_akt_full") && !json.isNull("list")) {
                    // The previous render is cleared first, so a refresh replaces the act content
                    // instead of stacking a second copy under it.
                    llObjects.removeAllViews();
                    AktFullObjects aktFullObjects = new AktFullObjects(this, json.getJSONArray("list"));
                    llObjects.addView(aktFullObjects.getView());
                    data = aktFullObjects.data;

                    if(!json.isNull("ks_settings_status")){
                        actualKsSettingsStatus = json.getInt("ks_settings_status");
                    }

                    if (!json.isNull("wt_list")) {
                        String workTypesText = "";
                        JSONArray wt_array = json.getJSONArray("wt_list");
                        // Joins captions with commas and skips the separator before the first one:
                        // captions A, B, C give "A, B, C". An empty array leaves the text empty
                        // instead of showing ---.
                        for (int i = 0; i < wt_array.length(); i++) {
                            workTypesText += (workTypesText.equals("") ? "" : ", ") + wt_array.getJSONObject(i).getString("caption");
                        }
                        tvWorkTypes.setText(workTypesText);
                    } else {
                        tvWorkTypes.setText("---");
                    }
                    // Without photo_list, the existing photo views stay as they are.
                    if (!json.isNull("photo_list")) {
                        fillPhoto(json.getJSONArray("photo_list"));
                    }
                    // Buttons are set only after ks_settings_status and data are updated, because
                    // the confirm button and the email request depend on them.
                    setupButtons();
                } else if (action.equals("send_akt_to_email")) {
                    Toast.makeText(this, "Акт отправлен!", Toast.LENGTH_SHORT).show();
                    // The status is changed locally to 50 instead of reloading, so setupButtons
                    // can recompute visibility at once; RESULT_OK tells the caller the act changed
                    // without closing this screen.
                    curAkt.status = 50;
                    setupButtons();
                    setResult(RESULT_OK);
                } else if (action.equals("akt_upload_photo")) {
                    Toast.makeText(this, "Фото загружено!", Toast.LENGTH_SHORT).show();
                    // Reloads the act so fillPhoto rebuilds the strip with the new photo.
                    getAktFullList();
                } else if (action.equals("send_akt_to_confirm")) {
                    Toast.makeText(this, "Акт отправлен на подтверждение!", Toast.LENGTH_SHORT).show();
                    // This branch does both a local status change and a reload: the buttons update
                    // at once, then the full response replaces the content.
                    curAkt.status = 100;
                    setupButtons();
                    setResult(RESULT_OK);
                    getAktFullList();
                }
            } else {
                Toast.makeText(this, (!json.isNull("error") ? json.getString("error") : "Ошибка!"), Toast.LENGTH_SHORT).show();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Decides the visibility of the four action buttons and the photo strip from the act status,
     * the account that created the act, and actualKsSettingsStatus.
     */
    private void setupButtons() {
        Log.v(g.LOG_TAG(), "status = " + curAkt.status);
        // For the author: confirm needs an editable status (send-to-email or rollback) and
        // actualKsSettingsStatus of at least 20; email needs a status below accept; delete needs a
        // status below accept that is not waiting; adding photos needs an editable status. Every
        // other account sees none of the four.
        if (g.acc.id == curAkt.personalId) {
        	// надо показывать все кнопки, да и лист с фото
            btnSendAktToConfirm.setVisibility((curAkt.status == Akt.AKT_STATUS_SEND_TO_EMAIL || curAkt.status == Akt.AKT_STATUS_ROLLBACK) && actualKsSettingsStatus >= 20 ? View.VISIBLE : View.GONE);
            btnSendAktToEmail.setVisibility(curAkt.status < Akt.AKT_STATUS_ACCEPT ? View.VISIBLE : View.GONE);
            btnDeleteAkt.setVisibility(curAkt.status < Akt.AKT_STATUS_ACCEPT && curAkt.status != Akt.AKT_STATUS_WAITING ? View.VISIBLE : View.GONE);
            btnPhotoAdd.setVisibility(curAkt.status == Akt.AKT_STATUS_SEND_TO_EMAIL || curAkt.status == Akt.AKT_STATUS_ROLLBACK ? View.VISIBLE : View.GONE);
        } else {
        	// скрываем все кнопки для тех, кто не создавал этот акт
            btnSendAktToConfirm.setVisibility(View.GONE);
            btnSendAktToEmail.setVisibility(View.GONE);
            btnDeleteAkt.setVisibility(View.GONE);
            btnPhotoAdd.setVisibility(View.GONE);
        }
        // The photo strip does not depend on authorship: any viewer sees it in the editable,
        // accepted or waiting statuses, and it is hidden for any other status.
        llPhotos.setVisibility((curAkt.status == Akt.AKT_STATUS_SEND_TO_EMAIL || curAkt.status == Akt.AKT_STATUS_ROLLBACK || curAkt.status == Akt.AKT_STATUS_ACCEPT || curAkt.status == Akt.AKT_STATUS_WAITING) ? View.VISIBLE : View.GONE);

    }

    /**
     * Rebuilds the photo strip from the array of file names in a get_akt_full reply.
     */
    void fillPhoto(JSONArray array) {

        // Removes every child but the last, which stays as the fixed tail of the strip; with one
        // child or none, nothing is removed.
        if (llPhotos.getChildCount() > 1) {
            llPhotos.removeViews(0, llPhotos.getChildCount() - 1 );
        }
        try {
            for (int i = 0; i < array.length(); i++) {
                String fName = array.getString(i);
                Log.v(g.LOG_TAG(), array.getString(i));

                // The flag passed to DownloadImageView is true only for the two editable statuses,
                // the same pair that allows adding photos.
                DownloadImageView downloadImageView = new DownloadImageView(this, fName, (curAkt.status == Akt.AKT_STATUS_SEND_TO_EMAIL || curAkt.status == Akt.AKT_STATUS_ROLLBACK), "akt");
                RelativeLayout rlPhoto = downloadImageView.getView();
                // добавляем обработчик удаления по клику на каждую картинку
                if (rlPhoto.getChildCount() == 3) {
                    ImageView iv = (ImageView) rlPhoto.getChildAt(2);
                    if (g.acc.id != curAkt.personalId) {
                        iv.setVisibility(View.GONE);
                    } else if (iv != null) {
                        iv.setOnClickListener(new DelClick(this, fName, curAkt.id));
                    }
                }
                // Tapping the photo opens PhotoViewActivity with a local path under the app's
                // external Pictures directory, built from the same file name.
                rlPhoto.setOnClickListener(new PhotoView(
                        getExternalFilesDir(Environment.DIRECTORY_PICTURES) + "/" + fName));
                // Each photo is inserted at index 0, so the list ends up reversed ahead of the
                // kept last child: names [a, b, c] give c, b, a, then that child.
                llPhotos.addView(rlPhoto, 0);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Delete handler for one photo. It is also its own Api callback, so the akt_delete_photo reply
     * is handled here and not by the activity's dispatcher. It reaches the activity's curAkt,
     * waitingDialogFragment and swipeRefreshLayout through the enclosing instance.
     */
    private class DelClick implements View.OnClickListener, Api.ApiCallback {
        Context mContext;
        String fName;
        long aktId;

        public DelClick(Context context, String fName, long aktId) {
            mContext = context;
            this.fName = fName;
            this.aktId = aktId;
        }

        @Override
        public void onClick(View view) {

            AlertDialog.Builder ad = new AlertDialog.Builder(mContext);
            ad.setTitle("Удалить фото?");
            ad.setPositiveButton("Да", (dialog, arg1) -> {
                JSONArray params = new JSONArray();
                try {
                    params.put(new JSONObject().put("key", "akt_id").put("value", curAkt.id));
                    params.put(new JSONObject().put("key", "f_name").put("value", fName));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                waitingDialogFragment.show(SectionAktFullViewActivity.this.getSupportFragmentManager(), "akt_delete_photo"); // показываем окно ожидания
                Api api = new Api(mContext, g.acc.token, "akt", "akt_delete_photo", params, null, null);
                api.registerApiCallBack(this);
                api.execute();
            });

            ad.setNegativeButton("Нет", (dialog, arg1) -> {
            });
            ad.setCancelable(true);
            ad.show();
        }

        @Override
        public void apiCallBackReturn(JSONObject json) {
            Log.v(g.LOG_TAG(), json.toString());
            swipeRefreshLayout.setRefreshing(false);
            try {
                if (waitingDialogFragment.isAdded()) // проверка на то, что диалоговое окно ожидания еще видимо (не убрано свернутием)
                    waitingDialogFragment.dismiss();
                int res = json.getInt("res");
                String action = "";
                if (json.isNull("action")) {
                } else {
                    action = json.getString("action");
                }
                if (res == 200) {
                    if (action.equals("akt_delete_photo")) {
                        Toast.makeText(mContext, "Фото удалено!", Toast.LENGTH_SHORT).show();
                        setResult(RESULT_OK);
                        getAktFullList();
                    }
                } else {
                    Toast.makeText(mContext, (!json.isNull("error") ? json.getString("error") : "Ошибка!"), Toast.LENGTH_SHORT).show();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    // вьювер для отображения фото
    private class PhotoView implements View.OnClickListener {

        /**
         * Full local path of the photo, fixed when fillPhoto creates the listener.
         */
        String path = "";

        public PhotoView(String path) {
            this.path = path;
        }

        @Override
        public void onClick(View view) {
            Intent intent = new Intent(SectionAktFullViewActivity.this, PhotoViewActivity.class);
            intent.putExtra("path", path);
            // The folder extra "akt" matches the folder name that fillPhoto gives
            // DownloadImageView.
            intent.putExtra("folder", "akt");
            startActivity(intent);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_IMAGE_SELECTOR) {
            if (resultCode == RESULT_OK) {
                if (data != null) {
                    Bundle extras = data.getExtras();
                    if (extras.containsKey("path")) {
                        Log.v(g.LOG_TAG(), extras.getString("path"));
                        // отправляем выбранный файл на сервер
                        JSONArray params = new JSONArray();
                        try {
                            params.put(new JSONObject().put("key", "akt_id").put("value", curAkt.id));
                            params.put(new JSONObject().put("key", "contract_id").put("value", curContract.id));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        waitingDialogFragment.show(SectionAktFullViewActivity.this.getSupportFragmentManager(), "akt_upload_photo"); // показываем окно ожидания
                        // The file path is passed as a separate Api argument after the params
                        // instead of as a key/value pair; this is how this request carries the
                        // image.
                        Api api = new Api(this, g.acc.token, "akt", "akt_upload_photo", params, extras.getString("path"), null);
                        api.registerApiCallBack(this);
                        api.execute();
                    }
                }
            }
        }
    }
}

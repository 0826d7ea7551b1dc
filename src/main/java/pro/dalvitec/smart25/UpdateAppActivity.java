/*
 * Checks the server for a newer build and, on request, downloads and opens the installer. onCreate
 * starts an update_app Api call; apiCallBackReturn compares the returned new_ver with the
 * installed versionCode and, when it is higher, builds fileName and shows the setup button. That
 * button starts a Download of fileName, whose reply in downloadCallBackReturn hands the file from
 * the public Downloads folder to the system viewer through a FileProvider URI. onStart asks for
 * storage access each time the screen starts.
 */
package pro.dalvitec.smart25;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import java.io.File;

import org.apache.commons.io.FilenameUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pro.dalvitec.smart25.classes.Api;
import pro.dalvitec.smart25.classes.Download;
import pro.dalvitec.smart25.classes.Globals;

public class UpdateAppActivity extends AppCompatActivity implements Api.ApiCallback, Download.DownloadCallback {
    Globals g = Globals.getInstance();

    ImageView btnBack;
    Button btnSetup;
    ProgressBar pbProgress, pbDownload;
    LinearLayout llInfo;
    TextView tvInfoCaption, tvFileName;
    /**
     * Set only when a newer version is reported; read by the setup button's Download.
     */
    String fileName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_update_app);

        pbProgress = findViewById(R.id.pbProgress);
        llInfo = findViewById(R.id.llInfo);
        tvInfoCaption = findViewById(R.id.tvInfoCaption);
        tvFileName = findViewById(R.id.tvFileName);
        pbDownload = findViewById(R.id.pbDownload);

        btnBack = findViewById(R.id.btnBack);
        btnBack.setOnClickListener((v) -> {
            finish();
        });

        btnSetup = findViewById(R.id.btnSetup);
        btnSetup.setOnClickListener((v) -> {
            llInfo.setVisibility(View.GONE);
            pbDownload.setVisibility(View.VISIBLE);
            btnSetup.setVisibility(View.GONE);
            // Download reports progress into pbDownload and replies through
            // downloadCallBackReturn; the setup button stays hidden until that reply.
            Download downloadApp = new Download(this, g.acc.token, fileName, pbDownload);
            downloadApp.registerDownloadCallBack(this);
            downloadApp.execute();
        });

        checkUpdates();

    }

    @Override
    protected void onStart() {
        super.onStart();
        // storageRequested belongs to this instance, so the PermissionUtils request opens at most
        // once per activity instance; the runtime request on the next line runs on every start.
        if(!storageRequested && !PermissionUtils.hasPermissions(this)){
            storageRequested = true;
            PermissionUtils.requestPermissions(this, PERMISSION_STORAGE);
        }
        ActivityCompat.requestPermissions(this, permissions, REQUEST_STORAGE_PERMISSIONS);
    }

    private static final int PERMISSION_STORAGE = 300;
    private boolean storageRequested = false;
    private static final int REQUEST_STORAGE_PERMISSIONS = 200;
    private final String[] permissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};


    void checkUpdates(){
        JSONArray params = new JSONArray();
        try {
            // The request carries only this placeholder pair.
            params.put(new JSONObject().put("key", "tmp").put("value", "--"));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        Api api = new Api(this, g.acc.token, "update_app", "update_app", params, null, null);
        api.registerApiCallBack(this);
        api.execute();
    }

    @Override
    public void apiCallBackReturn(JSONObject json) {

        pbProgress.setVisibility(View.GONE);
        try {
            int res = json.getInt("res");
            if(res == 200) {

                // Defaults to the up-to-date caption; replaced below only when the server version
                // is newer.
                tvInfoCaption.setText("Установлена последняя версия");
                tvFileName.setText("");
                llInfo.setVisibility(View.VISIBLE);
                if(!json.isNull("new_ver")){
                    try {
                        PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                        // Example: new_ver 41 against installed versionCode 40 shows the setup
                        // button and sets fileName to "Smart v 2.5.41.apk"; an equal or lower
                        // value keeps the up-to-date caption.
                        if(json.getInt("new_ver") > packageInfo.versionCode){
                            btnSetup.setVisibility(View.VISIBLE);
                            pbProgress.setVisibility(View.GONE);
                            tvInfoCaption.setText("Доступна новая версия");
                            llInfo.setVisibility(View.VISIBLE);
                            fileName = "Smart v 2.5." + json.getString("new_ver") + ".apk";
                            tvFileName.setText(fileName);
                        }
                    } catch (PackageManager.NameNotFoundException e) {
                        e.printStackTrace();
                    }
                }

            }
            else{
                Toast.makeText(this, (!json.isNull("error")) ? json.getString("error") : "Ошибка!", Toast.LENGTH_SHORT).show();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    @Override
    public void downloadCallBackReturn(JSONObject json) {

        pbDownload.setVisibility(View.GONE);
        try {
            // Only res 100 with the file present under public Downloads plus path leads to
            // install; any other reply shows the error and restores the info block and setup
            // button for another try.
            if(json.getInt("res") == 100){
                File f = new File(Environment.getExternalStoragePublicDirectory( Environment.DIRECTORY_DOWNLOADS) + "/" + json.getString("path"));
                if(f.exists()){
                    MimeTypeMap myMime = MimeTypeMap.getSingleton();
                    String mimeType = myMime.getMimeTypeFromExtension(FilenameUtils.getExtension(json.getString("path")));
                    Intent newIntent = new Intent();
                    newIntent.setAction(Intent.ACTION_VIEW);
                    // The authority is the package name plus ".provider", which must match a
                    // FileProvider declared for the app, and the read grant lets the viewer open
                    // the content URI.
                    Uri fUri = FileProvider.getUriForFile(this, getApplicationContext().getPackageName() + ".provider", f);
                    newIntent.setDataAndType(fUri, mimeType);
                    newIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    startActivityForResult(newIntent, 10);
                    // The screen closes as soon as the viewer has been started.
                    finish();
                    return;
                }
            }
            Toast.makeText(this, (!json.isNull("error")) ? json.getString("error") : "Ошибка!", Toast.LENGTH_SHORT).show();
            llInfo.setVisibility(View.VISIBLE);
            btnSetup.setVisibility(View.VISIBLE);

        } catch (JSONException e) {
            // A malformed download reply is rethrown unchecked.
            throw new RuntimeException(e);
        }

    }

    /**
     * Storage access helpers that choose the mechanism by API level: all-files access from Android
     * 11 (API 30) on, and the WRITE_EXTERNAL_STORAGE runtime permission below it.
     */
    public static class PermissionUtils {

        public static boolean hasPermissions(Context context) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                return Environment.isExternalStorageManager();
            }
            return ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
        }
        public static void requestPermissions(Activity activity, int requestCode) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                // The app-specific settings screen is tried first; if starting it throws, the
                // general all-files-access settings screen is opened instead, and either way the
                // outcome returns as an activity result under requestCode.
                try {
                    Intent intent = new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.setData(Uri.parse(String.format("package:%s", activity.getPackageName())));
                    activity.startActivityForResult(intent, requestCode);
                } catch (Exception e) {
                    Intent intent = new Intent();
                    intent.setAction(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION);
                    activity.startActivityForResult(intent, requestCode);
                }
            } else {

                ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        }
    }
}

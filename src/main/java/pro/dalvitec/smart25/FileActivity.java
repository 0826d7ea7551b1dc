/*
 * Shows one contract document kept at Downloads/Smart2.5/<contractId>/<f_name> and lets the user
 * download it, open it in another app or delete it. The pair (contractId, f_name) comes from the
 * intent extras or from the saved state bundle, and it is saved again on rotation. Downloads go
 * through DownloadDoc, which reports back through downloadCallBackReturn. fillFileInfo works out
 * every button's visibility and both icons from whether the file exists on disk, so it runs after
 * each download result and each successful delete.
 */
package pro.dalvitec.smart25;

import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import java.io.File;

import org.apache.commons.io.FilenameUtils;
import org.json.JSONException;
import org.json.JSONObject;

import pro.dalvitec.smart25.classes.DownloadDoc;
import pro.dalvitec.smart25.classes.Globals;

public class FileActivity extends AppCompatActivity implements DownloadDoc.DownloadCallback {
    Globals g = Globals.getInstance();

    /**
     * Together with f_name, this identifies the file and its folder; 0 means no contract was
     * passed and the screen closes.
     */
    long contractId;
    String f_name;

    TextView tvCaption;
    TextView tvDescription;
    TextView tvSize;
    ImageView ivFile;
    ImageView ivStatus;
    Button btnDownload;
    Button btnOpen;
    Button btnDelete;
    ProgressBar pbDownload;

    /**
     * Counts consecutive "not ready yet" replies (res 100). It is reset after the fifth and on
     * success, so a later manual download starts a fresh series.
     */
    int downloadCnt = 0;

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // These keys must match the ones read back in onCreate, or a recreated screen loses its
        // file.
        outState.putLong("contractId", this.contractId);
        outState.putString("f_name", this.f_name);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_file);

        // After recreation the saved bundle wins over the intent extras.
        if (savedInstanceState != null) {
            this.contractId = savedInstanceState.getLong("contractId", 0);
            this.f_name = savedInstanceState.getString("f_name", "");
        } else {
            Bundle b = getIntent().getExtras();
            this.contractId = b.getLong("contractId", 0);
            this.f_name = b.getString("f_name", "");
        }

        if (this.contractId == 0){
            Toast toast = Toast.makeText(this, "Файл не найден!", Toast.LENGTH_SHORT);
            toast.show();
            finish();
        }

        // Получаем доступ ко всем элементам формы
        tvCaption = (TextView) this.findViewById(R.id.tvCaption);
        tvDescription = (TextView) this.findViewById(R.id.tvDescription);
        tvSize = (TextView) this.findViewById(R.id.tvSize);
        pbDownload = (ProgressBar) this.findViewById(R.id.pbDownload);
        ivFile = (ImageView) this.findViewById(R.id.ivFile);
        ivStatus = (ImageView) this.findViewById(R.id.ivStatus);

        btnDownload = (Button) this.findViewById(R.id.btnDownload);
        // Hiding the button while the progress bar shows means the user cannot tap it again during
        // a download. The retry in downloadCallBackReturn replays this same handler, so each retry
        // builds a fresh DownloadDoc with the same arguments.
        btnDownload.setOnClickListener(v -> {
            btnDownload.setVisibility(View.GONE);
            pbDownload.setVisibility(View.VISIBLE);

            // Gets the session token from Globals and the progress bar to update; the result
            // arrives only through the registered callback.
            DownloadDoc api = new DownloadDoc(
                    this,
                    g.acc.token,
                    "contract",
                    "download_contract_doc",
                    this.f_name ,
                    this.contractId,
                    pbDownload
            );
            // The callback is registered before execute so that the result reaches
            // downloadCallBackReturn.
            api.registerDownloadCallBack(this);
            api.execute();
        });

        btnOpen = (Button) this.findViewById(R.id.btnOpen);
        btnOpen.setOnClickListener(v -> {
            try {
                // The same path is rebuilt in the delete handler and in fillFileInfo; changing it
                // in one place means changing all three.
                File file = new File(Environment.getExternalStoragePublicDirectory(
                        Environment.DIRECTORY_DOWNLOADS) + "/Smart2.5/" + contractId + "/" + f_name
                );
                // The MIME type comes from the extension, e.g. "act.pdf" gives "pdf" and then
                // "application/pdf"; an unknown extension gives a null type.
                String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(FilenameUtils.getExtension(this.f_name));

                Intent fileIntent = new Intent();
                fileIntent.setAction(Intent.ACTION_VIEW);
                // The authority is the package name plus ".provider", and FileProvider needs a
                // provider declared with exactly that authority.
                fileIntent.setDataAndType(
                        FileProvider.getUriForFile(this, getApplicationContext().getPackageName() + ".provider", file),
                        mimeType
                );
                // Without this grant the receiving app cannot read the content URI.
                fileIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                startActivityForResult(fileIntent, 10);
            } catch (Exception e){
                e.printStackTrace();
                Toast.makeText(this, "Формат файла не поддерживается на устройстве!", Toast.LENGTH_SHORT).show();
            }
        });

        btnDelete = (Button) this.findViewById(R.id.btnDelete);
        btnDelete.setOnClickListener(v -> {
            AlertDialog.Builder ad = new AlertDialog.Builder(this);
            ad.setTitle("Удалить файл?");
            ad.setPositiveButton("Да", (dialog, arg1) -> {
                File source = new File(Environment.getExternalStoragePublicDirectory(
                        Environment.DIRECTORY_DOWNLOADS) + "/Smart2.5/" + contractId + "/" + f_name
                );
                // The screen refreshes only when the delete succeeds; otherwise it stays as it
                // was.
                if ((source.exists()) && (source.delete()))  {
                    fillFileInfo();
                }

            });
            ad.setNegativeButton("Нет", (dialog, arg1) -> {
            });
            ad.setCancelable(true);
            ad.show();

        });

        this.fillFileInfo();
    }

    /**
     * Called on create, after a successful delete and after every download result; it only reads
     * the disk and sets views, so repeat calls are harmless.
     */
    private void fillFileInfo(){
        tvCaption.setText(this.f_name);
        // The description is hidden when its text is empty once every "null" is removed, e.g.
        // "null" becomes "" and the view is hidden.
        tvDescription.setVisibility(this.tvDescription.getText().toString().replace("null", "").equals("") ? View.GONE : View.VISIBLE);

        File source = new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_DOWNLOADS) + "/Smart2.5/" + contractId + "/" + f_name
        );

        // An existing file shows Open and Delete and hides Download; a missing file shows the
        // reverse. The progress bar is always hidden here, which also ends the download display.
        this.btnDownload.setVisibility(source.exists() ? View.GONE : View.VISIBLE);
        this.btnDelete.setVisibility(source.exists() ? View.VISIBLE : View.GONE);
        this.btnOpen.setVisibility(source.exists() ? View.VISIBLE : View.GONE);
        this.pbDownload.setVisibility(View.GONE);

        // Выбираем иконку для файла
        String ext = FilenameUtils.getExtension(this.f_name);
        // Looks up a drawable named "file_icon_" plus the extension, e.g. "plan.dwg" gives
        // file_icon_dwg. getIdentifier returns 0 when no such drawable exists, so the PNG icon is
        // used instead.
        int resID = getResources().getIdentifier("file_icon_" + ext , "drawable", this.getPackageName());
        if (resID <= 0){
            resID = getResources().getIdentifier("file_icon_png" , "drawable", this.getPackageName());
        }
        ivFile.setImageDrawable(this.getResources().getDrawable(resID, this.getTheme()));

        // Картинка загружен или нет
        if (source.exists()){
            ivStatus.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_baseline_cloud_done_white_24, this.getTheme()));
            ivStatus.setColorFilter(ContextCompat.getColor(this, R.color.green), PorterDuff.Mode.SRC_IN);
        } else { // Нет скачиваем
            ivStatus.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_outline_cloud_download_60_white, this.getTheme()));
            ivStatus.setColorFilter(ContextCompat.getColor(this, R.color.red), PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * res 200 means the file is saved, so the screen is refreshed. res 100 means not available
     * yet: the click is replayed after 2 s. On the fifth consecutive 100 the series stops with a
     * toast, so there are 5 attempts in all. A missing or unreadable "res" or any other value
     * refreshes the screen.
     */
    public void downloadCallBackReturn(JSONObject docData){
        // isNull is true both for a missing key and for a JSON null.
        if (!docData.isNull("res")){
            try {
                int res = docData.getInt("res");
                if (res == 200){
                    this.downloadCnt = 0;
                    this.fillFileInfo();
                } else if (res == 100){
                    if (++this.downloadCnt < 5){
                        // The handler belongs to the thread that runs the callback, and the
                        // delayed click replays the download handler.
                        Handler handler = new Handler();
                        handler.postDelayed(new Runnable() {
                            public void run() {
                                // callOnClick fires even though btnDownload is GONE at this point.
                                btnDownload.callOnClick();
                            }
                        }, 2000);
                    } else {
                        Toast toast = Toast.makeText(this, "Файл не доступен, попробуйте скачать позже!", Toast.LENGTH_SHORT);
                        toast.show();
                        this.downloadCnt = 0;
                        fillFileInfo();
                    }
                } else {
                    this.fillFileInfo();
                }

            } catch (JSONException e){
                e.printStackTrace();
                this.fillFileInfo();
            }
        } else {
            this.fillFileInfo();
        }
    }

}

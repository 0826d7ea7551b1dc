/*
 * Creates or shows one defect act (DefAkt) for a room. A new act needs a description and a video
 * recorded by the camera app into a file under the app's external Movies directory, passed through
 * a FileProvider URI held in videoUri; Save then reads the room's parent ids and calls create. An
 * existing act is loaded by id, its description is read-only, and it can be played, marked fixed
 * with back() or deleted. btnSetup decides which buttons are visible from the act's state,
 * videoUri and the account's roles, and is rerun after each capture and refresh.
 */
package pro.dalvitec.smart25;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;

import pro.dalvitec.smart25.classes.DefAkt;
import pro.dalvitec.smart25.classes.Globals;
import pro.dalvitec.smart25.data.DbHelper;

public class DefAktActivity extends AppCompatActivity implements SwipeRefreshLayout.OnRefreshListener {
    Globals globals = Globals.getInstance();
    DefAkt curDefAkt = new DefAkt(this);
    TextView tvSection;
    SwipeRefreshLayout swipeRefreshLayout;
    EditText etDescription;
    /**
     * Content URI of the file the camera app writes to; null until a capture is started, and reset
     * to null when the capture is cancelled.
     */
    Uri videoUri;
    Button btnVideAdd, btnSave, btnAktBack, btnDelete;
    ImageView btnBack, btnPlay;
    long roomId, contractId;



    String[] permissions = {Manifest.permission.CAMERA};
    final int MULTIPLE_PERMISSIONS = 100;

    /**
     * Collects the listed permissions not yet granted and requests them with code
     * MULTIPLE_PERMISSIONS; returns true only when all are already granted, so the capture does
     * not start on a tap that had to ask.
     */
    private boolean checkPermissions() {
        int result;
        List<String> listPermissionsNeeded = new ArrayList<>();
        for (String p:permissions) {
            result = ContextCompat.checkSelfPermission(getApplicationContext(), p);
            if (result != PackageManager.PERMISSION_GRANTED) {
                listPermissionsNeeded.add(p);
            }
        }
        if (!listPermissionsNeeded.isEmpty()) {
            ActivityCompat.requestPermissions(DefAktActivity.this, listPermissionsNeeded.toArray(new String[listPermissionsNeeded.size()]),MULTIPLE_PERMISSIONS );
            return false;
        }
        return true;
    }


    private static final int START_CAMERA_APP = 2;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == START_CAMERA_APP) {
            // Rebuilds the file path from the last segment of the provider URI, relying on it
            // being the name createVideoFile gave the file in this same directory.
            String filePath = getExternalFilesDir(Environment.DIRECTORY_MOVIES) + "/" + videoUri.getPathSegments().get(videoUri.getPathSegments().size() - 1);
            File file = new File(filePath);
            if (resultCode == RESULT_CANCELED) {
                // createTempFile already made an empty file before the camera started, so an empty
                // file left by a cancelled capture is removed; clearing videoUri makes Save reject
                // the act and lets the add button show again.
                if (file.exists() && file.length() == 0) file.delete();
                videoUri = null;
                btnSetup();
            } else if (resultCode == RESULT_OK) {
                btnSetup();
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Kept across recreation so onActivityResult, Play and Save still find the recorded file
        // after the activity is rebuilt while the camera app is in front.
        if (videoUri != null) {
            outState.putString("videoUri", videoUri.toString());
        }
        outState.putLong("defAktId", curDefAkt.id);
        outState.putLong("roomId", roomId);
        outState.putLong("contractId", contractId);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_def_akt);

        long defAktId;
        if (savedInstanceState != null) {
            defAktId = savedInstanceState.getLong("defAktId", 0L);
            roomId = savedInstanceState.getLong("roomId", 0L);
            contractId = savedInstanceState.getLong("contractId", 0L);
            if (savedInstanceState.containsKey("videoUri")) {
                videoUri = Uri.parse(savedInstanceState.getString("videoUri"));
            } else {
                videoUri = null;
            }
        } else {
            Bundle arguments = getIntent().getExtras();
            defAktId = arguments.getLong("defAktId", 0L);
            roomId = arguments.getLong("roomId", 0L);
            contractId = arguments.getLong("contractId", 0L);
        }

        Log.v(globals.LOG_TAG(), roomId + " " + contractId);

        // Both ids are needed to create an act, and a missing extra reads as 0.
        if ((roomId == 0L) || (contractId == 0L)) {
            Toast.makeText(this, "Помещение не найдено!", Toast.LENGTH_SHORT).show();
            finish();
        }
        // defAktId 0 means a new act, so only a positive id is loaded and must exist.
        if ((defAktId > 0) && (!curDefAkt.getBy_Id(defAktId))) {
            Toast.makeText(this, "Акт не найден!", Toast.LENGTH_SHORT).show();
            finish();
        }

        tvSection = findViewById(R.id.tvSection);


        if (curDefAkt.id == 0L) {
            tvSection.setText("Новый акт");
        } else {
            try {
                // The stored dt string is parsed with sfDt and reformatted with sfYmdOut; a date
                // that fails to parse is rethrown unchecked.
                tvSection.setText("Акт № " + defAktId + " от " + globals.sfYmdOut.format(Objects.requireNonNull(globals.sfDt.parse(curDefAkt.dt))));
            } catch (ParseException e) {
                throw new RuntimeException(e);
            }
        }
        swipeRefreshLayout = findViewById(R.id.swipeRefreshLayout);
        swipeRefreshLayout.setOnRefreshListener(this);
        etDescription = findViewById(R.id.etDescription);
        // An act that already exists keeps its description as stored.
        if (curDefAkt._id > 0) {
            etDescription.setText(curDefAkt.description);
            etDescription.setEnabled(false);
        }
        btnPlay = findViewById(R.id.btnPlay);
        btnPlay.setOnClickListener(view -> {
            Intent intent = new Intent(DefAktActivity.this, VideoViewActivity.class);
            // Passes only the file name: the fresh recording when one exists, otherwise the name
            // stored with the act.
            intent.putExtra("fName", videoUri != null ?
                    videoUri.getPathSegments().get(videoUri.getPathSegments().size() - 1) : curDefAkt.fName);
            startActivity(intent);
        });

        btnVideAdd = findViewById(R.id.btnVideoAdd);
        btnVideAdd.setOnClickListener(view -> {
            if (checkPermissions()) {
                Log.v(globals.LOG_TAG(), "ok");
                callCameraApp();
            }
        });
        btnBack = findViewById(R.id.btnBack);
        btnBack.setOnClickListener(view -> finish());
        btnSave = findViewById(R.id.btnSave);
        btnSave.setOnClickListener(view -> {
            // Only an exactly empty description is rejected; text of spaces passes.
            if (etDescription.getText().toString().equals("")) {
                Toast.makeText(this, "Введите описание!", Toast.LENGTH_SHORT).show();
            } else if (videoUri == null) {
                Toast.makeText(this, "Добавтьте видео!", Toast.LENGTH_SHORT).show();
            } else {
                AlertDialog.Builder ad = new AlertDialog.Builder(this);
                ad.setTitle("Сохранить Дефектный акт?");
                ad.setPositiveButton("Да", (dialog, arg1) -> {
                    boolean res = false;
                    DbHelper dbHelper = new DbHelper(this);
                    SQLiteDatabase db = dbHelper.getReadableDatabase();
                    // The room row supplies the construction, korpus, section, floor and kv ids
                    // passed to create with the video file name; if the room is not found, res
                    // stays false and the activity stays open without a message.
                    Cursor cur = db.rawQuery("SELECT * FROM spr_room WHERE id = ?", new String[]{String.valueOf(roomId)});
                    if (cur.moveToFirst()) {
                        res = curDefAkt.create(etDescription.getText().toString(), contractId,
                                cur.getLong(cur.getColumnIndexOrThrow("construction_id")),
                                cur.getLong(cur.getColumnIndexOrThrow("korpus_id")),
                                cur.getLong(cur.getColumnIndexOrThrow("section_id")),
                                cur.getLong(cur.getColumnIndexOrThrow("floor_id")),
                                cur.getLong(cur.getColumnIndexOrThrow("kv_id")),
                                roomId,
                                videoUri.getPathSegments().get(videoUri.getPathSegments().size() - 1));
                    }
                    cur.close();
                    db.close();
                    dbHelper.close();
                    // The activity closes only when create reports success.
                    if (res) {
                        Toast.makeText(this, "Дефектный акт создан", Toast.LENGTH_SHORT).show();
                        finish();
                    }
                });
                ad.setNegativeButton("Нет", (arg0, arg1) -> {

                });
                ad.setCancelable(true);
                ad.show();
            }
        });
        btnAktBack = findViewById(R.id.btnAktBack);
        btnAktBack.setOnClickListener(view -> {
            AlertDialog.Builder ad = new AlertDialog.Builder(this);
            ad.setTitle("Дефект устранен?");
            ad.setPositiveButton("Да", (dialog, arg1) -> {
                curDefAkt.back();
                Toast.makeText(this, "Дефект исправлен!", Toast.LENGTH_SHORT).show();
                finish();
            });
            ad.setNegativeButton("Нет", (arg0, arg1) -> {

            });
            ad.setCancelable(true);
            ad.show();
        });
        btnDelete = findViewById(R.id.btnDelete);
        btnDelete.setOnClickListener(view -> {
            AlertDialog.Builder ad = new AlertDialog.Builder(this);
            ad.setTitle("Удалить Дефектный акт?");
            ad.setPositiveButton("Да", (dialog, arg1) -> {
                curDefAkt.delete();
                Toast.makeText(this, "Дефектный акт помечен на удаление!", Toast.LENGTH_SHORT).show();
                finish();
            });
            ad.setNegativeButton("Нет", (arg0, arg1) -> {

            });
            ad.setCancelable(true);
            ad.show();
        });

        btnSetup();
    }


    @Override
    public void onRefresh() {
        // Reloads the act from the database only when it already exists, then recomputes the
        // buttons from the fresh state.
        if (curDefAkt._id > 0) curDefAkt.getBy_Id(curDefAkt._id);
        btnSetup();
        swipeRefreshLayout.setRefreshing(false);
    }

    private File createVideoFile() throws IOException {
        // The name is "video_", the account id and a yyyyMMdd_HHmmss stamp; createTempFile adds a
        // unique suffix before ".mp4" and creates the empty file on disk.
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String videoFileName = "video_"+globals.acc.id+"_" + timeStamp + "_";
        File storageDirectory = getExternalFilesDir(Environment.DIRECTORY_MOVIES);
        File video = File.createTempFile(videoFileName,".mp4",storageDirectory);
        return video;
    }

    private void callCameraApp() {
        Intent cameraAppIntent = new Intent();
        cameraAppIntent.setAction(MediaStore.ACTION_VIDEO_CAPTURE);
        File videoFile = null;
        try {
            videoFile = createVideoFile();
        } catch (IOException e) {
            Toast.makeText(getApplicationContext(), "Error while saving picture.",Toast.LENGTH_LONG).show();
            e.printStackTrace();
            return;
        }
        videoUri = FileProvider.getUriForFile(Objects.requireNonNull(getApplicationContext()), "pro.dalvitec.smart25.provider", Objects.requireNonNull(videoFile));
        Log.d("Provider", videoFile.toString());
        String authorities = getApplicationContext().getPackageName() + ".provider";
        // The URI handed to the camera uses the authority built from the package name plus
        // ".provider".
        videoUri = FileProvider.getUriForFile(this, authorities, videoFile);
        Log.d("Provider", videoUri.toString());
        // The camera writes into the provider URI; quality 1 asks for high quality, the size limit
        // is 21000000 bytes (about 20 MB) and the duration limit 20 seconds.
        cameraAppIntent.putExtra(MediaStore.EXTRA_OUTPUT, videoUri);
        cameraAppIntent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1);
        cameraAppIntent.putExtra(MediaStore.EXTRA_SIZE_LIMIT, 21000000);
        cameraAppIntent.putExtra(MediaStore.EXTRA_DURATION_LIMIT, 20);
        startActivityForResult(cameraAppIntent, START_CAMERA_APP);
    }

    /**
     * Must run only after all buttons are found, which is why onCreate calls it last. Delete needs
     * a stored act (id not 0) in STATUS_NEW; video capture needs no stored file name, id 0 and no
     * recording yet, so a new act gets one video; Save shows only while _id is 0; marking fixed
     * needs STATUS_NEW and id above 0; Play needs a non-empty stored name or a recording.
     */
    void btnSetup() {
        btnDelete.setVisibility(curDefAkt.id != 0L && curDefAkt.status == DefAkt.STATUS_NEW ? View.VISIBLE : View.GONE);
        btnVideAdd.setVisibility(
                (curDefAkt.fName == null && curDefAkt.id == 0L && (videoUri == null)) ?
                        View.VISIBLE : View.GONE
        );
        btnSave.setVisibility(curDefAkt._id==0?View.VISIBLE:View.GONE);
        btnAktBack.setVisibility(curDefAkt.status == DefAkt.STATUS_NEW && curDefAkt.id > 0 ? View.VISIBLE : View.GONE);
        btnPlay.setVisibility(((curDefAkt.fName == null) || (curDefAkt.fName.equals(""))) && (videoUri == null) ? View.GONE : View.VISIBLE);

        // Without role 50 the account can neither mark an act fixed nor delete it, whatever the
        // act's status.
        if (!globals.acc.roles.contains(50)) {
            btnAktBack.setVisibility(View.GONE);
            btnDelete.setVisibility(View.GONE);
        }
    }


}

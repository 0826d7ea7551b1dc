/*
 * Creates a new defect record for one cylinder from a required comment and up to three optional
 * photos. Each photo button opens ImageSelectorActivity with its own request code, and
 * onActivityResult stores the returned path in the matching slot and shows it on that button.
 * Proceed asks for confirmation, then sends a "gas_def_create" request through Api with the id,
 * the comment and the chosen photo paths, showing a waiting dialog meanwhile. A successful
 * response finishes the activity, returning to the list screen. gasId and the three paths are kept
 * across recreation through saved state.
 */
package pro.dalvitec.smart25;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pro.dalvitec.smart25.classes.Api;
import pro.dalvitec.smart25.classes.Globals;

public class GasDefCurActivity extends AppCompatActivity implements Api.ApiCallback {
    Globals g = Globals.getInstance();

    WaitingDialogFragment waitingDialogFragment;

    /**
     * Cylinder id, where zero means none was supplied. It is read from the saved state first, then
     * from the intent.
     */
    int gasId;

    EditText etComment;
    TextView tvSection;
    ImageView btnPhoto1, btnPhoto2, btnPhoto3, btnBack;
    Button btnProceed;

    /**
     * One path per photo slot. Each stays null until a pick returns a file that exists, and only
     * non-null paths are uploaded.
     */
    String photo1Path, photo2Path, photo3Path;

    /**
     * Request codes that let onActivityResult tell which slot a picked photo belongs to.
     */
    private static final int REQUEST_PHOTO_1 = 1;
    private static final int REQUEST_PHOTO_2 = 2;
    private static final int REQUEST_PHOTO_3 = 3;

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // gasId and the chosen photo paths go into the saved state.
        outState.putInt("gasId", gasId);
        outState.putString("photo1Path", photo1Path);
        outState.putString("photo2Path", photo2Path);
        outState.putString("photo3Path", photo3Path);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gas_def_cur);

        // When the activity is recreated, the saved paths are restored along with the id, so
        // photos already chosen are still sent.
        if (savedInstanceState != null) {
            gasId = savedInstanceState.getInt("gasId", 0);
            photo1Path = savedInstanceState.getString("photo1Path");
            photo2Path = savedInstanceState.getString("photo2Path");
            photo3Path = savedInstanceState.getString("photo3Path");
        } else {
            Bundle extras = getIntent().getExtras();
            gasId = extras.getInt("gasId", 0);
        }
        // A missing "gasId" reads as the default 0 and is treated as no cylinder.
        if (gasId == 0) {
            Toast.makeText(this,
                    "Баллон не найден!",
                    Toast.LENGTH_SHORT).show();
            this.finish();
        }

        this.tvSection = (TextView) findViewById(R.id.tvSection);
        tvSection.setText("Дефектовка [№ " + this.gasId + "]");

        this.etComment = findViewById(R.id.etComment);

        this.waitingDialogFragment = new WaitingDialogFragment();

        this.btnProceed = (Button) findViewById(R.id.btnProceed);
        btnProceed.setOnClickListener((View v) -> {
            // Only the exact empty string is rejected, and the dialog is never shown without a
            // comment.
            if (this.etComment.getText().toString().equals("")) {
                Toast.makeText(this,
                        "Введите комментарий!",
                        Toast.LENGTH_SHORT).show();
                return;
            }

            AlertDialog.Builder ad = new AlertDialog.Builder(this);
            ad.setTitle("Создать акт?");

            ad.setPositiveButton("Да", (dialog, arg1) -> {
                // The parameters are built when Yes is pressed, so they use the comment text as it
                // is at that moment.
                JSONArray params = new JSONArray();
                try {
                    params.put(new JSONObject().put("key", "id").put("value", this.gasId));
                    params.put(new JSONObject().put("key", "comment").put("value", this.etComment.getText().toString()));
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // Keeps the slot order 1, 2, 3 and skips empty slots, so choosing only photos 1
                // and 3 gives the two-item list [photo1Path, photo3Path].
                ArrayList<String> pathList = new ArrayList<String>();
                if (this.photo1Path != null) {
                    pathList.add(this.photo1Path);
                }
                if (this.photo2Path != null) {
                    pathList.add(this.photo2Path);
                }
                if (this.photo3Path != null) {
                    pathList.add(this.photo3Path);
                }
                Log.v(g.LOG_TAG(), "cnt = " + pathList.size());

                // This dialog is dismissed when the "gas_def_create" response arrives.
                this.waitingDialogFragment.show(getSupportFragmentManager(), "login");

                // The key/value parameters and the photo path list go in separate arguments. This
                // activity is registered as the callback before execute so the result comes back
                // here.
                Api api = new Api(this, g.acc.token, "gas", "gas_def_create", params, null, pathList);
                api.registerApiCallBack(this);
                api.execute();
            });

            // No just closes the dialog, and no request is sent.
            ad.setNegativeButton("Нет", (dialog, arg1) -> { });
            ad.setCancelable(true);
            ad.show();
        });

        this.btnPhoto1 = findViewById(R.id.btnPhoto1);
        this.btnPhoto1.setOnClickListener((View v) -> {
            Intent intent = new Intent(GasDefCurActivity.this, ImageSelectorActivity.class);
            startActivityForResult(intent, REQUEST_PHOTO_1);
        });

        this.btnPhoto2 = findViewById(R.id.btnPhoto2);
        this.btnPhoto2.setOnClickListener((View v) -> {
            Intent intent = new Intent(GasDefCurActivity.this, ImageSelectorActivity.class);
            startActivityForResult(intent, REQUEST_PHOTO_2);
        });

        this.btnPhoto3 = findViewById(R.id.btnPhoto3);
        this.btnPhoto3.setOnClickListener((View v) -> {
            Intent intent = new Intent(GasDefCurActivity.this, ImageSelectorActivity.class);
            startActivityForResult(intent, REQUEST_PHOTO_3);
        });

        this.btnBack = (ImageView) findViewById(R.id.btnBack);
        btnBack.setOnClickListener((View v) -> {
            this.finish();
        });
    }

    /**
     * Three matching blocks, one per request code. Each needs RESULT_OK, non-null data, a "path"
     * extra and a file that exists at that path before it replaces its slot. Otherwise the
     * previous choice and preview stay. The whole file is decoded into a bitmap for the button
     * preview.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == REQUEST_PHOTO_1 && resultCode == RESULT_OK) {
            if (data != null) {
                Bundle extras = data.getExtras();
                if (extras.containsKey("path")) {
                    String path = extras.getString("path");

                    File f = new File(path);
                    if (f.exists()) {
                        this.photo1Path = path;
                        Bitmap bitmap = BitmapFactory.decodeFile(f.getAbsolutePath());
                        this.btnPhoto1.setImageBitmap(bitmap);
                    }
                }
            }
        }
        if (requestCode == REQUEST_PHOTO_2 && resultCode == RESULT_OK) {
            if (data != null) {
                Bundle extras = data.getExtras();
                if (extras.containsKey("path")) {
                    String path = extras.getString("path");

                    File f = new File(path);
                    if (f.exists()) {
                        this.photo2Path = path;
                        Bitmap bitmap = BitmapFactory.decodeFile(f.getAbsolutePath());
                        this.btnPhoto2.setImageBitmap(bitmap);
                    }
                }
            }
        }
        if (requestCode == REQUEST_PHOTO_3 && resultCode == RESULT_OK) {
            if (data != null) {
                Bundle extras = data.getExtras();
                if (extras.containsKey("path")) {
                    String path = extras.getString("path");

                    File f = new File(path);
                    if (f.exists()) {
                        this.photo3Path = path;
                        Bitmap bitmap = BitmapFactory.decodeFile(f.getAbsolutePath());
                        this.btnPhoto3.setImageBitmap(bitmap);
                    }
                }
            }
        }
    }

    /**
     * Dismisses the waiting dialog for every response. Only res 200 with action "gas_def_create"
     * closes the screen, while any other res shows the server's "error" text or a generic message
     * and keeps the form open so it can be sent again. JSON errors are only printed.
     */
    @Override
    public void apiCallBackReturn(JSONObject json) {
        Log.v(g.LOG_TAG(), json.toString());

        if (this.waitingDialogFragment.isAdded()) {
            this.waitingDialogFragment.dismiss();
        }

        try {
            int res = json.getInt("res");
            if (res == 200) {
                if (!json.isNull("action")) {
                    switch (json.getString("action")) {
                        case "gas_def_create":
                            //no progress
                            if (this.waitingDialogFragment.isAdded()) {
                                this.waitingDialogFragment.dismiss();
                            }
                            this.finish();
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
}

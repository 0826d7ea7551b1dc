/*
 * Lets the user load a photo from the camera or the gallery, crop it to a square, save the crop as
 * a JPEG under the app's pictures directory and upload it as the avatar through Api
 * "user"/"set_ava". The is_shot flag stays false until an image has been loaded, and setAva
 * refuses to upload before then. Storage permission is requested on demand, and a grant opens the
 * gallery. setAva finishes the activity right after starting the upload. A successful response
 * stores the returned "ava" in the "personal_data" preferences and reloads the account.
 */
package pro.dalvitec.smart25;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.widget.Button;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.canhub.cropper.CropImageView;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pro.dalvitec.smart25.classes.Api;
import pro.dalvitec.smart25.classes.Globals;

public class CropActivity extends AppCompatActivity implements Api.ApiCallback {
    Globals g = Globals.getInstance();

    /**
     * Request code for the storage permission; onRequestPermissionsResult acts only on this code.
     */
    private static final int REQUEST_EXTERNAL_STORAGE_RESULT = 3;

    /**
     * Used both as the camera permission request code and as the camera activity request code. A
     * camera permission grant does not launch the camera, so the button must be tapped again.
     */
    private static final int START_CAMERA_APP = 4;
    private static final int START_GALLERY_APP = 5;

    Button btnCamera;
    Button btnGallery;
    Button btnCropOk;
    private Uri mImageUri;
    CropImageView cropImageView;
    /**
     * Set to true only when a camera or gallery bitmap has been put into the crop view.
     */
    private boolean is_shot = false;


    /**
     * The layout is set here rather than in onCreate. After recreation the account is reloaded so
     * that g.acc holds the id and token again.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        setContentView(R.layout.activity_crop);
        if (savedInstanceState != null){
            g.acc.getAcc(this);
        }

        initialization();
    }

    public void initialization(){
        btnCamera = findViewById(R.id.btnCamera);
        btnGallery = findViewById(R.id.btnGallery);
        btnCropOk = findViewById(R.id.btnCropOk);
        cropImageView = findViewById(R.id.cropImageView);
        // A fixed 10:10 ratio forces a square crop.
        cropImageView.setAspectRatio(10, 10);
        cropImageView.setFixedAspectRatio(true);
        FloatingActionButton back_crop_menu = findViewById(R.id.back_crop_menu);


        back_crop_menu.setOnClickListener(v->{ finish();});

        btnGallery.setOnClickListener(v -> {
            // Without READ_EXTERNAL_STORAGE the gallery opens only after the permission result
            // handler sees a grant.
            if (ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, REQUEST_EXTERNAL_STORAGE_RESULT);
            } else selectImageGallery();
        });
        btnCamera.setOnClickListener(v -> {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, START_CAMERA_APP);
            } else shot();
        });
        btnCropOk.setOnClickListener(v -> setAva());
    }


    public void selectImageGallery(){
        Intent galleryIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        // The gallery is started only if some app can handle ACTION_PICK; otherwise nothing
        // happens.
        if (galleryIntent.resolveActivity(getPackageManager()) != null) startActivityForResult(galleryIntent, START_GALLERY_APP);
    }

    public void shot(){
        Intent cameraIntent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
        // No output URI is given, so the camera returns its picture as a small bitmap in the
        // "data" extra.
        startActivityForResult(cameraIntent, START_CAMERA_APP);
    }



    public void setAva() {
        if (is_shot){
            // For account id 7 the file is named "7_" followed by the yyyyMMdd_HHmmss timestamp
            // and ".jpg".
            String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
            String path = getExternalFilesDir(Environment.DIRECTORY_PICTURES) + "/" + g.acc.id + "_"
                    + timeStamp + ".jpg";
            Log.v(g.LOG_TAG(),path);
            File file = new File(path);
            FileOutputStream fos = null;
            try {
                fos = new FileOutputStream(file);
                Bitmap avaBitmap = cropImageView.getCroppedImage();
                assert avaBitmap != null;
                // The cropped bitmap is written at full JPEG quality to path, and that path is
                // handed to Api as the file to send.
                avaBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                JSONArray params = new JSONArray();
                Api api = new Api(getApplicationContext(), g.acc.token, "user", "set_ava", params, path, null);
                api.registerApiCallBack(this);
                api.execute();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                try {
                    if (fos != null)
                        fos.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // Finishes whether or not writing or starting the upload succeeded, without waiting
            // for the response.
            finish();
        } else {
            Toast.makeText(this, R.string.not_selected_ava, Toast.LENGTH_SHORT).show();
        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        //фото из камеры
        if (requestCode == START_CAMERA_APP && resultCode == RESULT_OK) {
            // Camera results carry the bitmap in the "data" extra.
            Bitmap myBitmap = (Bitmap) Objects.requireNonNull(data).getExtras().get("data");
            cropImageView.setImageBitmap(myBitmap);
            is_shot = true;
        }
        else if (requestCode == START_GALLERY_APP && resultCode == RESULT_OK){
            // Stores the picked URI and skips loading when the result carries none.
            if ((mImageUri = data.getData()) != null){
                try (InputStream inputStream = getContentResolver().openInputStream(mImageUri)) {
                    Bitmap galleryBitmap = BitmapFactory.decodeStream(inputStream);
                    cropImageView.setImageBitmap(galleryBitmap);
                    is_shot = true;
                } catch (Exception ex) {
                    Toast.makeText(this, ex.getMessage(), Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Handles only the storage request, and only when a result array was delivered.
        if (requestCode == REQUEST_EXTERNAL_STORAGE_RESULT && grantResults.length > 0) {
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                selectImageGallery();
            } else {
                Toast.makeText(this, "Error", Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public void apiCallBackReturn(JSONObject jsonString) {
        // Re-enables the OK button. A res of 400 shows the server's error, 200 saves the avatar
        // and finishes with RESULT_OK, and any other code shows a generic error.
        btnCropOk.setEnabled(true);
        try {
            int res = jsonString.getInt("res");
            if (res == 400) Toast.makeText(getApplicationContext(), jsonString.getString("error"), Toast.LENGTH_SHORT).show();
            else if (res == 200) {
                SharedPreferences sp = getSharedPreferences("personal_data", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = sp.edit();
                // A null "ava" is stored as an empty string.
                editor.putString("ava",        jsonString.isNull("ava")        ? "" : jsonString.getString("ava"));
                editor.apply();
                Toast.makeText(getApplicationContext(), "Сохранено", Toast.LENGTH_SHORT).show();
                // Reloads the account before returning RESULT_OK so the caller sees the updated
                // data.
                g.acc.getAcc(this);
                setResult(RESULT_OK);
                finish();
            } else Toast.makeText(getApplicationContext(), "Ошибка", Toast.LENGTH_SHORT).show();

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

}

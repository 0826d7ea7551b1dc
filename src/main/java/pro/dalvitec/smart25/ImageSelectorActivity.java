/*
 * Lets the user take a camera photo or choose a gallery image, and hands back the path of a JPEG
 * in the app's external Pictures folder. The camera button first creates an empty file and passes
 * it to the capture app as a FileProvider content URI. That file is kept in photoFile and in the
 * saved state, because this activity may be recreated while the camera is in front.
 * onActivityResult accepts the camera file only once it holds bytes, while a gallery image is
 * decoded and re-encoded into a fresh file; both paths end in finishWith.
 */
package pro.dalvitec.smart25;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Takes a photo with the camera or picks one from the gallery, saves it as a JPEG in the app's
 * Pictures folder and finishes with RESULT_OK and the file's "path"; back or a failure gives
 * RESULT_CANCELED.
 */
public class ImageSelectorActivity extends AppCompatActivity {

    /**
     * The two request codes tell onActivityResult which launch is answering.
     */
    static final int REQUEST_CAMERA = 1;
    static final int REQUEST_GALLERY = 2;

    private File photoFile;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_selector);
        // Restores the pending camera file after recreation; without it photoFile would be null
        // when the camera result arrives, and the shot would be ignored.
        if (savedInstanceState != null && savedInstanceState.containsKey("photoFile")) {
            photoFile = new File(savedInstanceState.getString("photoFile"));
        }

        ImageView btnBack = findViewById(R.id.btnBack);
        // Finishes without setResult, so the caller receives RESULT_CANCELED.
        btnBack.setOnClickListener(v -> finish());

        Button btnCamera = findViewById(R.id.btnCamera);
        btnCamera.setOnClickListener(v -> {
            try {
                // Each tap gets a new file, so an earlier shot is not overwritten.
                photoFile = newPhotoFile();
            } catch (IOException e) {
                Toast.makeText(this, "Не удалось создать файл!", Toast.LENGTH_LONG).show();
                return;
            }
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            // FileProvider throws IllegalArgumentException if the file lies outside the paths
            // configured for the provider under this authority.
            Uri uri = FileProvider.getUriForFile(this, getPackageName() + ".provider", photoFile);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
            // Lets the camera app write through the content URI it was given.
            intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            startActivityForResult(intent, REQUEST_CAMERA);
        });

        Button btnGallery = findViewById(R.id.btnGallery);
        btnGallery.setOnClickListener(v -> {
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.setType("image/*");
            startActivityForResult(intent, REQUEST_GALLERY);
        });
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (photoFile != null) {
            outState.putString("photoFile", photoFile.getAbsolutePath());
        }
    }

    private File newPhotoFile() throws IOException {
        File dir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        dir.mkdirs();
        // The prefix looks like "img_yyyyMMdd_HHmmss_"; createTempFile adds a unique part and
        // creates the empty file, so two taps in the same second still get different files.
        String name = "img_" + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date()) + "_";
        return File.createTempFile(name, ".jpg", dir);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled or failed pick returns here and leaves this screen open for another try.
        if (resultCode != RESULT_OK) {
            return;
        }
        try {
            // createTempFile left the file empty, so a length above 0 shows the camera really
            // wrote to it; with an empty file neither branch runs.
            if (requestCode == REQUEST_CAMERA && photoFile != null && photoFile.length() > 0) {
                finishWith(photoFile);
            } else if (requestCode == REQUEST_GALLERY && data != null && data.getData() != null) {
                Bitmap bitmap;
                // The stream is closed before the result is checked; decodeStream returns null for
                // data it cannot decode.
                try (InputStream in = getContentResolver().openInputStream(data.getData())) {
                    bitmap = BitmapFactory.decodeStream(in);
                }
                if (bitmap == null) {
                    Toast.makeText(this, "Не удалось открыть изображение!", Toast.LENGTH_LONG).show();
                    return;
                }
                File file = newPhotoFile();
                try (OutputStream out = new FileOutputStream(file)) {
                    // Re-encodes at JPEG quality 90 whatever format the gallery supplied, so the
                    // caller always receives a JPEG.
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
                }
                finishWith(file);
            }
        } catch (IOException e) {
            Toast.makeText(this, "Не удалось сохранить изображение!", Toast.LENGTH_LONG).show();
        }
    }

    private void finishWith(File file) {
        Intent result = new Intent();
        // Callers read the absolute path from the "path" extra.
        result.putExtra("path", file.getAbsolutePath());
        setResult(RESULT_OK, result);
        finish();
    }
}

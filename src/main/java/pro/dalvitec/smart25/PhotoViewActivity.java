/*
 * Shows a photo from a local file path in a zoomable WebView. When the file is missing and the
 * folder extra is "akt", "gas" or "zav", the view is hidden. The file is then downloaded from the
 * media host to that same path. downloadCallBackReturn shows the view again and loads the file.
 * Any other folder leaves the view hidden.
 */
package pro.dalvitec.smart25;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.io.File;

import pro.dalvitec.smart25.classes.AsyncDownload;
import pro.dalvitec.smart25.classes.Globals;

public class PhotoViewActivity extends AppCompatActivity implements AsyncDownload.DownloadCallback {
    String path;
    String folder;
    Globals g = Globals.getInstance();
    WebView webView;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photo_view);
        path = getIntent().getExtras().getString("path", "");
        folder = getIntent().getExtras().getString("folder", "");

        webView = findViewById(R.id.webView);

        webView.getSettings().setSupportZoom(true);
        webView.getSettings().setBuiltInZoomControls(true);
        webView.setPadding(0, 0, 0, 0);
        webView.setScrollbarFadingEnabled(true);
        webView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setAllowContentAccess(true);
        webView.getSettings().setAllowFileAccess(true);

        Log.v(g.LOG_TAG(), path);
        if (!path.equals("")){

            File f = new File(path);
            if (f.exists()){
                webView.loadUrl("file:///" + path);
            } else {
                webView.setVisibility(View.INVISIBLE);
                // пытаемся скачать с сервера
                if (folder.equals("akt")){
                    // Remote URL is the media host, the folder and the file name after the last
                    // slash. For example, ".../photos/p12.jpg" with folder "akt" becomes
                    // MEDIA_HOST()/akt/p12.jpg. The download is written back to the local path.
                    AsyncDownload asyncDownload = new AsyncDownload(this, g.MEDIA_HOST() + "/" + folder + "/" + path.substring(path.lastIndexOf("/") + 1), path, null);
                    asyncDownload.registerDownloadCallBack(this);
                    asyncDownload.execute();
                }
                if (folder.equals("gas") || folder.equals("zav")){
                    Log.v(g.LOG_TAG(), "url = " + g.MEDIA_HOST() + "/" + folder + "/" + path.substring(path.lastIndexOf("/") + 1));
                    AsyncDownload asyncDownload = new AsyncDownload(this, g.MEDIA_HOST() + "/" + folder + "/" + path.substring(path.lastIndexOf("/") + 1), path, null);
                    asyncDownload.registerDownloadCallBack(this);
                    asyncDownload.execute();
                }
            }
        } else {
            Toast.makeText(this, "Изображение не найдено!", Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void downloadCallBackReturn(String res, Integer view_id, String path) {
        // The view is shown and the file loaded whatever value res carries.
        webView.setVisibility(View.VISIBLE);
        webView.loadUrl("file:///" + path);
    }
}

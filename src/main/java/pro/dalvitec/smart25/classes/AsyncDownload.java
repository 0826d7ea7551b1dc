/*
 * Fetches one URL with OkHttp on the AsyncTask worker thread, writes the body to a ".part" file
 * beside the target, then moves that file onto the target path. doInBackground returns the path or
 * null. onPostExecute then passes the result, with the constructor's URL and view id, to the
 * callback if one has been registered by then.
 */
package pro.dalvitec.smart25.classes;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Downloads one URL into a local file in the background. The callback gets the URL, the view id
 * given to the constructor and the local path, or a null path when the download failed.
 */
public class AsyncDownload extends AsyncTask<String, String, String> {

    public interface DownloadCallback {
        void downloadCallBackReturn(String url, Integer viewId, String path);
    }

    Globals g = Globals.getInstance();

    private final Context mContext;
    private final String url;
    private final String path;
    private final Integer viewId;
    DownloadCallback downloadCallback;

    public AsyncDownload(Context context, String _url, String _path, Integer _viewId) {
        mContext = context;
        url = _url;
        path = _path;
        viewId = _viewId;
    }

    @Override
    protected String doInBackground(String... strings) {
        // A new client per task, with a 10 s connect timeout and a 60 s read timeout.
        OkHttpClient httpClient = new OkHttpClient.Builder()
                .connectTimeout(10, TimeUnit.SECONDS)
                .readTimeout(60, TimeUnit.SECONDS)
                .build();
        Request request = new Request.Builder().url(url).build();
        File target = new File(path);
        // Writing to a side file means the target path only receives the file once the copy has
        // finished; REPLACE_EXISTING overwrites an older copy on both steps.
        File tmp = new File(path + ".part");
        try (Response response = httpClient.newCall(request).execute()) {
            // A non-2xx status is logged with its code and gives a null path; the response is
            // still closed by try-with-resources.
            if (!response.isSuccessful()) {
                Log.v(g.LOG_TAG(), "download " + url + ": " + response.code());
                return null;
            }
            // Creates missing folders; a path with no parent throws here and ends in the catch
            // below.
            Objects.requireNonNull(target.getParentFile()).mkdirs();
            try (InputStream in = Objects.requireNonNull(response.body()).byteStream()) {
                Files.copy(in, tmp.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
            Files.move(tmp.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
            return path;
        } catch (Exception e) {
            e.printStackTrace();
            tmp.delete();
            return null;
        }
    }

    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);
        // With no callback registered the result is dropped, so register before calling execute.
        if (downloadCallback != null) {
            downloadCallback.downloadCallBackReturn(url, viewId, result);
        }
    }

    public void registerDownloadCallBack(DownloadCallback callback) {
        this.downloadCallback = callback;
    }
}

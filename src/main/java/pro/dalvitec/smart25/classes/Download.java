/*
 * Downloads one file from the API host into the public Downloads directory on a background thread.
 * It streams the file to disk and updates a ProgressBar as bytes arrive. doInBackground returns a
 * JSON-like string on success or the exception message on failure. onPostExecute parses that text
 * and passes a JSONObject to the registered callback, substituting res 600 when it does not parse,
 * so registerDownloadCallBack must be called before execute.
 */
package pro.dalvitec.smart25.classes;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.util.Log;
import android.widget.ProgressBar;

import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;
import java.nio.file.Paths;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import okio.Buffer;
import okio.BufferedSink;
import okio.BufferedSource;
import okio.Okio;

import org.json.JSONException;
import org.json.JSONObject;

public class Download extends AsyncTask<String, String, String> {

    public interface DownloadCallback{
        public void downloadCallBackReturn(JSONObject json);
    }

    Globals g = Globals.getInstance();

    private final Context mContext;

    DownloadCallback downloadCallback;

    String token;
    String file_name;
    ProgressBar pb;

    public Download(Context context, String _token, String _file_name, ProgressBar _pb) {
        mContext = context;
        token = _token;
        file_name = _file_name;

        pb = _pb;

    }

    @Override
    protected void onCancelled(String s) {
        super.onCancelled(s);
    }

    @Override
    protected String doInBackground(String... strings) {
        try {

            // The target is resolved through fileInside, and any earlier copy is removed so the
            // download starts from an empty file.
            File f = fileInside(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), file_name);
            if(f.exists()) {
                f.delete();
            }

            // Uses a short connect timeout but ten-minute read and write timeouts, so large files
            // can finish.
            OkHttpClient http_client = new OkHttpClient.Builder()
                    .connectTimeout(10, TimeUnit.SECONDS)
                    .writeTimeout(600, TimeUnit.SECONDS)
                    .readTimeout(600, TimeUnit.SECONDS)
                    .build();

            // The file name is URL-encoded in the filename header but appended raw to the URL
            // path.
            Request request = new Request.Builder()
                    .header("token", token)
                    .header("devicename", g.getDeviceName() + " (API "+ Build.VERSION.SDK_INT + ")")
                    .header("build", "2.5.124")
                    .header("filename", URLEncoder.encode(file_name, "utf-8"))
                    .header("apiversion", String.valueOf(g.API_VERSION()))
                    .url(g.API_HOST() + "/" + file_name)
                    .build();

            try (Response response = http_client.newCall(request).execute()) {
            if (response.isSuccessful()) {

                /**
                 * File download section
                 */
                ResponseBody body = response.body();

                // Progress is computed from the reported content length.
                long contentLength = body.contentLength();
                BufferedSource source = body.source();
                try (BufferedSink sink = Okio.buffer(Okio.sink(f))) {
                Buffer sinkBuffer = sink.buffer();

                pb.setMax(100);
                pb.setProgress(0);

                long totalBytesRead = 0;
                int bufferSize = 8 * 1024;
                // Each read moves up to 8 KiB from the response into the sink's buffer, and emit
                // writes it to the file, so memory stays bounded. read returns -1 at the end of
                // the body.
                for (long bytesRead; (bytesRead = source.read(sinkBuffer, bufferSize)) != -1; ) {
                    sink.emit();
                    totalBytesRead += bytesRead;
                    // Percent of contentLength: 50000 of 200000 bytes gives 25. When the length is
                    // unknown (-1), progress stays 0. Multiplying before dividing keeps the
                    // integer result from truncating to 0.
                    int progress = contentLength > 0 ? (int) ((totalBytesRead * 100) / contentLength) : 0;
                    pb.setProgress(progress,true);
                    Log.v(g.LOG_TAG(),"progress = " + progress + " (" + totalBytesRead + "/ " + contentLength + ")");
                }
                sink.flush();
                sink.close();
                }
                source.close();


                // org.json accepts the unquoted keys, so this parses in onPostExecute; res 100 is
                // this class's success code.
                return "{res: 100, action: 100, path: \"" + file_name + "\"}";

            } else  {
                // A non-2xx response becomes an exception whose message is returned. That message
                // is not JSON, so it reaches the callback as res 600.
                throw new IOException("Unexpected code " + response);
            }
            }

        } catch (Exception e) {
            e.printStackTrace();
            return String.valueOf(e.getMessage());
        }

    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
    }

    @Override
    protected void onPostExecute(String s) {
        Log.v(g.LOG_TAG(),s);
        super.onPostExecute(s);
        JSONObject res_json = null;
        try {
            // s is either the success string or an exception message, and only the success string
            // parses.
            res_json = new JSONObject(s);
            downloadCallback.downloadCallBackReturn(res_json);
        } catch (JSONException ex) {
            try {
                JSONObject res_json_ex = new JSONObject("{res: 600, action: 100}");
                downloadCallback.downloadCallBackReturn(res_json_ex);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            Log.v(g.LOG_TAG(), Objects.requireNonNull(ex.getMessage()));
        }
    }

    public void registerDownloadCallBack(Download.DownloadCallback callback){
        this.downloadCallback = callback;
    }

    /**
     * Rejects names whose canonical path is not strictly under base, for example "../x". The
     * IOException is caught in doInBackground and ends up at the callback as res 600.
     */
    private static File fileInside(File base, String name) throws IOException {
        File f = new File(base, name);
        if (!f.getCanonicalPath().startsWith(base.getCanonicalPath() + File.separator)) {
            throw new IOException("Invalid file name: " + name);
        }
        return f;
    }

}

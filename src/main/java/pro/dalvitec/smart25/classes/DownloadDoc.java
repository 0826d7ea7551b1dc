/*
 * Downloads a contract document from the media host into Downloads/Smart2.5/<contract id> on a
 * background thread. It reports progress on a ProgressBar and the outcome to a registered
 * callback. The constructor creates that folder, doInBackground streams the response into it and
 * returns a JSON-like string or an exception message, and onPostExecute turns that into a
 * JSONObject. When the text does not parse, onPostExecute falls back to res 600. Unlike Download,
 * it does not delete an existing file first; opening the sink truncates it.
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

public class DownloadDoc extends AsyncTask<String, String, String> {

    public interface DownloadCallback{
        public void downloadCallBackReturn(JSONObject json);
    }

    Globals g = Globals.getInstance();

    private final Context mContext;

    DownloadCallback downloadCallback;

    String token;
    String action;
    String module;
    String file_name;
    long contractId;
    ProgressBar pb;

    public DownloadDoc(Context context, String _token, String _module, String _action, String _file_name, long _contreact_id, ProgressBar _pb) {
        mContext = context;
        token = _token;
        module = _module;
        action = _action;
        file_name = _file_name;
        contractId = _contreact_id;

        // The folders are created in the constructor, on the caller's thread, so the target
        // directory is in place before doInBackground writes into it.
        File f = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) + "/Smart2.5");
        if(!f.exists() || !f.isDirectory()) {
            f.mkdirs();
        }
        f = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) + "/Smart2.5/" + _contreact_id);
        if(!f.exists() || !f.isDirectory()) {
            f.mkdirs();
        }

        pb = _pb;

    }

    @Override
    protected void onCancelled(String s) {
        super.onCancelled(s);
    }

    @Override
    protected String doInBackground(String... strings) {
        try {

            OkHttpClient http_client = new OkHttpClient.Builder()
                    .connectTimeout(10, TimeUnit.SECONDS)
                    .writeTimeout(600, TimeUnit.SECONDS)
                    .readTimeout(600, TimeUnit.SECONDS)
                    .build();

            // The URL path carries the contract id and the raw file name, while the filename
            // header carries the URL-encoded form.
            Request request = new Request.Builder()
                    .header("token", token)
                    .header("devicename", g.getDeviceName() + " (API "+ Build.VERSION.SDK_INT + ")")
                    .header("build", "2.5.124")
                    .header("filename", URLEncoder.encode(file_name, "utf-8"))
                    .header("apiversion", String.valueOf(g.API_VERSION()))
                    .url(g.MEDIA_HOST() + "/contract_doc/" + contractId + "/" + file_name)
                    .build();

            // Resolved after the request is built but before it is sent, so an invalid name throws
            // without any network call.
            File target = fileInside(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) + "/Smart2.5/" + contractId), file_name);

            try (Response response = http_client.newCall(request).execute()) {
            if (response.isSuccessful()) {

                /**
                 * File download section
                 */
                ResponseBody body = response.body();

                // Progress is computed from the reported content length.
                long contentLength = body.contentLength();
                BufferedSource source = body.source();
                try (BufferedSink sink = Okio.buffer(Okio.sink(target))) {
                Buffer sinkBuffer = sink.buffer();

                pb.setMax(100);
                pb.setProgress(0);

                long totalBytesRead = 0;
                int bufferSize = 8 * 1024;
                // Each read moves up to 8 KiB into the sink's buffer, and emit writes it to the
                // file. The loop ends when read returns -1.
                for (long bytesRead; (bytesRead = source.read(sinkBuffer, bufferSize)) != -1; ) {
                    sink.emit();
                    totalBytesRead += bytesRead;
                    // 50000 of 200000 bytes gives 25. An unknown length (-1) keeps progress at 0.
                    int progress = contentLength > 0 ? (int) ((totalBytesRead * 100) / contentLength) : 0;
                    pb.setProgress(progress,true);
                    Log.v(g.LOG_TAG(),"progress = " + progress + " (" + totalBytesRead + "/ " + contentLength + ")");
                }
                sink.flush();
                sink.close();
                // Here the source is closed inside the sink's try block, so both are released
                // before the result is built.
                source.close();
                }

                // res 200 is this class's success code, where Download uses 100; org.json accepts
                // the unquoted keys.
                return "{res: 200, action: 100, path: \"" + file_name + "\"}";

            } else  {
                // Non-2xx responses become an exception message, which does not parse as JSON and
                // reaches the callback as res 600.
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
        JSONObject res_json;
        try {
            res_json = new JSONObject(s);
            downloadCallback.downloadCallBackReturn(res_json);
        } catch (JSONException ex) {
            try {
                // Any result that is not JSON, including exception messages, reaches the callback
                // as res 600 with action 100.
                JSONObject res_json_ex = new JSONObject("{res: 600, action: 100}");
                downloadCallback.downloadCallBackReturn(res_json_ex);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            Log.v(g.LOG_TAG(), Objects.requireNonNull(ex.getMessage()));
        }
    }

    public void registerDownloadCallBack(DownloadCallback callback){
        this.downloadCallback = callback;
    }

    /**
     * Rejects names whose canonical path is not strictly under the contract folder, for example
     * "../x". The resulting IOException surfaces as res 600.
     */
    private static File fileInside(File base, String name) throws IOException {
        File f = new File(base, name);
        if (!f.getCanonicalPath().startsWith(base.getCanonicalPath() + File.separator)) {
            throw new IOException("Invalid file name: " + name);
        }
        return f;
    }

}

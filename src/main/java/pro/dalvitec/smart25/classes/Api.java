/*
 * Posts a multipart form to g.API_HOST() on a background thread and hands the reply, parsed as
 * JSON, to one registered callback on the main thread. A caller builds it with token, module,
 * action and key/value params, optionally one file or a list of files sent as JPEG parts,
 * registers the callback, then calls execute. Module, action and token travel as request headers,
 * not form fields. Every failure comes back as a JSON object with res 400 or 600 instead of an
 * exception, so callbacks must check res.
 */
package pro.dalvitec.smart25.classes;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Api extends AsyncTask<String, String, String> {

    public interface ApiCallback {
        void apiCallBackReturn(JSONObject json);
    }
    /**
     * Must be registered before execute; onPostExecute calls it without a null check.
     */
    ApiCallback apiCallback;

    Globals g = Globals.getInstance();

    private final Context mContext;
    String token;
    String module;
    String action;
    /**
     * Each element is an object with key and value; params is read without a null check, so it
     * must be non-null, even if empty.
     */
    JSONArray params;
    String path;
    ArrayList<String> pathArray;

    @Override
    protected void onCancelled(String s) {
        super.onCancelled(s);
    }

    public Api(Context context,
               String token,
               String module,
               String action,
               JSONArray params,
               String path,
               ArrayList<String> pathArray) {
        this.mContext = context;
        this.token = token;
        this.module = module;
        this.action = action;
        this.params = params;
        this.path = path;
        this.pathArray = pathArray;
    }

    @Override
    protected String doInBackground(String... strings) {
        try {
            // A new client per call: 10 s to connect, 60 s each for writing and reading.
            OkHttpClient http_client = new OkHttpClient.Builder()
                    .connectTimeout(10, TimeUnit.SECONDS)
                    .writeTimeout(60, TimeUnit.SECONDS)
                    .readTimeout(60, TimeUnit.SECONDS)
                    .build();
            // Create a MIME multipart builder
            MultipartBody.Builder formBuilder = new MultipartBody.Builder().setType(MultipartBody.FORM);

            for(int i = 0; i < params.length(); i++) {
                Log.v(g.LOG_TAG(), "-");
                // isNull is true for both a missing and a JSON-null value, which are sent as empty
                // strings; a missing key throws and ends in the generic 400 result.
                formBuilder.addFormDataPart(params.getJSONObject(i).getString("key"), params.getJSONObject(i).isNull("value") ? "" : params.getJSONObject(i).getString("value"));
            }

            // Check if a file was specified
            if (this.path != null) {
                // The single file goes under part name file with its path as file name; a missing
                // file returns a 400 result before any network call.
                File file = new File(this.path);
                if (!file.exists()) {
                    // File does not exist
                    return "{\"res\": 400, \"error\": \"файл не найден!\"}";
                }
                // Append the file part to the builder
                formBuilder.addFormDataPart("file", this.path, RequestBody.create(MediaType.parse("image/jpeg"), file));
            }
            if (this.pathArray != null){
                int idx = 0;
                // idx is incremented first, so parts are named file1, file2 and so on; the first
                // missing file aborts the whole request.
                for(String path : this.pathArray){
                    idx++;
                    File file = new File(path);
                    if (file.exists()) {
                        formBuilder.addFormDataPart("file" + idx, path, RequestBody.create(MediaType.parse("image/jpeg"), file));
                    } else {
                        return "{\"res\": 400, \"error\": \"файл не найден!\"}";
                    }
                }
            }
            // Build the request body
            RequestBody formBody = formBuilder.build();
            // Build the request
            Request request = new Request.Builder()
                    .header("module", module)
                    .header("action", action)
                    .header("token", token)
                    .header("build", "2.5.124")
                    .header("code", String.valueOf(124))
                    .header("apiversion", String.valueOf(g.API_VERSION()))
                    .url(g.API_HOST())
                    .post(formBody)
                    .build();
            // Send the request
            Log.v(g.LOG_TAG(), g.API_HOST());
            Response response = http_client.newCall(request).execute();
            // Handle the response
            if (!response.isSuccessful()) {
                response.close();
                throw new IOException("Unexpected code " + response);
            }
            if(response.body() == null) {
                throw new AssertionError();
            }
            // The body is returned as raw text; onPostExecute parses it.
            return Objects.requireNonNull(response.body()).string();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Reached only after an exception above.
        return "{\"res\": 400, \"error\": \"ОШИБКА!\"}";
    }



    @Override
    protected void onCancelled() {
        super.onCancelled();
    }

    @Override
    protected void onPostExecute(String s) {
        Log.v(g.LOG_TAG(), s);
        super.onPostExecute(s);
        try {
            apiCallback.apiCallBackReturn(new JSONObject(s));
        } catch (JSONException ex) {
            try {
                apiCallback.apiCallBackReturn(new JSONObject("{res: 600, action: 100}"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            Log.v(g.LOG_TAG(), Objects.requireNonNull(ex.getMessage()));
        }
    }

    public void registerApiCallBack(ApiCallback callback){
        this.apiCallback = callback;
    }

}

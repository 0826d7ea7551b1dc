/*
 * Shows the signed-in account's short name and a QR code built from a guid fetched from the
 * server. onCreate fills the name label, then getQr opens a waiting dialog and sends an Api
 * request (route "personal", action "get_guid"). Api hands the JSON reply to apiCallBackReturn,
 * which closes the dialog. On res 200 with a guid, setQr renders it as a 512x512 bitmap in ivQr.
 * Any other res is shown as a toast.
 */
package pro.dalvitec.smart25;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pro.dalvitec.smart25.classes.Api;
import pro.dalvitec.smart25.classes.Globals;

public class QrActivity extends AppCompatActivity implements Api.ApiCallback {

    Globals g = Globals.getInstance();
    ImageView btnBack;
    WaitingDialogFragment waitingDialogFragment;
    TextView tvFIO;
    ImageView ivQr;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_qr);

        tvFIO = (TextView) findViewById(R.id.tvFIO);

        tvFIO.setText(g.acc.soname + g.initial(g.acc.names) + g.initial(g.acc.otch));

        ivQr = (ImageView) findViewById(R.id.ivQr);
        // The dialog must exist before getQr runs, because getQr shows it straight away.
        waitingDialogFragment = new WaitingDialogFragment();

        getQr();

        btnBack = (ImageView) findViewById(R.id.btnBack);
        btnBack.setOnClickListener(v -> finish());
    }

    void getQr(){
        waitingDialogFragment.show(getSupportFragmentManager(),"get_guid");
        JSONArray variables = new JSONArray();
        try {
            // The request carries a single key/value pair, so the variables array is never empty;
            // its JSONException catch only logs.
            variables.put(new JSONObject().put("key", "tmp").put("value","value"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String route = "personal";
        String action = "get_guid";
        Api api = new Api(this, g.acc.token, route, action, variables,null, null);
        api.registerApiCallBack(this);
        api.execute();
    }

    void setQr(String guid){
        QRCodeWriter writer = new QRCodeWriter();
        try {
            // If encoding fails with WriterException, the catch only logs, so ivQr keeps whatever
            // image it had.
            BitMatrix bitMatrix = writer.encode(guid, BarcodeFormat.QR_CODE, 512, 512);
            int width = bitMatrix.getWidth();
            int height = bitMatrix.getHeight();
            // RGB_565 is enough because only pure black and white pixels are written, one module
            // bit per pixel.
            Bitmap bmp = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
            for (int x = 0; x < width; x++) {
                for (int y = 0; y < height; y++) {
                    bmp.setPixel(x, y, bitMatrix.get(x, y) ? Color.BLACK : Color.WHITE);
                }
            }
            ivQr.setImageBitmap(bmp);

        } catch (WriterException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void apiCallBackReturn(JSONObject result) {
        Log.v(g.LOG_TAG(), result.toString());
        // The dialog is dismissed only while it is attached; dismissing a fragment that was never
        // added or is already gone would fail.
        if (waitingDialogFragment.isAdded()) {
            waitingDialogFragment.dismiss();
        }
        try {
            int res = result.getInt("res");
            if(res == 200){
                // A 200 reply without a guid does nothing: no QR is drawn and no message is shown.
                if(!result.isNull("guid")) {
                    setQr(result.getString("guid"));
                }
            } else {
                // Uses the server's "error" text when it is present, otherwise the fixed fallback
                // message.
                Toast.makeText(this,(!result.isNull("error"))?result.getString("error"):"Ошибка!",Toast.LENGTH_SHORT).show();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}

/*
 * Shows one room's header from the local Room record and asks the server for the room's details.
 * The room id comes from the saved state or the intent; getRoomInfo fills the header, shows a
 * waiting dialog and sends a "room/get_room_info" request carrying the room id and the account
 * token. apiCallBackReturn closes the dialog, clears the work list when a successful reply for
 * that action carries works, and otherwise shows the server's error or a generic one. ClearClick
 * confirms, sends "work/clear_work" for one work, and on success reloads the room and raises
 * g.needUpdate.
 */
package pro.dalvitec.smart25;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pro.dalvitec.smart25.classes.Api;
import pro.dalvitec.smart25.classes.Globals;
import pro.dalvitec.smart25.classes.Room;

public class ProrabRoomDetailsActivity_ extends AppCompatActivity implements Api.ApiCallback, SwipeRefreshLayout.OnRefreshListener{

    Globals g = Globals.getInstance();

    SwipeRefreshLayout swipeRefreshLayout;
    TextView tvSection, tvKorpus, tvWorks;
    LinearLayout llWorks;
    ImageView btnBack, btnDraw;
    /**
     * Stays 0 until onCreate reads it, and 0 is treated as missing.
     */
    long roomId;

    Room curRoom = new Room(this);

    WaitingDialogFragment waitingDialogFragment = new WaitingDialogFragment();

    @Override
    protected void onSaveInstanceState(Bundle save){
        super.onSaveInstanceState(save);
        save.putLong("roomId", roomId);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_prorab_room_details);

        if(savedInstanceState!=null){
            roomId=savedInstanceState.getLong("roomId", 0);
        }else {
            Bundle arg = getIntent().getExtras();
            roomId = arg.getLong("roomId", 0);
        }

        // The return stops onCreate before any view lookups or the request when the room cannot be
        // loaded.
        if((roomId==0)||(!curRoom.getById(roomId))){
            Toast.makeText(this, "Помещение не найдено!", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        tvSection = findViewById(R.id.tvSection);
        tvKorpus = findViewById(R.id.tvKorpus);
        tvWorks = findViewById(R.id.tvWorks);
        llWorks = findViewById(R.id.llWorks);

        swipeRefreshLayout = findViewById(R.id.swipeRefreshLayout);
        swipeRefreshLayout.setOnRefreshListener(this);

        btnBack = findViewById(R.id.btnBack);
        btnBack.setOnClickListener(l -> finish());

        btnDraw = findViewById(R.id.btnDraw);
        btnDraw.setOnClickListener(l -> {
            Intent intent = new Intent(this, ProrabCeilingActivity.class);
            intent.putExtra("roomId", curRoom.id);
            startActivity(intent);
        });

        getRoomInfo();
    }

    void getRoomInfo(){
        tvKorpus.setText(Html.fromHtml(curRoom.constructionCaption+", "+curRoom.korpusCaption+", Секция № "+curRoom.sectionNumber+"<br> Этаж "+curRoom.floorNumber+", кв. "+curRoom.kvNumber, Html.FROM_HTML_MODE_LEGACY));
        tvSection.setText(curRoom.typCaption+" "+curRoom.number+" ["+g.doubleToString(curRoom.area)+" м.кв.]");

        // Parameters go as an array of key/value objects; a JSONException is only printed, so the
        // request is still sent.
        JSONArray params = new JSONArray();

        try{
            params.put(new JSONObject().put("key", "room_id").put("value", curRoom.id));
        }catch (JSONException e){
            e.printStackTrace();
        }

        // Shown before the request and dismissed only in the callback.
        waitingDialogFragment.show(getSupportFragmentManager(), "get_room_info");

        Api api = new Api(this, g.acc.token, "room", "get_room_info", params, null, null);
        api.registerApiCallBack(this);
        api.execute();
    }

    @Override
    public void apiCallBackReturn(JSONObject json) {
        Log.v(g.LOG_TAG(), json.toString());

        if(waitingDialogFragment.isAdded()){
            waitingDialogFragment.dismiss();
        }

        try {
            // A reply without res throws here; the catch only prints it, so the user sees nothing
            // beyond the closed dialog.
            int res = json.getInt("res");
            if (res == 200) {
                if(!json.isNull("action")){
                    if(json.getString("action").equals("get_room_info")){
                        if(!json.isNull("works")){
                            // Only the clearing of the list depends on "works"; a reply whose
                            // action differs or is null changes nothing.
                            llWorks.removeAllViews();
                        }
                    }
                }
            } else {
                // Uses the server's error text when present, otherwise a generic message.
                Toast.makeText(this, (!json.isNull("error")) ? json.getString("error") : "Ошибка!", Toast.LENGTH_SHORT).show();
            }
        }catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onRefresh() {
        // The spinner stops at once; progress is shown by the waiting dialog that getRoomInfo
        // opens instead.
        swipeRefreshLayout.setRefreshing(false);

        getRoomInfo();
    }

    /**
     * Handles both the confirmation click and the reply to its own clear_work request, so the
     * reply comes back to this listener rather than to the activity.
     */
    private class ClearClick implements View.OnClickListener, Api.ApiCallback{
        long workId;
        Context mContext;
        public ClearClick(long workId, Context mContext){
            this.workId = workId;
            this.mContext  = mContext;
        }
        @Override
        public void onClick(View v) {
            AlertDialog.Builder ad = new AlertDialog.Builder(mContext);
            ad.setTitle("Отменить работу?");
            ad.setPositiveButton("Да", (arg0, arg1) -> {
                JSONArray params = new JSONArray();

                try{
                    params.put(new JSONObject().put("key", "work_id").put("value", workId));
                }catch (JSONException e){
                    e.printStackTrace();
                }

                // The dialog reuses the get_room_info tag; only one waiting dialog is shown at a
                // time.
                waitingDialogFragment.show(getSupportFragmentManager(), "get_room_info");

                Api api = new Api(mContext, g.acc.token, "work", "clear_work", params, null, null);
                api.registerApiCallBack(this);
                api.execute();
            });

            ad.setNegativeButton("Нет", (arg0, arg1) -> {});

            ad.setCancelable(true);
            ad.show();
        }
        @Override
        public void apiCallBackReturn(JSONObject json) {
            Log.v(g.LOG_TAG(), json.toString());

            if(waitingDialogFragment.isAdded()){
                waitingDialogFragment.dismiss();
            }

            try {
                int res = json.getInt("res");
                if (res == 200) {
                    if(!json.isNull("action")){
                        if(json.getString("action").equals("clear_work")){
                            Toast.makeText(mContext, "Работа отменена!", Toast.LENGTH_SHORT).show();
                            // After a successful cancel the room is requested again and the shared
                            // needUpdate flag in Globals is set.
                            getRoomInfo();
                            g.needUpdate=true;
                        }
                    }
                } else {
                    Toast.makeText(mContext, (!json.isNull("error")) ? json.getString("error") : "Ошибка!", Toast.LENGTH_SHORT).show();
                }
            }catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
}

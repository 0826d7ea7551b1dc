/*
 * Main menu screen: each tile it looks up either opens another screen and finishes this menu, or
 * shuts the app down. onCreate wires the tiles in one pass and reads the account held by the
 * shared Globals. The contest, industry and payout tiles get a listener only when the account's
 * roles contain 50; otherwise they are hidden. Shutting down closes the whole task and then sends
 * Smart25Service a start request that carries the "Smart25Stop" extra. The exit tile first asks
 * for confirmation and, on yes, wipes the local database and the stored account before doing the
 * same.
 */
package pro.dalvitec.smart25;

import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import pro.dalvitec.smart25.classes.Globals;
import pro.dalvitec.smart25.data.DbHelper;
import pro.dalvitec.smart25.service.Smart25Service;

public class MenuActivity extends AppCompatActivity {
    /**
     * Shared singleton whose acc field supplies the roles read below and the account cleared on
     * exit.
     */
    Globals g = Globals.getInstance();

    LinearLayout btnAds, btnRef;
    LinearLayout btnKs, btnContest, btnDelivery;
    LinearLayout btnGas, btnIndustry, btnQr;
    LinearLayout btnUpdateApp, btnClearDB, btnCloseApp, btnPayOut, btnExit;
    LinearLayout btnProfile;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_menu);

        // acc and its roles must be non-null by now, because they are dereferenced here and in
        // each role check below.
        Log.v(g.LOG_TAG(), g.acc.roles.toString());

        btnAds = (LinearLayout) findViewById(R.id.btnAds);
        btnAds.setOnClickListener(view -> {
            Intent intent = new Intent(MenuActivity.this, AdsJournalActivity.class);
            startActivity(intent);
            // Finishing after navigation takes the menu off the back stack, so the opened screen
            // replaces it instead of sitting on top of it; every navigating tile below repeats
            // this.
            MenuActivity.this.finish();
        });

        btnRef = (LinearLayout) findViewById(R.id.btnRef);
        btnRef.setOnClickListener(view -> {
            Intent intent = new Intent(MenuActivity.this, RefActivity.class);
            startActivity(intent);
            MenuActivity.this.finish();
        });


        btnKs = (LinearLayout) findViewById(R.id.btnKs);
        btnKs.setOnClickListener(view -> {
            Intent intent = new Intent(MenuActivity.this, KsActivity.class);
            startActivity(intent);
            MenuActivity.this.finish();
        });

        btnCloseApp = (LinearLayout) findViewById(R.id.btnCloseApp);
        btnCloseApp.setOnClickListener(view -> {
            // finishAffinity closes this activity and every activity below it in the task. The
            // service is then started with the stop extra, which is how the shutdown request
            // reaches it. ContextCompat calls startForegroundService on newer platforms and
            // startService on older ones.
            MenuActivity.this.finishAffinity();
            Intent serviceIntent = new Intent(MenuActivity.this, Smart25Service.class);
            // The key and value are the same as in the exit path below, and both must match
            // whatever the service reads.
            serviceIntent.putExtra("inputExtra", "Smart25Stop");
            ContextCompat.startForegroundService(MenuActivity.this, serviceIntent);
        });

        btnContest = (LinearLayout) findViewById(R.id.btnContest);
        // Without role 50 the tile gets no listener and is set to GONE, so it takes no space in
        // the layout rather than leaving a blank gap.
        if(g.acc.roles.contains(50)) {
            btnContest.setOnClickListener(view -> {
                Intent intent = new Intent(MenuActivity.this, ContestActivity.class);
                startActivity(intent);
                MenuActivity.this.finish();
            });
        }else{
            btnContest.setVisibility(View.GONE);
        }

        btnGas = (LinearLayout) findViewById(R.id.btnGas);
        btnGas.setOnClickListener(view -> {
            Intent intent = new Intent(MenuActivity.this, GasActivity.class);
            startActivity(intent);
            MenuActivity.this.finish();
        });

        btnDelivery = (LinearLayout) findViewById(R.id.btnDelivery);
        btnDelivery.setOnClickListener(view -> {
            Intent intent = new Intent(MenuActivity.this, DeliveryActivity.class);
            startActivity(intent);
            MenuActivity.this.finish();
        });

        btnExit = (LinearLayout) findViewById(R.id.btnExit);
        btnExit.setOnClickListener(view -> {
            AlertDialog.Builder ad;
            ad = new AlertDialog.Builder(MenuActivity.this);
            ad.setTitle("Удалить данные аккаунта и выйти?");
            ad.setPositiveButton("Да", (dialog, arg1) -> {
                // A fresh helper opens a writable handle only for clearDb, and both the handle and
                // the helper are closed right after.
                DbHelper dbHelper = new DbHelper(MenuActivity.this);
                SQLiteDatabase db = dbHelper.getWritableDatabase();
                dbHelper.clearDb(db);
                db.close();
                dbHelper.close();

                // The stored account is cleared after the database. The task is then closed and
                // the service is told to stop, exactly as the close-app tile does.
                g.acc.clearAcc(MenuActivity.this);
                MenuActivity.this.finishAffinity();
                Intent serviceIntent = new Intent(MenuActivity.this, Smart25Service.class);
                serviceIntent.putExtra("inputExtra", "Smart25Stop");
                ContextCompat.startForegroundService(MenuActivity.this, serviceIntent);
            });

            // Choosing No only dismisses the dialog, and setCancelable lets back or an outside tap
            // dismiss it too.
            ad.setNegativeButton("Нет", (dialog, arg1) -> {

            });
            ad.setCancelable(true);
            ad.show();
        });

        btnIndustry = (LinearLayout) findViewById(R.id.btnIndustry);
        // Uses the same role-50 gate as the contest tile.
        if(g.acc.roles.contains(50)) {
            btnIndustry.setOnClickListener(view -> {
                Intent intent = new Intent(MenuActivity.this, IndustryActivity.class);
                startActivity(intent);
                MenuActivity.this.finish();
            });
        }else{
            btnIndustry.setVisibility(View.GONE);
        }

        btnQr = (LinearLayout) findViewById(R.id.btnQr);
        btnQr.setOnClickListener(view -> {
            Intent intent = new Intent(MenuActivity.this, QrActivity.class);
            startActivity(intent);
            MenuActivity.this.finish();
        });

        btnPayOut = (LinearLayout) findViewById(R.id.btnPayOut);
        // The payout list is gated by role 50 as well; PayoutActivity is reachable only from here.
        if(g.acc.roles.contains(50)) {
            btnPayOut.setOnClickListener(view -> {
                Intent intent = new Intent(MenuActivity.this, PayoutActivity.class);
                startActivity(intent);
                MenuActivity.this.finish();
            });
        }
        else{
            btnPayOut.setVisibility(View.GONE);
        }
        btnProfile = (LinearLayout) findViewById(R.id.btnProfile);
        btnProfile.setOnClickListener(view -> {
            // The menu is finished here too, so backing out of the profile does not return to this
            // menu.
            Intent intent = new Intent(MenuActivity.this, MenuProfile.class);
            startActivity(intent);
            MenuActivity.this.finish();
        });
        btnUpdateApp = (LinearLayout) findViewById(R.id.btnUpdateApp);
        btnUpdateApp.setOnClickListener(view -> {
            // The update screen replaces the menu in the same way as the other tiles.
            Intent intent = new Intent(MenuActivity.this, UpdateAppActivity.class);
            startActivity(intent);
            MenuActivity.this.finish();
        });
    }


}

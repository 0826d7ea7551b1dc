/*
 * Lets the user pick a recipient from the shared g.personalList: fillPersonal adds one button per
 * person, and PersonalClick asks for confirmation, then returns that person's id under the "id"
 * extra with RESULT_OK and closes the screen.
 */
package pro.dalvitec.smart25;

import static android.util.TypedValue.COMPLEX_UNIT_SP;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import pro.dalvitec.smart25.classes.Globals;

public class SelectPersonalActivity extends AppCompatActivity {
    Globals g = Globals.getInstance();

    ImageView btnBack;
    LinearLayout llPersonal;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_personal_select);

        btnBack = findViewById(R.id.btnBack);
        btnBack.setOnClickListener((v) -> {
            finish();
        });

        llPersonal = findViewById(R.id.llPersonal);

        fillPersonal();
    }

    /**
     * Holds one person's id and display name; only the Yes button ends the activity, while No or
     * cancelling leaves the list open.
     */
    private class PersonalClick implements View.OnClickListener {
        Context mContext;
        int id;
        String fio;

        public PersonalClick(Context context, int id, String fio) {
            super();
            this.mContext = context;
            this.id = id;
            this.fio = fio;
        }

        @Override
        public void onClick(View v) {
            AlertDialog.Builder ad = new AlertDialog.Builder(mContext);
            ad.setTitle("Получатель - " + fio + "?"); // заголовок
            ad.setPositiveButton("Да", (dialog, arg1) -> {

                Intent intent = new Intent();
                intent.putExtra("id", id);
                setResult(Activity.RESULT_OK, intent);
                finish();

            });
            ad.setNegativeButton("Нет", (dialog, arg1) -> {

            });
            ad.setCancelable(true);
            ad.show();
        }
    }

    private void fillPersonal(){
        // Clearing first keeps a repeated call from duplicating buttons.
        llPersonal.removeAllViews();

        for(Globals.Person p : g.personalList){
            Button btn = new Button(this);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            btn.setLayoutParams(lp);
            // The margin is set on lp after setLayoutParams; it still applies because the button
            // holds that same params object.
            lp.bottomMargin = (int) g.convertDpToPx(this, 10);
            btn.setTextSize(COMPLEX_UNIT_SP, 13);
            btn.setBackground(getResources().getDrawable(R.drawable.asphalt_btn, getTheme()));
            btn.setTextColor(getResources().getColor(R.color.white, getTheme()));
            // The button label and the confirmation title both use soname followed by names,
            // separated by a space.
            btn.setText((p.soname + " " + p.names).toString());
            btn.setOnClickListener(new PersonalClick(this, p.id, p.soname + " " + p.names));
            llPersonal.addView(btn);
        }
    }
}

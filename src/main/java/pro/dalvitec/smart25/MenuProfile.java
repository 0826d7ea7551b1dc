/*
 * Profile submenu that reloads the shared account and then shows buttons whose visibility depends
 * on role 50. Clicks on the registered buttons go through one onClick switch: the add-user button
 * opens the new-user screen, and the log-out button finishes this screen.
 */
package pro.dalvitec.smart25;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;

import pro.dalvitec.smart25.classes.Globals;

public class MenuProfile extends AppCompatActivity implements View.OnClickListener {
    Globals g = Globals.getInstance();
    Button btn_user_management;

    Button btn_add_user;

    Button btnLogOut;
    Button btnInfo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_menu_profile);
        // The account is reloaded before initialization because the visibility checks there read
        // g.acc.roles.
        g.acc.getAcc(MenuProfile.this);
        initialization();
    }

    public void initialization() {
        btn_user_management = findViewById(R.id.btn_user_management);
        btn_add_user = findViewById(R.id.btn_add_user);
        btnLogOut = findViewById(R.id.btnLogOut);
        btnInfo = findViewById(R.id.btnInfo);

        // btn_add_user, btnLogOut and btnInfo are registered with this listener.
        btn_add_user.setOnClickListener(this);
        btnLogOut.setOnClickListener(this);
        btnInfo.setOnClickListener(this);

        // Both management buttons share the role-50 test and are GONE without it.
        btn_user_management.setVisibility(g.acc.roles.contains(50) ? View.VISIBLE : View.GONE);
        btn_add_user.setVisibility(g.acc.roles.contains(50) ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_add_user:
                Intent intent = new Intent(MenuProfile.this, NewPersonalActivity.class);
                // Unlike MenuActivity, this screen stays open under the new-user screen.
                startActivity(intent);
                break;
            case R.id.btnLogOut:
                // Log out only finishes this screen and does not clear the stored account.
                MenuProfile.this.finish();
                break;
            case R.id.btnInfo:
                break;
        }
    }
}

/*
 * Inflates the new-user layout; it reads no extras and keeps no state of its own.
 */
package pro.dalvitec.smart25;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

public class NewPersonalActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_personal);
    }
}

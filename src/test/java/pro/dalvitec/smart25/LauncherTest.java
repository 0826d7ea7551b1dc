/*
 * Checks that the app's launcher entry resolves to the home screen. It then starts that screen
 * from the same intent and checks that its foreman data block and sync label are laid out.
 */
package pro.dalvitec.smart25;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {

    @Test
    public void launcherActivityInflatesItsViews() throws Exception {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        // setPackage limits the query to this app's own activities, and get(0) takes the first
        // match, which must be the home screen.
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(main, 0).get(0);
        assertEquals(HomeActivity.class.getName(), info.activityInfo.name);

        Activity activity = Robolectric.buildActivity(HomeActivity.class, main).setup().get();
        assertNotNull(activity.findViewById(R.id.llProrabData));
        assertNotNull(activity.findViewById(R.id.tvSync));
    }
}

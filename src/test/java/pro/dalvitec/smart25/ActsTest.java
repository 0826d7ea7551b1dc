package pro.dalvitec.smart25;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ActsTest {

    AppHarness h;

    @Before
    public void setUp() throws Exception {
        h = new AppHarness();
    }

    @After
    public void tearDown() {
        h.close();
    }

    /** Home as the foreman, then the section bar of (section, contract). */
    private SectionActivity openSection(long sectionId, long contractId) {
        HomeActivity home = h.signIn("foreman-token").startHome();
        h.sync();
        LinearLayout bars = home.findViewById(R.id.llSections);
        for (int i = 0; i < bars.getChildCount(); i++) {
            bars.getChildAt(i).performClick();
            Intent started = shadowOf(h.app).peekNextStartedActivity();
            if (started.getLongExtra("sectionId", 0) == sectionId && started.getLongExtra("contractId", 0) == contractId) {
                return h.next(SectionActivity.class);
            }
            shadowOf(h.app).getNextStartedActivity();
        }
        fail("no section bar " + sectionId + "/" + contractId);
        return null;
    }

    private SectionAktActivity openAkts(long sectionId, long contractId) {
        openSection(sectionId, contractId).findViewById(R.id.btnAkt).performClick();
        SectionAktActivity akts = h.next(SectionAktActivity.class);
        h.waitFor(() -> ((LinearLayout) akts.findViewById(R.id.llAkt)).getChildCount() > 0, 10000);
        return akts;
    }

    @Test
    public void actListShowsTheSectionsActsAndKsState() {
        SectionAktActivity akts = openAkts(1, 1);
        String t = AppHarness.texts(akts.findViewById(R.id.llAkt));
        System.out.println("TEXTS:\n" + t);
        assertTrue(t.contains("Акт № 1"));
        assertFalse(t.contains("Акт № 2"));
    }
}

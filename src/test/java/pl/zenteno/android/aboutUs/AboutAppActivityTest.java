/*
 * Opens AboutAppActivity and checks its description text, its version name 1.0 and code 1, and
 * that tapping the privacy link starts RodoActivity.
 */
package pl.zenteno.android.aboutUs;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.TextView;

import com.jaltevik.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import pl.obsalix.rodo.RodoActivity;

@RunWith(RobolectricTestRunner.class)
public class AboutAppActivityTest {

    @Test
    public void showsTheAppsNameAndVersionAndOpensConsentForPrivacy() {
        AboutAppActivity about = Robolectric.buildActivity(AboutAppActivity.class).setup().get();
        // Idles the main looper so any text posted after setup is in place before it is read.
        shadowOf(getMainLooper()).idle();
        String text = ((TextView) about.findViewById(R.id.about_app)).getText().toString();
        // The text doubles as the failure message, so a mismatch shows what the view held.
        assertTrue(text, text.startsWith("Rozkład jazdy to rozkłady"));
        assertEquals("1.0", ((TextView) about.findViewById(R.id.app_version_name_value)).getText().toString());
        assertEquals("1", ((TextView) about.findViewById(R.id.app_version_code_value)).getText().toString());

        about.findViewById(R.id.privacy_link).performClick();
        assertEquals(RodoActivity.class.getName(), shadowOf(about).getNextStartedActivity().getComponent().getClassName());
    }
}

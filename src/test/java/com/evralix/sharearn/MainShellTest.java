/*
 * Tests the app shell without a stub server. MainActivity opens on the checked news tab with a
 * single fragment in main_content, and the splash screen, unable to reach a server, toasts the
 * server error, starts nothing and keeps running.
 */
package com.evralix.sharearn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.ViewGroup;
import android.widget.RadioButton;

import com.evralix.sharearn.activity.MainActivity;
import com.evralix.sharearn.activity.SplashScreenActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainShellTest {

    @Test
    public void mainOpensOnTheNewsTabWithItsFragment() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Waits until the news fragment's view pager exists before checking the tab.
        TestSupport.idleUntil(() -> main.findViewById(R.id.vp_content_earning) != null);

        assertTrue(((RadioButton) main.findViewById(R.id.rb_main_news)).isChecked());
        ViewGroup content = (ViewGroup) main.findViewById(R.id.main_content);
        assertEquals(1, content.getChildCount());
        assertNotNull(content.findViewById(R.id.vp_content_earning));
    }

    @Test
    public void splashWithNoServerToastsTheServerErrorAndStays() {
        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();

        assertTrue(TestSupport.idleUntil(() -> ShadowToast.getLatestToast() != null));
        assertEquals(splash.getString(R.string.error_network_server_error), ShadowToast.getTextOfLatestToast());
        // The condition never holds, so this idles for the whole wait, giving any delayed
        // navigation time to happen before the checks below.
        TestSupport.idleUntil(() -> false);
        assertNull(shadowOf(splash).getNextStartedActivity());
        assertFalse(splash.isFinishing());
    }
}

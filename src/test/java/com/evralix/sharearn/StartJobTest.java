/*
 * Checks the splash flow against StubServer. The splash's config reply fills MyConfig's
 * categories, and MainActivity opens once 3 s have passed on the looper's clock. A splash resumed
 * twice still launches only once, and a splash left with back launches nothing. The last test
 * checks that the news tab builds one header tab per category. setUp empties the category list of
 * the shared MyConfig, so waiting for a non-empty list means this test's config has arrived.
 */
package com.evralix.sharearn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evralix.sharearn.activity.MainActivity;
import com.evralix.sharearn.activity.SplashScreenActivity;
import com.evralix.sharearn.model.TaskCategory;
import com.evralix.stubserver.StubServer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

// The splash times its 3 s with System.currentTimeMillis(): instrumenting it puts that on the looper's clock.
@Config(instrumentedPackages = "com.evralix.sharearn.activity.SplashScreenActivity")
@RunWith(RobolectricTestRunner.class)
public class StartJobTest {

    // the categories seeded in stubs/data.json
    private static final List<String> CATEGORIES = Arrays.asList("推荐", "搞笑", "生活", "美食", "旅行", "科技");

    @Before
    public void setUp() throws Exception {
        // MyConfig is a singleton that outlives a test: start each one without categories
        MyConfig.getInstance().updateConfig(new JSONObject("{\"category_list\":[]}"));
        StubServer.start();
    }

    @After
    public void tearDown() {
        StubServer.stop();
    }

    private SplashScreenActivity splashWithConfig() {
        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        // Returns once the categories are filled; the 3 s launch timer is still pending at that
        // point.
        assertTrue(TestSupport.idleUntil(() -> !MyConfig.getInstance().getTaskCategories().isEmpty()));
        return splash;
    }

    @Test
    public void splashAppliesTheConfigAndOpensMainAfterThreeSeconds() {
        SplashScreenActivity splash = splashWithConfig();
        List<String> names = new ArrayList<>();
        for (TaskCategory category : MyConfig.getInstance().getTaskCategories()) names.add(category.getmName());
        assertEquals(CATEGORIES, names);

        // Splitting 3000 ms into 2900 and 100 pins the launch to the 3 s mark: at 2900 ms no
        // intent may be queued yet.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2900));
        assertNull(shadowOf(splash).getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }

    /** Runs the main looper for a second of real time: both config replies come in, no launch is due yet. */
    private static void letRepliesIn() {
        // Uses the real clock, not the looper's, so the server's replies have time to arrive while
        // idleUntil keeps the looper running. Its result is ignored because reaching the deadline
        // is all that matters.
        long end = System.currentTimeMillis() + 1000;
        TestSupport.idleUntil(() -> System.currentTimeMillis() > end);
    }

    @Test
    public void aSplashResumedTwiceOpensMainOnceAndOneLeftWithBackOpensNothing() {
        ActivityController<SplashScreenActivity> twice = Robolectric.buildActivity(SplashScreenActivity.class).setup();
        // Pause then resume runs onResume a second time; the two assertions below then require
        // exactly one MainActivity intent.
        twice.pause().resume();
        letRepliesIn();
        // 3000 ms of looper time covers the wait after the replies, and a second launch would show
        // up as another queued intent.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
        Intent next = shadowOf(twice.get()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertNull(shadowOf(twice.get()).getNextStartedActivity());

        ActivityController<SplashScreenActivity> left = Robolectric.buildActivity(SplashScreenActivity.class).setup();
        letRepliesIn();
        // Back is pressed before the 3 s are up and the activity is then destroyed; the pending
        // launch must not happen after that.
        left.get().onBackPressed();
        left.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
        assertNull(shadowOf(left.get()).getNextStartedActivity());
    }

    @Test
    public void newsTabShowsOneHeaderTabPerCategory() {
        splashWithConfig();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Result ignored: if the header never appears, header below is null and the loop throws
        // NullPointerException.
        TestSupport.idleUntil(() -> main.findViewById(R.id.ll_header_earning) != null);

        ViewGroup header = main.findViewById(R.id.ll_header_earning);
        List<String> tabs = new ArrayList<>();
        for (int i = 0; i < header.getChildCount(); i++) {
            // Each header child holds its label in tv_head_item, and the list must match the
            // config's category order exactly.
            tabs.add(((TextView) header.getChildAt(i).findViewById(R.id.tv_head_item)).getText().toString());
        }
        assertEquals(CATEGORIES, tabs);
    }
}

/*
 * Walks the app from the splash to MainActivity by building each activity that the current one
 * starts, using the intent it started. It then waits until the task grid has rows before reading
 * the window. StubServer runs for the whole walk and is stopped in finally even when a step
 * throws.
 */
package com.evralix.sharearn;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evralix.sharearn.activity.MainActivity;
import com.evralix.sharearn.activity.SplashScreenActivity;
import com.evralix.stubserver.StubServer;
import com.handmark.pulltorefresh.library.PullToRefreshGridView;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The README's start command: runs the app in Robolectric against the stand-in servers, from the splash screen to
 * MainActivity, prints the texts on the screen and writes a picture of the window to target/start-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        StubServer.start();
        try {
            Activity activity = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
            // On each pass the loop waits for the current activity to start another one, then
            // builds that activity from the exact intent so its extras arrive. The loop ends only
            // once a MainActivity has been built.
            while (!(activity instanceof MainActivity)) {
                Activity current = activity;
                // the splash waits at least 3 s after its config request: let the clock run while waiting
                TestSupport.idleUntil(() -> {
                    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                    // peek leaves the intent queued so that getNextStartedActivity below can take
                    // it.
                    return shadowOf(current).peekNextStartedActivity() != null;
                });
                Intent next = shadowOf(current).getNextStartedActivity();
                activity = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
            }
            Activity main = activity;
            // The result of idleUntil is ignored here, so if the grid never fills, the screen is
            // still printed and drawn.
            TestSupport.idleUntil(() -> {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                PullToRefreshGridView grid = main.findViewById(R.id.ptr_task_content);
                return grid != null && grid.getRefreshableView().getCount() > 0;
            });
            View decor = main.getWindow().getDecorView();
            printTexts(decor);
            // With NATIVE graphics mode, draw renders real pixels, and the bitmap takes the decor
            // view's laid-out size.
            Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
            decor.draw(new Canvas(bitmap));
            File png = new File(System.getProperty("user.dir"), "target/start-screen.png");
            // mkdirs creates target when it is absent; its result is not checked.
            png.getParentFile().mkdirs();
            try (FileOutputStream out = new FileOutputStream(png)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Screen written to " + png);
        } finally {
            StubServer.stop();
        }
    }

    private static void printTexts(View view) {
        // A view that is not VISIBLE is skipped along with its whole subtree.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            // Depth-first in child order, so a parent's text prints before the texts of its
            // children.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) printTexts(((ViewGroup) view).getChildAt(i));
        }
    }
}

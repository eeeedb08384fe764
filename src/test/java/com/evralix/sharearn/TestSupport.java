/*
 * Lets tests wait for work finished off the main thread: each round runs every task queued on
 * Robolectric's main looper and then checks the condition.
 */
package com.evralix.sharearn;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.function.BooleanSupplier;

/** Runs the main looper until a condition holds: Volley delivers its replies there. */
public final class TestSupport {

    private TestSupport() {
    }

    public static boolean idleUntil(BooleanSupplier condition) {
        // The limit is ten seconds; false means time ran out or the thread was interrupted, and
        // the interrupt flag is set again before returning.
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
        return false;
    }
}

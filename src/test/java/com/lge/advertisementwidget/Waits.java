package com.lge.advertisementwidget;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.concurrent.Callable;

/**
 * Waits for work the app does on its own threads (AsyncTasks, downloads), running the main
 * looper meanwhile so that their results are delivered.
 */
public final class Waits {

    private Waits() {
    }

    /**
     * Polls every 50 ms for up to 20000 ms (20 s), idling the main looper before each check on the
     * test thread. If the deadline passes, the test fails with the given description.
     */
    public static void until(String what, Callable<Boolean> condition) throws Exception {
        long deadline = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(50);
        }
        fail("timed out waiting for " + what);
    }
}

package org.zenvovel.iqtests;

import android.os.Looper;

import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Shared by the tests: QBook's static state is reset per test; network tasks are awaited. */
final class TestSupport {
    private TestSupport() {}

    /** Forgets the loaded groups, so the next screen loads them again from the assets. */
    static void resetApp() {
        QBook.testGroups = null;
        QBook.groupTestIds.clear();
        QBook.interstitialAd = null;
        QBook.userInfoAsked = false;
        QBook.userInfoSubmitted = false;
    }

    /** Runs the main looper until cond holds (AsyncTasks finish on a background thread). */
    static void await(String what, BooleanSupplier cond) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (cond.getAsBoolean()) return;
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            Thread.sleep(50);
        }
    }
}

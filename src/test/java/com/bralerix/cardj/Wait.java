package com.bralerix.cardj;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.os.SystemClock;

import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.time.Instant;
import java.util.function.BooleanSupplier;

/**
 * Lets the app's worker threads and the stand-in sites answer while the main looper runs.
 */
final class Wait {
    private Wait() {
    }

    /**
     * Up to 200 rounds of 50 ms looper time plus 50 ms real sleep, so it gives up after about 10
     * s; the real sleep lets other threads answer.
     */
    static void until(String what, BooleanSupplier condition) {
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                // An interrupt fails the test instead of being swallowed.
                throw new AssertionError(e);
            }
        }
        fail("timed out waiting for " + what);
    }

    /** Robolectric's clock starts in 1970; the app's rules read the date, so the tests run at today's. */
    static void atToday() {
        SystemClock.setCurrentTimeMillis(Instant.now().toEpochMilli());
    }

    /**
     * Returns the first dialog of that type that is still showing; dismissed ones are skipped.
     */
    static <T extends Dialog> T shown(Class<T> type) {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (type.isInstance(dialog) && dialog.isShowing()) {
                return type.cast(dialog);
            }
        }
        throw new AssertionError("no " + type.getSimpleName() + " shown");
    }

    static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }
}

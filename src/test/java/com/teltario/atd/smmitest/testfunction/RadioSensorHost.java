package com.teltario.atd.smmitest.testfunction;

import static java.util.concurrent.TimeUnit.MILLISECONDS;

import com.teltario.atd.smmitest.SmmiHost;

import java.util.function.BooleanSupplier;

import org.robolectric.shadows.ShadowLooper;

/** Waits for the radio and sensor screens, whose results come from their own threads and timers. */
final class RadioSensorHost {

    private RadioSensorHost() {
    }

    /** Idles the main looper (100 ms of simulated time a round) until the condition holds or maxMillis real time pass. */
    static boolean await(BooleanSupplier done, long maxMillis) throws Exception {
        long end = System.currentTimeMillis() + maxMillis;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper(100, MILLISECONDS);
            Thread.sleep(10);
        }
        return done.getAsBoolean();
    }

    /** The item's line in SMMI_TestResult.txt once its result has replaced the Initialize line. */
    static String awaitResult(String item, long maxMillis) throws Exception {
        await(() -> {
            try {
                return !SmmiHost.resultLine(item).endsWith(",Initialize");
            } catch (Exception e) {
                return false;
            }
        }, maxMillis);
        return SmmiHost.resultLine(item);
    }
}

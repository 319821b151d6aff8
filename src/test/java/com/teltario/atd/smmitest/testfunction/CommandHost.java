package com.teltario.atd.smmitest.testfunction;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Looper;

import com.teltario.atd.smmitest.SmmiHost;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;

import org.robolectric.RuntimeEnvironment;

/** Shared steps of the command and file driven screens' tests. */
final class CommandHost {
    private static String stagedModel;

    private CommandHost() {
    }

    /** Stages a per-model config holding one item, then starts the app and the item's screen. */
    static Activity startModelItem(String model, String name, String param, String errorCode) throws Exception {
        stagedModel = model;
        SmmiHost.stageModelConfig(model, "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<CONFIG><SCRIPT Sku=\"UK\">"
                + "<TEST_ITEM Name=\"" + name + "\" Param=\"" + param + "\" ErrorCode=\"" + errorCode
                + "\" Disable=\"0\" AutoTest=\"1\"/></SCRIPT></CONFIG>");
        SmmiHost.startApp();
        return SmmiHost.startItem(name);
    }

    /** The sticky battery broadcast, plugged 0 (unplugged) or BatteryManager.BATTERY_PLUGGED_USB. */
    static void battery(int plugged) {
        RuntimeEnvironment.getApplication().sendStickyBroadcast(
                new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_PLUGGED, plugged));
    }

    /** Idles the main looper (2 s of simulated time a round) until the item's result line is written. */
    static String awaitResult(String item) throws Exception {
        String line = null;
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
            line = SmmiHost.resultLine(item);
            if (line != null && !line.endsWith(",Initialize")) {
                return line;
            }
            Thread.sleep(50);
        }
        return line;
    }

    static void tearDown() throws Exception {
        SmmiHost.unlinkFilesFolder();
        RuntimeEnvironment.getApplication().removeStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED));
        if (stagedModel != null) {
            Files.deleteIfExists(Paths.get("/sdcard/[" + stagedModel + "]-config.xml"));
            stagedModel = null;
        }
    }
}

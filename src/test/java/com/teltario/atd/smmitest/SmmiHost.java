/*
 * Drives the app from tests the way a user and the device would. It symlinks the device path
 * /data/data/com.teltario.atd.smmitest/files to the Robolectric app's files folder, so the result
 * log is found at one fixed path. On top of that it opens screens, clicks Start and dialog
 * buttons, sends result, battery and sensor events, and reads lines back from the log. Most
 * helpers idle the main looper after acting, because the app handles broadcasts and clicks there;
 * tests must call startApp or linkFilesFolder before anything that reads RESULT_LOG.
 */
package com.teltario.atd.smmitest;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import com.teltario.atd.common.COMMON_FUNC;
import com.teltario.atd.obj.OBJ_TEST_INFO;
import com.teltario.atd.smmitest.dataset.DATASET_SMMI;
import com.teltario.atd.smmitest.main.MainActivity;
import com.teltario.atd.smmitest.main.TestItemDesActivity;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import org.robolectric.Robolectric;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

/**
 * The host's part of a run: links the device's files folder to the Robolectric app's files
 * folder, then drives the app the way a user does.
 */
public final class SmmiHost {
    /**
     * The device-side path; it exists only while linkFilesFolder's link is in place.
     */
    public static final Path FILES = Paths.get("/data/data/com.teltario.atd.smmitest/files");
    public static final File RESULT_LOG = FILES.resolve("SMMI_TestResult.txt").toFile();

    private SmmiHost() {
    }

    public static void linkFilesFolder() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Files.createDirectories(FILES.getParent());
        // An earlier link is removed first, because createSymbolicLink fails when the path already
        // exists.
        Files.deleteIfExists(FILES);
        Files.createSymbolicLink(FILES, app.getFilesDir().toPath());
    }

    public static void unlinkFilesFolder() throws Exception {
        // Deleting a symbolic link removes only the link, so the app's files survive.
        Files.deleteIfExists(FILES);
    }

    /** Links the files folder and starts the launcher, which loads the dataset. */
    public static MainActivity startApp() throws Exception {
        linkFilesFolder();
        // setup runs create, start and resume, so the dataset is loaded when this returns.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    public static void idle() {
        // Runs every task posted to the main looper that is due now, without advancing the clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Idles the main looper by step of simulated time a round (Duration.ZERO: idle() only), a few ms
     * of real time apart, until done holds after a round or maxMillis real time pass; returns done.
     */
    public static boolean await(BooleanSupplier done, Duration step, long maxMillis) throws InterruptedException {
        // The deadline is in real time, while step advances simulated time. With a step of 100 ms
        // and maxMillis of 1000, about 100 rounds fit at 10 ms apart, which moves the simulated
        // clock up to about 10 s.
        long end = System.currentTimeMillis() + maxMillis;
        while (true) {
            if (step.isZero()) {
                idle();
            } else {
                shadowOf(Looper.getMainLooper()).idleFor(step);
            }
            // done is checked after each round, so at least one round runs even when maxMillis is
            // 0.
            if (done.getAsBoolean()) {
                return true;
            }
            if (System.currentTimeMillis() >= end) {
                return false;
            }
            // The real-time pause gives background threads a chance to post their work before the
            // next round.
            Thread.sleep(10);
        }
    }

    /** Whether the item's line in the result log holds a result, no longer the Initialize line. */
    public static boolean hasResult(String item) {
        try {
            String line = resultLine(item);
            // Null means the item has no line; a line still ending in ",Initialize" means no
            // result has been written yet.
            return line != null && !line.endsWith(",Initialize");
        } catch (Exception e) {
            return false;
        }
    }

    /** The item's line in the result log once it holds a result (see await), or as it is when the time is up. */
    public static String awaitResult(String item, Duration step, long maxMillis) throws Exception {
        // await's outcome is ignored: when the time runs out, the caller gets the line as it then
        // stands, which may still be the Initialize line or null.
        await(() -> hasResult(item), step, maxMillis);
        return resultLine(item);
    }

    /** Idles the main looper until an alert dialog shows, then clicks the given button (AlertDialog.BUTTON_...). */
    public static void clickDialog(int button, long maxMillis) throws Exception {
        // A one-element array lets the lambda hand the dialog it found back out of await.
        AlertDialog[] shown = new AlertDialog[1];
        // Duration.ZERO runs only due tasks, so no simulated time passes while waiting for the
        // dialog.
        if (!await(() -> (shown[0] = ShadowAlertDialog.getLatestAlertDialog()) != null && shown[0].isShowing(),
                Duration.ZERO, maxMillis)) {
            throw new AssertionError("no dialog shown");
        }
        shown[0].getButton(button).performClick();
        // Idling after the click runs whatever the button posted.
        idle();
    }

    public static Intent itemIntent(String item, String strResult, boolean isTestAll) {
        Bundle bundle = new Bundle();
        // The index is -1 when the item is not in the loaded list.
        bundle.putInt("index", DATASET_SMMI.getTestItemList().indexOf(item));
        bundle.putString("TestItem", item);
        bundle.putString("strResult", strResult);
        bundle.putBoolean("isTestAll", isTestAll);
        return new Intent(RuntimeEnvironment.getApplication(), TestItemDesActivity.class).putExtras(bundle);
    }

    /** Opens the item's screen and clicks Start with the permissions granted; returns the intent it started. */
    public static Intent clickStart(TestItemDesActivity des) {
        // These are the same three permissions the item screen requests.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_PHONE_STATE);
        des.findViewById(R.id.btnTestAgain).performClick();
        // getNextStartedActivity returns null when the click started nothing.
        return shadowOf(des).getNextStartedActivity();
    }

    /** Opens the item's screen as the Single test list does, clicks Start and returns the intent it started. */
    public static Intent startItemIntent(String item) {
        return clickStart(build(TestItemDesActivity.class, itemIntent(item, "", false)));
    }

    /** Builds the test screen that an intent names, as the system would. */
    @SuppressWarnings("unchecked")
    public static Activity launch(Intent started) throws Exception {
        // The class is taken from the intent's component name; the unchecked cast assumes it names
        // an Activity.
        return build((Class<? extends Activity>) Class.forName(started.getComponent().getClassName()), started);
    }

    public static Activity startItem(String item) throws Exception {
        return launch(startItemIntent(item));
    }

    /** Stages a per-model config where the app looks for one (emmc_path), for the given model. */
    public static void stageModelConfig(String model, String configXml) throws Exception {
        // The model is set first because the file name is built from it: "X100" gives
        // /sdcard/[X100]-config.xml.
        ShadowBuild.setModel(model);
        Path staged = modelConfig(model);
        Files.createDirectories(staged.getParent());
        Files.write(staged, configXml.getBytes(StandardCharsets.UTF_8));
    }

    public static void unstageModelConfig(String model) throws Exception {
        Files.deleteIfExists(modelConfig(model));
    }

    private static Path modelConfig(String model) {
        return Paths.get("/sdcard/[" + model + "]-config.xml");
    }

    /** Sends the sticky ACTION_BATTERY_CHANGED broadcast with the given int extras (BatteryManager.EXTRA_...). */
    @SuppressWarnings("deprecation")
    public static void battery(Map<String, Integer> extras) {
        Intent changed = new Intent(Intent.ACTION_BATTERY_CHANGED);
        extras.forEach((name, value) -> changed.putExtra(name, (int) value));
        // The broadcast is sticky, so a receiver registered later still gets the last battery
        // state.
        RuntimeEnvironment.getApplication().sendStickyBroadcast(changed);
    }

    /** The sensor manager's shadow; its sensors and listeners are the same for every context. */
    public static ShadowSensorManager sensors() {
        return shadowOf(RuntimeEnvironment.getApplication().getSystemService(SensorManager.class));
    }

    /** Adds a sensor of the given type (Sensor.TYPE_...), as the device has it. */
    public static Sensor addSensor(int type) {
        Sensor sensor = ShadowSensor.newInstance(type);
        sensors().addSensor(sensor);
        return sensor;
    }

    /** Sends one event of the sensor to the registered listeners. */
    public static void sendSensorEvent(Sensor sensor, float... values) {
        sensors().sendSensorEventToListeners(SensorEventBuilder.newBuilder(sensor, values).build());
    }

    /** Sends the result broadcast that a test screen sends when it ends. */
    public static void sendResult(String item, boolean pass, String description) {
        Application app = RuntimeEnvironment.getApplication();
        OBJ_TEST_INFO info = new OBJ_TEST_INFO();
        info.setTestItem(item);
        // The input is always "0", and pass or fail is sent as the app's own result strings.
        info.setInput("0");
        info.setResult(app.getString(pass ? R.string.intent_extra_Pass : R.string.intent_extra_Fail));
        info.setDescription(description);
        app.sendBroadcast(COMMON_FUNC.setTestInfo2Intent(app, info));
        // Idling delivers the broadcast to the app's receivers before this returns.
        idle();
    }

    /**
     * The item's last line in SMMI_TestResult.txt, or null. logMessage keeps the Initialize line and
     * appends the first result after it.
     */
    public static String resultLine(String item) throws Exception {
        String found = null;
        for (String line : Files.readAllLines(RESULT_LOG.toPath())) {
            // Matching on "item," keeps Touch_Test from matching Pad_Touch_Test's line, and
            // keeping the last match lets an appended result win over the earlier Initialize line.
            if (line.startsWith(item + ",")) {
                found = line;
            }
        }
        return found;
    }

    /**
     * Starts the item's screen as the app does, but with the files folder not linked, so the
     * screen's dataset check fails, then destroys it; returns the description of the Fail result it
     * sends, or null.
     */
    public static String datasetFailure(Class<? extends Activity> screen, String item) {
        Application app = RuntimeEnvironment.getApplication();
        // The screen has finished, so it goes, as on a device.
        Robolectric.buildActivity(screen, screenIntent(screen, item)).setup().pause().stop().destroy();
        // All broadcasts sent in the test so far are scanned, and the first TestInfo broadcast
        // with a Fail result is used, even if an earlier screen sent it.
        for (Intent sent : shadowOf(app).getBroadcastIntents()) {
            if (app.getString(R.string.broadcast_TestInfo).equals(sent.getAction()) && app.getString(
                    R.string.intent_extra_Fail).equals(sent.getStringExtra(app.getString(R.string.intent_extra_Result)))) {
                return sent.getStringExtra(app.getString(R.string.intent_extra_Description));
            }
        }
        return null;
    }

    /** The intent that starts a test screen for the item directly, with the input "0" (the item's Param). */
    public static Intent screenIntent(Class<? extends Activity> screen, String item) {
        Application app = RuntimeEnvironment.getApplication();
        OBJ_TEST_INFO info = new OBJ_TEST_INFO();
        info.setTestItem(item);
        info.setInput("0");
        // The action is cleared so the intent names the screen class directly instead of the
        // result broadcast.
        return COMMON_FUNC.setTestInfo2Intent(app, info).setAction(null).setClass(app, screen);
    }

    /** The descriptions of the results that the screens sent, in order. */
    public static List<String> sentDescriptions() {
        Application app = RuntimeEnvironment.getApplication();
        // Every TestInfo broadcast is included, pass or fail, in the order sent.
        return shadowOf(app).getBroadcastIntents().stream()
                .filter(sent -> app.getString(R.string.broadcast_TestInfo).equals(sent.getAction()))
                .map(sent -> sent.getStringExtra(app.getString(R.string.intent_extra_Description)))
                .collect(Collectors.toList());
    }

    /** datasetFailure for a screen that sends its result 2 s late; returns sentDescriptions(). */
    public static List<String> delayedDatasetFailure(Class<? extends Activity> screen, String item) {
        datasetFailure(screen, item);
        // Moving the simulated clock 2 s ahead releases the result that the screen posted with a
        // delay.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        return sentDescriptions();
    }

    public static <T extends Activity> T build(Class<T> type, Intent intent) {
        // Runs create, start and resume before returning the activity.
        return Robolectric.buildActivity(type, intent).setup().get();
    }
}

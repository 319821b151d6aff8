package com.teltario.atd.smmitest;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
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

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowBuild;

/**
 * The host's part of a run: links the device's files folder to the Robolectric app's files
 * folder, then drives the app the way a user does.
 */
public final class SmmiHost {
    public static final Path FILES = Paths.get("/data/data/com.teltario.atd.smmitest/files");
    public static final File RESULT_LOG = FILES.resolve("SMMI_TestResult.txt").toFile();

    private SmmiHost() {
    }

    public static void linkFilesFolder() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Files.createDirectories(FILES.getParent());
        Files.deleteIfExists(FILES);
        Files.createSymbolicLink(FILES, app.getFilesDir().toPath());
    }

    public static void unlinkFilesFolder() throws Exception {
        Files.deleteIfExists(FILES);
    }

    /** Links the files folder and starts the launcher, which loads the dataset. */
    public static MainActivity startApp() throws Exception {
        linkFilesFolder();
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static Intent itemIntent(String item, String strResult, boolean isTestAll) {
        Bundle bundle = new Bundle();
        bundle.putInt("index", DATASET_SMMI.getTestItemList().indexOf(item));
        bundle.putString("TestItem", item);
        bundle.putString("strResult", strResult);
        bundle.putBoolean("isTestAll", isTestAll);
        return new Intent(RuntimeEnvironment.getApplication(), TestItemDesActivity.class).putExtras(bundle);
    }

    /** Opens the item's screen and clicks Start with the permissions granted; returns the intent it started. */
    public static Intent clickStart(TestItemDesActivity des) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_PHONE_STATE);
        des.findViewById(R.id.btnTestAgain).performClick();
        return shadowOf(des).getNextStartedActivity();
    }

    /** Opens the item's screen as the Single test list does, clicks Start and returns the intent it started. */
    public static Intent startItemIntent(String item) {
        return clickStart(build(TestItemDesActivity.class, itemIntent(item, "", false)));
    }

    /** Builds the test screen that an intent names, as the system would. */
    @SuppressWarnings("unchecked")
    public static Activity launch(Intent started) throws Exception {
        return build((Class<? extends Activity>) Class.forName(started.getComponent().getClassName()), started);
    }

    public static Activity startItem(String item) throws Exception {
        return launch(startItemIntent(item));
    }

    /** Stages a per-model config where the app looks for one (emmc_path), for the given model. */
    public static void stageModelConfig(String model, String configXml) throws Exception {
        ShadowBuild.setModel(model);
        Path staged = Paths.get("/sdcard/[" + model + "]-config.xml");
        Files.createDirectories(staged.getParent());
        Files.write(staged, configXml.getBytes(StandardCharsets.UTF_8));
    }

    /** Sends the result broadcast that a test screen sends when it ends. */
    public static void sendResult(String item, boolean pass, String description) {
        Application app = RuntimeEnvironment.getApplication();
        OBJ_TEST_INFO info = new OBJ_TEST_INFO();
        info.setTestItem(item);
        info.setInput("0");
        info.setResult(app.getString(pass ? R.string.intent_extra_Pass : R.string.intent_extra_Fail));
        info.setDescription(description);
        app.sendBroadcast(COMMON_FUNC.setTestInfo2Intent(app, info));
        idle();
    }

    /**
     * The item's last line in SMMI_TestResult.txt, or null. logMessage keeps the Initialize line and
     * appends the first result after it.
     */
    public static String resultLine(String item) throws Exception {
        String found = null;
        for (String line : Files.readAllLines(RESULT_LOG.toPath())) {
            if (line.startsWith(item + ",")) {
                found = line;
            }
        }
        return found;
    }

    public static <T extends Activity> T build(Class<T> type, Intent intent) {
        return Robolectric.buildActivity(type, intent).setup().get();
    }
}

/*
 * Shared steps for tests that need a per-model config. startModelItem records the model in
 * stagedModel, writes a one-item config from the given name, Param and error code, and then starts
 * the app and the item. tearDown undoes this and also removes the files folder and the sticky
 * battery broadcast. stagedModel holds only one model, so tearDown must run after each case that
 * calls startModelItem.
 */
package com.teltario.atd.smmitest.testfunction;

import android.app.Activity;
import android.content.Intent;

import com.teltario.atd.smmitest.SmmiHost;

import org.robolectric.RuntimeEnvironment;

/** Shared steps of the command and file driven screens' tests. */
final class CommandHost {
    /**
     * Model whose config is staged, or null. Only the latest startModelItem call is remembered.
     */
    private static String stagedModel;

    private CommandHost() {
    }

    /** Stages a per-model config holding one item, then starts the app and the item's screen. */
    static Activity startModelItem(String model, String name, String param, String errorCode) throws Exception {
        stagedModel = model;
        // The arguments go into the attribute values exactly as given, so a Param such as "echo
        // hello;hello" reaches the screen whole.
        SmmiHost.stageModelConfig(model, "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<CONFIG><SCRIPT Sku=\"UK\">"
                + "<TEST_ITEM Name=\"" + name + "\" Param=\"" + param + "\" ErrorCode=\"" + errorCode
                + "\" Disable=\"0\" AutoTest=\"1\"/></SCRIPT></CONFIG>");
        SmmiHost.startApp();
        return SmmiHost.startItem(name);
    }

    static void tearDown() throws Exception {
        SmmiHost.unlinkFilesFolder();
        // Removes the battery state that SmmiHost.battery sent, so the next case starts without
        // it.
        RuntimeEnvironment.getApplication().removeStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED));
        // Null when the case staged nothing, so nothing is unstaged twice.
        if (stagedModel != null) {
            SmmiHost.unstageModelConfig(stagedModel);
            stagedModel = null;
        }
    }
}

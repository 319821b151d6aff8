/*
 * Shows that TouchVender_Test turns the output of its Param command into the vendor text it
 * displays, and that OK then passes. The model's config is staged under /sdcard with the model
 * name in brackets; tearDown deletes that file and unlinks the files folder, so the next test
 * loads the shipped config again.
 */
package com.teltario.atd.smmitest.testfunction;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.widget.TextView;

import com.teltario.atd.smmitest.R;
import com.teltario.atd.smmitest.SmmiHost;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TouchVenderTest {
    private static final String MODEL = "TouchPad";

    @After
    public void tearDown() throws Exception {
        SmmiHost.unlinkFilesFolder();
        Files.deleteIfExists(Paths.get("/sdcard/[" + MODEL + "]-config.xml"));
    }

    @Test
    public void showsTheVendorAndOkPasses() throws Exception {
        // Stages a one-item UK script whose Param is an echo command, with TVD01 as its error
        // code.
        SmmiHost.stageModelConfig(MODEL, "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<CONFIG><SCRIPT Sku=\"UK\">"
                + "<TEST_ITEM Name=\"TouchVender_Test\" Param=\"echo 001000101b\" ErrorCode=\"TVD01\" Disable=\"0\" AutoTest=\"0\"/>"
                + "</SCRIPT></CONFIG>");
        SmmiHost.startApp();
        Activity screen = SmmiHost.startItem("TouchVender_Test");

        // The shown text is what the screen makes of the command's output, not that output itself.
        assertEquals("TPK 50 ohm", ((TextView) screen.findViewById(R.id.touch_vender_textView)).getText().toString());
        screen.findViewById(R.id.touch_vender_Button_OK).performClick();
        SmmiHost.idle();

        assertEquals("TouchVender_Test,0,Pass", SmmiHost.resultLine("TouchVender_Test"));
    }

    @Test
    public void failsWhenTheDatasetCannotLoad() {
        assertEquals("init SMMI fail!", SmmiHost.datasetFailure(TouchVender_Test.class, "TouchVender_Test"));
    }
}

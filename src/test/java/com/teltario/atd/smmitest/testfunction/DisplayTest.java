/*
 * Tests of the display item, which moves one step per tap on its layout and then asks for a
 * verdict in a dialog. tapThrough waits until a click listener is attached, then taps 13 times and
 * idles after each tap. The cases press the dialog's positive or negative button and check the
 * logged line.
 */
package com.teltario.atd.smmitest.testfunction;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;

import com.teltario.atd.smmitest.R;
import com.teltario.atd.smmitest.SmmiHost;

import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DisplayTest {

    @After
    public void tearDown() throws Exception {
        SmmiHost.unlinkFilesFolder();
    }

    /** Six colours, six brightness levels, and the 13th tap brings the dialog. */
    private static void tapThrough() throws Exception {
        SmmiHost.startApp();
        Activity screen = SmmiHost.startItem("Display_Test");
        View layout = screen.findViewById(R.id.manual_template_RelativeLayout01);
        // The listener is attached after the screen starts; taps made before that would do
        // nothing.
        SmmiHost.await(layout::hasOnClickListeners, Duration.ZERO, 5000);
        // 6 colours plus 6 brightness levels take 12 taps, and the 13th opens the dialog.
        for (int tap = 0; tap < 13; tap++) {
            layout.performClick();
            // Idling after each tap runs the work that tap posted, so each tap moves exactly one
            // step.
            SmmiHost.idle();
        }
    }

    @Test
    public void tapsThenPassInTheDialog() throws Exception {
        tapThrough();
        SmmiHost.clickDialog(AlertDialog.BUTTON_POSITIVE, 1000);

        assertEquals("Display_Test,0,Pass", SmmiHost.resultLine("Display_Test"));
    }

    @Test
    public void tapsThenFailInTheDialog() throws Exception {
        tapThrough();
        SmmiHost.clickDialog(AlertDialog.BUTTON_NEGATIVE, 1000);

        assertEquals("Display_Test,DSP01,Fail button is pressed!", SmmiHost.resultLine("Display_Test"));
    }

    @Test
    public void failsWhenTheDatasetCannotLoad() {
        assertEquals("init SMMI fail!", SmmiHost.datasetFailure(Display_Test.class, "Display_Test"));
    }
}

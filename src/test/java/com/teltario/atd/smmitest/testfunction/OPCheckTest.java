/*
 * Drives the LED_Test item through its manual Pass and Fail buttons and checks two outputs of each
 * press: the result line SmmiHost keeps for the item, and the single line the screen appends to
 * OPCheckResult.txt in the files folder. tearDown unlinks that folder after every test, so the
 * appended file never carries a line from an earlier test and the assertions can expect exactly
 * one line.
 */
package com.teltario.atd.smmitest.testfunction;

import static org.junit.Assert.assertEquals;

import com.teltario.atd.smmitest.R;
import com.teltario.atd.smmitest.SmmiHost;

import java.nio.file.Files;
import java.util.Collections;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** LED_Test's Param "0;0": no command before, and "0" run (and missing here) at the end. */
@RunWith(RobolectricTestRunner.class)
public class OPCheckTest {

    @After
    public void tearDown() throws Exception {
        SmmiHost.unlinkFilesFolder();
    }

    /**
     * Starts the app and opens the item's screen, then clicks the given button. The idle step lets
     * the click's result arrive before the caller asserts on it.
     */
    private static void press(int button) throws Exception {
        SmmiHost.startApp();
        SmmiHost.startItem("LED_Test").findViewById(button).performClick();
        SmmiHost.idle();
    }

    @Test
    public void ledPassIsLoggedAndAppended() throws Exception {
        press(R.id.manual_template_Button_pass);

        assertEquals("LED_Test,0,Pass", SmmiHost.resultLine("LED_Test"));
        assertEquals(Collections.singletonList("LED_Test=PASS"),
                Files.readAllLines(SmmiHost.FILES.resolve("OPCheckResult.txt")));
    }

    @Test
    public void ledFailIsLoggedAndAppended() throws Exception {
        press(R.id.manual_template_Button_fail);

        assertEquals("LED_Test,LED01,Fail button is pressed!", SmmiHost.resultLine("LED_Test"));
        assertEquals(Collections.singletonList("LED_Test=FAIL"),
                Files.readAllLines(SmmiHost.FILES.resolve("OPCheckResult.txt")));
    }

    @Test
    public void failsWhenTheDatasetCannotLoad() {
        assertEquals("init SMMI fail!", SmmiHost.datasetFailure(OPCheck_Test.class, "LED_Test"));
    }
}

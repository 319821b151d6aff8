/*
 * Tests of the digital TV item, which launches another package's activity and then waits for a
 * manual verdict. The passing case registers a launcher activity in the shadow package manager, so
 * a launch intent resolves; it then checks the started activity and presses Pass. The failing case
 * registers nothing, so the launch fails and the screen reports the exception.
 */
package com.teltario.atd.smmitest.testfunction;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;

import com.teltario.atd.smmitest.R;
import com.teltario.atd.smmitest.SmmiHost;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

@RunWith(RobolectricTestRunner.class)
public class DigitalTVTest {

    @After
    public void tearDown() throws Exception {
        SmmiHost.unlinkFilesFolder();
    }

    @Test
    public void startsTheTvAppThenPass() throws Exception {
        // The component the screen must launch. It needs a MAIN/LAUNCHER filter so that a launch
        // intent is found for its package.
        ComponentName tv = new ComponentName("com.android.tv", "com.android.tv.MainActivity");
        ShadowPackageManager packages = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        packages.addActivityIfNotPresent(tv);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        packages.addIntentFilterForActivity(tv, launcher);
        SmmiHost.startApp();
        Activity screen = SmmiHost.startItem("DigitalTV_Test");

        // Robolectric records started activities instead of running them, so the test reads the
        // component from the intent that was sent.
        assertEquals(tv, shadowOf(screen).getNextStartedActivity().getComponent());
        screen.findViewById(R.id.manual_template_Button_pass).performClick();
        SmmiHost.idle();
        assertEquals("DigitalTV_Test,0,Pass", SmmiHost.resultLine("DigitalTV_Test"));
    }

    @Test
    public void unknownPackageFails() throws Exception {
        SmmiHost.startApp();
        SmmiHost.startItem("DigitalTV_Test");
        SmmiHost.idle();

        // No launch intent: startActivity(null) throws, and the screen's catch reports it.
        assertTrue(SmmiHost.resultLine("DigitalTV_Test").startsWith("DigitalTV_Test,DTV01,java.lang.NullPointerException"));
    }

    @Test
    public void failsWhenTheDatasetCannotLoad() {
        assertEquals("init SMMI fail!", SmmiHost.datasetFailure(DigitalTV_Test.class, "DigitalTV_Test"));
    }
}

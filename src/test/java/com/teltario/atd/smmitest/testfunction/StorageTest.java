package com.teltario.atd.smmitest.testfunction;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.teltario.atd.smmitest.R;
import com.teltario.atd.smmitest.SmmiHost;

import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StorageTest {

    @After
    public void tearDown() throws Exception {
        CommandHost.tearDown();
    }

    // The host's "mount" has no vold line, which only SDcard_Test would use: eMMC_Test writes its path.
    @Test
    public void noVoldMountPassesOnTheWritablePath() throws Exception {
        SmmiHost.startApp();
        SmmiHost.startItem("eMMC_Test");

        assertEquals("eMMC_Test,0,Pass", SmmiHost.awaitResult("eMMC_Test", Duration.ofSeconds(2), 10000));
    }

    /** The screen sends its Fail 2 s after the failed check. */
    @Test
    public void failsWhenTheDatasetCannotLoad() {
        Application app = RuntimeEnvironment.getApplication();
        SmmiHost.datasetFailure(Storage_Test.class, "eMMC_Test");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals("init SMMI fail!", shadowOf(app).getBroadcastIntents().stream()
                .filter(i -> app.getString(R.string.intent_extra_Fail).equals(i.getStringExtra(app.getString(R.string.intent_extra_Result))))
                .map(i -> i.getStringExtra(app.getString(R.string.intent_extra_Description))).findFirst().orElse(null));
    }
}

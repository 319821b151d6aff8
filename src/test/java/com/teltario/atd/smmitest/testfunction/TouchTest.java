/*
 * Checks Touch_Test's drawing screen. A synthetic finger stroke goes to the screen's content view,
 * then the options menu's pass or fail item gives the result. A third test covers a dataset that
 * cannot load. tearDown unlinks the files folder so result lines never carry over.
 */
package com.teltario.atd.smmitest.testfunction;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.teltario.atd.smmitest.R;
import com.teltario.atd.smmitest.SmmiHost;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TouchTest {

    @After
    public void tearDown() throws Exception {
        SmmiHost.unlinkFilesFolder();
    }

    /**
     * Builds a one-pointer finger event at (x, y) with down and event times of 0. The fixed
     * arguments set meta and button state 0, precision 1, and device, edge flags, source and flags
     * to 0.
     */
    private static MotionEvent finger(int action, float x, float y) {
        MotionEvent.PointerProperties properties = new MotionEvent.PointerProperties();
        properties.toolType = MotionEvent.TOOL_TYPE_FINGER;
        MotionEvent.PointerCoords coords = new MotionEvent.PointerCoords();
        coords.x = x;
        coords.y = y;
        return MotionEvent.obtain(0, 0, action, 1, new MotionEvent.PointerProperties[] {properties},
                new MotionEvent.PointerCoords[] {coords}, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    @Test
    public void fingerStrokeThenMenuPassPasses() throws Exception {
        SmmiHost.startApp();
        Activity screen = SmmiHost.startItem("Touch_Test");
        // The screen's drawing view is the first child of the content frame, so events go to it
        // directly rather than through the activity.
        View canvas = ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);

        // A true return means the view consumed the event; the stroke is down, move, then up at
        // the same point.
        assertTrue(canvas.dispatchTouchEvent(finger(MotionEvent.ACTION_DOWN, 10, 10)));
        assertTrue(canvas.dispatchTouchEvent(finger(MotionEvent.ACTION_MOVE, 200, 300)));
        assertTrue(canvas.dispatchTouchEvent(finger(MotionEvent.ACTION_UP, 200, 300)));
        // The pass menu item sets the result; the idle step lets it arrive before the check.
        shadowOf(screen).clickMenuItem(R.id.menu_pass);
        SmmiHost.idle();

        assertEquals("Touch_Test,0,Pass", SmmiHost.resultLine("Touch_Test"));
    }

    @Test
    public void menuFailFails() throws Exception {
        SmmiHost.startApp();
        Activity screen = SmmiHost.startItem("Touch_Test");
        shadowOf(screen).clickMenuItem(R.id.menu_fail);
        SmmiHost.idle();

        assertEquals("Touch_Test,TCH01,Fail button is pressed!", SmmiHost.resultLine("Touch_Test"));
    }

    @Test
    public void failsWhenTheDatasetCannotLoad() {
        assertEquals("init SMMI fail!", SmmiHost.datasetFailure(Touch_Test.class, "Touch_Test"));
    }
}

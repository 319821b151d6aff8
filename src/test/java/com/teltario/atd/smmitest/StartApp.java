/*
 * Starts the launcher in the Robolectric sandbox and prints the title of each row in its menu
 * list. It unlinks the files folder afterwards, even when the start fails.
 */
package com.teltario.atd.smmitest;

import static org.robolectric.Shadows.shadowOf;

import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app in Robolectric: links the files folder, builds the launcher and prints the rows
 * it shows. Run it with: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        try {
            ListView list = (ListView) SmmiHost.startApp().findViewById(R.id.lvMenu);
            // Robolectric does no layout, so the list's child views exist only after this call,
            // and the loop below needs them.
            shadowOf(list).populateItems();
            for (int i = 0; i < list.getChildCount(); i++) {
                System.out.println(((TextView) list.getChildAt(i).findViewById(R.id.title)).getText());
            }
        } finally {
            // Running in finally keeps a failed start from leaving the shared files folder linked
            // for later tests.
            SmmiHost.unlinkFilesFolder();
        }
    }
}

/*
 * Builds FieldMenu through its full lifecycle and checks each of its three rows: the label, and
 * that a click starts a MAIN intent for the listed package and class with only the new-task flag.
 */
package com.motorola.modemutil;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FieldMenuTest {

    @Test
    public void rowsStartTheirTargetsInANewTask() {
        FieldMenu menu = Robolectric.buildActivity(FieldMenu.class).setup().get();
        ListView list = menu.getListView();
        // Per row: label, target package and target class, in list order.
        String[][] expected = {
                {"Radio Info", "com.android.settings", "com.android.settings.RadioInfo"},
                {"AT Command Launcher", "com.motorola.atcmdlauncher",
                        "com.motorola.atcmdlauncher.Launcher"},
                {"Test Settings", "com.android.settings", "com.android.settings.TestingSettings"},
        };
        assertEquals(3, list.getAdapter().getCount());
        for (int i = 0; i < expected.length; i++) {
            // A null convert view makes the adapter build a fresh row; the cast expects plain text
            // rows.
            TextView row = (TextView) list.getAdapter().getView(i, null, list);
            assertEquals(expected[i][0], row.getText().toString());
            shadowOf(list).performItemClick(i);
            // Taken right after each click, so each row is matched with its own intent.
            Intent started = shadowOf(menu).getNextStartedActivity();
            assertEquals(Intent.ACTION_MAIN, started.getAction());
            assertEquals(expected[i][1], started.getComponent().getPackageName());
            assertEquals(expected[i][2], started.getComponent().getClassName());
            // Comparing the whole flag word means no other flag may be set.
            assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, started.getFlags());
        }
    }
}

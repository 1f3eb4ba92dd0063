/*
 * Shows a three-entry list and launches a separate activity for the tapped entry: the radio info
 * or testing screen in the system settings package, or an AT command launcher app. The strings in
 * menu and the index checks in handleClick share one order, so reordering the list means updating
 * both.
 */
package com.motorola.modemutil;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

public class FieldMenu extends ListActivity {
    private static String[] menu = new String[] {
            "Radio Info",
            "AT Command Launcher",
            "Test Settings"
    };

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        ArrayAdapter<String> adapter =
                new ArrayAdapter<String>(this, R.layout.mylistitem, menu);
        ListView list = getListView();
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapter, View view, int index, long id) {
                handleClick(index);
            }
        });
    }

    /**
     * Builds an explicit ACTION_MAIN intent from the tapped position; for example, index 1 targets
     * the Launcher activity of the atcmdlauncher package. FLAG_ACTIVITY_NEW_TASK starts the target
     * in its own task.
     */
    private void handleClick(int index) {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_MAIN);
        if (index == 0) {
            intent.setClassName("com.android.settings",
                                "com.android.settings.RadioInfo");
        } else if (index == 1) {
            intent.setClassName("com.motorola.atcmdlauncher",
                                "com.motorola.atcmdlauncher.Launcher");
        } else if (index == 2) {
            intent.setClassName("com.android.settings",
                                "com.android.settings.TestingSettings");
        }
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }
}

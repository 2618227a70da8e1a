/*
 * Runs the main activity through its full setup under Robolectric, then prints each list row's
 * title, selected type and two button labels.
 */
package com.htc.vr.tools.emulator.Host;

import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app under Robolectric and prints what each row of the main screen shows:
 * mvn -B test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void main() {
        DriverActivity activity = Robolectric.buildActivity(DriverActivity.class).setup().get();
        ListView rows = activity.findViewById(R.id.fragment);
        // getChildCount counts only row views the list has laid out, which can be fewer than its
        // adapter's items.
        for (int i = 0; i < rows.getChildCount(); i++) {
            View row = rows.getChildAt(i);
            // An empty spinner has a null selected item, which prints as "null".
            System.out.println(((TextView) row.findViewById(R.id.item_title)).getText()
                    + " | type: " + ((Spinner) row.findViewById(R.id.item_type)).getSelectedItem()
                    + " | [" + ((Button) row.findViewById(R.id.item_connect_button)).getText()
                    + "] [" + ((Button) row.findViewById(R.id.item_disconnect_button)).getText() + "]");
        }
    }
}

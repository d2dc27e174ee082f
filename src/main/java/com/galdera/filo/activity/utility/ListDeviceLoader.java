/*
 * Attaches a tap handler to the chooser activity's add-device row that opens app setup with the
 * "filo" argument and then finishes the chooser.
 */
package com.galdera.filo.activity.utility;

import android.view.View;
import android.widget.LinearLayout;

import com.galdera.filo.R;
import com.galdera.filo.activity.ChooseFiloOrFiloTag;
import com.galdera.filo.activity.utility.utils.NavigationUtility;

public class ListDeviceLoader {

    public static void loader(final ChooseFiloOrFiloTag activity) {

        // The add_filo row must exist in the activity's current layout, or setOnClickListener
        // throws a NullPointerException.
        LinearLayout add_filo = (LinearLayout) activity.findViewById(R.id.add_filo);
        add_filo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new NavigationUtility().gotoAppSetup(activity,"filo");
                // Finishing the chooser means going back from setup does not return to it.
                activity.finish();
            }
        });

    }


}

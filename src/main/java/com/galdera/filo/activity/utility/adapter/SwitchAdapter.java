/*
 * Wraps one switch view behind a single API: a platform Switch on API 21 and above, or a
 * CustomSwitch below it, both found by the same id in the constructor. setChecked and
 * setOnCheckedChangeListener use whichever of the two was set. The platform switch reports its own
 * changes. The custom switch is toggled by hand on each click and then reports its new state.
 */
package com.galdera.filo.activity.utility.adapter;

import android.app.Activity;
import android.os.Build;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.Switch;

import com.galdera.filo.activity.utility.widget.CustomSwitch;

public class SwitchAdapter {
    /**
     * true exactly when switch_20up is set; the other switch field then stays null.
     */
    boolean switchover19;
    private Switch switch_20up;
    private CustomSwitch switch_19down;

    public SwitchAdapter(Activity activity, int id) {
        // The id must refer to a Switch on LOLLIPOP (API 21) and later and to a CustomSwitch on
        // earlier versions, or the cast throws.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            switch_20up = (Switch) activity.findViewById(id);
            switchover19 = true;
        } else {
            switch_19down = (CustomSwitch) activity.findViewById(id);
            switch_19down.setEnabled(true);
            switchover19 = false;
        }
    }

    public SwitchAdapter(View view, int id) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            switch_20up = (Switch) view.findViewById(id);
            switchover19 = true;
        } else {
            switch_19down = (CustomSwitch) view.findViewById(id);
            switch_19down.setEnabled(true);
            switchover19 = false;
        }
    }

    public void setChecked(boolean check) {
        if (switchover19) {
            switch_20up.setChecked(check);
        } else {
            // The custom switch is changed through setState rather than setChecked.
            switch_19down.setState(check);
        }

    }

    public void setOnCheckedChangeListener(final CustomSwitchInterface switchCalled) {

        if (switchover19) {
            switch_20up.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                    // With a null callback the listener is still installed but does nothing.
                    if (switchCalled != null)
                        switchCalled.onCheckedChangeListener(isChecked);

                }
            });
        } else {

            switch_19down.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The toggle happens only when a callback exists, so with a null callback a
                    // click leaves the custom switch unchanged. Example: checked true becomes
                    // setState(false), and the callback receives false.
                    if (switchCalled != null) {
                        if (switch_19down.isChecked())
                            switch_19down.setState(false);
                        else
                            switch_19down.setState(true);

                        switchCalled.onCheckedChangeListener(switch_19down.isChecked());
                    }

                }
            });
        }

    }
}

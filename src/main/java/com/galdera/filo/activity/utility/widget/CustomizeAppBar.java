/*
 * Replaces the content of the activity's support action bar with one of three custom layouts and
 * keeps the up button. Each constructor applies the same settings and differs only in the layout
 * it uses and whether it writes a title into it.
 */
package com.galdera.filo.activity.utility.widget;

import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

import com.galdera.filo.R;

public class CustomizeAppBar {

    /**
     * The activity must already have a support action bar, because getSupportActionBar() returns
     * null otherwise.
     */
    public CustomizeAppBar(AppCompatActivity appCompatActivity, String title) {
        appCompatActivity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // setDisplayOptions replaces every display flag with DISPLAY_HOME_AS_UP alone, so showing
        // the custom view has to be enabled again afterwards, as the following lines do.
        appCompatActivity.getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_HOME_AS_UP);
        // Elevation is given in pixels.
        appCompatActivity.getSupportActionBar().setElevation(10);
        appCompatActivity.getSupportActionBar().setDisplayShowCustomEnabled(true);
        appCompatActivity.getSupportActionBar().setCustomView(R.layout.custom_appbar);

        // After setCustomView the bar's view belongs to the activity's hierarchy, so findViewById
        // on the activity finds its title.
        TextView tv = appCompatActivity.findViewById(R.id.title_appbar);
        tv.setText(title);
    }

    public CustomizeAppBar(AppCompatActivity appCompatActivity) {
        appCompatActivity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        appCompatActivity.getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_HOME_AS_UP);
        appCompatActivity.getSupportActionBar().setElevation(10);
        appCompatActivity.getSupportActionBar().setDisplayShowCustomEnabled(true);
        // No title is set here; this layout is only inflated.
        appCompatActivity.getSupportActionBar().setCustomView(R.layout.custom_appbar_withlogo);
    }

    public CustomizeAppBar(AppCompatActivity appCompatActivity, String title, boolean isScan) {
        appCompatActivity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        appCompatActivity.getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_HOME_AS_UP);
        appCompatActivity.getSupportActionBar().setElevation(10);
        appCompatActivity.getSupportActionBar().setDisplayShowCustomEnabled(true);
        // Same steps as the first constructor, but with the custom_appbar1 layout.
        appCompatActivity.getSupportActionBar().setCustomView(R.layout.custom_appbar1);
        TextView tv = appCompatActivity.findViewById(R.id.title_appbar);
        tv.setText(title);
    }
}

/*
 * Inflates one tutorial page from the layout id in its arguments (default tips_1_filo) and stores
 * the "position" argument (default 0).
 */
package com.galdera.filo.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.galdera.filo.R;

/**
 *
 * FRAGMENT FOR TUTORIAL
 *
 *
 */
public class ScreenSlidePageTutorial extends Fragment {


    int layout;
    int position;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The arguments must be set before the view is created.
        layout = getArguments().getInt("layout", R.layout.tips_1_filo);
        position = getArguments().getInt("position", 0);
        return inflater.inflate(layout, container, false);
    }

}

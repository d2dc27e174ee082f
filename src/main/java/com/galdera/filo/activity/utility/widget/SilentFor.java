/*
 * Shows the activity_silent_choice layout in a dialog with no title bar, over the
 * app_setup_background drawable, with the window sized to its content. onCreateDialog builds the
 * window around an empty full-size RelativeLayout. The view returned from onCreateView is then set
 * by DialogFragment as the dialog's content in place of that RelativeLayout.
 */
package com.galdera.filo.activity.utility.widget;

import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.galdera.filo.AppMetrics;
import com.galdera.filo.R;

public class SilentFor extends DialogFragment {

    private AppMetrics metrics;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        RelativeLayout relativeLayout = new RelativeLayout(getActivity());
        relativeLayout.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        Dialog dialog = new Dialog(getActivity());
        // The no-title feature must be requested before setContentView, or the window throws.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(relativeLayout);
        dialog.getWindow().setBackgroundDrawable(getResources()
                .getDrawable(R.drawable.app_setup_background));
        // WRAP_CONTENT on both axes makes the window only as large as its content.
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);

        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // With a null container the layout is returned unattached; with a non-null one, inflate
        // attaches it and returns the container instead.
        return inflater.inflate(R.layout.activity_silent_choice,
                container);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        ListView listView2 = (ListView) view.findViewById(R.id.listView2);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

}

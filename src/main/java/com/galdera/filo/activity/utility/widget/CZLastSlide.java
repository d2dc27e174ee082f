/*
 * Shows a full-screen tutorial slide as a dialog fragment and records through SettingPreference
 * that the user pressed its confirm button before closing. onCreateDialog builds an untitled black
 * window sized to the screen, onCreateView supplies the slide layout, and onViewCreated wires the
 * button to save and dismiss.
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
import android.widget.Button;
import android.widget.RelativeLayout;

import com.galdera.filo.R;
import com.galdera.filo.activity.utility.utils.SettingPreference;

public class CZLastSlide extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        RelativeLayout layout = new RelativeLayout(getActivity());

        layout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        Dialog dialog = new Dialog(getActivity());
        // The title feature has to be requested before setContentView, because Android rejects
        // window features once content has been added.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        dialog.setContentView(layout);
        dialog.getWindow().setBackgroundDrawable(getResources().getDrawable(R.drawable.pixel_black));
        // Applied after the content is set so the window fills the whole screen instead of
        // wrapping the empty placeholder RelativeLayout.
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        return dialog;
    }


    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // DialogFragment later sets this inflated view as the dialog's content, replacing the
        // placeholder layout built in onCreateDialog.
        return inflater.inflate(R.layout.cz_tutorial3, container);
    }


    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Button ok = view.findViewById(R.id.cz_button_tutorial_understand);
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Records the press with the host activity as context, then closes the slide.
                SettingPreference.getInstance().saveCZButtonPressed(getActivity());
                dismiss();
            }
        });
    }

    public void onResume() {
        super.onResume();
    }
}

/*
 * Serves as a base for full-screen dialog fragments that get their content from a layout id given
 * to the constructor. With the transparent option on (the default), the dialog uses an empty
 * placeholder view and a half-transparent black window background. The real content comes from
 * inflating the layout in onCreateView. With the option off, the layout is also set directly as
 * the dialog's content. Subclasses fill in customizeActionView, which runs once the view exists,
 * and onResumeDialog, which runs on every resume.
 */
package com.galdera.filo.activity.utility.dialog;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.RelativeLayout;

public abstract class CustomDialogFragment extends DialogFragment {

    private int layout;
    private boolean backgroundTransparent;


    public CustomDialogFragment(int layout_id){
        super();
        // The one-argument constructor always turns the transparent background on.
        layout = layout_id;
        backgroundTransparent=true;

    }
    public CustomDialogFragment(int layout_id, boolean backgroundTransparent){
        super();
        layout = layout_id;
        this.backgroundTransparent= backgroundTransparent;

    }


    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // RelativeLayout
        RelativeLayout relativeLayout = new RelativeLayout(getActivity());
        relativeLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        // create dialog
        Dialog alertDialog = new Dialog(getActivity());
        alertDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        if(backgroundTransparent) {
            alertDialog.setContentView(relativeLayout);
            // The colour string is ARGB with a partial alpha, so the activity shows dimmed through
            // the dialog.
            alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#70000000")));
        }else{
            // The layout is given both here and in onCreateView, so both the dialog's window and
            // the fragment's view hierarchy hold an instance of it.
            alertDialog.setContentView(layout);
        }
        alertDialog.getWindow().setLayout(RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT);

        return alertDialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(layout, container);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Subclasses wire up their views here, after the base onViewCreated has run and the
        // inflated layout is available.
        customizeActionView(view);
    }

    @Override
    public void onResume() {
        super.onResume();
        onResumeDialog();
    }

    public abstract void customizeActionView(View view);

    public abstract void onResumeDialog();




}

/*
 * Shows a full-screen checklist of four prerequisites: Bluetooth, location, notifications and
 * Google Play services. Each has a status icon and an enable button. onViewCreated wires the
 * buttons and reads the Play services status into codeGooglePlay. onResume re-checks all four each
 * time the fragment comes back to the front, for example after a settings screen closes. It
 * dismisses the dialog when everything is ready, and otherwise marks each ready item green and
 * hides its button. On newer platforms, location goes through an EasyPermissions runtime request
 * whose results come back into this fragment through the PermissionCallbacks methods.
 */
package com.galdera.filo.activity.utility.dialog;

import android.Manifest;
import android.animation.Animator;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galdera.filo.R;
import com.galdera.filo.activity.AppSetup;
import com.galdera.filo.activity.utility.animation.AdapterAnimation;
import com.galdera.filo.activity.utility.animation.Techniques;
import com.galdera.filo.activity.utility.utils.CheckControlOn;
import com.galdera.filo.activity.utility.utils.CheckGooglePlayServiceOn;
import com.galdera.filo.activity.utility.utils.Log;
import com.galdera.filo.activity.utility.widget.CircleImageWithCorner;
import com.galdera.filo.library.ServiceAction;
import com.galdera.filo.library.ble.FiloManager;
import com.galdera.filo.service.MyService;
import com.google.android.gms.common.ConnectionResult;

import java.util.List;

import pub.devrel.easypermissions.EasyPermissions;

/**
 * Implements PermissionCallbacks so that EasyPermissions can report the outcome of the location
 * request made in requestPermission back to this fragment.
 */
public class ErrorControlDisable extends DialogFragment implements EasyPermissions.PermissionCallbacks {

    Button active_bt;
    Button active_position;
    Button active_notification;
    Button active_googleServices;
    /**
     * Replaced with a fresh checker on every Bluetooth button tap, so each all-ready test there
     * reads the current device state.
     */
    public CheckControlOn checkControl;
    /**
     * Request code passed to FiloManager with the location-enable request. Both the
     * pre-Marshmallow path and the post-permission path in requestPermission use it.
     */
    public static int REQUEST_ENABLE_POSITION =  0x02;
    CircleImageWithCorner bt_icon;
    CircleImageWithCorner position_icon;
    CircleImageWithCorner notification_icon;
    CircleImageWithCorner googleplay_icon;

    private AdapterAnimation.YoYoString rope;
    /**
     * Starts at -1 so the all-ready check in the Bluetooth handler cannot pass before
     * onViewCreated has read the real status; SUCCESS is the only value treated as "Play services
     * OK".
     */
    int codeGooglePlay = -1;

    /**
     * Builds a title-less, full-screen dialog with a translucent dark background. The empty
     * RelativeLayout only fills the dialog until the view from onCreateView is attached.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        RelativeLayout relativeLayout = new RelativeLayout(getActivity());
        relativeLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(relativeLayout);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#70000000")));
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {

        // The layout must contain every view id looked up in onViewCreated; findViewById returns
        // null for a missing one, and the following calls on it would throw.
        return inflater.inflate(R.layout.checkcontrol_off4, container);
    }



    @Override
    public void onViewCreated(final View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        ImageView close_dialog = (ImageView) view.findViewById(R.id.dialog_control_close);
        close_dialog.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i("HO PREMUTO", "CLOSE");
                dismiss();
            }
        });
        TextView tip = (TextView) view.findViewById(R.id.control_dialog_tip);
        // Fills the device name into the tip string's placeholder.
        tip.setText(getActivity().getString(R.string.control_dialog, getActivity().getString(R.string.device_name)));
        bt_icon = (CircleImageWithCorner) view.findViewById(R.id.app_setup_icon_bt);
        position_icon = (CircleImageWithCorner) view.findViewById(R.id.app_setup_icon_position);
        notification_icon = (CircleImageWithCorner) view.findViewById(R.id.app_setup_icon_notification);
        googleplay_icon = (CircleImageWithCorner) view.findViewById(R.id.app_setup_icon_googleservices);

        active_notification = (Button) view.findViewById(R.id.active_notification);
        active_notification.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                active_notification.setPressed(true);
                // Opens this app's system details page, reached with a package: URI, where the
                // user can change notification settings. The dialog closes straight afterwards,
                // and onResume re-checks nothing while it is gone.
                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                Uri uri = Uri.parse("package:" + getActivity().getPackageName());
                intent.setData(uri);
                startActivity(intent);

                dismiss();
            }
        });
        active_bt = (Button) view.findViewById(R.id.active_bluetooth);
        active_bt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The icon turns green and the button hides right after turnOn returns, without
                // checking whether Bluetooth actually came on.
                FiloManager.turnOn();

                animateRotate(bt_icon, getActivity());
                v.setVisibility(View.INVISIBLE);

                // Starts MyService with the START action each time Bluetooth is enabled from here.
                Intent service = new Intent(getActivity(), MyService.class);
                service.setAction(ServiceAction.START);
                getActivity().startService(service);
                checkControl = new CheckControlOn(getActivity());
                // Closes early only when all four checks pass. codeGooglePlay is not re-queried
                // here, so it holds the value from onViewCreated or from the last onResume.
                if (checkControl.checkBTOn() && checkControl.checkNotificationOn() && checkControl.checkPositionOn() && codeGooglePlay == ConnectionResult.SUCCESS) {
                    dismiss();
                }
            }
        });

        active_position = (Button) view.findViewById(R.id.active_position);
        active_position.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // LOLLIPOP_MR1 is API 22, so API 23 and up take the runtime-permission path. That
                // path keeps the dialog open, while older versions go straight to the location
                // request and dismiss.
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
                    requestPermission();
                }
                else {
                    // On this path only, the FiloManager singleton is handed the context before
                    // the static location call.
                    FiloManager.INSTANCE.setInstance(getContext());
                    FiloManager.turnOnLocationWithIntent_forOsServices(getActivity(), REQUEST_ENABLE_POSITION);
                    dismiss();
                }
            }
        });

        // Read before the listener is set so that a tap passes the status current at view
        // creation. onResume overwrites it later.
        codeGooglePlay = CheckGooglePlayServiceOn.googleServicesIsOk(getActivity());
        active_googleServices = (Button) view.findViewById(R.id.active_googleservices);
        active_googleServices.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The stored result code is passed on, so the helper can react to the specific
                // Play services error.
                CheckGooglePlayServiceOn.manageErrorGooglePlayServices(getContext(),codeGooglePlay);
                dismiss();
            }
        });

    }

    /**
     * Re-evaluates the checklist on first display and on every return to the foreground. Changes
     * the user made in settings screens therefore show up without any extra callback.
     */
    @Override
    public void onResume() {
        CheckControlOn checkControlOn = new CheckControlOn(getActivity());
        codeGooglePlay = CheckGooglePlayServiceOn.googleServicesIsOk(getActivity());
        if (checkControlOn.checkBTOn() && checkControlOn.checkNotificationOn() && checkControlOn.checkPositionOn() && codeGooglePlay == ConnectionResult.SUCCESS)
            dismiss();
        else {
            // Each ready item is marked independently. For example, Bluetooth on but location off
            // turns only the Bluetooth icon green and leaves the location button visible.
            if (checkControlOn.checkBTOn()) {
                bt_icon.setColorCorner(getActivity(), R.color.green_corner, R.drawable.done);
                active_bt.setVisibility(View.INVISIBLE);
            }
            if (checkControlOn.checkPositionOn()) {
                position_icon.setColorCorner(getActivity(), R.color.green_corner, R.drawable.done);
                active_position.setVisibility(View.INVISIBLE);
            }
            if (checkControlOn.checkNotificationOn()) {
                notification_icon.setColorCorner(getActivity(), R.color.green_corner, R.drawable.done);
                active_notification.setVisibility(View.INVISIBLE);
            }
            // Queries Play services a second time rather than reusing codeGooglePlay, although
            // both calls come from the same helper within one onResume.
            int code = CheckGooglePlayServiceOn.googleServicesIsOk(getActivity());
            if (code == ConnectionResult.SUCCESS) {
                googleplay_icon.setColorCorner(getActivity(), R.color.green_corner, R.drawable.done);
                active_googleServices.setVisibility(View.INVISIBLE);
            }
        }
        // super.onResume runs last, after the checks. If dismiss() ran above, the fragment still
        // finishes its resume call.
        super.onResume();
    }
    /**
     * Plays a 400 ms RotateIn on the icon and sets the green done corner at both start and end, so
     * the icon ends up marked whatever state the animation leaves it in. A ClassCastException
     * while setting up or playing the animation is logged and swallowed.
     */
    public void animateRotate(final CircleImageWithCorner mTarget, final Activity activity) {
        try {
            rope = AdapterAnimation.with(Techniques.RotateIn)
                    .duration(400)
                    .withListener(new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(Animator animation) {
                            mTarget.setColorCorner(activity, R.color.green_corner, R.drawable.done);
                        }

                        @Override
                        public void onAnimationEnd(Animator animation) {
                            mTarget.setColorCorner(activity, R.color.green_corner, R.drawable.done);
                            Log.i("ANIMATION", "END");
                        }

                        @Override
                        public void onAnimationCancel(Animator animation) {

                        }

                        @Override
                        public void onAnimationRepeat(Animator animation) {

                        }
                    })
                    .playOn(mTarget);
        }
        catch (ClassCastException ex) {
            Log.e("ANIMATION", ex.toString());
        }

    }
    /**Implementation of easy permission
     *
      */
    private void requestPermission() {
        // Only fine location is requested. If it is already granted, the location-enable request
        // starts immediately. Otherwise the system prompt is shown with an empty rationale, and
        // the result arrives through onRequestPermissionsResult.
        String[] perms = {Manifest.permission.ACCESS_FINE_LOCATION};
        if (EasyPermissions.hasPermissions(getActivity(), perms)) {
            FiloManager.turnOnLocationWithIntent_forOsServices(getActivity(), REQUEST_ENABLE_POSITION);
        }
        else {
            EasyPermissions.requestPermissions(this, "", AppSetup.REQUEST_PERMISSION_POSITION, perms);
        }


    }
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The fragment receives the result because EasyPermissions.requestPermissions was given
        // this fragment. Without the forward below, onPermissionsGranted and onPermissionsDenied
        // would never be called.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Forward results to EasyPermissions
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }
    /**
     * Only logs. The location-enable request is not started from here, so after granting, the user
     * taps the location button again, and requestPermission then finds the permission present.
     */
    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {
        // Some permissions have been granted
        Log.i("xxx", "permission_granted");

    }

    /**
     * Runs on any denial of the fine-location request made above.
     */
    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {

        // Some permissions have been denied
        Log.i("xxx", "permission_deny");
        // A denial asks again straight away, unless the user chose not to be asked again: then a
        // request is refused at once and would come back here without end.
        if (shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION))
            requestPermission();
    }

}

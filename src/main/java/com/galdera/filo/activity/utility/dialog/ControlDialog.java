/*
 * Builds and shows the app's dialog fragments through one lazily created shared instance. Each
 * create method makes a new fragment, puts any options into its arguments Bundle, and shows it on
 * the given FragmentManager under a fixed tag. Several of these methods catch and log exceptions
 * from show instead of letting them propagate. Only the Bluetooth and Play Services dialogs are
 * kept in fields, and only the Bluetooth one can be dismissed later through this class.
 */
package com.galdera.filo.activity.utility.dialog;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;

import com.galdera.filo.activity.login.termcondition.NewTermsConditionDialog;
import com.galdera.filo.activity.login.termcondition.PrivacyPolicyDialog;
import com.galdera.filo.activity.utility.animation.AdapterAnimation;
import com.galdera.filo.activity.utility.utils.Log;
import com.galdera.filo.activity.utility.widget.CZLastSlide;
import com.galdera.filo.model.Filo;

public class ControlDialog {
    public static ControlDialog instance = null;
    ErrorBluetoothDisable dialogErrorBluetooth;
    ErrorPlayServiceDisable dialogErrorPlayServices;


    private AdapterAnimation.YoYoString rope;

    /**
     * The instance is created on the first call and returned unchanged on every later call.
     */
    public static ControlDialog getInstance(){
        if(instance==null)
            instance = new ControlDialog();

        return instance;
    }


    public void createGeneralControlDialog(FragmentManager manager)
    {
        ErrorControlDisable dialog = new ErrorControlDisable();
        dialog.show(manager,"CONTROL_ENABLE_DIALOG");
    }


    public void createTutorialCZ(FragmentManager manager){
        ComfortZoneTutorial tutorial = new ComfortZoneTutorial();
        // The tag names the fragment inside the manager, so the dialog can be looked up with
        // findFragmentByTag.
        tutorial.show(manager,"COMFORT ZONE TUTORIAL");
    }
    public void createTutorialCZ_LastSlide(FragmentManager manager){
        CZLastSlide tutorial = new CZLastSlide();
        tutorial.show(manager,"COMFORT ZONE LAST SLIDE");
    }


    /**
     * The URL goes into the arguments under "url", so the dialog can read it in its own lifecycle
     * and it survives fragment recreation.
     */
    public void createNotificationWebView(FragmentManager manager, String url){
        NotificationDialog dialog = new NotificationDialog();
        Bundle bundle = new Bundle();
        bundle.putString("url",url);
        dialog.setArguments(bundle);
        dialog.show(manager,"WEB_VIEW_DIALOG");
    }


    public void createBluetoothControlDialog(FragmentManager manager)
    {
       // Each call replaces the stored reference. dismissBluetoothControlDialog can therefore only
       // close the most recently created Bluetooth dialog.
       dialogErrorBluetooth = new ErrorBluetoothDisable();
        // show commits a fragment transaction, which throws if the activity has already saved its
        // state. Here the exception is logged instead of crashing.
        try {
            dialogErrorBluetooth.show(manager,"BT_ENABLE_DIALOG");
        }
        catch (Exception exc)
        {
            Log.print(exc.toString());
        }
    }

    public void createPlayServicesDialog(FragmentManager manager) {
        dialogErrorPlayServices = new ErrorPlayServiceDisable();
        try {
            dialogErrorPlayServices.show(manager, "BT_ENABLE_DIALOG");
        } catch (Exception exc) {
            Log.print(exc.toString());
        }
    }

    /**
     * This does nothing if the Bluetooth dialog was never created. It calls dismiss on the last
     * created instance without checking whether that dialog is still showing.
     */
    public void dismissBluetoothControlDialog()
    {
        if(dialogErrorBluetooth != null)
            dialogErrorBluetooth.dismiss();
    }

    public void createFailurePairingDialog(FragmentManager manager, boolean filotag){
        ErrorPairing dialog = new ErrorPairing();
        // The FILOTAG flag is written only when it is true. When it is false the dialog gets no
        // arguments at all, so a reader must treat missing arguments as false.
        if(filotag){
            Bundle bundle = new Bundle();
            bundle.putBoolean("FILOTAG",true);
            dialog.setArguments(bundle);
        }
        try {
            dialog.show(manager,"PAIRING_FAILURE");
        } catch (Exception exc) {
            Log.print(exc.toString());
        }
    }



    public void createFiloNotFoundDialog(FragmentManager manager, boolean filotag){
        ErrorNotFound dialog = new ErrorNotFound();
        if(filotag){
            Bundle bundle = new Bundle();
            bundle.putBoolean("FILOTAG",true);
            dialog.setArguments(bundle);
        }
        try {
            dialog.show(manager,"PAIRING_FAILURE");
        } catch (Exception exc) {
            Log.i("ERROR",exc.toString());
        }
    }


    public void createPairing2Support(FragmentManager manager, boolean filotag){
        ErrorContactSupport dialog = new ErrorContactSupport();
        if(filotag){
            Bundle bundle = new Bundle();
            bundle.putBoolean("FILOTAG",true);
            dialog.setArguments(bundle);
        }

        try {
            dialog.show(manager,"CONTACT_SUPPORT_FAILURE_PAIRING");
        } catch (Exception exc) {
            Log.i("ERROR",exc.toString());
        }
    }

    public void createCZdialog(FragmentManager manager, boolean notificationFiloTag, Filo filo){
        CZdialogMap dialog = new CZdialogMap();
        Bundle bundle = new Bundle();
        bundle.putBoolean("NOTIFICATION",notificationFiloTag);
        // The Filo object travels as a Parcelable, so it is written into the Bundle rather than
        // passed as a live reference.
        bundle.putParcelable("FILO",filo);
        dialog.setArguments(bundle);

        try {
            dialog.show(manager,"CZ_dialog");
        } catch (Exception exc) {

            Log.print(exc.toString());
        }
    }

    public void createTutorialDialog(FragmentManager manager){
        DialogTutorial dialog = new DialogTutorial();

        try {
            dialog.show(manager,"Tutorial_dialog");
        } catch (Exception exc) {

            Log.print(exc.toString());
        }
    }

    public void createTutorialTips(FragmentManager manager, boolean isFilo){
        TipsTutorial dialog = new TipsTutorial();
        Bundle bundle = new Bundle();
        bundle.putBoolean("isFilo",isFilo);
        dialog.setArguments(bundle);
        // Unlike the error dialogs, this call and the two below it are not wrapped in try, so an
        // exception from show reaches the caller.
        dialog.show(manager,"TIPS TUTORIAL");
    }


    public void createNewTermsCondition(FragmentManager manager, String user){
        NewTermsConditionDialog dialog = new NewTermsConditionDialog();
        Bundle bundle = new Bundle();
        bundle.putString("user",user);
        dialog.setArguments(bundle);
        dialog.show(manager,"TERMS CONDITION");
    }
    public void createPrivacyPolicyDialog(FragmentManager manager, String user){
        PrivacyPolicyDialog dialog = new PrivacyPolicyDialog();
        Bundle bundle = new Bundle();
        bundle.putString("user",user);
        dialog.setArguments(bundle);
        dialog.show(manager,"PRIVACY POLICY DIALOG");
    }
}

/*
 * Reads the Google Play services status code from GoogleApiAvailability and turns error codes into
 * user actions. Those actions are dialogs, a settings screen, or a store page. Each dialog's
 * positive button calls downloadGooglePlayServices, which opens the Play services store listing
 * through the market URI and falls back to the web listing when no app handles that URI.
 * activateGooglePlayServices also writes the status it reads into the static code field, which is
 * shared by all callers. The two boolean helpers each test for a single status code.
 */
package com.galdera.filo.activity.utility.utils;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import com.galdera.filo.R;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

public class CheckGooglePlayServiceOn {

    /**
     * The availability status activateGooglePlayServices read from the device.
     */
    private static int  code;

    /**
     * The status is returned unchanged: SUCCESS when Play services is usable, otherwise the error
     * code, which callers can pass to manageErrorGooglePlayServices.
     */
    public static int googleServicesIsOk(Context context){
        int googlePlayServicesStatus = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context);
        if (googlePlayServicesStatus == ConnectionResult.SUCCESS) {
            return ConnectionResult.SUCCESS;
        }else {
            return googlePlayServicesStatus;
        }
    }

    /**
     * API_UNAVAILABLE offers a download, SERVICE_DISABLED opens system settings, and every other code
     * offers an update.
     */
    public static void manageErrorGooglePlayServices(final Context context, int code) {
        if(code == ConnectionResult.API_UNAVAILABLE){
            AlertDialog gcmAlertDialog = new AlertDialog.Builder(context)
                    .setMessage(context.getString(R.string.downloadGPS))
                    .create();
            // The dialog only gets a positive button; nothing here reacts to the user dismissing
            // it.
            gcmAlertDialog.setButton(Dialog.BUTTON_POSITIVE, context.getString(R.string.download),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            downloadGooglePlayServices(context);
                        }
                    }
            );
            gcmAlertDialog.show();
        } else if(code == ConnectionResult.SERVICE_DISABLED){
            try {
                // The package URI opens the system app details screen for Play services, where the
                // user can re-enable it.
                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                intent.setData(Uri.parse("package:com.google.android.gms"));

                context.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                // If the details screen can't be opened, fall back to the
                // Applications settings.
                context.startActivity(new Intent(Settings.ACTION_MANAGE_APPLICATIONS_SETTINGS));
            }
        }else {
            AlertDialog gcmAlertDialog = new AlertDialog.Builder(context)
                    .setMessage(context.getString(R.string.updateGPS))
                    .create();
            gcmAlertDialog.setButton(Dialog.BUTTON_POSITIVE, context.getString(R.string.update),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            downloadGooglePlayServices(context);
                        }
                    }
            );
            gcmAlertDialog.show();
        }

    }


    /**
     * Null messages make the three-argument overload build its default update and download texts.
     */
    public static void activateGooglePlayServices(Context context){
        activateGooglePlayServices(context, null, null);
    }

    public static void activateGooglePlayServices(Context context, String upgradeMessage, String downloadMessage) {

        if (upgradeMessage == null) {
            // Unlike manageErrorGooglePlayServices, the default texts here pass the device_name
            // string as a format argument to updateGPS and downloadGPS.
            upgradeMessage = context.getString(R.string.updateGPS, context.getString(R.string.device_name));
        }

        if (downloadMessage == null) {
            downloadMessage = context.getString(R.string.downloadGPS, context.getString(R.string.device_name));
        }

        // The installed Play services are checked against the version this app needs.
        code = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context);
        // Only SERVICE_VERSION_UPDATE_REQUIRED and SERVICE_DISABLED produce a dialog; SUCCESS and
        // every other code return without showing anything.
        if (code == ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED) {
            //La versione di Google Play Services di Google non è aggiornata alla minima richiesta dall'app
            AlertDialog gcmAlertDialog = new AlertDialog.Builder(context)
                    .setMessage(upgradeMessage)
                    .create();
            gcmAlertDialog.setButton(Dialog.BUTTON_POSITIVE, context.getString(R.string.update),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            downloadGooglePlayServices(context);
                        }
                    }
            );
            gcmAlertDialog.show();
        }
        else if(code == ConnectionResult.SERVICE_DISABLED){ //Google Play Services NON attivato
            // For SERVICE_DISABLED this method shows the download message and opens the store,
            // whereas manageErrorGooglePlayServices opens the system settings for the same code.
            AlertDialog gcmAlertDialog = new AlertDialog.Builder(context)
                    .setMessage(downloadMessage)
                    .create();
            gcmAlertDialog.setButton(Dialog.BUTTON_POSITIVE, context.getString(R.string.download),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            downloadGooglePlayServices(context);
                        }
                    }
            );
            gcmAlertDialog.show();
        }
    }
    /**
     * The market scheme targets an installed store app; ActivityNotFoundException means none
     * handles it, so the same listing is opened as a web page instead.
     */
    public static void downloadGooglePlayServices(final Context context) {

        try {
            context.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("market://details?id=com.google.android.gms")));

        }
        catch (ActivityNotFoundException anfe) {
            context.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=com.google.android.gms")));
        }
    }

    public static boolean playServicesIsntAvailable(Context context) {
        int code = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context);
        // True only for API_UNAVAILABLE; other error codes give false.
        return (code == ConnectionResult.API_UNAVAILABLE ? true : false);
    }

    public static boolean isntUpdated(Context context) {
        boolean not_updated = false;
        int code = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context);
        // Only SERVICE_VERSION_UPDATE_REQUIRED counts as out of date; success and other errors give
        // false.
        if(code != ConnectionResult.SUCCESS){
            if(code == ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED)
                not_updated = true;
        }
        return not_updated;
    }

}

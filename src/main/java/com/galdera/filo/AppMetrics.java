package com.galdera.filo;

import android.content.Context;

import com.flurry.android.FlurryAgent;

import java.util.HashMap;
import java.util.Map;

/**
 * AppMetric è la classe di utility per il funzionamento delle metriche
 */
public class AppMetrics {

    private Context context;

    public static AppMetrics appMetrics;

    /**
     * Lazily creates one shared instance; not synchronized, so concurrent first calls could each
     * build one. Later calls ignore their context argument.
     */
    public static AppMetrics getInstance(Context context) {
        if (appMetrics == null) {
            appMetrics = new AppMetrics(context);
        }
        return appMetrics;
    }

    private AppMetrics(Context context){
        this.context = context;
            // Flurry is initialized once here with the key from resources, so every log call
            // depends on getInstance having run first.
            new FlurryAgent.Builder()
                    .withLogEnabled(false)
                    .build(context, context.getString(R.string.flurry_key));
    }


    /*****************************************************************/
    /****** Methods to send events to Flurry*/

    /**
     * Es: logSimpleEvent
     * Screen send nudge
     * @param event
     */
    public void logSimpleEvent(String event){
       FlurryAgent.logEvent(event);
    }


    /**
     * FLURRY RECORDING TIMED EVENTS
     * Useful for <b>measuring the duration of events</b>.
     * Es: "AppSetup",  "CameraScreen"
     * @param event
     * @param nome_schermo
     */
    public void startTimedEvent(String event,String nome_schermo){

        HashMap<String , String> parametri = new HashMap<String , String>();
        parametri.put("Schermata", nome_schermo);
        // The third argument marks the event as timed; it stays open until endTimedEvent is called
        // with the same event name.
        FlurryAgent.logEvent(event, parametri , true);
    }


    /**
     * Stop to recording events
     * @param event
     */
    public void endTimedEvent(String event){
       FlurryAgent.endTimedEvent(event);
    }

    /**
     * Registriamo l'evento con parametri "Events with Parameters"
     * Es: Default(FRA) ;  Zoom 200%(ENG)
     * @param event
     * @param parametri
     */
    public void logComplexEvent(String event,Map<String , String> parametri){
       // Sends the caller's map as event parameters without copying it here.
       FlurryAgent.logEvent(event, parametri );
    }

}

/*
 * Counts started activities to tell when the whole app moves between foreground and background. On
 * each change it notifies every registered AppStateInterface and sets FiloApp's background flag.
 * getInstance builds one instance that registers itself with the Application's lifecycle
 * callbacks. Changes are reported only once at least one listener is registered. Before that the
 * counter still moves, but the state flags stay null.
 */
package com.galdera.filo.helper;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.galdera.filo.FiloApp;
import com.galdera.filo.activity.utility.utils.Log;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class LifeCycleListener implements Application.ActivityLifecycleCallbacks {

    /**
     * Created by the first getInstance call; later calls return it and ignore their argument.
     */
    private static LifeCycleListener instance = null;
    /**
     * Kept for the FiloApp cast when state changes, so the Application passed in must be a
     * FiloApp.
     */
    private static Application application;
    // One listener per class: LocationService and LocationServiceHighAccuracy set theirs after FiloApp's, which must
    // still hear the changes.
    private final Map<Class<?>, AppStateInterface> appStateInterfaces = new ConcurrentHashMap<>();
    private int numStarted;
    /**
     * Boxed and null until the first reported change, so unboxing either getter earlier throws
     * NullPointerException.
     */
    private Boolean isInBackground;
    private Boolean isInForeground;

    public Boolean getInBackground() {
        return isInBackground;
    }

    public Boolean getInForeground() {
        return isInForeground;
    }

    public void setAppStateInterface(AppStateInterface appStateInterface) {
        // Keyed by runtime class, so a second listener of the same class replaces the first, while
        // listeners of different classes all stay registered.
        appStateInterfaces.put(appStateInterface.getClass(), appStateInterface);
    }

    /**
     * Each construction registers one more set of callbacks with the Application, which
     * getInstance does only once.
     */
    public LifeCycleListener(Application application) {
        application.registerActivityLifecycleCallbacks(this);
    }

    public static LifeCycleListener getInstance(Application application){
        if(instance==null) {
            instance = new LifeCycleListener(application);
            LifeCycleListener.application=application;
        }
        return instance;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
        Log.i("FILOAPP",activity.getComponentName()+" started");
        // Moving between two activities does not fire this: the new activity starts before the old
        // one stops, so the count goes 1, 2, 1.
        if (numStarted == 0 && !appStateInterfaces.isEmpty()) {
            //app went to foreground
            isInBackground = false;
            isInForeground = true;
            for (AppStateInterface appStateInterface : appStateInterfaces.values()) appStateInterface.isAppInForeground();
            ((FiloApp) application).setBackground(false);
        }
        numStarted++;

    }

    @Override
    public void onActivityResumed(Activity activity) {
        Log.i("FILOAPP",activity.getComponentName()+" resumed");
    }

    @Override
    public void onActivityPaused(Activity activity) {
        Log.i("FILOAPP",activity.getComponentName()+" paused");
    }

    @Override
    public void onActivityStopped(Activity activity) {
        Log.i("FILOAPP",activity.getComponentName()+" stopped");
        // Decremented before the test, so the stop of the last started activity brings the count
        // to 0.
        numStarted--;
        if (numStarted == 0) {
            // app went to background
            Log.i("FILOAPP","now I am in background");
            // Background, like foreground, is reported only when listeners exist, so the flags and
            // FiloApp stay unchanged otherwise.
            if (!appStateInterfaces.isEmpty()){
                isInBackground = true;
                isInForeground = false;
                for (AppStateInterface appStateInterface : appStateInterfaces.values()) appStateInterface.isAppInBackground();
                ((FiloApp) application).setBackground(true);}
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        Log.i("FILOAPP",activity.getComponentName()+" instancestate");
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        Log.i("FILOAPP",activity.getComponentName()+" destroyed");
    }
}

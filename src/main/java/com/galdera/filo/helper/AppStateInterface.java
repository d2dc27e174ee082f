/*
 * Callbacks LifeCycleListener fires when the app as a whole enters foreground or background.
 */
package com.galdera.filo.helper;

public interface AppStateInterface {

    void isAppInForeground();
    void isAppInBackground();

}

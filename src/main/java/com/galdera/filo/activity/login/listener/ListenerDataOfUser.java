/*
 * Callback pair that reports a fetched remote user profile or its absence.
 */
package com.galdera.filo.activity.login.listener;

import com.galdera.filo.activity.login.User;

public interface ListenerDataOfUser {

    void getRemoteData(User user);

    void userDoesntExist();
}

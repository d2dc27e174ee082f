/*
 * Callback pair used to report whether a consent record already exists remotely.
 */
package com.galdera.filo.activity.login.listener;

public interface ListenerCredentialOnUser {


    void credentialAlreadySaved();

    void credential2Save();

}

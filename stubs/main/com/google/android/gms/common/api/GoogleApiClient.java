// Stands in for Google Play services' GoogleApiClient: the Play services app is a host program that isn't here;
// a client connects when GoogleApiAvailability finds it installed, else its failure listeners hear why.
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Connecting only checks that the Play services package is installed and enabled; connect()
 * reports failure synchronously, unlike Play services, where it returns before any result.
 */
public class GoogleApiClient {
    private final Context context;
    private final List<OnConnectionFailedListener> failedListeners = new ArrayList<>();
    private boolean connected;

    private GoogleApiClient(Context context) {
        this.context = context;
    }

    public boolean isConnected() {
        return connected;
    }

    public boolean isConnecting() {
        return false;
    }

    /**
     * The timeout is ignored; nothing is waited for.
     */
    public ConnectionResult blockingConnect(long timeout, TimeUnit unit) {
        ConnectionResult result = new ConnectionResult(GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context));
        connected = result.isSuccess();
        return result;
    }

    public void connect() {
        ConnectionResult result = blockingConnect(0, TimeUnit.MILLISECONDS);
        if (!connected) {
            for (OnConnectionFailedListener listener : failedListeners) listener.onConnectionFailed(result);
        }
    }

    public void registerConnectionFailedListener(OnConnectionFailedListener listener) {
        failedListeners.add(listener);
    }

    public interface ConnectionCallbacks {
        void onConnected(Bundle connectionHint);

        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    public static class Builder {
        private final Context context;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder addApi(Api api) {
            return this;
        }

        public GoogleApiClient build() {
            return new GoogleApiClient(context);
        }
    }
}

// Stands in for Google Play services' Wearable API: the watch is a device that isn't here, so messages sent to it
// are kept (MessageClient) and its nodes are the ones NodeClient is given.
package com.google.android.gms.wearable;

import android.content.Context;

import com.google.android.gms.common.api.Api;

public class Wearable {
    public static final Api API = new Api();
    public static final MessageApi MessageApi = new MessageApi();

    public static MessageClient getMessageClient(Context context) {
        return new MessageClient();
    }

    public static NodeClient getNodeClient(Context context) {
        return new NodeClient();
    }
}

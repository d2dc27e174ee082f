// Stands in for Google Play services' MessageApi: the watch is a device that isn't here; a message sent through a
// connected GoogleApiClient is kept with MessageClient's.
package com.google.android.gms.wearable;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

import java.util.List;

public class MessageApi {
    public PendingResult<SendMessageResult> sendMessage(GoogleApiClient client, String nodeId, String path, byte[] data) {
        final Status status = client.isConnected() ? Status.RESULT_SUCCESS : new Status(CommonStatusCodes.API_NOT_CONNECTED);
        if (status.isSuccess()) MessageClient.SENT.add(new MessageEvent(nodeId, path, data));
        return new PendingResult<SendMessageResult>(() -> status);
    }

    public List<MessageEvent> getSentMessages() {
        return MessageClient.SENT;
    }

    public interface SendMessageResult extends Result {
    }
}

// Stands in for Google Play services' MessageClient: the watch is a device that isn't here, so each message sent to
// it is kept, in order, as a MessageEvent whose node id is the receiving node.
package com.google.android.gms.wearable;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MessageClient {
    static final List<MessageEvent> SENT = Collections.synchronizedList(new ArrayList<MessageEvent>());

    /** Completes with the request id, here the message's number. */
    public Task<Integer> sendMessage(String nodeId, String path, byte[] data) {
        SENT.add(new MessageEvent(nodeId, path, data));
        return Tasks.forResult(SENT.size());
    }

    public List<MessageEvent> getSentMessages() {
        return SENT;
    }
}

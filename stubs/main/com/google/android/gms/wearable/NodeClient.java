// Stands in for Google Play services' NodeClient: the watch is a device that isn't here, so the connected nodes are
// the ones in CONNECTED (none until a watch is added there).
package com.google.android.gms.wearable;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class NodeClient {
    public static final List<Node> CONNECTED = Collections.synchronizedList(new ArrayList<Node>());

    public Task<List<Node>> getConnectedNodes() {
        return Tasks.<List<Node>>forResult(new ArrayList<>(CONNECTED));
    }
}

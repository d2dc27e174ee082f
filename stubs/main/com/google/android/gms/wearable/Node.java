// Stands in for Google Play services' Node (the watch is a device that isn't here): a device the phone can reach.
package com.google.android.gms.wearable;

public class Node {
    private final String id;

    public Node(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}

/*
 * Holds a fixed capacity beside a raw HashMap that starts empty on construction.
 */
package app.proto2;

import java.util.HashMap;

public final class Bucket {
    public final int capacity;
    public final HashMap entries;

    public Bucket(int capacity) {
        this.capacity = capacity;
        this.entries = new HashMap();
    }
}

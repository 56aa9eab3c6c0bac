/*
 * Names the policies LocationFilter.evaluate dispatches on; fromId maps a config id to its
 * constant and returns Conservative for any unmatched id.
 */
package com.dorbefen.locationmanager.location.filter;

public enum LocationFilterPolicy {
    PassThrough(0),
    Adjust(1),
    Conservative(2);

    public final int id;

    LocationFilterPolicy(int id) {
        this.id = id;
    }

    public static LocationFilterPolicy fromId(int id) {
        for (LocationFilterPolicy p : values()) {
            if (p.id == id) return p;
        }
        return Conservative;
    }
}

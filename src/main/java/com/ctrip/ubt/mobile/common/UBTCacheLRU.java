/*
 * Bounded map in access order: each get or put moves an entry to the tail, and after each
 * insertion the head entry is evicted once the size passes maxEntries.
 */
package com.ctrip.ubt.mobile.common;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A map that keeps at most maxEntries entries and drops the least recently used one first. It is
 * not synchronized; callers lock on the map.
 */
public class UBTCacheLRU<K, V> extends LinkedHashMap<K, V> {
    private final int maxEntries;

    public UBTCacheLRU(int initialCapacity, int maxEntries) {
        // With true as the third argument, reads count as use; with false, eviction would follow
        // insertion order instead.
        super(initialCapacity, 0.75f, true);
        this.maxEntries = maxEntries;
    }

    @Override
    protected boolean removeEldestEntry(Map.Entry<K, V> eldest) {
        // This runs after every put. For example, with maxEntries 2 a third put makes the size 3,
        // and the least recently used entry is dropped.
        return size() > maxEntries;
    }
}

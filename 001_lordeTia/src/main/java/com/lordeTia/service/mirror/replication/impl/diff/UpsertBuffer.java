/*
 * Keeps one range's sys_ids in two places: a FIFO queue of keys still to download and a sorted set
 * of keys already handed to a download. getOldestKey looks across both and returns the empty
 * string when both are empty.
 */
package com.lordeTia.service.mirror.replication.impl.diff;

import java.util.Collection;
import java.util.LinkedList;
import java.util.Queue;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * Helps to collect a set of keys that is passed to the download thread.
 */
public class UpsertBuffer {
    /**
     * Keys leave in the order comparison results added them; callers change this queue directly
     * through getKeysToUpsert.
     */
    private final Queue<String> keysToUpsert = new LinkedList<>();
    /**
     * Sorted set: a key added twice is kept once, and one removal takes it out.
     */
    private final SortedSet<String> keysBeingUpserted = new TreeSet<>();

    public Queue<String> getKeysToUpsert() {
        return keysToUpsert;
    }

    public synchronized void removeKeysBeingUpserted(Collection<String> toRemove) {
        keysBeingUpserted.removeAll(toRemove);
    }

    public synchronized void addKeyBeingUpserted(Collection<String> toAdd) {
        if (toAdd == null) {
            return;
        }
        keysBeingUpserted.addAll(toAdd);
    }

    /**
     * Returns the lowest of sysIds on the list {@code keysBeingUpserted} or {@code keysToUpsert}.
     */
    public synchronized String getOldestKey() {
        // Merges both collections into a fresh TreeSet ordered by String comparison.
        // Being-upserted {b, d} and queued [c, a] give a.
        TreeSet<String> treeSet = new TreeSet<>();
        if (!keysBeingUpserted.isEmpty()) {
            treeSet.addAll(keysBeingUpserted);
        }
        if (!keysToUpsert.isEmpty()) {
            treeSet.addAll(keysToUpsert);
        }
        if (!treeSet.isEmpty()) {
            return treeSet.getFirst();
        }
        return "";
    }

    @Override
    public String toString() {
        return "UpsertBuffer{" +
                "keysToUpsert=" + keysToUpsert +
                ", keysBeingUpserted=" + keysBeingUpserted +
                '}';
    }
}

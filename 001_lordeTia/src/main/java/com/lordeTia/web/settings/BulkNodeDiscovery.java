/*
 * Collects instance and count pairs in insertion order and renders them as text. clear swaps in a
 * fresh empty list, and put appends one pair.
 */
package com.lordeTia.web.settings;

import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Component;

/**
 * Singleton bean shared across requests that collects one count per instance. The mutating methods,
 * getResult and getResultDetailed synchronize on this bean.
 */
@Component
public class BulkNodeDiscovery {

    /**
     * Entries keep put order, and repeated instances stay as separate entries.
     */
    private List<Item> nodeDiscoveryResults = new ArrayList<>();

    public synchronized void clear() {
        this.nodeDiscoveryResults = new ArrayList<>();
    }

    public synchronized void put(String instance, String count) {
        this.nodeDiscoveryResults.add(new Item(instance, count));
    }

    public synchronized String getResult() {
        StringBuilder result = new StringBuilder();
        for (Item item : this.nodeDiscoveryResults) {
            // After put("a","3") and put("b","5"), this returns "3\n5\n" and the detailed form
            // returns "a\t3\nb\t5\n". An empty list gives "".
            result.append(item.count).append("\n");
        }
        return result.toString();
    }

    public synchronized String getResultDetailed() {
        StringBuilder result = new StringBuilder();
        for (Item item : this.nodeDiscoveryResults) {
            result.append(item.instance).append("\t").append(item.count).append("\n");
        }
        return result.toString();
    }

    private static class Item {
        private final String instance;
        private final String count;

        public Item(String instance, String count) {
            this.instance = instance;
            this.count = count;
        }
    }
}

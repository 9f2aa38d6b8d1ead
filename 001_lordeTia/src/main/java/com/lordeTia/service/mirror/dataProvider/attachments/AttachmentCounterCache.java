/*
 * Lets one counting run collect the keys and the non-empty-query algorithm produced while it runs,
 * and return them together as a Capture.
 */
package com.lordeTia.service.mirror.dataProvider.attachments;

import com.lordeTia.service.mirror.MirrorJobData;

import java.util.List;
import java.util.Queue;

public interface AttachmentCounterCache {

    Capture capture(MirrorJobData mirrorJobData, Runnable counterTask);

    void captureAllTableToMirrorKeys(List<String> keys);

    void captureNotEmptyQueryAlgorithm(NonEmptyQueryCountingAlgorithm algorithm);

    /**
     * Result of capture. Either getter may return null: the no-op implementation always returns
     * null for both, and the map-based one returns null for any value that was never recorded.
     */
    class Capture {

        private final Queue<String> keys;
        private final NonEmptyQueryCountingAlgorithm algorithm;

        public Capture(Queue<String> keys, NonEmptyQueryCountingAlgorithm algorithm) {
            this.keys = keys;
            this.algorithm = algorithm;
        }

        public NonEmptyQueryCountingAlgorithm getAlgorithm() {
            return algorithm;
        }

        public Queue<String> getKeys() {
            return keys;
        }
    }
}

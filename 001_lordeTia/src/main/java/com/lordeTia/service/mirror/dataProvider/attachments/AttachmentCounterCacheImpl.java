/*
 * Records table keys and the chosen counting algorithm per MirrorJobData while a counting task
 * runs. capture opens an empty key queue for the job, runs the task and then returns whatever was
 * collected. During the run, the two capture methods find the current job through
 * MirrorJobDataHolder and write into the shared concurrent maps. Both entries are cleared at the
 * end of capture.
 */
package com.lordeTia.service.mirror.dataProvider.attachments;

import com.lordeTia.service.mirror.MirrorJobData;
import com.lordeTia.service.mirror.MirrorJobDataHolder;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class AttachmentCounterCacheImpl implements AttachmentCounterCache {

    private final Map<MirrorJobData, Queue<String>> allTableToMirrorKeys = new ConcurrentHashMap<>();
    private final Map<MirrorJobData, NonEmptyQueryCountingAlgorithm> algorithmMap = new ConcurrentHashMap<>();
    private final MirrorJobDataHolder mirrorJobDataHolder;

    @Autowired
    public AttachmentCounterCacheImpl(MirrorJobDataHolder mirrorJobDataHolder) {
        this.mirrorJobDataHolder = mirrorJobDataHolder;
    }

    @Override
    public Capture capture(MirrorJobData mirrorJobData, Runnable counterTask) {
        try {
            // The queue must exist before the task runs, because captureAllTableToMirrorKeys drops
            // keys for a job that has no entry. A second capture for an equal job replaces the
            // queue.
            allTableToMirrorKeys.put(mirrorJobData, new LinkedList<>());
            counterTask.run();
            return new Capture(
                    allTableToMirrorKeys.get(mirrorJobData),
                    algorithmMap.get(mirrorJobData));

        } finally {
            // Both entries are cleared even if the task throws, so no state carries over into the
            // next run. The Capture already returned still holds its reference to the queue.
            allTableToMirrorKeys.remove(mirrorJobData);
            algorithmMap.remove(mirrorJobData);
        }
    }

    @Override
    public void captureAllTableToMirrorKeys(List<String> keys) {
        // Keys that arrive while no capture is open for the current job are ignored.
        if (!allTableToMirrorKeys.containsKey(mirrorJobDataHolder.get())) {
            return;
        }
        allTableToMirrorKeys.get(mirrorJobDataHolder.get())
                .addAll(keys);
    }

    @Override
    public void captureNotEmptyQueryAlgorithm(NonEmptyQueryCountingAlgorithm algorithm) {
        // The algorithm is stored without checking for an open capture, and is later cleared by
        // the finally block in capture.
        algorithmMap.put(mirrorJobDataHolder.get(), algorithm);
    }
}

/*
 * Runs the counting task and records nothing, so its Capture always holds null keys and a null
 * algorithm.
 */
package com.lordeTia.service.mirror.dataProvider.attachments;

import com.lordeTia.service.mirror.MirrorJobData;

import java.util.List;

public class AttachmentCounterCacheNoop implements AttachmentCounterCache {
    @Override
    public Capture capture(MirrorJobData mirrorJobData, Runnable counterTask) {
        counterTask.run();
        return new Capture(null, null);
    }

    @Override
    public void captureNotEmptyQueryAlgorithm(NonEmptyQueryCountingAlgorithm algorithm) {
        // No-op
    }

    @Override
    public void captureAllTableToMirrorKeys(List<String> keys) {
        // No-op
    }
}

/*
 * Wraps the selector injected under the qualifier nonEmptyQueryCountingAlgorithmSelector and
 * returns its choice unchanged, after reporting that choice to AttachmentCounterCache so that an
 * open capture can return it. Because this class is @Primary, Spring injects it wherever a
 * CountingAlgorithmSelector is requested without a qualifier, as in
 * NonEmptyQueryAttachmentsCounterDispatcher.
 */
package com.lordeTia.service.mirror.dataProvider.attachments;

import com.lordeTia.service.mirror.SysColumns;
import com.lordeTia.ws.requests.SncEncodedQuery;

import java.util.Date;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Primary;
import org.springframework.stereotype.Component;

@Component
@Primary
public class AttachmentCounterCachingCountingAlgorithmSelector implements CountingAlgorithmSelector {

    private final AttachmentCounterCache attachmentCounterCache;
    private final CountingAlgorithmSelector countingAlgorithmSelector;

    @Autowired
    public AttachmentCounterCachingCountingAlgorithmSelector(
            AttachmentCounterCache attachmentCounterCache,
            @Qualifier("nonEmptyQueryCountingAlgorithmSelector") CountingAlgorithmSelector countingAlgorithmSelector) {
        this.attachmentCounterCache = attachmentCounterCache;
        this.countingAlgorithmSelector = countingAlgorithmSelector;
    }

    @Override
    public NonEmptyQueryCountingAlgorithm select(Long mirrorDbId, String tableName, SncEncodedQuery query, Date since, SysColumns sysColumns) {
        NonEmptyQueryCountingAlgorithm algorithm = countingAlgorithmSelector.select(mirrorDbId, tableName, query, since, sysColumns);
        // The result is recorded before it is returned, including NONE. If the delegate throws,
        // nothing is recorded.
        attachmentCounterCache.captureNotEmptyQueryAlgorithm(algorithm);
        return algorithm;
    }
}

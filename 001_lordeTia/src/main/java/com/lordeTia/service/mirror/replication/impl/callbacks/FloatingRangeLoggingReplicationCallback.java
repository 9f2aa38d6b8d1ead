/*
 * Logs the floating-range state when replication starts. As keys batches and whole ranges finish
 * loading, it feeds per-range sizes into the floating-range support. At the end it logs that
 * support's statistics, but only when floating range is enabled.
 */
package com.lordeTia.service.mirror.replication.impl.callbacks;

import com.google.common.collect.Range;
import com.lordeTia.dto.snc.Keys;
import com.lordeTia.service.logging.TaskLogger;
import com.lordeTia.service.mirror.replication.ReplicationContext;
import com.lordeTia.web.settings.form.EnabledDisabledEnum;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Logs the floating range state and captures its statistics.
 *
 * @param <C> Expected replication context instance {@link ReplicationContext}.
 */
@Component
public class FloatingRangeLoggingReplicationCallback<C extends ReplicationContext> extends NoopReplicationCallback<C> {

    @Autowired
    private TaskLogger taskLogger;

    @Override
    public void beforeReplication(C ctx) {
        // Logged whether or not floating range is enabled; only the enabled or disabled text
        // changes.
        taskLogger.log("Floating range is %s",
            EnabledDisabledEnum.fromBoolean(ctx.getFloatingRangeCtx().isEnabled()).asText(),
            getClass()
        );
    }

    @Override
    public void afterKeysLoaded(Range<String> range, Keys keys, int batchNumber, C ctx) {
        // A null keys batch is recorded as size 0. Otherwise the boxed count is narrowed to an
        // int.
        ctx.getFloatingRangeCtx().getFloatingRangeSupport().captureStats(range, keys == null ? 0 : keys.getCount().intValue());
    }

    @Override
    public void afterLoaded(Range<String> range, C ctx) {
        // After a whole range loads, the recorded size comes from the context's response-size
        // lookup for that range, not from a keys batch.
        ctx.getFloatingRangeCtx().getFloatingRangeSupport().captureStats(range, ctx.getResponseSize().get(range));
    }

    /**
     * Prints floating range statistics if it is enabled
     *
     * @param ctx Replication context.
     */
    @Override
    public void afterReplication(C ctx) {
        if (ctx.getFloatingRangeCtx().isEnabled()) {
            taskLogger.log(ctx.getFloatingRangeCtx().getFloatingRangeSupport().getStats(), getClass());
        }
    }
}

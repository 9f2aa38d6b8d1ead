/*
 * Decides whether a key response ends its range, consulting the replication context's
 * floating-range state when that is enabled.
 */
package com.lordeTia.service.mirror.replication.impl;

import com.google.common.collect.Range;
import com.lordeTia.dto.snc.Keys;
import com.lordeTia.service.mirror.replication.ReplicationContext;

public class KeysSplitContext extends DefaultSplitContext<Keys> {

    final ReplicationContext ctx;

    public KeysSplitContext(Range<String> range, ReplicationContext ctx) {
        super(range, ctx.getInterruptionChecker());
        this.ctx = ctx;
    }

    @Override
    public boolean isLastResponse(final Keys keys) {
        if (ctx.getFloatingRangeCtx().isEnabled()) {
            // While floating ranges are on, a range that is not finished never counts as ended,
            // even if this response holds zero keys.
            if (!ctx.getFloatingRangeCtx().isFinished(getRange())) return false;
        }
        // A null response is not last. Only a non-null response whose count is exactly 0 is.
        return keys != null && keys.getCount().intValue() == 0;
    }
}

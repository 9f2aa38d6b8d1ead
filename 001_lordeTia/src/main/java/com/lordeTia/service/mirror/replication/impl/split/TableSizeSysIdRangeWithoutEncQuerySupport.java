package com.lordeTia.service.mirror.replication.impl.split;

import com.google.common.collect.Range;
import com.lordeTia.service.mirror.replication.ReplicationContext;

import java.util.List;

import org.springframework.stereotype.Component;

/**
 * Splits data of a table based on the table size and the sys_id range. No encoded query support.
 */
@Component
public class TableSizeSysIdRangeWithoutEncQuerySupport extends AbstractTableSizeSysIdRangeSupport {

    /**
     * The false flag is what gives this variant no encoded query support; the range splitting
     * itself happens in the base class.
     */
    @Override
    public <C extends ReplicationContext> List<Range<String>> split(C ctx) {
        return split(ctx, false);
    }

}

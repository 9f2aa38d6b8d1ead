/*
 * Splits the sys_id space, or a given range of it, into consecutive closed ranges; SINGLE_RANGE is
 * the whole space.
 */
package com.lordeTia.service.mirror.replication.impl.split;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Range;

import java.util.List;

public interface SysIdRangeSplitter {

    Range<String> SINGLE_RANGE = SingleSysIdRange.getInstance().asRange();

    List<Range<String>> split(int n);

    ImmutableList<Range<String>> split(Range<String> range, int n);
}

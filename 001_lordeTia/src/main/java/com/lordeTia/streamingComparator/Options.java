package com.lordeTia.streamingComparator;

import com.lordeTia.streamingComparator.options.CheckDeleted;

/**
 * Streaming comparator options.
 */
public record Options(CheckDeleted checkDeleted) {

}

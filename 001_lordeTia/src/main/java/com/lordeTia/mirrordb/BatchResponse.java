/*
 * Wraps one fetched batch; hasNext is true when the batch filled the requested count, which
 * includes the empty default (0 >= 0).
 */
package com.lordeTia.mirrordb;

import java.util.List;

public record BatchResponse<T>(List<T> data, int requestedCount) {

    public BatchResponse() {
        this(List.of(), 0);
    }

    public boolean hasNext() {
        return data.size() >= requestedCount;
    }


}

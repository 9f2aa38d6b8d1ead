/*
 * Wraps a list of history entries under the key history, given through the constructor or the
 * setter. The no-argument constructor leaves it null until the setter runs.
 */
package com.lordeTia.web.api.dto;

import java.util.List;

/**
 * Wraps the finished runs of a synchronization under history.
 */
public class SynchronizationHistoryBulkGetResponseDto {
    private List<HistoryDto> history;

    public SynchronizationHistoryBulkGetResponseDto() {}

    public SynchronizationHistoryBulkGetResponseDto(List<HistoryDto> history) {
        this.history = history;
    }

    public List<HistoryDto> getHistory() {
        return history;
    }

    public void setHistory(List<HistoryDto> history) {
        this.history = history;
    }
}

/*
 * Wraps one history entry under the key history. The no-argument constructor leaves it null, and
 * the other constructor stores the entry as given.
 */
package com.lordeTia.web.api.dto;

/**
 * Wraps one run of a synchronization under history.
 */
public class SynchronizationHistoryGetResponseDto {
    private HistoryDto history;

    public SynchronizationHistoryGetResponseDto() {}

    public SynchronizationHistoryGetResponseDto(HistoryDto history) {
        this.history = history;
    }

    public HistoryDto getHistory() {
        return history;
    }

    public void setHistory(HistoryDto history) {
        this.history = history;
    }
}

package com.lordeTia.domain.snow;

/**
 * How a database view is synchronized: reloaded in full on every run, or incrementally by its
 * update date.
 */
public enum ViewSynchronizationType {
    FULL,
    INCREMENTAL
}

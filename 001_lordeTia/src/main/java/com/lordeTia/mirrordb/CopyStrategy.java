/*
 * Lists two copy strategies, FILE_BY_FILE and ALL, selected through CopySupport.
 */
package com.lordeTia.mirrordb;

public enum CopyStrategy {
    FILE_BY_FILE,
    ALL
}

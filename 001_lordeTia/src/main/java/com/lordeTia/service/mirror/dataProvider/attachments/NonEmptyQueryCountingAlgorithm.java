/*
 * Selection outcomes: skip counting, or choose which side is queried first.
 */
package com.lordeTia.service.mirror.dataProvider.attachments;

public enum NonEmptyQueryCountingAlgorithm {

    NONE, SYS_ATTACHMENTS_FIRST, TABLE_TO_MIRROR_FIRST
}

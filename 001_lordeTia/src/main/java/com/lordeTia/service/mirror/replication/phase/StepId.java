/*
 * Enum holding one constant, META_DATA, with no fields or methods.
 */
package com.lordeTia.service.mirror.replication.phase;

public enum StepId {
    META_DATA;
}

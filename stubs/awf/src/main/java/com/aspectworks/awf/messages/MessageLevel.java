/*
 * Stand-in for the com.aspectworks.awf framework, which no registry serves; written from the calls in 001_lordeTia.
 */
package com.aspectworks.awf.messages;

/**
 * Severity of a user message.
 */
public enum MessageLevel {
    SUCCESS, INFO, WARN, ERROR
}

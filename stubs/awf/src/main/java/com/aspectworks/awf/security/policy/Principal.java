/*
 * Stand-in for the com.aspectworks.awf framework, which no registry serves; written from the calls in 001_lordeTia.
 */
package com.aspectworks.awf.security.policy;

/**
 * The framework's view of an authenticated party.
 */
public interface Principal {
}

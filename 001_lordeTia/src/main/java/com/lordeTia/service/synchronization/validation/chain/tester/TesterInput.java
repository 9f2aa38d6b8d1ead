package com.lordeTia.service.synchronization.validation.chain.tester;

/**
 * Marker interface for context information required to execute a Tester Chain.
 */
public interface TesterInput {

}

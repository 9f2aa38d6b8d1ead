/*
 * Empty base type for the state passed along a command chain.
 */
package com.lordeTia.service.synchronization.validation.chain;

public class ChainContext {}

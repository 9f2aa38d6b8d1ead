/*
 * Bulk result type for RunAction, with nothing added beyond AbstractBulkResult.
 */
package com.lordeTia.service.synchronization.action.impl;

public class RunSynchronizationsResult extends AbstractBulkResult {}

/*
 * Bulk result type for SyncFromAction, with nothing added beyond AbstractBulkResult.
 */
package com.lordeTia.service.synchronization.action.impl;

public class SyncFromResult extends AbstractBulkResult {}

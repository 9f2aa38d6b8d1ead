/*
 * Bulk result for consistency checks, with all of its state inherited from AbstractBulkResult.
 */
package com.lordeTia.service.synchronization.action.impl.consistencycheck;

import com.lordeTia.service.synchronization.action.impl.AbstractBulkResult;

public class ConsistencyCheckResult extends AbstractBulkResult {
}

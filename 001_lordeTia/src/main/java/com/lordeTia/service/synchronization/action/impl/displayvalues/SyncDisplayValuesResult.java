/*
 * Bulk result for display-value syncs, with everything inherited from AbstractBulkResult.
 */
package com.lordeTia.service.synchronization.action.impl.displayvalues;

import com.lordeTia.service.synchronization.action.impl.AbstractBulkResult;

public class SyncDisplayValuesResult extends AbstractBulkResult {
}

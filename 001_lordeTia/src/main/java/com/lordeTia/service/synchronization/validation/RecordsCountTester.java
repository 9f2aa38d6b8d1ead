/*
 * Records-count test contract; PreAuthorize requires the synchronization-manage role of callers.
 */
package com.lordeTia.service.synchronization.validation;

import org.springframework.security.access.prepost.PreAuthorize;

public interface RecordsCountTester {
	@PreAuthorize("hasRole('ROLE_PERMISSION_SYNCHRONIZATION_MANAGE')")
	RecordsCountResult test(RecordsCountInfo recordsCountInfo);
}

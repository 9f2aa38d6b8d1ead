/*
 * Contract for refreshing data viewer metadata for all synchronizations or one.
 */
package com.lordeTia.dataviewer;

import com.lordeTia.service.async.AsyncProcessSummary;

public interface DataViewerMetadataService {

	AsyncProcessSummary updateMetadata();

	void updateMetadata(Long syncId);
}

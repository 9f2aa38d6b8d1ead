package com.lordeTia.service.mirror.replication.impl.split;

public enum SplitBatchSizeType {
	/**
	 * choose by API type (recordBatchSize, commitBatchSize or keyBatchSize)
	 */
	SMART,
	/**
	 * Each of these always uses the named batch size, whatever the API type.
	 */
	KEY_BATCH_SIZE,
	RECORDS_BATCH_SIZE,
	DB_COMMIT_BATCH_SIZE
}

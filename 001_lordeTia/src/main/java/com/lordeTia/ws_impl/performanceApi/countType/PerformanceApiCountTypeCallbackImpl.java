/*
 * Resolves which count type applies to a block of work, then runs the supplier with that type and
 * the table bound to the current thread through the holder. If a table is already bound on this
 * thread, the supplier runs unchanged, so the outer binding stays in force. Otherwise the type
 * comes from the synchronization's options, loaded in a read-only transaction, or is SYSTEM when
 * no sync id is given.
 */
package com.lordeTia.ws_impl.performanceApi.countType;

import com.lordeTia.domain.synchronization.SynchronizationEntity;
import com.lordeTia.domain.synchronization.options.PerformanceApiCountType;
import com.lordeTia.service.synchronization.SynchronizationService;
import com.lordeTia.util.spring.transactions.TransactionalCallbackExecutor;

import java.util.function.Supplier;

import org.springframework.stereotype.Component;

@Component
public class PerformanceApiCountTypeCallbackImpl implements PerformanceApiCountTypeCallback {

	private final SynchronizationService syncService;
	private final TransactionalCallbackExecutor transactionalCallbackExecutor;
	private final PerformanceApiCountTypeHolder performanceApiCountTypeHolder;

	public PerformanceApiCountTypeCallbackImpl(SynchronizationService syncService,
											   TransactionalCallbackExecutor transactionalCallbackExecutor,
											   PerformanceApiCountTypeHolder performanceApiCountTypeHolder) {
		this.syncService = syncService;
		this.transactionalCallbackExecutor = transactionalCallbackExecutor;
		this.performanceApiCountTypeHolder = performanceApiCountTypeHolder;
	}

	@Override
	public <T> T callWithSynchronization(Long syncId, String tableName, Supplier<T> supplier) {
		// A non-null table means an enclosing call set the context; rebinding here would also
		// clear it in the holder's finally block when this inner call returned.
		if (this.performanceApiCountTypeHolder.getTableName() != null) {
			return supplier.get();
		}

		PerformanceApiCountType countType;
		if (syncId != null) {
			SynchronizationEntity sync = this.transactionalCallbackExecutor.queryInReadOnlyTransaction(() -> {
				SynchronizationEntity syncEntity = this.syncService.findById(syncId);
				// Reads the count type while the transaction is still open, so the same read after
				// the transaction returns does not need it open.
				syncEntity.getOptions().getPerformanceApiCountType();
				return syncEntity;
			});
			countType = sync.getOptions().getPerformanceApiCountType();
		} else {
			countType = PerformanceApiCountType.SYSTEM;
		}

		return call(tableName, PerformanceApiCountType.getValue(countType), supplier);
	}

	@Override
	public <T> T call(String tableName, PerformanceApiCountType performanceApiCountType, Supplier<T> supplier) {
		return this.performanceApiCountTypeHolder.callWithTableAndCountType(tableName, performanceApiCountType, supplier);
	}
}

/*
 * Sends callbacks to a TransactionalCallbackExecutor, except DDL and copy/merge work on the mirror
 * database types listed in the propagation map, which runs directly with no transaction opened
 * here. General and read-only calls always go to the executor. The mirror database type is fixed
 * at construction, either given or resolved from the mirrorDbContext.dbCode property.
 */
package com.lordeTia.mirrordb;

import com.lordeTia.database.DatabaseType;
import com.lordeTia.mirrordb.transactions.TransactionalCallbackExecutor;
import com.lordeTia.service.LordeTiaException;

import java.util.Map;
import java.util.function.Supplier;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.core.env.Environment;
import org.springframework.transaction.annotation.Propagation;

public class TransactionalRunnerImpl implements TransactionalRunner {
	/**
	 * Keyed by database type code; the four listed types get NEVER, meaning the callback runs
	 * unwrapped, and any type not listed falls back to the default passed by the caller.
	 */
	private static final Map<String, Propagation> SYNAPSE_NEVER = Map.of(
			DatabaseType.FABRIC_WAREHOUSE.getCode(), Propagation.NEVER,
			DatabaseType.SYNAPSE.getCode(), Propagation.NEVER,
			DatabaseType.POSTGRES.getCode(), Propagation.NEVER,
			DatabaseType.REDSHIFT.getCode(), Propagation.NEVER);

	/**
	 * Both names refer to the same map, so editing it changes DDL and copy/merge behavior
	 * together.
	 */
	private static final Map<String, Propagation> DDL = SYNAPSE_NEVER;
	private static final Map<String, Propagation> COPY_AND_MERGE = SYNAPSE_NEVER;

	@Qualifier("embeddedMirrorDbSpringTransactionalCallbackExecutor")
	private final TransactionalCallbackExecutor transactionExecutor;

	private final DatabaseType mirrorDbType;

	@Autowired
	public TransactionalRunnerImpl(Environment environment, TransactionalCallbackExecutor transactionExecutor) {
		// getRequiredProperty throws when the property is missing, so construction fails instead
		// of picking a default type.
		this(DatabaseType.getByCode(environment.getRequiredProperty("mirrorDbContext.dbCode")), transactionExecutor);
	}

	public TransactionalRunnerImpl(DatabaseType mirrorDbType, TransactionalCallbackExecutor transactionExecutor) {
		this.mirrorDbType = mirrorDbType;
		this.transactionExecutor = transactionExecutor;
	}

	@Override
	public void runDDL(Runnable runnable) {
		// For example, POSTGRES maps to NEVER and the DDL runs without a transaction; an unlisted
		// type gets REQUIRED and runs inside the executor's transaction.
		runInTransaction(DDL, Propagation.REQUIRED, runnable);
	}

	@Override
	public void runInTransaction(Runnable runnable) {
		transactionExecutor.runInTransaction(runnable);
	}

	@Override
	public void runCopyOrMerge(Runnable runnable) {
		runInTransaction(COPY_AND_MERGE, Propagation.REQUIRED, runnable);
	}

	@Override
	public <T> T queryInTransaction(Supplier<T> transactionCallback) {
		return transactionExecutor.queryInTransaction(transactionCallback);
	}

	@Override
	public <T> T queryCopyOrMerge(Supplier<T> transactionCallback) {
		return queryInTransaction(COPY_AND_MERGE, Propagation.REQUIRED, transactionCallback);
	}

	@Override
	public <T> T queryInReadOnlyTransaction(Supplier<T> transactionCallback) {
		return transactionExecutor.queryInReadOnlyTransaction(transactionCallback);
	}

	private void runInTransaction(Map<String, Propagation> propagationMap, Propagation defaultPropagation, Runnable runnable) {
		// Only REQUIRED and NEVER are handled; any other propagation from the map or the default
		// throws LordeTiaException before the runnable is touched.
		Propagation propagation = propagationMap.getOrDefault(mirrorDbType.getCode(), defaultPropagation);

		if (propagation == Propagation.REQUIRED) {
			transactionExecutor.runInTransaction(runnable);
		} else if (propagation == Propagation.NEVER) {
			runnable.run();
		} else {
			throw new LordeTiaException("Unknown propagation type: " + propagation);
		}
	}

	/**
	 * Same selection as the Runnable variant, returning the supplier's value from whichever path
	 * runs it.
	 */
	private <T> T queryInTransaction(Map<String, Propagation> propagationMap, Propagation defaultPropagation, Supplier<T> supplier) {
		Propagation propagation = propagationMap.getOrDefault(mirrorDbType.getCode(), defaultPropagation);

		if (propagation == Propagation.REQUIRED) {
			return transactionExecutor.queryInTransaction(supplier);
		} else if (propagation == Propagation.NEVER) {
			return supplier.get();
		} else {
			throw new LordeTiaException("Unknown propagation type: " + propagation);
		}
	}
}

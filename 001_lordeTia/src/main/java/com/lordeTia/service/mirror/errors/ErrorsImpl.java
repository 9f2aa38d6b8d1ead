/*
 * Maps a thrown exception to one of a fixed, ordered set of registered Error descriptors, built
 * once in the constructor and indexed by ErrorCode. findError first looks up the code carried by a
 * LordeTiaException. It falls back to scanning every registered error against the exception's
 * top-level and root messages when there is no code, the code is unregistered, or the matched
 * error is generic. findErrorResultInterceptor then swaps a cancelled-transaction error for its
 * audit or archive-log variant during the delete phase. The ConfigurationProvider passed in is
 * shared with several error descriptors and read again on each interception.
 */
package com.lordeTia.service.mirror.errors;

import com.lordeTia.service.LordeTiaException;
import com.lordeTia.service.mirror.errors.consistencyCheck.ConsistencyCheckServiceNowContainsMoreRecordsThanLordeTiaAfterCleanError;
import com.lordeTia.service.mirror.errors.consistencyCheck.ConsistencyCheckServiceNowContainsMoreRecordsThanLordeTiaError;
import com.lordeTia.service.mirror.errors.consistencyCheck.ConsistencyCheckLordeTiaContainsMoreRecordsThanServiceNowError;
import com.lordeTia.service.mirror.errors.licensing.LicensingError;
import com.lordeTia.service.mirror.errors.mirrorDb.AzureHierarchicalNamespaceError;
import com.lordeTia.service.mirror.errors.mirrorDb.DataTruncationError;
import com.lordeTia.service.mirror.errors.mirrorDb.GenericMirrorDbError;
import com.lordeTia.service.mirror.errors.mirrorDb.PostgresNullCharacterError;
import com.lordeTia.service.mirror.errors.serviceNow.ServiceNowGenericConnectionError;
import com.lordeTia.service.mirror.errors.serviceNow.ServiceNowInsufficientRightsError;
import com.lordeTia.service.mirror.errors.serviceNow.ServiceNowMissingColumnsWarning;
import com.lordeTia.service.mirror.errors.serviceNow.ServiceNowOAuth2GetTokenAccessDeniedError;
import com.lordeTia.service.mirror.errors.serviceNow.ServiceNowRestTransactionCancelledError;
import com.lordeTia.service.mirror.errors.serviceNow.ServiceNowTransactionCancelledSoapError;
import com.lordeTia.service.mirror.errors.serviceNow.ServiceNowUnauthorizedError;
import com.lordeTia.service.mirror.errors.sync.MisconfigurationFastDiffCountingDisabledError;
import com.lordeTia.service.mirror.errors.sync.SyncComponentRestartedError;
import com.lordeTia.service.mirror.errors.sync.SyncDisplayValueCannotRunError;
import com.lordeTia.service.mirror.errors.sync.SyncManuallyInterruptedError;
import com.lordeTia.service.mirror.errors.sync.SyncOutOfMemoryError;
import com.lordeTia.service.mirror.errors.sync.SyncLordeTiaRestartedError;
import com.lordeTia.service.mirror.replication.phase.PhaseName;
import com.lordeTia.service.mirror.tasks.deletingStrategies.DeleteType;
import com.lordeTia.util.lang.ExceptionUtils;

import java.util.EnumMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Optional;

import org.springframework.context.support.MessageSourceAccessor;
import org.springframework.stereotype.Component;

@Component
public class ErrorsImpl implements Errors {

    /**
     * Registration order is also match priority: the message scan in findError stops at the first
     * error whose isThisError accepts the throwable, so an entry added earlier shadows a later one
     * that would also match.
     */
    private final LinkedList<Error> errors = new LinkedList<>();

    /**
     * Built from the errors list at the end of the constructor and only read afterwards; it serves
     * both the direct code lookup and the variant swaps in findErrorResultInterceptor.
     */
    private final Map<ErrorCode, Error> errorsByCode = new EnumMap<>(ErrorCode.class);

    /**
     * Read on every interception for the current phase name and delete strategy, so the same
     * throwable can resolve differently depending on when it is thrown.
     */
    private final Errors.ConfigurationProvider configurationProvider;


    /**
     * All registration happens here, and the index is filled only after the list is complete, so
     * every descriptor below is reachable by code.
     */
    public ErrorsImpl(MessageSourceAccessor messageSourceAccessor, ConfigurationProvider configurationProvider) {
        this.configurationProvider = configurationProvider;

        errors.add(new DataTruncationError(messageSourceAccessor, ErrorCode.DATA_TRUNCATION, configurationProvider));
        errors.add(new PostgresNullCharacterError(messageSourceAccessor, configurationProvider));
        errors.add(new GenericMirrorDbError(messageSourceAccessor));
        errors.add(new AzureHierarchicalNamespaceError(messageSourceAccessor, configurationProvider));

        errors.add(new ServiceNowUnauthorizedError(messageSourceAccessor));
        // please find error elements by both code and name
        // during deletes using archive log table we have to identify error by table name to switch error
        errors.add(new ServiceNowTransactionCancelledSoapError(ErrorCode.SERVICE_NOW_TRANSACTION_CANCELLED, messageSourceAccessor));
        errors.add(new ServiceNowTransactionCancelledSoapError(ErrorCode.SERVICE_NOW_TRANSACTION_CANCELLED_AUDIT, messageSourceAccessor));
        errors.add(new ServiceNowTransactionCancelledSoapError(ErrorCode.SERVICE_NOW_TRANSACTION_CANCELLED_AUDIT_ARCHIVE_LOG, messageSourceAccessor));
        errors.add(new ServiceNowRestTransactionCancelledError(ErrorCode.SERVICE_NOW_REST_TRANSACTION_CANCELLED, messageSourceAccessor));
        errors.add(new ServiceNowRestTransactionCancelledError(ErrorCode.SERVICE_NOW_REST_TRANSACTION_CANCELLED_AUDIT, messageSourceAccessor));
        errors.add(new ServiceNowRestTransactionCancelledError(ErrorCode.SERVICE_NOW_REST_TRANSACTION_CANCELLED_AUDIT_ARCHIVE_LOG, messageSourceAccessor));
        errors.add(new ServiceNowInsufficientRightsError(messageSourceAccessor));
        errors.add(new ServiceNowMissingColumnsWarning(messageSourceAccessor, configurationProvider));
        errors.add(new ServiceNowOAuth2GetTokenAccessDeniedError(messageSourceAccessor));
        errors.add(new ServiceNowGenericConnectionError(messageSourceAccessor));

        errors.add(new ConsistencyCheckServiceNowContainsMoreRecordsThanLordeTiaAfterCleanError(messageSourceAccessor));
        errors.add(new ConsistencyCheckServiceNowContainsMoreRecordsThanLordeTiaError(messageSourceAccessor));
        errors.add(new ConsistencyCheckLordeTiaContainsMoreRecordsThanServiceNowError(messageSourceAccessor));

        // Walks ErrorCode in declaration order and gives each code numbered 7000 to 7999 its own
        // LicensingError; for example, a code numbered 7000 is included and one numbered 8000 is
        // not.
        for (ErrorCode errorCode : ErrorCode.values()) {
            if (errorCode.getCodeNumber() >= 7000 && errorCode.getCodeNumber() < 8000) errors.add(new LicensingError(messageSourceAccessor, errorCode));
        }

        errors.add(new SyncManuallyInterruptedError(messageSourceAccessor));
        errors.add(new SyncLordeTiaRestartedError(messageSourceAccessor));
        errors.add(new SyncComponentRestartedError(messageSourceAccessor));
        errors.add(new SyncOutOfMemoryError(messageSourceAccessor));
        errors.add(new SyncDisplayValueCannotRunError(messageSourceAccessor));
        errors.add(new MisconfigurationFastDiffCountingDisabledError(messageSourceAccessor));

        // If two descriptors reported the same code, the later one would replace the earlier in
        // the index while both stay in the scan list.
        for (Error error: errors) errorsByCode.put(error.getCode(), error);

    }

    @Override
    public Optional<Error> findError(Throwable t) {
        Optional<ErrorCode> errorCode;
        Optional<Error> resultError;

        // Only a LordeTiaException that carries a code gets a direct lookup; anything else goes
        // straight to the message scan with an empty code.
        if (t instanceof LordeTiaException && ((LordeTiaException) t).getErrorCode().isPresent()) {
            errorCode = ((LordeTiaException) t).getErrorCode();
            // A code that no descriptor registered yields empty here, which sends the throwable on
            // to the message scan below.
            resultError = Optional.ofNullable(errorsByCode.get(errorCode.get()));

        } else {
            errorCode = Optional.empty();
            resultError = Optional.empty();
        }

        // find error in configured errors based on substring matcher if exception code is "generic" or exception code was not found in defined errors
        if (resultError.isEmpty() || resultError.get().getCode().isGeneric()) {
            // The message scan matches on this combined text rather than on the exception type, so
            // wrapped causes can still be recognised.
            String concatenatedMessages = ExceptionUtils.getConcatenatedTopLevelAndRootMessages(t);
            // errorCode is passed along even when empty, letting a descriptor match on the code,
            // the text or the throwable itself; with no match, a generic direct hit is kept as the
            // result.
            for (Error error: errors) {
                if (error.isThisError(errorCode, concatenatedMessages, t)) {
                    resultError = Optional.of(error);
                    break;
                }
            }
        }

        // Runs on every outcome, including empty, so the variant swap applies whether the error
        // came from the code lookup or the scan.
        resultError = findErrorResultInterceptor(resultError, t);

        return resultError;
    }

    /**
     * Changes the result only when all hold: the error is one of the two base
     * cancelled-transaction codes, the current phase name equals DELETE, and the delete strategy
     * is AUDIT; any other input is returned unchanged.
     */
    public Optional<Error> findErrorResultInterceptor(Optional<Error> error, Throwable t) {
        if (error.isPresent() && (error.get().getCode() == ErrorCode.SERVICE_NOW_TRANSACTION_CANCELLED || error.get().getCode() == ErrorCode.SERVICE_NOW_REST_TRANSACTION_CANCELLED)
            && PhaseName.DELETE.name().equals(configurationProvider.getCurrentPhaseName())) {

            // The table named in the failed request decides which variant applies.
            String requestedTableName = ExceptionUtils.getRequestedTableName(t);

            if (configurationProvider.getDeleteStrategy() == DeleteType.AUDIT) {
                // The comparison ignores case and is false for a null name, so an unknown table
                // falls to the plain audit variant. For example, a REST cancellation on
                // SYS_ARCHIVE_LOG maps to
                // SERVICE_NOW_REST_TRANSACTION_CANCELLED_AUDIT_ARCHIVE_LOG, and one on any other
                // table maps to SERVICE_NOW_REST_TRANSACTION_CANCELLED_AUDIT.
                if ("sys_archive_log".equalsIgnoreCase(requestedTableName)) {
                    switch (error.get().getCode()) {
                        case SERVICE_NOW_TRANSACTION_CANCELLED -> {
                            return Optional.of(errorsByCode.get(ErrorCode.SERVICE_NOW_TRANSACTION_CANCELLED_AUDIT_ARCHIVE_LOG));
                        }
                        case SERVICE_NOW_REST_TRANSACTION_CANCELLED -> {
                            return Optional.of(errorsByCode.get(ErrorCode.SERVICE_NOW_REST_TRANSACTION_CANCELLED_AUDIT_ARCHIVE_LOG));
                        }
                    }

                } else {
                    switch (error.get().getCode()) {
                        case SERVICE_NOW_TRANSACTION_CANCELLED -> {
                            return Optional.of(errorsByCode.get(ErrorCode.SERVICE_NOW_TRANSACTION_CANCELLED_AUDIT));
                        }
                        case SERVICE_NOW_REST_TRANSACTION_CANCELLED -> {
                            return Optional.of(errorsByCode.get(ErrorCode.SERVICE_NOW_REST_TRANSACTION_CANCELLED_AUDIT));
                        }
                    }
                }
            }
        }

        // Reached for every non-matching case, including a DELETE-phase cancellation under a
        // strategy other than AUDIT.
        return error;
    }

    @Override
    public Map<ErrorCode, Error> getErrorsByCode() {
        // Returns a fresh EnumMap so callers cannot alter the index used for lookups, though the
        // Error objects themselves are shared.
        return new EnumMap<>(errorsByCode);
    }

}

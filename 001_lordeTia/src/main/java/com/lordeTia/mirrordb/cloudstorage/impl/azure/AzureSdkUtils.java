/*
 * Static helpers around Azure SDK calls. They stream Data Lake path listings and blob listings,
 * turning a 404 raised while opening a listing into an empty result. They also wait on
 * long-running operations while checking for interruption, classify managed-identity failures,
 * translate 409 into DirectoryNotEmptyException and validate GUID strings.
 */
package com.lordeTia.mirrordb.cloudstorage.impl.azure;

import com.azure.core.util.polling.LongRunningOperationStatus;
import com.azure.core.util.polling.PollResponse;
import com.azure.core.util.polling.SyncPoller;
import com.azure.identity.CredentialUnavailableException;
import com.azure.storage.blob.models.BlobItem;
import com.azure.storage.file.datalake.models.DataLakeStorageException;
import com.azure.storage.file.datalake.models.PathItem;
import com.microsoft.aad.msal4j.MsalClientException;
import com.lordeTia.mirrordb.cloudstorage.impl.DirectoryNotEmptyException;
import com.lordeTia.mirrordb.cloudstorage.impl.InterruptionChecker;
import com.lordeTia.util.lang.ExceptionUtils;

import java.net.NoRouteToHostException;
import java.time.Duration;
import java.time.temporal.ChronoUnit;
import java.util.Collections;
import java.util.Iterator;
import java.util.UUID;
import java.util.concurrent.TimeoutException;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

public class AzureSdkUtils {

    /**
     * Each poll waits at most this long before the loop calls the interruption checker, so an
     * interruption is noticed within about two seconds.
     */
    private static final Duration INTERRUPTION_CHECK_INTERVAL = Duration.of(2, ChronoUnit.SECONDS);
    public static final Duration NO_TIMEOUT = null;

    private AzureSdkUtils() {
    }

    /**
     * The stream is sequential and lazy, so the listing is only opened, and its 404 case only
     * handled, when a terminal operation runs.
     */
    public static Stream<PathItem> stream(Iterable<PathItem> pathItems, Predicate<PathItem> filter) {
        return
                StreamSupport.stream(iterable(pathItems).spliterator(), false)
                        .filter(filter);
    }

    public static Stream<BlobItem> blobStream(Iterable<BlobItem> blobItems) {
        return StreamSupport.stream(blobIterable(blobItems).spliterator(), false) ;
    }

    public static Stream<BlobItem> blobStream(Iterable<BlobItem> blobItems, Predicate<BlobItem> filter) {
        return blobStream(blobItems).filter(filter) ;
    }

    /**
     * Loops until the operation reaches a terminal status: FAILED returns false and
     * SUCCESSFULLY_COMPLETED returns true. Any other status simply polls again. A runtime
     * exception with a TimeoutException in its cause chain means the two-second wait expired, so
     * interruptionChecker.check runs and polling resumes. Any other exception propagates. There is
     * no overall deadline.
     */
    public static <T, U> boolean waitForCompletion(SyncPoller<T, U> poller, InterruptionChecker interruptionChecker) {
        while (true) {
            try {
                PollResponse<?> response = poller.waitForCompletion(INTERRUPTION_CHECK_INTERVAL);

                if (response.getStatus() == LongRunningOperationStatus.FAILED) {
                    return false;
                }
                if (response.getStatus() == LongRunningOperationStatus.SUCCESSFULLY_COMPLETED) {
                    return true;
                }
            } catch (RuntimeException e) {
                if (!ExceptionUtils.containsExceptionOfType(e, TimeoutException.class)) {
                    throw e;
                }
                interruptionChecker.check();
            }
        }
    }

    public static Iterable<PathItem> iterable(Iterable<PathItem> pathItems) {
        return new IterableWith404Handler<>(pathItems);
    }

    public static Iterable<BlobItem> blobIterable(Iterable<BlobItem> blobItems) {
        return new IterableWith404Handler<>(blobItems);
    }

    /**
     * Tries three tests in order: an MsalClientException together with a NoRouteToHostException in
     * the chain, then a CredentialUnavailableException whose concatenated messages include the
     * managed-identity text. As a last resort it matches any exception whose stack trace text
     * contains getManagedIdentityResponse.
     */
    public static boolean isManagedIdentityException(Exception e) {
        // com.microsoft.aad.msal4j.MsalClientException: A managed identity is not available for the assigned identifier mi-client-id. [java.net.NoRouteToHostException]
        if (ExceptionUtils.containsExceptionOfType(e, MsalClientException.class) && ExceptionUtils.containsExceptionOfType(e, NoRouteToHostException.class)) {
            return true;
        }
        if (ExceptionUtils.containsExceptionOfType(e, CredentialUnavailableException.class) && ExceptionUtils.getConcatenatedMessages(e).contains("Managed Identity authentication is not available.")) {
            return true;
        }

        // fallback
        return ExceptionUtils.getStackTrace(e).contains("getManagedIdentityResponse");
    }

    /**
     * Returns an empty iterator when the underlying iterable fails with status code 404.
     */
    private record IterableWith404Handler<T>(Iterable<T> iterable) implements Iterable<T> {

        /**
         * Only exceptions thrown while obtaining the iterator are caught. Failures raised later by
         * hasNext or next propagate unchanged.
         */
        @Override
        public Iterator<T> iterator() {
            try {
                return iterable.iterator();
            } catch (DataLakeStorageException e) {
                // A DataLakeStorageException with status 404 yields an empty iterator. Every other
                // status is rethrown.
                if (e.getStatusCode() == 404) {
                    return Collections.emptyIterator();
                }
                throw e;
            }
        }
    }

    /**
     * Only a DataLakeStorageException with status 409 becomes DirectoryNotEmptyException carrying
     * the given path. Everything else, including other status codes, is rethrown as is.
     */
    public static <T> T rethrowDirectoryNotEmptyException(String path, Supplier<T> supplier) {
        try {
            return supplier.get();
        } catch (Exception e) {
            if (e instanceof DataLakeStorageException dlsEx && dlsEx.getStatusCode() ==  409) {
                throw new DirectoryNotEmptyException(path);
            }

            throw e;
        }
    }

    /**
     * Returns false for null or for any string that UUID.fromString rejects, and true otherwise.
     */
    public static boolean isGuid(String str) {
        if (str == null) {
            return false;
        }

        try {
            UUID.fromString(str);
            return true;
        } catch (IllegalArgumentException e) {
            return false;
        }
    }
}

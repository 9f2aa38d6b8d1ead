package com.lordeTia.util.lang;

import com.lordeTia.service.OneByOneUpsertLordeTiaException;
import com.lordeTia.service.ResolvableMessageContext;
import com.lordeTia.service.LordeTiaException;
import com.lordeTia.util.StringUtilsExtension;
import com.lordeTia.ws.connection.exception.WebServiceConnectionException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.transaction.TransactionSystemException;

/**
 * Extends {@link org.apache.commons.lang3.exception.ExceptionUtils} with lordeTia specific utility methods, for
 * example to search thrown {@link TransactionSystemException} for nested exceptions and to read the message context
 * of {@link LordeTiaException}.
 */
public class ExceptionUtils extends org.apache.commons.lang3.exception.ExceptionUtils {

    private static final Logger logger = LoggerFactory.getLogger(ExceptionUtils.class);
    /**
     * Caps cause-chain walks so a cyclic chain cannot loop forever. findExceptionByType checks the
     * top plus 20 causes (21 in all); findExceptionsByType checks 20 including the top.
     */
    private static final int FIND_EXCEPTION_BY_TYPE_MAX_DEPTH = 20;

    private ExceptionUtils() {
    }

    /**
     * Returns a List<String> with messages of the exception chain
     */
    public static List<String> getMessageChain(Throwable throwable) {
        // Order: the whole cause chain, then the application exception chain of a
        // TransactionSystemException, then the batch exception chain. Each nested part follows a
        // marker line. A null throwable gives an empty list.
        List<String> result = new LinkedList<>();
        fillInMessageChain(result, throwable);
        TransactionSystemException tse = findExceptionByType(throwable, TransactionSystemException.class);
        if (tse != null) {
            result.add("[[Follows Application Exception from inside TransactionSystemException]]");
            fillInMessageChain(result, tse.getApplicationException());
        }
        OneByOneUpsertLordeTiaException oneByOneException = findExceptionByType(throwable,
                OneByOneUpsertLordeTiaException.class);
        if (oneByOneException != null) {
            result.add("[[Follows Batch Exception from inside OneByOneUpsertLordeTiaException]]");
            fillInMessageChain(result, oneByOneException.getBatchException());
        }
        return result;
    }

    private static void fillInMessageChain(List<String> result, Throwable throwable) {
        // A null message gets a placeholder, so every throwable adds exactly one entry.
        while (throwable != null) {
            if (throwable.getMessage() != null) {
                result.add(throwable.getMessage());
            } else {
                result.add("[[no message]]");
            }
            throwable = throwable.getCause();
        }
    }

    /**
     * Returns messages of the exception chain separated with comma.
     */
    public static String getConcatenatedMessages(Throwable throwable) {
        return StringUtilsExtension.join(getMessageChain(throwable), ", ");
    }

    /**
     * Returns message of the top level exception and message of the root cause, if the latter is not identical with
     * the former, separated with " ".
     *
     * @param throwable the exception
     * @return String with concatenated messages of top and root
     */
    public static String getConcatenatedTopLevelAndRootMessages(final Throwable throwable) {
        StringBuilder sb = new StringBuilder();
        if (throwable != null) {
            if (throwable.getMessage() != null) {
                sb.append(throwable.getMessage());
            }
            // The root is compared by identity, not by text. A distinct root with the same message
            // is appended again, e.g. "X X". A null throwable gives "", and a top without a
            // message gives just the root message.
            final Throwable rootCause = getRootCauseIncludingWrapped(throwable);
            if (rootCause != null && rootCause != throwable && rootCause.getMessage() != null) {
                if (throwable.getMessage() != null) {
                    sb.append(" ");
                }
                sb.append(rootCause.getMessage());
            }
        }
        return sb.toString();
    }

    /**
     * Returns the root cause exception of the throwable passed as parameter, following causes found by
     * {@link #getCause(Throwable)}. It doesn't check for exceptions wrapped inside {@link
     * TransactionSystemException} since this can be ambiguous.
     *
     * @param throwable to search root cause
     * @return root cause, the throwable itself if it has no cause, or null if throwable is null
     */
    public static Throwable getRootCauseIncludingWrapped(final Throwable throwable) {
        List<Throwable> list = new ArrayList<>();
        Throwable cause = throwable;
        // list.contains stops at the first repeated throwable, so a cyclic chain returns the last
        // distinct one.
        while (cause != null && !list.contains(cause)) {
            list.add(cause);
            cause = getCause(cause);
        }
        return list.isEmpty() ? null : list.getLast();
    }

    /**
     * Additionally to {@link org.apache.commons.lang3.exception.ExceptionUtils#getStackTrace(Throwable)} this method
     * also includes stack trace of nested {@link TransactionSystemException} and
     * {@link OneByOneUpsertLordeTiaException}.
     */
    public static String getStackTrace(Throwable throwable) {
        StringBuilder stackTraceSb = new StringBuilder();
        // Order: main trace, then the nested application exception trace, then the batch exception
        // trace; a section appears only if found. A null throwable gives "".
        stackTraceSb.append(getStackTraceNullSafe(throwable));
        appendStackTraceForTransactionSystemException(stackTraceSb, throwable);
        appendStackTraceForOneByOneUpsertLordeTiaException(stackTraceSb, throwable);
        return stackTraceSb.toString();
    }

    private static void appendStackTraceForTransactionSystemException(StringBuilder sb, Throwable throwable) {
        TransactionSystemException tse = findExceptionByType(throwable, TransactionSystemException.class);
        if (tse != null) {
            sb.append("Application Exception inside TransactionSystemException:\n");
            sb.append(getStackTraceNullSafe(tse.getApplicationException()));
        }
    }

    private static void appendStackTraceForOneByOneUpsertLordeTiaException(StringBuilder sb, Throwable throwable) {
        OneByOneUpsertLordeTiaException oneByOneException = findExceptionByType(throwable,
                OneByOneUpsertLordeTiaException.class);
        if (oneByOneException != null) {
            sb.append("Batch Exception inside OneByOneUpsertLordeTiaException:\n");
            sb.append(getStackTraceNullSafe(oneByOneException.getBatchException()));
        }
    }

    /**
     * Searches the exception and its cause chain for the first exception of the given type.
     *
     * @param toFind class of the exception which is searched for, e.g. {@code OptimisticLockException}
     * @return found exception or {@code null} if not thrown
     */
    public static <T> T findExceptionByType(Throwable t, Class<?> toFind) {
        if (t == null || toFind == null) {
            return null;
        }
        // The top-level throwable is checked before any cause. The cast is unchecked, so a T that
        // does not match toFind fails with ClassCastException at the caller.
        if (toFind.isInstance(t)) {
            return (T) t;
        }
        int depth = 0;
        Throwable currentCause = t.getCause();
        while (currentCause != null && depth < FIND_EXCEPTION_BY_TYPE_MAX_DEPTH) {
            if (toFind.isInstance(currentCause)) {
                return (T) currentCause;
            }
            currentCause = currentCause.getCause();
            depth++;
        }
        return null;
    }

    /**
     * Checks if an exception or any of the causes in the chain is of a given type.
     * The search stops after a maximal chain length of {@link #FIND_EXCEPTION_BY_TYPE_MAX_DEPTH}.
     *
     * @param t      The exception to check.
     * @param toFind The class to find.
     * @return {@code true} if an exception of the specified type exists, otherwise {@code false}.
     */
    public static <T> boolean containsExceptionOfType(Throwable t, Class<?> toFind) {
        return findExceptionByType(t, toFind) != null;
    }

    /**
     * Searches for all exceptions in the passed Throwable's cause chain that match the given Exception type.
     *
     * @param t      the {@link Throwable} to analyze
     * @param toFind class of the exception which is searched for, e.g. {@code OptimisticLockException}
     * @return a list containing all thrown exceptions that match the specified class; an empty list is returned when
     * none were thrown
     */
    public static <T> List<T> findExceptionsByType(Throwable t, Class<?> toFind) {
        return findExceptionsByType(t, toFind, false);
    }

    /**
     * A proxy for {@link #findExceptionsByType(Throwable, Class)}. The difference: exceptions of the given type
     * that are nested inside the application exception of a {@link TransactionSystemException} are included in the
     * result list.
     *
     * @param t      the {@link Throwable} to analyze
     * @param toFind class of the exception which is searched for, e.g. {@code OptimisticLockException}
     * @return a list containing all thrown exceptions that match the specified class
     */
    public static <T> List<T> findExceptionsByTypeIncludingNested(Throwable t, Class<?> toFind) {
        return findExceptionsByType(t, toFind, true);
    }

    private static <T> List<T> findExceptionsByType(Throwable t, Class<?> toFind, boolean searchNested) {
        if (t == null || toFind == null) {
            return Collections.emptyList();
        }

        List<T> result = new ArrayList<>();
        int depth = 0;
        Throwable currentCause = t;
        // Matches keep chain order, outermost first. With searchNested, matches inside a
        // TransactionSystemException's application exception follow that exception's own entry.
        while (currentCause != null && depth < FIND_EXCEPTION_BY_TYPE_MAX_DEPTH) {
            if (toFind.isInstance(currentCause)) {
                result.add((T) currentCause);
            }
            if (searchNested && TransactionSystemException.class.isInstance(currentCause)) {
                TransactionSystemException tse = (TransactionSystemException) currentCause;
                // The nested search uses the non-nested variant, so a TransactionSystemException
                // inside the application exception is not opened further.
                result.addAll(findExceptionsByType(tse.getApplicationException(), toFind));
            }
            currentCause = currentCause.getCause();
            depth++;
        }

        return result;
    }

    public static ResolvableMessageContext getResolvableMessageContext(Exception e, String defaultMessageKey) {
        // Only the exception itself is checked. A LordeTiaException that appears only as a cause
        // still gets the default key.
        if (e instanceof LordeTiaException) {
            return ((LordeTiaException) e).getResolvableMessageContext();
        }
        return ResolvableMessageContext.of(defaultMessageKey);
    }

    /**
     * Retrieve requested table name, used for Service Now request, from the {@link WebServiceConnectionException}s
     * in the cause chain of t.
     *
     * @param t Exception to retrieve the table name from
     * @return Requested table name from Service Now request. It may be <code>null</code> if no table name was requested
     *     or no request generated the passed Throwable.
     */
    public static String getRequestedTableName(Throwable t) {
        // Application exceptions inside a TransactionSystemException are not searched. The first
        // exception in chain order with a request and a name wins.
        List<WebServiceConnectionException> exceptions = findExceptionsByType(t, WebServiceConnectionException.class);
        for (WebServiceConnectionException exception : exceptions) {
            if (exception.getRequest() != null && exception.getRequest().getRequestObjectName() != null) {
                return exception.getRequest().getRequestObjectName();
            }
        }
        return null;
    }

    private static String getStackTraceNullSafe(Throwable t) {
        if (t == null) {
            return "";
        }
        return org.apache.commons.lang3.exception.ExceptionUtils.getStackTrace(t);
    }

    /**
     * Every runnable runs even after earlier ones fail, and each failure is logged. Only the first
     * is rethrown, wrapped; later failures are only logged. An Error is not caught, so it stops
     * the remaining runnables.
     */
    public static void runAllThrowFirst(String errorMessage, Runnable... runnables) {
        Exception firstEx = null;
        for (Runnable runnable : runnables) {
            try {
                runnable.run();
            } catch (Exception e) {
                logger.warn(errorMessage, e);
                if (firstEx == null) {
                    firstEx = e;
                }
            }
        }
        if (firstEx != null) {
            throw new RuntimeException(errorMessage, firstEx);
        }
    }
}

/*
 * Unchecked exception that can carry an optional ErrorCode and a ResolvableMessageContext for
 * Spring message resolution. Constructors take the code directly, inherit it from the first
 * LordeTiaException with a code under the cause, or leave it empty; the ones that take a context
 * assert it is non-null. The MessageSourceResolvable methods expose the context's single code and
 * its arguments, return null when there is no context, and toString appends both.
 */
package com.lordeTia.service;

import com.lordeTia.service.mirror.errors.ErrorCode;
import com.lordeTia.util.lang.ExceptionUtils;

import java.util.Arrays;
import java.util.Optional;

import org.springframework.context.MessageSourceResolvable;
import org.springframework.util.Assert;

@SuppressWarnings("serial")
public class LordeTiaException extends RuntimeException implements MessageSourceResolvable {

    /**
     * Stays null unless a context-taking constructor is used; isLocalizable, getCodes,
     * getArguments and toString all test it.
     */
    private ResolvableMessageContext resolvableMessageContext;

    /**
     * Every constructor path leaves a non-null Optional here, so getErrorCode never returns null.
     */
    private Optional<ErrorCode> errorCode = Optional.empty();

    public LordeTiaException() {
        super();
    }

    /**
     * Constructor for LordeTiaException.
     *
     * @param message the detail message
     */
    public LordeTiaException(String message) {
        // Delegates with a null code and cause, so the error code ends up empty.
        this(null, message, null);
    }

    public LordeTiaException(ErrorCode errorCode, String message) {
        this(errorCode, message, null);
    }

    /**
     * Constructor for LordeTiaException.
     *
     * @param message the detail message
     * @param cause the root cause
     */
    public LordeTiaException(String message, Throwable cause) {
        // Takes the error code of the first LordeTiaException found under cause that has one. If
        // none is found, null is passed, which is stored as empty.
        this(ExceptionUtils.findExceptionsByType(cause, LordeTiaException.class).stream().map(sme -> ((LordeTiaException) sme).getErrorCode()).filter(Optional::isPresent).findFirst().orElseGet(Optional::empty).orElse(null), message, cause);
    }

    public LordeTiaException(ErrorCode errorCode, String message, Throwable cause) {
        super(message, cause);
        if(errorCode != null) {
            this.errorCode = Optional.of(errorCode);
        } else {
            this.errorCode = Optional.empty();
        }
    }

    /**
     * Unlike the (String, Throwable) constructor, this one does not search the cause for an error
     * code; Throwable(Throwable) takes its message from cause.toString().
     */
    public LordeTiaException(Throwable e) {
        super(e);
    }

    /**
     * If the context is null, Assert.notNull throws IllegalArgumentException before the field is
     * set. The error code stays empty.
     */
    public LordeTiaException(ResolvableMessageContext resolvableMessageContext) {
        super();

        Assert.notNull(resolvableMessageContext, "The resolvableMessageContext must not be null");

        this.resolvableMessageContext = resolvableMessageContext;
    }

    public LordeTiaException(String message, ResolvableMessageContext resolvableMessageContext) {
        super(message);

        Assert.notNull(resolvableMessageContext, "The resolvableMessageContext must not be null");

        this.resolvableMessageContext = resolvableMessageContext;
    }

    /**
     * Passes a null error code, so it is stored as empty and not inherited from the cause.
     */
    public LordeTiaException(String message, Throwable cause, ResolvableMessageContext resolvableMessageContext) {
        this(null, message, resolvableMessageContext, cause);
    }

    public LordeTiaException(ErrorCode errorCode, String message, ResolvableMessageContext resolvableMessageContext, Throwable cause) {
        super(message, cause);

        Assert.notNull(resolvableMessageContext, "The resolvableMessageContext must not be null");

        this.resolvableMessageContext = resolvableMessageContext;
        if(errorCode != null) {
            this.errorCode = Optional.of(errorCode);
        } else {
            this.errorCode = Optional.empty();
        }
    }

    // Methods for interacting with Spring's internationalization support.

    public boolean isLocalizable() {
        return this.resolvableMessageContext != null;
    }

    /**
     * Only the context's one key is offered, so a MessageSource has no alternative codes to try.
     */
    public String[] getCodes() {
        if (this.resolvableMessageContext == null) {
            return null;
        }

        return new String[]{this.resolvableMessageContext.getCode()};
    }

    public ResolvableMessageContext getResolvableMessageContext() {
        return this.resolvableMessageContext;
    }

    public Object[] getArguments() {
        if (this.resolvableMessageContext == null) {
            return null;
        }

        return this.resolvableMessageContext.getArguments();
    }
    
    /**
     * No fallback text is supplied, so resolution relies entirely on the key from getCodes.
     */
    public String getDefaultMessage() {
       return null;
    }

    public Optional<ErrorCode> getErrorCode() {
        return errorCode;
    }

    /**
     * Gives output such as "...LordeTiaException: msg (message key=k) (args=[a, 1])"; the args
     * part is omitted when the arguments are null.
     */
    public String toString() {
        StringBuilder sb = new StringBuilder(super.toString());

        if (this.resolvableMessageContext != null) {
            sb.append(" (message key=").append(this.resolvableMessageContext.getCode()).append(")");

            if (this.resolvableMessageContext.getArguments() != null) {
                sb.append(" (args=").append(Arrays.toString(this.resolvableMessageContext.getArguments())).append(")");
            }
        }

        return sb.toString();
    }
}

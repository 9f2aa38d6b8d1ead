/*
 * Base for errors identified by one ErrorCode. Matching compares only the code and ignores the
 * message and the throwable. The message key is the prefix, a dot, and the enum constant name, for
 * example "errors.DATA_TRUNCATION" with the default prefix. Subclasses still supply
 * getMessageArgs.
 */
package com.lordeTia.service.mirror.errors;

import java.util.Objects;
import java.util.Optional;

import org.springframework.context.support.MessageSourceAccessor;

public abstract class AbstractError implements com.lordeTia.service.mirror.errors.Error {

    private final ErrorCode code;
    private final String messageKey;
    private final MessageSourceAccessor messageSourceAccessor;

    protected AbstractError(ErrorCode errorCode, String messageKeyPrefix, MessageSourceAccessor messageSourceAccessor) {
        this.code = errorCode;
        this.messageKey = messageKeyPrefix + "." + errorCode.name();
        this.messageSourceAccessor = messageSourceAccessor;
    }

    protected AbstractError(ErrorCode errorCode, MessageSourceAccessor messageSourceAccessor) {
        this(errorCode, "errors", messageSourceAccessor);
    }

    public MessageSourceAccessor getMessageSourceAccessor() {
        return messageSourceAccessor;
    }

    @Override
    public boolean isThisError(Optional<ErrorCode> errorCode, String rawMessage, Throwable t) {
        // An empty code never matches, whatever the message or throwable.
        return errorCode.isPresent() && Objects.equals(code, errorCode.get());
    }

    @Override
    public ErrorCode getCode() {
        return code;
    }

    @Override
    public String getMessageKey() {
        return messageKey;
    }
}

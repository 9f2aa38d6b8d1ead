package com.lordeTia.service;

import java.io.Serializable;
import java.util.Arrays;

import org.springframework.context.MessageSourceResolvable;

/**
 * A message key with its arguments, carried by an exception or a result and resolved later, in the
 * reader's locale, through Spring's MessageSource (it is a MessageSourceResolvable).
 */
@SuppressWarnings("serial")
public class ResolvableMessageContext implements MessageSourceResolvable, Serializable {

    private final String code;
    private final Object[] arguments;

    private ResolvableMessageContext(String code, Object[] arguments) {
        this.code = code;
        this.arguments = arguments;
    }

    public static ResolvableMessageContext of(String code, Object... arguments) {
        return new ResolvableMessageContext(code, arguments);
    }

    public String getCode() {
        return code;
    }

    @Override
    public String[] getCodes() {
        return new String[] { code };
    }

    @Override
    public Object[] getArguments() {
        return arguments;
    }

    @Override
    public String toString() {
        return code + Arrays.toString(arguments);
    }
}

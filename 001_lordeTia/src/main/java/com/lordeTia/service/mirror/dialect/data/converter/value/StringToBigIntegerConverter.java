package com.lordeTia.service.mirror.dialect.data.converter.value;

import java.math.BigInteger;

import org.springframework.stereotype.Component;

/**
 * Converts string value to {@link java.math.BigInteger}.
 *
 * <p>Type: string (as a big integer value)
 *
 */
@Component
public class StringToBigIntegerConverter implements ValueConverter<BigInteger> {

    @Override
    public BigInteger convertValue(String value) {
        // Null and "" give null. Other text must be a plain base-10 integer; spaces or decimals
        // throw NumberFormatException.
        return value == null || "".equals(value) ? null : new BigInteger(value);
    }

    @Override
    public String toString() {
        return this.getClass().getSimpleName();
    }
}

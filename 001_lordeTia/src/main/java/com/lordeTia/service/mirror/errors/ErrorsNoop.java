/*
 * Errors implementation that recognizes nothing: findError always returns empty, and
 * getErrorsByCode returns a new empty map on each call.
 */
package com.lordeTia.service.mirror.errors;

import java.util.EnumMap;
import java.util.Map;
import java.util.Optional;

public class ErrorsNoop implements Errors {

    @Override
    public Optional<Error> findError(Throwable t) {
        return Optional.empty();
    }

    @Override
    public Map<ErrorCode, Error> getErrorsByCode() {
        return new EnumMap<>(ErrorCode.class);
    }
    
}

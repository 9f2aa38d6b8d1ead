/*
 * Decides whether an intercepted call is safe, judging by the arguments of its SafeIfEmpty- or
 * SafeIf-annotated parameters. parametersAreSafe reads the annotations from the reflected Method
 * and the values from the MethodInvocation by position, and sends each annotation to its own
 * helper. A call counts as safe only when at least one annotated parameter exists and every
 * annotation found yields true. An annotation on an unsupported type, or a condition class that
 * cannot be used, throws LordeTiaException.
 */
package com.lordeTia.mirrordb.guard;

import com.lordeTia.dto.MirrorColumns;
import com.lordeTia.service.LordeTiaException;

import java.lang.reflect.Method;
import java.lang.reflect.Parameter;
import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.stream.Stream;

import org.aopalliance.intercept.MethodInvocation;

/**
 * Handler for {@link SafeIfEmpty} and {@link SafeIf}
 */
public class SafeIfHandler {

    public boolean parametersAreSafe(Method method, MethodInvocation invocation) {
        Parameter[] parameters = method.getParameters();
        boolean hasSafeParameterCandidates = false;
        boolean allSafe = true;

        // A parameter carrying both annotations gives two candidates, and both must be true.
        for (int i = 0; i < parameters.length; i++) {
            List<Boolean> candidates = Stream.of(
                            evaluateSafeIfEmpty(parameters[i], i, invocation), evaluateSafeIf(parameters[i], i, invocation))
                    .filter(Optional::isPresent)
                    .map(Optional::get)
                    .toList();

            if (!candidates.isEmpty()) {
                hasSafeParameterCandidates = true;
                // Any false among a parameter's candidates clears allSafe, but the loop goes on,
                // so a misuse on a later parameter still throws.
                long safeCandidates = candidates.stream().filter(it -> it).count();
                if (safeCandidates != candidates.size()) {
                    allSafe = false;
                }
            }
        }

        // With no annotated parameter the result is false, so a method with only plain arguments
        // is never treated as safe here.
        return hasSafeParameterCandidates && allSafe;
    }

    private Optional<Boolean> evaluateSafeIfEmpty(Parameter parameter, int parameterPosition, MethodInvocation invocation)
        throws LordeTiaException {
        SafeIfEmpty safeIfEmpty = parameter.getAnnotation(SafeIfEmpty.class);
        if (safeIfEmpty == null) {
            return Optional.empty();
        }

        Object value = invocation.getArguments()[parameterPosition];

        Class<?> type = parameter.getType();
        // A null argument counts as empty and therefore safe; otherwise the result is the value's
        // isEmpty().
        if (type.isAssignableFrom(MirrorColumns.class)) {
            return value != null
                    ? Optional.of(((MirrorColumns) value).isEmpty())
                    : Optional.of(true);
        } else if (Collection.class.isAssignableFrom(type) || type.isAssignableFrom(Collection.class)) {
            // Collection parameters are judged the same way: a null or empty collection is safe,
            // and a non-empty one is not.
            return value != null
                    ? Optional.of(((Collection<?>) value).isEmpty())
                    : Optional.of(true);
        }
        // Any other declared type is a misuse and aborts the whole check instead of reporting the
        // call as unsafe.
        throw new LordeTiaException("Invalid use of @" + SafeIfEmpty.class.getSimpleName() + " annotation.");
    }

    private Optional<Boolean> evaluateSafeIf(Parameter parameter, int parameterPosition, MethodInvocation invocation)
        throws LordeTiaException {

        SafeIf safeIf = parameter.getAnnotation(SafeIf.class);
        if (safeIf == null) {
            return Optional.empty();
        }

        Object value = invocation.getArguments()[parameterPosition];
        try {
            // A new condition instance is created for every evaluation, so the class needs an
            // accessible no-argument constructor; any failure, including one thrown inside isSafe,
            // is rethrown as LordeTiaException.
            SafeIfCondition safeIfCondition = safeIf.conditionClass().getDeclaredConstructor().newInstance();
            return Optional.of(safeIfCondition.isSafe(value));
        } catch (Exception e) {
            throw new LordeTiaException("Invalid use of @" + SafeIf.class.getSimpleName() + " annotation.");
        }
    }

}

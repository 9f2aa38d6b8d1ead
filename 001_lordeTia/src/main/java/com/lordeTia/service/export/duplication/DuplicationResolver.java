/*
 * Declares checks for names already in use and the choice of free synchronization and mirror table
 * names.
 */
package com.lordeTia.service.export.duplication;

public interface DuplicationResolver {

    DuplicationOutput resolveDuplicateNames(DuplicationInput input);

    boolean hasDuplicateNames(DuplicationInput input);

    boolean hasDuplicateNames(DuplicationInputList inputs);

    DuplicateNamesCheckResult hasDuplicateNamesResult(DuplicationInputList inputs);
}
